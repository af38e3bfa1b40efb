package com.briterix.menu;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briterix.R;
import com.briterix.models.Story;

/**
 * Custom Array adapter implementation used for menu items
 */
public class MenuAdapter extends ArrayAdapter<String> {
    /**
     * Indexed by the same position as mIcons. mIcons may hold more entries than mItems when the
     * Upgrade item was removed; the extra icon is never read.
     */
    private String[] mItems;
    private TypedArray mIcons;
    
    /**
     * Creates a new {@link com.briterix.menu.MenuAdapter} for the given items and
     * icons.
     * @param context the context in which the adapter is created.
     * @param items a String array of the menu items labels.
     * @param icons a TypedArray of the menu items icons.
     */
    public MenuAdapter(Context context, String[] items, TypedArray icons) {
        // The superclass keeps the same array and uses its length for getCount.
        super(context, R.layout.menu_item, items);
        
        mItems = items;
        mIcons = icons;
    }
    
    /**
     * Returns the view to display for the given position.
     * @param position the position to get the view for.
     * @param convertView the recycled View.
     * @param parent the parent ViewGroup.
     * @return the custom menu item view containing label, counter and/or icon.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled. Views are looked up once per inflated row and kept in a ViewHolder
        // tag.
        View view = convertView;
        ViewHolder viewHolder;
        
        // If the view is not being recycled, recreate it as well as its
        // components from the layout
        if(view == null) {
            // Inflate the view from its XML layout
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // attachToRoot is false because ListView attaches the row itself.
            view = inflater.inflate(R.layout.menu_item, parent, false);
            
            // Get each component from the view
            viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) view.findViewById(R.id.menu_icon);
            viewHolder.text = (TextView) view.findViewById(R.id.menu_text);
            viewHolder.info = (TextView) view.findViewById(R.id.menu_info);
            view.setTag(viewHolder);
            
        // The view is being recycled, fetch its components
        } else {
            // Recycled rows always come from the branch above, so the tag is always a ViewHolder.
            viewHolder = (ViewHolder) view.getTag();
        }
        
        // Set default label and icon
        view.setVisibility(View.VISIBLE);
        viewHolder.text.setText(mItems[position]);
        // getResourceId returns the -1 default when the entry at this position is not a resource.
        viewHolder.icon.setImageResource(mIcons.getResourceId(position, -1));
        
        // Update the item details based on its position; 0 being Home,
        // 1 Bookmarks, 2 Random, 3 Discover, 4 Settings, 5 Rate, 6 Upgrade
        switch(position) {
            // Positions match the MenuFragment constants and the order of menu_items. Cases 0–6
            // each set the counter's visibility, so a recycled row never keeps another row's
            // counter.
            case MenuFragment.HOME:
                // Get the number of stories for the home item from the Story table
                Integer count = Story.count("", false, false);
                
                // Update the count
                viewHolder.info.setText(String.valueOf(count));
                viewHolder.info.setVisibility(View.VISIBLE);
                
                break;
                
            case MenuFragment.BOOKMARKS:
                // Get the number of bookmarked stories from the Story table
                count = Story.count("", true, true);
                
                // Update the count
                viewHolder.info.setText(String.valueOf(count));
                viewHolder.info.setVisibility(View.VISIBLE);
                
                break;
                
            case MenuFragment.RANDOM:
                // Hide the counter
                viewHolder.info.setVisibility(View.INVISIBLE);
                
                break;
                
            case MenuFragment.DISCOVER:
                // Hide the counter
                viewHolder.info.setVisibility(View.INVISIBLE);
                
                break;
                
            case MenuFragment.SETTINGS:
                // Hide the counter
                viewHolder.info.setVisibility(View.INVISIBLE);
                
                break;
                
            case MenuFragment.RATE:
                // Hide the counter
                viewHolder.info.setVisibility(View.INVISIBLE);
                
                break;
                
            case MenuFragment.UPGRADE:
                // Set the counter to indicate that upgrading is free
                viewHolder.info.setText(R.string.upgrade_free);
                // Reached only when the Upgrade item has not been removed.
                viewHolder.info.setVisibility(View.VISIBLE);
        }
        
        return view;
    }
    
    /**
     * Provides a reference to display items.
     */
    private class ViewHolder {
        ImageView icon;
        TextView text;
        TextView info;
    }
}
