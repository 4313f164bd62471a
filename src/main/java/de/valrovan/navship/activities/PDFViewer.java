/*
 * Activity that shows the bundled asset wateralmanak.pdf in a PDFView, with an up button that
 * closes it. The base context is wrapped by LocaleHelper, and the action bar title is set in
 * onCreate and again after each configuration change.
 */
package de.valrovan.navship.activities;

import app.map.MapUtils;
import de.valrovan.navship.components.LocaleHelper;

import marker.render.FontOverride;


import de.valrovan.navship.R;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pdfview.PDFView;

public class PDFViewer extends AppCompatActivity{

    @Override
    protected void attachBaseContext(Context newBase){ super.attachBaseContext(LocaleHelper.onAttach(newBase)); }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String title = "BPR";
        // Re-applies the action bar setup with the same title as onCreate, for example after a
        // rotation.
        MapUtils.setupActionBarWithTitle(getSupportActionBar(), true, title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FontOverride.setFont(this.getApplicationContext(), "SERIF", "roboto.ttf");
        setContentView(R.layout.activity_pdf);
        String title = "BPR";
        MapUtils.setupActionBarWithTitle(getSupportActionBar(), true, title);
        PDFView pdf = findViewById(R.id.pdfView);
        pdf.fromAsset("wateralmanak.pdf")
                .show();
    }
}
