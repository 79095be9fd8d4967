/*
 * Drives FMActivity's options menu and checks three effects: the RDS item blanks and restores the
 * station text, the audio-mode item flips the device's speaker flag and swaps the item's icon, and
 * the exit item powers the service off, finishes the activity and leaves no notifications. Each
 * test starts from openPlaying at a given frequency and calls settle after every menu action or
 * tune before it reads state.
 */
package com.ralsalia.fmradio;

import static com.ralsalia.fmradio.FMHost.menu;
import static com.ralsalia.fmradio.FMHost.openPlaying;
import static com.ralsalia.fmradio.FMHost.settle;
import static com.ralsalia.fmradio.FMHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.view.Menu;

import com.ralsalia.fmradio.service.FMService;
import com.ralsalia.fmradio.ui.FMActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/** RDS, audio output and exit from the menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Sets the frequency directly on the activity, then settles so the RDS text the caller asserts
     * belongs to the new station.
     */
    private static void tune(FMActivity main, int frequency) {
        main.setFrequencyNow(frequency);
        settle();
    }

    @Test
    public void rdsShowsTheTunedStationsNameAndTextUntilTurnedOff() {
        FMActivity main = openPlaying(88100);
        assertEquals("JAZZ Late jazz", text(main, R.id.text_rds));

        menu(main, R.id.menu_rds_enable);
        settle();
        assertEquals("", text(main, R.id.text_rds));
        // With RDS off, retuning leaves the text empty, so the switch stops later updates and does
        // not only clear the text once.
        tune(main, 101700);
        assertEquals("", text(main, R.id.text_rds));

        menu(main, R.id.menu_rds_enable);
        settle();
        // After re-enabling, the test tunes away and back to 101700 before it expects that
        // station's text.
        tune(main, 88100);
        tune(main, 101700);
        assertEquals("NEWS Headlines", text(main, R.id.text_rds));
    }

    private static int audioIcon(FMActivity main) {
        Menu menu = new RoboMenu(main);
        // Both callbacks run on a new RoboMenu each call, so the icon read is the one set for the
        // current speaker state, given as the drawable resource it was created from.
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        return shadowOf(menu.findItem(R.id.menu_audio_mode).getIcon()).getCreatedFromResId();
    }

    @Test
    public void audioOutputSwitchesBetweenSpeakerAndHeadsetAndTheIconFollows() {
        FMActivity main = openPlaying(95000);
        assertEquals(R.drawable.icon_headset, audioIcon(main));
        menu(main, R.id.menu_audio_mode);
        settle();
        assertTrue(FMHost.service().getFMDevice().isSpeakerEnabled());
        assertEquals(R.drawable.icon_speakerout, audioIcon(main));
        menu(main, R.id.menu_audio_mode);
        settle();
        assertFalse(FMHost.service().getFMDevice().isSpeakerEnabled());
        assertEquals(R.drawable.icon_headset, audioIcon(main));
    }

    @Test
    public void exitMutesPowersOffAndCloses() {
        FMActivity main = openPlaying(95000);
        menu(main, R.id.menu_exit);
        settle();
        assertFalse(FMService.isPowerOn());
        assertTrue(main.isFinishing());
        // No notification may remain posted once exit has run.
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class)).size());
    }
}
