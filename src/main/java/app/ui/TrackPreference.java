/*
 * Settings-list row for one saved track: it inflates a custom layout, shows the track's name,
 * summary and a thumbnail drawn by MapDrawTask, and wires buttons to open, rename, export, inspect
 * or delete the track. The preference key names the track: it is passed to Track.loadTrack and
 * used to build file paths. Each action reaches the main activity and the track list fragment
 * through static weak references, which setMainActivity and setTrackFragment must fill first; the
 * actions check that these are available and do nothing while one is missing.
 */
package app.ui;

import app.map.AppLog;
import app.map.GpxExporter;
import app.map.MapUtils;
import app.map2.Track;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.preference.Preference;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.settings.TrackInfo;
import de.valrovan.navship.settings.TrackOverview;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Timer;

public class TrackPreference extends Preference {
	private String trackSummary;
	private String trackName;
	/**
	 * MapDrawTask reads and writes mapView, track and mapDrawable; mapDrawable caches the rendered
	 * thumbnail.
	 */
	ImageView mapView;
	Track track;
	BitmapDrawable mapDrawable;
	private TextView nameView;
	private TextView summaryView;

	final Context context;
	public String description;
	public String fileName;
	public String folder;
	/**
	 * Shared by all instances; the weak references let the activity and fragment be collected, so
	 * get may return null.
	 */
	private static WeakReference<MainActivity> mainActivityRef;
	private static WeakReference<TrackOverview.TrackFragment> trackFragmentRef;

	public TrackPreference(Context context) {
		super(context, null);
		this.context = context;
	}

	private static boolean isMainActivityAvailable() {
		return mainActivityRef != null && mainActivityRef.get() != null;
	}

	static boolean isTrackFragmentAvailable() {
		return trackFragmentRef != null && trackFragmentRef.get() != null;
	}

	private void openTrackWithReload() {
		openTrack(getKey(), true);
	}
	
	private void openTrack(String key, boolean reload) {
		if (isMainActivityAvailable()) {
			// refreshOverlays is called on the newly loaded tracker, so it must be assigned first.
			getMainActivity().tracker = Track.loadTrack(key, true);
			getMainActivity().isRouting = true;
			getMainActivity().tracker.refreshOverlays();
			getMainActivity().startTracking(false);
			// Only the reload path turns the alarm on, shows the controls and zooms to fit the
			// route.
			getMainActivity().isAlarmOn = reload;

			if (reload) {
				getMainActivity().setControlsVisible(true);
				getMainActivity().zoomToFitRoute();
			}
		}

		// Finishing the fragment's activity closes the screen that hosts the track list once the
		// track is opened.
		if (isTrackFragmentAvailable()) {
			if (getTrackFragment().getActivity() != null) {
				getTrackFragment().getActivity().finish();
			}
		}
	}

	public static void setMainActivity(MainActivity mainActivity) {
		mainActivityRef = new WeakReference<>(mainActivity);
	}

	public static void setTrackFragment(TrackOverview.TrackFragment trackFragment) {
		trackFragmentRef = new WeakReference<>(trackFragment);
	}

	private void openTrackWithoutReload() {
		openTrack(getKey(), false);
	}

	private void renameTrack() {
		if (isTrackFragmentAvailable()) {
			// The dialog field is prefilled with the row's title before the dialog is shown.
			TextInputDialog dlg = new TextInputDialog(getTrackFragment().getActivity(), R.string.track_name, R.string.enter_new_track_name, false) {
				@Override
				public boolean onConfirm(String name) {
					if (isMainActivityAvailable() && getMainActivity().tracker != null) {
						// An empty name falls back to the display name of the tracker held now,
						// before the reload on the next line replaces it.
						if (name.isEmpty()) {
							name = getMainActivity().tracker.getDisplayName();
						}
						getMainActivity().tracker = Track.loadTrack(getKey(), false);
						if (getMainActivity().tracker != null) {
							getMainActivity().tracker.setTitle(name);

							// delete old file
							final File f = new File(getMainActivity().currentTitle + "/" + getKey());
							if (!f.delete()) {
								AppLog.error("navshiptag", "File could not be deleted");
							}

							getMainActivity().tracker.save();
							getMainActivity().newRoute();
							getTrackFragment().updateTracks();
						}
					}

					// Returns true in every case, even when no main activity or track is
					// available.
					return true;
				}
			};

			final EditText nameEdit = dlg.getEditText();
			nameEdit.setText(getTitle());
			dlg.show();
		}
	}
	
	private void showOnMap() {
		if (isMainActivityAvailable()) {
			// Loads the track anew from its key and hands it, with the activity, to GpxExporter.
			final Track trk = Track.loadTrack(getKey(), false);
			GpxExporter.exportTrack(trk, getMainActivity());
		}

	}
	
	/**
	 * Callers must check isMainActivityAvailable first: an unset static reference throws here, and
	 * a collected one returns null.
	 */
	private static MainActivity getMainActivity() {
		return mainActivityRef.get();
	}

