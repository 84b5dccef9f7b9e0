/*
 * Draws a stick figure built from 27 bones onto a renderer's canvas and acts as a circular touch
 * area in a node tree. onEnter lays out each bone from its parent: a start point along the parent,
 * an end point from a rotated direction and length, a unit direction, a normal and split offsets.
 * draw only reads that geometry, so it shows the state of the last onEnter call. draw paints base
 * strokes, shadow edges, cross strokes, highlights and tails, selected by each bone's flag bits.
 * It also clamps perspective and depth in place, and most points pass through drawSegment, which
 * scales x by depth and y by perspective.
 */
package s1mOn.graphics.figure;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.core.TouchArea;
import s1mOn.graphics.Node;
import s1mOn.graphics.Renderer;

public final class SpinnerDrawable extends TouchArea {
    protected Paint paint;
    protected int shadowColor;
    protected int tailColor;
    protected int accentColor;
    protected int primaryColor;
    /**
     * Vertical scale for drawn points; draw keeps it within -1..-0.1 or 0.1..1.
     */
    protected float perspective;
    protected float rotation;
    /**
     * Multiplied with size to give s, the pixel length that bone lengths, offsets and thicknesses
     * are measured in.
     */
    protected float unitScale;
    /**
     * The single child node; addChild replaces it.
     */
    protected Node child;
    /**
     * Only the first 27 entries are read. A parent must come earlier in the array than its
     * children, so that its points are already laid out in the same pass.
     */
    protected Bone[] bones;
    protected float size;
    /**
     * Horizontal scale for drawn points, kept by draw between a perspective-dependent minimum and
     * 1.
     */
    protected float depth;
    protected int layer;
    public boolean showDebug;

    /** One stroke of the figure; a child bone starts along its parent. */
    static final class Bone {
        Bone parent;
        float startX, startY, endX, endY, attachRatio, offsetX, offsetY, length, dirX, dirY, angleCos, angleSin,
                unitX, unitY, normalX, normalY, splitX, splitY, thickness;
        /**
         * Bits tested in onEnter and draw: 1 or 2 draws a shadow edge (2 puts it on the
         * negative-normal side), 4 a front highlight, 8 a cross stroke, 16 adds glow, 32 a butt
         * cap, 64 a split, 0x80 a tail and 0x100 a back highlight.
         */
        int flags;
        boolean split, visible;
    }

    /**
     * Canvas taken from the current Renderer at the start of draw and reused by drawSegment.
     */
    private Canvas pen;
    /**
     * Scales x by depth and y by perspective, so a negative perspective mirrors y. pen is set in
     * draw, so this only works while drawing.
     */
    private void drawSegment (float ax, float ay, float bx, float by) {
        // apply perspective
        float p0x = ax * depth;
        float p0y = ay * perspective;
        float p1x = bx * depth;
        float p1y = by * perspective;
        pen.drawLine (p0x, p0y, p1x, p1y, this.paint);
    }

    @Override public final void onEnter () {
        // place the root bone at the origin
        Bone[] bps = this.bones;

        // The root's start is pinned to the origin, so every bone hangs from it through its chain
        // of parents.
        this.bones[0].startX = 0F;
        this.bones[0].startY = 0F;

        // compute stroke geometry
        for (int i = 0; i < 27; i++) {
            final Bone bp = bps[i];
            // With size 100 and unitScale 1, s is 100, so a bone length of 0.5 becomes 50 pixels.
            final float s = this.size * this.unitScale;

            // attach start point to the parent bone
            if (bp.parent != null) {
                // An attachRatio of 0 places the start at the parent's start and 1 places it at
                // the parent's end; offsetX and offsetY then shift it by a fraction of s.
                bp.startX = bp.parent.startX + (bp.parent.endX - bp.parent.startX) * bp.attachRatio + bp.offsetX * s;
                bp.startY = bp.parent.startY + (bp.parent.endY - bp.parent.startY) * bp.attachRatio + bp.offsetY * s;
            }

            // end points
            float d = bp.length * s;
            // Rotates (dirX, dirY) by the angle whose cosine and sine are stored, then scales it
            // to d pixels.
            bp.endX = bp.startX + (bp.dirX * bp.angleCos - bp.dirY * bp.angleSin) * d;
            bp.endY = bp.startY + (bp.dirX * bp.angleSin + bp.dirY * bp.angleCos) * d;

            // normals
            bp.unitX = bp.endX - bp.startX;
            bp.unitY = bp.endY - bp.startY;
            float m = bp.unitX * bp.unitX + bp.unitY * bp.unitY;
            // A zero-length bone keeps a (0, 0) unit vector and normal instead of dividing by
            // zero.
            if (m > 0) {
                m = (float) (1 / Math.sqrt (m));
                bp.unitX *= m;
                bp.unitY *= m;
            }
            // Turns the unit direction a quarter turn, so a direction of (1, 0) gets a normal of
            // (0, -1).
            bp.normalX = bp.unitY;
            bp.normalY = -bp.unitX;

            // split the stroke where it is thinner than its parent
            bp.split = false;
            if ((bp.flags & 64) > 0) {
                if (bp.parent != null) {
                    m = bp.parent.thickness - bp.thickness;
                    if (m > 0) {
                        // The offset is the thickness difference, capped at the bone's own
                        // thickness, times half the pixel length. For a parent of 0.3, a bone of
                        // 0.1 and d of 50, that gives 0.1 * 25 = 2.5 pixels along the normal.
                        if (m > bp.thickness) m = bp.thickness;
                        m *= d * 0.5F;
                        bp.splitX = bp.normalX * m;
                        bp.splitY = bp.normalY * m;
                        bp.split = true;
                    }
                }
            }
        }
    }

