/*
 * Runs the AIS path end to end. A loopback TCP server thread sends one static report and one
 * position report as NMEA !AIVDM sentences, and the main activity is pointed at that server
 * through AISSettings. The test then pumps the main loop until a vessel appears, checks its name,
 * position, ground overlay and marker on the map, and checks the dialog that a marker tap opens.
 * The private helpers build the messages bit by bit: put and text append fields as '0' and '1'
 * characters, and sentence packs them into six-bit payload characters with the NMEA checksum.
 */
package geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import app.map.Vessel;
import de.valrovan.navship.MainActivity;
import de.valrovan.navship.ReturningUser;
import de.valrovan.navship.settings.AISSettings;

@RunWith(RobolectricTestRunner.class)
public class AisFeedTest {

    /**
     * Both reports carry this MMSI, so they describe one vessel.
     */
    private static final int MMSI = 244123456;

    @Test
    public void vesselFromALocalTcpFeedIsDrawnWithItsName() throws Exception {
        // Port 0 lets the system pick a free port, and the server listens on loopback only with a
        // backlog of 1. The try block closes the server socket when the test ends.
        try (ServerSocket feed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread sender = new Thread(() -> {
                try (Socket receiver = feed.accept(); OutputStream out = receiver.getOutputStream()) {
                    out.write((staticReport("FRISIA") + "\r\n" + positionReport(53.0250, 5.7600) + "\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    // Holding the connection open keeps the feed from ending while the test polls.
                    Thread.sleep(20000);
                } catch (Exception ignored) {
                    // the receiver closed the feed
                }
            });
            sender.start();

            MainActivity activity = ReturningUser.start();
            // the AIS settings point at the feed on this machine
            AISSettings.aisHost = "127.0.0.1";
            AISSettings.aisPort = String.valueOf(feed.getLocalPort());
            AISSettings.aisActive = true;
            activity.restartAis();
            // The loop runs at most 15 settle rounds and stops early once the first target exists
            // and has its icon. If that never happens, the get(0) below fails the test.
            for (int i = 0; i < 15 && (activity.aisClient.aisTargets == null || activity.aisClient.aisTargets.isEmpty()
                    || activity.aisClient.aisTargets.get(0).getIcon() == null); i++) {
                ReturningUser.settle();
            }

            Vessel vessel = activity.aisClient.aisTargets.get(0);
            assertEquals("FRISIA", vessel.getDisplayName().trim());
            assertEquals(new LatLng(53.0250, 5.7600).latitude, vessel.getPosition().latitude, 1e-5);
            assertTrue(activity.mapView.groundOverlays.contains(vessel.getIcon()));
            assertNotNull(vessel.getMarker());
            assertTrue(activity.mapView.markers.contains(vessel.getMarker()));

            // a tap on the vessel shows its size from the static report
            activity.mapView.clickMarker(vessel.getMarker());
            ReturningUser.settle();
            String info = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
            // Passing info as the message shows the whole dialog text if the check fails.
            assertTrue(info, info.contains("Length: 15 m\nWidth: 4 m\nDraught: 1.5 m"));
        }
    }

    private static String positionReport(double lat, double lon) {
        StringBuilder bits = new StringBuilder();
        // By the AIS type 1 layout these are 168 bits in total. Longitude and latitude are in
        // ten-thousandths of a minute, hence × 600000: 5.7600 becomes 3456000 and 53.0250 becomes
        // 31815000.
        put(bits, 1, 6); put(bits, 0, 2); put(bits, MMSI, 30); put(bits, 0, 4); put(bits, 128, 8);
        put(bits, 50, 10); put(bits, 0, 1); put(bits, Math.round(lon * 600000), 28); put(bits, Math.round(lat * 600000), 27);
        put(bits, 900, 12); put(bits, 90, 9); put(bits, 30, 6); put(bits, 0, 25);
        return sentence(bits);
    }

    private static String staticReport(String name) {
        StringBuilder bits = new StringBuilder();
        // By the AIS type 5 layout these fields add up to 424 bits. Bow 10 plus stern 5 gives the
        // 15 m length and port 2 plus starboard 2 gives the 4 m width that the test expects, and a
        // draught of 15 tenths gives 1.5 m.
        put(bits, 5, 6); put(bits, 0, 2); put(bits, MMSI, 30); put(bits, 0, 2); put(bits, 0, 30);
        text(bits, "PD1234", 7); text(bits, name, 20);
        put(bits, 37, 8); put(bits, 10, 9); put(bits, 5, 9); put(bits, 2, 6); put(bits, 2, 6);
        put(bits, 1, 4); put(bits, 0, 20); put(bits, 15, 8); text(bits, "SNEEK", 20); put(bits, 0, 2);
        return sentence(bits);
    }

    /**
     * Appends the low width bits of value, most significant first; for example, put(bits, 1, 6)
     * appends "000001". Higher bits are dropped.
     */
    private static void put(StringBuilder bits, long value, int width) {
        for (int i = width - 1; i >= 0; i--) {
            bits.append((value >> i & 1) == 1 ? '1' : '0');
        }
    }

    /**
     * Writes exactly length six-bit characters and pads a short value with '@', which becomes 0.
     * Codes 64 and up lose 64, so 'F' (70) becomes 6, while a digit such as '1' (49) keeps its
     * code.
     */
    private static void text(StringBuilder bits, String value, int length) {
        for (int i = 0; i < length; i++) {
            char c = i < value.length() ? value.charAt(i) : '@';
            put(bits, c >= 64 ? c - 64 : c, 6);
        }
    }

    /** Armours the bits as AIS payload characters and adds the NMEA checksum. */
    private static String sentence(StringBuilder bits) {
        // Pads to a whole number of six-bit groups. The 168-bit position report needs 0 fill bits;
        // the 424-bit static report has 424 % 6 = 4 bits left over, so it needs 2. The fill count
        // goes into the sentence's last field.
        int fill = (6 - bits.length() % 6) % 6;
        for (int i = 0; i < fill; i++) {
            bits.append('0');
        }
        StringBuilder payload = new StringBuilder();
        for (int i = 0; i < bits.length(); i += 6) {
            int v = Integer.parseInt(bits.substring(i, i + 6), 2);
            // Payload armouring: 0 to 39 map to '0' to 'W' (48 to 87), and 40 to 63 map to '`' to
            // 'w' (96 to 119). For example, 1 becomes '1' and 40 becomes '`'.
            payload.append((char) (v < 40 ? v + 48 : v + 56));
        }
        String body = "AIVDM,1,1,,A," + payload + "," + fill;
        int sum = 0;
        // The NMEA checksum is the XOR of every character between '!' and '*', which is exactly
        // body; it is written as two uppercase hex digits.
        for (char c : body.toCharArray()) {
            sum ^= c;
        }
        return "!" + body + "*" + String.format("%02X", sum);
    }
}
