package com.evdeno.tjdmain.devices.btv1;

import android.text.TextUtils;

import com.evdeno.comm.utils.PhoneNumberFormatter;
import com.evdeno.tjdmain.icentre.UserProfile;

/**
 * The default user data sent for "SetDefaultData", in Brlt_UserParaSet's layout: gender, height
 * (cm), weight (kg), age, one byte each.
 */
public class DefaultData {
    /** No profile field holds these two; 1 is the male code and 25 an adult age. */
    private static final int GENDER = 1;
    private static final int AGE = 25;

    public static String get() {
        // DisEnergy's defaults when the profile holds no value in the unit's form
        int height = 170;
        int weight = 59;
        String heightStr = UserProfile.getHeight();
        String weightStr = UserProfile.getWeight();
        // Any unit other than exactly "IN LB" is read as metric.
        if (UserProfile.getUnit().equals("IN LB")) {
            if (!TextUtils.isEmpty(heightStr) && heightStr.contains("ft-in")) {
                String[] feetInch = heightStr.replace("\"ft-in", "").split("'");
                // Height text such as 5'7"ft-in: 5 ft 7 in gives (int)(152.4 + 17.78) = 170 cm.
                height = (int) (Integer.parseInt(feetInch[0]) * 0.3048 * 100 + Integer.parseInt(feetInch[1]) * 2.54);
            }
            if (!TextUtils.isEmpty(weightStr) && weightStr.contains("LB")) {
                // 154LB gives (int)(154 * 0.454) = 69 kg, since the cast truncates.
                weight = (int) (Integer.parseInt(weightStr.replace("LB", "")) * 0.454);
            }
        } else {
            if (!TextUtils.isEmpty(heightStr) && heightStr.contains("CM")) {
                height = Integer.parseInt(heightStr.replace("CM", ""));
            }
            if (!TextUtils.isEmpty(weightStr) && weightStr.contains("KG")) {
                weight = Integer.parseInt(weightStr.replace("KG", ""));
            }
        }
        // Each value is cast to one byte, so heights above 255 cm wrap. The defaults give
        // "01AA3B19".
        return PhoneNumberFormatter.byteToHex((byte) GENDER)
                + PhoneNumberFormatter.byteToHex((byte) height)
                + PhoneNumberFormatter.byteToHex((byte) weight)
                + PhoneNumberFormatter.byteToHex((byte) AGE);
    }
}
