/*
 * Bean for one BldOxyGenData row, every value held as a String except the Integer id.
 */
package com.melroRen.tjdmain.model;

/**
 * Plain holder for one BldOxyGenData row.
 */
public class BldOxyGenData {
    private Integer id;
    private String mDateTime;
    private String mDate;
    private String mAE_DevCode;
    private String mBldOxyGen;

    /**
     * id and mAE_DevCode have setters only, so once set they can't be read back through this
     * class.
     */
    public void setId(Integer id) {
        this.id = id;
    }

    public String getmDateTime() {
        return mDateTime;
    }

    public void setmDateTime(String mDateTime) {
        this.mDateTime = mDateTime;
    }

    public String getmDate() {
        return mDate;
    }

    public void setmDate(String mDate) {
        this.mDate = mDate;
    }

    public void setmAE_DevCode(String mAE_DevCode) {
        this.mAE_DevCode = mAE_DevCode;
    }

    public String getmBldOxyGen() {
        return mBldOxyGen;
    }

    public void setmBldOxyGen(String mBldOxyGen) {
        this.mBldOxyGen = mBldOxyGen;
    }
}
