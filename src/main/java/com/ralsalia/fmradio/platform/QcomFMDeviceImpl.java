/*
 * Drives a Qualcomm FM receiver behind the FMDevice interface. powerOn builds an FmConfig for the
 * band and limits, enables an FmReceiver that was given mFmAdapter as its event callback, routes
 * audio to the FM output device through a reflective AudioSystem call, and saves power, mute, RDS
 * and frequency state through FMDataOperator. The receiver reports tune, seek and RDS events to
 * mFmAdapter, which caches PS, RT and AF and forwards results to the FMDeviceListener. When an
 * A2DP sink is connected and the audio HAL does not handle A2DP, RecordSinkThread copies PCM from
 * a radio-tuner AudioRecord to a music AudioTrack instead. The sink is toggled through
 * mIsRecordSink and mRecordSinkLock, and the device's own monitor guards the audio objects. A
 * partial wake lock is taken on power on and on every seek, and released in powerOff.
 */
package com.ralsalia.fmradio.platform;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioSystem;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.preference.PreferenceManager;

import com.ralsalia.fmradio.device.FMDevice;
import com.ralsalia.fmradio.device.FMDeviceListener;
import com.ralsalia.fmradio.provider.FMDataOperator;
import com.ralsalia.fmradio.service.Utils;
import com.ralsalia.fmradio.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import qcom.fmradio.FmConfig;
import qcom.fmradio.FmReceiver;
import qcom.fmradio.FmRxEvCallbacksAdaptor;
import qcom.fmradio.FmRxRdsData;

public class QcomFMDeviceImpl implements FMDevice {

    private static final String TAG = "FMRadio[QCOM]" + "FMDevice";
    /**
     * Device node handed to the FmReceiver constructor on the first powerOn.
     */
    private static final String RADIO_DEVICE = "/dev/radio0";
    private static int KK_DEVICE_OUT_FM = 0x80000;

    /**
     * Set only by a successful setAudioPath and cleared by powerOff; while true, startA2dp refuses
     * and handleA2dpConnection does nothing.
     */
    private boolean mIsAnalogPathEnabled = false;
    /**
     * Read once in the constructor from a system property, false when the property is absent.
     */
    private boolean mIsAnalogModeSupported = false;
    private boolean mIsMuted = false;
    private boolean mIsRdsEnabled = false;
    private boolean mIsSpeakerEnabled = false;
    /**
     * The three RDS caches are cleared by initRdsInfo on enable, reset, tuning and single-seek
     * completion, and refilled by the RDS callbacks.
     */
    private String mRdsPs = null;
    private String mRdsRt = null;
    private int[] mRdsAf = null;
    private Context mContext = null;
    private FMDeviceListener mListener = null;
    private FmReceiver mReceiver = null;
    /**
     * Seek-all state: seekAll sets progress, zeroes nCount and allocates 100 slots; tune events
     * append at nCount, and search complete or cancel hands the array over or drops it, then
     * resets all three.
     */
    private boolean progress = false;
    private int nCount = 0;
    private int[] channels = null;
    /**
     * Partial wake lock created in the constructor; powerOn and each seek acquire it when not
     * held, and only powerOff releases it.
     */
    private PowerManager.WakeLock wl;
    /**
     * True while FM audio travels through the record sink; set by startA2dp and cleared by
     * stopA2dp.
     */
    private boolean mOverA2DP = false;
    /**
     * Taken from the audio HAL parameter in the constructor; when true, startA2dp never starts the
     * record sink.
     */
    private boolean mA2dpDeviceSupportInHal = false;
    private BluetoothA2dp mA2dp = null;
    private BluetoothAdapter mA2dpAdapter = null;
    private MediaRecorder mA2dpRecorder = null;
    private File mA2DPSampleFile = null;
    /**
     * Set by powerOff just before disableRDS, so the saved RDS preference keeps its enabled value;
     * disableRDS clears it on success.
     */
    private boolean mIsRDSdisableByPoweroff = false;
    private Thread mRecordSinkThread = null;
    private AudioRecord mAudioRecord = null;
    private AudioTrack mAudioTrack = null;
    /**
     * Written under the device lock but read by the sink thread without it, so the thread sees a
     * change on its next loop pass.
     */
    private boolean mIsRecordSink = false;
    private static final int AUDIO_SAMPLE_RATE = 44100;
    private static final int AUDIO_CHANNEL_CONFIG = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
    private static final int AUDIO_ENCODING_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Minimum buffer size for 44100 Hz stereo 16-bit PCM, shared by AudioRecord, AudioTrack and
     * the thread's read chunk.
     */
    private static final int FM_RECORD_BUF_SIZE = AudioRecord.getMinBufferSize(
            AUDIO_SAMPLE_RATE, AUDIO_CHANNEL_CONFIG, AUDIO_ENCODING_FORMAT);
    /**
     * Monitor the idle sink thread waits on; startRecordSink and stopRecordSink notify it.
     */
    private Object mRecordSinkLock = new Object();

