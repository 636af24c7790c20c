/*
 * Immutable description of one camera: its numeric id, lens position, orientation and whether its
 * image is mirrored. Two instances are equal when all four values match, and hashCode follows the
 * same fields, so they work as keys in hash-based collections.
 */
package app.camera2;

import kotlin.jvm.internal.Intrinsics;
import orientation.PreviewOrientation;

public final class CameraCharacteristics {
    public CameraCharacteristics(int cameraId, LensPosition lensPosition, PreviewOrientation cameraOrientation, boolean isMirrored) {
        this.cameraId = cameraId;
        this.lensPosition = lensPosition;
        this.cameraOrientation = cameraOrientation;
        this.isMirrored = isMirrored;
    }

    @Override
    public String toString() {
        return "Characteristics(cameraId=" + cameraId + ", lensPosition=" + lensPosition + ", cameraOrientation=" + cameraOrientation + ", isMirrored=" + isMirrored + ")";
    }

    @Override
    public boolean equals(Object it) {
        if (this != it) {
            if (it instanceof CameraCharacteristics){
                CameraCharacteristics other = (CameraCharacteristics) it;
                // Intrinsics.areEqual is a null-safe equals. The LensPosition subclasses do not
                // override equals, so lens positions match only when they are the same singleton.
                return (cameraId == other.cameraId) && Intrinsics.areEqual(lensPosition, other.lensPosition) && Intrinsics.areEqual(cameraOrientation, other.cameraOrientation) && isMirrored == other.isMirrored;
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Each field is folded in with the usual multiplier 31, and a null field adds 0. For
        // example, id 1 with both references null and mirrored true gives 31, then 961, then
        // 31*961+1 = 29792.
        int result = cameraId;
        result = (31 * result) + (lensPosition != null ? lensPosition.hashCode() : 0);
        result = (31 * result) + (cameraOrientation != null ? cameraOrientation.hashCode() : 0);
        int hashCode = isMirrored ? 1 : 0;
        return (31 * result) + hashCode;
    }

    public final PreviewOrientation cameraOrientation;
    public final int cameraId;
    public final boolean isMirrored;
    public final LensPosition lensPosition;
}
