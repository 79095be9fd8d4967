package com.ralsalia.fmradio.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Turns headset button presses into FMService.ACTION_HEADSETHOOK broadcasts, which FMService
 * counts as single or double presses. The extra is 0 for the hook and play/pause keys and 1 for
 * the next key.
 */
public class FMMediaButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null || event.getAction() != KeyEvent.ACTION_UP) {
            return;
        }
        int hook;
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_HEADSETHOOK:
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        case KeyEvent.KEYCODE_MEDIA_PLAY:
        case KeyEvent.KEYCODE_MEDIA_PAUSE:
            hook = 0;
            break;
        case KeyEvent.KEYCODE_MEDIA_NEXT:
            hook = 1;
            break;
        default:
            return;
        }
        context.sendBroadcast(new Intent(FMService.ACTION_HEADSETHOOK)
                .putExtra("extras_headset_hook", hook));
    }
}
