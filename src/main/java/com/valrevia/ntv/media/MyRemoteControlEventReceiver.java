/*
 * Turns media button broadcasts into play/pause commands for AudioPlayerService. It ignores other
 * intent actions and intents that carry no key event. For the pause, stop, play/pause and play
 * keys it sends SERVICE_COMMAND_PLAY_PAUSE on the key-down event only, so the matching key-up
 * event sends no second command.
 */
package com.valrevia.ntv.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class MyRemoteControlEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) return;

        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null) return;

        int keyAction = event.getAction();
        int keyCode = event.getKeyCode();

        // Stop is sent as the same toggle command as pause and play/pause, not as a separate stop
        // command.
        if (KeyEvent.KEYCODE_MEDIA_PAUSE == keyCode || KeyEvent.KEYCODE_MEDIA_STOP == keyCode || KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyCode) {
            if (KeyEvent.ACTION_DOWN == keyAction) {
                // click from remote control
                Intent startIntent = new Intent(context, AudioPlayerService.class);
                startIntent.setAction(AudioPlayerService.SERVICE_COMMAND_PLAY_PAUSE);
                context.startService(startIntent);
            }
        } else if (KeyEvent.KEYCODE_MEDIA_PLAY == keyCode) {
            if (KeyEvent.ACTION_DOWN == keyAction) {
                // click from remote control
                Intent startIntent = new Intent(context, AudioPlayerService.class);
                startIntent.setAction(AudioPlayerService.SERVICE_COMMAND_PLAY_PAUSE);
                context.startService(startIntent);
            }
        }
    }
}
