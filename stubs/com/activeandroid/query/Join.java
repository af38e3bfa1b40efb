// Stand-in written for this project, replacing the ActiveAndroid ORM, which is not served by Maven.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

/** An INNER JOIN of a From query; on() returns the query. */
public final class Join {
    private final From mFrom;
    private final Class<? extends Model> mType;
    private String mConstraint;

    Join(From from, Class<? extends Model> type) {
        mFrom = from;
        mType = type;
    }

    public From on(String constraint) {
        mConstraint = constraint;
        return mFrom;
    }

    String toSql() {
        String sql = " INNER JOIN " + Cache.getTableName(mType);
        return mConstraint != null ? sql + " ON " + mConstraint : sql;
    }
}
