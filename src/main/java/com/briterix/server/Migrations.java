package com.briterix.server;

import java.lang.reflect.Method;

public class Migrations {
    // Invokes the migration method named after the version being upgraded from, e.g. v1_0
    public static void run(final String from, final String to) {
        // Any failure is swallowed, including a missing method for that version, so an unknown
        // version is a no-op.
        try {
            Method method = Migrations.class.getDeclaredMethod("v" + from.replace('.', '_'));
            method.setAccessible(true);
            method.invoke(null);
        } catch (Exception e) {
        }
    }

    private static void v1_0() {
    }
}
