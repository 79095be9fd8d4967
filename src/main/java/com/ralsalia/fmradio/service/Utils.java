package com.ralsalia.fmradio.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import com.ralsalia.fmradio.device.FMDeviceImpl;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Band limits, feature flags and formatting shared by the service, the screens and the widget.
 * Frequencies are in kHz.
 */
public class Utils {

    private static final int MIN_FREQUENCE = 87500;
    private static final int MIN_FREQUENCE_JAPAN = 76000;
    private static final int MAX_FREQUENCE = 108000;

    /**
     * The app's bool resource of that name; false when there is none.
     */
    public static boolean getBoolean(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "bool", context.getPackageName());
        return id != 0 && context.getResources().getBoolean(id);
    }

    public static int getMinFrequence(Context context) {
        return getBoolean(context, "def_feature_fmradio_japan_on") ? MIN_FREQUENCE_JAPAN
                : MIN_FREQUENCE;
    }

    public static int getMaxFrequence(Context context) {
        return MAX_FREQUENCE;
    }

    /**
     * The origin of the seek bar and the start of a scan: the bottom of the band.
     */
    public static int getDefaultFreq(Context context) {
        return getMinFrequence(context);
    }

    public static boolean isMTKPlatform() {
        return FMDeviceImpl.mCurrentFM == FMDeviceImpl.MTK_FM;
    }

    /**
     * kHz to MHz, e.g. 87500 gives 87.5.
     */
    public static double formatFreqToDouble(int frequency) {
        return frequency / 1000.0;
    }

    public static boolean isSeparatorComma() {
        return new DecimalFormatSymbols(Locale.getDefault()).getDecimalSeparator() == ',';
    }

    /**
     * Asks the system to leave the package out of battery optimisation. The answer arrives in the
     * activity's onActivityResult with request code 0. Nothing happens when it is already left
     * out.
     */
    public static void requestToDozeWhitelist(Activity activity, String packageName) {
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + packageName));
            activity.startActivityForResult(intent, 0);
        }
    }
}
