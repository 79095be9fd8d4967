package com.ralsalia.fmradio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.ralsalia.fmradio.ui.FMActivity;
import com.ralsalia.fmradio.utils.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host as a user finds it (`mvn -Pstart test`): the launcher opens
 * BaseActivity with the microphone allowed, a wired headset plugged, stations in the air and 88.1
 * MHz listened to last time; it follows into FMActivity, prints what the main screen shows and saves it as
 * target/fmradio-main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartFMRadio {

    @Test
    public void start() throws Exception {
        FMHost.prepare();
        // a user coming back to the station they listened to last time
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("last", 88100).commit();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        BaseActivity gate = Robolectric.buildActivity(BaseActivity.class, launcher).setup().get();
        Intent next = shadowOf(gate).getNextStartedActivity();
        FMActivity main = Robolectric.buildActivity(FMActivity.class, next).setup().get();
        // the screen powers the radio on by itself shortly after it sees the headset
        FMHost.advance(2000);

        View power = main.findViewById(R.id.play_stop);
        System.out.println("FM Radio main screen");
        System.out.println("  frequency:    " + text(main, R.id.channel_frequence) + " MHz");
        System.out.println("  channel name: " + text(main, R.id.channel_num));
        System.out.println("  RDS:          " + text(main, R.id.text_rds));
        System.out.println("  power button: " + power.getContentDescription()
                + (power.getContentDescription().toString().equals(
                        main.getString(R.string.discription_stop)) ? " (radio playing)"
                        : " (radio off)"));

        View root = main.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/fmradio-main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture:      " + file.getAbsolutePath());
    }

    private static String text(FMActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
