package de.valrovan.navship;

import Q1.D_2;
import Q1.l_2;
import Q1.q_2;

import callback.ActivityCallback;

import locale.LocaleContextWrapper;

import util.AppLog;
import app.map.DisplayUtils;
import app.map.FacilityMarker;
import app.map.GeoUtils;
import app.map.MapOverlayManager;
import util.MapUtils;
import app.map.MooringSpot;
import app.map.PortMarker;
import app.map.PurchaseRecord;
import app.map.UnitFormat;

import app.map2.NavPoint;
import routing.Route;
import app.map2.RouteCalculator;
import app.map2.Track;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import de.valrovan.navship.drawers.NavigationDrawerFragment;
import de.valrovan.navship.services.AnchorWatchService;
import de.valrovan.navship.settings.General;
import de.valrovan.navship.settings.MyBoat;
import de.valrovan.navship.settings.PremiumInfo;
import de.valrovan.navship.settings.RouteInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

/**
 * Main map screen. The field mode selects what updateInfoLabels shows (1 position, 2 route, 3
 * trip, 4 marker details), and many callers reach in through the public fields.
 */
public class MainActivity extends AppCompatActivity implements ActivityCallback, OnMapsSdkInitializedCallback{

    public GoogleMap mapView = null;

    Class activityClass;

    //mode: 1 = position, 2 = route, 3 = trip, 4 = marker details
    private int mode = 1;

    public   LatLngBounds viewBounds = null;
    public   float lastZoom = 0f;
    FloatingActionButton fabCenter;
    FloatingActionButton fabSecondary;
    private  FloatingActionButton fabFilter;
    public   MapOverlayManager boatStore;
    public   l_2 gpsProvider;
    public   l_2 destinationMarker;
    public   RouteCalculator router;
    public   ArrayList pendingRouteOutlets;
    public   Track tracker;
    public   l_2 targetMarker;
    public   String gpsProvider2 = "unknown";
    RelativeLayout layoutA, bannerContainer, infoPanel;
    public   LocationRequest locationRequest;
    public   N1.b_2 fusedLocationClient;
    private  TextView infoLabel, detailView;
    TextView bottomPanelView;
    private  LinearLayout bottomPanel;
    TextView distanceLabel = null;
    RelativeLayout bottomOverlay = null;

	private StringBuilder windBuffer;
    private StringBuilder weatherBuffer;

    private long lastWeatherTime = 0;
    private long lastWindTime = 0;

    public   LatLng currentPosition2, lastLocation3, lastWindLatLng, currentLatLng;
    private  LatLng lastLatLng;
    public   l_2 boatMarker, bearingLayer,currentLocation;

    q_2 alertDialog;

    public   boolean followPosition = false;

    public   ArrayList obstacleList;
    public   boolean anchorWatchActive = false;
    public   String dataDirectory = "";

    public boolean collisionCheckEnabled = false;
    int outletCounter = 0;

    boolean touchActive = false;
    int idleTicks = 0;

    private    float lastBoundsZoom = 0f;
    private    boolean purchasePending = false;
    public     NavigationDrawerFragment drawerFragment;
    private    ArrayList marrekriteList = new ArrayList();

    private   int skuNumber = 0;
    public int selectedIndex = -1;//selected subroute

    public ArrayList visibleRoutes = new ArrayList();
    public boolean windFetching = false;
    private Intent anchorServiceIntent;

    private int panelDivisor = 4;

    /**
     * Sets the highlight on every polygon of every route point, then refreshes once. Any
     * exception, including a failed cast to FacilityMarker, is printed and swallowed, and the
     * refresh is skipped.
     */
    public void highlightFacilities(boolean show){
        try{
		for(Object o: getRoutePoints()){
			NavPoint p = (NavPoint) o;
			if( p.hasPolygons() ) {
                for (Object pol : p.getPolygons()) {
                    ((FacilityMarker) pol).setHighlighted(show);
                }
            }
		}
		// One refresh after all highlight changes, not one per marker.
		FacilityMarker.refresh();
		}catch(Exception er){er.printStackTrace();}
    }

