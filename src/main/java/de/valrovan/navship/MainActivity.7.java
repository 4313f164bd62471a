package de.valrovan.navship;

import geo.AisReceiver;

import billing.AcknowledgeRequest;

import callbacks.ActivityCallback;

import cluster.ClusterMarker;

import consent.ConsentProvider;
import consent.ConsentRequest;
import consent.ConsentState;

import app.ui.TextInputDialog;

import locale.LocaleContextWrapper;

import mapmodel.MapMarker;
import mapmodel.MapMarker2;
import mapmodel.MapOverlay;
import mapmodel.MapShape;
import mapmodel.TileLayerOptions;

import mapview.CameraUpdates;
import mapview.LocationListener2;
import mapview.MapCameraUpdate;
import mapview.MapController;

import registry.MapRegistry;

import app.map2.Country;
import app.map2.CountryListParser;
import route.MapItem;
import app.map2.NavPoint;
import app.map2.RouteCalculator;

import app.map.ApiClient;
import util.AppLog;
import app.map.BookmarkStore;
import app.map.DisplayUtils;
import util.FileTileProvider;
import app.map.GeoUtils;
import app.map.MapOverlayManager;
import util.MapUtils;
import app.map.MarkerIcons;
import app.map.PlaceEntry;
import app.map.UnitFormat;
import app.map.Vessel;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import de.valrovan.navship.settings.General;
import de.valrovan.navship.settings.MyBoat;
import de.valrovan.navship.settings.OfflineMaps;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.io.File;
import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements ActivityCallback, LocationListener2 {
	private static WeakReference offlineMapsFragmentRef;
	static private long Update_Cache_Expired;
	public AisReceiver aisClient;
	Class activityClass;
	private BottomSheetDialog dialog;
	private TextView primaryLabel, distanceLabel;
	SearchView searchView;
	public MapController mapView;
	MapOverlay mapOverlay;
	Location lastLocation;
	public LatLng lastPosition;
	public ArrayList countryList;
	public RouteCalculator router;
	RelativeLayout mainLayout;
	public MapRegistry mapRegistry;
	private ImageView arrowView;
	public LocationRequest locationRequest;
	private View overlayView;
	public ProgressBar progressBar;
	public MapOverlayManager boatStore;
	public ArrayList markerList, markerList2;
	public NavPoint startPoint;
	private ImageView compassImage;
	public MapMarker2 boatMarker;
	public LatLng lastLocation3;
	MapShape mapShape;
	public ArrayList obstacleList;
	private ConsentState consentInfo;
	public String currentFilePath = "";
	public String shipImagePath = "";
	public String avatarPath = "";
	public String poiFilePath = "";
	public String languageFilePath = "";
	public String settingsFilePath = "";
	public String aisSettingsPath = "";
	public String vesselListPath = "";
	public String loginFilePath = "";
	public String latestFilePath = "";
	public String myBoatFilePath = "";
	public String exportFilePath = "";
	public String routesFilePath = "";
	public String countriesFilePath = "";
	public String waterwaysPath = "";
	public String tilesDirectory = "";
	public boolean purchaseActive = false;
	private long lastTickTime = 0L;
	private long lastSyncTime = 0L;
	public ArrayList markedPoints = new ArrayList<>();
	public float currentSpeed = 0,
		         currentBearing = 0;
	BillingClient billingClient = null;
	boolean firstRun = true;
	LatLng selectedPosition = null;
	private ArrayList tileOverlays = new ArrayList<>();
	private boolean bottomSheetOpen = false;
	private boolean hasTitle = false;
	private String headerTitle = "",
		          headerSubtitle = "";
	private long bestPurchaseValue = 0,
		         bestPurchaseTime = 0;
	private boolean confirmShown = false;
	private boolean mapReady2 = false;

	private void loadConsent() {
		AppLog.error("navshipconsent", "load consent");
		
		
		// The consent update is requested only once per activity instance; later calls return
		// here.
		if (consentInfo != null) {
			return;
		}

		ConsentRequest params = new ConsentRequest.Builder()
		.setAppId("YOUR_ADMOB_APP_ID")
		.setUnderAgeTag(false)
		.build();

		consentInfo = ConsentProvider.getConsentState(this);
		consentInfo.requestUpdate(
			this,
			params,
			() -> {
				MainActivity activity = MainActivity.this;
				
				// Request consent only if required
				
				AppLog.error("navshipconsent", "consent check");
				
				
				// The consent form is requested only after the update succeeds and ads may be
				// requested.
				if (activity.consentInfo.canRequestAds()) {
					activity.requestConsent();
				}
			},
			error -> {
				// Consent update failed
				AppLog.error("navshipconsent", "consent error " + error.getMessage());
			}
		);
	}
	private void refreshAll2() {
		updateHeaderText();
		applyViewLayouts();
		updateBottomPanelLayout();
	}

	/**
	 * A zero bucket makes the division infinite, and the 300 cap absorbs that. With a bucket of 5
	 * (bucketSize 30), 15 degrees turns the image 135°. Any input of 0 or below leaves the
	 * previous rotation untouched.
	 */
	private void rotateCompass(float degrees) {
		float bucketSize = computeSpeedBucket() * 6.0f;

		if (degrees > 0.0f) {
			float angle = (float) (degrees / bucketSize * 270.0);
			if (angle > 300.0f) {
				angle = 300.0f;
			}
			if (angle < 0.0f) {
				angle = 0.0f;
			}
			compassImage.setRotation(angle);
		}
	}
	public static void handleLocation(android.location.Location location) {

		if (isActivityAlive()) {
			// Updates are dropped when no live activity exists; the camera target is set before
			// the update is applied.
			getInstance().cameraTarget = GeoUtils.toLatLng(location);
			getInstance().applyLocationUpdate(location);
		}
	}
	private void addOverlayTile(File tileFile) {
		try {
			// Tiles are read as 256×256. A failure is only logged, and the overlay is skipped.
			FileTileProvider tileProvider = new FileTileProvider(tileFile, 256, 256);

			if (tileOverlays == null) {
				tileOverlays = new ArrayList();
			}

			// A handle to each added overlay is kept in tileOverlays.
			tileOverlays.add(mapView.addTileOverlay(new TileLayerOptions().tileProvider(tileProvider)));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Splits decimal degrees into degrees, minutes and seconds. For example, 52.5208 gives 52° 31'
	 * and 14.88 seconds, printed as 15 when roundSeconds is set. The Double is unboxed, so it must
	 * not be null.
	 */
	private String formatCoordinate(Double coordinate, boolean roundSeconds) {
		StringBuilder sb = new StringBuilder();
		int degrees = (int) Math.floor(coordinate);
		sb.append(degrees);
		sb.append("° ");
		double minutesDecimal = (coordinate - degrees) * 60;
		int minutes = (int) Math.floor(minutesDecimal);
		sb.append(minutes);
		sb.append("' ");
		double secondsDecimal = (minutesDecimal - minutes) * 60;
		// Seconds are cut to three decimals first, so the unrounded form prints no long
		// floating-point tail.
		secondsDecimal = Math.round(secondsDecimal * 1000) / 1000d;
		int seconds = (int) Math.round(secondsDecimal);

		if (roundSeconds) {
			sb.append(seconds);
		} else {
			sb.append(secondsDecimal);
		}

		sb.append("'' ");
		return sb.toString();
	}
	private ArrayList buildMarkerMenu(String title, LatLng position, NavPoint nearestPoint) {

		boolean isAdmin = isAdminUser();
		ArrayList listElements = new ArrayList();

		// Route actions need a nearest route point; without one a placeholder text takes their
		// place.
		if (nearestPoint != null) {
			Button item1 = createButtonFromRes(R.string.locationlist_route_current, R.drawable.ic_route, view -> {
				beginNewRoute(position, nearestPoint);
			}, false);
			listElements.add(item1);
			Button item2 = createButtonFromRes(R.string.heading_route_arrow, R.drawable.ic_arrow, view -> {
				setPositionAndRoute(position, nearestPoint, true, false);
			}, false);
			listElements.add(item2);
			Button item3 = createButtonFromRes(R.string.locationlist_position, R.drawable.ic_pin, view -> {
				applyLocation(position, nearestPoint);
			}, false);
			listElements.add(item3);
		} else {
			TextView nolocation = (TextView) createPlaceholderText();
			listElements.add(nolocation);
		}

		View separator1 = createDivider();
		listElements.add(separator1);
		Button btnsave = createButtonFromRes(R.string.details_waypoint_name, R.drawable.ic_save, view -> {
			showSaveWaypointDialog(position);
		}, false);
		listElements.add(btnsave);
		Button btndistance = createButtonFromRes(R.string.locationlist_ruler, R.drawable.ic_distance, view -> {
			showDistanceDialog(position);
		}, false);
		listElements.add(btndistance);
		Button btnsavepoi = createButtonFromRes(R.string.details_save_poi, R.drawable.ic_poi, view -> {
			savePoiAt(position);
		}, true);
		listElements.add(btnsavepoi);
		
		// The tide graph entry appears only for the "full_tide" title; the POI and tide entries
		// are premium.
		if (title.equals("full_tide")){
			Button btngraph = createButtonFromRes(R.string.heading_graph_tide, R.drawable.ic_graph, view -> {
				requestTideAt(position);
			}, true);
			listElements.add(btngraph);
		} 

		Button btnerror = createButtonFromRes(R.string.settings_title_error,R.drawable.ic_error, view -> {
			String errorSubmission = getResources().getString(R.string.watchlist_position) + ": " + GeoUtils.formatLatLng(position);
			showErrorSubmission(errorSubmission);
		}, false);
		listElements.add(btnerror);

		// Setting a custom position is offered only to admin users.
		if (isAdmin) {
			View separator2 = createDivider();
			listElements.add(separator2);

			Button btnadmin = createButtonFromRes(R.string.custompos_title, R.drawable.ic_bug, view -> {
				setCurrentPosition(position);
			}, false);
			listElements.add(btnadmin);
		}

		return listElements;
	}
	private boolean onClusterItemTapped(ClusterMarker clusterItem) {
		AppLog.error("navshipmarker", "CLUSTER ITEM TIPPED: " + clusterItem.getTitle());
		// Returning false reports the tap as unhandled; only titles starting with "resource=" open
		// the lookup sheet.
		if (clusterItem.getTitle() == null || clusterItem.getTitle().isEmpty() || !clusterItem.getTitle().startsWith("resource=")) {
			return false;
		}

		// A missing snippet becomes an empty title.
		String markerTitle = clusterItem.getSnippet() != null ? clusterItem.getSnippet() : "";
		LatLng markerPosition = clusterItem.getPosition();
		showLookupSheet(clusterItem.getTitle(), markerTitle, markerPosition);
		return true;
	}
	private void showConfirmDialog() {
		// This flag keeps a second dialog from stacking on an open one; both buttons clear it.
		if (confirmShown) {
			return;
		}
		
		confirmShown = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogStyle));
		String message = getResources().getString(R.string.display_settings_cancel);
		builder.setMessage(message).setTitle(getResources().getString(R.string.details_misplaced_coordinates));
		builder.setPositiveButton(getResources().getString(R.string.settings_title_error), (dialog, which) -> {
			confirmShown = false;
			// confirmed
			showErrorSubmission(getResources().getString(R.string.details_misplaced_coordinates));
		});
		
		builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), (dialog, which) -> {
			confirmShown = false;
			// cancelled
		});
		MapUtils.showDialog(builder);
	}
	private void updateHeaderText() {

		if (!isActivityAlive()) {
			return;
		}

		MainActivity activity = getInstance();
		activity.runOnUiThread(
			() -> {
				ViewGroup container = findViewById(R.id.info_panel_container);
				// While hasTitle is set the header is left alone; resetPanelState clears it.
				if (container == null || primaryLabel == null || distanceLabel == null || hasTitle) {
					return;
				}
				
				// The compact layout puts title and subtitle on one label and takes the distance
				// label out of the container. The " | " separator appears only when both parts are
				// present, so "Lock" and "km 5" give "Lock | km 5", and an empty title gives just
				// "km 5".
				if (isCompactHeader()) {
					String infoText = "";
					if (!headerSubtitle.isEmpty()) {
						infoText = headerTitle.isEmpty() ? headerSubtitle : " | " + headerSubtitle;
					}
					primaryLabel.setText(headerTitle + infoText);
					distanceLabel.setText("");
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) primaryLabel.getLayoutParams();
					params.weight = 3.0f;
					primaryLabel.setLayoutParams(params);
					primaryLabel.setTextSize(20);
					primaryLabel.setPadding(0, Math.round(DisplayUtils.dpToPx(8)), 0, 0);
					container.removeView(distanceLabel);
				} else {
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) primaryLabel.getLayoutParams();
					params.weight = 2.0f;
					primaryLabel.setLayoutParams(params);
					primaryLabel.setText(headerTitle);
					// The literal text "null" is treated like an empty subtitle.
					if (headerSubtitle.isEmpty() || headerSubtitle.equals("null")) {
						distanceLabel.setText(getResources().getString(R.string.place_list_dialog_title));
					} else {
						distanceLabel.setText(headerSubtitle);
					}
					primaryLabel.setTextSize(18);
					primaryLabel.setPadding(0, Math.round(DisplayUtils.dpToPx(2)), 0, 0);
					// The label is re-added only when it is detached, because adding a view that
					// already has a parent throws.
					if (distanceLabel.getParent() == null) {
						container.addView(distanceLabel);
					}
				}
			}
		);
	}
	private void showSaveWaypointDialog(LatLng targetPosition) {
		// The bottom sheet is closed before the name dialog opens.
		dismissDialog2();
		final TextInputDialog waypointDialog = new TextInputDialog(this, R.string.theme_mode_system, R.string.invite_ok, false) {
			@Override
			public boolean onConfirm(String title) {
				// An empty name falls back to the default waypoint name.
				String resultTitle = title.isEmpty() ? MainActivity.this.getResources().getString(R.string.details_waypoint_name) : title;
				BookmarkStore.addBookmark(targetPosition, resultTitle);
				return true;
			}
		};
		waypointDialog.getEditText().setText("");
		waypointDialog.show();
	}
	private static boolean isPoiSaved(CountryListParser result) {
		// Returns false when there is no result, no live activity or no router.
		if (result == null || !isActivityAlive() || getInstance().router == null) {
			return false;
		}

		return getInstance().router.allCountriesExcluded(result.getItems());
	}

	private void onMarkerClicked(MapMarker2 clickedMarker) {
		// Get Information for clicked marker
		AppLog.debug("navshipmarker", "Klicked " + clickedMarker.getTitle());
		if (clickedMarker.getTitle() == null) {
			return;
		}
		// A marker that is one of the saved bookmarks opens the POI list. Any other marker opens a
		// web search for its title.
		if (BookmarkStore.bookmarks != null && !BookmarkStore.bookmarks.isEmpty()) {
			for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
				if (clickedMarker.equals(BookmarkStore.bookmarks.get(i))) {
					openPoiList();
					return;
				}
			}
		}
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?btnI&q=" + clickedMarker.getTitle()));
		startActivity(browserIntent);
	}
	/**
	 * Build the country list, sorted by name with the app language's collation
	 */
	private void buildSortedList() {
		// Sorting reorders the whole list, so the special entries added first do not stay in front
		// after the sort.
		countryList = new ArrayList();
		// first add some super areas
		for (String code : Country.specialCodes) {
			countryList.add(new Country(code, this));
		}

		for (String code[] : Country.regionCodes) {
			for (String codeb : code) {
				countryList.add(new Country(codeb, this));
			}
		}
		if (isActivityAlive()) {
			MainActivity activity = getInstance();
			Locale currentLocale = new Locale(LocaleContextWrapper.getLanguage(activity));
			Collator order = Collator.getInstance(currentLocale);
			// Ignore case
			order.setStrength(Collator.PRIMARY);
			countryList.sort(Comparator.comparing(Country::getName, order));
		} else {
			// Without a live activity the plain String order is used, which is case-sensitive and
			// locale-blind.
			countryList.sort(Comparator.comparing(Country::getName));
		}
	}
	private void reloadPanel() {
		clearSelection();
		if (router != null) {
			router.reset();
		}
	}
	private void beginNewRoute(LatLng targetPosition, NavPoint targetPoint) {
		dismissDialog2();
		if (targetPosition == null || targetPoint == null) {
			return;
		}

		// The old navigation and route endpoints are cleared before the new start point is set and
		// a route is started from it.
		releaseNavigation();
		resetRouteView();
		if (router != null) {
			router.routeStart = null;
			router.routeEnd = null;
		}
		startPoint = targetPoint;

		showPosition(targetPosition, targetPoint);
		tryStartRoute(false, false, true);
	}
	private View createDivider() {
		View divider = new View(getApplicationContext());
		// Full width and 1 dp tall.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(DisplayUtils.dpToPx(1)));
		int divColor = getResources().getColor(R.color.divider);
		divider.setBackgroundColor(divColor);
		divider.setLayoutParams(params);
		return divider;
	}
	private int getBoatBearing() {
		// Only corrections strictly between 0 and 360 count; 0, 360 and negatives give 0. The cast
		// truncates, so 359.9 becomes 359.
		if (MyBoat.courseCorrection > 0 && MyBoat.courseCorrection < 360) {
			return (int) MyBoat.courseCorrection;
		} else {
			return 0;
		}
	}
	private void loadSnapshot() {

		final String pic_name = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/navship/snapshots/" + "latest" + ".png";

		// decodeFile returns null for an unreadable image, which leaves the preview empty.
		if (new File(pic_name).exists()) {
			ImageView imgView = (ImageView) findViewById(R.id.imageViewPreview);
			Bitmap myBitmap = BitmapFactory.decodeFile(pic_name);

			imgView.setImageBitmap(myBitmap);
		}
	}
	private void removeSnapshotViews() {
		runOnUiThread(() -> {
			RelativeLayout viewLayout = findViewById(R.id.view_container);
			viewLayout.removeView(findViewById(R.id.imageViewPreview));
			viewLayout.removeView(findViewById(R.id.imageViewPreviewFresh));
			viewLayout.removeView(findViewById(R.id.imageViewPreviewShare));
		});
	}
	private void addRouteEntry(MapItem markerItem) {
		// The list is created even when the item is then rejected. Items without points are never
		// added.
		if (obstacleList == null) {
			obstacleList = new ArrayList();
		}
		if (markerItem == null || markerItem.getItem() == null || markerItem.getItem().getPoints() == null) {
			return;
		}
		obstacleList.add(markerItem);
	}

	/**
	 * Interpolates the kilometre mark between this point and whichever neighbour is closer to the
	 * position, weighting each by the other's distance. With weights 10 and 11, distance 300 and
	 * distanceNext 100, the result is (10*100 + 11*300) / 400 = 10.75, shown as " KM 10.8".
	 */
	private String formatDistanceKm(NavPoint routePoint, LatLng position) {
		if (routePoint.getWaterway() == null || !routePoint.getWaterway().hasKilometers()) {
			return "";
		}
		double weight = routePoint.weight;

		NavPoint next = routePoint.getSuccessor();
		NavPoint previous = routePoint.getPredecessor();
		// At the first or last point of a waterway one neighbour is missing, so the point's own
		// weight is used unchanged.
		if (next != null && previous != null) {
			double distance = routePoint.distanceToPoint(position);
			double distanceNext = next.distanceToPoint(position);
			double distancePrevious = previous.distanceToPoint(position);
			if (distanceNext < distancePrevious) {
				weight = (routePoint.weight * distanceNext + next.weight * distance) / (distance + distanceNext);
			} else {
				weight = (routePoint.weight * distancePrevious + previous.weight * distance) / (distance + distancePrevious);
			}
		}
		weight = Math.round(weight * 10d) / 10d;
		// Whole values lose their trailing ".0", so 12.0 is shown as " KM 12".
		return " KM " + String.valueOf(weight).replace(".0", "");
	}
	private void handlePurchase(Purchase license) {
		AppLog.debug("navshipbilling", "PURCHASE IN " + license.getPurchaseState() + ": " + license.g() + "> " + license.getPurchaseTime());
		// state 1 means purchased
		if (license.getPurchaseState() != 1) {
			return;
		}
		AppLog.debug("navshipbilling", "PURCHASE OK " + license.g());
		purchaseActive = true;
		applyPremium();
		long purchaseTime = license.getPurchaseTime();
		long expiry = computePremiumExpiry(license);
		// Across several purchases, the one with the latest expiry wins; 0 means none has been
		// seen yet.
		if (bestPurchaseValue == 0 || expiry > bestPurchaseValue) {
			bestPurchaseValue = expiry;
			bestPurchaseTime = purchaseTime;
		}
		// Only purchases not yet acknowledged are sent back, and only while a billing client
		// exists. Premium has already been applied at this point, whatever the acknowledgement
		// result.
		if (!license.isAcknowledged()) {
			AcknowledgeRequest ackParams = AcknowledgeRequest.newBuilder().setPurchaseToken(license.getPurchaseToken()).build();
			if (billingClient != null) {
				billingClient.a(ackParams, result -> AppLog.debug("navshiptag", "PURCHASE has been acked " + result.c()));
			}
		}
	}
	private void initFilePaths() {
		countriesFilePath = getFilesDir().getPath() + "/countries_ok.set";
		routesFilePath = getFilesDir().getPath() + "/routes.set";
		shipImagePath = getFilesDir().getPath() + "/ship.png";
		avatarPath = getFilesDir().getPath() + "/avatar.png";
		poiFilePath = getFilesDir().getPath() + "/poi.nav";
		loginFilePath = getFilesDir().getPath() + "/login.set";
		settingsFilePath = getFilesDir().getPath() + "/settings.set";
		languageFilePath = getFilesDir().getPath() + "/language.set";
		aisSettingsPath = getFilesDir().getPath() + "/ais_settings.set";
		vesselListPath = getFilesDir().getPath() + "/vessel_list.set";
		latestFilePath = getFilesDir().getPath() + "/latest.set";
		currentFilePath = getFilesDir().getPath() + "/current.set";
		myBoatFilePath = getFilesDir().getPath() + "/myboat.set";
		exportFilePath = getFilesDir().getPath() + "/navship_export.gpx";
		waterwaysPath = getFilesDir().getPath() + "/waterways/";
		tilesDirectory = getStorageDir() + "/navship/tiles/";
		// Runs last, after every path has been assigned.
		ensureCacheDirs();
	}
	private Button createButtonFromRes(int titleRes, int iconRes, View.OnClickListener clickListener, boolean premium) {
		String title;
		title = getResources().getString(titleRes);
		title = MapUtils.capitalizeFirst(title);
		return buildButton(title, iconRes, clickListener, premium);
	}
	private String formatValue(double value) {
		return UnitFormat.formatDistance(value);
	}
	private void applyLocationUpdate(Location newLocation) {
		if (newLocation != null) {
			currentSpeed = newLocation.getSpeed();
			// Speed, bearing and accuracy are stored before the position handlers run, so they see
			// the new values.
			currentBearing = newLocation.getBearing();
			General.gpsAccuracy = newLocation.getAccuracy();
			LatLng vecCenter = GeoUtils.toLatLng(newLocation);
			updateLocation(vecCenter, 1);
			handlePosition(vecCenter);
			setInitialLocation(newLocation);
		}
	}
	private void handleSharedRoute(final Uri shareLink) {
		// Only links containing the shared-route path are handled; anything else does nothing.
		if (shareLink != null && shareLink.toString().contains("sharehost.example/share/getRoute.php")) {
			String routeTitle = shareLink.getQueryParameter("title");
			AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogStyle));
			dialog.setTitle(routeTitle);
			dialog.setMessage(getResources().getString(R.string.setup_share_code_route_overlay_label));
			dialog.setNegativeButton(android.R.string.cancel, (dialog1, whichButton) -> {
				});

			dialog.setPositiveButton(android.R.string.yes, (fi1, whichButton) -> {
				// Call service
				final String routeId = shareLink.getQueryParameter("id");
				String routeHash = shareLink.getQueryParameter("hash");
				final ApiClient apiClient = new ApiClient();
				apiClient.setOnSuccess(() -> {
					// The response is read and parsed off the UI thread, and only the route
					// loading goes back to it.
					AsyncTask.execute(() -> {
						String response = ApiClient.readResponse(apiClient);
						AppLog.debug("navshiproutes", "Call response: " + response);
						try {
							// A missing key makes getString throw. That is caught below and only
							// logged, so nothing is loaded.
							JSONObject jsonReader = new JSONObject(response);
							String status = jsonReader.getString("status");
							if (status.equalsIgnoreCase("ok")) {
								String content = jsonReader.getString("content");
								String createdAt = jsonReader.getString("created_at");
								if (content == null || content.isEmpty()) return;
								runOnUiThread(() -> {
									// The route name has the form ">id_createdAt_hash", for
									// example ">42_x_h". It is followed by "!!!" and the content
									// with CRLF line ends turned into LF.
									String currentName = ">" + routeId + "_" + createdAt + "_" + routeHash;
									router.loadRouteByName(currentName + "!!!" + content.replace("\r\n", "\n"), false, false);
								});
							}
						} catch (Exception fi) {
							fi.printStackTrace();
						}
					});
				});
				// Id and hash are URL-encoded before they go into the query.
				apiClient.post("https://sharehost.example/share/get_public_route.php?id=" + Uri.encode(routeId) + "&hash=" + Uri.encode(routeHash));
			});
			MapUtils.showDialog(dialog);
		}
	}
	final void reloadLastSearch() {
		setSearchQuery(headerTitle, bottomSheetOpen);
	}
	private Button buildButton(String name, int iconRes, View.OnClickListener clickListener, boolean premium) {
		int buttonPadding = Math.round(DisplayUtils.dpToPx(10));
		String final_name = name;
		Context context = getApplicationContext();
		Button button = new Button(context);
		// URLs and anything containing "@" keep their case, so links and addresses are not
		// altered.
		if (!name.startsWith("http:") && !name.startsWith("https:") && !name.contains("@")) {
			final_name = MapUtils.capitalizeFirst(name);
		}
		// Premium entries get a lock suffix only while premium is inactive.
		final_name = premium ? final_name + (isPremiumActive() ? "" : " 🔒") : final_name;
		button.setGravity(Gravity.LEFT | Gravity.START);
		button.setText(final_name);
		button.setAllCaps(false);
		button.setCompoundDrawablePadding((int) Math.round(buttonPadding * 1.5));
		button.setTextSize(18);
		button.setEllipsize(TextUtils.TruncateAt.END);
		button.setLines(1);
		button.setPadding(0, buttonPadding, 0, buttonPadding);
		button.setBackgroundColor(getResources().getColor(R.color.surface));
		button.setTextColor(getResources().getColor(R.color.text_primary));
		Drawable drawable = MarkerIcons.getScaledTintedDrawable(iconRes, 32);
		button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		if (clickListener != null) {
			button.setOnClickListener(clickListener);
		}
		return button;
	}
	private void clearOverlays2() {
		if (markedPoints != null && !markedPoints.isEmpty()) {
			// Every marked point is deselected before the list is replaced with an empty one.
			for (Object navPoint : markedPoints) {
				((NavPoint) navPoint).deselectAll();
			}
		}
		markedPoints = new ArrayList();
	}
	private void setInitialLocation(Location newLocation) {
		// Only the first fix is kept as lastLocation and triggers an address lookup.
		if (lastLocation == null && newLocation != null) {
			AppLog.error("navshipwp", "live location is " + newLocation.getLatitude() + "," + newLocation.getLongitude());
			lastLocation = newLocation;
			lookupAddress(GeoUtils.toLatLng(newLocation));
		}
	}
	private void dismissDialog2() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	private void animateToTarget() {
		if (mapView != null && lastPosition != null) {
			resetRouteTracking(true);
			MapCameraUpdate currentLocationUpdate = CameraUpdates.fromPosition(new CameraPosition.Builder().c(lastPosition)
				.d(mapView.getCameraPosition().h).e(mapView.getCameraPosition().g).a(0).b());
			addTileOverlay(mapView, currentLocationUpdate);
		}
	}
	private void populateSuggestions(ArrayList results) {
		// An empty result clears the suggestions instead of showing an empty cursor.
		if (results.isEmpty()) {
			clearSuggestions();
			return;
		}
		String[] cursorColumns = {BaseColumns._ID, SearchManager.SUGGEST_COLUMN_ICON_1, SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_INTENT_DATA};
		final MatrixCursor possibilities;

		try {
			possibilities = new MatrixCursor(cursorColumns);
			for (int j = 0; j < results.size(); j++) {
				// The second text column carries "lat,lng" of the place; the row id is its list
				// index.
				possibilities.addRow(new String[] {Integer.toString(j), Integer.toString(PlaceEntry.getIconForType(((PlaceEntry) results.get(j)).type)),
							     ((PlaceEntry) results.get(j)).name, ((PlaceEntry) results.get(j)).latitude + "," + ((PlaceEntry) results.get(j)).longitude,
							     "COLUMN_INTENT_DATA"});
			}
			// The cursor is built on the calling thread and handed to the adapter on the UI
			// thread.
			runOnUiThread(() -> searchView.getSuggestionsAdapter().j(possibilities));
		} catch (Exception fi) {
			fi.printStackTrace();
		}
	}
	private void updateAisIconScale() {
		runOnUiThread(() -> {
			if (aisClient != null && aisClient.aisTargets != null) {
				// One scale is read once and applied to every target; null targets or icons are
				// skipped.
				final float scale = aisClient.getIconScale();
				for (Object item : aisClient.aisTargets) {
					Vessel target = (Vessel) item;
					if (target != null) {
						MapMarker marker = target.getIcon();
						if (marker != null) {
							marker.setScale(scale);
						}
					}
				}
			}
		});
	}
	private static OfflineMaps.OfflineMapsFragment getOfflineMapsFragment() {
		// The reference is weak, so this returns null once the fragment has been collected.
		return (OfflineMaps.OfflineMapsFragment) offlineMapsFragmentRef.get();
	}
	private void resetPanelState() {
		// Clearing hasTitle lets updateHeaderText write the header again.
		hasTitle = false;
		setSearchQuery(General.lastLocationName, false);
	}
	private View createPlaceholderText() {
		int buttonPadding = Math.round(DisplayUtils.dpToPx(10));
		TextView button = new TextView(getApplicationContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		button.setPadding(0, buttonPadding, 0, buttonPadding);
		button.setLayoutParams(params);
		button.setBackgroundColor(getResources().getColor(R.color.surface));
		button.setTextColor(getResources().getColor(R.color.text_primary));
		button.setText(getResources().getString(R.string.view_place_detail_no_results));
		button.setTextSize(18);
		return button;
	}
}
