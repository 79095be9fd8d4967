/*
 * Robolectric tests of the channel list screen, run over a service already playing 88100 kHz with
 * three stored channels, one of them a favourite. Each test opens the list and acts through row
 * clicks, the long-press context menu and its dialogs. It checks the stored channels and the
 * service's station through FMHost, calling settle after each action before asserting.
 */
package com.ralsalia.fmradio;

import static com.ralsalia.fmradio.FMHost.channel;
import static com.ralsalia.fmradio.FMHost.openPlaying;
import static com.ralsalia.fmradio.FMHost.settle;
import static com.ralsalia.fmradio.FMHost.storeChannel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.ralsalia.fmradio.ui.FMChannelBean;
import com.ralsalia.fmradio.ui.FMChannelList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The channel list screen. */
@RunWith(RobolectricTestRunner.class)
public class ChannelListTest {

    private FMChannelList list;
    private ListView rows;

    /**
     * Pop is stored as the favourite, so the list starts Pop, Jazz, News; the playing 88100 is
     * Jazz.
     */
    private void open() {
        storeChannel(88100, "Jazz", false);
        storeChannel(95000, "Pop", true);
        storeChannel(101700, "News", false);
        openPlaying(88100);
        list = Robolectric.buildActivity(FMChannelList.class).setup().get();
        settle();
        rows = list.findViewById(R.id.android_list);
    }

    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            names.add(((FMChannelBean) rows.getAdapter().getItem(i)).getChannel_name());
        }
        return names;
    }

    /** A long press on a row, then the item of the context menu with that title. */
    private void contextMenu(int position, int title) {
        // Builds the context menu the list would show for a long press; the row's position also
        // serves as its id in the menu info.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
                rows.getAdapter().getView(position, null, rows), position, position);
        menu.setCurrentMenuInfo(info);
        list.onCreateContextMenu(menu, rows, info);
        // Items are found by their shown title, so a title the menu lacks for that row raises an
        // AssertionError.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(list.getString(title))) {
                list.onContextItemSelected(item);
                settle();
                return;
            }
        }
        throw new AssertionError("no such item");
    }

    @Test
    public void listsFavouritesFirstAndATapTunesAndCloses() {
        open();
        assertEquals(Arrays.asList("Pop", "Jazz", "News"), names());
        View row = rows.getAdapter().getView(2, null, rows);
        // Position 2 is News at 101700; the tap must tune the service there and close the list.
        rows.performItemClick(row, 2, 2);
        settle();
        assertEquals(101700, FMHost.service().getCurrentStation());
        assertTrue(list.isFinishing());
    }

    @Test
    public void contextMenuAddsAndRemovesFavourites() {
        open();
        // Position 1 is Jazz. Once it is a favourite the order becomes Jazz, Pop, News, so
        // position 1 is then Pop, which loses its favourite mark.
        contextMenu(1, R.string.menu_add_favorite);
        assertTrue(channel(88100).getChannel_image() != 0);
        assertEquals(Arrays.asList("Jazz", "Pop", "News"), names());
        contextMenu(1, R.string.menu_remove_favorite);
        assertEquals(0, channel(95000).getChannel_image());
    }

    @Test
    public void contextMenuRenamesAndDeletes() {
        open();
        contextMenu(2, R.string.menu_edit_name);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edit_view)).setText("Jazz");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // A name another channel already holds is refused: the dialog stays open with the typed
        // text left in place.
        assertTrue(rename.isShowing());
        assertEquals("Jazz", ((EditText) rename.findViewById(R.id.edit_view)).getText().toString());
        ((EditText) rename.findViewById(R.id.edit_view)).setText("Headlines");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // A new name is accepted and stored for the channel at 101700.
        assertEquals("Headlines", channel(101700).getChannel_name());

        // Jazz is found by name rather than by a fixed position. After the delete is confirmed,
        // 88100 must be gone and the service is expected to be on 95000.
        contextMenu(names().indexOf("Jazz"), R.string.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(channel(88100));
        assertEquals(95000, FMHost.service().getCurrentStation());
    }
}
