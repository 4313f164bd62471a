/*
 * Models a notice as a clustered map item whose text, attachment link and validity range are
 * normalised once in the constructor. The validity string is split on double quotes, and the two
 * quoted values at indexes 3 and 7 give a start and an end date. These dates become both a display
 * string and Date values. isActive compares that range with the activity's lastSaveDate, or with
 * the current time. getTitle encodes icon ids and attributes as "key=value;" segments. A static
 * weak link to MainActivity, set through setActivity, supplies resources and the nfbLayer.
 */
package app.map2;

import com.google.maps.android.clustering.ClusterItem;
import app.map.AppState;
import app.map.MapStyles;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class NoticeMarker implements ClusterItem {
    /**
     * Weak so this static field does not keep the activity alive; it is null until setActivity is
     * called.
     */
    private static WeakReference activityRef;
    private final String translation;
    private final String validity;
    private final LatLng position;
    private final String attachmentUrl;
    private final String kind;

    private String noticeId;
    private String subject;

    /**
     * Left null when the validity string is too short or a date fails to parse, which makes
     * isActive return false.
     */
    private Date validFrom;
    private Date validUntil;

    /**
     * Calendar handles month and year rollover, so the last day of a month moves to the first of
     * the next.
     */
    private static Date addDay(Date date) {

        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DATE, 1);

        date = c.getTime();

        return date;
    }

    /**
     * Removes CRs, collapses whitespace inside each line, then rejoins the lines with CRLF.
     * "&amp;" is decoded first, so "&amp;lt;" ends up as "<".
     */
    private static String normalizeText(String text) {

        // Example: "a  b\r\n c" loses the CR, splits into "a  b" and " c", and becomes "a b" +
        // CRLF + "c"; split also drops trailing empty lines.
        String[] lines = text.replaceAll("\r", "").split("\n");

        for (int i = 0; i < lines.length; i++) {

            // \s already covers \n, so any run of spaces, tabs or other whitespace becomes a
            // single space.
            lines[i] = lines[i].replaceAll("[\\s\n]+", " ").trim();
        }

        text = TextUtils.join("\r\n", lines);
        text = text.replaceAll("&amp;", "&");
        text = text.replaceAll("&gt;", ">");
        text = text.replaceAll("&lt;", "<");
        text = text.trim();

        return text;
    }

    public static void refreshNotices() {

        if (isActivityAlive() && getActivity().nfbLayer != null) {

            getActivity().nfbLayer.refresh();
        }
    }

    public NoticeMarker(String noticeId, String subject, String translation,
                        String validity, LatLng position,
                        String kind, String attachmentUrl) {

        this.translation = normalizeText(translation);
        this.subject = normalizeText(subject);
        this.noticeId = noticeId;

        if (attachmentUrl != null &&
                !attachmentUrl.equalsIgnoreCase("null") &&
                attachmentUrl.length() > 6 &&
                attachmentUrl.contains(".")) {

            String[] hrefArr = attachmentUrl.split("://", 2);

            if (hrefArr.length < 2) {
                this.attachmentUrl = "https://" + attachmentUrl;
            } else {
                this.attachmentUrl = hrefArr[0].toLowerCase() + "://" + hrefArr[1];
            }
        } else {
            this.attachmentUrl = "";
        }

        this.kind = kind;

        // Example: {"k1":"A+x","k2":"B+y"} splits into 9 pieces, where piece 3 is "A+x" and piece
        // 7 is "B+y"; fewer than 8 pieces leaves validity "".
        String[] validityArr = validity.split("\"");

        if (validityArr.length > 7) {
            // Only the text before the first '+' is kept as the date.
            String[] validFromArr = validityArr[3].split("\\+");
            String[] validUntilArr = validityArr[7].split("\\+");

            if (validFromArr.length > 0 && validUntilArr.length > 0) {
                validFrom = parseDate(validFromArr[0]);
                // Any "9999" marks an open end; a far-future date keeps isActive true from the
                // start day onward.
                if (validUntilArr[0].contains("9999")) {

                    validUntil = parseDate("9999-12-31");

                    if (isActivityAlive()) {
                        this.validity = formatDate(validFromArr[0]) + " - " +
                            getActivity().getResources().getString(R.string.bis_auf_weiteres);
                    } else {
                        this.validity = formatDate(validFromArr[0]) + " - ?";
                    }
                } else {
                    validUntil = parseDate(validUntilArr[0]);
                    this.validity = formatDate(validFromArr[0]) + " - " + formatDate(validUntilArr[0]);
                }
            } else {
                this.validity = "";
            }
        } else {
            this.validity = "";
        }

        this.position = position;
    }

    /**
     * Returns null when parsing fails, after printing the stack trace; a new formatter is built on
     * each call.
     */
    private Date parseDate(String dateString) {
        Date date = null;
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
        try {
            date = fmt.parse(dateString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    private static MainActivity getActivity() {
        return (MainActivity)activityRef.get();
    }

    private static boolean isActivityAlive() {
        if (activityRef != null && activityRef.get() != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Example: "a-b-c" becomes "c.b.a"; a string with fewer than two dashes is returned unchanged.
     */
    private String formatDate(String validity) {

        String[] elements = validity.split("-");
        if (elements.length > 2) {
            return elements[2] + "." + elements[1] + "." + elements[0];
        } else {
            return validity;
        }
    }

    public static void setActivity(MainActivity activity) {
        activityRef = new WeakReference(activity);
    }

    @Override
    public Float getZIndex() {
        return null;
    }

    @Override
    public String getSnippet() {

        String blockArray = "";

        // Subjects of one character or less are left out.
        if (getSubject().length() > 1) {
            blockArray += getSubject() + "\r\n";
        }

        // A missing, empty or literal "null" translation is shown as "-".
        if (getTranslation() != null && !getTranslation().isEmpty() && !getTranslation().equalsIgnoreCase("null")) {
            blockArray += getTranslation();
        } else {
            blockArray += "-";
        }

        return blockArray.trim();
    }

    public String getAttachmentUrl() {
        return attachmentUrl;
    }

    @Override
    public LatLng getPosition() {
        return this.position;
    }

    @Override
    public String getTitle() {
        // The kind chooses between the two icon pairs.
        String attr = "resource=" + ((isObstruction()) ? R.drawable.geadinweg : R.drawable.gea) + ";"; // resource id
        attr += "big=" + ((isObstruction()) ? R.drawable.geadinweg_big : R.drawable.gea_big) + ";";       // big resource id
        attr += "noimage=true;";

        String translation = getTranslation();
        String attachmentUrl = getAttachmentUrl();

        if (hasAttachment()) {
            attr += "attachment=" + MapStyles.sanitize(attachmentUrl) + ";";
        }
        if (translation != null && !translation.isEmpty()) {
            attr += "translate=" + MapStyles.sanitize(translation) + ";";
        }

        // The notice_marker label is replaced by the obstruction text for OBSTRU notices.
        String label = getActivity().getResources().getString(R.string.notice_marker);

        if (isObstruction()) {
            label = getActivity().getResources().getString(R.string.obstruction);
        }

        if (!this.getValidity().isEmpty()) {
            // Label and validity are sanitised together as one two-line value.
            attr += "title=" + MapStyles.sanitize(label +
                "\r\n" + this.getValidity());
        } else {
            attr += "title=" + MapStyles.sanitize(label);
        }

        return attr;
    }

    public String getTranslation() {
        return this.translation;
    }

    public String getSubject() {
        return this.subject;
    }

    public String getValidity() {
        return this.validity;
    }

    public boolean hasAttachment() {
        return this.attachmentUrl != null && !this.attachmentUrl.isEmpty() &&
            !this.attachmentUrl.equalsIgnoreCase("null");
    }

    public boolean isObstruction() {
        // The kind is compared with "OBSTRU" without regard to case.
        return this.kind.equalsIgnoreCase("OBSTRU");
    }
    public boolean isActive() {

        // Needs a non-empty validity and both dates parsed; otherwise the result is false.
        boolean isActive = false;

        if (this.validity != null && !this.validity.isEmpty() &&
                validFrom != null && validUntil != null) {

            Date today = new Date();
            if (isActivityAlive() && getActivity().lastSaveDate != null) {
                today = getActivity().lastSaveDate;
            }

            // addDay lets the whole end day count, because validUntil is midnight; the same-day
            // checks cover a reference time equal to the start midnight, which after() alone would
            // reject.
            if ((today.after(validFrom) && today.before(addDay(validUntil))) ||
                AppState.isSameDay(today, validFrom) ||
                AppState.isSameDay(today, validUntil)
            ) {
                isActive = true;
            }
        }

        return isActive;
    }

    public void reset() {
    }

    public void setOnMap(boolean onMap) {
        if (isActivityAlive() && getActivity().nfbLayer != null) {

            final NoticeMarker notice = this;
            getActivity().runOnUiThread(() -> {
                // Passing false clears every item in nfbLayer; passing true adds this notice only
                // if it is not already there.
                if (onMap) {
                    if (!getActivity().nfbLayer.contains(notice)) {
                        getActivity().nfbLayer.addItem(notice);
                    }
                } else {
                    getActivity().nfbLayer.clearItems();
                }
            });
        }
    }
}
