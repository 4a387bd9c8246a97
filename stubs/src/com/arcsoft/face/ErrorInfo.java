// Stand-in for the ArcSoft face SDK class com.arcsoft.face.ErrorInfo (not served by any registry).
// Only the result codes this tree uses; the others appear in FaceUtils.faceCodeInfo as numbers.
package com.arcsoft.face;

public class ErrorInfo {
    public static final int MOK = 0;
    public static final int MERR_BAD_STATE = 5;
    public static final int MERR_ASF_ACTIVATION_FAIL = 90113;
    public static final int MERR_ASF_NOT_ACTIVATED = 90115;
}
