/*
 * Runs on QuickHelp's timer thread: each run advances the owner's slideIndex and posts the
 * matching slide image to the UI thread.
 */
package de.valrovan.navship.settings;

import de.valrovan.navship.R;

import java.util.TimerTask;

class SlideshowTimerTask extends TimerTask {
	final QuickHelp owner;
	final int screenWidth;

	SlideshowTimerTask(QuickHelp owner, int screenWidth) {
		this.owner = owner;
		this.screenWidth = screenWidth;
	}

	@Override
	public void run() {
		// The pre-increment wraps the index: 1 becomes 2, then 2 becomes 3 and is reset to 1.
		if (++this.owner.slideIndex > 2) {
			this.owner.slideIndex = 1;
		}
		// screenWidth is the value QuickHelp computed, so only values above 1600 pick the 1500
		// images.
		if (this.screenWidth > 1600) {
			this.owner.runOnUiThread(() -> {
				// Decoding a large image can run out of memory; the error is caught and printed so
				// it does not propagate on the UI thread.
				try {
					this.owner.helpImage.setImageResource(this.owner.slideIndex == 1 ? R.drawable.how_to_nav_1500 : R.drawable.how_to_nav2_1500);
				} catch (OutOfMemoryError ex) {
					ex.printStackTrace();
				}
			});
		} else {
			try {
				this.owner.runOnUiThread(() -> {
					try {
						this.owner.helpImage.setImageResource(this.owner.slideIndex == 1 ? R.drawable.how_to_nav_low : R.drawable.how_to_nav2_low);
					} catch (OutOfMemoryError ex) {
						ex.printStackTrace();
					}
				});
			} catch (OutOfMemoryError ex) {
				ex.printStackTrace();
			}
		}
	}
}
