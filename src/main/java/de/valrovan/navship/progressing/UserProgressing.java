/*
 * Treats the user as logged in exactly when General.password is non-null and non-empty.
 */
package de.valrovan.navship.progressing;

import de.valrovan.navship.settings.General;

public class UserProgressing {
    public static boolean isLoggedIn() {
        return General.password != null && !General.password.isEmpty();
    }
}
