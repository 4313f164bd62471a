/*
 * Full-screen picker for the boat type: nine tappable layouts, each bound to a type byte and
 * arranged in a grid that depends on orientation. A tap stores the type in MyBoat, finishes the
 * activity and may open QuickHelp afterwards. It also refreshes the boat settings fragment and the
 * main activity, and saves. The main activity and the fragment are reached through static weak
 * references that the static setters fill. Back and up navigation close the screen only when
 * closeOnBack is set.
 */
package de.valrovan.navship.settings;

import app.map.MapUtils;
import de.valrovan.navship.components.LocaleHelper;

import marker.render.FontOverride;


import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.appcompat.app.AppCompatActivity;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;

import java.lang.ref.WeakReference;

public class BoatPreference extends AppCompatActivity {

    LinearLayout typeOneLayout;
    LinearLayout typeFourLayout;
    LinearLayout typeNineLayout;
    LinearLayout typeFiveLayout;
    LinearLayout typeSixLayout;
    LinearLayout typeSevenLayout;
    LinearLayout typeEightLayout;
    LinearLayout typeTwoLayout;
    LinearLayout typeThreeLayout;

    TableRow firstRow;
    TableRow secondRow;
    TableRow thirdRow;
    TableLayout table;

    /**
     * When false, back and up are ignored, so the screen can only be left by choosing a boat type.
     */
    public static boolean closeOnBack = false;

    private static boolean isMainActivityAlive() {
        return mainActivityRef != null && mainActivityRef.get() != null;
    }

    /**
     * Does nothing unless the main activity is alive. finish() only requests closing, so the steps
     * after finishWithHelp still run in this call. The fragment is updated before saving and its
     * summaries after saving, each only while its weak reference still holds.
     */
    private void selectBoatType(byte type) {
        if (isMainActivityAlive()) {
            finishWithHelp();
            MyBoat.boatType = type;
            getMainActivity().refreshNavigationDrawer();
            if (fragmentRef != null && fragmentRef.get() != null) {
                ((MyBoat.MyBoatPreferenceFragment) fragmentRef.get()).updateConsumptionArea();
            }
            MyBoat.saveSettings();
            if (fragmentRef != null && fragmentRef.get() != null) {
                MyBoat.updateSummaries(getMainActivity(), (PreferenceFragment) fragmentRef.get());
            }
            notifyMainActivity();
        }

    }

    /**
     * Raw weak references that stay null until the static setters run.
     */
    private static WeakReference fragmentRef;
    private static WeakReference mainActivityRef;

    public static void setMainActivity(MainActivity activity) {
        mainActivityRef = new WeakReference(activity);
    }

    public static void setFragment(MyBoat.MyBoatPreferenceFragment fragment) {
        fragmentRef = new WeakReference(fragment);
    }

    public static void notifyMainActivity() {
        if (isMainActivityAlive()) {
            getMainActivity().updateBoatIcon();
        }
    }

    /**
     * Keeps a second tap from finishing twice or scheduling a second QuickHelp.
     */
    private boolean finishing = false;

    private void finishWithHelp() {
        if (!finishing) {
            finishing = true;
            // The help flag is cleared and saved inside the delayed action, so QuickHelp opens
            // once. The launch is posted 100 ms later on this thread's looper, while finish() runs
            // right away.
            if (General.showQuickHelp && isMainActivityAlive()) {
                BoatPreference thisView = this;
                Handler h = new Handler();

                h.postDelayed(() -> {
                    General.showQuickHelp = false;
                    General.saveSettings();
                    thisView.startActivity(new Intent(getMainActivity(), QuickHelp.class));
                }, 100);
            }
            finish();
        }
    }

    private static MainActivity getMainActivity() {
        MainActivity a = (MainActivity) mainActivityRef.get();
        return a;
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(LocaleHelper.onAttach(context));
    }

    /**
     * Returns true even when nothing happens, so up never falls through to default handling.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (closeOnBack) {
            finish();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (closeOnBack) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FontOverride.setFont(getApplicationContext(), "SERIF", "roboto.ttf");

        setContentView(R.layout.boat_preference);

        MapUtils.setupActionBar(getSupportActionBar(), closeOnBack);

        table = findViewById(R.id.table);

        BoatPreference preference = this;

        // Field names follow the type byte sent, not the layout id; e.g. layout_boat2 selects type
        // 4 and layout_boat4 selects type 3.
        typeOneLayout = findViewById(R.id.layout_boat1);
        typeOneLayout.setOnClickListener(v -> preference.selectBoatType((byte) 1));

        typeFourLayout = findViewById(R.id.layout_boat2);
        typeFourLayout.setOnClickListener(v -> preference.selectBoatType((byte) 4));

        typeNineLayout = findViewById(R.id.layout_boat3);
        typeNineLayout.setOnClickListener(v -> preference.selectBoatType((byte) 9));

        typeThreeLayout = findViewById(R.id.layout_boat4);
        typeThreeLayout.setOnClickListener(v -> preference.selectBoatType((byte) 3));

        typeTwoLayout = findViewById(R.id.layout_boat5);
        typeTwoLayout.setOnClickListener(v -> preference.selectBoatType((byte) 2));

        typeFiveLayout = findViewById(R.id.layout_boat6);
        typeFiveLayout.setOnClickListener(v -> preference.selectBoatType((byte) 5));

        typeSixLayout = findViewById(R.id.layout_boat7);
        typeSixLayout.setOnClickListener(v -> preference.selectBoatType((byte) 6));

        typeSevenLayout = findViewById(R.id.layout_boat8);
        typeSevenLayout.setOnClickListener(v -> preference.selectBoatType((byte) 7));

        typeEightLayout = findViewById(R.id.layout_boat9);
        typeEightLayout.setOnClickListener(v -> preference.selectBoatType((byte) 8));

        firstRow = findViewById(R.id.first_row);
        secondRow = findViewById(R.id.second_row);
        thirdRow = findViewById(R.id.third_row);

        // A view can have only one parent, so the rows are emptied before the boat layouts are
        // spread over them.
        firstRow.removeAllViews();
        secondRow.removeAllViews();
        thirdRow.removeAllViews();

        // landscape uses two rows, portrait three
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape puts types 5 to 8 in the first row and 1, 2, 3, 4, 9 in the second; the
            // weight sum of 2 matches the two filled rows, and the third row stays empty.
            firstRow.addView(typeFiveLayout);
            firstRow.addView(typeSixLayout);
            firstRow.addView(typeSevenLayout);
            firstRow.addView(typeEightLayout);

            secondRow.addView(typeOneLayout);
            secondRow.addView(typeTwoLayout);
            secondRow.addView(typeThreeLayout);
            secondRow.addView(typeFourLayout);
            secondRow.addView(typeNineLayout);
            table.setWeightSum(2);
        } else {
            // Portrait places three rows of three, in the order 1 2 3, 5 6 7, 8 4 9.
            firstRow.addView(typeOneLayout);
            firstRow.addView(typeTwoLayout);
            firstRow.addView(typeThreeLayout);

            secondRow.addView(typeFiveLayout);
            secondRow.addView(typeSixLayout);
            secondRow.addView(typeSevenLayout);

            thirdRow.addView(typeEightLayout);
            thirdRow.addView(typeFourLayout);
            thirdRow.addView(typeNineLayout);

            table.setWeightSum(3);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Same closeOnBack rule as the back key; the item is reported as handled either way.
        if (id == android.R.id.home) {
            if (closeOnBack) {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
