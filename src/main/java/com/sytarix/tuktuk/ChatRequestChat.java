/*
 * Runs one two-person chat stored under RequestedChats/<chat id> in Firebase Realtime Database,
 * with text, cropped JPEG images and recorded voice notes, plus presence, typing state and
 * end-of-chat detection. setAdapter's child listener appends each incoming message to six parallel
 * lists that ChatRequestChatAdapter reads. Each send first pushes a key, uploads any media to
 * Storage under that same key, then writes the message map; a Media index maps keys to file
 * extensions so cleanMediaAndDatabase can delete the files later. Each side writes its own
 * MetaData/<role> presence and listens to the opposite role's entry. When MetaData/Status
 * disappears, both screens reset their SharedPreferences records, clean up and close.
 */
package com.sytarix.tuktuk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sytarix.tuktuk.network.CheckInternetAsyncTask;
import com.sytarix.tuktuk.network.NetworkStateReceiver;
import com.sytarix.tuktuk.network.NetworkStateUtility;
import com.sytarix.tuktuk.sharedprefs.SP_User;
import com.sytarix.tuktuk.utilities.Ads;
import com.sytarix.tuktuk.utilities.AppInfo;
import com.sytarix.tuktuk.utilities.CloseClickedUtil;
import com.sytarix.tuktuk.utilities.HoldButtonUtility;
import com.sytarix.tuktuk.utilities.InterstitialAdLoaderTerm;
import com.sytarix.tuktuk.utilities.VoiceMessageUtility;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.theartofdev.edmodo.cropper.CropImage;

import id.zelory.compressor.Compressor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Also receives connectivity callbacks from NetworkStateReceiver through onNetworkAvailable and
 * onNetworkUnavailable.
 */
public class ChatRequestChat extends AppCompatActivity implements NetworkStateReceiver.NetworkStateReceiverListener {
    /**
     * One chronometer serves two purposes: it counts up while recording and again during playback.
     * When playback stops, its base is set back so it shows the recorded length.
     */
    private Chronometer Chronometer;
    private ImageView Close,Back;
    private ConstraintLayout VoiceMessageStats;
    private EditText Message;
    private Handler handler,handler2;
    private ImageButton SendOrMicrophone,SendImage;
    private Button Confirm,Cancel;
    /**
     * The start and stop times are wall-clock millis whose difference becomes AudioLength, sent as
     * the voice message's Extra. recordingLength is measured on the chronometer's clock and is
     * only used to rebase the chronometer.
     */
    private long recordingStartTime,recordingStopTime,recordingLength;
    private ScrollView Scroll;
    private Button VoiceSend,VoiceCancel,VoicePlayStop;
    private TextView ReleaseToStop;
    private LinearLayout ButtonsLayout;
    private RecyclerView RecyclerView;
    private RelativeLayout InfoLayout;
    /**
     * Shows the other side's presence: "Online", "typing..." or "Last seen ...".
     */
    private TextView OnlineAndTypingStats;
    /**
     * Opposite is the MetaData key of the other participant. T_M_ID holds the push key of the
     * latest text message; an audio or image upload keeps its own key in a local, so its
     * callbacks read back that message's key.
     */
    private String ChatIdentity,MyUserId,Stats,Opposite,TEXT_MESSAGE,T_M_ID,DownloadUrl,DownloadUrl2,AudioLength;

    private DatabaseReference Database;
    private StorageReference Storage;

    /**
     * Parallel lists: index i in every list describes the same message. Entries are only ever
     * appended, and always to all six lists together.
     */
    private ArrayList<String> FromList,MessageList,TimeStampList,TypeList,ExtraList,MetaList;

    private ChatRequestChatAdapter chatRequestChatAdapter;

    /**
     * mp2 plays before recording begins, and recording starts only after it finishes. mp3 plays
     * when a recording stops.
     */
    private MediaPlayer mp1,mp2,mp3;

    /**
     * vel1 and valueEventListener are stored so that removeAllValueEventListeners can detach them
     * in onDestroy.
     */
    private ValueEventListener vel1,vel2,vel3,valueEventListener;

    private ChildEventListener childEventListener;

    /**
     * The "Count" entry becomes 1 once the user has denied the microphone permission through the
     * explainer dialog. A later press then opens the settings dialog instead.
     */
    SharedPreferences audioPrefs;
    private MediaRecorder mRecorder;
    private MediaPlayer mPlayer = null;
    //Needed for voice
    private static String mFileName;
    private Button Mp_NN,Mp_C,Pr_NN,Pr_S;
    private Dialog dialog,dialog3,dialog2,dialogIntruder;
    private boolean NeverAllowedBefore;
    /**
     * 0 after a successful compression of the cropped image, 1 after an exception. Only 0 lets the
     * upload proceed.
     */
    private int CompressedWithoutError = 0;
    /**
     * Request code for the gallery picker, matched again in onActivityResult.
     */
    private static final int ChooseFromGallery=1;
    private Bitmap Image_Bitmap;
    private byte[] Image_Byte;
    /**
     * Lets only the first completed text send in this screen write "Online" from its completion
     * callback.
     */
    private int ForASingleTimeDo = 0;
    ///////

    ///////For Checking Internet
    private NetworkStateReceiver networkStateReceiver;
    ///////////////////////////

    final String audioPrefsName = "Audio";
    /**
     * When the key is missing, the default 0 is returned, which means the user has not denied the
     * microphone yet.
     */
    final String countKeyName = "Count";
    final int countDefault = 0;
    private String ExitToast = "Stranger Disconnected";
    /**
     * True from pressing Play until playback completes or is stopped. Cancel, Send, onPause and
     * onDestroy check it so the player is stopped and released first.
     */
    private boolean AudioIsPlaying = false;
    private long halfHour = 1800;

    /**
     * The "LAST POST" file holds the waiting side's last post id and its ongoing chat id. DEFAULT
     * means the incoming request has not been accepted yet.
     */
    private SharedPreferences ReceivedChatRequestPrefs;

    private String SRpostId;
    private String SRchatId;
    private String RRmyLastPostId;
    private String RRongoingRequestedChatId;
    /**
     * The searching side's record of its sent request. Closing or ending the chat resets both
     * entries to "Default".
     */
    private SharedPreferences SentRequestPrefs;
    private final String PREFS_NAME_LAST_POST    = "LAST POST";
    private final String PREF_POST_ID            = "POST ID";
    private final String PREF_ON_GOING_CHAT_ID   = "OnGoingChatId";
    private final String DEFAULT                 = "DEFAULT";
    private final String PREFS_SENT_REQUEST      = "SentChatRequest";
    private final String PSR_CHAT_ID             = "ChatId";
    private final String PSR_POST_ID             = "PostId";
    private final String DefaultLastSentRequestChatId = "Default";
    private final String DefaultLastSentRequestPostId = "Default";

