package fullscreen.loading;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common superclass for the loading activity. It adds no members to AppCompatActivity.
 */
public class BaseActivity extends AppCompatActivity {

}
