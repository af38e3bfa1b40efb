// Stand-in written for this project, replacing the ActiveAndroid ORM, which is not served by Maven.
package com.activeandroid.query;

import com.activeandroid.Model;

/** Starts an UPDATE: new Update(Story.class).set("read = 1").where(...).execute(). */
public final class Update {
    private final Class<? extends Model> mType;

    public Update(Class<? extends Model> table) {
        mType = table;
    }

    public Set set(String set) {
        return new Set(mType, set);
    }
}
