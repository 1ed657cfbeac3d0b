/*
 * Estimates walking distance and calories from a step count and the user's height and weight.
 * Height maps to a stride length through a fixed table; distance is steps times stride, rounded to
 * hundreds; calories scale that distance by weight. Calculate_Distance_energy reads height, weight
 * and unit from UserProfile and caches raw results and formatted strings in static fields. The
 * get_Calc_ methods and Calc_Distance_change read those fields, so they return its results only
 * after it has run. getDistance and getKcal compute one figure each and also overwrite the cached
 * raw values.
 */
package com.melroRen.tjdmain.ctrls;

import android.text.TextUtils;

import com.evdeno.tjdmain.icentre.UserProfile;
import com.melroRen.tjdmain.BaseContents;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class DisEnergy {
    /** Figures are formatted with "." as decimal point whatever the default locale. */
    private static final DecimalFormatSymbols US = DecimalFormatSymbols.getInstance(Locale.US);

    //根据身高取步长
    public static int getStepLegthWithHeight(int height ){
        // Heights below 50 or above 190 are clamped, and others round up to the next multiple of
        // ten, e.g. 172 becomes 180 with stride 66, and 45 becomes 50 with stride 20.
        int h = height;
        int[] heights = new int[]{50,60,70,80,90,100,110,120,130,140,150,160,170,180,190};
        int[] lengths = new int[]{20,22,25,29,33,37,40,44,48,51,55,59,62,66,70};
        if (h<50){
            h= 50;
        }else if (h>190){
            h = 190;
        }else if (h%10!=0){
            h = (h/10+1)*10;
        }
        // Every adjusted height is in the table, so the loop always finds a match; index 0 is only
        // the starting value.
        int index=0;
        for (int i=0;i<15;i++)
        {
            if (h==heights[i])
            {
                index=i;
                break;
            }
        }
        return lengths[index];
    }

    //行程计算
    public static int getDistanceWithStep(int step, int height){
        int length = getStepLegthWithHeight(height);
        // Rounds on the tens digit only, e.g. 75 steps at stride 62 give 4650 with tens digit 5,
        // so 4750/100 = 47; 1000 steps give 62000 and then 620.
        int distance = step * length;
        if((distance/10)%10>4)
        {
            distance+=100;
        }
        return distance/100;
    }

    //卡路里计算 val 体重
    public static int getCalorieWithSteps(int steps, int height, int val){

        // Weight times 6 times distance, rounded on its last digit and divided by ten, e.g. weight
        // 59 and distance 620 give 219480 and then 21948.
        int calorie = val*6*getDistanceWithStep(steps, height);
        if(calorie%10>4)
        {
            calorie+=10;
        }
        return calorie/10;
    }

    /**
     * Cached results of the last calculation; distance_raw and calorie_raw hold whole numbers
     * stored as Float.
     */
    private static Float distance_raw = 0.0F;
    private static Float calorie_raw = 0.0F;
    private static String Str_distance_m = "";
    private static String Str_calorie_cal = "";
    /**
     * 0 after imperial input (IN LB) and 1 after metric input, as set by
     * Calculate_Distance_energy.
     */
    private static int unit_flg = 0;
    /**
     * Unit code set by Calc_Distance_change: 0 and 1 for the metric plain and divided-by-1000
     * forms, 2 and 3 for the imperial ones.
     */
    private static String Str_change_unit = "";
    public static int Calculate_Distance_energy(String StepString)
    {
        String unit = UserProfile.getUnit();
        String HeightString = UserProfile.getHeight();
        String weightString = UserProfile.getWeight();
        // Defaults used when the profile height or weight lacks the suffix for the chosen unit.
        int val = 170;//身高
        int val1 = 59;//体重
        //步数
        int stepint = Integer.parseInt(StepString);


        String language = Locale.getDefault().getLanguage();
        //行程换算
        DecimalFormat df = new DecimalFormat("0.0", US);
        if(unit.equals("IN LB"))
        {
            if (!TextUtils.isEmpty(HeightString) && HeightString.contains("ft-in"))
            {
                // A height like 5'9"ft-in loses its suffix and splits on the apostrophe into feet
                // and inches, which the BaseContents factors combine into one height.
                HeightString = HeightString.replace("\"ft-in","");
                String[] heightarr = HeightString.split("'");
                val = (int) (Integer.valueOf(heightarr[0]) * BaseContents.FT_TO_MI * 100 + Integer.valueOf(heightarr[1]) * BaseContents.IN_TO_CM);
            }
            if (!TextUtils.isEmpty(weightString) && weightString.contains("LB"))
            {
                // Pounds are converted with LBS_TO_KG and truncated to a whole number.
                weightString = weightString.replace("LB","");
                float weightfloat = Integer.valueOf(weightString);
                val1 = (int) (weightfloat * BaseContents.LBS_TO_KG);
            }
            unit_flg = 0;
        }
        else
        {
            if (!TextUtils.isEmpty(HeightString) && HeightString.contains("CM"))
            {
                int HeightLen = HeightString.length();
                // The last two characters, the CM suffix, are dropped before parsing, e.g. 175CM
                // gives 175.
                String[] heightarr = {HeightString.substring(0,HeightLen-2)};
                val = Integer.parseInt(heightarr[0]);
            }
            if (!TextUtils.isEmpty(weightString) && weightString.contains("KG"))
            {
                int weightLen = weightString.length();
                String[] weightarr = {weightString.substring(0,weightLen-2)};
                val1 = Integer.parseInt(weightarr[0]);
            }
            unit_flg = 1;
        }

        // Calories and distance both go through the clamped stride table, so heights outside 50 to
        // 190 give the same figures as the limits.
        int colorcount = getCalorieWithSteps(stepint,val,val1);
        distance_raw = Float.parseFloat(String.valueOf(getDistanceWithStep(stepint,val)));
        calorie_raw = Float.parseFloat(String.valueOf(colorcount));

        // For Arabic the Float's own text is used; other languages get one decimal with a dot
        // through df.
        if (language.equals("ar"))//阿拉伯语
        {
            Str_distance_m = String.format(Locale.getDefault(), "%s", distance_raw);
            Str_calorie_cal = String.format(Locale.getDefault(), "%s", calorie_raw);
        }
        else
        {
            Str_distance_m = df.format(distance_raw);
            Str_calorie_cal = df.format(calorie_raw);
        }
        return unit_flg;
    }

    public static int get_Calc_unit()
    {
        return unit_flg;
    }

    public static String get_Calc_energy_cal()
    {
        return Str_calorie_cal;
    }

    public static String get_Calc_energy_kcal()
    {
        String Str_calorie_kcal = "";
        DecimalFormat df = new DecimalFormat("0.000", US);
        // Divides by 1000, formats three decimals and cuts to two, e.g. 21948 gives 21.948 and
        // then 21.94.
        Str_calorie_kcal = df.format(calorie_raw / 1000f);
        Str_calorie_kcal = Str_calorie_kcal.substring(0,Str_calorie_kcal.indexOf(".") + 3);
        return Str_calorie_kcal;
    }

    public static String get_Calc_Distance_m()
    {
        return Str_distance_m;
    }

    public static String get_Calc_Distance()
    {
        String Str_distance = "";
        // Imperial results multiply the raw distance by MI_TO_FT with two decimals; metric results
        // reuse the cached string.
        if(unit_flg == 0)
        {
            DecimalFormat df = new DecimalFormat("0.00", US);
            Str_distance = df.format(distance_raw * BaseContents.MI_TO_FT);
        }
        else
        {
            Str_distance = Str_distance_m;
        }
        return Str_distance;
    }

    public static String Calc_Distance_change()
    {
        String Distance_display = "";
        String m_str = get_Calc_Distance_m();
        float DisFloat = 0;
        // Commas become dots so the cached string parses even if it was written with a comma
        // decimal separator.
        m_str = m_str.replace(",",".");
        DisFloat = Float.valueOf(m_str);
        if(unit_flg == 1)//公制
        {
            // The threshold applies to the raw figure, e.g. 1500 gives 1.50 with code 1, and 620
            // gives 620.0 with code 0.
            if(DisFloat > 1000)
            {
                DecimalFormat df = new DecimalFormat("0.00", US);
                float Dis_KM = DisFloat / 1000f;
                Distance_display = df.format(Dis_KM);
                Str_change_unit = "1";
            }
            else
            {
                DecimalFormat df = new DecimalFormat("0.0", US);
                Distance_display = df.format(DisFloat);
                Str_change_unit = "0";
            }
        }
        else if(unit_flg == 0)//英制
        {
            // Above 1000 the figure is divided by 1000 and scaled by KM_TO_Mile (code 3);
            // otherwise it is scaled by MI_TO_FT (code 2).
            if(DisFloat > 1000)
            {
                DecimalFormat df = new DecimalFormat("0.00", US);
                double Dis_Mile = DisFloat / 1000f * BaseContents.KM_TO_Mile;
                Distance_display = df.format(Dis_Mile);
                Str_change_unit = "3";
            }
            else
            {
                DecimalFormat df = new DecimalFormat("0.0", US);
                double Dis_FT = DisFloat * BaseContents.MI_TO_FT;
                Distance_display = df.format(Dis_FT);
                Str_change_unit = "2";
            }
        }
        return Distance_display;
    }

    public static String get_Distance_change_unitStr()
    {
        return Str_change_unit;
    }

    public static String getDistance(String step_str)
    {
        //行程
        String unit = UserProfile.getUnit();
        String HeightString = UserProfile.getHeight();
        int val = 170;//身高
        // The profile's height in its unit; without one the default height of 170 is used.
        int stepint = Integer.parseInt(step_str);

        Locale.getDefault().getLanguage();
        //行程换算
        if(unit.equals("IN LB"))
        {
            if (!TextUtils.isEmpty(HeightString) && HeightString.contains("ft-in"))
            {
                HeightString = HeightString.replace("\"ft-in","");
                String[] heightarr = HeightString.split("'");
                val = (int) (Integer.valueOf(heightarr[0]) * BaseContents.FT_TO_MI * 100 + Integer.valueOf(heightarr[1]) * BaseContents.IN_TO_CM);
            }
        }
        else if (!TextUtils.isEmpty(HeightString) && HeightString.contains("CM"))
        {
            // Metric height is parsed after removing CM; weight is not needed for distance.
            val = Integer.parseInt(HeightString.replace("CM", ""));
        }
        // Overwrites the cached distance_raw that get_Calc_Distance also reads.
        distance_raw = Float.parseFloat(String.valueOf(getDistanceWithStep(stepint,val)));

        DecimalFormat df = new DecimalFormat("0.000", US);
        // Scaled by MI_TO_Mile and given with three decimals.
        double D_mile = distance_raw * BaseContents.MI_TO_Mile;
        return df.format(D_mile);
    }

    public static String getKcal(String step_str)
    {
        //卡路里
        String unit = UserProfile.getUnit();
        String HeightString = UserProfile.getHeight();
        String weightString = UserProfile.getWeight();
        int val = 170;
        int val1 = 59;
        int stepint = Integer.parseInt(step_str);

        Locale.getDefault().getLanguage();

        if(unit.equals("IN LB"))
        {
            if (HeightString.contains("ft-in"))
            {
                if (!TextUtils.isEmpty(HeightString))
                {
                    HeightString = HeightString.replace("\"ft-in","");
                    String[] heightarr = HeightString.split("'");
                    val = (int) (Integer.valueOf(heightarr[0]) * BaseContents.FT_TO_MI * 100 + Integer.valueOf(heightarr[1]) * BaseContents.IN_TO_CM);
                }
                // In imperial mode the pound weight is read only inside the ft-in branch, so
                // without an ft-in height both defaults stay.
                if (!TextUtils.isEmpty(weightString) && weightString.contains("LB"))
                {
                    weightString = weightString.replace("LB", "");
                    float weightfloat = Integer.valueOf(weightString);
                    val1 = (int) (weightfloat * BaseContents.LBS_TO_KG);
                }
            }
        }
        else
        {
            if (!TextUtils.isEmpty(HeightString) && HeightString.contains("CM"))
            {
                val = Integer.parseInt(HeightString.replace("CM", ""));
            }
            if (!TextUtils.isEmpty(weightString) && weightString.contains("KG"))
            {
                val1 = Integer.parseInt(weightString.replace("KG", ""));
            }
        }

        // Overwrites the cached calorie_raw that get_Calc_energy_kcal also reads.
        calorie_raw = Float.parseFloat(String.valueOf(getCalorieWithSteps(stepint,val,val1)));

        String Str_calorie_kcal = "";
        DecimalFormat df = new DecimalFormat("0.000", US);
        Str_calorie_kcal = df.format(calorie_raw / 1000f);
        // Cut to two decimals like get_Calc_energy_kcal, e.g. 537 gives 0.537 and then 0.53.
        Str_calorie_kcal = Str_calorie_kcal.substring(0,Str_calorie_kcal.indexOf(".") + 3);
        return Str_calorie_kcal;
    }
}