    /**
     * Clears both labels, then fills them for the current mode. Does nothing if either view is
     * still null. Catches OutOfMemoryError as well as exceptions, so a failure only leaves the
     * labels partly filled.
     */
    public void updateInfoLabels(){
		try{
		if( infoLabel==null || detailView==null){ return; }
			
			//reset
			infoLabel.setText("");
			detailView.setText("");

           cycleViewMode();

            //Set Fab color
            updateFabColors();

            updateStatusText();        


            StringBuilder sb = new StringBuilder();

            if(mode==3 && tracker!=null){
                String wayRecording = getResources().getString(2131952717);
                sb.append(wayRecording);
				sb.append(": ");
				
				// sb still holds the duration text after this, so it must be cleared before the
				// distance line is built.
				infoLabel.setText(sb.append(UnitFormat.formatDuration(this,tracker.getDuration(),MyBoat.travelRestrict)).toString());

                float dst = tracker.getTotalDistance();
                    sb.setLength(0);
                    sb.append(getResources().getString(2131951918)); sb.append(": "); sb.append(UnitFormat.formatDistance( dst ));
                    detailView.setText(sb.toString());
				}
				
			if((mode==2)  && targetMarker!=null && targetMarker.f() && router!=null &&  router.getCurrentRoute()!=null){
				
        		// On the UI thread this runs at once, before the distance block below clears sb.
        		// From another thread it runs later, against whatever sb then holds.
        		runOnUiThread(()->{
				
				Route r = null;
				
				// selectedIndex -1 means the whole route. Otherwise sub-routes are merged up to
				// that index. An index at or past the sub-route count leaves r null and the label
				// empty.
				if(selectedIndex == -1){//get total
                        r = router.getCurrentRoute();
					 } else if(selectedIndex < router.getCurrentRoute().getSubRoutes().size()) {
						r = router.getCurrentRoute().mergeUpTo(selectedIndex);
					}

					if(r != null){
	            		String label = getResources().getString(2131951723);
                		sb.append(label); sb.append(": "); sb.append(RouteInfo.RouteInfoFragment.formatRouteName(r));
					
					
                    infoLabel.setText(sb.toString());
					
					}

				});
					
					//get total
					
					Route r = null;
					
					if(selectedIndex == -1){
                        r = router.getCurrentRoute();
					} else if(selectedIndex < router.getCurrentRoute().getSubRoutes().size()) {
						
						r = router.getCurrentRoute().mergeUpTo(selectedIndex);
					}
					
					if(r!=null ){
						// The second argument is true only for the whole route (selectedIndex -1).
						double dst = RouteCalculator.routeLength(r, selectedIndex < 0);
                    	sb.setLength(0); sb.append(getResources().getString(2131951918)); sb.append(": "); sb.append(UnitFormat.formatDistance( dst ));
                    	detailView.setText(sb.toString());
					}
				}
				
				if(mode==1){
					updatePositionText();
				}
				
			if(mode==4 ){
			
				ArrayList data = getInfoLines();
			
					if(data!=null){
						sb.setLength(0);
						  if (!data.isEmpty()) {
								
								// The icon is chosen by comparing the first line with localized
								// strings, so matching follows the active locale. Anything
								// unmatched gets the default icon.
								String ln1 = (String) data.get(0);
                                if(fabFilter!=null) {
                                    if (ln1.equals(getResources().getString(2131951982))) {
                                        setFabIcon(2131231013);
                                    } else if (ln1.equals(getResources().getString(2131952777))) {
                                        setFabIcon(2131231162);
                                    } else if (ln1.equals(getResources().getString(2131952675))) {
                                        setFabIcon(2131231164);
                                    } else if (ln1.equals(getResources().getString(2131952146))) {
                                        setFabIcon(2131231092);
                                    } else if (ln1.equals(getResources().getString(2131951762))) {
                                        setFabIcon(2131230914);
                                    } else {
                                        setFabIcon(2131230877);
                                    }
                                }
								sb.append(ln1);
								
								}
								
								// A second line, when present, replaces the first as the label
								// text. The first line is then used only to pick the icon.
								if(data.size()>1){

									sb.setLength(0);
									sb.append((String) data.get(1));
								
								}
								
								
								infoLabel.setText(sb.toString());
								
								
								//Set long text
							
								StringBuilder val = appendAddressParts(data, sb);
							
								detailView.setText(val.toString());

							}

					}

				updateInfoViews();
				
			} catch(Exception e){	
				e.printStackTrace();
			} catch(OutOfMemoryError oome){
				oome.printStackTrace();
			}
			
    }


/* Check memory */
public long getAvailableMemory() {
    // Result is in units of 1000 bytes, not 1024. For example, 2,000,000,000 available bytes
    // returns 2,000,000.
    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
    ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    activityManager.getMemoryInfo(memInfo);

    // Available memory in bytes divided by 1000
    return memInfo.availMem/1000;
}
      public String getStoragePath(){
		 
		 // The alternate path is used only when enabled and non-empty, and always gets a trailing
		 // slash: "/sdcard/tiles" becomes "/sdcard/tiles/". dataDirectory is returned as stored.
		 if(General.useSecondPath && !General.secondTilePath.isEmpty()){
			 return  (General.secondTilePath.endsWith("/") ? General.secondTilePath : General.secondTilePath+"/");
		 }
		
		 return dataDirectory;
	 }
	 
