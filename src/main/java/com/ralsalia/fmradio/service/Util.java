package com.ralsalia.fmradio.service;

import android.content.Context;
import android.provider.Settings;

import com.ralsalia.fmradio.provider.FMDataOperator;

import java.util.ArrayList;

/**
 * Channel name checks, and the screen brightness that a scan switches to manual and back.
 */
public class Util {

    /** Brightness mode saved before a scan; 1 is automatic, -1 means nothing is saved. */
    public static int mHistoryMode = -1;
    /** Manual brightness saved before a scan. */
    public static int mManualLightness = 0;

    /**
     * 0 accepted, 1 empty or blank, 2 illegal characters, 3 another stored channel has that name.
     */
    public static int legitimateCheck(String name, FMDataOperator dbManager) {
        if (name == null || name.trim().isEmpty()) {
            return 1;
        }
        if (trendsLegitimateCheck(name) == 2) {
            return 2;
        }
        ArrayList<String> names = dbManager.getAllChannelName();
        if (names != null && names.contains(name.trim())) {
            return 3;
        }
        return 0;
    }

    /**
     * 2 when the text holds a control character or a character outside the Basic Multilingual
     * Plane (an emoji, say), else 0.
     */
    public static int trendsLegitimateCheck(CharSequence text) {
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (Character.isISOControl(c) || Character.isSurrogate(c)) {
                    return 2;
                }
            }
        }
        return 0;
    }

    public static int getCurrentLightMode(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
    }

    public static void setLightMode(Context context, int mode) {
        Settings.System.putInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
    }

    public static int getAutoLightness(Context context) {
        return getManualLightness(context);
    }

    public static int getManualLightness(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 255);
    }

    public static void setManualLightNess(Context context, int lightness) {
        Settings.System.putInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, lightness);
    }

    /**
     * Puts back the manual brightness and the automatic mode when automatic was on before the
     * scan, then forgets the saved mode.
     */
    public static void recoverLightMode(Context context) {
        if (mHistoryMode == 1) {
            setManualLightNess(context, mManualLightness);
            setLightMode(context, 1);
        }
        mHistoryMode = -1;
    }
}
