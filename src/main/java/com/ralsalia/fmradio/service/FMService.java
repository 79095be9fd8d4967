/*
 * Runs an FM radio as an Android service that owns the tuner device, takes commands from clients
 * and system events, and reports state back. Most commands, whether from a bound client, a widget
 * or notification button, a headset button or a broadcast receiver, become FMMessenger actions
 * posted to the service's own local binder. mOnActionListener then dispatches each one to a
 * handler that drives mDevice and answers with postResult and broadcastStatus. Device callbacks
 * arrive through mDeviceListener and are relayed to clients as status broadcasts. Shared flags for
 * calls, audio focus, airplane mode, headset and seeking decide whether power-on is allowed and
 * whether playback resumes after an interruption. onCreate must run before any action, since it
 * builds the messenger, the device and the database helper that the handlers use.
 */
package com.ralsalia.fmradio.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.RemoteControlClient;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.mediatek.fmradio.FMRadioUtils;
import com.ralsalia.fmradio.R;
import com.ralsalia.fmradio.device.FMDevice;
import com.ralsalia.fmradio.device.FMDeviceImpl;
import com.ralsalia.fmradio.device.FMDeviceListener;
import com.ralsalia.fmradio.messenger.FMMessenger;
import com.ralsalia.fmradio.provider.FMDataOperator;
import com.ralsalia.fmradio.ui.FMActivity;
import com.ralsalia.fmradio.ui.FMChannelBean;
import com.ralsalia.fmradio.utils.LogUtils;
import com.ralsalia.fmradio.utils.VersionUtils;

import java.lang.ref.SoftReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * The lifecycle hooks onBind, onRebind and onUnbind call through to FMServiceBase, and
 * setServiceInUse comes from it.
 */
public class FMService extends FMServiceBase{
	private static final String TAG = "FMRadio.FMService";

	/**
	 * Message codes for mediaButtonHandler, chosen by the double-press detection in
	 * mHeadsetIntentReceiver.
	 */
	static final int SINGLE_PRESS = 1;
	static final int DOUBLE_PRESS = 2;

	/**
	 * Guest-mode inputs: a system property seeds the flag at class load, and broadcasts of
	 * GUEST_MODE_INTENT carrying EXTRA_GUEST_ENABLE update it afterwards.
	 */
	private static final String KEY_GUEST_MODE = "persist.security.guestmode";
	private static final String EXTRA_GUEST_ENABLE = "guest_enable";
	private static final String GUEST_MODE_INTENT = "com.ralsalia.guestmode.ACTION_GUESTMODE_STATUS_CHANGE";

	/**
	 * Static, so it is shared by every service instance and readable through isGuestModeEnable
	 * without a service reference; a property value of 1 means on, and any other value or a
	 * missing property means off.
	 */
	public static boolean sIsGuestModeEnable = (1 == SystemProperties.getInt(KEY_GUEST_MODE, 0));

	/**
	 * Broadcast after the power, next and previous commands handled in onStartCommand.
	 */
	private static final String MINIAPP_UPDATE_STATION_ACTION = "com.jrd.FMRadio.service.miniappUpdateStation";
	public static final String WIDGET_UPDATE_STATION_ACTION = "com.ralsalia.fmradio.service.widgetUpdateStation";
	/**
	 * Frequency that initOnPowerOn tunes instead of the saved one when the power command carried
	 * the mini extra.
	 */
	private static final int mMiniTestStation = 103600;

	// Notification
	private static final int NOTIFICATION_ID = 1;

	// Messages for mHandler
	public static final int MSG_MUTE_RADIO = 0;
	/**
	 * Message codes for mHandler; they share one switch with MSG_UPDATE_WIDGET and
	 * MSG_REGIST_PHONE_STATE_LISTNER, so every value must stay distinct.
	 */
	public static final int MSG_SET_CALLSTATE = 1;
	public static final int MSG_MUTE_MTKRADIO = 2;
	public static final int MSG_POWER_ON = 3;

	public static final String STOP_NOTIFICATION_ACTION = "com.ralsalia.fmradio.service.StopNotification";

	// Messages from handler
	public static final int MSG_REGIST_PHONE_STATE_LISTNER = 5;
	private static final int MSG_UPDATE_WIDGET = 4;

	// RDS event bits returned by readrds()
	public static final int RDS_EVENT_PROGRAMNAME = 0x00000008;
	public static final int RDS_EVENT_LAST_RADIOTEXT = 0x00000040;
	public static final int RDS_EVENT_AF = 0x00000080;
	/**
	 * Two binders: onBind hands out mFMServiceStub for the explicit service action and mBinder for
	 * any other intent.
	 */
	private final IBinder mFMServiceStub = new FMServiceStub(this);
	private final IBinder mBinder = new ServiceBinder();
	/**
	 * Static, so isPowerOn and the stub can reach them without an instance; onCreate replaces both
	 * each time a service is created.
	 */
	private static FMMessenger mMessenger = null;
	private static FMDevice mDevice = null;
	/**
	 * Background thread whose looper is given to mMessenger; onDestroy quits it after
	 * disconnecting the messenger.
	 */
	HandlerThread mHandlerThread;
	private String mDefaultName;
	public static final ComponentName SERVICE_COMPONENT_NAME = new ComponentName(
			"com.ralsalia.fmradio", FMService.class.getName());

	public static final String ACTION_REGISTERMEDIABUTTON = "com.ralsalia.fmradio.FMService.REGISTERMEDIABUTTON";
	public static final String ACTION_HEADSETHOOK = "com.ralsalia.fmradio.FMService.HEADSETHOOK";
	private AudioManager mAudioManager;
	private ComponentName mediaButtonReceiver;
	/**
	 * Client that gets the result of the seek or seek-all in flight; onSeekAllComplete falls back
	 * to the last connected remote if this one has gone away.
	 */
	private IBinder mPendingRemote = null;
	/**
	 * Set while FM is held off by INTERRUPT_FM or a permanent focus loss; powerOff leaves the
	 * service marked in use while it is set.
	 */
	private boolean mInterrupted = false;
	private boolean mIsHeadsetPlugged = false;
	private FMMiniAppProcessor mMiniAppProcessor = null;
	/**
	 * True while the phone rings or is off hook; it blocks powerOn and updateNotification and, off
	 * the MTK platform, turns any unmute in onActionMute into a mute.
	 */
	private boolean mHasCalls = false;
	private boolean mIsAirplaneModeOn = false;
	/**
	 * Last frequency tuned, in the units onSetFrequency receives; it drives the notification text
	 * and is written to the database on power changes and in onDestroy.
	 */
	private int mStatusFrequency = 87500;
	private RemoteControlClient mRemoteControlClient;
	/**
	 * Database and preference helper; several methods create it again when it is null.
	 */
	FMDataOperator dbManager;
	private TelephonyManager mTelephonyManager;
	private final BroadcastReceiver mGuestModeReceiver = new GuestModeReceiver();
	/**
	 * Remembered when airplane mode forces a power-off, so the next POWER_ON true action can turn
	 * RDS back on.
	 */
	private boolean mSaveRdsStatusBeforeAirMode = false;
	/**
	 * Marks a mute done by mAlarmListener, so the alarm-done broadcast only unmutes what the alarm
	 * muted.
	 */
	private boolean mutedByAlarm = false;
	/**
	 * True while powerOn has registered mMusicCommandListener and mAlarmListener; powerOff
	 * unregisters them only when it is set.
	 */
	private boolean mRegisterReceiverFlag = false;
	private boolean mA2dpConnected = false;
	private boolean mIsSeekInProgress = false;
	private boolean mIsSeekAllInProgress = false;
	/**
	 * Single toast shared by showToast, powerOn and the favorite limit, so a new message replaces
	 * the one on screen.
	 */
	private Toast mToast = null;
	private Intent mTmpIntent = null;
	/**
	 * Guards against a second favorite toggle while the first is still writing to the database.
	 */
	private boolean mIsProcessingFavorite = false;
	/**
	 * Set by the power command's mini extra; once set it makes every later initOnPowerOn tune
	 * mMiniTestStation.
	 */
	private boolean mMiniTest = false;
	/**
	 * Set when a call or focus loss interrupts unmuted playback and cleared when playback is
	 * resumed; it is only computed while clear, so a second interruption cannot overwrite the
	 * first decision.
	 */
	private boolean mIsStartNeededAfterLoss = false;

	/**
	 * mHasAudioFocus is true after a granted focus request or a gain and false after any loss;
	 * mIsStartNeededAfterPlugged gates the antenna toast in powerOn and is set again on each
	 * headset plug.
	 */
	private boolean mHasAudioFocus = false;
	private boolean mIsStartNeededAfterPlugged = true;