    static final float[][] shapes = new float[][] {
            { 2.0F, 1F, 1F, 1F, 0F, 1F, 1F, 1F, 1F, 1F, 1F, 0F, 0F, 0F, 0F, 0F, },
            { 1F, -1F, 1F, 1F, 0F, 1F, 1F, 1F, 1F, 1F, 1F, 0F, 0F, 0F, 0F, 0F, },
            { 1F, 1F, 0F, 1F, 0F, 1F, 1F, 1F, 1F, 1F, 1F, 0F, 0F, 0F, 0F, 0F, },
            { 1F, 1F, 1F, 1F, 90F, 1F, 1F, 1F, 1F, 1F, 1F, 0F, 0F, 0F, 0F, 0F, },
            { 1F, 1F, 1F, 1F, - 90F, 1F, 1F, 1F, 1F, 1F, 1F, 0F, 0F, 0F, 0F, 0F, },
            { 1F, 1F, 1F, - 0.3F, 0.00F, 1F, 1F, 1F, 1F, 1F, 1F, 0.15F, 0.1F, 0F, - 0.05F, - 0.05F, },
            { 1F, 1F, 1F, - 0.3F, 0.00F, 1F, 0.5F, 1F, 0.1F, 0.1F, 0.1F, 0.15F, 0F, - 0.05F, - 0.07F, - 0.07F, },
            { 1F, - 1F, 1F, 0.2F, - 45F, 1F, 1F, 1F, 1F, 1F, 1F, 0F, 0F, 0F, 0F, 0F, },
            { 1F, - 1F, 1F, 0.2F, 45F, 1F, 1F, 1F, 1F, 1F, 1F, 0F, 0F, 0F, 0F, 0F, } };

