/*
 * Checks the launcher gate, which checks the microphone permission before the main screen opens.
 * When the permission is granted the gate starts FMActivity and finishes; when it is refused it
 * shows a screen whose buttons open the app's system settings or exit. The tests drive the
 * permission outcome through Robolectric's grant and deny helpers and by calling
 * onRequestPermissionsResult directly.
 */
package com.ralsalia.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import com.ralsalia.fmradio.ui.FMActivity;
import com.ralsalia.fmradio.utils.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The launcher gate. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void grantedPermissionOpensMainScreenOnLastFrequency() {
        // FMHost.prepare grants RECORD_AUDIO and installs the service; the last frequency is
        // written after it and before the gate runs, so the main screen reads 101700.
        FMHost.prepare();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("last", 101700).commit();
        BaseActivity gate = Robolectric.buildActivity(BaseActivity.class).setup().get();
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(FMActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(gate.isFinishing());

        // The main screen is built from the very intent the gate started, so whatever that intent
        // carries reaches it.
        FMActivity main = Robolectric.buildActivity(FMActivity.class, next).setup().get();
        FMHost.settle();
        assertEquals("101.7",
                ((TextView) main.findViewById(R.id.channel_frequence)).getText().toString());
    }

    @Test
    public void refusalShowsGrantAccessScreen() {
        // No FMHost.prepare here: the gate must ask for the permission itself, which is checked
        // through the last request Robolectric recorded.
        shadowOf(RuntimeEnvironment.getApplication())
                .denyPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<BaseActivity> controller =
                Robolectric.buildActivity(BaseActivity.class).setup();
        BaseActivity gate = controller.get();
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(gate).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric shows no system prompt, so the refusal is given by calling the result
        // callback with PERMISSION_DENIED.
        gate.onRequestPermissionsResult(3, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});

        // a host with a Settings app but no custom permission manager
        ResolveInfo appDetails = new ResolveInfo();
        appDetails.activityInfo = new ActivityInfo();
        appDetails.activityInfo.packageName = "com.android.settings";
        appDetails.activityInfo.name = "AppDetails";
        // The app-details intent for this package is made resolvable, so the settings button has
        // an activity to open.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:com.ralsalia.fmradio")), appDetails);
        // With activity checking on, Robolectric throws if a started intent resolves to no
        // activity, so the settings button must pick the resolvable intent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        gate.findViewById(R.id.id_settings).performClick();
        Intent settings = shadowOf(gate).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.ralsalia.fmradio", settings.getDataString());
        // After sending the user to settings the gate finishes.
        assertTrue(gate.isFinishing());
    }

    @Test
    public void grantAccessExitFinishes() {
        shadowOf(RuntimeEnvironment.getApplication())
                .denyPermissions(Manifest.permission.RECORD_AUDIO);
        BaseActivity gate = Robolectric.buildActivity(BaseActivity.class).setup().get();
        gate.onRequestPermissionsResult(3, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        // The exit button only needs to finish the gate; no intent is checked.
        gate.findViewById(R.id.id_exit).performClick();
        assertTrue(gate.isFinishing());
    }
}
