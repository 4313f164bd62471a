package de.valrovan.navship.settings;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;

@RunWith(RobolectricTestRunner.class)
public class ErrorSubmissionTest {

    @Test
    public void reportWithoutATextIsRefused() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        Intent open = new Intent(main, SettingView.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, ErrorSubmission.ErrorPreferenceFragment.class.getName());
        SettingView screen = Robolectric.buildActivity(SettingView.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().getFragments().get(0);
        ErrorSubmission.ErrorPreferenceFragment.errorEdit.setSummary("");

        ListAdapter rows = fragment.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof Preference && "submit".equals(((Preference) rows.getItem(i)).getKey())) {
                fragment.getPreferenceScreen().onItemClick(null, null, i, 0);
            }
        }
        ShadowLooper.idleMainLooper();

        assertEquals(main.getString(R.string.errorTransmit), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }
}
