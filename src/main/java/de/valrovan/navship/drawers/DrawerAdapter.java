/*
 * Binds a list of DrawerItem entries into drawer rows, each a single TextView with an optional
 * left icon, and reports row taps to a NavigationDrawerCallbacks listener. The list is held by
 * reference, so its owner can refill it in place and then call notifyDataSetChanged. A tap records
 * the row's position and view, then calls the listener. The fragment's handler in turn calls
 * setSelectedPosition, which rebinds that row. Colours come from the host activity, reached
 * through a static weak reference that setActivity must fill first.
 */
package de.valrovan.navship.drawers;


import app.map.DisplayUtils;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class DrawerAdapter extends RecyclerView.Adapter
{
	private final List items;
	
	/**
	 * Row index last tapped or set through setSelectedPosition; bindItem compares each bound
	 * position against it.
	 */
	private int selectedPosition;
	
	/**
	 * View of the last selected row, kept so the previous row can be cleared when another is
	 * picked.
	 */
	private View selectedView;
	private NavigationDrawerCallbacks callbacks;

	// weak reference for preventing memory leaks
	private static WeakReference <MainActivity> activityRef;

	/**
	 * Stores the caller's list itself, not a copy, so later changes to it appear after a notify
	 * call.
	 */
	DrawerAdapter( List menuItems )
	{
		items = menuItems;
	}

	public static void setActivity( MainActivity activity )
	{
		activityRef = new WeakReference<>(activity);
	}

	private static MainActivity getMainActivity()
	{
		// Returns null once the activity has been collected, so callers test
		// isMainActivityAvailable first.
		return (MainActivity)activityRef.get();
	}

	private static boolean isMainActivityAvailable()
	{
		return activityRef!= null && activityRef.get()!= null;
	}
	
	@Override
	public DrawerItemHolder onCreateViewHolder( ViewGroup viewGroup, int viewType )
	{
		View v = LayoutInflater.from( viewGroup.getContext() ).inflate( R.layout.item_drawer, viewGroup, false );
		final DrawerItemHolder holder = new DrawerItemHolder( v );
		holder.itemView.setClickable( true );
		holder.itemView.setOnClickListener( v2 -> {
			if ( selectedView != null )
			{
				selectedView.setSelected( false );
			}
			
			// getAdapterPosition can be NO_POSITION (-1) while a layout is pending; the fragment
			// ignores that value because DrawerItem.getItemId returns an empty id for it.
			selectedPosition = holder.getAdapterPosition();
			v2.setSelected( false );
			selectedView = v2;
			
			if ( callbacks != null )
			{
				callbacks.onNavigationDrawerItemSelected( holder.getAdapterPosition() );
			}
		} );
		holder.itemView.setBackgroundResource( R.drawable.bg_ripple_white );
		return holder;
	}

	public void bindItem( DrawerItemHolder holder, int position )
	{
		// Skips positions past the list, null entries and untitled entries, leaving a recycled row
		// as it was.
		if ( position < items.size() && items.get( position ) != null && ( (DrawerItem) items.get( position ) ).getTitle() != null )
		{
			Drawable icon = ( (DrawerItem) items.get( position ) ).getIcon();
			if ( icon != null )
			{
				// The leading space separates the text from the icon on its left.
				// setCompoundDrawables uses the bounds exactly as given, so the icon is sized to
				// 22dp square first.
				String newText = " " + ( (DrawerItem) items.get( position ) ).getTitle();
				holder.titleView.setText( newText );
				int pixels = Math.round( DisplayUtils.dpToPx( 22 ) );
				icon.setBounds( 0, 0, pixels, pixels );

				// check if main activity is available
				if ( isMainActivityAvailable() )
				{
					if ( ( (DrawerItem) items.get( position ) ).isEnabled() )
					{
						// Enabled but inactive items, such as the photo entry without premium, are
						// dimmed with grey text and icon alpha 100 of 255.
						if ( !( (DrawerItem) items.get( position ) ).isActive() )
						{
							holder.titleView.setTextColor( getMainActivity().getResources().getColor( R.color.textColorGreyDark ) );
							icon.setAlpha( 100 );
						}
						else
						{
							holder.titleView.setTextColor( getMainActivity().getResources().getColor( R.color.primaryTextColor ) );
							icon.setAlpha( 255 );
						}
						holder.titleView.setCompoundDrawables( icon, null, null, null );
					}
					else
					{
						holder.titleView.setTextColor( getMainActivity().getResources().getColor( R.color.darkGray ) );
						holder.titleView.setCompoundDrawables( icon, null, null, null );
					}
				}
			}
			else
			{
				// Items without an icon are section headers; the intrinsic-bounds call clears any
				// icon left over on a recycled row.
				holder.titleView.setText( ( (DrawerItem) items.get( position ) ).getTitle() );

				// check if main activity is available
				if ( isMainActivityAvailable() )
				{
					holder.titleView.setTextColor( getMainActivity().getResources().getColor( R.color.darkGray ) );
				}

				holder.titleView.setCompoundDrawablesWithIntrinsicBounds( null, null, null, null );
			}
			
			if ( selectedPosition == position )
			{
				if ( selectedView != null )
				{
					selectedView.setSelected( false );
				}
				
				selectedPosition = position;
				selectedView = holder.itemView;
				selectedView.setSelected( false );
			}
			else
			{
				if ( selectedView != null )
				{
					selectedView.setSelected( false );
				}
			}
		}
	}

	void setSelectedPosition( int position )
	{
		// Recording the position and then notifying makes RecyclerView rebind that row through
		// bindItem.
		selectedPosition = position;
		notifyItemChanged( position );
	}
	
	void setCallbacks( NavigationDrawerCallbacks callbacks )
	{
		this.callbacks = callbacks;
	}
	
	@Override
	public int getItemCount()
	{
		if ( items != null )
		{
			return items.size();
		}
		else
		{
			return 0;
		}
	}
	
	@Override
	public void onBindViewHolder( RecyclerView.ViewHolder viewHolder, int position )
	{
		// The cast holds because onCreateViewHolder creates only DrawerItemHolder instances.
		bindItem( (DrawerItemHolder) viewHolder, position );
	}
	
	static class DrawerItemHolder extends RecyclerView.ViewHolder
	{
		TextView titleView;
		
		DrawerItemHolder( View itemView )
		{
			super( itemView );
			
			// Looked up once per holder, so binding does not search the view tree each time.
			titleView = (TextView) itemView.findViewById( R.id.drawer_item_title );
		}
	}
	
}
