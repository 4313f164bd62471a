/*
 * Shows a directory's contents as a clickable preference list and acts on the chosen entry.
 * onCreate loads label strings, then fills the list from the static currentDir, which starts at
 * the public Downloads folder and keeps the last visited folder across fragment instances.
 * Clicking a folder or the up entry refills the same screen; clicking a file imports it according
 * to the static fileExtension; when fileExtension is empty, a top entry instead saves the shown
 * folder as a second tile path. The activity and track fragment are reached through static weak
 * references set by setActivity and setTrackFragment.
 */
package app.maps;

import app.map.Place;
import app.map.RouteFileIo;
import app.map.TileDownloader;
import app.map.AppLog;

import app.map2.Track;

import marker.render.FontOverride;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.dialogs.ImageTextPreference;
import de.valrovan.navship.settings.General;
import de.valrovan.navship.settings.SettingView;
import de.valrovan.navship.settings.TrackOverview;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileBrowserFragment extends PreferenceFragment {
  /**
   * Decides which importer runs and, when empty, switches the list to folder-picking mode.
   */
  public static String fileExtension = ".gpx";
  private static File currentDir;
  private static WeakReference fragmentRef;
  private static PreferenceScreen fileScreen;
  public static SettingView settingView;
  private String folderName = "";
  private String parentLabel = "";
  private String emptyPath = "";
  private String sizeLabel = "";
  private static WeakReference activityRef;
  private String downloadsPath = "";
  
  /**
   * Stores the place's path as General's second tile path, turns that path on, saves and refreshes
   * settings, then closes the hosting activity.
   */
  private void importTrack(Place place) {
    General.secondTilePath = place.getDescription();
    General.useSecondPath = true;
    General.saveSettings();
    General.saveAndRefresh();
    getActivity().finish();
  }

  /**
   * Folders are sorted, then files sorted and appended; an up entry and, in folder-picking mode, a
   * select entry are then inserted at the top, the select entry ending first.
   */
  private void populateList(File dir) {
    if (fileScreen != null) {
      fileScreen.removeAll();
    }
    File[] items = dir.listFiles();
    String dirName = dir.getName();
    // A folder named "0" gets the internal-storage label; an empty name, as for the filesystem
    // root, gets the no-folder label below.
    if (dirName.equalsIgnoreCase("0")) {
      dirName = getResources().getString(R.string.EXPLORE_ADD_TRACK_INTERNAL);
    }
    SettingView.windowTitle = dirName.equalsIgnoreCase("") ? getResources().getString(R.string.EXPLORE_FILE_NO_FOLDER) : dirName;
    List paths = new ArrayList();
    List files = new ArrayList();
    if (items != null) {
      try {
        for (File item : items) {
          if (item.isDirectory()) {
            paths.add(new Place(item.getName(), folderName, item.getAbsolutePath()));
          } else {
            // Files are not filtered by extension: any file is listed whenever an extension is
            // set, and none in folder-picking mode. Each file's second line is the size label plus
            // its formatted length.
            if (!fileExtension.isEmpty()) {
              files.add(new Place(item.getName(), sizeLabel + ": " + TileDownloader.formatSize(item.length()), item.getAbsolutePath()));
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    Collections.sort(paths);
    Collections.sort(files);
    paths.addAll(files);
    if (!dir.getName().equalsIgnoreCase(downloadsPath)) {
      paths.add(0, new Place(getResources().getString(R.string.FOLDER_UP), getResources().getString(R.string.FOLDER_OPEN), dir.getParent()));
    }
    
    if (fileExtension.isEmpty()) {
      paths.add(0, new Place(getResources().getString(R.string.RANGE_SIZE), getResources().getString(R.string.APP_NAME), dir.getAbsolutePath()));
    }
    
    for (Object path : paths) {
      fileScreen.addPreference(createPreference((Place)path));
    }
  }


  /**
   * Picks the icon from the entry's labels rather than a type field: name equal to the up label,
   * name equal to the select label, region equal to the folder label, otherwise a file. The labels
   * loaded in onCreate must therefore be set before this runs.
   */
  private ImageTextPreference createPreference(Place place) {
    ImageTextPreference plainPreference;
    
    if (place.getName().equals(parentLabel)) {
      plainPreference = new ImageTextPreference(getActivity(), place, R.drawable.ic_up_arrow, false);
    } else if (place.getName().equals(emptyPath)) {
      plainPreference = new ImageTextPreference(getActivity(), place, R.drawable.ic_download_white_24dp, false);
    } else {
      if (place.getRegion().equals(folderName)) {
        plainPreference = new ImageTextPreference(getActivity(), place, R.drawable.gpxm, false);
      } else {
        int length = place.getDescription().length();
        // Compares the path's last four characters, so four-character extensions match: for
        // "/x/a.GPX" with ".gpx", substring gives ".GPX", which matches ignoring case and selects
        // the grid icon.
        if (length > 4 && place.getDescription().substring(length - 4).equalsIgnoreCase(fileExtension)) {
          plainPreference = new ImageTextPreference(getActivity(), place, R.drawable.ic_settings_grid, true);
        } else {
          plainPreference = new ImageTextPreference(getActivity(), place, R.drawable.settings, true);
        }
      }
    }

    plainPreference.setOnPreferenceClickListener(preference -> {
      Place result = ((ImageTextPreference)preference).toInfo();
      // toInfo may return null; the click is still reported as handled.
      if (result == null || result.getRegion() == null) {
        return true;
      }
      if (result.getName().equalsIgnoreCase(emptyPath)) {
        importTrack(result);
      } else {
        if (result.getRegion().equalsIgnoreCase(folderName) || result.getName().equalsIgnoreCase(parentLabel)) {
          // The up entry at the filesystem root has a null parent path, so clicking it does
          // nothing.
          if (result.getDescription() != null) {
            File selected = new File(result.getDescription());
            currentDir = selected;
            populateList(selected);
          }
        } else {
          importFile(result);
        }
      }
      return true;
    });
    return plainPreference;
  }

  /**
   * Branches on the static fileExtension, not the clicked file's name: with ".kmz" set, any listed
   * file goes to extractZipArchive.
   */
  private void importFile(Place place) {
    boolean compressedFile;
    if (fileExtension.equalsIgnoreCase(".gpx")) {
      try (FileInputStream inputSource = new FileInputStream(place.getDescription())) {
        Track track = new Track();
        track.exportRoute(RouteFileIo.readGpxPoints(inputSource), place.getName());
        // The activity is finished only after parsing and export succeed; a parse error is logged
        // and shows a bad-file message if the activity is alive.
        if (isFragmentAlive()) {
          getTrackFragment().updateTracks();
        }
        getActivity().finish();
      } catch (FileNotFoundException exception) {
        exception.printStackTrace();
      } catch (Exception exception) {
        AppLog.error("navshipparse", "Parsing ends with error: " + exception.getMessage());
        if (isActivityAlive()) {
          MainActivity.showMessage(getResources().getString(R.string.EXPLORE_BAD_FILE));
        }
      }
    }

    // Also requires a live main activity, so with none set, zip and kmz clicks leave the screen
    // open.
    compressedFile = isActivityAlive() 
      && (fileExtension.equalsIgnoreCase(".zip") 
      || fileExtension.equalsIgnoreCase(".kmz")); 
 
    if (compressedFile) {
      if(isActivityAlive()) {
        getMainActivity().extractZipArchive(place.getDescription());
      }
      getActivity().finish();
    }
  }
    
  public static void setFileExtension(String extension) {
    fileExtension = extension;
  }
  
  public static void setActivity(MainActivity activity) {
    activityRef = new WeakReference<>(activity);
  }
  
  public static void setTrackFragment(TrackOverview.TrackFragment fragment) {
    fragmentRef = new WeakReference<>(fragment);
  }
  
  /**
   * Callers check isActivityAlive first; before any setActivity call, activityRef is null.
   */
  private static MainActivity getMainActivity() {
    return (MainActivity) activityRef.get();
  }
  
  private static TrackOverview.TrackFragment getTrackFragment() {
    return (TrackOverview.TrackFragment) fragmentRef.get();
  }
  
  private static boolean isFragmentAlive() {
    return fragmentRef != null && fragmentRef.get() != null;
  }
  
  private static boolean isActivityAlive(){
    return activityRef != null && activityRef.get() != null;
  }

  public void onCreate(Bundle savedState){
    super. onCreate(savedState);
    
    FontOverride.setFont(getContext().getApplicationContext(), "SERIF", "roboto.ttf");
    
    // The preference XML must be loaded before findPreference can locate "fileview", and the
    // labels below must be read before populateList, since createPreference compares entries
    // against them.
    addPreferencesFromResource(R.xml.files);
    setHasOptionsMenu(true);

    fileScreen = (PreferenceScreen)findPreference("fileview");

    folderName = getResources().getString(R.string.FOLDER_CONTAINER);
    
    parentLabel = getResources().getString(R.string.FOLDER_UP);
    
    emptyPath = getResources().getString(R.string.RANGE_SIZE);

    sizeLabel = getResources().getString(R.string.FILE_SIZE);

    downloadsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
    
    if(currentDir == null) {  
      currentDir = new File(downloadsPath);
    }
    
    populateList(currentDir);

  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
    View view = super.onCreateView(inflater, container, savedState);
    if (view != null) {
      view.setBackgroundColor(getResources().getColor(R.color.floralwhite));
      view.setFitsSystemWindows(true);
    }
    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Clears the static screen so it does not outlive this fragment; the next instance sets it
    // again in onCreate.
    fileScreen = null;
  }

  public boolean onOptionsItemSelected(MenuItem menuItem) {
    if (menuItem.getItemId() == android.R.id.home) {
      startActivity(new Intent(getActivity(), SettingView.class));
      return true;
    }
    return super.onOptionsItemSelected(menuItem);
  }
}
