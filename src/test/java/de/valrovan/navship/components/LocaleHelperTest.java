/*
 * Checks that a chosen language takes effect at once and is stored. A later onAttach with a
 * different default still returns a context in the stored language.
 */
package de.valrovan.navship.components;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocaleHelperTest {

    @Test
    public void chosenLanguageIsAppliedAndKeptForTheNextStart() {
        Context app = RuntimeEnvironment.getApplication();

        Context german = LocaleHelper.setLocale(app, "de");
        assertEquals("de", german.getResources().getConfiguration().getLocales().get(0).getLanguage());

        // a later start finds the stored choice, whatever the device's default
        Context next = LocaleHelper.onAttach(app, "en");
        // onAttach received "en", yet both the stored value and the returned context stay "de", so
        // the stored choice wins over the passed default.
        assertEquals("de", LocaleHelper.getLanguage(app));
        assertEquals("de", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