	 public boolean checkStoragePermission(int requestCode){
		  // Check for storage permission 
		  if( Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			  return true;
		  }

		  if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The request is asynchronous. Returning false tells the caller to wait for the
                // permission result that carries requestCode.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                showMessage(getResources().getString(2131952292));
                return false;
            }
        
       return true;
	  }

/**
 * Same pattern as highlightFacilities, for the routes of each route point, cast to PortMarker.
 */
public void highlightPorts(boolean show){
    try{
          for(Object o: getRoutePoints()){
              NavPoint p = (NavPoint) o;
              if(p.hasRoutes()) {
                  for (Object pol : p.getRoutes()) {
                      ((PortMarker) pol).setHighlighted(show);
                  }
              }
          }
          PortMarker.refreshMapMarker();
        }catch (Exception ex){
            ex.printStackTrace();
        }
	}

    @Override
    protected void attachBaseContext(Context context) {
        // The locale wrapper must be in place before super, so resources resolve through it from
        // the start.
        Context newContext = LocaleContextWrapper.wrap(context);

        super.attachBaseContext(newContext);
    }

    public void applyCameraUpdate(GoogleMap ctrl, CameraUpdate update) {
        ctrl.n(update);
    }

    public void showPremiumInfo(String reason){
        AppLog.error("navshippremiuminfo","Show: "+reason);

		openSettingsFragment(PremiumInfo.PremiumInfoFragment.class.getName(),
                            getResources().getString(2131951998), true, false);//Show premium info


    }

		public void enableFollowing(){
		    followPosition = true;

            if(tracker!=null) {
                // Adds a track point at the moment following starts, before the view refresh.
                tracker.addDefaultPoint();
            }

		    refreshView();

        }

		
