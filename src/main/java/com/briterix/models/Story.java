/*
 * Holds stories fetched from the server, keyed by the server id with REPLACE on conflict, and
 * serves them to lists as raw cursors and to other code as loaded models. inflateFromCursor turns
 * a cursor row back into a model through its local _id. filter builds the one query behind find
 * and the filtered count, joining the Search table for text queries and narrowing to bookmarked or
 * unread stories.
 */
package com.briterix.models;

import android.database.Cursor;
import android.text.TextUtils;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.util.Date;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

@Table(name = "stories", id = "_id")
public class Story extends Model {
    /**
     * This is the server id, separate from the local _id; saving a story whose id is already
     * stored replaces the old row.
     */
    @Column(name = "id", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE, notNull = true, index = true)
    public Integer id;
    @Column(name = "title", notNull = true)
    public String title;
    @Column(name = "summary")
    public String summary;
    @Column(name = "source")
    public String source;
    @Column(name = "url")
    public String url;
    @Column(name = "image")
    public String image;
    @Column(name = "published")
    public Date published;
    @Column(name = "content", notNull = true)
    public String content;
    @Column(name = "tags", index = true, notNull = true)
    public String tags;
    @Column(name = "similar")
    public Integer similar;
    @Column(name = "search")
    public Search search;
    @Column(name = "bookmark")
    public Boolean bookmark = false;
    @Column(name = "read")
    public Boolean read = false;

    public String getTitle() {
        return title.replace('\n', ' ');
    }

    public String getSummary() {
        return summary != null && !summary.isEmpty() ? summary.replace('\n', ' ') : "";
    }

    public String getContent() {
        return content.replace('\n', ' ');
    }

    /**
     * Splits on exactly ", ", so "a, b" gives [a, b] but "a,b" stays one tag.
     */
    public String[] getTags() {
        return tags.split(", ");
    }

    /**
     * similar holds a server id, so the lookup uses the id column; the result is null when it is
     * unset or when that story is not stored.
     */
    public Story getSimilar() {
        return similar != null ? new Select().from(Story.class).where("id = ?", similar).executeSingle() : null;
    }

    public String getImage() {
        return image != null ? image : alternativeImage();
    }

    /**
     * Parses the content as an HTML body fragment and takes the src of the first img that has one,
     * or an empty string when there is none.
     */
    public String alternativeImage() {
        Element img = Jsoup.parseBodyFragment(getContent()).body().select("img[src]").first();
        return img != null ? img.attr("src") : "";
    }

    public static Story getFirst() {
        return new Select().from(Story.class).orderBy("id ASC").executeSingle();
    }

    public static Story getLast() {
        return new Select().from(Story.class).orderBy("id DESC").executeSingle();
    }

    /**
     * Returns -1 for an empty table, and Server.syncStories sends this value as the offset.
     */
    public static Integer getFirstId() {
        Story story = getFirst();
        return story != null ? story.id : -1;
    }

    public static Integer getLastId() {
        Story story = getLast();
        return story != null ? story.id : -1;
    }

    /**
     * These cursor methods run the built SQL directly, so callers get a raw Cursor that they own
     * and must close.
     */
    public static Cursor getFirstCursor() {
        From query = new Select().from(Story.class).orderBy("id ASC").limit(1);
        return Cache.openDatabase().rawQuery(query.toSql(), query.getArguments());
    }

    public static Cursor getLastCursor() {
        From query = new Select().from(Story.class).orderBy("id DESC").limit(1);
        return Cache.openDatabase().rawQuery(query.toSql(), query.getArguments());
    }

    public static Cursor getCursorById(final Integer id) {
        From query = new Select().from(Story.class).where("id = ?", id);
        return Cache.openDatabase().rawQuery(query.toSql(), query.getArguments());
    }

    public static Boolean exists(final Integer id) {
        return new Select().from(Story.class).where("id = ?", id).count() > 0;
    }

    /**
     * The cursor must be positioned on a row and include the _id column; the full model is then
     * loaded by that local id.
     */
    public static Story inflateFromCursor(final Cursor cursor) {
        return load(Story.class, cursor.getLong(cursor.getColumnIndex("_id")));
    }

    public static Cursor find(final String query, final Boolean bookmarks, final Boolean all) {
        From dataset = filter(query, bookmarks, all);
        return Cache.openDatabase().rawQuery(dataset.toSql(), dataset.getArguments());
    }

    public static Integer count() {
        return new Select().from(Story.class).count();
    }

    public static Integer count(final String query, final Boolean bookmarks, final Boolean all) {
        return filter(query, bookmarks, all).count();
    }

    private static From filter(final String query, final Boolean bookmarks, final Boolean all) {
        From dataset;
        // An empty query matches all stories; otherwise the words become prefix terms, e.g. "foo
        // bar" becomes "foo* bar*".
        if (query.isEmpty()) {
            dataset = new Select().from(Story.class);
        } else {
            // Full-text search with prefix matching on every term
            String terms = TextUtils.join("* ", TextUtils.split(query, " ")) + "*";
            String table = Cache.getTableName(Search.class);
            dataset = new Select().from(Story.class)
                .join(Search.class).on("stories.search = " + table + ".rowid")
                .where(table + " MATCH ?", terms);
        }
        dataset.orderBy("id DESC");
        if (bookmarks) dataset.where("bookmark = ?", true);
        if (!all) dataset.where("read = ?", false);
        return dataset;
    }
}
