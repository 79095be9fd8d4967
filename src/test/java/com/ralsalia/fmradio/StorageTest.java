/*
 * Checks FMDataOperator and FMProvider against the channel database: stored channels and the
 * status row are read back through a newly set-up provider, neighbour lookup by position wraps at
 * both ends, the maximum id and channel number are derived from stored rows, and ids can be
 * renumbered. The ids helper reads the _id column of every row through getCursor, in cursor order,
 * and closes the cursor before returning.
 */
package com.ralsalia.fmradio;

import static com.ralsalia.fmradio.FMHost.storeChannel;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;

import com.ralsalia.fmradio.provider.FMContentUri;
import com.ralsalia.fmradio.provider.FMDataOperator;
import com.ralsalia.fmradio.provider.FMProvider;
import com.ralsalia.fmradio.ui.FMChannelBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The channel database. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private static FMDataOperator data() {
        return new FMDataOperator(RuntimeEnvironment.getApplication());
    }

    private static List<Integer> ids() {
        List<Integer> ids = new ArrayList<Integer>();
        Cursor cursor = data().getCursor();
        while (cursor.moveToNext()) {
            ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
        }
        cursor.close();
        return ids;
    }

    @Test
    public void channelsAndTheStatusRowOutliveARestart() {
        FMHost.openPlaying(95000);
        storeChannel(101700, "News", true);
        // the process restarts: a new provider opens the same database
        Robolectric.setupContentProvider(FMProvider.class, FMContentUri.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Status row _id 1 holds the playing frequency 95000 and fm_status 1 left by openPlaying.
        Cursor status = resolver.query(FMContentUri.STATUS_URI, null, "_id = 1", null, null);
        status.moveToFirst();
        assertEquals(95000, status.getInt(status.getColumnIndex("frequence")));
        assertEquals(1, status.getInt(status.getColumnIndex("fm_status")));
        status.close();
        // The favourite flag is stored as the favourite icon's resource id.
        FMChannelBean news = data().getChannel(101700);
        assertEquals("News", news.getChannel_name());
        assertEquals(R.drawable.icon_favorite, news.getChannel_image());
    }

    @Test
    public void roundPositionFindsTheNeighbourInEitherDirectionAndWraps() {
        FMDataOperator data = data();
        // With no channels stored, getRoundPosition returns -1.
        assertEquals(-1, data.getRoundPosition(95000, 1));
        data.saveAllChannels(new int[] {101700, 87500, 95000});
        // Neighbours follow frequency order, not insertion order: above 95000 is 101700, above
        // 101700 wraps to 87500, below the unstored 90000 is 87500, and below 87500 wraps to
        // 101700.
        assertEquals(101700, data.getFrequency(data.getRoundPosition(95000, 1)));
        assertEquals(87500, data.getFrequency(data.getRoundPosition(101700, 1)));
        assertEquals(87500, data.getFrequency(data.getRoundPosition(90000, -1)));
        assertEquals(101700, data.getFrequency(data.getRoundPosition(87500, -1)));
    }

    @Test
    public void maxIdAndMaxChannelNumberReadTheStoredRows() {
        FMDataOperator data = data();
        assertEquals(-1, data.getMaxChannelNumber());
        storeChannel(87500, "Channel 3", false);
        storeChannel(95000, "Channel 12", false);
        storeChannel(101700, "Jazz 40", false);
        storeChannel(104000, "Channel x", false);
        // The channel number comes from default-style names: Channel 3 and Channel 12 give 12,
        // while Jazz 40 and Channel x do not count; getMaxID gives 4 after four inserts.
        assertEquals(12, data.getMaxChannelNumber());
        assertEquals(4, data.getMaxID());
    }

    @Test
    public void idRenumberingMovesEveryRowOrThoseFromAnIdUp() {
        FMDataOperator data = data();
        data.saveAllChannels(new int[] {87500, 95000, 101700});
        // updateAllID moves every id up by one, so the three rows become 2, 3 and 4 with 87500 at
        // 2; updateReplaceIdD(3) then moves only ids from 3 up, leaving 2, 4 and 5 with 95000 at
        // 4.
        data.updateAllID();
        assertEquals(Arrays.asList(2, 3, 4), ids());
        assertEquals(87500, data.getFrequency(2));
        data.updateReplaceIdD(3);
        assertEquals(Arrays.asList(2, 4, 5), ids());
        assertEquals(95000, data.getFrequency(4));
    }
}
