/*
 * Checks three pieces of the app's reference content under Robolectric: the signs settings page,
 * the text resources a sign symbol resolves to, and the almanac page shown by PDFViewer. The first
 * test opens SettingView straight on the sign fragment with PreferenceActivity's
 * EXTRA_SHOW_FRAGMENT extra. The second calls SignSymbol.getTextResourceIds and reads the strings
 * behind the ids. The third measures the drawable in the viewer's image view.
 */
package de.valrovan.navship.settings;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.map.SignSymbol;
import de.valrovan.navship.R;
import de.valrovan.navship.activities.PDFViewer;

@RunWith(RobolectricTestRunner.class)
public class SignsAndAlmanacTest {

    @Test
    public void signsScreenListsItsSigns() {
        // EXTRA_SHOW_FRAGMENT makes PreferenceActivity show that fragment, which is why fragment 0
        // below is taken to be the sign list.
        Intent signs = new Intent(RuntimeEnvironment.getApplication(), SettingView.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, Signs.SignFragment.class.getName());
        SettingView screen = Robolectric.buildActivity(SettingView.class, signs).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().getFragments().get(0);

        assertEquals(5, fragment.getPreferenceScreen().getPreferenceCount());
        assertEquals("No entry", fragment.findPreference("sign_no_entry").getTitle().toString());
    }

    @Test
    public void signOnTheMapShowsItsOwnTitleAndText() {
        Context app = RuntimeEnvironment.getApplication();
        // The assertions read index 0 as the title's string resource and index 1 as the longer
        // text's.
        int[] port = SignSymbol.getTextResourceIds("move_to_port");
        assertEquals("Move to the port side", app.getString(port[0]));
        assertEquals("Move to the port side of the channel.", app.getString(port[1]));
        assertEquals("Sailing craft are permitted.", app.getString(SignSymbol.getTextResourceIds("sailing_craft_permitted")[1]));
    }

    @Test
    public void almanacOpensWithItsPage() {
        PDFViewer viewer = Robolectric.buildActivity(PDFViewer.class).setup().get();

        // the shipped almanac's page is A4 upright, 595 by 842 points
        Drawable page = ((ImageView) viewer.findViewById(R.id.pdfView)).getDrawable();
        // Comparing the ratio rather than the sizes lets the test pass at any scale the viewer
        // renders at; 842 / 595 is about 1.415, with 0.01 of slack.
        assertEquals(842.0 / 595.0, (double) page.getIntrinsicHeight() / page.getIntrinsicWidth(), 0.01);
    }
}
