/*
 * Shows a full-screen help picture that alternates between two slides until the user taps it,
 * presses back or uses the up arrow. onCreate starts a Timer whose SlideshowTimerTask flips the
 * shared slideIndex every two seconds and posts the matching image to the UI thread, and onDestroy
 * cancels that timer.
 */
package de.valrovan.navship.settings;

import app.map.MapUtils;
import de.valrovan.navship.components.LocaleHelper;

import marker.render.FontOverride;


import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import de.valrovan.navship.R;

import java.util.Timer;

public class QuickHelp extends AppCompatActivity {
	ImageView helpImage;
	private Timer timer;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}

	/**
	 * Shared with SlideshowTimerTask, which cycles it between 1 and 2.
	 */
	int slideIndex = 1;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		MapUtils.setupActionBarWithTitle(getSupportActionBar(), true, getResources().getString(R.string.quick_help));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FontOverride.setFont(getApplicationContext(), "SERIF", "roboto.ttf");

		MapUtils.setupActionBarWithTitle(getSupportActionBar(), true, getResources().getString(R.string.quick_help));

		setContentView(R.layout.quick_help);

		this.helpImage = (ImageView) this.findViewById(R.id.fullscreenImage);

		final QuickHelp helper = this;
		View.OnClickListener okListener = (v -> {
			helper.finish();
		});
		this.helpImage.setOnClickListener(okListener);
		this.findViewById(R.id.helpLayer1).setOnClickListener(okListener);
		this.findViewById(R.id.helpLayer2).setOnClickListener(okListener);

		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		// Holds the width only in landscape and 0 otherwise, so portrait screens always get the
		// low images. For example, 2560x1600 gives 2560 and the 1500 set, while 1600x2560 gives 0.
		int longerSide = metrics.widthPixels > metrics.heightPixels ? metrics.widthPixels : 0;
		if (longerSide > 1600) {
			this.runOnUiThread(() -> helpImage.setImageResource(R.drawable.how_to_nav_1500));
		}
		this.timer = new Timer();
		// The first switch comes after 2000 ms, then one every 2000 ms, on the timer's own thread.
		timer.schedule(new SlideshowTimerTask(this, longerSide), 2000L, 2000L);
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops further ticks, so the task no longer posts images to a destroyed
		// activity.
		if (this.timer != null) {
			this.timer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
