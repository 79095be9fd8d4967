/*
 * Reads and writes the FM radio's station list through a content provider, and keeps player
 * settings in SharedPreferences. Frequencies go to the database as float MHz values, computed as
 * the int frequency divided by 1000, and come back as (int)(1000 * float). Most database methods
 * have two overloads: one takes a Context, and one uses the Context passed to the constructor or
 * to setContext. The list queries run through getCursor, which reads the shared fields for the
 * URI, projection, selection, selection arguments and sort order, so setters called before a query
 * change what every scan sees. The preference methods return false, or a fixed default, when the
 * SharedPreferences argument is null.
 */
package com.ralsalia.fmradio.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.ralsalia.fmradio.R;
import com.ralsalia.fmradio.service.Utils;
import com.ralsalia.fmradio.ui.FMChannelBean;
import com.ralsalia.fmradio.utils.LogUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class defines some methods which operate FMradio database.
 */
public class FMDataOperator {
    /**
     * Tag passed to every LogUtils call in this class.
     */
    private static final String TAG = "FMRadio.FMDataOperator";
    /**
     * Filter and arguments used by getCursor, and so by every scan built on it (isInDB,
     * getChannelName, getChannel, updateAllID and others); null means all rows.
     */
    private String selection = null;
    /**
     * Sort order used by the single-argument getCursor; it also sets the order in which the scans
     * visit rows.
     */
    private String DEFAULT_SORT_ORDER = FMContentUri.DEFAULT_SORT_ORDER;
    private String COLUMN = "frequence";
    /**
     * Columns requested by getCursor; callers later look up frequence, channelName, channelImage
     * and _id, so a replacement projection must keep the columns they read.
     */
    private String[] PROJECTION = FMContentUri.PROJECTION;

    /**
     * Preference key read and written by getClosedByDoze and setClosedByDoze.
     */
    private static final String CLOSED_BY_DOZE = "closed_by_doze";
    /**
     * Prefix of generated channel names, loaded once from resources in the constructor;
     * saveAllChannels builds names from it and getMaxChannelNumber parses them.
     */
    private String mDefaultName;
    private String[] selectionArgs = null;
    /**
     * Context for the overloads that take none, and for the Utils frequency bounds in putLastFreq
     * and getLastFreq.
     */
    private Context context;

    /**
     * Provider URI used by getCursor, getMaxID and deleteAllChannels; the id, round-position and
     * insert/update/delete methods use FMContentUri.CONTENT_URI directly instead.
     */
    private Uri CONTENT_URI = FMContentUri.CONTENT_URI;
    private static final String POWER_STATUS_KEY = "power_status";
    private static final String MUTE_STATUS_KEY = "mute_status";

    /**
     * Requires a non-null context, because the default channel name is read from its resources
     * right away.
     */
    public FMDataOperator(Context context) {
        this.context = context;
        mDefaultName = context.getString(R.string.default_name_text);
    }

    /**
     * Replaces only the stored context; mDefaultName keeps the string loaded at construction.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Takes effect on the next getCursor call, and so on every list scan after it; pair it with
     * setSelectionArgs when the filter contains placeholders.
     */
    public void setSelection(String selection) {
        this.selection = selection;
    }

    /**
     * Changes the order in which isInDB, getChannelName and the other getCursor-based scans walk
     * rows; where a duplicate frequency exists, this order decides which row wins.
     */
    public void setDEFAULT_SORT_ORDER(String DEFAULT_SORT_ORDER) {
        this.DEFAULT_SORT_ORDER = DEFAULT_SORT_ORDER;
    }

    public void setColumn(String column) {
        this.COLUMN = column;
    }

    /**
     * The array is stored as given, so any later change to it by the caller also changes what
     * getCursor requests.
     */
    public void setPROJECTION(String[] projection) {
        this.PROJECTION = projection;
    }

    public void setSelectionArgs(String[] selectionArgs) {
        this.selectionArgs = selectionArgs;
    }

    /**
     * Redirects getCursor, getMaxID and deleteAllChannels; the methods that name
     * FMContentUri.CONTENT_URI directly are not affected.
     */
    public void setCONTENT_URI(Uri contentUri) {
        CONTENT_URI = contentUri;
    }

    /**
     * This method will transform frequency to int value, rounded to one
     * decimal place and multiplied by 1000.
     */
    public int double2Int(double freq) {
        // Rounds to one decimal with String.format, then replaces a comma with a dot so that
        // locales whose decimal mark is a comma still parse. Example: 87.54 formats as "87.5",
        // which parses to 87.5.
        double freqd = Double.valueOf(String.format("%.1f", freq).replace(
                ',', '.'));
        // Multiplies and truncates by the cast, so 87.5 becomes 87500.
        int fre = (int) (freqd * 1000);
        return fre;
    }

