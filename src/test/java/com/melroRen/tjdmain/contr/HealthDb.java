package com.melroRen.tjdmain.contr;

import android.database.sqlite.SQLiteDatabase;

import com.evdeno.tjdmain.TestLink;
import com.melroRen.tjdmain.dao.DbHelper;

import java.lang.reflect.Field;

/** Test helper: a DAO's database file, opened through DbHelper (the tables' own schema), in this test's app. */
final class HealthDb {
    private HealthDb() {
    }

    /** Drops the DAO singleton an earlier test built on its own app, and opens the file for inserts. */
    static SQLiteDatabase open(Class<?> dao, String file) throws ReflectiveOperationException {
        // Each DAO keeps a static "instance"; clearing it makes the next use build on this test's
        // app.
        Field instance = dao.getDeclaredField("instance");
        instance.setAccessible(true);
        // A static field, so the target object is null.
        instance.set(null, null);
        return new DbHelper(TestLink.app(), file, null, 1).getWritableDatabase();
    }
}
