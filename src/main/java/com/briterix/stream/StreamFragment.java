/*
 * Shows a list of stories from a Story query that is filtered by search text, by bookmark mode and
 * by an all-or-updates setting. onCreate either picks a random streams seed or restores saved
 * state. onCreateView builds the views and an adapter holding that seed. onResume reads the
 * preference and calls refreshList, which closes the previous cursor, runs the query and hands the
 * result to the adapter. The options menu wires a search box whose typing triggers a delayed
 * refresh. onSaveInstanceState reads mListView and mSearchItem, so it relies on the view and the
 * menu having been created first.
 */
package com.briterix.stream;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.activeandroid.query.Set;
import com.activeandroid.query.Update;
import com.briterix.R;
import com.briterix.helpers.Guide;
import com.briterix.helpers.Utils;
import com.briterix.models.Story;
import com.briterix.models.Stream;
import com.briterix.server.Server;
import com.briterix.story.StoriesActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Random;

public class StreamFragment extends Fragment {
    // Current stories
    public static ArrayList<Integer> recentlyBookmarked;
    /**
     * refreshList replaces these static lists with empty ones on every requery, and onCreateView
     * does the same; this fragment only resets them and never adds ids to them.
     */
    public static ArrayList<Integer> recentlyUnbookmarked;
    public static ArrayList<Integer> recentlyRead;
    public static ArrayList<Integer> recentlyUnread;

    // Search parameters
    public final static Integer SEARCH_DELAY = 300;

    // Sidebar sections
    public static final String SECTION_BOOKMARKS = "bookmarks";
    public static final String SECTION_RANDOM = "random";

    // Subviews
    private AdView mAdView;
    private RelativeLayout mStream;
    private RelativeLayout mLoading;
    private ListView mListView;
    private TextView mEmptyTitle;
    private TextView mEmptyDescription;

    // Cursor and adapters
    private StreamAdapter mStreamAdapter;
    /**
     * This cursor is owned by the fragment: it is closed before each replacement and in onDestroy,
     * and it stays null until the first requery in onResume.
     */
    public Cursor mStories;

    // Current streams seed
    private Integer mStreamsSeed;

    // Current state
    private Boolean mSync = false;
    private SearchView mSearchView = null;
    private Boolean mBookmarks = false;
    private Boolean mRandom = false;
    private String mQuery = "";
    /**
     * In bookmarks mode onResume forces this to true whatever the saved preference says.
     */
    private Boolean mShowAll = true;
    private Boolean mSearch = false;
    /**
     * This value is restored from saved state and applied to the list in onResume.
     */
    private Integer mScroll = 0;

    // Menu items and their handlers
    private MenuItem mFilterItem = null;
    private MenuItem mSearchItem = null;
    private Handler mSearchHandler;
    /**
     * Holds the pending delayed refresh so that the next keystroke can cancel it before it runs.
     */
    private Runnable mSearchWorker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu would never run, and the filter and search items
        // would stay null.
        setHasOptionsMenu(true);

        // Assign a random streams seed
        if(savedInstanceState == null) {
            int streams = Stream.count();
            // The seed is a random stream index, for example 0 to 4 when there are 5 streams, or
            // -1 when none exist. It is passed to the adapter and to StoriesActivity.
            mStreamsSeed = (streams > 0) ?
                    new Random().nextInt(streams) : -1;
        }

