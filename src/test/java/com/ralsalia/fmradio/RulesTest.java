/*
 * Exercises the app's helper rules without the UI: MediaTek station arithmetic over the 87500 to
 * 108000 band, channel-name checks against stored names, band limits read from resources with and
 * without the Japan flag, the locale's decimal separator, and FMMessenger's delivery of actions,
 * statuses and results between two connected messengers on the main looper. The japan helper
 * builds a Context whose Resources report one extra boolean as true, so Utils can be tested under
 * that product flag without a separate resource set.
 */
package com.ralsalia.fmradio;

import static com.ralsalia.fmradio.FMHost.storeChannel;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.IBinder;
import android.os.Looper;

import com.mediatek.fmradio.FMRadioUtils;
import com.ralsalia.fmradio.messenger.FMMessenger;
import com.ralsalia.fmradio.provider.FMDataOperator;
import com.ralsalia.fmradio.service.Util;
import com.ralsalia.fmradio.service.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Station math, name checks, band limits, decimal separator and messenger payloads. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void mediatekStationMathKeepsTheRangeWrapsAndFormats() {
        assertTrue(FMRadioUtils.isValidStation(87500));
        assertTrue(FMRadioUtils.isValidStation(108000));
        assertFalse(FMRadioUtils.isValidStation(87499));
        assertFalse(FMRadioUtils.isValidStation(108001));
        // Stepping changes the station value by one unit, 95000 up to 95001, and the band ends
        // wrap: 108000 up gives 87500 and 87500 down gives 108000.
        assertEquals(95001, FMRadioUtils.computeIncreaseStation(95000));
        assertEquals(87500, FMRadioUtils.computeIncreaseStation(108000));
        assertEquals(108000, FMRadioUtils.computeDecreaseStation(87500));
        // formatStation keeps one decimal, so 87500 becomes 87.5 and 101700 becomes 101.7.
        assertEquals("87.5", FMRadioUtils.formatStation(87500));
        assertEquals("101.7", FMRadioUtils.formatStation(101700));
        // Every station in steps of 100 across the band must come back unchanged through
        // computeFrequency and then computeStation.
        for (int station = 87500; station <= 108000; station += 100) {
            assertEquals(station,
                    FMRadioUtils.computeStation(FMRadioUtils.computeFrequency(station)));
        }
        // A null argument is accepted and reports the patch as on.
        assertTrue(FMRadioUtils.isMTKEnhancePatchOn(null));
    }

    @Test
    public void channelNamesAreCheckedForEmptinessIllegalCharactersAndRepeats() {
        FMDataOperator data = new FMDataOperator(RuntimeEnvironment.getApplication());
        storeChannel(101700, "News", false);
        // legitimateCheck returns 1 for empty or blank names, 2 for names with disallowed
        // characters such as the escaped ones or a line break, 3 for a name already stored, here
        // News at 101700, and 0 for an acceptable new name.
        assertEquals(1, Util.legitimateCheck("", data));
        assertEquals(1, Util.legitimateCheck("   ", data));
        assertEquals(2, Util.legitimateCheck("Jazz \uD83C\uDFB7", data));
        assertEquals(2, Util.legitimateCheck("Line\nbreak", data));
        assertEquals(3, Util.legitimateCheck("News", data));
        assertEquals(0, Util.legitimateCheck("Morning FM", data));
        // trendsLegitimateCheck accepts this name with its accented letter, space and comma.
        assertEquals(0, Util.trendsLegitimateCheck("Café 101,7"));
    }

    /** The app's resources with the Japan band flag switched on, as a product overlay does. */
    private static Context japan() {
        final Context app = RuntimeEnvironment.getApplication();
        final Resources base = app.getResources();
        final int flag = base.getIdentifier("def_feature_fmradio_japan_on", "bool",
                app.getPackageName());
        // The overlay shares the base assets, metrics and configuration, so every other resource
        // resolves as in the app; getBoolean adds true for the one flag id and otherwise returns
        // the base value.
        final Resources overlay = new Resources(base.getAssets(), base.getDisplayMetrics(),
                base.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id == flag || super.getBoolean(id);
            }
        };
        // Only getResources is replaced, so Utils sees the Japan flag while every other Context
        // call goes to the application.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return overlay;
            }
        };
    }

    @Test
    public void bandLimitsFollowTheJapanFlag() {
        Context app = RuntimeEnvironment.getApplication();
        // Without the flag the band runs 87500 to 108000 and the default frequency is the lower
        // edge; an unknown flag name reads as false.
        assertEquals(87500, Utils.getMinFrequence(app));
        assertEquals(87500, Utils.getDefaultFreq(app));
        assertEquals(108000, Utils.getMaxFrequence(app));
        assertTrue(Utils.getBoolean(app, "def_feature_fmradio_rds_on"));
        assertFalse(Utils.getBoolean(app, "no_such_flag"));
        // With the flag the lower edge and the default both drop to 76000 while the upper edge
        // stays 108000.
        assertEquals(76000, Utils.getMinFrequence(japan()));
        assertEquals(76000, Utils.getDefaultFreq(japan()));
        assertEquals(108000, Utils.getMaxFrequence(japan()));
    }

    @Test
    public void decimalSeparatorFollowsTheLocale() {
        // The default locale is process-wide, so it is restored in finally and later tests keep
        // their own locale.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            assertTrue(Utils.isSeparatorComma());
            Locale.setDefault(Locale.US);
            assertFalse(Utils.isSeparatorComma());
        } finally {
            Locale.setDefault(before);
        }
        // 101700 gives 101.7, compared with zero tolerance.
        assertEquals(101.7, Utils.formatFreqToDouble(101700), 0);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void messengerCarriesEachCodesPayloadBetweenConnectedPeers() {
        final Map<String, Object> got = new HashMap<String, Object>();
        // The service side handles only actions, and the screen side only results and statuses;
        // each handler stores its payload under a key built from the numeric codes, so action 1
        // lands at action1 and a SEEK_ALL success at result5/1.
        FMMessenger service = new FMMessenger(Looper.getMainLooper(),
                (remote, action, param) -> got.put("action" + action, param), null, null);
        FMMessenger screen = new FMMessenger(Looper.getMainLooper(), null,
                (remote, action, result, param) -> got.put("result" + action + "/" + result,
                        param),
                (remote, status, param) -> got.put("status" + status, param));
        // connect is delivered through the main looper, so the looper is idled before the
        // service's list of remote binders is checked to hold exactly the screen's binder.
        screen.connect(service.getLocalBinder());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(screen.getLocalBinder()), service.mRemoteMessengerBinders);

        // Actions go from screen to service, and statuses and results go from service to screen;
        // all of them are queued and delivered by the single idle below.
        screen.broadcastAction(FMMessenger.Action.POWER_ON, true);
        screen.broadcastAction(FMMessenger.Action.SET_FREQUENCY, 95000);
        screen.broadcastAction(FMMessenger.Action.GET_STATUS, new ArrayList<Integer>(
                Arrays.asList(1, 9)));
        screen.broadcastAction(FMMessenger.Action.SEEK_ALL, null);
        service.broadcastStatus(FMMessenger.Status.RDS_PS, "JAZZ");
        service.broadcastStatus(FMMessenger.Status.RDS_AF, new int[] {88100});
        service.broadcastStatus(FMMessenger.Status.HEADSET_PLUGGED, false);
        IBinder to = screen.getLocalBinder();
        service.postResult(to, FMMessenger.Action.SEEK_ALL, FMMessenger.Result.SUCCESS,
                new int[] {88100, 95000});
        service.postResult(to, FMMessenger.Action.SEEK_ALL, FMMessenger.Result.FAILED,
                new int[] {1});
        shadowOf(Looper.getMainLooper()).idle();

        // The keys show the codes: POWER_ON 0, SET_FREQUENCY 1, GET_STATUS 3, SEEK_ALL 5, RDS_PS
        // 2, RDS_AF 3, HEADSET_PLUGGED 9, SUCCESS 1 and FAILED 2; a Boolean, an Integer, a list
        // and int arrays arrive with their values intact.
        assertEquals(true, got.get("action0"));
        assertEquals(95000, got.get("action1"));
        assertEquals(Arrays.asList(1, 9), got.get("action3"));
        assertTrue(got.containsKey("action5"));
        // The key exists with a null value, so a null payload is delivered and not dropped.
        assertNull(got.get("action5"));
        assertEquals("JAZZ", got.get("status2"));
        assertArrayEquals(new int[] {88100}, (int[]) got.get("status3"));
        assertEquals(false, got.get("status9"));
        assertArrayEquals(new int[] {88100, 95000}, (int[]) got.get("result5/1"));
        // The FAILED result reads as null even though an array was posted with it.
        assertNull(got.get("result5/2"));

        // disconnect also passes through the looper and leaves the service's list empty.
        screen.disconnect(service.getLocalBinder());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.mRemoteMessengerBinders.isEmpty());
    }
}
