// Stand-in for pdfview-android's PDFView (not served here): a view that opens a PDF asset and
// shows its first page as a blank sheet of that page's size (its MediaBox). It draws no content:
// Android's PdfRenderer needs a native library that the host lacks.
package com.pdfview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends ImageView {
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");
    private String assetName;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PDFView fromAsset(String assetName) {
        this.assetName = assetName;
        return this;
    }

    public void show() {
        String pdf;
        try (InputStream in = getContext().getAssets().open(assetName)) {
            pdf = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            Log.e("PDFView", "cannot open " + assetName, e);
            return;
        }
        Matcher page = MEDIA_BOX.matcher(pdf);
        if (!pdf.startsWith("%PDF") || !page.find()) {
            Log.e("PDFView", assetName + " holds no page");
            return;
        }
        double pageWidth = Double.parseDouble(page.group(3)) - Double.parseDouble(page.group(1));
        double pageHeight = Double.parseDouble(page.group(4)) - Double.parseDouble(page.group(2));
        int width = getResources().getDisplayMetrics().widthPixels;
        Bitmap sheet = Bitmap.createBitmap(width, (int) Math.max(1, Math.round(width * pageHeight / pageWidth)), Bitmap.Config.ARGB_8888);
        sheet.eraseColor(Color.WHITE);
        setImageBitmap(sheet);
    }
}
