package de.valrovan.navship;

import cluster.ClusterConfig;
import mapmodel.MapLayer;
import mapmodel.MapMarker2;

import util.AppLog;
import app.map.DisplayUtils;
import app.map.GeoUtils;
import app.map.MapOverlayManager;
import util.MapUtils;
import app.map.MarkerIcons;
import app.map.PointRecord;
import app.map.SimpleMarker;
import app.map.TileOverlays;

import app.map2.Country;
import app.map2.NavPoint;
import app.map2.RouteCalculator;
import app.map2.Track;
import app.map2.TrackSegment;
import route.Waterway;

import geo.VoiceAnnouncer;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import callbacks.ActivityCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import consent.ConsentForms;
import consent.ConsentState;
import de.valrovan.navship.settings.General;
import java.util.ArrayList;
import java.util.Timer;
import maps.LocationListener2;
import maps.MapController;
import services.MapRegistry;

public class MainActivity extends AppCompatActivity implements ActivityCallback, LocationListener2 {
  FloatingActionButton centerButton;
  RelativeLayout overlayLayout;
  RelativeLayout bannerContainer;

  private LinearLayout headerLayout;
  private LinearLayout bottomPanel;

  private RelativeLayout detailPanel;

  ImageView bannerImage;

  private TextView row1Text;
  private TextView depthText;
  private TextView clockText;
  private TextView clockLabel;
  private TextView row4Text;
  private TextView row5Text;
  private TextView row6Text;

  MapLayer mapOverlay;
  MapLayer navWidgetC;
  MapLayer bshLayer;
  MapLayer bshAltLayer;
  public MapController mapView;
  public ClusterConfig labelCollection;
  public MapMarker2 currentLocation;
  public MapMarker2 targetMarker;
  public MapMarker2 boatMarker;
  public ArrayList pathPoints;
  public RouteCalculator router;

  public VoiceAnnouncer adController;
  public ArrayList markerList;
  public String lastQuery = "";
  public String lastQuery2;
  public ArrayList pendingRouteOutlets;

  public String dataDirectory = "";

  boolean firstLaunch = true;

  private long lastTapTime = 0;
  private long lastRouteUpdate = 0;

  Timer bannerTimer;
  Timer geocoderTimer;

  FloatingActionButton fabSecondary;
  private TextView statusText;

  public MapOverlayManager boatStore;

  public boolean isAlarmOn = false;
  public boolean cameraFollowing = true;

  public LatLng currentPosition;
  public LatLng headingReferencePosition;

  public long lastCalcTime = 0;

  public float bearingOffset = 0;
  boolean autoCenter = true;

  public MapRegistry fusedLocationClient;

  public LocationRequest locationRequest;

  int outletCounter = 0;

  private long lastUpdateMillis;

  private ConsentState consentInfo;

  private boolean geocoderQueried = false;

  private LatLng lastGeocodedPosition;
  private LatLng lastSentPosition;

  private LatLng lastDestinationLatLng = null;

  private float accuracy = 0.0F;

  public boolean destroyed = false;

