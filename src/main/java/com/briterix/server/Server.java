/*
 * Wraps the Retrofit API in static operations that sync stories, streams and referral counts into
 * the local database and upload reading statistics. Each operation first calls init, which builds
 * the shared client once and then requires both connectivity and a registered reader, registering
 * on demand. The sync tasks do their network and database work in an AsyncTask and post their
 * finish callback to the main thread, after showing a connection message when init fails. Network
 * exceptions are swallowed, so a failed fetch leaves stored data as it was before finish runs.
 */
package com.briterix.server;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.briterix.R;
import com.briterix.helpers.Application;
import com.briterix.helpers.Device;
import com.briterix.helpers.Reader;
import com.briterix.helpers.Utils;
import com.briterix.models.Bookmarked;
import com.briterix.models.Read;
import com.briterix.models.Search;
import com.briterix.models.Story;
import com.briterix.models.Stream;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

import retrofit.ErrorHandler;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.converter.GsonConverter;

public class Server {
    /**
     * Shared client, created by the first init and reused afterwards.
     */
    private static API mServer;

    /**
     * Returns true only when the device is connected and a reader id is already stored or
     * registration succeeds; the client is built even when the device is offline.
     */
    private static Boolean init(final Context context) {
        if (mServer == null) {
            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                @Override
                public Date deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
                    // Server timestamps are in seconds, and multiplying by 1000 gives the
                    // milliseconds Date expects; for example, 1 becomes 1000 ms.
                    return new Date(json.getAsJsonPrimitive().getAsLong() * 1000);
                }
            }).create();

            String endpoint = context.getString(R.string.server_url) + context.getString(R.string.server_api);
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setConverter(new GsonConverter(gson))
                    .setEndpoint(endpoint)
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .setErrorHandler(new ErrorHandler() {
                        @Override
                        public Throwable handleError(final RetrofitError error) {
                            // An error whose message mentions authentication resets the stored
                            // reader id to an empty string; the error itself is returned
                            // unchanged, so it still reaches the caller's catch.
                            if (error.getMessage().contains("authentication")) {
                                Reader.setId(context, "");
                            }
                            return error;
                        }
                    })
                    .build();

            mServer = restAdapter.create(API.class);
        }

        return Device.isConnected(context) && register(context, false);
    }

    /**
     * With force set, the stored-id check is skipped and the server is always asked. The id starts
     * empty, so an exception or an empty reply keeps the old stored id and returns false.
     */
    private static Boolean register(final Context context, final Boolean force) {
        Boolean result;
        if (Reader.isRegistered(context) && !force) {
            result = true;
        } else {
            String stream = Application.getName(context);
            String email = Device.getEmail(context);
            String device = Device.getId(context);
            String platform = Reader.getPlatform(context);
            String version = Reader.getInstalledVersion(context);
            Long installed = Reader.getInstalledTimestamp(context);
            String id = "";
            try {
                id = mServer.register(stream, email, device, platform, version, installed);
            } catch (Exception e) {
            }
            if (!id.isEmpty()) {
                Reader.setId(context, id);
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * subscribe is tried only after init succeeds; success is posted only when the call returns
     * without an exception, and nothing is reported otherwise.
     */
    public static void subscribeCloudService(final Context context, final String gcm, final Runnable success) {
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(final String... params) {
                if (init(context)) {
                    try {
                        mServer.subscribe(Reader.getId(context), Application.getName(context), gcm);
                        executeUICallback(success);
                    } catch (Exception invalidApiKey) {
                    }
                }

                return null;
            }
        }.execute();
    }

    /**
     * Forces a new registration in the background even when an id is already stored, and its
     * result is discarded.
     */
    public static void registerReader(final Context context) {
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(final String... params) {
                register(context, true);

                return null;
            }
        }.execute();
    }

    public static void syncStories(final Context context, final Runnable finish) {
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(final String... params) {
                // On init failure, the connection message and then finish both run on the main
                // thread.
                if (!init(context)) {
                    executeUICallback(new Runnable() {
                        @Override
                        public void run() {
                            Utils.announce(context, R.string.connection);
                            finish.run();
                        }
                    });
                } else {
                    List<Story> fetched = null;
                    try {
                        // Asks only for stories past the highest stored server id, so each sync
                        // fetches new items incrementally.
                        fetched = mServer.stories(Reader.getId(context), Application.getName(context), Story.getLastId());
                    } catch (Exception connection) {
                    }
                    if (fetched != null) {
                        // Each fetched story gets a new Search object with lowercase copies of its
                        // text fields before it is saved; REPLACE on the id column lets a
                        // refetched story overwrite its stored row.
                        for (Story story : fetched) {
                            story.search = new Search();
                            story.search.title = story.title.toLowerCase();
                            story.search.source = story.source.toLowerCase();
                            story.search.content = story.content.toLowerCase();
                            story.search.tags = story.tags.toLowerCase();
                            story.save();
                        }
                    }
                    executeUICallback(finish);
                }

                return null;
            }
        }.execute();
    }

    public static void syncStory(final Context context, final Integer id, final Runnable finish) {
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(final String... params) {
                if (!init(context)) {
                    executeUICallback(new Runnable() {
                        @Override
                        public void run() {
                            Utils.announce(context, R.string.connection);
                            finish.run();
                        }
                    });
                } else {
                    // When the story id is already stored, the network is skipped entirely, but
                    // finish is still posted.
                    if (!Story.exists(id)) {
                        List<Story> fetched = null;
                        try {
                            fetched = mServer.story(Reader.getId(context), Application.getName(context), id);
                        } catch (Exception connection) {
                        }
                        if (fetched != null) {
                            for (Story story : fetched) {
                                story.search = new Search();
                                story.search.title = story.title.toLowerCase();
                                story.search.source = story.source.toLowerCase();
                                story.search.content = story.content.toLowerCase();
                                story.search.tags = story.tags.toLowerCase();
                                story.save();
                            }
                        }
                    }
                    executeUICallback(finish);
                }

                return null;
            }
        }.execute();
    }

    public static void syncStreams(final Context context, final Runnable finish) {
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(final String... params) {
                if (!init(context)) {
                    executeUICallback(new Runnable() {
                        @Override
                        public void run() {
                            Utils.announce(context, R.string.connection);
                            finish.run();
                        }
                    });
                } else {
                    List<Stream> fetched = null;
                    try {
                        fetched = mServer.discover(Reader.getId(context), Application.getName(context));
                    } catch (Exception connection) {
                    }
                    if (fetched != null) {
                        // The table is cleared only after a non-null reply, so a failed fetch
                        // keeps the old list, while an empty reply leaves the table empty.
                        Stream.truncate();
                        for (Stream stream : fetched) {
                            stream.save();
                        }
                    }
                    executeUICallback(finish);
                }

                return null;
            }
        }.execute();
    }

    public static void syncReferrals(final Context context, final Runnable finish) {
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(final String... params) {
                if (!init(context)) {
                    executeUICallback(new Runnable() {
                        @Override
                        public void run() {
                            Utils.announce(context, R.string.connection);
                            finish.run();
                        }
                    });
                } else {
                    // Zero also serves as the failure value, so only a positive count overwrites
                    // the stored referrals, and a real count of zero is never saved.
                    long fetched = 0L;
                    try {
                        fetched = mServer.referrals(Reader.getId(context), Application.getName(context));
                    } catch (Exception connection) {
                    }
                    if (fetched > 0L) {
                        Reader.setReferrals(context, fetched);
                    }
                    executeUICallback(finish);
                }

                return null;
            }
        }.execute();
    }

    /**
     * Runs on the calling thread, network included, so it must not be called from the main thread.
     * Sends the stories of the Read and Bookmarked rows whose _id exceeds lastRead or
     * lastBookmarked.
     */
    public static void sendStats(final Context context, final Integer lastRead, final Integer lastBookmarked) {
        if (init(context)) {
            // Each list is built by adding a comma before each id and then dropping the first
            // character; for example, ids 4 and 9 give ",4,9" and then "4,9", while an empty list
            // stays "".
            String read = "";
            String bookmarked = "";
            List<Read> reads = Read.getAllAfter(lastRead);
            if (!reads.isEmpty()) {
                for (Read story : reads) {
                    // story.story.id is the server id of the linked Story, not the local _id of
                    // the Read row.
                    read += "," + story.story.id;
                }
                read = read.substring(1);
            }
            List<Bookmarked> bookmarkeds = Bookmarked.getAllAfter(lastBookmarked);
            if (!bookmarkeds.isEmpty()) {
                for (Bookmarked story : bookmarkeds) {
                    bookmarked += "," + story.story.id;
                }
                bookmarked = bookmarked.substring(1);
            }
            // The request is sent only when at least one list has entries, and a failure is
            // dropped with nothing returned to the caller.
            if (!reads.isEmpty() || !bookmarkeds.isEmpty()) {
                try {
                    mServer.statistics(Reader.getId(context), Application.getName(context), read, bookmarked);
                } catch (Exception invalidApiKey) {
                }
            }
        }
    }

    /**
     * Posts the callback to the main looper so any UI work in it runs on the main thread; a null
     * callback is ignored.
     */
    private static synchronized void executeUICallback(final Runnable callback) {
        if (callback != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(callback);
        }
    }
}