        // Restore state
        else {
            mBookmarks = savedInstanceState.getBoolean("mBookmarks");
            mRandom = savedInstanceState.getBoolean("mRandom");
            mQuery = savedInstanceState.getString("mQuery");
            mShowAll = savedInstanceState.getBoolean("mShowAll");
            mSearch = savedInstanceState.getBoolean("mSearch");
            mScroll = savedInstanceState.getInt("mScroll");
            // Bundle.getInt returns 0 when the key is absent, so a bundle without a seed yields 0
            // rather than -1.
            mStreamsSeed = savedInstanceState.getInt("mStreamsSeed");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        super.onCreateView(inflater, container, savedState);
        final Activity activity = getActivity();
        // The four lists are reset each time the view is rebuilt, so ids from an earlier view
        // never carry over.
        recentlyBookmarked = new ArrayList<>();
        recentlyUnbookmarked = new ArrayList<>();
        recentlyRead = new ArrayList<>();
        recentlyUnread = new ArrayList<>();
        // Dropping the cursor makes the next onResume call refreshList(true), which runs a fresh
        // query against the new adapter.
        if(mStories != null) { mStories.close(); }
        mStories = null;

        // Initial load
        if(savedState == null) {
            // Arguments are read only on first creation; after a restore, the saved flags from
            // onCreate take precedence.
            Bundle arguments = getArguments();
            if(arguments != null) {
                // The current field value is the default, so a missing argument leaves the mode
                // unchanged.
                mBookmarks = arguments.getBoolean("bookmarks", mBookmarks);
                mRandom = arguments.getBoolean("random", mRandom);
            }

            if(mBookmarks) { Utils.sendTracker(activity, R.string.track_bookmarks); }
            else if(mRandom) { Utils.sendTracker(activity, R.string.track_random); }
            else { Utils.sendTracker(activity, R.string.track_stream); }
        }

        // Set the title
        if(mBookmarks) { activity.setTitle(R.string.title_bookmarks); }
        else { activity.setTitle(R.string.title_stream); }

        // Load the view
        View rootView = inflater.inflate(R.layout.stream, container, false);
        mStream = (RelativeLayout) rootView.findViewById(R.id.stream);
        mLoading = (RelativeLayout) rootView.findViewById(R.id.updating);
        mListView = (ListView) mStream.findViewById(R.id.stream_list);
        mEmptyTitle = (TextView) mStream.findViewById(R.id.empty_title);
        mEmptyDescription = (TextView) mStream.findViewById(R.id.empty_description);

        // Initialize the stream adapter
        mStreamAdapter = new StreamAdapter(activity, !mBookmarks, mStreamsSeed);
        // The adapter gets its stories only through loadStories in refreshList; the !mBookmarks
        // flag and the seed are fixed when it is built.
        mListView.setAdapter(mStreamAdapter);

        // Set item click listener
        mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the tapped list index together with the same query, bookmark, show-all
                // and seed values used to build this list, so the story screen can work from the
                // same selection.
                Intent intent = new Intent(activity, StoriesActivity.class);
                intent.putExtra("position", true);
                intent.putExtra("story", position);
                intent.putExtra("query", mQuery);
                intent.putExtra("bookmarks", mBookmarks);
                intent.putExtra("show_all", mShowAll);
                intent.putExtra("stream_seed", mStreamsSeed);
                startActivity(intent);
            }
        });

        // Initialize the search worker
        mSearchHandler = new Handler();

        // Request ad
        if(Utils.showAds(getActivity())) {
            mAdView = (AdView) rootView.findViewById(R.id.ads_stream);
            AdRequest adRequest = Utils.getAd(activity, null, null);
            // When Utils.getAd returns null, no ad is requested and the ad view keeps its layout
            // visibility; otherwise it is shown only once an ad has loaded.
            if(adRequest != null) {
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        mAdView.setVisibility(View.VISIBLE);
                    }
                });
                mAdView.loadAd(adRequest);
            }
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        bundle.putBoolean("mBookmarks", mBookmarks);
        bundle.putBoolean("mRandom", mRandom);
        bundle.putString("mQuery", mQuery);
        bundle.putBoolean("mShowAll", mShowAll);
        bundle.putInt("mScroll", mListView.getVerticalScrollbarPosition());
        bundle.putInt("mStreamsSeed", mStreamsSeed);
        // The search state is saved as whether the search view is expanded, so that
        // onCreateOptionsMenu can re-expand it after a restore.
        bundle.putBoolean("mSearch", mSearchItem.isActionViewExpanded());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Load settings
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The preference defaults to the current value, and the OR makes bookmarks always show
        // everything. For example, a stored false with mBookmarks true still gives true. The
        // refresh that follows requeries only when the cursor is null.
        mShowAll = settings.getBoolean(getString(R.string.settings_all), mShowAll) || mBookmarks;

        // Refresh stories list
        refreshList(mStories == null);
        mListView.setVerticalScrollbarPosition(mScroll);

        // Perform random story
        int size = mStories.getCount();
        // Random mode opens a random index within the current result, for example 0 to 11 for 12
        // stories. mRandom is then cleared so that returning to this screen does not open another
        // story.
        if(mRandom && (size > 0)) {
            Intent intent = new Intent(getActivity(), StoriesActivity.class);
            intent.putExtra("position", true);
            intent.putExtra("story", new Random().nextInt(size));
            intent.putExtra("query", mQuery);
            intent.putExtra("bookmarks", mBookmarks);
            intent.putExtra("show_all", mShowAll);
            startActivity(intent);
            mRandom = false;
        }

        // Resume ads
        if(mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Add menu
        inflater.inflate(R.menu.stream, menu);

        // Handle action bar actions
        mFilterItem = menu.findItem(R.id.action_filter);
        // Passing false only syncs the filter item's title and icon with the current mShowAll; it
        // does not flip or save the setting.
        setShowAll(false);

        // Disable filter actions for bookmarks
        if(mBookmarks) {
            // Bookmarks always show all stories, so the filter and the more menu have nothing to
            // change there.
            menu.findItem(R.id.action_filter).setVisible(false);
            menu.findItem(R.id.action_more).setVisible(false);
        }

        // Connect search view
        mSearchItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) mSearchItem.getActionView();
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT
        );
        mSearchView.setLayoutParams(params);
        mSearchView.setQueryHint(getString(R.string.action_search));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                mSearchView.clearFocus();
                // A submit lowercases the query and refreshes at once, instead of waiting out the
                // delay.
                mQuery = query.toLowerCase();
                mSearchWorker = null;
                refreshList(true);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Process only if search is active
                if (mSearchItem.isActionViewExpanded()) {
                    mQuery = query.toLowerCase();

                    // Each keystroke cancels the refresh still pending. Typing "news" quickly
                    // therefore causes one query, SEARCH_DELAY milliseconds after the last key.
                    if (mSearchWorker != null) {
                        mSearchHandler.removeCallbacks(mSearchWorker);
                    }

                    if (!mQuery.isEmpty()) {
                        mSearchWorker = new Runnable() {
                            @Override
                            public void run() {
                                refreshList(true);
                            }
                        };

                        // Delay search to avoid lag
                        mSearchHandler.postDelayed(
                                mSearchWorker,
                                SEARCH_DELAY
                        );
                    } else {
                        // Clearing the text refreshes at once, so the unfiltered list comes back
                        // without delay.
                        refreshList(true);
                    }
                }

                return true;
            }
        });

        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean queryTextFocused) {
                // Any focus change while the query is empty collapses the search item, whether
                // focus was gained or lost.
                if(mQuery.isEmpty()) {
                    mSearchItem.collapseActionView();
                }
            }
        });

        mSearchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                mSearchView.onActionViewExpanded();
                // Refills the box with the last query without submitting it, so expanding search
                // does not trigger a second refresh.
                mSearchView.setQuery(mQuery, false);
                Utils.sendTracker(getActivity(), R.string.track_search);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }
        });

        // Reapply search if in searching state
        if(!mQuery.isEmpty()) { mSearchView.setQuery(mQuery, false); }
        // mSearch comes from saved state, so a search that was open before a restore is opened
        // again.
        if(mSearch) { mSearchItem.expandActionView(); }
    }

    @Override
    public void onPause() {
        // Pause ads
        if(mAdView != null) { mAdView.pause(); }

        super.onPause();
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch(item.getItemId()) {
            // Sync button
            case R.id.action_sync: {
                // The loading view replaces the list and the sync item is disabled until the
                // callback runs. The callback then toggles loading back and re-enables the item,
                // so each sync leaves the toggle as it found it.
                toggleLoading();
                item.setEnabled(false);
                Server.syncStories(
                    getActivity(),
                    // After sync
                    new Runnable() {
                        @Override
                        public void run() {
                            refreshList(true);
                            toggleLoading();
                            item.setEnabled(true);
                        }
                    }
                );
                break;
            }
            // All & Updates toggle button
            case R.id.action_filter: {
                // This flips and saves the preference, updates the menu item, and then requeries
                // with the new filter.
                setShowAll(true);
                refreshList(true);
                break;
            }
            // All read button
            case R.id.action_all_read: {
                // Marks every story read, or only bookmarked ones in bookmarks mode, and then
                // requeries so the list shows the change.
                Set story = new Update(Story.class).set("read = 1");
                if(mBookmarks) { story.where("bookmark = 1"); }
                story.execute();
                refreshList(true);
                Utils.announce(getActivity(), R.string.announce_all_read);
                break;
            }
        }

        // Every item, handled or not, falls through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * With toggle true this flips mShowAll, saves it to the default preferences and announces the
     * new mode. In both cases it updates the filter item to offer the opposite mode, so it needs
     * mFilterItem to be set already.
     */
    private void setShowAll(Boolean toggle) {
        // Toggle all / updated stories setting
        if(toggle) {
            mShowAll = !mShowAll;
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor settingsEditor = settings.edit();
            settingsEditor.putBoolean(getString(R.string.settings_all), mShowAll);
            settingsEditor.apply();
            Utils.announce(getActivity(), (mShowAll ? R.string.announce_all_stories : R.string.announce_updates));
        }

        mFilterItem.setTitle((mShowAll ? R.string.action_updates : R.string.action_all));
        mFilterItem.setIcon((mShowAll ? R.drawable.updates : R.drawable.all));
    }

    /**
     * Each call flips between list and loading views, so calls must come in pairs to end up with
     * the list visible.
     */
    private void toggleLoading() {
        mSync = !mSync;
        mStream.setVisibility((mSync ? View.GONE : View.VISIBLE));
        mLoading.setVisibility((mSync ? View.VISIBLE : View.GONE));
    }

    /**
     * With true this resets the recent lists, swaps in a freshly queried cursor and gives it to
     * the adapter. With false it only redraws the rows from the cursor already held, which must
     * then be non-null because its count is read below.
     */
    private void refreshList(Boolean query) {
        if(query) {
            recentlyBookmarked = new ArrayList<>();
            recentlyUnbookmarked = new ArrayList<>();
            recentlyRead = new ArrayList<>();
            recentlyUnread = new ArrayList<>();

            if(mStories != null) { mStories.close(); }
            // The query always uses the current search text, bookmark mode and show-all flag, so
            // every state change must be made before this call.
            mStories = Story.find(mQuery, mBookmarks, mShowAll);
            mStreamAdapter.loadStories(mStories);
        } else {
            mStreamAdapter.notifyDataSetChanged();
        }

        if(mStories.getCount() > 0) {
            mListView.setVisibility(View.VISIBLE);
            mEmptyTitle.setVisibility(View.GONE);
            mEmptyDescription.setVisibility(View.GONE);

            // The guide is skipped in random mode because onResume is about to open a story.
            if(!mRandom) {
                // The guide is shown after the list's next layout pass, and the listener then
                // removes itself so that it runs once. If the newer removal method throws, the
                // older name is tried, and any failure is ignored.
                mListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Guide.showStreamGuide(getActivity());
                        ViewTreeObserver vto = mListView.getViewTreeObserver();

                        try {
                            vto.removeOnGlobalLayoutListener(this);
                        } catch(Exception e) {
                            try {
                                vto.removeGlobalOnLayoutListener(this);
                            } catch(Exception ex) {}
                        }
                    }
                });
            }
        }

        else {
            // Search takes priority over bookmarks when choosing the empty message. For example, a
            // bookmark search with no matches shows the search message.
            if(!mQuery.isEmpty()) { mEmptyTitle.setText(R.string.empty_search); }
            else if(mBookmarks) { mEmptyTitle.setText(R.string.empty_bookmarks); }
            else { mEmptyTitle.setText(R.string.empty_updates); }

            mListView.setVisibility(View.GONE);
            mEmptyTitle.setVisibility(View.VISIBLE);
            mEmptyDescription.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        // The cursor and the ad are released here, so neither outlives the fragment.
        if(mStories != null) { mStories.close(); }
        if(mAdView != null) { mAdView.destroy(); }
        super.onDestroy();
    }
}