  /**
   * Rebuilds pathPoints from scratch on every call, grouping routes by display name. Any exception
   * is logged and swallowed, which can leave pathPoints only partly filled.
   */
  public void addWaterwayLabels() {
    try {
      pathPoints = new ArrayList();
      if (router != null) {
        ArrayList routes = router.getRoutes();

        for (int i = 0, size = routes.size(); i < size; i++) {
          Waterway route = (Waterway) routes.get(i);

          if (route != null) {
            // (1) Gewichtung für die Karten hinzufügen
            if (route.getDataSource() != null && route.getDataSource().getCountries() != null) {
              ArrayList countries = route.getDataSource().getCountries();

              for (int j = 0, csize = countries.size(); j < csize; j++) {
                Country country = (Country) countries.get(j);
                if (country != null) {
                  // Every country of the route's data source gets the full route length added, so
                  // a route spanning two countries weighs on both.
                  double weight = route.computeLength(false, false);

                  country.addWeight(weight);
                }
              }
            }

            // (2) Nach dem Gruppennamen suchen
            TrackSegment item = findItemByName(route.getDisplayName());
            if (item != null) {
              item.addItem(route);
            } else {
              // A new group takes its label from the route type and its distance from this first
              // route only. Later routes with the same name join through addItem.
              item = new TrackSegment(route);
              item.setLabel(String.valueOf(route.getType()));

              double distance = route.computeLength(false, false);
              item.setTotalDistance(distance);
              pathPoints.add(item);
            }

            // On first launch, routes are only grouped and no map labels are placed.
            if (firstLaunch) {
              continue;
            }

            // (3) skip if no points for this route
            ArrayList points = route.getPoints();
            if (points == null) {
              continue;
            }

            boolean hasVisibleLabel = false;
            double totalDistance = 0;
            NavPoint previous = null;

            for (Object entry : points) {
              NavPoint point = (NavPoint) entry;
              // Routes with fewer than two points get a label at every point. Otherwise a label
              // lands on the point after the one that set hasVisibleLabel.
              if (hasVisibleLabel || route.getPoints().size() < 2) {
                AppLog.debug("LABELNAV", route.getDisplayName());

                NavPoint current = point;

                // Markers are added on the UI thread. current is captured so each posted task
                // keeps its own point.
                runOnUiThread(() -> {
                  SimpleMarker marker = new SimpleMarker(route.getDisplayName(), current.position);

                  labelCollection.addMarker(marker);
                });

                hasVisibleLabel = false;
              }

              if (previous == null) {
                hasVisibleLabel = true;
              }

              if (previous != null) {
                totalDistance += point.distanceToNode(previous);
              }

              // Every 50 km we show a label
              if (totalDistance > 50 * 1000) {
                totalDistance = 0;
                previous = null;
                hasVisibleLabel = false;
              } else {
                previous = point;
              }
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      AppLog.error("navshiptag", "Waterways add label error: " + e.getMessage());
    }
  }

  /**
   * Returns nothing when there is no router or the zoom is at most baseZoom - 3.
   */
  public ArrayList getRoutesInBounds(LatLngBounds region, float zoomLevel) {
    if (router == null || !(zoomLevel > MapOverlayManager.baseZoom - 3)) {
      return new ArrayList();
    }

    LatLng fixedPoint = region.getCenter();

    // find best path points within screen dimensions
    double optimizedDistance = GeoUtils.distanceMeters(region.northeast, region.southwest) / 2.0D;
    if (optimizedDistance < 400) {
      optimizedDistance = 400;
    }

    return router.findWaypointsWithin(fixedPoint, null, optimizedDistance, -1, false);
  }

  public void loadBannerAd() {
    runOnUiThread(
        () -> {
          AppLog.debug("navshippremium", "loadBannerAd");

          if (!isPremiumActive() && bannerContainer != null) {
            AppLog.debug("navshippremium", "> valid to load");

            applyViewLayouts();

            bannerContainer.setOnClickListener((v) -> logAdClick("loadBannerAd by relative layout"));

            // Cancelling the old timer keeps only one banner load pending, 30 s after the latest
            // call.
            if (bannerTimer != null) bannerTimer.cancel();

            bannerTimer = new Timer();

            BannerAdLoadTask newTask = new BannerAdLoadTask(this);

            bannerTimer.schedule(newTask, 30000); // 30 sec
          }

          // The stage is raised to 4 whether or not premium is active.
          if (General.stage < 4) {
            setStage("4");
          }
        });
  }

  public void showCoordinateDialog(LatLng pos, String text) {
    AlertDialog.Builder b = new AlertDialog.Builder(new ContextThemeWrapper(this, 2132017163));
    String coords = formatLatitudeText(pos.latitude, true) + " " + formatLongitudeText(pos.longitude, true);
    b.setMessage(coords);
    b.setTitle(text);

    // BUTTONS
    b.setNegativeButton(
        getResources().getString(2131951856),
        (dialog, which) -> {
          ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
          ClipData clipData = ClipData.newPlainText(text, coords);
          manager.setPrimaryClip(clipData);
        });

    b.setPositiveButton(
        getResources().getString(2131952328),
        (dialog, which) -> {
        });

    MapUtils.showDialog(b);
  }

  /**
   * Links each pending outlet node to nearby route points until its countdown of missing
   * connections reaches zero. Runs once per filled list: the list is cleared at the end, but an
   * early return leaves it in place.
   */
  public void connectRouteOutlets() {
    int connections = 0, found = 0, checked = 0, engineTrails = 10;

    if (pendingRouteOutlets != null && router != null) {
      int currentCount = 0;
      int previousCount = pendingRouteOutlets.size();

      AppLog.debug(
          "navshipstarting", "Connecting " + previousCount + " route outlets");

      panelLoop:
      for (int i = 0; i < previousCount; i++) {
        currentCount = 0;
        if (pendingRouteOutlets != null) currentCount = pendingRouteOutlets.size();

        // If the outlet list changed size since the last pass, the pass starts over from index 0.
        // After ten restarts the eleventh change aborts the whole method.
        if (previousCount == currentCount && currentCount != 0) {
          NavPoint node = (NavPoint) pendingRouteOutlets.get(i);

          // Outlet already inserted
          if (node.getCountdown() <= 0) {
            continue panelLoop;
          }

          // search radius, limited to 1..6250
          double optimizedDistance = 2500D;
          if (node.getSuccessor() != null)
            optimizedDistance = node.bearingTo(node.getSuccessor());
          else if (node.getPredecessor() != null)
            optimizedDistance = node.bearingTo(node.getPredecessor());

          if (optimizedDistance > 6250D) optimizedDistance = 6250D;
          else if (optimizedDistance < 1D) optimizedDistance = 1D;

          if (router == null) {
            AppLog.error("navshipstarting", "abort, route system was not found");
            return;
          }

          // The countdown is passed as the maximum number of matches, so a full result has exactly
          // countdown entries.
          ArrayList paths =
              router.findWaypointsWithin(
                  node.getPosition(), node, optimizedDistance, node.getCountdown(), true);

          checked++;
          if (node.getCountdown() == paths.size()) {
            found++;
          } else {
            AppLog.debug(
                "navshipoutlet",
                "Not all connections found: "
                    + node.getPosition().toString()
                    + ", "
                    + node.getRoute().getDisplayName()
                    + " -> "
                    + paths.size()
                    + "/"
                    + node.getCountdown());

            for (Object a : paths) {
              AppLog.debug("navshipoutlet", ">>> " + ((NavPoint) a).getPosition().toString());
            }
          }

          for (Object a : paths) {
            NavPoint pathTarget = (NavPoint) a;

            if (pathTarget == null) continue;

            // Both directions are checked so an existing link is never added twice. The countdown
            // only drops for links that are new.
            if (!node.isConnectedTo(pathTarget) && !pathTarget.isConnectedTo(node)) {
              node.decrementCountdown();
              node.addConnected(pathTarget);
              pathTarget.addConnected(node);
              connections++;
            }
          }
        } else {
          engineTrails--;

          if (engineTrails < 0) {
            AppLog.error("navshipstarting", "trials exceeded. Problem with modification.");
            return;
          }

          previousCount = currentCount;

          // The loop's i++ turns this into 0, so the scan restarts at the first outlet.
          i = -1;
        }
      }

      pendingRouteOutlets = null;
    }

    AppLog.debug("navshipstarting", "-> Found " + connections + " route outlet connections");
    // One decimal place: found 7 of 9 gives round(777.8) = 778, then 77.8%. With nothing checked,
    // 0.0/0 is NaN, Math.round(NaN) is 0, and the log reads 0.0%.
    AppLog.debug(
        "navshipstarting",
        "-> Total: "
            + found
            + " / "
            + checked
            + " => "
            + (Math.round((1000.0 * found) / checked) / 10.0)
            + "%");
  }

  public void refreshAll() {
    MainActivity main = this;

    // Deferred by 10 ms before refreshing and closing open drawers, sheets and dialogs.
    runDelayed(
        10,
        () -> {
          this.refreshAll2();

          this.closeNavigationDrawer();
          this.dismissInfoSheet();
          this.dismissDialog();
          main.updateRouteBar(true);
          main.reloadLastPage();
          main.layoutControls();
          main.layoutMapPanels();
          main.refreshMarkers();
          main.createBottomSheets();
        },
        true);
  }

  public void updateAttribution() {
    String attribution = getResources().getString(2131952076);
    if (de.valrovan.navship.settings.General.noaaEnabled)
      attribution += ", noaa.gov";
    if (de.valrovan.navship.settings.General.bshEnabled)
      attribution += ", bsh.de";

    statusText.setText(attribution);

    // Old overlays are removed first so that toggling a setting does not stack duplicate tile
    // layers. Offline mode skips every online overlay.
    if (mapOverlay != null) {
      mapOverlay.remove();
    }
    if (navWidgetC != null) {
      navWidgetC.remove();
    }
    if (bshAltLayer != null) {
      bshAltLayer.remove();
    }
    if (bshLayer != null) {
      bshLayer.remove();
    }

    if (mapView != null) {
      if (!de.valrovan.navship.settings.General.offlineMode && de.valrovan.navship.settings.General.bshEnabled) {
        bshLayer = mapView.addOverlay(TileOverlays.createBshOverlay(true));
        bshAltLayer = mapView.addOverlay(TileOverlays.createBshOverlay(false));
      }

      if (!de.valrovan.navship.settings.General.offlineMode
          && !de.valrovan.navship.settings.General.seaMarksBlocked
          && de.valrovan.navship.settings.General.seaMarksEnabled) {
        mapOverlay = mapView.addOverlay(TileOverlays.createOpenSeaMapOverlay());
      }

      if (!de.valrovan.navship.settings.General.offlineMode && de.valrovan.navship.settings.General.noaaEnabled) {
        // NOAA
        navWidgetC = mapView.addOverlay(TileOverlays.createNoaaOverlay());
      }
    }
  }

  public long getTotalMemory() {
    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    activityManager.getMemoryInfo(mi);

    // totalMem is in bytes, and dividing by 1000 gives decimal kilobytes: 4,000,000,000 becomes
    // 4,000,000.
    return mi.totalMem / 1000;
  }

  public void showLocationInfo() {
    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, 2132017163));

    StringBuilder text = new StringBuilder();

    if (currentLocation != null) {
      LatLng loc = currentLocation.getPosition();

      text.append(getResources().getString(2131951883));
      text.append(": ");
      text.append(formatLatitudeText(loc.latitude, true));
      text.append(" ");
      text.append(formatLongitudeText(loc.longitude, true));
      text.append("\n");

      text.append(getResources().getString(2131951881));
      text.append(": ");
      text.append(GeoUtils.formatLatLng(loc));
    }

    if (de.valrovan.navship.settings.General.savedLocation != null
        && !de.valrovan.navship.settings.General.savedLocation.isEmpty()) {
      // Sections are separated by a blank line only when text already precedes them. With no
      // sections at all, a fallback message is shown.
      if (text.length() > 0) {
        text.append("\n\n");
      }

      text.append(getResources().getString(2131952280));
      text.append(":\n");
      text.append(de.valrovan.navship.settings.General.savedLocation.trim());
    }

    if (lastQuery2 != null && !lastQuery2.isEmpty()) {
      if (text.length() > 0) {
        text.append("\n\n");
      }

      text.append(getResources().getString(2131952281));
      text.append(":\n");
      text.append(lastQuery2.trim());
    }

    if (text.length() > 0) {
      builder.setMessage(text.toString());
    } else {
      builder.setMessage(getResources().getString(2131952310));
    }

    builder.setTitle(getResources().getString(2131952265));
    builder.setPositiveButton(
        getResources().getString(2131952328),
        (dialog, which) -> {
        });

    builder.setNegativeButton(
        getResources().getString(2131951856),
        (dialog, which) -> {
          ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
          ClipData clipData =
              ClipData.newPlainText(getResources().getString(2131952265), text);

          manager.setPrimaryClip(clipData);
        });

    MapUtils.showDialog(builder);
  }

  public void updateSpeedDisplay() {
    // Both panel variants are detached first, because a view that already has a parent cannot be
    // added again.
    if (headerLayout.getParent() != null) {
      bottomPanel.removeView(headerLayout);
    }
    if (detailPanel.getParent() != null) {
      bottomPanel.removeView(detailPanel);
    }
    bottomPanel.addView(General.detailedPanel ? detailPanel : headerLayout);

    // Scale labels are multiples of one bucket: a bucket of 5 shows 15, 10, 20, 5, 25 and 30.
    // Knots win over mph if both are set.
    int baseDepth = computeSpeedBucket();
    row1Text.setText(String.valueOf(baseDepth * 3));
    clockText.setText(padShortText(String.valueOf(baseDepth * 2)));
    clockLabel.setText(padShortText(String.valueOf(baseDepth * 4)));
    row4Text.setText(padShortText(String.valueOf(baseDepth)));
    row5Text.setText(padShortText(String.valueOf(baseDepth * 5)));
    row6Text.setText(padShortText(String.valueOf(baseDepth * 6)));

    if (General.useKnots) {
      depthText.setText("knt");
    } else if (General.useMph) {
      depthText.setText("mph");
    } else {
      depthText.setText("km/h");
    }
  }

  public void updateLocation(LatLng location, int depth) {
    // a stored destination overrides the reported location
    if (lastDestinationLatLng != null) {
      currentPosition = lastDestinationLatLng;

      location = lastDestinationLatLng;
    }

    // Drops null fixes and any fix with latitude or longitude exactly 0, including real points on
    // the equator or prime meridian. Also drops calls within 100 ms of the last accepted one.
    if (location == null
        || location.latitude == 0
        || location.longitude == 0
        || System.currentTimeMillis() - lastCalcTime <= 100) {
      return;
    }

    lastCalcTime = System.currentTimeMillis();

    LatLng val = new LatLng(location.latitude, location.longitude);

    boolean hasNetwork = isNetworkConnected();

    // first entry of location (set position to new val)
    if (currentPosition == null) {
      // boat
      scheduleReposition(val);

      // map
      scheduleRepositionAlt(val);
    }

    // update boat bearing from the GPS movement
    if (General.gpsDirection && headingReferencePosition != null) {
      double distanceInDeltaMeter = GeoUtils.distanceMeters(headingReferencePosition, val);

      AppLog.error("navshipheading", "Distance: " + distanceInDeltaMeter);

      // The heading changes only after more than 10 m of movement. The reference stays put unless
      // updateHeading accepts the value, so small steps add up until they pass 10 m.
      if (distanceInDeltaMeter > 10) {
        double headingChange =
            GeoUtils.getBearing(this.headingReferencePosition, val);

        AppLog.error("navshipheading", "--> Update: " + headingChange);

        if (updateHeading((float) headingChange)) {
          // valid re-adjust for heading needed
          headingReferencePosition = val;
        }
      }
    }

    currentPosition = val;

    if (headingReferencePosition == null) {
      headingReferencePosition = val;
    }

    if (router != null) {
      updateRouteBar(true);

      NavPoint node = router.findNearestWaypoint(this.currentPosition, 20000.0d);
      if (node != null) {
        updateInfoText(node.getRoute().getDisplayName() + formatDistanceKm(node, currentPosition));
      } else {
        updateInfoText(getResources().getString(2131952334));
      }

    } else {
      // not enabled / found (anywhere)
      updateInfoText(getResources().getString(2131952334));
    }

    updateDistanceInfo();

    // GEOCODE
    if (lastGeocodedPosition == null
        || GeoUtils.distanceMeters(lastGeocodedPosition, currentPosition) > 500) {
      lastGeocodedPosition = currentPosition;
      AppLog.error("navshipwp", "! lastgeocoder");

      lookupAddress(currentPosition);

      // The search query is set only once per activity, on the first lookup.
      if (!geocoderQueried) {
        if (geocoderTimer != null) {
          geocoderTimer.cancel();
        }

        geocoderQueried = true;

        if (hasNetwork) {
          if (!de.valrovan.navship.settings.General.savedLocation.isEmpty()) {
            setSearchQuery(General.savedLocation, false);
          } else {
            setSearchQuery(getResources().getString(2131951715), false);
          }
        } else {
          if (!de.valrovan.navship.settings.General.offlineMode) {
            setSearchQuery(getResources().getString(2131952286), true);
          }
        }
      }
    }

    // The manual bearing offset applies only when neither GPS nor sensor direction drives the
    // heading.
    if (bearingOffset != 0 && !General.gpsDirection && !General.sensorDirection) {
      updateHeading(bearingOffset + getBoatBearing());
    }

    updateCamera();

    onLocationTick(depth);
  }

  public void showNoticeDialog() {
    MapUtils.showDialog(
        new AlertDialog.Builder(new ContextThemeWrapper(this, 2132017163))
            .setTitle(getResources().getString(2131952287))
            .setMessage(getResources().getString(2131952288))
            .setPositiveButton(
                2131952328,
                (dialog, which) -> {

                  // Nothing
                })
            .setIcon(MarkerIcons.getDefaultTintedDrawable(2131230880)));
  }

  public void requestConsent() {
    try {
      AppLog.error("navshipconsent", "> consent must requested");

      ConsentForms.load(
          this,
          (form) -> {
            // The form is shown only for consent status 2, and consent is reloaded once the form
            // closes. Load errors are ignored.
            if (consentInfo.getStatus() == 2) {
              form.show(this, (formError) -> loadConsent());
            }
          },
          (formError) -> {
          });
    } catch (Exception | OutOfMemoryError e) {
      e.printStackTrace();
    }
  }

  public void reloadBannerAd() {
    if (bannerContainer != null && !isPremiumActive()) {
      // The image is rebuilt when missing or when the container has lost all its children.
      if (bannerImage == null || bannerContainer.getChildCount() < 1) {

        AppLog.error("navshipadplace", "recreate");

        bannerImage = new ImageView(this);
        bannerImage.setImageDrawable(getDrawable(2131231160));

        bannerImage.setOnClickListener((v) -> logAdClick("loadBannerAd by image"));
      }

      // The image is detached before re-adding, since a view can have only one parent.
      if (bannerImage.getParent() != null) {
        AppLog.error("navshipadplace", "removed");
        bannerContainer.removeView(bannerImage);
      }

      AppLog.error("navshipadplace", "reload");

      RelativeLayout.LayoutParams layoutParams =
          new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      bannerImage.setZ(0);
      bannerImage.setAdjustViewBounds(true);
      bannerImage.setScaleType(ImageView.ScaleType.FIT_START);
      RelativeLayout.LayoutParams containerParams;

      if (isWideScreen()) {
        int rule = RelativeLayout.BELOW;

        containerParams =
            new RelativeLayout.LayoutParams(
                Math.round(DisplayUtils.dpToPx(320)), Math.round(DisplayUtils.dpToPx(54)));

        containerParams.addRule(rule, R.id.badge_map_alt);
        containerParams.setMargins(Math.round(DisplayUtils.dpToPx(10)), Math.round(DisplayUtils.dpToPx(10)), Math.round(DisplayUtils.dpToPx(10)), 0);
        containerParams.addRule(RelativeLayout.ALIGN_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        bannerContainer.setLayoutParams(containerParams);
      } else {
        int rule = RelativeLayout.BELOW;

        containerParams =
            new RelativeLayout.LayoutParams(-1, Math.round(DisplayUtils.dpToPx(54)));
        containerParams.addRule(rule, R.id.badge_map_alt);
        containerParams.setMargins(Math.round(DisplayUtils.dpToPx(70)), Math.round(DisplayUtils.dpToPx(10)), Math.round(DisplayUtils.dpToPx(70)), 0);

        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        bannerContainer.setLayoutParams(containerParams);
      }

      // Index 0 puts the image beneath any other children of the container.
      bannerContainer.addView(bannerImage, 0);
      bannerImage.setLayoutParams(layoutParams);

      bannerContainer.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Binary search over boatStore.cities, which must be sorted by name ignoring case. Returns an
   * exact match ignoring case, else the last probed entry whose lowercased name starts with str as
   * given. Lists with fewer than two entries always give null.
   */
  public PointRecord findItemByName2(String str) {
    PointRecord Result = null;

    try {
      // Sortiert suchen
      // Eintraege, wo der String mit dem Eintrag anfaengt ist trefferfuehrend.
      String first = str;

      ArrayList cities = boatStore.cities.getItems();

      if (cities.size() > 1) {
        int searchKey = cities.size() / 2;
        int index = 0;
        int lastIndex = cities.size() - 1;

        while (true) {
          PointRecord node = (PointRecord) cities.get(searchKey);

          int compare = node.name.compareToIgnoreCase(first);
          if (compare == 0) {
            return node;
          }

          if (node.name.toLowerCase().startsWith(first)) {
            Result = node;
          }

          // search left 1 element smaller
          if (compare < 0) {
            lastIndex = searchKey;
          }

          // search right 1 element bigger
          if (compare > 0) {
            index = searchKey;
          }

          // The search ends once the midpoint stops moving, so it always terminates.
          if (index == searchKey || lastIndex == searchKey) {
            break;
          }

          searchKey = (index + lastIndex) / 2;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return Result;
  }

  public void resetState() {
    Track.startTimer();

    this.updateAverageSpeed();

    this.refreshMarkers();
  }

  /**
   * Adds the reported position to the tracker's track, ignoring moves of 10 m or less and
   * throttling entries to one per 100 ms.
   */
  public void handlePosition(LatLng latLng) {
    if (!isTrackingActive()) return;

    if (isPositionLocked()) {
      // Clearing the reference makes the next unlocked position count as a 100 m move, so it is
      // recorded immediately.
      lastSentPosition = null;
      return;
    }

    // a stored destination overrides the reported location
    if (lastDestinationLatLng != null) {
      latLng = lastDestinationLatLng;
    }

    // Get the distance from the last location when is available
    double distance = 100d;
    if (lastSentPosition != null) {
      distance = GeoUtils.distanceMeters(latLng, lastSentPosition);
    }

    // Add the new location to the track
    if (distance < 5000) {
      // Any normal move above 10 m also resets the counter of large jumps.
      if (distance > 10) {

        lastRouteUpdate = 0;

        if (System.currentTimeMillis() - lastTapTime > 100) {
          lastTapTime = System.currentTimeMillis();
          lastSentPosition = latLng;

          if (isActivityAlive() && getInstance().tracker != null) {
            getInstance()
                .tracker.addPoint(
                    latLng,
                    new java.util.Date().toString(),
                    false,
                    true);
          }
        }
      }
    } else if (++lastRouteUpdate > 3) {
      lastRouteUpdate = 0;

      if (isActivityAlive() && getInstance().tracker != null) {
        getInstance()
            .tracker.addPoint(
                new LatLng(0, 0),
                new java.util.Date().toString(),
                true,
                true);
      }

      lastTapTime = System.currentTimeMillis();
      lastSentPosition = latLng;
    }
  }
}
