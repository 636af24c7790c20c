package fullscreen.loading;

import e.j_2;

/**
 * Common superclass for the loading activity. It adds no members to j_2.
 */
public class BaseActivity extends j_2 {

}
