// Stand-in for the ArcSoft face SDK class com.arcsoft.face.FaceFeature: the feature bytes of a face.
package com.arcsoft.face;

public class FaceFeature {
    private byte[] featureData;

    public FaceFeature() {
    }

    public FaceFeature(byte[] featureData) {
        this.featureData = featureData;
    }
}
