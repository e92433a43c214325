package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sytarix.tuktuk.utilities.VoiceMessageUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VoiceNoteTest {

    private static void touch(View button, int action) {
        button.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0));
    }

    @Test
    public void holdingTheMicrophoneRecordsUntilReleaseAndATapRecordsNothing() throws Exception {
        // the device's sounds play for 300 ms
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Home home = Device.home();
        ChatWithStranger chat = ChatWithStrangerTest.openChat(home, "chat-77");
        Device.run(500);
        View microphone = chat.findViewById(R.id.CWS_SEND_OR_MICROPHONE);

        touch(microphone, MotionEvent.ACTION_DOWN);
        Device.run(200);
        touch(microphone, MotionEvent.ACTION_UP);
        Device.run(500);
        assertEquals(0, VoiceMessageUtility.recording);
        assertEquals(View.GONE, chat.findViewById(R.id.CWS_VOICE_MESSAGE_STATS).getVisibility());

        touch(microphone, MotionEvent.ACTION_DOWN);
        Device.run(500);
        assertEquals(1, VoiceMessageUtility.recording);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.CWS_VOICE_MESSAGE_STATS).getVisibility());
        touch(microphone, MotionEvent.ACTION_UP);
        Device.run(300);
        assertEquals(0, VoiceMessageUtility.recording);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.CWS_BUTTONS_LAYOUT).getVisibility());

        // what the device's microphone recorded
        Files.write(new File(chat.getExternalCacheDir(), "userVoiceMessage.3gp").toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        chat.findViewById(R.id.CWS_VM_SEND).performClick();
        Device.run(500);
        String messages = String.valueOf(Device.read("Chats/chat-77/Messages"));
        assertTrue(messages, messages.contains("Type=Audio"));
        assertTrue(String.valueOf(Device.read("Media/Chats/chat-77/Data")).contains(".3gp"));
    }
}
