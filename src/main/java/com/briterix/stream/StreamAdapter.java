package com.briterix.stream;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briterix.R;
import com.briterix.helpers.Application;
import com.briterix.helpers.Reader;
import com.briterix.helpers.Utils;
import com.briterix.models.Story;
import com.briterix.models.Stream;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Interleaves stories from a cursor with stream rows. When seed and density allow, every
 * density-th row is a stream.
 */
@SuppressWarnings("deprecation")
public class StreamAdapter extends BaseAdapter {

    private Context context;
    private Boolean markRead;
    private LayoutInflater inflater;
    /**
     * This is null until loadStories runs, and getCount reports 0 until then.
     */
    private Cursor mCursor;
    /**
     * streamsSeed offsets which stream is shown, and density is the spacing of stream rows.
     */
    private Integer streamsSeed, density;

    // Story read alpha
    private static final float READ_ALPHA = 0.7F;


    public StreamAdapter(Context context, Boolean markRead, Integer seed) {
        this.context = context;
        this.markRead = markRead;
        this.streamsSeed = seed;
        this.density = Reader.getStoriesDensity(context);
        this.inflater = LayoutInflater.from(context);
    }

    public void loadStories(Cursor cursor) {
        mCursor = cursor;
        // Swapping the cursor does not close the previous one.
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int amount = 0;

        if (mCursor != null) {
            amount += mCursor.getCount();
            // Adds a stream row after every density - 1 stories, where isStory places them, so 10
            // stories with density 4 give 10 + 3 = 13 rows.
            amount += (streamsSeed >= 0 && density > 1) ? amount / (density - 1) : 0;
        }

        return amount;
    }

    /**
     * Calculates the real position of the item.
     *
     * @param position Position in list.
     * @return Real position in scope of the stories.
     */
    public int getRealPosition(int position) {
        // Removes the stream rows that come before this position. With density 4, position 5 maps
        // to story 5 - 1 = 4.
        return (streamsSeed >= 0 && density > 1) ? position - position / density : position;
    }

    /**
     * Checks if the item corresponds to a story.
     * <br><br>
     * Note: A negative seed or a density below 2 makes every item a story. Otherwise the streams
     * take the places corresponding to the multiples of the density.
     *
     * @param position Position in list.
     * @return TRUE if the item is a story.
     */
    public boolean isStory(int position) {
        // With density 4, positions 3, 7, 11 and so on are streams.
        return !(streamsSeed >= 0 && density > 1 && (position + 1) % density == 0);
    }

    /**
     * The position in Stream.all() of the stream shown at this row.
     */
    public int getStreamPosition(int position, int streams) {
        return (streamsSeed + position / density) % streams;
    }

    @Override
    public Cursor getItem(int position) {
        if (isStory(position)) {
            int positionInScope = getRealPosition(position);
            // The shared cursor is moved, so the returned cursor is only valid for this row until
            // the next getItem call.
            mCursor.moveToPosition(positionInScope);
            return mCursor;
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change whenever rows shift.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A plain View carries no holder tag, so either bind method inflates a fresh layout
            // for it.
            convertView = new View(context);
        }

        Cursor story = getItem(position);

        return story != null ? bindStory(story, convertView, parent) : bindStream(position, convertView, parent);
    }

    public View bindStream(int position, View convertView, ViewGroup parent) {
        // Picks a stream from all the streams, offset by the seed
        Cursor streams = Stream.all();
        // The stream index is the seed plus the number of earlier stream rows, wrapped over all
        // streams. Seed 5, density 4, position 7 and 3 streams give (5 + 1) % 3 = 0. An empty
        // stream table makes the modulo throw.
        streams.moveToPosition(getStreamPosition(position, streams.getCount()));
        final Stream stream = Stream.inflateFromCursor(streams);
        // The stream is inflated before closing, so the cursor can be released at once.
        streams.close();

        // Check if the convertView has a stream view holder
        StreamViewHolder holder = (StreamViewHolder) convertView.getTag(R.id.stream);

        if (holder == null) {
            convertView = inflater.inflate(R.layout.stream_item_stream, parent, false);

            holder = new StreamViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.stream_icon);
            holder.name = (TextView) convertView.findViewById(R.id.stream_name);
            holder.description = (TextView) convertView.findViewById(R.id.stream_description);

            convertView.setTag(R.id.stream, holder);
        }

