package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;


@RunWith(RobolectricTestRunner.class)
public class MediaViewersTest {

    @Test
    public void viewImageBlocksScreenshotsAndCloses() throws Exception {
        Device.boot();
        ViewImage viewer = Robolectric.buildActivity(ViewImage.class,
                new Intent().putExtra("IMAGE_URL", "file:///images/sent.jpg")).setup().get();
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
