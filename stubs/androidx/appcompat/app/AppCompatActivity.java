/*
 * Stand-in for androidx.appcompat's AppCompatActivity, the type Cordova's
 * CordovaInterface.getActivity() returns. The real class needs resources that
 * Debian's aapt cannot build, so this is a plain Activity.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
