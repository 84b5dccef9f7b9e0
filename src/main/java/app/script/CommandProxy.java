/*
 * Runs opcodes of 100 and up for Script.execute, which stores the returned value as result.
 */
package app.script;

public interface CommandProxy {
    public int runCommand(int command, ScriptContext ctx);
}
