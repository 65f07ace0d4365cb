/*
 * Detects handset models by checking whether Build.MODEL contains one of a set of fixed strings,
 * and combines some of those checks with stored audio preferences. The Is* methods all go through
 * CheckModel. ChangeVoIPProfile and ShouldSetModeInCommunication read Preference.AudioProfile
 * first and use the model checks only as a fallback. No state is kept, so every call reads Build
 * and Preferences again.
 */
package com.peltadex.android.horizoncalllibrary.support;

import android.os.Build;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;

public class PhoneModel {

    public static final String ZTE_BLADE_PRDOUCT = "CSE_P729V";
    public static final String ZTE_BLADE = "ZTE-BLADE";
    public static final String ZTE_T_U880 = "ZTE-T U880";
    public static final String Samsung_Galaxy_S5 = "SM-G900";
    public static final String Samsung_Galaxy_S4_Mini = "GT-I919";
    public static final String Samsung_Galaxy_Note_3 = " SM-N900";
    public static final String Samsung_Galaxy_II = "GT-I9100";
    public static final String LG_Nexus_5 = "Nexus 5";
    public static final String[] LG_G2 = {"LG-F320","D803","DS1203"};
    public static final String Samsung_Galaxy_Ace = "GT-S58301i";
    public static final String Samsung_Galaxy_Young = "GT-S5360";

    public static final String Phicomm650D = "N915";

    public static final String MI1 = "MI 1";
    public static final String MI2 = "MI 2";

    public static String GetModel() {
        return Build.MODEL;
    }

    public static boolean IsZTE() {
        return CheckModel(ZTE_BLADE) || CheckModel(ZTE_BLADE_PRDOUCT);
    }

    public static boolean IsZTEU880() {
        return CheckModel(ZTE_T_U880);
    }

    protected static boolean IsGalaxyS5()
    {
        return CheckModel(Samsung_Galaxy_S5);
    }

    protected static boolean IsGalaxyS4_Mini()
    {
        return CheckModel(Samsung_Galaxy_S4_Mini);
    }

    protected static boolean IsGalaxyNote3()
    {
        return CheckModel(Samsung_Galaxy_Note_3);
    }

    public static boolean IsNexus5() {
        return CheckModel(LG_Nexus_5);
    }

    /**
     * Scans LG_G2 in order and stops at the first entry found in the model, so "LG-D803" returns
     * true through "D803". No match returns false.
     */
    public static boolean IsLGLTEWarp()
    {
        boolean retVal = false;
        for (String model:LG_G2)
        {
            if(CheckModel(model))
            {
                retVal = true;
                break;
            }
        }
        return retVal;
    }

    protected static boolean IsGalaxyAce()
    {
        return CheckModel(Samsung_Galaxy_Ace);
    }

    protected static boolean IsPhicomm650D()
    {
        return CheckModel(Phicomm650D);
    }

    public static boolean IsMI1()
    {
        return CheckModel(MI1);
    }

    public static boolean IsMI2()
    {
        return CheckModel(MI2);
    }

    /**
     * Uses contains rather than equals, so a model such as "SM-G900F" still matches "SM-G900". Any
     * longer name that contains the string also matches.
     */
    protected static boolean CheckModel(String PhoneModel) {
        return Build.MODEL.contains(PhoneModel);
    }

    /**
     * Returns true at once when the audio profile is 2. Otherwise the ForceUnmutedMic preference
     * decides, and the Phicomm650D check applies only when that preference is false. Example:
     * profile 1, preference false and model "N915" give true.
     */
    public static boolean ChangeVoIPProfile()
    {
        boolean bRetValue = true;
        int profile = Preferences.getInt(Preference.AudioProfile);
        if(profile != 2)
        {
            bRetValue = Preferences.getBoolean(Preference.ForceUnmutedMic);
            if(bRetValue == false)
            {
                bRetValue = IsPhicomm650D();
            }
        }
        return bRetValue;
    }

    /**
     * Audio profile 3 gives true on any model. For every other profile, only the three Samsung
     * models checked below give true.
     */
    public static boolean ShouldSetModeInCommunication()
    {
        boolean bRetValue = false;
        int profile = Preferences.getInt(Preference.AudioProfile);
        if (profile == 3)
            bRetValue = true;
        else if(IsGalaxyS5())
            bRetValue = true;
        else if(IsGalaxyS4_Mini())
            bRetValue = true;
        else if(IsGalaxyNote3())
            bRetValue = true;
        return bRetValue;
    }

    public static boolean UsesKitKat()
    {
        // KITKAT is API level 19, so this is true on level 19 and above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

}
