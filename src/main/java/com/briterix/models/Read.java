/*
 * Stores one row per opened story and returns the rows whose _id is above an offset, in ascending
 * _id order.
 */
package com.briterix.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "reads", id = "_id")
public class Read extends Model {
    @Column(name = "story", unique = true, notNull = true, onUniqueConflict = Column.ConflictAction.IGNORE, index = true)
    public Story story;

    public static void add(final Story story) {
        Read read = new Read();
        read.story = story;
        // A duplicate read is ignored at save, yet Interest.add below still raises the story's tag
        // scores on every call.
        read.save();

        Interest.add(story);
    }

    public static List<Read> getAllAfter(final Integer offset) {
        return new Select().from(Read.class).where("_id > ?", offset).orderBy("_id").execute();
    }
}
