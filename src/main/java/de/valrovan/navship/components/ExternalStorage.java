/*
 * Finds writable storage roots by reading mount points from /proc/mounts and
 * /system/etc/vold.fstab, keeping only the paths listed in both. Roots whose top-level contents
 * produce the same fingerprint are then dropped as duplicates. Results are keyed sdCard,
 * externalSdCard, then sdCard_2, sdCard_3 and so on. If nothing qualifies, the registered
 * MainActivity's storage directory is returned as sdCard.
 */
package de.valrovan.navship.components;

import de.valrovan.navship.MainActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * @noinspection unused
 */
public class ExternalStorage {

    private static WeakReference<MainActivity> mainActivity;

    public static void updateActivity(MainActivity activity) {
        mainActivity = new WeakReference<>(activity);
    }

    private static boolean isValidInstance() {
        return mainActivity != null && mainActivity.get() != null;
    }

    private static MainActivity getInstance() {
        return mainActivity.get();
    }

    public static final String SD_CARD = "sdCard";
    public static final String EXTERNAL_SD_CARD = "externalSdCard";

    public static Map<String, File> getAllStorageLocations() {
        Map<String, File> map = new HashMap<>(10);

        // Both lists are seeded with /mnt/sdcard, so that path always survives the intersection
        // below even if neither file lists it.
        List<String> mMounts = new ArrayList<>(10);
        List<String> mVold = new ArrayList<>(10);
        mMounts.add("/mnt/sdcard");
        mVold.add("/mnt/sdcard");

        try {
            File mountFile = new File("/proc/mounts");
            if (mountFile.exists()) {
                try (Scanner scanner = new Scanner(mountFile)) {
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    // Only lines for vold-managed block devices count, and their second
                    // space-separated field is taken as the mount point.
                    if (line.startsWith("/dev/block/vold/")) {
                        String[] lineElements = line.split(" ");
                        String element = lineElements[1];

                        if (!element.equals("/mnt/sdcard"))
                            mMounts.add(element);
                    }
                }
                }
            }
        } catch (Exception e) {
            // A read failure is only logged, and whatever was collected before it is kept.
            e.printStackTrace();
        }

        try {
            File voldFile = new File("/system/etc/vold.fstab");
            if (voldFile.exists()) {
                try (Scanner scanner = new Scanner(voldFile)) {
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    if (line.startsWith("dev_mount")) {
                        String[] lineElements = line.split(" ");
                        // The third field is the path, and anything from the first colon on is
                        // cut, so "/mnt/ext:auto" becomes "/mnt/ext".
                        String element = lineElements[2];
                        if (element.contains(":")) {
                            element = element.substring(0, element.indexOf(":"));
                        }

                        if (!element.equals("/mnt/sdcard")) {
                            mVold.add(element);
                        }
                    }
                }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i < mMounts.size(); i++) {
            String mount = mMounts.get(i);
            if (!mVold.contains(mount)) {
                // i is decremented after a removal so that the element shifted into slot i is
                // still checked.
                mMounts.remove(i--);
            }
        }
        mVold.clear();

        List<String> mountHash = new ArrayList<>(10);

        for (String mount : mMounts) {
            File root = new File(mount);
            if (root.exists() && root.isDirectory() && root.canWrite()) {
                File[] list = root.listFiles();
                // The fingerprint lists each child's name hash and length, e.g. "[h1:0, h2:512,
                // ]". Two mount points that list the same children in the same order give equal
                // strings, and only the first of them is kept.
                StringBuilder hash = new StringBuilder("[");
                if (list != null) {
                    for (File f : list) {
                        hash.append(f.getName().hashCode())
                                .append(":")
                                .append(f.length())
                                .append(", ");
                    }
                }
                hash.append("]");
                if (!mountHash.contains(hash.toString())) {
                    // Keys depend on how many roots are already stored: 0 gives sdCard, 1 gives
                    // externalSdCard, and 2 gives sdCard_2.
                    String key = SD_CARD + "_" + map.size();
                    if (map.isEmpty()) {
                        key = SD_CARD;
                    } else if (map.size() == 1) {
                        key = EXTERNAL_SD_CARD;
                    }
                    mountHash.add(hash.toString());
                    map.put(key, root);
                }
            }
        }

        mMounts.clear();
        // The fallback applies only when no mount qualified and a live activity is registered;
        // otherwise an empty map is returned.
        if (map.isEmpty() && isValidInstance()) {
            map.put(SD_CARD, getInstance().getStorageDir());
        }
        return map;
    }

}
