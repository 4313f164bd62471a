/*
 * Runs once after start2's delay and, if the main activity is alive, shows on its UI thread a
 * success or failure message depending on whether the messenger holds a node list; on success it
 * also calls updateViewVisibility on the activity's messageSink.
 */
package geo;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;

import java.util.TimerTask;

class StartupTask extends TimerTask {
  final WearMessenger messenger;
  
  StartupTask(WearMessenger  messenger) {
    this.messenger = messenger;
  }
  
  public void run() {
    if(WearMessenger.isActivityAlive()) {
      WearMessenger.getActivity().runOnUiThread(() -> {
        // Any non-null list counts as success, even an empty one.
        if(messenger.nodes != null) {
          MainActivity.showMessage(WearMessenger.getActivity().getResources().getString(R.string.WEAR_OS_CONNECT_SUCCESS));
          WearMessenger.getActivity().messageSink.updateViewVisibility();
        } else {
          MainActivity.showMessage(WearMessenger.getActivity().getResources().getString(R.string.WEAR_OS_CONNECT_FAIL));
        }
      });
    }
  }
}
