package de.valrovan.navship;

import algorithms.ClusterAlgorithm;
import clustering.ClusterConfig;
import clustering.MapItem;
import clustering.MarkerCluster;
import common.AppLog;
import app.map.BerthMarker;
import app.map.FacilityMarker;
import common.GeoUtils;
import app.map.LayerState;
import app.map.MapMarker;
import app.map.MapMarkerItem;
import common.MapUtils;
import app.map.MarkerIcons;
import common.NavigationState;
import app.map.PortMarker;
import app.map.PurchaseRecord;
import app.map.RiverMarker;
import listeners.ActivityCallback;
import mapmodel.MapMarker2;
import mapmodel.MapShape;
import mapmodel.TileLayer;
import maps.CameraUpdates;
import maps.LocationListener2;
import maps.MapController;
import markers.MarkerCollection;
import navdata.CrossingMarker;
import app.map2.HarborMarker;
import app.map2.NavPoint;
import app.map2.NoticeMarker;
import app.map2.RouteCalculator;
import app.map2.TrackSegment;
import marker.render.AnchorRenderer;
import marker.render.BuoyRenderer;
import marker.render.ClusterRenderer;
import marker.render.DepthRenderer;
import marker.render.FavouriteRenderer;
import marker.render.HarborRenderer;
import marker.render.InfoDialog;
import marker.render.NumberRenderer;
import marker.render.PositionRenderer;
import marker.render.SpeedRenderer;
import marker.render.TrackRenderer;
import marker.render.WaypointRenderer;
import geo.VoiceAnnouncer;

