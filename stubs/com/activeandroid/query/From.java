// Stand-in written for this project, replacing the ActiveAndroid ORM, which is not served by Maven.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A SELECT over one model's table. Clauses may be added in any order; toSql always emits
 * joins, WHERE, ORDER BY and LIMIT in that order. Values are bound as parameters.
 */
public final class From {
    private final Class<? extends Model> mType;
    private final List<Join> mJoins = new ArrayList<>();
    private final List<String> mWheres = new ArrayList<>();
    private final List<Object> mArguments = new ArrayList<>();
    private String mOrderBy;
    private String mLimit;

    From(Class<? extends Model> type) {
        mType = type;
    }

    public Join join(Class<? extends Model> table) {
        Join join = new Join(this, table);
        mJoins.add(join);
        return join;
    }

    public From where(String clause, Object... args) {
        mWheres.add(clause);
        if (args != null) {
            Collections.addAll(mArguments, args);
        }
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        mLimit = String.valueOf(limit);
        return this;
    }

    /**
     * ActiveAndroid's From also offers groupBy, having and offset clauses; this stub emits none of
     * them.
     */
    public String toSql() {
        return buildSql(mLimit);
    }

    public String[] getArguments() {
        return toArguments(mArguments);
    }

    public <T extends Model> List<T> execute() {
        return query(toSql());
    }

    public <T extends Model> T executeSingle() {
        List<T> result = query(buildSql("1"));
        return result.isEmpty() ? null : result.get(0);
    }

    public int count() {
        String sql = "SELECT COUNT(*) FROM " + Cache.getTableName(mType) + joinsAndWheres();
        Cursor cursor = Cache.openDatabase().rawQuery(sql, getArguments());
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private String buildSql(String limit) {
        String table = Cache.getTableName(mType);
        String columns;
        if (Cache.isFts(mType)) {
            // FTS rows are keyed by rowid, which SELECT * leaves out.
            columns = table + ".rowid AS rowid, " + table + ".*";
        } else {
            columns = mJoins.isEmpty() ? "*" : table + ".*";
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(columns).append(" FROM ").append(table)
            .append(joinsAndWheres());
        if (mOrderBy != null) {
            sql.append(" ORDER BY ").append(mOrderBy);
        }
        if (limit != null) {
            sql.append(" LIMIT ").append(limit);
        }
        return sql.toString();
    }

    private String joinsAndWheres() {
        StringBuilder sql = new StringBuilder();
        for (Join join : mJoins) {
            sql.append(join.toSql());
        }
        sql.append(whereSql(mWheres));
        return sql.toString();
    }

    private <T extends Model> List<T> query(String sql) {
        List<T> models = new ArrayList<>();
        Cursor cursor = Cache.openDatabase().rawQuery(sql, getArguments());
        try {
            // Every row becomes a new instance here, unlike ActiveAndroid, which returns a model
            // already held in its cache for the same id.
            while (cursor.moveToNext()) {
                @SuppressWarnings("unchecked")
                T model = (T) newInstance(mType);
                model.loadFromCursor(cursor);
                models.add(model);
            }
        } finally {
            cursor.close();
        }
        return models;
    }

    private static Model newInstance(Class<? extends Model> type) {
        try {
            java.lang.reflect.Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot instantiate " + type.getName(), e);
        }
    }

    /** " WHERE (a) AND (b)", or "" without clauses. */
    static String whereSql(List<String> wheres) {
        if (wheres.isEmpty()) {
            return "";
        }
        StringBuilder sql = new StringBuilder(" WHERE ");
        for (int i = 0; i < wheres.size(); i++) {
            if (i > 0) sql.append(" AND ");
            sql.append('(').append(wheres.get(i)).append(')');
        }
        return sql.toString();
    }

    /** Boolean -> "1"/"0", Date -> milliseconds, Model -> its id, others String.valueOf. */
    static String[] toArguments(List<Object> args) {
        String[] result = new String[args.size()];
        for (int i = 0; i < result.length; i++) {
            Object arg = args.get(i);
            if (arg instanceof Boolean) {
                result[i] = (Boolean) arg ? "1" : "0";
            } else if (arg instanceof Date) {
                result[i] = String.valueOf(((Date) arg).getTime());
            } else if (arg instanceof Model) {
                result[i] = String.valueOf(((Model) arg).getId());
            } else {
                result[i] = arg == null ? null : String.valueOf(arg);
            }
        }
        return result;
    }
}
