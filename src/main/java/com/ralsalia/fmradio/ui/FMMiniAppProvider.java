/*
 * Draws the FM radio home-screen widget and wires its buttons to FMService. On a system update it
 * reads the stored mute, power and last-frequency values, corrects the power flag against the live
 * service state and passes everything to the static updateWidget, which other code can also call
 * to push new state. Each button sends FMService an intent whose action string names the command.
 * Removing the last widget instance tells the service through a DISABLED action, and a force-stop
 * broadcast resets the power icon.
 */
package com.ralsalia.fmradio.ui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.ralsalia.fmradio.R;
import com.ralsalia.fmradio.provider.FMDataOperator;
import com.ralsalia.fmradio.service.FMService;
import com.ralsalia.fmradio.service.Utils;
import com.ralsalia.fmradio.utils.LogUtils;


public class FMMiniAppProvider extends AppWidgetProvider {
    private static final String TAG = "FMRadio.FMMAProvider";
    /**
     * Shown in place of any frequency outside the range given by Utils.getMinFrequence and
     * Utils.getMaxFrequence.
     */
    private static final int DEF_CHANNEL_FRE = 87500;

    /**
     * An explicit component, so every widget intent reaches FMService in this package whatever its
     * action string is.
     */
    public static final ComponentName SERVICE_COMPONENT_NAME = new ComponentName(
            "com.ralsalia.fmradio", FMService.class.getName());

