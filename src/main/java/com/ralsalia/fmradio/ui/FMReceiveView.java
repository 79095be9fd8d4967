/*
 * Shows the FM receiver screen: the current frequency and channel text, an RDS line, a tuning seek
 * bar, play, star, saved and tune buttons, and a six-slot favorites grid. It contains no radio
 * logic of its own. Clicks, long clicks, seek bar moves and favorite taps are forwarded to the
 * IRadioViewRxTouchEventHandler given to init, and the radio side drives the display back through
 * the public setters here. init must run after the layout is inflated: it binds the child views
 * and queues a favorites load on a background HandlerThread, whose result is posted back to a
 * UI-thread handler that attaches or refreshes the grid adapter. The last frequency text, channel
 * text and play status are persisted in SharedPreferences so the next start can restore them, and
 * a shake mode turns a favorite tap into a replace request instead of a tune.
 */
package com.ralsalia.fmradio.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralsalia.fmradio.R;
import com.ralsalia.fmradio.provider.FMDataOperator;
import com.ralsalia.fmradio.service.FMService;
import com.ralsalia.fmradio.service.Utils;
import com.ralsalia.fmradio.utils.LogUtils;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Acts as the listener for every child control, so all input passes through the methods below
 * before reaching mHandler.
 */
public class FMReceiveView extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener,
    View.OnTouchListener, SeekBar.OnSeekBarChangeListener, AdapterView.OnItemClickListener {

  /**
   * Frequencies in this class are integers in kHz, so 87500 is 87.5 MHz.
   */
  public static final int DEFAULT_FREQUENCY = 87500;

  public static final int MAX_DEFAULT_FREQUENCY = 108000;

  public static final int MIN_DEFAULT_FREQUENCY = 87500;

  public static final int SCAN_STEP_100KHZ = 100;

  public static final int SCAN_STEP_50KHZ = 50;

  public static final int SCAN_STEP_200KHZ = 200;

  public static final int SCAN_STEP_500KHZ = 500;

  public static final String RDS_ENABLE_KEY = "rdsEnableKey";

  public static final String AUDIO_MODE_KEY = "audioModeKey";

  public static final String LAST_FREQUENCY_KEY = "last";

  private static final String TAG = "FMRadio.FmReceiveView";

  /**
   * Receives every forwarded user action and answers getRadioStatus. It is set only by init, and
   * the touch, long-click and stop-tracking listeners query it directly, so init has to run before
   * the controls can be touched.
   */
  private IRadioViewRxTouchEventHandler mHandler;

  ImageButton playOrStopButton;

  ImageButton starButton;

  ImageButton savedButtonUp;

  ImageButton savedButtonDown;

  ImageButton tuneButtonUp;

  ImageButton tuneButtonDown;

  TextView channelNumText;

  TextView frequenceText;

  TextView rdsText;

  /**
   * In-memory mirror of the play state last persisted by savePlayStatus; starts as STOP_STATUS
   * (2).
   */
  private int FmPlayStatus = 2;

  public static final int PLAY_STATUS = 1;

  public static final int STOP_STATUS = 2;

  private boolean mLogEnabled = true;

  private String channelText;

  private Context mMyContext;

  private Cursor mCursor = null;

  GridView mFavorItemView;

  ImageView mRssi;

  SeekBar mSeekBar;

  ImageView image;

  public static final int UPDATE_ADAPTER = 1;

  public static final int LOAD_DATA = 1;

  static int HIGH_SIGNAL_STRENGTH = 83;

  static int MEDIUM_SIGNAL_STRENGTH = 91;

  static int LOW_SIGNAL_STRENGTH = 99;

  // Rotation angles used by the favorite shake animation
  private static final float DEGREE_0 = 1.8f;

  private static final float DEGREE_1 = -2.0f;

  private static final float DEGREE_2 = 2.0f;

  private static final float DEGREE_3 = -1.5f;

  private static final float DEGREE_4 = 1.5f;

  /**
   * Each half-swing of the shake lasts 80 ms, so a full back-and-forth cycle takes 160 ms.
   */
  private static final int ANIMATION_DURATION = 80;

  /**
   * The frequency text and the channel text live in two separate preference files; the save and
   * get helpers below pair each file with its key.
   */
  public static final String KEY_SHARE_FILENAME_FT = "LastFreInfo";

  public static final String KEY_SHARE_FILENAME_CHANEl = "LastChanelInfo";

  public static final String KEY_FREQUECE_TEXT_STRING = "key_FrequenceText";

  public static final String KEY_CHANNEL_TEXT_STRING = "key_ChanelText";

  /**
   * The play state file; its key holds PLAY_STATUS or STOP_STATUS.
   */
  public static final String FM_PLAY_STATE_SharePre_FileName = "com.ralsalia.fmradio.play.state";

  public static final String FM_PLAY_State_Key_SharePre = "com.ralsalia.fmradio.play.key";

  /**
   * Frequency in kHz whose favorite tile getView highlights; it changes only through
   * setCurrentFreq and shows on the next adapter refresh.
   */
  private int mCurrentFre = DEFAULT_FREQUENCY;

  private AsyncLoadDataTask mLoadDataTask = null;

  /**
   * True from init until the first adapter update attaches mAdapter to the grid; after that,
   * updates only notify the adapter.
   */
  private boolean mIsFirstRun = false;

  // for the favorite shake animation
  private boolean mIsInShakeMode = false;

  private MyFavoriteAdapter mAdapter = null;

  private Handler mMyHandler = new Handler();

  /**
   * Handles LOAD_DATA on the looper of the HandlerThread passed to init, so the database read
   * stays off the UI thread; it stays null when init gets no thread.
   */
  private Handler mFavHandler;

  /**
   * Bound to the looper of the thread that constructs the view. It receives UPDATE_ADAPTER from
   * loadMyFavoriteList, so the grid is touched only on that thread.
   */
  Handler mUpdateUIHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case UPDATE_ADAPTER:
          if (mIsFirstRun) {
            mFavorItemView.setAdapter(mAdapter);
            mIsFirstRun = false;
          } else {
            mAdapter.notifyDataSetChanged();
          }
          break;
        default:
          break;
      }
    }
  };

  /**
   * Up to six favorite frequencies in kHz in ascending order; a 0 marks an empty slot, which is
   * drawn as a disabled tile.
   */
  private int[] mFavorList = new int[6];

  /**
   * Count for shake.
   */
  private int mCount = 0;

  public FMReceiveView(Context context) {
    super(context);
    mMyContext = context;
  }

  public FMReceiveView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    mMyContext = context;
  }

  /**
   * Chains to the four-argument constructor with zero style values. Each constructor only records
   * the context; the child views are bound later by init.
   */
  public FMReceiveView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
    mMyContext = context;
  }

  public FMReceiveView(Context context, AttributeSet attrs, int defStyle) {
    this(context, attrs, defStyle, 0);
    mMyContext = context;
  }

  /**
   * Looks child views up by id, so the layout must already be inflated into this view. It also
   * restores the saved frequency and channel text, so the screen shows the last values before any
   * update arrives.
   */
  private void buttonInit() {

    playOrStopButton = (ImageButton) findViewById(R.id.play_stop);
    playOrStopButton.setOnClickListener(this);

    starButton = (ImageButton) findViewById(R.id.star_button);
    starButton.setOnClickListener(this);

    savedButtonUp = (ImageButton) findViewById(R.id.saved_up);
    savedButtonUp.setOnClickListener(this);
    savedButtonUp.setOnTouchListener(this);

    savedButtonDown = (ImageButton) findViewById(R.id.saved_down);
    savedButtonDown.setOnClickListener(this);
    savedButtonDown.setOnTouchListener(this);

    tuneButtonUp = (ImageButton) findViewById(R.id.tune_up);
    tuneButtonUp.setOnLongClickListener(this);
    tuneButtonUp.setOnClickListener(this);
    tuneButtonUp.setOnTouchListener(this);

    tuneButtonDown = (ImageButton) findViewById(R.id.tune_down);
    tuneButtonDown.setOnLongClickListener(this);
    tuneButtonDown.setOnClickListener(this);
    tuneButtonDown.setOnTouchListener(this);

    mFavorItemView = (GridView) findViewById(R.id.favorite_grid_view);
    mFavorItemView.setOnItemClickListener(this);

    channelNumText = (TextView) findViewById(R.id.channel_num);
    frequenceText = (TextView) findViewById(R.id.channel_frequence);
    frequenceText.setText(getLastFreInfo(mMyContext, KEY_FREQUECE_TEXT_STRING));
    channelNumText.setText(getLastChanelInfo(mMyContext, KEY_CHANNEL_TEXT_STRING));

    rdsText = (TextView) findViewById(R.id.text_rds);

    mSeekBar = (SeekBar) findViewById(R.id.seek);

    image = (ImageView) findViewById(R.id.image);

    // The thumb offset dimension differs by platform level, matching the platform-specific seek
    // bar backgrounds chosen below.
    if (Build.VERSION.SDK_INT >= 24) {
      int offset_percent = getResources().getDimensionPixelSize(R.dimen.seekbar_offset_n);
      mSeekBar.setThumbOffset(offset_percent);
    } else {
      int offset_percent = getResources().getDimensionPixelSize(R.dimen.seekbar_offset);
      mSeekBar.setThumbOffset(offset_percent);
    }

    // The RDS text is made invisible rather than gone, so the layout keeps its space when the RDS
    // feature flag is off or the product property matches.
    if (SystemProperties.get("ro.tct.product").equals("ningbo")
        || !Utils.getBoolean(mMyContext, "def_feature_fmradio_rds_on")) {
      rdsText.setVisibility(View.INVISIBLE);
    }

    // These maxima must equal the clamps in getFreFromBar. At 100 kHz per step, 205 steps span
    // 20.5 MHz, for example 87.5 to 108.0 MHz from a default of 87500.
    if (Utils.getBoolean(mMyContext, "def_feature_fmradio_japan_on")) {
      image.setImageResource(R.drawable.mark_bg_jp);
      mSeekBar.setBackground(getResources().getDrawable(R.drawable.mark_bg_jp));
      mSeekBar.setMax(320);
    } else if (Utils.isSeparatorComma()) {
      if (Build.VERSION.SDK_INT >= 24) {
        mSeekBar.setBackground(getResources().getDrawable(R.drawable.mark_bg_ru_n));
      } else {
        mSeekBar.setBackground(getResources().getDrawable(R.drawable.mark_bg_ru));
      }
      mSeekBar.setMax(205);
    } else {
      mSeekBar.setMax(205);
    }
    mSeekBar.setOnSeekBarChangeListener(this);
  }

  private void log(String info) {
    if (mLogEnabled) {
      Log.d(TAG, info);
    }
  }

  /**
   * Locks every control except the power button and marks the radio as stopped, persisting
   * STOP_STATUS. startShakeAnimation also goes through here, so entering shake mode rewrites the
   * saved play state.
   */
  public void disableButton() {
    log("mview disable button");
    savedButtonUp.setClickable(false);
    savedButtonDown.setClickable(false);
    tuneButtonUp.setClickable(false);
    tuneButtonDown.setClickable(false);
    tuneButtonUp.setLongClickable(false);
    tuneButtonDown.setLongClickable(false);
    mFavorItemView.setEnabled(false);
    mSeekBar.setEnabled(false);
    setStarEable(false);
    FmPlayStatus = STOP_STATUS;
    savePlayStatus(mMyContext, FmPlayStatus);
  }

  /**
   * true means the radio is playing, so the button offers stop (stop icon and stop description);
   * false offers play. A null button is skipped, so this can be called before init binds the
   * views.
   */
  public void setPowerButtonStatus(boolean status) {
    log("setPowerButtonStatus " + status);
    final int buttonDesID;
    final int buttonImage;
    if (status) {
      buttonDesID = R.string.discription_stop;
    } else {
      buttonDesID = R.string.discription_play;
    }
    if (status) {
      buttonImage = R.drawable.icon_stop;
    } else {
      buttonImage = R.drawable.icon_start;
    }
    try {
      if (playOrStopButton != null) {
        playOrStopButton.setContentDescription(mMyContext.getString(buttonDesID));
        playOrStopButton.setImageResource(buttonImage);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Unlike setPowerButtonStatus, this also toggles clickability and leaves the content description
   * unchanged.
   */
  public void setPowerButtonActive(boolean status) {
    log("setPowerButtonActive " + status);
    playOrStopButton.setClickable(status);

    if (status) {
      playOrStopButton.setImageResource(R.drawable.icon_stop);
    } else {
      playOrStopButton.setImageResource(R.drawable.icon_start);
    }
  }

  public void setPowerButtonClickable(boolean status) {
    LogUtils.i(TAG, "FMReceiveView setPowerButtonClickable." + "status = %b", status);
    playOrStopButton.setClickable(status);
  }

  /**
   * Enables the tune and saved buttons and the favorite grid, leaving the star
   * button, the seek bar and the play status untouched.
   */
  public void earEnableButton() {
    log("enableButton()");
    savedButtonUp.setClickable(true);
    savedButtonDown.setClickable(true);
    tuneButtonUp.setClickable(true);
    tuneButtonDown.setClickable(true);
    tuneButtonUp.setLongClickable(true);
    tuneButtonDown.setLongClickable(true);
    mFavorItemView.setEnabled(true);
  }

  /**
   * Counterpart of disableButton: unlocks all controls including the star and the seek bar, and
   * persists PLAY_STATUS.
   */
  public void enableButton() {
    log("enableButton()");
    savedButtonUp.setClickable(true);
    savedButtonDown.setClickable(true);
    tuneButtonUp.setClickable(true);
    tuneButtonDown.setClickable(true);
    tuneButtonUp.setLongClickable(true);
    tuneButtonDown.setLongClickable(true);
    mFavorItemView.setEnabled(true);
    setStarEable(true);
    mSeekBar.setEnabled(true);
    FmPlayStatus = PLAY_STATUS;
    savePlayStatus(mMyContext, FmPlayStatus);
  }

  public void enableSeekbar() {
    if (mSeekBar != null) {
      mSeekBar.setEnabled(true);
    }
  }

  public void disableSeekbar() {
    if (mSeekBar != null) {
      mSeekBar.setEnabled(false);
    }
  }

  /**
   * Maps seek bar progress to a frequency. Progress is clamped to 0..320 with the Japan feature
   * and 0..205 otherwise, the same limits buttonInit passes to setMax, so change them together.
   * The result is a tenth of the default frequency plus 10 per step: for example, a default of
   * 87500 and progress 5 give 8750 + 50 = 8800.
   */
  public int getFreFromBar(int progress) {
    // In-range progress passes through unchanged; for example, -3 becomes 0, and 400 becomes 320
    // or 205 depending on the feature.
    int clampedProgress = progress;
    int freQuence = 0;
    int defaultFreq = Utils.getDefaultFreq(mMyContext);
    if (Utils.getBoolean(mMyContext, "def_feature_fmradio_japan_on")) {
      if (clampedProgress < 0) {
        clampedProgress = 0;
      } else if (progress > 320) {
        clampedProgress = 320;
      }
      freQuence = defaultFreq / 10 + clampedProgress * 10;
    } else {
      if (clampedProgress < 0) {
        clampedProgress = 0;
      } else if (progress > 205) {
        clampedProgress = 205;
      }
      freQuence = defaultFreq / 10 + clampedProgress * 10;
    }
    return freQuence;
  }

  /**
   * Reads the state written by savePlayStatus; returns 2 (STOP_STATUS) when nothing has been saved
   * yet.
   */
  public int getPlayStatus(Context context) {
    SharedPreferences sharedPlayState = context.getSharedPreferences(
        FM_PLAY_STATE_SharePre_FileName, Context.MODE_PRIVATE);
    return sharedPlayState.getInt(FM_PLAY_State_Key_SharePre, 2);
  }

  /**
   * Must run once after inflation and before user input. It queues the first favorites load and
   * only then binds the views. When called on the thread that built the view, the resulting
   * UPDATE_ADAPTER can only be handled after init returns, by which time mFavorItemView is bound.
   * With a null thread, no load is ever queued and the grid gets no adapter.
   */
  public void init(HandlerThread favHandlerThread, IRadioViewRxTouchEventHandler handler) {
    mHandler = handler;
    if (favHandlerThread != null) {
      mFavHandler = new FavHandler(favHandlerThread.getLooper());
    }
    log("mview intit start");
    mIsFirstRun = true;
    if (mAdapter == null) {
      mAdapter = new MyFavoriteAdapter();
    }
    if (mFavHandler != null) {
      mFavHandler.sendEmptyMessage(LOAD_DATA);
    }
    buttonInit();
    rdsText.setSelected(true);
  }

  /**
   * After the first run, a pending LOAD_DATA is dropped before a new one is queued, so a burst of
   * calls causes a single reload; during the first run, messages simply queue up.
   */
  public void updateFavoriteView() {
    if (mFavHandler != null && !mIsFirstRun) {
      mFavHandler.removeMessages(LOAD_DATA);
      mFavHandler.sendEmptyMessage(LOAD_DATA);
    } else if (mFavHandler != null) {
      mFavHandler.sendEmptyMessage(LOAD_DATA);
    }
  }

  public void setCurrentFreq(int aCurrentFreq) {
    mCurrentFre = aCurrentFreq;
  }

  /**
   * Runs on the FavHandler thread. It reads favorites (rows with a non-zero channelImage) in
   * ascending frequency and turns each stored MHz float into kHz by multiplying by 1000 and
   * truncating to int. Slots beyond the row count are zeroed; for example, three favorites leave
   * slots 3 to 5 at 0. The UI handler is notified even after an exception, so the grid still
   * redraws.
   */
  public void loadMyFavoriteList() {
    FMDataOperator dataManager = new FMDataOperator(mMyContext);
    dataManager.setSelection("channelImage!=0");
    Cursor cr = dataManager.getCursor(mMyContext, "frequence ASC");
    int i = 0;
    try {
      while (i < 6) {
        if (cr.moveToNext()) {
          mFavorList[i] = (int) (cr.getFloat(cr.getColumnIndex("frequence")) * 1000);
        } else {
          mFavorList[i] = 0;
        }
        i++;
      }
    } catch (Exception e) {
      LogUtils.e(TAG, e, "Cursor throws an exception when load my favorite list.");
    } finally {
      if (cr != null) {
        cr.close();
      }
    }
    mUpdateUIHandler.sendEmptyMessage(UPDATE_ADAPTER);
  }

  /**
   * Start shake animation, first disable other buttons,then enable the favorite
   * GirdView for exchange, at last, make every child of the GirdView visible
   * for shake animation.
   */
  public void startShakeAnimation() {
    // The flag must be set before any animation starts, because each animation's end listener
    // checks it before chaining the next swing.
    mIsInShakeMode = true;
    disableButton();
    disableSeekbar();
    // disableButton turned the grid off, so it is turned back on here to let a tile tap choose the
    // slot to replace.
    mFavorItemView.setEnabled(true);
    int size = mFavorItemView.getChildCount();
    for (int i = 0; i < size; i++) {
      View view = mFavorItemView.getChildAt(i);
      shakeAnimation(view);
    }
    // Reset after the loop so the next shake starts again at DEGREE_0 for the first tile.
    mCount = 0;
  }

  /**
   * In this function, two animations will be created to simulate the shake
   * animation for favorite view's children. By the way, we set those animations
   * listener for repeating execute.
   *
   * @param view Target view for expected animation.
   */
  private void shakeAnimation(final View view) {
    // Consecutive tiles cycle through five angles so neighbours swing out of step: the first tile
    // swings from 1.8 to -1.8 degrees, the second from -2.0 to 2.0, and the sixth again from 1.8.
    int c = mCount++ % 5;
    float rotate = DEGREE_0;
    if (c == 0) {
      rotate = DEGREE_0;
    } else if (c == 1) {
      rotate = DEGREE_1;
    } else if (c == 2) {
      rotate = DEGREE_2;
    } else if (c == 3) {
      rotate = DEGREE_3;
    } else {
      rotate = DEGREE_4;
    }
    // Both rotations pivot on the view's centre. mra swings one way and mrb swings back, and the
    // end of each starts the other, so the shake repeats until mIsInShakeMode is cleared.
    final RotateAnimation mra = new RotateAnimation(rotate, -rotate, Animation.RELATIVE_TO_SELF,
        0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    final RotateAnimation mrb = new RotateAnimation(-rotate, rotate, Animation.RELATIVE_TO_SELF,
        0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    mra.setDuration(ANIMATION_DURATION);
    mrb.setDuration(ANIMATION_DURATION);
    mra.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        if (mIsInShakeMode) {
          // Resetting before restarting lets the same animation object be reused on the next
          // cycle.
          mra.reset();
          view.startAnimation(mrb);
        }
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });

    mrb.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        if (mIsInShakeMode) {
          mrb.reset();
          view.startAnimation(mra);
        }
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
    view.startAnimation(mra);
  }

  public void stopShakeAnimation() {
    mIsInShakeMode = false;
    // Controls come back only when the service reports power on; otherwise they stay locked as
    // disableButton left them.
    if (FMService.isPowerOn()) {
      enableButton();
      enableSeekbar();
    }
    // clearAnimation stops the current swing at once; the chained listeners then see the cleared
    // flag and stop restarting.
    int size = mFavorItemView.getChildCount();
    for (int i = 0; i < size; i++) {
      View view = mFavorItemView.getChildAt(i);
      view.clearAnimation();
    }
  }

  @Override
  public void onClick(View v) {
    // Debounce: a click within 800 ms of the last accepted one is dropped, and the timestamp is
    // reset to 0 so the next click is accepted whatever its timing. For example, with clicks at t,
    // t+500 and t+700 ms, the first passes, the second is dropped and the third passes.
    int buttonId = v.getId();
    long eventTime = System.currentTimeMillis();
    if ((eventTime - mLastClickTime) < 800) {
      mLastClickTime = 0;
    } else {
      mLastClickTime = eventTime;
      if (mHandler != null) {
        mHandler.handleClickButtonEvent(buttonId, (ImageButton) v);
      }
    }
  }

  /**
   * Static, so all instances of this view share one debounce window.
   */
  private static long mLastClickTime = 0;

  @Override
  public boolean onLongClick(View v) {
    // While the radio is off, the long click is reported as handled without acting, so no normal
    // click follows. While it is on, only the tune buttons reach the handler.
    boolean handled = true;
    boolean status = mHandler.getRadioStatus();
    if (status) {
      int buttonId = v.getId();
      if (buttonId == R.id.tune_up || buttonId == R.id.tune_down) {
        if (mHandler != null) {
          mHandler.handleLongClickButtonEvent(buttonId, (ImageButton) v);
        }
      } else {
        handled = false;
      }
    }
    return handled;
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Forwards every progress change, including the programmatic ones from setSeekBarFre; fromUser
    // lets the handler tell them apart.
    if (mHandler != null) {
      mHandler.handlerOnProgressChangedEvent(seekBar, progress, fromUser);
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    // The final position is passed on only while the radio is on, so a drag made while it is off
    // has no effect.
    boolean status = mHandler.getRadioStatus();
    if (status && mHandler != null) {
      mHandler.handleOnStopTrackingTouch(seekBar);
    }
  }

  /**
   * Loads the favorites on a background thread, then attaches or refreshes the adapter on the UI
   * thread with the same first-run rule as mUpdateUIHandler.
   */
  public class AsyncLoadDataTask extends AsyncTask<Void, Integer, Integer> {
    @Override
    protected Integer doInBackground(Void... params) {
      loadMyFavoriteList();
      return 1;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

    }

    @Override
    protected void onPostExecute(Integer result) {
      if (mIsFirstRun) {
        mFavorItemView.setAdapter(mAdapter);
        mIsFirstRun = false;
      } else {
        mAdapter.notifyDataSetChanged();
      }
      super.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
      super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled(Integer result) {
      super.onCancelled(result);
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
    }
  }

  /**
   * Backs the favorites grid with the entries of mFavorList, so the count is fixed at six, empty
   * slots included.
   */
  public class MyFavoriteAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      return mFavorList.length;
    }

    @Override
    public Object getItem(int position) {
      return mFavorList[position];
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Recycled rows reuse the holder stored in their tag, so child views are looked up only when
      // a row is first inflated.
      FavoriteHolder favoriteHolder = null;
      if (convertView == null) {
        convertView = LayoutInflater.from(mMyContext).inflate(R.layout.favorite_item, null);
        favoriteHolder = new FavoriteHolder();
        favoriteHolder.favoriteFrequence = (TextView) convertView
            .findViewById(R.id.favorite_frequence);
        favoriteHolder.favoriteImage = (ImageView) convertView.findViewById(R.id.favorite_image);
        favoriteHolder.favoriteParent = (LinearLayout) convertView
            .findViewById(R.id.favorite_parent);
        convertView.setTag(favoriteHolder);
      } else {
        favoriteHolder = (FavoriteHolder) convertView.getTag();
      }
      int frequency = mFavorList[position];
      // The slot matching mCurrentFre gets the playing-now look. Every other slot must be reset
      // explicitly, because a recycled row may still carry that look.
      if (frequency == mCurrentFre) {
        favoriteHolder.favoriteParent.setBackgroundResource(R.drawable.choose_bg);
        favoriteHolder.favoriteFrequence.setTextColor(getResources().getColor(
            R.color.favorite_frequence_light));
        favoriteHolder.favoriteImage.setImageResource(R.drawable.favorite_channel_button_playingnow);
      } else {
        favoriteHolder.favoriteParent.setBackgroundResource(R.drawable.unchoose_bg);
        favoriteHolder.favoriteFrequence.setTextColor(getResources().getColor(
            R.color.favorite_frequence_normal));
        favoriteHolder.favoriteImage.setImageResource(R.drawable.favorite_channel_button);
      }
      // Values of 100 MHz or more get one decimal and lower ones get two, so 101700 shows 101.7
      // and 87500 shows 87.50. The comma variant formats in the default locale and swaps the dot
      // for a comma.
      float tmpfreq = (float) frequency / 1000;
      if (tmpfreq >= 100) {
        if (Utils.isSeparatorComma()) {
          favoriteHolder.favoriteFrequence.setText(
              String.format("%.1f", tmpfreq).replace(".", ","));
        } else {
          favoriteHolder.favoriteFrequence
              .setText(String.format(Locale.ENGLISH, "%.1f", tmpfreq));
        }
      } else if (tmpfreq == 0) {
        favoriteHolder.favoriteFrequence.setText("");
      } else {
        if (Utils.isSeparatorComma()) {
          favoriteHolder.favoriteFrequence.setText(
              String.format("%.2f", tmpfreq).replace(".", ","));
        } else {
          favoriteHolder.favoriteFrequence
              .setText(String.format(Locale.ENGLISH, "%.2f", tmpfreq));
        }
      }
      // Overrides the icon chosen above so an empty slot shows the disabled look.
      if (frequency == 0) {
        favoriteHolder.favoriteImage
            .setImageResource(R.drawable.favorite_channel_button_disable);
      }
      return convertView;
    }

  }

  /**
   * Cached child views of one favorite row, kept in that row's tag.
   */
  private class FavoriteHolder {
    private TextView favoriteFrequence;

    private ImageView favoriteImage;

    private LinearLayout favoriteParent;
  }

  public void resetChannelNameText() {
    channelNumText.setText(null);
  }

  public void resetRdsText() {
    rdsText.setText(null);
  }

  /**
   * commit writes synchronously, so a later getPlayStatus reads the new value.
   */
  public void savePlayStatus(Context context, int status) {
    SharedPreferences sharedPlayState = context.getSharedPreferences(
        FM_PLAY_STATE_SharePre_FileName, Context.MODE_PRIVATE);
    SharedPreferences.Editor editorPlayState = sharedPlayState.edit();
    editorPlayState.putInt(FM_PLAY_State_Key_SharePre, status);
    editorPlayState.commit();
  }

  /**
   * Leaves long clicks and the star untouched. Because onTouch checks savedButtonUp's
   * clickability, passing false also makes onTouch swallow touches on the saved and tune buttons
   * while the radio is on.
   */
  public void setBtnEable(boolean enabled) {
    tuneButtonUp.setClickable(enabled);
    tuneButtonDown.setClickable(enabled);
    savedButtonDown.setClickable(enabled);
    savedButtonUp.setClickable(enabled);
  }

  public void setStarEable(boolean enabled) {
    starButton.setClickable(enabled);
  }

  /**
   * Persists the text before showing it, so buttonInit can restore it on the next start.
   */
  public void setChannelText(String text) {
    log("setChannelText() text= " + text);
    channelText = text;
    saveLastChanelInfo(mMyContext, channelText);
    channelNumText.setText(channelText);
  }

  public void setEmptyStarImage() {
    starButton.setImageResource(R.drawable.icon_favoritedisable);
  }

  /**
   * Static, so callers without a view instance can update the text that buttonInit restores.
   */
  public static void saveLastFreInfo(Context context, String FrequenceText) {
    SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_SHARE_FILENAME_FT,
        Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putString(KEY_FREQUECE_TEXT_STRING, FrequenceText);
    editor.commit();
  }

  public static void saveLastChanelInfo(Context context, String ChanelText) {
    SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_SHARE_FILENAME_CHANEl,
        Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putString(KEY_CHANNEL_TEXT_STRING, ChanelText);
    editor.commit();
  }

  /**
   * Returns an empty string when nothing has been saved, as on a first start.
   */
  public static String getLastFreInfo(Context context, String key) {
    SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_SHARE_FILENAME_FT,
        Context.MODE_PRIVATE);
    return sharedPreferences.getString(key, "");
  }

  public static String getLastChanelInfo(Context context, String key) {
    SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_SHARE_FILENAME_CHANEl,
        Context.MODE_PRIVATE);
    return sharedPreferences.getString(key, "");
  }

  public void setFrequenceText(String text) {
    frequenceText.setText(text);
    saveLastFreInfo(mMyContext, text);
  }

  /**
   * Shows the double as Java prints it, without the decimal formatting and range check of
   * setFreText(int).
   */
  public void setFreText(double fre) {
    setFrequenceText(String.valueOf(fre));
  }

  public void setFreText(int frequence) {
    // Building from strings keeps the values exact, and dividing by 1000.0 always terminates, so
    // divide without a MathContext does not throw: 87500 gives 87.5.
    BigDecimal d1 = new BigDecimal(String.valueOf(frequence));
    BigDecimal d2 = new BigDecimal(String.valueOf(1000.0));
    //Convert kHz to MHz
    BigDecimal d3 = d1.divide(d2);
    double d4 = d3.doubleValue();
    //d4 is 0, show blank
    if ((int) d4 == 0) {
      // Truncating to int means any value below 1 MHz blanks the text, not only 0, and null is
      // stored as the saved text.
      setFrequenceText(null);
      return;
    //not in the scope, show blank
    } else if ((d4 < Utils.formatFreqToDouble(Utils.getMinFrequence(mMyContext)))
        || (d4 > Utils.formatFreqToDouble(Utils.getMaxFrequence(mMyContext)))) {
      setFrequenceText(null);
      return;
    }

    LogUtils.i(TAG, "FMReceiveView setFreText d4 = %f", d4);

    // Uses the same one- or two-decimal rule as the favorite tiles, so the main display and the
    // grid read alike.
    if (d4 >= 100) {
      if (Utils.isSeparatorComma()) {
        setFrequenceText(String.format("%.1f", d4).replace(".", ","));
      } else {
        setFrequenceText(String.format(Locale.ENGLISH, "%.1f", d4));
      }
    } else {
      if (Utils.isSeparatorComma()) {
        setFrequenceText(String.format("%.2f", d4).replace(".", ","));
      } else {
        setFrequenceText(String.format(Locale.ENGLISH, "%.2f", d4));
      }
    }
  }

  public void setPlayBtn() {
    log("setPlayBtn" + FmPlayStatus);
    // Acts only on a real change, avoiding a redundant icon update and preference write.
    if (FmPlayStatus != PLAY_STATUS) {
      FmPlayStatus = PLAY_STATUS;
      playOrStopButton.setImageResource(R.drawable.icon_stop);
      savePlayStatus(mMyContext, FmPlayStatus);
    }
  }

  /**
   * Prefixes the RDS text with the frequency to two decimals in the default locale, without the
   * comma handling used elsewhere: 98500 and "News" give "98.50 News". Out of range, only a space
   * precedes the text.
   */
  public void setRdsText(int fre, String text) {
    log("setRdsText()... fre =" + fre + " text=" + text);
    BigDecimal d1 = new BigDecimal(String.valueOf(fre));
    BigDecimal d2 = new BigDecimal(String.valueOf(1000.0));
    // kHz to MHz
    BigDecimal d3 = d1.divide(d2);
    double d4 = d3.doubleValue();
    String strFre = "";
    if (d4 < Utils.formatFreqToDouble(Utils.getMinFrequence(mMyContext))
    		|| (d4 > Utils.formatFreqToDouble(Utils.getMaxFrequence(mMyContext)))) {
      strFre = "";
    } else {
      strFre = String.format("%.2f", d4);
    }
    rdsText.setText(strFre + " " + text);
  }

  /**
   * Inverse of getFreFromBar in 100 kHz steps: 88000 with a default of 87500 gives (88000 - 87500)
   * / 100 = 5. Integer division truncates, so 88050 also gives 5.
   */
  public void setSeekBarFre(int fre) {
    int delta = 0;
    delta = fre - Utils.getDefaultFreq(mMyContext);
    delta = delta / 100;
    log("setSeekBarFre delta=" + delta);
    mSeekBar.setProgress(delta);
  }

  public void setSignalStrength(int rssi) {
  }

  /**
   * Any non-zero value counts as a favorite.
   */
  public void setStarImage(int favorite) {
    if (favorite != 0) {
      starButton.setImageResource(R.drawable.icon_favorite);
    } else {
      starButton.setImageResource(R.drawable.icon_favoritedisable);
    }
  }

  /**
   * INVISIBLE keeps the seek bar's layout space.
   */
  public void setSeekbarVisibility(boolean aIsVisible) {
    if (mSeekBar != null) {
      mSeekBar.setVisibility(aIsVisible ? View.VISIBLE : View.INVISIBLE);
    }
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    boolean consumed = false;
    boolean radioStatus = mHandler.getRadioStatus();
    if (radioStatus) {
      if (savedButtonUp.isClickable()) {
        consumed = false;
      } else {
        consumed = true;
      }
      return consumed;
    } else {
      return true;
    }

  }

  /**
   * Handles messages on the looper passed to init. Its LOAD_DATA shares the value 1 with
   * UPDATE_ADAPTER, but each handler only receives messages sent to it.
   */
  class FavHandler extends Handler {

    public FavHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case LOAD_DATA:
          loadMyFavoriteList();
          break;
        default:
          break;
      }
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    // Empty slots (0) are ignored. In shake mode, a tap ends the animation and passes the slot's
    // frequency to replaceFavorite; otherwise it tunes to that frequency.
    int frequency = mFavorList[position];

    if (null != mHandler && 0 != frequency) {
      if (mIsInShakeMode) {
        stopShakeAnimation();
        mHandler.replaceFavorite(starButton, frequency);
      } else {
        mHandler.setFrequencyNow(frequency);
      }
    }

  }

  /**
   * True only for a display reporting 854 pixels high by 480 wide whose smallestScreenWidthDp is
   * between 350 and 380 inclusive; any exception while querying yields false.
   */
  public static boolean is854And480Screen(Context context) {
    boolean bRet = false;
    try {
      Configuration configuration = context.getResources().getConfiguration();
      int dpi = configuration.smallestScreenWidthDp;

      WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      Display display = manager.getDefaultDisplay();

      int height = display.getHeight();
      int width = display.getWidth();
      if ((854 == height) && (480 == width)) {
        bRet = true;
      } else bRet = false;

      if (bRet && (350 <= dpi && dpi <= 380)) {
        bRet = true;
      } else bRet = false;

      return bRet;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }
}
