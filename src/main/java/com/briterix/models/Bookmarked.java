/*
 * Stores one row per bookmarked story and returns the rows whose _id is above an offset, in
 * ascending _id order.
 */
package com.briterix.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "bookmarkeds", id = "_id")
public class Bookmarked extends Model {
    @Column(name = "story", unique = true, onUniqueConflict = Column.ConflictAction.IGNORE, notNull = true, index = true)
    public Story story;

    public static void add(final Story story) {
        Bookmarked bookmarked = new Bookmarked();
        bookmarked.story = story;
        // A repeat bookmark of the same story is dropped by the IGNORE conflict rule, but
        // Interest.add below still runs, so tag scores rise on every call.
        bookmarked.save();

        Interest.add(story);
    }

    public static List<Bookmarked> getAllAfter(final Integer offset) {
        return new Select().from(Bookmarked.class).where("_id > ?", offset).orderBy("_id").execute();
    }
}
