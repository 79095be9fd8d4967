/*
 * Decides once, at application start, which FM hardware implementation the app will use. It does
 * this by storing a platform code in the static FMDeviceImpl.mCurrentFM. The MediaTek check runs
 * first and the Qualcomm check second, so a device that passes both is treated as MediaTek; 0 is
 * stored when neither matches. A static instance count is raised in the constructor and lowered in
 * finalize, both under the class lock.
 */
package com.ralsalia.fmradio;

import android.app.Application;
import android.os.SystemProperties;

import com.ralsalia.fmradio.device.FMDeviceImpl;
import com.ralsalia.fmradio.utils.LogUtils;

public class FMAdapterApp extends Application {

    private final static String TAG = "FMRadio.FMAdapterApp";
    private final static boolean DBG = true;

    private static int sRefCount = 0; // reference counter

    public FMAdapterApp() {
        synchronized (FMAdapterApp.class) {
            sRefCount++;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Identify what FM module this platform use
        if (isMTKPlatform()) {
            if (DBG) LogUtils.i(TAG, "MTK platform!");
            FMDeviceImpl.mCurrentFM = FMDeviceImpl.MTK_FM;
        } else if (isQcomPlatform()) {
            if (DBG) LogUtils.i(TAG, "Qcom platform!");
            FMDeviceImpl.mCurrentFM = FMDeviceImpl.QCOM_FM;
        } else {
            if (DBG) LogUtils.i(TAG, "Don't get the definite platform!");
            // Zero matches no case in FMDeviceImpl.createFMDevice, so no device is built for an
            // unknown platform.
            FMDeviceImpl.mCurrentFM = 0;
        }
    }

    @Override
    protected void finalize() {
        synchronized (FMAdapterApp.class) {
            sRefCount--;
        }
    }

    private boolean isMTKPlatform() {
        boolean isMTK = false;
        try {
            // Any exception from reading the property is caught below and leaves the result false.
            isMTK = SystemProperties.get("ro.mediatek.platform").startsWith("MT");
        } catch (Exception e) {
            LogUtils.i(TAG, "It's not MTK platform");
        }
        return isMTK;
    }
    
    private boolean isQcomPlatform() {
        boolean isQcom = false;
        try {
            // Only whether this class can be loaded is tested; any failure while loading it is
            // caught below and leaves the result false.
            Class<?> managerClass = Class.forName("qcom.fmradio.FmConfig");
            if (managerClass.getClass() != null) {
                isQcom = true;
            }
        } catch (ClassNotFoundException e) {
            LogUtils.i(TAG, e, "Can't find the class 'qcom.fmradio.FmConfig',maybe it's not Qcom platform.");
        }catch (LinkageError e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
        return isQcom;
    }
}
