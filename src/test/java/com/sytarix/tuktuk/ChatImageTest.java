package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatImageTest {

    @Test
    public void anImageFromTheGalleryGoesThroughTheCropperIntoStorageAndTheChat() throws Exception {
        Home home = Device.home();
        ChatWithStranger chat = ChatWithStrangerTest.openChat(home, "chat-77");
        Device.run(500);
        File picked = new File(chat.getCacheDir(), "picked.jpg");
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(30, 120, 200));
        try (FileOutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        chat.findViewById(R.id.CWS_SEND_IMAGE).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult cropping = shadowOf(chat).getNextStartedActivityForResult();
        Activity cropper = Device.bringUp(Class.forName(cropping.intent.getComponent().getClassName()).asSubclass(Activity.class), cropping.intent);
        shadowOf(chat).receiveResult(cropping.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        Device.run(500);

        @SuppressWarnings("unchecked")
        Map<String, Object> messages = (Map<String, Object>) Device.read("Chats/chat-77/Messages");
        assertEquals(1, messages.size());
        String message = messages.values().iterator().next().toString();
        assertTrue(message, message.contains("Type=Image"));
        String key = messages.keySet().iterator().next();
        assertEquals(".jpg", Device.read("Media/Chats/chat-77/Data/" + key));

        // the sent row shows the stored picture
        RecyclerView list = chat.findViewById(R.id.CWS_RECYCLER_VIEW);
        Device.row(list, 0);
        Device.run(1500);
        assertNotNull(((ImageView) Device.row(list, 0).findViewById(R.id.M_IMAGE_SENT_IMAGE)).getDrawable());
    }
}
