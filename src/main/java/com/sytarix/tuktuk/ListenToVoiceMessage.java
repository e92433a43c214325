/*
 * Plays one audio clip from a URL passed in the launching intent, with a play/pause toggle, an
 * elapsed-time chronometer and a seek bar the user cannot drag. onCreate hides the controls behind
 * a loading view and prepares the MediaPlayer asynchronously, and onPrepared then reveals the
 * controls and sets the total time from the intent's millisecond length. The AudioIsPlaying flag
 * is shared by the click handlers, the completion listener, the once-per-second progress loop and
 * onDestroy. Leaving the screen finishes the activity, and onDestroy releases the player.
 */
package com.sytarix.tuktuk;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ironsource.mediationsdk.IronSource;

public class ListenToVoiceMessage extends AppCompatActivity implements MediaPlayer.OnPreparedListener, View.OnTouchListener {
    private ImageView Back;
    private ImageButton Play,Stop;
    private SeekBar Seekbar;
    private Chronometer RunningTime;
    private TextView TotalTime;
    private LinearLayout Loading;

    private String AudioUrl , AudioLength;
    /**
     * Playing state read by the progress loop and onDestroy; the Play, Stop and completion
     * handlers each flip it after changing the player.
     */
    private boolean AudioIsPlaying = false;

    /**
     * Created in onCreate and released in onDestroy, so no method may use it after onDestroy.
     */
    private MediaPlayer mPlayer = null;

    /**
     * Takes whole seconds and pads minutes and seconds to two digits: 125 gives "02:05". Minutes
     * never roll into hours, so 3700 gives "61:40".
     */
    private String secondsToString(int pTime) {
        return String.format("%02d:%02d", pTime/60,
                pTime%60);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Finishing here leads to onDestroy, which stops and releases the player.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listen_to_voice_message);

        Back=findViewById(R.id.LTVM_BACK_BUTTON);
        Play=findViewById(R.id.LTVM_PLAY);
        Stop=findViewById(R.id.LTVM_STOP);
        Seekbar=findViewById(R.id.LTVM_SEEK_BAR);
        RunningTime=findViewById(R.id.LTVM_RUINNING_TIME);
        TotalTime=findViewById(R.id.LTVM_TOTAL_TIME);
        Loading=findViewById(R.id.LTVM_LOADING);

        Intent intent = getIntent();
        AudioUrl = intent.getStringExtra("AUDIO_URL");
        // Both extras arrive as strings; AUDIO_TOTAL_TIME is later parsed in onPrepared as an
        // integer count of milliseconds.
        AudioLength = intent.getStringExtra("AUDIO_TOTAL_TIME");

        Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Controls stay hidden until onPrepared shows them, so Play cannot be pressed before the
        // player is prepared.
        Play.setVisibility(View.GONE);
        Stop.setVisibility(View.GONE);
        Seekbar.setVisibility(View.GONE);
        RunningTime.setVisibility(View.GONE);
        TotalTime.setVisibility(View.GONE);

        Loading.setVisibility(View.VISIBLE);

        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // If the data source fails, the exception is only printed and the player is not
        // prepared, so the loading view stays on screen.
        mPlayer.setOnPreparedListener(ListenToVoiceMessage.this);
        try {
            mPlayer.setDataSource(AudioUrl);
            mPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }

        final Handler handler = new Handler();
        // Updates the seek bar once per second while playing, in whole seconds to match the max
        // set in onPrepared; it reposts itself until the activity finishes.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AudioIsPlaying){
                    // Converts milliseconds to whole seconds to match the seek bar scale: 12,345
                    // ms gives progress 12.
                    int mCurrentPosition = mPlayer.getCurrentPosition() / 1000;
                    Seekbar.setProgress(mCurrentPosition);
                }
                if (!isFinishing()) {
                    handler.postDelayed(this, 1000);
                }
            }
        });


        Play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AudioIsPlaying){
                    Play.setVisibility(View.GONE);
                    Stop.setVisibility(View.VISIBLE);

                    mPlayer.start();
                    // The chronometer restarts from 00:00 on every start, including a resume after
                    // a pause.
                    RunningTime.setBase(SystemClock.elapsedRealtime());
                    RunningTime.start();
                    AudioIsPlaying=true;
                }
            }
        });

        Stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AudioIsPlaying){
                    Stop.setVisibility(View.GONE);
                    Play.setVisibility(View.VISIBLE);

                    // Pausing keeps the playback position, so the next Play resumes from here
                    // rather than from the start.
                    mPlayer.pause();
                    RunningTime.stop();
                    RunningTime.setBase(SystemClock.elapsedRealtime());
                    AudioIsPlaying = false;
                }
            }
        });


        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Returns the screen to its paused look; a later start on the completed player
                // plays the clip from the beginning.
                Stop.setVisibility(View.GONE);
                Play.setVisibility(View.VISIBLE);

                RunningTime.stop();
                RunningTime.setBase(SystemClock.elapsedRealtime());
                AudioIsPlaying = false;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is stopped if playing, then released.
        if (AudioIsPlaying){
            Stop.setVisibility(View.GONE);
            Play.setVisibility(View.VISIBLE);
            // Stopped only when the flag says it is playing; release below runs in every case.
            mPlayer.stop();

            RunningTime.stop();
            RunningTime.setBase(SystemClock.elapsedRealtime());
            AudioIsPlaying=false;
        }
        mPlayer.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwards the pause to IronSource, then finishes, so the screen does not survive going to
        // the background.
        IronSource.onPause(this);
        finish();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Runs once the asynchronous prepare from onCreate succeeds. With AUDIO_TOTAL_TIME
        // "65000", the total reads "01:05" and the seek bar max is 64, so the progress loop fills
        // it over seconds 0 to 64.
        Loading.setVisibility(View.GONE);

        Play.setVisibility(View.VISIBLE);
        Stop.setVisibility(View.GONE);
        Seekbar.setVisibility(View.VISIBLE);
        RunningTime.setVisibility(View.VISIBLE);
        TotalTime.setVisibility(View.VISIBLE);

        TotalTime.setText(secondsToString(Integer.parseInt(AudioLength)/1000));
        Seekbar.setMax((Integer.parseInt(AudioLength)/1000)-1);
        // The seek bar only gets its touch blocker once it is shown.
        Seekbar.setOnTouchListener(ListenToVoiceMessage.this);
    }

    @Override
    public void onResume() {
        super.onResume();
        IronSource.onResume(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consume touches so the user cannot drag the seek bar
        return (true);
    }
}
