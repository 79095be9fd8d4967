/*
 * Shows a one-time overlay that invites the user to scan for channels. The activity's onResume
 * adds the panel to the window manager and its onPause removes it, but only while the "firstTime"
 * preference in the "tips" file is still true. Either button removes the panel and clears that
 * flag, so the tip does not appear again. Before scanning, the scan button checks for a headset,
 * for airplane mode and for radio power.
 */
package com.ralsalia.fmradio.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.Toast;

import com.ralsalia.fmradio.R;

public class ScanChannelsTips {
	private Context mContext = null;
	private FMActivity mFMMainActivity = null;
	private View mContentView;
	private WindowManager mWindowManager;
	private Button mBtnNotScan;
	private Button mBtnScanNow;
	private boolean isAdd;
	private WindowManager.LayoutParams mWindowParams;
	private SharedPreferences sp;

	public ScanChannelsTips(FMActivity aFmMainActivity) {
		mContext = aFmMainActivity;
		mFMMainActivity = aFmMainActivity;
		mWindowManager = (WindowManager) aFmMainActivity
				.getSystemService(Context.WINDOW_SERVICE);
		try {
			mContentView = View.inflate(aFmMainActivity,
					R.layout.scan_channels_tips_layout, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		sp = aFmMainActivity.getSharedPreferences("tips", Context.MODE_PRIVATE);
		initView();
	}

	private void initView() {

		mBtnScanNow = (Button) mContentView.findViewById(R.id.scan_now_btn);
		mBtnScanNow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean isAirplaneModeOn = false;

				// Any nonzero airplane-mode setting counts as on; a missing setting reads as 0,
				// meaning off.
				if(Settings.System.getInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0){
					isAirplaneModeOn = true;
				}else{
					isAirplaneModeOn = false;
				}
				AudioManager am = (AudioManager) mContext
						.getSystemService(Context.AUDIO_SERVICE);
				boolean isHeadsetPlugged = am.isWiredHeadsetOn();
				boolean isPowerOn = mFMMainActivity.getRadioStatus();
				// Checks run headset, then airplane mode, then power. Only the radio-off case
				// returns early and keeps the tip; the headset and airplane toasts still fall
				// through, dismissing the tip for good.
				if(!isHeadsetPlugged){
					Toast.makeText(mContext, R.string.earphoneMessage,
                            Toast.LENGTH_SHORT).show();
				}else if(isAirplaneModeOn){
					Toast.makeText(mContext, R.string.airplane_dialog_message,
                            Toast.LENGTH_SHORT).show();
				}else{
					if(!isPowerOn){
						// keep the tip shown until the radio is powered on
						Toast.makeText(mContext, R.string.dialog_wait_message,
                                Toast.LENGTH_SHORT).show();
						return;
					}else {
						mFMMainActivity.searchChannels();
					}
				}
						mWindowManager.removeView(mContentView);
					isAdd = false;
					setSP();
			}
		});

		mBtnNotScan = (Button) mContentView.findViewById(R.id.not_scan_btn);
		mBtnNotScan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Declining dismisses the tip permanently, the same as a completed scan.
				mWindowManager.removeView(mContentView);
				isAdd = false;
				setSP();
			}
		});
	}

	public void onPause() {

		// The isAdd guard keeps onPause from removing a view that was never added, for example
		// after addView threw.
		if (isFirstTime(mContext)) {
			if (isAdd) {
				isAdd = false;
				mWindowManager.removeView(mContentView);
			}
		}
	}

	public void onResume() {

		if (isFirstTime(mContext)) {
			try {
				if (mWindowManager != null) {
					// If addView throws, isAdd stays false and the tip is simply not shown this
					// time.
					mWindowManager.addView(mContentView, getWindowParams());
					isAdd = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void enableScanNowBtn(boolean aEnabled) {
		if (mBtnScanNow != null) {
			mBtnScanNow.setEnabled(aEnabled);
		}
	}

	/**
	 * Built once and reused. The panel is a phone-type overlay that never takes focus, passes
	 * outside touches through to the windows behind and is anchored top-left.
	 */
	private WindowManager.LayoutParams getWindowParams() {
		if (mWindowParams == null) {
			mWindowParams = new LayoutParams();
			mWindowParams.type = LayoutParams.TYPE_PHONE;
			mWindowParams.format = PixelFormat.RGBA_8888;
			mWindowParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE
					| LayoutParams.FLAG_NOT_TOUCH_MODAL
					| LayoutParams.FLAG_LAYOUT_NO_LIMITS
					| LayoutParams.FLAG_FULLSCREEN;
			mWindowParams.gravity = Gravity.TOP | Gravity.LEFT;
		}

		return mWindowParams;
	}

	public boolean isAdd() {

		return isAdd;
	}

	// the tip is shown until the user has dismissed it once
	public static boolean isFirstTime(Context aContext) {
		SharedPreferences lSP = aContext.getSharedPreferences("tips", Context.MODE_PRIVATE);
		boolean isFirstTime = lSP.getBoolean("firstTime", true);

		return isFirstTime;
	}

	private void setSP() {
		SharedPreferences lSP = mContext.getSharedPreferences("tips", Context.MODE_PRIVATE);
		SharedPreferences.Editor lEditor = lSP.edit();
		lEditor.putBoolean("firstTime", false);
		// commit writes synchronously, so isFirstTime returns false immediately, even before the
		// next onResume.
		lEditor.commit();
	}

}
