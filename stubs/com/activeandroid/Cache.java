// Stand-in written for this project, replacing the ActiveAndroid ORM, which is not served by Maven.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the open database and the table details read from the model annotations.
 */
public final class Cache {
    private static SQLiteDatabase sDatabase;
    private static final Map<Class<?>, List<Field>> sFields = new ConcurrentHashMap<>();

    private Cache() {
    }

    public static synchronized SQLiteDatabase openDatabase() {
        if (sDatabase == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) has not been called");
        }
        return sDatabase;
    }

    static synchronized void setDatabase(SQLiteDatabase database) {
        if (sDatabase != null && sDatabase != database && sDatabase.isOpen()) {
            sDatabase.close();
        }
        sDatabase = database;
    }

    public static String getTableName(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        return table != null ? table.name() : type.getSimpleName();
    }

    /**
     * ActiveAndroid's Table annotation has no FTS setting; the FTS virtual tables keyed by rowid
     * are added by this stub.
     */
    public static boolean isFts(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        return table != null && !table.fts().isEmpty();
    }

    /** The id column: rowid for an FTS table, otherwise Table.id(). */
    static String getIdName(Class<?> type) {
        if (isFts(type)) {
            return "rowid";
        }
        Table table = type.getAnnotation(Table.class);
        return table != null ? table.id() : "Id";
    }

    /** The @Column fields of a model, superclass fields first. */
    static List<Field> getColumnFields(Class<?> type) {
        List<Field> fields = sFields.get(type);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
                List<Field> own = new ArrayList<>();
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Column.class)) {
                        field.setAccessible(true);
                        own.add(field);
                    }
                }
                fields.addAll(0, own);
            }
            fields = Collections.unmodifiableList(fields);
            sFields.put(type, fields);
        }
        return fields;
    }

    static void createTable(SQLiteDatabase db, Class<? extends Model> type) {
        String table = getTableName(type);
        List<Field> fields = getColumnFields(type);
        StringBuilder sql = new StringBuilder();
        if (isFts(type)) {
            Table annotation = type.getAnnotation(Table.class);
            sql.append("CREATE VIRTUAL TABLE IF NOT EXISTS ").append(table)
                .append(" USING fts").append(annotation.fts()).append('(');
            for (int i = 0; i < fields.size(); i++) {
                if (i > 0) sql.append(", ");
                sql.append(fields.get(i).getAnnotation(Column.class).name());
            }
            db.execSQL(sql.append(')').toString());
            return;
        }
        sql.append("CREATE TABLE IF NOT EXISTS ").append(table).append(" (")
            .append(getIdName(type)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        List<String> indexes = new ArrayList<>();
        for (Field field : fields) {
            Column column = field.getAnnotation(Column.class);
            sql.append(", ").append(column.name()).append(' ').append(sqlType(field.getType()));
            if (column.unique()) {
                sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
            }
            if (column.notNull()) {
                sql.append(" NOT NULL");
            }
            if (column.index()) {
                indexes.add("CREATE INDEX IF NOT EXISTS index_" + table + "_" + column.name()
                    + " ON " + table + " (" + column.name() + ")");
            }
        }
        db.execSQL(sql.append(')').toString());
        for (String index : indexes) {
            db.execSQL(index);
        }
    }

    private static String sqlType(Class<?> type) {
        if (type == Float.class || type == float.class || type == Double.class || type == double.class) {
            return "REAL";
        }
        if (type == String.class) {
            return "TEXT";
        }
        if (type == Integer.class || type == int.class || type == Long.class || type == long.class
            || type == Boolean.class || type == boolean.class
            || Date.class.isAssignableFrom(type) || Model.class.isAssignableFrom(type)) {
            return "INTEGER";
        }
        return "TEXT";
    }
}
