/*
 * Starts the app the way a launcher would and then prints what the main screen offers. It asks the
 * package manager for the launcher entry and builds that activity by class name. It prepares a
 * returning user with a stored area choice, then waits for the start service request and runs that
 * service until its start-up flag clears. After one position fix it prints the title, the
 * clickable leaves and the visible texts of the view tree, the drawer ids and the map's contents.
 * Any missing step throws an AssertionError instead of printing.
 */
package de.valrovan.navship;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.valrovan.navship.drawers.DrawerItem;
import de.valrovan.navship.services.StartService;

/**
 * The app's start, with Robolectric as its host: does the launcher's part and no more, then prints
 * what the main screen holds. Not one of the tests (surefire's default pattern leaves it out); run
 * it with {@code mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // the launcher finds the app's entry in its manifest
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Only activities declaring MAIN and LAUNCHER in this package match, so an empty list
        // means the manifest has no launcher entry.
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        if (entries.isEmpty()) {
            throw new AssertionError("the manifest names no launcher activity");
        }
        launcher.setClassName(entries.get(0).activityInfo.packageName, entries.get(0).activityInfo.name);

        // a returning user: terms accepted, the Netherlands chosen on the area screen, location granted
        ReturningUser.setUp();
        // Written before the activity is built, so the area choice is already on disk when the app
        // reads it at creation.
        try (FileWriter countries = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), "countries_ok.set"))) {
            countries.write("null#NL#");
        }
        // Builds whatever class the launcher entry names. The cast fails with a ClassCastException
        // if that class is not MainActivity.
        MainActivity main = (MainActivity) Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(android.app.Activity.class), launcher).setup().get();
        ReturningUser.settle();

        // the start-up work that the app hands to its start service
        Intent startup = null;
        // Each round settles first and then looks for the request. The loop ends at the first
        // start service intent or after 20 rounds.
        for (int i = 0; i < 20 && startup == null; i++) {
            ReturningUser.settle();
            startup = ReturningUser.startedService(main, StartService.class);
        }
        if (startup == null) {
            throw new AssertionError("the app asked for no start service");
        }
        // Only create() is driven here, not a start command. The loop below then gives up to 30
        // settle rounds for StartService.startingUp to turn false, and it ends quietly if the flag
        // stays true.
        Robolectric.buildService(StartService.class, startup).create();
        for (int i = 0; i < 30 && StartService.startingUp; i++) {
            ReturningUser.settle();
        }
        ReturningUser.moveTo(main, 52.9601, 5.6201);

        System.out.println("== " + main.getTitle());
        List<String> buttons = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        collect(main.getWindow().getDecorView(), buttons, texts);
        System.out.println("buttons: " + String.join(", ", buttons));
        System.out.println("status and info panel: " + String.join(" | ", texts));
        System.out.println("drawer: " + DrawerItem.ids);
        GoogleMap map = main.mapView;
        if (map == null) {
            throw new AssertionError("the main screen has no map");
        }
        List<String> markers = new ArrayList<>();
        // Only visible markers are listed. A marker without a title is printed as "marker" with
        // its position.
        for (Marker marker : map.markers) {
            if (marker.isVisible()) {
                markers.add((marker.getTitle() != null ? marker.getTitle() : "marker") + " " + marker.getPosition());
            }
        }
        System.out.println("map: camera " + map.getCameraPosition() + "; markers " + markers + "; lines " + map.polylines.size()
                + ", areas " + map.polygons.size() + ", circles " + map.circles.size() + ", overlays " + map.groundOverlays.size() + ", tile overlays " + map.tileOverlays.size());
    }

    /**
     * Walks the view tree depth first and skips any view that is not VISIBLE together with its
     * whole subtree. A clickable view with no children counts as a button. Any other TextView with
     * non-blank text counts as text. A clickable ViewGroup with children is neither, but its
     * children are still visited.
     */
    private static void collect(View view, List<String> buttons, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views with a positive id are named by their resource entry name, so a button with id
        // PrimaryButton prints as PrimaryButton. Other views take their class's simple name.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : view.getClass().getSimpleName();
        if (view.isClickable() && !(view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0)) {
            // A clickable TextView with an empty text is listed by name alone, without quotes.
            buttons.add(view instanceof TextView && ((TextView) view).getText().length() > 0 ? name + " \"" + ((TextView) view).getText() + "\"" : name);
        } else if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            texts.add(((TextView) view).getText().toString().trim());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), buttons, texts);
        }
    }
}
