// Stand-in for the ArcSoft face SDK class com.arcsoft.face.FaceInfo: one face found in a frame.
package com.arcsoft.face;

import android.graphics.Rect;

public class FaceInfo {
    private final Rect rect;

    public FaceInfo(Rect rect) {
        this.rect = rect;
    }

    public Rect getRect() {
        return rect;
    }
}
