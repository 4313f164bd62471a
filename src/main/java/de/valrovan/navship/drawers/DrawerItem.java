/*
 * Holds one drawer row's title, icon and active and enabled flags, and appends each new item's id
 * to a static list so that a row position maps back to an id. The list must be cleared before a
 * menu is rebuilt, so that its indexes match the list positions.
 */
package de.valrovan.navship.drawers;

import app.map.MapUtils;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class DrawerItem
{
	public static ArrayList ids = new ArrayList();
	private final boolean active;
	private final boolean enabled;
	private Drawable icon;
	private String title;
	
	DrawerItem( String id, String title, Drawable icon, boolean active, boolean enabled )
	{
		ids.add( id );
		
		this.title = MapUtils.capitalizeFirst( title );
		this.icon = icon;
		this.active = active;
		this.enabled = enabled;
	}

	/**
	 * Returns "" for any position outside the list, such as -1, which is the same id that section
	 * headers carry.
	 */
	public static String getItemId( int position )
	{
		if ( position < DrawerItem.ids.size() && position >= 0 )
		{
			return (String)ids.get( position );
		}

		return "";
	}

	public static void clearIds()
	{
		ids = new ArrayList();
	}

	public Drawable getIcon()
	{
		return icon;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	boolean isActive()
	{
		return active;
	}
	
	boolean isEnabled()
	{
		return enabled;
	}
}