    @Override public final void draw (Renderer r) {
        this.pen = r.getCanvas ();
        // normalize perspective
        if (this.perspective > 1F) {
            this.perspective = 1F;
        }
        if (this.perspective < -1F) {
            this.perspective = -1F;
        }

        // keep perspective away from zero
        if (this.perspective >= 0F && this.perspective < 0.1F) {
            this.perspective = 0.1F;
        }
        if (this.perspective <= 0F && this.perspective > -0.1F) {
            this.perspective = -0.1F;
        }

        // minimum depth grows as perspective flattens
        final float f = 0.15F + 0.55F * (1F - Math.abs (this.perspective));
        if (this.depth < f) {
            this.depth = f;
        }
        // clamp depth
        if (this.depth > 1F) {
            this.depth = 1F;
        }

        // The matching restore keeps the rotation from carrying over into whatever the renderer
        // draws next.
        pen.save ();
        // apply rotation
        pen.rotate (this.rotation);

        // relative size adjustments
        float s = this.size * this.unitScale;

        // Resetting clears any shadow layer, cap and style left from the previous frame, including
        // the STROKE style set by the debug pass.
        this.paint.reset ();

        // draw strokes
        for (int i = 0; i < 27; i++) {
            final Bone bp = bones[i];
            if (bp.visible == false) {
                continue;
            }
            // stroke size and color
            paint.setStrokeWidth (bp.thickness * s);
            paint.setColor (this.primaryColor);
            // stroke cap
            if ((bp.flags & 32) > 0) {
                paint.setStrokeCap (Paint.Cap.BUTT);
            } else {
                paint.setStrokeCap (Paint.Cap.ROUND);
            }
            // draw split stroke as two lines
            if (bp.split) {
                // Both lines end at the bone's end and start on either side of its start, forming
                // a wedge that narrows from the parent's width.
                drawSegment (bp.startX + bp.splitX, bp.startY + bp.splitY, bp.endX, bp.endY);
                drawSegment (bp.startX - bp.splitX, bp.startY - bp.splitY, bp.endX, bp.endY);
            } else {
                drawSegment (bp.startX, bp.startY, bp.endX, bp.endY);
            }

            paint.setStrokeCap (Paint.Cap.ROUND);
            paint.setColor (this.shadowColor);
            // For width 10 and depth 1, flag 2 draws a 5-pixel stroke offset by -2.5 along the
            // normal; flag 1 alone draws a 5-pixel stroke offset by +2.5.
            if ((bp.flags & 3) > 0) {
                float width = bp.thickness * s;
                float length, x, y, u, v, sign;
                if ((bp.flags & 2) > 0) {
                    paint.setStrokeWidth (depth * width * 0.5F);
                    length = width * - 0.5F * (1F - depth * 0.5F);
                    x = length * bp.normalX;
                    y = length * bp.normalY;
                    u = bp.normalX * length;
                    v = length * bp.normalY;
                    sign = -1F;
                } else {
                    paint.setStrokeWidth (width * 0.50F);
                    length = width * 0.25F;
                    x = length * bp.normalX;
                    y = length * bp.normalY;
                    u = bp.normalX * length;
                    v = length * bp.normalY;
                    sign = 1F;
                }
                // offset by split normal
                if (bp.split) {
                    // Only the start moves with the split, onto the split line on the edge's own
                    // side, since both split lines meet at the end.
                    x += bp.splitX * sign;
                    y += sign * bp.splitY;
                }
                drawSegment (bp.startX + x, y + bp.startY, u + bp.endX, v + bp.endY);
            }
        }

        // detail strokes
        for (int i = 0; i < 27; i++) {
            // A second pass, so details paint over every base stroke and shadow edge, not only
            // their own bone's.
            final Bone bp = bones[i];
            if (bp.visible == false) {
                continue;
            }
            paint.setStrokeCap (Paint.Cap.ROUND);
            paint.setColor (this.shadowColor);

            // cross stroke at the start point
            if ((bp.flags & 8) > 0) {
                float width = bp.thickness * s;
                // Thicker when facing forward: at perspective 1 the factor is 0.21 of the width,
                // and at -1 it is 0.07.
                paint.setStrokeWidth (0.07F * width * (2F + perspective));
                if ((bp.flags & 16) > 0) {
                    // The glow is only added when the figure faces forward.
                    if (perspective > 0.1F) {
                        paint.setShadowLayer (0.40F * width * depth, 0F, 0F, this.shadowColor);
                    }
                }
                float ix = bp.normalX * width * 0.25F * depth;
                float iy = width * bp.normalY * 0.25F * depth;
                drawSegment (bp.startX + ix, bp.startY + iy, bp.startX - ix, bp.startY - iy);
                // clear shadow
                paint.clearShadowLayer ();
            }

            if (perspective > 0.2F) {
                paint.setStrokeCap (Paint.Cap.ROUND);
                // draw front highlight, if perspective
                paint.setColor (this.accentColor);
                if ((bp.flags & 4) > 0) {
                    // highlight stroke
                    float width = bp.thickness * s * 0.15F * depth;
                    // Highlights thinner than half a pixel are skipped.
                    if (width > 0.5F) {
                        paint.setStrokeWidth (width);
                        // highlight bloom
                        if ((bp.flags & 16) > 0) {
                            paint.setShadowLayer (width * 2.0F * depth, 0F, 0F, this.accentColor);
                        }
                        // Trimming 27% from each end leaves the middle 46% of the bone.
                        float ox = (bp.endX - bp.startX) * 0.27F;
                        float oy = (bp.endY - bp.startY) * 0.27F;
                        drawSegment (bp.startX + ox, bp.startY + oy, bp.endX - ox, bp.endY - oy);
                        // clear shadow
                        paint.clearShadowLayer ();
                    }
                }
            }

            if (perspective < - 0.2F) {
                paint.setStrokeCap (Paint.Cap.ROUND);
                if ((bp.flags & 0x100) > 0) {
                    // highlight stroke
                    float width = bp.thickness * s * 0.65F * depth;
                    if (width > 0.5F) {
                        paint.setStrokeWidth (1.1F * width);
                        paint.setColor (this.shadowColor);
                        // A wider dark underlay, trimmed 35% from each end, goes down first. A
                        // narrower accent then covers the middle 10%, with an extra width * 0.05
                        // trim on x only.
                        float ox = (bp.endX - bp.startX) * 0.35F;
                        float oy = (bp.endY - bp.startY) * 0.35F;
                        drawSegment (bp.startX + ox, bp.startY + oy, bp.endX - ox, bp.endY - oy);

                        paint.setStrokeWidth (width);
                        paint.setColor (this.accentColor);
                        ox = width * 0.05F + (bp.endX - bp.startX) * 0.45F;
                        oy = (bp.endY - bp.startY) * 0.45F;
                        drawSegment (bp.startX + ox, bp.startY + oy, bp.endX - ox, bp.endY - oy);
                    }
                }
            }
            // draw tail
            paint.setStrokeCap (Paint.Cap.BUTT);
            paint.setColor (this.tailColor);
            if ((bp.flags & 0x80) > 0) {
                if (Math.abs (this.perspective) > 0.3F) {
                    // draw tail slice
                    paint.setStrokeWidth (bp.thickness * s * 1.4F);
                    // The tail is a short vertical mark at the end point. Its half-length follows
                    // unitY, so a horizontal bone yields a zero-length segment.
                    float tail = bp.unitY * 0.07F * s;
                    drawSegment (bp.endX, bp.endY - tail, bp.endX, bp.endY + tail);
                }
            }
        }

        // display connection dots for debugging rig
        if (this.showDebug) {
            float rad = 0.03F * s;
            paint.setColor (0xFF000000);
            // Stroke width 0 draws hairlines.
            paint.setStrokeWidth (0F);
            for (int i = 0; i < 27; i++) {
                Bone bp = bones[i];
                if (! bp.visible) {
                    continue;
                }
                drawSegment (bp.startX, bp.startY, bp.endX, bp.endY);
                // Applies the same depth and perspective scaling as drawSegment, because
                // drawCircle is called on pen directly.
                float ax = bp.startX * this.depth;
                float ay = bp.startY * this.perspective;
                pen.drawCircle (ax, ay, rad, paint);
            }

            // draw bounding circle
            paint.setStyle (Paint.Style.STROKE);
            // Matches the touch radius that onTransform computes at z = 1.
            float radius = this.unitScale * this.size * 0.5F;
            pen.drawCircle (0F, 0F, radius, paint);
        }

        // restore canvas state
        pen.restore ();
    }

