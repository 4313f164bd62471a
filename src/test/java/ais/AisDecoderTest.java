/*
 * Checks the AIS decoder and the NMEA position parser against fixed sentences. The cases are a
 * one-part class A position report, a static report split into two fragments that one decoder
 * joins, fragments that arrive without their start, and RMC fixes that are valid or void. Each
 * test builds its own decoder, so fragment state kept between decode calls carries over only
 * within one test.
 */
package ais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AisDecoderTest {

    @Test
    public void classAPositionReportGivesVesselAndPosition() {
        AisMessage message = new AisDecoder().decode("!AIVDM,1,1,,B,177KQJ5000G?tO`K>RA1wUbN0TKH,0*5C");
        assertTrue(message instanceof AisClassAReport);
        AisClassAReport report = (AisClassAReport) message;
        assertEquals(477553000, report.getMmsi());
        assertEquals(47.582833, report.getLatitude(), 1e-5);
        assertEquals(-122.345833, report.getLongitude(), 1e-5);
        assertEquals(51.0, report.getHeading(), 1e-9);
        assertEquals(5, report.getDirectionIndex());
    }

    @Test
    public void staticReportIsJoinedFromItsFragmentsAndItsDraughtFollowsThePositions() {
        AisDecoder decoder = new AisDecoder();
        // The first of two fragments gives null, and the same decoder must receive the second
        // fragment to complete the message.
        assertNull(decoder.decode("!AIVDM,2,1,1,A,55?MbV02;H;s<HtKR20EHE:0@T4@Dn2222222216L961O5Gf0NSQEp6ClRp8,0*1C"));
        AisTarget target = (AisTarget) decoder.decode("!AIVDM,2,2,1,A,88888888880,2*25");
        assertEquals(351759000, target.getMmsi());
        assertEquals("EVER DIADEM", target.getName());
        assertEquals(70, target.getShipType());
        assertEquals(225, target.getToBow());
        assertEquals(70, target.getToStern());
        assertEquals(12.2, target.getDraught(), 1e-9);
    }

    @Test
    public void secondFragmentWithoutItsFirstIsDropped() {
        // A lone second fragment, and a sentence cut off after its counts, both give null instead
        // of a partial message or an exception.
        assertNull(new AisDecoder().decode("!AIVDM,2,2,1,A,88888888880,2*25"));
        assertNull(new AisDecoder().decode("!AIVDM,1,1"));
    }

    @Test
    public void rmcSentenceGivesSignedDegreesAndVoidFixNone() {
        NmeaGpsParser.GpsFix fix = new NmeaGpsParser().parse("$GPRMC,123519,A,4807.038,N,01131.000,W,022.4,084.4,230394,003.1,W*6A");
        // 4807.038 N reads as 48 degrees and 7.038 minutes, so 48 + 7.038/60 = 48.1173. 01131.000
        // W gives 11 + 31/60 = 11.516667, negated because west is negative.
        assertEquals(48.1173, fix.latitude, 1e-4);
        assertEquals(-11.516667, fix.longitude, 1e-5);
        // Status V marks a void fix, so parse returns null even though the sentence has
        // coordinates.
        assertNull(new NmeaGpsParser().parse("$GPRMC,123519,V,4807.038,N,01131.000,E,,,230394,,*6A"));
    }
}
