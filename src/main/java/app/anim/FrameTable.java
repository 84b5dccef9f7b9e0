/*
 * Serves named animation frames as scripts: getScript picks index id from three parallel arrays,
 * while frameNames alone gives the count and the strings, so the three arrays must match in
 * length.
 */
package app.anim;

import app.script.Script;
import app.script.ScriptBundle;

public class FrameTable implements ScriptBundle {
	protected String name;
	protected String frameNames[];
	protected int frameData[][][];
	protected String frameTags[][];

	@Override
	public final String getTitle() {
		return this.name;
	}

	@Override
	public final Script getScript(int id) {
		return new Script(this.frameNames[id], this.frameData[id],
				this.frameTags[id]);
	}

	@Override
	public final String[] getStrings() {
		return this.frameNames;
	}

	@Override
	public final int getScriptCount() {
		return this.frameNames.length;
	}
}
