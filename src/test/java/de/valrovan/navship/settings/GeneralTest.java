package de.valrovan.navship.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import de.valrovan.navship.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class GeneralTest {

    @Test
    public void settingsSavedAreReadBackAtTheNextLoad() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

        General.mapType = "Night";
        General.showBsh = true;
        General.saveSettings();
        assertTrue(new File(activity.settingsFilePath).exists());

        General.mapType = "Standard";
        General.showBsh = false;
        General.loadSettings();
        assertEquals("Night", General.mapType);
        assertTrue(General.showBsh);
    }
}
