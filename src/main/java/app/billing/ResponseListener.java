/*
 * Callback that receives a billing response code.
 */
package app.billing;

public interface ResponseListener {
    void onResponse(int responseCode);
}
