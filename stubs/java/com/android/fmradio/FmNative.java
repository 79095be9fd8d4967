/*
 * Stand-in for the MediaTek FM JNI (com.android.fmradio.FmNative), listening to the air of
 * fmstub.Air. Like the JNI, every call blocks until the chip is done. Frequencies are MHz floats;
 * scan results and alternative frequencies are in 100 kHz units.
 */
package com.android.fmradio;

import fmstub.Air;

import java.util.List;

public class FmNative {
    private static final int LOWEST_KHZ = 87500;
    private static final int HIGHEST_KHZ = 108000;
    private static final short EVENT_PS = 0x08;
    private static final short EVENT_RT = 0x40;

    public static boolean isfmjnilibSupported = true;

    private static boolean sOpen;
    private static boolean sPowered;
    private static boolean sRds;
    private static boolean sMuted;
    private static int sStation;
    private static short sRdsEvents;
    private static volatile boolean sStopScan;

    private static int toKHz(float frequency) {
        return Math.round(frequency * 1000);
    }

    public static boolean openDev() {
        sOpen = true;
        return true;
    }

    public static boolean closeDev() {
        sOpen = false;
        sPowered = false;
        return true;
    }

    public static boolean powerUp(float frequency) {
        if (!sOpen) {
            return false;
        }
        sPowered = true;
        return tune(frequency);
    }

    public static boolean powerDown(int type) {
        sPowered = false;
        sRdsEvents = 0;
        return true;
    }

    /** Tunes, and raises the RDS events of the station's name and text for readRds. */
    public static boolean tune(float frequency) {
        if (!sPowered) {
            return false;
        }
        sStation = toKHz(frequency);
        Air.Station station = Air.at(sStation);
        sRdsEvents = (short) (station == null ? 0
                : (station.ps != null ? EVENT_PS : 0) | (station.rt != null ? EVENT_RT : 0));
        return true;
    }

    /** The next station up or down, wrapping round the band, in MHz; -1 when none is found. */
    public static float seek(float frequency, boolean isUp) {
        if (!sPowered) {
            return -1;
        }
        int found = Air.seek(toKHz(frequency), isUp, LOWEST_KHZ, HIGHEST_KHZ);
        return found == -1 ? -1 : found / 1000f;
    }

    /** Every station of the band in 100 kHz units, fewer when stopScan came first. */
    public static short[] autoScan() {
        if (!sPowered) {
            return null;
        }
        sStopScan = false;
        List<Integer> found = Air.scan(LOWEST_KHZ, HIGHEST_KHZ);
        short[] stations = new short[found.size()];
        int count = 0;
        while (count < stations.length && !sStopScan) {
            stations[count] = (short) (found.get(count) / 100);
            count++;
        }
        return java.util.Arrays.copyOf(stations, count);
    }

    public static boolean stopScan() {
        sStopScan = true;
        return true;
    }

    public static int setRds(boolean rdsOn) {
        sRds = rdsOn;
        return 0;
    }

    /** The pending RDS event bits, each reported once; 0 while RDS is off. */
    public static short readRds() {
        if (!sRds) {
            return 0;
        }
        short events = sRdsEvents;
        sRdsEvents = 0;
        return events;
    }

    public static byte[] getPs() {
        Air.Station station = Air.at(sStation);
        return station == null || station.ps == null ? null : station.ps.getBytes();
    }

    public static byte[] getLrText() {
        Air.Station station = Air.at(sStation);
        return station == null || station.rt == null ? null : station.rt.getBytes();
    }

    /**
     * The best frequency for the tuned programme, in 100 kHz units. The air carries no signal
     * strengths, so that is the tuned station itself.
     */
    public static short activeAf() {
        return (short) (sStation / 100);
    }

    public static int setMute(boolean mute) {
        sMuted = mute;
        return 0;
    }

    public static int isRdsSupport() {
        return 1;
    }
}
