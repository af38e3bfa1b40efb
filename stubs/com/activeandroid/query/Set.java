// Stand-in written for this project, replacing the ActiveAndroid ORM, which is not served by Maven.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The SET part of an UPDATE; several where calls are ANDed. */
public final class Set {
    private final Class<? extends Model> mType;
    private final String mSet;
    private final List<String> mWheres = new ArrayList<>();
    private final List<Object> mArguments = new ArrayList<>();

    Set(Class<? extends Model> type, String set) {
        mType = type;
        mSet = set;
    }

    public Set where(String clause, Object... args) {
        mWheres.add(clause);
        if (args != null) {
            Collections.addAll(mArguments, args);
        }
        return this;
    }

    public void execute() {
        Cache.openDatabase().execSQL("UPDATE " + Cache.getTableName(mType) + " SET " + mSet
            + From.whereSql(mWheres), From.toArguments(mArguments));
    }
}
