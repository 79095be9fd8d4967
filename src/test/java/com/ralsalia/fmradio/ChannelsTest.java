/*
 * Drives the main screen through the FMHost helpers to check channel handling: the auto scan, the
 * saved-channel buttons, the favourite star and grid, and the options-menu actions that save,
 * rename and delete. Each test seeds the channel store with FMHost.storeChannel before opening the
 * screen, acts through taps, menu picks or dialog buttons, and then reads the store back through
 * FMDataOperator. The scan and seek expectations come from the three stations that FMHost.prepare
 * puts in the fm.stations property. FMHost.tap waits about 850 ms between taps, so tests with
 * several taps run slower.
 */
package com.ralsalia.fmradio;

import static com.ralsalia.fmradio.FMHost.channel;
import static com.ralsalia.fmradio.FMHost.menu;
import static com.ralsalia.fmradio.FMHost.openPlaying;
import static com.ralsalia.fmradio.FMHost.settle;
import static com.ralsalia.fmradio.FMHost.text;
import static com.ralsalia.fmradio.FMHost.storeChannel;
import static com.ralsalia.fmradio.FMHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ralsalia.fmradio.provider.FMDataOperator;
import com.ralsalia.fmradio.ui.FMActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** Scan, saved channels, favourites and the channel menu. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

    /**
     * Reads the names straight from the channel store rather than the screen, so the order is the
     * store's order.
     */
    private static ArrayList<String> names() {
        return new FMDataOperator(RuntimeEnvironment.getApplication()).getAllChannelName();
    }

    /**
     * The old 99900 channel is not among the stations FMHost puts on the air, so the scan can only
     * pass by dropping it and storing the three found stations.
     */
    @Test
    public void autoSearchReplacesTheChannelsWithTheStationsFoundAndTunesToTheFirst() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The brightness mode is set to 1 before the scan, and the last assertion checks that the
        // scan leaves it at 1.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        storeChannel(99900, "Old", false);
        FMActivity main = openPlaying(95000);
        menu(main, R.id.menu_auto_search);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The scan's progress dialog shows first; one simulated second lets the scan finish and
        // the dialog close.
        FMHost.advance(1000);

        assertEquals(Arrays.asList("Channel 1", "Channel 2", "Channel 3"), names());
        // The third station found, 101700, is stored as "Channel 3", so the default names follow
        // ascending frequency.
        assertEquals("Channel 3", channel(101700).getChannel_name());
        assertEquals("88.10", text(main, R.id.channel_frequence));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 0));
    }

    @Test
    public void cancellingTheScanKeepsTheStoredChannels() {
        storeChannel(99900, "Old", false);
        FMActivity main = openPlaying(95000);
        menu(main, R.id.menu_auto_search);
        // Only the background loopers run here, so the scan is under way while its replies still
        // wait on the main looper when the cancel button is pressed.
        FMHost.idleBackground();
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FMHost.advance(1000);

        assertEquals(Arrays.asList("Old"), names());
        assertFalse(progress.isShowing());
        // Tune up must be clickable again after the cancel, as FMHost.tap would refuse it
        // otherwise.
        assertTrue(main.findViewById(R.id.tune_up).isClickable());
    }

    @Test
    public void savedButtonsStepThroughTheStoredChannelsWrapping() {
        storeChannel(88100, "Jazz", false);
        storeChannel(101700, "News", false);
        FMActivity main = openPlaying(95000);
        // From 95000 the next stored channel up is 101700; a second step up passes the top and
        // wraps to 88100, and a step down from 88100 wraps back to 101700.
        tap(main.findViewById(R.id.saved_up));
        assertEquals("101.7", text(main, R.id.channel_frequence));
        tap(main.findViewById(R.id.saved_up));
        assertEquals("88.10", text(main, R.id.channel_frequence));
        assertEquals("Jazz", text(main, R.id.channel_num));
        tap(main.findViewById(R.id.saved_down));
        assertEquals("101.7", text(main, R.id.channel_frequence));
    }

    @Test
    public void savedButtonsSeekWhenNoChannelIsStored() {
        FMActivity main = openPlaying(96000);
        // With nothing stored, saved down seeks instead: from 96.00 the nearest station below on
        // the air is 95.00.
        tap(main.findViewById(R.id.saved_down));
        FMHost.advance(500);
        assertEquals("95.00", text(main, R.id.channel_frequence));
    }

    @Test
    public void starMarksAndUnmarksTheCurrentStation() {
        FMActivity main = openPlaying(95000);
        tap(main.findViewById(R.id.star_button));
        // The first tap stores the current frequency with a non-zero image and the default name
        // "Channel 1", because the store starts empty.
        assertTrue(channel(95000).getChannel_image() != 0);
        assertEquals("Channel 1", channel(95000).getChannel_name());
        assertEquals(main.getString(R.string.toast_channel_added), ShadowToast.getTextOfLatestToast());
        GridView grid = main.findViewById(R.id.favorite_grid_view);
        assertEquals("95.00", tileText(grid, 0));

        tap(main.findViewById(R.id.star_button));
        // The second tap keeps the channel record and only sets its image back to 0, which empties
        // the grid tile.
        assertEquals(0, channel(95000).getChannel_image());
        assertEquals("", tileText(grid, 0));
    }

    private static String tileText(GridView grid, int position) {
        // Asks the adapter for a new tile at that position, passing no view to reuse, so the text
        // read is what the adapter builds now.
        View tile = grid.getAdapter().getView(position, null, grid);
        return text(tile, R.id.favorite_frequence);
    }

    @Test
    public void atSixFavouritesTheStarOffersReplacingATappedTile() {
        // Six favourites are stored, which fills the grid; each is named after its frequency, for
        // example "F88100".
        for (int frequency : new int[] {88100, 90000, 92000, 94000, 101700, 105000}) {
            storeChannel(frequency, "F" + frequency, true);
        }
        FMActivity main = openPlaying(95000);
        tap(main.findViewById(R.id.star_button));
        assertEquals(main.getString(R.string.replace_favorite_notify),
                ShadowToast.getTextOfLatestToast());
        // The seventh star is not stored; the screen only shows the replace notice and waits for a
        // tile to be tapped.
        assertNull(channel(95000));

        GridView grid = main.findViewById(R.id.favorite_grid_view);
        // Tile 0 holds 88100, the lowest favourite; tapping it moves the star from 88100 to 95000
        // and leaves the tuner on 95.00.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        settle();
        assertEquals(0, channel(88100).getChannel_image());
        assertTrue(channel(95000).getChannel_image() != 0);
        assertEquals("95.00", text(main, R.id.channel_frequence));
    }

    @Test
    public void favouriteGridHighlightsTheCurrentStationAndTunesOnATap() {
        storeChannel(88100, "Jazz", true);
        storeChannel(101700, "News", true);
        FMActivity main = openPlaying(101700);
        GridView grid = main.findViewById(R.id.favorite_grid_view);
        // The adapter always offers six tiles even though only two favourites are stored, and the
        // two fill the first positions in ascending frequency.
        assertEquals(6, grid.getAdapter().getCount());
        assertEquals("88.10", tileText(grid, 0));
        assertEquals("101.7", tileText(grid, 1));
        int light = main.getResources().getColor(R.color.favorite_frequence_light);
        // Tile 1 holds 101.7, the station opened on, so its text must use the light colour.
        View current = grid.getAdapter().getView(1, null, grid);
        assertEquals(light,
                ((TextView) current.findViewById(R.id.favorite_frequence)).getCurrentTextColor());

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        settle();
        assertEquals("88.10", text(main, R.id.channel_frequence));
    }

    /**
     * Opens the rename dialog from the menu, types the name, presses the positive button and
     * settles; the dialog is returned so a test can check its buttons afterwards.
     */
    private static Dialog rename(FMActivity main, String name) {
        menu(main, R.id.menu_edit_name);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_view)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        return dialog;
    }

    @Test
    public void channelMenuSavesRenamesAndDeletesTheCurrentChannel() {
        storeChannel(101700, "News", false);
        FMActivity main = openPlaying(95000);
        // Saving 95000 while "News" is stored still gives it the default name "Channel 1", and the
        // name shows under the frequency.
        menu(main, R.id.menu_save_channel);
        settle();
        assertEquals("Channel 1", channel(95000).getChannel_name());
        assertEquals("Channel 1", text(main, R.id.channel_num));

        rename(main, "Morning");
        assertEquals("Morning", channel(95000).getChannel_name());
        assertEquals("Morning", text(main, R.id.channel_num));

        // Deleting asks for confirmation; once the positive button is pressed the channel is gone
        // and the tuner moves to 101.7, the only channel left.
        menu(main, R.id.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(channel(95000));
        assertEquals("101.7", text(main, R.id.channel_frequence));
    }

    @Test
    public void renameRefusesEmptyIllegalAndDuplicateNames() {
        storeChannel(95000, "Channel 1", false);
        storeChannel(101700, "News", false);
        FMActivity main = openPlaying(95000);
        // Each refused name leaves its own notice, and the stored name stays "Channel 1" through
        // all three tries.
        rename(main, "");
        assertEquals(main.getString(R.string.name_empty_msg), ShadowToast.getTextOfLatestToast());
        // A name with escaped non-ASCII characters is refused as illegal, and the dialog's
        // positive button is left disabled.
        Dialog dialog = rename(main, "Jazz \uD83C\uDFB7");
        assertEquals(main.getString(R.string.name_illegal_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // "News" is refused because 101700 already has that name.
        rename(main, "News");
        assertEquals(main.getString(R.string.name_repeat_msg), ShadowToast.getTextOfLatestToast());
        assertEquals("Channel 1", channel(95000).getChannel_name());
    }
}
