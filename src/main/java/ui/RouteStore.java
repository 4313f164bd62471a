package ui;

import de.valrovan.navship.Constants;
import de.valrovan.navship.MainActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The routes saved on this device: refresh() lists the route files of the route folder and keeps
 * their names in the activity's routes file. While the store is disabled (offline mode), refresh
 * leaves that file as it is.
 */
public class RouteStore {
    private static WeakReference<MainActivity> activityRef = new WeakReference<>(null);
    private boolean enabled = true;

    public static void setActivity(MainActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void refresh() {
        MainActivity activity = activityRef.get();
        if (!enabled || activity == null || activity.routesFilePath.isEmpty()) {
            return;
        }
        List<String> names = new ArrayList<>();
        File[] files = new File(activity.currentTitle).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(Constants.ROUTE_FILE_ENDING)) {
                    names.add(file.getName().substring(0, file.getName().length() - Constants.ROUTE_FILE_ENDING.length()));
                }
            }
        }
        Collections.sort(names);
        try (FileWriter writer = new FileWriter(activity.routesFilePath)) {
            for (String name : names) {
                writer.write(name + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
