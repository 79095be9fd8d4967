/*
 * Drives the MTK FM chip through FmNative's blocking JNI calls and keeps its own copy of the
 * chip's state: power, frequency, mute, speaker routing and RDS text. Power, tune, seek, mute and
 * RDS switches change the state flags and the preferences stored through FMDataOperator only after
 * the native call succeeds, so a failure leaves the last known state. A tune is reported to the
 * listener at once. A seek or scan instead stores its result in mSeekResult or mScanResult, so one
 * of those methods has to run before onSeekComplete or onSearchListComplete reports it. Every
 * successful tune or seek clears the cached RDS text.
 */
package com.ralsalia.fmradio.platform;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioSystem;
import android.preference.PreferenceManager;

import com.android.fmradio.FmNative;
import com.mediatek.fmradio.FMRadioUtils;
import com.ralsalia.fmradio.device.FMDevice;
import com.ralsalia.fmradio.device.FMDeviceListener;
import com.ralsalia.fmradio.provider.FMDataOperator;
import com.ralsalia.fmradio.utils.LogUtils;

/**
 * FM device over the MTK FM JNI. Frequencies are kHz here and MHz floats in FmNative. The JNI
 * calls block, so this class reports to the listener itself: a tune at once, a seek or scan when
 * FMService asks for the result through onSeekComplete or onSearchListComplete.
 */
public class MTKFMDeviceImpl implements FMDevice {

    private static final String TAG = "FMRadio[MTK]" + "FMDevice";

    private Context mContext = null;
    private FMDeviceListener mListener = null;
    private FMDataOperator mDataOperator = null;
    private SharedPreferences mSharedPrefs = null;
    private boolean mIsPowerOn = false;
    private boolean mIsMuted = false;
    private boolean mIsRdsEnabled = false;
    private boolean mIsSpeakerEnabled = false;
    /**
     * Stays -1 until the first successful powerOn, which sets it to the stored last frequency.
     */
    private int mFrequency = -1;
    /**
     * The frequency that onSeekComplete reports; seek sets it before doing anything else.
     */
    private int mSeekResult = -1;
    /**
     * Null until a scan succeeds, and reset to null at the start of each seekAll.
     */
    private int[] mScanResult = null;
    /**
     * Cache filled by getMtkRdsPS and getMtkRdsRT and emptied by initRdsInfo; the public getters
     * read only this cache.
     */
    private String mRdsPs = null;
    private String mRdsRt = null;

    public MTKFMDeviceImpl(Context context, FMDeviceListener listener) {
        mContext = context;
        mListener = listener;
        mDataOperator = new FMDataOperator(context);
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The speaker flag starts from the system's current media force-use, and powerOn reapplies
        // it through routeAudio.
        mIsSpeakerEnabled = AudioSystem.getForceUse(AudioSystem.FOR_MEDIA)
                == AudioSystem.FORCE_SPEAKER;
    }

    /**
     * Opens the chip and powers it up on the last frequency. Powering on again while on does
     * nothing.
     */
    public boolean powerOn() {
        if (mIsPowerOn) {
            return true;
        }
        // The stored last frequency is in kHz, for example 88100, and computeFrequency turns it
        // into FmNative's MHz float before powerUp.
        int frequency = mDataOperator.getLastFreq(mSharedPrefs);
        // With &&, powerUp is not attempted when openDev fails, and the flag, frequency and stored
        // power status change only when both calls succeed.
        boolean result = FmNative.openDev()
                && FmNative.powerUp(FMRadioUtils.computeFrequency(frequency));
        LogUtils.i(TAG, "MTK device power up: %b", result);
        if (result) {
            mIsPowerOn = true;
            mFrequency = frequency;
            // Reapplies the speaker choice to the media stream once the chip is playing.
            routeAudio();
            mDataOperator.putPowerStatus(mSharedPrefs, true);
        }
        return result;
    }

