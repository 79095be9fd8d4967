/*
 * Stand-in for the Qualcomm FM framework's receiver (qcom.fmradio.FmReceiver), listening to the
 * air of fmstub.Air. A tune is reported at once; seeks, scans, cancels and RDS are reported
 * later on the main looper, as a chip's events arrive: a seek takes SEEK_MS, a scan STEP_MS for
 * each station it finds.
 */
package qcom.fmradio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import fmstub.Air;

import java.util.ArrayList;
import java.util.List;

public class FmReceiver {
    private static final int STATE_OFF = 0;
    private static final int STATE_RX = 1;
    private static final long SEEK_MS = 200;
    private static final long STEP_MS = 100;

    private final FmRxEvCallbacksAdaptor mCallback;
    private final Handler mEvents = new Handler(Looper.getMainLooper());
    private final Object mSearchToken = new Object();
    private FmConfig mConfig;
    private int mState = STATE_OFF;
    private int mFrequency;
    private boolean mRds;
    private boolean mSearching;
    private int[] mStationList = new int[0];

    public FmReceiver(String devicePath, FmRxEvCallbacksAdaptor callback)
            throws InstantiationException {
        mCallback = callback;
    }

    public boolean enable(FmConfig config) {
        mConfig = config;
        mState = STATE_RX;
        mFrequency = config.mBandLowerLimit;
        mEvents.post(() -> mCallback.FmRxEvEnableReceiver());
        return true;
    }

    public boolean enable(FmConfig config, Context context) {
        return enable(config);
    }

    public boolean disable() {
        mEvents.removeCallbacksAndMessages(null);
        mState = STATE_OFF;
        mSearching = false;
        mRds = false;
        mEvents.post(() -> mCallback.FmRxEvDisableReceiver());
        return true;
    }

    public boolean disable(Context context) {
        return disable();
    }

    public int getFMState() {
        return mState;
    }

    public void setSearchAlgoType(int searchType) {
    }

    public boolean setStation(int frequencyKHz) {
        if (mState == STATE_OFF || frequencyKHz < mConfig.mBandLowerLimit
                || frequencyKHz > mConfig.mBandUpperLimit) {
            return false;
        }
        tune(frequencyKHz, true);
        return true;
    }

    public int getTunedFrequency() {
        return mFrequency;
    }

    private void tune(int frequencyKHz, boolean withRds) {
        mFrequency = frequencyKHz;
        mCallback.FmRxEvRadioTuneStatus(frequencyKHz);
        Air.Station station = Air.at(frequencyKHz);
        if (withRds && mRds && station != null) {
            if (station.ps != null) {
                mEvents.post(() -> mCallback.FmRxEvRdsPsInfo());
            }
            if (station.rt != null) {
                mEvents.post(() -> mCallback.FmRxEvRdsRtInfo());
            }
        }
    }

    private void postSearch(Runnable event, long delayMillis) {
        mEvents.postAtTime(event, mSearchToken, SystemClock.uptimeMillis() + delayMillis);
    }

    /**
     * mode 0 seeks to the next station up (direction 1) or down (direction 0), wrapping round the
     * band; mode 1 scans the band upward, reporting a tune for each station found.
     */
    public boolean searchStations(int mode, int dwellPeriod, int direction) {
        if (mState == STATE_OFF) {
            return false;
        }
        mEvents.removeCallbacksAndMessages(mSearchToken);
        mSearching = true;
        if (mode == 0) {
            final int found = Air.seek(mFrequency, direction == 1, mConfig.mBandLowerLimit,
                    mConfig.mBandUpperLimit);
            postSearch(() -> {
                if (found != -1) {
                    tune(found, true);
                }
                mSearching = false;
                mCallback.FmRxEvSearchComplete(mFrequency);
            }, SEEK_MS);
        } else {
            List<Integer> found = Air.scan(mConfig.mBandLowerLimit, mConfig.mBandUpperLimit);
            mStationList = new int[found.size()];
            for (int i = 0; i < mStationList.length; i++) {
                final int station = found.get(i);
                mStationList[i] = station;
                postSearch(() -> tune(station, false), (i + 1) * STEP_MS);
            }
            postSearch(() -> {
                mSearching = false;
                mCallback.FmRxEvSearchComplete(mFrequency);
            }, (mStationList.length + 1) * STEP_MS);
        }
        return true;
    }

    public boolean cancelSearch() {
        if (!mSearching) {
            return false;
        }
        mEvents.removeCallbacksAndMessages(mSearchToken);
        mSearching = false;
        mEvents.post(() -> mCallback.FmRxEvSearchCancelled());
        return true;
    }

    public int[] getStationList() {
        return mStationList;
    }

    /**
     * The mode is ignored, so nothing is muted here, whereas the Qualcomm receiver applies it to
     * the chip's audio; only whether the receiver is on is returned.
     */
    public boolean setMuteMode(int mode) {
        return mState != STATE_OFF;
    }

    public boolean setAnalogMode(boolean analogMode) {
        return mState != STATE_OFF;
    }

    /** Any group mask but 0 turns RDS processing on. */
    public boolean registerRdsGroupProcessing(int fmGrpsToProc) {
        mRds = fmGrpsToProc != 0;
        return mState != STATE_OFF;
    }

    /**
     * The flag is ignored and no alternative-frequency jump is ever made, unlike the Qualcomm
     * receiver; only whether the receiver is on is returned.
     */
    public boolean enableAFjump(boolean enable) {
        return mState != STATE_OFF;
    }

    public FmRxRdsData getPSInfo() {
        Air.Station station = Air.at(mFrequency);
        return new FmRxRdsData(station == null ? null : station.ps,
                station == null ? null : station.rt);
    }

    public FmRxRdsData getRTInfo() {
        return getPSInfo();
    }

    /** Other stations sending the tuned station's programme name. */
    public int[] getAFInfo() {
        Air.Station tuned = Air.at(mFrequency);
        List<Integer> af = new ArrayList<Integer>();
        for (Air.Station station : Air.stations()) {
            if (tuned != null && tuned.ps != null && station != tuned
                    && tuned.ps.equals(station.ps)) {
                af.add(station.khz);
            }
        }
        return af.stream().mapToInt(Integer::intValue).toArray();
    }
}
