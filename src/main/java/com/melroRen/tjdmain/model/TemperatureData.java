/*
 * Holds one temperature reading as strings, namely the day, the exact time, the device code and
 * the head and wrist values, together with the row id. TemptDao fills it from a row. The id and
 * the device code have setters only, so outside this class they can be read only through toString.
 */
package com.melroRen.tjdmain.model;

public class TemperatureData {
    private Integer temptId;      //id
    private String mTemDate;      //日期
    private String mTemDateTime;  //精确到秒
    private String mTemAE_DevCode;//设备号
    private String mTemptHeadData;  //头温
    private String mTemptWristData; //腕温

    /**
     * The id is a boxed Integer, so an unset id prints as null in toString.
     */
    public void setTemptId(Integer temptId) {
        this.temptId = temptId;
    }

    public String getDateTime() {
        return mTemDateTime;
    }

    public void setDateTime(String dateTime) {
        this.mTemDateTime = dateTime;
    }

    public String getDate() {
        return mTemDate;
    }

    public void setDate(String date) {
        this.mTemDate = date;
    }

    public void setDevCode(String devCode) {
        this.mTemAE_DevCode = devCode;
    }

    public String getHeadTemData() {
        return mTemptHeadData;
    }

    public void setHeadTemData(String headData) {
        this.mTemptHeadData = headData;
    }

    public String getWristTemData() {
        return mTemptWristData;
    }

    public void setWristTemData(String wristData) {
        this.mTemptWristData = wristData;
    }

    @Override
    public String toString() {
        // The label and the tempt_id key follow the table and column names; the other keys are the
        // field names.
        return "TemptureData{" +
                "tempt_id=" + temptId +
                ", mTemDateTime='" + mTemDateTime + '\'' +
                ", mTemDate='" + mTemDate + '\'' +
                ", mTemAE_DevCode='" + mTemAE_DevCode + '\'' +
                ", mTemptHeadData='" + mTemptHeadData + '\'' +
                ", mTemptWristData='" + mTemptWristData + '\'' +
                '}';
    }
}