    public boolean powerOff() {
        if (!mIsPowerOn) {
            return true;
        }
        boolean result = FmNative.powerDown(0);
        LogUtils.i(TAG, "MTK device power down: %b", result);
        if (result) {
            mIsPowerOn = false;
            // Clears the cached RDS text, so getRdsPS and getRdsRT return "" until new text is
            // read.
            initRdsInfo();
            mDataOperator.putPowerStatus(mSharedPrefs, false);
        }
        return result;
    }

    public boolean isPowerOn() {
        return mIsPowerOn;
    }

    public boolean setFrequency(int frequencyKHz) {
        // Tuning while off fails without reaching the JNI. On success the frequency is also stored
        // as the last frequency, so the next powerOn starts there. The listener is told at once
        // because the JNI call has already finished.
        boolean result = mIsPowerOn
                && FmNative.tune(FMRadioUtils.computeFrequency(frequencyKHz));
        if (result) {
            mFrequency = frequencyKHz;
            initRdsInfo();
            mDataOperator.putLastFreq(mSharedPrefs, frequencyKHz);
            if (mListener != null) {
                mListener.onTuneStatusChanged(frequencyKHz);
            }
        }
        return result;
    }

    public int getFrequency() {
        return mFrequency;
    }

    /**
     * FORCE_NONE hands media routing back to the system default. This runs on every speaker change
     * and on power on.
     */
    private void routeAudio() {
        AudioSystem.setForceUse(AudioSystem.FOR_MEDIA,
                mIsSpeakerEnabled ? AudioSystem.FORCE_SPEAKER : AudioSystem.FORCE_NONE);
    }

    public boolean enableSpeaker() {
        mIsSpeakerEnabled = true;
        routeAudio();
        return true;
    }

    public boolean disableSpeaker() {
        mIsSpeakerEnabled = false;
        routeAudio();
        return true;
    }

    public boolean isSpeakerEnabled() {
        return mIsSpeakerEnabled;
    }

    /**
     * Seeks and tunes to the station found; onSeekComplete reports it. When nothing is found the
     * frequency stays, and that is what gets reported.
     */
    private boolean seek(boolean up) {
        // Set before the power check, so onSeekComplete reports the unchanged frequency when the
        // radio is off or the seek fails.
        mSeekResult = mFrequency;
        if (!mIsPowerOn) {
            return false;
        }
        // A negative result means no station was found. A found station is tuned explicitly before
        // any state changes.
        float found = FmNative.seek(FMRadioUtils.computeFrequency(mFrequency), up);
        if (found < 0 || !FmNative.tune(found)) {
            return false;
        }
        // computeStation turns the MHz float back into kHz for mFrequency, the stored last
        // frequency and the value onSeekComplete reports.
        mFrequency = FMRadioUtils.computeStation(found);
        mSeekResult = mFrequency;
        initRdsInfo();
        mDataOperator.putLastFreq(mSharedPrefs, mFrequency);
        return true;
    }

    public boolean seekUp() {
        return seek(true);
    }

    public boolean seekDown() {
        return seek(false);
    }

    /**
     * Scans the band; onSearchListComplete reports the stations in kHz.
     */
    public boolean seekAll() {
        // Cleared first, so onSearchListComplete reports null after a failed or powered-off scan
        // rather than an older list.
        mScanResult = null;
        short[] stations = mIsPowerOn ? FmNative.autoScan() : null;
        if (stations == null) {
            return false;
        }
        mScanResult = new int[stations.length];
        for (int i = 0; i < stations.length; i++) {
            // Each short times 100 gives kHz; for example, 881 becomes 88100.
            mScanResult[i] = stations[i] * 100;
        }
        return true;
    }

    public boolean abortSeek() {
        // Called whatever the power state, and returns what the JNI reports.
        return FmNative.stopScan();
    }

    /**
     * Reports the frequency saved by the last seekUp or seekDown, or -1 if no seek has run yet.
     */
    public void onSeekComplete() {
        if (mListener != null) {
            mListener.onSeekComplete(mSeekResult);
        }
    }

