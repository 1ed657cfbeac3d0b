/*
 * Holds a person's name and phone number as two plain mutable strings, set and read through
 * getters and setters with no checks.
 */
package com.melroRen.tjdmain.contr;

public class BracltPerson {
    private String mName;
    private String mTelPhone;

    public String getmName() {
        return mName;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public String getmTelPhone() {
        return mTelPhone;
    }

    public void setmTelPhone(String mTelPhone) {
        this.mTelPhone = mTelPhone;
    }
}
