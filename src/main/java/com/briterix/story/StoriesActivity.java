/*
 * Shows stories one per page in a ViewPager. StreamAdapter lays out the rows: either from the same
 * query, seed and flags as the list that opened this screen, or from one story looked up by server
 * id. Each page is a framework fragment made by createPage. Story rows become StoryPageFragment
 * pages and stream rows become StreamPageFragment pages. PagesAdapter collects the adds and
 * removes of one pager update into a single transaction and commits it in finishUpdate. It then
 * moves the menu and the visible hint to the primary page. The story cursor belongs to this
 * activity and is closed in onDestroy.
 */
package com.briterix.story;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.briterix.R;
import com.briterix.helpers.Reader;
import com.briterix.helpers.Utils;
import com.briterix.models.Story;
import com.briterix.models.Stream;
import com.briterix.stream.StreamAdapter;

/**
 * Pages through the rows of the list it was opened from, or shows one story by its server id.
 */
public class StoriesActivity extends Activity {

    /**
     * The row model that both the page count and page creation rely on.
     */
    private StreamAdapter mRows;
    /**
     * Handed to mRows but closed here.
     */
    private Cursor mStories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // True: "story" is a row of the list built from the same query; false: a server story id
        int current = 0;
        if (intent.getBooleanExtra("position", false)) {
            // The seed and query extras must match the ones that built the list, or the "story"
            // index lands on a different row.
            mRows = new StreamAdapter(this, false, intent.getIntExtra("stream_seed", -1));
            mStories = Story.find(intent.getStringExtra("query"), intent.getBooleanExtra("bookmarks", false),
                intent.getBooleanExtra("show_all", true));
            current = intent.getIntExtra("story", 0);
        } else {
            mRows = new StreamAdapter(this, false, -1);
            // A single story gives a pager that starts at page 0.
            mStories = Story.getCursorById(intent.getIntExtra("story", -1));
        }
        mRows.loadStories(mStories);

        ViewPager pager = new ViewPager(this);
        // Pages are added into container.getId(), so the pager needs an id that the fragment
        // manager can resolve.
        pager.setId(R.id.pager);
        setContentView(pager);
        pager.setAdapter(new PagesAdapter());
        // After a recreate, the pager restores its own page, so the start index is not applied
        // again.
        if (savedInstanceState == null) {
            pager.setCurrentItem(current);
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);
        Utils.sendTracker(this, R.string.track_story);
        Reader.attemptRate(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        mStories.close();
        super.onDestroy();
    }

    /**
     * Story rows page to StoryPageFragment, stream rows to StreamPageFragment.
     */
    private Fragment createPage(int position) {
        Fragment page;
        Bundle arguments = new Bundle();

        if (mRows.isStory(position)) {
            Cursor story = mRows.getItem(position);
            // Passes the story's local _id, not its server id, to the page.
            arguments.putLong(StoryPageFragment.STORY_ID, story.getLong(story.getColumnIndex("_id")));
            page = new StoryPageFragment();
        } else {
            // Converts the row position into a stream index, given the number of stored streams.
            arguments.putInt(StreamPageFragment.POSITION, mRows.getStreamPosition(position, Stream.count()));
            page = new StreamPageFragment();
        }

        page.setArguments(arguments);
        return page;
    }

    /**
     * Pages framework fragments. Only the current page shows its menu and is told it is visible.
     */
    private class PagesAdapter extends PagerAdapter {
        private final FragmentManager mManager = getFragmentManager();
        /**
         * Collects all adds and removes of one pager update. It stays null between updates.
         */
        private FragmentTransaction mTransaction;
        /**
         * The page whose menu is currently shown and that has been told it is visible.
         */
        private Fragment mCurrent;
        /**
         * The page the pager last made primary. It becomes mCurrent in finishUpdate.
         */
        private Fragment mPrimary;

        @Override
        public int getCount() {
            return mRows.getCount();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (mTransaction == null) {
                mTransaction = mManager.beginTransaction();
            }

            // A page restored with the activity is reused
            String tag = "page:" + position;
            // Tags are keyed by position, so a fragment that was restored or is still attached is
            // found again instead of being created twice.
            Fragment page = mManager.findFragmentByTag(tag);
            if (page == null) {
                page = createPage(position);
                mTransaction.add(container.getId(), page, tag);
            }
            if (page != mCurrent) {
                // A new page keeps its menu hidden until it becomes current.
                page.setMenuVisibility(false);
            }

            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (mTransaction == null) {
                mTransaction = mManager.beginTransaction();
            }
            // The fragment is removed, not detached. Coming back to this position builds a fresh
            // page through createPage.
            mTransaction.remove((Fragment) object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Applied in finishUpdate, once the page has been created
            mPrimary = (Fragment) object;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            if (mTransaction != null) {
                // Allows state loss, so a pager update that comes after onSaveInstanceState does
                // not throw.
                mTransaction.commitAllowingStateLoss();
                mTransaction = null;
                // Runs the commit at once, so the pages have views before isViewFromObject
                // compares them.
                mManager.executePendingTransactions();
            }

            // Acts only when the primary page changes. The old page loses its menu and visible
            // hint, and the new one gains both.
            if (mPrimary != mCurrent) {
                if (mCurrent != null) {
                    mCurrent.setMenuVisibility(false);
                    mCurrent.setUserVisibleHint(false);
                }
                mCurrent = mPrimary;
                if (mCurrent != null) {
                    mCurrent.setMenuVisibility(true);
                    mCurrent.setUserVisibleHint(true);
                }
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page whose view does not exist yet matches no view.
            return ((Fragment) object).getView() == view;
        }
    }
}
