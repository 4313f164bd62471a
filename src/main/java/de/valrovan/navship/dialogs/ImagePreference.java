/*
 * Preference that shows one image in its own inflated row layout. The image can be set before or
 * after the row exists: setImage pushes it into an already bound ImageView, and each bind
 * reapplies the stored drawable.
 */
package de.valrovan.navship.dialogs;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.valrovan.navship.R;

public class ImagePreference extends Preference {
    private ImageView imageView;

    public BitmapDrawable image;

    public ImagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(BitmapDrawable image) {
        this.image = image;
        if (imageView != null) imageView.setImageDrawable(this.image);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        imageView = view.findViewById(R.id.PreferenceImage);
        // A null image leaves whatever the layout's ImageView already shows.
        if (image != null) imageView.setImageDrawable(image);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        LayoutInflater inflater = (LayoutInflater)getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.mypref_menu_image_layout, parent, false);
    }
}
