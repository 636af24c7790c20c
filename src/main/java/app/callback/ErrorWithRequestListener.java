/*
 * Callback that receives an exception together with its RequestFailure details.
 */
package app.callback;

import app.request.RequestFailure;

public interface ErrorWithRequestListener
{
    void onError(Exception e, RequestFailure requestFailure);
}
