/*
 * Abstract AppCompatActivity base that keeps a static weak reference to a MainActivity, set
 * through setCurrentActivity, without keeping it alive.
 */
package geo;

import androidx.appcompat.app.AppCompatActivity;

import de.valrovan.navship.MainActivity;

import java.lang.ref.WeakReference;

public abstract class NavshipBaseActivity extends AppCompatActivity {

    private static WeakReference activityRef;

    public static void setCurrentActivity(MainActivity activity) {
        activityRef = new WeakReference(activity);
    }


}
