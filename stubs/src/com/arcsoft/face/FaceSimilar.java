// Stand-in for the ArcSoft face SDK class com.arcsoft.face.FaceSimilar: the score of a 1:1 compare.
package com.arcsoft.face;

public class FaceSimilar {
    /**
     * Nothing in this stub ever sets the score, so getScore() always gives 0. In the SDK,
     * compareFaceFeature writes the score here.
     */
    private float score;

    public float getScore() {
        return score;
    }
}