import androidx.appcompat.app.AppCompatActivity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import de.valrovan.navship.routing.TargetArrived;
import de.valrovan.navship.services.RouteService;
import de.valrovan.navship.services.StartService;
import de.valrovan.navship.settings.AccountManager;
import de.valrovan.navship.settings.General;
import de.valrovan.navship.settings.MyAccount;
import java.io.File;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements ActivityCallback, LocationListener2 {

	Class activityClass;
	ArrayList pendingItems;
	private TextView timeLabel;
	private TextView infoLabel;
	private TextView detailView;
	public MapController mapView;
	private TextView distanceText;
	public MapMarker2 currentLocation;
	public ArrayList<LayerState> kmlOverlays;
	public LatLng referencePosition;
	TextView bottomPanelView;
	public RouteCalculator router;
	RelativeLayout infoPanel;
	public AccountManager accountSettings;
	public String currentTitle;
	public LocationRequest locationRequest;
	FloatingActionButton fabCenter;
	FloatingActionButton fabSecondary;
	public MarkerCollection iconLoader;
	public NavigationState navigationState;
	FloatingActionButton centerButton;
	private TextView statusText;
	public VoiceAnnouncer adController;
	public ArrayList<MapMarker2> markerList;
	private StringBuilder locationBuffer;
	private StringBuilder debugBuffer;
	public MapMarker2 boatMarker;
	public MapMarker2 targetMarker;
	public LatLng lastLocation3;
	MapShape mapShape;
	private TextView clockText;
	public ArrayList<TrackSegment> pathPoints;
	private LinearLayout bottomPanel4;
	public boolean collisionCheckEnabled = false;
	public float currentSpeed = 0.0f;
	int activeCount = 0;
	LatLng anchorPosition = null;
	private ArrayList<TileLayer> callbacks = new ArrayList<>();
	private long lastAlertTime = 0;
	private long lastRouteTime = 0;
	private String currentInfoText = "";
	private String lastDestination = "";
	private MapItem firstInfoItem = null;
	private float accuracy = 0;

	private void onPremiumSkuOwned(String billingProductId) {
		AppLog.error("navshipbilling","CheckSku - You purchased already: " + billingProductId);

		// Mark the local purchase record as acknowledged
		PurchaseRecord found = PurchaseRecord.findByProductId(billingProductId);
		if (found != null) {
			found.setAcknowledged(true);
			AppLog.error("navshipbilling", "> SETTED AS TRUE");
		}
		// Only the premium subscription products unlock premium
		if (!billingProductId.contains("premium_year_version")
			&& !billingProductId.contains("premium_seasonal_version")
			&& !billingProductId.contains("premium_week_version")
			&& !billingProductId.contains("premium_month_version")) return;

		AppLog.debug("navshipbilling", "contained");
		collisionCheckEnabled = true;
		refreshPremiumFeatures();
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.DialogTheme))
				.setTitle(getResources().getString(R.string.thanks))
				.setMessage(getResources().getString(R.string.alreadypurchased))
				.setPositiveButton(R.string.ok, (dialog, id) -> {
					// The OK button resets the view only while the bottom panel is on screen.
					if (bottomPanelView != null && bottomPanelView.getVisibility() == View.VISIBLE) {
						resetView();
					}
				}).setIcon(R.drawable.download_icon);
		// Posted to the UI thread so the dialog can be shown whichever thread reports the
		// purchase.
		MainActivity.this.runOnUiThread(() -> MapUtils.showDialog(builder));
	}

	private int toCents(double price) {
		// 5.99 -> 599, 11.99 -> 1199, 268.66 -> 26866
		return (int) Math.round(price * 100.0);
	}


	private void requestTideAt(LatLng target) {
		// The open dialog is closed first. The premium check runs before the restriction check, so
		// non-premium users always get the premium prompt.
		dismissDialog2();
		if (!isPremiumActive()) {
			showPremiumRequired("getTideOnLocation");
			return;
		}
		if (General.tideRestricted) {
			onTideRestricted();
			return;
		}
		confirmMoveTo(target);
	}

	private boolean isNearLastLocation(LatLng newLocation) {
		if (locationBuffer == null) return false;
		// With no anchor yet, 99999 counts as far away, so the first fix becomes the anchor and
		// the result is false.
		double lastLongitute2 = anchorPosition != null
				? GeoUtils.distanceMeters(anchorPosition, newLocation)
				: 99999;

		if(lastLongitute2 > 1000) anchorPosition = newLocation;

		// True only within 1000 m of the anchor and when lastAlertTime falls in the last 2 minutes
		// (120_000 ms). The anchor moves only after a jump of more than 1000 m, so small moves
		// never shift it.
		return lastLongitute2 <= 1000 && lastAlertTime > System.currentTimeMillis() - 120_000;
	}

	/**
	 * Shows a message and returns true while {@link StartService} is starting up
	 * or {@link RouteService} is routing; returns false when both are idle.
	 */
	private boolean warnIfServiceRunning() {
		// Startup is checked first, so its message wins when both services are busy.
		if (StartService.startingUp) {
			MainActivity.showMessage(getResources().getString(R.string.app_starting_not_berth));
			return true;
		}
		if (RouteService.routing) {
			MainActivity.showMessage(getResources().getString(R.string.app_routing_not_berth));
			return true;
		}
		return false;
	}

	private String padShortText(String shortText) {
		// Only strings of length 0 or 1 get two spaces appended ("A" becomes "A  "). A null string
		// throws.
		if(shortText.length() < 2) shortText += "  ";
		return shortText;
	}



	private ArrayList<File> findFilesRecursive(File directory, boolean includeSubfolder, String ext, int level) {

		AppLog.error("navtiles","Search Folder " + directory + " for " + ext + " level " +  level  );

		ArrayList<File> files = new ArrayList<File>();

		// level is a depth budget: at 0 or below nothing is listed. A subfolder is searched with
		// the current budget, which then drops by one for the subfolders listed after it.
		if(level > 0) {
			// Create an array of all the files in the directory
			File[] fList = directory.listFiles();
			if(fList != null) {
				for (File file : fList) {
					if (file != null) {

						if (file.isDirectory()) {
							if(includeSubfolder) {
								files.addAll(findFilesRecursive(file, includeSubfolder, ext,  level));
								level --;
							}

						} else if (file.getName().endsWith(ext)){
							files.add(file);
						}
					}
				}
			}
		}
		return files;
	}

	private void checkTargetArrival() {
		// Only when a route is active and the marker overlay is shown
		if(router != null && router.route != null && currentLocation != null
				&& targetMarker != null && shouldShowMarkerOverlay()){

			if(markerList != null && !markerList.isEmpty()){
				// Intermediate waypoints take priority: the target is checked only once markerList
				// is null or empty. Both use a 100 m radius.
				if(GeoUtils.distanceMeters(currentLocation.getPosition(),markerList.get(0).getPosition()) < 100){
					applyRouteAndRefresh(markerList.get(0), 0, false);
					if(adController != null) adController.announceWaypointReached();
					// Static flag set before starting TargetArrived so that screen can tell a
					// waypoint from the final stop.
					TargetArrived.viaWaypoint = true;
					startActivity(new Intent(this, TargetArrived.class));
				}
			}else{
				// Last stop of the route
				if(GeoUtils.distanceMeters(currentLocation.getPosition(),targetMarker.getPosition()) < 100){
					resetRoute();
					if(adController != null) adController.announceTargetReached();
					TargetArrived.viaWaypoint = false;
					startActivity(new Intent(this, TargetArrived.class));
				}
			}
		}
	}

	private TrackSegment findItemByName(String itemName) {
		// Returns the first segment whose name matches ignoring case, or null. pathPoints must not
		// be null.
		for(TrackSegment segment: pathPoints){
			if(segment.getName().equalsIgnoreCase(itemName)) return segment;
		}
		return null;

	}

	private boolean isRecentlyUpdated() {
		if(debugBuffer == null) return false;
		// Same 2-minute window as isNearLastLocation, based on lastRouteTime.
		return lastRouteTime > System.currentTimeMillis() - 120_000;
	}

	private void updateInfoViews() {
		try {
			bottomPanel4.removeAllViews();
			// In landscape the distance text goes first. Views are removed and re-added in a fixed
			// order each time.
			if (isLandscape()) bottomPanel4.addView(distanceText);
			bottomPanel4.addView(infoLabel);
			bottomPanel4.addView(detailView);

			boolean tooShort = false;
			// An empty info label is removed, and the detail view is then kept even when it is
			// empty too.
			if (infoLabel.getText().length() < 1) {
				bottomPanel4.removeView(infoLabel);
				tooShort = true;
			}
			if (detailView.getText().length() < 1 && !tooShort) bottomPanel4.removeView(detailView);

			updateFabColors();
		}catch(Exception e){e.printStackTrace();}catch(OutOfMemoryError e){e.printStackTrace();}
	}

	private void addInfoRows(NavPoint nextPoint, NavPoint currentPoint, LinearLayout layout, double routeLength ) {
		// Adds up to 10 rows; a row whose text equals the last one shown is skipped
		String separ = isLandscape() ? ": " : "\r\n";

		String routeDistance = formatValue(routeLength);

		// A shuttle row appears only when the two points lie in regions with different names,
		// compared ignoring case.
		if (nextPoint != null && currentPoint != null &&
				nextPoint.getRegion() != null && currentPoint.getRegion() != null &&
				nextPoint.getRegion().getName() != null && currentPoint.getRegion().getName() != null &&
				!nextPoint.getRegion().getName().equalsIgnoreCase(currentPoint.getRegion().getName()) &&
				layout.getChildCount() < 10 ) {
				float shuttleAngle = (float)GeoUtils.getBearing(nextPoint.getPosition(),currentPoint.getPosition());
				currentInfoText = getResources().getString(R.string.shuttle) + " ("+ getResources().getString(R.string.distance)+ " " + routeDistance + ")"
						+separ + currentPoint.getRegion().getName();
				if(!currentInfoText.equalsIgnoreCase(lastDestination)) {
					layout.addView(MapUtils.createListRow(R.drawable.shuttle_map_icon, null, shuttleAngle, currentInfoText, true));
				}
		}

		// currentPoint is used here without a null check, so callers must pass a non-null point.
		if (currentPoint.hasNotices() && layout.getChildCount() < 10) {
				for (NoticeMarker notice : currentPoint.getNotices()) {
					String notMes = notice.getMessage().replace(":\r\n\r\n"," ").replace(":\n\n"," ");
					if(notice.getSubtitle().length() > 1) notMes = notice.getSubtitle()+"\r\n" + notMes;
					String shortMes = getResources().getString(R.string.notice);
					currentInfoText = notice.getTitle()+ "\r\n"  + notMes;

					if(!currentInfoText.equalsIgnoreCase(lastDestination)) {
						layout.addView(MapUtils.createLabeledRow(
								notice.isQuestion() ? R.drawable.question_24 : R.drawable.info_24,
								notice,
								routeDistance,
								shortMes,
								currentInfoText));
						// Keeps the first item added until firstInfoItem is reset to null.
						if (firstInfoItem == null) firstInfoItem = notice;
						if (layout.getChildCount() >= 10) break;
					}
				}
		}

		if (currentPoint.hasHarbors() && layout.getChildCount() < 10) {
			for(HarborMarker point2: currentPoint.getHarbors()) {
				String harbTxt = point2.getText();
				String harborPhone = point2.getPhone();
				if(harborPhone != null && !harborPhone.isEmpty()){
					harbTxt += "\r\n" + getResources().getString(R.string.tlf) + ": " + harborPhone;
				}
				String shortMes = getResources().getString(R.string.app_harbor);
				currentInfoText = harbTxt;

				if(!currentInfoText.equalsIgnoreCase(lastDestination)) {
					layout.addView(MapUtils.createLabeledRow(R.drawable.ferry_24,
							point2,routeDistance,shortMes,currentInfoText));
					if (firstInfoItem == null) firstInfoItem = point2;
				if (layout.getChildCount() >= 10) break;
				}
			}
		}

		if (currentPoint.hasCrossings() && layout.getChildCount() < 10) {
			for(CrossingMarker point2: currentPoint.getCrossings()) {
				String infoText = point2.getText();
				String shortMes = getResources().getString(R.string.lintel);
				if(point2.isRailwayCrossing()) shortMes = getResources().getString(R.string.railway_level_crossing);
				currentInfoText = infoText;

				if(!currentInfoText.equalsIgnoreCase(lastDestination)) {
					layout.addView(MapUtils.createLabeledRow(point2.isRailwayCrossing() ? R.drawable.level_cross : R.drawable.pponds,
						point2,routeDistance,shortMes,currentInfoText));
					if (firstInfoItem == null) firstInfoItem = point2;
				if (layout.getChildCount() >= 10) break;
				}
			}
		}

		if (currentPoint.hasCheckpoints() && layout.getChildCount() < 10) {
			for(MapMarker point2: currentPoint.getCheckpoints()) {
				String textNext = point2.getText();
				String shortMes = getResources().getString(R.string.checkpoint);
				if(point2.getTitle().length() > 2 && !point2.getTitle().startsWith(getResources().getString(R.string.checkpoint))){
					shortMes = point2.getTitle();
				}
				if(point2.fixed) shortMes = getResources().getString(R.string.draw_action_lock);

				currentInfoText = textNext;
				if(!currentInfoText.equalsIgnoreCase(lastDestination)) {
					layout.addView(MapUtils.createLabeledRow(point2.fixed ? R.drawable.padlock: R.drawable.fester,
							point2,routeDistance,shortMes,currentInfoText));
					if (firstInfoItem == null) firstInfoItem = point2;
				if (layout.getChildCount() >= 10) break;
				}
			}
		}

		if (General.showCampsites && currentPoint.hasCampsites() && layout.getChildCount() < 10) {
			for(MapMarkerItem point2: currentPoint.getCampsites()) {
				String txr = getResources().getString(R.string.campsite);
				if(!point2.getTitle().isEmpty())
					txr = point2.getTitle().toLowerCase().contains(txr.toLowerCase()) ? point2.getTitle() : txr + " " + point2.getTitle();

				currentInfoText = point2.getText();
				if(!currentInfoText.equalsIgnoreCase(lastDestination)){

					layout.addView(MapUtils.createLabeledRow(R.drawable.tent_marker,
							point2,routeDistance,txr,currentInfoText));

					if (firstInfoItem == null) firstInfoItem = point2;
				if (layout.getChildCount() >= 10) break;
				}
			}
		}

		if (General.showShorePower && currentPoint.hasShorePower() && layout.getChildCount() < 10) {
			for(PortMarker point2: currentPoint.getShorePowerPoints()) {
				String txr = getResources().getString(R.string.lithium_ion_battery);
				String textNext = "";
				if(!point2.getTitle().isEmpty() && !point2.getTitle().equalsIgnoreCase(txr)) textNext = point2.getTitle() +separ;
				currentInfoText = textNext + point2.getText();

				if(!currentInfoText.equalsIgnoreCase(lastDestination)) {
					layout.addView(MapUtils.createLabeledRow(R.drawable.shore_power,
							point2,routeDistance,txr,currentInfoText));
					if (firstInfoItem == null) firstInfoItem = point2;
				if (layout.getChildCount() >= 10) break;
				}
			}
		}

		if (General.showRiverGauges && currentPoint.hasRiverGauges() && layout.getChildCount() < 10) {
			for(RiverMarker point2: currentPoint.getRiverGauges()) {
				String txr = getResources().getString(R.string.river_gauge);
				currentInfoText = getResources().getString(R.string.app_water_level) + ": " + point2.getText();

				if(!currentInfoText.equalsIgnoreCase(lastDestination)) {
					layout.addView(MapUtils.createLabeledRow(R.drawable.river_sign, point2, routeDistance, txr, currentInfoText));
					if (firstInfoItem == null) firstInfoItem = point2;
				if (layout.getChildCount() >= 10) break;
				}
			}
		}

		if (General.showParking && currentPoint.hasParkings() && layout.getChildCount() < 10) {
			for(FacilityMarker point2: currentPoint.getParkings()) {
				String txr = getResources().getString(R.string.parking);
				String textNext = "";
				if(!point2.getTitle().isEmpty() && !point2.getTitle().equalsIgnoreCase(txr)) textNext = point2.getTitle() +separ;
				currentInfoText = textNext+point2.getText();

				if(!currentInfoText.equalsIgnoreCase(lastDestination)) {
					layout.addView(MapUtils.createLabeledRow(R.drawable.parking,
							point2,routeDistance,txr,currentInfoText));
					if (firstInfoItem == null) firstInfoItem = point2;
				if (layout.getChildCount() >= 10) break;
				}
			}
		}

		if (General.showBerths && currentPoint.hasBerths() && layout.getChildCount() < 10) {
			for(BerthMarker point2: currentPoint.getBerths()) {
				String txr = getResources().getString(R.string.berth);
				int b23 = R.drawable.waiting_spot;
				if(point2.isRaised()) b23 = R.drawable.raise;

				String textNext = "";
				if(point2.getTitle().startsWith(getResources().getString(R.string.berth))) {
					textNext = point2.getText();
				}else{
					textNext = point2.getTitle()+separ+point2.getText();
				}
				currentInfoText = textNext;
				if(!currentInfoText.equalsIgnoreCase(lastDestination)) {
					layout.addView(MapUtils.createLabeledRow(b23, point2, routeDistance, txr, currentInfoText));
					if (firstInfoItem == null) firstInfoItem = point2;
				if (layout.getChildCount() >= 10) break;
				}
			}
		}

		// Remembered so the next call skips a row whose text matches this one, ignoring case.
		lastDestination = currentInfoText;
	}

	private void showAccountDialog() {
		if(accountSettings != null){
			// Login is flagged as pending before the dialog appears, whichever button is chosen.
			accountSettings.setLoginPending(true);
			MainActivity activityRef = this;
			MapUtils.showDialog(
				new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme))
				.setMessage(getResources().getString(R.string.account))
				.setTitle(getResources().getString(R.string.notice))
				.setPositiveButton(getResources().getString(R.string.settings),
					(id, btn) ->activityRef.openSettingsFragment( MyAccount.MyAccountPreferenceFragment.class.getName(),
						activityRef.getResources().getString(R.string.maintitle), true, false))
					.setNegativeButton(getResources().getString(R.string.cancel), (id, btn) -> {
					})

					.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.admin_24))
			);

		}
	}


	private void clearOverlays() {
		if(kmlOverlays != null && !kmlOverlays.isEmpty()){
			for(LayerState kmlLayer: kmlOverlays) {

				// Only visible overlays are removed; the list is then replaced rather than
				// cleared.
				if(kmlLayer.getOverlay() != null && kmlLayer.getOverlay().isVisible())
					kmlLayer.getOverlay().remove();
			}
		}
		kmlOverlays = new ArrayList<>();
	}

	/**
	 * Below 1000 m whole metres are shown; otherwise kilometres rounded half up, so 1499 m gives
	 * "1 km" and 1500 m gives "2 km".
	 */
	private String formatDistance(double routeLength) {
		if(routeLength < 1000) {
			return String.format("%d m", Math.round(routeLength));
		} else {
			return String.format("%d km", Math.round(routeLength/1000));
		}
	}

	private boolean onMarkerClick(MarkerCluster clu) {
		// Zoom in one level onto the tapped cluster
		mapView.animateCamera(CameraUpdates.newLatLngZoom(clu.getPosition(),(float)Math.floor( mapView.getCameraPosition().zoom +1F)),300, null);
		// Returning true consumes the tap.
		return true;
	}

	private void showDistanceDialog(LatLng endPoint) {
		dismissDialog2();
		if(referencePosition != null) {
			AlertDialog.Builder b = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme));

			b.setTitle(getResources().getString(R.string.dialog_distmeas));
			double routeLength = GeoUtils.getDistance(referencePosition, endPoint);
			if (routeLength > 1000) {
				// Splits the rounded metres at the last three digits: 12345.6 m gives "12346",
				// shown as "12 km (12.346 m)". Because the value is above 1000 it always has at
				// least four digits.
				String number = String.format("%d", Math.round(routeLength));
				String thousand = number.substring(0, number.length() - 3);
				String hundreds = number.substring(number.length() - 3);
				b.setMessage(formatDistance(routeLength) + " (" + thousand + "." + hundreds + " m)");
			} else {
				b.setMessage(formatDistance(routeLength));
			}

			MapUtils.showDialog(b);
		}
	}

	private void updateSpeedColor() {
		// m/s to km/h
		float ap = currentSpeed*3.6f;

		if(timeLabel != null){
			// activeCount is a km/h limit, and 0 turns the check off. Red starts one km/h above
			// it: with a limit of 10, 11 km/h is red and 10.98 km/h (3.05 m/s) stays white.
			if(activeCount > 0 && ap >= activeCount +1) {
				timeLabel.setTextColor(Color.RED);
			} else {
				timeLabel.setTextColor(Color.WHITE);
			}
		}
	}

	private void loadKmlFiles() {
		AppLog.error("navtiles","KML PATH " + getMapsFolderPath());
		// Level 2 with subfolders, so .kml files one folder deep are included.
		ArrayList<File> kmlFiles = findFilesRecursive(new File(getMapsFolderPath()), true,".kml", 2);
		AppLog.error("navtiles","KML FILES " + kmlFiles);
		ProgressDialog dialog = ProgressDialog.show(MainActivity.this, getResources().getString(R.string.load)+" 0%",
				getResources().getString(R.string.app_starting_not_berth), true);
		AsyncTask.execute(() -> {
			try {
				Looper.prepare();
				int count = 0;
				if(kmlFiles != null && !kmlFiles.isEmpty()) {
					for (File kmlFile : kmlFiles) {

						count++;
						// A per-iteration copy, because the lambda needs an effectively final
						// value and count keeps changing.
						int progressIndex = count;
						runOnUiThread(() -> {
							// Integer percent per file, capped at 99 so the title never reads 100%
							// before the dialog closes; with 3 files it shows 33, 66, then 99.
							int percent = (progressIndex * 100) / kmlFiles.size();
							if(percent > 99 ) percent = 99;
							dialog.setTitle(getResources().getString(R.string.load) + " " +  percent + "%");
						});
						// Each file is parsed on the UI thread; the loop only queues the work, and
						// because posts run in order, the dismiss below runs after every load.
						runOnUiThread(() -> loadKmlFile(kmlFile));
					}
				}
				runOnUiThread(dialog::dismiss);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});

	}

	private void clearPendingCallbacks() {
		if(callbacks != null && !callbacks.isEmpty()){
			for(TileLayer layer: callbacks) {
				// Every tile layer is removed from the map before the list is replaced.
				layer.remove();
			}
		}
		callbacks = new ArrayList<>();
	}

	private void loadMbtilesFiles() {
		AppLog.error("navtiles","PATH " + getMapsFolderPath());
		// Level 1 without subfolders: only .mbtiles files directly in the maps folder are found.
		ArrayList<File> mbtilesFiles = findFilesRecursive(new File(getMapsFolderPath()),false,".mbtiles", 1);
		AppLog.error("navtiles","FILES " + mbtilesFiles);

		for (File mbtilesFile : mbtilesFiles) {
			AppLog.error("navtiles","FILE " + mbtilesFiles);
			addOverlayTile(mbtilesFile);
		}
	}




	private ClusterConfig createLayerForType(String type) {
		ClusterConfig clusterManager = new ClusterConfig(this,mapView, iconLoader);
		clusterManager.setAlgorithm(new ClusterAlgorithm());
		// Each type is matched ignoring case in separate if statements, so a later matching line
		// replaces an earlier renderer. A type matching none gets no setRenderer call.
		if(type.equalsIgnoreCase("bridge")) clusterManager.setRenderer(new DepthRenderer(this,mapView, clusterManager));
		if(type.equalsIgnoreCase("marina")) clusterManager.setRenderer(new HarborRenderer(this,mapView, clusterManager));
		if(type.equalsIgnoreCase("slipway")) clusterManager.setRenderer(new WaypointRenderer(this,mapView, clusterManager));
		if(type.equalsIgnoreCase("shoal"))clusterManager.setRenderer(new SpeedRenderer(this,mapView, clusterManager));
		if(type.equalsIgnoreCase("milestone"))clusterManager.setRenderer(new NumberRenderer(this,mapView, clusterManager));
		if(type.equalsIgnoreCase("berth"))clusterManager.setRenderer(new ClusterRenderer(this,mapView, clusterManager));
		if(type.equalsIgnoreCase("waterfuelstation"))clusterManager.setRenderer(new AnchorRenderer(this,mapView, clusterManager));
		if(type.equalsIgnoreCase("marrekrite"))clusterManager.setRenderer(new PositionRenderer(this,mapView, clusterManager));
		if(type.equalsIgnoreCase("floodgate"))clusterManager.setRenderer(new BuoyRenderer(this,mapView, clusterManager));
		if(type.equalsIgnoreCase("weir")) clusterManager.setRenderer(new InfoDialog(this,mapView, clusterManager));
		if(type.equalsIgnoreCase("marina"))clusterManager.setRenderer(new HarborRenderer(this,mapView, clusterManager));
		if(type.equalsIgnoreCase("nfb"))clusterManager.setRenderer(new FavouriteRenderer(this,mapView, clusterManager));
		if(type.equalsIgnoreCase("label"))clusterManager.setRenderer(new TrackRenderer(this,mapView, clusterManager));

		// Route item and cluster taps to the activity
		clusterManager.setOnItemClickListener(item -> MainActivity.this.onClusterItemTapped(item));
		clusterManager.setOnClusterClickListener(cluster -> MainActivity.this.onMarkerClick(cluster));

		return clusterManager;

	}

	private String ensureHttps(String ds) {
		if (!ds.startsWith("http://") && !ds.startsWith("https://")) {
			return "https://" + ds;
		}
		return ds;
	}

}
