/*
 * Checks the first-run tip that offers a channel scan and the request to skip battery
 * optimisation. The tip is found by searching the views added to the main screen's WindowManager
 * for the scan button. The battery request is found by draining the activities the screen started
 * for a result until the matching action turns up, so each search uses up what it has read. Each
 * test builds on FMHost.openMain, openPlaying or prepare, which install the service and the
 * headset first.
 */
package com.ralsalia.fmradio;

import static com.ralsalia.fmradio.FMHost.openMain;
import static com.ralsalia.fmradio.FMHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.ralsalia.fmradio.provider.FMDataOperator;
import com.ralsalia.fmradio.ui.FMActivity;
import com.ralsalia.fmradio.ui.ScanChannelsTips;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Arrays;

/** The first-run scan tip and the battery optimisation request. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /** The tip's window over the main screen, or null. */
    private static View tip(FMActivity main) {
        // Robolectric records each view added through the activity's WindowManager, so the tip's
        // window can be looked up among them by its scan button.
        ShadowWindowManagerImpl windows = Shadow.extract(main.getSystemService(WindowManager.class));
        for (View view : windows.getViews()) {
            if (view.findViewById(R.id.scan_now_btn) != null) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void tipShowsUntilNotNowIsPressedOnce() {
        FMActivity main = openMain(95000);
        View tip = tip(main);
        // Tapping "not now" once removes the tip and clears the first-time flag; a second screen
        // built afterwards shows no tip, so the choice is kept beyond the first activity.
        tip.findViewById(R.id.not_scan_btn).performClick();
        assertNull(tip(main));
        assertFalse(ScanChannelsTips.isFirstTime(main));

        FMActivity again = Robolectric.buildActivity(FMActivity.class).setup().get();
        settle();
        assertNull(tip(again));
    }

    @Test
    public void aTipWindowRefusedOnResumeIsNotRemovedOnPause() {
        FMHost.prepare();
        ActivityController<FMActivity> controller =
                Robolectric.buildActivity(FMActivity.class).setup();
        settle();
        // The screen is paused so the tip's window manager can be swapped while it is away.
        controller.pause();
        // the overlay permission is taken back while the screen is away
        ScanChannelsTips tips = ReflectionHelpers.getField(controller.get(), "mTips");
        WindowManager windows = ReflectionHelpers.getField(tips, "mWindowManager");
        // The proxy passes every call to the real window manager except addView, which throws as a
        // device does when it refuses the overlay.
        ReflectionHelpers.setField(tips, "mWindowManager", Proxy.newProxyInstance(
                WindowManager.class.getClassLoader(), new Class<?>[] {WindowManager.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("addView")) {
                        throw new WindowManager.BadTokenException("permission denied");
                    }
                    return method.invoke(windows, args);
                }));
        // Resuming tries to add the tip and meets the refusal; the second pause then runs with no
        // tip window present, and the test checks that none is found.
        controller.resume();
        settle();
        controller.pause();
        assertNull(tip(controller.get()));
    }

    @Test
    public void tipScanNowScansTheBand() {
        FMActivity main = FMHost.openPlaying(95000);
        // The tip's scan button needs the radio on, so the screen is opened playing; one simulated
        // second finishes the scan and removes the tip.
        tip(main).findViewById(R.id.scan_now_btn).performClick();
        FMHost.advance(1000);
        assertNull(tip(main));
        assertEquals(Arrays.asList("Channel 1", "Channel 2", "Channel 3"),
                new FMDataOperator(main).getAllChannelName());
    }

    /**
     * Each call consumes the started-for-result intents it reads, so a later call only sees
     * requests made after it.
     */
    private static ShadowActivity.IntentForResult dozeRequest(FMActivity main) {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
            if (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(
                    started.intent.getAction())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void firstLaunchAsksToSkipBatteryOptimisationAndADozeStopAsksAgain() {
        FMActivity main = openMain(95000);
        ShadowActivity.IntentForResult ask = dozeRequest(main);
        // The first launch asks with request code 0 and the app's own package URI.
        assertEquals(0, ask.requestCode);
        assertEquals("package:com.ralsalia.fmradio", ask.intent.getDataString());
        // Returning RESULT_OK to that request makes the next launch ask nothing.
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, new Intent());

        assertNull(dozeRequest(Robolectric.buildActivity(FMActivity.class).setup().get()));

        // With the device in idle mode the service is destroyed, and the next launch is expected
        // to ask again.
        shadowOf(main.getSystemService(PowerManager.class)).setIsDeviceIdleMode(true);
        FMHost.stopService();
        assertTrue(dozeRequest(Robolectric.buildActivity(FMActivity.class).setup().get())
                != null);
    }
}
