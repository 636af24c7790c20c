/*
 * Callback that receives an exception; the nested NoOp implementation ignores every error.
 */
package app.callback;

public interface ErrorListener
{
    void onError(Exception e);


    final class NoOp implements ErrorListener
    {
        @Override
        public final void onError(Exception e)
        {
        }
    }
}
