/*
 * Shows one story as a page: onCreate loads the Story by id from the arguments or saved state, and
 * onCreateView fills the title and source, then passes the content to StoryBuilder.getFragments
 * with a ContentWorker. ContentWorker.run adds the built views and fills the related-story card.
 * It then swaps the loading panel for the story, restores and tracks the scroll offset, and may
 * load an ad. Visibility hints schedule a delayed Read.add that is cancelled if the page is hidden
 * first. The menu toggles the bookmark and read flags, shares through the Facebook dialog, or
 * opens the story URL, and the UiLifecycleHelper is forwarded each lifecycle call.
 */
package com.briterix.story;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.activeandroid.Model;
import com.briterix.R;
import com.briterix.helpers.Application;
import com.briterix.helpers.Utils;
import com.briterix.models.Bookmarked;
import com.briterix.models.Read;
import com.briterix.models.Story;
import com.briterix.stream.StreamFragment;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class StoryPageFragment extends Fragment {

  /**
   * Posted on mReadingHandler after the interesting_delay resource, so the story counts as read
   * only if the page stays visible that long.
   */
  private Runnable mReadingWorker;
  private Handler mReadingHandler;
  
  /**
   * Last visibility hint seen, so only a change of state posts or cancels the worker.
   */
  private Boolean mVisible = false;
  
  private Story mStory;
  private Long mId;
  /**
   * Vertical scroll offset in pixels, kept by the scroll listener and saved with the instance
   * state; 0 means the top, and no restore is done.
   */
  private Integer mPosition = 0;
  
  private ScrollView mScrollView;
  private ViewTreeObserver.OnScrollChangedListener mScrollListener;
  private View mView;
  
  private UiLifecycleHelper uiHelper;
  
  private AdView mAdView;
  
  public static final String STORY_ID = "story";
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setHasOptionsMenu(true);

    // Saved state wins over the arguments, so a recreated page reopens on the same story at the
    // same offset.
    if (savedInstanceState != null) {
      this.mId = savedInstanceState.getLong("mId");
      this.mPosition = savedInstanceState.getInt("mPosition");
    } else {
      this.mId = this.getArguments().getLong(STORY_ID);
    }

    // Every later step reads mStory without a null check, so the id must match a stored Story.
    this.mStory = Model.load(Story.class, this.mId);
    this.mReadingHandler = new Handler();
    this.mReadingWorker = new Runnable() {
      @Override
      public void run() {
        Read.add(mStory);
      }
    };

    // The helper is built with no session callback and must see onCreate, onResume, onPause,
    // onSaveInstanceState, onDestroy and onActivityResult so it can follow a pending share dialog.
    this.uiHelper = new UiLifecycleHelper(this.getActivity(), null);
    this.uiHelper.onCreate(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putLong("mId", this.mId);
    outState.putInt("mPosition", this.mPosition);
    this.uiHelper.onSaveInstanceState(outState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    this.mView = inflater.inflate(R.layout.stories_item_story, container, false);

    TextView title = (TextView) this.mView.findViewById(R.id.story_title);
    TextView source = (TextView) this.mView.findViewById(R.id.story_source);

    title.setText(this.mStory.title);
    source.setText(this.mStory.source);

    // Outside timeless mode the source reads like "name / elapsed time".
    if (!Application.isTimeless(this.getActivity())) {
      source.append(" / " + Utils.timeElapsed(this.mStory.published));
    }

    // The view is returned with the loading panel showing; ContentWorker.run later hides it and
    // reveals the story.
    StoryBuilder.getFragments(this.getActivity(), this.mStory.content, new ContentWorker());

    return this.mView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // mAdView is set only in ContentWorker.run when ads are shown, so it may still be null here.
    if (this.mAdView != null) {
      this.mAdView.resume();
    }
    this.uiHelper.onResume();
  }

  @Override
  public void onPause() {
    if (this.mAdView != null) {
      this.mAdView.pause();
    }
    this.uiHelper.onPause();
    super.onPause();
  }

  @Override
  public void onDestroy() {
    if (this.mAdView != null) {
      this.mAdView.destroy();
    }
    this.uiHelper.onDestroy();
    super.onDestroy();
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);

    // Only changes act: hints true, true, false post the worker once on the first true, ignore the
    // second and cancel it on false.
    if (!this.mVisible && isVisibleToUser) {
      this.mVisible = true;
      this.mReadingHandler.postDelayed(this.mReadingWorker, this.getResources().getInteger(R.integer.interesting_delay));
    } else if (this.mVisible && !isVisibleToUser) {
      this.mVisible = false;
      this.mReadingHandler.removeCallbacks(this.mReadingWorker);
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Cancels a pending read mark so a torn-down page can't record the story as read.
    this.setUserVisibleHint(false);
    // The listener sits on the window's observer, which outlives this page's view.
    if (this.mScrollView != null) {
      this.mScrollView.getViewTreeObserver().removeOnScrollChangedListener(this.mScrollListener);
    }
  }

  /*
   * Classes
   */

  public class ContentWorker implements Runnable {

    /**
     * run iterates this list with no null check, so setFragments must be called before run.
     */
    private ArrayList<View> fragments;

    /**
     * The views are added in list order into story_content.
     */
    public void setFragments(ArrayList<View> fragments) {
      this.fragments = fragments;
    }

    @Override
    public void run() {
      // Needs the page's view, so it must run between onCreateView and onDestroyView.
      LinearLayout content = (LinearLayout) StoryPageFragment.this.mView.findViewById(R.id.story_content);

      for (View fragment : this.fragments) {
        content.addView(fragment);
      }

      View relatedView = StoryPageFragment.this.mView.findViewById(R.id.related);
      // A null similar story hides the whole related card.
      final Story related = StoryPageFragment.this.mStory.getSimilar();

      if (related != null) {
        final ImageView relatedCover = (ImageView) relatedView.findViewById(R.id.stream_cover);
        final ImageLoader imageLoader = ImageLoader.getInstance();
        final DisplayImageOptions imageLoaderOptions = Utils.getImageLoaderOptions(StoryPageFragment.this.getActivity(), true, R.drawable.ic_simple);

        // If the main image fails, the cover is loaded once from alternativeImage with no
        // listener, so there is no further fallback.
        imageLoader.displayImage(related.getImage(), relatedCover, imageLoaderOptions, new ImageLoadingListener() {
          @Override
          public void onLoadingStarted(String s, View view) { }
          @Override
          public void onLoadingFailed(String s, View view, FailReason failReason) {
            imageLoader.displayImage(related.alternativeImage(), relatedCover, imageLoaderOptions);
          }
          @Override
          public void onLoadingComplete(String s, View view, Bitmap bitmap) { }
          @Override
          public void onLoadingCancelled(String s, View view) { }
        });

        TextView relatedTitle = (TextView) relatedView.findViewById(R.id.stream_title);
        TextView relatedContent = (TextView) relatedView.findViewById(R.id.stream_content);
        TextView relatedSource = (TextView) relatedView.findViewById(R.id.stream_source);

        relatedTitle.setText(related.title);
        relatedContent.setText(related.getSummary());
        relatedSource.setText(related.source);

        if (!Application.isTimeless(StoryPageFragment.this.getActivity())) {
          relatedSource.append(" / " + Utils.timeElapsed(related.published));
        }

        View relatedStory = relatedView.findViewById(R.id.story_related);
        relatedStory.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Intent intent = new Intent(StoryPageFragment.this.getActivity(), StoriesActivity.class);
            intent.putExtra("position", false);
            // Opens the related story by passing mStory.similar under STORY_ID, the same key this
            // class's onCreate reads from its arguments.
            intent.putExtra(StoryPageFragment.STORY_ID, StoryPageFragment.this.mStory.similar);
            StoryPageFragment.this.startActivity(intent);
          }
        });
      } else {
        relatedView.setVisibility(View.GONE);
      }

      RelativeLayout story = (RelativeLayout) mView.findViewById(R.id.story);
      RelativeLayout loading = (RelativeLayout) mView.findViewById(R.id.loading);
      // The content is ready, so the story layout replaces the loading panel.
      story.setVisibility(View.VISIBLE);
      loading.setVisibility(View.GONE);

      StoryPageFragment.this.mScrollView = (ScrollView) mView.findViewById(R.id.story_scroll);

      // post defers the restore until the newly added views are laid out, so the saved offset
      // falls within the filled content.
      if (StoryPageFragment.this.mPosition > 0) {
        StoryPageFragment.this.mScrollView.post(new Runnable() {
          @Override
          public void run() {
            StoryPageFragment.this.mScrollView.setScrollY(StoryPageFragment.this.mPosition);
          }
        });
      }

      // Updates mPosition on every scroll, so onSaveInstanceState always saves the latest offset;
      // onDestroyView removes it.
      StoryPageFragment.this.mScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
          StoryPageFragment.this.mPosition = StoryPageFragment.this.mScrollView.getScrollY();
        }
      };
      StoryPageFragment.this.mScrollView.getViewTreeObserver().addOnScrollChangedListener(StoryPageFragment.this.mScrollListener);

      // The ad view stays hidden until onAdLoaded shows it; when getAd returns null, no ad is
      // requested, but mAdView is still set, so the lifecycle calls still reach it.
      if (Utils.showAds(StoryPageFragment.this.getActivity())) {
        StoryPageFragment.this.mAdView = (AdView) mView.findViewById(R.id.ads_stories);
        AdRequest adRequest = Utils.getAd(StoryPageFragment.this.getActivity(), StoryPageFragment.this.mStory.getTags(), StoryPageFragment.this.mStory.url);

        if (adRequest != null) {
          StoryPageFragment.this.mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
              super.onAdLoaded();
              StoryPageFragment.this.mAdView.setVisibility(View.VISIBLE);
            }
          });
          StoryPageFragment.this.mAdView.loadAd(adRequest);
        }
      }
    }
  }

  /*
   * Options
   */
  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.story, menu);

    MenuItem bookmark = menu.findItem(R.id.action_bookmark);
    // With toggle false the bookmark item only takes the title and icon of the current flag.
    this.setBookmark(bookmark, false);

    MenuItem read = menu.findItem(R.id.action_unread);
    // The read item is set inline, because toggleRead always flips the flag.
    read.setTitle(this.mStory.read ? R.string.action_unread : R.string.action_read);
    read.setIcon(this.mStory.read ? R.drawable.unread : R.drawable.read);

    // The Facebook item is shown only when the share dialog can be presented here.
    if (FacebookDialog.canPresentShareDialog(this.getActivity(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
      MenuItem facebook = menu.findItem(R.id.action_share_facebook);
      facebook.setVisible(true);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_bookmark:
        this.setBookmark(item, true);
        break;
      case R.id.action_share_facebook:
        this.shareFacebook();
        break;
      case R.id.action_unread:
        this.toggleRead(item);
        break;
      case R.id.action_navigate:
        this.navigate();
        break;
    }

    // The super result is returned even for the handled items.
    return super.onOptionsItemSelected(item);
  }

  /**
   * With toggle true, flips and saves the bookmark flag; the item then matches the flag. For
   * example, with bookmark false a toggle sets it true, saves it, calls Bookmarked.add, puts the
   * id into recentlyBookmarked, takes it out of recentlyUnbookmarked, and shows the unbookmark
   * title and icon.
   */
  private void setBookmark(MenuItem item, Boolean toggle) {
    if (toggle) {
      this.mStory.bookmark = !this.mStory.bookmark;
      this.mStory.save();

      if (this.mStory.bookmark) {
        Bookmarked.add(this.mStory);

        // The id goes into one StreamFragment set and out of the other, so the latest change wins.
        StreamFragment.recentlyBookmarked.add(this.mStory.id);
        StreamFragment.recentlyUnbookmarked.remove(this.mStory.id);

        Utils.announce(this.getActivity(), R.string.announce_bookmark);
      } else {
        StreamFragment.recentlyBookmarked.remove(this.mStory.id);
        StreamFragment.recentlyUnbookmarked.add(this.mStory.id);

        Utils.announce(this.getActivity(), R.string.announce_unbookmark);
      }
    }

    item.setTitle(this.mStory.bookmark ? R.string.action_unbookmark : R.string.action_bookmark);
    item.setIcon(this.mStory.bookmark ? R.drawable.unbookmark : R.drawable.bookmark);
  }
  
  /**
   * Flips and saves the read flag at once, moves the id between StreamFragment's recentlyRead and
   * recentlyUnread sets, announces the change and updates the item. For example, read true becomes
   * false and the item shows the read title and icon.
   */
  private void toggleRead(MenuItem item) {
    this.mStory.read = !this.mStory.read;
    this.mStory.save();
    
    if (this.mStory.read) {
      StreamFragment.recentlyRead.add(this.mStory.id);
      StreamFragment.recentlyUnread.remove(this.mStory.id);
      
      Utils.announce(this.getActivity(), R.string.announce_read);
    } else {
      StreamFragment.recentlyRead.remove(this.mStory.id);
      StreamFragment.recentlyUnread.add(this.mStory.id);
      
      Utils.announce(this.getActivity(), R.string.announce_unread);
    }

    item.setTitle(this.mStory.read ? R.string.action_unread : R.string.action_read);
    item.setIcon(this.mStory.read ? R.drawable.unread : R.drawable.read);
  }

  private void shareFacebook() {
    // Checked again at click time; if the dialog can't be presented, an error is announced
    // instead.
    if (FacebookDialog.canPresentShareDialog(this.getActivity(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
      FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(this.getActivity())
        .setPicture(this.mStory.getImage())
        .setName(this.mStory.getTitle())
        .setDescription(this.mStory.getSummary())
        .setCaption(Application.getTitle(this.getActivity()) + "  |  " + Application.getStoryUrl(this.getActivity(), this.mStory, true))
        .setLink(Application.getStoryUrl(this.getActivity(), this.mStory, false));

      FacebookDialog shareDialog = builder.build();
      // Tracking the pending call lets uiHelper match the result that arrives in onActivityResult.
      this.uiHelper.trackPendingDialogCall(shareDialog.present());
    } else {
      Utils.announce(this.getActivity(), R.string.action_share_facebook_error);
    }
  }

  private void navigate() {
    // Opens the story's source url with whatever app handles ACTION_VIEW.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.mStory.url));
    this.startActivity(intent);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The share result is only logged; neither outcome changes the page.
    this.uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
      @Override
      public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
        Log.e("SHARE", String.format("Error: %s", error.toString()));
      }

      @Override
      public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
        Log.i("SHARE", "Success!");
      }
    });
  }
}
