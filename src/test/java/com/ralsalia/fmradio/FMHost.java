package com.ralsalia.fmradio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.ralsalia.fmradio.provider.FMDataOperator;
import com.ralsalia.fmradio.service.FMMiniAppProcessor;
import com.ralsalia.fmradio.service.FMService;
import com.ralsalia.fmradio.service.Util;
import com.ralsalia.fmradio.ui.FMActivity;
import com.ralsalia.fmradio.ui.FMChannelBean;
import com.ralsalia.fmradio.ui.FMChannelList;
import com.ralsalia.fmradio.ui.FMDialog;
import com.ralsalia.fmradio.ui.FMMiniAppProvider;
import com.ralsalia.fmradio.ui.FMReceiveView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The host's side of a run: the microphone permission, a wired headset, stations in the air, and
 * the real FMService handed to bindService (Robolectric binds no service by itself).
 */
public class FMHost {
    public static final String STATIONS = "88100/JAZZ/Late jazz,95000,101700/NEWS/Headlines";

    private static FMService sService;
    private static ServiceController<FMService> sServiceController;

    /** The system stops the service, as it does when nothing holds it. */
    public static void stopService() {
        sServiceController.destroy();
        settle();
    }

    /** The service of this run. */
    public static FMService service() {
        return sService;
    }

    public static FMService prepare() {
        freshProcess();
        // background work of AsyncTasks runs in turn on the test's thread, so runs repeat
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        System.setProperty("fm.stations", STATIONS);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        setHeadset(true);
        sServiceController = Robolectric.buildService(FMService.class).create();
        FMService service = sServiceController.get();
        sService = service;
        ComponentName name = new ComponentName(app, FMService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                service.onBind(new Intent().setComponent(name)));
        return service;
    }

    /**
     * Robolectric keeps the app's static fields from one test to the next while it gives each
     * test a new application and clock; a launch starts a new process, so they are set back.
     */
    private static void freshProcess() {
        ReflectionHelpers.setStaticField(FMActivity.class, "mMessenger", null);
        ReflectionHelpers.setStaticField(FMChannelList.class, "mMessenger", null);
        ReflectionHelpers.setStaticField(FMService.class, "mMessenger", null);
        ReflectionHelpers.setStaticField(FMService.class, "mDevice", null);
        ReflectionHelpers.setStaticField(FMReceiveView.class, "mLastClickTime", 0L);
        ReflectionHelpers.setStaticField(FMMiniAppProcessor.class, "isSearching", false);
        ReflectionHelpers.setStaticField(FMDialog.class, "mToast", null);
        FMActivity.mFMstart = false;
        FMActivity.sPowerStateSaved = true;
        FMActivity.sIsHomeKeyPressed = false;
        FMActivity.mIsSeekingAll = false;
        FMMiniAppProvider.isPowerSetOver = true;
        Util.mHistoryMode = -1;
    }

    public static void setHeadset(boolean plugged) {
        RuntimeEnvironment.getApplication().getSystemService(AudioManager.class)
                .setWiredHeadsetOn(plugged);
    }

    /** Opens the main screen on the given last frequency, with the radio still off. */
    public static FMActivity openMain(int lastFrequency) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("last", lastFrequency).commit();
        prepare();
        FMActivity main = Robolectric.buildActivity(FMActivity.class).setup().get();
        settle();
        return main;
    }

    /** Opens the main screen and lets it power the radio on, as it does once it sees the headset. */
    public static FMActivity openPlaying(int lastFrequency) {
        FMActivity main = openMain(lastFrequency);
        advance(1000);
        assertTrue("radio on", FMService.isPowerOn());
        return main;
    }

    private static long sLastTap = 0;

    /**
     * A user's tap: only a clickable, enabled view takes it, and it comes at least 800 ms (wall
     * time, which the main screen reads) after the last one.
     */
    public static void tap(View view) {
        assertTrue("clickable", view.isClickable() && view.isEnabled());
        long wait = sLastTap + 850 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        sLastTap = System.currentTimeMillis();
        view.performClick();
        settle();
    }

    /**
     * A device keeps airplane mode in Settings.Global and answers Settings.System reads of it from
     * there; Robolectric keeps the two apart, so both are set.
     */
    public static void setAirplaneMode(boolean on) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Global.putInt(resolver, Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
        Settings.System.putInt(resolver, Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
    }

    /** Picks an item of the main screen's real options menu, as prepared for this moment. */
    public static void menu(FMActivity main, int itemId) {
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(itemId);
        assertTrue("menu item usable", item.isVisible() && item.isEnabled());
        main.onOptionsItemSelected(item);
    }

    /** The text a view shows, without surrounding blanks. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString().trim();
    }

    /** The text a view of the activity shows, without surrounding blanks. */
    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Stores a channel as the app does, favourite or not. */
    public static void storeChannel(int frequency, String name, boolean favourite) {
        FMChannelBean bean = new FMChannelBean();
        bean.setFrequency(frequency);
        bean.setChannel_name(name);
        bean.setChannel_image(favourite ? R.drawable.icon_favorite : 0);
        new FMDataOperator(RuntimeEnvironment.getApplication()).insertChannelByASC(bean);
    }

    /** The stored channel on that frequency, or null. */
    public static FMChannelBean channel(int frequency) {
        return new FMDataOperator(RuntimeEnvironment.getApplication()).getChannel(frequency);
    }

    private static int sStartId = 0;

    /** Hands intents that started FMService to it, as the system does. */
    private static void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                != null) {
            if (sService != null && intent.getComponent() != null && FMService.class.getName()
                    .equals(intent.getComponent().getClassName())) {
                sService.onStartCommand(intent, 0, ++sStartId);
            }
        }
    }

    /** Runs what the background loopers hold, leaving what they post to the main looper. */
    public static void idleBackground() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    /**
     * Runs what is queued on every looper, and what background tasks post back, until calm. The
     * main looper runs a bounded number of tasks a round: the favourites' shake animation
     * restarts itself every frame for as long as it is on.
     */
    public static void settle() {
        for (int round = 0; round < 15; round++) {
            deliverStartedServices();
            idleBackground();
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            for (int task = 0; task < 200 && !main.isIdle(); task++) {
                main.runOneTask();
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Starts FMService with the given action, as an outside caller does, then settles. */
    public static void command(String action) {
        RuntimeEnvironment.getApplication().startService(
                new Intent(action).setComponent(FMService.SERVICE_COMPONENT_NAME));
        settle();
    }

    /** Lets the given time pass on the main looper, then settles. */
    public static void advance(long millis) {
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }
}
