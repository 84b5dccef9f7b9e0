/*
 * Shows one of a fixed number of labelled integer states and moves to the next state on each
 * accepted touch or key press. setState or setLabels fill the parallel labels and values arrays.
 * selectState copies the current label into currentText and reruns layout, which sizes a
 * right-hand text area from ratio and lowers scale until the label fits. drawContent then draws
 * currentText in that area, and changed is raised whenever a touch advances the state.
 */
package s1mOn.widget;

import android.graphics.Canvas;
import app.core.AppBase;
import app.core.TouchArea;
import s1mOn.debug.Log;
import s1mOn.graphics.Renderer;

public final class WidgetSwitch extends Widget {
	protected final String[] labels;
	protected final int[] values;
	protected final int stateCount;
	protected boolean changed = false;
	protected int currentIndex = 0;
	protected String currentText = null;
	protected float ratio = 0.6f;
	protected int labelWidth=1;
	private WidgetSwitch() {values=null;labels=null;stateCount=0;}
	public WidgetSwitch(TouchArea parent, int count) {
		// With fewer than two states, both arrays stay null, stateCount is zero, and configure and
		// setEnabled are skipped.
		if(count > 1) {
			values = new int[count];
			labels = new String[count];
			stateCount = count;
			configure(1, 0, parent);
			setEnabled(true);
		}
		else {
			values = null;
			labels = null;
			stateCount = 0;
			Log.error("WidgetSwitch: must be created with at least two states");
		}
		}
	private void selectState() {
		currentText = labels[currentIndex];
		onLayoutChanged();
		}
	@Override
	public final void fitTextScale() {
		super.fitTextScale();
		
		if(currentText!=null && font!=null) {
			float testWidth = font.measureWidth(currentText);
			// With width 100 and ratio 0.6, padRight is 63 and labelWidth is 3, so a label 90 wide
			// gets scale 60/90 ≈ 0.67. This method only ever lowers scale.
			float maxWidth = padRight-labelWidth;
			float newScale = testWidth>maxWidth ? maxWidth/testWidth : 1.0f;
			if(newScale < scale)
				scale = newScale;
			}
		}
	@Override
	protected final void onLayoutChanged() {
		if(text!=null && font!=null) {
			padLeft = 3;
			padRight = padLeft + (int)(width*ratio);
			labelWidth = padLeft;
			fitTextScale();
			}
		}
	public final int getValue() {
		return values[currentIndex];
		}
	public final void setState(int index, int value, String label) {
		if(label==null) {
			Log.error("WidgetSwitch.initState: description is empty");
			return;
			}
		else if(index<0 || index>=stateCount) {
			Log.error("WidgetSwitch.initState: index out of range");
			return;
			}
		
		values[index] = value;
		labels[index] = label;
		if(index == currentIndex)
			selectState();
		}
	public final void setLabels(String[] texts) {
		if(stateCount < texts.length) Log.shutdown();
		// Each value becomes its own index. A short array or a null entry stops the loop after the
		// earlier entries are stored, and selectState is then not called.
		for(int i=0; i<stateCount; i++) {
			if(i>=texts.length || texts[i]==null) {
				Log.shutdown();
				return;
				}
			values[i] = i;
			labels[i] = texts[i];
			}
		selectState();
		}
	@Override
	protected final boolean handleTouch(int key) {
		if(AppBase.getInstance().consumeKeyPress(pressValue) || key+18 == pressValue) {
			AppBase.getInstance().setKeyCooldown(pressValue, 1);
			// Skips null labels: with labels {A, null, C} and index 0, it lands on 2. If no other
			// label is set, it comes back to the starting index.
			int last = currentIndex;
			// advance to the next defined state, wrapping around
			do {
				++currentIndex;
				if(currentIndex == stateCount) {
					currentIndex = 0;
					}
			} while(currentIndex!=last && labels[currentIndex]==null);
			selectState();
			changed = true;
			AppBase.getInstance().playClickSound();
			return true;
			}
		return true;
		}
	public final void setIndex(int index) {
		if(index>=0 && index<stateCount && labels[index]!=null) {
			currentIndex = index;
			selectState();
			}
		}
	@Override
	public final void drawContent(Renderer renderer) {
		Canvas c = renderer.getCanvas();
	    alignment &= ~0x107;
	    alignment |= 4;
		if(currentText!=null && font!=null) {
		    if(scale > 1.0f) {	
		    	scale = 1.0f;
		    }
			// Centres the label between width-padRight and width-labelWidth. With width 100,
			// padRight 63 and labelWidth 3, that is 37 + 30 = 67.
			float x = width-padRight + (padRight-labelWidth)*0.5f;
			float y = (height+(padTop-padBottom))*0.5f;
			int align = 68;
			if((alignment & 0x20) != 0) {
				align = 20;
				x = padRight + 3;
			}
			else if((alignment & 0x10) != 0) {
				align = 36;
				x = width - 3.0f - labelWidth;
			}
			if(scale < 1.0f) {
				// Scaling pivots on the anchor point so the shrunk text keeps its position, and
				// save/restore confine the matrix change to this label.
				c.save(Canvas.MATRIX_SAVE_FLAG);
				c.scale(scale,scale,x,y);
				}
			font.drawText(renderer, currentText, x, y, align, renderer.getAlpha());
			if(scale<1.0f)
				c.restore();
			}
		}
	public final void setRatio(float value) {
		// Keeps the text area between a fifth and seven tenths of the width.
		if(value < 0.2f) value = 0.2f;
		if(value > 0.7f) value = 0.7f;
		ratio = value;
		onLayoutChanged();
		}
	}
