/*
 * Turns AIVDM sentences into message objects. decode strips the checksum and joins the fragments
 * into one payload, toBits expands that payload to a string of '0' and '1', and decodePayload
 * reads fixed bit ranges through unsigned, signed and text. The instance keeps state between
 * calls, so the fragments of a message must come in order through the same decoder.
 */
package ais;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

/**
 * Decodes !AIVDM sentences: class A positions (types 1-3), class B positions (18, 19) and static
 * data (5, 24). Messages spread over several sentences are joined first; the draught from a
 * static report is kept per MMSI and handed on with that vessel's later positions.
 */
public class AisDecoder {

    /**
     * Payload characters of the message being assembled. They are emptied when fragment 1 arrives
     * or when the fragment order breaks.
     */
    private final StringBuilder fragments = new StringBuilder();
    private int expectedFragment = 1;
    /**
     * Only type 5 writes draughts; names holds the name from a type 24 part A until a part B for
     * that MMSI arrives.
     */
    private final Map<Integer, Float> draughts = new HashMap<>();
    private final Map<Integer, String> names = new HashMap<>();

    /**
     * Returns null for a broken sentence, for a fragment that waits for the rest of its message
     * and for a message type that is not read.
     */
    public AisMessage decode(String sentence) {
        // Everything after '*' is dropped. fields[1] is the fragment count, fields[2] the fragment
        // number and fields[5] the payload.
        String[] fields = sentence.split("\\*")[0].split(",");
        if (fields.length < 6) {
            return null;
        }
        try {
            int count = Integer.parseInt(fields[1]);
            int number = Integer.parseInt(fields[2]);
            // Example with count 2: fragment 1 appends, sets expectedFragment to 2 and returns
            // null; fragment 2 appends and decodes the joined payload. Any fragment 1 discards an
            // unfinished message.
            if (number == 1) {
                fragments.setLength(0);
            } else if (number != expectedFragment) {
                fragments.setLength(0);
                expectedFragment = 1;
                return null;
            }
            fragments.append(fields[5]);
            if (number < count) {
                expectedFragment = number + 1;
                return null;
            }
            expectedFragment = 1;
            return decodePayload(toBits(fragments.toString()));
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            return null;
        }
    }

    private static String toBits(String payload) {
        StringBuilder bits = new StringBuilder();
        for (char c : payload.toCharArray()) {
            // Example: '1' gives 1 → 000001, and 'w' gives 71, minus 8 is 63 → 111111.
            int value = c - 48;
            if (value > 40) {
                value -= 8;
            }
            for (int i = 5; i >= 0; i--) {
                bits.append((value >> i) & 1);
            }
        }
        return bits.toString();
    }

    private static int unsigned(String bits, int from, int length) {
        return Integer.parseInt(bits.substring(from, from + length), 2);
    }

    private static int signed(String bits, int from, int length) {
        int value = unsigned(bits, from, length);
        // Two's complement: with length 4, "1111" reads as 15, and 15 minus 16 gives -1.
        return bits.charAt(from) == '1' ? value - (1 << length) : value;
    }

    private static String text(String bits, int from, int characters) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < characters && from + 6 * i + 6 <= bits.length(); i++) {
            int value = unsigned(bits, from + 6 * i, 6);
            // Values below 32 map to '@' and letters (1 → 'A'), and the rest stay as they are.
            // Reading stops early when the bits run out.
            text.append((char) (value < 32 ? value + 64 : value));
        }
        return text.toString().replace("@", " ").trim();
    }

    private AisMessage decodePayload(String bits) {
        int type = unsigned(bits, 0, 6);
        // Bits 6 and 7 are skipped.
        int mmsi = unsigned(bits, 8, 30);
        float draft = draughts.containsKey(mmsi) ? draughts.get(mmsi) : 0f;
        switch (type) {
            case 1:
            case 2:
            case 3:
                AisClassAReport a = new AisClassAReport();
                a.mmsi = mmsi;
                a.navigationStatus = unsigned(bits, 38, 4);
                // Speed and course come in tenths (123 → 12.3). Positions come in 1/10000 minute,
                // so 600000 → 1.0 degree.
                a.speed = unsigned(bits, 50, 10) / 10f;
                a.longitude = signed(bits, 61, 28) / 600000.0;
                a.latitude = signed(bits, 89, 27) / 600000.0;
                a.course = unsigned(bits, 116, 12) / 10.0;
                a.timestamp = unsigned(bits, 137, 6);
                a.draft = draft;
                return a;
            case 18:
            case 19:
                AisClassBReport b = new AisClassBReport();
                b.mmsi = mmsi;
                b.speed = unsigned(bits, 46, 10) / 10f;
                b.longitude = signed(bits, 57, 28) / 600000.0;
                b.latitude = signed(bits, 85, 27) / 600000.0;
                b.course = unsigned(bits, 112, 12) / 10.0;
                b.timestamp = unsigned(bits, 133, 6);
                b.draft = draft;
                return b;
            case 5:
                double draught = unsigned(bits, 294, 8) / 10.0;
                draughts.put(mmsi, (float) draught);
                return new AisTarget(type, unsigned(bits, 40, 30), mmsi, text(bits, 70, 7), text(bits, 112, 20),
                        unsigned(bits, 232, 8), unsigned(bits, 240, 9), unsigned(bits, 249, 9), unsigned(bits, 258, 6),
                        unsigned(bits, 264, 6), new Timestamp(0), draught, text(bits, 302, 20), unsigned(bits, 270, 4), 0);
            case 24:
                // Part 0 only stores the name. Other parts use that name, or "" if none came,
                // along with the draught from type 5.
                if (unsigned(bits, 38, 2) == 0) {
                    names.put(mmsi, text(bits, 40, 20));
                    return null;
                }
                return new AisTarget(type, 0, mmsi, text(bits, 90, 7), names.containsKey(mmsi) ? names.get(mmsi) : "",
                        unsigned(bits, 40, 8), unsigned(bits, 132, 9), unsigned(bits, 141, 9), unsigned(bits, 150, 6),
                        unsigned(bits, 156, 6), new Timestamp(0), draft, "", 0, 0);
            default:
                return null;
        }
    }
}