    @Override public final void setLayer (int layer) {
        // layer and unit always hold the same value, which getLayer returns.
        this.layer = layer;
        unit = layer;
    }

    @Override protected final void onTransform (float x, float y, float z) {
        // dimensions are scale dependent
        float w = this.size * this.unitScale * 0.5F * z;

        // Adding 0.5 before the cast rounds non-negative coordinates to the nearest pixel, for
        // example 10.6 to 11.
        centerX = (int) (x + 0.5F);
        centerY = (int) (y + 0.5F);

        // Half of size times unitScale, scaled by z; radiusY copies it so the touch area is
        // circular.
        radiusX = (int) (w + 0.5F);
        radiusY = radiusX;
    }

    @Override public final int getWidth () {
        // Rounds up unless the fraction is below 0.01: 10.2 gives 11 and 10.0 gives 10.
        return (int) (this.size + 0.99F);
    }

    @Override public final int getHeight () {
        return (int) (this.size + 0.99F);
    }

    @Override public final int getLayer () {
        return this.layer;
    }

    @Override public final void applyTransform (Renderer r) {
        // Ancestors apply their transforms first, so this node's translation is relative to its
        // parent's.
        if (parent != null) {
            parent.applyTransform (r);
        }
        // apply local translation
        applyTranslation (r);
    }

    @Override public final Node nextChild () {
        // No siblings are reported.
        return null;
    }

    @Override public final Node firstChild () {
        return this.child;
    }

    @Override public final boolean addChild (Node child) {
        // replace current child, if any
        this.child = child;
        // child must not be null, since setParent is called on it.
        child.setParent (this);
        return true;
    }

    @Override public final boolean removeChild (Node child) {
        // Compares by identity and leaves the removed node's parent link unchanged.
        if (this.child == child) {
            this.child = null;
            return true;
        }
        return false;
    }

    @Override public final boolean isGroup () {
        // Reports false even when a child is attached.
        return false;
    }
}
