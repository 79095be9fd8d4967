/*
 * Shows the saved stations with favorites first and then by frequency, and lets the user tune one,
 * mark or unmark it as favorite, rename it or delete it. The activity binds to FMService in
 * onResume and unbinds in onPause. Once connected, it registers the static messenger and asks for
 * headset, airplane, call and frequency status. Replies arrive in mOnStatusListener: an unplugged
 * headset, airplane mode or an active call closes the screen, and every FREQUENCY reply reloads
 * the list and highlights the playing station. Each edit writes through FMDataOperator and then
 * requests FREQUENCY so that the reload runs.
 */
package com.ralsalia.fmradio.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsalia.fmradio.R;
import com.ralsalia.fmradio.messenger.FMMessenger;
import com.ralsalia.fmradio.provider.FMDataOperator;
import com.ralsalia.fmradio.service.FMService;
import com.ralsalia.fmradio.service.Util;
import com.ralsalia.fmradio.service.Utils;
import com.ralsalia.fmradio.utils.LogUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
* Class for channel list operation
*
*/

public class FMChannelList extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = "FMRadio.FMChannelList";
    /**
     * Item ids passed to menu.add in onCreateContextMenu and matched in onContextItemSelected;
     * each row gets either the add or the remove favorite item, never both.
     */
    private static final int MENU_ITEM_REMOVE_FAVO = 1;
    private static final int MENU_ITEM_EDIT_NAME = 2;
    private static final int MENU_ITEM_DELETE = 3;
    private static final int MENU_ITEM_ADD_TO_FAV = 4;
    public static final String RETURN_CHANNEL_FRE = "channel_return_fre";
    /**
     * Stored under the "id" argument by showFMDialog and switched on in
     * FMAlertDialogFragment.onCreateDialog.
     */
    private static final int DIALOG_ID_DELETE = 1;
    private static final int DIALOG_ID_EDIT_NAME = 2;
    private static final int DIALOG_ID_ADD_TO_FAV = 3;
    /**
     * Explicit target for the widget-update intent sent by updateWidget.
     */
    public static final ComponentName SERVICE_COMPONENT_NAME = new ComponentName("com.ralsalia.fmradio", FMService.class.getName());

    /**
     * Static, so one messenger outlives each activity instance; bindservice creates it once and
     * re-points its listener at the current instance.
     */
    private static FMMessenger mMessenger;
    private ListView android_list;
    private FMDataOperator dbManager;
    private AudioManager mAudioManager;
    public Intent intent;
    private AdapterView.AdapterContextMenuInfo menuInfo;
    /**
     * Kept so that a new message can cancel the one still showing instead of queueing behind it.
     */
    private Toast mToast = null;
    /**
     * Refreshed in onResume from Utils.isSeparatorComma; getView uses it to pick default-locale
     * number formatting.
     */
    boolean isRuLocal = false;

    /**
     * Last frequency the service reported, in the same thousandths as FMChannelBean; it is reset
     * to -1 in onCreate, so no row is highlighted until the first FREQUENCY reply.
     */
    private int mCurrentFre = -1;
    private ChannelListAdapter channelListadapter = null;
    private FMService mService = null;

    /**
     * Builds the delete or rename dialog chosen by the "id" argument, handing FMDialog the
     * activity that getInstatnce stored.
     */
    public static class FMAlertDialogFragment extends DialogFragment {
        private static FMChannelList context;

        /**
         * The activity goes into a static field, not the arguments, and each call overwrites it
         * with the latest caller.
         */
        public static DialogFragment getInstatnce(FMChannelList activity) {
            DialogFragment dialog = new FMAlertDialogFragment();
            context = activity;
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int id = getArguments().getInt("id");
            AlertDialog dialogRet = null;
            LogUtils.i(TAG, "onCreateDialog id=" + id);
            switch (id) {
                case DIALOG_ID_DELETE:
                    dialogRet = (AlertDialog) FMDialog.getDeleteChannelDialog(context);
                    break;

                case DIALOG_ID_EDIT_NAME:
                    dialogRet = (AlertDialog) FMDialog.getOptionMenuEditNameDialog(context);
                    break;

                default:
                    break;
            }
            // Swallows the search key while the dialog is open; every other key returns false and
            // gets default handling.
            dialogRet.setOnKeyListener(new DialogInterface.OnKeyListener() {

                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                        return true;
                    }
                    return false;
                }
            });
            return dialogRet;
        }
    }

    public ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to FMService.ServiceBinder, which only works when the service
            // runs in this process.
            mService = ((FMService.ServiceBinder) service).getService();
            if (mService == null) {
                LogUtils.w(TAG, "onServiceConnected, mService is null");
                finish();
            } else {
                // Registers the messenger with the service so that status replies, including the
                // GET_STATUS answers below, reach mOnStatusListener.
                mService.connect(mMessenger);
                // query headset, airplane, call and frequency status
                ArrayList<Integer> list = new ArrayList<Integer>();
                list.add(FMMessenger.Status.HEADSET_PLUGGED);
                list.add(FMMessenger.Status.AIRPLANEMODE_ON);
                list.add(FMMessenger.Status.TELEPHONE_CALL);
                list.add(FMMessenger.Status.FREQUENCY);
                mMessenger.broadcastAction(FMMessenger.Action.GET_STATUS, list);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

    };

    private FMMessenger.OnStatusListener mOnStatusListener = new FMMessenger.OnStatusListener() {

        @Override
        public void onStatus(IBinder remote, int status, Object value) {
            LogUtils.i(TAG, "OnStatusListener onStatus.status : %d, value : %b", status, value);

            switch (status) {
                case FMMessenger.Status.POWER_ON:
                    powerUpdate((Boolean) value);
                    break;

                case FMMessenger.Status.HEADSET_PLUGGED:
                    // Re-reads the plug state from AudioManager instead of using the value sent
                    // with the status.
                    headsetStatusUpdate(isHeadsetPlugged());
                    break;

                case FMMessenger.Status.AIRPLANEMODE_ON:
                    airplaneStatusUpdate((Boolean) value);
                    break;

                case FMMessenger.Status.TELEPHONE_CALL:
                    callStatusUpdate((Boolean) value);
                    break;

                case FMMessenger.Status.FREQUENCY:
                    // The value arrives boxed and is unboxed to int; the reload below uses it when
                    // getView picks the row to highlight.
                    mCurrentFre = (int) value;
                    // Every frequency report reloads the list from the database. This is how
                    // edits, deletes and favorite changes become visible after their FREQUENCY
                    // query.
                    channels = getChannels();
                    channelListadapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * Fetches AudioManager lazily on first use and keeps it for later checks.
     */
    private boolean isHeadsetPlugged() {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        return mAudioManager.isWiredHeadsetOn();
    }

    private void powerUpdate(boolean value) {

    }

    /**
     * Leaves the list when the wired headset is gone.
     */
    private void headsetStatusUpdate(boolean value) {
        if (!value) {
            finish();
        }
    }

    /**
     * Leaves the list when airplane mode turns on.
     */
    private void airplaneStatusUpdate(boolean value) {
        if (value) {
            finish();
        }
    }

    /**
     * Leaves the list while a telephone call is active.
     */
    private void callStatusUpdate(boolean value) {
        if (value) {
            finish();
        }
    }

    /**
     * Returns the channel a dialog is acting on, as set by showFMDialog; it is null again after a
     * successful delete or rename.
     */
    public FMChannelBean getChannel() {
        return intentChannel;
    }

    /**
     * Called from every onResume; the listener is set again each time because the static messenger
     * may still point at a previous instance.
     */
    public void bindservice() {
        LogUtils.i(TAG, "bindservice");
        if (mMessenger == null) {
            mMessenger = new FMMessenger();
        }
        mMessenger.setOnStatusListener(mOnStatusListener);

        // BIND_AUTO_CREATE starts the service if it is not already running; mConnection finishes
        // the setup.
        bindService(new Intent(this, FMService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindservice() {
        LogUtils.i(TAG, "unbindservice");
        // Detaches the messenger before unbinding so that no status reaches this activity while it
        // is paused.
        mMessenger.disconnectAll();
        unbindService(mConnection);
    }

    /**
     * Deletes intentChannel and, when it is the playing station, moves playback elsewhere.
     * Example: the service last reported 98100 and the user deletes 98100, so
     * getRoundPosition(98100, 1) is asked for another row key; the service is tuned to that row's
     * frequency, or told to seek when the key is -1.
     */
    protected void deleteChannel() {
        LogUtils.i(TAG, "deleteChannel");
        int deleteFrequency = intentChannel.getFrequency();
        // Snapshot of the playing frequency taken before the database changes.
        int frequency = mCurrentFre;
        dbManager.deleteChannel(intentChannel);
        // delete the item == current frequency
        if (deleteFrequency == frequency) {
            int idkey = dbManager.getRoundPosition(deleteFrequency, 1);
            if (idkey != -1) {
                frequency = dbManager.getFrequency(idkey);
                mMessenger.broadcastAction(FMMessenger.Action.SET_FREQUENCY, frequency);
            } else {
                // no other station to tune to
                mMessenger.broadcastAction(FMMessenger.Action.SEEK, false);
            }
        }
        intentChannel = null;
        ArrayList<Integer> list = new ArrayList<Integer>();
        // Asking for FREQUENCY triggers the reload in mOnStatusListener.
        list.add(FMMessenger.Status.FREQUENCY);
        mMessenger.broadcastAction(FMMessenger.Action.GET_STATUS, list);
    }

    /**
     * Returns true when the name is rejected. textType 0 accepts the name; 1, 2 and 3 map to the
     * empty, illegal and repeated-name messages. intentChannel is cleared once the name is
     * accepted; a rejected name keeps it for the next try in the dialog that stays open.
     */
    protected boolean editChannelName(DialogInterface dialog, int id) {
        // Reads the field from the dialog itself, so the dialog layout must contain
        // R.id.edit_view.
        EditText v = (EditText) ((Dialog) dialog).findViewById(R.id.edit_view);
        // Trimmed before the check, so leading and trailing spaces never reach the stored name.
        String text = v.getText().toString().trim();
        int textType = Util.legitimateCheck(text, dbManager);
        boolean isShowDialog = false;
        LogUtils.i(TAG, "editChannelName textType=" + textType);
        if (text != null && textType == 0) {
            intentChannel.setChannel_name(text);
            dbManager.updateChannel(intentChannel);
            // Clears the field so that the next rename starts blank.
            v.setText(null);
            intentChannel = null;
            ArrayList<Integer> list = new ArrayList<Integer>();
            list.add(FMMessenger.Status.FREQUENCY);
            mMessenger.broadcastAction(FMMessenger.Action.GET_STATUS, list);
        } else {
            isShowDialog = true;
            // Cancels FMDialog's own toast so that this message is not hidden behind it.
            Toast dialogToast = FMDialog.getDialogToast();
            if (dialogToast != null) {
                dialogToast.cancel();
            }
            LogUtils.i(TAG, "editChannelName not illegal textType=" + textType);
            switch (textType) {
                case 1:
                    if (mToast == null) {
                        mToast = Toast.makeText(this, getResources().getString(R.string.name_empty_msg), Toast.LENGTH_SHORT);
                    }
                    // Cancels whatever is showing and then shows a fresh toast, so repeated
                    // rejections replace each other instead of stacking.
                    mToast.cancel();
                    mToast = Toast.makeText(this, getResources().getString(R.string.name_empty_msg), Toast.LENGTH_SHORT);
                    mToast.show();
                    break;
                case 2:
                    if (mToast == null) {
                        mToast = Toast.makeText(this, getResources().getString(R.string.name_illegal_msg), Toast.LENGTH_SHORT);
                    }
                    mToast.cancel();
                    mToast = Toast.makeText(this, getResources().getString(R.string.name_illegal_msg), Toast.LENGTH_SHORT);
                    mToast.show();
                    break;
                case 3:
                    // The repeated-name message is not stored in mToast, so later messages cannot
                    // cancel it.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.name_repeat_msg), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
        return isShowDialog;
    }

    /**
     * Allows at most six favorites: it counts rows whose channelImage is non-zero and refuses an
     * unmarked station when there are already six. A station that is already marked passes the
     * check and is simply updated again. If counting throws, the exception is printed and the
     * station is still marked.
     */
    protected void addToFavorite(FMChannelBean channel) {
        Cursor cr = null;
        LogUtils.d(TAG, "addToFavorite");
        if (channel != null) {
            dbManager.setSelection("channelImage!=0");
            cr = dbManager.getCursor(this);
            boolean isMark = dbManager.getStarImageId(this, channel.getFrequency()) != 0;
            try {
                if (!isMark && cr.getCount() >= 6) {
                    if (mToast == null) {
                        mToast = Toast.makeText(this, getResources()
                                .getString(R.string.favorite_outsize_notify), Toast.LENGTH_SHORT);
                    }
                    mToast.cancel();
                    mToast = Toast.makeText(this, getResources()
                            .getString(R.string.favorite_outsize_notify), Toast.LENGTH_SHORT);
                    mToast.show();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }finally{
                if(cr != null){
                    cr.close();
                }
            }
        }

        // A non-zero channelImage is what marks a favorite; the list sort and the context menu
        // both read it.
        channel.setChannel_image(R.drawable.icon_favorite);
        dbManager.updateChannel(channel);
        ArrayList<Integer> list = new ArrayList<Integer>();
        list.add(FMMessenger.Status.FREQUENCY);
        mMessenger.broadcastAction(FMMessenger.Action.GET_STATUS, list);
        // The widget is told to refresh because it shows favorites.
        updateWidget();
    }

    /**
     * Setting the image to 0 unmarks the station; the reload and widget refresh run even when
     * channel is null.
     */
    protected void removeFromFavorite(FMChannelBean channel) {
        if (channel != null) {
            channel.setChannel_image(0);
            dbManager.updateChannel(channel);
        }

        ArrayList<Integer> list = new ArrayList<Integer>();
        list.add(FMMessenger.Status.FREQUENCY);
        mMessenger.broadcastAction(FMMessenger.Action.GET_STATUS, list);
        updateWidget();
    }
    
    /**
     * Channel targeted by the delete or rename dialog now on screen.
     */
    FMChannelBean intentChannel = null;

    /**
     * Stores the channel before showing the dialog so that deleteChannel and editChannelName find
     * it; cancel decides whether back or an outside touch dismisses the dialog.
     */
    protected void showFMDialog(int id, boolean cancel, FMChannelBean channel) {
        LogUtils.i(TAG, "showFMDialog: id=" + id);
        intentChannel = channel;
        DialogFragment dialog = FMAlertDialogFragment.getInstatnce(this);
        Bundle args = new Bundle();
        args.putInt("id", id);
        dialog.setArguments(args);
        dialog.setCancelable(cancel);
        dialog.show(getFragmentManager(), "dialog");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.channel_title);

        setContentView(R.layout.channel_list);
        android_list = (ListView) findViewById(R.id.android_list);
        // First load from the database; the service connection later triggers reloads and the
        // highlight.
        channels = getChannels();

        mCurrentFre = -1;
        channelListadapter = new ChannelListAdapter(this);
        // Registers the activity so a long press on a row calls onCreateContextMenu.
        android_list.setOnCreateContextMenuListener(this);
        android_list.setAdapter(channelListadapter);

        android_list.setOnItemClickListener(this);

    }

    /**
     * Loads every row, favorites first (channelImage descending) and then by ascending frequency.
     * The float frequence column is multiplied by 1000 and cast to int. dbManager is replaced by a
     * new FMDataOperator on each call, and this is the only place in the activity that assigns it.
     * Errors are printed and whatever rows were read so far are returned.
     */
    private ArrayList<FMChannelBean> getChannels() {
        ArrayList<FMChannelBean> datalist = new ArrayList<FMChannelBean>();
        dbManager = new FMDataOperator(this);

        Cursor cursorList = null;
        String orderBy = "channelImage desc, frequence asc";
        try {
            cursorList = dbManager.getCursor(this, orderBy);

            if (cursorList != null) {
                int idIndex = cursorList.getColumnIndex("_id");
                int imgeIndex = cursorList.getColumnIndex("channelImage");
                int nameIndex = cursorList.getColumnIndex("channelName");
                int freIndex = cursorList.getColumnIndex("frequence");

                while (cursorList.moveToNext()) {
                    FMChannelBean channel = new FMChannelBean();

                    channel.setChannel_image(cursorList.getInt(imgeIndex));
                    channel.setFrequency((int) (cursorList.getFloat(freIndex) * 1000));
                    channel.setChannel_name(cursorList.getString(nameIndex));
                    channel.setId(cursorList.getInt(idIndex));
                    datalist.add(channel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            if(cursorList != null){
                cursorList.close();
            }
        }
        return datalist;
    }

    /**
     * Shared by the adapter and the context-menu handlers; each reload replaces the whole list
     * rather than changing it in place.
     */
    private ArrayList<FMChannelBean> channels = new ArrayList<FMChannelBean>();

    class ChannelListAdapter extends BaseAdapter {
        private Context context;
        private int highLightName;
        private int highLightfreq;
        private int normolName;
        private int normolFreq;

        /**
         * The four text colors are resolved once here rather than on every getView call.
         */
        private ChannelListAdapter(Context context) {
            this.context = context;
            Resources res = context.getResources();
            highLightName = res.getColor(R.color.channel_list_text_name_color_light);
            highLightfreq = res.getColor(R.color.channel_list_text_freq_color_light);

            normolName = res.getColor(R.color.channel_list_text_name_color_normal);
            normolFreq = res.getColor(R.color.channel_list_text_freq_color_normal);

        }

        @Override
        public int getCount() {
            return channels.size();
        }

        @Override
        public FMChannelBean getItem(int i) {
            return channels.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Inflates a row only when there is no view to reuse and caches its three child views
            // in the tag.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.channel_item_layout, null);
                ViewHolder holder = new ViewHolder();
                holder.freq = (TextView) view.findViewById(R.id.channel_frequence);
                holder.name = (TextView) view.findViewById(R.id.channel_name);
                holder.imageView = (ImageView) view.findViewById(R.id.channel_image);
                view.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) view.getTag();
            FMChannelBean channel = getItem(i);
            holder.name.setText(channel.getChannel_name());
            int freq = channel.getFrequency();
            // Example: 98100 gives 98.1, formatted to one decimal as "98.1". English locale forces
            // a dot, and a comma separator then turns it into "98,1". onItemClick undoes the comma
            // when it parses the text.
            double tmp = freq * 1f / 1000;
            String freqStr;
            if (isRuLocal) {
                freqStr = String.format("%.1f", tmp);
            } else {
                freqStr = String.format(Locale.ENGLISH, "%.1f", tmp);
            }
            if (Utils.isSeparatorComma()) {
                freqStr = freqStr.replace(".", ",");
            }
            holder.freq.setText(freqStr);


            if (channel.getChannel_image() == 0) {
                // INVISIBLE rather than GONE keeps the name and frequency aligned on rows without
                // the star.
                holder.imageView.setVisibility(View.INVISIBLE);
            } else {
                holder.imageView.setVisibility(View.VISIBLE);
            }
            // Highlights only the row equal to the last reported frequency.
            if (freq == mCurrentFre) {
                holder.name.setTextColor(highLightName);
                holder.freq.setTextColor(highLightfreq);
            } else {
                holder.name.setTextColor(normolName);
                holder.freq.setTextColor(normolFreq);
            }

            return view;
        }

        private class ViewHolder {
            TextView freq;
            TextView name;
            ImageView imageView;
        }

    }

    @Override
    public void onPause() {
        // Every pause unbinds and every resume binds again, so status is handled only while the
        // list is in the foreground.
        super.onPause();
        unbindservice();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TextView v1 = (TextView) view.findViewById(R.id.channel_frequence);
        String frequency = v1.getText().toString().replace(',', '.');

        mMessenger.broadcastAction(FMMessenger.Action.SET_FREQUENCY, (int) (Float.valueOf(frequency) * 1000));
        // Closes right after sending; the service does the tuning.
        finish();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before binding so that rows redrawn after the first FREQUENCY reply use the current
        // separator.
        isRuLocal = Utils.isSeparatorComma();

        bindservice();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        FMChannelBean channelBean;
        if (channels != null && channels.size() > 0) {
            menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            channelBean = channels.get(menuInfo.position);
            switch (item.getItemId()) {
                case MENU_ITEM_REMOVE_FAVO:
                    removeFromFavorite(channelBean);
                    break;
                case MENU_ITEM_EDIT_NAME:
                    showFMDialog(DIALOG_ID_EDIT_NAME, true, channelBean);
                    break;
                case MENU_ITEM_DELETE:
                    showFMDialog(DIALOG_ID_DELETE, true, channelBean);
                    break;
                case MENU_ITEM_ADD_TO_FAV:
                    addToFavorite(channelBean);
                    break;
                default:
                    break;
            }
        } else {
            LogUtils.w(TAG, "FMChannelList.channel list is empty");
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(null);
        AdapterView.AdapterContextMenuInfo infor = (AdapterView.AdapterContextMenuInfo) menuInfo;
        FMChannelBean channelBean = channels.get(infor.position);

        boolean addOrRemove;
        if (channelBean.getChannel_image() == 0) {
            addOrRemove = false;
        } else {
            addOrRemove = true;
        }
        if (addOrRemove) {
            menu.add(0, MENU_ITEM_REMOVE_FAVO, 1, R.string.menu_remove_favorite);
        } else {
            menu.add(0, MENU_ITEM_ADD_TO_FAV, 1, R.string.menu_add_favorite);
        }
        menu.add(0, MENU_ITEM_EDIT_NAME, 2, R.string.menu_edit_name);
        menu.add(0, MENU_ITEM_DELETE, 3, R.string.menu_delete);
    }

    /**
     * Gives callers the toast last shown by this activity, or null if none has been shown yet.
     */
    protected Toast getToast() {
        return mToast;
    }

    /**
     * Sends an explicit intent with the widget UPDATE action to FMService through startService; a
     * failure is printed and otherwise ignored.
     */
    private void updateWidget() {
        try {
            Intent intent = new Intent("com.ralsalia.fmradio.FMService.widget.UPDATE");
            intent.setComponent(FMChannelList.SERVICE_COMPONENT_NAME);
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
