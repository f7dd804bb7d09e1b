/*
 * A Path that also acts as an editable shape, with handle points kept in step with every
 * transform. hitTest must run first: it picks a mode from whichever handle square or shape area
 * was touched and records the touch as the anchor. Each dragTo then builds a translate, rotate or
 * scale matrix from the anchor to the new point. It applies that matrix to the path and points,
 * moves the anchor, and returns the matrix so callers can apply it to their own rectangle, for
 * example with mapRect.
 */
package com.dormero.facecensor.video.model;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

import java.util.ArrayList;
import java.util.List;

public class HandlePath extends Path {
    private HandleMode mode = HandleMode.none;
    private PointF anchor = new PointF();
    private Region region = new Region();
    private boolean rotatable = true;
    private List<PointF> points = new ArrayList<>();
    private int handleId;
    double angle = 0.0d;

    private enum HandleMode {
        none,
        scale,
        rotate,
        remove
    }

    public static double distance(PointF lhs, PointF rhs) {
        return Math.sqrt(Math.pow(lhs.x - rhs.x, 2.0d) + Math.pow(lhs.y - rhs.y, 2.0d));
    }

    /**
     * Maps only the two corners, so after a rotation the result is the box spanned by the mapped
     * corners and may come out inverted.
     */
    public static void mapRect(Matrix m, RectF r) {
        float[] point = new float[2];
        point[0] = r.left;
        point[1] = r.top;
        m.mapPoints(point);
        r.left = point[0];
        r.top = point[1];
        point[0] = r.right;
        point[1] = r.bottom;
        m.mapPoints(point);
        r.right = point[0];
        r.bottom = point[1];
    }

    /**
     * Limits the magnitude while keeping the sign. For example, -250 with limit 100 gives -100,
     * and 0 gives 0.
     */
    float clampSigned(float f, float limit) {
        int sign = f < 0.0f ? -1 : 1;
        return sign * Math.min(Math.abs(f), limit);
    }

    /**
     * Returns the live list, which transform updates in place.
     */
    public List<PointF> getPoints() {
        return this.points;
    }

    public void setHandleFlags(int id, boolean rotatable) {
        this.handleId = id;
        this.rotatable = rotatable;
    }

    public void setShape(Path path, PointF[] pnts) {
        reset();
        addPath(path);
        this.points.clear();
        for (PointF pnt : pnts) {
            this.points.add(pnt);
        }
    }

    /**
     * Keeps the caller's PointF itself, so later anchor updates write into that object.
     */
    public void setAnchor(PointF point) {
        this.anchor = point;
    }

    /**
     * Handle squares extend sz on each side of each point, and the first square containing the
     * touch wins. Otherwise a touch inside the filled shape counts as a hit and leaves the mode as
     * none, meaning a drag. On a miss the anchor is reset to (0,0).
     */
    public boolean hitTest(PointF point, float sz) {
        PointF pnt;
        this.mode = HandleMode.none;
        RectF handle = new RectF();
        for (int i = 0; i < this.points.size(); i++) {
            pnt = this.points.get(i);
            handle.set(pnt.x - sz, pnt.y - sz, pnt.x + sz, pnt.y + sz);
            if (handle.contains(point.x, point.y)) {
                this.anchor.set(point.x, point.y);
                if (i == 0) {
                    this.mode = this.rotatable ? HandleMode.rotate : HandleMode.scale;
                } else {
                    this.mode = HandleMode.remove;
                }
                return true;
            }
        }
        computeBounds(handle, true);
        // The region is clipped to the path's bounds truncated to ints, so hits are tested on
        // whole pixels.
        this.region.setPath(this, new Region((int) handle.left, (int) handle.top, (int) handle.right, (int) handle.bottom));
        if (this.region.contains((int) point.x, (int) point.y)) {
            this.anchor.set(point.x, point.y);
            return true;
        }
        this.anchor.set(0.0f, 0.0f);
        return false;
    }

    public Matrix translate(float dx, float dy) {
        Matrix m = new Matrix();
        m.postTranslate(dx, dy);
        transform(m);
        this.anchor.set(this.anchor.x + dx, this.anchor.y + dy);
        return m;
    }

    /**
     * Compares the anchor and the touch relative to the bounds center. acos of the normalized dot
     * product gives 0..180 degrees. A negative cross product turns the result into 360 minus the
     * angle, so the direction is known. For example, an anchor at (10,0) and a touch at (0,10)
     * relative to the center give 90. Because dragTo moves the anchor after each call, the matrix
     * holds only the change since the previous point.
     */
    Matrix rotateScaleMatrix(PointF point) {
        RectF r = new RectF();
        computeBounds(r, true);
        PointF center = new PointF(r.centerX(), r.centerY());
        float distance0 = (float) distance(center, this.anchor);
        float distance1 = (float) distance(center, point);
        float scale = distance1 / distance0;
        float a0x = this.anchor.x - center.x;
        float a0y = this.anchor.y - center.y;
        float a1x = point.x - center.x;
        float a1y = point.y - center.y;
        float sx = a1x / a0x;
        float sy = a1y / a0y;
        double angle = Math.acos(((a0x * a1x) + (a0y * a1y)) / (distance0 * distance1)) * 180.0d / Math.PI;
        // acos yields NaN when a distance is zero or rounding pushes the cosine past ±1. The angle
        // then snaps to 0 or 180, whichever is nearer the previous angle.
        if (Double.isNaN(angle)) {
            if (this.angle < 90.0d || this.angle > 270.0d) {
                angle = 0.0d;
            } else {
                angle = 180.0d;
            }
        } else if (a1y * a0x < a0y * a1x) {
            angle = 360.0d - angle;
        }
        this.angle = angle;
        Matrix m = new Matrix();
        if (this.mode == HandleMode.rotate) {
            m.postRotate((float) this.angle % 360.0f, center.x, center.y);
            m.postScale(scale, scale, center.x, center.y);
        } else {
            // Non-rotatable shapes scale each axis by its own ratio of touch offset to anchor
            // offset.
            m.postScale(sx, sy, center.x, center.y);
        }
        return m;
    }

    public boolean isRemove() {
        return this.mode == HandleMode.remove;
    }

    public int getHandleId() {
        return this.handleId;
    }

    /**
     * In none mode the move is clamped to ±100 per axis per call. In remove mode no matrix is
     * built, so null is returned and the shape stays put, though the anchor still moves.
     */
    public Matrix dragTo(PointF point) {
        Matrix m = null;
        switch (this.mode) {
            case none:
                m = new Matrix();
                m.postTranslate(clampSigned(point.x - this.anchor.x, 100.0f), clampSigned(point.y - this.anchor.y, 100.0f));
                break;
            case rotate:
            case scale:
                m = rotateScaleMatrix(point);
                break;
            default:
                break;
        }
        if (m != null) {
            transform(m);
        }
        this.anchor.set(point);
        return m;
    }

    public PointF getAnchor() {
        return this.anchor;
    }

    /**
     * Applies the same matrix to the handle points as to the path, so later hit tests find the
     * handles where the shape now is. translate and dragTo both rely on this.
     */
    @Override
    public void transform(Matrix m) {
        super.transform(m);
        float[] inValues = new float[2];
        for (PointF point : this.points) {
            inValues[0] = point.x;
            inValues[1] = point.y;
            m.mapPoints(inValues);
            point.set(inValues[0], inValues[1]);
        }
    }
}
