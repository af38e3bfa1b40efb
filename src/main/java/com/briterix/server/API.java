/*
 * Retrofit interface for the reader backend, where each call is a POST to a path under the stream
 * name with its parameters sent as query strings. register returns the reader id that the other
 * calls send back in the Authorization header. The methods are synchronous, so Server calls them
 * from background threads.
 */
package com.briterix.server;

import com.briterix.models.Story;
import com.briterix.models.Stream;

import java.util.List;

import retrofit.client.Response;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface API {
    /**
     * Name of the header that carries the reader id returned by register.
     */
    public static final String READER_HEADER = "Authorization";

    @POST("/{stream}/register")
    String register(@Path("stream") String stream,
                    @Query("email") String email,
                    @Query("device") String device,
                    @Query("platform") String platform,
                    @Query("version") String version,
                    @Query("installed") Long installed);

    @POST("/{stream}/discover")
    List<Stream> discover(@Header(READER_HEADER) String reader,
                          @Path("stream") String stream);

    @POST("/{stream}/subscribe")
    String subscribe(@Header(READER_HEADER) String reader,
                     @Path("stream") String stream,
                     @Query("notification") String notification);

    @POST("/{stream}/referrals")
    Long referrals(@Header(READER_HEADER) String reader,
                   @Path("stream") String stream);

    /**
     * Server passes the highest stored server story id as the offset, or -1 when none is stored.
     */
    @POST("/{stream}/stories")
    List<Story> stories(@Header(READER_HEADER) String reader,
                        @Path("stream") String stream,
                        @Query("offset") Integer offset);

    @POST("/{stream}/story")
    List<Story> story(@Header(READER_HEADER) String reader,
                      @Path("stream") String stream,
                      @Query("story") Integer story);

    /**
     * read and bookmarked are comma-separated server story ids, and the caller ignores the
     * returned Response.
     */
    @POST("/{stream}/statistics")
    Response statistics(@Header(READER_HEADER) String reader,
                    @Path("stream") String stream,
                    @Query("read") String read,
                    @Query("bookmarked") String bookmarked);
}
