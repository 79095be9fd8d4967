/*
 * Builds the dialogs of the FM radio screens as static factory methods that take either FMActivity
 * or FMChannelList. Each method logs and returns null for a null context; otherwise it returns a
 * built but unshown dialog whose buttons call back into that screen, for example exitApp,
 * searchChannels, deleteChannel, editChannelName, enterFrequency or abortSearch. The edit-name
 * dialogs record their screen in the static mContext and attach a text watcher that disables OK
 * and shows warnings through one shared static toast, which it swaps with the screen's own toast.
 * Their OK handlers keep the dialog open after a rejected name by flipping the framework's private
 * mShowing flag through reflection. The frequency dialog adds a key filter that accepts either
 * decimal separator in comma locales.
 */
package com.ralsalia.fmradio.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.NumberKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsalia.fmradio.R;
import com.ralsalia.fmradio.messenger.FMMessenger;
import com.ralsalia.fmradio.provider.FMDataOperator;
import com.ralsalia.fmradio.service.Util;
import com.ralsalia.fmradio.service.Utils;
import com.ralsalia.fmradio.utils.LogUtils;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * All members are static, so mContext and mToast are shared by every dialog built here, across
 * both screens.
 */
public class FMDialog {
    private static final String TAG = "FMRadio.FMDialog";

    /**
     * These values are used as dialog ids: SHOW_SEARCHING_DIALOG is passed to
     * FMActivity.removeDialog in the earphone dialog, so each value needs to stay distinct.
     */
    protected static final int EARPHONE_PLUG_DIALOG = 1;
    protected static final int AUDIO_MODE_DIALOG = 2;
    protected static final int AUDO_SEARCH_PROCESS_DIALOG = 3;
    protected static final int POP_SEARCH_DIALOG = 4;
    protected static final int OPTION_MENU_EDIT_NAME_DIALOG = 5;
    protected static final int AIRPLANE_DIALOG = 6;
    protected static final int DIALOG_DELETE_CHANNEL_DIALOG = 7;
    protected static final int CALLING_STATE_DIALOG = 8;
    protected static final int SHOW_BUSY_DIALOG = 9;
    protected static final int SHOW_SEARCHING_DIALOG = 10;
    protected static final int SHOW_SEARCHING_UPDATE_DIALOG = 11;
    protected static final int ENTER_FREQUENCE_DIALOG = 12;

    /**
     * Only the two getOptionMenuEditNameDialog overloads set this, and getActivityToast and the
     * channel-list default frequency read it. It holds the last such screen until the next edit
     * dialog replaces it.
     */
    protected static Context mContext = null;
    /**
     * Passed to ChannelNametWatcher, which only warns at this length and never shortens the text.
     */
    private static final int NAME_MAX_LENGTH = 20; //the max length of the name
    private static boolean mIsFocus = false; //true means edittext is focus

    /**
     * Holds the toast last shown by ChannelNametWatcher. It is cancelled before each new warning
     * so warnings don't queue, and it is handed out by getDialogToast.
     */
    private static Toast mToast = null;

    /**
     * Picks the toast owned by whichever screen last opened an edit-name dialog, through mContext.
     * It returns null when mContext is null or is another kind of context, and the caller then
     * skips cancelling it.
     */
    private static Toast getActivityToast() {
        Toast toast = null;
        if (mContext instanceof FMActivity) {
            FMActivity fmActivity = (FMActivity) mContext;
            toast = fmActivity.getToast();
        } else {
            if (mContext instanceof FMChannelList) {
                FMChannelList fmChannelList = (FMChannelList) mContext;
                toast = fmChannelList.getToast();
            }
        }
        return toast;
    }

