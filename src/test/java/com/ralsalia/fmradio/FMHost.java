package com.ralsalia.fmradio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.ralsalia.fmradio.service.FMService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * The host's side of a run: the microphone permission, a wired headset, stations in the air, and
 * the real FMService handed to bindService (Robolectric binds no service by itself).
 */
public class FMHost {
    public static final String STATIONS = "88100/JAZZ/Late jazz,95000,101700/NEWS/Headlines";

    public static FMService prepare() {
        Application app = RuntimeEnvironment.getApplication();
        System.setProperty("fm.stations", STATIONS);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        setHeadset(true);
        FMService service = Robolectric.buildService(FMService.class).create().get();
        ComponentName name = new ComponentName(app, FMService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                service.onBind(new Intent().setComponent(name)));
        return service;
    }

    public static void setHeadset(boolean plugged) {
        RuntimeEnvironment.getApplication().getSystemService(AudioManager.class)
                .setWiredHeadsetOn(plugged);
    }

    /** Runs what is queued on every looper, and what background tasks post back, until calm. */
    public static void settle() {
        for (int round = 0; round < 15; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Lets the given time pass on the main looper, then settles. */
    public static void advance(long millis) {
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }
}
