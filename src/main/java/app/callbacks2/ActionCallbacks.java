/*
 * Callbacks for showing, hiding and resetting, plus a readiness query.
 */
package app.callbacks2;

public interface ActionCallbacks
{
	void   onShow    ();
	void   onHide    ();
	void   onReset   ();
	boolean isReady();
}