    /**
     * Shared static flag that every updateWidget call sets back to true once it gets past building
     * the button intents.
     */
    public static boolean isPowerSetOver = true;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // The passed ids are not needed, because updateWidget redraws every instance at once by
        // component name.
        updateWidgetByDefault(context);
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last widget instance is removed; the service gets a command action instead
        // of being stopped from here.
        Intent stopIntent = new Intent(
                "com.ralsalia.fmradio.FMService.widget.DISABLED");
        stopIntent.setComponent(SERVICE_COMPONENT_NAME);
        context.startService(stopIntent);
    }

    /**
     * update miniApp widget display with the stored values when the widget is updated
     *
     * @param aContext The Context in which this receiver is running.
     */
    private void updateWidgetByDefault(Context aContext) {
        SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(aContext);
        FMDataOperator lDataOperator = new FMDataOperator(aContext);
        boolean isMute = lDataOperator.getMuteStatus(aSP);
        boolean isPowerOn = lDataOperator.getPowerStatus(aSP);
        boolean isFMPowerOn = FMService.isPowerOn();
        LogUtils.i(TAG, "FMMiniAppProvider updateWidgetByDefault isPowerOn = %b,FMService.isPowerOn()= %b", isPowerOn, isFMPowerOn);
        // The stored flag can be stale if the service is not running, so the live state wins. For
        // example, stored true with the service off is shown as off, while stored false with the
        // service on stays false.
        if (isPowerOn && !isFMPowerOn) {
            isPowerOn = false;
        }
        int lChannelFre = lDataOperator.getLastFreq(aSP);
        // A nonzero star image id marks the frequency as a favourite.
        int markedImageId = lDataOperator.getStarImageId(aContext, lChannelFre);
        boolean isMarked = (0 != markedImageId);
        // The same power flag is passed as both enabled and power-on, so skip and favourite taps
        // only work while the radio is on; both saved-button flags are false.
        FMMiniAppProvider.updateWidget(aContext, lChannelFre, isMarked,
                isPowerOn, isPowerOn, isMute, false, false);
    }

    /**
     * change miniApp widget display when press the button of last saved power next saved and
     * favorite
     *
     * @param context    The Context in which this receiver is running.
     * @param aChannelFrequency The frequency to display.
     * @param aIsMarked  The favorite button state of the current channel. True means favorite,
     *                   while false means not favorite.
     * @param aEnabled   The button state. True means available and false means unavailable.
     * @param aPowerOn   The power button state of the current channel. True means power on,
     *                   while false means power off.
     * @param aMute      The state of this channel. True means the channel is mute and false means
     *                   not mute.
     * @param lastSaved  The state of "Last Saved" button. True means available and false means unavailable.
     * @param nextSaved  The state of "Next Saved" button. True means available and false means unavailable.
     */
    public static void updateWidget(Context context, int aChannelFrequency, boolean aIsMarked, boolean aEnabled,
                                    boolean aPowerOn, boolean aMute,
                                    boolean lastSaved, boolean nextSaved) {
        LogUtils.d(TAG, "FMMiniAppProvider updateWidget.Enable : %b,PowerOn : %b, Mute : %b", aEnabled, aPowerOn, aMute);
        try {
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.miniappfmwidget);
            // Tapping the frequency area opens FMActivity with isFromWidget set so the activity
            // can tell where it was launched from.
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    0, (new Intent(context, FMActivity.class))
                            .putExtra("isFromWidget", true), 0);
            views.setOnClickPendingIntent(R.id.goto_app, pendingIntent);
            // For example, with 87500 as the fallback, a stored value below the minimum or above
            // the maximum shows 87500 instead of the stored value.
            if (aChannelFrequency < Utils.getMinFrequence(context)
                    || aChannelFrequency > Utils.getMaxFrequence(context)) {
                views.setTextViewText(R.id.fre_text, FMActivity
                        .changeToString(context, DEF_CHANNEL_FRE));
            } else {
                views.setTextViewText(R.id.fre_text, FMActivity
                        .changeToString(context, aChannelFrequency));

            }
            // Every PendingIntent here uses request code 0, but their actions differ, so the
            // system keeps them apart rather than reusing one.
            PendingIntent powerPi = PendingIntent.getService(context, 0,
                    (new Intent("com.ralsalia.fmradio.FMService.widget.POWER"))
                            .setComponent(SERVICE_COMPONENT_NAME), 0);
            views.setOnClickPendingIntent(R.id.power_on_off, powerPi);
            PendingIntent addfavoritePi = PendingIntent
                    .getService(
                            context,
                            0,
                            (new Intent("com.ralsalia.fmradio.FMService.widget.ADDFAVORITE"))
                                    .setComponent(SERVICE_COMPONENT_NAME), 0);
            // When disabled, passing null clears the click handlers so taps on those buttons do
            // nothing; the power button stays wired in both cases.
            if (aEnabled) {
                PendingIntent lastSavedPi = PendingIntent
                        .getService(
                                context,
                                0,
                                (new Intent("com.ralsalia.fmradio.FMService.widget.LASTSAVED"))
                                        .setComponent(SERVICE_COMPONENT_NAME), 0);
                PendingIntent nextSavedPi = PendingIntent
                        .getService(
                                context,
                                0,
                                (new Intent("com.ralsalia.fmradio.FMService.widget.NEXTSAVED"))
                                        .setComponent(SERVICE_COMPONENT_NAME), 0);
                views.setOnClickPendingIntent(R.id.last_saved, lastSavedPi);
                views.setOnClickPendingIntent(R.id.next_saved, nextSavedPi);
                // This icon is provisional; the power block below always sets the final image from
                // aPowerOn and aMute.
                views.setImageViewResource(R.id.power_on_off,
                        R.drawable.mini_radio_power_off);
                views.setOnClickPendingIntent(R.id.favorite_btn, addfavoritePi);
            } else {
                views.setOnClickPendingIntent(R.id.last_saved, null);
                views.setOnClickPendingIntent(R.id.next_saved, null);
                views.setImageViewResource(R.id.power_on_off,
                        R.drawable.mini_radio_power_off);
                views.setOnClickPendingIntent(R.id.favorite_btn, null);
            }

            int buttonDesID;
            // The spoken description follows aEnabled, not aPowerOn: "stop" while the radio is
            // usable and "play" otherwise.
            if (aEnabled) {
                buttonDesID = R.string.discription_stop;
            } else {
                buttonDesID = R.string.discription_play;
            }
            views.setContentDescription(R.id.power_on_off,
                    context.getString(buttonDesID));

            if (aIsMarked) {
                views.setImageViewResource(R.id.favorite_btn,
                        R.drawable.mini_radio_collection);
            } else {
                views.setImageViewResource(R.id.favorite_btn,
                        R.drawable.mini_radio_collection_disable);
            }

            isPowerSetOver = true;
            // Only on and unmuted shows the power-on icon; a muted radio looks switched off.
            if (aPowerOn) {
                if (aMute) {
                    views.setImageViewResource(R.id.power_on_off,
                            R.drawable.mini_radio_power_off);
                } else {
                    views.setImageViewResource(R.id.power_on_off,
                            R.drawable.mini_radio_power_on);
                }
            } else {
                views.setImageViewResource(R.id.power_on_off,
                        R.drawable.mini_radio_power_off);
            }
            // the Arabic arrow swap is switched off
            boolean isLocaleAR = false;
            if (lastSaved) {
                if (isLocaleAR) {
                    views.setImageViewResource(R.id.last_saved,
                            R.drawable.mini_power_after);
                } else {
                    views.setImageViewResource(R.id.last_saved,
                            R.drawable.mini_power_before);
                }
            } else {
                if (isLocaleAR) {
                    views.setImageViewResource(R.id.last_saved,
                            R.drawable.mini_power_after);
                } else {
                    views.setImageViewResource(R.id.last_saved,
                            R.drawable.mini_power_before);
                }
            }
            if (nextSaved) {
                if (isLocaleAR) {
                    views.setImageViewResource(R.id.next_saved,
                            R.drawable.mini_power_before);
                } else {
                    views.setImageViewResource(R.id.next_saved,
                            R.drawable.mini_power_after);
                }
            } else {
                if (isLocaleAR) {
                    views.setImageViewResource(R.id.next_saved,
                            R.drawable.mini_power_before);
                } else {
                    views.setImageViewResource(R.id.next_saved,
                            R.drawable.mini_power_after);
                }
            }
            // The update is keyed by provider component, so every placed instance gets the same
            // views.
            AppWidgetManager gm = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context,
                    FMMiniAppProvider.class);
            gm.updateAppWidget(thisWidget, views);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Settings force-stopped the app, so the service can no longer report its state and the
        // power icon is set to off directly.
        if ("com.android.settings.action.FORCE_STOP".equals(intent.getAction())) {
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.miniappfmwidget);
            if (views != null) {
                views.setImageViewResource(R.id.power_on_off,
                        R.drawable.mini_radio_power_off);
                AppWidgetManager gm = AppWidgetManager.getInstance(context);
                ComponentName thisWidget = new ComponentName(context,
                        FMMiniAppProvider.class);
                // updateAppWidget replaces the whole layout, so anything not set on these fresh
                // views falls back to its layout default.
                gm.updateAppWidget(thisWidget, views);
            }
        }
        // Passing the intent on lets AppWidgetProvider dispatch its usual update and disable
        // callbacks.
        super.onReceive(context, intent);
    }

}
