/*
 * Shows details for one saved route and offers load, reverse load, share, export, rename and
 * delete actions for it. The route is described by static fields that a caller fills through
 * setRouteData before starting the activity. Weak references to the main activity and the routes
 * list fragment let the actions reach them without keeping them alive. onCreate wires the buttons
 * and runs loadPreview on a background thread; for online routes that fetches a preview image,
 * falls back to downloadRoute once if the fetch fails, and then shows the upload date.
 * RouteRenameDialog reads and rewrites the same static fields.
 */
package de.valrovan.navship.activities;

import app.map.MarkerIcons;
import app.map.ApiClient;
import app.map.GpxExporter;
import app.map.MapUtils;
import app.map.AppLog;
import de.valrovan.navship.components.LocaleHelper;

import marker.render.FontOverride;


import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.settings.RoutesSettingsFragment;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RouteLoadInfo extends AppCompatActivity {

    /**
     * Route state is static so it carries over from setRouteData into onCreate and is shared with
     * RouteRenameDialog; isOnline selects remote or local handling throughout, and isOwned shows
     * or hides delete and rename.
     */
    public static String routeId   = "";
    public static String routeHash = "";
    public static String createdAt = "";
    public static String routeTitle = "Route";
    public static String fileName = "";
    public static boolean isOnline = false;
    public static boolean isOwned  = false;

    /**
     * Set by the first downloadRoute call and never cleared, so each activity instance requests
     * the route download at most once, even when the image load fails again on the retry.
     */
    private boolean loadRequested = false;
    /**
     * Weak so these static fields do not keep the main activity or list fragment from being
     * collected; call hasMainActivity or hasSettings before the matching getter.
     */
    private static WeakReference activityRef;
    private static WeakReference settingsRef;

    /**
     * Must run before this activity starts, because onCreate reads routeTitle, isOnline and
     * isOwned to build the screen.
     */
    public static void setRouteData(String id, String date, String hash, String title, String file, boolean isOnlineRoute, boolean isOwn) {
        routeId   = id;
        routeHash = hash;
        createdAt = date;
        routeTitle = title;
        fileName  = file;
        isOnline  = isOnlineRoute;
        isOwned   = isOwn;
    }

    public static void setMainActivity(MainActivity ma) {
        activityRef = new WeakReference(ma);
    }

    public static void setSettings(RoutesSettingsFragment.RoutesListFragment s) {
        settingsRef = new WeakReference(s);
    }

    /**
     * The preview image is named after the route hash.
     */
    private String buildImageUrl() {
        return "https://chartshare.example/user_images/" + routeHash + ".jpg";
    }

    // Format: [>]id_createdAt_hash!!!content ('>' marks an online route)
    private String buildRouteCode() {
        // Example: an online route with id 7, createdAt t, hash ab and content a\r\nb gives
        // >7_t_ab!!!a\nb; shareRoute splits this same layout back apart.
        StringBuilder code = new StringBuilder();
        if (isOnline) code.append(">");
        code.append(routeId).append("_").append(createdAt).append("_").append(routeHash);
        code.append("!!!").append(fileName.replace("\r\n", "\n"));
        return code.toString();
    }

    static boolean hasMainActivity() {
        return activityRef != null && activityRef.get() != null;
    }

    /**
     * Casts the referent without checks: this throws NullPointerException if setMainActivity was
     * never called and returns null once the activity is collected, so callers guard with
     * hasMainActivity.
     */
    static MainActivity getMainActivity() {
        return (MainActivity)activityRef.get();
    }

    static RoutesSettingsFragment.RoutesListFragment getSettings() {
        return (RoutesSettingsFragment.RoutesListFragment)settingsRef.get();
    }

    static boolean hasSettings() {
        return settingsRef != null && settingsRef.get() != null;
    }

    /**
     * Reads the URL content as a stream and decodes it into a Drawable. On any failure it returns
     * null after calling downloadRoute, so the preview is retried once that server call ends.
     */
    private Drawable loadImageDrawable(String imageUrl) {
        Drawable d = null;

        try {
            Log.e("navshiproutes", "Image Url: " + imageUrl);
            // Try-with-resources closes the network stream even if decoding throws.
            try (InputStream stream = (InputStream)(new URL(imageUrl)).getContent()) {
                Log.e("navshiproutes", "Image Url OK");
                d = Drawable.createFromStream(stream, "src name");
                Log.e("navshiproutes", "Image Url OK 2");
            }
        } catch (Exception ex) {
            Log.e("navshiproutes", "Image Url Error: " + ex.getMessage());
            this.downloadRoute();
        }

        return d;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Does nothing, leaving this screen open, unless the main activity is alive and has a router.
     * Online routes load from the full route code and local ones from the file name; the old route
     * is reset before loading, and the map is zoomed to the new one after.
     */
    private void loadRoute(boolean reverse) {
        if (hasMainActivity() && getMainActivity().router != null) {
            getMainActivity().resetRoute();
            getMainActivity().router.loadRouteByName(isOnline ? this.buildRouteCode() : fileName, false, reverse);
            getMainActivity().zoomToFitRoute();
            if (hasSettings()) {
                // Closes the routes list's activity as well, then this one.
                getSettings().finishActivity();
            }
            finish();
        }
    }

    /**
     * Posts the route id and hash to the share endpoint on a background thread. Success and error
     * both rerun loadPreview on another background thread, so the preview is retried whatever the
     * result.
     */
    private void downloadRoute() {
        if (!loadRequested) {
            loadRequested = true;
            AsyncTask.execute(() -> {
                String url = "https://chartshare.example/share/getRoute.php?id=" + routeId + "&hash=" + routeHash;
                Log.e("navshiproutes", "url: " + url);
                ApiClient apiClient = new ApiClient();
                apiClient.setOnSuccess(() -> {
                    AsyncTask.execute(() -> {
                        Log.e("navshiproutes", "CALL SUCCESS");
                        this.loadPreview();
                    });
                });
                apiClient.setOnError(() -> {
                    AsyncTask.execute(() -> {
                        Log.e("navshiproutes", "CALL FAILED");
                        this.loadPreview();
                    });
                });
                apiClient.post(url);
            });
        }
    }

    /**
     * Rebuilds the share link from a route code rather than from the static fields. Example:
     * >7_t_ab!!!x splits into the header >7_t_ab and the blocks >7, t and ab, giving id 7 and hash
     * ab. Codes without !!! or with fewer than three header blocks are ignored without any
     * message.
     */
    public void shareRoute(String routeCode, String routeTitle) {
        AppLog.error("navshiproutes", "URL: " + routeCode);
        AppLog.error("navshiproutes", "NAME: " + routeTitle);
        String[] parts = routeCode.split("!!!");
        if (parts.length > 1) {
            String[] blocks = parts[0].split("_");
            if (blocks.length > 2) {
                String routeId = blocks[0].replace(">", "");
                String routeHash = blocks[2];

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                String url = "https://chartshare.example/share/getRoute.php?id=" + routeId + "&hash=" + routeHash;
                AppLog.error("navshiproutes", "Share Link: " + url);
                // The link goes out as plain text through ACTION_SEND.
                sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                sendIntent.setType("text/plain");
                this.startActivity(sendIntent);
            }
        }
    }

    /**
     * Parses createdAt as yyyy-MM-dd HH:mm:ss and rewrites it as dd.MM.yyyy HH:mm:ss in the type
     * text view, replacing the online/offline label onCreate put there. A parse error is printed
     * and leaves that label unchanged.
     */
    private void showRouteDate() {
        try {
            TextView routeDate = (TextView)this.findViewById(R.id.route_info_type_txt);
            SimpleDateFormat inputDateFormate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = inputDateFormate.parse(createdAt);
            DateFormat outputDateFormatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
            if (date != null) {
                String dateString = outputDateFormatter.format(date);
                routeDate.setText(this.getResources().getString(R.string.route_upload_date_label) + ": " + dateString);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called off the UI thread because the online branch does network I/O; view updates are posted
     * with runOnUiThread.
     */
    private void loadPreview() {
        final ImageView iv = (ImageView)this.findViewById(R.id.route_info_preview_image);
        if (isOnline) {
            final Drawable d = this.loadImageDrawable(this.buildImageUrl());
            // A missing image leaves both the image and the date unshown. The retry after
            // downloadRoute gets another chance, and a failure on that retry starts no further
            // download because loadRequested is already set.
            if (d != null) {
                this.runOnUiThread(() -> {
                    iv.setImageDrawable(d);
                    this.showRouteDate();
                });
            }
        } else {
            this.runOnUiThread(() -> {
                this.showRouteDate();
            });
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the id in the first case closes the screen; all other items go to the superclass.
        switch(item.getItemId()) {
            case 16908332:
                this.finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Confirming deletes the route and then reloads the routes list and closes this screen, except
     * when a local file delete fails; cancelling only dismisses the dialog.
     */
    public void showDeleteDialog(String title, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_AppCompat_Dialog_Alert));
        builder.setMessage(this.getResources().getString(R.string.delete_route_question)).setTitle(title);
        builder.setPositiveButton(this.getResources().getString(R.string.delete_dialog_btn), (dialog, id) -> {
            if (isOnline) {
                // Online routes are deleted remotely by their createdAt value through the router.
                String createdAtToDelete = createdAt;
                if (hasMainActivity() && getMainActivity().router != null) {
                    getMainActivity().router.deleteRemoteRoute(createdAtToDelete);
                }
            } else if (hasMainActivity()) {
                // Local routes are files under the main activity's currentTitle path.
                File file = new File(getMainActivity().currentTitle + "/" + fileName);
                if (!file.delete()) {
                    Log.e("navshiproutes", "File could not be deleted: " + fileName);
                    MainActivity.showMessage(getMainActivity().getResources().getString(R.string.error_route_file));
                    // Returning here skips the reload and finish, so the screen stays open after a
                    // failed delete.
                    return;
                } else {
                    MainActivity.showMessage(getMainActivity().getResources().getString(R.string.select_route_hint));
                }
            }

            if (hasSettings()) {
                getSettings().reloadRoutes();
            }

            finish();
        });
        builder.setNegativeButton(this.getResources().getString(R.string.cancel_button_btn), (dialog, whichButton) -> {
        });
        MapUtils.showDialog(builder);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FontOverride.setFont(this.getApplicationContext(), "SERIF", "roboto.ttf");
        // The action bar title comes from the static routeTitle, so setRouteData must already have
        // run.
        MapUtils.setupActionBarWithTitle(this.getSupportActionBar(), true, routeTitle);
        this.setContentView(R.layout.route_info_view);

        ImageView iv = (ImageView)this.findViewById(R.id.route_info_load_icon);
        iv.setImageDrawable(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_solid_paper_plane));

        iv = (ImageView)this.findViewById(R.id.route_info_date_icon);
        iv.setImageDrawable(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_solid_calendar_week));

        iv = (ImageView)this.findViewById(R.id.route_info_share_icon);
        iv.setImageDrawable(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_solid_share));

        iv = (ImageView)this.findViewById(R.id.route_info_rename_icon);
        iv.setImageDrawable(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_solid_hammer));

        iv = (ImageView)this.findViewById(R.id.route_info_delete_icon);
        iv.setImageDrawable(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_solid_trash));

        LinearLayout layout   = (LinearLayout)this.findViewById(R.id.route_info_layout);
        ScrollView scrollView = (ScrollView)this.findViewById(R.id.routes_info_scrollview);
        int color = this.getResources().getColor(R.color.colorTextField);
        layout.setBackgroundColor(color);
        scrollView.setBackgroundColor(color);
        // The preview loads on a background thread so the image download does not block onCreate.
        AsyncTask.execute(() -> {
            this.loadPreview();
        });
        RelativeLayout button = (RelativeLayout)this.findViewById(R.id.route_info_load_btn);
        button.setOnClickListener((v) -> {
            Log.e("navshiproutes", "LOAD ROUTE: " + this.buildRouteCode());
            this.loadRoute(false);
        });
        button = (RelativeLayout)this.findViewById(R.id.route_info_reverse_load_btn);
        button.setOnClickListener((v) -> {
            Log.e("navshiproutes", "LOAD ROUTE REVERSE: " + this.buildRouteCode());
            this.loadRoute(true);
        });
        button = (RelativeLayout)this.findViewById(R.id.route_info_delete_btn);
        // Delete and rename are offered only for owned routes; otherwise their buttons are made
        // INVISIBLE, which hides them but keeps their space.
        if (isOwned) {
            button.setOnClickListener((v) -> {
                showDeleteDialog(routeTitle, this);
            });
        } else {
            button.setVisibility(View.INVISIBLE);
        }
        button = (RelativeLayout)this.findViewById(R.id.route_info_share_btn);
        // Only online routes have a share link; local ones get a disabled button, a
        // half-transparent icon and a not-shared label.
        if (isOnline) {
            button.setOnClickListener((v) -> {
                if (hasMainActivity() && getMainActivity().router != null) {
                    shareRoute(this.buildRouteCode(), routeTitle);
                }
            });
        } else {
            button.setEnabled(false);
            TextView shareTxt = (TextView)this.findViewById(R.id.route_info_share_txt);
            ImageView shareIcon = (ImageView)this.findViewById(R.id.route_info_share_icon);
            shareIcon.setImageAlpha(128);
            shareTxt.setText(this.getResources().getString(R.string.route_not_shared_label));
        }
        button = (RelativeLayout)this.findViewById(R.id.route_info_export_btn);
        // The label suffix is set once here from the premium state at creation, while the click
        // handler rechecks premium on every tap.
        if (hasMainActivity() && !getMainActivity().isPremiumActive()) {

            TextView exportTxt = (TextView)this.findViewById(R.id.route_info_export_txt);
            exportTxt.setText(this.getResources().getString(R.string.export_gpx_menu_txt) + " \uD83D\uDD12");
        }
        button.setOnClickListener((v) -> {
            if (hasMainActivity()) {

                if (getMainActivity().isPremiumActive()) {
                    // The exporter flag is set before the route is loaded forward, so that load
                    // runs with export switched on.
                    GpxExporter.exportEnabled = true;

                    this.loadRoute(false);
                } else {
                    getMainActivity().showPremiumInfo("RouteLoadInfo onCreate");
                }
            }
        });


        button = (RelativeLayout)this.findViewById(R.id.route_info_rename_btn);
        if (isOwned) {
            button.setOnClickListener((v) -> {
                if (hasMainActivity() && getMainActivity().router != null) {
                    // The dialog gets this activity both as the route owner and as its context,
                    // and it opens with the current title filled in.
                    RouteRenameDialog dialog = new RouteRenameDialog(this, this, R.string.dialog_route_rename, R.string.dialog_route_rename_hint, false);
                    dialog.getEditText().setText(routeTitle);
                    dialog.show();
                }
            });
        } else {
            button.setVisibility(View.INVISIBLE);
        }
        // This label is overwritten by the upload date once showRouteDate succeeds.
        TextView type = (TextView)this.findViewById(R.id.route_info_type_txt);
        if (isOnline) {
            type.setText(this.getResources().getString(R.string.label_online_route));
        } else {
            type.setText(this.getResources().getString(R.string.label_offline_route));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the title when a configuration change is handled without recreating the
        // activity.
        MapUtils.setupActionBarWithTitle(this.getSupportActionBar(), true, routeTitle);
    }
}
