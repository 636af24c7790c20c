package app.detection;

import com.dratazo.sdk.core.ui.manager.WorldManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.features2d.ORB;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * ORB features of each marker image. templates, templateKeyPoints, templateDescriptors and
 * markers are parallel lists; a marker whose image cannot be read is left out of all four.
 */
public final class FeatureMarkerDetector extends MarkerDetector {
    static {
        nu.pattern.OpenCV.loadLocally();
    }

    public final ORB keyPointDetector = ORB.create();
    public final ORB descriptorExtractor = keyPointDetector;
    public final List<Mat> templates = new ArrayList<>();
    public final List<MatOfKeyPoint> templateKeyPoints = new ArrayList<>();
    public final List<Mat> templateDescriptors = new ArrayList<>();
    public final List<List> markers = new ArrayList<>();

    /** Each marker is [id, image File, sensitivity]. */
    public FeatureMarkerDetector(List<List> markerList, WorldManager worldManager) {
        for (List marker : markerList) {
            Mat template = Imgcodecs.imread(((File) marker.get(1)).getPath(), Imgcodecs.IMREAD_GRAYSCALE);
            if (template.empty()) {
                continue;
            }
            MatOfKeyPoint keyPoints = new MatOfKeyPoint();
            Mat descriptors = new Mat();
            keyPointDetector.detect(template, keyPoints);
            descriptorExtractor.compute(template, keyPoints, descriptors);
            templates.add(template);
            templateKeyPoints.add(keyPoints);
            templateDescriptors.add(descriptors);
            markers.add(marker);
        }
    }
}
