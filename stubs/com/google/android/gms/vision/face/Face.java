// Stand-in for the vision library (com.google.android.gms:play-services-vision), which no
// registry here serves: a found face with its landmarks.
package com.google.android.gms.vision.face;

import java.util.List;

public class Face {
    private final List<Landmark> landmarks;

    Face(List<Landmark> landmarks) {
        this.landmarks = landmarks;
    }

    public List<Landmark> getLandmarks() {
        return landmarks;
    }
}