	static TrackOverview.TrackFragment getTrackFragment() {
		return trackFragmentRef.get();
	}

	private void openTrackInfo() {
		if (isMainActivityAvailable()) {
			// Track and thumbnail are passed through static fields of the info fragment; the
			// thumbnail is null if MapDrawTask has not rendered it yet.
			TrackInfo.TrackFragment.useTrack = track;
			TrackInfo.TrackFragment.useDrawable = mapDrawable;

			getMainActivity().openSettingsFragment(TrackInfo.TrackFragment.class.getName(), getMainActivity().getResources().getString(R.string.track_info), true, true);
		}
	}

	private boolean isAutosaveTrack() {
		// The autosaved route is known by its key suffix; its row hides rename and export and
		// shows the current route label.
		return getKey().endsWith("autosave.nsr");
	}

	public void setTrackSummary(final String summary) {
		// The view is updated only once it is bound; the stored value is applied again in
		// onBindView.
		if (summaryView != null) {
			summaryView.setText(summary);
		}
		this.trackSummary = summary;
	}

	public void setTrackName(final String trackName) {
		if (nameView != null) {
			nameView.setText(trackName);

			// The autosave label overrides the name set just above.
			if (isAutosaveTrack()) {
				nameView.setText(context.getResources().getString(R.string.current_route));
			}
		}
		this.trackName = trackName;
	}
	public void setTrack(Track trk) {
		this.track = trk;

		redrawMap();
	}
    public void redrawMap() {
        // Each call schedules a MapDrawTask on a new Timer after 10 milliseconds; it paints only
        // while mapDrawable is still null and otherwise reattaches the cached drawable.
        Timer t = new Timer();
        t.schedule(new MapDrawTask(this), 10);
    }
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		nameView = view.findViewById(R.id.trackName);
		summaryView = view.findViewById(R.id.trackSummary);
		mapView = view.findViewById(R.id.mapView);
		final Button delButton = view.findViewById(R.id.deleteButton);
		final TrackPreference preference = this;


		// Tapping the name row opens the track with reload, tapping the summary row opens it
		// without reload, and the thumbnail opens the info screen.
		delButton.setOnClickListener(v -> preference.confirmDelete());
		view.findViewById(R.id.trackNameLayout).setOnClickListener(view1 -> openTrackWithReload());
		view.findViewById(R.id.trackSummaryLayout).setOnClickListener(view1 -> openTrackWithoutReload());

		Button btn = view.findViewById(R.id.showOnMapButton);
		btn.setOnClickListener(v -> showOnMap());

		btn = view.findViewById(R.id.renameTrackButton);
		btn.setOnClickListener(v -> renameTrack());

		btn = view.findViewById(R.id.trackInfoButton);
		btn.setOnClickListener(v -> openTrackInfo());

		mapView.setOnClickListener(v -> openTrackInfo());

		nameView.setText(MapUtils.capitalizeFirst(trackName));
		summaryView.setText(MapUtils.capitalizeFirst(trackSummary));


		// INVISIBLE rather than GONE keeps the space of the hidden buttons in the layout.
		if (isAutosaveTrack()) {
			view.findViewById(R.id.renameTrackButton).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.showOnMapButton).setVisibility(View.INVISIBLE);
			nameView.setText(context.getResources().getString(R.string.current_route));
		}

		// Redrawing on every bind lets a newly bound mapView receive the image.
		redrawMap();
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// The superclass's view is discarded for the custom row layout; parent supplies the layout
		// parameters without the row being attached to it.
		super.onCreateView(parent);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.track_list_item, parent, false);

		return view;
	}

	public void confirmDelete() {
		if (isMainActivityAvailable() && isTrackFragmentAvailable()) {
			// The key is captured now for use when the user confirms.
			final String prefKey = getKey();

			AlertDialog.Builder builder =
					new AlertDialog.Builder(new ContextThemeWrapper(getTrackFragment().getActivity(), R.style.DialogStylePositive));


			builder
					.setMessage(getTrackFragment().getResources().getString(R.string.really_delete))
					.setTitle(getTrackFragment().getResources().getString(R.string.delete_route) + " " + getTitle());

			builder.setPositiveButton(getMainActivity().getResources().getString(R.string.yes), (dialog, which) -> {
				if (isMainActivityAvailable()) {
					// Deletes the file at currentTitle plus the key, logs a failed delete, then
					// refreshes the track list.
					final File f = new File(getMainActivity().currentTitle + "/" + prefKey);
					if (!f.delete()) {
						AppLog.error("navshiptag", "File could not be deleted");
					}
					getTrackFragment().updateTracks();
				}
			});

			builder.setNegativeButton(getMainActivity().getResources().getString(R.string.no), (dialog, which) -> {
				// User cancelled the dialog.
			});

			MapUtils.showDialog(builder);
		}
	}
}
