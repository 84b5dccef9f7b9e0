/*
 * Groups a titled, counted set of Scripts with shared strings.
 */
package app.script;

public interface ScriptBundle {
    public String getTitle();
    public Script getScript(int index);
    public String[] getStrings();
    public int getScriptCount();
}
