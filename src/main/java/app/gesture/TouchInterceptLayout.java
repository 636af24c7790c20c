/*
 * Map view that, while enabled is true, keeps every touch stream for itself: both the intercept
 * path and the touch path ask the parent not to intercept, and onTouchEvent reports each event as
 * consumed. Each touch event is also fed to a GestureDetectorCompat that calls back into this
 * class, where only a single tap up does work, handing the event and the parent to GestureUtils.
 * With enabled false both paths return false.
 */
package app.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.core.view.GestureDetectorCompat;

import gesture.GestureUtils;

import views.MapView;

public final class TouchInterceptLayout extends MapView implements GestureDetector.OnGestureListener
{
	public GestureDetectorCompat gestures;
	public boolean enabled = true;

	public TouchInterceptLayout(final Context context)
	{
		super(context);
		this.gestures = new GestureDetectorCompat(context, this);
	}

	@Override
	public final boolean onInterceptTouchEvent(final MotionEvent event)
	{
		if (!enabled) return false;
		getParent().requestDisallowInterceptTouchEvent(true);
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public final boolean onTouchEvent(final MotionEvent motionEvent)
	{
		if (!enabled) return false;
		gestures.onTouchEvent(motionEvent);
		getParent().requestDisallowInterceptTouchEvent(true);
		super.onTouchEvent(motionEvent);
		// Returning true whatever the map did keeps the rest of the gesture coming to this view.
		return true;
	}

	@Override
	public final boolean onDown(final MotionEvent event)
	{
		return false;
	}

	@Override
	public final boolean onFling(final MotionEvent start, final MotionEvent end, final float velocityX, final float velocityY)
	{
		return false;
	}

	@Override
	public final void onLongPress(final MotionEvent motionEvent)
	{
	}

	@Override
	public final boolean onScroll(final MotionEvent start, final MotionEvent end, final float distanceX, final float distanceY)
	{
		return false;
	}

	@Override
	public final void onShowPress(final MotionEvent motionEvent)
	{
	}

	@Override
	public final boolean onSingleTapUp(final MotionEvent motionEvent)
	{
		GestureUtils.dispatchSingleTapUp(motionEvent, getParent());
		return false;
	}
}
