/*
 * Holds one FunSett row's five switches as the column text, unparsed, so a NULL column stays null.
 */
package com.melroRen.tjdmain.model;

/**
 * Plain holder for one FunSett row: a device's function switches, each stored as text.
 */
public class ClockData {
    /**
     * Each field takes the FunSett column of the same name (mSW_manage and so on); the accessors
     * drop the mSW_ prefix in their names.
     */
    private String mSW_manage;
    private String mSW_sed;
    private String mSW_drink;
    private String mSW_camera;
    private String mSW_antilost;

    public String getSwManage() {
        return mSW_manage;
    }

    public void setSwManage(String sw) {
        this.mSW_manage = sw;
    }

    public String getSwSed() {
        return mSW_sed;
    }

    public void setSwSed(String sw) {
        this.mSW_sed = sw;
    }

    public String getSwDrink() {
        return mSW_drink;
    }

    public void setSwDrink(String sw) {
        this.mSW_drink = sw;
    }

    public String getSwCamera() {
        return mSW_camera;
    }

    public void setSwCamera(String sw) {
        this.mSW_camera = sw;
    }

    public String getSwAntilost() {
        return mSW_antilost;
    }

    public void setSwAntilost(String sw) {
        this.mSW_antilost = sw;
    }
}
