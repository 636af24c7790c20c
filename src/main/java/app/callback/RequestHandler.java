/*
 * Handles a request through a Responder; the Default implementation does nothing except call
 * finish on the responder at once.
 */
package app.callback;

import app.request.Request;
import app.request.Responder;

public interface RequestHandler
{
    void handle(Request request, Responder responder);


    class Default implements RequestHandler
    {
        @Override
        public void handle(Request request, Responder responder)
        {
            responder.finish();
        }
    }
}
