/*
 * Maps a subscriber id's leading digits to one of four integer carrier codes, and exposes static
 * TelephonyManager lookups for the phone number, subscriber id, SIM serial and device id.
 * getCarrier decodes the ids for two slots through getIMSIBySlot, falls back to the default
 * subscriber id when neither matches, and chooses between two matches by a fixed preference. The
 * string getters return an empty string when the telephony service is absent or the call throws.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class CarrierHelper {

    /**
     * Integer codes returned by fromSubscriberId and getCarrier; callers compare results against
     * these values.
     */
    static int Unknown = 0;
    static int ChinaMobile = 1; // 1 中国移动
    static int ChinaUnicom = 2; // 2 中国联通
    static int ChinaTelcom = 3; // 3 中国电信

    // The slot is ignored; the default subscriber id is returned for every slot
    private static String getIMSIBySlot(TelephonyManager telephonyManager, int slotID) {
        return telephonyManager.getSubscriberId();
    }


    /**
     * Matches the id's first five digits against fixed prefix sets; a null, empty or unmatched id
     * gives Unknown. For example, "46001..." gives 2 and "46009..." gives 0.
     */
    public static int fromSubscriberId(String imsi) {
        int ret = Unknown;
        if (!TextUtils.isEmpty(imsi)) {
            if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007") || imsi.startsWith("46020")) {
                // 中国移动
                ret = ChinaMobile;
            } else if (imsi.startsWith("46001") || imsi.startsWith("46006")) {
                // 中国联通
                ret = ChinaUnicom;
            } else if (imsi.startsWith("46003") || imsi.startsWith("46005") || imsi.startsWith("46011")) {
                //中国电信
                ret = ChinaTelcom;
            }
        }

        return ret;
    }

    public static int getCarrier(Context context) {
        int ret = Unknown;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return Unknown;
        }

        // Only SecurityException is caught; if one is thrown, ret is still Unknown and that is
        // what is returned.
        try {
            int subId_1 = 0;
            int subId_2 = 1;
            int carrier_1 = fromSubscriberId(getIMSIBySlot(telephonyManager, subId_1));
            int carrier_2 = fromSubscriberId(getIMSIBySlot(telephonyManager, subId_2));
            // Neither slot lookup matched a prefix, so the default subscriber id is decoded once
            // more as a fallback.
            if (carrier_1 == Unknown && carrier_2 == Unknown) {
                ret = fromSubscriberId(telephonyManager.getSubscriberId());
            } else {
                // Past the first test, at least one slot matched, so reaching the preference chain
                // below means both matched, and its final else means only slot one matched. When
                // both match, the order is mobile in slot one, mobile in slot two, unicom in slot
                // one, unicom in slot two, then slot one: telecom in slot one and unicom in slot
                // two give 2.
                if (carrier_1 == Unknown && carrier_2 != Unknown) {
                    ret = carrier_2;
                } else if (carrier_1 == Unknown || carrier_2 != Unknown) {
                    // 两个运营商都有，返回自己选择的。
                    if (carrier_1 == ChinaMobile) {
                        ret = carrier_1;
                    } else if (carrier_2 == ChinaMobile) {
                        ret = carrier_2;
                    } else if (carrier_1 == ChinaUnicom) {
                        //移动连通优先
                        ret = carrier_1;
                    } else if (carrier_2 == ChinaUnicom) {
                        // 双卡情况下优先联通
                        ret = carrier_2;
                    } else {
                        //默认返回第一个的即可
                        ret = carrier_1;
                    }
                } else {
                    ret = carrier_1;
                }
            }
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }

        return ret;
    }

    /**
     * Passes through whatever getLine1Number returns; any exception is swallowed and gives an
     * empty string. getSubscriberId and getSerialNumber below follow the same pattern.
     */
    public static String getPhoneNumber(Context activity) {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null) {
            return "";
        }
        String ret = "";
        try {
            ret = telephony.getLine1Number();
        } catch (Exception ex) {
        }
        return ret;
    }

    public static String getSubscriberId(Context activity) {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null) {
            return "";
        }
        String ret = "";
        try {
            ret = telephony.getSubscriberId();
        } catch (Exception ex) {
        }
        return ret;
    }

    public static String getSerialNumber(Context activity) {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null) {
            return "";
        }
        String ret = "";
        try {
            ret = telephony.getSimSerialNumber();
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * Unlike the other getters, the service lookup sits inside the try, so an exception from it
     * also yields an empty string.
     */
    public static String getDeviceId(Context activity) {
        String ret = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(
                    Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                return "";
            }
            ret = telephonyManager.getDeviceId();
        } catch (Exception ex) {
        }
        return ret;
    }
}
