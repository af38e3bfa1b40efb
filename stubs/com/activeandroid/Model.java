// Stand-in written for this project, replacing the ActiveAndroid ORM, which is not served by Maven.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.Date;

/**
 * Base class of the stored models. The local id is kept in a transient field that is not named
 * id, so Gson ignores it and subclasses may declare their own id column.
 */
public abstract class Model {
    private transient Long mRowId;

    public Model() {
    }

    public Long getId() {
        return mRowId;
    }

    /**
     * Inserts when there is no id yet, otherwise updates the row. Related models without an id
     * are saved first. Returns the row id, or -1 when the insert failed or was ignored.
     */
    public Long save() {
        Class<? extends Model> type = getClass();
        SQLiteDatabase db = Cache.openDatabase();
        String table = Cache.getTableName(type);
        ContentValues values = new ContentValues();
        for (Field field : Cache.getColumnFields(type)) {
            put(values, field.getAnnotation(Column.class).name(), get(field));
        }
        if (mRowId == null) {
            if (values.size() == 0) {
                values.putNull(Cache.getIdName(type));
            }
            long rowId = db.insert(table, null, values);
            if (rowId != -1) {
                mRowId = rowId;
            }
            return rowId;
        }
        db.update(table, values, Cache.getIdName(type) + " = ?", new String[] { String.valueOf(mRowId) });
        return mRowId;
    }

    /** Fills the column fields and the id from the current cursor row, matched by column name. */
    @SuppressWarnings("unchecked")
    public void loadFromCursor(Cursor cursor) {
        Class<? extends Model> type = getClass();
        int idIndex = cursor.getColumnIndex(Cache.getIdName(type));
        if (idIndex >= 0 && !cursor.isNull(idIndex)) {
            mRowId = cursor.getLong(idIndex);
        }
        for (Field field : Cache.getColumnFields(type)) {
            int i = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
            if (i < 0) {
                continue;
            }
            Class<?> t = field.getType();
            Object value = null;
            if (cursor.isNull(i)) {
                if (t.isPrimitive()) {
                    continue;
                }
            } else if (t == String.class) {
                value = cursor.getString(i);
            } else if (t == Integer.class || t == int.class) {
                value = cursor.getInt(i);
            } else if (t == Long.class || t == long.class) {
                value = cursor.getLong(i);
            } else if (t == Boolean.class || t == boolean.class) {
                value = cursor.getInt(i) != 0;
            } else if (t == Float.class || t == float.class) {
                value = cursor.getFloat(i);
            } else if (t == Double.class || t == double.class) {
                value = cursor.getDouble(i);
            } else if (t == Date.class) {
                value = new Date(cursor.getLong(i));
            } else if (Model.class.isAssignableFrom(t)) {
                value = load((Class<? extends Model>) t, cursor.getLong(i));
            } else {
                value = cursor.getString(i);
            }
            try {
                field.set(this, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Loads the row with this local id, or null when there is none. */
    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type)
            .where(Cache.getTableName(type) + "." + Cache.getIdName(type) + " = ?", id)
            .executeSingle();
    }

    private Object get(Field field) {
        try {
            return field.get(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(ContentValues values, String name, Object value) {
        if (value instanceof Model) {
            Model related = (Model) value;
            if (related.getId() == null) {
                related.save();
            }
            value = related.getId();
        }
        if (value == null) {
            values.putNull(name);
        } else if (value instanceof Boolean) {
            values.put(name, (Boolean) value ? 1 : 0);
        } else if (value instanceof Date) {
            values.put(name, ((Date) value).getTime());
        } else if (value instanceof Float || value instanceof Double) {
            values.put(name, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            values.put(name, ((Number) value).longValue());
        } else {
            values.put(name, value.toString());
        }
    }
}