public void repositionBottomPanel(){

		if(bottomPanelView==null || bottomPanel==null || layoutA==null || infoPanel==null){return;}
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        // The panel may sit in either parent. addView throws if the view still has a parent, so it
        // is removed from both first; removing from the parent that doesn't hold it has no effect.
        layoutA.removeView(bottomPanelView);
		infoPanel.removeView(bottomPanelView);
		
		
		if(!isWideLayout()) {
      
			    infoPanel.addView(bottomPanelView);
			
				params.bottomMargin = Math.round(DisplayUtils.dpToPx(8));
				params.addRule(RelativeLayout.ABOVE, R.id.infoBbar);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			
			}else {
    
			    layoutA.addView(bottomPanelView);
				// Centers the view vertically on bottomPanel, plus 10dp. Example: panel 120 px and
				// view 40 px give 60 - 20 + 10dp. Both heights are 0 before the first layout pass.
				params.bottomMargin = bottomPanel.getHeight()/2 - bottomPanelView.getHeight()/2 + Math.round(DisplayUtils.dpToPx(10)); 
				params.addRule(RelativeLayout.START_OF, R.id.distanceLabel);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params.setMarginEnd(Math.round(DisplayUtils.dpToPx(20)));
				
			}
			

			bottomPanelView.setLayoutParams(params);

			
		}
    


    /**
     * If a watch is already running, the message is shown but the watch still restarts with the
     * current position.
     */
    public void startAnchorWatch(){

        //if already started show info
        if(isAnchorWatchActive()){
            showMessage(getResources().getString(2131952778));
        }
        //Set anchor file
        String anchorPath = this.getFilesDir().getPath();
        anchorPath += "/anchorwatch.set";
        AnchorWatchService.settingsPath = anchorPath;

        AnchorWatchService.saveAnchorPosition(currentLatLng);

        anchorWatchActive = true;
		AnchorWatchService.alarmCanClose = false;

        AnchorWatchService.hasAnchorPosition = true;

        // Stops any earlier service instance before a new one is started.
        if(anchorServiceIntent!=null){
            stopService(anchorServiceIntent);
        }

        // Two 200 ms delays separate stopping and starting. Liveness is checked before the intent
        // is built, because the activity may have gone away during the wait.
        runDelayed(200, () -> {
            if(!isActivityAlive()){return;}

            anchorServiceIntent = new Intent(getInstance(), activityClass);
            AppLog.error("NAVSHIPANCHOR", "start foreground service main");

                runDelayed(200, () -> {

                try {
                    // Any failure to start the service is reported to the user and printed. The
                    // flags set above stay true.
                    startForegroundService(anchorServiceIntent);

                    showMessage(getResources().getString(2131951702));

                    refreshView();

                } catch (Exception error) {

                    showMessage(getResources().getString(2131951945));

                    error.printStackTrace();
                }
            }, true);
        }, true);
    }


    public ArrayList getObstacles(){
        return obstacleList;
    }

    public void purchaseProduct(String skuCode){

        PurchaseRecord sd = PurchaseRecord.findByProductId(skuCode);
        if(sd!=null){

            try {
                // Keeps only the digits of the token: "ab12c3" gives 123. No digits, or a value
                // above 2147483647, fails parsing; that is logged and skuNumber keeps its old
                // value.
                String num = sd.getPurchaseToken().replaceAll("\\D", "");
                skuNumber = Integer.parseInt(num);
            }catch(Exception err){AppLog.error("navshipbilling", "Sku parse error!");err.printStackTrace();}

            if(sd.isAcknowledged()) {
                showMessage(getResources().getString(2131951700));return;
            }else{

                AppLog.error("navshipbilling", "PURCHASING: "+skuCode);

                // Set before the flow starts, so a result arriving early already sees a purchase
                // in progress.
                purchasePending = true;
				
				launchPurchaseFlow(sd);
            }

        }else{
            AppLog.error("navshipbilling", "Error Purchasing "+skuCode);

            if(!PremiumInfo.showPremiumStatus(false)){
                showToast(2131951965);
            }
        }
    }

    public boolean isBasicAccess(){
        // True during the first three starts, unless collisionCheckEnabled is set.
        return (General.statisticStarts <= 3 && !collisionCheckEnabled);
    }

    public void  updateWeather(LatLng latlng){

        dismissDialog2();

        if(!isPremiumActive()) {
            showPremiumInfo("initMarkerDecisionListView");//view Premium info
            return;
        };
        // Falls back to the current position. With neither available, nothing happens.
        if(latlng==null){latlng=currentLatLng;}
        if(latlng==null){return;}


        // Near the last fetch point, the cached buffer is parsed again and no request is made.
        if(isNearLastLocation(latlng)){
            parseWeather( weatherBuffer );
            return;
        }


        if(General.offline){return;};

        // latlng is reassigned above, so the lambda needs this effectively final copy.
        LatLng position = latlng;
		
		runDelayed(1000, () -> {

            String req ="https://marinedata.example/getweather.php?lat="+position.latitude+"&lon="+position.longitude; 
		
			AppLog.error("navshipweather", "URL: "+req);

            if (req.equalsIgnoreCase("")) {
				
                showMessage(getResources().getString(2131951956));
                return;
            }

            try {

                URL url = new URL(req);


                BufferedReader bf = new BufferedReader(new InputStreamReader(url.openStream()));

                StringBuilder sb = new StringBuilder();

                String temp2 = "";

                while ((temp2 = bf.readLine()) != null) {

                    sb.append(temp2);//Wetterdaten einsammeln
                }
                bf.close();

                // Buffer and time are stored only after parsing returns. Only IOException is
                // caught here.
                parseWeather(sb);

                weatherBuffer = sb;
                lastWeatherTime = System.currentTimeMillis();

            } catch (IOException io) {

                AppLog.error("navshiptag", "Error 1001: " + io.getMessage());

                showMessage(getResources().getString(2131951955));
            }
        },false);

			
    }



    public void moveCameraTo(LatLng latLng, float zoom, String address) {

       if (latLng == null || mapView == null) return;

        try {
			// Route tracking is reset before the camera moves.
			resetRouteTracking(false);
			
            CameraPosition camPos = new CameraPosition.Builder().e(zoom).target(latLng).build();
            CameraUpdate update = CameraUpdateFactory.newCameraPosition(camPos);
            mapView.n(update);

            if(address!=null && !address.isEmpty()) {
                NavPoint p = router.findNearestWaypoint(latLng,20000.0);
                if(p!=null) {
                    lookupAddress(p, latLng, address);
                }
            }

            //set temporary marker...
            showTemporaryMarker(latLng);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void openAppStore(){

        openAppStorePage(getApplicationContext());
    }
	
public void fitCameraToRoutes() {

        if (!isActivityAlive() || !getInstance().isMapReady()) return;
		
		resetRouteTracking(true);
		
		animateToTarget();
	    
        // If nothing is included below, build() throws IllegalStateException, which the catch
        // absorbs.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        if (lastLocation3 != null) {
            builder.include(lastLocation3);
        }

        if (currentPosition2 != null) {
            builder.include(currentPosition2);
        } 
		
		if(shouldShowMarkerOverlay() && currentLocation!=null){

			builder.include(currentLocation.a());
        }

        // Needs router and its current route to be non-null. This line is outside the try.
        ArrayList<LatLng> points = router.getCurrentRoute().getLatLngs();
        for (LatLng point : points) {
            builder.include(point);
        }
		
       try {
		   // Padding in pixels: 80, or 220 on screens taller than 720 px.
		   int pad = 80; if(getDisplayMetrics2().heightPixels > 720){pad = 220;}
           CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), pad);
		   
		   addTileOverlay(mapView, cameraUpdate);
		  
		  if(currentLatLng!=null)
		   {
					router.updateRouteDisplay(currentLatLng);
					reloadLastPage();
		    }
		   
		}catch(Exception er){er.printStackTrace();}
    }


	
