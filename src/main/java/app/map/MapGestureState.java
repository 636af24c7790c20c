/*
 * Reports whether the map accepts interaction now and whether it is animating.
 */
package app.map;

public interface MapGestureState
{
    boolean isInteractive();


    boolean isAnimating();
}
