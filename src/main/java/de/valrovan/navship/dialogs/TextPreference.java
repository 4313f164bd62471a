/*
 * Read-only preference row that shows a text inside the border layout, either as HTML or as plain
 * text with the first letter capitalised. The setters store the text and, when the row is already
 * bound, update its TextView at once; onBindView reapplies the stored text each time the row is
 * bound.
 */
package de.valrovan.navship.dialogs;

import app.map.MapUtils;

import android.content.Context;
import android.preference.Preference;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.valrovan.navship.R;

public class TextPreference extends Preference {

    /**
     * A non-empty htmlText wins over text in onBindView.
     */
    private String text, htmlText;
    private TextView textView;

    public TextPreference(Context context) {
        super(context, null);
    }

    public TextPreference(Context context, String text) {
        super(context, null);
        this.text = text;
    }

    public TextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        text = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");

        // A resource id takes precedence; otherwise the literal attribute string is used.
        int textRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
        if (textRes == 0) {
            text = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
        } else {
            text = context.getString(textRes);
        }
    }

    public void setHtmlText(String htmlText) {
        this.htmlText = htmlText;
        if(textView != null) {
            textView.setText(Html.fromHtml(htmlText));
        }
    }

    public void setPlainText(String text) {
        this.text = text;
        if(textView != null) {
            textView.setText(text);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        textView = (TextView) view.findViewById(R.id.text);
        if (htmlText != null && !htmlText.isEmpty()) {
            textView.setText(Html.fromHtml(htmlText));
        } else {
            textView.setText(MapUtils.capitalizeFirst(text));
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        LayoutInflater v = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The base view is dropped; onBindView expects the text id in the border layout.
        return v.inflate(R.layout.border, parent, false);
    }
}
