/*
 * Runs the app's navigation drawer. setUp attaches a toggle to the activity's DrawerLayout,
 * refreshLayout builds the menu and hands it to a DrawerAdapter, and the header methods fill in
 * the boat name, user name, boat icon and profile picture. buildMenuItems rebuilds the item list
 * and, through DrawerItem.clearIds, the parallel id list, so a tapped position resolves to an id.
 * Taps flow from the adapter to onNavigationDrawerItemSelected and then selectPosition, which
 * forwards non-header positions to the attached activity. Premium, route, track and anchor state
 * is read through a static weak reference that setActivity must set.
 */
package de.valrovan.navship.drawers;

import app.map.AppLog;
import de.valrovan.navship.components.LocaleHelper;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import app.map.CountryBorders;
import app.map.DisplayUtils;
import app.map.MarkerIcons;
import app.map.SettingsUtils;

import marker.render.FontOverride;



import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.settings.MyAccount;
import de.valrovan.navship.settings.MyBoat;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment implements NavigationDrawerCallbacks
{
	//profile image
	public static Drawable profileImage = null;
	// weak reference for preventing memory leaks
	private static WeakReference< MainActivity > activityRef;
	/**
	 * The attached activity, set in onAttach and cleared in onDetach; selectPosition forwards
	 * non-header taps to it.
	 */
	private NavigationDrawerCallbacks callbacks;
	/**
	 * Created in setUp; onConfigurationChanged forwards to it only once it exists.
	 */
	private androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;
	
	private DrawerLayout drawerLayout;
	/**
	 * The drawer's own view, found by id in setUp. closeDrawer, isDrawerOpen and the header
	 * methods read it, so they need setUp to have run.
	 */
	private View drawerView;
	private RecyclerView recyclerView;
	/**
	 * Stays -1 until an item is chosen; it is saved and restored across recreation under
	 * "selected_navigation_drawer_position".
	 */
	private int currentSelectedPosition = -1;
	/**
	 * Becomes true the first time the drawer opens, and is persisted in the default shared
	 * preferences.
	 */
	private boolean userLearnedDrawer;
	/**
	 * The same list instance the DrawerAdapter holds; refreshLayout refills it in place.
	 */
	List menuItems;
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		if ( getContext() != null )
		{
			Context context = getContext().getApplicationContext();
			if ( context != null )
			{
				// Applied here, before onCreateView inflates any drawer views.
				FontOverride.setFont( context, "SERIF", "roboto.ttf" );
			}
		}
		
		// Read in the flag indicating whether or not the user has already opened the drawer.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( getActivity() );
		userLearnedDrawer = sp.getBoolean( "navigation_drawer_learned", false );
		
		// restore the last chosen drawer item
		if ( savedInstanceState != null )
		{
			currentSelectedPosition =  savedInstanceState.getInt( "selected_navigation_drawer_position" );
		}
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// Inflate the drawer layout
		View view = inflater.inflate( R.layout.fragment_drawer, container, false );
		recyclerView = view.findViewById( R.id.drawerRecyclerView );

		ImageView profileImageView = view.findViewById(R.id.profileImageView);
		// Tapping the avatar opens the account web page in whichever app handles ACTION_VIEW.
		profileImageView.setOnClickListener( v -> startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "https://account-portal.example/account" ) ) ) );
		TextView boatNameView = view.findViewById(R.id.boatNameTextView);
		// The boat name and user name taps close the drawer first, then open the matching settings
		// screen if the activity is still alive.
		boatNameView.setOnClickListener( v -> {
			closeDrawer();
			if ( isMainActivityAvailable() )
			{
				getMainActivity().showBoatSettings();
			}
		} );
		TextView usernameView = view.findViewById(R.id.usernameTextView);
		usernameView.setOnClickListener( v -> {
			closeDrawer();
			if ( isMainActivityAvailable() )
			{
				getMainActivity().openSettingsFragment(MyAccount.MyAccountPreferenceFragment.class.getName(), getResources().getString( R.string.settings_my_account ), true, false );
			}
		} );
		
		LinearLayoutManager layoutManager = new LinearLayoutManager( getActivity() );
		layoutManager.setOrientation( RecyclerView.VERTICAL );
		recyclerView.setLayoutManager( layoutManager );
		// Fixed size tells RecyclerView that adapter changes do not alter its own size, so it
		// skips resizing itself on refresh.
		recyclerView.setHasFixedSize( true );
		
		// Builds the menu and adapter now that recyclerView exists; calls made earlier skip that
		// step because recyclerView is still null.
		refreshLayout();
		
		return view;
	}
	
	@Override
	public void onAttach( Activity activity )
	{
		super.onAttach( activity );
		try
		{
			// The host must implement NavigationDrawerCallbacks; otherwise attaching fails with a
			// ClassCastException that carries a clearer message.
			callbacks = (NavigationDrawerCallbacks) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException( "Activity must implement NavigationDrawerCallbacks." );
		}
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		callbacks = null;
	}
	
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		// Saved so that onCreate can restore it after recreation.
		outState.putInt( "selected_navigation_drawer_position", currentSelectedPosition );
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
		// Forward the new configuration the drawer toggle component.
		if ( drawerToggle != null )
		{
			drawerToggle.onConfigurationChanged( newConfig );
		}
	}
	
	/**
	 * Handles a drawer item selection.
	 *
	 * @param drawerPosition clicked drawer item index.
	 */
	@Override
	public void onNavigationDrawerItemSelected( int drawerPosition )
	{
		// DrawerAdapter calls this on each row tap, passing the adapter position.
		selectPosition( drawerPosition );
	}
	
	public void closeDrawer()
	{
		// Needs setUp to have set both drawerLayout and drawerView.
		drawerLayout.closeDrawer( drawerView );
	}

	public void updateBoatIcon()
	{
		ImageView boatIconImageView = drawerView.findViewById( R.id.boatIconImageView);
		if ( boatIconImageView != null )
		{
			// Skipped without error when the header has no boat icon view.
			boatIconImageView.setImageResource( MyBoat.getBoatMapIcon() );
		}
	}

	public void setHeaderTitle(String boatName)
	{
		try
		{
			TextView boatNameTextView = drawerView.findViewById(R.id.boatNameTextView);

			// An empty name shows the setup prompt in italics, and any other name is shown
			// upright. A null name throws, and the catch only prints it.
			if ( boatName.equalsIgnoreCase( "" ) )
			{
				boatNameTextView.setText( getResources().getString( R.string.settings_my_boat_setup ) );

				// Apply italic style
				boatNameTextView.setTypeface(null, Typeface.ITALIC );
			}
			else
			{
				boatNameTextView.setText( boatName );

				// Remove italic style (set back to normal)
				boatNameTextView.setTypeface(null, Typeface.NORMAL );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	public void setUsername(String username)
	{
		try
		{
			// An empty name, the unavailable-location text or the literal "NavShip" falls back to
			// the placeholder. Any other name gets a tier suffix, so "sailor" becomes "sailor ("
			// plus the premium or basic label plus ")".
			if ( username.equalsIgnoreCase( "" ) || username.equalsIgnoreCase( getResources().getString( R.string.location_unavailable ) ) || username.equalsIgnoreCase( "NavShip" ) )
			{
				username = getResources().getString(R.string.username_placeholder);
			}
			else
			{
				if ( isMainActivityAvailable() && getMainActivity().isPremiumActive() )
				{
					username += " (" + getResources().getString(R.string.navship_user_premium) + ")";
				}
				else
				{
					username += " (" + getResources().getString(R.string.navship_user_basic) + ")";
				}
			}
			TextView usernameTextView = drawerView.findViewById(R.id.usernameTextView);
			usernameTextView.setText( username );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			AppLog.error( "navshipusername", e.getMessage() );
		}

	}

	/**
	 * Set up the drawer.
	 */
	public void setUp( int fragmentId, DrawerLayout drawerLayout )
	{
		// Find the drawer view
		if ( getActivity() != null )
		{
			// drawerView stays null when the fragment has no activity.
			drawerView = getActivity().findViewById( fragmentId );
		}
		
		// Set up the drawer
		this.drawerLayout = drawerLayout;

		// Dim
		drawerLayout.setBackgroundColor( 0x50_00_00_00 );

		// Set drawer status bar color
		this.drawerLayout.setStatusBarBackgroundColor( getResources().getColor( R.color.quaternaryColor ) );

		// Drawer toggle reacting to drawer state changes
		drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle( getActivity(), this.drawerLayout, null, R.string.navigation_drawer_open, R.string.navigation_drawer_close )
		{
			// Settling while the drawer is not yet open covers the start of an opening animation.
			// The header is refreshed at that point so it is current when the drawer appears, and
			// the layout is raised above its siblings.
			@Override
			public void onDrawerStateChanged( int newState )
			{
				// Drawer starts moving while it is still closed
				if ( newState == DrawerLayout.STATE_SETTLING
					&& !NavigationDrawerFragment.this.isDrawerOpen() && NavigationDrawerFragment.this.drawerLayout != null )
				{
					// Check if main activity is available
					if ( isMainActivityAvailable() )
					{
						getMainActivity().updateDrawerHeader();
					}

					NavigationDrawerFragment.this.drawerLayout.bringToFront();
				}
			}
			
			@Override
			public void onDrawerOpened( View drawerView )
			{
				NavigationDrawerFragment.this.drawerLayout.bringToFront();
				super.onDrawerOpened( drawerView );
				// Returns after the toggle's default handling if the fragment is detached, because
				// the preferences lookup needs getActivity.
				if ( !NavigationDrawerFragment.this.isAdded() )
				{
					return;
				}
				
				// The learned flag is written only on the first open.
				if ( !userLearnedDrawer )
				{
					userLearnedDrawer = true;
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( NavigationDrawerFragment.this.getActivity() );
					sp.edit().putBoolean( "navigation_drawer_learned", true ).apply();
				}
			}
			
			@Override
			public void onDrawerClosed( View drawerView )
			{
				// Moving the layout to index 0 of its parent puts it below its siblings in drawing
				// order, which undoes the bringToFront calls made while opening.
				sendToBack( NavigationDrawerFragment.this.drawerLayout );
				super.onDrawerClosed( drawerView );
			}

			// Removing before re-adding is required because a ViewGroup refuses to add a view that
			// still has a parent.
			public void sendToBack( View drawerView )
			{
				ViewGroup parent = (ViewGroup) drawerView.getParent();
				if ( parent != null )
				{
					parent.removeView( drawerView );
					parent.addView( drawerView, 0 ); // Add at index 0
				}
			}
		};
		
		// Posted so that syncState runs after the layout pass, when the drawer's open state is
		// settled.
		this.drawerLayout.post(() -> drawerToggle.syncState() );
		
		// From here on the toggle receives the slide, open, close and state-change events.
		this.drawerLayout.setDrawerListener( drawerToggle );
	}

	/**
	 * Builds the drawer list in display order from the activity's current state, resetting
	 * DrawerItem ids first so that the id at each index names the item at that position. Entries
	 * with id "" are section headers: they have no icon, are drawn as inactive and are ignored
	 * when tapped. If the activity is gone the list comes back empty, and if an exception occurs
	 * partway, the entries built so far are returned.
	 */
	public List buildMenuItems()
	{
		List menuItems = new ArrayList();

		// Prepare a menu
		if ( !isMainActivityAvailable() )
		{
			return menuItems;
		}

		// Read once, so the prime entry and the photo lock agree within one build.
		boolean premiumActive = getMainActivity().isPremiumActive();

		try
		{
			// Must run before any DrawerItem is created here, or ids and positions would drift
			// apart.
			DrawerItem.clearIds();

			// Load navigation items
			String[] itemTitles = getResources().getStringArray( R.array.menu_array );

			// Header rows have an empty id and a null icon, and are both inactive and disabled.
			menuItems.add(new DrawerItem( "", getResources().getString( R.string.preference_category_my_account ), null, false, false ) );
			menuItems.add(new DrawerItem("settings", getResources().getString( R.string.main_settings), MarkerIcons.getDefaultTintedDrawable( R.drawable.ic_settings_grey ), true, true));
			String boatSetupText = getResources().getString( R.string.settings_my_boat_setup_large);
			// More than one saved boat replaces the setup label with the boats list title.
			if ( isMainActivityAvailable() && getMainActivity().boatNames.size() > 1 )
			{
				boatSetupText = getResources().getString( R.string.my_boats_title );
			}
			menuItems.add(new DrawerItem("myboat", boatSetupText, MarkerIcons.getDefaultTintedDrawable( R.drawable.ic_my_boat ), true, true));
			menuItems.add(new DrawerItem("account", itemTitles[ 1 ], MarkerIcons.getDefaultTintedDrawable( R.drawable.ic_account_circle ), true, true));
			// Without premium the entry uses its menu title; with premium it shows the active
			// label and an amber icon.
			if ( !premiumActive )
			{
				menuItems.add(new DrawerItem("prime", itemTitles[ 18 ], MarkerIcons.getDefaultTintedDrawable( R.drawable.ic_premium_diamond ), true, true));
			}
			else
			{
				menuItems.add(new DrawerItem("prime", getResources().getString( R.string.navship_premium_active ), MarkerIcons.getTintedDrawable(R.drawable.ic_premium_diamond, R.color.amber_col), true, true));
			}
			menuItems.add(new DrawerItem( "overview", itemTitles[ 15 ], MarkerIcons.getDefaultTintedDrawable( R.drawable.ic_list_red ), true, true ) );

			menuItems.add(new DrawerItem( "", getResources().getString( R.string.main_advanced_tools ), null, false, false ) );
			// Advanced menu entry
			menuItems.add(new DrawerItem("myroutes", getResources().getString( R.string.myroutes_title ), MarkerIcons.getDefaultTintedDrawable( R.drawable.ic_route ), true, true));
			// The four route actions appear only when the current route has waypoints.
			if ( getMainActivity().hasRouteWaypoints() )
			{
				menuItems.add(new DrawerItem("saveroute", getResources().getString( R.string.input_route_save_title), MarkerIcons.getDefaultTintedDrawable( R.drawable.ic_save_route ), true, true));
				menuItems.add(new DrawerItem("inforoute", itemTitles[ 9 ], MarkerIcons.getDefaultTintedDrawable( R.drawable.ic_baseline_info_24 ), true, true ) );
				menuItems.add(new DrawerItem( "entireroute", itemTitles[ 8 ], MarkerIcons.getDefaultTintedDrawable( R.drawable.ic_route_complete ), true, true ) );
				menuItems.add(new DrawerItem( "deleteroute", getResources().getString( R.string.delete_route ), MarkerIcons.getDefaultTintedDrawable( R.drawable.ic_delete ), true, true ) );
			}
			// The switch entry needs a visible target marker and a router.
			if ( isMainActivityAvailable() && getMainActivity().targetMarker != null && getMainActivity().targetMarker.isVisible() && getMainActivity().router != null )
			{
				menuItems.add(new DrawerItem("switch", getResources().getString( R.string.switch_title), MarkerIcons.getDefaultTintedDrawable( R.drawable.ic_switch ), true, true));
			}
			// Track
			menuItems.add(new DrawerItem( "", getResources().getString( R.string.activity_mytracks ), null, false, false ) );
			// With no tracker running, the menu offers new and load. A running tracker offers
			// save, then continue or pause depending on follow-position, then info and finish.
			if ( !getMainActivity().hasTracker() )
			{
				menuItems.add(new DrawerItem("newtrack", itemTitles[ 2 ], MarkerIcons.getDefaultTintedDrawable( R.drawable.ic_track_new ), true, true));
				menuItems.add(new DrawerItem("loadtrack", itemTitles[ 3 ], MarkerIcons.getDefaultTintedDrawable( R.drawable.ic_route ), true, true));
			}
			else
			{
				menuItems.add(new DrawerItem("savetrack", itemTitles[ 4 ], MarkerIcons.getDefaultTintedDrawable( R.drawable.ic_save_route ), true, true));
				if ( getMainActivity().isFollowPosition() )
				{
					menuItems.add(new DrawerItem("continuetrack", getResources().getString( R.string.title_continue_track ), MarkerIcons.getDefaultTintedDrawable( R.drawable.ic_play ), true, true));
				}
				else
				{
					menuItems.add(new DrawerItem( "pausetrack", itemTitles[ 5 ], MarkerIcons.getDefaultTintedDrawable( R.drawable.ic_pause ), true, true ) );
				}
				menuItems.add(new DrawerItem( "infotrack", getResources().getString( R.string.switch_route_info ), MarkerIcons.getDefaultTintedDrawable( R.drawable.ic_baseline_info_24 ), true, true ) );
				menuItems.add(new DrawerItem( "finishtrack", itemTitles[ 6 ], MarkerIcons.getDefaultTintedDrawable( R.drawable.ic_flag ), true, true ) );
			}
			// Tools
			menuItems.add(new DrawerItem( "", getResources().getString( R.string.text_tools ), null, false, false ) );
			// Shown when either the app language or the current country code is "nl".
			if ( LocaleHelper.getLanguage( getMainActivity() ).equalsIgnoreCase( "nl" ) || CountryBorders.currentCountryCode.equalsIgnoreCase( "nl" ) )
			{
				menuItems.add(new DrawerItem("almanak", "BPR", MarkerIcons.getDefaultTintedDrawable( R.drawable.ic_notes ), true, true));
			}

			// Load additional navigation items
			menuItems.add(new DrawerItem( "location", getResources().getString( R.string.main_current_location ), MarkerIcons.getDefaultTintedDrawable( R.drawable.ic_location_outline ), true, true ) );
			// Without premium, the title gets a suffix and active is false, so DrawerAdapter dims
			// the entry; it stays enabled and can still be tapped.
			menuItems.add(new DrawerItem( "savephoto",
				getResources().getString( R.string.menuitem_savephoto) + ( premiumActive ? "" : " \uD83D\uDD12" ),
				MarkerIcons.getDefaultTintedDrawable( R.drawable.ic_camera ), premiumActive, true ) );

			// The anchor entry's label and icon tint reflect whether the boat is currently
			// anchored.
			if ( getMainActivity().isAnchored() )
			{
				menuItems.add(new DrawerItem("anchor", getResources().getString( R.string.title_anchor_lifted), MarkerIcons.getTintedDrawable( R.drawable.ic_anchor, R.color.amber_col ), true, true));
			}
			else
			{
				menuItems.add(new DrawerItem("anchor", getResources().getString( R.string.title_anchor_lower), MarkerIcons.getDefaultTintedDrawable( R.drawable.ic_anchor_grey ), true, true));
			}

			menuItems.add(new DrawerItem( "ais", getResources().getString( R.string.main_menu_ais), MarkerIcons.getDefaultTintedDrawable( R.drawable.ic_boat ), true, true));
			menuItems.add(new DrawerItem( "mapmenu", getResources().getString( R.string.navship_maps_menu), MarkerIcons.getDefaultTintedDrawable( R.drawable.ic_map_symbol ), true, true));
			menuItems.add(new DrawerItem( "notes", itemTitles[ 11 ], MarkerIcons.getDefaultTintedDrawable( R.drawable.ic_notes ), true, true ) );
			menuItems.add(new DrawerItem( "weather", getResources().getString(R.string.main_popup_weather ), MarkerIcons.getDefaultTintedDrawable( R.drawable.ic_weather_sunny ), true, true ) );
			menuItems.add(new DrawerItem("signs", itemTitles[ 17 ], MarkerIcons.getDefaultTintedDrawable( R.drawable.ic_sign ), true, true));

			// Route error drawer entry
			menuItems.add(new DrawerItem( "error", itemTitles[ 16 ], MarkerIcons.getDefaultTintedDrawable( R.drawable.ic_error ), true, true ) );
			menuItems.add(new DrawerItem( "", getResources().getString( R.string.main_further_information ), null, false, false ) );
			menuItems.add(new DrawerItem( "about", itemTitles[ 14 ], MarkerIcons.getDefaultTintedDrawable( R.drawable.ic_account_circle_grey ), true, true ) );
			menuItems.add(new DrawerItem( "privacy", getResources().getString( R.string.datenschutzerkl_rung_title ), MarkerIcons.getDefaultTintedDrawable( R.drawable.ic_privacy ), true, true ) );

			// Quit is the last real entry. After it comes a disabled placeholder with id "null", a
			// non-empty string, so getItemId does not treat it as a header.
			menuItems.add(new DrawerItem( "quit", getResources().getString( R.string.popup_close ), MarkerIcons.getDefaultTintedDrawable( R.drawable.ic_close ), true, true ) );

			// Add an empty placeholder item at the end
			menuItems.add(new DrawerItem( "null", "", MarkerIcons.getDefaultTintedDrawable( R.drawable.ic_round_info ), false, false ) );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		return menuItems;
	}

	/**
	 * Records the position, then for real items closes the drawer, tells the activity and marks
	 * the row. Header rows and out-of-range positions such as -1 resolve to an empty id and stop
	 * after the record. For example, position 0, the account header, changes nothing visible,
	 * while position 1, settings, is forwarded.
	 */
	private void selectPosition( int position )
	{
		currentSelectedPosition = position;

		if ( DrawerItem.getItemId( position ).isEmpty() )
		{
			return;
		}
		
		if ( drawerLayout != null )
		{
			drawerLayout.closeDrawer( drawerView );
		}
		
		if ( callbacks != null )
		{
			callbacks.onNavigationDrawerItemSelected( position );
		}
		
		// The cast holds because refreshLayout installs only DrawerAdapter.
		if ( recyclerView.getAdapter() != null )
		{
			( (DrawerAdapter) recyclerView.getAdapter() ).setSelectedPosition( position );
		}
	}
	
	public boolean isDrawerOpen()
	{
		// Returns false before setUp, while drawerLayout is still null.
		return drawerLayout != null && drawerLayout.isDrawerOpen( drawerView );
	}
	
	public void openDrawer()
	{
		// Opens by START gravity, whereas the close and check methods address drawerView directly.
		if ( drawerLayout != null && !drawerLayout.isDrawerOpen( drawerView ) )
		{
			drawerLayout.openDrawer( GravityCompat.START );
		}
	}
	
	/**
	 * Rebuilds the menu and reapplies insets and sizes. It can run before setUp or before the
	 * activity is set, because each step checks its views or activity first, and any exception is
	 * only printed.
	 */
	public void refreshLayout()
	{
		try
		{
			// Theming
			if ( recyclerView != null )
			{
				recyclerView.setBackgroundColor( getResources().getColor( R.color.Background ) );
				
				// Refilling the existing list keeps the adapter's reference valid. On the first
				// call the list and adapter are created instead, and this fragment registers for
				// taps.
				if ( menuItems != null && recyclerView.getAdapter() != null )
				{
					menuItems.clear();
					menuItems.addAll( buildMenuItems() );
					recyclerView.setAdapter( recyclerView.getAdapter() );
					recyclerView.getAdapter().notifyDataSetChanged();
				}
				else
				{
					menuItems = buildMenuItems();
					DrawerAdapter adapter = new DrawerAdapter( menuItems );
					adapter.setCallbacks( this );
					recyclerView.setAdapter( adapter );
				}
			}

			// Apply inset padding
			if ( isMainActivityAvailable() )
			{
				RelativeLayout menuLayout = recyclerView.getRootView().findViewById( R.id.optionLayout );
				RelativeLayout drawerProfileLayout = recyclerView.getRootView().findViewById( R.id.drawerProfileLayout );

				// Apply insets (left)
				MainActivity.applyInsets( getMainActivity(), recyclerView, new int[] { 1, 0, 0, 0 }, new int[] { 0, 0, 0, 0 }, 0 );

				// Apply insets (top and left)
				MainActivity.applyInsets( getMainActivity(), menuLayout, new int[] { 1, 1, 0, 0 }, new int[] { 0, 0, 0, 0 }, 0 );

				// Profile layout height: 156dp plus system inset
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) drawerProfileLayout.getLayoutParams();
				// For example, getSystemInset(1) of 60 and 468 pixels for 156dp give a height of
				// 528.
				layoutParams.height = MainActivity.getSystemInset( 1 ) + Math.round( DisplayUtils.dpToPx( 156 ) );
				drawerProfileLayout.setLayoutParams( layoutParams );
			}

			if ( drawerView != null )
			{
				ViewGroup.LayoutParams params = drawerView.getLayoutParams();
				// The width is the left inset plus 300dp; for example, an inset of 0 and 900
				// pixels from dpToPx gives 900.
				params.width = MainActivity.getSystemInset( 0 ) + Math.round( DisplayUtils.dpToPx( 300 ) );
				drawerView.setLayoutParams( params );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes every header part in turn; an exception from any step is only printed.
	 */
	public void updateHeader(String username, Bitmap bitmap )
	{
		try
		{
			// Change username if Navship user
			if ( isMainActivityAvailable() && username.equalsIgnoreCase( "NavShip" ) && getMainActivity().isPremiumActive() )
			{
				// The renamed value no longer equals "NavShip", so setUsername shows it with the
				// premium suffix appended.
				username = "NavShip Premium";
			}

			ImageView profileImageView = drawerView.findViewById( R.id.profileImageView );
			
			setHeaderTitle( MyBoat.boatName );
			setUsername( username );
			// Starts the asynchronous avatar load, whose result may later replace the bitmap or
			// icon set below.
			loadProfileImage();

			updateBoatIcon();

			if ( profileImageView != null )
			{
				// The supplied bitmap is shown only when MyBoat.useAvatar is set; otherwise the
				// generic account icon is used.
				if ( bitmap != null && MyBoat.useAvatar )
				{
					profileImageView.setImageBitmap( bitmap );
				}
				else
				{
					profileImageView.setImageResource( R.drawable.ic_account );
				}
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	private static MainActivity getMainActivity()
	{
		// Returns null once the activity has been collected, so callers test
		// isMainActivityAvailable first.
		return (MainActivity) activityRef.get();
	}
	
	private static boolean isMainActivityAvailable()
	{
		return activityRef != null && activityRef.get() != null;
	}
	
	public static void setActivity( MainActivity activity )
	{
		// Until this is called, every activity-dependent step in this class skips its work.
		activityRef = new WeakReference<>( activity );
	}
	
	/**
	 * Runs on AsyncTask's background executor. With an API key and a live activity, it downloads
	 * the profile thumbnail once, rounds it, caches it in the static profileImage and posts it to
	 * the header on the UI thread. Without a key, the default profile image is posted instead. A
	 * failed download is printed and leaves the view unchanged.
	 */
	private void loadProfileImage()
	{
		AsyncTask.execute(() -> {
			ImageView profileImageView = drawerView.findViewById( R.id.profileImageView );

			if ( SettingsUtils.hasApiKey() && isMainActivityAvailable() )
			{
				// The timestamp parameter changes the URL on every call, so the first download is
				// not served from an HTTP cache.
				String url = "https://media-host.example/profiles/thumbnail_" + getMainActivity().lastQuery + ".jpeg?cache_bust=" + System.currentTimeMillis();
				// Nothing in this class resets profileImage, so once loaded it is reused for every
				// later header update without a new request.
				if ( profileImage == null )
				{
					try
					{
						// Get input stream
						try ( InputStream is = (InputStream) new URL(url).getContent() )
						{
							// Decode bitmap from stream
							RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create( getResources(), is );

							// Round the corners
							drawable.setCornerRadius( 200 );

							// Cache profile image
							profileImage = drawable;
						}
					}
					catch ( IOException e )
					{
						e.printStackTrace();
					}
				}

				if ( profileImage != null && isMainActivityAvailable() && profileImageView != null )
				{
					// View changes must run on the UI thread, so the result is posted through
					// runOnUiThread.
					getMainActivity().runOnUiThread( () -> profileImageView.setImageDrawable( profileImage ) );
				}
			}
			else if ( isMainActivityAvailable() && profileImageView != null )
			{
				// Reached when there is no API key but the activity is alive; the default image is
				// posted the same way.
				getMainActivity().runOnUiThread( () -> profileImageView.setImageResource( R.drawable.ic_profile_default ) );
			}
		});
	}
}
