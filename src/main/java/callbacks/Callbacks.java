package callbacks;

/**
 * Enter and exit hooks that do nothing by default. Subclasses override the ones they need.
 */
public class Callbacks {

	public void onEnter() {

	}

	public void onExit() {

	}
}
