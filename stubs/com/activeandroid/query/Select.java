// Stand-in written for this project, replacing the ActiveAndroid ORM, which is not served by Maven.
package com.activeandroid.query;

import com.activeandroid.Model;

/** Starts a SELECT query: new Select().from(Story.class)... */
public final class Select {
    public Select() {
    }

    public From from(Class<? extends Model> table) {
        return new From(table);
    }
}
