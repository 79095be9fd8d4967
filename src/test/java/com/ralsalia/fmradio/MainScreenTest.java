/*
 * Checks powering, tuning and seeking from the main screen, and the cases that keep the radio off.
 * Tests open the screen through FMHost, act through taps, long presses, the seek bar or the
 * enter-frequency dialog, and compare the shown frequency with the service's state. The headset,
 * airplane mode and call state are set before the screen opens, because the screen checks them as
 * it starts. Shown frequencies read as four digits: two decimals below 100 MHz and one decimal
 * above.
 */
package com.ralsalia.fmradio;

import static com.ralsalia.fmradio.FMHost.menu;
import static com.ralsalia.fmradio.FMHost.openMain;
import static com.ralsalia.fmradio.FMHost.openPlaying;
import static com.ralsalia.fmradio.FMHost.settle;
import static com.ralsalia.fmradio.FMHost.text;
import static com.ralsalia.fmradio.FMHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.SeekBar;

import com.ralsalia.fmradio.service.FMService;
import com.ralsalia.fmradio.ui.FMActivity;
import com.ralsalia.fmradio.ui.FMReceiveView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** Power, tune and seek on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Robolectric's shadow of this manager counts the notifications posted, which shows whether
     * the service is running in front.
     */
    private static NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    @Test
    public void playButtonPowersOnAtLastFrequencyAndOff() {
        // openMain leaves the radio off, so the first tap on play is what powers it on at the
        // stored 95000.
        FMActivity main = openMain(95000);
        assertFalse(FMService.isPowerOn());
        tap(main.findViewById(R.id.play_stop));
        assertTrue(FMService.isPowerOn());
        assertEquals("95.00", text(main, R.id.channel_frequence));
        // While the radio plays there is one notification and a held wake lock; powering off
        // removes both.
        assertEquals(1, shadowOf(notifications()).size());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        tap(main.findViewById(R.id.play_stop));
        assertFalse(FMService.isPowerOn());
        assertEquals(0, shadowOf(notifications()).size());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void withoutHeadsetTheEarphoneDialogShowsAndNothingPowersOn() {
        FMHost.prepare();
        // The headset is unplugged after FMHost.prepare, which plugs it in, and before the screen
        // is built, so the screen sees no headset from the start.
        FMHost.setHeadset(false);
        FMActivity main = org.robolectric.Robolectric.buildActivity(FMActivity.class).setup().get();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.earphoneText), shadowOf(dialog).getTitle());
        // performClick is used instead of FMHost.tap, which would assert the button is clickable
        // and enabled; the radio must still be off a simulated second later.
        main.findViewById(R.id.play_stop).performClick();
        FMHost.advance(1000);
        assertFalse(FMService.isPowerOn());
    }

    @Test
    public void inAirplaneModeTheAirplaneDialogShowsAndNothingPowersOn() {
        // Airplane mode is set before the screen opens, so its dialog is the latest one shown.
        FMHost.setAirplaneMode(true);
        FMActivity main = openMain(95000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.airplane_dialog_title), shadowOf(dialog).getTitle());
        main.findViewById(R.id.play_stop).performClick();
        FMHost.advance(1000);
        assertFalse(FMService.isPowerOn());
    }

    @Test
    public void duringACallNothingPowersOn() {
        // An off-hook call state is set before the screen opens; a play tap then must not power
        // the radio on.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        FMActivity main = openMain(95000);
        main.findViewById(R.id.play_stop).performClick();
        FMHost.advance(1000);
        assertFalse(FMService.isPowerOn());
    }

    @Test
    public void tuneButtonsStepAndWrapAtTheBandEdges() {
        // One step up from 107.9 gives 108.0, the top of the band; the next step wraps to 87.50,
        // and a step down wraps back to 108.0.
        FMActivity main = openPlaying(107900);
        tap(main.findViewById(R.id.tune_up));
        assertEquals("108.0", text(main, R.id.channel_frequence));
        tap(main.findViewById(R.id.tune_up));
        assertEquals("87.50", text(main, R.id.channel_frequence));
        tap(main.findViewById(R.id.tune_down));
        assertEquals("108.0", text(main, R.id.channel_frequence));
    }

    @Test
    public void seekBarTunesWhereReleased() {
        FMActivity main = openPlaying(87500);
        SeekBar seek = main.findViewById(R.id.seek);
        // setProgress does not run the drag callbacks, so the release is sent to the main view
        // directly. The expected 95.00 equals 87.50 plus 75 steps of 0.10.
        seek.setProgress(75);
        ((FMReceiveView) main.getMainView()).onStopTrackingTouch(seek);
        settle();
        assertEquals("95.00", text(main, R.id.channel_frequence));
        assertEquals(95000, FMHost.service().getCurrentStation());
    }

    /**
     * Opens the enter-frequency dialog from the menu, types the text and presses its done button.
     */
    private static void enterFrequency(FMActivity main, String typed) {
        menu(main, R.id.menu_enter_frequency);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.enter_fre_view)).setText(typed);
        dialog.findViewById(R.id.enter_fre_done_button).performClick();
        settle();
    }

    @Test
    public void enterFrequencyTunesToTheTypedValue() {
        FMActivity main = openPlaying(87500);
        enterFrequency(main, "101.7");
        assertEquals("101.7", text(main, R.id.channel_frequence));
        assertEquals(101700, FMHost.service().getCurrentStation());
    }

    @Test
    public void enterFrequencyRejectsADotAndValuesOutsideTheBand() {
        FMActivity main = openPlaying(95000);
        // A lone dot and 120, which lies above 108.0, are both refused with the same notice, and
        // the tuner stays at 95.00.
        enterFrequency(main, ".");
        assertEquals(main.getString(R.string.enterfre_not_right), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        enterFrequency(main, "120");
        assertEquals(main.getString(R.string.enterfre_not_right), ShadowToast.getTextOfLatestToast());
        assertEquals("95.00", text(main, R.id.channel_frequence));

        // Under a German locale the decimal mark is a comma, so a lone comma must be refused too;
        // the default locale is restored in finally so later tests keep theirs.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            ShadowToast.reset();
            enterFrequency(main, ",");
            assertEquals(main.getString(R.string.enterfre_not_right),
                    ShadowToast.getTextOfLatestToast());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void longPressSeeksToTheNextStationUpAndDown() {
        FMActivity main = openPlaying(96000);
        // A long press on tune up starts a seek and shows a dialog; from 96.00 the next station up
        // on the air is 101.7, and the dialog closes when it is found.
        assertTrue(main.findViewById(R.id.tune_up).performLongClick());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        FMHost.advance(500);
        assertEquals("101.7", text(main, R.id.channel_frequence));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(main.findViewById(R.id.tune_down).performLongClick());
        FMHost.advance(500);
        assertEquals("95.00", text(main, R.id.channel_frequence));
        // 95000 is not stored, so the name line shows the default name text.
        assertEquals(main.getString(R.string.default_name_text), text(main, R.id.channel_num));
    }
}
