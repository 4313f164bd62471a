// Stand-in for the Wear OS support library's WearableActivity (com.google.android.support:wearable
// is not served here). No watch runs this app here: ambient mode is never entered.
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

public class WearableActivity extends Activity {
    public final void setAmbientEnabled() {
    }

    public final boolean isAmbient() {
        return false;
    }

    public void onEnterAmbient(Bundle ambientDetails) {
    }

    public void onExitAmbient() {
    }
}