    /**
     * This method will transform frequency to double value by dividing it
     * by 1000.
     */
    public double int2Double(int freq) {

        // Divides in BigDecimal. Dividing by 1000 always gives a terminating decimal, so divide
        // without a MathContext cannot throw here; for example 87500 becomes 87.5.
        BigDecimal big = new BigDecimal(String.valueOf(freq));
        BigDecimal bigd = new BigDecimal(String.valueOf(1000));
        return big.divide(bigd).doubleValue();
    }

    /**
     * Runs the query with the stored context. The caller owns the returned cursor and must close
     * it; the result is null when the context is null or the query throws.
     */
    public Cursor getCursor() {
        return getCursor(context);
    }

    public Cursor getCursor(Context context) {
        Cursor cursor = null;
        if (context == null) {
            LogUtils.d(TAG, "Query by default short order failed because of context is null");
        } else {
            try {
                // The provider receives every shared query field, so results depend on what
                // earlier setter calls left behind.
                cursor = context.getContentResolver().query(CONTENT_URI, PROJECTION, selection,
                        selectionArgs, DEFAULT_SORT_ORDER);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cursor;
    }

    /**
     * Same as getCursor(Context), except that the sort order is the argument and not the
     * DEFAULT_SORT_ORDER field; the other shared fields still apply.
     */
    public Cursor getCursor(Context context, String defaultSortOrder) {
        Cursor cursor = null;
        if (context == null) {
            LogUtils.d(TAG, "Query by order failed because of context is null");
        } else {
            try {
                cursor = context.getContentResolver().query(CONTENT_URI, PROJECTION, selection,
                        selectionArgs, defaultSortOrder);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return cursor;
    }

    public boolean isInDB(int frequency) {
        return isInDB(context, frequency);
    }

    /**
     * This method will check if the frequency has existed in the database or
     * not.
     * 
     * @param frequency int type frequency
     * @return if the frequency is in the database return true ,false otherwise
     */
    public boolean isInDB(Context context, int frequency) {
        boolean isInDb = false;
        if (context == null) {
            LogUtils.d(TAG, "Check failed because of context is null");
        } else {
            Cursor cursor = getCursor(context);
            if (cursor == null) {
                LogUtils.d(TAG, "cursor not exist when check if the frequency is in the database."
                        + "The method return.");
            } else {
                try {
                    // On an empty cursor this moveToFirst fails and isAfterLast is true at once,
                    // so the loop is skipped and false is returned.
                    cursor.moveToFirst();
                    int num = cursor.getCount();
                    LogUtils.d(TAG, "cursor count = %d", num);

                    while (!cursor.isAfterLast()) {
                        int queryFre = (int) (1000 * cursor.getFloat(cursor
                                .getColumnIndex("frequence")));
                        if (frequency == queryFre) {
                            LogUtils.d(TAG, "find in DB = %d", frequency);
                            isInDb = true;
                            // Returning from inside the try still runs the finally block, so the
                            // cursor is closed on this early exit too.
                            return isInDb;
                        } else {
                            cursor.moveToNext();
                        }
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, e,
                            "Cursor throws an exception when check " +
                                    "if the frequency is in the database.");
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return isInDb;
    }

    public String getChannelName(int frequency) {
        return getChannelName(context, frequency);
    }

    /**
     * Writes to the status table, not the channel table, and only to the row with _id 1. A fre of
     * 0 updates just fm_status and leaves the stored frequency unchanged. The stored context is
     * used without a null check.
     */
    public void updateStatus(int fre, int status) {
        ContentValues cv = new ContentValues();
        cv.put("fm_status", status);
        if(fre != 0) {
            cv.put("frequence", fre);
        }
        int count = context.getContentResolver().update(FMContentUri.STATUS_URI, cv, "_id = 1",
                null);
        LogUtils.i(TAG, "FMDataOperator updateStatus.The result : %d," +
        		"frequence : %d,status : %d", count, fre, status);
    }

    /**
     * This method will get the channel name which binding to the given
     * frequency.
     * 
     * @param frequency int type frequency
     * @return if get the name,return it, else return empty string.
     */
    public String getChannelName(Context context, int frequency) {
        if (context == null) {
            LogUtils.d(TAG, "context can't be null");
            return null;
        }
        String channelName = "";
        Cursor cursor = null;
        try {
            cursor = getCursor(context);
            if (cursor == null) {
                LogUtils.d(TAG, "cursor not exist when get the channel name."
                        + "The method return.");
                return null;
            }

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // The loop does not break on a match. If several rows share the frequency, the
                    // name of the last one in sort order is returned.
                    do {
                        int queryFre = (int) (1000 * cursor.getFloat(cursor
                                .getColumnIndex("frequence")));
                        if (frequency == queryFre) {
                            channelName = cursor.getString(cursor
                                    .getColumnIndex("channelName"));
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e, "Cursor throws an exception when get the channel name.");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return channelName;
    }

    public ArrayList<String> getAllChannelName() {
        return getAllChannelName(context);
    }

    /**
     * This method will get all the channel names .
     * 
     * @return ArrayList<String> ArrayList<String> type of all the channel
     *         names.(sequence follow the database storage)
     */
    public ArrayList<String> getAllChannelName(Context context) {
        if (context == null) {
            LogUtils.d(TAG, "Get all channel name failed because of context is null");
            return null;
        }
        ArrayList<String> channelNameList = new ArrayList<String>();

        Cursor cursor = null;
        try {
            cursor = getCursor(context);
            if (cursor == null) {
                LogUtils.d(TAG, "cursor not exist when get the channel all name."
                        + "The method return.");
                // Returns null rather than an empty list, which lets callers tell a failed query
                // apart from an empty table.
                return null;
            }

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        String channelName = cursor.getString(cursor
                                .getColumnIndex("channelName"));
                        channelNameList.add(channelName);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e, "Cursor throws an exception when get the all channel name.");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return channelNameList;
    }

    public int getStarImageId(int frequency) {
        return getStarImageId(context, frequency);
    }

    /**
     * This method will get the star Image binding to the given frequency.
     * 
     * @param frequency int type frequency
     * @param context Context
     * @return return star resource id if found the frequency.Return 0 if
     *         frequency is not collected
     */
    public int getStarImageId(Context context, int frequency) {
        if (context == null) {
            LogUtils.d(TAG, "getStarImageId failed because of context is null");
            return 0;
        }
        int imgId = 0;
        Cursor cursor = null;
        try {
            cursor = getCursor(context);
            if (cursor == null) {
                LogUtils.d(TAG, "cursor not exist when getStarImageId.The method return.");
                return 0;
            }

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        int queryFre = (int) (1000 * cursor.getFloat(cursor
                                .getColumnIndex("frequence")));
                        if (frequency == queryFre) {
                            imgId = cursor.getInt(cursor
                                    .getColumnIndex("channelImage"));
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e, "Cursor throws an exception when getStarImageId.");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return imgId;
    }

    /**
     * This method will put the last entrance frequency into the given
     * sharedPerence.
     * 
     * @param sharedPreference SharedPreferences
     * @param frequency int type frequency
     * @return return true means put successfully ,other condition return false.
     */

    public boolean putLastFreq(SharedPreferences sharedPreference, int frequency) {
        boolean isSuccessful = false;
        if (sharedPreference == null) {
            LogUtils.d(TAG, "put LastFreq into sharedPreference failed.sharedPreference is null");
            return isSuccessful;
        } else {
            if ((frequency < Utils.getMinFrequence(context))
                    || (frequency > Utils.getMaxFrequence(context))) {
                return isSuccessful;
            }
            SharedPreferences.Editor edit = sharedPreference.edit();
            edit.putInt("last", frequency);
            isSuccessful = edit.commit();
        }
        return isSuccessful;
    }

    /**
     * This method will get the last entrance frequency from the given
     * sharedPreference.
     * 
     * @param sharedPreference SharedPreferences
     * @return return last frequency ,if can't find it ,return the min
     *         frequency.
     */
    public int getLastFreq(SharedPreferences sharedPreference) {

        int lastFreq = 0;

        if (sharedPreference == null) {
            LogUtils.d(TAG, "getLastFreq failed.sharedPreference is null");
            return Utils.getMinFrequence(context);

        } else {
            lastFreq = sharedPreference.getInt("last",
                    Utils.getMinFrequence(context));
        }
        return lastFreq;
    }

    /**
     * This method will put mute status to the specific shared preference file.
     * 
     * @param sharedPreference SharedPreferences
     * @param isMute boolean parameter of put
     * @return true if put successful otherwise return false
     */
    public boolean putMuteStatus(SharedPreferences sharedPreference, boolean isMute) {
        boolean isSuccessful = false;
        if (sharedPreference == null) {
            LogUtils.d(TAG, "putMuteStatus failed.sharedPreference is null");
            return isSuccessful;
        } else {
            SharedPreferences.Editor edit = sharedPreference.edit();
            edit.putBoolean(MUTE_STATUS_KEY, isMute);
            isSuccessful = edit.commit();
        }
        return isSuccessful;
    }

    /**
     * This method will get the mute status from the given sharedPreference.
     * 
     * @param sharedPreference SharedPreferences
     * @return return mute status
     */
    public boolean getMuteStatus(SharedPreferences sharedPreference) {

        // A null preferences object gives true (muted). A preferences file that lacks the key
        // gives false, because of the default passed to getBoolean below.
        boolean isMute = true;

        if (sharedPreference == null) {
            LogUtils.d(TAG, "getMuteStatus failed.sharedPreference is null");
            return isMute;

        } else {
            isMute = sharedPreference.getBoolean(MUTE_STATUS_KEY, false);
            LogUtils.w(TAG, "getMuteStatus getrdsEnable: %b", isMute);
        }
        return isMute;
    }
    /**
     * This method will put player power status to the specific shared
     * preference file.
     * 
     * @param sharedPreference SharedPreferences
     * @param isPowerOn boolean parameter of put
     * @return true if put successful otherwise return false
     */
    public boolean putPowerStatus(SharedPreferences sharedPreference, boolean isPowerOn) {
        boolean isSuccessful = false;
        if (sharedPreference == null) {
            LogUtils.d(TAG, "putPowerStatus failed.sharedPreference is null");
            return isSuccessful;
        } else {
            SharedPreferences.Editor edit = sharedPreference.edit();
            edit.putBoolean(POWER_STATUS_KEY, isPowerOn);
            isSuccessful = edit.commit();
        }
        return isSuccessful;
    }

    /**
     * This method will get player power status from the given shared
     * preference.
     * 
     * @param sharedPreference SharedPreferences
     * @return power status which is true means power on,and false means power
     *         off.
     */
    public boolean getPowerStatus(SharedPreferences sharedPreference) {

        boolean isPowerOn = false;

        if (sharedPreference == null) {
            LogUtils.d(TAG, "getPowerStatus failed.sharedPreference is null");
            return isPowerOn;

        } else {
            isPowerOn = sharedPreference.getBoolean(POWER_STATUS_KEY, false);
            LogUtils.w(TAG, "getPowerStatus getrdsEnable: %b", isPowerOn);
        }
        return isPowerOn;
    }

    /**
     * This method will put player rdsEnable status to the specific shared
     * preference file.
     * 
     * @param sharedPreference SharedPreferences
     * @param rdsEnable boolean parameter of put
     * @return true if put successful flase otherwise.
     */
    public boolean putrdsEnable(SharedPreferences sharedPreference, boolean rdsEnable) {
        boolean isSuccessful = false;
        if (sharedPreference == null) {
            LogUtils.d(TAG, "putrdsEnable failed.sharedPreference is null");
            return isSuccessful;
        } else {
            SharedPreferences.Editor edit = sharedPreference.edit();
            edit.putBoolean("rdsEnableKey", rdsEnable);
            isSuccessful = edit.commit();
        }
        return isSuccessful;
    }

    /**
     * This method will get player rdsEnable status from the given shared
     * preference.
     * 
     * @param sharedPreference SharedPreferences
     * @return rdsEnable status which is true means RDS enabled,and false means
     *         RDS disabled.
     */
    public boolean getrdsEnable(SharedPreferences sharedPreference) {
        // RDS defaults to enabled in both fallback paths: when the preferences are null and when
        // the key is missing.
        boolean rdsEnable = true;

        if (sharedPreference == null) {
            LogUtils.d(TAG, "getrdsEnable failed.sharedPreference is null");
            return rdsEnable;

        } else {
            rdsEnable = sharedPreference.getBoolean("rdsEnableKey", true);
            LogUtils.w(TAG, "getrdsEnable: %b", rdsEnable);
        }
        return rdsEnable;
    }

    /**
     * This method will get player enter Auto Seeking Channel Status from the
     * given shared preference.
     * 
     * @param sharedPreference SharedPreferences
     * @return true means auto count channel else false.
     */
    public boolean autoSeekAllChannels(SharedPreferences sharedPreference) {
        boolean setAutoSeekAllChannels = true;

        if (sharedPreference == null) {
            LogUtils.d(TAG, "autoSeekAllChannels failed.sharedPreference is null");
        } else {
            setAutoSeekAllChannels = sharedPreference.getBoolean(
                    "autoSeekChannel", true);
        }
        return setAutoSeekAllChannels;
    }

    /**
     * This method will set our player "seek all channels" status to the
     * specific shared preference.
     * 
     * @param sharedPreference SharedPreferences
     * @param enabled boolean parameter of put
     * @return true if put successful otherwise return false
     */
    public boolean setAutoSeekAllChannels(SharedPreferences sharedPreference, boolean enabled) {
        boolean isSuccessful = false;
        if (sharedPreference == null) {
            LogUtils.d(TAG, "setAutoSeekAllChannels failed.sharedPreference is null");
            return isSuccessful;
        } else {
            SharedPreferences.Editor edit = sharedPreference.edit();
            edit.putBoolean("autoSeekChannel", enabled);
            isSuccessful = edit.commit();
        }
        return isSuccessful;
    }

    /**
     * Stores the audio mode under "audioModeKey". It returns false without writing when the
     * preferences are null or the mode is out of range, so getAudioMode can only ever read back 0
     * or 1.
     */
    public boolean putAudioMode(SharedPreferences sharedPreference, int mode) {
        boolean isSuccessful = false;

        if (sharedPreference == null) {
            LogUtils.d(TAG, "putAudioMode failed.sharedPreference is null");
            return isSuccessful;

        } else {
            // only modes 0 and 1 are accepted
            if (mode < 0 || mode > 1) {
                return isSuccessful;
            }
            SharedPreferences.Editor edit = sharedPreference.edit();
            edit.putInt("audioModeKey", mode);
            isSuccessful = edit.commit();
        }
        return isSuccessful;
    }

    /**
     * This method will get the last entrance audioMode from the given
     * sharedPreference.
     * 
     * @param sharedPreference SharedPreferences
     * @return return last audioMode
     */
    public int getAudioMode(SharedPreferences sharedPreference) {

        // Falls back to mode 0 both when the preferences are null and when nothing has been stored
        // yet.
        int audioMode = 0;

        if (sharedPreference == null) {
            LogUtils.d(TAG, "getAudioMode failed.sharedPreference is null");

        } else {
            audioMode = sharedPreference.getInt("audioModeKey",
                    0);
        }
        return audioMode;
    }
    /**
     * This method will delete all the channels in the database.
     * 
     * @param context Context
     * @return return the number of delete channels
     */
    public int deleteAllChannels(Context context) {
        // -1 marks a null context; any other value is the row count the provider reports for
        // deleting with no selection.
        int deleteRowNum = -1;

        if (context == null) {
            LogUtils.d(TAG, "deleteAllChannels failed.context is null");
        } else {
            deleteRowNum = context.getContentResolver().delete(CONTENT_URI, null, null);
        }
        return deleteRowNum;
    }

    public int deleteAllChannels() {
        return deleteAllChannels(context);
    }

    /**
     * Uses the stored context; see the two-argument overload.
     */
    public void saveAllChannels(int[] allFrequencyList) {
        saveAllChannels(context, allFrequencyList);
    }

    /**
     * This method will save all the channels in the database.
     * 
     * @param allFrequencyList int[] array of frequencies
     * @param context Context
     */
    public void saveAllChannels(Context context, int[] allFrequencyList) {
        if (context == null) {
            LogUtils.d(TAG, "saveAllChannels failed.context is null");
        } else {
            // Sorts the caller's array in place, so the caller sees it reordered once this
            // returns.
            Arrays.sort(allFrequencyList);
            float freq = 0;
            int i = 1;
            ContentResolver contentResolver = context.getContentResolver();
            // A single ContentValues is reused; every pass overwrites all three keys, so no value
            // carries over from the previous frequency.
            ContentValues contentValues = new ContentValues();
            String name = mDefaultName;
            for (int fre : allFrequencyList) {
                freq = (float) fre * 1.0f / 1000;
                contentValues.put("frequence", freq);
                contentValues.put("channelName", name + " " + i++);
                contentValues.put("channelImage", 0);

                contentResolver.insert(CONTENT_URI, contentValues);
            }
        }
    }

    /**
     * Uses the stored context; see the three-argument overload.
     */
    public int getRoundPosition(int currentFre, int direct) {
        return getRoundPosition(context, currentFre, direct);
    }

    /**
     * This method will get round position of current frequency.
     * 
     * @param currentFre current frequency
     * @param direct direction of the search
     * @param context Context
     * @return return the position,if the frequencies do not exist in the
     *         database,return -1
     */
    public int getRoundPosition(Context context, int currentFre, int direct) {
        Cursor cursor = null;
        int idKey = -1;
        int freq = 0;
        if (context == null) {
            LogUtils.d(TAG, "getRoundPosition failed.context is null");
        } else {
            try {
                // Ignores the shared selection and sort fields and always sorts by frequence
                // ascending, because the scan below depends on that order.
                cursor = context.getContentResolver().query(FMContentUri.CONTENT_URI,
                        FMContentUri.PROJECTION, null, null, "frequence asc");
                if (cursor == null) {
                    LogUtils.d(TAG, "cursor not exist when getRoundPosition running."
                            + "The method return.");
                    return -1;
                }

                if (direct >= 0 && cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        freq = (int) (1000 * cursor.getFloat(cursor
                                .getColumnIndex("frequence")));
                        // Uses a strict comparison, so a station at exactly currentFre is skipped
                        // and the search always moves off the current frequency.
                        if (freq > currentFre) {
                            idKey = cursor.getInt(cursor
                                    .getColumnIndex("_id"));
                            break;
                        }
                        cursor.moveToNext();
                    }

                    if (idKey == -1) {
                        // No station was above currentFre, so the search wraps around to the
                        // lowest frequency.
                        cursor.moveToFirst();
                        idKey = cursor.getInt(cursor
                                .getColumnIndex("_id"));
                    }
                } else if (direct < 0 && cursor.moveToLast()) {

                    // Walks backward from the highest frequency, so the first row found below
                    // currentFre is the nearest lower station.
                    while (!cursor.isBeforeFirst()) {
                        freq = (int) (1000 * cursor.getFloat(cursor
                                .getColumnIndex("frequence")));
                        if (freq < currentFre) {
                            idKey = cursor.getInt(cursor
                                    .getColumnIndex("_id"));
                            break;
                        }
                        cursor.moveToPrevious();
                    }

                    if (idKey == -1) {
                        // No station was below currentFre, so the search wraps around to the
                        // highest frequency.
                        cursor.moveToLast();
                        idKey = cursor.getInt(cursor
                                .getColumnIndex("_id"));
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return idKey;
    }

    /**
     * Looks up one row by _id through a parameterised selection. It returns -1 for a null context,
     * a null cursor or an unknown id, and otherwise the stored MHz value converted back to an int,
     * for example 87.5 to 87500. If the query throws, the 0 set at the start is returned.
     */
    public int getFrequency(Context context, int idKey) {
        int frequency = 0;
        if (context == null) {
            LogUtils.d(TAG, "getFrequency failed.context is null");
            return -1;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    FMContentUri.CONTENT_URI,
                    FMContentUri.PROJECTION,
                    "_id=?",
                    new String[] {
                        new Integer(idKey).toString()
                    },
                    FMContentUri.DEFAULT_SORT_ORDER);

            if (cursor == null) {
                LogUtils.d(TAG, "cursor not exit when getFrequency running.The method return.");
                return -1;
            }
            if (cursor.moveToFirst()) {
                frequency = (int) (1000 * cursor.getFloat(cursor
                        .getColumnIndex("frequence")));
            } else {
                LogUtils.d(TAG, "can't find the frequency by given id key");
                frequency = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return frequency;
    }

    public int getFrequency(int idKey) {
        return getFrequency(context, idKey);
    }

    /**
     * Uses the first row, in getCursor order, whose frequency matches, and fills a bean from that
     * same row. It returns null when the context or cursor is null or no row matches.
     */
    public FMChannelBean getChannel(Context context, int frequency) {
        FMChannelBean channel = null;
        if (context == null) {
            LogUtils.d(TAG, "getChannel failed.context is null");
        } else {
            Cursor cursor = null;
            try {
                cursor = getCursor(context);
                if (cursor == null) {
                    LogUtils.d(TAG, "cursor not exit when getChannel running."
                            + "The method return.");
                    return null;
                }

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int queryFre = (int) (1000 * cursor.getFloat(cursor
                            .getColumnIndex("frequence")));
                    if (frequency == queryFre) {
                        channel = new FMChannelBean();
                        // The break leaves the cursor on the matching row, so the reads below come
                        // from it without another query.
                        break;
                    }
                    cursor.moveToNext();
                }
                if (channel == null) {
                    return null;
                }
                channel.setId(cursor.getInt(cursor
                        .getColumnIndex("_id")));
                channel.setChannel_image(cursor.getInt(cursor
                        .getColumnIndex("channelImage")));
                channel.setFrequency((int) (1000 * cursor.getFloat(cursor
                        .getColumnIndex("frequence"))));
                channel.setChannel_name(cursor.getString(cursor
                        .getColumnIndex("channelName")));
                cursor.close();
                return channel;
            } catch (Exception e) {
                LogUtils.e(TAG, e,
                        "Cursor throws an exception when get the " +
                        "channel information by given frequency.");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return channel;
    }

    public FMChannelBean getChannel(int frequency) {
        return getChannel(context, frequency);
    }

    public FMChannelBean getChannelById(int keyId) {
        return getChannelById(context, keyId);
    }

    /**
     * This method will get channel information from the database using the id
     * as index.
     */
    public FMChannelBean getChannelById(Context context, int keyId) {
        if (context == null) {
            LogUtils.d(TAG, "getChannelById failed.context is null");
            return null;
        }
        FMChannelBean channel = new FMChannelBean();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    FMContentUri.CONTENT_URI, FMContentUri.PROJECTION,
                    "_id=?",
                    new String[] {
                        new Integer(keyId).toString()
                    },
                    FMContentUri.DEFAULT_SORT_ORDER
                    );
            if (cursor == null) {
                LogUtils.d(TAG, "cursor not exit when getChannelById running.The method return.");
                return null;
            }

            if (cursor.moveToFirst()) {
                channel.setId(cursor.getInt(cursor
                        .getColumnIndex("_id")));
                channel.setChannel_image(cursor.getInt(cursor
                        .getColumnIndex("channelImage")));
                channel.setFrequency((int) (1000 * cursor.getFloat(cursor
                        .getColumnIndex("frequence"))));
                channel.setChannel_name(cursor.getString(cursor
                        .getColumnIndex("channelName")));
            } else {
                LogUtils.d(TAG, "can't find the channel information by given id key");
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return channel;
    }

    public void insertChannel(FMChannelBean channel) {
        insertChannel(context, channel);
    }


    /**
     * Writes the bean's own _id along with the other columns, so the row lands at that id rather
     * than one chosen by the provider. The int frequency is stored divided by 1000, for example
     * 87500 as 87.5.
     */
    public void insertChannel(Context context, FMChannelBean channel) {
        if (context == null) {
            LogUtils.d(TAG, "insertChannel failed.context is null");

        } else if (channel == null) {
            LogUtils.d(TAG, "When insert channel into the database,failed because of Channel is null");
        } else {
            ContentValues contentValues = new ContentValues();
            contentValues.put("_id", channel.getId());
            contentValues.put("frequence", channel.getFrequency() * 1.0f / 1000);
            contentValues.put("channelImage", channel.getChannel_image());
            contentValues.put("channelName", channel.getChannel_name());
            context.getContentResolver().insert(FMContentUri.CONTENT_URI, contentValues);
        }
    }
    public void insertChannelByASC(FMChannelBean channel) {
        insertChannelByASC(context, channel);
    }

    /**
     * Like insertChannel, but it leaves out _id so that the provider assigns it. The frequency is
     * converted the same way.
     */
    public void insertChannelByASC(Context context, FMChannelBean channel) {
        if (context == null) {
            LogUtils.d(TAG, "insertChannelByASC failed.context is null");
            return;
        }
        if (channel == null) {
            LogUtils.d(TAG, "insertChannelByASC failed .Channel is null");
            return;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("frequence", channel.getFrequency() * 1.0f / 1000);
        contentValues.put("channelImage", channel.getChannel_image());
        contentValues.put("channelName", channel.getChannel_name());
        context.getContentResolver().insert(FMContentUri.CONTENT_URI, contentValues);

    }

    public void updateChannel(FMChannelBean channel) {
        updateChannel(context, channel);
    }

    /**
     * This method will update channel information to the database.
     * 
     * @param channel channel mode which has been contains the needed update
     *            information.
     * @param context Context
     */
    public void updateChannel(Context context, FMChannelBean channel) {
        if (context == null) {
            LogUtils.d(TAG, "updateChannel failed.context is null");
        } else if (channel == null) {
            LogUtils.d(TAG, "Update channel information failed.Channel is null");

        } else {
            ContentValues contentValues = new ContentValues();
            int id = channel.getId();
            contentValues.put("_id", id);
            contentValues.put("frequence", channel.getFrequency() * 1.0f / 1000);
            contentValues.put("channelImage", channel.getChannel_image());
            contentValues.put("channelName", channel.getChannel_name());
            Uri uri = ContentUris.withAppendedId(FMContentUri.CONTENT_URI, id);
            context.getContentResolver().update(uri, contentValues, null, null);
        }

    }

    public void deleteChannel(FMChannelBean channel) {
        deleteChannel(context, channel);
    }

    /**
     * This method will delete specific channel in the database table.
     * 
     * @param channel a channel mode whose id is used to find out the channel
     *            to delete.
     * @param context Context
     */
    public void deleteChannel(Context context, FMChannelBean channel) {

        if (context == null) {
            LogUtils.d(TAG, "deleteChannel failed.context is null");
        } else if (channel == null) {
            LogUtils.d(TAG, "Delete channel failed.Channel is null");

        } else {
            Uri uri = ContentUris.withAppendedId(FMContentUri.CONTENT_URI,
                    channel.getId());
            context.getContentResolver().delete(uri, null, null);
        }
    }

    public void updateAllID() {
        updateAllID(context);
    }

    /**
     * This method will update the id of channels stored in the database.
     * 
     * @param context Context
     */
    public void updateAllID(Context context) {
        if (context == null) {
            LogUtils.d(TAG, "updateAllID failed.context is null");
        } else {
            Cursor cursor = null;
            // The cursor is a snapshot taken before any update, so the ids read from it are the
            // original ones even after earlier rows have been changed.
            cursor = getCursor(context);
            if (cursor == null) {
                LogUtils.d(TAG, "cursor not exist when updateAllID is running."
                        + "The method return.");
            } else {
                try {
                    cursor.moveToLast();

                    while (!cursor.isBeforeFirst()) {
                        int id = cursor.getInt(cursor
                                .getColumnIndex("_id"));

                        ContentValues contentValues = new ContentValues();
                        Uri uri = ContentUris.withAppendedId(
                                FMContentUri.CONTENT_URI, id);
                        contentValues.put("_id", id + 1);

                        context.getContentResolver().update(uri, contentValues, null, null);

                        cursor.moveToPrevious();
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, e, "Cursor throws exception when update all channel's id.");
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    }

    /**
     * Adds one to every _id at or above replaceIdKey and leaves lower ids alone, so the id
     * replaceIdKey becomes free. insertChannel writes the bean's _id, so it can then place a row
     * there. The rows are walked from last to first for the same reason as in updateAllID.
     */
    public void updateReplaceIdD(int replaceIdKey) {
        if (context == null) {
            LogUtils.d(TAG, "getFrequency failed.context is null");
        } else {
            Cursor cursor = null;
            cursor = getCursor(context);
            if (cursor == null) {
                LogUtils.d(TAG, "cursor not exist when updateReplaceIdD is running."
                        + "The method return.");
            } else {
                try {
                    cursor.moveToLast();

                    while (!cursor.isBeforeFirst()) {
                        int id = cursor.getInt(cursor
                                .getColumnIndex("_id"));
                        if (id >= replaceIdKey) {
                            ContentValues contentValues = new ContentValues();
                            Uri uri = ContentUris.withAppendedId(
                                    FMContentUri.CONTENT_URI, id);
                            contentValues.put("_id", id + 1);

                            context.getContentResolver().update(uri, contentValues, null, null);
                        }
                        cursor.moveToPrevious();
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, e, "Cursor throws exception" +
                            " when update channel's id by given channel's id.");
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    }

    public int getMaxID() {
        return getMaxID(context);
    }

    /**
     * This method will get the max id in the database table.
     * 
     * @param context Context
     * @return return the max id.
     */
    public int getMaxID(Context context) {
        if (context == null) {
            LogUtils.d(TAG, "getFrequency failed.context is null");
            return -1;
        }
        int maxID = -1;
        String[] queryData = new String[] {
            "MAX(_id)"
        };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CONTENT_URI, queryData, null, null,
                    null);
            if (cursor == null) {
                LogUtils.d(TAG, "Cursor not exist when getMaxID running." +
                		"The method return.");
                return -1;
            }

            if (cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex("MAX(_id)");
                maxID = cursor.getInt(idx);

            } else {
                LogUtils.d(TAG, "getMAXID.Cursor can not moveToFirst");
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e, "Cursor throws an exception when get the max id in the table.");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return maxID;
    }

    public long getMaxChannelNumber() {
        return getMaxChannelNumber(context);
    }

    /**
     * This method will get the max channel's number in the default display
     * channel list.The default display channel list named [default channelname]
     * + " " + [number].
     * 
     * @param context Context
     * @return return the max channel's number in the default display channel
     *         list.
     */
    public long getMaxChannelNumber(Context context) {
        if (context == null) {
            LogUtils.d(TAG, "getFrequency failed.context is null");
            return -1;
        }
        long maxNumber = -1l;
        Cursor cursor = null;
        try {
            cursor = getCursor(context);
            if (cursor == null) {
                LogUtils.d(TAG, "cursor not exist when getMaxChannelNumber running."
                        + "The method return.");
                return -1;
            } else {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String channelName = cursor.getString(cursor
                            .getColumnIndex("channelName"));

                    // Splits on single spaces and takes the last piece, so a default name that
                    // itself contains spaces still gives the trailing number.
                    String[] strList = channelName.split(" ");
                    if (channelName.startsWith(mDefaultName)) {
                        String numStr = strList[strList.length - 1];
                        if (numStr.matches("\\d*")) {
                            long num = Long.parseLong(numStr);
                            if (num > maxNumber) {
                                maxNumber = num;
                            }
                        }
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e, "Cursor throws exception when get max channel number.");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return maxNumber;
    }

    /**
     * Stores under CLOSED_BY_DOZE with a synchronous commit; false means the preferences were null
     * or the commit failed.
     */
    public boolean setClosedByDoze(final SharedPreferences sp, final boolean closedByDoze) {
        boolean isSuccess = false;
        if (sp == null) {
            LogUtils.d(TAG, "putClosedByDoze failed. sharedPreference is null");
        } else {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(CLOSED_BY_DOZE, closedByDoze);
            isSuccess = editor.commit();
        }
        return isSuccess;
    }

    /**
     * Gives false both when the preferences are null and when the key has never been written.
     */
    public boolean getClosedByDoze(final SharedPreferences sp) {
        boolean isClosedByDoze = false;
        if (sp == null) {
            LogUtils.d(TAG, "getClosedByDoze failed. sharedPreference is null");
        } else {
            isClosedByDoze = sp.getBoolean(CLOSED_BY_DOZE, false);
            LogUtils.i(TAG, "getClosedByDoze : %b", isClosedByDoze);
        }
        return isClosedByDoze;
    }
}
