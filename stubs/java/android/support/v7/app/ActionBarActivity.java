// Stand-in for appcompat-v7's ActionBarActivity (not served on Maven Central): a FragmentActivity, as the
// library's is.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * No action bar support here, unlike appcompat's class.
 */
public class ActionBarActivity extends FragmentActivity {
}
