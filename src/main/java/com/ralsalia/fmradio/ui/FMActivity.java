/*
 * Drives the main FM radio screen. It binds FMService, sends it commands through the shared static
 * FMMessenger, and redraws the FMReceiveView from the status and result callbacks that the
 * messenger delivers. bindservice installs both listeners before binding; onServiceConnected then
 * connects the messenger and requests the current statuses, so later state changes arrive through
 * onStatus or onResult. Power, mute, headset, airplane and call state all feed
 * updatePowerButtonStatus, which decides which view controls are usable, and dialogs are built
 * lazily through showDialog and onCreateDialog. Channels and favorites go through the static
 * FMDataOperator, partly on AsyncTask threads, while the last frequency, audio mode, RDS flag and
 * RDS text live in default SharedPreferences. Broadcast receivers, a phone state listener and the
 * delayed mSwitchStateRun together decide when FM is powered on automatically after a headset is
 * plugged in.
 */
package com.ralsalia.fmradio.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.ralsalia.fmradio.R;
import com.ralsalia.fmradio.device.FMDevice;
import com.ralsalia.fmradio.messenger.FMMessenger;
import com.ralsalia.fmradio.provider.FMDataOperator;
import com.ralsalia.fmradio.service.FMService;
import com.ralsalia.fmradio.service.Util;
import com.ralsalia.fmradio.service.Utils;
import com.ralsalia.fmradio.utils.LogUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FMActivity extends AppCompatActivity implements IRadioViewRxTouchEventHandler {

    /* ********************************************************
     *                   Private Constants
     * ********************************************************/
    private static final String TAG = "FMRadio.FMActivity";

    /**
     * Preference key that reads true until setCountForDoze writes false, which happens only when
     * onActivityResult gets request code 0. While it is true, checkDozeMode asks for the doze
     * whitelist on every onCreate.
     */
    private static final String LAUNCHER_TIMES_FOR_DOZE = "launcher_times_for_doze";

    /**
     * Key for the last printable RDS text. updateRDSText writes it together with RDS_FREQ, and
     * onDestroy empties it.
     */
    private static final String RDS_TEXT = "RDS_TEXT";

    /**
     * Key for the frequency that the stored RDS text belongs to. setRDSFromSharedPrefs shows the
     * stored text only when this value equals mCurrentFreq.
     */
    private static final String RDS_FREQ = "RDS_FREQ";

    private static final String MY_TAG = "DebugByBing";

    /**
     * Sentinel frequency. A FREQUENCY status of -1 is replaced by the stored last frequency, and a
     * missing RDS_FREQ preference also reads as -1.
     */
    private static final int ILLEGAL_FREQ = -1;

    /**
     * Static, so every instance of this activity shares one messenger. bindservice and abortSearch
     * create it lazily, bindservice attaches this instance's listeners, and onServiceConnected
     * connects it to the service.
     */
    private static FMMessenger mMessenger;

    /* ********************************************************
     *                      Public Constants
     * ********************************************************/
    public static final String FMRADIO_EXIT_APP = "fmradioExitApp";

    public static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO};

    /**
     * Set true in onCreate and false in exitApp. It is public static so that other classes can
     * read it.
     */
    public static boolean mFMstart = false;

    public static SharedPreferences mSharedPrefs;

    /**
     * Gate that mSwitchStateRun checks before powering on automatically after a headset plug.
     * Screen off and moving the user to the background store the current power state here. Home,
     * recents and a plugged headset set it true, and the runnable resets it to true after every
     * run.
     */
    public static boolean sPowerStateSaved = true;
    /**
     * Set by home or recents. While it is set, a screen-off broadcast leaves sPowerStateSaved
     * alone, so leaving with home keeps auto power-on allowed. mSwitchStateRun clears it.
     */
    public static boolean sIsHomeKeyPressed = false;

    /**
     * Explicit component for the widget UPDATE intents, so that startService reaches FMService in
     * this package.
     */
    public static final ComponentName SERVICE_COMPONENT_NAME = new ComponentName("com.ralsalia.fmradio", FMService.class.getName());

    /**
     * Frequencies chosen by dragging the seek bar whose FREQUENCY echo has not arrived yet. When a
     * frequency arrives, updateRadioView removes one matching entry instead of redrawing the bar
     * and text, which the drag already set. The list is static and shared across instances.
     */
    private static final List<Integer> sPendingSeekBarFreqs = new ArrayList();

    /**
     * True while a full scan runs. Every SEEK, SEEK_ALL or ABORT_SEEK result clears it, and so
     * does abortSearch. While it is set, onResume reopens the searching dialog and onCreate aborts
     * the scan when first-time tips are shown.
     */
    public static boolean mIsSeekingAll = false;

    /**
     * Values of switchUserStatus. It stays undefined until userSwitcherReceiver sees a background
     * or foreground broadcast, and it goes back to undefined once mSwitchStateRun powers FM on
     * again after a switch.
     */
    public static final int USER_UNDEFINED = -1;
    public static final int USER_BACKGROUND = 0;
    public static final int USER_FOREGROUND = 1;

    /* ********************************************************
     *                      Private Fields
     * ********************************************************/
    public static FMDataOperator dbManager;

    // Menu Item ID
    private static final int EDIT_NAME_ID = R.id.menu_edit_name;

    /**
     * Menu item ids from R.menu.main_menu. prepareOptionsMenu enables or hides these items, and
     * optionsItemSelected dispatches on them.
     */
    private static final int DELETE_ID = R.id.menu_delete;

    private static final int RDS_ENABLE_ID = R.id.menu_rds_enable;

    private static final int SAVE_CHANNEL_ID = R.id.menu_save_channel;

    private static final int AUTO_SEARCH_ID = R.id.menu_auto_search;

    private static final int AUDIO_MODE_ID = R.id.menu_audio_mode;

    private static final int ENTER_FREQUENCE_ID = R.id.menu_enter_frequency;

    private static final int EXIT_ID = R.id.menu_exit;

    private static final int CHANNEL_LIST_ID = R.id.menu_channel_list;

    // Fm power status
    private boolean mPowerButtonStatus = false, mCanPowerOn = false;

    // Fm settings
    private boolean mRDSStatus = false;

    // Fm current states
    private boolean mHeadsetExist = false;

    /**
     * Power state from the last POWER_ON status, or restored from saved instance state.
     * switchPlayState, exitApp and getRadioStatus read this cached flag, while isFMPowerOn asks
     * the bound service directly.
     */
    private boolean mIsPowerOn = false;

    /**
     * Mute flag from the last MUTE status. Button and menu decisions call isMuted on the service
     * instead of reading this field.
     */
    private boolean mIsMuted = false;

    /**
     * Airplane flag from the AIRPLANEMODE_ON status. switchPlayState and updatePowerButtonStatus
     * refuse power while it is set.
     */
    private boolean mAirplaneMode = false;

    /**
     * Call state from the service's TELEPHONE_CALL status, which drives the calling dialog. The
     * power checks use mPhoneStateHasCalls from the telephony listener instead.
     */
    private boolean mHasCall = false;

    /**
     * RadioText part of the RDS line, cleared when the frequency changes or RDS is toggled.
     */
    private String mStatusRT = "";

    /**
     * Program Service name part of the RDS line. updateRDSText joins it with mStatusRT.
     */
    private String mStatusPS = "";

    /**
     * Frequency in kHz: changeToString divides by 1000 to show MHz, so 87500 is 87.5 MHz. onCreate
     * and onResume replace this start value with the stored last frequency.
     */
    private int mCurrentFreq = 87500;

    /**
     * Compared with FMMessenger.AudioMode.HEADSET to choose the menu icon, and stored by onPause.
     */
    private int mCurrentAudioMode = 0;

    private String mCurrentRDS = "";

    /**
     * Base for generated channel names, such as the default name followed by " 3". It is also
     * shown when a frequency has no saved name.
     */
    private String mDefaultName;

    // Widget
    private Toast mToast = null;

    private boolean mIsFromWidget = false;

    /**
     * True while the favorites bar shakes so the user can pick a favorite to replace. It disables
     * most menu items. Back, pause, power off, headset removal and a finished replacement clear
     * it.
     */
    private boolean mIsInShakeMode = false;

    // AudioManager
    private AudioManager mAudioManager;

    // ScanChannels tips view
    private ScanChannelsTips mTips = null;

    private boolean mIsSpeakerMode = false;

    private Context mContext;

    // update headset status
    private boolean mIsInitial = false;

    //define the rds flag
    private boolean flagRds = true;

    /**
     * True from onServiceConnected until onServiceDisconnected. mSwitchStateRun powers on only
     * while it holds.
     */
    private boolean mIsConnected = false;

    // popup menu show
    private boolean mIsPopupMenuShow = false;

    // screen orientation
    private int mScreenOrientation = 0;

    /* ********************************************************
     *                         View
     * ********************************************************/
    private FMReceiveView mView;

    private ImageButton mTuneUpButton;

    private ImageButton mTuneDownButton;

    /**
     * The last dialog built by onCreateDialog, and whether it was the edit-name dialog. Both are
     * fields overwritten by every call.
     */
    AlertDialog dialogRet = null;
    boolean isEditName = false;
    /* ********************************************************
     *                     Other Private
     * ********************************************************/
    // use the message & main looper
    private final Handler mHandler = new Handler();

    /**
     * Registered in onCreate and unregistered in onDestroy. A screen-off that was not preceded by
     * home saves whether FM is on, so the next headset-triggered auto power-on repeats that state.
     * Home or recents instead marks auto power-on as allowed.
     */
    private final BroadcastReceiver mScreenChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Intent.ACTION_SCREEN_OFF.equals(action) && !sIsHomeKeyPressed) {
                LogUtils.i(TAG, "mScreenChangedReceiver, mIsPowerOn: %b", mIsPowerOn);
                sPowerStateSaved = mIsPowerOn;
            } else if(Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra("reason");
                LogUtils.i(TAG, "reason: %s", reason);
                if("homekey".equals(reason) || "recentapps".equals(reason)) {
                    sPowerStateSaved = true;
                    sIsHomeKeyPressed = true;
                }
            }
        }
    };

    /**
     * Set by userSwitcherReceiver. mSwitchStateRun resets it after it restores power on return to
     * the foreground.
     */
    private int switchUserStatus = USER_UNDEFINED;

    /**
     * True only when userSwitcherReceiver powered FM off because the user went to the background.
     * With USER_FOREGROUND, it lets mSwitchStateRun power on again even when isRestart is set.
     */
    private boolean offBySwitchUser = false;

    /**
     * Registered in onCreate and unregistered in onDestroy. Going to the background saves the
     * power state and turns FM off if it was on, so the radio does not keep playing for the other
     * user.
     */
    private final BroadcastReceiver userSwitcherReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.i(TAG, "userSwitcherReceiver, action: %s, mIsPowerOn: %b", action, mIsPowerOn);
            if (TextUtils.equals(action, Intent.ACTION_USER_BACKGROUND)) {
                switchUserStatus = USER_BACKGROUND;
                sPowerStateSaved = mIsPowerOn;
                if (mIsPowerOn) {
                    setPowerOff();
                    offBySwitchUser = true;
                }
            } else if (TextUtils.equals(action, Intent.ACTION_USER_FOREGROUND)) {
                switchUserStatus = USER_FOREGROUND;
            }
        }
    };

    /* ********************************************************
     *                        Service
     * ******************************************************** */
    private FMService mService = null;

    /**
     * Connection used by bindservice and unbindservice. mService stays null until the binder
     * arrives, so isFMPowerOn and isMuted report false before then.
     */
    public ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder is cast to FMService.ServiceBinder to reach the service object directly.
            mService = ((FMService.ServiceBinder) service).getService();

            if (mService == null) {
                LogUtils.e(TAG, "onServiceConnected, mService is null");
                finish();
            } else {
                LogUtils.i(TAG, "mConnection onServiceConnected");
                //bind the service success
                mService.connect(mMessenger);

                // Makes the first HEADSET_PLUGGED status after connecting skip the airplane and
                // call re-check in headsetStatusUpdate, which then clears the flag.
                mIsInitial = true;
                // register for the service statuses this activity displays
                List<Integer> array = new ArrayList<Integer>();
                // Besides the statuses that onStatus handles, this also registers SEARCH_STATUS.
                array.add(FMMessenger.Status.HEADSET_PLUGGED);
                array.add(FMMessenger.Status.AIRPLANEMODE_ON);
                array.add(FMMessenger.Status.TELEPHONE_CALL);
                array.add(FMMessenger.Status.POWER_ON);
                // On the "ningbo" product, the RDS statuses are not registered.
                // prepareOptionsMenu hides the RDS item there as well.
                if(!SystemProperties.get("ro.tct.product").equals("ningbo")) {
                array.add(FMMessenger.Status.RDS_ENABLED);
                array.add(FMMessenger.Status.RDS_PS);
                array.add(FMMessenger.Status.RDS_RT);
                }
                array.add(FMMessenger.Status.MUTE);
                array.add(FMMessenger.Status.FREQUENCY);
                array.add(FMMessenger.Status.SEARCH_STATUS);
                // The answers come back through the mOnStatusListener that bindservice attached
                // before binding.
                mMessenger.broadcastAction(FMMessenger.Action.GET_STATUS, array);
                mIsConnected = true;
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            LogUtils.i(TAG, "mConnection onServiceDisconnected");
            // Only the flag is cleared. mService keeps its last reference.
            mIsConnected = false;
        }
    };

    @Deprecated
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Each id builds a new dialog from FMDialog. Callers that run removeDialog first force a
        // rebuild, so the contents reflect the current state.
        switch (id) {
            case FMDialog.EARPHONE_PLUG_DIALOG:
                isEditName= false;
                dialogRet = (AlertDialog) FMDialog.getEarphoneDialog(this);
                break;
            case FMDialog.AUDIO_MODE_DIALOG:
                isEditName= false;
                dialogRet = (AlertDialog) FMDialog.getAudioModeDialog(this);
                break;
            case FMDialog.AIRPLANE_DIALOG:
                isEditName= false;
                dialogRet = (AlertDialog) FMDialog.getAirplaneDialog(this);
                break;
            case FMDialog.CALLING_STATE_DIALOG:
                isEditName= false;
                dialogRet = (AlertDialog) FMDialog.getCallingStateDialog(this);
                break;
            case FMDialog.SHOW_SEARCHING_DIALOG:
                isEditName= false;
                dialogRet = FMDialog.getProgressDialog(this);
                break;
            case FMDialog.ENTER_FREQUENCE_DIALOG:
                isEditName= false;
                dialogRet = (AlertDialog) FMDialog.getFrequecySettingDialog(this);
                break;
            case FMDialog.SHOW_BUSY_DIALOG:
                isEditName= false;
                dialogRet = FMDialog.showBusyDialog(this);
                break;
            case FMDialog.POP_SEARCH_DIALOG:
                isEditName= false;
                dialogRet = (AlertDialog) FMDialog.getPopSearchDialog(this);
                // The search pop-up suspends RDS text updates when the orientation is the same as
                // at the last onPause. The end of the scan, or its abort, turns them back on.
                int configOrientation = mContext.getResources().getConfiguration().orientation;
                if(mScreenOrientation == configOrientation){
                    flagRds = false;
                }
                break;
            case FMDialog.OPTION_MENU_EDIT_NAME_DIALOG:
                isEditName= true;
                dialogRet = (AlertDialog) FMDialog.getOptionMenuEditNameDialog(this);
                break;
            case FMDialog.DIALOG_DELETE_CHANNEL_DIALOG:
                isEditName= false;
                dialogRet = (AlertDialog) FMDialog.getDeleteChannelDialog(this);
                break;
            default:
                break;
        }
        // The same key listener is attached to every dialog. The search key is always consumed.
        // Back is consumed only by the edit-name dialog.
        final boolean isEditNameDialog = isEditName;
        dialogRet.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if(isEditNameDialog){
                            try {
                                // Sets the mShowing field declared by the dialog class's
                                // superclass to true, then dismisses. Back therefore closes the
                                // edit-name dialog through dismiss. A failure is logged, and the
                                // key is still consumed.
                                Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                field.setAccessible(true);
                                field.set(dialog, true);
                                dialog.dismiss();
                            }
                            catch(Exception e){
                                LogUtils.e(TAG, e, "DIALOG_BACK_DISMISS_ERR occurred when the user press a dialog key.");
                                e.printStackTrace();
                            }
                            return true;
                        } else {
                            return false;
                        }
                    case KeyEvent.KEYCODE_SEARCH:
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });
        return dialogRet;
    }

    /************************************************************************
     *                  handle the FM service status updated                *
     ***********************************************************************/

    private void abortResultUpdate() {
        // Undoes the search UI after an ABORT_SEEK result. It closes the searching dialog, resumes
        // RDS updates and re-enables the buttons. It then asks again for PS, RT and frequency, so
        // the view shows where the tuner stopped.
        LogUtils.i(TAG, "abortResultUpdate");
        removeDialog(FMDialog.SHOW_SEARCHING_DIALOG);
        LogUtils.i(TAG, "DISMISS_SEARCHING_DIALOG");
        flagRds = true;
        mView.enableButton();
        List<Integer> array = new ArrayList<Integer>();
        // re-register for RDS and frequency status after the search is aborted
        array.add(FMMessenger.Status.RDS_PS);
        array.add(FMMessenger.Status.RDS_RT);
        array.add(FMMessenger.Status.FREQUENCY);
        mMessenger.broadcastAction(FMMessenger.Action.GET_STATUS, array);
        if (mView != null) {
            mView.updateFavoriteView();
        }
    }

    /////////////////////////////////////////////////////////////////////
    //                  User Interaction Relative Methods             //
    /////////////////////////////////////////////////////////////////////

    protected void abortSearch() {
        // Called from onCreate when first-time tips appear during a scan. It calls abortSeek on
        // the FMDevice of a newly constructed FMService and also broadcasts ABORT_SEEK, whose
        // result leads to abortResultUpdate. Exceptions are only logged.
        LogUtils.i(TAG, "abortSearch");

        try {
            FMService temp = new FMService();
            FMDevice tempDev = temp.getFMDevice();
            tempDev.abortSeek();
            mIsSeekingAll = false;
            if (mMessenger == null) {
                mMessenger = new FMMessenger();
            }
            mMessenger.broadcastAction(FMMessenger.Action.ABORT_SEEK, null);
        } catch (Exception e) {
            LogUtils.e(TAG, e, "Exception happened when user abort seek.");
            e.printStackTrace();
        }
    }

    /**
     * Only reached from a RDS_ENABLED status while FM is on. It caches the flag and persists it,
     * so later reads through getrdsEnable agree.
     */
    private void rdsStatusUpdate(boolean value) {
        LogUtils.i(TAG, "rdsStatusUpdate: %b", value);
        mRDSStatus = value;
        if (dbManager != null) {
            dbManager.putrdsEnable(mSharedPrefs, mRDSStatus);
        }
    }

    private HandlerThread mFavHandlerThread;

    /**
     * The thread is passed to mView.init in onCreate, so it must be started before the view is
     * initialised.
     */
    private void initFavHandlerThread() {
        mFavHandlerThread = new HandlerThread("FavHandlerThread");
        mFavHandlerThread.start();
    }

    /* ********************************************************
     *                    Service Operation
     * ******************************************************** */
    public void bindservice() {
        // The listeners are set before bindService, so the GET_STATUS request sent from
        // onServiceConnected already has receivers for its answers.
        LogUtils.i(TAG, "bindservice() : FMService");
        if (mMessenger == null) {
            mMessenger = new FMMessenger();
        }
        mMessenger.setOnResultListener(mOnResultListener);
        mMessenger.setOnStatusListener(mOnStatusListener);
        bindService(new Intent(FMActivity.this, FMService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindservice() {
        LogUtils.i(TAG, "unbindservice() : FMService");
        // Drops the messenger's links first, then unbinds. unbindService throws
        // IllegalArgumentException when the connection is not bound, which is caught and logged.
        mMessenger.disconnectAll();
        try {
            unbindService(mConnection);
        } catch (Exception e) {
            LogUtils.e(TAG, e, "unbind FM Service failed");
        }
    }

    private FMMessenger.OnResultListener mOnResultListener = new FMMessenger.OnResultListener() {

        @Override
        public void onResult(IBinder remote, int action, int result, Object obj) {
            LogUtils.i(TAG, "mOnResultListener, action: %d, result: %d", action, result);
            // SUCCESS and FAILED are both treated as "finished". SEEK_ALL comes with an int[] of
            // found frequencies.
            switch (result) {
                case FMMessenger.Result.SUCCESS:
                case FMMessenger.Result.FAILED:
                    if (action == FMMessenger.Action.SEEK) {
                        // seek one finished
                        mIsSeekingAll = false;
                        seekOneResultUpdate();
                    } else if (action == FMMessenger.Action.SEEK_ALL) {
                        // seek all finished
                        mIsSeekingAll = false;
                        seekAllResultUpdate((int[]) obj);
                    } else if (action == FMMessenger.Action.ABORT_SEEK) {
                        mIsSeekingAll = false;
                        abortResultUpdate();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Caches the power state, recomputes the power button and, for power off, leaves shake mode.
     * It refreshes the menu and closes the busy dialog that switchPlayState opened while powering
     * on.
     */
    private void powerStatusUpdate(boolean value) {
        mIsPowerOn = value;
        LogUtils.i(TAG,"poweronstatusupdate = %b",value);
        updatePowerButtonStatus();
        if (mView != null && value) {
            mView.enableSeekbar();
        }else {
        	mView.disableSeekbar();
        }
        if (!value && mView != null) {
            mIsInShakeMode = false;
            mView.stopShakeAnimation();
        }
        invalidateOptionsMenu(); 
        // Closes the busy dialog that switchPlayState shows while powering on.
        removeDialog(FMDialog.SHOW_BUSY_DIALOG);
        LogUtils.i(TAG, "DISMISS_BUSY_DIALOG");
    }

    /**
     * Mute changes only the power button and the menu state. The seek bar and buttons follow
     * through updatePowerButtonStatus.
     */
    private void muteStatusUpdate(boolean value) {
        LogUtils.i(TAG, "muteStatusUpdate: %b", value);
        mIsMuted = value;
        updatePowerButtonStatus();
        invalidateOptionsMenu();
    }

    /**
     * Tracks each tuned frequency. -1 is replaced by the stored last frequency. The view's
     * frequency and channel name are refreshed, and the RDS text is cleared only when the RDS
     * feature flag and RDS are both on and the value actually changed, for example 87500 to 90000.
     * Re-sending the same frequency keeps the current text.
     */
    private void frequencyStatusUpdate(int value) {
        int temp = mCurrentFreq;
        LogUtils.i(TAG, "frequencyStatusUpdate value= %d", value);
        if (value == ILLEGAL_FREQ) {
            value = dbManager.getLastFreq(mSharedPrefs);
        }
        mCurrentFreq = value;
        if (mView != null) {
            mView.setCurrentFreq(mCurrentFreq);
        }
        updateRadioView();
        if (dbManager != null) {
            mRDSStatus = dbManager.getrdsEnable(mSharedPrefs);
        }
        if (Utils.getBoolean(mContext, "def_feature_fmradio_rds_on") && mRDSStatus && (temp != value)) {
            mCurrentRDS = "";
            mStatusPS = "";
            mStatusRT = "";
            updateRDSText();
        }
        if (mView != null)
            mView.updateFavoriteView();
    }

    /**
     * Re-reads the RDS preference on every update. The text is taken only when RDS is enabled and
     * flagRds is true; flagRds is false while the search pop-up suspends RDS.
     */
    private void RDS_RT_StatusUpdate(String value) {
        if (dbManager != null) {
            mRDSStatus = dbManager.getrdsEnable(mSharedPrefs);
        }
        if (flagRds && mRDSStatus) {
            mStatusRT = value;
            updateRDSText();
        }
    }

    /* ********************************************************
     *                    RDS Operation
     * ******************************************************** */
    private void RDS_PS_statusUpdate(String value) {
        if (dbManager != null) {
            mRDSStatus = dbManager.getrdsEnable(mSharedPrefs);
        }
        if (flagRds && mRDSStatus) {
            mStatusPS = value;
            updateRDSText();
        }
    }

    /**
     * Joins PS and RT with one space, for example "ABC" and "news" give "ABC news". With both
     * parts empty the result is a single space, which still counts as printable.
     */
    private void updateRDSText() {
        mCurrentRDS = mStatusPS + " " + mStatusRT;
        LogUtils.i(TAG, "updateRDSText: " + mCurrentRDS);
        // Check the legality of the mCurrentRDS
        if (TextUtils.isPrintableAsciiOnly(mCurrentRDS)) {
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.putString(RDS_TEXT, mCurrentRDS);
            editor.putInt(RDS_FREQ, mCurrentFreq);
            editor.commit();
            mView.setRdsText(0, mCurrentRDS);
        }
    }

    /**
     * Central reaction to headset presence. A plugged headset enables scanning and the seek bar,
     * tells the service to register the media button and can schedule auto power-on after 800 ms.
     * A removed headset disables the seek bar, leaves shake mode, and shows either the earphone
     * dialog or the airplane dialog.
     */
    private void headsetStatusUpdate(boolean value) {
        LogUtils.i(TAG, "headsetStatusUpdate " + value);
        mHeadsetExist = value;
        updatePowerButtonStatus();
        // With a headset present, the earphone dialog closes and a delayed auto-power-on is
        // scheduled. The service flag gates this; it is true only between onResume and onPause.
        if (mHeadsetExist) {
            sPowerStateSaved = true;
            removeDialog(FMDialog.EARPHONE_PLUG_DIALOG);
            boolean startFlag = mService != null ? mService.getStartFlagForHeadset() : false;
            LogUtils.i(TAG, "headsetStatusUpdate: can be start ? " + startFlag);
            if (mSwitchStateRun != null && startFlag) {
                sPowerStateSaved = true;
                // isRestart is cleared so that the delayed run takes its plain power-on branch.
                isRestart = false;
                // Any earlier pending run is removed first, so several plug events within 800 ms
                // lead to one attempt.
                mHandler.removeCallbacks(mSwitchStateRun);
                mHandler.postDelayed(mSwitchStateRun, 800);
            }

            // On plugs after the first status that follows connecting, the stored airplane and
            // call states are applied again so their dialogs reappear.
            if (!mIsInitial) {
                airplaneStatusUpdate(mAirplaneMode);
                callStatusUpdate(mHasCall);
            }
            mIsInitial = false;
            if (mTips != null && mTips.isAdd()) {
                mTips.enableScanNowBtn(true);
            }
            if (mView != null) {
                mView.enableSeekbar();
            }
            //register mediabutton's receiver
            Intent registerMediaButton = new Intent("com.ralsalia.fmradio.FMService.REGISTERMEDIABUTTON");
            mContext.sendBroadcast(registerMediaButton);
            // update scan tips view when headset plugin
            if (this.isResumed() && mTips != null && !mTips.isAdd()) {
                LogUtils.i(TAG, "headsetStatusUpdate: show scan tips view");
                mTips.onResume();
            }
        } else {
            removeDialog(FMDialog.CALLING_STATE_DIALOG);
            LogUtils.i(TAG,"DISMISS_CALLING_STATE_DIALOG");
        	if (mView != null) {
                mView.disableSeekbar();
            }
        	if (mView != null) {
                mIsInShakeMode = false;
                mView.stopShakeAnimation();
                invalidateOptionsMenu();
            }
            // The earphone dialog is shown only while resumed and only if the AudioManager still
            // reports no wired headset. In airplane mode, the airplane dialog is shown instead.
            if (!isAirplaneModeOn()) {
                try {
                    if (this.isResumed() && !isHeadsetPlugged()) {
                        showDialog(FMDialog.EARPHONE_PLUG_DIALOG);
                    }
                }catch (IllegalArgumentException e){
                    LogUtils.e(TAG, e, "SHOW_EARPHONE_PLUG_DIALOG_ERR occurred the headset is unplugged and is not air mode.");
                }
            } else {
                airplaneStatusUpdate(isAirplaneModeOn());
            }
        }
    }

    /**
     * Public wrapper that tolerates a null view.
     */
    public void disableSeekbar(){
        if (mView != null) {
        mView.disableSeekbar();
        }
    }

    /**
     * In airplane mode the dialog is rebuilt and shown while resumed. When airplane mode ends, the
     * dialog closes, the scan button is re-enabled, and without a headset the headset-missing path
     * runs so the earphone dialog follows.
     */
    private void airplaneStatusUpdate(boolean value) {
        mAirplaneMode = value;
        updatePowerButtonStatus();
        LogUtils.i(TAG,"airplaneStatusUpdate, the value is: %b", value);
        if (mAirplaneMode) {
            // The airplane dialog is removed first so that showDialog builds it again.
            removeDialog(FMDialog.AIRPLANE_DIALOG);
            LogUtils.i(TAG, "DISMISS_AIRPLANE_DIALOG");
            try {
                if (this.isResumed()) {
                    showDialog(FMDialog.AIRPLANE_DIALOG);
                }
            }catch (IllegalArgumentException e){
                LogUtils.e(TAG, e, "SHOW_AIRPLANE_DIALOG_ERR occurred in AirplaneMode.");
            }
        } else {
            if (mTips != null && mTips.isAdd()) {
                mTips.enableScanNowBtn(true);
            }
            removeDialog(FMDialog.AIRPLANE_DIALOG);
            LogUtils.i(TAG,"DISMISS_AIRPLANE_DIALOG");
            if (!isHeadsetPlugged()) {
                headsetStatusUpdate(false);
            }
        }
    }

    /**
     * Set from TelephonyManager at onCreate and then by mPhoneStateListener. Power-on is refused
     * while it is true.
     */
    private boolean mPhoneStateHasCalls = false;
    /**
     * A call shows the calling dialog only if FM is on and the activity is resumed. Leaving the
     * call dismisses the dialog.
     */
    private void callStatusUpdate(boolean value) {
        LogUtils.i(TAG, "callStatusUpdate: %b", value);
        mHasCall = value;
        updatePowerButtonStatus();
        if (mHasCall) {
            if (isFMPowerOn()) {
                try{
                    if (this.isResumed()) {
                        showDialog(FMDialog.CALLING_STATE_DIALOG);
                    }
                }catch (IllegalArgumentException e){
                    LogUtils.e(TAG, e, "SHOW_CALLING_STATE_DIALOG_ERR occurred when there is a call.");
                }
            }
        } else {
            try {
                // dismissDialog throws IllegalArgumentException when the dialog was never created,
                // which is why the exception is caught and logged.
                dismissDialog(FMDialog.CALLING_STATE_DIALOG);
            } catch(IllegalArgumentException e){
                LogUtils.e("FMRadio", e, "DISMISS_CALLING_STATE_DIALOG_ERR occurred after a call.");
            }
        }
    }

    /**
     * Persists the mode at once, so the toggle in optionsItemSelected reads the new value, and
     * redraws the menu icon.
     */
    private void audioModeStatusUpdate(int mode) {
        LogUtils.i(TAG, "audioModeStatusUpdate: " + mode);
        mCurrentAudioMode = mode;
        dbManager.putAudioMode(mSharedPrefs, mCurrentAudioMode);
        invalidateOptionsMenu();
    }

    /**
     * Expects a sorted, non-empty array, since select.length - 1 is read without a check;
     * seekAllResultUpdate guarantees this. Each value is kept only where it differs from its
     * successor, and the last element is always kept. A 0 in the first slot is dropped. Example:
     * {87500, 87500, 90000} keeps 87500 at i = 1 and appends 90000, giving {87500, 90000}.
     */
    private int[] RmSameItems(int[] select) {
        Arrays.sort(select);
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < select.length - 1; i++) {
            if (i == 0 && (select[i] == 0)) {
                continue;
            }
            if (select[i] != select[i + 1]) {
                list.add(select[i]);
            }
        }
        list.add(select[select.length - 1]);
        int[] temp = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            temp[i] = list.get(i);
        }
        return temp;
    }

    /**
     * A null array means seek-all produced no result. In that case the controls come back and the
     * searching dialog closes, but the stored channels stay as they are.
     */
    private void seekAllResultUpdate(int[] select) {
        if (select == null) {
            mView.enableButton();
            removeDialog(FMDialog.SHOW_SEARCHING_DIALOG);
            LogUtils.i(TAG, "DISMISS_SEARCHING_DIALOG");
            flagRds = true;
        } else {
            // A full scan clears the autoSeekAllChannels preference once it has produced results.
            if (dbManager.autoSeekAllChannels(mSharedPrefs)) {
                dbManager.setAutoSeekAllChannels(mSharedPrefs, false);
            }
            List<Integer> result = new ArrayList<Integer>();
            for (int temp : select) {
                // Frequencies outside the device's minimum and maximum are dropped before anything
                // is stored.
                if (temp >= Utils.getMinFrequence(mContext) && temp <= Utils.getMaxFrequence(mContext)) {
                    result.add(temp);
                }
            }
            int[] select2 = new int[result.size()];
            for (int i = 0; i < result.size(); i++) {
                select2[i] = result.get(i);
            }
            if (result.size() > 0) {
                // The old channel list is replaced only when at least one frequency is in range
                // and the delete does not return -1. Otherwise the stored channels stay unchanged.
                int temp = dbManager.deleteAllChannels();
                if (temp != -1) {
                    LogUtils.d(TAG, "delete Channels %d", temp);
                    Arrays.sort(select2);
                    // Sorting again is harmless, and RmSameItems requires sorted input to remove
                    // repeats.
                    int[] group = RmSameItems(select2);
                    dbManager.saveAllChannels(group);
                }
            }
            mView.enableButton();
            mView.setPowerButtonStatus(isFMPowerOn());
            removeDialog(FMDialog.SHOW_SEARCHING_DIALOG);
            LogUtils.i(TAG, "DISMISS_SEARCHING_DIALOG");
            flagRds = true;

            if (mView != null)
                mView.updateFavoriteView();
        }
    }

    /**
     * A single seek only needs its dialog closed and the controls restored. The new frequency
     * arrives through the FREQUENCY status.
     */
    private void seekOneResultUpdate() {
        mView.enableButton();
        removeDialog(FMDialog.SHOW_SEARCHING_DIALOG);
        LogUtils.i(TAG, "DISMISS_SEARCHING_DIALOG");
        if (mView != null) {
            mView.updateFavoriteView();
        }
    }

    /**
     * Starts the scan, and then, when the brightness feature flag is on and brightness is
     * automatic (mode 1), it switches to manual at the current automatic level. The previous mode
     * and manual level are kept in Util's static fields.
     */
    private void seekAllChannels() {
        mMessenger.broadcastAction(FMMessenger.Action.SEEK_ALL, null);
        LogUtils.i(TAG, "Action.SEEK_ALL seekAllChannels");

        // switch automatic brightness to manual while searching all channels
        if (Utils.getBoolean(mContext, "def_feature_fmradio_brightness_control")) {
            Util.mHistoryMode = Util.getCurrentLightMode(mContext);
            if (1 == Util.mHistoryMode) {
                int brightNess = Util.getAutoLightness(mContext);
                Util.mManualLightness = Util.getManualLightness(mContext);
                Util.setLightMode(mContext, 0);
                Util.setManualLightNess(mContext, brightNess);
            }
        }
    }

    /**
     * false seeks with the up button and true with the down one, matching
     * handleLongClickButtonEvent and tuneNextSaveChannel.
     */
    private void seekOneChannel(boolean direction) {
        mMessenger.broadcastAction(FMMessenger.Action.SEEK, direction);
    }

    private void setFrequency(int value) {
        mMessenger.broadcastAction(FMMessenger.Action.SET_FREQUENCY, value);
    }

    private void rdsChange(boolean value) {
        mMessenger.broadcastAction(FMMessenger.Action.ENABLE_RDS, value);
    }

    private void setMute(Boolean value) {
        mMessenger.broadcastAction(FMMessenger.Action.MUTE, value);
    }

    private void setPowerOn() {
        mMessenger.broadcastAction(FMMessenger.Action.POWER_ON, true);
    }

    private void setPowerOff() {
    	mMessenger.broadcastAction(FMMessenger.Action.POWER_ON, false);
    }

    private void setAudioMode(int audioMode) {
        mMessenger.broadcastAction(FMMessenger.Action.SET_AUDIO_MODE, audioMode);
    }

    /**
     * Asks the service for the current PS and RT, which arrive through the RDS status handlers.
     */
    public void getRDS() {
    	List<Integer> array = new ArrayList<Integer>(); array.add(FMMessenger.Status.RDS_PS); array.add(FMMessenger.Status.RDS_RT);
    	mMessenger.broadcastAction(FMMessenger.Action.GET_STATUS, array);
    }

    /**
     * Dispatches each status to its update method. Statuses not listed here are ignored, and PS or
     * RT statuses with a null value are dropped.
     */
    private FMMessenger.OnStatusListener mOnStatusListener = new FMMessenger.OnStatusListener() {

        @Override
        public void onStatus(IBinder remote, int status, Object obj) {
        	LogUtils.i(TAG, "OnStatusListener status: " + status + " value: "+ obj);
            if (status == FMMessenger.Status.POWER_ON) {
            	powerStatusUpdate((Boolean) obj);
                // After a power status, a stored RDS text for the current frequency is shown again
                // while RDS is enabled.
                if(getCurrentRdsEnable()){
                setRDSFromSharedPrefs();
                }
            } else if (status == FMMessenger.Status.FREQUENCY) {
            	frequencyStatusUpdate((Integer) obj);
            } else if (status == FMMessenger.Status.RDS_PS) {
            	if (obj != null) {
                    RDS_PS_statusUpdate((String) obj);
                }
            } else if (status == FMMessenger.Status.RDS_RT) {
            	if (obj != null) {
                    RDS_RT_StatusUpdate((String) obj);
                }
            } else if (status == FMMessenger.Status.AUDIO_MODE) {
            	audioModeStatusUpdate((Integer) obj);
            } else if (status == FMMessenger.Status.MUTE) {
            	muteStatusUpdate((Boolean) obj);
            } else if (status == FMMessenger.Status.RDS_ENABLED) {
            	// RDS_ENABLED is stored only while the service reports FM on, so a status received
            	// while off leaves the preference alone.
            	if (isFMPowerOn()) {
                    rdsStatusUpdate((Boolean) obj);
                }
            } else if (status == FMMessenger.Status.HEADSET_PLUGGED) {
            	headsetStatusUpdate((Boolean) obj);
            }else if (status == FMMessenger.Status.AIRPLANEMODE_ON) {
            	airplaneStatusUpdate((Boolean) obj);
            }else if (status == FMMessenger.Status.TELEPHONE_CALL) {
                callStatusUpdate((Boolean) obj);
                // On MTK platforms the calling dialog is always removed after a call status
                // arrives.
                if(Utils.isMTKPlatform()) {
                    removeDialog(FMDialog.CALLING_STATE_DIALOG);
                    LogUtils.i(TAG, "DISMISS_DIALOG");
                }
            } else if (status == FMMessenger.Status.SEARCH_ALL) {
            	searchAllStatusUpdate((Boolean) obj);
            } else if (status == FMMessenger.Status.SEARCH_ONE) {
            	searchOneStatusUpdate((Boolean) obj);
            }
        }

    };

    protected void audioModeChange(DialogInterface dialog, int item){
        // The first dialog item selects the speaker. Any other item selects the headset.
        if (item == 0) {
            mMessenger.broadcastAction(FMMessenger.Action.SET_AUDIO_MODE, FMMessenger.AudioMode.SPEAKER);
        } else {
            mMessenger.broadcastAction(FMMessenger.Action.SET_AUDIO_MODE, FMMessenger.AudioMode.HEADSET);
        }
        // The dialog is closed right away. The new mode is recorded when the service reports it
        // back.
        dialog.cancel();
    }

    /**
     * Sends the RDS switch and clears the cached PS and RT. Turning RDS off empties the view text;
     * turning it on shows the stored text for the current frequency and requests fresh data.
     */
    protected void rdsEnable(boolean isChecked){
        LogUtils.i(TAG, "rdsEnable: " + isChecked);
        rdsChange(isChecked);
        mCurrentRDS = "";
        mStatusRT = "";
        mStatusPS = "";
        if (!isChecked) {
            mView.setRdsText(10, "");
        } else {
            setRDSFromSharedPrefs();
            getRDS();
        }
    }

    /**
     * Does nothing while mIsPowerOn is false or when the stored frequency differs from
     * mCurrentFreq. A missing RDS_FREQ reads as -1.
     */
    private void setRDSFromSharedPrefs() {
    	LogUtils.i(TAG,"mIsPowerOn"+mIsPowerOn);
    	if(mIsPowerOn){
        String rds_txt = mSharedPrefs.getString(RDS_TEXT, "");
        int rds_freq = mSharedPrefs.getInt(RDS_FREQ, ILLEGAL_FREQ);
        LogUtils.i(TAG, "rdsText: %s , rdsFreq: %d", rds_txt, rds_freq);
        LogUtils.i(TAG,"mCurrentFreq"+mCurrentFreq);
        if (mCurrentFreq == rds_freq) {
            mView.setRdsText(0, mSharedPrefs.getString(RDS_TEXT, ""));
       	     }
    	}
    }

    /**
     * Reads the value in MHz from the edit field, or from its hint when the field is empty, and
     * converts it to kHz. With a comma separator, "101,3" becomes "101.3" and then 101300. Only
     * the Enter key acts: a lone "." or a value outside the device range shows a toast, and
     * anything else closes the dialog and tunes. It always returns false, so the key event is
     * never consumed here.
     */
    protected boolean enterFrequency(View view, int keyCode, KeyEvent event){
        EditText frequencySetEdit = (EditText) view;
        String userFre = frequencySetEdit.getText().toString();
        String cur_fre;
        if (userFre.equals("")) {
            cur_fre = frequencySetEdit.getHint().toString();
        } else {
            cur_fre = frequencySetEdit.getText().toString();
        }
        if (Utils.isSeparatorComma()) {
            cur_fre = cur_fre.replace(",", ".");
        }
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (cur_fre.equals(".")) {
            	showToast(R.string.enterfre_not_right);
            } else {
                int usr_enter = (int) (Double.valueOf(cur_fre) * 1000);
                if (usr_enter < Utils.getMinFrequence(mContext) || usr_enter > Utils.getMaxFrequence(mContext)) {
                    showToast(R.string.enterfre_not_right);
                } else {
                    removeDialog(FMDialog.ENTER_FREQUENCE_DIALOG);
                    LogUtils.i(TAG, "ENTER_FREQUENCE_DIALOG");
                    setFrequency(usr_enter);
                }
            }
            return false;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.i(TAG,"onCreate");
        // The favorites thread must run before mView.init below receives it.
        initFavHandlerThread();
        // show tips of scan channels
        if (ScanChannelsTips.isFirstTime(this)){
            if (mIsSeekingAll) {
                abortSearch();
            }
            mTips = new ScanChannelsTips(this);
        }
        // Runs before the view is built, so the doze whitelist request happens on this onCreate.
        checkDozeMode();
        mDefaultName = getString(R.string.default_name_text);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (getIntent() != null) {
            mIsFromWidget = getIntent().getBooleanExtra("isFromWidget", false);
        }
        mFMstart = true;
        mContext = this;

        // get main view
        try {
            // An inflate failure finishes the activity, and mView stays null.
            mView = (FMReceiveView) View.inflate(this, R.layout.activity_fm, null);
        }
        catch (InflateException e){
            LogUtils.e(TAG, e, "Error inflating class <unknown> in onCreate function");
            finish();
        }

        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Preferences and the data operator must exist before the stored last frequency is read.
        dbManager = new FMDataOperator(this);
        // set init frequency
        mCurrentFreq = dbManager.getLastFreq(mSharedPrefs);
        mView.setCurrentFreq(mCurrentFreq);

        if (mView == null) {
            finish();
        }else{
            mView.init( mFavHandlerThread,this);
            setContentView(mView);
            mView.disableButton();
            // The controls stay disabled until power and headset statuses arrive from the service.
            mView.setPowerButtonActive(false);
        }

        mView.setSeekBarFre(mCurrentFreq);
        mView.setFreText(mCurrentFreq);

        mTuneUpButton = (ImageButton) findViewById(R.id.tune_up);
        mTuneDownButton = (ImageButton) findViewById(R.id.tune_down);
        // The tune buttons get their own click listener in addition to the
        // IRadioViewRxTouchEventHandler callbacks.
        mTuneUpButton.setOnClickListener(mOnClickListener);
        mTuneDownButton.setOnClickListener(mOnClickListener);

        // The power and mute flags come back from the saved state, but the RDS flag is read from
        // preferences rather than from the saved "mRDSStatus".
        if (savedInstanceState != null) {
            mIsPowerOn = savedInstanceState.getBoolean("mIsPowerOn", false);
            mIsMuted = savedInstanceState.getBoolean("mIsMuted", false);
            mRDSStatus = dbManager.getrdsEnable(mSharedPrefs);
            if (dbManager != null)
            dbManager.putrdsEnable(mSharedPrefs, mRDSStatus);
        }

		// Both receivers are unregistered in onDestroy.
		IntentFilter switchUserFilter = new IntentFilter(Intent.ACTION_USER_BACKGROUND);
		switchUserFilter.addAction(Intent.ACTION_USER_FOREGROUND);
		registerReceiver(userSwitcherReceiver, switchUserFilter);

		IntentFilter screenFilter = new IntentFilter();
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(mScreenChangedReceiver, screenFilter);

        try {
        	mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        	if (mTelephonyManager != null){
        		// The listener is removed with LISTEN_NONE in onDestroy. The current call state is
        		// read once, so mPhoneStateHasCalls is correct before the first callback.
        		mTelephonyManager.listen(mPhoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);
        		int state = mTelephonyManager.getCallState(); 
        		if (state == TelephonyManager.CALL_STATE_OFFHOOK
        	            || state == TelephonyManager.CALL_STATE_RINGING) {
        	    	mPhoneStateHasCalls = true;
        	    } else {
        	    	mPhoneStateHasCalls = false;
        	    }
        	}
        } catch(Exception e){
            e.printStackTrace();
        }

        if (dbManager == null) {
            dbManager = new FMDataOperator(this);
        }

		isRestart = false;
		// Binding comes last, after the view, preferences and listeners it relies on are ready.
		bindservice();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtils.i(TAG,"onStart");
        // Sends the StopNotification broadcast every time the activity becomes visible.
        check2StopNotification();
    }

    private void check2StopNotification() {
        Intent intent = new Intent("com.ralsalia.fmradio.service.StopNotification");
        sendBroadcast(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtils.i(TAG,"onRestart");
        // Marks that this start comes back from a stop. mSwitchStateRun then powers on only to
        // restore power lost to a user switch. onStop and onCreate clear the flag.
        isRestart = true;
    }

    @Override
    protected void onResume() {
        LogUtils.i(TAG, "onResume");

        // Allows headset-triggered auto power-on while the activity is in the foreground. onPause
        // withdraws it.
        if(mService != null){	
          mService.setStartFlagForHeadset(true);
        }
        
        // update scan channels tips if its not null
        if (mTips != null && !mTips.isAdd()) {
            // Tips are shown only with a headset. Without one, the headset-missing path runs
            // instead.
            if (isHeadsetPlugged()) {
                mTips.onResume();
            } else {
                headsetStatusUpdate(false);
            }
        }
        if (mTips == null && !isHeadsetPlugged()){
        	headsetStatusUpdate(false);
        }

        // A scan that is still running gets its searching dialog back after the activity returns.
        if (mIsSeekingAll) {
            showDialog(FMDialog.SHOW_SEARCHING_DIALOG);
        }
        
        // Initialize radio view
        mCurrentFreq = dbManager.getLastFreq(mSharedPrefs);
        mCurrentAudioMode = dbManager.getAudioMode(mSharedPrefs);
        FMChannelBean bean = dbManager.getChannel(mCurrentFreq);
        if (bean != null) {
            mView.setStarImage(bean.getChannel_image());
            mView.setChannelText(bean.getChannel_name());
        }
        mView.setCurrentFreq(mCurrentFreq);
        mView.setFreText(mCurrentFreq);
        mView.setSeekBarFre(mCurrentFreq);
        mView.updateFavoriteView();

        // restore the saved RDS text and request fresh RDS data
        if (getCurrentRdsEnable()) {
            setRDSFromSharedPrefs();
            getRDS();
        }
        // super.onResume is called after the view has been refreshed.
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only power and mute from this bundle are read back in onCreate. The RDS flag is written
        // too, but onCreate takes it from preferences.
        if (dbManager != null) {
        mRDSStatus = dbManager.getrdsEnable(mSharedPrefs);
		}
        outState.putBoolean("mIsPowerOn", isFMPowerOn());
        outState.putBoolean("mIsMuted", isMuted());
        outState.putBoolean("mRDSStatus", mRDSStatus);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        LogUtils.i(TAG,"onPause");
    	// Pausing leaves shake mode and persists the frequency and audio mode, which onResume and
    	// power-on read back.
    	if (mTips != null && mTips.isAdd()) {
      	  mTips.onPause();
        }
        if (mView != null) {
            mIsInShakeMode = false;
            mView.stopShakeAnimation();
            invalidateOptionsMenu();
        }
        dbManager.putLastFreq(mSharedPrefs, mCurrentFreq);
        dbManager.putAudioMode(mSharedPrefs, mCurrentAudioMode);
        // The orientation is recorded here, and the POP_SEARCH_DIALOG case compares it to decide
        // whether to suspend RDS.
        mScreenOrientation = mContext.getResources().getConfiguration().orientation;
        if(mService != null){	
          mService.setStartFlagForHeadset(false);
        }
        super.onPause();
    }

    /**
     * Keeps mPhoneStateHasCalls in step with the telephony call state. When a call ends after one
     * was seen, the power button becomes clickable again.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
     @Override
     public void onCallStateChanged(int state, String incomingNumber) {
      LogUtils.i(TAG, "mPhoneStateListener state: "+state);
         switch (state) {
         case TelephonyManager.CALL_STATE_OFFHOOK:
         case TelephonyManager.CALL_STATE_RINGING:
             if (!mPhoneStateHasCalls)
                 mPhoneStateHasCalls = true;
             break;
         default:
             if (mPhoneStateHasCalls){
                 mPhoneStateHasCalls = false;
                 mView.setPowerButtonClickable(true);
             }
      break;
    }
    super.onCallStateChanged(state, incomingNumber);
   }
 };
 private TelephonyManager mTelephonyManager;

    @Override
    protected void onStop() {
        // Leaving the foreground clears isRestart and pauses the tips view.
        LogUtils.i(TAG, "onStop()");
        super.onStop();
        isRestart = false;
        if (mTips != null && mTips.isAdd()) {
        	mTips.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        LogUtils.i(TAG, "onDestroy()");
        // bindservice
        unbindservice();
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(RDS_TEXT, "");
        editor.commit();
        unregisterReceiver(mScreenChangedReceiver);
        unregisterReceiver(userSwitcherReceiver);
        try{
        if (mTelephonyManager == null){
          mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        }
        mTelephonyManager.listen(mPhoneStateListener,PhoneStateListener.LISTEN_NONE);
        }catch(Exception e){
       e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // After any permission result, the airplane dialog is shown in airplane mode, or else the
        // earphone dialog when no headset is present.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            if (mAirplaneMode) {
                showDialog(FMDialog.AIRPLANE_DIALOG);
            }
            else {
                if (!isHeadsetPlugged()) {
                    showDialog(FMDialog.EARPHONE_PLUG_DIALOG);
                }
            }
        } catch (IllegalStateException e) {
            LogUtils.e(TAG, e, "SHOW_DIALOG_ERR occurred when the system apply permissions.");
            e.printStackTrace();
        }
    }

    /**
     * Set in onRestart and cleared in onCreate, onStop and before a headset-triggered run is
     * posted.
     */
    private boolean isRestart = false;

    // powers FM on after a delay when the headset is plugged in, if nothing prevents it
    private Runnable mSwitchStateRun = new Runnable() {
        // Auto power-on needs no call, a connected service, airplane mode off in system settings,
        // FM currently off and sPowerStateSaved true. On a restart it powers on only to undo a
        // user-switch power-off. Whatever happens, both static flags are reset afterwards.
        @Override
        public void run() {
            boolean isAirplaneModeOn = Settings.System.getInt(mContext.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
            LogUtils.i(TAG, "isAirplaneModeOn: %b, sPowerStateSaved: %b", isAirplaneModeOn, sPowerStateSaved);
            if (!mPhoneStateHasCalls && mIsConnected && !isAirplaneModeOn
                    && !isFMPowerOn() && sPowerStateSaved) {
                LogUtils.i(TAG, "mSwitchStateRun switchPlayState");
                if (!isRestart) {
                    switchPlayState();
                } else if (switchUserStatus == USER_FOREGROUND && offBySwitchUser) {
                    switchUserStatus = USER_UNDEFINED;
                    offBySwitchUser = false;
                    switchPlayState();
                }
            }
            sPowerStateSaved = true;
            sIsHomeKeyPressed = false;
        }
    };

    /* ********************************************************
     *                   OptionsMenu Operation
     * ******************************************************** */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        prepareOptionsMenu(menu);
        // Any audio mode but the headset shows the speaker icon.
        if (mCurrentAudioMode != FMMessenger.AudioMode.HEADSET) {
            menu.findItem(AUDIO_MODE_ID).setIcon(R.drawable.icon_speakerout);
        } else {
            menu.findItem(AUDIO_MODE_ID).setIcon(R.drawable.icon_headset);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        optionsItemSelected(item);
        return super.onOptionsItemSelected(item);
    }

    /************************************************************************
     *                                Tools                                 *
     ***********************************************************************/
    /**
     * get the main View
     * 
     * @return the view object
     */
    public FMReceiveView getMainView() {
        return mView;
    }

    /**
     * get the current frequency of the fm app set
     * 
     * @return the current frequency
     */
    public int getCurrentFrequency() {
        return mCurrentFreq;
    }

    /**
     * get the current audio mode set
     * 
     * @return the current audio mode
     */
    public int getCurrentAudioMode() {
        return mCurrentAudioMode;
    }

    /**
     * get the current Rds_Enable set
     * @return the current RDS enable stauts
     */
    public boolean getCurrentRdsEnable() {
        if (dbManager != null) {
        mRDSStatus = dbManager.getrdsEnable(mSharedPrefs);
    	}
        return mRDSStatus;
    }

    /**
     * check the airplane mode has started or not
     * @return if air mode has started ,return true or else return false.
     */
    public boolean isAirplaneModeOn() {
        boolean isAirMode = Settings.System.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        LogUtils.i(TAG, "isAirMode,isAirplaneModeOn: %b", isAirMode);
        return isAirMode;
    }

    @Override
    public void handleLongClickButtonEvent(int btnId, ImageButton clickedBtn) {
        // A long press seeks to the next station through searchOneChannel; a short press steps by
        // 100 kHz through tuneNextChannel.
        switch (btnId) {
        case R.id.tune_up:
            searchOneChannel(false);
            break;
        case R.id.tune_down:
            searchOneChannel(true);
            break;
        default:
            break;
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.tune_up:
                    tuneNextChannel(1);
                    break;
                case R.id.tune_down:
                    tuneNextChannel(-1);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void handleClickButtonEvent(int btnId, ImageButton clickedBtn) {
        // The power state is read only for the log.
        boolean isPowerOn = getRadioStatus();
        LogUtils.i(TAG, "handleClickButtonEven,radioStatus:%b", isPowerOn);
        switch (btnId) {
        case R.id.star_button:
        	markFavoriteChannel(clickedBtn);
            break;
        case R.id.saved_down:
            tuneNextSaveChannel(-1);
            break;
        case R.id.tune_down:
            tuneNextChannel(-1);
            break;
        case R.id.play_stop:
            playOrStop();
            break;
        case R.id.tune_up:
            tuneNextChannel(1);
            break;
        case R.id.saved_up:
            tuneNextSaveChannel(1);
            break;
        default:
            break;
        }
    }

    /**
     * Cancels any pending headset auto power-on, so the user's press is not followed by a second
     * toggle.
     */
    private void playOrStop() {
        if (mSwitchStateRun != null) {
            mHandler.removeCallbacks(mSwitchStateRun);
            LogUtils.i(TAG, "playOrStop: remove callbacks since user clicks button");
        }
        switchPlayState();
    }

    /**
     * When FM is off, it refuses power without a headset, during a call or in airplane mode.
     * Otherwise it powers on, shows the busy dialog and re-sends unmute, audio mode, RDS and last
     * frequency from preferences. When FM is on and audible it powers off and mutes; when it is on
     * but muted it only unmutes. Each path that acts then asks the service to update the widget.
     */
    private void switchPlayState(){
        LogUtils.i(TAG,"switchPlayState mIsPowerOn= %b, mPowerButtonStatus= %b", mIsPowerOn, mPowerButtonStatus);
        if (!mIsPowerOn) {
            if (!isHeadsetPlugged() || mPhoneStateHasCalls || mAirplaneMode) {
	            		LogUtils.w(TAG, "switchPlayState can not be power on");
	            		return ;
            }
                setPowerOn();
	            mView.disableButton();
	            try {
	            	if (this.isResumed()) {
                    showDialog(FMDialog.SHOW_BUSY_DIALOG);
	                }
	            } catch (IllegalArgumentException e) {
	                LogUtils.e(TAG, e, "DISMISS_SHOW_BUSY_DIALOG_ERR occurred when the user switch the play status.");
	            }
                // add backup setting for fm power on
                setMute(false);
                setAudioMode(dbManager.getAudioMode(mSharedPrefs));
                rdsChange(dbManager.getrdsEnable(mSharedPrefs));
                setFrequency(dbManager.getLastFreq(mSharedPrefs));
        } else {
            if (mPowerButtonStatus) {
        		setPowerOff();
        		mView.disableButton();
        		setMute(true);
            } else {
        			mView.disableButton();
                setMute(false);
            }
        }
        // add for widget update
        Intent intent = new Intent("com.ralsalia.fmradio.FMService.widget.UPDATE");
        intent.setComponent(SERVICE_COMPONENT_NAME);
        startService(intent);
    }

    public static String changeToString(int value) {
        // Converts kHz to MHz for display. Values of 100.0 MHz and above get one decimal and
        // values below get two, so 87500 is shown as "87.50" and 101300 as "101.3". Anything
        // outside 87.5–108 MHz gives an empty string.
        float frequency = value * 1.0F / 1000.0F;
        if (frequency < 87.5 || frequency > 108) {
        	return "";
        } else {
            if (frequency >= 100.0) {
                if (Utils.isSeparatorComma()) {
                    return String.format("%.1f", frequency).replace(".",",");
                }
                return String.format(Locale.ENGLISH,"%.1f", frequency);
            } else {
                if (Utils.isSeparatorComma()) {
                    return String.format("%.2f", frequency).replace(".",",");
                }
                return String.format(Locale.ENGLISH,"%.2f", frequency);
            }
        }
    }

    /**
     * Same formatting as changeToString(int), but the accepted range comes from the device limits
     * in Utils instead of fixed 87.5–108 MHz.
     */
    public static String changeToString(Context context,int value) {
        double frequency = Utils.formatFreqToDouble(value);
        if (frequency < Utils.formatFreqToDouble(Utils.getMinFrequence(context)) || frequency > Utils.formatFreqToDouble(Utils.getMaxFrequence(context))) {
            return "";
        } else {
            if (frequency >= 100.0) {
                if (Utils.isSeparatorComma()) {
                    return String.format("%.1f", frequency).replace(".",",");
                }
                return String.format(Locale.ENGLISH,"%.1f", frequency);
            } else {
                if (Utils.isSeparatorComma()) {
                    return String.format("%.2f", frequency).replace(".",",");
                }
                return String.format(Locale.ENGLISH,"%.2f", frequency);
            }
        }
    }

    /**
     * Frequencies outside the device range leave the view unchanged. The channel lookup runs on an
     * AsyncTask, and the view is updated on the main thread.
     */
    private void updateRadioView() {
        final int  frequency = mCurrentFreq;
        if (frequency < Utils.getMinFrequence(mContext) || frequency > Utils.getMaxFrequence(mContext)) {
            return;
        }

        AsyncTask<Integer, Void, ArrayList<Object>> task = new AsyncTask<Integer, Void, ArrayList<Object>>() {
            @Override
            protected ArrayList<Object> doInBackground(Integer... para) {
                ArrayList<Object> result = new ArrayList<Object>();
                FMChannelBean bean = null;
                try {
                    bean = dbManager.getChannel(para[0]);

                } catch (RuntimeException e) {
                    LogUtils.e(TAG, e, "AsyncTask,doInBackground,Exception happened");
                    e.printStackTrace();
                }

                // The result always has two slots: the saved name, or null, and the star image id,
                // or 0 for no saved channel.
                if (bean != null) {
                    result.add(bean.getChannel_name());
                    result.add(bean.getChannel_image());
                } else {
                    result.add(null);
                    result.add(0);
                }
                return result;
            }

            @Override
            protected void onPostExecute(ArrayList<Object> result) {
                String name = (String) result.get(0);
                Integer startimageId = (Integer) result.get(1);
                if (name == null) {
                    name = mDefaultName;
                }
                // frequencies set from the seek bar already show their value
                if (!sPendingSeekBarFreqs.contains(new Integer(frequency))) {
                    mView.setSeekBarFre(frequency);
                    mView.setFreText(frequency);
                }
                else {
                    sPendingSeekBarFreqs.remove(new Integer(frequency));
                }
                mView.setStarImage(startimageId);
                mView.setChannelText(name);
            }
        };
        task.execute(frequency);
    }

    /**
     * Power is possible with a wired headset, no call and no airplane mode. The button shows
     * "playing" when FM is on and unmuted. The view is touched only when one of these two values
     * changes from the cached fields, so repeated calls with the same state do nothing.
     */
    private void updatePowerButtonStatus() {
        boolean canPower = isHeadsetPlugged() && !mPhoneStateHasCalls && !mAirplaneMode;
        boolean powerButtonStatus = !isMuted() && isFMPowerOn();
        LogUtils.i(TAG, "updatePowerButtonStatus: canPowerOn: %b, powerButtonStatus: %b", canPower, powerButtonStatus);
        if (mCanPowerOn != canPower || mPowerButtonStatus != powerButtonStatus) {
            mCanPowerOn = canPower;
            mPowerButtonStatus = powerButtonStatus;
            LogUtils.i(TAG, "updatePowerButtonStatus: setPowerButton");
            if (mCanPowerOn) {
                mView.setPowerButtonStatus(mPowerButtonStatus);
                mView.setPowerButtonClickable(true);
                if (mPowerButtonStatus){
                    mView.enableButton();
                } else {
                	mView.disableButton();
                }
            } else {
            	mView.disableButton();
                mView.setPowerButtonActive(false);
            }
        }
    }

    /**
     * Controls stay disabled during a single seek, and also while muted after it ends.
     */
    private void searchOneStatusUpdate(boolean value) {
    	boolean isMuted = isMuted();
        LogUtils.i(TAG, "searchOneStatusUpdate= %b, isMuted = %b", value, isMuted);
        if (value || isMuted) {
            mView.disableButton();
        } else {
            mView.enableButton();
        }
    }

    /**
     * While a full scan runs, the searching dialog is shown if the activity is resumed and the
     * controls are disabled. The end of the scan reverses both.
     */
    private void searchAllStatusUpdate(boolean value) {
        LogUtils.i(TAG, "searchAllStatusUpdate " + value);
        if (value) {
        	 try {
                 if (this.isResumed()) {
                     showDialog(FMDialog.SHOW_SEARCHING_DIALOG);
                 }
             } catch (IllegalArgumentException e){
                 LogUtils.e(TAG, e, "SHOW_SEARCHING_DIALOG_ERR occurred when fm is searching all.");
             }
            mView.disableButton();
        } else {
            removeDialog(FMDialog.SHOW_SEARCHING_DIALOG);
            mView.enableButton();
            LogUtils.i(TAG, "DISMISS_SEARCHING_DIALOG");
        }
    }

    /**
     * Steps to the next 100 kHz boundary through integer division. 87550 with +1 gives 876 * 100 =
     * 87600, and with -1 gives 87400. Stepping past the maximum wraps to the minimum, and the
     * reverse.
     */
    private void tuneNextChannel (int direct) {
        LogUtils.i(TAG,"tuneNextChannel direct: %d", direct);
        int frequency = mCurrentFreq;
        frequency = frequency / 100 + direct;
        frequency *= 100;
        if (frequency > Utils.getMaxFrequence(mContext)) {
            frequency = Utils.getMinFrequence(mContext);
        }else if (frequency < Utils.getMinFrequence(mContext)) {
            frequency = Utils.getMaxFrequence(mContext);
        }
        setFrequency(frequency);
    }

    /**
     * getRoundPosition returns -1 when no saved channel is available in that direction. In that
     * case a plain seek runs instead, up for a positive direction and down for a negative one.
     */
    private void tuneNextSaveChannel(int direct){
        LogUtils.i(TAG,"tuneNextSaveChannel direct:%d",direct);
        int idkey = dbManager.getRoundPosition(mCurrentFreq, direct);
        LogUtils.d(TAG,"tuneNextSaveChannel idkey:%d",idkey);
        if (idkey != -1) {
            int frequency = dbManager.getFrequency(idkey);
            mMessenger.broadcastAction(FMMessenger.Action.SET_FREQUENCY, frequency);
        } else {
            // no saved channel in that direction, seek the next one instead
            if (direct > 0) {
                mMessenger.broadcastAction(FMMessenger.Action.SEEK,false);
            } else if (direct < 0) {
                mMessenger.broadcastAction(FMMessenger.Action.SEEK, true);
            }
        }
    }
    private void gotoChannelList () {
        Intent intent = new Intent().setClass(this, FMChannelList.class);
        startActivity(intent);
    }

    protected Toast getToast() {
        return mToast;
    }

    /**
     * Reports false while no service is bound.
     */
    private boolean isFMPowerOn() {
        boolean ret = false;
        if(mService != null){
            ret = mService.isFMPowerOn();
        }
        return ret;
    }

    private boolean isMuted() {
        boolean ret = false;
        if(mService != null){
            ret = mService.isMuted();
        }
        return ret;
    }

    /**
     * The AudioManager is fetched once and then reused. Only wired headsets count.
     */
    private boolean isHeadsetPlugged(){
        if(mAudioManager == null){
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        return mAudioManager.isWiredHeadsetOn();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (mView != null && mIsInShakeMode) {
                mIsInShakeMode = false;
                mView.stopShakeAnimation();
                invalidateOptionsMenu();
                return true;
            }
        default:
            ret = super.onKeyUp(keyCode, event);
        }
        return ret;
    }

    /**
     * Toggles the star for the current frequency while a headset is present. With six or more
     * favorites and the current channel not starred, it enters shake mode instead, so the user
     * picks one to replace through replaceFavorite.
     */
    private void markFavoriteChannel(final ImageButton starButton) {
        if (isHeadsetPlugged()) {
            FMDataOperator operator = new FMDataOperator(this);
            operator.setSelection("channelImage!=0");
            Cursor cr = operator.getCursor(this);
            // An already starred channel may always be toggled off, even when six favorites exist.
            boolean isMark = new FMDataOperator(this).getStarImageId(this,mCurrentFreq) != 0;
            try {
                // favorites are full: let the user pick one to replace
                if (cr.getCount() >= 6 && !isMark) {
                    if (mToast == null) {
                        mToast = Toast.makeText(
                            this,getResources().getString(R.string.replace_favorite_notify),Toast.LENGTH_SHORT);
                    }
                    mToast.cancel();
                    mToast = Toast.makeText(
                            this,getResources().getString(R.string.replace_favorite_notify),Toast.LENGTH_SHORT);
                    mToast.show();
                    mIsInShakeMode = true;
                    mView.startShakeAnimation();
                    invalidateOptionsMenu();
                    return;
                }
            } catch(Exception e) {
                LogUtils.e(TAG, e, "markFavoriteChannel.Cursor throws exception");
            } finally {
                if (cr != null) {
                    cr.close();
                }
            }

            final int freq = mCurrentFreq;
            // The star is disabled until the background update finishes, so a second tap cannot
            // start a parallel toggle.
            mView.setStarEable(false);
            AsyncTask<Integer, Void, FMChannelBean> task = new AsyncTask<Integer, Void, FMChannelBean>() {
                @Override
                protected FMChannelBean doInBackground(Integer... params) {
                    // An existing channel has its star flipped. An unknown frequency becomes a new
                    // starred channel, named after the highest channel number plus one and given
                    // the highest id plus one, with 1 used when either query returns -1.
                    FMChannelBean bean = dbManager.getChannel(params[0]);
                    if (bean != null) {
                        if (bean.getChannel_image() != 0) {
                            bean.setChannel_image(0);
                        } else {
                            bean.setChannel_image(R.drawable.icon_favorite);
                        }
                        dbManager.updateChannel(bean);
                    } else {
                        bean = new FMChannelBean();
                        bean.setFrequency(freq);
                        bean.setChannel_image(R.drawable.icon_favorite);
                        long maxN = dbManager.getMaxChannelNumber();
                        if (maxN != -1) {
                            bean.setChannel_name(mDefaultName + " " + (maxN + 1));
                        } else {
                            bean.setChannel_name(mDefaultName + " 1");
                        }
                        int maxID = dbManager.getMaxID();
                        bean.setId(maxID > -1 ? maxID + 1 : 1);
                        dbManager.insertChannel(bean);
                    }
                    return bean;
                }

                @Override
                protected void onPostExecute(FMChannelBean result) {
                    // An image id of 0 means the channel is no longer a favorite.
                    if (result.getChannel_image() == 0) {
                        starButton.setImageResource(R.drawable.icon_favoritedisable);
                        showToast(R.string.toast_channel_deleted);
                    } else {
                        starButton.setImageResource(R.drawable.icon_favorite);
                        showToast(R.string.toast_channel_added);
                    }
                    mView.setChannelText(result.getChannel_name());
                    mView.setStarEable(true);

                    Intent intent = new Intent("com.ralsalia.fmradio.FMService.widget.UPDATE");
                    intent.setComponent(SERVICE_COMPONENT_NAME);
                    startService(intent);
                    if (mView != null) {
                        mView.updateFavoriteView();
                    }
                }
            };
            task.execute(new Integer[] {freq});
        }
    }

    @Override
    public boolean get_enable_btn_onTouch() {
        return false;
    }

    @Override
    public boolean getRadioStatus() {
        return mIsPowerOn;
    }

    @Override
    public void handlerOnProgressChangedEvent(SeekBar seekBar, int progress, boolean fromUser) {
        // The view's bar value is multiplied by 10 to get the frequency unit that setFrequency
        // takes. Dragging only updates the text, and tuning waits for the release.
        int fre = (mView.getFreFromBar(progress)) * 10;
        mView.setFreText(fre);
    }

    @Override
    public void handleOnStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        int fre = (mView.getFreFromBar(progress)) * 10;
        // The frequency is recorded before tuning, so its FREQUENCY echo does not redraw the bar
        // again.
        sPendingSeekBarFreqs.add(new Integer(fre));
        setFrequency(fre);
    }

    @Override
    public void setFrequencyNow(int aFreq) {
        setFrequency(aFreq);
    }

    @Override
    public void replaceFavorite(final ImageButton starButton, int replaceFreq) {
        replaceFavoriteChannel(starButton,replaceFreq);
    }

    /**
     * Without a headset, shake mode ends and nothing changes. Otherwise the chosen favorite loses
     * its star and the current frequency gains one, and a new channel is created if none is saved.
     */
    private void replaceFavoriteChannel(final ImageButton starButton, int replaceFreq) {
        if (!isHeadsetPlugged()) {
            mIsInShakeMode = false;
            mView.stopShakeAnimation();
            invalidateOptionsMenu();
            return;
        }
        final int freq = mCurrentFreq;
        mView.setStarEable(false);
        AsyncTask<Integer, Void, FMChannelBean> task = new AsyncTask<Integer, Void, FMChannelBean>() {
            @Override
            protected FMChannelBean doInBackground(Integer... params) {
                // params[0] is the current frequency and params[1] is the favorite being replaced.
                FMChannelBean bean = dbManager.getChannel(params[0]);
                FMChannelBean beanToReplace = dbManager.getChannel(params[1]);
                if (beanToReplace != null) {
                    beanToReplace.setChannel_image(0);
                    dbManager.updateChannel(beanToReplace);
                }
                if (bean != null) {
                    bean.setChannel_image(R.drawable.icon_favorite);
                    dbManager.updateChannel(bean);
                } else {
                    bean = new FMChannelBean();
                    bean.setFrequency(mCurrentFreq);
                    bean.setChannel_image(R.drawable.icon_favorite);
                    long maxN = dbManager.getMaxChannelNumber();
                    if (maxN != -1) {
                        bean.setChannel_name(mDefaultName + " " + (maxN + 1));
                    } else {
                        bean.setChannel_name(mDefaultName + " 1");
                    }
                    int maxID = dbManager.getMaxID();
                    // The new id is the highest id plus one, or 1 when that id is not positive.
                    bean.setId(maxID > 0 ? (maxID + 1) : 1);
                    dbManager.insertChannel(bean);
                }
                return bean;
            }

            @Override
            protected void onPostExecute(FMChannelBean result) {
                if (result.getChannel_image() == 0) {
                    starButton.setImageResource(R.drawable.icon_favoritedisable);
                    showToast(R.string.toast_channel_deleted);
                } else {
                    starButton.setImageResource(R.drawable.icon_favorite);
                    showToast(R.string.toast_channel_added);
                }
                mView.setChannelText(result.getChannel_name());
                mView.setStarEable(true);
                Intent intent = new Intent("com.ralsalia.fmradio.FMService.widget.UPDATE");
                intent.setComponent(SERVICE_COMPONENT_NAME);
                startService(intent);
                mIsInShakeMode = false;
                mView.stopShakeAnimation();
                invalidateOptionsMenu();
                if (mView != null)
                    mView.updateFavoriteView();
            }
        };
        task.execute(new Integer[] {
            freq, replaceFreq
        });
    }

    /**
     * Cancels the previous toast, so rapid actions show only the latest message.
     */
    private void showToast(int resId) {
        if (null != mToast) {
            mToast.cancel();
        }
        mToast = Toast.makeText(mContext, resId, Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * Shows the searching dialog only while resumed, but the scan is started regardless.
     */
    protected void searchChannels() {
        try {
            if (this.isResumed()) {
                showDialog(FMDialog.SHOW_SEARCHING_DIALOG);
            }
        } catch (IllegalArgumentException e) {
            LogUtils.e(TAG, e, "SHOW_BUSY_DIALOG_ERR occurred when searching channels.");
        }
        mView.disableButton();
        seekAllChannels();
    }

    /**
     * Unlike searchChannels, showDialog is not wrapped in a try here.
     */
    protected void searchOneChannel(boolean direction) {
        if(this.isResumed()){
            showDialog(FMDialog.SHOW_SEARCHING_DIALOG);
        }
        mView.disableButton();
        seekOneChannel(direction);
    }

    /**
     * Turns FM off only if it was on, and clears mFMstart before finishing.
     */
    protected void exitApp() {
        if (mIsPowerOn) {
            setMute(true);
            setPowerOff();
        }
        mFMstart = false;
        finish();
    }

    /**
     * Finishes without changing power.
     */
    protected void exitAppByListener() {
        finish();
    }

    /**
     * Saves the current frequency as a non-favorite channel named after the highest channel number
     * plus one, for example 3 gives the default name plus " 4", with 1 when none exist. The id
     * follows the same max-plus-one rule.
     */
    protected void saveCurrentChannel() {
        final int frequency = mCurrentFreq;
        long maxN = dbManager.getMaxChannelNumber();
        if (maxN == -1) {
            maxN = 1;
        } else {
            maxN = maxN + 1;
        }
        int maxID = dbManager.getMaxID();
        final String channelName = mDefaultName + " " + maxN;
        FMChannelBean bean = new FMChannelBean();
        bean.setChannel_image(0);
        bean.setId(maxID > -1 ? (maxID + 1) : 1);
        bean.setFrequency(frequency);
        bean.setChannel_name(channelName);
        dbManager.insertChannel(bean);
        mView.setChannelText(channelName);
    }

    /**
     * After deleting, it moves to the next saved channel upward, or seeks when there is none.
     */
    protected void deleteChannel() {
        final int frequency = mCurrentFreq;
        FMChannelBean bean = dbManager.getChannel(frequency);
        dbManager.deleteChannel(bean);
        tuneNextSaveChannel(1);
        if(mView != null){
            mView.updateFavoriteView();
        }
    }

    /**
     * legitimateCheck returns 0 for an accepted name, and the toasts show that 1 means empty, 2
     * illegal and 3 repeated. An accepted name renames the channel at lastFreq, and the view and
     * widget are refreshed only when that is the current frequency. It returns true when the name
     * was rejected.
     */
    protected boolean editChannelName(DialogInterface dialog , int whichButton,int lastFreq){
        EditText edit = (EditText) ((Dialog) dialog).findViewById(R.id.edit_view);
        final String name = edit.getText().toString();
        final int frequency = mCurrentFreq;
        final int checkN = Util.legitimateCheck(name, dbManager);
        boolean flagRefresh = false;
        if (name != null && checkN == 0) {
            if (lastFreq != frequency) {
                FMChannelBean bean = dbManager.getChannel(lastFreq);
                bean.setChannel_name(name);
                dbManager.updateChannel(bean);
            } else {
                FMChannelBean bean = dbManager.getChannel(frequency);
                bean.setChannel_name(name);
                dbManager.updateChannel(bean);
                mView.setChannelText(name);
                Intent intent = new Intent("com.ralsalia.fmradio.FMService.widget.UPDATE");
                intent.setComponent(SERVICE_COMPONENT_NAME);
                startService(intent);
            }
        } else {
            flagRefresh = true;
            Toast toast = FMDialog.getDialogToast();
            if (toast != null) {
                toast.cancel();
            }
            switch (checkN) {
                case 1:
                    if (mToast == null) {
                        mToast = Toast.makeText(this,getResources().getString(R.string.name_empty_msg),Toast.LENGTH_SHORT);
                    }
                    mToast.cancel();
                    mToast = Toast.makeText(this,getResources().getString(R.string.name_empty_msg),Toast.LENGTH_SHORT);
                    mToast.show();
                    break;
                case 2:
                    if (mToast == null) {
                        mToast = Toast.makeText(this,getResources().getString(R.string.name_illegal_msg),Toast.LENGTH_SHORT);
                    }
                    mToast.cancel();
                    mToast = Toast.makeText(this,getResources().getString(R.string.name_illegal_msg),Toast.LENGTH_SHORT);
                    mToast.show();
                    break;
                case 3:
                    if (mToast == null) {
                        mToast = Toast.makeText(this,getResources().getString(R.string.name_repeat_msg),Toast.LENGTH_SHORT);
                    }
                    mToast.cancel();
                    mToast = Toast.makeText(this,getResources().getString(R.string.name_repeat_msg),Toast.LENGTH_SHORT);
                    mToast.show();
                    break;
                default:
                    break;
            }
        }
        return flagRefresh;
    }

    /**
     * Most items are usable only when FM is on, unmuted and not in shake mode. A saved frequency
     * enables Delete and shows Edit Name instead of Save. The RDS check mark always mirrors the
     * stored preference, and the RDS item is hidden by the product property or when the RDS
     * feature flag is off.
     */
    public boolean prepareOptionsMenu(Menu menu){
        int frequency = mCurrentFreq;
        if(isFMPowerOn() && !isMuted() && !mIsInShakeMode){
            menu.findItem(AUDIO_MODE_ID).setEnabled(true);
            menu.findItem(RDS_ENABLE_ID).setEnabled(true);
            menu.findItem(SAVE_CHANNEL_ID).setEnabled(true);
            menu.findItem(ENTER_FREQUENCE_ID).setEnabled(true);
            menu.findItem(AUTO_SEARCH_ID).setEnabled(true);
            menu.findItem(CHANNEL_LIST_ID).setEnabled(true);
            if(dbManager != null){
                boolean flagdbcount = dbManager.isInDB(frequency);
                LogUtils.d(TAG,"prepareOptionsMenu, mRDSStatus: %b ,flagdbcount: %b",mRDSStatus,flagdbcount);
                if(flagdbcount){
                    menu.findItem(DELETE_ID).setEnabled(true);
                    menu.findItem(SAVE_CHANNEL_ID).setVisible(false);
                    menu.findItem(EDIT_NAME_ID).setVisible(true);
                }else{
                    menu.findItem(DELETE_ID).setEnabled(false);
                    menu.findItem(SAVE_CHANNEL_ID).setVisible(true);
                    menu.findItem(EDIT_NAME_ID).setVisible(false);
                }
            }
            if (dbManager != null && dbManager.getrdsEnable(mSharedPrefs)) {
                menu.findItem(RDS_ENABLE_ID).setChecked(true);
            } else {
                menu.findItem(RDS_ENABLE_ID).setChecked(false);
            }
        }else{
            menu.findItem(DELETE_ID).setEnabled(false);
            menu.findItem(AUDIO_MODE_ID).setEnabled(false);
            menu.findItem(ENTER_FREQUENCE_ID).setEnabled(false);
            menu.findItem(SAVE_CHANNEL_ID).setEnabled(false);
            menu.findItem(EDIT_NAME_ID).setVisible(false);
            menu.findItem(RDS_ENABLE_ID).setEnabled(false);
            menu.findItem(AUTO_SEARCH_ID).setEnabled(false);
            menu.findItem(CHANNEL_LIST_ID).setEnabled(false);
            if (dbManager != null && dbManager.getrdsEnable(mSharedPrefs)) {
                menu.findItem(RDS_ENABLE_ID).setChecked(true);
            } else {
                menu.findItem(RDS_ENABLE_ID).setChecked(false);
            }
        }
        if(SystemProperties.get("ro.tct.product").equals("ningbo")){
            menu.findItem(RDS_ENABLE_ID).setVisible(false);
        } else if(!Utils.getBoolean(mContext, "def_feature_fmradio_rds_on")){
        menu.findItem(RDS_ENABLE_ID).setVisible(false);
        }
        return true;
    }

    /**
     * Every selection returns true. Dialogs for editing names and entering a frequency are removed
     * first, so they are rebuilt for the current channel.
     */
    public boolean optionsItemSelected(MenuItem item){
		LogUtils.i(TAG, "optionsItemSelected: id="+item.getTitle());
		switch (item.getItemId()) {
		case CHANNEL_LIST_ID:
		    gotoChannelList();
		    break;
		case SAVE_CHANNEL_ID:
			saveCurrentChannel();
			break;
		case RDS_ENABLE_ID:
            rdsEnable(!item.isChecked());
    		break;
		case AUTO_SEARCH_ID:
            searchChannels();
            break;
		case AUDIO_MODE_ID:
            // toggle the audio mode
            if(dbManager
                    .getAudioMode(mSharedPrefs) == FMMessenger.AudioMode.HEADSET){
                // Toggles between headset and speaker based on the stored mode. The new mode is
                // persisted when audioModeStatusUpdate receives it.
                mMessenger.broadcastAction(
                        FMMessenger.Action.SET_AUDIO_MODE, FMMessenger.AudioMode.SPEAKER);
            }else {
                mMessenger.broadcastAction(
                        FMMessenger.Action.SET_AUDIO_MODE, FMMessenger.AudioMode.HEADSET);
            }
		    break;
		case EDIT_NAME_ID:
			try{
				removeDialog(FMDialog.OPTION_MENU_EDIT_NAME_DIALOG);
				if (this.isResumed()) {
					showDialog(FMDialog.OPTION_MENU_EDIT_NAME_DIALOG);
				}
			}catch (IllegalArgumentException e){
				LogUtils.e(TAG, e, "SHOW_BUSY_DIALOG_ERR occurred when user is click edit channel name.");
			}
			break;
		case EXIT_ID:
		    // exit
		    exitApp();
		    break;
		case DELETE_ID:
			try{
				if (this.isResumed()){
					showDialog(FMDialog.DIALOG_DELETE_CHANNEL_DIALOG);
				}
			}catch (IllegalArgumentException e){
				LogUtils.e(TAG, e, "SHOW_DIALOG_DELETE_CHANNEL_DIALOG_ERR occurred when delete is show.");
			}
			break;
		case ENTER_FREQUENCE_ID:
			try{
				removeDialog(FMDialog.ENTER_FREQUENCE_DIALOG);
				if (this.isResumed()) {
					showDialog(FMDialog.ENTER_FREQUENCE_DIALOG);
				}
			} catch(IllegalArgumentException e){
				LogUtils.e(TAG, e, "SHOW_ENTER_FREQUENCE_DIALOG_ERR occurred when the enter frequency is show.");
			}
	         break;
	    default:
	      break;
	    }
		return true;
	}

    /**
     * Stores whether FM was closed by doze mode.
     */
    public void setClosedByDoze(boolean closedByDoze) {
        // Creates the data operator lazily, because this can run from checkDozeMode before
        // onCreate sets dbManager.
        if (dbManager == null) {
            dbManager = new FMDataOperator(this);
        }
        SharedPreferences sharedPrefs_doze = PreferenceManager
                .getDefaultSharedPreferences(this);
        dbManager.setClosedByDoze(sharedPrefs_doze, closedByDoze);
    }

    /**
     * Reads whether FM was closed by doze mode, to decide whether the doze
     * whitelist should be requested again.
     */
    public boolean getClosedByDoze() {
        boolean closedByDoze;
        if (dbManager == null) {
            dbManager = new FMDataOperator(this);
        }
        SharedPreferences sharedPrefs_doze = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Reads through the same lazily created operator and default preferences as
        // setClosedByDoze.
        closedByDoze = dbManager.getClosedByDoze(sharedPrefs_doze);
        return closedByDoze;
    }

    /**
     * Requests the doze whitelist on first launch or after being closed by doze.
     */
    private void checkDozeMode() {
        // The whitelist is requested on each launch until the first-time flag is cleared, and
        // again after a doze shutdown. The doze flag is reset at once, but the first-time flag
        // waits for onActivityResult.
        if (isFirstTime() || getClosedByDoze()) {
            Utils.requestToDozeWhitelist(this, this.getPackageName());
            setClosedByDoze(false);
        }
    }

    /**
     * Whether the doze whitelist request has not been completed yet.
     */
    private boolean isFirstTime() {
        SharedPreferences sharedPrefs_doze = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Defaults to true, so a fresh install counts as the first time.
        boolean ret = sharedPrefs_doze.getBoolean(LAUNCHER_TIMES_FOR_DOZE , true);
        return ret;
    }

    /**
     * Marks the doze whitelist request as completed.
     */
    private void setCountForDoze() {
        SharedPreferences sharedPrefs_doze = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPrefs_doze.edit();
        editor.putBoolean(LAUNCHER_TIMES_FOR_DOZE, false);
        editor.commit();
    }


    @Override
    public void onActivityResult(int requestCode , int resultCode , Intent data) {
        // Request code 0 marks the doze request as done, whatever the resultCode. Other codes are
        // ignored.
        switch (requestCode) {
        case 0:
            setCountForDoze();
        default:
            break;
        }
    }
}