        // Fill data

        // Icon image
        DisplayImageOptions imageLoaderOptions = Utils.getImageLoaderOptions(
                context, true, R.drawable.ic_simple);

        ImageLoader.getInstance().displayImage(
                stream.icon,
                holder.icon,
                imageLoaderOptions
        );

        holder.id = stream.id;

        // Name and description
        holder.name.setText(stream.getTitle());
        holder.description.setText(stream.getDescription());

        return convertView;
    }

    public View bindStory(Cursor story, View convertView, ViewGroup parent) {
        // Build the story from the cursor
        final Story item = new Story();
        item.loadFromCursor(story);

        // Check if the convertView has a story view holder
        StoryViewHolder holder = (StoryViewHolder) convertView.getTag(R.id.story);

        if (holder == null) {
            convertView = inflater.inflate(R.layout.stream_item_story, parent, false);

            holder = new StoryViewHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.stream_cover);
            holder.title = (TextView) convertView.findViewById(R.id.stream_title);
            holder.summary = (TextView) convertView.findViewById(R.id.stream_content);
            holder.source = (TextView) convertView.findViewById(R.id.stream_source);
            holder.bookmark = (ImageView) convertView.findViewById(R.id.stream_bookmark);

            convertView.setTag(R.id.story, holder);
        }

        // Fill data

        // Load thumbnail container
        final ImageLoader imageLoader = ImageLoader.getInstance();
        final DisplayImageOptions imageLoaderOptions = Utils.getImageLoaderOptions(
                context, true, R.drawable.ic_simple);
        final ImageView cover = holder.cover;

        imageLoader.displayImage(
                item.getImage(),
                holder.cover,
                imageLoaderOptions,
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        // Fall back to the alternative image
                        imageLoader.displayImage(
                                item.alternativeImage(),
                                cover,
                                imageLoaderOptions
                        );
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                }
        );

        // Content
        holder.title.setText(item.title);

        // Source name / date
        holder.source.setText(item.source);

        // The elapsed time is appended only when the timeless setting is off.
        if (!Application.isTimeless(context)) {
            holder.source.append(" / " + Utils.timeElapsed(item.published));
        }

        // Summary
        holder.summary.setText(item.getSummary());
        // An empty summary collapses the view so it takes no space. getSummary must not return
        // null here.
        holder.summary.setVisibility((!item.getSummary().isEmpty()) ?
                View.VISIBLE : View.GONE);


        // Bookmark icon
        boolean bookmark = item.bookmark &&
                !StreamFragment.recentlyUnbookmarked.contains(item.id)
                || StreamFragment.recentlyBookmarked.contains(item.id);

        // The recent sets override the stored flag: recently unbookmarked hides the icon, and
        // recently bookmarked shows it. INVISIBLE keeps the icon's space so the row layout does
        // not shift.
        if (bookmark) {
            holder.bookmark.setVisibility(View.VISIBLE);
        } else {
            holder.bookmark.setVisibility(View.INVISIBLE);
        }

        // The read state follows the same override pattern as bookmarks.
        boolean read = (item.read && !StreamFragment.recentlyUnread.contains(item.id))
                || StreamFragment.recentlyRead.contains(item.id);

        // Alpha is reset to 1 because recycled views keep the alpha of the row they last showed.
        if (read && markRead) {
            convertView.setAlpha(READ_ALPHA);
        } else {
            convertView.setAlpha(1.0f);
        }

        return convertView;
    }

    /**
     * UI view holder for stories.
     */
    public class StoryViewHolder {
        /**
         * Child views are looked up once when the layout is inflated and then reused on recycling.
         */
        ImageView cover;
        TextView title;
        TextView summary;
        TextView source;
        ImageView bookmark;
    }

    /**
     * UI view holder for streams.
     */
    public class StreamViewHolder {
        ImageView icon;
        String id;
        TextView name;
        TextView description;
    }
}
