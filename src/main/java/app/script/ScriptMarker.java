/*
 * Empty type that Script stores as listener and copies from templates.
 */
package app.script;

public interface ScriptMarker {
}
