/*
 * Defines the three censor styles and two shapes, where each shape builds an Android Path from a
 * rectangle. The winding direction of that path depends on whether the rectangle is upside down.
 */
package com.dormero.facecensor.video.model;

import android.graphics.Path;
import android.graphics.RectF;

public class CensorShapes {

    public enum CensorStyle {
        FILL, BLUR, PIXELATE
    }

    public enum ShapeType {
        Oval {
            @Override
            public Path toPath(RectF rect) {
                // Calls Math.atan2(height, width), which is negative only when bottom is above
                // top, as after a vertical flip. For example, width 10 and height -10 give -45, so
                // the oval is added clockwise; any upright rectangle is added counter-clockwise.
                float angle = CensorShapes.atan2Degrees(rect.right - rect.left, rect.bottom - rect.top);
                Path path = new Path();
                path.addOval(rect, angle < 0.0f ? Path.Direction.CW : Path.Direction.CCW);
                return path;
            }
        },
        Rect {
            @Override
            public Path toPath(RectF rect) {
                // Uses the same direction rule as Oval: clockwise for an inverted rectangle
                // (negative height), counter-clockwise otherwise.
                float angle = CensorShapes.atan2Degrees(rect.right - rect.left, rect.bottom - rect.top);
                Path path = new Path();
                path.addRect(rect, angle < 0.0f ? Path.Direction.CW : Path.Direction.CCW);
                return path;
            }
        };

        public abstract Path toPath(RectF rectF);
    }

    /**
     * Converts radians to degrees with the arguments swapped into atan2(y, x). For example, (10,
     * 10) gives 45.
     */
    static float atan2Degrees(float x, float y) {
        return (float) ((float) Math.atan2(y, x) * 180.0f / Math.PI);
    }
}
