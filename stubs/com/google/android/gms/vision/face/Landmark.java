// Stand-in for the vision library (com.google.android.gms:play-services-vision), which no
// registry here serves: one point of a face.
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public class Landmark {
    public static final int LEFT_EYE = 1;
    public static final int RIGHT_EYE = 2;

    private final PointF position;
    private final int type;

    Landmark(PointF position, int type) {
        this.position = position;
        this.type = type;
    }

    public PointF getPosition() {
        return position;
    }

    public int getType() {
        return type;
    }
}
