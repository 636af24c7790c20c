/*
 * Sorting with this comparator puts the best size match first, and each bounding box is re-read on
 * every comparison.
 */
package app.widget;

import android.graphics.Rect;

import utils.CoroutineUtils;

import java.util.Comparator;

// Orders nodes by how close their area is to the target area; ties go to the larger overlap with the reference.
public final class DistanceComparator implements Comparator<DraggableNode> {

    public final int targetArea;
    public final DraggableNode reference;

    @Override
    public final int compare(DraggableNode node1, DraggableNode node2) {
        Rect bounds1 = node1.getBoundingBox();
        Rect bounds2 = node2.getBoundingBox();
        // Distance is the absolute area difference. With target 10000, a 100x90 box scores 1000
        // and a 120x90 box scores 800, so the 120x90 box sorts first.
        int diff1 = Math.abs(targetArea - (bounds1.width() * bounds1.height()));
        int diff2 = Math.abs(targetArea - (bounds2.width() * bounds2.height()));
        if (diff1 < diff2) {
            return -1;
        }
        if (diff1 > diff2) {
            return 1;
        }

        // This point is reached only when both area distances are equal. The reference box is then
        // clipped against each candidate, and the larger clipped area sorts first.
        Rect refBounds = reference.getBoundingBox();
        Rect clip1 = CoroutineUtils.clipRect(refBounds, bounds1);
        Rect clip2 = CoroutineUtils.clipRect(refBounds, bounds2);
        if ((clip1.width() * clip1.height()) > (clip2.width() * clip2.height())) {
            return -1;
        }
        if ((clip1.width() * clip1.height()) < (clip2.width() * clip2.height())) {
            return 1;
        }
        // Equal overlap areas return 0.
        return 0;
    }

    public DistanceComparator(DraggableNode reference, int targetArea) {
        this.reference = reference;
        this.targetArea = targetArea;
    }
}
