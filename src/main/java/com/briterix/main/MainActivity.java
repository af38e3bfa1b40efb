package com.briterix.main;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import com.briterix.R;
import com.briterix.discover.DiscoverFragment;
import com.briterix.menu.MenuFragment;
import com.briterix.models.Story;
import com.briterix.models.Stream;
import com.briterix.server.Server;
import com.briterix.story.StoriesActivity;
import com.briterix.stream.StreamFragment;
import com.facebook.AppLinkData;

/**
 * The main activity of the Briterix application. This activity comprises two
 * parts: the content display and the navigation menu. It manages transitions
 * between the various sections of the app.
 */
public class MainActivity extends Activity {
    /**
     * Compile-time switch. When true, onCreate installs strict thread and VM policies, and the VM
     * policy's penaltyDeath kills the process on the first leaked SQLite or closable object.
     */
    public static final Boolean STRICT_MODE = false; // DEBUG ONLY
    
    // Section actions to be used when starting the activity
    public static final String SECTION_STREAM = "stream";
    public static final String SECTION_DISCOVER = "discover";
    
    // States
    private Boolean isDestroyed = false;
    
    /**
     * Initializes the activity. Sets up the application layout and puts up a
     * {@link com.briterix.main.LoadingFragment} on the content pane while it gets
     * ready. Initializes the appropriate content fragment to be displayed
     * depending on the {@code Intent}.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // If strict mode is enabled
        if(MainActivity.STRICT_MODE) {
            // Override the default thread policy
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectAll()
                    .penaltyLog()
                    .build());
                    
            // Override the default VM policy
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .penaltyDeath()
                    .build());
        }
        
        // Set the main layout
        setContentView(R.layout.main);
        
        // Only on a fresh start. On restore the fragment manager re-creates the menu and content
        // fragments itself, so adding them again would stack duplicates.
        if(savedInstanceState == null) {
            // Instantiate a fragment manager for the activity
            final FragmentManager fragmentManager = getFragmentManager();
            
            // Replace the menu frame with the menu fragment
            final FragmentTransaction menuTransaction = fragmentManager
                .beginTransaction();
            // Menu and loading placeholder go in one transaction, so the content frame shows the
            // loading fragment until a section fragment replaces it.
            menuTransaction.replace(R.id.menu_frame, new MenuFragment());
            menuTransaction.replace(R.id.content_frame, new LoadingFragment());
            // commitAllowingStateLoss does not throw if the state has already been saved.
            menuTransaction.commitAllowingStateLoss();
            
            // Replace the content frame with something else than a loading
            // fragment once the setup is complete and add an action to be
            // performed after syncing stories
            final FragmentTransaction contentTransaction = fragmentManager
                .beginTransaction();
            
            // Discover section
            final Intent intent = getIntent();
            // SplashActivity forwards data and extras but not the action, so launches through the
            // splash always arrive here with a null action and land on the stream.
            final String action = (intent.getAction() != null) ?
                intent.getAction() :
                SECTION_STREAM;
            // Only the exact "discover" string selects Discover. Any other action, including
            // ACTION_MAIN, falls through to the stream.
            if(action.equals(MainActivity.SECTION_DISCOVER)) {
                // Update the title
                setTitle(R.string.title_discover);
                
                // Show the discover fragment
                contentTransaction.replace(R.id.content_frame,
                    new DiscoverFragment());
                // Discover is shown at once, with no sync step.
                contentTransaction.commitAllowingStateLoss();
                
            // Stream section
            } else {
                // If the activity was called from an App Link, extract the
                // story ID from the URL
                final AppLinkData appLinkData = 
                    AppLinkData.createFromActivity(this);
                // Stays null unless an App Link with a story id was found. That choice picks
                // between the two sync paths below.
                final Integer storyId;
                if(appLinkData != null) {
                    final Uri uri = appLinkData.getTargetUri();
                    final String segment = (uri != null) ? uri.getLastPathSegment() : null;
                    // Uses the last path segment as the story id; for example, a target URI ending
                    // in ".../42" gives 42. A link with no target or no number opens the stream.
                    storyId = (segment != null && segment.matches("\\d{1,9}")) ?
                        Integer.valueOf(segment) : null;
                } else {
                    storyId = null;
                }
                
                // Show the stream fragment
                final Runnable showStream = new Runnable() {
                    /**
                     * Used to be set as callback for when the local database
                     * has been updated.
                     */
                    @Override
                    public void run() {
                        // If the activity has not been destroyed
                        if(isDestroyed == false) {
                            // Update the activity title
                            setTitle(R.string.title_stream);
                            
                            // Show the stream fragment
                            contentTransaction.replace(R.id.content_frame,
                                new StreamFragment());
                            // contentTransaction was created before syncing but is committed only
                            // here. A transaction can be committed once, so each path below calls
                            // showStream exactly once. The isDestroyed check keeps a late sync
                            // callback from touching a destroyed activity.
                            contentTransaction.commitAllowingStateLoss();
                            
                            // If a story was marked to be focused on
                            if(storyId != null) {
                                // If the story exists
                                if(Story.exists(storyId)) {
                                    // Start the stories activity on the
                                    // requested story
                                    final Intent intent = new Intent(
                                        MainActivity.this,
                                        StoriesActivity.class);
                                    // Extras read by StoriesActivity under the keys "position" and
                                    // "story".
                                    intent.putExtra("position", false);
                                    intent.putExtra("story", storyId);
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                };
                
                // Check for the value of the synchronization preference
                final SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(this);
                Boolean defaultSync = getResources().getBoolean(
                    R.bool.settings_sync_default);
                // With no story: sync all stories when this preference is on or the Story table is
                // empty, then sync streams only if the Stream table is empty, then show the
                // stream. With a story: always sync that story first. When the preference is on or
                // the table is empty, also sync all stories before showing the stream.
                final Boolean sync = settings.getBoolean(
                    getString(R.string.settings_sync), defaultSync);
                
                // Stream without story
                if(storyId == null) {
                    // If sync is enabled or there are no stories in the Story
                    // table
                    if(sync == true || Story.count() == 0) {
                        // Synchronize all stories
                        Server.syncStories(this, new Runnable() {
                            /**
                             * Used to be set as callback for when stories
                             * have been synced. Synchronizes the streams.
                             */
                            @Override
                            public void run() {
                                // If there are no streams in the local database
                                if(Stream.count() == 0) {
                                    // Synchronize all streams
                                    Server.syncStreams(MainActivity.this,
                                        showStream);
                                    
                                // Local database exists
                                } else {
                                    // Show the stream
                                    showStream.run();
                                }
                            }
                        });
                        
                    // Sync is disabled
                    } else {
                        // Resume with the local database
                        // If there are no streams in the local database
                        if(Stream.count() == 0) {
                            // Synchronize all streams
                            Server.syncStreams(this, showStream);
                            
                        // Local database exists
                        } else {
                            // Show the stream
                            showStream.run();
                        }
                    }
                    
                // Stream with story
                } else {
                    // If sync is enabled or there are no stories in the Story
                    // table
                    if(sync == true || Story.count() == 0) {
                        // Synchronize the requested story
                        Server.syncStory(this, storyId, new Runnable() {
                            /**
                             * Used to be set as callback when the requested
                             * story has been synced. Synchronizes the
                             * remaining stories.
                             */
                            @Override
                            public void run() {
                                // Synchronize other stories
                                Server.syncStories(MainActivity.this,
                                    showStream);
                            }
                        });
                        
                    // Sync is disabled
                    } else {
                        // Resume with the local database but still sync the
                        // requested story
                        Server.syncStory(this, storyId, showStream);
                    }
                }
            }
        }
    }
    
    /**
     * Flags the activity as destroyed.
     */
    @Override
    protected void onDestroy() {
        // Read by showStream, which may run from a sync callback after the activity is gone.
        super.onDestroy();
        
        // Flag as destroyed
        isDestroyed = true;
    }
}
