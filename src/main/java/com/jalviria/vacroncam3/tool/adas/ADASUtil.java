/*
 * Turns setting keys into user-facing text from the app's string resources, and holds key names
 * and level names that other code shares. getIDLanguage compares the key against a fixed list of
 * literals and constants. On a match it reads the string resource of the same name through the
 * given Context. Any key not on the list comes back unchanged, so callers can pass every key
 * through it without a separate check.
 */
package com.jalviria.vacroncam3.tool.adas;

import android.content.Context;

import com.jalviria.vacroncam3.R;

public class ADASUtil {

    /**
     * Eight per-event keys, each spelled exactly like the string resource shown for it.
     * getIDLanguage matches them through these constants rather than literals, so changing a value
     * here changes which key it recognises.
     */
    public static final String ID_DSM_ABSENT_TRIG_F_COUNT = "DsmAbsentTrigFCount";
    public static final String ID_DSM_CALL_TRIG_F_COUNT = "DsmCallTrigFCount";
    public static final String ID_DSM_EYE_MASK_TRIG_F_COUNT = "DsmEyeMaskTrigFCount";
    public static final String ID_DSM_MOUTH_MASK_TRIG_F_COUNT = "DsmMouthMaskTrigFCount";
    public static final String ID_DSM_SHIELD_TRIG_F_COUNT = "DsmShieldTrigFCount";
    public static final String ID_DSM_SMOKE_TRIG_F_COUNT = "DsmSmokeTrigFCount";
    public static final String ID_DSM_SWING_TRIG_F_COUNT = "DsmSwingTrigFCount";
    public static final String ID_DSM_YAWN_TRIG_F_COUNT = "DsmYawnTrigFCount";

    /**
     * Three time-setting keys, also matched in getIDLanguage; their labels come from the resources
     * AdasFCWTime, AdasHMWTime and AdasPCWTime.
     */
    public static final String ID_ADAS_FCW_TIME = "AdasFCWTime";
    public static final String ID_ADAS_HMW_TIME = "AdasHMWTime";
    public static final String ID_ADAS_PCW_TIME = "AdasPCWTime";

    /**
     * Its label comes from the AdasLDWDistance resource; as with every key in getIDLanguage, the
     * key text and the resource name are identical.
     */
    public static final String ID_ADAS_LDW_DISTANCE = "AdasLDWDistance";

    /**
     * Five level names. None of them appears in getIDLanguage, so passing one there returns the
     * same text, not a resource label.
     */
    public static final String LOWEST = "LOWEST";
    public static final String LOWER = "LOWER";
    public static final String MIDDLE = "MIDDLE";
    public static final String HIGHER = "HIGHER";
    public static final String HIGHEST = "HIGHEST";

