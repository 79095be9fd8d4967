/*
 * Robolectric tests that drive a playing radio with system events (headset unplug, airplane mode,
 * phone calls, audio focus, alarm broadcasts, Bluetooth A2DP changes and shutdown) and check
 * whether the radio's service ends up powered, muted or rerouted. Each test starts from
 * openPlaying at a frequency in kHz. The test then sends an intent or fires a framework callback,
 * calls settle, and asserts on FMService and FMHost.service().
 */
package com.ralsalia.fmradio;

import static com.ralsalia.fmradio.FMHost.openPlaying;
import static com.ralsalia.fmradio.FMHost.settle;
import static com.ralsalia.fmradio.FMHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.ralsalia.fmradio.device.FMDevice;
import com.ralsalia.fmradio.service.FMService;
import com.ralsalia.fmradio.ui.FMActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** What the system tells the radio. */
@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Every intent these tests send goes through this helper, so each send is followed by settle
     * before the next assertion reads any state.
     */
    private static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        settle();
    }

    /**
     * Reads the service's own mute flag, so the tests check what the service believes rather than
     * what the chip was told.
     */
    private static boolean muted() {
        return FMHost.service().isMuted();
    }

    @Test
    public void unpluggingTheHeadsetPowersOff() {
        openPlaying(95000);
        // The host's headset state and the broadcast's state extra both say unplugged, so the test
        // holds whichever of the two the radio goes by.
        FMHost.setHeadset(false);
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertFalse(FMService.isPowerOn());
    }

    @Test
    public void airplaneModePowersOffAndRdsComesBackAtTheNextPowerOn() {
        FMActivity main = openPlaying(88100);
        // The host setting is changed before each broadcast so that the flag, when read back,
        // agrees with the intent's state extra.
        FMHost.setAirplaneMode(true);
        broadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        assertFalse(FMService.isPowerOn());

        FMHost.setAirplaneMode(false);
        broadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
        // Leaving airplane mode alone is not expected to power back on; the play/stop tap does
        // that.
        tap(main.findViewById(R.id.play_stop));
        assertTrue(FMService.isPowerOn());
        assertTrue(FMHost.service().getFMDevice().isRDSEnabled());
        // The expected text pairs a programme name with a radio text. It can only appear if RDS
        // was enabled again by the new power-on and the tuned station's data was read afresh.
        assertEquals("JAZZ Late jazz",
                ((TextView) main.findViewById(R.id.text_rds)).getText().toString().trim());
    }

    @Test
    public void aCallPausesAndItsEndResumes() {
        openPlaying(95000);
        TelephonyManager telephony = app().getSystemService(TelephonyManager.class);
        // Robolectric's telephony shadow reports the new call state to registered listeners.
        // Ringing must mute, and idle must unmute without the radio having powered off.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        settle();
        assertTrue(muted());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        settle();
        assertFalse(muted());
        assertTrue(FMService.isPowerOn());
    }

    @Test
    public void losingAudioFocusPausesAndRegainingItResumes() {
        openPlaying(95000);
        // The listener comes from the most recent audio focus request, so this relies on playback
        // having requested focus.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(
                app().getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        // Only a transient loss is sent, and only muting is checked, not power.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        settle();
        assertTrue(muted());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        settle();
        assertFalse(muted());
    }

    @Test
    public void anAlarmMutesAndItsEndUnmutes() {
        openPlaying(95000);
        broadcast(new Intent("com.ralsalia.timetool.ALARM_ALERT"));
        assertTrue(muted());
        broadcast(new Intent("com.ralsalia.timetool.ALARM_DONE"));
        assertFalse(muted());
    }

    @Test
    public void bluetoothA2dpConnectAndDisconnectReroute() {
        openPlaying(95000);
        FMDevice device = FMHost.service().getFMDevice();
        // The speaker is turned on first so the disconnect can be seen to switch it back off.
        device.enableSpeaker();
        // The adapter's profile state is set to match each broadcast, so a query of the adapter
        // agrees with the intent's extra.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(
                BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        broadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        // mOverA2DP is private to the device, so it is read by reflection.
        assertTrue((Boolean) ReflectionHelpers.getField(device, "mOverA2DP"));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(
                BluetoothProfile.A2DP, BluetoothProfile.STATE_DISCONNECTED);
        broadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        assertFalse((Boolean) ReflectionHelpers.getField(device, "mOverA2DP"));
        assertFalse(device.isSpeakerEnabled());
        assertTrue(FMService.isPowerOn());
    }

    @Test
    public void shutdownPowersOff() {
        openPlaying(95000);
        broadcast(new Intent(Intent.ACTION_SHUTDOWN));
        assertFalse(FMService.isPowerOn());
    }
}
