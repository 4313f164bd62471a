/*
 * Routes content views, the action bar, the menu inflater and lifecycle callbacks of a
 * PreferenceActivity through one lazily created AppCompatDelegate, so subclasses get AppCompat
 * behaviour on preference screens. A static weak reference to MainActivity, set by setActivity, is
 * used only in onCreate to apply a font override while that activity is still alive. In onCreate
 * the delegate is set up before the framework's onCreate runs.
 */
package app.maps;

import marker.render.FontOverride;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

import de.valrovan.navship.MainActivity;

import java.lang.ref.WeakReference;

public abstract class CompatPreferenceActivity extends PreferenceActivity {

    /**
     * Weak so this static field never keeps MainActivity alive; it stays null until setActivity is
     * called, and get() may return null later.
     */
    private static WeakReference activityRef;
    private AppCompatDelegate delegate;

    @Override
    public void setContentView(final int layoutResID)
    {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(final View view)
    {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(final View view, final ViewGroup.LayoutParams params)
    {
        getDelegate().setContentView(view, params);
    }

    /**
     * Every forwarding method goes through here, so all of them share one delegate, created on
     * first use with no callback.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null );
        }
        return delegate;
    }

    private static MainActivity getMainActivity() {
        // Callers check isActivityAlive first, because activityRef may be unset or already
        // cleared.
        return (MainActivity) activityRef.get();
    }
    private static boolean isActivityAlive() {
        return activityRef != null && activityRef.get() != null;
    }
    public static void setActivity(MainActivity activity) {
        activityRef = new WeakReference(activity);
    }

    @Override
    public void addContentView(final View view, final ViewGroup.LayoutParams params)
    {
        getDelegate().addContentView(view, params);
    }

    public ActionBar getSupportActionBar()
    {
        return getDelegate().getSupportActionBar();
    }
    @Override

    public MenuInflater getMenuInflater()
    {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu()
    {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        // Both the framework and the delegate need the new configuration.
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        // The font override uses MainActivity's application context, so it is skipped when that
        // activity is gone or was never set.
        if (isActivityAlive()) {
            FontOverride.setFont(getMainActivity().getApplicationContext(), "SERIF", "roboto.ttf");
        }

        // AppCompat needs its view factory installed and its onCreate called before
        // super.onCreate, or views inflated there bypass it.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(final CharSequence title, final int color)
    {
        super.onTitleChanged(title, color);
        // Copies the title into the delegate so the AppCompat action bar shows it.
        getDelegate().setTitle(title);
    }
}
