/*
 * Shows one saved track file as a row in the track list, with its name, info text and a small
 * drawing of the route. The preference key is the file name under MainActivity.LOC_DIR. Row
 * buttons load, continue, export, rename, delete or open details for that file. They reach the
 * main activity through a static weak reference set by updateActivity, and the list through
 * TrackOverview.TrackFragment.instance, whose updateTracks refreshes the list after a rename or
 * delete. Text is cached in fields so values set before binding are applied in onBindView. The
 * thumbnail is drawn once on the UI thread and reused.
 */
package de.valrovan.navship.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.preference.Preference;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.progressing.GPX;
import de.valrovan.navship.progressing.Log;
import de.valrovan.navship.progressing.UIProgressing;
import de.valrovan.navship.routing.Track;
import de.valrovan.navship.settings.TrackInfo;
import de.valrovan.navship.settings.TrackOverview;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TrackPreference extends Preference {
	private static WeakReference<MainActivity> mainActivity;
	public static void updateActivity(MainActivity a) {
		mainActivity = new WeakReference<>(a);
	}
	private static boolean isValidInstance() {
		return mainActivity != null && mainActivity.get() != null;
	}
	private static MainActivity getInstance() {
		return mainActivity.get();
	}

	private Track track;
	/**
	 * Cached thumbnail; once set, viewTrack skips drawing and only shows it.
	 */
	private BitmapDrawable bitmapDrawable;
	public String changed;
	public String created;
	public String duration;

	private final Context context;
	private TextView pref;
	private TextView trackInfoTextPref;
	private ImageView img;
	/**
	 * Kept so that setText and setInfoText calls made before the view is bound are applied in
	 * onBindView.
	 */
	private String text;
	private String infoText;

	public TrackPreference(Context context) {
		super(context, null);
		this.context = context;
	}

	/**
	 * Finds the row's views, wires each button, applies the cached texts and then tries to draw
	 * the thumbnail now that the ImageView exists. Autosave rows hide edit and export and show the
	 * autosave label instead of the name.
	 */
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		pref = view.findViewById(R.id.trackTextPref);
		trackInfoTextPref = view.findViewById(R.id.trackInfoTextPref);
		img = view.findViewById(R.id.trackImagePref);

		Button buttonDelTrack = view.findViewById(R.id.deleteTrack);
		buttonDelTrack.setOnClickListener(v -> deleteTrack());
		View loadTrack = view.findViewById(R.id.trackLayoutLoad);
		loadTrack.setOnClickListener(v -> loadTrack());
		View continueTrack = view.findViewById(R.id.trackLayoutContinue);
		continueTrack.setOnClickListener(v -> continueTrack());
		Button buttonExportTrack = view.findViewById(R.id.exportTrack);
		buttonExportTrack.setOnClickListener(v -> exportTrack());
		Button buttonEditTrack = view.findViewById(R.id.editTrack);
		buttonEditTrack.setOnClickListener(v -> editTrack());
		Button buttonInfoTrack = view.findViewById(R.id.infoTrack);
		buttonInfoTrack.setOnClickListener(v -> infoTrack());
		img.setOnClickListener(v -> infoTrack());

		pref.setText(text);
		trackInfoTextPref.setText(infoText);
		if (this.isAutosaveFile()) {
			view.findViewById(R.id.editTrack).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.exportTrack).setVisibility(View.INVISIBLE);
			pref.setText(context.getResources().getString(R.string.autosave));
		}
		viewTrack();
	}

	private void infoTrack() {
		if (isValidInstance()) {
			// The track and its thumbnail are handed over through static fields of the info
			// fragment before its screen is opened.
			TrackInfo.TrackFragment.useTrack = track;
			TrackInfo.TrackFragment.useDrawable = bitmapDrawable;
			getInstance().openSettings(TrackInfo.TrackFragment.class.getName(), getInstance().getResources().getString(R.string.trackInfo), true, true);
		}
	}
	private void editTrack() {
		if (TrackOverview.TrackFragment.instance != null) {
			PromptDialog prompt = new PromptDialog(TrackOverview.TrackFragment.instance.getActivity(), R.string.rename, R.string.renameDesc, false) {
				@Override
				public boolean onOkClicked(String input) {
					// Renaming only runs while the main activity holds a track, which is then
					// replaced by the track read from this row's file.
					if (isValidInstance() && getInstance().track != null) {
						getInstance().track = Track.loadTrack(getKey(), false);
						if (getInstance().track != null) {
							// An empty name is generated from the track stored in this row's file.
							if (input.isEmpty()) {
								input = getInstance().track.generateTrackName();
							}
							getInstance().track.setTrackName(input);
							// The old file is deleted before saveTrack writes the renamed track. A
							// failed delete is only logged.
							if (!(new File(MainActivity.LOC_DIR + "/" + getKey()).delete())) {
								Log.e("navshiptag", "File could not be deleted");
							}
							getInstance().track.saveTrack();
							getInstance().vanish();
							TrackOverview.TrackFragment.instance.updateTracks();
						}
					}
					// Always returns true, so the prompt is dismissed even when nothing was
					// renamed.
					return true;
				}
			};
			// The prompt starts filled with the row's current title.
			prompt.getInput().setText(getTitle());
			prompt.show();
		}
	}
	private void exportTrack() {
		if (isValidInstance()) {
			GPX.export(Track.loadTrack(getKey(), false), getInstance());
		}
	}
	private void loadTrack() {
		// Load keeps pausing positions, while continue turns them off.
		loadTrack(getKey(), true);
	}
	private void continueTrack() {
		loadTrack(getKey(), false);
	}
	/**
	 * Makes the file the activity's current track, turns on coordinate tracking, refreshes the
	 * drawer and starts the track service. With keepPausingTrackPositions it also shows the
	 * continue prompt and centers the map on the track.
	 */
	private void loadTrack(String key, boolean keepPausingTrackPositions) {
		if (isValidInstance()) {
			getInstance().track = Track.loadTrack(key, true);
			getInstance().coordinateTracker = true;
			getInstance().drawerItemsUpdate();
			getInstance().startTrackService(false);
			getInstance().trackPausingActive = keepPausingTrackPositions;
			if (keepPausingTrackPositions) {
				getInstance().showContinueTracking();
				getInstance().centerTrack();
			}
		}
		// The overview screen is closed even when the main activity could not be reached.
		if (TrackOverview.TrackFragment.instance != null && TrackOverview.TrackFragment.instance.getActivity() != null) {
			TrackOverview.TrackFragment.instance.getActivity().finish();
		}
	}
	private boolean isAutosaveFile() {
		// Autosave rows are recognised only by the file name suffix.
		return (getKey().endsWith("autosave.nsr"));
	}
	public void deleteTrack() {
		if (!isValidInstance() || TrackOverview.TrackFragment.instance == null) return;

		// The key is captured so the Yes handler deletes this row's file.
		final String track = getKey();
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(TrackOverview.TrackFragment.instance.getActivity(), R.style.AppBaseTheme));
		builder.setMessage(TrackOverview.TrackFragment.instance.getResources().getString(R.string.deletetrackdesc)).setTitle(TrackOverview.TrackFragment.instance.getResources().getString(R.string.deletetrack) + " " + this.getTitle());
		builder.setPositiveButton(getInstance().getResources().getString(R.string.yes), (dialog, id) -> {
			// The list is refreshed even if the delete fails, which is only logged.
			if (!(new File(MainActivity.LOC_DIR + "/" + track).delete())) {
				Log.e("navshiptag", "File could not be deleted");
			}
			TrackOverview.TrackFragment.instance.updateTracks();
		});
		builder.setNegativeButton(getInstance().getResources().getString(R.string.no), (dialog, id) -> {
		});
		UIProgressing.showDialogFromBuilder(builder);
	}

	public String getInfoText() {
		return infoText;
	}

	public void viewTrack() {
		// Runs once after 10 ms; cancelling inside run ends the timer thread, and drawing is
		// passed to the UI thread.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				((Activity) context).runOnUiThread(() -> {
					// Draws only when no thumbnail is cached, the ImageView has a nonzero size and
					// the track has at least two points; otherwise any cached drawable is still
					// shown.
					if (bitmapDrawable == null && TrackOverview.TrackFragment.instance != null && img != null && track != null && img.getWidth() > 0 && img.getHeight() > 0 && track.getPoints().size() > 1) {
						int width = img.getWidth();
						int height = img.getHeight();
						Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
						Canvas canvas = new Canvas(image);
						Paint paint = new Paint();
						paint.setColor(TrackOverview.TrackFragment.instance.getResources().getColor(R.color.navshipTheme));
						paint.setStrokeWidth(15);
						Paint circle = new Paint();
						circle.setColor(TrackOverview.TrackFragment.instance.getResources().getColor(R.color.navshipThemeDark));
						int i = -1;
						double maxLat = 0, maxLng = 0, minLat = 0, minLng = 0;
						// The bounding box of these points maps longitude to x and latitude to y.
						ArrayList<LatLng> points = track.getPointsApproxed(50);
						for (LatLng point : points) {
							if (minLat == 0 || point.latitude < minLat) {
								minLat = point.latitude;
							}
							if (minLng == 0 || point.longitude < minLng) {
								minLng = point.longitude;
							}
							if (maxLat == 0 || point.latitude > maxLat) {
								maxLat = point.latitude;
							}
							if (maxLng == 0 || point.longitude > maxLng) {
								maxLng = point.longitude;
							}
						}
						double rangeX = (maxLng - minLng);
						double rangeY = (maxLat - minLat);
						// keep the drawn points 15px away from the image border
						int minX = 15;
						int maxX = (width - minX);
						int minY = 15;
						int maxY = (height - minY);
						Point last = null;
						for (LatLng point : points) {
							i++;
							// Scales into the full image, then clamps. With width 200 and a
							// longitude range of 0.02, a point 0.01 east of the minimum gives x =
							// 100. The y axis is flipped so north is up: with height 100, the
							// southernmost point gives y = 100, which is clamped to 85.
							int x = (int) Math.round((point.longitude - minLng) / rangeX * width);
							int y = height - (int) Math.round((point.latitude - minLat) / rangeY * height);
							// Clamping keeps every point inside [15, width-15] by [15, height-15].
							if (x < minX) x = minX;
							if (x > maxX) x = maxX;
							if (y < minY) y = minY;
							if (y > maxY) y = maxY;
							// Each point after the first gets a line from the previous point and a
							// small dot.
							if (last != null) {
								canvas.drawLine(last.x, last.y, x, y, paint);
								canvas.drawCircle(x, y, 7.5f, paint);
							}
							// At the second point, last is the first point, so the start gets a
							// large dark circle; the final point gets one too.
							if (i == 1) {
								canvas.drawCircle(last.x, last.y, 15, circle);
							}
							if (i == points.size() - 1) {
								canvas.drawCircle(x, y, 15, circle);
							}
							last = new Point(x, y);
						}
						// Cached so later binds and setTrack calls reuse the drawing.
						bitmapDrawable = new BitmapDrawable(TrackOverview.TrackFragment.instance.getResources(), image);
					}
					if (bitmapDrawable != null) {
						img.setImageDrawable(bitmapDrawable);
					}
				});
			}
		}, 10);
	}

	public void setText(String text) {
		// Before binding only the field is set; the autosave label replaces the name once the view
		// exists.
		if (pref != null) {
			pref.setText(text);
			if (this.isAutosaveFile()) {
				pref.setText(context.getResources().getString(R.string.autosave));
			}
		}
		this.text = text;
	}

	/**
	 * Each new track triggers another thumbnail attempt, which draws only if no drawable is cached
	 * yet.
	 */
	public void setTrack(Track track) {
		this.track = track;
		viewTrack();
	}

	public void setInfoText(String infoText) {
		if (trackInfoTextPref != null) {
			trackInfoTextPref.setText(infoText);
		}
		this.infoText = infoText;
	}

	/**
	 * Inflates the custom row layout holding the ids that onBindView looks up.
	 */
	@Override
	protected View onCreateView(ViewGroup parent) {
		super.onCreateView(parent);
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(R.layout.track_preference, parent, false);
	}
}
