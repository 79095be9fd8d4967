/*
 * Checks that FMAdapterApp picks the chip implementation from a system property, and that the
 * MediaTek implementation carries out power, tuning, seeking, scanning and RDS through the service
 * and FMActivity. FMDeviceImpl.mCurrentFM is the shared selector: it is QCOM_FM by default and
 * becomes MTK_FM once the property is set and the application's onCreate runs again. The MediaTek
 * test is one sequence in which each step relies on the state the previous step left.
 */
package com.ralsalia.fmradio;

import static com.ralsalia.fmradio.FMHost.command;
import static com.ralsalia.fmradio.FMHost.menu;
import static com.ralsalia.fmradio.FMHost.openPlaying;
import static com.ralsalia.fmradio.FMHost.settle;
import static com.ralsalia.fmradio.FMHost.text;
import static com.ralsalia.fmradio.FMHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralsalia.fmradio.device.FMDeviceImpl;
import com.ralsalia.fmradio.platform.MTKFMDeviceImpl;
import com.ralsalia.fmradio.platform.QcomFMDeviceImpl;
import com.ralsalia.fmradio.provider.FMDataOperator;
import com.ralsalia.fmradio.service.FMService;
import com.ralsalia.fmradio.ui.FMActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** FMAdapterApp picks the chip family, and each one does the radio's work. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

    @Test
    public void withoutTheMediatekPropertyTheQualcommChipIsUsed() {
        assertEquals(FMDeviceImpl.QCOM_FM, FMDeviceImpl.mCurrentFM);
        FMHost.prepare();
        assertTrue(FMHost.service().getFMDevice() instanceof QcomFMDeviceImpl);
    }

    @Test
    public void onMediatekTheChipPowersTunesSeeksScansAndReadsRds() throws Exception {
        // The override matters only once onCreate reads it, so the application's onCreate is
        // called again by hand after setting the property.
        ShadowSystemProperties.override("ro.mediatek.platform", "MT6765");
        ((FMAdapterApp) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals(FMDeviceImpl.MTK_FM, FMDeviceImpl.mCurrentFM);

        FMActivity main = openPlaying(88100);
        assertTrue(FMHost.service().getFMDevice() instanceof MTKFMDeviceImpl);
        // the service's RDS thread polls the chip every 500 ms
        for (int wait = 0; wait < 30 && !text(main, R.id.text_rds).equals("JAZZ Late jazz");
                wait++) {
            // Up to 30 waits of 100 ms give about 3 seconds of real time, enough for several of
            // the RDS thread's 500 ms polls.
            Thread.sleep(100);
            settle();
        }
        assertEquals("JAZZ Late jazz", text(main, R.id.text_rds));

        // off and on again at once: the first power-on's RDS thread still ends
        Thread firstRds = ReflectionHelpers.getField(FMHost.service(), "mRDSThread");
        // Two power commands back to back turn the radio off and on again; the thread captured
        // before them must end within 2 seconds, so the new power-on leaves no second RDS thread
        // from the first one.
        command("com.ralsalia.fmradio.service.power");
        command("com.ralsalia.fmradio.service.power");
        assertTrue(FMService.isPowerOn());
        firstRds.join(2000);
        assertFalse(firstRds.isAlive());

        // A tap on tune_up steps by 100 in the stored units, 88100 to 88200, shown as 88.20; a
        // long press starts a seek that lands on 95.00 after 500 ms of advanced time.
        tap(main.findViewById(R.id.tune_up));
        assertEquals("88.20", text(main, R.id.channel_frequence));
        assertTrue(main.findViewById(R.id.tune_up).performLongClick());
        FMHost.advance(500);
        assertEquals("95.00", text(main, R.id.channel_frequence));

        // Auto search stores the three found stations under the default names Channel 1 to 3 and
        // ends tuned to 88.10.
        menu(main, R.id.menu_auto_search);
        FMHost.advance(1000);
        assertEquals(Arrays.asList("Channel 1", "Channel 2", "Channel 3"),
                new FMDataOperator(main).getAllChannelName());
        assertEquals("88.10", text(main, R.id.channel_frequence));
        FMHost.stopService();
    }
}
