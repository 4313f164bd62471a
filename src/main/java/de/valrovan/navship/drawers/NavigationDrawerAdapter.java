/*
 * Fills a RecyclerView navigation drawer from a list of NavigationItem, one TextView row per item,
 * whose colour and left icon depend on whether the item has an icon, is selectable and is active.
 * Clicking a row records its position and view as the selection and passes the position to the
 * registered NavigationDrawerCallbacks. selectPosition sets the selection from outside and rebinds
 * that row. Colours come from the MainActivity held in a static weak reference, so updateActivity
 * must run before binding for colours and icons to be applied.
 */
package de.valrovan.navship.drawers;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.progressing.Calculation;

import java.lang.ref.WeakReference;
import java.util.List;

public class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.ViewHolder> {

    private final List<NavigationItem> mData;
    private NavigationDrawerCallbacks mNavigationDrawerCallbacks;
    private View mSelectedView;
    private int mSelectedPosition;
    /**
     * Shared by every adapter instance; the weak reference does not keep the activity alive after
     * it is destroyed.
     */
    private static WeakReference<MainActivity> mainActivity;

    NavigationDrawerAdapter(List<NavigationItem> data) {
        mData = data;
    }

    void setNavigationDrawerCallbacks(NavigationDrawerCallbacks navigationDrawerCallbacks) {
        mNavigationDrawerCallbacks = navigationDrawerCallbacks;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View vg = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.drawer_row, viewGroup, false);
        final ViewHolder vh = new ViewHolder(vg);
        vh.itemView.setClickable(true);
        vh.itemView.setOnClickListener(v -> {
            if (mSelectedView != null) {
                mSelectedView.setSelected(false);
            }
            // The position is read at click time because a holder is reused for different rows; it
            // can be RecyclerView.NO_POSITION if the row is not laid out.
            mSelectedPosition = vh.getAdapterPosition();
            v.setSelected(false);
            mSelectedView = v;
            // The callback is optional; without one a click only updates the stored selection.
            if (mNavigationDrawerCallbacks != null) {
                mNavigationDrawerCallbacks.onNavigationDrawerItemSelected(vh.getAdapterPosition());
            }
        });
        vh.itemView.setBackgroundResource(R.drawable.row_selector);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        // An index past the list, a null item or null text skips binding, so the row keeps
        // whatever it showed before.
        if (i<mData.size() && mData.get(i)!=null && mData.get(i).getText()!=null) {
            Drawable drawable = mData.get(i).getDrawable();
            if (drawable != null) {
                // The leading space separates the text from the icon drawn to its left.
                String text = " "+mData.get(i).getText();
                viewHolder.textView.setText(text);
                // setCompoundDrawables uses the drawable's own bounds, so they are set here to a
                // 22 dp square.
                int drawableSize = Math.round(Calculation.dpToPx(22));
                drawable.setBounds(0, 0, drawableSize, drawableSize);
                // Without a live activity no colour is read and no icon is attached, although the
                // text is already set.
                if (isValidInstance()) {
                    if(mData.get(i).isSelectable()) {
                        if (!mData.get(i).isActive()) {
                            viewHolder.textView.setTextColor(getInstance().getResources().getColor(R.color.inactive));
                            // Inactive entries draw their icon at 100 of 255 alpha, roughly 40
                            // percent opacity.
                            drawable.setAlpha(100);
                        } else {
                            viewHolder.textView.setTextColor(getInstance().getResources().getColor(R.color.titles));
                            drawable.setAlpha(255);
                        }
                        viewHolder.textView.setCompoundDrawables(drawable, null, null, null);
                    } else {
                        viewHolder.textView.setTextColor(getInstance().getResources().getColor(R.color.subtitles));
                        viewHolder.textView.setCompoundDrawables(drawable, null, null, null);
                    }
                }
            } else {
                viewHolder.textView.setText(mData.get(i).getText());
                if (isValidInstance()) {
                    viewHolder.textView.setTextColor(getInstance().getResources().getColor(R.color.subtitles));
                }
                // Clears any icon left on a recycled row that showed an item with a drawable.
                viewHolder.textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

            // When this row is the selected position, its view replaces the remembered selected
            // view.
            if (mSelectedPosition == i) {
                if (mSelectedView != null) {
                    mSelectedView.setSelected(false);
                }
                mSelectedPosition = i;
                mSelectedView = viewHolder.itemView;
                mSelectedView.setSelected(false);
            } else {
                if (mSelectedView != null) {
                    mSelectedView.setSelected(false);
                }
            }
        }
    }

    /**
     * Only the given row is rebound; the row selected before is not notified.
     */
    void selectPosition(int position) {
        mSelectedPosition = position;
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows.
        return mData != null ? mData.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        ViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.item_name);
        }
    }

    /**
     * This safes the last state of the activity. Only need to be called once and after any restart
     * or resume event of the activity.
     * @param activity The last updated or instantiated activity
     */
    public static void updateActivity(MainActivity activity) {
        mainActivity = new WeakReference<>(activity);
    }

    /**
     * Check if a non null have been referenced and further if the mainactivity is running and
     * otherwise returns whether the instance is null.
     * @return boolean whether activity is null or not
     */
    private static boolean isValidInstance() {
        return (mainActivity != null && mainActivity.get() != null);
    }

    /**
     * Get activity instance or null.
     * @return MainActivity or null
     */
    private static MainActivity getInstance() {
        // Throws NullPointerException if updateActivity was never called, so callers check
        // isValidInstance first.
        return mainActivity.get();
    }
}
