/*
 * Abstract base whose subclasses report readiness and find views by id; createFragment builds a
 * Fragment from a class name and arguments through Fragment.instantiate.
 */
package host;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

public abstract class FragmentHost {
  
  public abstract boolean isInitialized();

  public abstract View findViewById(int viewId);

  public Fragment createFragment(Context context, String className, Bundle arguments) {
    return Fragment.instantiate(context, className, arguments);
  }

}
