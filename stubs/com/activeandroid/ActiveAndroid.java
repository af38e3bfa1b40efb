// Stand-in written for this project, replacing the ActiveAndroid ORM, which is not served by Maven.
package com.activeandroid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

/**
 * Opens the database named by the manifest meta-data AA_DB_NAME and creates the tables of the
 * comma-separated model classes listed in AA_MODELS.
 */
public final class ActiveAndroid {
    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        Bundle meta = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            meta = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // No meta-data: defaults below.
        }
        String name = metaString(meta, "AA_DB_NAME");
        String models = metaString(meta, "AA_MODELS");

        // A previous initialize (e.g. an earlier Robolectric test) may have left one open.
        Cache.setDatabase(null);
        SQLiteDatabase db = context.openOrCreateDatabase(
            name != null ? name : "Application.db", Context.MODE_PRIVATE, null);
        Cache.setDatabase(db);

        if (models == null) {
            return;
        }
        for (String model : models.split(",")) {
            String className = model.trim();
            if (className.isEmpty()) {
                continue;
            }
            try {
                Cache.createTable(db, Class.forName(className).asSubclass(Model.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("AA_MODELS names an unknown class: " + className, e);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static String metaString(Bundle meta, String key) {
        Object value = meta != null ? meta.get(key) : null;
        return value != null ? String.valueOf(value) : null;
    }
}
