package de.valrovan.navship;

import layers.ClusterConfig;
import mapmodel.MapMarker2;

import util.AppLog;
import util.BoatStore;
import util.DialogUtils;
import app.map.DisplayUtils;

import routing.Router;
import routing.TrackRecorder;
import routing.Waypoint;

import geo.AisReceiver;
import billing.PurchasesUpdatedListener;
import display.ViewBounds;
import events.ActivityCallback;
import location.LocationClient;
import location.LocationUpdateCallback;
import map.LocationListener2;
import map.MapController;
import overlays.FeatureOverlay;
import overlays.LocationOverlay;
import overlays.MarkerGroups;
import overlays.MarkerOverlay;
import permission.PermissionCheck;
import viewcompat.InsetsCompat;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import de.valrovan.navship.services.StartService;
import de.valrovan.navship.settings.AISSettings;
import de.valrovan.navship.settings.General;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements ActivityCallback, LocationListener2 {
	private static WeakReference activityRef;
	public boolean destroyed = false;
	public String currentAddress = "";
	public String distanceUnit = "";
	public boolean followPosition = false;
	private int mapMode = 0;
	public int elapsedMillis = 0;
	public boolean isAlarmOn = false;
	public BoatStore boatStore;
	public LatLng lastLocation3;
	MapMarker2 anchorMarker;
	public ArrayList markerList2;
	public LocationClient fusedLocationClient;
	public LocationRequest locationRequest;
	public LocationUpdateCallback locationCallback;
	public MapController mapView;
	public Router router;
	public AisReceiver aisClient;
	public TrackRecorder tracker;
	public LatLng lastPosition;

	// map layers per POI type
	public ClusterConfig mapOverlayB, mapOverlayD, mapOverlayE, bridgeLayer, mapOverlayI, mapOverlayJ, mapOverlayL, mapController, labelCollection, fuelStationLayer, floodgateLayer, berthLayer;
	
	LocationOverlay locationSource;
	FeatureOverlay featureProvider;
	MarkerOverlay markerLayer;
	public MarkerGroups iconLoader;

	RelativeLayout infoPanel, layoutD;

	private LinearLayout infoPanel2, bottomPanel;
	private NestedScrollView scrollContainer;

	FloatingActionButton fabMenu, fabCenter;
	
	SensorManager sensorManager;
	
	public int mapType3 = 0;
	private TextView etaLabel;
	
	ImageView logoView;
	
	BillingClient billingClient = null;
	Handler autoHideHandler = null;
	Runnable autoHideTask = null;
	private String currentInfoText = "";
	private long lastSnapshotTime = 0;
	private boolean adsReady = true;
	/**
	 * AIS is restarted only when the setting is on and there is no client or it has stopped
	 * listening, so a working receiver is left alone.
	 */
	private void startAutoRefresh() {
		scheduleRunnable(() -> {
			if (AISSettings.aisActive && (aisClient == null || !aisClient.isListening())) {
				restartAis();
			}
		}, 60000, 60000);
	}



	/**
	 * Two modes. With force set, writes a timestamped PNG with the logo drawn at the top-left and
	 * opens it in a viewer. Without it, overwrites latest.png with quality-50 JPEG data and no
	 * logo. Nothing is captured while adsReady is false.
	 */
	private void takeSnapshot(boolean force){
		AppLog.error("navshiperror","Try snapshot");
		try{
			if(mapView!=null && adsReady) {
				mapView.snapshot(bitmap -> {
					FileOutputStream fout = null;
					try {
						// Make sure dir exists
						File dir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/navship/snapshots/");
						if (!dir.exists()) {
							dir.mkdirs();
						}
						String fPath = "";
						if (force) {
							fPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/navship/snapshots/snap" + new Date().getTime() + ".png";
						} else {
							fPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/navship/snapshots/latest.png";
						}
						fout = new FileOutputStream(fPath);
						Bitmap source = BitmapFactory.decodeResource(getResources(), R.drawable.logo_sm);
						// RGB_565 has no alpha channel, so any transparent pixels in the map or
						// logo come out opaque.
						Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
						Canvas canvas = new Canvas(result);
						canvas.drawBitmap(bitmap, new Matrix(), null);
						if (force) {
							canvas.drawBitmap(source, 0, 0, null);
							result.compress(Bitmap.CompressFormat.PNG, 100, fout);
						} else {
							result.compress(Bitmap.CompressFormat.JPEG, 50, fout);
						}
						if (force) {
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							File file = new File(fPath);
							// The viewer gets read access to the content URI only through this
							// grant flag.
							intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							Uri uri = null;
							try {
								// The authority must match a provider declared for this app. A
								// mismatch, or a file outside the provider's configured paths,
								// throws here, so no viewer opens but the file stays written.
								uri = FileProvider.getUriForFile(getApplicationContext(), "de.valrovan.navship.provider", file);
								intent.setDataAndType(uri, "image/*");
								startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						AppLog.debug("navshiptag", "Finish, snapshot OK");
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						AppLog.error("navshiptag", "ERROR PHOTO:" + e.getMessage());
					}
				});
			}
		}catch(Exception e){
			AppLog.error("navshiperror","Skipping snapshot whilst in background");
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing when type or value is null or empty. Types match case-insensitively, unknown
	 * types add nothing, and any exception is swallowed so one bad entry cannot stop the panel
	 * from building.
	 */
	private void addActionButton(String value, String type, LinearLayout layout){
		if(type==null || type.isEmpty() || value == null || value.isEmpty()){
			return;
		}
		try{
			AppLog.debug("navshiptag","Action button content: "+value);
			if(type.equalsIgnoreCase("website")) {
				layout.addView(buildButton(value, R.drawable.ic_website, (View.OnClickListener) v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ensureHttps(value)))), false));
			}
			if(type.equalsIgnoreCase("email")) {
				layout.addView(buildButton(value, R.drawable.ic_email, (View.OnClickListener) v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" +value))), false));
			}
			if(type.equalsIgnoreCase("translate")) {
				layout.addView(createButtonFromRes(R.string.routing_directions, R.drawable.ic_directions, (View.OnClickListener) v -> {
					String url = "https://translate.google.com/?sl=auto&tl={tl}&text={txt}&op=translate".replace("{tl}", Locale.getDefault().getCountry()).replace("{txt}", value);
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ensureHttps(url))));
				}, false));
			}
			
			if(type.equalsIgnoreCase("attachment")) {
				layout.addView(createButtonFromRes(R.string.information_attachment, R.drawable.ic_file, (View.OnClickListener) v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ensureHttps(value)))), false));
			}
			if(type.equalsIgnoreCase("openinghours")) {
				// Opening hours are display-only: the click does nothing and up to 7 lines show.
				TextView openinghours = buildButton(value, R.drawable.ic_hours, (View.OnClickListener) v -> {
				}, false);
				openinghours.setMaxLines(7);
				layout.addView(openinghours);
			}
			if(type.equalsIgnoreCase("image")) {
				layout.addView(buildButton(value, R.drawable.ic_image, (View.OnClickListener) v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ensureHttps(value)))), false));
			}
			if(type.equalsIgnoreCase("pegel")) {
				layout.addView((createButtonFromRes(R.string.information_waterlevel, R.drawable.ic_level, (View.OnClickListener) v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ensureHttps(value)))), false)));
			}
			if(type.equalsIgnoreCase("number")){
				LinearLayout finalLayout = layout;
				finalLayout.addView(buildButton(value, R.drawable.ic_phone, (View.OnClickListener) v -> {
					// Dialing is offered only with a ready SIM; otherwise the user gets a message.
					boolean simReady=isSimReady();
					if (simReady) {
						String p = value;
						startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", p, null)));
					} else {
						showMessage(getResources().getString(R.string.no_phone));
					}
				}, false));
			}
			if(type.equalsIgnoreCase("address")){
				TextView addressLink = buildButton(getResources().getString(R.string.message_maps)+'\n'+value, R.drawable.ic_address, (View.OnClickListener) v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps?q="+value))), false);
				addressLink.setLines(2);
				layout.addView(addressLink);
			}
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Returns early when there is no router or warnIfServiceRunning() is true. Otherwise it saves
	 * an automatic snapshot at most once per 30000 ms, then snaps the position to the route.
	 */
	private void updateSnappedPosition(LatLng position){
		if(router==null || warnIfServiceRunning()) return;
		if(ViewBounds.autoSnapshot && System.currentTimeMillis()>(lastSnapshotTime+30000)){
			lastSnapshotTime=System.currentTimeMillis();
			runOnUiThread(() -> takeSnapshot(false));
		}
		Waypoint ps = router.snapToRoute(position, 20000);

		// Only segments of type 5, 2 or 3 are refined by projecting the GPS position. All other
		// cases, including no match, fall through to show the snapped waypoint as is.
		if(ps==null || ps.getSegment()==null || (ps.getSegment().getType() != 5 && ps.getSegment().getType() != 2 && ps.getSegment().getType() != 3)){
		}else{
			// try fix the waypoint with our gps
			Waypoint projectedPC = new Waypoint(position);
			if(router.projectOnto(ps,projectedPC)){
				// The projected point takes the matched segment and is linked both ways with the
				// snapped waypoint before replacing it.
				projectedPC.setSegment(ps.getSegment());
				projectedPC.link(ps);
				ps.link(projectedPC);
				ps=projectedPC;
				showWaypoint(ps,position, false);
				return;
			}
		}

		showWaypoint(ps,position, ps==null);
	}
	/**
	 * Controls hide 5000 ms after the most recent call, because each call cancels the pending hide
	 * and starts over. The Runnable is built once since removeCallbacks matches by identity; a
	 * fresh lambda per call would leave old hides queued.
	 */
	private void scheduleAutoHide(){
		if(autoHideTask==null){
			autoHideTask=() -> runOnUiThread(() -> {
				if(autoHideHandler!=null){
					autoHideHandler.removeCallbacksAndMessages(autoHideTask);
				}
				autoHideHandler=null;
				showControls(false);
			});
		}
		if(autoHideHandler != null){
			autoHideHandler.removeCallbacks(autoHideTask);
		}
		// A no-argument Handler binds to the calling thread's Looper, so this must run on a thread
		// that has one.
		autoHideHandler = new Handler();
		autoHideHandler.postDelayed(autoHideTask,5000);
	}
	private String getSpeedUnit(){
		// The nautical setting takes priority over the imperial one.
		if(!General.useNauticalMiles){
			if(General.useImperialUnits){
				return "mph";
			}else{
				return "km/h";
			}
		}else{
			return "knt";
		}
	}

	private void lookupAddress(Waypoint waypoint, LatLng position, String label){
		// No address lookup is started while StartService is running.
		if(StartService.running) return;
		startRequest("addressLookup", position, waypoint, label);
	}

	private void startLocationUpdates() {
		if(fusedLocationClient!=null && locationRequest!=null && locationCallback!=null) {
			// Permission is requested only when both fine and coarse location are denied; either
			// grant is enough to start updates.
			if (PermissionCheck.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED && PermissionCheck.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				requestLocationPermission();
			}else{
				// Location callbacks are delivered on the main thread.
				fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
			}
		}
	}

	/**
	 * Shows the current time plus value hours in the default time zone; for example, 2 at 14:30
	 * shows 16:30.
	 */
	private void showTimeOffset(int value){
		SimpleDateFormat df = new SimpleDateFormat("dd.MM, HH:mm");
		long time = System.currentTimeMillis();
		time = time+(3600000L)*value;
		Date final_value = new Date(time);
		System.out.println(df.format(final_value));
		etaLabel.setText(df.format(final_value));
	}

	private void showValueLabel(MapMarker2 marker, int waypointSpeed) {
		addTileLayer(marker, R.drawable.ic_speed, String.valueOf(waypointSpeed),Color.WHITE,2.0f,false, false);
	}

	private void initBilling(){
		// Purchases are processed only when the result code is 0. Each one goes to handlePurchase
		// and then to checkSubscriptions; a JSON parse failure skips only the server check for
		// that purchase.
		PurchasesUpdatedListener pul = (billingResult, purchases) -> {
			AppLog.error("navshipbilling","billingResult: "+billingResult.c());
			if(purchases!=null){
				AppLog.error("navshipbilling","purchase updated "+purchases.size());
				if ((billingResult.c() == 0)){
					AppLog.error("navshipbilling", "purchase ok");
					for (Purchase purchase : purchases) {
						AppLog.error("navshipbilling", "purchase check: " + purchase.e());
						AppLog.error("navshipbilling", "+ : " + purchase.a());
						AppLog.error("navshipbilling", "+ : " + purchase.b());
						handlePurchase(purchase);
						try {
							AppLog.error("navshipbilling", "call to server");
							checkSubscriptions(new JSONObject(purchase.a()), mapMode, purchase.g());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				AppLog.error("navshipbilling","finish");
			}else{
				AppLog.error("navshipbilling","purchases empty");
			}
		};
		com.android.billingclient.api.e_2 enablePendingPurchases =
				com.android.billingclient.api.e_2.c()
						.b()
						.c()
						.a();
		billingClient = BillingClient.newBuilder(this).c(pul).b(enablePendingPurchases).a();
		AppLog.error("navshipbilling","Init");
		billingClient.f(new BillingSetupListener(this));
	}
	/**
	 * Any recording is stopped first. With a tracker and more than 30000 elapsed ms, the user
	 * chooses between saving and leaving; otherwise tracking restarts directly.
	 */
	private void confirmExit(){
		if (stopRecording()) {
			showMessage(getResources().getString(R.string.recording_stopped));
		}
		if (hasStaleFix()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.AlertDialogCustom));
			builder.setMessage(getResources().getString(R.string.exit_text)).setTitle(getResources().getString(R.string.exit_title));
			builder.setPositiveButton(getResources().getString(R.string.exit_save), (dialog1, which) -> saveOrPrompt(2));
			builder.setNegativeButton(getResources().getString(R.string.exit_okay), (dialog12, which) -> {
				startTracking(true);
			});
			DialogUtils.show(builder);
		} else {
			startTracking(true);
		}
	}

	private boolean hasStaleFix(){
		return tracker!=null && elapsedMillis>30000;
	}
	private void updateInfoPanelVisibility(float zoomLevel){
		if(infoPanel2 !=null){
		if(General.showWeatherLayer && !General.offline){
				// The weather panel shows only below zoom 8, with the layer enabled and not
				// offline.
				infoPanel2.setVisibility(zoomLevel < 8.0f ? View.VISIBLE : View.INVISIBLE);
			}else{
			infoPanel2.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Panel width is the screen width minus 120 dp and the left and right insets, capped at 850
	 * dp. The scroll area gets that minus the bottom panel's width and 65 dp. At density 1 on a
	 * 1080 px screen with no insets: 960 is capped to 850, and with a 300 px bottom panel the
	 * scroll area is 485.
	 */
	private void layoutMapPanels(){
		if(scrollContainer==null || bottomPanel==null) return;
		int width = getDisplayMetrics2().widthPixels - Math.round(DisplayUtils.dpToPx(120))-getSystemInset(0)-getSystemInset(2);
		if(width>Math.round(DisplayUtils.dpToPx(850))){
			width = Math.round(DisplayUtils.dpToPx(850));
		}
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)layoutD.getLayoutParams();
		lp.width = width;
		lp = (RelativeLayout.LayoutParams)scrollContainer.getLayoutParams();
		// bottomPanel.getWidth() is 0 until the panel has been laid out, which makes the scroll
		// area wider on an early call.
		mapType3 = width - bottomPanel.getWidth()-Math.round(DisplayUtils.dpToPx(65));
		lp.width=mapType3;
		scrollContainer.setLayoutParams(lp);
	}
	public static void launchFromContext(Context ctx, String destinationId) {
		showToast(ctx, destinationId, 0);
	}


	/**
	 * Both marker groups share the same click handlers. The map's own click listeners are set to
	 * iconLoader last, after the groups exist, so it can dispatch events to them.
	 */
	private void initLayers(){
		iconLoader = new MarkerGroups(mapView);
		MarkerGroups.Group dynamicMarkers = (MarkerGroups.Group) iconLoader.newGroup("dynamic");
		MarkerGroups.Group staticMarkers = (MarkerGroups.Group) iconLoader.newGroup("static");
		dynamicMarkers.setOnMarkerClickListener(this::showItemMenu);
		dynamicMarkers.setOnInfoWindowClickListener(marker -> MainActivity.this.onMarkerClicked(marker));
		staticMarkers.setOnMarkerClickListener(this::showItemMenu);
		staticMarkers.setOnInfoWindowClickListener(marker -> MainActivity.this.onMarkerClicked(marker));

		locationSource = new LocationOverlay(mapView);
		featureProvider = new FeatureOverlay(mapView);
		markerLayer = new MarkerOverlay(mapView);
		bridgeLayer = createLayerForType("bridge");
		mapOverlayE = createLayerForType("marina");
		mapController = createLayerForType("slipway");
		mapOverlayL = createLayerForType("milestone");
		mapOverlayI = createLayerForType("shoal");
		berthLayer = createLayerForType("berth");
		fuelStationLayer = createLayerForType("waterfuelstation");
		mapOverlayJ = createLayerForType("marrekrite");
		floodgateLayer = createLayerForType("floodgate");
		mapOverlayD = createLayerForType("weir");
		mapOverlayB = createLayerForType("nfb");
		labelCollection = createLayerForType("label");
		mapView.setOnMarkerClickListener(iconLoader);
		mapView.setOnInfoWindowClickListener(iconLoader);
	}

}
