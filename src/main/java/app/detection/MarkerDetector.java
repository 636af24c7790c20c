package app.detection;

import app.widget.CameraMarkerDetector;

/** Finds known markers in camera frames and reports each hit to its listener. */
public class MarkerDetector {
    public CameraMarkerDetector.MarkerListener listener = null;
}
