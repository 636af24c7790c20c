// Stand-in for Fotoapparat's OrientationState (not served): how the device is held and how the
// screen is rotated.
package orientation;

public final class OrientationState {
    public final PreviewOrientation deviceOrientation;
    public final PreviewOrientation screenOrientation;

    public OrientationState(PreviewOrientation deviceOrientation, PreviewOrientation screenOrientation) {
        this.deviceOrientation = deviceOrientation;
        this.screenOrientation = screenOrientation;
    }
}
