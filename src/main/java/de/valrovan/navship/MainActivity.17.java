package de.valrovan.navship;

import app.map.AppLog;
import app.map.BackgroundExecutor;
import app.map.DisplayUtils;
import app.map.MapOverlayManager;
import app.map.MapUtils;
import app.map2.NavPoint;
import app.map2.RouteCalculator;
import app.map2.Track;
import callbacks.ActivityCallback;
import compat.PackageInfoHelper;
import geo.WearMessenger;
import insets.WindowInsetsSupport;
import locale.LocaleContextWrapper;
import mapapi.LocationListener2;
import mapapi.MapCameraUpdate;
import mapapi.MapController;
import mapmodel.BitmapIcons;
import mapmodel.MapElement;
import mapmodel.MapMarker2;
import mapmodel.MarkerIcon;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import de.valrovan.navship.services.RouteService;
import de.valrovan.navship.settings.General;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements ActivityCallback, LocationListener2
{
	Class activityClass;
	ArrayList pendingItems;
	public Uri shareUri;
	public MapController mapView;
	public LatLng lastPosition;
	private Intent trackingServiceIntent;
	public RouteCalculator router;
	RelativeLayout infoPanel;
	private ArrayList pendingMessages;
	public Track tracker;
	RelativeLayout footerLayout;
	RelativeLayout bottomInsetView;
	public LocationRequest locationRequest;
	FloatingActionButton fabMenu;
	MapMarker2 marker;
	ImageView logoView;
	FloatingActionButton fabClose;
	Timer blinkTimer;
	private View overlayView;
	public MapOverlayManager boatStore;
	FloatingActionButton centerButton;
	private TextView clockText;
	private long lastMessageTime;
	public ArrayList markerList;
	FloatingActionButton fabSecondary;
	private FloatingActionButton fabCenter;
	private StringBuilder debugBuffer;
	public NavPoint startPoint;
	public NavPoint endPoint;
	public MapMarker2 boatMarker;
	public LatLng currentPosition2;
	public LatLng selectedPosition;
	MapElement mapElement;
	private TextView labelText;
	public WearMessenger messageSink;
	public boolean destroyed = false;
	public float zoomLevel = 10;
	public String depthUnit = "";
	public String distanceUnit = "";
	public String fuelUnit = "";
	public String exportFilePath = "";
	public String boatReplace = "";
	public String host = "";
	public int auPlaceHolderRef = 0;
	private String currentAddress = "";
	public int statusCode = 0;

	public void showPosition(LatLng location, NavPoint nearest) {
		// Returns with nothing changed if router or location is null.
		if (router == null || location == null) {
			return;
		}
		// The old boat marker is removed first, so only one exists at a time.
		if (boatMarker != null) {
			boatMarker.remove();
		}
		if (nearest != null) {
			startPoint = nearest;
		} else {
			// Without a given waypoint, the nearest one within 20000 of the position is used. It
			// may be null.
			startPoint = router.findNearestWaypoint(location, 20000);
		}
		if (startPoint != null) {
			// Only unnamed start points are named, using rounded coordinates (doubleCheck true).
			if (!startPoint.hasName()) {
				reverseGeocode(location, false, startPoint, true);
			}
		}

		boatMarker = MapUtils.addMarker(MapUtils.createMarkerOptions(R.drawable.boatoblate, 0.5f, 1), true);
		boatMarker.setPosition3(location);
		// A high z-index draws the boat above markers with lower values.
		boatMarker.setZIndex(9001f);
		currentPosition2 = location;
		boatMarker.setVisible(true);
	}

	// Sends at most one timer message every 10 seconds
	public void sendTimerUpdate(String message) {
		// Throttles to one message per 10 s. lastMessageTime starts at 0, so the first call always
		// sends. A call inside the window is dropped, not queued.
		if (messageSink != null && lastMessageTime < System.currentTimeMillis() - 10000) {
			messageSink.sendMessage("TIM:" + message);
			lastMessageTime = System.currentTimeMillis();
		}
	}

	public void runWithCallback(MapController updateMap, MapCameraUpdate update, int duration) {
		updateMap.animate(update, duration, new MapController.Callback() {
			@Override
			public void onDone() {
			}

			@Override
			public void onCancel() {

			}
		});
	}

	public MarkerIcon createLabelIcon(int iconId, String label, int color, float scale, boolean direction, boolean setSize)
	{
		try
		{
			int size = Math.round(DisplayUtils.dpToPx(General.hugeSymbols ? 60 : 40));
			int flagHeight = Math.round(DisplayUtils.dpToPx(General.hugeSymbols ? 75 : 50));
			// setSize forces fixed 32/42 pixel sizes. It ignores density and the hugeSymbols
			// setting.
			if (setSize) {
				size = 32;
				flagHeight = 42;
			}
			Bitmap bmp = MapUtils.loadScaledBitmap(iconId, size);
			if (direction) {
				// With direction, a blank bitmap taller than the icon is combined with it. The
				// label is then drawn with its baseline on the bottom edge.
				Bitmap upperBmp = Bitmap.createBitmap(size, flagHeight, Bitmap.Config.ARGB_4444);
				bmp = overlayBitmaps(upperBmp, bmp);
			}

			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setStyle(Paint.Style.FILL);
			p.setColor(color);
			p.setTextSize(34);

			int width = 68;
			Rect txtBounds = new Rect();
			p.getTextBounds(label, 0, label.length(), txtBounds);

			// Scales the label to about a quarter of the bitmap width. Example: width 120, text
			// bounds 60 px: round(30 * 68 / 60) = 34, halved to 17, capped at 24, then times scale
			// 1.5 gives 26.
			int textSize = Math.round(Math.round(bmp.getWidth() * 0.25) * (float) width / txtBounds.width());
			float textSize2 = (float) textSize / 2;
			if (textSize2 > 24) {
				textSize2 = 24;
			}
			textSize = Math.round(textSize2 * scale);
			p.setTextSize(textSize);
			p.setTextAlign(Paint.Align.CENTER);

			Canvas canvas = new Canvas(bmp);
			if (direction) {
				canvas.drawText(label, (float) bmp.getWidth() / 2, bmp.getHeight(), p);
			} else {
				// Baseline sits at 1.25/3 of the height plus 3 per scale unit. Example: height
				// 120, scale 1 gives 50 + 3 = 53.
				canvas.drawText(label, (float) bmp.getWidth() / 2, ((float) bmp.getHeight() * 1.25f) / 3 + scale * 3, p);
			}

			MarkerIcon icon = BitmapIcons.fromBitmap((new BitmapDrawable(getResources(), bmp)).getBitmap());
			return icon;
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
		catch (OutOfMemoryError e1)
		{
			e1.printStackTrace();
		}
		// Returns null after any exception or OutOfMemoryError, so callers must handle a missing
		// icon.
		return null;
	}

	public long getPlayServicesVersion()
	{
		// Stays 0 when the Play services package can't be read or isn't installed.
		long version = 0;
		try
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo("com.google.android.gms", 0);
			version = PackageInfoHelper.getVersionCode(pInfo);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return version;
	}

	public DisplayMetrics getDisplayMetrics2()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	public void addUniqueName2(String name) {
		if (pendingMessages == null) {
			pendingMessages = new ArrayList();
		}
		name = MapUtils.cleanLabel(name);
		// Duplicates are checked after cleanLabel, so names that differ only in what it strips are
		// added once.
		if (!pendingMessages.contains(name)) {
			pendingMessages.add(name);
		}
	}

	public void applyInsetMargins() {
		if (!General.useRoutePlanner) {
			return;
		}
		MainActivity activity = this;

		runOnUiThread(() -> {
			int statusHeight = 0;
			int bottomHeight = 0;

			// From API 30, each edge takes the larger of the status and gesture insets plus the
			// system inset. Older versions use the visible rect instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				WindowInsets windowInsets = MainActivity.getInstance().getWindowManager().getCurrentWindowMetrics().getWindowInsets();
				Insets statusInsets = windowInsets.getInsets(WindowInsetsSupport.Types.status());

				Insets sysInsets = windowInsets.getInsets(WindowInsetsSupport.Types.system());

				Insets gestureInsets = windowInsets.getInsets(WindowInsetsSupport.Types.gestures());
				statusHeight = Math.max(statusInsets.top, gestureInsets.top);
				bottomHeight = Math.max(statusInsets.bottom, gestureInsets.bottom);
				statusHeight += sysInsets.top;
				bottomHeight += sysInsets.bottom;
			} else {
				Rect visibleRect = activity.getVisibleRect();
				statusHeight = visibleRect.top;
				bottomHeight = visibleRect.bottom;
			}

			if (activity.footerLayout != null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) activity.footerLayout.getLayoutParams();
				// The top view gets the top inset height and is hidden when that height is 0. The
				// bottom view below follows the same rule.
				params.height = statusHeight;
				activity.footerLayout.setLayoutParams(params);
				activity.footerLayout.setVisibility(statusHeight > 0 ? TextView.VISIBLE : TextView.INVISIBLE);
				activity.footerLayout.bringToFront();
			}
			if (activity.bottomInsetView != null) {
				// Add bottom insets
				ViewGroup.MarginLayoutParams bottomParams = (ViewGroup.MarginLayoutParams) activity.bottomInsetView.getLayoutParams();
				bottomParams.height = bottomHeight;
				activity.bottomInsetView.setLayoutParams(bottomParams);
				activity.bottomInsetView.setVisibility(bottomHeight > 0 ? TextView.VISIBLE : TextView.INVISIBLE);
				activity.bottomInsetView.bringToFront();
			}
		});
	}

	public InputStream openAsset(String name, String folder) {
		// An empty folder opens the name from the asset root without a leading slash.
		if (!folder.isEmpty()) {
			folder += "/";
		}
		InputStream is = null;

		// "none.gpx" (any case) opens nothing and yields null.
		if (!name.equalsIgnoreCase("none.gpx")) {
			try {
				is = getAssets().open(folder + name);
			} catch (IOException e) {
				e.printStackTrace();
				AppLog.error("navship", "ERROR " + e.getMessage());
			}
		}

		// Null means the asset was skipped or failed to open.
		if (is != null) {
			return is;
		}
		return null;
	}

	public void startRouteService(boolean newIdea) {
		try {
			// Point order is start, then markers in list order, then end. Without a start point,
			// the nearest waypoint within 20000 of lastPosition is used if one is found.
			ArrayList points = new ArrayList();

			if (startPoint != null) {
				points.add(startPoint);
			} else if (lastPosition != null) {
				NavPoint start = router.findNearestWaypoint(lastPosition, 20000);

				if (start != null) {
					points.add(start);
				}
			}
			if (markerList != null) {
				points.addAll(markerList);
			}
			if (endPoint != null) {
				points.add(endPoint);
			}
			// With fewer than two points there is no route, so the last search is reloaded
			// instead.
			if (points.size() < 2) {
				reloadLastSearch();
				return;
			}
			final ArrayList task = points;
			MainActivity activity = this;

			BackgroundExecutor be = new BackgroundExecutor();
			be.execute(() -> {
				if (router != null) {
					// Clears the previous route ends before the new route is handed to the
					// service.
					router.routeStart = null;
					router.routeEnd = null;
				}
				AppLog.debug("navshiptask", "Task runner called");

				// Static fields are set before startService so RouteService reads this route and
				// option when it starts.
				RouteService.setRoute(task);
				RouteService.routeOption = newIdea;
				RouteService.routing = true;
				startService(new Intent(activity, RouteService.class));
				activity.startUpdateTimer();
				return null;
			}, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showResourceMessage() {
		runOnUiThread(() -> showMessage(getResources().getString(R.string.misc_noplayservice)));
	}

	public void startTracking(boolean newIdea) {
		// Any running tracking service is stopped first. The existing Track is kept unless newIdea
		// is set or none exists.
		stopTrackingService();
		if (newIdea || tracker == null) {
			tracker = new Track(mapView);
		}
		// Start tracking service
		try {
			trackingServiceIntent = new Intent(this, activityClass);
			startForegroundService(trackingServiceIntent);
		} catch (Exception e) {
			e.printStackTrace();
			showMessage(getResources().getString(R.string.notsupported));
		}
		// Tracking work state
		setWorkState(3);
	}

	public void reverseGeocode(LatLng location, boolean address, NavPoint station, boolean doubleCheck) {
		AppLog.error("navshipwp", "> geocode call");

		AsyncTask.execute(() ->
		{
			try {
				// Checked on the background thread before the network call, so nothing is fetched
				// for an activity that is gone.
				if (!isActivityAlive()) {
					return;
				}
				String urlString = "&lat=" + location.latitude + "&lng=" + location.longitude;

				if (doubleCheck) {
					// Rounds to three decimals, e.g. 52.52049 gives Math.round(52520.49) = 52520,
					// so 52.52. Nearby fixes then map to the same request, on a grid of about 111
					// m in latitude.
					double p = Math.round(location.latitude * 1000) / 1000.0;
					double o = Math.round(location.longitude * 1000) / 1000.0;
					urlString = "&lat=" + p + "&lng=" + o;
				}
				urlString = "https://geo.service.example/geocoding/getLocation.php?hl=" + LocaleContextWrapper.getLanguage(MainActivity.getInstance()) + urlString + "&platform=android";
				String lastUrl = urlString;

				AppLog.error("navshipwp", "> call: " + lastUrl);
				StringBuilder answer;
				try {
					URL url = new URL(lastUrl);
					// Lines are joined without separators, which suits a single JSON body.
					BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
					String inputLine;
					answer = new StringBuilder();
					while ((inputLine = in.readLine()) != null) {
						answer.append(inputLine);
					}
					in.close();

					AppLog.debug("navshipwp", "> returns: " + answer);
				} catch (MalformedURLException e) {
					AppLog.error("navshipwp", "MALFORMED C: " + e.getMessage());
					return;
				} catch (IOException e) {
					AppLog.error("navshipwp", "IOEXCEPTION C: " + e.getMessage());
					return;
				} catch (Exception e) {
					AppLog.error("navshipwp", "EXCEPTION C: " + e.getMessage());
					return;
				}

				try {
					JSONObject jsonObject = new JSONObject(answer.toString());

					try {
						// Keeps only the text before the first comma of "city". If "city" is
						// missing, getString throws and control moves to the "error" fallback
						// below.
						String address2 = jsonObject.getString("city").split(",")[0];

						// Neither an address update nor a station was asked for, so nothing is
						// posted to the UI thread.
						if (!address && station == null) {
							return;
						}
						runOnUiThread(() -> {
							if (address) {
								General.lastLocationName = address2;
								General.saveSettings();

								setSearchQuery(address2, false);
							} else {
								if (station != null) {
									station.setName(address2, getInstance());
									// An unnamed neighbour within 1250 (in distanceToNode units)
									// of the station takes the same name. Named neighbours are
									// left unchanged.
									if (station.getPredecessor() != null && !station.getPredecessor().hasName() && station.getPredecessor().distanceToNode(station) < 1250) {
										station.getPredecessor().setName(address2, getInstance());
									}
									if (station.getSuccessor() != null && !station.getSuccessor().hasName() && station.getSuccessor().distanceToNode(station) < 1250) {
										station.getSuccessor().setName(address2, getInstance());
									}
									AppLog.debug("navshipwp", "> " + station.position + " to " + address2);
								}
							}
						});
					} catch (Exception e) {
						// Runs when the reply has no "city". Only the exact error "location not
						// found" (any case) puts the map name in as the last location. Any other
						// error is just logged.
						try {
							String error = jsonObject.getString("error");

							if (error.equalsIgnoreCase("location not found")) {
								String mapname = getResources().getString(R.string.mapname);
								General.lastLocationName = mapname;
								General.saveSettings();

								setSearchQuery(mapname, false);
							}
						} catch (Exception e2) {
							AppLog.error("navshipwp", "Error A inner: " + e2.getMessage());
						}
					}
				} catch (Exception e) {
					AppLog.error("navshipwp", "Error B: " + e.getMessage());
				}
			} catch (Exception e) {
				AppLog.error("navshipwp", "Error D: " + e.getMessage());
			}
		});
	}

	public void applyViewLayouts() {
		onPermissionResult(R.id.infoText,
				new int[]{1, 0, 1, 1},
				new int[]{15, 0, 15, -10}, 1
		);
		onPermissionResult(R.id.trackButton,
				new int[]{1, 0, 1, 0},
				new int[]{100, 2, 100, 0}, 1
		);
		onPermissionResult(R.id.boatButton,
				new int[]{1, 1, 1, 1},
				new int[]{5, 5, 5, 0}, 1
		);
		onPermissionResult(R.id.centerButton,
				new int[]{1, 1, 1, 0},
				new int[]{15, 0, 15, 0}, 0
		);
		reloadBannerAd();
		// Bottom panel margins depend on whether a banner is shown.
		if (hasBottomBanner()) {
			onPermissionResult(R.id.bottomPanel,
					new int[]{1, 0, 1, 1},
					new int[]{10, 10, 10, 10}, 1
			);
		} else {
			onPermissionResult(R.id.bottomPanel,
					new int[]{1, 0, 1, 0},
					new int[]{70, 10, 70, 10}, 1
			);
		}
		applyInsetMargins();
	}

	public ArrayList getRouteList() {
		return pendingItems;
	}

	public void setupSettingsButtons() {
		if (overlayView != null) {
			ImageView osmBg = overlayView.findViewById(R.id.osmBg);
			ImageView osmNight = overlayView.findViewById(R.id.osmNight);
			ImageView osmMain = overlayView.findViewById(R.id.osmMain);
			ImageView osmSea = overlayView.findViewById(R.id.osmSea);
			ImageView ions = overlayView.findViewById(R.id.ions);
			ImageView nautical = overlayView.findViewById(R.id.nautical);

			Button layerSet1 = overlayView.findViewById(R.id.layerSet1);
			Button layerSet2 = overlayView.findViewById(R.id.layerSet2);
			Button layerSet3 = overlayView.findViewById(R.id.layerSet3);
			Button layerSet4 = overlayView.findViewById(R.id.layerSet4);
			Button layerSet5 = overlayView.findViewById(R.id.layerSet5);
			Button layerSet6 = overlayView.findViewById(R.id.layerSet6);
			Button layerSet7 = overlayView.findViewById(R.id.layerSet7);
			Button layerSet8 = overlayView.findViewById(R.id.layerSet8);
			Button layerSet9 = overlayView.findViewById(R.id.layerSet9);
			Button layerSet10 = overlayView.findViewById(R.id.layerSet10);
			Button layerSet11 = overlayView.findViewById(R.id.layerSet11);
			Button layerSet13 = overlayView.findViewById(R.id.layerSet13);
			Button layerSet14 = overlayView.findViewById(R.id.layerSet14);
			Button layerSet15 = overlayView.findViewById(R.id.layerSet15);
			Button layerSet16 = overlayView.findViewById(R.id.layerSet16);

			if (!isPremiumActive()) {
				layerSet13.setText(getResources().getString(R.string.builder_optimum) + " \uD83D\uDD12");
				layerSet14.setText(getResources().getString(R.string.map_pegel_layer) + " \uD83D\uDD12");
				layerSet15.setText(getResources().getString(R.string.map_bsh_title) + " \uD83D\uDD12");
			} else {
				layerSet13.setText(getResources().getString(R.string.builder_optimum));
				layerSet14.setText(getResources().getString(R.string.map_pegel_layer));
				layerSet15.setText(getResources().getString(R.string.map_bsh_title));
			}
			String mapKeys[] = getResources().getStringArray(R.array.map_preferences);

			// The map-type listeners are set only when the array has at least six keys, indices
			// 0–5.
			if (mapKeys.length > 5) {
				osmBg.setOnClickListener(v -> {
					General.mapType = mapKeys[0];
					General.saveAndRefresh();
					if (isActivityAlive()) {
						getInstance().reloadMapLayers(true);
					}
				});
				osmNight.setOnClickListener(v -> {
					General.mapType = mapKeys[1];
					General.saveAndRefresh();
					if (isActivityAlive()) {
						getInstance().reloadMapLayers(true);
					}
				});
				osmMain.setOnClickListener(v -> {
					General.mapType = mapKeys[2];
					General.saveAndRefresh();
					if (isActivityAlive()) {
						getInstance().reloadMapLayers(true);
					}
				});
				osmSea.setOnClickListener(v -> {
					General.mapType = mapKeys[3];
					General.saveAndRefresh();
					if (isActivityAlive()) {
						getInstance().reloadMapLayers(true);
					}
				});
				ions.setOnClickListener(v -> {
					General.mapType = mapKeys[4];
					General.saveAndRefresh();
					if (isActivityAlive()) {
						getInstance().reloadMapLayers(true);
					}
				});
				nautical.setOnClickListener(v -> {
					General.mapType = mapKeys[5];
					General.saveAndRefresh();
					if (isActivityAlive()) {
						getInstance().reloadMapLayers(true);
					}
				});
			}
			layerSet1.setOnClickListener(v -> {
				// The assignment inside the call flips the flag and passes the new value in one
				// step.
				setShowFloodgates(General.showFloodgates = !General.showFloodgates);
				General.saveAndRefresh();
			});
			layerSet2.setOnClickListener(v -> {
				General.showShipMarks = !General.showShipMarks;
				updateAttribution();
				General.saveAndRefresh();
			});
			layerSet3.setOnClickListener(v -> {
				setShowNfbs(General.showNfbs = !General.showNfbs);
				General.saveAndRefresh();
			});
			layerSet4.setOnClickListener(v -> {
				setShowHeights(General.showHeights = !General.showHeights);
				General.saveAndRefresh();
			});
			layerSet5.setOnClickListener(v -> {
				General.showNameLayers = !General.showNameLayers;
				if (router != null && mapView != null) {
					router.refreshMap(mapView);
				}
				General.saveAndRefresh();
			});
			layerSet6.setOnClickListener(v -> {
				setShowWeather(General.showWeatherLayer = !General.showWeatherLayer);
				General.saveAndRefresh();
			});
			layerSet7.setOnClickListener(v -> {
				setShowMarinas(General.showMarinas = !General.showMarinas);
				General.saveAndRefresh();
			});
			layerSet8.setOnClickListener(v -> {
				setShowSlipways(General.showSlipways = !General.showSlipways);
				General.saveAndRefresh();
			});
			layerSet9.setOnClickListener(v -> {
				setShowBerths(General.showBerths = !General.showBerths);
				General.saveAndRefresh();
			});
			layerSet10.setOnClickListener(v -> {
				setShowMilestones(General.showMilestones = !General.showMilestones);
				General.saveAndRefresh();
			});
			layerSet11.setOnClickListener(v -> {
				General.marrekriteEnabled = !General.marrekriteEnabled;
				applyMarrekrite();
				General.saveAndRefresh();
			});
			layerSet13.setOnClickListener(v -> {
				if (isPremiumActive()) {
					boolean spritEnabled = General.sprit;
					General.sprit = !spritEnabled;
					// Sprit is enabled only if the new value is on, the activity is alive and
					// premium is active. General.sprit is toggled either way.
					setSpritEnabled(!spritEnabled && isActivityAlive() && getInstance().isPremiumActive());
					General.updateSprit();
					General.saveAndRefresh();
				} else {
					// Without premium, the tap is only logged and the flag stays unchanged.
					logEvent("layerSet13.setOnClickListener");
				}
			});
			layerSet14.setOnClickListener(v -> {
				if (isPremiumActive()) {
					General.showPegel = !General.showPegel;
					// Turning Pegel off clears the stations already shown.
					if (isActivityAlive() && !General.showPegel) {
						getInstance().clearStations();
					}
					General.saveAndRefresh();
				} else {
					logEvent("layerSet14.setOnClickListener");
				}
			});
			layerSet15.setOnClickListener(v -> {
				if (isPremiumActive()) {
					General.showBsh = !General.showBsh;
					General.saveAndRefresh();
					if (isActivityAlive()) {
						getInstance().updateAttribution();
					}
				} else {
					logEvent("layerSet15.setOnClickListener");
				}
			});
			layerSet16.setOnClickListener(v -> {
				setShowLabels(General.showLabels = !General.showLabels);
				General.saveAndRefresh();
			});

			if (isPremiumActive()) {
				layerSet13.setText(getResources().getString(R.string.builder_optimum));
			} else {
				layerSet13.setText(getResources().getString(R.string.builder_optimum) + " \uD83D\uDD12");
			}

			AppLog.debug("navshiptag", "TYPE: " + General.mapType);
			// The active map type is fully opaque. The other map types are dimmed to 0.3.
			osmBg.setAlpha(General.mapType.equalsIgnoreCase(mapKeys[0]) ? 1f : 0.3f);
			osmNight.setAlpha(General.mapType.equalsIgnoreCase(mapKeys[1]) ? 1f : 0.3f);
			osmMain.setAlpha(General.mapType.equalsIgnoreCase(mapKeys[2]) ? 1f : 0.3f);
			osmSea.setAlpha(General.mapType.equalsIgnoreCase(mapKeys[3]) ? 1f : 0.3f);
			ions.setAlpha(General.mapType.equalsIgnoreCase(mapKeys[4]) ? 1f : 0.3f);
			nautical.setAlpha(General.mapType.equalsIgnoreCase(mapKeys[5]) ? 1f : 0.3f);

			layerSet1.setAlpha(General.showFloodgates ? 1f : 0.3f);
			layerSet2.setAlpha(General.showShipMarks ? 1f : 0.3f);
			layerSet3.setAlpha(General.showNfbs ? 1f : 0.3f);
			layerSet4.setAlpha(General.showHeights ? 1f : 0.3f);
			layerSet5.setAlpha(General.showNameLayers ? 1f : 0.3f);
			layerSet6.setAlpha(General.showWeatherLayer ? 1f : 0.3f);
			layerSet7.setAlpha(General.showMarinas ? 1f : 0.3f);
			layerSet8.setAlpha(General.showSlipways ? 1f : 0.3f);
			layerSet9.setAlpha(General.showBerths ? 1f : 0.3f);
			layerSet10.setAlpha(General.showMilestones ? 1f : 0.3f);
			layerSet11.setAlpha(General.marrekriteEnabled ? 1f : 0.3f);
			// Premium layers show dimmed without premium even if their flag is set.
			layerSet13.setAlpha(General.sprit && isPremiumActive() ? 1f : 0.3f);
			layerSet14.setAlpha(General.showPegel && isPremiumActive() ? 1f : 0.3f);
			layerSet15.setAlpha(General.showBsh && isPremiumActive() ? 1f : 0.3f);
			layerSet16.setAlpha(General.showLabels ? 1f : 0.3f);
		}
	}

}
