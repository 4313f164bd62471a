/*
 * Sends string payloads to connected wearable nodes through the Wearable API, each on its own
 * SendThread. The node list is cached in nodes and queried again when null or after ten reuses.
 * init must run first with a live activity, since it sets the context and handler the threads use;
 * start2 clears the cache, sends INIT and schedules StartupTask for three seconds later.
 */
package geo;

import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import app.map.AppLog;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.settings.General;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutionException;

public class WearMessenger {
  Context context;
  /**
   * Counts sends that reused the cached list; reset to 0 on each new query.
   */
  private int retries = 0;
  private Handler handler;
  /**
   * Null means no query has completed; while null or empty, send does nothing.
   */
  public List nodes;
  int counter = 1;
  int sendCounter = 1;
  private String path = "/navshipwear";
  private static WeakReference<MainActivity> activityRef;
  
  static MainActivity getActivity() {
    return activityRef.get();
  }
  
  static boolean isActivityAlive(){
    return activityRef != null && activityRef.get() != null;
  }
  
  public static void setActivity(MainActivity mainActivity) {
    activityRef = new WeakReference<>(mainActivity);
  }
  
  
  public void start2(){
    nodes = null;
    SendThread s1 = new SendThread(path, "INIT");
    s1.start();
    new Timer().schedule(new StartupTask(this), 3000L);
  }
  
  public void setPath(String path){
    this.path = path;
  }

  public void stop(){
    nodes = null;
  }

  public void init(Context c){
    if(isActivityAlive()) {
      context = c;
      // Bound to the calling thread's Looper, so init must run on a thread that has one; the
      // callback marks every message handled.
      handler = new Handler(message -> true);
      SendThread s1 = new SendThread(path, "INIT");
      s1.start();
    }
  }
    
  public void send(String event){
    // send messages only if appropriate setting 
    // is enabled and wearable are discovered
    if(General.wearOsSupport && nodes != null && !nodes.isEmpty()){
      AppLog.error("navshipwear", "SEND: " + event); 
      SendThread s1 = new SendThread(path, event);
      s1.start();
    }  
  }
    
  class SendThread extends Thread {
    String path;
    String payload;

    SendThread(String p, String m) {
      path = p;
      payload = m;
    }

    public void run() {
      try {
        List n;
        // reuse the known nodes for up to 10 sends, then query them again
        if(nodes == null || retries >= 10){
          retries = 0;
          // Tasks.await blocks this worker thread until the query finishes, which is why each send
          // runs on its own thread.
          n = Tasks.await(Wearable.getNodeClient(context).getConnectedNodes());
        } else {
          // Example: a query sets retries to 0; the next ten sends reuse the list, raising it to
          // 10, and the one after queries again.
          n = nodes;
          retries++;
        }
        nodes = n;
        for(Object node : n) {
          // A failed send to one node is printed and the loop moves to the next.
          Task<Integer> sendTask = Wearable.getMessageClient(context).sendMessage(((Node)node).getId(), path, payload.getBytes());
          try {
            Tasks.await(sendTask);
            postMessage("Send counter " + sendCounter++);
          } catch (ExecutionException exception) {
            exception.printStackTrace();
          } catch (InterruptedException exception) {
            exception.printStackTrace();
          }
        }
      } catch (ExecutionException e) {
        e.printStackTrace();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }


  public void postMessage(String message){
    Bundle bundle = new Bundle();
    bundle.putString("messageText", message);
    android.os.Message msg = handler.obtainMessage();
    msg.setData(bundle);
    handler.sendMessage(msg);
  }
    
  public void updateViewVisibility(){
    try {
      if(isActivityAlive()) {
        getActivity().runOnUiThread(() -> {
          try {
            if(isActivityAlive()) {
              View micIcon = getActivity().findViewById(R.id.iv_circle_mic);
              // Visible only while wear support is on and a node is known, the same condition send
              // checks.
              micIcon.setVisibility(General.wearOsSupport && nodes != null && !nodes.isEmpty() ? View.VISIBLE : View.INVISIBLE);
            }
          } catch (Exception e) {
            e.printStackTrace();
            AppLog.error("navshipwatch", "Watch update error 2: " + e.getMessage());
          }
        });
      }
    } catch (Exception e) {
      e.printStackTrace();
      AppLog.error("navshipwatch", "Watch update error 1: " + e.getMessage());
    }
  }
}
