/*
 * Keeps one row per tag with a running score, which add raises by one for each tag of the given
 * story.
 */
package com.briterix.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "interests", id = "_id")
public class Interest extends Model {
    @Column(name = "tag", unique = true, notNull = true, index = true)
    public String tag;
    @Column(name = "score", notNull = true)
    public Integer score;

    public static void add(final Story story) {
        // A tag not yet stored starts at zero, so the increment below leaves it at 1; for example,
        // tags "a, b" on an empty table give a=1 and b=1.
        for (String t : story.getTags()) {
            Interest interest = new Select().from(Interest.class).where("tag = ?", t).executeSingle();
            if (interest == null) {
                interest = new Interest();
                interest.tag = t;
                interest.score = 0;
            }
            interest.score++;
            interest.save();
        }
    }
}