public void updateDistanceLabel(){
	
	try{
	
	if(bottomOverlay!=null){
	
	// Wide layouts split the width into 6 parts, others into 4. On a 1080 px screen the overlay is
	// 1080/4 = 270 px wide.
	panelDivisor = isWideLayout() ? 6:4;
	 RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) bottomOverlay.getLayoutParams();
	params2.width =  getDisplayMetrics2().widthPixels / panelDivisor ;
	bottomOverlay.setLayoutParams(params2);
	}

	if(distanceLabel!=null && mapView!=null){
		
		D_2 region = mapView.l().a();
		
		if(region!=null){
			
			double lookup_radius = GeoUtils.getDistance(region.f, region.g);
			
			// Scales the span to the overlay's share of the width. Example: 8000 / 4 = 2000, which
			// falls in 1000..10000 and so gets precision 10.
			lookup_radius /= panelDivisor;//for horizonzal panel
			
			int prec = (lookup_radius >= 1000 && lookup_radius <= 10000) ? 10 : 1;
		
			distanceLabel.setText(UnitFormat.formatDistancePrecise(lookup_radius,prec));
		}

		}
		
	} catch(Exception er){
		er.printStackTrace();
	}
	
}

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
		// Every touch counts as activity and resets the idle counter.
		touchActive = true;
		idleTicks = 0;

        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            //Close navigation drawer by touching outside
		if(drawerFragment!=null && drawerFragment.isDrawerOpen()){
		
			Rect outRect = new Rect();
			drawerFragment.getDrawerView().getGlobalVisibleRect(outRect);
			
			// Check if the motion event's coordinates are outside the bounds of navDrawer
            if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
				closeNavigationDrawer();//hide drawer
            }
		}
		
        }

        return super.dispatchTouchEvent(event);
    }

    public boolean useLegacyRenderer = false;

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer){
        // Records which map renderer the SDK chose. Other values change nothing.
        switch (renderer) {
            case LATEST:
                useLegacyRenderer = false;
                AppLog.error("NavShipMapsSDK","The LATEST version of the renderer is used.");
                break;
            case LEGACY:
                useLegacyRenderer = true;
                AppLog.error("NavShipMapsSDK","The LEGACY version of the renderer is used.");
                break;
            default:
                break;
        }
    }

	public void hideBannerAd(String btn){

		AppLog.debug("navshippremium","closeBannerAd: "+btn);
		
		// Views may only change on the UI thread, and callers may be on other threads. INVISIBLE
		// keeps the container's layout space.
		runOnUiThread(() -> {
			
			if(bannerContainer!= null){
			
			bannerContainer.removeAllViews();
			bannerContainer.setVisibility(View.INVISIBLE);
			
			}
		
		});

		
	}

    public  void moveCameraWithZoom(LatLng latLng, String address) {

       if (latLng == null || mapView == null) return;

        // Keeps the camera's current zoom value while moving.
        moveCameraTo(latLng, mapView.getCameraPosition().g, address);
    }


    public void updateViewBounds(boolean forceAction) {

        if (General.showAllMarkersOnMap) {

            if (viewBounds != null && lastZoom != 0) {

                // Rebuilds only when forced, on first use, when the center has moved more than
                // 400, or when zoom changed by more than 1 (12 to 13.5 triggers, 12 to 12.8 does
                // not).
                if (forceAction || lastLatLng == null || lastBoundsZoom == 0f
                        || GeoUtils.distanceMeters(lastLatLng, viewBounds.getCenter()) > 400
                        || Math.abs(lastBoundsZoom - lastZoom) > 1) {
                    lastBoundsZoom = lastZoom;
                    lastLatLng = viewBounds.getCenter();
                    clearOverlays2();
                    visibleRoutes = getRoutesInBounds(viewBounds, lastZoom);
                }
            }

        } else {
            clearOverlays2();
        }

        // Settings are applied on every call, whether or not the overlays were rebuilt.
        applySettings();
    }

    public void fetchWind() {
        // Early exit if already fetching or disabled
        if (windFetching || !General.showWind) {
            return;
        }

        AppLog.debug("navshipwind", "> Get wind called");

        try {
            if (currentLatLng != null) {
                // Check if existing wind data is still valid
                if (lastWindLatLng != null &&
                        GeoUtils.distanceMeters(lastWindLatLng, currentLatLng) < 1000 &&
                        isRecentlyUpdated()) {
                    parseWind(windBuffer);
                    AppLog.debug("navshipwind", "> Read wind from buffer");
                    return;
                }

                // Update last wind location
                lastWindLatLng = currentLatLng;
            }


        if(General.offline){return;}

			AppLog.debug("navshipwind","> !OFFLINE");
		
        // Fetch wind in background
        runDelayed(1000, () -> {

            windFetching = false;
            
			AppLog.debug("navshipwind","> try wind update");


			// Checked again after the delay, since the setting or position may have changed while
			// waiting.
			if(General.showWind && currentLatLng != null) {

                AppLog.debug("navshipwind", "> LOC OK");

                String windUrl = "https://marinedata.example/getwind.php?lat="+currentLatLng.latitude+"&lon="+currentLatLng.longitude;

                AppLog.debug("navshipwind", ">> request url: "+windUrl);
				try { //Get Wind Data
                     URL startUrl = new URL(windUrl);

                     AppLog.debug("navshipwind", "> url called");
                    BufferedReader bf = new BufferedReader(new InputStreamReader(startUrl.openStream()));

                    StringBuilder buffer = new StringBuilder();
                    String temp = "";
                    while ((temp = bf.readLine()) != null) {
                        buffer.append(temp);//Wetterdaten einsammeln
                    }
                    bf.close();

                    // Stored before parsing. A parse error is caught below and logged, and the raw
                    // data stays cached.
                    windBuffer = buffer;
                    lastWindTime = System.currentTimeMillis();

                        parseWind(buffer);

                    }catch (IOException io) {
                       AppLog.error("navshiptag","Error: "+io.getMessage());
                    }catch(Exception err){
                        AppLog.error("navshiptag","Common error: "+err.getMessage());
                    }
			  }
			  
				},false);

        } catch (Exception ex) {
            ex.printStackTrace();
            windFetching = false;
        }
    }
	
	public void showExitDialog(){
		 MainActivity win = this;
		
		MapUtils.showDialog(new AlertDialog.Builder(new ContextThemeWrapper(win, 2132017163))
							.setTitle(getResources().getString(2131952101))
							.setMessage(getResources().getString(2131952010))
							.setNegativeButton(2131952415, (dialog,which)->{
								// Negative button leaves the app. Positive opens the rating dialog
								// instead.
								win.finish();
							})
							.setPositiveButton(2131952279, (dialog,which)->{


                                        win.openRatingDialog();
							}).setIcon(2131231047));
		
	
	}

    public void updateBoatMarker(){

        if(currentLocation==null){return;}

        currentLocation.i(Q1.c_2.c(MyBoat.getBoatIcon()));


    }
	
    public void loadMarrekriteList(){


        //Default markers from asset file

        AppLog.debug("navshipmarre", "check");

        // Loads once: only while the list is empty and the map exists.
        if((marrekriteList==null || marrekriteList.isEmpty()) && mapView!=null) {
            marrekriteList = new ArrayList();

            AppLog.debug("navshipmarre", "init");
			
	
		try {
		
		
		    if (isActivityAlive()) {
			BufferedReader bf = new BufferedReader(  new InputStreamReader(  getInstance().getAssets().open("setting/marrekrite.ngpx")));

            // A non-null start value so the loop runs at least once. The loop ends on the break at
            // end of file.
            String temp = "...";
            while (temp!=null) {

            try{
                temp = bf.readLine();
                if(temp==null){break;}
                // An empty line skips to the next line. If that is the end of file, split fails,
                // the inner catch logs it, and the loop then exits because temp is null.
                if(temp.equalsIgnoreCase("")||temp.equalsIgnoreCase("\r\n")){temp = bf.readLine();}

                String[] ln = temp.split(";");

                // Each line is split on ';' into one spot. A line that fails is logged and skipped
                // without stopping the load.
                MooringSpot m = new MooringSpot(ln);
                
                marrekriteList.add(m);
			
				} catch (Exception er) {
					er.printStackTrace();
					AppLog.debug("navshipmarre","Marrekrite inner "+er.getMessage());
				}
            }
		    }


        } catch (Exception ex) {
            ex.printStackTrace();
			AppLog.debug("navshipmarre","Marrekrite outer "+ex.getMessage());
        }

    }

        if(General.marrekriteEnabled) {

            for (Object o : marrekriteList)
            {
                MooringSpot m = (MooringSpot) o;
                m.updateOnMap(true);
            }
			
			MooringSpot.refresh();
			
        }else{
            refreshOverlay();
        }
    }


    public void onPositionChanged(LatLng latLng){

        if (currentLocation != null) {

            // Distance is measured from the old marker position, so it must come before the marker
            // is moved.
            double distance = GeoUtils.getDistance(currentLocation.a(), latLng);

            // Steps of 2500 or more are left out of the statistics as position jumps.
            if(distance < 2500) {
                General.statisticDistance += distance;
                updateStatistics(distance, false);
            }

            currentLocation.j( latLng);

            // currentPosition2 follows the position only while there is no boatMarker.
            if(boatMarker==null) {
                currentPosition2 = latLng;
            }
        }

        updateMarkers(false,  latLng);

		if(bearingLayer!=null){
		
			bearingLayer.j(latLng);
		}
			
        if(destinationMarker!=null){
			destinationMarker.j(latLng);			  
		}
			
			
		if(gpsProvider!=null){
			gpsProvider.j(latLng);
		}		
 

        handlePoiTap(latLng, true);
    }

	   

}