	/**
	 * Powers off the radio on force stop, shutdown or reboot.
	 */
	private BroadcastReceiver mMusicCommandListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtils.i(TAG, "BroadcastReceiver mMusicCommandListener action = %s", action);
			// force stop the FM
			if (action.equals("com.android.settings.action.FORCE_STOP")) {
				// Each branch posts a power-off through the messenger rather than calling
				// powerOff, so the result and status reach clients like any other POWER_ON action.
				if (isFMPowerOn()) {
					postActionToLocal(FMMessenger.Action.POWER_ON, false);
				}
			} else if (Intent.ACTION_REBOOT.equals(action)
					|| Intent.ACTION_SHUTDOWN.equals(action)) {
				if (isFMPowerOn()) {
					postActionToLocal(FMMessenger.Action.POWER_ON, false);
				}
			}
		}
	};

	private final static String ALARM_ALERT_ACTION = "com.ralsalia.timetool.ALARM_ALERT";
	private final static String ALARM_ALERT_DONE_ACTION = "com.ralsalia.timetool.ALARM_DONE";
	private boolean mIsMuted = false;
	/**
	 * Registered only while powerOn holds the radio on. An alarm mutes FM that is playing unmuted;
	 * alarm-done unmutes only when mutedByAlarm shows the alarm did the muting, so a mute the user
	 * set stays in place.
	 */
	private BroadcastReceiver mAlarmListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtils.i(TAG, "BroadcastReceiver mAlarmListener action = %s", action);
			if (action.equals(ALARM_ALERT_ACTION)) {
				if (isFMPowerOn() && !isMuted()) {
					postActionToLocal(FMMessenger.Action.MUTE, true);
					// set muted by alarm identifier true
					mutedByAlarm = true;
				}
			} else if (action.equals(ALARM_ALERT_DONE_ACTION)) {
				// set muted by alarm identifier false
				if (isFMPowerOn() && mutedByAlarm) {
					postActionToLocal(FMMessenger.Action.MUTE, false);
					mutedByAlarm = false;
				}
			}
		}
	};

	/**
	 * Runs SET_FREQUENCY after a delay; onSeekAllComplete clears its queue before each use, so
	 * only the latest pending tune survives.
	 */
	private Handler mDelayedCommand = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LogUtils.i(TAG, "mDelayedCommand msg=" + msg.what);
			switch (msg.what) {
			case FMMessenger.Action.SET_FREQUENCY: {
				// Posting to the local binder routes the tune through mOnActionListener, so
				// onSetFrequency updates mStatusFrequency, the notification and the widget.
				mMessenger.postAction(mMessenger.getLocalBinder(), FMMessenger.Action.SET_FREQUENCY, msg.arg1);
			}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Receives device events and turns them into results for mPendingRemote and status broadcasts
	 * to every client.
	 */
	private FMDeviceListener mDeviceListener = new FMDeviceListener() {
		@Override
		public void onSeekAbort() {
			// Restore light mode after seeking
			Util.recoverLightMode(FMService.this);
			LogUtils.i(TAG, "FMDeviceListener onSeekAbort");
			// Fails whichever seek kind is flagged and clears its flag, so later SEARCH_STATUS
			// queries report idle.
			if (mIsSeekInProgress) {
				mMessenger.postResult(mPendingRemote, FMMessenger.Action.SEEK, FMMessenger.Result.FAILED, null);
				mIsSeekInProgress = false;
			}
			if (mIsSeekAllInProgress) {
				mMessenger.postResult(mPendingRemote, FMMessenger.Action.SEEK_ALL, FMMessenger.Result.FAILED,
						null);
				mIsSeekAllInProgress = false;
			}
		}

		@Override
		public void onSeekComplete(int frequencyKHz) {
			LogUtils.i(TAG, "FMDeviceListener onSeekComplete frequencyKHz = %d", frequencyKHz);
			// The result goes only to the client that started the seek; the new frequency goes to
			// all clients.
			mMessenger.postResult(mPendingRemote, FMMessenger.Action.SEEK, FMMessenger.Result.SUCCESS,
					frequencyKHz);
			broadcastStatus(FMMessenger.Status.FREQUENCY, frequencyKHz);
			mIsSeekInProgress = false;
			// The cached station, notification and widget are refreshed only when FM can play,
			// that is with a wired headset and airplane mode off.
			if (isHeadsetPlugged() && !mIsAirplaneModeOn) {
				mStatusFrequency = frequencyKHz;
				updateNotification();
				if (mHandler != null) {
					LogUtils.d(TAG, "FMService onSeekComplete");
					mHandler.sendEmptyMessage(MSG_UPDATE_WIDGET);
				}
			}
			mMessenger.broadcastStatus(FMMessenger.Status.SEARCH_ONE, mIsSeekInProgress);
		}

		@Override
		public void onTuneStatusChanged(int frequencyKHz) {
			LogUtils.i(TAG, "FMDeviceListener onTuneStatusChanged frequencyKHz = %d", frequencyKHz);
			broadcastStatus(FMMessenger.Status.FREQUENCY, frequencyKHz);
			broadcastStatus(FMMessenger.Status.POWER_ON, isFMPowerOn());
		}

		@Override
		public void onSeekAllComplete(int[] stationList) {
			LogUtils.i(TAG, "FMDeviceListener onSeekAllComplete");
			// Restore light mode after seeking
			Util.recoverLightMode(FMService.this);
			// If the client that asked for the scan is no longer connected, the result goes to the
			// most recently connected remote; with no remotes left mPendingRemote stays as it was.
			if (!mMessenger.mRemoteMessengerBinders.contains(mPendingRemote)) {
				int index = mMessenger.mRemoteMessengerBinders.size() - 1;
				if (index >= 0) {
					mPendingRemote = mMessenger.mRemoteMessengerBinders.get(index);
				}
			}
			mMessenger.postResult(mPendingRemote, FMMessenger.Action.SEEK_ALL, FMMessenger.Result.SUCCESS,
					stationList);
			mIsSeekAllInProgress = false;
			mMessenger.broadcastStatus(FMMessenger.Status.SEARCH_ALL, mIsSeekAllInProgress);
			// Picks the lowest station inside the band: for a sorted list whose first entry is
			// below the minimum and second is inside, the first is skipped, a tune to the second
			// is queued for 20 ms later and the search stops. A null or empty list tunes nothing.
			if (stationList != null && stationList.length > 0) {
				Arrays.sort(stationList);
				for (int i = 0; i < stationList.length; i++) {
					if (stationList[i] >= Utils.getMinFrequence(getApplication())
							&& stationList[i] <= Utils.getMaxFrequence(getApplication())) {
						// Drops any earlier queued tune so two scan completions cannot tune one
						// after the other.
						mDelayedCommand.removeCallbacksAndMessages(null);
						Message msg = mDelayedCommand.obtainMessage();
						msg.what = FMMessenger.Action.SET_FREQUENCY;
						msg.arg1 = stationList[i];
						mDelayedCommand.sendMessageDelayed(msg, 20);
						broadcastStatus(FMMessenger.Status.FREQUENCY, stationList[i]);
						break;
					}
				}
			}
			// Restore the mute state saved before seek all
			mMessenger.postAction(mMessenger.getLocalBinder(), FMMessenger.Action.MUTE, mIsMuted);
		}

		@Override
		public void onRdsPS(String psText) {
			LogUtils.i(TAG, "FMDeviceListener onRdsPS psText = %s", psText);
			broadcastStatus(FMMessenger.Status.RDS_PS, psText);
		}

		@Override
		public void onRdsAF(int[] afFreqList) {
			LogUtils.i(TAG, "FMDeviceListener onRdsAF");
			broadcastStatus(FMMessenger.Status.RDS_AF, afFreqList);
		}

		@Override
		public void onRdsRT(String rtText) {
			LogUtils.i(TAG, "FMDeviceListener onRdsRT rtText = %s", rtText);
			broadcastStatus(FMMessenger.Status.RDS_RT, rtText);
		}

		@Override
		public void onA2dpConnectent(boolean isA2dpConnected) {
			LogUtils.i(TAG, "FMDeviceListener onA2dpConnectent a2dpConnected = %b",
					isA2dpConnected);
			// Read by mHeadsetMonitor, which on the MTK platform uses it to tell an audio route
			// change from a real unplug.
			mA2dpStateChange = isA2dpConnected;
		}
	};

	/**
	 * Called when messenger receive an action from a remote messenger.
	 * 
	 * @param remote
	 *            : IBinder of the remote messenger.
	 * @param action
	 *            : action code.
	 * @param parameter
	 *            : optional.
	 */
	private FMMessenger.OnActionListener mOnActionListener = new FMMessenger.OnActionListener() {

		@Override
		public void onAction(IBinder remote, int action, Object parameter) {
			LogUtils.i(TAG, "OnActionListener onAction()# action: " + action + ", parameter: "
					+ parameter);
			// Every action is first acknowledged with LAUNCHED; the SUCCESS or FAILED result, if
			// any, comes from the handler below. Parameters are cast without checks, so a client
			// must send the type each action expects: a Boolean, an Integer or a list of status
			// codes.
			mMessenger.postResult(remote, action, FMMessenger.Result.LAUNCHED, null);
			switch (action) {
			case FMMessenger.Action.POWER_ON: // power up/down
				onPowerOn(remote, (Boolean) parameter);
				// Open RDS after powerup
				if ((Boolean) parameter) {
					// Only a power-on request restores the RDS setting saved when airplane mode
					// forced FM off.
					if (mSaveRdsStatusBeforeAirMode) {
						postActionToLocal(FMMessenger.Action.ENABLE_RDS, mSaveRdsStatusBeforeAirMode);
					}
				}
				break;
			case FMMessenger.Action.SET_FREQUENCY:
				onSetFrequency(remote, (Integer) parameter);
				break;
			case FMMessenger.Action.SET_AUDIO_MODE:
				onSetAudioMode(remote, (Integer) parameter);
				break;
			case FMMessenger.Action.GET_STATUS:
				onGetStatus(remote, (ArrayList<Integer>) parameter);
				break;
			case FMMessenger.Action.SEEK:
				onSeek(remote, (Boolean) parameter);
				break;
			case FMMessenger.Action.SEEK_ALL:
				onSeekAll(remote);
				break;
			case FMMessenger.Action.MUTE:
				onActionMute(remote, parameter);
				break;
			case FMMessenger.Action.SET_NFL:
				onSetNFL(remote, (Integer) parameter);
				break;
			case FMMessenger.Action.ENABLE_RDS:
				onEnableRds(remote, (Boolean) parameter);
				break;
			case FMMessenger.Action.ABORT_SEEK:
				onAbortSeek(remote);
				break;
			case FMMessenger.Action.INTERRUPT_FM: // interrupt
				// INTERRUPT_FM records the interruption and then reuses the mute path, so true
				// mutes (or powers off on MTK) and false resumes.
				mInterrupted = (Boolean) parameter;
				LogUtils.i(TAG, "Action.INTERRUPT_FM mInterrupted = %b", mInterrupted);
				onActionMute(remote, parameter);
				break;
			default:
				LogUtils.d(TAG, "Invalid action received");
				break;
			}
		}
	};

	private BroadcastReceiver mAirplaneModeMonitor = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtils.i(TAG, "BroadcastReceiver mAirplaneModeMonitor action = %s", action);
			// Acts only on a real transition tracked by mIsAirplaneModeOn, so repeated broadcasts
			// carrying the same state do nothing.
			if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
				if (intent.getBooleanExtra("state", false)) {
					if (!mIsAirplaneModeOn) {
						LogUtils.d(TAG, "Airplane mode enabled");
						mIsAirplaneModeOn = true;
						if (isFMPowerOn()) {
							if (mIsSeekInProgress || mIsSeekAllInProgress) {
								postActionToLocal(FMMessenger.Action.ABORT_SEEK, null);
							}
							// The RDS state is read before the power-off is posted, so it reflects
							// the session being ended.
							mSaveRdsStatusBeforeAirMode = mDevice.isRDSEnabled();
							postActionToLocal(FMMessenger.Action.POWER_ON, false);
						}
						broadcastStatus(FMMessenger.Status.AIRPLANEMODE_ON, mIsAirplaneModeOn);
					}
				} else if (mIsAirplaneModeOn) {
					LogUtils.d(TAG, "Airplane mode disabled");
					mIsAirplaneModeOn = false;
					broadcastStatus(FMMessenger.Status.AIRPLANEMODE_ON, mIsAirplaneModeOn);
				}
			}
		}
	};

	private BroadcastReceiver mHeadsetMonitor = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtils.i(TAG, "BroadcastReceiver mHeadsetMonitor action=%s, curState=%b", action,
					mIsHeadsetPlugged);
			if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
				// State 0 means unplugged, and FM is powered off because powerOn refuses to run
				// without a wired headset. A plug re-arms the antenna toast for the next failed
				// power-on.
				if (intent.getIntExtra("state", 0) == 0) {
					LogUtils.i(TAG, "headset state is zero ");
					if (isFMPowerOn()) {
						postActionToLocal(FMMessenger.Action.POWER_ON, false);
					}
					mIsHeadsetPlugged = false;
					broadcastStatus(FMMessenger.Status.HEADSET_PLUGGED, mIsHeadsetPlugged);
				} else {
					LogUtils.i(TAG, "Headset plugged");
					mIsHeadsetPlugged = true;
					broadcastStatus(FMMessenger.Status.HEADSET_PLUGGED, mIsHeadsetPlugged);
					mIsStartNeededAfterPlugged = true;
				}
			} else if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				LogUtils.i(TAG, "Headset unplugged");
				// Becoming noisy with FM on aborts any seek, and on MTK also stops a scan the
				// activity started.
				if (isFMPowerOn()) {
					if (mIsSeekInProgress || mIsSeekAllInProgress) {
						postActionToLocal(FMMessenger.Action.ABORT_SEEK, null);
					}
					if (isMTKPlatform() && FMActivity.mIsSeekingAll) {
						mDevice.abortSeek();
						FMActivity.mIsSeekingAll = false;
					}
					// On MTK, a noisy event while a wired headset is still known to be plugged and
					// an A2DP change was just reported counts as a route change: the flag is
					// consumed and FM keeps playing. Otherwise FM is marked unplugged and powered
					// off.
					if (isMTKPlatform() && mIsHeadsetPlugged && mA2dpStateChange) {
						mA2dpStateChange = false;
					} else {
						mIsHeadsetPlugged = false;
						broadcastStatus(FMMessenger.Status.HEADSET_PLUGGED, mIsHeadsetPlugged);
						postActionToLocal(FMMessenger.Action.POWER_ON, false);
					}
				} else if (isMTKPlatform() && isHeadsetPlugged() && mA2dpStateChange) {
					mA2dpStateChange = false;
				}
			} else if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
				// Reset on every A2DP event and set only for STATE_CONNECTED, so the connecting
				// and disconnecting states count as not connected.
				mA2dpConnected = false;
				int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
						BluetoothProfile.STATE_DISCONNECTED);
				LogUtils.i(TAG, "BroadcastReceiver   isFMPowerOn: " + isFMPowerOn() + " !isMuted: "
						+ !isMuted() + " state: " + state);
				if (state == BluetoothProfile.STATE_CONNECTED) {
					mA2dpConnected = true;
				}
				// Audio is rerouted only for the two settled states and only while FM plays
				// unmuted.
				if ((state == BluetoothProfile.STATE_CONNECTED
						|| state == BluetoothProfile.STATE_DISCONNECTED)
						&& isFMPowerOn() && !isMuted()) {
					mDevice.handleA2dpConnection(mA2dpConnected);
					broadcastStatus(FMMessenger.Status.AUDIO_MODE, FMMessenger.AudioMode.HEADSET);
					// On MTK, losing A2DP with a wired headset plugged queues MSG_POWER_ON one
					// second later, which powers on only if FM ended up off.
					if (isMTKPlatform() && mIsHeadsetPlugged && !mA2dpConnected) {
						mHandler.sendEmptyMessageDelayed(MSG_POWER_ON, 1000);
					}
					if (!mA2dpConnected) {
						mDevice.disableSpeaker();
						broadcastStatus(FMMessenger.Status.AUDIO_MODE, FMMessenger.AudioMode.HEADSET);
					}
				}
			} else if (action.equals(ACTION_REGISTERMEDIABUTTON)) {
			}
		}
	};

	private boolean mIsCallInProgress = false;
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			LogUtils.i(TAG, "PhoneStateListener mPhoneStateListener state = %d, mHasCalls = %b",
					state, mHasCalls);
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// Ringing and off-hook are handled once per call: mHasCalls stays true until the
				// idle state, so going from ringing to off-hook does nothing more.
				if (!mHasCalls) {
					mHasCalls = true;
					if (!mIsStartNeededAfterLoss) {
						// Resume is wanted only if FM was on and unmuted when the call began; a
						// flag already set by an earlier focus loss is kept.
						mIsStartNeededAfterLoss = isFMPowerOn() && !isMuted();
						if (mIsStartNeededAfterLoss) {
							LogUtils.i(TAG, "mPhoneStateListener need to start after phone call");
						}
					}
					if (isFMPowerOn() && isMTKPlatform()) {
						if (FMActivity.mIsSeekingAll) {
							LogUtils.i(TAG, "mDevice.abortSeek()");
							mDevice.abortSeek();
							FMActivity.mIsSeekingAll = false;
						}
						mIsCallInProgress = true;
					}
					LogUtils.d(TAG, "mPhoneStateListener hascall");
					broadcastStatus(FMMessenger.Status.TELEPHONE_CALL, mHasCalls);
					postActionToLocal(FMMessenger.Action.INTERRUPT_FM, true);
				}
				break;
			default:
				if (mHasCalls) {
					mHasCalls = false;
					// Worked case: a call rings while FM plays, so the resume flag is set, clients
					// see TELEPHONE_CALL true and INTERRUPT_FM true mutes. When the call ends,
					// playback resumes here only if audio focus is held; otherwise a later
					// AUDIOFOCUS_GAIN resumes it.
					if (mHasAudioFocus && mIsStartNeededAfterLoss) {
						mIsStartNeededAfterLoss = false;
						LogUtils.i(TAG, "mPhoneStateListener start after phone call");
						postActionToLocal(FMMessenger.Action.INTERRUPT_FM, false);
					}
					if (isMTKPlatform()) {
						// mIsCallInProgress is cleared 600 ms after the call ends rather than at
						// once.
						mHandler.sendEmptyMessageDelayed(MSG_SET_CALLSTATE, 600);
					}
					broadcastStatus(FMMessenger.Status.TELEPHONE_CALL, mHasCalls);
				}
				break;
			}
		}
	};

	private boolean mA2dpStateChange = false;
	/**
	 * Created at field initialisation, so it runs on the thread that constructs the service, which
	 * for an Android service is the main thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LogUtils.i(TAG, "mHandler message " + msg.what);
			switch (msg.what) {
			case MSG_MUTE_RADIO:
				// Only arg1 of 0 unmutes; any other value leaves the state alone.
				if (msg.arg1 == 0) {
					postActionToLocal(FMMessenger.Action.MUTE, false);
					mInterrupted = false;
				}
				break;
			case MSG_SET_CALLSTATE:
				mIsCallInProgress = false;
				break;
			case MSG_MUTE_MTKRADIO:
				postActionToLocal(FMMessenger.Action.MUTE, true);
				break;
			case MSG_POWER_ON:
				if (!isFMPowerOn()) {
					// Passes the headset flag as the power state, so with no headset this posts a
					// power-off request.
					postActionToLocal(FMMessenger.Action.POWER_ON, mIsHeadsetPlugged);
				}
				break;
			case MSG_UPDATE_WIDGET:
				Log.d(TAG, "FMService MSG_UPDATE_WIDGET");
				updateWidget();
				break;
			case MSG_REGIST_PHONE_STATE_LISTNER:
				// Reached from onCreate through a message, so the telephony listener is registered
				// after onCreate has returned.
				registPhoneStateListner();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private Handler mSpeakerDisableHandler = new Handler();
	private Runnable mSpeakerDisableTask = new Runnable() {
		@Override
		public void run() {
			LogUtils.i(TAG, "Disabling Speaker");
			setForceSpeaker(false);
		}
	};

	/**
	 * Any loss marks focus gone, remembers whether to resume, drops a forced speaker route and
	 * interrupts FM; a permanent or transient gain resumes only when no call is active and resume
	 * was wanted.
	 */
	private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			LogUtils.i(TAG, "OnAudioFocusChangeListener mAudioFocusChangeListener focusChange = %d",
					focusChange);
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				LogUtils.i(TAG, "OnAudioFocusChangeListener AUDIOFOCUS_LOSS_TRANSIENT");
				mHasAudioFocus = false;
				if (!mIsStartNeededAfterLoss) {
					mIsStartNeededAfterLoss = isFMPowerOn() && !isMuted();
					if (mIsStartNeededAfterLoss) {
						LogUtils.i(TAG, "OnAudioFocusChangeListener need to start after audio gain");
					}
				}
				if (mDevice.isSpeakerEnabled()) {
					// Removing pending copies before posting keeps repeated losses to a single
					// run; a zero delay runs the task on the next pass of the looper.
					mSpeakerDisableHandler.removeCallbacks(mSpeakerDisableTask);
					mSpeakerDisableHandler.postDelayed(mSpeakerDisableTask, 0);
				}
				postActionToLocal(FMMessenger.Action.INTERRUPT_FM, true);
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				LogUtils.i(TAG, "OnAudioFocusChangeListener AUDIOFOCUS_LOSS isPowerOn");
				mHasAudioFocus = false;
				if (!mIsStartNeededAfterLoss) {
					mIsStartNeededAfterLoss = isFMPowerOn() && !isMuted();
					if (mIsStartNeededAfterLoss) {
						LogUtils.i(TAG, "OnAudioFocusChangeListener need to start after audio gain");
					}
				}
				if (mDevice.isSpeakerEnabled()) {
					mSpeakerDisableHandler.removeCallbacks(mSpeakerDisableTask);
					mSpeakerDisableHandler.postDelayed(mSpeakerDisableTask, 0);
				}
				postActionToLocal(FMMessenger.Action.INTERRUPT_FM, true);
				// A permanent loss also marks FM interrupted, but only while this user is in the
				// foreground, as tracked by userSwitcherReceiver.
				if (!background) {
					mInterrupted = true;
				}
				break;
			case AudioManager.AUDIOFOCUS_GAIN:
				LogUtils.i(TAG, "OnAudioFocusChangeListener AUDIOFOCUS_GAIN::mHasCalls " + mHasCalls);
				mHasAudioFocus = true;
				if (!mHasCalls && mIsStartNeededAfterLoss) {
					mIsStartNeededAfterLoss = false;
					LogUtils.i(TAG, "OnAudioFocusChangeListener start after interrupted");
					postActionToLocal(FMMessenger.Action.INTERRUPT_FM, false);
				}
				break;
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
				LogUtils.i(TAG, "OnAudioFocusChangeListener AUDIOFOCUS_GAIN_TRANSIENT::mHasCalls "
						+ mHasCalls);
				mHasAudioFocus = true;
				if (!mHasCalls && mIsStartNeededAfterLoss) {
					mIsStartNeededAfterLoss = false;
					LogUtils.i(TAG, "OnAudioFocusChangeListener start after interrupted");
					postActionToLocal(FMMessenger.Action.INTERRUPT_FM, false);
				}
				break;
			default:
				break;
			}
		}
	};

	boolean background = false;
	/**
	 * Tracks whether this user has been switched to the background; moving to the background also
	 * clears mInterrupted.
	 */
	private final BroadcastReceiver userSwitcherReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtils.i(TAG, "BroadcastReceiver userSwitcherReceiver action = %s", action);
			if (TextUtils.equals(action, Intent.ACTION_USER_BACKGROUND)) {
				background = true;
				mInterrupted = false;
			} else if (TextUtils.equals(action, Intent.ACTION_USER_FOREGROUND)) {
				background = false;
			}
		}
	};

	/**
	 * True between the first headset-hook press and either its delayed SINGLE_PRESS or a second
	 * press.
	 */
	private boolean mediaButtonPress = false;
	private Handler mediaButtonHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent intent = (Intent) msg.obj;
			switch (msg.what) {
			case SINGLE_PRESS:
				LogUtils.i(TAG, "SINGLE_PRESS");
				handleSinglePress(intent);
				break;
			case DOUBLE_PRESS:
				LogUtils.i(TAG, "DOUBLE_PRESS");
				handleDoublePress(intent);
				break;
			default:
				break;
			}
			// Reset after either message so the next press opens a new window.
			mediaButtonPress = false;
		}
	};

	private BroadcastReceiver mHeadsetIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = null;
			if (intent != null) {
				action = intent.getAction();
			}
			LogUtils.i(TAG, "BroadcastReceiver mHeadsetIntentReceiver action = %s", action);
			if (ACTION_HEADSETHOOK.equals(action)) {
				// Presses during a seek are refused with a toast.
				if (!mIsSeekInProgress && !mIsSeekAllInProgress) {
					Message msg = new Message();
					msg.obj = intent;
					// A second press within the delay counts as a double press
					if (!mediaButtonPress) {
						mediaButtonPress = true;
						msg.what = SINGLE_PRESS;
						// Example: presses at 0 ms and 400 ms remove the single press queued for
						// 600 ms and send DOUBLE_PRESS at once; a lone press is handled as
						// SINGLE_PRESS at 600 ms.
						mediaButtonHandler.sendMessageDelayed(msg, 600);
					} else {
						mediaButtonPress = false;
						mediaButtonHandler.removeMessages(SINGLE_PRESS);
						msg.what = DOUBLE_PRESS;
						mediaButtonHandler.sendMessage(msg);
					}
				} else {
					showToast(R.string.search_msg);
				}
			}
		}
	};

	/**
	 * Sets the forced media route through AudioSystem: the speaker when true, no forcing when
	 * false.
	 */
	private void setForceSpeaker(boolean isSpeaker) {
		LogUtils.i(TAG, "AR-DBG: setForceSpeaker isSpeaker=" + isSpeaker);
		final int forcedUseForMedia = isSpeaker ? AudioSystem.FORCE_SPEAKER: AudioSystem.FORCE_NONE;
		AudioSystem.setForceUse(AudioSystem.FOR_MEDIA,forcedUseForMedia);
	}

	/**
	 * Shared by MUTE and INTERRUPT_FM; the parameter must be a Boolean where true means mute. On
	 * the MTK platform muting is done by powering off and unmuting by powering on; elsewhere the
	 * device is muted, and during a call every request becomes a mute.
	 */
	private void onActionMute(IBinder remote, Object parameter) {
		// Make sure the device exists before use
		if (mDevice == null) {
			mDevice = getFMDevice();
		}
		// Re-request audio focus when unmuting
		if (isFMPowerOn() && isMuted() && !((boolean) parameter)) {
			// Unmuting a powered, muted radio first asks for audio focus again; a refusal is only
			// logged and the unmute still goes ahead.
			if (mAudioManager.requestAudioFocus(mAudioFocusChangeListener,
					// Use the music stream.
					AudioManager.STREAM_MUSIC,
					// Request permanent focus.
					AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
				LogUtils.d(TAG, "440 Power on failed! Request audio focus failed");
			}
		}

		LogUtils.i(TAG, "mIsCallInProgress = %b, mHasCalls = %b, para = %b", mIsCallInProgress,mHasCalls,parameter);
		if(isMTKPlatform()){
			onPowerOn(remote, !(boolean) parameter);
		}else{
			if (mHasCalls){
				onMute(remote, true);
			}else{
				onMute(remote, (boolean) parameter);
			}
		}
	}

	/**
	 * Reads the static device kind held by FMDeviceImpl.
	 */
	private  boolean isMTKPlatform(){		
		return  (FMDeviceImpl.MTK_FM == FMDeviceImpl.mCurrentFM);
	}
	
	/**
	 * Returns the cached frequency, unlike getFrequency, which asks the device.
	 */
	public int getCurrentStation() {
		return mStatusFrequency;
	}

	/**
	 * Registers only the media button receiver component, with its own AudioManager lookup and no
	 * RemoteControlClient.
	 */
	public void registerMediaButtonService() {
		AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (mgr == null) {
			LogUtils.i(TAG, "Power on failed! Get audio service failed");
		} else {
			mgr.registerMediaButtonEventReceiver(new ComponentName(this.getPackageName(),
					FMMediaButtonReceiver.class.getName()));
		}
	}

	/**
	 * Routes media button events to FMMediaButtonReceiver through a RemoteControlClient; any
	 * earlier client is unregistered first, so repeated binds leave one registered. It needs
	 * mAudioManager, which onCreate sets up by calling isHeadsetPlugged beforehand.
	 */
	public void registerMediaButtonReceiver() {
		mediaButtonReceiver = new ComponentName(this.getPackageName(),
				FMMediaButtonReceiver.class.getName());
		Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
		i.setComponent(mediaButtonReceiver);
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, 0);
		if (mRemoteControlClient != null) {
			mAudioManager.unregisterRemoteControlClient(mRemoteControlClient);
		}
		mRemoteControlClient = new RemoteControlClient(pi);
		mAudioManager.registerRemoteControlClient(mRemoteControlClient);
		mAudioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
		mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
	}

	public void unRegisterMediaButtonReceiver() {
		mAudioManager.unregisterRemoteControlClient(mRemoteControlClient);
		mAudioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
	}

	/**
	 * With FM off and the activity started, it powers on, unmutes and tunes: to the saved channel
	 * next to mStatusFrequency when the hook extra is 1 (the default frequency if none), else to
	 * the last frequency. With FM on, a hook extra of 1 unmutes and steps to the next saved
	 * channel; otherwise it posts a power-off and then a mute toggle.
	 */
	private void handleSinglePress(Intent intent) {
		if (!isFMPowerOn() && FMActivity.mFMstart) {
			postActionToLocal(FMMessenger.Action.POWER_ON, true);
			postActionToLocal(FMMessenger.Action.MUTE, false);
			int headset_hook = intent.getIntExtra("extras_headset_hook", 0);
			if (headset_hook == 1) {
				int frequency = Utils.getDefaultFreq(this);
				int idkey = dbManager
						.getRoundPosition(mStatusFrequency, headset_hook);
				if (idkey != -1) {
					frequency = dbManager.getFrequency(idkey);
				}
				postActionToLocal(FMMessenger.Action.SET_FREQUENCY, frequency);
			} else {
				// The activity's database helper and preferences are used when the activity has a
				// helper; otherwise the service's own helper reads the default preferences.
				if (FMActivity.dbManager != null) {
					postActionToLocal(FMMessenger.Action.SET_FREQUENCY,
							FMActivity.dbManager.getLastFreq(FMActivity.mSharedPrefs));
				} else {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
					postActionToLocal(FMMessenger.Action.SET_FREQUENCY, dbManager.getLastFreq(sp));
				}
			}
		} else {
			int headset_hook = intent.getIntExtra("extras_headset_hook", 0);
			if (headset_hook == 1) {
				int offerFreq = Utils.getDefaultFreq(getApplication());
				int idkey = dbManager.getRoundPosition(mDevice.getFrequency(), headset_hook);
				if (idkey != -1) {
					offerFreq = dbManager.getFrequency(idkey);
				}
				postActionToLocal(FMMessenger.Action.MUTE, false);
				postActionToLocal(FMMessenger.Action.SET_FREQUENCY, offerFreq);
			} else {
				postActionToLocal(FMMessenger.Action.POWER_ON, false);
				postActionToLocal(FMMessenger.Action.MUTE, isMuted() ? false : true);
			}
		}
	}

	// Double press tunes to the next saved channel
	private void handleDoublePress(Intent intent) {
		// Handled by the widget processor as if the widget's next button had been pressed.
		handWidgetUpdate(new Intent("com.ralsalia.fmradio.FMService.widget.NEXTSAVED"));
	}

	@Override
	protected Class<?> onGetClass() {
		return FMService.class;
	}

	/**
	 * False when no device was created; otherwise the device decides.
	 */
	public boolean isRDSSupported() {
		boolean ret = false;

		if (null == mDevice) {
			ret = false;
		} else {
			ret = mDevice.isRDSsupport();
			LogUtils.d(TAG, "FMRadioService.isRDSSupported: %b", ret);
		}
		return ret;
	}

	@Override
	public void onCreate() {
		LogUtils.i(TAG, "app version " + VersionUtils.getVersionNumber(this));
		super.onCreate();		
		mDefaultName = getString(R.string.default_name_text);
		// The thread must be started before getLooper is called; the messenger then handles
		// actions on that looper.
		mHandlerThread = new HandlerThread("FMService");
		mHandlerThread.start();
		mMessenger = new FMMessenger(mHandlerThread.getLooper(), mOnActionListener, null, null);
		// Device creation can return null; the service still starts and only logs a warning.
		mDevice = new FMDeviceImpl().createFMDevice(this, mDeviceListener);
		if (mDevice == null) {
			LogUtils.w(TAG, "Please check your device, it's not MTK & Qcom.");
		}
		IntentFilter filter = new IntentFilter(GUEST_MODE_INTENT);
		registerReceiver(mGuestModeReceiver, filter);
		// The wired headset state is read once here, since the plug receiver only reports later
		// changes; this call also creates mAudioManager, which registerMediaButtonReceiver below
		// needs.
		mIsHeadsetPlugged = isHeadsetPlugged();
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		iFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		iFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
		iFilter.addAction(ACTION_REGISTERMEDIABUTTON);
		registerReceiver(mHeadsetMonitor, iFilter);
		IntentFilter airplaneModeIntent = new IntentFilter(
				Intent.ACTION_AIRPLANE_MODE_CHANGED);
		registerReceiver(mAirplaneModeMonitor, airplaneModeIntent);
		LogUtils.d(TAG, "sIsGuestModeEnable,oncreate: %b", sIsGuestModeEnable);
		// Airplane mode is likewise read once; from then on the monitor tracks transitions.
		mIsAirplaneModeOn = Settings.System.getInt(getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) != 0;
		LogUtils.d(TAG, "mIsAirplaneModeOn,oncreate: %b", mIsAirplaneModeOn);
		if (mHandler != null) {
			mHandler.sendEmptyMessage(MSG_REGIST_PHONE_STATE_LISTNER);
		}

		registerReceiver(mHeadsetIntentReceiver, new IntentFilter(ACTION_HEADSETHOOK));
		dbManager = new FMDataOperator(this);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Seeds the cached station from the saved last frequency, so the notification shows it
		// before any tune.
		mStatusFrequency = dbManager.getLastFreq(sharedPrefs);
		registerMediaButtonReceiver();
		// for switch user listener
		IntentFilter switchUserFilter = new IntentFilter(Intent.ACTION_USER_BACKGROUND);
		switchUserFilter.addAction(Intent.ACTION_USER_FOREGROUND);
		registerReceiver(userSwitcherReceiver, switchUserFilter);
		registerStopNotification();
	}

	/**
	 * Starts call-state listening and seeds mHasCalls from the current state, because the listener
	 * only reacts to later changes. Any exception is printed and leaves mHasCalls unchanged.
	 */
	private void registPhoneStateListner() {
		try {
			mTelephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			if (null != mTelephonyManager) {
				mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
				int callStatus = mTelephonyManager.getCallState();
				if (callStatus == TelephonyManager.CALL_STATE_RINGING
						|| callStatus == TelephonyManager.CALL_STATE_OFFHOOK) {
					mHasCalls = true;
				} else {
					mHasCalls = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the device on first use if onCreate could not, and returns the shared static
	 * instance.
	 */
	public FMDevice getFMDevice() {
		if (mDevice == null) {
			mDevice = new FMDeviceImpl().createFMDevice(this, mDeviceListener);
		}
		return mDevice;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The media button receiver is registered again on each bind; the explicit service action
		// gets the IFMService stub and any other intent gets the in-process binder.
		registerMediaButtonReceiver();
		super.onBind(intent);
		return (intent.getAction() != null && intent.getAction().equals(
				"com.ralsalia.fmradio.service.FMService")) ? mFMServiceStub : mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		registerMediaButtonReceiver();
	}

	public static boolean isGuestModeEnable() {
		return sIsGuestModeEnable;
	}

	/**
	 * Updates the static guest flag only when the broadcast reports a different value; a missing
	 * extra reads as false.
	 */
	private class GuestModeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean enable = intent.getBooleanExtra(EXTRA_GUEST_ENABLE, false);
			if (enable != sIsGuestModeEnable) {
				LogUtils.d(TAG, "guestModeEnable,GuestModeReceiver: %b", enable);
				sIsGuestModeEnable = enable;
			}
		}
	}

	@Override
	public void onDestroy() {
		closeToast();
		// These two receivers are registered only while FM is on, and unregistering a receiver
		// that is not registered throws, so failures are caught and logged.
		if (mMusicCommandListener != null) {
			try {
				unregisterReceiver(mMusicCommandListener);
			} catch (Throwable tr) {
				LogUtils.e(TAG, tr, "error occurred when unregisterReceiver mMusicCommandListener");
			}
		}
		if (mAlarmListener != null) {
			try {
				unregisterReceiver(mAlarmListener);
			} catch (Throwable tr) {
				LogUtils.e(TAG, tr, "error occurred when unregisterReceiver mAlarmListener");
			}
		}
		super.onDestroy();
		unregisterReceiver(userSwitcherReceiver);
		unRegisterMediaButtonReceiver();
		unregisterReceiver(mStopNotificationReceiver);
		
		if (mAudioManager != null) {
			int result = mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
			if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
				LogUtils.e(TAG, "Abandon audio focus failed");
			}
		}
		
		// Records in preferences whether the device was in Doze idle when the service ended.
		checkDozeMode();
		unregisterReceiver(mHeadsetMonitor);
		unregisterReceiver(mAirplaneModeMonitor);
		unregisterReceiver(mHeadsetIntentReceiver);
		unregisterReceiver(mGuestModeReceiver);
		try {
			if (null == mTelephonyManager) {
				mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			}
			// A listen mask of zero stops call-state callbacks.
			mTelephonyManager.listen(mPhoneStateListener, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// check the RDS.
		setRDS(false);

		// Stopping the RDS thread only clears its flag and reference; the thread ends at its next
		// loop check.
		if (isMTKPlatform() &&
				Utils.getBoolean(this, "def_feature_fmradio_rds_on") && isRDSSupported()) {
			LogUtils.i(TAG, "onDestroy: RDS is supported. Stop the RDS thread.");
			stopRDSThread();
		}
		// Powers the device off directly and broadcasts the new state before the device is closed
		// and the messenger disconnected.
		if (mDevice != null) {
			if (isFMPowerOn()) {
				LogUtils.i(TAG, "power OFF during destory");
				mDevice.powerOff();
				broadcastStatus(FMMessenger.Status.POWER_ON, isFMPowerOn());
			}
			mDevice.closeDevice();
		}

		// Save the current station to the database.
		dbManager.updateStatus(mStatusFrequency, 0);

		// After the disconnect no result or status reaches clients; the looper thread is quit
		// last.
		mMessenger.disconnectAll();
		mHandlerThread.quitSafely();				
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handles startService commands: the power toggle, next and previous from other
		// components, and widget or notification buttons. A null intent does nothing.
		// START_NOT_STICKY means the system does not restart the service with a null intent after
		// killing it.
		if (intent != null) {
			String action = intent.getAction();
			LogUtils.i(TAG, "onStartCommand: action=" + action);
			if (action != null) {

				// Power toggle: off turns on, unmutes and applies the saved settings; on posts a
				// power-off and a mute. Either way the mini app and the widget are told to
				// refresh.
				if (action.equals("com.ralsalia.fmradio.service.power")) {
					if (!isFMPowerOn()) {
						if (intent.getBooleanExtra("mini", false)) {
							LogUtils.d(TAG, "onStartCommand() mini is true");
							mMiniTest = true;
						}
						postActionToLocal(FMMessenger.Action.POWER_ON, true);
						postActionToLocal(FMMessenger.Action.MUTE, false);
						initOnPowerOn();
					}else{
						postActionToLocal(FMMessenger.Action.POWER_ON, false);
						postActionToLocal(FMMessenger.Action.MUTE, true);
					}
					sendBroadcast(new Intent(MINIAPP_UPDATE_STATION_ACTION));
					Intent update_action = new Intent("com.ralsalia.fmradio.FMService.widget.UPDATE");
					handWidgetUpdate(update_action);
				}
				// Next and previous work only while powered on; they step to the neighbouring
				// saved channel, or seek when there is none.
				if (isFMPowerOn() && action.equals("com.ralsalia.fmradio.service.next")) {				
						tuneNextSaveChannel(1);
						mMessenger.broadcastAction(FMMessenger.Action.SET_FREQUENCY, getFrequency());
						sendBroadcast(new Intent(MINIAPP_UPDATE_STATION_ACTION));
					}

				if (isFMPowerOn() && action.equals("com.ralsalia.fmradio.service.previous")) {				
						tuneNextSaveChannel(-1);
						mMessenger.broadcastAction(FMMessenger.Action.SET_FREQUENCY, getFrequency());
						sendBroadcast(new Intent(MINIAPP_UPDATE_STATION_ACTION));				
				}
			}
			// This second check also sees the actions handled above; the power, next and previous
			// actions fall into the first branch below and do nothing there, as does a null
			// action.
			if ("com.ralsalia.fmradio.FMService.widget.DISABLED".equals(action)) {
				if (mMiniAppProcessor != null) {
					mMiniAppProcessor.onDestroy();
					mMiniAppProcessor = null;
				}
			} else if (!"com.ralsalia.fmradio.FMService.widget.LASTSAVED".equals(action)
					&& !"com.ralsalia.fmradio.FMService.widget.NEXTSAVED".equals(action)
					&& !"com.ralsalia.fmradio.FMService.widget.POWER".equals(action)
					&& !"com.ralsalia.fmradio.FMService.widget.UPDATE".equals(action)
					&& !"com.ralsalia.fmradio.FMService.widget.FORCE_STOP".equals(action)) {
				// Favorites are capped at six: the cursor counts starred channels, and a new star
				// is refused with a toast when six exist, while unstarring a starred channel goes
				// ahead. Both paths need a wired headset and power on. For example, with six
				// starred and the current station unstarred, only the toast appears.
				if ("com.ralsalia.fmradio.FMService.widget.ADDFAVORITE".equals(action)) {
					if (!mIsSeekAllInProgress && !mIsSeekInProgress) {
						dbManager.setSelection("channelImage!=0");
						boolean isMarked = false;
						Cursor cr = dbManager.getCursor(this);
						int curImageResourceID = dbManager.getStarImageId(this,
								mStatusFrequency);
						try {
							if (curImageResourceID != 0) {
								isMarked = true;
							}
							if (cr.getCount() >= 6 && !isMarked
									&& isHeadsetPlugged() && isFMPowerOn()) {
								if (mToast == null) {
									mToast = Toast
											.makeText(
													this,
													getResources().getString(
															R.string.favorite_outsize_notify),
													Toast.LENGTH_SHORT);
								}
								mToast.cancel();
								mToast = Toast
										.makeText(this, getResources().getString(
												R.string.favorite_outsize_notify),
												Toast.LENGTH_SHORT);
								mToast.show();
								
							}
							if (!mIsProcessingFavorite && isHeadsetPlugged() && isFMPowerOn()
									&& (cr.getCount() < 6 || isMarked)) {
								// The intent is kept so the favorite task can add its result and
								// pass it on to the widget.
								mTmpIntent = intent;
								markFavoriteChannel();
							}
						} catch (Exception e) {
							LogUtils.e(TAG, e, "onStartCommand().Cursor throws exception");
						} finally {
							if (cr != null) {
								cr.close();
							}
						}
					} else {
						Toast.makeText(this, R.string.search_msg, Toast.LENGTH_SHORT).show();
					}
				}
			} else {

				// While seeking, widget navigation and power are refused with a toast; other
				// widget actions still go through.
				if (mIsSeekInProgress || mIsSeekAllInProgress) {
					if ("com.ralsalia.fmradio.FMService.widget.LASTSAVED".equals(action)
							|| "com.ralsalia.fmradio.FMService.widget.NEXTSAVED".equals(action)
							|| "com.ralsalia.fmradio.FMService.widget.POWER".equals(action)) {
						showToast(R.string.search_msg);
					} else {
						handWidgetUpdate(intent);
					}
				} else {
					handWidgetUpdate(intent);
				}
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Queues the saved audio mode and RDS setting, then a tune. The RDS step is skipped when a
	 * product system property matches a fixed value. The auto-seek preference is cleared before
	 * SEEK_ALL is posted, so the full scan runs only on the first power-on that sees it set.
	 */
	private void initOnPowerOn() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		postActionToLocal(FMMessenger.Action.SET_AUDIO_MODE, dbManager.getAudioMode(sp));
		if (!SystemProperties.get("ro.tct.product").equals("ningbo")) {
			postActionToLocal(FMMessenger.Action.ENABLE_RDS, dbManager.getrdsEnable(sp));
		}
		LogUtils.d(TAG, "initOnPowerOn() mMiniTest = %b", mMiniTest);
		if (mMiniTest) {
			postActionToLocal(FMMessenger.Action.SET_FREQUENCY, mMiniTestStation);
		} else {
			if (dbManager.autoSeekAllChannels(sp)) {
				dbManager.setAutoSeekAllChannels(sp, false);
				postActionToLocal(FMMessenger.Action.SEEK_ALL, null);
			} else {
				postActionToLocal(FMMessenger.Action.SET_FREQUENCY, dbManager.getLastFreq(sp));
			}
		}
	}

	/**
	 * Creates the widget processor on first use, tied to the local binder, and hands it the
	 * intent; the widget DISABLED action discards it.
	 */
	private void handWidgetUpdate(Intent intent) {
		if (mMiniAppProcessor == null) {
			mMiniAppProcessor = new FMMiniAppProcessor(this, mMessenger.getLocalBinder());
			mMiniAppProcessor.onCreate();
			mMiniAppProcessor.setFMService(this);
		}
		mMiniAppProcessor.onWidgetIntent(this, intent);
	}
	/**
	 * Toggles the star of the current station on a worker thread. An existing channel flips
	 * between no image and the favorite icon; an unknown frequency is inserted starred with the
	 * default name plus the next number and the next id. For example, with a highest channel
	 * number of 4 and a highest id of 9, the new row is named with 5 and gets id 10; with no rows
	 * both start at 1.
	 */
	private void markFavoriteChannel() {
		// Set here, on the thread that checks it, so a second tap is turned away at once.
		mIsProcessingFavorite = true;
		// Captured before the task starts, so a tune during the database work does not change
		// which channel is looked up.
		final int curFreq = mStatusFrequency;
		new AsyncTask<Integer, Void, FMChannelBean>() {
			@Override
			protected FMChannelBean doInBackground(Integer... params) {
				// Clears the starred-only filter that onStartCommand set, so the lookup sees every
				// channel.
				dbManager.setSelection(null);
				FMChannelBean channeBean = dbManager.getChannel(params[0]);
				if (channeBean != null) {
					if (channeBean.getChannel_image() != 0) {
						channeBean.setChannel_image(0);
					} else {
						channeBean.setChannel_image(R.drawable.icon_favorite);
					}
					dbManager.updateChannel(channeBean);
				} else {
					channeBean = new FMChannelBean();
					channeBean.setFrequency(mStatusFrequency);
					channeBean.setChannel_image(R.drawable.icon_favorite);
					long favoriteCount = dbManager.getMaxChannelNumber();
					if (favoriteCount != -1) {
						channeBean.setChannel_name(mDefaultName + " " + (favoriteCount + 1));
					} else {
						channeBean.setChannel_name(mDefaultName + " 1");
					}

					int maxID = dbManager.getMaxID();
					LogUtils.d(TAG, "maxID = %d", maxID);
					if (maxID > -1) {
						channeBean.setId(maxID + 1);
					} else {
						channeBean.setId(1);
					}

					// An insert failure is only logged; the bean is still returned to
					// onPostExecute.
					try {
						dbManager.insertChannel(channeBean);
					} catch (SQLException e) {
						LogUtils.e(TAG, e, "Insert channel error,Exception happened");
						e.printStackTrace();
					}
				}
				return channeBean;
			}

			protected void onPostExecute(FMChannelBean channeBean) {
				boolean isMarked = false;
				// The toast and the isMarked extra follow the final image: zero means the star was
				// removed.
				if (channeBean.getChannel_image() == 0) {
					showToast(R.string.toast_channel_deleted);

				} else {
					isMarked = true;
					showToast(R.string.toast_channel_added);

				}
				mTmpIntent.putExtra("isMarked", isMarked);
				handWidgetUpdate(mTmpIntent);
				// Clearing the guard on completion or on cancellation lets the next favorite tap
				// through.
				mIsProcessingFavorite = false;
			};

			@Override
			protected void onCancelled(FMChannelBean result) {
				mIsProcessingFavorite = false;
				super.onCancelled(result);
			}

			@Override
			protected void onCancelled() {
				mIsProcessingFavorite = false;
				super.onCancelled();
			};
		}.execute(curFreq);
	}

	/**
	 * Cancels the previous toast before showing the new one, so rapid messages do not queue up.
	 */
	private void showToast(int toastID) {
		if (mToast != null) {
			mToast.cancel();
		}
		mToast = Toast.makeText(this, toastID, Toast.LENGTH_SHORT);
		mToast.show();
	}

	/**
	 * Returns -1 when FM is off or RDS is unsupported, otherwise the device's result. Whenever FM
	 * is on, the PS and RT texts clients show are cleared, even if nothing was set.
	 */
	private int setRDS(boolean bEnable) {
		int ret = -1;

		if (!isFMPowerOn()) return ret;
		LogUtils.d(TAG, "FMRadioService.setRDS: %b", bEnable);		
		if ((null != mDevice) && isRDSSupported()) {
			ret = mDevice.rdsset(bEnable);
		}
		broadcastStatus(FMMessenger.Status.RDS_PS, "");
		broadcastStatus(FMMessenger.Status.RDS_RT, "");
		LogUtils.d(TAG, "FMRadioService.setRDS: %d", ret);
		return ret;
	}

	/**
	 * Volatile because the RDS thread reads them while other threads change them.
	 */
	private volatile boolean mIsRDSThreadExit = false;
	private volatile Thread mRDSThread = null;

	/**
	 * Starts the polling thread unless one is already referenced. The exit flag is cleared before
	 * that check, so a call made while a thread runs leaves it running.
	 */
	private void startRDSThread() {

		LogUtils.i(TAG, "FMRadioService.startRDSThread");
		mIsRDSThreadExit = false;

		if (mRDSThread != null) {
			LogUtils.w(TAG, "startRDSThread: return as thread exist");
			return;
		}

		mRDSThread = new Thread() {
			@Override
			public void run() {
				LogUtils.d(TAG, "RDS Thread run()");
				// A thread that stopRDSThread has let go of ends, even if a new one has started.
				while (false == mIsRDSThreadExit && this == mRDSThread) {
					// Each pass reads the event bits once and tests each bit with a mask; for
					// example events of 0x48 carry both PROGRAMNAME and LAST_RADIOTEXT, so both
					// texts are fetched.
					int iRDSEvents = 0;
					if (null != mDevice) {
						iRDSEvents = mDevice.readrds();
					}

					if (0 != iRDSEvents) {
						LogUtils.i(TAG, "mRDSThread: RDSEvents=" + iRDSEvents);
					}

					if (null != mDevice && mDevice.isRDSEnabled()
							&& (RDS_EVENT_PROGRAMNAME == (iRDSEvents & RDS_EVENT_PROGRAMNAME))) {
						LogUtils.d(TAG, "RDS_EVENT_PROGRAMNAME");
						String bytePS = mDevice.getMtkRdsPS();
						// Blank texts are dropped, so clients keep the text they already show.
						if ((null != bytePS) && !bytePS.trim().isEmpty()) {
							broadcastStatus(FMMessenger.Status.RDS_PS, bytePS);
						}
					}
					if (null != mDevice
							&& mDevice.isRDSEnabled()
							&& (RDS_EVENT_LAST_RADIOTEXT == (iRDSEvents & RDS_EVENT_LAST_RADIOTEXT))) {
						LogUtils.d(TAG, "RDS_EVENT_LAST_RADIOTEXT");
						String byteLRText = mDevice.getMtkRdsRT();
						if ((null != byteLRText) && !byteLRText.trim().isEmpty()) {
							broadcastStatus(FMMessenger.Status.RDS_RT, byteLRText);
						}
					}
					if (null != mDevice
							&& mDevice.isRDSEnabled()
							&& (RDS_EVENT_AF == (iRDSEvents & RDS_EVENT_AF))) {
						LogUtils.d(TAG, "RDS_EVENT_AF");

						// Alternative-frequency switching is skipped while seeking or scanning,
						// and when FM is off.
						if (!mIsSeekAllInProgress && !mIsSeekInProgress) {
							if (!isFMPowerOn()) {
								LogUtils.d(TAG, "RDSThread. fm is power down, do nothing.");
							} else {
								// Scales the device value by 100 so it can be compared with
								// mStatusFrequency; for example 1015 becomes 101500.
								int iFreq = mDevice.activeAF() * 10 * 10;
								if (FMRadioUtils.isValidStation(iFreq)) {
									if (mStatusFrequency == iFreq) {
										LogUtils.d(TAG,
												"RDSThread. the new frequency is the same as current.");
									} else {
										// PS and RT are cleared before the retune so the old
										// station's texts do not show on the new one.
										broadcastStatus(FMMessenger.Status.RDS_PS, "");
										broadcastStatus(FMMessenger.Status.RDS_RT, "");
										if (!mIsSeekAllInProgress && !mIsSeekInProgress
												&& null != mDevice) {
											LogUtils.d(
													TAG,
													"RDSThread. seek or scan not going, need to tune here");
											mDevice.setFrequency(iFreq);
										}
									}
								}
							}
						} else {
							LogUtils.d(TAG, "RDSThread. seek or scan going, no need to tune here");
						}
					}
					try {
						// Polls every half second; an interrupt is only printed and the loop goes
						// on.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} // while
				LogUtils.d(TAG, "RDS Thread run()");
			} // run()
		}; // Thread

		mRDSThread.start();
		LogUtils.i(TAG, "FMRadioService.startRDSThread");
	}

	/**
	 * Setting the flag and dropping the reference both make the thread's loop condition fail at
	 * its next check; the thread is neither interrupted nor joined.
	 */
	private void stopRDSThread() {

		if (mRDSThread != null) {
			mIsRDSThreadExit = true;
			mRDSThread = null;
		}

	}

	/**
	 * Runs powerOn or powerOff, reports SUCCESS or FAILED to the requester, then stores the cached
	 * frequency with the resulting power state (1 on, 0 off). The stored state is read back from
	 * the device, so it matches the hardware even when the request failed.
	 */
	private void onPowerOn(IBinder remote, boolean bPowerOn) {
		LogUtils.i(TAG, "onPowerOn: bPowerOn=" + bPowerOn);
		boolean result = false;
		if (bPowerOn) {
			result = powerOn();

		} else {
			result = powerOff();
		}

		mMessenger.postResult(remote, FMMessenger.Action.POWER_ON,
				result ? FMMessenger.Result.SUCCESS : FMMessenger.Result.FAILED, null);
		// post result to status
		boolean status = isFMPowerOn();
		LogUtils.i(TAG, " bPowerOn = %b, result = %b, power status = %b", bPowerOn, result,
				status);
		int statusPower = status ? 1 : 0;
		if (dbManager == null) {
			dbManager = new FMDataOperator(this);
		}
		dbManager.updateStatus(mStatusFrequency, statusPower);		
	}

	/**
	 * Does nothing, and posts no result, while FM is off. The cached station is updated even when
	 * the device rejects the frequency.
	 */
	private void onSetFrequency(IBinder remote, int frequencyKHz) {
		if (isFMPowerOn()) {
			boolean result = mDevice.setFrequency(frequencyKHz);
			mStatusFrequency = frequencyKHz;
			mMessenger.postResult(remote, FMMessenger.Action.SET_FREQUENCY, result ? FMMessenger.Result.SUCCESS
					: FMMessenger.Result.FAILED, null);
			if (isHeadsetPlugged() && !mIsAirplaneModeOn) {
				updateNotification();
			}
			Intent update_action = new Intent("com.ralsalia.fmradio.FMService.widget.UPDATE");
			handWidgetUpdate(update_action);		
		}
	}

	/**
	 * Returns without any result in airplane mode or when off. A Bluetooth headset in use or an
	 * unknown mode gives FAILED; only a success is broadcast.
	 */
	private void onSetAudioMode(IBinder remote, int mode) {
		LogUtils.i(TAG, "onSetAudioMode mode=" + mode);
		boolean result = false;
		if (mIsAirplaneModeOn || !isFMPowerOn()) {
			return;
		}
		if (mDevice.isBluetoothHeadsetInUse()) {
			result = false;
		} else {
			switch (mode) {
			case FMMessenger.AudioMode.HEADSET:
				result = mDevice.disableSpeaker();
				break;
			case FMMessenger.AudioMode.SPEAKER:
				result = mDevice.enableSpeaker();
				break;
			default:
				break;
			}
		}
		if (result) {
			mMessenger.postResult(remote, FMMessenger.Action.SET_AUDIO_MODE, FMMessenger.Result.SUCCESS,
					null);
			broadcastStatus(FMMessenger.Status.AUDIO_MODE, mode);
		} else {
			mMessenger.postResult(remote, FMMessenger.Action.SET_AUDIO_MODE, FMMessenger.Result.FAILED, null);
		}
	}

	/**
	 * Answers each requested status code to the requesting client only; unknown codes are ignored
	 * and a null list sends nothing.
	 */
	private void onGetStatus(IBinder remote, ArrayList<Integer> statusList) {
		if (statusList != null) {
			for (int status : statusList) {
				switch (status) {
				case FMMessenger.Status.POWER_ON:
					boolean isPowerOn = isFMPowerOn();
					LogUtils.d(TAG, "onGetStatus, broadcastStatus power on result is: %b",
							isPowerOn);
					mMessenger.postStatus(remote, status, isPowerOn);
					break;
				case FMMessenger.Status.FREQUENCY:
					int freq = mDevice.getFrequency();
					LogUtils.d(TAG, "Frequency Status result is: %d", freq);
					mMessenger.postStatus(remote, status, freq);
					break;
				case FMMessenger.Status.RDS_PS:
					mMessenger.postStatus(remote, status, mDevice.getRdsPS());
					break;
				case FMMessenger.Status.RDS_AF:
					mMessenger.postStatus(remote, status, mDevice.getRdsAF());
					break;
				case FMMessenger.Status.RDS_RT:
					mMessenger.postStatus(remote, status, mDevice.getRdsRT());
					break;
				case FMMessenger.Status.AUDIO_MODE:
					mMessenger.postStatus(remote, status, mDevice.isSpeakerEnabled()
							? FMMessenger.AudioMode.SPEAKER : FMMessenger.AudioMode.HEADSET);
					break;
				case FMMessenger.Status.MUTE:
					mMessenger.postStatus(remote, status, isMuted());
					break;
				case FMMessenger.Status.NFL:
					mMessenger.postStatus(remote, status, mDevice.getNFL());
					break;
				case FMMessenger.Status.RDS_ENABLED:
					mMessenger.postStatus(remote, status, mDevice.isRDSEnabled());
					break;
				case FMMessenger.Status.HEADSET_PLUGGED:
					mMessenger.postStatus(remote, status, mIsHeadsetPlugged);
					break;
				case FMMessenger.Status.AIRPLANEMODE_ON:
					mMessenger.postStatus(remote, status, mIsAirplaneModeOn);
					break;
				case FMMessenger.Status.TELEPHONE_CALL:
					mMessenger.postStatus(remote, status, mHasCalls);
					break;
				case FMMessenger.Status.SEARCH_STATUS: // answered as SEARCH_ALL or SEARCH_ONE
					// Exactly one true answer for the active seek kind, or both false when idle.
					if (mIsSeekAllInProgress) {
						mMessenger.postStatus(remote, FMMessenger.Status.SEARCH_ALL, true);
					} else if (mIsSeekInProgress) {
						mMessenger.postStatus(remote, FMMessenger.Status.SEARCH_ONE, true);
					} else {
						mMessenger.postStatus(remote, FMMessenger.Status.SEARCH_ALL, false);
						mMessenger.postStatus(remote, FMMessenger.Status.SEARCH_ONE, false);
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Remembers the requester so the device callbacks can answer it; a refused seek fails at once,
	 * and a started one stays in progress until onSeekComplete or onSeekAbort.
	 */
	private void onSeek(IBinder remote, boolean bDown) {
		boolean result = false;
		mPendingRemote = remote;

		if (bDown) {
			result = mDevice.seekDown();
		} else {
			result = mDevice.seekUp();
		}

		if (!result) {
			mMessenger.postResult(remote, FMMessenger.Action.SEEK, FMMessenger.Result.FAILED, null);
		} else {
			mIsSeekInProgress = true;
		}
		mDevice.onSeekComplete();
	}

	/**
	 * Scans only with a wired headset; without one the requester gets just the LAUNCHED
	 * acknowledgement. Off the MTK platform the tuner first moves to the default frequency. RDS is
	 * turned off around the scan call, and the mute state is saved for onSeekAllComplete to
	 * restore.
	 */
	private void onSeekAll(IBinder remote) {
		mPendingRemote = remote;
		boolean result = false;
		if (isHeadsetPlugged()) {
			if (!Utils.isMTKPlatform()) {
				mDevice.setFrequency(Utils.getDefaultFreq(getApplication()));
			}
			setRDS(false);
			FMActivity.mIsSeekingAll = true;
			mIsSeekAllInProgress = true;
			result = mDevice.seekAll();
			setRDS(true);
			// Remember the mute state to restore it after seek all
			mIsMuted = isMuted();
			if (!result) {
				mMessenger.postResult(remote, FMMessenger.Action.SEEK_ALL, FMMessenger.Result.FAILED, null);
				mIsSeekAllInProgress = false;
			}

			mDevice.onSearchListComplete();
		}
	}

	/**
	 * Does nothing while off. Muting drops the notification and stores power state 0 with the
	 * cached station; unmuting shows it and stores 1, so the database records whether FM is
	 * audible.
	 */
	private void onMute(IBinder remote, boolean bMute) {
		if (!isFMPowerOn()) {
			LogUtils.w(TAG, "onMute: fmradio is not power on");
			return;
		}

		boolean result = false;
		mIsMuted = bMute;

		if (bMute) {
			result = mDevice.mute();

		} else {
			result = mDevice.unmute();
		}

		if (bMute) {
			stopNotification();
			dbManager.updateStatus(mStatusFrequency, 0);
		} else {
			updateNotification();
			dbManager.updateStatus(mStatusFrequency, 1);
		}
		LogUtils.i(TAG, "set mute = %b, result is = %b", bMute, result);
		mMessenger.postResult(remote, FMMessenger.Action.MUTE,
				result ? FMMessenger.Result.SUCCESS : FMMessenger.Result.FAILED, null);

		broadcastStatus(FMMessenger.Status.MUTE, isMuted());
	}

	private void closeToast() {
		if (mToast != null) {
			try {
				mToast.cancel();
			} catch (Exception e) {
				LogUtils.e(TAG, e, "dismiss toast error");
			}
		}
	}

	/**
	 * Broadcasts the level read back from the device, not the one requested.
	 */
	private void onSetNFL(IBinder remote, int level) {
		boolean result = mDevice.setNFL(level);
		mMessenger.postResult(remote, FMMessenger.Action.SET_NFL,
				result ? FMMessenger.Result.SUCCESS : FMMessenger.Result.FAILED, null);
		broadcastStatus(FMMessenger.Status.NFL, mDevice.getNFL());
	}

	/**
	 * Ignored while off; the broadcast reflects the device's RDS state after the call, whatever
	 * the result.
	 */
	private void onEnableRds(IBinder remote, boolean bEnable) {

		if (isFMPowerOn()) {
			boolean result = false;
			if (bEnable) {
				result = mDevice.enableRDS();
			} else {
				result = mDevice.disableRDS();
			}
			LogUtils.d(TAG, "now, get the RDS enable result: %b", result);
			mMessenger.postResult(remote, FMMessenger.Action.ENABLE_RDS,
					result ? FMMessenger.Result.SUCCESS : FMMessenger.Result.FAILED, null);
			broadcastStatus(FMMessenger.Status.RDS_ENABLED, mDevice.isRDSEnabled());
		}
	}

	/**
	 * Clears mPendingRemote; the client that asked for the abort gets its own result.
	 */
	private void onAbortSeek(IBinder remote) {
		boolean result = mDevice.abortSeek();
		mPendingRemote = null;
		mMessenger.postResult(remote, FMMessenger.Action.ABORT_SEEK,
				result ? FMMessenger.Result.SUCCESS : FMMessenger.Result.FAILED, null);
	}

	/**
	 * Static path used by FMServiceStub; false before any device exists.
	 */
	@Deprecated
	public static boolean isPowerOn() {
		return (mDevice != null) ? mDevice.isPowerOn() : false;
	}

	public boolean isMuted() {
		boolean bRet = false;
		if (mDevice != null) {
			bRet = mDevice.isMuted();
		}
		LogUtils.i(TAG, "isMuted: " + bRet);
		return bRet;
	}

	public boolean isSearching() {
		return mIsSeekInProgress || mIsSeekAllInProgress;
	}

	/**
	 * Queries the wired headset state live and creates mAudioManager on first use; other methods
	 * rely on this set-up.
	 */
	public boolean isHeadsetPlugged() {
		if (mAudioManager == null) {
			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}
		return mAudioManager.isWiredHeadsetOn();
	}

	/**
	 * Refuses, in this order, with no wired headset, in airplane mode, or during a call; each
	 * refusal broadcasts the current power state and returns false. Otherwise it registers the
	 * force-stop, shutdown and alarm receivers, takes audio focus, queues the saved audio mode,
	 * shows the notification, powers the device and enables RDS.
	 */
	private boolean powerOn() {
		LogUtils.i(TAG, "powerOn");
		if (!isHeadsetPlugged()) {
			// The antenna toast appears only while the plug flag is set; setStartFlagForHeadset
			// lets a client turn it off.
			if (mIsStartNeededAfterPlugged) {
				LogUtils.i(TAG, "Power on failed! show toast as foreground");
				if (mToast != null) {
					mToast.cancel();
				}
				mToast = Toast.makeText(this, R.string.antenna_alert, Toast.LENGTH_SHORT);
				mToast.show();
			}
			stopNotification();
			LogUtils.e(TAG, "Power on failed! Headset not plugged.");
			broadcastStatus(FMMessenger.Status.POWER_ON, isFMPowerOn());
			return false;
		} else if (mIsAirplaneModeOn) {
			if (mToast != null) {
				mToast.cancel();
			}
			mToast = Toast.makeText(this, R.string.airplane_dialog_title, Toast.LENGTH_LONG);
			mToast.show();
			LogUtils.e(TAG, "Power on failed! It's in airplane mode");
			broadcastStatus(FMMessenger.Status.POWER_ON, isFMPowerOn());
			return false;
		} else if (mHasCalls) {
			LogUtils.e(TAG, "Power on failed! A telephone call is in progress");
			broadcastStatus(FMMessenger.Status.POWER_ON, isFMPowerOn());
			return false;
		}

		// Each registration is wrapped on its own, so one failure does not block the others.
		try {
			registerReceiver(mMusicCommandListener, new IntentFilter(
					"com.android.settings.action.FORCE_STOP"));
		} catch (Throwable tr) {
			LogUtils.e(TAG, tr, "register receiver mMusicCommandListener(force stop) failed");
		}
		try {
			registerReceiver(mMusicCommandListener, new IntentFilter(
					Intent.ACTION_SHUTDOWN));
		} catch (Throwable tr) {
			LogUtils.e(TAG, tr, "register receiver mMusicCommandListener(shut down) failed");
		}
		IntentFilter alarmIntentFilter = new IntentFilter(ALARM_ALERT_ACTION);
		alarmIntentFilter.addAction(ALARM_ALERT_DONE_ACTION);
		try {
			registerReceiver(mAlarmListener, alarmIntentFilter);
		} catch (Throwable tr) {
			LogUtils.e(TAG, tr, "register receiver mAlarmListener failed");
		}
		// Set even if a registration failed, so powerOff will try to unregister both.
		mRegisterReceiverFlag = true;

		AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (mgr == null) {
			LogUtils.i(TAG, "Power on failed! Get audio service failed");
			return false;
		} else {
			if (mgr.requestAudioFocus(mAudioFocusChangeListener,
					// Use the music stream.
					AudioManager.STREAM_MUSIC,
					// Request permanent focus.
					AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
				LogUtils.i(TAG, "Power on failed! Request audio focus failed");
				broadcastStatus(FMMessenger.Status.POWER_ON, isFMPowerOn());
				return false;
			}
			// Lets the phone listener resume playback after a call without waiting for a focus
			// gain.
			mHasAudioFocus = true;
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		if (dbManager == null) {
			dbManager = new FMDataOperator(this);
		}
		postActionToLocal(FMMessenger.Action.SET_AUDIO_MODE, dbManager.getAudioMode(sp));
		// The notification is posted before the device powers on; updateNotification skips it
		// during calls.
		updateNotification();
		boolean result = mDevice.powerOn();
		broadcastStatus(FMMessenger.Status.POWER_ON, isFMPowerOn());
		if (!result) {
			LogUtils.i(TAG, "Power on failed! Cannot turn on device");
			return false;
		}
		// Check the RDS.
		if (isMTKPlatform() &&	
				Utils.getBoolean(this, "def_feature_fmradio_rds_on") && isRDSSupported()) {
			// The RDS polling thread runs only on the MTK platform with the RDS feature flag on
			// and device support.
			LogUtils.i(TAG, "RDS is supported. Start the RDS thread.");
			startRDSThread();
		}
		setRDS(true);		
		setServiceInUse(true);
		return true;
	}

	/**
	 * Always returns true; a device failure is only logged. It undoes powerOn's receivers, RDS,
	 * polling thread and notification, and releases the in-use mark unless FM is interrupted.
	 */
	private boolean powerOff() {
		LogUtils.i(TAG, "powerOff");
		boolean result = mDevice.powerOff();
		broadcastStatus(FMMessenger.Status.POWER_ON, isFMPowerOn());
		if (!result) {
			LogUtils.i(TAG, "Power off failed! Cannot turn off device");
		}
		if (mRegisterReceiverFlag) {
			try {
				unregisterReceiver(mMusicCommandListener);
			} catch (Exception exception) {
				LogUtils.e(TAG, exception, "unregist music command receiver failed");
			}
			try {
				unregisterReceiver(mAlarmListener);
			} catch (Exception exception) {
				LogUtils.e(TAG, exception, "unregist alarm receiver failed");
			}
			mRegisterReceiverFlag = false;
		}

		setRDS(false);
		if (isMTKPlatform() &&
				Utils.getBoolean(this, "def_feature_fmradio_rds_on") && isRDSSupported()) {
			LogUtils.i(TAG, "RDS is supported. Stop the RDS thread.");
			stopRDSThread();
		}

		stopNotification();
		LogUtils.i(TAG, "mInterrupted == %b", mInterrupted);
		if (!mInterrupted) {
			setServiceInUse(false);
		}
		return true;
	}

	/**
	 * Builds a plain ongoing notification that opens the radio screen when tapped, and makes the
	 * service foreground with it.
	 */
	private void startNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder status = new Notification.Builder(this);
		status.setContentTitle(getResources().getString(R.string.app_name));
		status.setContentText(getResources().getString(R.string.comment));
		status.setOngoing(true);
		status.setSmallIcon(R.drawable.fm_status);
		status.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(
				"com.ralsalia.fmradio.radio").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK), 0));
		startForeground(NOTIFICATION_ID, status.build());
	}

	private void createNotification() {
		Notification.Builder notification = new Notification.Builder(this);
		notification.setVisibility(Notification.VISIBILITY_PUBLIC);
		notification.setSmallIcon(R.drawable.fm_status);
		notification.setLargeIcon(BitmapFactory.decodeResource(getResources(),
				R.drawable.fm_status_notification));
		notification.setStyle(new NotificationStyle(this).setShowActionsInCompactView(
				0, 1, 2));
		notification.setContentTitle(getResources().getString(R.string.app_name));
		notification.setShowWhen(false);
		int curFrequency = getCurrentStation();

		BigDecimal d1 = new BigDecimal(String.valueOf(curFrequency));
		BigDecimal d2 = new BigDecimal(String.valueOf(1000D));
		double itemFrequency = (d1.divide(d2)).doubleValue();

		if ((int) itemFrequency == 0) {
			notification.setContentText("");
		} else if ((itemFrequency < Utils.formatFreqToDouble(Utils
				.getMinFrequence(getApplication())))
				|| (itemFrequency > Utils.formatFreqToDouble(Utils
						.getMaxFrequence(getApplication())))) {
			notification.setContentText("");
		}
		if (itemFrequency >= 100) {
			if (Utils.isSeparatorComma()) {
				notification.setContentText(String.format("%.1f", itemFrequency).replace(".", ",")
						+ " "
						+ getResources().getString(R.string.enter_fre_constant_text));
			} else {
				notification.setContentText(String.format(Locale.ENGLISH, "%.1f", itemFrequency)
						+ " "
						+ getResources().getString(R.string.enter_fre_constant_text));
			}
		} else {
			if (Utils.isSeparatorComma()) {
				notification.setContentText(String.format("%.2f", itemFrequency).replace(".", ",")
						+ " "
						+ getResources().getString(R.string.enter_fre_constant_text));
			} else {
				notification.setContentText(String.format(Locale.ENGLISH, "%.2f", itemFrequency)
						+ " "
						+ getResources().getString(R.string.enter_fre_constant_text));
			}
		}
		PendingIntent poweron = PendingIntent.getService(this, 0, new Intent(
				"com.ralsalia.fmradio.FMService.widget.POWER").setComponent(SERVICE_COMPONENT_NAME), 0);
		PendingIntent lastSave = PendingIntent.getService(this, 0, new Intent(
				"com.ralsalia.fmradio.FMService.widget.LASTSAVED").setComponent(SERVICE_COMPONENT_NAME), 0);
		PendingIntent nextSave = PendingIntent.getService(this, 0, new Intent(
				"com.ralsalia.fmradio.FMService.widget.NEXTSAVED").setComponent(SERVICE_COMPONENT_NAME), 0);
		PendingIntent enterApp = PendingIntent.getActivity(this, 0, new Intent(
				"com.ralsalia.fmradio.radio").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK), 0);
		notification.addAction(R.drawable.former, "Previous",lastSave);
		notification.addAction(R.drawable.notify_stop, "Pause", poweron);
		notification.addAction(R.drawable.next, "Next", nextSave);		
		notification.setContentIntent(enterApp);
		startForeground(NOTIFICATION_ID, notification.build());
	}

	/**
	 * Skipped during calls. Builds an ongoing notification from the compact and expanded layouts
	 * and makes the service foreground with it; reusing NOTIFICATION_ID replaces any earlier one.
	 * Out-of-memory and other errors while inflating are caught and logged.
	 */
	private void updateNotification() {
		if (mHasCalls) {
			LogUtils.d(TAG, "FMService updateNotification return mHasCalls = %b", mHasCalls);
			return;
		}

		try {
			RemoteViews views = new RemoteViews(getPackageName(), R.layout.newstatusbar);
			RemoteViews bigViews = new RemoteViews(getPackageName(), R.layout.newstatusbar_big);

			Notification deprecated = new Notification();
			deprecated.bigContentView = updateRemoteView(bigViews);
			deprecated.contentView = updateRemoteView(views);
			deprecated.flags |= Notification.FLAG_ONGOING_EVENT;
			deprecated.icon = R.drawable.fm_status_white;
			deprecated.visibility = Notification.VISIBILITY_PUBLIC;

			startForeground(NOTIFICATION_ID, deprecated);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			Log.e(TAG, "out of memory when try to inflate notification");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Divides the station by 1000 and shows one decimal at 100 and above, two below: 98500 becomes
	 * 98.50 and 101500 becomes 101.5. Values under 1000, which truncate to zero, and anything
	 * outside the band show empty text. Where the decimal separator is a comma the point is
	 * replaced, giving 98,50.
	 */
	private RemoteViews updateRemoteView(RemoteViews views) {
		int curFrequency = getCurrentStation();
		BigDecimal d1 = new BigDecimal(String.valueOf(curFrequency));
		BigDecimal d2 = new BigDecimal(String.valueOf(1000D));
		BigDecimal itemFrequencyDecimal = d1.divide(d2);
		double itemFrequency = itemFrequencyDecimal.doubleValue();
		if ((int) itemFrequency == 0) {
			views.setTextViewText(R.id.txt_freqinfo, "");
		} else if ((itemFrequency < Utils.formatFreqToDouble(Utils
				.getMinFrequence(getApplication())))
				|| (itemFrequency > Utils.formatFreqToDouble(Utils
						.getMaxFrequence(getApplication())))) {
			views.setTextViewText(R.id.txt_freqinfo, "");
		} else if (itemFrequency >= 100) {
			if (Utils.isSeparatorComma()) {
				views.setTextViewText(R.id.txt_freqinfo,
						String.format("%.1f", itemFrequency).replace(".", ","));
			} else {
				views.setTextViewText(R.id.txt_freqinfo,
						String.format(Locale.ENGLISH, "%.1f", itemFrequency));
			}
		} else {
			if (Utils.isSeparatorComma()) {
				views.setTextViewText(R.id.txt_freqinfo,
						String.format("%.2f", itemFrequency).replace(".", ","));
			} else {
				views.setTextViewText(R.id.txt_freqinfo,
						String.format(Locale.ENGLISH, "%.2f", itemFrequency));
			}
		}

		// Each button starts this service with the widget action it stands for, so presses go
		// through onStartCommand; the different actions keep the PendingIntents apart even though
		// all use request code 0.
		PendingIntent poweron = PendingIntent.getService(this, 0, new Intent(
				"com.ralsalia.fmradio.FMService.widget.POWER").setComponent(SERVICE_COMPONENT_NAME), 0);
		views.setOnClickPendingIntent(R.id.btn_pause, poweron);
		PendingIntent lastSave = PendingIntent.getService(this, 0, new Intent(
				"com.ralsalia.fmradio.FMService.widget.LASTSAVED").setComponent(SERVICE_COMPONENT_NAME), 0);
		PendingIntent nextSave = PendingIntent.getService(this, 0, new Intent(
				"com.ralsalia.fmradio.FMService.widget.NEXTSAVED").setComponent(SERVICE_COMPONENT_NAME), 0);
		views.setOnClickPendingIntent(R.id.btn_prev, lastSave);
		views.setOnClickPendingIntent(R.id.btn_next, nextSave);

		PendingIntent enterApp = PendingIntent.getActivity(this, 0, new Intent(
				"com.ralsalia.fmradio.radio").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK), 0);
		views.setOnClickPendingIntent(R.id.rl_newstatus, enterApp);
		return views;
	}

	/**
	 * Cancels the notification and leaves foreground state, removing it.
	 */
	private void stopNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);
		stopForeground(true);
	}

	/**
	 * Sends through a throwaway messenger to this service's local binder, so the action reaches
	 * mOnActionListener just as a client action would.
	 */
	private void postActionToLocal(int action, Object para) {
		FMMessenger localMessenger = new FMMessenger();
		localMessenger.postAction(mMessenger.getLocalBinder(), action, para);
	}

	/**
	 * 
	 * @param status
	 * @param value
	 * 
	 *            Broadcasts to all online remoteMessenger.
	 */
	private void broadcastStatus(int status, Object value) {
		mMessenger.broadcastStatus(status, value);
		Log.d(TAG, " messenger= " + mMessenger + " status= " + status + " value= " + value);
	}

	private void exitFMFromSuperMode() {
		LogUtils.i(TAG, "exitFMFromSuperMode");
		powerOff();
		broadcastStatus(FMMessenger.Status.POWER_ON, isFMPowerOn());
	}

	/**
	 * Asks the device for its live frequency, unlike getCurrentStation.
	 */
	private int getFrequency() {
		return mDevice.getFrequency();
	}

	// TuneNextSaveChannel
	private void tuneNextSaveChannel(int direct) {
		// direct is 1 for next and -1 for previous. When the database finds no neighbouring saved
		// channel, it seeks instead: up for positive and down for negative, since the SEEK
		// parameter means down when true; zero seeks nowhere.
		int idkey = dbManager.getRoundPosition(getFrequency(), direct);

		if (idkey != -1) {
			postActionToLocal(FMMessenger.Action.SET_FREQUENCY, dbManager.getFrequency(idkey));
		} else {
			if (direct > 0) {
				postActionToLocal(FMMessenger.Action.SEEK, false);
			} else if (direct < 0) {
				postActionToLocal(FMMessenger.Action.SEEK, true);
			}
		}

		// Check the RDS.
		if (isMTKPlatform() &&
				Utils.getBoolean(this, "def_feature_fmradio_rds_on") && isRDSSupported()) {
			// RDS polling is started after each step when supported; startRDSThread ignores the
			// call while a thread runs.
			LogUtils.i(TAG, "tuneNextSaveChannel: RDS is supported. Start the RDS thread.");
			startRDSThread();
		}
		setRDS(true);
		updateNotification();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		closeToast();
		return super.onUnbind(intent);
	}

	/**
	 * During a call this broadcast removes the notification; otherwise it is ignored.
	 */
	private final BroadcastReceiver mStopNotificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtils.i(TAG, "FMService BroadcastReceiver stopNotificationReceiver = %s", action);
			if (STOP_NOTIFICATION_ACTION.equalsIgnoreCase(action)) {
				if (mHasCalls) {
					stopNotification();
				}
			}
		}
	};

	private void registerStopNotification() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(STOP_NOTIFICATION_ACTION);
		registerReceiver(mStopNotificationReceiver, filter);
	}

	/**
	 * In-process binder returned by onBind for intents without the stub action.
	 */
	public class ServiceBinder extends Binder {
		public FMService getService() {
			return FMService.this;
		}
	}

	/**
	 * Set boolean flag mIsStartNeededAfterPlugged.
	 * 
	 * @param needStart
	 */
	public void setStartFlagForHeadset(boolean needStart) {
		LogUtils.i(TAG, "setStartFlagForHeadset: " + needStart);
		mIsStartNeededAfterPlugged = needStart;
	}

	/**
	 * Get boolean flag mIsStartNeededAfterPlugged.
	 * 
	 * @return mIsStartNeededAfterPlugged
	 */
	public boolean getStartFlagForHeadset() {
		return mIsStartNeededAfterPlugged;
	}

	/**
	 * Connects a FMMessenger with the messenger of FMRadioService.
	 * 
	 * @param m
	 *            : a messenger want to bind with the messenger of
	 *            FMRadioService.
	 */
	public void connect(FMMessenger m) {
		// Does nothing before onCreate has built the messenger.
		if (mMessenger != null) {
			m.connect(mMessenger.getLocalBinder());
		}
	}

	/**
	 * Reads the live device power state; false when no device exists.
	 */
	public boolean isFMPowerOn() {
		boolean ret = false;
		if (mDevice != null) {
			ret = mDevice.isPowerOn();
		}
		LogUtils.i(TAG, "isFMPowerOn: " + ret);
		return ret;
	}

	/**
	 * Refreshes the widget through the processor; mHandler reaches it after a seek completes.
	 */
	private void updateWidget() {
		LogUtils.i(TAG, "FMService updateWidget");
		Intent update_action = new Intent("com.ralsalia.fmradio.FMService.widget.UPDATE");
		handWidgetUpdate(update_action);
	}

	/**
	 * Exposes read-only queries and a power-off over IPC. It holds the service through a
	 * SoftReference and forwards each call to it; isPowerOn uses the static path instead.
	 */
	static class FMServiceStub extends IFMService.Stub {
		SoftReference<FMService> mFMService;

		FMServiceStub(FMService fmRadioService) {
			mFMService = new SoftReference<FMService>(fmRadioService);
		}

		@Override
		public boolean isPowerOn() {
			return FMService.isPowerOn();
		}

		@Override
		public void exitFMFromSuperMode() {
			mFMService.get().exitFMFromSuperMode();
		}

		@Override
		public int getFrequency() {
			return mFMService.get().getFrequency();
		}

		@Override
		public int getCurrentStation() {
			return mFMService.get().getCurrentStation();
		}

		@Override
		public boolean isSearching() {
			return mFMService.get().isSearching();
		}
	}

	/**
	 * Stores in preferences whether FM was closed by Doze, creating the database helper if needed.
	 */
	public void setClosedByDoze(boolean isClosedByDoze) {
		if (dbManager == null) {
			dbManager = new FMDataOperator(this);
		}
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		dbManager.setClosedByDoze(sharedPrefs, isClosedByDoze);
	}

	/**
	 * Acts only on API 23 and later, where isDeviceIdleMode exists.
	 */
	private void checkDozeMode() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			boolean isClosedByDoze = pm.isDeviceIdleMode();
			setClosedByDoze(isClosedByDoze);
		}
	}
}
