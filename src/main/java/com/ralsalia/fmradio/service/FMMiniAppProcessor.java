/*
 * Drives the FM radio widget through a remote radio service. onCreate starts a HandlerThread whose
 * looper runs an FMMessenger connected to the remote binder, registers status and result
 * listeners, and asks for the current status. Widget broadcasts reach onWidgetIntent, which turns
 * taps into tune, seek, power and mute actions. Replies update the cached frequency, search flag
 * and enabled state. Each redraw is posted to mHandler and combines those fields with power, mute
 * and headset state read from the FMService given to setFMService. Handlers that send actions need
 * onCreate to have run first, because mMessenger is created there.
 */
package com.ralsalia.fmradio.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.ralsalia.fmradio.messenger.FMMessenger;
import com.ralsalia.fmradio.provider.FMDataOperator;
import com.ralsalia.fmradio.ui.FMMiniAppProvider;
import com.ralsalia.fmradio.utils.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class FMMiniAppProcessor {
    private final String TAG = "FMRadio.FMMAProcessor";

    private Context mContext = null;
    private IBinder mRemote = null;
    private FMMessenger mMessenger = null;
    private HandlerThread mThread = null;
    /**
     * Bound to the looper of the thread that constructs this object, so that thread must have a
     * looper. Widget redraws and the 200 ms button re-enables run there, not on the messenger
     * thread.
     */
    private Handler mHandler = new Handler();
    private FMDataOperator mDbManager = null;
    private SharedPreferences mShareP = null;

    private boolean mStatusPowerOn = false;
    private boolean mStatusHasCall = false;
    private boolean mStatusAirplaneMode = false;
    private boolean mStatusHeadset = false;
    /**
     * Cached tuned frequency. onCreate replaces this starting value with the stored last
     * frequency, and FREQUENCY status replies overwrite it unless they carry -1.
     */
    private int mStatusFrequency = 87500;

    /**
     * Static, so it is shared by every instance and can be read through getSearchStatus without
     * one. It is true while a full scan is running.
     */
    private static boolean isSearching = false;

    /**
     * Whether the current frequency is a favourite; each redraw recomputes it from the star image
     * id.
     */
    private boolean mIsMarked = false;
    private boolean mWidgetEnabled = false;
    /**
     * These two flags are cleared for 200 ms after a previous or next tap, so the widget draws
     * that button as disabled for that time.
     */
    private boolean mLastSavedEnabled = true;
    private boolean mNextSavedEnabled = true;
    /**
     * Set when a power request is sent and cleared by a POWER_ON result, so further power taps
     * send nothing until the service answers.
     */
    private boolean isPowering = false;
    public static final String ACTION_WIDGET_UPDATE = "com.ralsalia.fmradio.FMService.widget.UPDATE";
    public static final String ACTION_WIDGET_NEXTSAVED = "com.ralsalia.fmradio.FMService.widget.NEXTSAVED";
    public static final String ACTION_WIDGET_LASTSAVED = "com.ralsalia.fmradio.FMService.widget.LASTSAVED";
    public static final String ACTION_WIDGET_POWER = "com.ralsalia.fmradio.FMService.widget.POWER";
    public static final String ACTION_WIDGET_FORCE_STOP = "com.ralsalia.fmradio.FMService.widget.FORCE_STOP";
    public static final String ACTION_WIDGET_ADD_FAVORITE =
            "com.ralsalia.fmradio.FMService.widget.ADDFAVORITE";
    public static final String ACTION_WIDGET_DISABLED = "com.ralsalia.fmradio.FMService.widget.DISABLED";

    public static final String AUTO_SEEK = "autoSeekChannel";

    private FMService mService = null;

    /**
     * Only stores references here; the messenger and its thread are not created until onCreate.
     */
    public FMMiniAppProcessor(Context context, IBinder remote) {
        mContext = context;
        mRemote = remote;
        mDbManager = new FMDataOperator(mContext);
        mShareP = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Persists mStatusFrequency as the last frequency; called on every POWER_ON status reply.
     */
    private void saveLastFrequency() {
        FMDataOperator dbManager = new FMDataOperator(mContext);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        dbManager.putLastFreq(sp, mStatusFrequency);
    }

    public static boolean getSearchStatus() {
        return isSearching;
    }

    /**
     * Replaces the saved channel list with the scan result, keeping only frequencies inside the
     * range Utils gives. If no result is in range, or if deleting the old channels returns -1, the
     * old list stays. The array is sorted so equal values sit next to each other, which
     * RmSameItems relies on.
     */
    private void seekAllResultUpdate(int[] frequency) {
        // savaAllChannels
        if (frequency != null) {
            FMDataOperator dbManager = new FMDataOperator(mContext);
            ArrayList<Integer> list = new ArrayList<Integer>();
            for (int temp : frequency) {
                if (temp >= Utils.getMinFrequence(mContext)
                        && temp <= Utils.getMaxFrequence(mContext)) {
                    list.add(temp);
                }
            }
            int[] select = new int[list.size()];
            for (int i = 0; i < list.size(); i++) {
                select[i] = list.get(i);
            }
            if (list.size() > 0 && dbManager.deleteAllChannels() != -1) {
                Arrays.sort(select);
                int[] newSelect = RmSameItems(select);
                dbManager.saveAllChannels(newSelect);
            }
        }
    }

    /**
     * Returns the distinct values of a sorted array and drops a 0 at index 0. A value is kept when
     * it differs from its successor, and the last element is always appended. Example: {0, 875,
     * 875, 901} skips the 0, drops the first 875 because the next value equals it, keeps the
     * second 875 because 901 follows, then appends 901, giving {875, 901}. The array must not be
     * empty, since the last element is read unconditionally; the caller checks list.size() first.
     */
    private int[] RmSameItems(int[] select) {
        Arrays.sort(select);
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < select.length - 1; i++) {
            if (i == 0 && select[i] == 0) {
                i++;// 0 频率 不加入
                // With a two-element array such as {0, 875}, skipping the 0 leaves no pair to
                // compare, so the loop stops and only the final append runs, giving {875}.
                if (i >= select.length - 1)
                    break;
            }
            if (select[i] != select[i + 1]) {
                list.add(select[i]);
            }
        }
        list.add(select[select.length - 1]);// 加入最后一个元素

        int[] temp = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            temp[i] = list.get(i);
        }
        return temp;
    }

    /**
     * Sends the stored audio mode and then, unless a product system property has one specific
     * value, the stored RDS setting. After that it starts either a one-time full scan or a retune
     * to the last frequency.
     */
    private void initOnPowerOn() {
        FMDataOperator dbManager = new FMDataOperator(mContext);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        mMessenger.broadcastAction(FMMessenger.Action.SET_AUDIO_MODE, dbManager.getAudioMode(sp));
        if (!SystemProperties.get("ro.tct.product").equals("ningbo")) {
            mMessenger.broadcastAction(FMMessenger.Action.ENABLE_RDS, dbManager.getrdsEnable(sp));
        }
        // The flag is cleared before SEEK_ALL is sent, so the automatic full scan happens only
        // once. Its result comes back in mOnResultListener as the found frequencies.
        if (dbManager.autoSeekAllChannels(sp)) {
            dbManager.setAutoSeekAllChannels(sp, false);
            mMessenger.broadcastAction(FMMessenger.Action.SEEK_ALL, null);
        } else {
            mMessenger.broadcastAction(FMMessenger.Action.SET_FREQUENCY, dbManager.getLastFreq(sp));
        }
    }

    /**
     * Enabled only when every condition holds. Headset, power and mute come from the service, and
     * airplane mode and call state come from the cached status replies. With no FMService set,
     * isMuted returns true, so the widget is disabled.
     */
    private void updateWidgetEnabledState() {
        mWidgetEnabled = isHeadsetPlugged() && !mStatusAirplaneMode && !mStatusHasCall
                && !isMuted() && isFMPowerOn();

        LogUtils.i(TAG, "updateWidgetEnabledState.mWidgetEnabled : %b", mWidgetEnabled);
    }

    /**
     * Asks for the current headset, airplane, call, power, frequency and search status. Replies
     * arrive in mOnStatusListner, which handles all of them except SEARCH_STATUS.
     */
    @SuppressWarnings("unchecked")
    private void getStatus() {
        ArrayList<Integer> list = new ArrayList<Integer>();

        list.add(FMMessenger.Status.HEADSET_PLUGGED);
        list.add(FMMessenger.Status.AIRPLANEMODE_ON);
        list.add(FMMessenger.Status.TELEPHONE_CALL);
        list.add(FMMessenger.Status.POWER_ON);
        list.add(FMMessenger.Status.FREQUENCY);
        list.add(FMMessenger.Status.SEARCH_STATUS);
        mMessenger.broadcastAction(FMMessenger.Action.GET_STATUS, list);
    }

    /**
     * A positive direct moves to the next saved channel and a negative one to the previous.
     * Otherwise SEEK is sent instead, with false for forward and true for backward. A direct
     * of zero with no saved neighbour sends nothing.
     */
    private void tuneNextSaveChannel(int direct) {
        FMDataOperator dbManager = new FMDataOperator(mContext);
        int frequency = Utils.getDefaultFreq(mContext);
        // getRoundPosition finds the saved neighbour of the current frequency in the given
        // direction, and -1 means there is none. In that case the default frequency set above is
        // never sent.
        int idkey = dbManager.getRoundPosition(mStatusFrequency, direct);
        if (idkey != -1) {
            frequency = dbManager.getFrequency(idkey);
            mMessenger.broadcastAction(FMMessenger.Action.SET_FREQUENCY, frequency);
        } else {
            if (direct > 0) {
                mMessenger.broadcastAction(FMMessenger.Action.SEEK, false);
            } else if (direct < 0) {
                mMessenger.broadcastAction(FMMessenger.Action.SEEK, true);
            }
        }
    }

    /**
     * Dispatches one widget or system broadcast by its action string; any other action is ignored.
     */
    public void onWidgetIntent(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_WIDGET_NEXTSAVED.equals(action)) {
            if (isFMPowerOn()) {
                // The button is disabled and redrawn before tuning, and a runnable re-enables it
                // 200 ms later. Nothing happens while the radio is off.
                mNextSavedEnabled = false;
                updateWidget();
                tuneNextSaveChannel(1);
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mNextSavedEnabled = true;
                        updateWidget();
                    }
                }, 200);
            }
        } else if (ACTION_WIDGET_LASTSAVED.equals(action)) {
            if (isFMPowerOn()) {
                mLastSavedEnabled = false;
                updateWidget();
                tuneNextSaveChannel(-1);
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mLastSavedEnabled = true;
                        updateWidget();
                    }
                }, 200);
            }
        } else if (ACTION_WIDGET_POWER.equals(action)) {
            // FMMiniAppProvider.isPowerSetOver is a shared flag. A tap while it is false is
            // dropped, and it is set to false here before the request is handled.
            if (!FMMiniAppProvider.isPowerSetOver) {
                LogUtils.d(TAG, "already is setting power status");
                return;
            }
            FMMiniAppProvider.isPowerSetOver = false;
            boolean isCalling = false;
            // A ringing or off-hook call blocks the power change. If the telephony service is
            // unavailable, the tap is treated as having no call.
            TelephonyManager tm = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                int callState = tm.getCallState();
                if ((callState == TelephonyManager.CALL_STATE_RINGING)
                        || (callState == TelephonyManager.CALL_STATE_OFFHOOK)) {
                    isCalling = true;
                } else {
                    isCalling = false;
                }
            }

            if (isCalling) {
                LogUtils.i(TAG, "isCalling");
            } else {
                // When the radio is on but muted, a press sends MUTE instead of powering off.
                if (isFMPowerOn() && isMuted()) {
                    mMessenger.broadcastAction(FMMessenger.Action.MUTE, false);
                } else if (!isPowering) {
                    isPowering = true;
                    if (isFMPowerOn()) {
                        mStatusPowerOn = true;
                        mMessenger.broadcastAction(FMMessenger.Action.POWER_ON, false);
                    } else {
                        // Powering on is followed by unmute and then by the stored audio, RDS and
                        // frequency or scan settings, in that order.
                        mMessenger.broadcastAction(FMMessenger.Action.POWER_ON, true);
                        mMessenger.broadcastAction(FMMessenger.Action.MUTE, false);
                        initOnPowerOn();
                    }
                }

            }
        } else if (ACTION_WIDGET_UPDATE.equals(action)) {
            updateWidget();
        } else if (ACTION_WIDGET_FORCE_STOP.equals(action)) {
            updateWidgetbyForceStop();
        } else if (ACTION_WIDGET_ADD_FAVORITE.equals(action)) {
            // The extra value lasts only until the posted redraw, which recomputes mIsMarked from
            // the database.
            if (intent.hasExtra("isMarked")) {
                mIsMarked = intent.getBooleanExtra("isMarked", false);
            }
            updateWidget();
        } else if ((Intent.ACTION_PACKAGE_DATA_CLEARED.equals(action)
                || "com.mediatek.intent.action.SETTINGS_PACKAGE_DATA_CLEARED".equals(action))) {
            String pkgName = intent.getStringExtra("packageName");
            if (pkgName != null && "com.ralsalia.fmradio".equals(pkgName)) {
                updateWidgetbyForceStop();
            }
        }
    }

    /**
     * The thread is started before its looper is handed to FMMessenger. The status listener is
     * registered before connect, and getStatus runs last so its replies find both listeners set.
     */
    public void onCreate() {
        mThread = new HandlerThread("FMService");
        mThread.start();
        mMessenger = new FMMessenger(mThread.getLooper());
        mMessenger.setOnStatusListener(mOnStatusListner);
        mMessenger.connect(mRemote);
        FMDataOperator dbManager = new FMDataOperator(mContext);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Seeds the cached frequency from storage so a redraw that runs before the first FREQUENCY
        // reply shows the last station.
        mStatusFrequency = dbManager.getLastFreq(sharedPrefs);

        mMessenger.setOnResultListener(mOnResultListener);
        getStatus();
    }

    /**
     * Tears down in reverse order of onCreate: disconnect the messenger, stop its thread, then
     * release the context.
     */
    public void onDestroy() {
        if (mMessenger != null) {
            mMessenger.disconnectAll();
            mMessenger = null;
        }

        if (mThread != null) {
            mThread.quit();
            mThread = null;
        }
        // Redraws still posted would run with no context.
        mHandler.removeCallbacksAndMessages(null);
        mContext = null;
    }

    /**
     * Handles replies to actions this object sent; only POWER_ON and SEEK_ALL are acted on.
     */
    private FMMessenger.OnResultListener mOnResultListener = new FMMessenger.OnResultListener() {

        @Override
        public void onResult(IBinder remote, int action, int result, Object parameter) {
            LogUtils.i(TAG, "mOnResultListener action=" + action + ", result=" + result
                    + ", parameter=" + parameter);
            switch (action) {
                case FMMessenger.Action.POWER_ON:
                    // Any result but LAUNCHED ends the pending power request and re-enables the
                    // power button.
                    if (result != FMMessenger.Result.LAUNCHED) {
                        LogUtils.d(TAG, "OnResultListener received a result.mResult:%b", isPowering);
                        isPowering = false;
                    }
                    break;
                case FMMessenger.Action.SEEK_ALL:
                    // SUCCESS means the scan finished and parameter carries an int[] of
                    // frequencies. LAUNCHED means it is still running.
                    if (result == FMMessenger.Result.SUCCESS) {
                        isSearching = false;
                        // A null array leaves the saved channels unchanged, because
                        // seekAllResultUpdate checks for null.
                        seekAllResultUpdate((int[]) parameter);
                    } else if (result == FMMessenger.Result.LAUNCHED) {
                        isSearching = true;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Every status reply, of any type, ends by recomputing the favourite mark for mStatusFrequency
     * and posting a redraw.
     */
    private FMMessenger.OnStatusListener mOnStatusListner = new FMMessenger.OnStatusListener() {

        @Override
        public void onStatus(IBinder remote, int status, Object value) {
            LogUtils.i(TAG, "OnStatusListener status=" + status + ", value=" + value);
            switch (status) {
                case FMMessenger.Status.HEADSET_PLUGGED:
                    // value is cast to Boolean for these types and to Integer for FREQUENCY, so a
                    // reply of another type throws ClassCastException and a null Boolean throws on
                    // unboxing.
                    mStatusHeadset = (Boolean) value;
                    updateWidgetEnabledState();
                    break;
                case FMMessenger.Status.AIRPLANEMODE_ON:
                    mStatusAirplaneMode = (Boolean) value;
                    updateWidgetEnabledState();
                    break;
                case FMMessenger.Status.TELEPHONE_CALL:
                    mStatusHasCall = (Boolean) value;
                    updateWidgetEnabledState();
                    break;
                case FMMessenger.Status.POWER_ON:
                    mStatusPowerOn = (Boolean) value;
                    saveLastFrequency();
                    updateWidgetEnabledState();
                    break;
                case FMMessenger.Status.FREQUENCY:
                    // -1 means no valid frequency, and the previous one is kept.
                    if (((Integer) value).intValue() != -1) {
                        mStatusFrequency = (Integer) value;
                    }
                    break;
                case FMMessenger.Status.SEARCH_ALL: {
                    isSearching = (Boolean) value;
                }
                    break;
                case FMMessenger.Status.MUTE:
                    updateWidgetEnabledState();
                    break;
                default:
                    break;
            }
            // A non-zero star image id means the frequency is marked. The posted redraw computes
            // this again.
            mIsMarked = (new FMDataOperator(mContext).getStarImageId(mContext, mStatusFrequency) != 0);
            updateWidget();
        }

    };

    /**
     * Posts the redraw, so each call queues its own runnable, and that runnable reads the fields
     * when it runs, not when it is posted. A failing provider update is only printed, and the
     * station broadcast is still sent.
     */
    private void updateWidget() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mIsMarked = (new FMDataOperator(mContext).getStarImageId(mContext, mStatusFrequency) != 0);
                try {
                    FMMiniAppProvider.updateWidget(mContext, mStatusFrequency, mIsMarked,
                            mWidgetEnabled, isFMPowerOn(), isMuted(), mLastSavedEnabled,
                            mNextSavedEnabled);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mContext.sendBroadcast(new Intent("com.ralsalia.fmradio.service.widgetUpdateStation"));
            }
        });
    }

    // force stop must update icon and status
    private void updateWidgetbyForceStop() {
        // Same redraw as updateWidget, but it always passes false for power.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mIsMarked = (new FMDataOperator(mContext).getStarImageId(mContext, mStatusFrequency) != 0);
                FMMiniAppProvider.updateWidget(mContext, mStatusFrequency, mIsMarked,
                        mWidgetEnabled, false, isMuted(), mLastSavedEnabled, mNextSavedEnabled);
                mContext.sendBroadcast(new Intent("com.ralsalia.fmradio.service.widgetUpdateStation"));
            }
        });
    }

    public void setFMService(FMService service) {
        mService = service;
    }

    /**
     * Without a service, the radio counts as off, muted and with no headset, which keeps the
     * widget disabled.
     */
    private boolean isFMPowerOn() {
        return (mService != null) ? mService.isFMPowerOn() : false;
    }

    private boolean isMuted() {
        return (mService != null) ? mService.isMuted() : true;
    }

    private boolean isHeadsetPlugged() {
        return (mService != null) ? mService.isHeadsetPlugged() : false;
    }

}
