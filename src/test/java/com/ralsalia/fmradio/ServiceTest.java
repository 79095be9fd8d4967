/*
 * Checks the FM service through its outside surfaces: the home-screen widget built by
 * FMMiniAppProvider, the foreground notification's buttons, headset media keys sent as broadcasts,
 * start commands, and the IFMService binder. Most tests first seed the last frequency in default
 * shared preferences or store channels, then act on a view or an intent and read the result back
 * from the service, the widget's current view or the channel database. Widget and notification
 * views are fetched again after each action, so assertions read the latest update.
 */
package com.ralsalia.fmradio;

import static com.ralsalia.fmradio.FMHost.command;
import static com.ralsalia.fmradio.FMHost.openMain;
import static com.ralsalia.fmradio.FMHost.openPlaying;
import static com.ralsalia.fmradio.FMHost.settle;
import static com.ralsalia.fmradio.FMHost.text;
import static com.ralsalia.fmradio.FMHost.storeChannel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsalia.fmradio.provider.FMDataOperator;
import com.ralsalia.fmradio.service.FMService;
import com.ralsalia.fmradio.service.IFMService;
import com.ralsalia.fmradio.ui.FMActivity;
import com.ralsalia.fmradio.ui.FMMiniAppProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** Widget, notification, headset button and outside callers. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Stores the frequency under the key last and turns autoSeekChannel off, so a first power-on
     * starts at that frequency.
     */
    private static void lastFrequency(int frequency) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("last", frequency)
                .putBoolean("autoSeekChannel", false).commit();
    }

    private static int image(View root, int id) {
        // Returns the resource id the drawable was created from, so icons compare as resource ids.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void widgetShowsTheStationAndItsButtonsActThroughTheService() {
        lastFrequency(88100);
        FMHost.prepare();
        storeChannel(88100, "Jazz", true);
        storeChannel(101700, "News", false);
        AppWidgetManager widgets = AppWidgetManager.getInstance(app());
        int id = shadowOf(widgets).createWidget(FMMiniAppProvider.class, R.layout.miniappfmwidget);
        View widget = shadowOf(widgets).getViewFor(id);
        // Before power-on the widget already shows the last frequency, the filled favourite icon
        // for Jazz, which is stored as a favourite, and the power-off icon.
        assertEquals("88.10", text(widget, R.id.fre_text));
        assertEquals(R.drawable.mini_radio_collection, image(widget, R.id.favorite_btn));
        assertEquals(R.drawable.mini_radio_power_off, image(widget, R.id.power_on_off));

        widget.findViewById(R.id.power_on_off).performClick();
        settle();
        assertTrue(FMService.isPowerOn());
        widget = shadowOf(widgets).getViewFor(id);
        assertEquals(R.drawable.mini_radio_power_on, image(widget, R.id.power_on_off));

        // next_saved moves to the next stored channel, 101.7, and the favourite icon turns
        // disabled because News is not a favourite.
        widget.findViewById(R.id.next_saved).performClick();
        settle();
        widget = shadowOf(widgets).getViewFor(id);
        assertEquals("101.7", text(widget, R.id.fre_text));
        assertEquals(R.drawable.mini_radio_collection_disable, image(widget, R.id.favorite_btn));

        // Tapping favourite marks the current channel: its stored image becomes non-zero and the
        // widget icon turns filled.
        widget.findViewById(R.id.favorite_btn).performClick();
        settle();
        assertTrue(FMHost.channel(101700).getChannel_image() != 0);
        widget = shadowOf(widgets).getViewFor(id);
        assertEquals(R.drawable.mini_radio_collection, image(widget, R.id.favorite_btn));

        // last_saved goes back to the previous stored channel, 88.10.
        widget.findViewById(R.id.last_saved).performClick();
        settle();
        assertEquals("88.10", text(shadowOf(widgets).getViewFor(id), R.id.fre_text));

        // the last widget is removed while the button is still greyed out
        new FMMiniAppProvider().onDisabled(app());
        // Time is advanced after the provider is disabled, so any delayed work queued by the
        // earlier clicks runs with no widget left; the test only requires that nothing throws.
        settle();
        FMHost.advance(300);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void widgetShowsTheWholeFrequencyAndEveryButtonAtItsDeclaredMinimumSize() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app());
        int id = shadowOf(widgets).createWidget(FMMiniAppProvider.class, R.layout.miniappfmwidget);
        // as the service draws it, without starting the chip: its JNI library loads once a run
        FMMiniAppProvider.updateWidget(app(), 108000, true, true, true, false, true, true);
        View widget = shadowOf(widgets).getViewFor(id);
        // res/xml/fm_widget_info.xml declares 250 x 40 dp
        float dp = app().getResources().getDisplayMetrics().density;
        // Width is fixed at 250 dp in pixels and height may be at most 40 dp, both converted with
        // the display density.
        int width = Math.round(250 * dp);
        widget.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.round(40 * dp), View.MeasureSpec.AT_MOST));
        widget.layout(0, 0, width, widget.getMeasuredHeight());
        TextView frequency = widget.findViewById(R.id.fre_text);
        // The widest frequency, 108.0, must fit on a single line.
        assertEquals("108.0", frequency.getText().toString());
        assertEquals(1, frequency.getLineCount());
        // Each button must end inside the width and be laid out at its drawable's intrinsic size,
        // so the text never squeezes a button.
        for (int button : new int[] {R.id.last_saved, R.id.next_saved, R.id.power_on_off,
                R.id.favorite_btn}) {
            ImageView view = widget.findViewById(button);
            assertTrue(view.getRight() <= width);
            assertEquals(view.getDrawable().getIntrinsicWidth(), view.getWidth());
            assertEquals(view.getDrawable().getIntrinsicHeight(), view.getHeight());
        }
    }

    @Test
    public void firstPowerOnFromTheWidgetScansAndStoresTheStationsOnce() {
        FMHost.prepare();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app());
        int id = shadowOf(widgets).createWidget(FMMiniAppProvider.class, R.layout.miniappfmwidget);
        // With no stored channels and no last frequency seeded, the first power-on from the widget
        // scans; after 1000 ms exactly three stations are stored as Channel 1 to 3 and the widget
        // shows 88.10.
        shadowOf(widgets).getViewFor(id).findViewById(R.id.power_on_off).performClick();
        FMHost.advance(1000);
        assertTrue(FMService.isPowerOn());
        assertEquals(Arrays.asList("Channel 1", "Channel 2", "Channel 3"),
                new FMDataOperator(app()).getAllChannelName());
        assertEquals("88.10", text(shadowOf(widgets).getViewFor(id), R.id.fre_text));
    }

    @Test
    public void notificationShowsTheFrequencyAndItsButtonsActThroughTheService() {
        storeChannel(88100, "Jazz", false);
        storeChannel(101700, "News", false);
        openPlaying(95000);
        Notification playing = shadowOf(FMHost.service()).getLastForegroundNotification();
        // The foreground notification must be ongoing; its RemoteViews are inflated into a new
        // parent so the frequency text can be read.
        assertTrue((playing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        View view = playing.contentView.apply(app(), new FrameLayout(app()));
        assertEquals("95.00", text(view, R.id.txt_freqinfo));

        // Next and previous move only between stored channels: from 95000 next gives 101700, and
        // previous then gives 88100.
        view.findViewById(R.id.btn_next).performClick();
        settle();
        assertEquals(101700, FMHost.service().getCurrentStation());
        view.findViewById(R.id.btn_prev).performClick();
        settle();
        assertEquals(88100, FMHost.service().getCurrentStation());
        // The notification is read again because the last foreground notification now carries the
        // new frequency.
        view = shadowOf(FMHost.service()).getLastForegroundNotification().contentView
                .apply(app(), new FrameLayout(app()));
        assertEquals("88.10", text(view, R.id.txt_freqinfo));

        view.findViewById(R.id.rl_newstatus).performClick();
        // The status area starts an activity with the radio action, which the package manager must
        // resolve to FMActivity.
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.ralsalia.fmradio.radio", open.getAction());
        assertEquals(FMActivity.class.getName(),
                app().getPackageManager().resolveActivity(open, 0).activityInfo.name);
        view.findViewById(R.id.btn_pause).performClick();
        settle();
        assertFalse(FMService.isPowerOn());
    }

    private static void pressHeadsetButton(int keyCode) {
        // Each press is a down and an up event, both sent to the app's own package.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .setPackage(app().getPackageName())
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        }
        settle();
    }

    @Test
    public void headsetButtonPowersOnAndOffAndTwoPressesGoToTheNextSavedChannel() {
        storeChannel(101700, "News", false);
        openMain(95000);
        pressHeadsetButton(KeyEvent.KEYCODE_HEADSETHOOK);
        // After 700 ms one hook press has powered on at the current 95000; two quick presses then
        // step to the next stored channel, and play/pause powers off.
        FMHost.advance(700);
        assertTrue(FMService.isPowerOn());
        assertEquals(95000, FMHost.service().getCurrentStation());

        pressHeadsetButton(KeyEvent.KEYCODE_HEADSETHOOK);
        pressHeadsetButton(KeyEvent.KEYCODE_HEADSETHOOK);
        FMHost.advance(700);
        assertEquals(101700, FMHost.service().getCurrentStation());

        pressHeadsetButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        FMHost.advance(700);
        assertFalse(FMService.isPowerOn());
    }

    @Test
    public void headsetNextKeyPowersOnAtTheNextSavedChannel() {
        storeChannel(101700, "News", false);
        openMain(95000);
        // MEDIA_NEXT while off both powers on and moves to the next stored channel.
        pressHeadsetButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        FMHost.advance(700);
        assertTrue(FMService.isPowerOn());
        assertEquals(101700, FMHost.service().getCurrentStation());
    }

    @Test
    public void outsideCallersCommandTheServiceAndAskItThroughTheBinder() throws Exception {
        lastFrequency(88100);
        FMService service = FMHost.prepare();
        storeChannel(88100, "Jazz", false);
        storeChannel(101700, "News", false);
        // The binder comes from onBind and is wrapped through the AIDL stub, so its answers
        // reflect what the start commands change.
        IFMService binder = IFMService.Stub.asInterface(
                service.onBind(new Intent("com.ralsalia.fmradio.service.FMService")));
        assertFalse(binder.isPowerOn());

        // The power command starts at the last frequency 88100; next and previous then move
        // between the two stored channels.
        command("com.ralsalia.fmradio.service.power");
        assertTrue(binder.isPowerOn());
        assertEquals(88100, binder.getFrequency());
        command("com.ralsalia.fmradio.service.next");
        assertEquals(101700, binder.getFrequency());
        assertEquals(101700, binder.getCurrentStation());
        command("com.ralsalia.fmradio.service.previous");
        assertEquals(88100, binder.getFrequency());
        assertFalse(binder.isSearching());

        // The call powers the radio off once queued work has settled.
        binder.exitFMFromSuperMode();
        settle();
        assertFalse(binder.isPowerOn());
    }
}
