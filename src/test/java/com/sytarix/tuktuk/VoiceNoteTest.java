/*
 * Tests hold-to-record on the microphone button, first in a stranger chat and then in a live chat,
 * with media replaced: DeviceRecorder throws on a stop within 50 ms of start, and every played
 * sound lasts 300 ms. A short hold, a hold released just after recording begins, and a long hold
 * are tried in turn. Each is checked through VoiceMessageUtility.recording and view visibility.
 * Only the long hold's file, written by the test, is expected to go out as an Audio message with a
 * .3gp media entry.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sytarix.tuktuk.utilities.VoiceMessageUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceNoteTest.DeviceRecorder.class)
public class VoiceNoteTest {

    /** The device's recorder: stopped within 50 ms of its start it has captured no audio, and stop throws. */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        /**
         * Uptime of the last start on this recorder, which stop measures from.
         */
        private long started;

        @Implementation
        protected void start() {
            super.start();
            started = SystemClock.uptimeMillis();
        }

        @Implementation
        protected void stop() {
            // For example, started at 1000 and stopped at 1030 gives 30 < 50, so stop throws and
            // super.stop is never reached.
            if (SystemClock.uptimeMillis() - started < 50) {
                throw new RuntimeException("stop failed.");
            }
            super.stop();
        }
    }

    private static void touch(View button, int action) {
        // Down time and event time are both now, at point (10, 10) with no meta state. The event
        // goes straight to the button, not through the window.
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
        // The 200 ms hold ends before the 300 ms sound does. After release, recording is 0 and the
        // stats row stays hidden.
        Device.run(200);
        touch(microphone, MotionEvent.ACTION_UP);
        Device.run(500);
        assertEquals(0, VoiceMessageUtility.recording);
        assertEquals(View.GONE, chat.findViewById(R.id.CWS_VOICE_MESSAGE_STATS).getVisibility());

        // released just after the recording began: nothing was captured, and nothing is sent
        touch(microphone, MotionEvent.ACTION_DOWN);
        // 320 ms is the 300 ms sound plus 20 ms, so recording has begun. The release lands inside
        // DeviceRecorder's 50 ms window, so its stop throws.
        Device.run(320);
        assertEquals(1, VoiceMessageUtility.recording);
        touch(microphone, MotionEvent.ACTION_UP);
        // There is no Device.run before this check, so recording must be back to 0 right at
        // release, even though stop threw.
        assertEquals(0, VoiceMessageUtility.recording);
        chat.findViewById(R.id.CWS_VM_SEND).performClick();
        Device.run(300);
        // Even an explicit tap on send after the failed recording must leave Messages empty.
        assertEquals(null, Device.read("Chats/chat-77/Messages"));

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
        // The send uses the file the test just wrote into the external cache directory as the
        // recorder's output. The checks look only at the message Type and at the .3gp name under
        // Media.
        chat.findViewById(R.id.CWS_VM_SEND).performClick();
        Device.run(500);
        String messages = String.valueOf(Device.read("Chats/chat-77/Messages"));
        assertTrue(messages, messages.contains("Type=Audio"));
        assertTrue(String.valueOf(Device.read("Media/Chats/chat-77/Data")).contains(".3gp"));

        // the same short hold in a live chat
        View liveMicrophone = IntruderLeaveTest.openAsParticipant(home).findViewById(R.id.I_SEND_OR_MICROPHONE);
        // The live chat's microphone must handle the same 320 ms hold: recording reads 1 while
        // held and 0 at release.
        touch(liveMicrophone, MotionEvent.ACTION_DOWN);
        Device.run(320);
        assertEquals(1, VoiceMessageUtility.recording);
        touch(liveMicrophone, MotionEvent.ACTION_UP);
        assertEquals(0, VoiceMessageUtility.recording);
    }
}
