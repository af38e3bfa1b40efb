/*
 * Shows the stored streams in a list and opens the store listing of the stream that is tapped. A
 * CursorAdapter reads rows from the cursor that Stream.all() returns and turns each one into a
 * Stream. When the table is empty, a loading view stays up while the streams are synced from the
 * server, and the cursor is loaded only after that. onDestroy swaps the cursor out so that the
 * adapter closes it.
 */
package com.briterix.discover;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briterix.R;
import com.briterix.helpers.Utils;
import com.briterix.models.Stream;
import com.briterix.server.Server;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Lists the streams; a tap opens the stream's store listing.
 */
public class DiscoverFragment extends Fragment {

    /**
     * Holds the list's cursor. changeCursor closes whichever cursor it replaces.
     */
    private CursorAdapter mAdapter;
    /**
     * The progress view, shown only while the first sync runs.
     */
    private View mLoading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        super.onCreateView(inflater, container, savedState);
        final Activity activity = getActivity();
        activity.setTitle(R.string.title_discover);
        // The screen hit is sent only on a fresh create, not when the fragment is recreated from
        // saved state.
        if (savedState == null) { Utils.sendTracker(activity, R.string.track_discover); }

        View rootView = inflater.inflate(R.layout.stream, container, false);
        mLoading = rootView.findViewById(R.id.updating);
        rootView.findViewById(R.id.empty_title).setVisibility(View.GONE);
        ListView list = (ListView) rootView.findViewById(R.id.stream_list);

        // Starts with no cursor. Flags 0 turns off auto-requery, so new data appears only through
        // changeCursor.
        mAdapter = new CursorAdapter(activity, null, 0) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(context).inflate(R.layout.stream_item_stream, parent, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // Converts the row the cursor is currently on.
                Stream stream = Stream.inflateFromCursor(cursor);
                // The icon loads asynchronously, with options built from the ic_simple drawable.
                ImageLoader.getInstance().displayImage(stream.icon,
                    (ImageView) view.findViewById(R.id.stream_icon),
                    Utils.getImageLoaderOptions(context, true, R.drawable.ic_simple));
                ((TextView) view.findViewById(R.id.stream_name)).setText(stream.getTitle());
                ((TextView) view.findViewById(R.id.stream_description)).setText(stream.getDescription());
            }
        };
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns the adapter's cursor moved to the tapped row.
                Stream stream = Stream.inflateFromCursor((Cursor) mAdapter.getItem(position));
                // The stream's id is used as its store id.
                Utils.launchMarket(activity, stream.id);
            }
        });

        // Only an empty table triggers a fetch. Otherwise the stored streams are shown as they
        // are, without contacting the server.
        if (Stream.count() == 0) {
            mLoading.setVisibility(View.VISIBLE);
            Server.syncStreams(activity, new Runnable() {
                @Override
                public void run() {
                    mLoading.setVisibility(View.GONE);
                    // Loaded only after the sync callback, so the list picks up the new rows.
                    mAdapter.changeCursor(Stream.all());
                }
            });
        } else {
            mAdapter.changeCursor(Stream.all());
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Closes the cursor
        mAdapter.changeCursor(null);
        super.onDestroy();
    }
}