    /**
     * Returns the display label for sID. Matching uses String.equals, so it is exact and
     * case-sensitive: "adasbfcw", or a key with a trailing space, is not recognised and comes back
     * as given. sID must not be null, because the first test calls sID.equals. cnt is used only on
     * a match, so an unknown key returns without touching the Context. Labels come from Resources
     * and so follow the current locale.
     */
    public static String getIDLanguage(String sID, Context cnt)
    {
        // This empty value is only a starting point; every path through the chain assigns either a
        // resource string or sID itself.
        String ReturnsString = "";

        // Branches are tested top to bottom, and the first equal key wins; a key near the end, or
        // an unknown one, is compared against the whole list. For example, "AdasbFCW" returns the
        // AdasbFCW resource, while "Foo" falls to the final else and returns "Foo". To support a
        // new key, add a string resource with the same name and a branch before that else;
        // otherwise the raw key is shown.
        if(sID.equals("AdasSpeakOut"))
            ReturnsString = cnt.getResources().getString(R.string.AdasSpeakOut);
        else if(sID.equals("DsmSpeakOut"))
            ReturnsString = cnt.getResources().getString(R.string.DsmSpeakOut);
        else if(sID.equals("DsmbShield"))
            ReturnsString = cnt.getResources().getString(R.string.DsmbShield);
        else if(sID.equals("DsmbYawn"))
            ReturnsString = cnt.getResources().getString(R.string.DsmbYawn);
        else if(sID.equals("DsmbSwing"))
            ReturnsString = cnt.getResources().getString(R.string.DsmbSwing);
        else if(sID.equals("DsmbAbsent"))
            ReturnsString = cnt.getResources().getString(R.string.DsmbAbsent);
        else if(sID.equals("DsmbSmoke"))
            ReturnsString = cnt.getResources().getString(R.string.DsmbSmoke);
        else if(sID.equals("DsmbCall"))
            ReturnsString = cnt.getResources().getString(R.string.DsmbCall);
        else if(sID.equals("DsmbEyeMask"))
            ReturnsString = cnt.getResources().getString(R.string.DsmbEyeMask);
        else if(sID.equals("DsmbMouthMask"))
            ReturnsString = cnt.getResources().getString(R.string.DsmbMouthMask);
        else if(sID.equals("AdasbPCW"))
            ReturnsString = cnt.getResources().getString(R.string.AdasbPCW);
        else if(sID.equals("AdasPCWVel"))
            ReturnsString = cnt.getResources().getString(R.string.AdasPCWVel);
        else if(sID.equals("AdasbFCW"))
            ReturnsString = cnt.getResources().getString(R.string.AdasbFCW);
        else if(sID.equals("AdasFCWVel"))
            ReturnsString = cnt.getResources().getString(R.string.AdasFCWVel);
        else if(sID.equals("AdasbHMW"))
            ReturnsString = cnt.getResources().getString(R.string.AdasbHMW);
        else if(sID.equals("AdasHMWVel"))
            ReturnsString = cnt.getResources().getString(R.string.AdasHMWVel);
        else if(sID.equals("AdasbLDW"))
            ReturnsString = cnt.getResources().getString(R.string.AdasbLDW);
        else if(sID.equals("AdasLDWVel"))
            ReturnsString = cnt.getResources().getString(R.string.AdasLDWVel);
        else if(sID.equals("AdasCarWidth"))
            ReturnsString = cnt.getResources().getString(R.string.AdasCarWidth);
        else if(sID.equals("AdasRefCenter"))
            ReturnsString = cnt.getResources().getString(R.string.AdasRefCenter);
        else if(sID.equals("AdasRefTop"))
            ReturnsString = cnt.getResources().getString(R.string.AdasRefTop);
        else if(sID.equals("AdasCamHeight"))
            ReturnsString = cnt.getResources().getString(R.string.AdasCamHeight);
        else if(sID.equals("AdasCamVisPoint_X"))
            ReturnsString = cnt.getResources().getString(R.string.AdasCamVisPoint_X);
        else if(sID.equals("AdasCamVisPoint_Y"))
            ReturnsString = cnt.getResources().getString(R.string.AdasCamVisPoint_Y);

        else if(sID.equals(ADASUtil.ID_ADAS_LDW_DISTANCE))
            ReturnsString = cnt.getResources().getString(R.string.AdasLDWDistance);
        else if(sID.equals("DsmVel"))
            ReturnsString = cnt.getResources().getString(R.string.DsmVel);

        else if(sID.equals(ADASUtil.ID_ADAS_HMW_TIME))
            ReturnsString = cnt.getResources().getString(R.string.AdasHMWTime);
        else if(sID.equals(ADASUtil.ID_ADAS_PCW_TIME))
            ReturnsString = cnt.getResources().getString(R.string.AdasPCWTime);
        else if(sID.equals(ADASUtil.ID_ADAS_FCW_TIME))
            ReturnsString = cnt.getResources().getString(R.string.AdasFCWTime);

        else if(sID.equals(ADASUtil.ID_DSM_SHIELD_TRIG_F_COUNT))
            ReturnsString = cnt.getResources().getString(R.string.DsmShieldTrigFCount);
        else if(sID.equals(ADASUtil.ID_DSM_YAWN_TRIG_F_COUNT))
            ReturnsString = cnt.getResources().getString(R.string.DsmYawnTrigFCount);
        else if(sID.equals(ADASUtil.ID_DSM_SWING_TRIG_F_COUNT))
            ReturnsString = cnt.getResources().getString(R.string.DsmSwingTrigFCount);
        else if(sID.equals(ADASUtil.ID_DSM_ABSENT_TRIG_F_COUNT))
            ReturnsString = cnt.getResources().getString(R.string.DsmAbsentTrigFCount);
        else if(sID.equals(ADASUtil.ID_DSM_SMOKE_TRIG_F_COUNT))
            ReturnsString = cnt.getResources().getString(R.string.DsmSmokeTrigFCount);
        else if(sID.equals(ADASUtil.ID_DSM_CALL_TRIG_F_COUNT))
            ReturnsString = cnt.getResources().getString(R.string.DsmCallTrigFCount);
        else if(sID.equals(ADASUtil.ID_DSM_EYE_MASK_TRIG_F_COUNT))
            ReturnsString = cnt.getResources().getString(R.string.DsmEyeMaskTrigFCount);
        else if(sID.equals(ADASUtil.ID_DSM_MOUTH_MASK_TRIG_F_COUNT))
            ReturnsString = cnt.getResources().getString(R.string.DsmMouthMaskTrigFCount);

        else if(sID.equals("DsmTurnSigIgnoreSwing"))
            ReturnsString = cnt.getResources().getString(R.string.DsmTurnSigIgnoreSwing);


        else if(sID.equals("AdasEventIgnoreTime"))
            ReturnsString = cnt.getResources().getString(R.string.AdasEventIgnoreTime);
        else if(sID.equals("DsmEventIgnoreTime"))
            ReturnsString = cnt.getResources().getString(R.string.DsmEventIgnoreTime);


        else if(sID.equals("BsdSpeakOut"))
            ReturnsString = cnt.getResources().getString(R.string.BsdSpeakOut);
        else if(sID.equals("SimulateSpeed"))
            ReturnsString = cnt.getResources().getString(R.string.SimulateSpeed);

        else if(sID.equals("Bsd_R_Rg12Top_X"))
            ReturnsString = cnt.getResources().getString(R.string.Bsd_R_Rg12Top_X);
        else if(sID.equals("Bsd_R_Rg12Top_Y"))
            ReturnsString = cnt.getResources().getString(R.string.Bsd_R_Rg12Top_Y);
        else if(sID.equals("Bsd_R_Rg12Bottom_X"))
            ReturnsString = cnt.getResources().getString(R.string.Bsd_R_Rg12Bottom_X);
        else if(sID.equals("Bsd_R_Rg12Bottom_Y"))
            ReturnsString = cnt.getResources().getString(R.string.Bsd_R_Rg12Bottom_Y);

        else if(sID.equals("Bsd_R_Rg23Top_X"))
            ReturnsString = cnt.getResources().getString(R.string.Bsd_R_Rg23Top_X);
        else if(sID.equals("Bsd_R_Rg23Top_Y"))
            ReturnsString = cnt.getResources().getString(R.string.Bsd_R_Rg23Top_Y);
        else if(sID.equals("Bsd_R_Rg23Bottom_X"))
            ReturnsString = cnt.getResources().getString(R.string.Bsd_R_Rg23Bottom_X);
        else if(sID.equals("Bsd_R_Rg23Bottom_Y"))
            ReturnsString = cnt.getResources().getString(R.string.Bsd_R_Rg23Bottom_Y);

        else if(sID.equals("Bsd_L_Rg12Top_X"))
            ReturnsString = cnt.getResources().getString(R.string.Bsd_L_Rg12Top_X);
        else if(sID.equals("Bsd_L_Rg12Top_Y"))
            ReturnsString = cnt.getResources().getString(R.string.Bsd_L_Rg12Top_Y);
        else if(sID.equals("Bsd_L_Rg12Bottom_X"))
            ReturnsString = cnt.getResources().getString(R.string.Bsd_L_Rg12Bottom_X);
        else if(sID.equals("Bsd_L_Rg12Bottom_Y"))
            ReturnsString = cnt.getResources().getString(R.string.Bsd_L_Rg12Bottom_Y);

        else if(sID.equals("Bsd_L_Rg23Top_X"))
            ReturnsString = cnt.getResources().getString(R.string.Bsd_L_Rg23Top_X);
        else if(sID.equals("Bsd_L_Rg23Top_Y"))
            ReturnsString = cnt.getResources().getString(R.string.Bsd_L_Rg23Top_Y);
        else if(sID.equals("Bsd_L_Rg23Bottom_X"))
            ReturnsString = cnt.getResources().getString(R.string.Bsd_L_Rg23Bottom_X);
        else if(sID.equals("Bsd_L_Rg23Bottom_Y"))
            ReturnsString = cnt.getResources().getString(R.string.Bsd_L_Rg23Bottom_Y);

        else if(sID.equals("unit_mm"))
            ReturnsString = cnt.getResources().getString(R.string.unit_mm);
        else if(sID.equals("unit_sec"))
            ReturnsString = cnt.getResources().getString(R.string.unit_sec);
        else if(sID.equals("unit_km"))
            ReturnsString = cnt.getResources().getString(R.string.unit_km);


        else if(sID.equals("DsmEyeCloseOnOff"))
            ReturnsString = cnt.getResources().getString(R.string.DsmEyeCloseOnOff);
        else if(sID.equals("DsmEyeCloseTrigVel"))
            ReturnsString = cnt.getResources().getString(R.string.DsmEyeCloseTrigVel);
        else if(sID.equals("DsmEyeCloseTrigTime"))
            ReturnsString = cnt.getResources().getString(R.string.DsmEyeCloseTrigTime);
        else if(sID.equals("DsmEyeCloseIgnoreTime"))
            ReturnsString = cnt.getResources().getString(R.string.DsmEyeCloseIgnoreTime);


        else if(sID.equals("DsmHeadDownOnOff"))
            ReturnsString = cnt.getResources().getString(R.string.DsmHeadDownOnOff);
        else if(sID.equals("DsmHeadDownTrigVel"))
            ReturnsString = cnt.getResources().getString(R.string.DsmHeadDownTrigVel);
        else if(sID.equals("DsmHeadDownTrigTime"))
            ReturnsString = cnt.getResources().getString(R.string.DsmHeadDownTrigTime);
        else if(sID.equals("DsmHeadDownIgnoreTime"))
            ReturnsString = cnt.getResources().getString(R.string.DsmHeadDownIgnoreTime);


        else if(sID.equals("DsmYawnOnOff"))
            ReturnsString = cnt.getResources().getString(R.string.DsmYawnOnOff);
        else if(sID.equals("DsmYawnTrigVel"))
            ReturnsString = cnt.getResources().getString(R.string.DsmYawnTrigVel);
        else if(sID.equals("DsmYawnTrigTime"))
            ReturnsString = cnt.getResources().getString(R.string.DsmYawnTrigTime);
        else if(sID.equals("DsmYawnIgnoreTime"))
            ReturnsString = cnt.getResources().getString(R.string.DsmYawnIgnoreTime);


        else
            ReturnsString = sID;

        // Never null for a non-null key: it holds either a resource string or the key itself.
        return ReturnsString;
    }
}
