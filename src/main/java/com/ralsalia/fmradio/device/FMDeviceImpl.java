/*
 * Turns the platform code in mCurrentFM into a concrete FMDevice and forwards A2DP calls to it,
 * but only on Qualcomm. The device is held in a static field shared by every instance. On QCOM,
 * createFMDevice must therefore run before isA2dpAvailable or handleA2dpConnection, which
 * dereference that field.
 */
package com.ralsalia.fmradio.device;

import android.content.Context;

import com.ralsalia.fmradio.platform.MTKFMDeviceImpl;
import com.ralsalia.fmradio.platform.QcomFMDeviceImpl;

public class FMDeviceImpl {
    /** MTK FM configuration */
    public static final int MTK_FM = 101;
    /**QCOM FM configuration */
    public static final int QCOM_FM = 100;
    /** The value of current FM configuration */
    public static int mCurrentFM = 0;

    private static FMDevice mFMDevice = null;

    /**
     * For a code other than QCOM_FM or MTK_FM nothing is built, and the previously stored device
     * (null at first) is returned.
     */
    public FMDevice createFMDevice(Context context, FMDeviceListener listener) {
        switch (mCurrentFM) {
        case QCOM_FM:
            mFMDevice = new QcomFMDeviceImpl(context, listener);
            break;

        case MTK_FM:
            mFMDevice = new MTKFMDeviceImpl(context, listener);
            break;
        }
        return mFMDevice;
    }

    public boolean isA2dpAvailable() {
        boolean status = false;
        // Any platform other than QCOM returns false without touching mFMDevice.
        switch (mCurrentFM) {
        case QCOM_FM:
            status = mFMDevice.isA2dpAvailable();
            break;

        default:
            break;
        }
        return status;
    }

    public void handleA2dpConnection(boolean isEnable) {
        switch (mCurrentFM) {
        case QCOM_FM:
            mFMDevice.handleA2dpConnection(isEnable);
            break;

        default:
            break;
        }
    }
}
