/*
 * Caches the stream list returned by the server, keyed by a string id with REPLACE on conflict,
 * and gives it to list screens as a raw cursor. Server.syncStreams calls truncate before it saves
 * a fresh list.
 */
package com.briterix.models;

import android.database.Cursor;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

@Table(name = "streams", id = "_id")
public class Stream extends Model {
    @Column(name = "id", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE, notNull = true, index = true)
    public String id;
    @Column(name = "title", notNull = true)
    public String title;
    @Column(name = "icon", notNull = true)
    public String icon;
    @Column(name = "description", notNull = true)
    public String description;
    @Column(name = "rating")
    public Float rating;

    public String getTitle() {
        return title.replace('\n', ' ');
    }

    public String getDescription() {
        return description.replace('\n', ' ');
    }

    public static Cursor all() {
        // Highest rating comes first, and ties are ordered by title; the caller must close the
        // returned cursor.
        From query = new Select().from(Stream.class).orderBy("rating DESC, title ASC");
        return Cache.openDatabase().rawQuery(query.toSql(), query.getArguments());
    }

    public static Stream inflateFromCursor(final Cursor cursor) {
        return load(Stream.class, cursor.getLong(cursor.getColumnIndex("_id")));
    }

    public static Integer count() {
        return new Select().from(Stream.class).count();
    }

    public static void truncate() {
        // Deletes every row directly through the SQLite database, with no where clause and no
        // model layer involved.
        Cache.openDatabase().delete("streams", null, null);
    }
}
