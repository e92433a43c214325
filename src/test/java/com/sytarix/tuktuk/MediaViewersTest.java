package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaViewersTest {

    @Test
    public void viewImageDrawsThePictureBlocksScreenshotsAndCloses() throws Exception {
        File sent = new File(Device.boot().getCacheDir(), "sent.jpg");
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(sent)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ViewImage viewer = Robolectric.buildActivity(ViewImage.class,
                new Intent().putExtra("IMAGE_URL", Uri.fromFile(sent).toString())).setup().get();
        Device.run(1500);
        Bitmap shown = ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.VI_ZoomageView)).getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertTrue(Color.red(shown.getPixel(20, 15)) > 200);
        assertTrue((viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        viewer.findViewById(R.id.VI_CLOSE_BUTTON).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void theVoicePlayerShowsTheTotalTimeAndFollowsThePlayback() throws Exception {
        String url = "file:///voice/a1.3gp";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(4500, 0));
        ListenToVoiceMessage player = Robolectric.buildActivity(ListenToVoiceMessage.class,
                new Intent().putExtra("AUDIO_URL", url).putExtra("AUDIO_TOTAL_TIME", "4500")).setup().get();
        Device.run(300);
        assertEquals(View.VISIBLE, player.findViewById(R.id.LTVM_PLAY).getVisibility());
        assertEquals("00:04", ((TextView) player.findViewById(R.id.LTVM_TOTAL_TIME)).getText().toString());

        player.findViewById(R.id.LTVM_PLAY).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.LTVM_STOP).getVisibility());
        Device.run(2700);
        assertEquals(2, ((SeekBar) player.findViewById(R.id.LTVM_SEEK_BAR)).getProgress());
        Device.run(2500);
        assertEquals(View.VISIBLE, player.findViewById(R.id.LTVM_PLAY).getVisibility());
    }
}
