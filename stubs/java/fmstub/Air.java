/*
 * Stand-in for the air: the FM stations that can be received here. Both chip stand-ins
 * (qcom.fmradio.FmReceiver and com.android.fmradio.FmNative) read it. The Java system property
 * fm.stations lists them, e.g. "88100/JAZZ/Late jazz,95000,101700/NEWS": a frequency in kHz, then
 * an optional RDS programme name and radio text. With no property, nothing is received.
 */
package fmstub;

import java.util.ArrayList;
import java.util.List;

public class Air {

    /** One receivable station; ps and rt are null when it sends no RDS. */
    public static class Station {
        public final int khz;
        public final String ps;
        public final String rt;

        Station(int khz, String ps, String rt) {
            this.khz = khz;
            this.ps = ps;
            this.rt = rt;
        }
    }

    /** The stations in the setting, lowest first, read again at every call. */
    public static List<Station> stations() {
        List<Station> list = new ArrayList<Station>();
        String setting = System.getProperty("fm.stations", "");
        for (String entry : setting.split(",")) {
            String[] parts = entry.trim().split("/", 3);
            if (parts[0].isEmpty()) {
                continue;
            }
            list.add(new Station(Integer.parseInt(parts[0].trim()),
                    parts.length > 1 ? parts[1] : null, parts.length > 2 ? parts[2] : null));
        }
        list.sort((a, b) -> Integer.compare(a.khz, b.khz));
        return list;
    }

    /** The station sending on that frequency, or null. */
    public static Station at(int khz) {
        for (Station station : stations()) {
            if (station.khz == khz) {
                return station;
            }
        }
        return null;
    }

    /** The frequencies of the stations within [min, max], lowest first. */
    public static List<Integer> scan(int min, int max) {
        List<Integer> found = new ArrayList<Integer>();
        for (Station station : stations()) {
            if (station.khz >= min && station.khz <= max) {
                found.add(station.khz);
            }
        }
        return found;
    }

    /**
     * The next station above (or below) from within [min, max], wrapping round the band; -1 when
     * the band holds none.
     */
    public static int seek(int from, boolean up, int min, int max) {
        List<Integer> found = scan(min, max);
        if (found.isEmpty()) {
            return -1;
        }
        if (up) {
            for (int khz : found) {
                if (khz > from) {
                    return khz;
                }
            }
            return found.get(0);
        }
        for (int i = found.size() - 1; i >= 0; i--) {
            if (found.get(i) < from) {
                return found.get(i);
            }
        }
        return found.get(found.size() - 1);
    }
}
