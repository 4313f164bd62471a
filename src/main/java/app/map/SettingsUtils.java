/*
 * True only when General.premiumToken is non-null and non-empty.
 */
package app.map;

import de.valrovan.navship.settings.General;

public abstract class SettingsUtils {

    public static boolean hasApiKey() {
        return (General.premiumToken != null && !General.premiumToken.isEmpty());
    }
}
