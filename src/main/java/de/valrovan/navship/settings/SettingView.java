package de.valrovan.navship.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import app.maps.CompatPreferenceActivity;

import de.valrovan.navship.MainActivity;

/**
 * The settings screen. It shows the fragment named by EXTRA_SHOW_FRAGMENT; the statics, which the
 * caller sets before starting it, give its titles, its menu and where Back and Up lead.
 */
public class SettingView extends CompatPreferenceActivity {

    public static String windowTitle = "";
    public static String subTitle = "";
    public static boolean toMain;
    public static boolean showMenu;
    public static boolean waypoints;
    public static boolean fileChooser;
    /** Text that the share item sends, set by the screen that shows it. */
    public static String shareData = "";

    private static final int MENU_SHARE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountManager.setSettingView(this);
        Disclaimer.DisclaimerPreferenceFragment.updateSettingActivity(this);
        AreaSelection.AreaSelectionFragment.setSettingView(this);
        General.GeneralPreferenceFragment.setSettingView(this);
        MyBoat.MyBoatPreferenceFragment.setSettingView(this);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setTitle(windowTitle);
            if (subTitle != null && !subTitle.isEmpty()) {
                bar.setSubtitle(subTitle);
            }
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return fragmentName.startsWith("de.valrovan.navship.settings.") || fragmentName.startsWith("app.maps.");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if ((showMenu || waypoints) && shareData != null && !shareData.isEmpty()) {
            menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, android.R.string.copy).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (toMain) {
                finish();
            } else {
                onBackPressed();
            }
            return true;
        }
        if (item.getItemId() == MENU_SHARE) {
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareData);
            startActivity(Intent.createChooser(send, windowTitle));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Once the list is laid out, scrolls to the entry at index and titles the screen after it. */
    public void scheduleChildBinding(int index, int titleRes) {
        getListView().post(() -> {
            getListView().setSelection(index);
            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                bar.setTitle(titleRes);
            }
        });
    }

    public void toaster(int messageRes) {
        Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
    }

    /** Shows the message under the title. */
    public void disableViews(int menuIndex, int messageRes) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setSubtitle(messageRes);
        }
    }

    /** Closes the settings and starts the main screen anew, whose onCreate sets it up. */
    public void exitAndReturnToMain() {
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
}
