/*
 * Reads and writes a user's three profile parameters in the PersonInfo table, keyed by userId.
 * find returns null when the user is unknown, and save replaces any existing row for that user.
 */
package com.evdeno.tjdmain.a;

import android.database.Cursor;

import com.evdeno.tjdmain.icentre.ConnectInfo;

public class PersonStore {

    public ConnectInfo.PersonInfo find(String userId) {
        Cursor cursor = StoreDb.db().rawQuery(
                "SELECT paramOne, paramTwo, paramThree FROM PersonInfo WHERE userId = ?", new String[]{userId});
        try {
            // There is no row for this userId. Because userId is the primary key, at most one row
            // can ever match.
            if (!cursor.moveToFirst()) {
                return null;
            }
            ConnectInfo.PersonInfo person = new ConnectInfo.PersonInfo();
            person.userId = userId;
            person.paramOne = cursor.getString(0);
            person.paramTwo = cursor.getString(1);
            person.paramThree = cursor.getString(2);
            return person;
        } finally {
            // The cursor is closed on every path, including the early null return.
            cursor.close();
        }
    }

    public void save(ConnectInfo.PersonInfo person) {
        StoreDb.save("PersonInfo", "userId", person.userId, "paramOne", person.paramOne,
                "paramTwo", person.paramTwo, "paramThree", person.paramThree);
    }
}