    public void onSearchListComplete() {
        if (mListener != null) {
            mListener.onSeekAllComplete(mScanResult);
        }
    }

    public boolean mute() {
        // setMute returns 0 on success, and only then do the flag and the stored mute status
        // change.
        boolean result = FmNative.setMute(true) == 0;
        if (result) {
            mIsMuted = true;
            mDataOperator.putMuteStatus(mSharedPrefs, true);
        }
        return result;
    }

    public boolean unmute() {
        boolean result = FmNative.setMute(false) == 0;
        if (result) {
            mIsMuted = false;
            mDataOperator.putMuteStatus(mSharedPrefs, false);
        }
        return result;
    }

    public boolean isMuted() {
        return mIsMuted;
    }

    /* not supported on MTK */
    public boolean setNFL(int NFL) {
        return true;
    }

    public int getNFL() {
        return 1;
    }

    private boolean setRds(boolean enable) {
        // Fails without a JNI call when the radio is off; rdsset returning 0 counts as success.
        boolean result = mIsPowerOn && rdsset(enable) == 0;
        if (result) {
            mIsRdsEnabled = enable;
            mDataOperator.putrdsEnable(mSharedPrefs, enable);
        }
        // Runs whether or not the switch worked, so the cached PS and RT are dropped either way.
        initRdsInfo();
        return result;
    }

    public boolean enableRDS() {
        return setRds(true);
    }

    public boolean disableRDS() {
        return setRds(false);
    }

    public boolean isRDSEnabled() {
        return mIsRdsEnabled;
    }

    public String getRdsPS() {
        // Returns "" rather than null when nothing has been read since the last clear.
        return mRdsPs == null ? "" : mRdsPs;
    }

    public int[] getRdsAF() {
        return null;
    }

    public String getRdsRT() {
        return mRdsRt == null ? "" : mRdsRt;
    }

    private void initRdsInfo() {
        mRdsPs = null;
        mRdsRt = null;
    }

    public boolean isA2dpAvailable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // True only when a Bluetooth adapter exists and an A2DP device is connected.
        // isBluetoothHeadsetInUse makes the same test with HEADSET.
        return adapter != null && adapter.getProfileConnectionState(BluetoothProfile.A2DP)
                == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * The MTK chip routes A2DP itself; the listener is told of the change.
     */
    public void handleA2dpConnection(boolean connection) {
        if (mListener != null) {
            // The listener's onA2dpConnectent gets the flag unchanged; no routing happens here.
            mListener.onA2dpConnectent(connection);
        }
    }

    public void closeDevice() {
        // Closes the chip without powerDown and clears only the power flag. Frequency, mute, RDS
        // fields and stored preferences keep their values.
        FmNative.closeDev();
        mIsPowerOn = false;
    }

    public boolean isBluetoothHeadsetInUse() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.getProfileConnectionState(BluetoothProfile.HEADSET)
                == BluetoothProfile.STATE_CONNECTED;
    }

    public boolean isRDSsupport() {
        // The JNI answers 1 when the chip supports RDS; any other value counts as no support.
        return FmNative.isRdsSupport() == 1;
    }

    public int rdsset(boolean yes) {
        return FmNative.setRds(yes);
    }

    public short readrds() {
        return FmNative.readRds();
    }

    /** The alternative frequency in 100 kHz units. */
    public int activeAF() {
        return FmNative.activeAf();
    }

    public String getMtkRdsPS() {
        byte[] ps = FmNative.getPs();
        // Decodes with the platform default charset and updates the cache that getRdsPS returns. A
        // null from the JNI empties the cache.
        mRdsPs = ps == null ? null : new String(ps);
        return mRdsPs;
    }

    public String getMtkRdsRT() {
        byte[] rt = FmNative.getLrText();
        // Same as getMtkRdsPS, but for radio text; getRdsRT then returns this value.
        mRdsRt = rt == null ? null : new String(rt);
        return mRdsRt;
    }
}
