// Stand-in for the news app's backend server, written for this project because the real service is not available here.
// A small NanoHTTPD server that answers the calls of com.briterix.server.API from JSON files in a data folder,
// keeping readers, subscriptions and statistics in memory.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import fi.iki.elonen.NanoHTTPD;

public class NewsServer extends NanoHTTPD {
    private static final String JSON = "application/json; charset=UTF-8";

    /**
     * NanoHTTPD writes getDescription() after "HTTP/1.1 ", so it holds the code and the reason.
     */
    private static final Response.IStatus UNAUTHORIZED = new Response.IStatus() {
        @Override
        public String getDescription() {
            return "401 Unknown reader: authentication required";
        }

        @Override
        public int getRequestStatus() {
            return 401;
        }
    };

    private final File mDataDir;
    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private final Object mLock = new Object();

    private final List<JsonObject> mStories = new ArrayList<JsonObject>();
    private JsonArray mStreams = new JsonArray();
    private final List<String> mReaders = new ArrayList<String>();
    private final List<String> mSubscriptions = new ArrayList<String>();
    private final List<String[]> mStatistics = new ArrayList<String[]>();
    private long mReferrals = 0L;

    public NewsServer(int port, File dataDir) {
        super("127.0.0.1", port);
        mDataDir = dataDir;
    }

    /**
     * Binds the socket (daemon threads), then loads the data with {server} replaced by the real
     * base URL. Requests wait on the lock until the data is loaded.
     */
    @Override
    public void start() throws IOException {
        synchronized (mLock) {
            super.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            try {
                load();
            } catch (IOException | RuntimeException e) {
                super.stop();
                throw e;
            }
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    public void setReferrals(long referrals) {
        synchronized (mLock) {
            mReferrals = referrals;
        }
    }

    public List<String> subscriptions() {
        synchronized (mLock) {
            return new ArrayList<String>(mSubscriptions);
        }
    }

    public List<String[]> statistics() {
        synchronized (mLock) {
            return new ArrayList<String[]>(mStatistics);
        }
    }

    public List<String> readers() {
        synchronized (mLock) {
            return new ArrayList<String>(mReaders);
        }
    }

    private void load() throws IOException {
        mStories.clear();
        for (JsonElement element : readArray(new File(mDataDir, "stories.json"))) {
            mStories.add(element.getAsJsonObject());
        }
        mStories.sort(Comparator.comparingInt(story -> story.get("id").getAsInt()));
        mStreams = readArray(new File(mDataDir, "streams.json"));
    }

    private JsonArray readArray(File file) throws IOException {
        if (!file.isFile()) {
            return new JsonArray();
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        text = text.replace("{server}", baseUrl());
        return JsonParser.parseString(text).getAsJsonArray();
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        if (session.getMethod() == Method.GET && uri.startsWith("/images/")) {
            return image(uri.substring("/images/".length()));
        }
        if (session.getMethod() != Method.POST) {
            return text(Response.Status.METHOD_NOT_ALLOWED, "POST only");
        }

        List<String> segments = new ArrayList<String>();
        for (String segment : uri.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        if (segments.size() < 2) {
            return text(Response.Status.NOT_FOUND, "Unknown call");
        }
        String call = segments.get(segments.size() - 1);
        Map<String, List<String>> params = session.getParameters();
        // NanoHTTPD lowercases header names.
        String reader = session.getHeaders().get("authorization");

        synchronized (mLock) {
            try {
                return call(call, params, reader);
            } catch (NumberFormatException e) {
                return text(Response.Status.BAD_REQUEST, "Bad number: " + e.getMessage());
            }
        }
    }

    private Response call(String call, Map<String, List<String>> params, String reader) {
        switch (call) {
            case "register":
                String id = "r-" + UUID.randomUUID();
                mReaders.add(id);
                return json(id);
            case "stories":
            case "story":
            case "discover":
            case "subscribe":
            case "referrals":
            case "statistics":
                break;
            default:
                return text(Response.Status.NOT_FOUND, "Unknown call: " + call);
        }

        if (reader == null || !mReaders.contains(reader)) {
            return newFixedLengthResponse(UNAUTHORIZED, JSON, mGson.toJson("authentication required"));
        }

        switch (call) {
            case "stories": {
                String offsetParam = param(params, "offset");
                int offset = offsetParam == null || offsetParam.isEmpty() ? -1 : Integer.parseInt(offsetParam);
                JsonArray result = new JsonArray();
                for (JsonObject story : mStories) {
                    if (story.get("id").getAsInt() > offset) {
                        result.add(story);
                    }
                }
                return json(result);
            }
            case "story": {
                String storyParam = param(params, "story");
                JsonArray result = new JsonArray();
                if (storyParam != null && !storyParam.isEmpty()) {
                    int wanted = Integer.parseInt(storyParam);
                    for (JsonObject story : mStories) {
                        if (story.get("id").getAsInt() == wanted) {
                            result.add(story);
                        }
                    }
                }
                return json(result);
            }
            case "discover":
                return json(mStreams);
            case "subscribe":
                mSubscriptions.add(param(params, "notification"));
                return json("ok");
            case "referrals":
                return json(mReferrals);
            default: {
                String read = param(params, "read");
                String bookmarked = param(params, "bookmarked");
                mStatistics.add(new String[] {read != null ? read : "", bookmarked != null ? bookmarked : ""});
                return json("ok");
            }
        }
    }

    private static String param(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private Response image(String name) {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
            return text(Response.Status.NOT_FOUND, "No such image");
        }
        File file = new File(new File(mDataDir, "images"), name);
        if (!file.isFile()) {
            return text(Response.Status.NOT_FOUND, "No such image");
        }
        try {
            return newFixedLengthResponse(Response.Status.OK, "image/png", new FileInputStream(file), file.length());
        } catch (IOException e) {
            return text(Response.Status.INTERNAL_ERROR, e.getMessage());
        }
    }

    private Response json(Object value) {
        return newFixedLengthResponse(Response.Status.OK, JSON, mGson.toJson(value));
    }

    private Response text(Response.Status status, String message) {
        return newFixedLengthResponse(status, "text/plain; charset=UTF-8", message);
    }

    /**
     * Arguments: [port, default 8765] [data folder, default stubs/standin/data].
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/standin/data");
        NewsServer server = new NewsServer(port, dataDir);
        server.start();
        System.out.println("News server running at " + server.baseUrl() + " with data from " + dataDir.getAbsolutePath());
        Thread.currentThread().join();
    }
}
