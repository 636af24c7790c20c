// Stand-in for Fotoapparat's WhenDoneListener (not served): receives the value of a finished result.
package callback;

public interface ResultCallback {
    void onResult(Object result);
}
