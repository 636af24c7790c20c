/*
 * Lays out worlds in a single horizontal row that is not reversed, and turns down every request to
 * scroll a child rectangle into view, so focus or layout requests inside a world do not move the
 * pager.
 */
package app.worldview;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class WorldLayoutManager extends LinearLayoutManager {
    public WorldLayoutManager(Context context) {
        super(context, RecyclerView.HORIZONTAL, false);
    }

    // Never scroll to bring a requested child rectangle on screen
    @Override
    public final boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate) {
        return false;
    }

    @Override
    public final boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate, boolean focusedChildVisible) {
        // The overload that takes the focused-child flag is blocked as well; false reports that no
        // scroll happened.
        return false;
    }
}
