package com.briterix.menu;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.briterix.R;
import com.briterix.discover.DiscoverFragment;
import com.briterix.helpers.Reader;
import com.briterix.main.LoadingFragment;
import com.briterix.rate.RateActivity;
import com.briterix.settings.SettingsActivity;
import com.briterix.stream.StreamFragment;
import com.briterix.upgrade.UpgradeActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Main menu controller
 */
public class MenuFragment extends Fragment {
    /**
     * These values are list positions in menu_items. UPGRADE is last, so removing it leaves every
     * other position unchanged.
     */
    public static final int HOME = 0;
    public static final int BOOKMARKS = 1;
    public static final int RANDOM = 2;
    public static final int DISCOVER = 3;
    public static final int SETTINGS = 4;
    public static final int RATE = 5;
    public static final int UPGRADE = 6;
    
    private MenuAdapter mAdapter;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private View mMenu;
    /**
     * Fragment chosen in the menu, waiting to replace the content when the drawer finishes
     * closing. Null means no content change.
     */
    private Fragment mContent;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        // Get references
        final Activity activity = getActivity();
        // Looks these up in the activity layout, so the activity must set a layout with viewport
        // and menu_frame before this view is created.
        mDrawerLayout = (DrawerLayout) activity.findViewById(R.id.viewport);
        mMenu       = activity.findViewById(R.id.menu_frame);
        
        // Create the menu view
        View menuView   = inflater.inflate(R.layout.menu, container, false);
        final ListView menu = (ListView) menuView.findViewById(R.id.menu_items);
        
        // Configure the action bar for navigation
        final ActionBar actionBar = activity.getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // Without this, onOptionsItemSelected never receives taps on the home button.
        setHasOptionsMenu(true);
        
        // Set up the drawer indicator
        mDrawerToggle = new ActionBarDrawerToggle(activity, mDrawerLayout,
            R.drawable.indicator, R.drawable.indicator) {
                /**
                 * Update the notification counters when the drawer is opened
                 * @param view the drawer that was just opened
                 */
                @Override
                public void onDrawerOpened(View view) {
                    super.onDrawerOpened(view);
                    
                    // Update the notification counts
                    updateCounts();
                }
                
                /**
                 * Switch the current fragment when the drawer is closed
                 * @param view the drawer that was just closed
                 */
                @Override
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    
                    // If a new fragment is available
                    if(mContent != null) {
                        // Replace the content with it
                        final FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
                        // The swap is deferred until the drawer has closed, so the content change
                        // does not run during the closing animation.
                        transaction.replace(R.id.content_frame, mContent);
                        transaction.commitAllowingStateLoss();
                        mContent = null;
                    }
                }
        };
        
        // Set the new instance as the listener for the drawer
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        
        // Close the menu when the menu frame is touched
        mMenu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                mDrawerLayout.closeDrawer(mMenu);
                // Returning false leaves the touch unconsumed for the drawer and its children.
                return false;
            }
        });
        
        // Load the main menu items and icons
        final Resources resources = getResources();
        String[] items      = resources.getStringArray(R.array.menu_items);
        TypedArray icons    = resources.obtainTypedArray(R.array.menu_icons);
        
        // Remove the Upgrade item if the user has upgraded to the Pro version
        if(Reader.isUpgraded(getActivity())) {
            // Convert the array to a List
            List<String> aux = new ArrayList<String>();
            // aux.remove(UPGRADE) below calls List.remove(int), removing by index 6, the last
            // item, not by value. The icon array is left at its full length.
            Collections.addAll(aux, items);
            
            // Remove the item
            aux.remove(MenuFragment.UPGRADE);
            
            // Convert back to an array
            items = aux.toArray(new String[aux.size()]);
        }
        
        // Set up the main menu
        mAdapter = new MenuAdapter(getActivity(), items, icons);
        menu.setAdapter(mAdapter);
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reset the fragment
                mContent = null;
                
                // Initialize the content fragment depending on the menu item clicked
                Bundle arguments;
                Intent intent;
                // Settings, Rate and Upgrade start activities and leave mContent null, so the
                // current content stays and no loading fragment is shown.
                switch(position) {
                    // Stream
                    case MenuFragment.HOME:
                        // Load the stream fragment
                        mContent = new StreamFragment();
                        
                        break;
                        
                    // Bookmarks
                    case MenuFragment.BOOKMARKS:
                        // Add request parameter
                        arguments = new Bundle();
                        arguments.putBoolean("bookmarks", true);
                        
                        // Load the stream fragment
                        mContent = new StreamFragment();
                        mContent.setArguments(arguments);
                        
                        break;
                        
                    // Random
                    case MenuFragment.RANDOM:
                        // Add request parameter
                        arguments = new Bundle();
                        arguments.putBoolean("random", true);
                        
                        // Load the stream fragment
                        mContent = new StreamFragment();
                        mContent.setArguments(arguments);
                        
                        break;
                        
                    // Discover
                    case DISCOVER:
                        // Load the Discover fragment
                        mContent = new DiscoverFragment();
                        
                        break;
                        
                    // Settings
                    case MenuFragment.SETTINGS:
                        // Open the Settings activity
                        intent = new Intent(activity, SettingsActivity.class);
                        startActivity(intent);
                        
                        break;
                        
                    // Rate
                    case MenuFragment.RATE:
                        // Open the Rate activity
                        intent = new Intent(activity, RateActivity.class);
                        startActivity(intent);
                        
                        break;
                        
                    // Upgrade
                    case MenuFragment.UPGRADE:
                        // Open the Upgrade activity
                        intent = new Intent(activity, UpgradeActivity.class);
                        startActivity(intent);
                        
                        break;
                }
                
                // If a new fragment is available to load
                if(mContent != null) {
                    // Replace the content with a loading fragment
                    final FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
                    // Shows a placeholder right away. toggle() below closes the drawer, and
                    // onDrawerClosed then swaps in mContent.
                    final LoadingFragment loadingFragment = new LoadingFragment();
                    transaction.replace(R.id.content_frame, loadingFragment);
                    transaction.commitAllowingStateLoss();
                }
                
                // Close the drawer
                toggle();
            }
        });
        
        // Return the view
        return menuView;
    }
    
    /**
     * Handle action item taps
     * @param item the ActionBar item that was tapped
     * @return true if the item was activated
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true when the drawer toggle handles the home tap.
        boolean result = true;
        // Falling through from the home case is deliberate. A home tap that the toggle does not
        // handle goes to the default handler.
        switch(item.getItemId()) {
            // Home action bar item
            case android.R.id.home:
                // If the drawer toggled
                if(mDrawerToggle.onOptionsItemSelected(item)) {
                    // Success, stop here
                    break;
                }
                
                // Fall through to the default action
                
            default:
                // Call on the default method
                result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }
    
    /**
     * Updates the bookmarks and timeline counters.
     */
    private void updateCounts() {
        // Rebinds visible rows, and MenuAdapter.getView re-queries the story counts.
        mAdapter.notifyDataSetChanged();
    }
    
    /**
     * Toggle the menu drawer open if closed or closed if open.
     */
    private void toggle() {
        if(mDrawerLayout.isDrawerOpen(mMenu)) {
            mDrawerLayout.closeDrawer(mMenu);
        } else {
            mDrawerLayout.openDrawer(mMenu);
        }
    }
}
