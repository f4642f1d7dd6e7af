// Stand-in for appcompat's action-bar activity, the base of both screens; the platform theme gives
// the action bar.
package android.support.v7.app;

import android.app.Activity;

/**
 * Adds nothing here; appcompat's version provides getSupportActionBar.
 */
public class ActionBarActivity extends Activity {
}
