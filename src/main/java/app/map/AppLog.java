/*
 * Thin wrappers over Android's Log that forward each message with its priority; error messages are
 * also kept in an in-memory list of timestamped lines.
 */
package app.map;

import android.util.Log;

import java.util.ArrayList;

public abstract class AppLog {
  public static ArrayList<String> entries = new ArrayList<>();

  public static int debug(String TAG, String msg) {
    return printLog(Log.DEBUG, TAG, msg);
  }

  public static int error(String TAG, String msg) {
    addEntry(Log.ERROR, TAG, msg);
    return printLog(Log.ERROR, TAG, msg);
  }

  public static int info(String TAG, String msg) {
    return printLog(Log.INFO, TAG, msg);
  }

  public static int printLog(int requStat, String TAG, String msg){
    return Log.println(requStat, TAG, msg);
  }

  public static void addEntry(int requStat, String TAG, String msg){
    try {
        entries.add(new java.util.Date() + " (" + requStat + "): " + TAG + " | " + msg);
        // Past 100 entries the eleventh one is dropped, so the first ten stay and the list holds
        // 100.
        if (entries.size() > 100) entries.remove(10);
    } catch (Exception e) {
        e.printStackTrace();
    }
  }

}
