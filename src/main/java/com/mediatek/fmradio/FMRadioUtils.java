/*
 * Helpers for FM station values kept as integers in thousandths of the displayed frequency (87500
 * shows as 87.5): range checks, one-step tuning that wraps around the band, int and float
 * conversion, and one-decimal display text.
 */
package com.mediatek.fmradio;

import android.content.Context;

import com.android.fmradio.FmNative;
import com.ralsalia.fmradio.utils.LogUtils;

import java.util.Locale;

public class FMRadioUtils {
    private static final String TAG = "FMRadio[MTK]FmRx/Utils";

    public static final int LOWEST_STATION = 87500;
    public static final int HIGHEST_STATION = 108000;
    public static final int DEFAULT_STATION = 87500;
    public static final int STEP = 1;
    
    public static final int CONVERT_RATE = 1000;

    public static final float DEFAULT_STATION_FLOAT = FMRadioUtils.computeFrequency(DEFAULT_STATION);
    public static boolean isValidStation(int freq) {
        boolean valid = freq >= LOWEST_STATION && freq <= HIGHEST_STATION;
        LogUtils.v(TAG, "isValidStation: freq = %d, valid = %b", freq, valid);
        return valid;
    }
    
    /**
     * Wraps past the top: 108000 gives 108001, which exceeds HIGHEST_STATION and becomes 87500.
     */
    public static int computeIncreaseStation(int old) {
        int freq = old + STEP;
        if (freq > HIGHEST_STATION) {
            freq = LOWEST_STATION;
        }
        return freq;
    }
    
    /**
     * Wraps past the bottom: 87500 gives 87499, which is below LOWEST_STATION and becomes 108000.
     */
    public static int computeDecreaseStation(int old) {
        int freq = old - STEP;
        if (freq < LOWEST_STATION) {
            freq = HIGHEST_STATION;
        }
        return freq;
    }
    
    public static int computeStation(float freq) {
        // The cast truncates toward zero rather than rounding.
        return (int) (freq * CONVERT_RATE);
    }
    
    public static float computeFrequency(int station) {
        return ((float) station) / CONVERT_RATE;
    }
    
    /**
     * To format station value like 87.5 87.6 87.7 87.8 87.9 88.0 ... 
     * @param station The station need to be format
     * @return the format string
     */
    public static String formatStation(int station) {
        float stationValue = ((float) station) / CONVERT_RATE;

        // Locale.ENGLISH keeps the decimal point a dot whatever the device locale, so 87500 prints
        // as 87.5.
        return String.format(Locale.ENGLISH, "%.1f", stationValue);
    }
 
    /**
     * To check whether the soClib is supported or not.
     * @param context unused
     * @return true if supported
     */
    public static boolean isMTKEnhancePatchOn(Context context) {
        return FmNative.isfmjnilibSupported;
    }
}