    private Button Request_ALLOWED,Request_REJECTED;
    private int rejectRequestCount;
    /**
     * Allows only one "Typing" write per typing streak. It is re-armed whenever the input becomes
     * blank again.
     */
    private boolean canSetTyping;
    private TextView Request_MESSAGE;
    private AdView mAdView;
    /**
     * 0 means the button works as a microphone (the touch listener records); 1 means it sends text
     * (the click listener sends).
     */
    private int SM_CHOICE=0;
    private IronSourceBannerLayout banner;
    // Counts callbacks of the Status listener; the first callback never ends the chat
    private int statusCallbacks = 0;
    /**
     * Cleared by Close so that the Status listener, which fires again when this user deletes the
     * chat, ends the screen without the stranger toast.
     */
    private boolean showEndedToast = true;
    private InterstitialAd mInterstitialAd;
    private Handler handlerAd;
    /**
     * Set to true by handlerAd once InterstitialAdLoaderTerm.TimeOut seconds have passed.
     */
    private boolean ShowInterstitial = false;
    private final String TAG = ChatRequestChat.class.getSimpleName();
    /**
     * Switches the input bar into recording mode and starts the chronometer and recorder. It also
     * sets VoiceMessageUtility.recording to 1, the flag that doStoppingStuff and onPause check
     * before stopping. Both the automatic stop and the manual stop finish by showing
     * ButtonsLayout, where the user chooses Play, Send or Cancel.
     */
    private void doRecordingStuff(){
        Scroll.setVisibility(View.INVISIBLE);
        SendImage.setVisibility(View.GONE);
        VoiceMessageStats.setVisibility(View.VISIBLE);
        ButtonsLayout.setVisibility(View.GONE);

        ReleaseToStop.setVisibility(View.VISIBLE);
        // A base of "now" makes the display start from 00:00.
        Chronometer.setBase(SystemClock.elapsedRealtime());

        VoiceMessageUtility.recording = 1;
        Chronometer.start();
        // Wall-clock start, later subtracted from the stop time. For example, a stop 12,400 ms
        // later gives an AudioLength of "12400".
        recordingStartTime = System.currentTimeMillis();
        SendOrMicrophone.setBackgroundResource(R.drawable.circular_bg_red);
        startRecording();
        // A fresh handler is created for each recording. The field keeps it so that
        // doStoppingStuff can cancel this pending auto-stop.
        handler = new Handler();
        // Recording stops by itself after a little over five minutes
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                VoiceMessageUtility.recording=0;
                // The mic stays disabled until Cancel or Send re-enables it, so no new recording
                // can overwrite the file while the user decides.
                SendOrMicrophone.setEnabled(false);
                Chronometer.stop();
                SendOrMicrophone.setBackgroundColor(Color.TRANSPARENT);
                stopRecording();
                mp3.start();
                recordingStopTime = System.currentTimeMillis();
                // Elapsed chronometer time. For example, 12,000 ms here later lets the chronometer
                // be rebased to show 00:12 after playback.
                recordingLength = SystemClock.elapsedRealtime() - Chronometer.getBase();
                AudioLength = String.valueOf(recordingStopTime-recordingStartTime);
                ReleaseToStop.setVisibility(View.GONE);
                ButtonsLayout.setVisibility(View.VISIBLE);
            }
        },301000);
    }
    /**
     * Acts only while VoiceMessageUtility.recording is 1. A finger lift after the auto-stop, or
     * without any recording, therefore does nothing, and stopRecording is never called on an
     * already-released recorder.
     */
    private void doStoppingStuff(){
        if(VoiceMessageUtility.recording==1) {
            // Cancels the pending five-minute auto-stop so it cannot run stopRecording a second
            // time.
            handler.removeCallbacksAndMessages(null);
            VoiceMessageUtility.recording = 0;
            SendOrMicrophone.setEnabled(false);
            Chronometer.stop();
            recordingStopTime = System.currentTimeMillis();
            SendOrMicrophone.setBackgroundColor(Color.TRANSPARENT);
            stopRecording();
            mp3.start();
            recordingLength = SystemClock.elapsedRealtime() - Chronometer.getBase();
            AudioLength = String.valueOf(recordingStopTime-recordingStartTime);
            ReleaseToStop.setVisibility(View.GONE);
            ButtonsLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Deletes the chat node first. It then reads the Media index (message key mapped to extension,
     * written by the image and voice sends) and deletes each Storage file named key plus
     * extension, and finally removes the index. For example, the entry "-Nxyz" with value ".jpg"
     * deletes RequestedChats/<chat id>/-Nxyz.jpg. Failed deletions are ignored.
     */
    private void cleanMediaAndDatabase(){
        Database.child("RequestedChats").child(ChatIdentity).removeValue();

        // Declared final so the listener below can use it.
        final StorageReference storageReference = Storage.child("RequestedChats").child(ChatIdentity);

        Database.child("Media").child("RequestedChats").child(ChatIdentity).child("Data").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for(DataSnapshot d : dataSnapshot.getChildren()){
                    // The try wraps each entry, so one unreadable entry does not stop the deletion
                    // of the rest.
                    try {
                        String messageId = d.getKey();
                        String extension = d.getValue(String.class);


                            storageReference.child(messageId + extension).delete()
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            //Deleted Successfully No action needed
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                        }
                                    });

                    }
                    catch (Exception e){

                    }
                }
                // The index is removed as soon as the deletes have been issued; their completion
                // is not awaited.
                Database.child("Media").child("RequestedChats").child(ChatIdentity).removeValue();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // If the index cannot be read, no Storage file is deleted, although the chat node
                // removal above has already been requested.
                Toast toast = Toast.makeText(ChatRequestChat.this, "An unexpected error occurred", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER,0,0);
                toast.show();
            }
        });

    }
    /**
     * Returns the width in pixels from the default display's getSize. The permission dialogs use
     * it to fill the screen.
     */
    public static int getScreenWidth(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size.x;
    }
    public static int getScreenHeight(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size.y;
    }
    /**
     * Listens to MetaData/<Opposite>, which the other side sets to "Online" or "Typing", or to a
     * server timestamp from its onPause. Anything other than the two words is parsed as epoch
     * millis and shown as "Last seen ...". Exceptions are swallowed, such as a missing node or a
     * non-numeric value, and the label then keeps its previous text.
     */
    private void listenIfStrangerIsTyping(){
        vel1 = Database.child("RequestedChats").child(ChatIdentity).child("MetaData").child(Opposite).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                try{
                    // For a missing node getValue() returns null, so toString throws and the catch
                    // below leaves the label unchanged.
                    String Status = dataSnapshot.getValue().toString();
                    if(Status != null){
                        if(Status.equals("Online")){
                            OnlineAndTypingStats.setText("Online");
                        }
                        else
                        if(Status.equals("Typing")){
                            OnlineAndTypingStats.setText("typing...");
                        }
                        else{
                            // The server timestamp arrives as a number whose string form is parsed
                            // back to millis here.
                            long time = Long.parseLong(Status);
                            String LastSeenTimeAgo = GetTimeAgo.getTimeAgo(time,ChatRequestChat.this);
                            // A null from getTimeAgo clears the label instead of showing "Last
                            // seen null".
                            if(LastSeenTimeAgo != null){
                                OnlineAndTypingStats.setText("Last seen " + LastSeenTimeAgo);
                            }else{
                                OnlineAndTypingStats.setText("");
                            }
                        }
                    }
                }catch(Exception e){

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }
    /**
     * Opens this app's details page in system settings, the only remaining way to grant the
     * microphone once the system will no longer show its prompt.
     */
    private void openAppSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }
    /**
     * Detaches the presence, Status and message listeners by rebuilding the same paths from
     * ChatIdentity and Opposite, so those fields must still hold the values used when listening.
     * Each removal has its own try, so a null listener (for example, if setAdapter threw) does not
     * skip the others.
     */
    private void removeAllValueEventListeners(){
        try{
            Database.child("RequestedChats").child(ChatIdentity).child("MetaData").child(Opposite).removeEventListener(vel1);
        }catch(Exception e){}
        try{
            Database.child("RequestedChats").child(ChatIdentity).child("MetaData").child("Status").removeEventListener(valueEventListener);
        }catch(Exception e){}
        try{
            Database.child("RequestedChats").child(ChatIdentity).child("Messages").removeEventListener(childEventListener);
        }catch(Exception e){}
    }
    /**
     * Attaches a child listener limited to the last 15 messages. Firebase first delivers up to 15
     * existing children in key order, then each new one. Every addition appends one entry to each
     * of the six shared lists, refreshes the adapter and scrolls to the end. Changes, removals and
     * moves are ignored. The adapter must already be built on these same lists.
     */
    private void setAdapter(){
        childEventListener = Database.child("RequestedChats").child(ChatIdentity).child("Messages")
                .limitToLast(15)
                .addChildEventListener(
                        new ChildEventListener() {
                            @Override
                            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                                String From = dataSnapshot.child("From").getValue(String.class);
                                String Message = dataSnapshot.child("Message").getValue(String.class);
                                // The timestamp is stored as a number once the server resolves
                                // ServerValue.TIMESTAMP, so it is read generically and turned into
                                // a string.
                                String TimeStamp = dataSnapshot.child("TimeStamp").getValue().toString();
                                String Type = dataSnapshot.child("Type").getValue(String.class);
                                String Extra = dataSnapshot.child("Extra").getValue(String.class);
                                String Meta = dataSnapshot.child("Meta").getValue(String.class);

                                FromList.add(From);
                                MessageList.add(Message);
                                TimeStampList.add(TimeStamp);
                                TypeList.add(Type);
                                ExtraList.add(Extra);
                                MetaList.add(Meta);

                                chatRequestChatAdapter.notifyDataSetChanged();
                                // Scrolls to the last index. For example, with 15 messages it
                                // scrolls to position 14.
                                RecyclerView.scrollToPosition(MessageList.size() - 1);

                            }

                            @Override
                            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                            }

                            @Override
                            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

                            }

                            @Override
                            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        }
                );
    }

    /**
     * Explains why the microphone is needed. MP_NN just closes the dialog. MP_C asks through
     * Dexter, and a denial stores Count=1, so the next press goes to the settings dialog when the
     * system will not show a rationale. A grant does nothing further; the user presses the mic
     * again to record.
     */
    private void showMicPermissionDialog(){
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_asking_for_audio_permission);

        Mp_NN = dialog.findViewById(R.id.MP_NN);
        Mp_NN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Mp_C = dialog.findViewById(R.id.MP_C);
        Mp_C.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dexter.withActivity(ChatRequestChat.this)
                        .withPermission(Manifest.permission.RECORD_AUDIO)
                        .withListener(new PermissionListener() {
                            @Override public void onPermissionGranted(PermissionGrantedResponse response) {}
                            @Override public void onPermissionDenied(PermissionDeniedResponse response) {
                                audioPrefs.edit().putInt(countKeyName,1).apply();
                            }
                            @Override public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                // Continuing lets the system prompt appear even when a rationale
                                // was suggested.
                                token.continuePermissionRequest();
                            }
                        }).check();

                // The dialog closes right after check() starts the request, without waiting for
                // the answer.
                dialog.dismiss();

            }
        });
        // A transparent window lets the layout's own background shape show through.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);

        //This is for creating a dialog with a fixed height
        dialog.show();
        // A factor of 1.00 sizes the dialog to the full screen; for example, a 1080x2160 px
        // display gives a 1080x2160 dialog. The size is applied after show().
        int dialogwidth = (int)(getScreenWidth(this)*1.00);
        int dialogHeight = (int)(getScreenHeight(this)*1.00);
        dialog.getWindow().setLayout(dialogwidth,dialogHeight);
    }
    /**
     * Shown when the permission is denied, the system will not prompt again and the user has
     * denied before. PR_S leads to openAppSettings, and PR_NN just closes the dialog.
     */
    private void showPermissionRequiredDialog(){
        dialog3 = new Dialog(this);
        dialog3.setContentView(R.layout.dialog_for_permanently_denied_permission);

        Pr_NN = dialog3.findViewById(R.id.PR_NN);
        Pr_NN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog3.dismiss();
            }
        });
        Pr_S = dialog3.findViewById(R.id.PR_S);
        Pr_S.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppSettings();
                dialog3.dismiss();
            }
        });

        dialog3.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog3.setCanceledOnTouchOutside(false);

        //This is for creating a dialog with a fixed height
        dialog3.show();
        int dialogwidth = (int)(getScreenWidth(this)*1.00);
        int dialogHeight = (int)(getScreenHeight(this)*1.00);
        dialog3.getWindow().setLayout(dialogwidth,dialogHeight);
    }

    /**
     * Creates a new MediaPlayer on the recorded file each time, releasing and replacing the current
     * mPlayer. Exceptions from setDataSource, prepare or start are swallowed. The completion
     * listener then resets the button text and the chronometer.
     */
    private void startPlaying() {
        if (mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mFileName);
            mPlayer.prepare();
            mPlayer.start();
        } catch (Exception e) { }

        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                VoicePlayStop.setText("Play");
                AudioIsPlaying = false;
                Chronometer.stop();
                // Rebasing to now minus the recorded length makes the stopped chronometer show the
                // clip's duration again.
                Chronometer.setBase(SystemClock.elapsedRealtime()-recordingLength);
            }
        });
    }
    /**
     * Records from the microphone as AMR-NB in a 3GP container into mFileName. MediaRecorder
     * requires the audio source to be set before the output format, and the format before the
     * encoder and prepare(), so the order of these calls matters.
     */
    private void startRecording() {
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);   //CHOOSE TYPE OF AUDIO WHICH WILL BE PLAYED(PHONE BUILT IN MIC ETC)
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);   //SET OUTPUT FORMAT OF FILE
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);    //WHAT TYPE OF ENCODING CHOOSE TO CHOOSE

        try {
            mRecorder.prepare();   //BEFORE RECORDING PREPARE
        } catch (IOException e) {
        }

        mRecorder.start();    //NOW START THE RECORDER
    }
    /**
     * Releases the player and nulls the field. It must only run while a player exists, which the
     * AudioIsPlaying checks and the Play/Stop text ensure.
     */
    private void stopPlaying() {    //WHEN STOP BUTTON IS PRESSED STOP PLAYING
        mPlayer.release();
        mPlayer = null;
    }
    /**
     * Must only follow startRecording. doStoppingStuff and the auto-stop reach it only while
     * recording is 1.
     */
    private void stopRecording() {    //WHEN STOP BUTTON IS PRESSED STOP RECORDING
        try {
            mRecorder.stop();    //STOPS RECORDING
        } catch (RuntimeException e) {
            // A release right after the start leaves no audio; the unusable file is deleted.
            new File(mFileName).delete();
        }
        mRecorder.release();   //RELEASE RECORDING
        mRecorder = null;
    }
    /**
     * For content URIs the size is the stream's available() byte count; for file URIs it is the
     * file length. Any other scheme, or any exception, returns 0, which onActivityResult reports
     * as an unexpected error.
     */
    public long giveImageSize(Uri uri){
        long imageSizeInBytes = 0;
        String uriString = uri.toString();
        String scheme = uri.getScheme();

        if(scheme.equals("content")){
            try (InputStream in = getApplicationContext().getContentResolver().openInputStream(uri)) {
                imageSizeInBytes = in.available();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if(scheme.equals("file")){
            try {
                File file =new File(new URI(uriString));
                imageSizeInBytes = file.length();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return imageSizeInBytes;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){

        // Gallery result: an image of 5,000,000 bytes goes to the cropper, one of 8,000,000 shows
        // "Image is too large", and a size of 0 shows the generic error.
        if(requestCode==ChooseFromGallery&&resultCode==RESULT_OK){
            Uri ImageUri = data.getData();
            long ImageSize = giveImageSize(ImageUri);
            //7 MB
            if(ImageSize>0 && ImageSize<=7000000){
                // The cropper returns here with CROP_IMAGE_ACTIVITY_REQUEST_CODE, handled by the
                // branch below.
                CropImage.activity(ImageUri).start(ChatRequestChat.this);
            }
            else {
                Toast toast;
                if(ImageSize>7000000)
                    toast = Toast.makeText(ChatRequestChat.this, "Image is too large", Toast.LENGTH_SHORT);
                else
                    toast = Toast.makeText(ChatRequestChat.this, "An unexpected error occurred", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER,0,0);
                toast.show();
            }

        }
        // Compresses the cropped file to a bitmap, re-encodes it as JPEG at quality 25 into
        // Image_Byte and sends it as an "Image" message.
        if(requestCode==CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
            final CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if(resultCode==RESULT_OK){
                Uri resultUri = result.getUri();

                CompressedWithoutError = 0;
                try{
                    File Thumbfile = new File(resultUri.getPath());
                    Image_Bitmap = new Compressor(ChatRequestChat.this)
                            .setMaxWidth(250)
                            .setMaxHeight(0)
                            .setQuality(25)
                            .compressToBitmap(Thumbfile);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    Image_Bitmap.compress(Bitmap.CompressFormat.JPEG, 25, baos);
                    Image_Byte = baos.toByteArray();
                }catch(Exception e){
                    CompressedWithoutError = 1;
                    Toast toast = Toast.makeText(ChatRequestChat.this, "An error occurred", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                }
                if(CompressedWithoutError == 0){
                    //all good


                    DatabaseReference ref = Database.child("RequestedChats").child(ChatIdentity).child("Messages").push();
                    final String I_M_ID = ref.getKey();

                    // Uploads to RequestedChats/<chat id>/<key>.jpg. Only after success does it
                    // fetch the download URL, which becomes the message text.
                    Storage.child("RequestedChats").child(ChatIdentity).child(I_M_ID + ".jpg").putBytes(Image_Byte)
                            .addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                                @Override
                                public void onComplete(@NonNull final Task<UploadTask.TaskSnapshot> task) {
                                    if(task.isSuccessful()){
                                        Storage.child("RequestedChats").child(ChatIdentity).child(I_M_ID + ".jpg").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                            @Override
                                            public void onSuccess(Uri uri) {
                                                DownloadUrl = uri.toString();
                                                final Map messageMap = new HashMap();
                                                messageMap.put("From",MyUserId);
                                                messageMap.put("Message",DownloadUrl);
                                                messageMap.put("TimeStamp", ServerValue.TIMESTAMP);
                                                messageMap.put("Type","Image");
                                                messageMap.put("Extra","Default");
                                                messageMap.put("Meta",Stats);
                                                Database.child("RequestedChats").child(ChatIdentity).child("Messages").child(I_M_ID).updateChildren(messageMap, new DatabaseReference.CompletionListener() {
                                                    @Override
                                                    public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {

                                                        // The index entry and toast follow only a message
                                                        // write that succeeded.
                                                        if (databaseError == null){

                                                            // Created stamps the media folder, and Data maps the
                                                            // message key to ".jpg" for later deletion.
                                                            Database.child("Media").child("RequestedChats").child(ChatIdentity).child("MetaData").child("Created").setValue(ServerValue.TIMESTAMP);
                                                            Database.child("Media").child("RequestedChats").child(ChatIdentity).child("Data").child(I_M_ID).setValue(".jpg");
                                                            Toast toast = Toast.makeText(ChatRequestChat.this, "Image Sent", Toast.LENGTH_SHORT);
                                                            toast.setGravity(Gravity.CENTER,0,0);
                                                            toast.show();
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    }
                                    else
                                    {
                                        Toast toast = Toast.makeText(ChatRequestChat.this, "An unexpected error occurred", Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER,0,0);
                                        toast.show();
                                    }


                                }
                            });
                }
            }
            else
                if(resultCode==CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE){
                    // Crop failures only produce the generic toast; the returned exception is not
                    // shown.
                    result.getError();
                    Toast toast = Toast.makeText(ChatRequestChat.this, "An unexpected error occurred", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                }
        }
    }
    /**
     * Back only leaves the screen. Unlike Close, it keeps the chat node, the media and the stored
     * chat ids, and onPause still writes the last-seen time.
     */
    @Override
    public void onBackPressed() {
        ChatRequestChat.super.onBackPressed();
        finish();

    }
    /**
     * Registers a listener that shows an IronSource interstitial as soon as one loads; onCreate
     * requests a load only when the AdMob interstitial fails. When the ad is shown, the display
     * time is saved, the same value AdMob's onAdOpened saves, so one AdTimer spacing throttles
     * both networks.
     */
    private void showInterstitialAdByIronSource(final SP_User userPrefs){

        //Show interstitial ad by IronSource as soon as it is ready

        IronSource.setInterstitialListener(new InterstitialListener() {
            /**
             * Invoked when Interstitial Ad is ready to be shown after load function was called.
             */
            @Override
            public void onInterstitialAdReady() {
                IronSource.showInterstitial();
            }

            /**
             * invoked when there is no Interstitial Ad available after calling load function.
             *
             * @param ironSourceError - ironSourceError object represents the reason of load failure.
             */
            @Override
            public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
            }

            /**
             * Invoked when the Interstitial Ad Unit is opened
             */
            @Override
            public void onInterstitialAdOpened() {

            }

            /**
             * Invoked when the ad is closed and the user is about to return to the application.
             */
            @Override
            public void onInterstitialAdClosed() {
            }

            /**
             * Invoked when the ad failed to show.
             *
             * @param ironSourceError - An object which represents the reason of showInterstitial failure.
             */
            @Override
            public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
            }

            /**
             * Invoked when end user clicked on the interstitial ad
             */
            @Override
            public void onInterstitialAdClicked() {
            }

            /**
             * Invoked before the interstitial ad was opened, and prepares the app for ad display.
             */
            @Override
            public void onInterstitialAdShowSucceeded() {
                //Ad is shown save the data about time
                userPrefs.setLastAdDisplayedTime(System.currentTimeMillis());
            }
        });

    }
    /**
     * Order matters here: the intent extras and Database must be set before setAdapter and the
     * listeners, the six lists must exist before the adapter, and Stats and
     * RRongoingRequestedChatId must be read before the text watcher and role logic use them.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_request_chat);

        mAdView = findViewById(R.id.Ad_CRC);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        final SP_User userPrefs = new SP_User(this);
        IronSource.init(this, Ads.IronSource_AppId, IronSource.AD_UNIT.INTERSTITIAL);
        // An interstitial loads only when at least AppInfo.AdTimer ms have passed since the last
        // one was shown. For example, with a last display at 1,000,000 and a 600,000 timer,
        // loading starts from 1,600,000.
        if (System.currentTimeMillis() >= (userPrefs.loadLastAdDisplayedTime() + AppInfo.AdTimer)) {
            //load ad
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClicked() {}
                @Override
                public void onAdClosed() {}
                @Override
                public void onAdFailedToLoad(int i) {
                    try{
                    IronSource.loadInterstitial();
                    }
                    catch(Exception e){}
                }

                @Override
                public void onAdLeftApplication() {}

                @Override
                public void onAdLoaded() {
                   // The ad is shown as soon as it loads, not at a later point in the chat.
                   mInterstitialAd.show();
                }

                @Override
                public void onAdOpened() {
                    userPrefs.setLastAdDisplayedTime(System.currentTimeMillis());
                }
            });
        }
        showInterstitialAdByIronSource(userPrefs);

        ///
        handlerAd = new Handler();
        // TimeOut is in seconds; for example, 10 becomes 10,000 ms. onDestroy removes this
        // callback.
        handlerAd.postDelayed(new Runnable() {
            @Override
            public void run() {
                ShowInterstitial = true;
            }
        },InterstitialAdLoaderTerm.TimeOut*1000);
        NeverAllowedBefore = true;
        rejectRequestCount = 0;
        canSetTyping = true;
        // CloseClicked is static and shared. It starts at 0 here so onPause writes last-seen times
        // until Close or a chat end increments it.
        CloseClickedUtil.CloseClicked = 0;

        SentRequestPrefs = getSharedPreferences(PREFS_SENT_REQUEST,MODE_PRIVATE);
        SRchatId = SentRequestPrefs.getString(PSR_CHAT_ID, DefaultLastSentRequestChatId);//"Default" is the default value.
        SRpostId  = SentRequestPrefs.getString(PSR_POST_ID, DefaultLastSentRequestPostId);//"Default" is the default value.

        ReceivedChatRequestPrefs    = getSharedPreferences(PREFS_NAME_LAST_POST,MODE_PRIVATE);
        // DEFAULT here means the waiting user has not accepted the request. This value then
        // decides the info banner, whether presence is written and whether a send counts as
        // acceptance.
        RRmyLastPostId              = ReceivedChatRequestPrefs.getString(PREF_POST_ID, DEFAULT);//"DEFAULT" is the default value.
        RRongoingRequestedChatId    = ReceivedChatRequestPrefs.getString(PREF_ON_GOING_CHAT_ID, DEFAULT);

        // API 23 and later get dark status bar icons. API 21–22 cannot do that, so they get a red
        // status bar background instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                // let the window draw the status bar background:
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // finally change the color
                window.setStatusBarColor(this.getResources().getColor(R.color.BubblyRed));
            }
        }

        //For Internet
        networkStateReceiver = new NetworkStateReceiver(this);
        networkStateReceiver.addListener(this);
        // onPause and onDestroy unregister the receiver inside try blocks, and onResume registers
        // it again.
        this.registerReceiver(networkStateReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        //////
        HoldButtonUtility.Hold = 0;
        Intent intent = getIntent();
        ChatIdentity = intent.getStringExtra("CHAT_ID");
        MyUserId = intent.getStringExtra("USER_ID");
        //Stats holds this user's side of the request: "IWasSearching" or "IWasWaiting"
        Stats = intent.getStringExtra("What_You_Were_Doing");

        //MediaPlayers
        mp1 = MediaPlayer.create(ChatRequestChat.this,R.raw.send_message);
        mp2 = MediaPlayer.create(ChatRequestChat.this,R.raw.voice_note_start);
        mp3 = MediaPlayer.create(ChatRequestChat.this,R.raw.voice_note_stop);

        //For Displaying Typing And Online
        OnlineAndTypingStats = findViewById(R.id.CRC_ONLINE_TYPING);

        InfoLayout = findViewById(R.id.CRC_INFO_LAYOUT);

        Close = findViewById(R.id.CRC_CLOSE_BUTTON);
        Back = findViewById(R.id.CRC_BACK_BUTTON);
        SendImage = findViewById(R.id.CRC_SEND_IMAGE);
        SendOrMicrophone = findViewById(R.id.CRC_SEND_OR_MICROPHONE);
        Message = findViewById(R.id.CRC_EDIT_TEXT);
        Scroll = findViewById(R.id.Message_Scroll_In_Edit_Text);
        VoiceMessageStats = findViewById(R.id.CRC_VOICE_MESSAGE_STATS);
        Chronometer = findViewById(R.id.CRC_Chronometer);
        ReleaseToStop = findViewById(R.id.CRC_RELEASE_TO_STOP);
        ButtonsLayout = findViewById(R.id.CRC_BUTTONS_LAYOUT);
        VoiceSend = findViewById(R.id.CRC_VM_SEND);
        VoiceCancel = findViewById(R.id.CRC_VM_CANCEL);
        VoicePlayStop = findViewById(R.id.CRC_VM_PLAY_STOP);
        VoicePlayStop.setText("Play");

        FromList = new ArrayList<>();
        MessageList = new ArrayList<>();
        TimeStampList = new ArrayList<>();
        TypeList = new ArrayList<>();
        ExtraList = new ArrayList<>();
        MetaList = new ArrayList<>();

        audioPrefs = getSharedPreferences(audioPrefsName,MODE_PRIVATE);
        // External cache storage; every new recording overwrites this one file.
        mFileName = getExternalCacheDir().getAbsolutePath();
        mFileName += "/d3rdsVoiceMessage.3gp";
        mPlayer = new MediaPlayer();
        // When the file playback is complete, reset the play button and the chronometer
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                VoicePlayStop.setText("Play");
                AudioIsPlaying = false;
                Chronometer.stop();
                Chronometer.setBase(SystemClock.elapsedRealtime()-recordingLength);
            }
        });

        Database = FirebaseDatabase.getInstance().getReference();
        Storage = FirebaseStorage.getInstance().getReference();


        RecyclerView = findViewById(R.id.CRC_RECYCLER_VIEW);
        RecyclerView.setHasFixedSize(true);
        RecyclerView.setLayoutManager(new LinearLayoutManager(this));
        try{
        // The adapter receives the same list instances that setAdapter appends to, so
        // notifyDataSetChanged shows new messages. If anything here throws, the screen has no
        // message listener at all.
        chatRequestChatAdapter = new ChatRequestChatAdapter(ChatRequestChat.this,FromList,MessageList,TimeStampList,TypeList,ExtraList,MetaList,MyUserId);
        RecyclerView.setAdapter(chatRequestChatAdapter);
        setAdapter();
        }catch(Exception e){}

        // When the list shrinks from the bottom, as when the keyboard opens, it scrolls to the
        // last message after 7 ms.
        RecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom < oldBottom)
                    RecyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try{
                            RecyclerView.smoothScrollToPosition(
                                    RecyclerView.getAdapter().getItemCount() - 1);
                            }catch(Exception e){}
                        }
                    }, 7);
            }
        });


        // Blank input (empty or whitespace only) shows the mic, sets SM_CHOICE to 0, writes
        // "Online" and re-arms canSetTyping. Other input shows the send icon and writes "Typing"
        // once. Presence writes are skipped while networkState is not 1, or while the waiting side
        // has not accepted.
        Message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.toString().isEmpty()){
                    SendOrMicrophone.setImageResource(R.drawable.ic_microphone);
                    SM_CHOICE = 0;
                    if(NetworkStateUtility.networkState == 1){
                    // A waiting user who has not accepted writes no presence at all.
                    if((Stats.equals("IWasWaiting") && RRongoingRequestedChatId.equals("DEFAULT"))){

                    }else {
                        Database.child("RequestedChats").child(ChatIdentity).child("MetaData").child(Stats).setValue("Online");
                        canSetTyping = true;
                    }
                    }
                }
                else
                {
                    // Whitespace-only text is treated as empty; for example, "   " trims to length
                    // 0.
                    if(editable.toString().trim().length() == 0){
                    SendOrMicrophone.setImageResource(R.drawable.ic_microphone);
                    SM_CHOICE = 0;
                    if(NetworkStateUtility.networkState == 1){
                    if((Stats.equals("IWasWaiting") && RRongoingRequestedChatId.equals("DEFAULT"))){

                    }else {
                        Database.child("RequestedChats").child(ChatIdentity).child("MetaData").child(Stats).setValue("Online");
                        canSetTyping = true;
                    }
                    }
                }
                    else {
                        SendOrMicrophone.setImageResource(R.drawable.ic_send);
                        SM_CHOICE = 1;
                        //the text is not blank here, so the user is typing
                        if (NetworkStateUtility.networkState == 1 && canSetTyping == true) {
                            if (!(Stats.equals("IWasWaiting") && RRongoingRequestedChatId.equals("DEFAULT"))) {
                                Database.child("RequestedChats").child(ChatIdentity).child("MetaData").child(Stats).setValue("Typing");
                                canSetTyping = false;

                            }
                        }
                    }
                }
            }
        });




        // The searching side never sees the info banner. The waiting side sees it until its first
        // message accepts the request.
        if(Stats.equals("IWasSearching")){
            Opposite = "IWasWaiting";
            InfoLayout.setVisibility(View.GONE);
        }
        else
            if(Stats.equals("IWasWaiting")){
                Opposite = "IWasSearching";
                if(RRongoingRequestedChatId.equals("DEFAULT")){
                    InfoLayout.setVisibility(View.VISIBLE);
                }
                else
                    InfoLayout.setVisibility(View.GONE);

        }
        listenIfStrangerIsTyping();

        // This click handler only acts in send mode. In that mode the touch listener returns
        // false, so clicks still arrive.
        SendOrMicrophone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SM_CHOICE == 1) {
                    // Surrounding whitespace is dropped; for example, "  hi " is sent as "hi".
                    TEXT_MESSAGE = Message.getText().toString().trim();

                    DatabaseReference ref = Database.child("RequestedChats").child(ChatIdentity).child("Messages").push();
                    T_M_ID = ref.getKey();
                    Map messageMap = new HashMap();
                    messageMap.put("From", MyUserId);
                    messageMap.put("Message", TEXT_MESSAGE);
                    messageMap.put("TimeStamp", ServerValue.TIMESTAMP);
                    messageMap.put("Type", "Text");
                    messageMap.put("Extra", "Default");
                    messageMap.put("Meta", Stats);
                    // Clearing the field triggers the watcher, which writes "Online" and re-arms
                    // canSetTyping.
                    Message.setText("");
                    Database.child("RequestedChats").child(ChatIdentity).child("Messages").child(T_M_ID).updateChildren(messageMap, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                            // Runs only on the first completed send of this screen, because the
                            // counter never drops back to 0.
                            if(ForASingleTimeDo==0){
                                Database.child("RequestedChats").child(ChatIdentity).child("MetaData").child(Stats).setValue("Online");
                                ForASingleTimeDo++;

                            }
                            // A waiting user's message counts as acceptance: it stores the chat as
                            // ongoing, sets Status to "true", hides the banner and removes the
                            // ChatRequest node from the user's own post in LiveFeed/GlobalFeed.
                            if (Stats.equals("IWasWaiting") && RRongoingRequestedChatId.equals(DEFAULT)) {
                                // save the chatId as OnGoing Chat in SharedPrefs
                                ReceivedChatRequestPrefs.edit().putString(PREF_ON_GOING_CHAT_ID, ChatIdentity).apply();
                                RRongoingRequestedChatId = ChatIdentity;
                                // Mark this chat as started/accepted
                                Database.child("RequestedChats").child(ChatIdentity).child("MetaData").child("Status").setValue("true");
                                InfoLayout.setVisibility(View.GONE);

                                Database.child("LiveFeed").child("GlobalFeed").child(RRmyLastPostId).child("ChatRequest").removeValue();
                            }
                            // Every text send refreshes Created and LastMessage in the chat's
                            // MetaData.
                            Database.child("RequestedChats").child(ChatIdentity).child("MetaData").child("Created").setValue(ServerValue.TIMESTAMP);
                            Database.child("RequestedChats").child(ChatIdentity).child("MetaData").child("LastMessage").setValue(TEXT_MESSAGE);
                        }
                    });
                }
            }
        });

        // In mic mode, finger down first checks the permission on API 23 and later. With the
        // permission granted, it sets Hold to 1 and plays the start sound; when the sound ends, a
        // 10 ms timer starts recording only if the finger is still down. A tap that lifts before
        // the sound ends never records. Returning true on down makes the up event arrive here.
        SendOrMicrophone.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (SM_CHOICE == 0) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ContextCompat.checkSelfPermission(ChatRequestChat.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                int count = audioPrefs.getInt(countKeyName, countDefault);
                                // Not granted, no rationale and a stored denial leads to the
                                // settings dialog. Not granted with no stored denial (count 0), or
                                // with a rationale available, leads to the explainer dialog.
                                if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) && count != countDefault) {
                                    showPermissionRequiredDialog();
                                    return false;
                                }

                                showMicPermissionDialog();

                                return false;
                            } else {
                                HoldButtonUtility.Hold = 1;
                                mp2.start();
                                mp2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {

                                        // A 10 ms one-shot timer whose onFinish runs on the main
                                        // thread after the start sound.
                                        new CountDownTimer(10, 10) {

                                            @Override
                                            public void onTick(long l) { }

                                            @Override
                                            public void onFinish() {
                                                if (HoldButtonUtility.Hold == 1) {
                                                    doRecordingStuff();
                                                }
                                            }
                                        }.start();

                                    }
                                });
                            }
                        } else {
                            // Below API 23 the permission is granted at install, so recording
                            // proceeds directly.
                            HoldButtonUtility.Hold = 1;
                            mp2.start();
                            mp2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {

                                    new CountDownTimer(10, 10) {

                                        @Override
                                        public void onTick(long l) { }

                                        @Override
                                        public void onFinish() {
                                            if (HoldButtonUtility.Hold == 1) {
                                                doRecordingStuff();
                                            }
                                        }
                                    }.start();

                                }
                            });
                        }
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Clearing Hold cancels a start still waiting on the sound or timer.
                        // doStoppingStuff stops a recording already in progress.
                        HoldButtonUtility.Hold = 0;
                        doStoppingStuff();
                    }
                }

                return false;
            }
        });

        // Toggles on the button text. Playback restarts the chronometer from 00:00, and stopping
        // restores the recorded length.
        VoicePlayStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(VoicePlayStop.getText().equals("Play")){
                    VoicePlayStop.setText("Stop");
                    AudioIsPlaying = true;
                    Chronometer.setBase(SystemClock.elapsedRealtime());
                    Chronometer.start();
                    startPlaying();
                }
                else
                if(VoicePlayStop.getText().equals("Stop")){
                    VoicePlayStop.setText("Play");
                    AudioIsPlaying = false;
                    Chronometer.stop();
                    Chronometer.setBase(SystemClock.elapsedRealtime()-recordingLength);
                    stopPlaying();
                }

            }
        });

        // Discards the recording by returning to text input. The file stays in the cache until the
        // next recording overwrites it.
        VoiceCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AudioIsPlaying){
                    VoicePlayStop.setText("Play");
                    AudioIsPlaying = false;
                    Chronometer.stop();
                    Chronometer.setBase(SystemClock.elapsedRealtime()-recordingLength);
                    stopPlaying();
                }
                VoiceMessageStats.setVisibility(View.GONE);
                Scroll.setVisibility(View.VISIBLE);
                SendImage.setVisibility(View.VISIBLE);
                SendOrMicrophone.setEnabled(true);
            }
        });
        // Restores the text input, then pushes a key and uploads the cached file as <key>.3gp.
        // Once the download URL arrives, it writes an "Audio" message whose Extra is AudioLength
        // in ms, for example "12400", and indexes the file with ".3gp".
        VoiceSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AudioIsPlaying){
                    VoicePlayStop.setText("Play");
                    AudioIsPlaying = false;
                    Chronometer.stop();
                    Chronometer.setBase(SystemClock.elapsedRealtime()-recordingLength);
                    stopPlaying();
                }
                VoiceMessageStats.setVisibility(View.GONE);
                Scroll.setVisibility(View.VISIBLE);
                SendImage.setVisibility(View.VISIBLE);
                SendOrMicrophone.setEnabled(true);

                DatabaseReference ref = Database.child("RequestedChats").child(ChatIdentity).child("Messages").push();
                final String A_M_ID = ref.getKey();

                Storage.child("RequestedChats").child(ChatIdentity).child(A_M_ID + ".3gp").putFile(Uri.fromFile(new File(mFileName)))
                        .addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onComplete(@NonNull final Task<UploadTask.TaskSnapshot> task) {
                                if(task.isSuccessful()){
                                    Storage.child("RequestedChats").child(ChatIdentity).child(A_M_ID + ".3gp").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                        @Override
                                        public void onSuccess(Uri uri) {
                                            DownloadUrl2 = uri.toString();
                                            final Map messageMap = new HashMap();
                                            messageMap.put("From",MyUserId);
                                            messageMap.put("Message",DownloadUrl2);
                                            messageMap.put("TimeStamp", ServerValue.TIMESTAMP);
                                            messageMap.put("Type","Audio");
                                            messageMap.put("Extra",AudioLength);
                                            messageMap.put("Meta",Stats);
                                            Database.child("RequestedChats").child(ChatIdentity).child("Messages").child(A_M_ID).updateChildren(messageMap, new DatabaseReference.CompletionListener() {
                                                @Override
                                                public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {

                                                    // As with images, only a message write that
                                                    // succeeded is indexed and confirmed.
                                                    if (databaseError == null){

                                                        Database.child("Media").child("RequestedChats").child(ChatIdentity).child("MetaData").child("Created").setValue(ServerValue.TIMESTAMP);
                                                        Database.child("Media").child("RequestedChats").child(ChatIdentity).child("Data").child(A_M_ID).setValue(".3gp");
                                                        Toast toast = Toast.makeText(ChatRequestChat.this, "Voice message sent", Toast.LENGTH_SHORT);
                                                        toast.setGravity(Gravity.CENTER,0,0);
                                                        toast.show();
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                                else
                                {
                                    Toast toast = Toast.makeText(ChatRequestChat.this, "An unexpected error occurred", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER,0,0);
                                    toast.show();
                                }


                            }
                        });

            }
        });

        // Incrementing CloseClicked stops onPause from writing a last-seen time. The role's stored
        // ids are reset, and the chat and media are deleted. Deleting the chat removes Status, so
        // the other side's Status listener ends that chat too.
        Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloseClickedUtil.CloseClicked++;
                //no "chat ended" toast when the user closes the chat himself
                showEndedToast = false;
                if(Stats.equals("IWasSearching")){
                    SentRequestPrefs.edit().putString(PSR_POST_ID,DefaultLastSentRequestPostId).apply();
                    SentRequestPrefs.edit().putString(PSR_CHAT_ID,DefaultLastSentRequestChatId).apply();
                }
                else if(Stats.equals("IWasWaiting")){
                    ReceivedChatRequestPrefs.edit().putString(PREF_ON_GOING_CHAT_ID,DEFAULT).apply();
                }
                cleanMediaAndDatabase();

                finish();
            }
        });
        Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        SendImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent PickAnImageIntent_GET_CONTENT_ACTION = new Intent();
                PickAnImageIntent_GET_CONTENT_ACTION.setType("image/*");
                PickAnImageIntent_GET_CONTENT_ACTION.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(PickAnImageIntent_GET_CONTENT_ACTION, "Select an image"), ChooseFromGallery);
            }
        });

        // A non-null Status is only read. A missing Status makes toString throw, and the catch
        // ends the chat, except on the first callback. After this user's own Close, the deletion
        // fires this listener too, repeating the cleanup without the toast.
        valueEventListener = Database.child("RequestedChats").child(ChatIdentity).child("MetaData").child("Status").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Log.i("VEL","Called");
                try{

                    String StoredValue = dataSnapshot.getValue().toString();


                }catch (Exception e){
                    Log.i("VEL","Catch + Stats " + Stats + statusCallbacks);
                    if(statusCallbacks != 0 ) {
                        Log.i("VEL", "!0");
                        if (Stats.equals("IWasSearching")) {
                            Log.i("VEL", "I Was Searching");
                            CloseClickedUtil.CloseClicked++;
                            SentRequestPrefs.edit().putString(PSR_POST_ID,DefaultLastSentRequestPostId).apply();
                            SentRequestPrefs.edit().putString(PSR_CHAT_ID,DefaultLastSentRequestChatId).apply();
                            cleanMediaAndDatabase();
                            // finish() only schedules closing, so the toast below still shows.
                            finish();
                            if(showEndedToast) {
                                Toast toast = Toast.makeText(ChatRequestChat.this, "Chat ended by stranger.", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }
                        else
                        if(Stats.equals("IWasWaiting")){
                            Log.i("VEL", "I Was Waiting");
                            CloseClickedUtil.CloseClicked++;
                            ReceivedChatRequestPrefs.edit().putString(PREF_ON_GOING_CHAT_ID,DEFAULT).apply();
                            cleanMediaAndDatabase();
                            finish();
                            if(showEndedToast) {
                                Toast toast = Toast.makeText(ChatRequestChat.this, "Chat ended by stranger.", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }
                    }
                }
                // Counts every callback, whether or not Status was present.
                statusCallbacks++;
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }
    /**
     * Cancels the ad timer and detaches the Firebase listeners so no callback touches the finished
     * screen. It also releases the player if it is playing and unregisters the network receiver.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            handlerAd.removeCallbacksAndMessages(null);
        }catch(Exception e){}
        try {
            removeAllValueEventListeners();
        }catch(Exception e){}
        if(AudioIsPlaying){
            VoicePlayStop.setText("Play");
            AudioIsPlaying = false;
            Chronometer.stop();
            Chronometer.setBase(SystemClock.elapsedRealtime()-recordingLength);
            stopPlaying();
        }
        try {
            mp1.release();
            mp2.release();
            mp3.release();
        }catch(Exception e){}
        //For Internet
        try {
            networkStateReceiver.removeListener(this);
            this.unregisterReceiver(networkStateReceiver);
        }catch(Exception e){}
        ///

    }
    /**
     * Connectivity returning does not set networkState here; CheckInternetAsyncTask is started
     * instead.
     */
    @Override
    public void onNetworkAvailable() {
        new CheckInternetAsyncTask(getApplicationContext()).execute();
    }
    @Override
    public void onNetworkUnavailable() {
        // With 0, the text watcher skips all presence writes.
        NetworkStateUtility.networkState = 0;
    }
    /**
     * Until the chat is closed or ended, it writes a server timestamp as this user's presence,
     * which the other side shows as "Last seen". The waiting side writes it only after accepting.
     * It also stops any recording, leaving the Play/Send/Cancel choice visible, and stops
     * playback.
     */
    @Override
    public void onPause() {
        super.onPause();
        IronSource.onPause(this);
        if(CloseClickedUtil.CloseClicked == 0){
            if(Stats.equals("IWasWaiting")){
                if(!RRongoingRequestedChatId.equals(DEFAULT)) {
                    Database.child("RequestedChats").child(ChatIdentity).child("MetaData").child(Stats).setValue(ServerValue.TIMESTAMP);
                }
            }
            else
            if(Stats.equals("IWasSearching")){
                Database.child("RequestedChats").child(ChatIdentity).child("MetaData").child(Stats).setValue(ServerValue.TIMESTAMP);
            }

        }

        //For Internet
        try {
            networkStateReceiver.removeListener(this);
            this.unregisterReceiver(networkStateReceiver);
        }catch(Exception e){}
        ///

        if(VoiceMessageUtility.recording==1) {
            doStoppingStuff();
        }
        if(AudioIsPlaying){
            VoicePlayStop.setText("Play");
            AudioIsPlaying = false;
            Chronometer.stop();
            Chronometer.setBase(SystemClock.elapsedRealtime()-recordingLength);
            stopPlaying();
        }

    }
    /**
     * Re-registers the network receiver that onPause unregistered.
     */
    @Override
    public void onResume() {
        super.onResume();
        IronSource.onResume(this);
        //For Internet
        networkStateReceiver.addListener(this);
        this.registerReceiver(networkStateReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        ///

    }
}
