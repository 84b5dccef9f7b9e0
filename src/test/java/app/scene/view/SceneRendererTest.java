package app.scene.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.scene.shape.ShapeNode;
import s1mOn.graphics.Group;
import s1mOn.graphics.Node;

/** Frames drawn by SceneRenderer into a bitmap, as PlayPoker.onDraw draws them. */
@RunWith(RobolectricTestRunner.class)
public class SceneRendererTest {

    private final Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    private final SceneRenderer renderer = new SceneRenderer((byte) 0);

    private void drawFrame(Node root) {
        renderer.setRoot(root);
        renderer.draw(new Canvas(bitmap));
        renderer.renderScene();
    }

    private static ShapeNode square(int x, int y, int size, int color, int layer) {
        ShapeNode node = new ShapeNode();
        node.addRect(0, 0, size, size, color);
        node.setPosition(x, y);
        node.setLayer(layer);
        return node;
    }

    @Test
    public void nodeUnderTheRootDrawsWhereItStandsAndLayersDrawInOrder() {
        Group root = new Group();
        root.addChild(square(20, 20, 20, Color.BLUE, 2));
        root.addChild(square(10, 10, 20, Color.RED, 1));
        Group hidden = new Group();
        hidden.setVisible(false);
        hidden.addChild(square(60, 60, 20, Color.GREEN, 3));
        root.addChild(hidden);

        drawFrame(root);

        assertEquals(Color.RED, bitmap.getPixel(15, 15));
        // the overlap goes to the higher layer, although it was added first
        assertEquals(Color.BLUE, bitmap.getPixel(25, 25));
        assertEquals(Color.BLUE, bitmap.getPixel(38, 38));
        assertEquals(Color.WHITE, bitmap.getPixel(5, 5));
        assertEquals(Color.WHITE, bitmap.getPixel(42, 42));
        // a hidden group hides its subtree
        assertEquals(Color.WHITE, bitmap.getPixel(70, 70));
    }

    @Test
    public void nodeInAMovedGroupUnderTheZoomedViewLandsWhereBothTransformsPutIt() {
        // screen 100x100 over a world 200x200; focusing on 50x50 of world zooms by 2
        ZoomPanController view = new ZoomPanController(1, 4, 2, 2, 100, 100);
        view.includeRect(40, 40, 90, 90);
        view.animateFocus(0, 0, 0, 0, 0, 0);
        Group group = new Group();
        group.setPosition(50, 50);
        view.addChild(group);
        ShapeNode node = square(5, 5, 10, Color.RED, 1);
        group.addChild(node);

        drawFrame(view);

        // world 55..65 -> screen 2 * (x - 65) + 50 = 30..50
        assertEquals(Color.RED, bitmap.getPixel(31, 31));
        assertEquals(Color.RED, bitmap.getPixel(48, 48));
        assertEquals(Color.WHITE, bitmap.getPixel(28, 40));
        assertEquals(Color.WHITE, bitmap.getPixel(40, 52));
        // after the frame the node knows its screen point and, through the inverse view, its world point
        assertEquals(30f, node.getWorldX(), 0.01f);
        assertEquals(55f, node.getMappedY(), 0.01f);
    }

    @Test
    public void cameraCentresTheFocusInTheFreeAreaAndStaysInsideTheWorld() {
        ZoomPanController view = new ZoomPanController(1, 4, 2, 2, 100, 100);
        ShapeNode card = square(100, 100, 20, Color.RED, 1);
        // a centre-anchored node, a margin of 5, a 20 px bar over the top, animated over 100 ms
        view.focusOn(card, 1, true);
        view.animateFocus(5, 100, 0, 20, 0, 0);
        view.advance(50);
        view.advance(50);
        float[] p = {100, 100};
        view.getViewMatrix().mapPoints(p);
        assertEquals(50f, p[0], 0.01f);
        assertEquals(60f, p[1], 0.01f);
        // zoom fits 30 world units into the 80 px left free
        assertEquals(80f / 30f, view.getViewMatrix().mapRadius(1f), 0.01f);

        // a focus at the world's corner is clamped so nothing outside the world shows
        view.includeRect(0, 0, 10, 10);
        view.animateFocus(0, 0, 0, 0, 0, 0);
        view.onEnter();
        view.invalidateMatrix();
        float[] corner = {0, 0};
        view.getViewMatrix().mapPoints(corner);
        assertEquals(0f, corner[0], 0.01f);
        assertEquals(0f, corner[1], 0.01f);
    }

    @Test
    public void shapeNodeWithNoShapesAndNoChildIsEmpty() {
        ShapeNode node = new ShapeNode();
        assertEquals(0, node.getWidth());
        assertEquals(0, node.getHeight());
        assertFalse(node.removeChild(new Group()));
        node.addRect(0, 0, 30, 20, Color.RED);
        node.resetShapeList();
        assertEquals(0, node.getWidth());
    }

    @Test
    public void shapesFillTheirArea() {
        Group root = new Group();
        ShapeNode shapes = new ShapeNode();
        shapes.addRect(0, 0, 30, 20, Color.RED);
        shapes.addCircle(70, 30, 40);
        shapes.addSemicircle(50, 80, 30, 0);
        shapes.setLayer(1);
        root.addChild(shapes);

        drawFrame(root);

        assertEquals(Color.RED, bitmap.getPixel(0, 0));
        assertEquals(Color.RED, bitmap.getPixel(29, 19));
        assertEquals(Color.WHITE, bitmap.getPixel(31, 10));
        assertEquals(Color.WHITE, bitmap.getPixel(10, 21));
        // the circle fills its centre, not the corners of its box
        assertNotEquals(Color.WHITE, bitmap.getPixel(70, 30));
        assertNotEquals(Color.WHITE, bitmap.getPixel(85, 30));
        assertEquals(Color.WHITE, bitmap.getPixel(52, 12));
        // the semicircle from angle 0 fills the lower half only
        assertNotEquals(Color.WHITE, bitmap.getPixel(50, 90));
        assertEquals(Color.WHITE, bitmap.getPixel(50, 70));
    }
}
