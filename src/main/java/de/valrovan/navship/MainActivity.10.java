package de.valrovan.navship;

import callbacks.ActivityCallback;
import encoding.TextEncodings;
import geo.VoiceAnnouncer;
import app.map.ApiClient;
import map.AppLog;
import app.map.FuelStationMarker;
import app.map.GaugeStation;
import app.map.MapOverlayManager;
import map.MapUtils;
import app.map.SettingsUtils;
import mapmodel.MapMarker2;
import mapview.LocationListener2;
import mapview.MapController;
import app.map2.NavPoint;
import app.map2.NoticeMarker;
import app.map2.RouteCalculator;
import app.map2.Track;
import app.ui.TextInputDialog;
import views.IconListAdapter;
import views.LateralEntry;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import de.valrovan.navship.drawers.NavigationDrawerFragment;
import de.valrovan.navship.settings.AreaSelection;
import de.valrovan.navship.settings.Disclaimer;
import de.valrovan.navship.settings.General;
import de.valrovan.navship.settings.MyBoat;
import de.valrovan.navship.settings.SettingView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements ActivityCallback, LocationListener2 {

    boolean canShowAd = true;
    public RouteCalculator router;
    public ArrayList chartItems, nfbList = null, markerList, markerList2;
    public NavPoint startPoint;
    public MapController mapView;
    public VoiceAnnouncer adController;
    public String currentAddress, countriesFilePath = "", boatReplace = "", lastQuery2 = "";
    public NavigationDrawerFragment drawerFragment;
    public MapMarker2 currentLocation, targetMarker, boatMarker;
    public Track tracker;
    private static long lastSaleCheck;
    public LatLng currentPosition2;
    public LatLng lastLocation3;
    public int elapsedMillis = 0;
    private long lastUpdateMillis;
    public LocationRequest locationRequest;
    public boolean disclaimerShown = false;
    private ArrayList pendingItems2 = new ArrayList<>(), endRoute = new ArrayList<>();
    private LatLng lastGeocodedPosition;
    private boolean headingLocked = false, isRouteValid =false, alreadyCounted = false;
    public MapOverlayManager boatStore;
    private String currentInfoText = "";
    RelativeLayout infoPanel;
    FloatingActionButton fabMenu, fabSecondary, fabCenter;
    private TextView buttonBarTextView;
    ViewGroup contentContainer;
    private BottomSheetDialog bottomSheet;
    private float accuracy = 0;


    /**
     * Builds and shows the info sheet for a map item. The name holds ';'-separated key=value
     * entries. Nothing happens when the name is null or empty, or when the sheet or container is
     * missing.
     */
    public void showLookupSheet(String name, String description, LatLng position) {
        int bigImage=0;
        String video="";
        String website="";
        boolean noimage=false;
        String groupText="";
        String title="";
        if(name==null||name.isEmpty()|| bottomSheet ==null||contentContainer==null){
            return;
        }
        View lookupView= getLayoutInflater().inflate(R.layout.view_lookup, contentContainer, false);
        TextView titleView= lookupView.findViewById(R.id.title);
        TextView textView= lookupView.findViewById(R.id.text);
        ImageView imageView= lookupView.findViewById(R.id.image);
        if(MainActivity.this.isDarkMode()){
            imageView.setImageResource(R.drawable.ic_pin_nav);
        }else{
            imageView.setImageResource(R.drawable.ic_pin);
        }
        FloatingActionButton bigButton= lookupView.findViewById(R.id.btnBig);
        LinearLayout buttons= lookupView.findViewById(R.id.buttonsLayout);
        buttons.removeAllViews();
        Button btnNavigate=createButtonFromRes(R.string.action_navigate, R.drawable.baseline_navigation_24, v -> {
            dismissInfoSheet();
            updateSnappedPosition(position);
        },false);
        Button btnFocus=createButtonFromRes(R.string.action_focus, R.drawable.bx_focus, v -> moveCameraTo(position),false);
        buttons.addView(btnNavigate);
        buttons.addView(btnFocus);
        AppLog.debug("navshiptag", "lookup: " + name);
        // entries are key=value pairs separated by ';'
        String[] items = name.split(";");
        if(items.length>0){
            for (String item : items) {
                String[] items2 = item.split("=");
                if(items2.length>1){
                    String capitalized=items2[0];
                    String title2= MapUtils.cleanLabel(items2[1]);
                    if(capitalized.equalsIgnoreCase("title")){
                        title=title2;
                    }else if(capitalized.equalsIgnoreCase("river")){
                        groupText=title2;
                    }else if(capitalized.equalsIgnoreCase("number")||capitalized.equalsIgnoreCase("address")||capitalized.equalsIgnoreCase("email")||capitalized.equalsIgnoreCase("website")||capitalized.equalsIgnoreCase("translate")||capitalized.equalsIgnoreCase("openinghours")||capitalized.equalsIgnoreCase("attachment")){
                        addActionButton(title2, capitalized, buttons);
                    }else if(capitalized.equalsIgnoreCase("resource")||capitalized.equalsIgnoreCase("big")){
                        // The value must be an integer resource id. A non-numeric value throws
                        // NumberFormatException out of this method, and nothing here catches it.
                        bigImage=Integer.parseInt(title2);
                    }else if(capitalized.equalsIgnoreCase("noimage")){
                        noimage=true;
                    }else if(capitalized.equalsIgnoreCase("image")){
                        video=title2;
                    }
                }
            }
        }else{
            title= MapUtils.cleanLabel(name);
        }

        AppLog.debug("navshipaction",title+", "+description);
        // The description must not be null. One leading CRLF is stripped before links and phone
        // numbers are searched for.
        if(description.startsWith("\r\n")){
            description=description.substring(2);
        }
        boolean hasResult=false;
        if(!description.isEmpty()){
            String[] splitted;
            splitted = description.split("http://");
            if (splitted.length > 1) {
                String[] prefix = splitted[1].split("\n");
                String itemProcessed=LateralEntry.cleanValue(prefix[0]);
                website="http://"+itemProcessed;
                addActionButton("website", "http://" + itemProcessed, buttons);
                hasResult=true;
            }
            if(website.length()==0){
                splitted = description.split("https://");
                if (splitted.length > 1) {
                    String[] prefix = splitted[1].split("\n");
                    String itemProcessed=LateralEntry.cleanValue(prefix[0]);
                    website="https://"+itemProcessed;
                    addActionButton("website", "https://" + itemProcessed, buttons);
                    hasResult=true;
                }
            }
        }else{
            LinearLayout buttonsTab=lookupView.findViewById(R.id.actionRow);
            if(buttonsTab!=null){
                buttonsTab.removeAllViews();
                buttonsTab.setVisibility(View.INVISIBLE);
            }
        }
        // Values longer than 5 characters are treated as an image link. The image button is added
        // only when no website button exists. The download runs in the background, and the view is
        // updated on the UI thread. A click opens the link as given, not the ensureHttps form.
        if(video.length()>5){
            if(!hasResult){
                addActionButton("image", video, buttons);
            }
            final String image2=ensureHttps(video);
            final String imageLink=video;
            AsyncTask.execute(() -> {
                AppLog.error("navshipimage", "> Load image resource "+image2);
                Drawable img = MapUtils.loadImageFromUrl(image2, 512);
                if (img != null) {
                    runOnUiThread(() -> {
                        if (img != null) {
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            imageView.setImageDrawable(img);
                            imageView.setOnClickListener(v -> {
                                final Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(imageLink));
                                startActivity(browser);
                            });

                        }
                    });
                }
            });
        }else if(!noimage) {
            boolean gaugeShown=false;
            // Gauge images appear only for premium users with the gauge setting on, and only when
            // no website was found. A station matches only when its marker position equals this
            // position exactly.
            if(!hasResult&&isPremiumActive()&& General.showPegel&&endRoute!=null&&!endRoute.isEmpty()) {
                for (Object item : endRoute) {
                    GaugeStation station = (GaugeStation) item;
                    if(position.equals(station.getMarker().getPosition())){
                        String gaugeImage = "https://www.pegelonline.wsv.de/webservices/rest-api/v2/stations/" + station.getStationName() + "/W/measurements.png";
                        addActionButton("pegel", gaugeImage, buttons);
                        // This placeholder stays in place until the gauge image loads. If loading
                        // returns null, the placeholder remains.
                        imageView.setImageResource(R.drawable.wave_1);
                        AsyncTask.execute(() -> {
                            Drawable img = MapUtils.loadImageFromUrl(gaugeImage, 512);
                            if (img != null) {
                                runOnUiThread(() -> {
                                    imageView.setScaleType(ImageView.ScaleType.FIT_END);
                                    imageView.setImageDrawable(img);
                                });
                            }
                        });
                        gaugeShown=true;
                        hasResult=true;
                        break;
                    }
                }
            }
            // The server image lookup is skipped for titles of 2 characters or fewer, for titles
            // equal to a generic map label, and for titles starting with the loading text.
            if(!gaugeShown&& video.length()<=5&&title.length()>2&&!title.equalsIgnoreCase(getResources().getString(R.string.label_beacon))&&!title.equalsIgnoreCase(getResources().getString(R.string.label_pier))&&!title.equalsIgnoreCase(getResources().getString(R.string.status_ship))&&!title.equalsIgnoreCase(getResources().getString(R.string.label_tug))&&!title.startsWith(getResources().getString(R.string.status_loading))&&!title.equalsIgnoreCase(getResources().getString(R.string.label_bridge))&&!title.equalsIgnoreCase(getResources().getString(R.string.label_locks))&&!title.equalsIgnoreCase(getResources().getString(R.string.label_fuel))&&!title.equalsIgnoreCase(getResources().getString(R.string.label_hills))&&!title.equalsIgnoreCase(getResources().getString(R.string.status_location_incoming))&&!title.equalsIgnoreCase(getResources().getString(R.string.status_location_outgoing))&&!title.equalsIgnoreCase(getResources().getString(R.string.status_buoy))
            ){
                if(!groupText.isEmpty()){
                    groupText=" "+groupText;
                }
                // The river name is appended after a space. Title "Lock X" with river "Main" is
                // sent URL-encoded as "Lock X Main".
                String searchString=title+groupText;
                try {
                    String encodedName = URLEncoder.encode(searchString, TextEncodings.DEFAULT.name());
                    String url ="getImage.php?request=" + encodedName;
                    AppLog.error("navshipimages","Call: "+url);
                    ApiClient itemImage=fetchImageInfo(name,description, position);
                    itemImage.post(url);
                } catch (UnsupportedEncodingException e) {
                    AppLog.error("navshipimages","Encoding failed");
                }
            }
        }
        if(!hasResult&&!description.isEmpty()){
            // The phone number is the text after the localized phone label and ':' up to the end
            // of the line. It is used only when no website or gauge was found.
            String[] p=description.split(getResources().getString(R.string.label_phone)+":");
            if (p.length>1) {
                addActionButton("number", p[1].split("\n")[0], buttons);
            }
        }
        titleView.setText(MapUtils.capitalizeFirst(title));
        textView.setText(MapUtils.capitalizeFirst(description));
        // INVISIBLE keeps the button's layout space, so the other views do not shift.
        bigButton.setVisibility(bigImage!=0?View.VISIBLE:View.INVISIBLE);
        if(bigImage!=0){
            bigButton.setImageResource(bigImage);
        }
        if (bottomSheet != null) {
            bottomSheet.setContentView(lookupView);
            View btnClose=lookupView.findViewById(R.id.btnClose);
            View imageDismiss=lookupView.findViewById(R.id.imageDismiss);
            if(btnClose!=null){
                btnClose.setOnClickListener(view -> dismissInfoSheet());
            }
            if(imageDismiss!=null){

                imageDismiss.setOnClickListener(view -> dismissInfoSheet());
            }

            RelativeLayout infoPanel=lookupView.findViewById(R.id.infoPanel);
            if(infoPanel!=null){
                applyInsets(this,infoPanel, new int[]{1, 0, 0, 1}, new int[]{0,0,0,0}, 1);
            }
            LinearLayout tabRowTitle=lookupView.findViewById(R.id.tabRowTitle);
            if(tabRowTitle!=null){
                applyInsets(this,tabRowTitle, new int[]{0, 0, 1, 1}, new int[]{0,0,0,0}, 1);
            }
            LinearLayout tabRow=lookupView.findViewById(R.id.tabRow);
            if(tabRow!=null){
                applyInsets(this,tabRow, new int[]{1, 0, 1, 1}, new int[]{0,0,0,0}, 1);
            }
            applyInsets(this,bigButton, new int[]{0, 0, 1, 0}, new int[]{0,0,20,0}, 1);
            applyInsets(this, btnClose, new int[]{1, 0, 0, 0}, new int[]{20, 20, 90, 20}, 0);
            ((View)lookupView.getParent()).setBackgroundColor(Color.TRANSPARENT);
            RelativeLayout lookupContainer=lookupView.findViewById(R.id.lookupContainer);
            lookupContainer.setVisibility(View.VISIBLE);
            bottomSheet.show();
        }
    }

    /**
     * Mode 1 starts a new route after saving and mode 2 continues with a fresh track; any other
     * mode only saves. Without points or a real file name (case-insensitive "autosave.nsr" counts
     * as none), the user is asked for a name first.
     */
    public void saveOrPrompt(int mode){
        Track track=this.tracker;
        if(track==null){
            return;
        }
        // The counter is reset even when the name dialog is later cancelled.
        this.elapsedMillis =0;
        if(track.getTrackPoints()!=null&&this.tracker.getFileName()!=null&&!this.tracker.getFileName().equalsIgnoreCase("autosave.nsr")&&!this.tracker.getTrackPoints().isEmpty()){
            this.tracker.save();
            if(mode==1){
                newRoute();
                refreshState();
            }
            if(mode==2){
                this.tracker=new Track(this.mapView);
                restartTracking();
            }
        }else{
            TextInputDialog dialog=createRouteNameDialog(mode);
            dialog.setTitle(getResources().getString(R.string.title_route_name));
            dialog.setMessage(getResources().getString(R.string.message_route_name));
            dialog.getEditText().setText(this.tracker.getName());
            dialog.show();
        }
    }

    /**
     * Every entry must be a GaugeStation, or the cast throws. Markers are removed from the map
     * before the list is replaced.
     */
    public void clearStations(){
        if(endRoute!=null&&!endRoute.isEmpty()){
            for(Object item: endRoute){
                ((GaugeStation)item).removeMarker();
            }
        }
        endRoute =new ArrayList<>();
    }

    public void showExitDialog() {
        MainActivity me=this;
        // Exit is on the negative button and cancel on the positive one. Swapping them changes
        // which choice calls finish().
        MapUtils.showDialog(new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_NavShip_Dialog)).setTitle(getResources().getString(R.string.action_exit)).setMessage(getResources().getString(R.string.question_exit)).setNegativeButton(R.string.action_exit, (dialog, which) -> me.finish()).setPositiveButton(R.string.action_cancel, null).setIcon(R.drawable.ic_close));
    }

    public void showAreaSelection(){
        MainActivity.this.openSettingsFragment(AreaSelection.AreaSelectionFragment.class.getName(), getResources().getString(R.string.settings_download_title),true, false);
    }

    /**
     * The header is updated through runOnUiThread, so this may be called from a background thread.
     * The save may happen before the header changes.
     */
    public void updateBoatName(String newName){
        MyBoat.notes=newName;
        runOnUiThread(() -> {
            MainActivity.this.drawerFragment.setHeaderTitle(newName);
        });
        MyBoat.saveSettings();
    }

    /**
     * Every pending entry must be a FuelStationMarker. Markers are removed from the map before the
     * list is replaced.
     */
    public void clearPending(){
        if(null!= this.pendingItems2){
            for(Object item: this.pendingItems2){
                ((FuelStationMarker)item).remove();
            }
        }
        this.pendingItems2 =new ArrayList<>();
    }

    /**
     * Shown at most once per activity instance. The flag is set before the fragment opens, so a
     * second call made meanwhile does nothing.
     */
    public void showDisclaimer(boolean fromStart){
        if(disclaimerShown){
            return;
        }
        disclaimerShown=true;
        SettingView.menuTitle=getResources().getString(R.string.settings_disclaimer);
        MainActivity.this.openFragment(Disclaimer.DisclaimerPreferenceFragment.class.getName(), getResources().getString(R.string.settings_disclaimer),!fromStart,false, fromStart?"next":"");
    }

    /**
     * The last location becomes the current location's position, or null when there is none.
     */
    public void resetRouteState(){
        if(this.boatMarker!=null){
            this.boatMarker.remove();
            this.boatMarker =null;
        }
        this.startPoint=null;
        this.lastLocation3=null;
        if(this.currentLocation!=null) {
            this.lastLocation3 = this.currentLocation.getPosition();
        }
    }

    /**
     * The temporary track lets setWorkState and updateAverageSpeed run on a track with duration
     * -1000. The tracker is left null afterwards, so saveOrPrompt returns at once until a new
     * Track is created.
     */
    public void newRoute(){
        if(null!= this.tracker){
            this.tracker.refreshOverlays();
        }
        stopTrackingService();
        this.tracker=new Track(this.mapView);
        setWorkState(1);
        this.tracker.durationMillis=-1000L;
        updateAverageSpeed();
        this.elapsedMillis =0;
        this.tracker=null;
    }

    /**
     * The start point comes from the target marker if it has a position. Otherwise it is the last
     * route marker, and otherwise it is null.
     */
    public void updateStartPoint(){
        if(null!= this.targetMarker&& this.targetMarker.hasPosition()){
            this.currentPosition2=this.targetMarker.getPosition();
        }else if(this.markerList!=null&&!this.markerList.isEmpty()){
            this.currentPosition2=((MapMarker2)this.markerList.get(this.markerList.size()-1)).getPosition();
        }else{
            this.currentPosition2=null;
        }
    }

    /**
     * Runs only when an API key exists. The response is read in a second background task after the
     * request succeeds.
     */
    public void fetchBoats(boolean showDialog){

        if(SettingsUtils.hasApiKey()){
            AsyncTask.execute(() -> {
                try {
                    ApiClient onlineManager2=new ApiClient();
                    onlineManager2.addParam("token", General.premiumToken);
                    onlineManager2.setOnSuccess(() -> {
                        AsyncTask.execute(() -> {
                            String requestOutput= ApiClient.readResponse(onlineManager2);
                            try {
                                JSONObject object = new JSONObject(requestOutput);
                                JSONArray boatList=object.getJSONArray("boats");
                                loadBoats(boatList);
                                if(showDialog){
                                    showBoatSettings();
                                }
                            }catch (Exception e){
                                AppLog.error("navshipmyboat", "myboat json error: "+e.getMessage());
                            }

                        });
                    });
                    onlineManager2.post("https://routing.vesselapp.example/get_boats.php");
                    // This is set only when posting did not throw.
                    alreadyCounted =true;
                } catch (Exception e){
                    AppLog.error("navshipmyboat", "Error in http connection "+e);
                }
            });
        }

    }

    public void tryStartRoute(boolean startNavigation, boolean isResume, boolean forceDialog) {
        try {
            // Starting navigation without a boat marker or start point first asks where to start.
            // Recursive calls pass forceDialog=true, which skips this block, so the recursion ends
            // after one level.
            if(startNavigation&&!forceDialog&&(this.boatMarker==null||this.startPoint==null)) {
                // A home harbor with a latitude or longitude of exactly 0 counts as unset. In that
                // case the current location is used without asking.
                if (General.homeHarborLat != 0 && General.homeHarborLng != 0) {
                    AlertDialog.Builder dialog=new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_NavShip_Dialog));
                    String[] titles={getResources().getString(R.string.select_start_current), getResources().getString(R.string.select_start_home), getResources().getString(R.string.action_cancel)};
                    Integer[] imageIds={R.drawable.ic_menu_current_location, R.drawable.ic_menu_home, R.drawable.ic_menu_cancel};
                    // When the activity is not alive, no dialog is shown and the method returns
                    // without starting.
                    if(MainActivity.isActivityAlive()){
                        IconListAdapter adapter=new IconListAdapter(MainActivity.getInstance(), titles, imageIds);
                        AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.getInstance()).setAdapter(adapter, (dialog1, which) -> {
                            switch(which){
                                case 0:
                                    tryStartRoute(startNavigation, isResume, true);
                                    break;
                                case 1:
                                    resetRouteView();
                                    LatLng startPoint=new LatLng(General.homeHarborLat,General.homeHarborLng);
                                    // The home harbor is snapped to the nearest waypoint within
                                    // 20000.0 before routing. The cancel entry (index 2) falls
                                    // through and does nothing.
                                    beginNewRoute(startPoint, router.findNearestWaypoint(startPoint,20000.0));
                                    tryStartRoute(startNavigation, isResume, true);
                                    break;
                            }
                        });
                        IconListAdapter.applyTitle(getResources().getString(R.string.action_start_navigation), builder, MainActivity.getInstance());
                        MapUtils.showDialog(builder);
                        return;
                    }
                }else{
                    tryStartRoute(startNavigation, isResume, true);
                    return;
                }
                return;
            }
            // With no positioned target and no marker list, there is nothing to route to, so the
            // controls are reset.
            if((targetMarker==null||!targetMarker.hasPosition())&&markerList==null) {
                resetRouteControls();
                reloadLastSearch();
            } else {
                if (startNavigation && (this.boatMarker != null && this.boatMarker.hasPosition() || this.currentLocation != null)) {
                    if (this.adController != null) {
                        this.adController.announceCancel();
                    }
                    showCancelButton();
                    reloadLastSearch();
                    showTitle("" + getResources().getText(R.string.action_create_route));
                    this.runDelayed(25, () -> startRouteService(isResume),true);
                } else if (startNavigation) {
                    AppLog.error("navshipstartroute", "UNAVAILABLE");
                    showNoticeDialog();
                } else {
                    if (((targetMarker==null||!targetMarker.hasPosition()))&&(markerList==null|| markerList.isEmpty())) {
                        // We just want to show Map Controls/Data if we have something
                    } else {
                        AppLog.debug("navshiptag", "show button");
                        this.showNavshipButton();
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void restartApp(){
        // isRouteValid keeps the save/discard dialog from being shown twice. Either button clears
        // it again.
        if(!isRouteValid&&hasStaleFix()){
            isRouteValid =true;
            Intent mStartActivity = new Intent(this.getApplicationContext(), MainActivity.class);
            mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(mStartActivity);
            AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_NavShip_Dialog));
            dialog.setMessage(getResources().getString(R.string.start_text8)).setTitle(getResources().getString(R.string.start_title8));
            dialog.setPositiveButton(getResources().getString(R.string.action_save_route), (dialog1, which) -> {
                isRouteValid =false;
                saveOrPrompt(1);
            });
            dialog.setNegativeButton(getResources().getString(R.string.action_discard_route), (dialog1, which) -> {
                isRouteValid =false;
                newRoute();
                refreshState();
            });
            MapUtils.showDialog(dialog);
        }else{
            isRouteValid =false;
            newRoute();
            refreshState();
        }
    }

    /**
     * Returns 0 when the system dimension does not exist or the lookup fails.
     */
    public int getNavigationBarHeight() {
        int result = 0;
        try {
            int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = getResources().getDimensionPixelSize(resourceId);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    public void removeRoutePoint(MapMarker2 item, int itemIndex, boolean updateRouter){
        // markerList and markerList2 are parallel, so the same index is removed from both.
        // itemIndex must be valid in each. An emptied markerList becomes null, which other methods
        // read as "no markers".
        if(this.markerList != null && this.markerList2 != null) {
            // The start point is recomputed while the removed marker is still in the list.
            updateStartPoint();
            if(updateRouter) {
                if (this.router != null) {
                    this.router.reset();
                }
            }
            item.setVisible(false);
            item.remove();
            this.markerList.remove(itemIndex);
            this.markerList2.remove(itemIndex);
            if(this.markerList.isEmpty()){
                this.markerList =null;
            }
        }
    }

    public void loadNfbs(){
        if(this.nfbList!=null||General.offline){
            return;
        }
        // A non-null list marks notices as loaded or loading. Because it is set before the
        // download, repeated calls do nothing, and a failed download is not retried later.
        this.nfbList =new ArrayList<NoticeMarker>();
        runDelayed(10, () -> {
            URL jsonUrl = null;
            try {
                jsonUrl = new URL("https://vesselapp.example/nts/all.json");
                final BufferedReader readerForm = new BufferedReader(new InputStreamReader(jsonUrl.openStream()));
                StringBuilder sb = new StringBuilder();
                String jsonString;

                while ((jsonString = readerForm.readLine()) != null) {
                    sb.append(jsonString);
                }

                readerForm.close();
                try {
                    JSONArray jsonArray = new JSONArray(sb.toString());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        if (obj != null) {
                            // A missing key makes getString throw JSONException, which aborts the
                            // whole parse and not just this entry.
                            LatLng waypoint = RouteCalculator.parseLatLng(obj.getString("position"));
                            if (waypoint != null) {
                                String contents = obj.getString("contents");
                                String sourceText = obj.getString("source");
                                if (contents == null || contents.isEmpty()) {
                                    // Empty contents fall back to the digest label when a source
                                    // is given, and to the generic notice label otherwise.
                                    if (sourceText != null && !sourceText.isEmpty()) {
                                        contents = getResources().getString(R.string.status_digest);
                                    } else {
                                        contents = getResources().getString(R.string.status_notice);
                                    }
                                }
                                // An entry is kept only when a router exists, f and g are both
                                // nonzero, and a waypoint lies within 2000.0. Kept notices are
                                // attached to that waypoint.
                                if ( this.router != null && waypoint.f!=0 && waypoint.g!=0) {
                                    NoticeMarker nfb = new NoticeMarker(obj.getString("country"), obj.getString("section"), contents,
                                            obj.getString("validity_period"), waypoint, obj.getString("code"), sourceText);
                                    NavPoint nfbTarget = router.findNearestWaypoint(waypoint, 2000.0);
                                    if (nfbTarget != null && this.nfbList!=null) {
                                        nfb.reset();
                                        nfbTarget.addNotice(nfb);
                                        nfbList.add(nfb);
                                    }
                                }
                            }
                        }
                    }
                    refreshNfbs(  true);
                    if(MainActivity.isActivityAlive()&&MainActivity.getInstance().nfbList!=null){
                        AppLog.error("navshipnfb", "> Successfully read Nfbs "+MainActivity.getInstance().nfbList.size());
                    }
                } catch (JSONException jsonEx) {
                    AppLog.error("navshipnfb","Error parsing NFB JSON: "+jsonEx.getMessage());
                    MainActivity.showMessage(getResources().getString(R.string.action_error_nfbs));
                }
            } catch (Exception e) {
                AppLog.error("navshipnfb","NFB Parser Error: "+e.getMessage());
                MainActivity.showMessage(getResources().getString(R.string.action_error_nfbs));
            }

        },false);
    }

    /**
     * One failing item ends the loop, so the remaining stations are not geocoded.
     */
    public void geocodeStations() {
        try {
            if (!General.offline && this.chartItems != null && !this.chartItems.isEmpty()) {
                for (Object item : this.chartItems) {
                    NavPoint item2 = (NavPoint) item;
                    reverseGeocode(item2.getPosition(), false,  item2,true);
                }
            }
        }catch (Exception e){
            AppLog.error("navshiptag","Error NavShip Internal Geocoder: "+e.getMessage());
        }
    }

    /**
     * No ad is shown for premium users or while the heading is locked. Online, about 60% of calls
     * open the premium video. Offline, the interstitial is always used.
     */
    public void maybeShowAd(){
        if(!isPremiumActive()&&canShowAd&&!headingLocked) {
            if(!General.offline&&Math.random() < 0.6){
                openPremiumVideo();
            }else {
                showInterstitialAd();
            }
        }
    }

}
