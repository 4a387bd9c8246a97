// Stand-in for the ArcSoft face SDK class com.arcsoft.face.LivenessInfo: the liveness of one face.
package com.arcsoft.face;

public class LivenessInfo {
    public static final int UNKNOWN = -1;
    public static final int NOT_ALIVE = 0;
    public static final int ALIVE = 1;
    public static final int FACE_NUM_MORE_THAN_ONE = -2;

    /**
     * Nothing in this stub ever changes this value, so every face reads UNKNOWN. In the SDK,
     * getLiveness fills it in.
     */
    private int liveness = UNKNOWN;

    public int getLiveness() {
        return liveness;
    }
}
