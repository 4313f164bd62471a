/*
 * Opens the account screen from the main screen's menu and presses its primary button with empty
 * fields. That button first shows the e-mail login text. The press must end in the login-failed
 * message, and the server side's request log must end with a verifyApp request carrying an empty
 * e-mail and a 128-hex-digit password value.
 */
package de.valrovan.navship.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.ReturningUser;

@RunWith(RobolectricTestRunner.class)
public class AccountScreenTest {

    @Test
    public void accountScreenOpensAndAnEmptyLoginIsRefused() throws Exception {
        MainActivity activity = ReturningUser.start();
        ReturningUser.select(activity, "account");
        Intent opened = ReturningUser.started(activity, SettingView.class);
        SettingView screen = Robolectric.buildActivity(SettingView.class, opened).setup().get();
        ReturningUser.settle();

        View login = screen.findViewById(R.id.PrimaryButton);
        assertEquals(activity.getString(R.string.myaccount_mode_email_login), ((android.widget.TextView) login).getText().toString());
        // Clears Robolectric's recorded toasts, so any message seen afterwards came from this
        // click.
        ShadowToast.reset();
        login.performClick();
        // Allows up to ten settle rounds for a message to appear.
        for (int i = 0; i < 10 && ReturningUser.lastMessage() == null; i++) {
            ReturningUser.settle();
        }
        assertEquals(activity.getString(R.string.account_login_failed), ReturningUser.lastMessage());
        // the replacement got the empty e-mail and the password's hash, as the code sends them
        List<String> received = Files.readAllLines(Paths.get("target/server/received.log"), StandardCharsets.UTF_8);
        // Only the log's last line is checked. 128 hex digits encode a 64-byte value.
        assertTrue(received.get(received.size() - 1).matches(".*verifyApp\\.php \\{email=, password=[0-9a-f]{128}\\}"));
    }
}
