/*
 * Drives the image path of both chat screens through Robolectric. A JPEG is written to the cache,
 * picked from the gallery, passed to the real cropper activity, and checked in the Realtime
 * Database and in the chat's message list. Device supplies the shared test harness: it starts
 * activities, advances the main looper, and reads and writes database paths. pickAndCrop holds
 * back the cropper's answer, so a test can deliver two answers after both picks have started. This
 * lets it check that overlapping uploads do not share a message key.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatImageTest {

    /** The user picks this file in the gallery and the cropper answers; the answer reaches the screen when run. */
    private static Runnable pickAndCrop(Activity screen, int sendImage, File picked) throws Exception {
        // Clicking the send-image control must start the gallery for a result;
        // getNextStartedActivityForResult consumes that request, so each call sees only its own.
        screen.findViewById(sendImage).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult cropping = shadowOf(screen).getNextStartedActivityForResult();
        // The cropper is started from the class named in the screen's crop intent, so whatever
        // cropper the screen uses really runs on the picked file.
        Activity cropper = Device.bringUp(Class.forName(cropping.intent.getComponent().getClassName()).asSubclass(Activity.class), cropping.intent);
        Intent cropped = shadowOf(cropper).getResultIntent();
        // Only the cropper's result is captured here; it is delivered to the screen when the
        // returned Runnable runs, which lets callers choose the order.
        return () -> shadowOf(screen).receiveResult(cropping.intent, shadowOf(cropper).getResultCode(), cropped);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> messages(String chat) {
        return (Map<String, Object>) Device.read("Chats/" + chat + "/Messages");
    }

    @Test
    public void anImageFromTheGalleryGoesThroughTheCropperIntoStorageAndTheChat() throws Exception {
        Home home = Device.home();
        ChatWithStranger chat = ChatWithStrangerTest.openChat(home, "chat-77");
        // Lets the chat finish opening and attach its listeners before any picture is picked.
        Device.run(500);
        File picked = new File(chat.getCacheDir(), "picked.jpg");
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(30, 120, 200));
        try (FileOutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // a file that is no picture fails to compress; the next picture still goes
        File broken = new File(chat.getCacheDir(), "broken.jpg");
        // Bytes that are not an image reach the cropper unchanged, so the failure is seen only
        // when the screen tries to compress the result.
        Files.write(broken.toPath(), "not a picture".getBytes());
        pickAndCrop(chat, R.id.CWS_SEND_IMAGE, broken).run();
        Device.run(300);
        assertTrue(ShadowToast.showedToast("An error occurred"));
        // The failed pick must write nothing, so the later count of one proves that the broken
        // file added no message.
        assertNull(messages("chat-77"));

        pickAndCrop(chat, R.id.CWS_SEND_IMAGE, picked).run();
        Device.run(500);

        Map<String, Object> messages = messages("chat-77");
        assertEquals(1, messages.size());
        String message = messages.values().iterator().next().toString();
        assertTrue(message, message.contains("Type=Image"));
        String key = messages.keySet().iterator().next();
        // The media index under Media/Chats/<chat>/Data uses the message's own key and stores the
        // file extension.
        assertEquals(".jpg", Device.read("Media/Chats/chat-77/Data/" + key));

        // the sent row shows the stored picture
        RecyclerView list = chat.findViewById(R.id.CWS_RECYCLER_VIEW);
        // The first row lookup binds the row; the pause lets the image load before the row is
        // fetched again and its drawable is read.
        Device.row(list, 0);
        Device.run(1500);
        assertNotNull(((ImageView) Device.row(list, 0).findViewById(R.id.M_IMAGE_SENT_IMAGE)).getDrawable());

        // a second picture sent before the first upload ends: each lands under its own key
        Runnable first = pickAndCrop(chat, R.id.CWS_SEND_IMAGE, picked);
        Runnable second = pickAndCrop(chat, R.id.CWS_SEND_IMAGE, picked);
        first.run();
        second.run();
        Device.run(500);
        // One earlier message plus the two overlapping ones gives three; a shared key would leave
        // two.
        assertEquals(3, messages("chat-77").size());

        // the same in a live chat
        Intruder live = IntruderLeaveTest.openAsParticipant(home);
        first = pickAndCrop(live, R.id.I_SEND_IMAGE, picked);
        second = pickAndCrop(live, R.id.I_SEND_IMAGE, picked);
        first.run();
        second.run();
        Device.run(500);
        assertEquals(2, messages("open-chat").size());
    }
}
