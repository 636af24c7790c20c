/*
 * Error callback that also gets an onReady signal without arguments.
 */
package app.callback;

public interface LifecycleErrorListener extends ErrorListener
{
    void onReady();
}
