/*
 * Gives a CommandProxy its view of a running Script: operands, registers, data, tables, strings,
 * status and error reporting.
 */
package app.script;

public interface ScriptContext {
    public void onError(String errorMsg);
    public boolean isRegisterValid(int reg);
    public int getRegister(int reg);
    public int[] getData();
    public int nextCode();
    public int[] getTable(int index);
    public int getStatus();
    public String getString(int index);
}