    /**
     * Offers two ways out when the headset prompt appears: go on without the headset, or leave the
     * app.
     */
    protected static Dialog getEarphoneDialog(final FMActivity context) {
        AlertDialog dialog = null;
        if (context == null) {
            LogUtils.d(TAG, "Get EarphoneDialog failed because of context is null.");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    context);

            builder.setTitle(R.string.earphoneText);
            builder.setMessage(R.string.earphoneMessage);
            // This is overridden by setCancelable(false) further down, so the back key cannot
            // close the dialog and the empty cancel listener runs only on the explicit cancel of
            // the back button.
            builder.setCancelable(true);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });

            builder.setPositiveButton(R.string.no_headphone_go,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                // This runs whenever the user goes on without a headset. The
                                // searching dialog is removed and the shared
                                // FMActivity.mIsSeekingAll flag cleared only while a full scan is
                                // running and Utils.isMTKPlatform() holds.
                                context.disableSeekbar();
                            if (FMActivity.mIsSeekingAll && Utils.isMTKPlatform()) {
                                    context.removeDialog(SHOW_SEARCHING_DIALOG);
                                    LogUtils.i(TAG, "DISMISS_SEARCHING_DIALOG");
                                    FMActivity.mIsSeekingAll = false;
                                }
                         }
                    });

            builder.setNegativeButton(R.string.no_headphone_back,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // cancel() still works here although the dialog is not cancelable,
                            // because that flag only governs the back key; the dialog closes
                            // before exitApp runs.
                            dialog.cancel();
                            context.exitApp();
                        }
                    });
            builder.setCancelable(false);
            dialog = builder.create();
        }

        return dialog;
    }

    /**
     * Builds a single-choice list of audio routes with the current route pre-checked. A tap hands
     * the dialog and the chosen index to FMActivity.audioModeChange, and Cancel only closes the
     * dialog.
     */
    protected static Dialog getAudioModeDialog(final FMActivity context) {
        AlertDialog dialog = null;
        if (context == null) {
            LogUtils.d(TAG, "Get AudioModeDialog failed because of context is null.");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    context);

            builder.setTitle(R.string.audio_path_dialog_title);
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            // The stored mode maps inversely onto the list: the headset checks item 1, and the
            // speaker checks item 0. Any other mode falls back to item 0.
            int nowMode = 0;
            if (context.getCurrentAudioMode() == FMMessenger.AudioMode.HEADSET) {
                nowMode = 1;
            } else if (context.getCurrentAudioMode() == FMMessenger.AudioMode.SPEAKER) {
                nowMode = 0;
            }
            builder.setSingleChoiceItems(R.array.audio_mode_items, nowMode,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            context.audioModeChange(dialog, item);
                        }
                    });
            dialog = builder.create();
        }

        return dialog;
    }

    /**
     * Yes starts a channel scan through searchChannels; No or the back key only close the dialog.
     */
    protected static Dialog getPopSearchDialog(final FMActivity context) {
        AlertDialog dialog = null;
        if (context == null) {
            LogUtils.d(TAG, "Get PopSearchDialog failed because of context is null.");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    context);

            builder.setTitle(R.string.search_dialog_title);
            builder.setMessage(R.string.search_dialog_msg);
            builder.setCancelable(true);
            builder.setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            context.searchChannels();
                        }
                    });
            builder.setNegativeButton(android.R.string.no,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            dialog = builder.create();
        }

        return dialog;
    }

    /**
     * Builds the rename dialog for the frequency now playing. The saved name is looked up by that
     * frequency, and OK passes the same frequency to editChannelName, whose boolean result decides
     * whether the dialog stays open.
     */
    protected static Dialog getOptionMenuEditNameDialog(final FMActivity context) {
        AlertDialog dialogRet = null;
        if (context == null) {
            LogUtils.w(TAG, "Get OptionMenuEditNameDialog failed because of context is null.");
        } else {
            // Recorded so that getActivityToast can reach this activity's toast while the user
            // types.
            mContext = context;

            final View input = LayoutInflater.from(context).inflate(
                    R.layout.edit_layout, null);
            TextView textFequency = (TextView) input.findViewById(R.id.edit_frequence);
            int fequency = context.getCurrentFrequency();
            // Dividing by 1000 turns 101700 into 101.7, which is shown with one decimal as 101.7.
            // 87500 gives 87.5, which falls below 100 and is shown with two decimals as 87.50.
            float tmpfreq = (float) fequency / (float) 1000;
            if (tmpfreq >= 100) {
                // In comma locales the default-locale format is used and any dot is turned into a
                // comma. Otherwise Locale.ENGLISH forces a dot whatever the device locale is.
                if (Utils.isSeparatorComma()) {
                    textFequency.setText(String.format("%.1f", tmpfreq).replace(".", ","));
                } else {
                    textFequency.setText(String.format(Locale.ENGLISH, "%.1f", tmpfreq));
                }
            } else {
                if (Utils.isSeparatorComma()) {
                    textFequency.setText(String.format("%.2f", tmpfreq).replace(".", ","));
                } else {
                    textFequency.setText(String.format(Locale.ENGLISH, "%.2f", tmpfreq));
                }
            }
            // A null channel means this frequency has no saved entry, and the name field then
            // starts empty.
            FMDataOperator dbManager = new FMDataOperator(context);
            final FMChannelBean channel = dbManager.getChannel(fequency);

            final EditText channelName = (EditText) input
                    .findViewById(R.id.edit_view);
            channelName.setMaxLines(2);

            if (channel != null) {
                String defaultName = channel.getChannel_name();
                if (defaultName != null) {
                    channelName.setText(defaultName);
                    // Places the cursor after the prefilled name so that typing appends to it.
                    channelName.setSelection(defaultName.length());
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    context);

            builder.setTitle(R.string.edit_title);

            builder.setView(input);

            builder.setCancelable(true)
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog,
                                        final int id) {
                                    // This holds editChannelName's answer and stays false when the
                                    // name is unchanged, so the dialog then closes without the
                                    // channel being touched.
                                    boolean isShowDialog = false;
                                    if (channel != null
                                            && channel.getChannel_name() != null) {
                                        String currentChannel = channel
                                                .getChannel_name().trim();
                                        String text = channelName.getText()
                                                .toString().trim();

                                        // Both sides are trimmed before comparing, so "Radio "
                                        // against a saved "Radio" counts as unchanged and
                                        // editChannelName is skipped.
                                        if (!currentChannel.equals(text)) {
                                            isShowDialog = context
                                                    .editChannelName(dialog,
                                                            id, fequency);
                                        }
                                    } else {
                                        // With no saved channel or no saved name, every OK goes to
                                        // editChannelName, even when the field is empty.
                                        isShowDialog = context
                                                .editChannelName(dialog, id,
                                                        fequency);
                                    }
                                    if (isShowDialog) {
                                        try {
                                            // mShowing is looked up on the superclass of the
                                            // dialog's runtime class, which is the framework
                                            // Dialog for a plain AlertDialog. If the lookup or the
                                            // write throws, the trace is printed and the flag
                                            // keeps its old value.
                                            Field field = dialog.getClass()
                                                    .getSuperclass()
                                                    .getDeclaredField(
                                                            "mShowing");
                                            field.setAccessible(true);
                                            // mShowing false keeps the dialog open on dismiss
                                            field.set(dialog, false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // Restoring true matters here: an earlier rejected OK may
                                        // have left the flag false, which would otherwise keep the
                                        // dialog up after a later accepted name.
                                        try {
                                            Field field = dialog.getClass()
                                                    .getSuperclass()
                                                    .getDeclaredField(
                                                            "mShowing");
                                            field.setAccessible(true);
                                            // mShowing true lets the dialog be dismissed
                                            field.set(dialog, true);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }
                            }).setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        final DialogInterface dialog, int id) {
                                    // Cancel resets the flag for the same reason, because after a
                                    // rejected OK the flag is false and the dialog would otherwise
                                    // not close.
                                    try {
                                        Field field = dialog.getClass()
                                                .getSuperclass()
                                                .getDeclaredField("mShowing");
                                        field.setAccessible(true);
                                        field.set(dialog, true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
            dialogRet = builder.create();
            // Keeps the soft keyboard up as soon as the window gets focus, so the name can be
            // typed at once.
            dialogRet.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            // The watcher is attached after the name is prefilled and the dialog is created. The
            // prefilled text therefore never reaches the watcher, and the watcher gets the dialog
            // it needs to reach the OK button.
            channelName.addTextChangedListener(new ChannelNametWatcher(context, dialogRet,
                    NAME_MAX_LENGTH));
        }

        return dialogRet;
    }

    /**
     * The back key (cancel) and Yes both end in exitApp, so this dialog has no path that keeps the
     * app running.
     */
    protected static Dialog getAirplaneDialog(final FMActivity context) {
        AlertDialog dialog = null;
        if (context == null) {
            LogUtils.d(TAG, "Get AirplaneDialog failed because of context is null.");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    context);

            builder.setTitle(R.string.airplane_dialog_title);
            builder.setMessage(R.string.airplane_dialog_message);
            builder.setCancelable(true);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public
                void onCancel(DialogInterface dialog) {
                    context.exitApp();
                }
            });
            builder.setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            context.exitApp();
                        }
                    });
            dialog = builder.create();
        }

        return dialog;
    }

    /**
     * Yes only closes the dialog. No cancels it, and the cancel listener then calls exitApp, just
     * as it does for the back key.
     */
    protected static Dialog getCallingStateDialog(final FMActivity context) {
        AlertDialog dialog = null;
        if (context == null) {
            LogUtils.d(TAG, "Get CallingStateDialog failed because of context is null.");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    context);

            builder.setTitle(R.string.calling_state_dialog_title);
            builder.setMessage(R.string.calling_state_dialog_message);
            builder.setCancelable(true);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public
                void onCancel(DialogInterface dialog) {
                    context.exitApp();
                }
            });
            builder.setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing as it will be dismissed
                        }
                    });
            builder.setNegativeButton(android.R.string.no,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            dialog = builder.create();
        }
        return dialog;
    }

    /**
     * Yes calls FMActivity.deleteChannel, while No or the back key just close the dialog. The
     * FMChannelList overload further down differs only in being non-cancelable.
     */
    protected static Dialog getDeleteChannelDialog(final FMActivity context) {
        AlertDialog dialog = null;
        if (context == null) {
            LogUtils.d(TAG, "Get DeleteChannelDialog failed because of context is null.");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    context);

            builder.setMessage(R.string.delete_message).setCancelable(true)
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        final DialogInterface dialog, int which) {
                                    context.deleteChannel();
                                }
                            })
                    .setNegativeButton(android.R.string.no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        final DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            dialog = builder.create();
        }
        return dialog;
    }

    /**
     * Only builds the spinner, which neither the back key nor an outside touch can close. The
     * caller shows it and has to dismiss it itself.
     */
    protected static ProgressDialog showBusyDialog(final FMActivity context) {

        ProgressDialog dialog = null;
        if (context == null) {
            LogUtils.d(TAG, "Show BusyDialog failed because of context is null.");
        } else {
            dialog = new ProgressDialog(context);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage(context.getString(R.string.dialog_wait_message));
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

        }
        return dialog;

    }

    /**
     * Builds a scan spinner whose single button carries the cancel label and calls abortSearch.
     * The button press also dismisses the dialog, and no other input closes it.
     */
    protected static ProgressDialog getProgressDialog(final FMActivity context) {
        ProgressDialog dialog = null;
        if (context == null) {
            LogUtils.d(TAG, "Show ProgressDialog failed because of context is null.");
        } else {
            dialog = new ProgressDialog(context);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setTitle(context.getString(R.string.scan_title));
            dialog.setMessage(context.getString(R.string.scan_msg));
            dialog.setCancelable(false);

            String msg = context.getString(R.string.cancel);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, msg,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog, int which) {
                            context.abortSearch();
                        }
                    });
            dialog.setCanceledOnTouchOutside(false);
        }

        return dialog;
    }

    /**
     * Lets the user type a frequency, with the current one as the hint. The Enter key, the done
     * button and the OK button all reach enterFrequency; the last two pass KEYCODE_ENTER and a
     * null event.
     */
    protected static Dialog getFrequecySettingDialog(final FMActivity context) {
        AlertDialog dialogRet = null;
        if (context == null) {
            LogUtils.d(TAG, "Get FrequecySettingDialog failed because of context is null.");
        } else {
            LogUtils.i(TAG, "getFrequecySettingDialog: context=" + context);
            final View input = LayoutInflater.from(context).inflate(R.layout.enter_frequences, null);
            TextView freqTipText = (TextView) input.findViewById(R.id.frequence_range);
            // getTipString can return null, and the range text is then left empty.
            freqTipText.setText(getTipString(context));
            int fequency = context.getCurrentFrequency();
            final EditText editText = (EditText) input.findViewById(R.id.enter_fre_view);
            // For the hint, 87500 gives the float 87.5, shown as 87.5 or 87,5, and 100000 gives
            // 100.0. No fixed decimal count is applied here, unlike in the edit dialog.
            editText.setHint(Utils.isSeparatorComma() ? String.valueOf((float) (fequency * 1.0 / 1000)).replace(".", ",") :
                String.valueOf((float) (fequency * 1.0 / 1000)));
            // Comma locales get MyListener, which accepts both ',' and '.'. Otherwise an unsigned
            // DigitsKeyListener that allows a decimal point is used.
            if (Utils.isSeparatorComma()) {
                editText.setKeyListener(new MyListener());
            } else {
                editText.setKeyListener(new DigitsKeyListener(false, true));
            }
            // The result of enterFrequency decides whether the key event is consumed; false lets
            // the EditText handle the key as usual.
            editText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return context.enterFrequency(editText, keyCode, event);
                }
            });

            final Button button = (Button) input.findViewById(R.id.enter_fre_done_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.enterFrequency(editText, KeyEvent.KEYCODE_ENTER, null);
                }
            });

            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.enter_frequency);
            builder.setView(input);
            // The framework closes the dialog after this handler runs, whatever enterFrequency
            // decides.
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    context.enterFrequency(editText, KeyEvent.KEYCODE_ENTER, null);
                }

            });
            builder.setCancelable(true);
            dialogRet = builder.create();
            dialogRet.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        return dialogRet;
    }

    /**
     * Fills the fre_range_define format with the minimum and maximum strings. Any exception, such
     * as a format mismatch, is printed and null is returned.
     */
    protected static String getTipString(Context context) {

        String tip = null;

        try {
            tip = String.format(context.getResources().getString(R.string.fre_range_define),
                    getMinFreqency(context),
                    getMaxFreqency(context));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return tip;
    }

    /**
     * When the def_feature_fmradio_japan_on flag is set, the Japanese minimum is used as stored,
     * without comma conversion. Otherwise the dot becomes a comma in comma locales.
     */
    protected static String getMinFreqency(Context context) {
        final String minFre;
        if (Utils.getBoolean(context, "def_feature_fmradio_japan_on")) {
            minFre = context.getResources().getString(R.string.fre_range_min_jap);
        } else {
            if (Utils.isSeparatorComma()) {
                minFre = context.getResources().getString(R.string.fre_range_min).replace(".", ",");
            } else {
                minFre = context.getResources().getString(R.string.fre_range_min);
            }
        }
        return minFre;
    }

    /**
     * The maximum has no Japan variant; it only follows the separator setting.
     */
    protected static String getMaxFreqency(Context context) {
        final String maxFre;
        if (Utils.isSeparatorComma()) {
            maxFre = context.getResources().getString(R.string.fre_range_max).replace(".", ",");
        } else {
            maxFre = context.getResources().getString(R.string.fre_range_max);
        }
        return maxFre;
    }

    /**
     * Removes trailing zeros and then a trailing dot, so "87.50" becomes "87.5" and "100.0"
     * becomes "100." and then "100". The dot check keeps whole numbers such as "100" from losing
     * their zeros. ".50" and comma strings such as "87,50" come back unchanged.
     */
    protected static String subZeroAndDot(String s) {
        if (s.indexOf(".") > 0) {
            // The quantifier is lazy but anchored to the end, so the whole run of trailing zeros
            // is still removed.
            s = s.replaceAll("0+?$", "");// remove endding0
            s = s.replaceAll("[.]$", "");// if endding . remove
        }
        return s;
    }

    /**
     * Builds the delete confirmation for the channel list. It is non-cancelable, so only Yes
     * (deleteChannel) or No close it.
     */
    protected static Dialog getDeleteChannelDialog(final FMChannelList context) {
        AlertDialog dialog = null;
        if (context == null) {
            LogUtils.d(TAG, "Get DeleteChannelDialog failed because of context is null.");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    context);
            builder.setMessage(R.string.delete_message)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        final DialogInterface dialog, int id) {
                                    context.deleteChannel();
                                }
                            })
                    .setNegativeButton(android.R.string.no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        final DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

            dialog = builder.create();
        }
        return dialog;
    }

    /**
     * Builds the rename dialog for the channel chosen in FMChannelList. The channel comes from the
     * list screen and editChannelName gets no frequency. Without a channel, the field starts empty
     * and the default frequency is shown.
     */
    @SuppressLint("ServiceCast")
    protected static Dialog getOptionMenuEditNameDialog(final FMChannelList context) {
        AlertDialog dialogRet = null;
        if (context == null) {
            LogUtils.w(TAG, "Get OptionMenuEditNameDialog failed because of context is null.");
        } else {
            mContext = context;
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    context);
            builder.setTitle(R.string.edit_title);

            final View input = LayoutInflater.from(context).inflate(
                    R.layout.edit_layout, null);
            final FMChannelBean channel = context.getChannel();

            final EditText name = (EditText) input.findViewById(R.id.edit_view);
            name.setMaxLines(2);

            final TextView frequency = (TextView) input.findViewById(R.id.edit_frequence);

            if (channel != null) {
                name.setText(channel.getChannel_name());
                if (channel.getChannel_name() != null) {
                    name.setSelection(channel.getChannel_name().length());
                }

                // Uses the same rule as the FMActivity overload: one decimal from 100 upward,
                // otherwise two, with the separator following the locale setting.
                float tmpfreq = (float) channel.getFrequency() / (float) 1000;
                if (tmpfreq >= 100) {
                    if (Utils.isSeparatorComma()) {
                        frequency.setText(String.format("%.1f", tmpfreq).replace(".", ","));
                    } else {
                        frequency.setText(String.format(Locale.ENGLISH, "%.1f", tmpfreq));
                    }
                } else {
                    if (Utils.isSeparatorComma()) {
                        frequency.setText(String.format("%.2f", tmpfreq).replace(".", ","));
                    } else {
                        frequency.setText(String.format(Locale.ENGLISH, "%.2f", tmpfreq));
                    }
                }
            } else {
                name.setText("");
                // mContext was just set to this context, so this is the list screen's default
                // frequency.
                final float tmpfreq = Utils.getDefaultFreq(mContext) / (float) 1000;
                if (tmpfreq >= 100) {
                    if (Utils.isSeparatorComma()) {
                        frequency.setText(String.format("%.1f", tmpfreq).replace(".", ","));
                    } else {
                        frequency.setText(String.format(Locale.ENGLISH, "%.1f", tmpfreq));
                    }
                } else {
                    if (Utils.isSeparatorComma()) {
                        frequency.setText(String.format("%.2f", tmpfreq).replace(".", ","));
                    } else {
                        frequency.setText(String.format(Locale.ENGLISH, "%.2f", tmpfreq));
                    }
                }
            }

            builder.setView(input);
            // The dialog is non-cancelable, so the back key does nothing and OK and Cancel are the
            // only exits.
            builder.setCancelable(false).setPositiveButton(
                    android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog,
                                final int id) {
                            boolean isShowDialog = false;
                            if (channel != null
                                    && channel.getChannel_name() != null) {
                                String currentChannel = channel
                                        .getChannel_name().trim();
                                String text = name.getText().toString()
                                        .trim();

                                // When the trimmed name is unchanged, editChannelName is skipped
                                // and the dialog closes.
                                if (!currentChannel.equals(text)) {
                                    isShowDialog = context
                                            .editChannelName(dialog, id);
                                }
                            } else {
                                isShowDialog = context.editChannelName(
                                        dialog, id);
                            }
                            if (isShowDialog) {
                                try {
                                    Field field = dialog.getClass()
                                            .getSuperclass()
                                            .getDeclaredField("mShowing");
                                    field.setAccessible(true);
                                    // mShowing false keeps the dialog open on dismiss
                                    field.set(dialog, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Resets the flag in case an earlier rejected OK left it false.
                                try {
                                    Field field = dialog.getClass()
                                            .getSuperclass()
                                            .getDeclaredField("mShowing");
                                    field.setAccessible(true);
                                    field.set(dialog, true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    }).setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancel has to restore the flag here, since this dialog cannot be
                            // closed with the back key either.
                            try {
                                Field field = dialog.getClass()
                                        .getSuperclass()
                                        .getDeclaredField("mShowing");
                                field.setAccessible(true);
                                field.set(dialog, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
            dialogRet = builder.create();
            dialogRet.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            // Added last, for the same reasons as in the FMActivity overload.
            name.addTextChangedListener(new ChannelNametWatcher(context, dialogRet,
                    NAME_MAX_LENGTH));
        }

        return dialogRet;
    }

    /**
     * Lets the screens cancel the watcher's toast, mirroring how the watcher cancels theirs. It is
     * null until a warning has been shown.
     */
    protected static Toast getDialogToast() {
        return mToast;
    }

    /**
     * Checks the channel name on each edit. It warns at the length limit, and it disables OK and
     * warns when the check returns 2 or the field is empty.
     */
    private static class ChannelNametWatcher implements TextWatcher {
        /**
         * A value of zero or less turns the length warning off.
         */
        private int maxLen = 0;
        private Context twContext;
        private AlertDialog editDialog;

        public ChannelNametWatcher(Context context, AlertDialog dialog, int maxlength) {
            twContext = context;
            editDialog = dialog;
            maxLen = maxlength;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // With maxLen 20, typing the 20th character shows the warning, and each further edit
            // at 20 or more characters shows it again.
            if (maxLen > 0) {
                if (!TextUtils.isEmpty(s) && (s.length() >= maxLen)) {
                    LogUtils.i(TAG, "TextWatcher over the max length");
                    showToast(R.string.name_over_max_length_msg);
                }
            }

            // This check runs on every change, including deletions and an emptied field.
            int textType = Util.trendsLegitimateCheck(s);

            if (editDialog != null) {
                // OK is disabled for illegal or empty names
                boolean enabled = false;
                // Here "enabled" holds the opposite of the button state: it is true when OK must
                // be turned off, hence the negation below.
                if ((textType == 2) || TextUtils.isEmpty(s)) {
                    enabled = true;
                } else {
                    enabled = false;
                }
                editDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!enabled);
            } else {
                LogUtils.w(TAG, "TextWatcher dialog is null");
            }
            // A result of 2 both disables OK above and shows name_illegal_msg. An over-long name
            // can raise both toasts in one call, and the second cancels the first.
            if (textType == 2) {
                LogUtils.i(TAG, "TextWatcher input is illegal");
                showToast(R.string.name_illegal_msg);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        /**
         * Cancels the screen's toast and this class's last toast so the new warning replaces them
         * rather than queueing, then stores the new toast in the shared mToast.
         */
        private void showToast(int strId) {
            Toast toast = getActivityToast();
            if (toast != null) {
                LogUtils.i(TAG, "TextWatcher cancel toast in activity");
                toast.cancel();
            }
            if (mToast != null) {
                LogUtils.i(TAG, "TextWatcher cancel previous toast");
                mToast.cancel();
            }
            if (twContext != null) {
                mToast = Toast.makeText(twContext,
                        twContext.getResources().getString(strId), Toast.LENGTH_SHORT);
                mToast.show();
            } else {
                LogUtils.w(TAG, "TextWatcher context is null");
            }
        }
    }

    /**
     * Decimal input filter for comma locales that accepts digits and either separator. It rejects
     * a new separator when the field already has one outside the range being replaced.
     */
    private static class MyListener extends NumberKeyListener {
        /**
         * ',' and '.' both count as the decimal point.
         */
        char[] accept = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ',', '.'};
        private static boolean isDecimalPointChar(char c) {
            return (c == ',' || c == '.');
        }

        @Override
        protected char[] getAcceptedChars() {
            return accept;
        }

        @Override
        public int getInputType() {
            // Requests a numeric soft keyboard that includes a decimal key.
            return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                int dstart, int dend) {
            // The parent filter first drops characters outside accept. A non-null result replaces
            // the source, so the indexes below refer to that result.
            CharSequence out = super.filter(source, start, end, dest, dstart, dend);

            if (out != null) {
                source = out;
                start = 0;
                end = out.length();
            }

            int dlen = dest.length();

            // Searches the text outside the replaced range for a separator. A separator inside
            // that range is being overwritten and does not count.
            int decimal = -1;
            for (int i = 0; i < dstart; i++) {
                char c = dest.charAt(i);
                if (isDecimalPointChar(c)) {
                    decimal = i;
                }
            }
            for (int i = dend; i < dlen; i++) {
                char c = dest.charAt(i);
                if (isDecimalPointChar(c)) {
                    decimal = i;
                }
            }

            SpannableStringBuilder stripped = null;
            CharSequence result = null;

            // Walks backward so that deletions in stripped do not shift indexes still to be
            // visited. The rightmost new separator is kept when the field has none, and every
            // other one is removed.
            for (int i = end - 1; i >= start; i--) {
                char c = source.charAt(i);
                boolean strip = false;
                if (isDecimalPointChar(c)) {
                    if (decimal >= 0) {
                        strip = true;
                    } else {
                        decimal = i;
                    }
                }

                if (strip) {
                    // With the field at "87.5", typing "," gives a one-character source that is
                    // only a separator, so returning the empty string rejects it.
                    if (end == start + 1) {
                        return "";
                    }
                    if (result == null) {
                        // The copy is made on the first strip only. Pasting "1.2,3" into an empty
                        // field keeps the ',' at index 3 and deletes the '.' at index 1, giving
                        // "12,3".
                        stripped = new SpannableStringBuilder(source,
                                start, end);
                        result = stripped;
                    }
                    stripped.delete(i - start, i + 1 - start);
                }
            }

            // Null tells the framework to accept the source as typed; otherwise the parent's
            // filtered text or the stripped copy replaces it.
            if (result == null) {
                if (out != null) {
                    result = out;
                } else {
                    result = null;
                }
            }

            return result;
        }
    }
}