    /**
     * Number of frames at the start of a recording that get discarded
     */
    private static final int AUDIO_FRAMES_COUNT_TO_IGNORE = 3;

    static {
        // Runs once when the class is first initialized, so the native library is loaded before
        // any FmReceiver is built; a missing library fails class initialization.
        LogUtils.i(TAG, "Loading FM-JNI Library");
        System.loadLibrary("qcomfm_jni");
    }

    /**
     * Create FM device
     * @param context
     * @param listener
     */
    public QcomFMDeviceImpl(Context context, FMDeviceListener listener) {
        mListener = listener;
        mContext = context;

        // Speaker state is seeded from the current forced media route, so enableSpeaker and
        // disableSpeaker compare against the routing that is really in effect.
        mIsAnalogModeSupported = SystemProperties.getBoolean("ro.fm.analogpath.supported", false);
        if(AudioSystem.getForceUse(AudioSystem.FOR_MEDIA) == AudioSystem.FORCE_SPEAKER) {
            mIsSpeakerEnabled = true;
        } else {
            mIsSpeakerEnabled = false;
        }
        PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        // The wake lock is only created here; powerOn and the seek methods acquire it.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FM Search");
        AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        // getParameters answers as key=value text, so a reply such as "isA2dpDeviceSupported=true"
        // sets the flag and any other reply leaves it false.
        String isA2DPAvailable = am.getParameters("isA2dpDeviceSupported");
        mA2dpDeviceSupportInHal = isA2DPAvailable.contains("=true");
        // A null adapter, as on a device without Bluetooth, makes isA2dpAvailable and
        // isBluetoothHeadsetInUse return false.
        mA2dpAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mA2dpAdapter == null) {
            LogUtils.e(TAG, "get default adapter failed");
        }
        // The new thread finds mIsRecordSink false, releases nothing and parks on mRecordSinkLock
        // until a start notifies it.
        createRecordSinkThread();
    }

    /**
     * Enable FM power and related resources. Open FM Radio Device, enable audio
     * pass through, enter FM mode, etc.
     */
    public boolean powerOn() {
        LogUtils.i(TAG, "powerOn isSpeaker=" + mIsSpeakerEnabled);
        boolean result = false;

        // The receiver is built once and reused across power cycles; if construction throws,
        // mReceiver stays null and result stays false, yet audio routing and the wake lock below
        // still run.
        if (mReceiver == null) {
            try {
                LogUtils.i(TAG, "Qcom device turn on fm and create FmReceiver instance");
                mReceiver = new FmReceiver(RADIO_DEVICE, mFmAdapter);
            } catch (InstantiationException e) {
                LogUtils.e(TAG, e, "Qcom device have an InstantiationException when creating FmReceiver instance");
                e.printStackTrace();
            }
        }
        if (mReceiver != null) {
            FmConfig fmConfig = new FmConfig();
            // The Japan feature flag selects band 3 with emphasis 0; otherwise band 4 with
            // emphasis 1 is used, with spacing 1 in both cases.
            if (Utils.getBoolean(mContext, "def_feature_fmradio_japan_on")) {
                fmConfig.setRadioBand(3);
                fmConfig.setChSpacing(1);
                fmConfig.setEmphasis(0);
            } else {
                fmConfig.setRadioBand(4);
                fmConfig.setEmphasis(1);
                fmConfig.setChSpacing(1);
            }
            fmConfig.setRdsStd(2);
            // The same Utils limits are used by setFrequency's range check.
            fmConfig.setLowerLimit(Utils.getMinFrequence(mContext));
            fmConfig.setUpperLimit(Utils.getMaxFrequence(mContext));
            // Above SDK 23 the enable overload that takes a Context is used.
            if(Build.VERSION.SDK_INT > 23){
                result = mReceiver.enable(fmConfig, mContext);
            }else{
                result = mReceiver.enable(fmConfig);
            }
            LogUtils.i(TAG, "Qcom device turn on radio :%b", result);
            // The search algorithm type is set even when enable returned false.
            mReceiver.setSearchAlgoType(1);
        }
        // The FM output is connected first; if the A2DP profile is connected,
        // handleA2dpConnection(true) then disconnects it again and tries the record sink.
        openFmAudio();
        if (isA2dpAvailable()) {
            handleA2dpConnection(true);
        }
        // Power status is saved as on only when enable succeeded.
        if (result) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            FMDataOperator dbManager = new FMDataOperator(mContext);
            dbManager.putPowerStatus(sharedPrefs, true);
        }
        if (wl != null && !wl.isHeld()) {
            wl.acquire();
        }
        return result;
    }

    /**
     * Builds a fresh recorder on the radio tuner source and a streaming music track in the same
     * format; neither is started here, because the sink thread starts them when it finds them
     * stopped.
     */
    private synchronized void initAudioRecordSink() {
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.RADIO_TUNER, AUDIO_SAMPLE_RATE, AUDIO_CHANNEL_CONFIG,
                AUDIO_ENCODING_FORMAT, FM_RECORD_BUF_SIZE);
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AUDIO_SAMPLE_RATE,
                AUDIO_CHANNEL_CONFIG, AUDIO_ENCODING_FORMAT, FM_RECORD_BUF_SIZE,
                AudioTrack.MODE_STREAM);
    }

    /**
     * start fm record sink
     */
    private synchronized void startRecordSink() {
        // Does nothing while the sink already runs, so repeated starts keep the current objects.
        if (!mIsRecordSink) {
            // Old objects are released before new ones are built, so two recorders on the tuner
            // never exist at once.
            releaseAudioTrackSink();
            initAudioRecordSink();

            // The flag is set before notify, so the woken thread sees true on its next check.
            mIsRecordSink = true;
            //wake up mRecordSinkThread to begin to record FM and play FM audio
            synchronized (mRecordSinkLock) {
                mRecordSinkLock.notify();
            }
            // Starts a new thread if the last one has ended.
            createRecordSinkThread();
        }
    }

    /**
     * stop fm record sink
     */
    private synchronized void stopRecordSink() {
        // The thread notices the cleared flag on its next pass, releases the audio objects and
        // waits again; the notify only matters if it is already waiting.
        mIsRecordSink = false;
        synchronized (mRecordSinkLock) {
            //wake up mRecordSinkThread to stop to record FM and play FM audio
            mRecordSinkLock.notify();
        }
    }

    private synchronized void createRecordSinkThread() {
        // Keeps a single sink thread; the field is cleared by exitRecordSinkThread or by the
        // thread's own finally block.
        if (mRecordSinkThread == null) {
            mRecordSinkThread = new RecordSinkThread();
            mRecordSinkThread.start();
        }
    }

    /**
     * Pumps PCM from mAudioRecord to mAudioTrack while mIsRecordSink is true. When idle it
     * releases both and waits on mRecordSinkLock until a notify arrives. It exits on interrupt,
     * and the finally block releases the audio objects and clears mRecordSinkThread on any exit.
     */
    class RecordSinkThread extends Thread {
        /**
         * Counts reads since the sink last became active and is reset to 0 in the idle branch.
         */
        private int mCurrentFrame = 0;

        private boolean isAudioFrameNeedIgnore() {
            return mCurrentFrame < AUDIO_FRAMES_COUNT_TO_IGNORE;
        }

        @Override
        public void run() {
            try {
                // One buffer of FM_RECORD_BUF_SIZE bytes is reused for every read and write.
                byte[] temp = new byte[FM_RECORD_BUF_SIZE];
                while (true) {
                    //check whether this thread should be interrupted
                    if (interrupted()) {
                        break;
                    }
                    //AudioRecord and AudioTrack stay NULL until the record sink is started
                    if (isRecordSinking()) {
                        // The objects are used under the device's lock, so startRecordSink cannot
                        // release them while a read or write is running.
                        synchronized (QcomFMDeviceImpl.this) {
                            // Objects built by initAudioRecordSink start out stopped, so the first
                            // pass after a start begins recording and playback.
                            if (mAudioRecord.getRecordingState() ==
                                AudioRecord.RECORDSTATE_STOPPED) {
                                mAudioRecord.startRecording();
                            }
                            if (mAudioTrack.getPlayState() ==
                                AudioTrack.PLAYSTATE_STOPPED) {
                                mAudioTrack.play();
                            }
                            // Blocks until up to one buffer is read; the result is a byte count,
                            // or a negative error code.
                            int size = mAudioRecord.read(temp, 0, FM_RECORD_BUF_SIZE);
                            // Every read counts toward the skip, failed ones too: reads 0, 1 and 2
                            // are dropped and writing begins with the fourth read.
                            if (isAudioFrameNeedIgnore()) {
                                mCurrentFrame++;
                                // continue leaves the synchronized block, so the device lock is
                                // released between reads.
                                continue;
                            }

                            if (size > 0) {
                                //only play the data while the sink is still running
                                if (isRecordSinking()) {
                                    mAudioTrack.write(temp, 0, size);
                                }
                            } else {
                                LogUtils.i(TAG, "RecordSinkThread read data from AudioRecord error size: %d",
                                        size);
                            }
                        }
                    } else {
                        // reset mCurrentFrame, need ignore a few frames when the sink starts again
                        mCurrentFrame = 0;
                        // Releasing when idle frees the recorder and track; this takes the device
                        // lock, since releaseAudioTrackSink is synchronized.
                        releaseAudioTrackSink();

                        // The wait has no timeout; an interrupt while waiting throws
                        // InterruptedException, which ends the loop through the catch below.
                        synchronized (mRecordSinkLock) {
                            //wait and then start to record FM and play FM audio
                            mRecordSinkLock.wait();
                        }
                    }
                }
            } catch (InterruptedException e) {
                LogUtils.e(TAG, e, "RecordSinkThread.run, thread is interrupted, need exit thread");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Audio objects are released on every exit path, interrupt and error alike.
                releaseAudioTrackSink();
                // A thread that ended on an error is cleared, so the next start creates a new one.
                synchronized (QcomFMDeviceImpl.this) {
                    // Identity check, so an old thread that exits late cannot clear the reference
                    // to a newer thread.
                    if (mRecordSinkThread == this) {
                        mRecordSinkThread = null;
                    }
                }
            }
        }
    }

    private boolean isRecordSinking() {
        return mIsRecordSink;
    }

    /**
     * Objects that are recording or playing are stopped first. Every object is then released and
     * set to null.
     */
    private synchronized void releaseAudioTrackSink() {
        // Each object is stopped only if active, then released and nulled, so a call with both
        // fields null does nothing.
        if (mAudioRecord != null) {
            if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                mAudioRecord.stop();
            }
            mAudioRecord.release();
            mAudioRecord = null;
        }
        if (mAudioTrack != null) {
            if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                mAudioTrack.stop();
            }
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    /**
     * The field is nulled at once, so a later createRecordSinkThread starts a new thread even
     * while the old one is still exiting on its interrupt.
     */
    private synchronized void exitRecordSinkThread() {
        stopRecordSink();
        if (mRecordSinkThread != null) {
            //Note that this does nothing but set the interrupt flag of this thread
            mRecordSinkThread.interrupt();
        }
        mRecordSinkThread = null;
    }

    private void stopFM() {
        // Stops the sink, then ends its thread.
        stopRecordSink();
        exitRecordSinkThread();
    }

    public boolean powerOff() {
        boolean result = false;

        // stopA2dp returns true only when the sink was active; otherwise the FM output device is
        // disconnected instead.
        if (!stopA2dp()) {
            closeFmAudio();
        }

        // Marks the disable as coming from power off, so the stored RDS preference is left
        // unchanged.
        if (mIsRdsEnabled) {
            mIsRDSdisableByPoweroff = true;
            disableRDS();
        }

        if (mReceiver != null) {
            // The overload is picked by the same SDK split as enable in powerOn.
            if(Build.VERSION.SDK_INT > 23){
                result = mReceiver.disable(mContext);
            }else{
                result = mReceiver.disable();
            }
            LogUtils.i(TAG, "Qcom device turn off radio %b", result);
        }
        // The analog flag and its system property are reset only when the analog path was on.
        if (isAnalogModeEnabled()) {
            SystemProperties.set("hw.fm.isAnalog", "false");
            mIsAnalogPathEnabled = false;
        }
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
        // Power status is saved as off only when disable succeeded.
        if (result) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            FMDataOperator dbManager = new FMDataOperator(mContext);
            dbManager.putPowerStatus(sharedPrefs, false);
        }
        return result;
    }

    public boolean isPowerOn() {
        // Off when no receiver exists or getFMState reports 0.
        return (mReceiver != null && mReceiver.getFMState() != 0);
    }

    public boolean setFrequency(int frequencyKHz) {
        boolean result = false;
        // The range check is inclusive: a value equal to the maximum is tuned, one above it
        // returns false without touching the receiver.
        if (mReceiver != null && frequencyKHz >= Utils.getMinFrequence(mContext)
                && frequencyKHz <= Utils.getMaxFrequence(mContext)) {
            result = mReceiver.setStation(frequencyKHz);
            // RDS caches are cleared whenever RDS is on, even if setStation failed, so stale PS
            // and RT text is not kept.
            if (isRDSEnabled()) {
                initRdsInfo();
            }
            // The last frequency is saved only when the station was set.
            if (result == true) {
                FMDataOperator dbManager = new FMDataOperator(mContext);
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
                dbManager.putLastFreq(pref, frequencyKHz);
            }
        }
        return result;
    }

    public int getFrequency() {
        // Returns -1 while no receiver exists.
        int freq = -1;
        if (mReceiver != null) {
            freq = mReceiver.getTunedFrequency();
        }
        return freq;
    }

    public boolean enableSpeaker() {
        LogUtils.i(TAG, "AR-DBG: enableSpeaker prev status " + mIsSpeakerEnabled);
        // Acts only on a state change; when analog is supported it turns the analog path off
        // before forcing the speaker. Always returns true.
        if (!isSpeakerEnabled()) {
            mIsSpeakerEnabled = true;
            if (isAnalogModeSupported()) {
                setAudioPath(false);
            }
            AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_SPEAKER);
        }
        return true;
    }

    public boolean disableSpeaker() {
        LogUtils.i(TAG, "AR-DBG: disableSpeaker prev status " + mIsSpeakerEnabled);
        // Mirror of enableSpeaker: the analog path is turned back on where supported, the force is
        // cleared, and the flag is dropped last.
        if (isSpeakerEnabled()) {
            if (isAnalogModeSupported()) {
                setAudioPath(true);
            }
            AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_NONE);
            mIsSpeakerEnabled = false;
        }
        return true;
    }

    public boolean isSpeakerEnabled() {
        return mIsSpeakerEnabled;
    }

    public boolean seekUp() {
        boolean result = false;
        // The search result arrives later through FmRxEvSearchComplete, which reports
        // onSeekComplete because progress is false.
        if ((wl != null) && (!wl.isHeld())) {
            wl.acquire();
        }
        if (mReceiver != null) {
            result = mReceiver.searchStations(0, 1, 1);
            LogUtils.d(TAG, "Qcom device Seek up result is: %b", result);
        }
        return result;
    }

    public boolean seekDown() {
        boolean result = false;
        if ((wl != null) && (!wl.isHeld())) {
            wl.acquire();
        }
        if (mReceiver != null) {
            // Same search call as seekUp except for the last argument.
            result = mReceiver.searchStations(0, 1, 0);
            LogUtils.d(TAG, "Qcom device Seek down result is: %b", result);
        }
        return result;
    }

    public boolean seekAll() {
        boolean result = false;
        if ((wl != null) && (!wl.isHeld())) {
            wl.acquire();
        }
        // Scan state is prepared before the search starts so that early tune events are recorded;
        // this also happens when no receiver exists.
        progress = true;
        nCount = 0;
        channels = new int[100];
        if (mReceiver != null) {
            // Found stations come back through FmRxEvRadioTuneStatus and FmRxEvSearchComplete.
            result = mReceiver.searchStations(1, 0, 1);
            LogUtils.d(TAG, "Qcom device Seek All channel result: %b", result);
        }
        return result;
    }

    public boolean abortSeek() {
        boolean result = false;
        if (mReceiver != null) {
            // A successful cancel is reported through FmRxEvSearchCancelled, which resets the scan
            // state.
            result = mReceiver.cancelSearch();
        }
        return result;
    }

    public boolean mute() {
        LogUtils.i(TAG, "mute");
        boolean result = false;
        if (mReceiver != null) {
            // The audio route is torn down even if setMuteMode fails: the sink stops if audio was
            // over A2DP, otherwise the FM output is disconnected. The flag and preference change
            // only on success.
            result = mReceiver.setMuteMode(1);
            if (!stopA2dp()) {
                closeFmAudio();
            }
            if (result) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                FMDataOperator dbManager = new FMDataOperator(mContext);
                dbManager.putMuteStatus(sharedPrefs, true);
                mIsMuted = true;
            }
        }
        return result;
    }

    public boolean unmute() {
        LogUtils.i(TAG, "unmute");
        boolean result = false;
        if (mReceiver != null) {
            result = mReceiver.setMuteMode(0);
            // The record sink is tried first; if startA2dp refuses, the FM output device is
            // reconnected.
            if (!startA2dp()) {
                openFmAudio();
            }
            if (result) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                FMDataOperator dbManager = new FMDataOperator(mContext);
                dbManager.putMuteStatus(sharedPrefs, false);
                mIsMuted = false;
            }
        }
        return result;
    }

    public boolean isMuted() {
        return mIsMuted;
    }

    /*do not to support this function now
     *
     */
    public boolean setNFL(int NFL) {
        return true;
    }

    /*do not to suport this now
     *
     */
    public int getNFL() {
        return 1;
    }

    public boolean enableRDS() {
        boolean result = false;
        if (mReceiver != null) {
            // Group processing is registered with value 15, and automatic AF is turned on
            // alongside; AF's result is only logged and does not affect the return value.
            result = mReceiver.registerRdsGroupProcessing(15);
            boolean bStatus = enableAutoAF(true);
            LogUtils.d(TAG, "enableAutoAF done, bStatus now is : %b and the result is : %b", bStatus, result);
            if (result) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                FMDataOperator dbManager = new FMDataOperator(mContext);
                dbManager.putrdsEnable(sharedPrefs, true);
                mIsRdsEnabled = true;
            }
        }
        LogUtils.w(TAG, "RegisterRdsGroupProcessing in Qcom, and result: %b", result);
        // Caches are cleared whatever the outcome, so the getters return empty values until new
        // RDS data arrives.
        initRdsInfo();
        return result;
    }

    public boolean disableRDS() {
        boolean result = false;
        if (mReceiver != null) {
            // Registering with 0 stops RDS group processing, and automatic AF is turned off with
            // it.
            result = mReceiver.registerRdsGroupProcessing(0);
            //need to disable af as well.
            boolean bStatus = enableAutoAF(false);
            LogUtils.d(TAG, "enableAutoAF(false) done, bStatus now is : %b and result is : %b", bStatus, result);
            if (result) {
                // The preference is written only for a user disable; a disable coming from
                // powerOff keeps it enabled.
                if (!mIsRDSdisableByPoweroff) {
                    SharedPreferences sharedPrefs = PreferenceManager
                            .getDefaultSharedPreferences(mContext);
                    FMDataOperator dbManager = new FMDataOperator(mContext);
                    dbManager.putrdsEnable(sharedPrefs, false);
                }
                mIsRDSdisableByPoweroff = false;
                mIsRdsEnabled = false;
            }
        }
        return result;
    }

    public boolean isRDSEnabled() {
        return mIsRdsEnabled;
    }

    public String getRdsPS() {
        // A missing PS is returned as an empty string rather than null; getRdsRT does the same.
        return mRdsPs == null ? "" : mRdsPs;
    }

    public int[] getRdsAF() {
        // Unlike PS and RT, this returns null when no AF list has arrived yet.
        return mRdsAf;
    }

    public String getRdsRT() {
        return mRdsRt == null ? "" : mRdsRt;
    }

    /**
     * Callback between Service layer and jni layer, deliver the search
     * result and interrupt event.
     */
    FmRxEvCallbacksAdaptor mFmAdapter = new FmRxEvCallbacksAdaptor() {

        @Override
        public void FmRxEvEnableReceiver() {
            // Enable and radio reset both drop cached RDS data.
            initRdsInfo();
        }

        public void FmRxEvDisableReceiver() {
        }

        public void FmRxEvRadioReset() {
            initRdsInfo();
        }

        // Each tune event is forwarded to the listener; during a seek-all it is also appended to
        // channels.
        public void FmRxEvRadioTuneStatus(int freq) {
            LogUtils.d(TAG, "Qcom device FmRxEvRadioTuneStatus,progress : %b", progress);
            if (mListener != null) {
                LogUtils.d(TAG, "Qcom device onTuneStatusChanged and the frequency : %d", freq);
                mListener.onTuneStatusChanged(freq);
            }
            if(progress&&channels!=null){
                channels[nCount] = freq;
                nCount++;
            }
        }

        public void FmRxEvStereoStatus(boolean stereo) {
        }

        public void FmRxEvRdsLockStatus(boolean bRDSAvail) {
        }

        public void FmRxEvServiceAvailable(boolean bAvailable) {
        }

        public void FmRxEvSearchInProgress() {
            LogUtils.d(TAG, "Qcom device FmRxEvSearchInProgress and the progress : %b", progress);
        }

        // Cancel drops the scan buffer and always reports onSeekAbort.
        public void FmRxEvSearchCancelled() {
            LogUtils.d(TAG, "Qcom device FmRxEvSearchCancelled and the progress : %b", progress);
            progress = false;
            nCount = 0;
            channels = null;
            mListener.onSeekAbort();
        }

        // During a scan the final frequency is appended and the whole 100-slot array is passed on.
        // For example, tune events 87500 and 90100 followed by completion at 98000 give {87500,
        // 90100, 98000, 0, ...}; after that the state is reset.
        public void FmRxEvSearchComplete(int freq) {
            LogUtils.d(TAG, "Qcom device FmRxEvSearchComplete and the progress : %b", progress);
            if(progress){
                channels[nCount] = freq;
                nCount++;
                if(mListener != null){
                    mListener.onSeekAllComplete(channels);
                }
                progress = false;
                nCount = 0;
                channels = null;
            }else if (mListener != null) {
                mListener.onSeekComplete(freq);
                initRdsInfo();
            }
        }

        public void FmRxEvSearchListComplete() {
            // Passes the receiver's own station list, not the locally collected channels array.
            if (mListener != null && mReceiver != null) {
                mListener.onSeekAllComplete(mReceiver.getStationList());
            }
        }

        @Override
        public void FmRxEvRdsGroupData() {
        }

        @Override
        public void FmRxEvRdsPsInfo() {
            // Reads PS from the receiver, caches it for getRdsPS and forwards it; the RT and AF
            // handlers below follow the same pattern.
            FmRxRdsData rdsData = mReceiver.getPSInfo();
            mRdsPs = rdsData.getPrgmServices();
            LogUtils.d(TAG, "FmRxEvRdsPsInfo.mRdsPs: %s", mRdsPs);
            if (mListener != null) {
                mListener.onRdsPS(mRdsPs);
            }
        }

        @Override
        public void FmRxEvRdsRtInfo() {
            FmRxRdsData rdsData = mReceiver.getRTInfo();
            mRdsRt = rdsData.getRadioText();
            LogUtils.d(TAG, "FmRxEvRdsRtInfo.mRdsRt: %s", mRdsRt);
            if (mListener != null) {
                mListener.onRdsRT(mRdsRt);
            }
        }

        @Override
        public void FmRxEvRdsAfInfo() {
            mRdsAf = mReceiver.getAFInfo();
            if (mListener != null) {
                mListener.onRdsAF(mRdsAf);
            }
        }
    };

    private void openFmAudio() {
        LogUtils.i(TAG, "AR-DBG: openFmAudio isSpeaker=" + mIsSpeakerEnabled);

        /*
         * If Speaker is enabled option is given to play on speaker. Otherwise
         * play's on headset by default
         */
        if (mIsSpeakerEnabled) {
            AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_SPEAKER);
        } else {
            AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_NONE);
        }

        // connect the FM output device
        if(Build.VERSION.SDK_INT >= 23){
            reflectionAudioSystem(AudioSystem.DEVICE_OUT_FM, AudioSystem.DEVICE_STATE_AVAILABLE, "", "");
        }else{
            reflectionAudioSystem(AudioSystem.DEVICE_OUT_FM, AudioSystem.DEVICE_STATE_AVAILABLE, "");
        }
    }


    /**
     * Calls AudioSystem.setDeviceConnectionState(int, int, String[, String]) via reflection
     * @param inType device
     * @param inStage connection state
     * @param inArgments device address, and device name in the four-argument form
     */
    private void reflectionAudioSystem(int inType,int inStage,String... inArgments){
        Class<?> audioSystemClazz = null;
        try {
            audioSystemClazz = Class.forName("android.media.AudioSystem");
            // The number of trailing strings selects the signature: one string ("") uses the
            // three-parameter form, two ("", "") use the four-parameter form. Reflection errors
            // are only printed, so callers cannot see a failure.
            Class<?>[] argsClass = inArgments.length == 1 ? new Class[]{int.class,int.class,String.class}
                    : new Class[]{int.class,int.class,String.class,String.class};
            Method setDeviceConnectionState = audioSystemClazz.getMethod("setDeviceConnectionState",argsClass);
            setDeviceConnectionState.invoke(null,inArgments.length == 1 ? new Object[]{inType,inStage,inArgments[0]}
                    : new Object[]{inType,inStage,inArgments[0],inArgments[1]});
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Close audio routing to the FM device
     */
    private void closeFmAudio() {
        // Declares the FM output device unavailable, using the same SDK split as openFmAudio.
        if(Build.VERSION.SDK_INT >= 23)
            reflectionAudioSystem(AudioSystem.DEVICE_OUT_FM, AudioSystem.DEVICE_STATE_UNAVAILABLE, "", "");
        else
            reflectionAudioSystem(AudioSystem.DEVICE_OUT_FM, AudioSystem.DEVICE_STATE_UNAVAILABLE, "");
        if (mIsSpeakerEnabled) {
        }
    }

    /**
     * FM Rx analog path supported.
     */
    private boolean isAnalogModeSupported() {
        return mIsAnalogModeSupported;
    }

    /**
     * FM Rx analog path enabled status.
     */
    public boolean isAnalogModeEnabled() {
        return mIsAnalogPathEnabled;
    }

    /* Analog path */
    private boolean setAudioPath(boolean enable) {
        boolean status = false;
        boolean result = false;
        if (mReceiver != null) {
            // Checks run in order: already in the requested state, analog not supported, or the
            // digital path property set; each of these only logs and returns false. Returns true
            // only when the mode actually changed.
            if (isAnalogModeEnabled() == enable) {
                LogUtils.d(TAG, "Analog Path already is set to : %b", enable);
            } else if (!isAnalogModeSupported()) {
                LogUtils.d(TAG, "Analog Path is not supported ");
            } else if (!SystemProperties.getBoolean("hw.fm.digitalpath", false)) {

                // When the ro.tct.device property matches this fixed value, analog mode is always
                // requested off, yet on success the flag still records the requested value.
                if(SystemProperties.get("ro.tct.device").equals("scribe5"))
                 result = mReceiver.setAnalogMode(false);
                else
                 result = mReceiver.setAnalogMode(enable);
                if (!result) {
                    LogUtils.d(TAG, "Error in toggling analog/digital path : %b", enable);
                } else {
                    mIsAnalogPathEnabled = enable;
                    status = true;
                }
            }
        }
        return status;
    }
    private void initRdsInfo() {
        // Clears all three RDS caches, so getRdsPS and getRdsRT return empty strings and getRdsAF
        // returns null.
        mRdsPs = null;
        mRdsRt = null;
        mRdsAf = null;
    }

    public boolean isA2dpAvailable() {
        // Availability is judged from the A2DP profile's connection state.
        return mA2dpAdapter != null && mA2dpAdapter.getProfileConnectionState(BluetoothProfile.A2DP)
                == BluetoothProfile.STATE_CONNECTED;
    }

    public boolean startA2dp() {
        boolean result = true;
        // All three conditions must hold; for example, if the HAL reports A2DP support, this
        // returns false and the caller reconnects the FM output instead.
        if (!mA2dpDeviceSupportInHal && isA2dpAvailable() && !isAnalogModeEnabled()) {
            startRecordSink();
            mOverA2DP = true;
        } else {
            result = false;
        }
        return result;
    }

    private boolean startA2dpImpl() {
        boolean result = true;
        // Records the radio tuner to an AMR-NB temp file in the app files directory, and only when
        // audio is not already going over A2DP.
        if (!mOverA2DP) {
            mA2dpRecorder = new MediaRecorder();
            if (mA2dpRecorder == null) {
                result = false;
            } else {
                try {
                    mA2dpRecorder.setAudioSource(MediaRecorder.AudioSource.RADIO_TUNER);
                    mA2dpRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                    mA2dpRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);

                    File path = new File(mContext.getFilesDir().getAbsolutePath());
                    try {
                        mA2DPSampleFile = File.createTempFile("FMRecording", ".3gpp",
                            path);
                    } catch (IOException e) {
                        LogUtils.e(TAG, e,
                                "Not able to access Phone's internal memory because of an "
                                + "IOException occurred.");
                        return false;
                    }
                    mA2dpRecorder.setOutputFile(mA2DPSampleFile.getAbsolutePath());
                    mA2dpRecorder.prepare();
                    mA2dpRecorder.start();
                } catch (Exception e) {
                    // Any setup failure after the temp file exists resets, releases and drops the
                    // recorder, and returns false.
                    mA2dpRecorder.reset();
                    mA2dpRecorder.release();
                    mA2dpRecorder = null;
                    result = false;
                }
            }
        }
        return result;
    }

    public boolean stopA2dp() {
        boolean result = false;
        // Returns true only if the sink was active, so callers fall back to closeFmAudio
        // otherwise.
        if (mOverA2DP) {
            mOverA2DP = false;
            stopRecordSink();
            result = true;
        }

        return result;
    }

    private void stopA2dpImpl() {
        if (mA2dpRecorder != null) {
            // The temp file is deleted before the recorder is stopped; a stop error is only
            // logged.
            if (mA2DPSampleFile != null) {
                try {
                    mA2DPSampleFile.delete();
                } catch (Exception e) {
                    LogUtils.e(TAG, e,
                            "Not able to delete file because of an exception occurred when stopA2dp.");
                }
            }

            try {
                mA2dpRecorder.stop();
                mA2dpRecorder.reset();
                mA2dpRecorder.release();
                mA2dpRecorder = null;
            } catch (Exception e) {
                LogUtils.e(TAG, e, "Stop failed because of an exception occurred when stopA2dp.");
            }
        }
    }

    public void handleA2dpConnection(boolean connection) {
        // Only reroute while the analog path is off
        if (!isAnalogModeEnabled()) {
            // On connect, the FM output is disconnected before the sink starts and reopened if the
            // sink cannot start, and a repeated connect while already over A2DP is ignored. On
            // disconnect, whichever route is active is torn down and the FM output is reopened.
            if (connection && !mOverA2DP) {
                closeFmAudio();
                if (!startA2dp()) {
                    openFmAudio();
                }
            } else if (!connection) {
                if (mOverA2DP) {
                    stopA2dp();
                } else {
                    closeFmAudio();
                }
                openFmAudio();
            }
        }
    }

    public void closeDevice() {
        // mA2dp may still be null if the profile proxy never connected; the sink thread is ended
        // afterwards.
        if (mA2dpAdapter != null) {
            mA2dpAdapter.closeProfileProxy(BluetoothProfile.A2DP, mA2dp);
        } else {
            LogUtils.e(TAG, "closeDevice: bluetooth adapter is null");
        }
        exitRecordSinkThread();
    }

    /**
     * Keeps mA2dp in step with the A2DP profile proxy as it connects and disconnects.
     */
    private BluetoothProfile.ServiceListener mProfileListener
            = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.A2DP) {
                mA2dp = (BluetoothA2dp) proxy;
            }
            LogUtils.i(TAG, "onServiceConnected profile : %d", profile);
        }
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.A2DP) {
                mA2dp = null;
            }
            LogUtils.i(TAG, "onServiceDisconnected profile : %d", profile);
        }
    };

    /**
     * Fixed answers: RDS is reported as supported, and the other calls below return 0 or null
     * without touching the receiver.
     */
    public boolean isRDSsupport() {
        return true;
    }

    public int rdsset(boolean yes) {
        return 0;
    }

    public short readrds() {
        return 0;
    }

    public int activeAF() {
        return 0;
    }

    public String getMtkRdsPS() {
        return null;
    }

    public String getMtkRdsRT() {
        return null;
    }

    /*
     *In Qcom, the onSeekComplete will be decribed in callback(search complete) rather than a interface
     *
     */
    public void onSeekComplete() {

    }

    /*
     *In Qcom, the onSearchListComplete will be decribed in callback(search list complete) rather than a interface
     *
     */
    public void onSearchListComplete() {

    }

    /**
     * auto af
     * @param aEnable
     */
    public boolean enableAutoAF(boolean aEnable) {
        boolean bCommandSent = false;
        if (mReceiver != null) {
            LogUtils.d(TAG, "Qcom device setAutoAF enable: %b", aEnable);
            try {
                // A NullPointerException from the receiver is caught and reported as false; with
                // no receiver the result is also false.
                bCommandSent = mReceiver.enableAFjump(aEnable);
            } catch (NullPointerException e) {
                LogUtils.e(TAG, e, "The enableAF throw a NullPointerException");
                bCommandSent = false;
            }
        }
        return bCommandSent;
    }

    public void onA2dpConnectent(boolean a2dpConnected) {
    }

    public boolean isBluetoothHeadsetInUse() {
        // Checks the HEADSET profile, not A2DP, and returns true only while it is connected; a
        // null adapter gives false.
        boolean preState = true;
        if (mA2dpAdapter != null) {
            int profileState = mA2dpAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
            if (BluetoothProfile.STATE_CONNECTED != profileState) {
                preState = false;
            }
        } else {
            LogUtils.e(TAG, "isBluetoothHeadsetInUse: bluetooth adapter is null");
            preState = false;
        }
        return preState;
    }
}
