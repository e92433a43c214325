/*
 * Shows one live chat to the current user, lets them ask to join it, and once both the IWasWaiting
 * and IWasSearching statuses for them read okay, lets them exchange text, image and voice
 * messages. onCreate wires every view and button, and the CAME_FROM extra decides whether the
 * screen opens on the request sheet or goes straight to membership checks; after that, database
 * value and child listeners drive the UI. Displayed messages live in six parallel lists handed to
 * IntruderAdapter, and participant rows live in the static parallel lists of
 * ArrayListLiveChatParticipants, which every insert and removal must keep index-aligned. Messages
 * sent from here are staged in IntruderHelper under their pushed key so their echo from the
 * database can be matched. Every listener kept in a field is detached in onDestroy.
 */
package com.sytarix.tuktuk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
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
import android.widget.PopupMenu;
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

import com.sytarix.tuktuk.file.LiveChatFiles;
import com.sytarix.tuktuk.network.CheckInternetAsyncTask;
import com.sytarix.tuktuk.network.NetworkStateReceiver;
import com.sytarix.tuktuk.network.NetworkStateUtility;
import com.sytarix.tuktuk.sharedprefs.SP_User;
import com.sytarix.tuktuk.user.User;
import com.sytarix.tuktuk.utilities.Ads;
import com.sytarix.tuktuk.utilities.AppInfo;
import com.sytarix.tuktuk.utilities.HoldButtonUtility;
import com.sytarix.tuktuk.utilities.IntruderHelper;
import com.sytarix.tuktuk.utilities.PreventImageAndSoundLeak;
import com.sytarix.tuktuk.utilities.RandomColors;
import com.sytarix.tuktuk.utilities.VoiceMessageUtility;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.OnCompleteListener;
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
 * The activity also listens for connectivity changes through NetworkStateReceiver. The two
 * callbacks at the end of the class keep NetworkStateUtility.networkState current, and every send
 * or presence write in this class checks that the value equals 1 before touching the database.
 */
public class Intruder extends AppCompatActivity implements NetworkStateReceiver.NetworkStateReceiverListener {

    /**
     * Name and id of the IWasWaiting admin of the open chat. An id of "default" means it is not
     * known yet, and getAdminsName skips the name lookup while it holds that value. Because these
     * fields are static, they keep their values after this activity closes, until another chat
     * overwrites them.
     */
    public static String IWasWaitingName = " ";
    public static String IWasWaitingId = "default";
    /**
     * Same pair for the IWasSearching admin, filled by the same paths as the IWasWaiting pair and
     * compared against "default" in the same way.
     */
    public static String IWasSearchingName = " ";
    public static String IWasSearchingId = "default";

    /**
     * Listener on the newest Messages children, attached by setAdapter. It is kept in a field so
     * that onDestroy can detach it from the exact same path.
     */
    private ChildEventListener childEventListener;
    /**
     * vel1 to vel5 hold the value listeners for, in order, MetaData/Safe, MetaData/IWasWaiting,
     * MetaData/IWasSearching, Participant/Default and the user's own entry under
     * LiveChatParticipants/Data. onDestroy removes each one from the same path it was added to.
     */
    private ValueEventListener vel1;
    private ValueEventListener vel2;
    private ValueEventListener vel3;
    private ValueEventListener vel4;
    private ValueEventListener vel5;
    /**
     * childEventListener1 watches every participant entry under LiveChatParticipants/Data, and
     * childEventListener2 watches every presence entry under LiveChatParticipants/Activity.
     */
    private ChildEventListener childEventListener1;
    private ChildEventListener childEventListener2;
    private DatabaseReference Database;
    private StorageReference Storage;
    private MediaPlayer mp1;
    /**
     * Six parallel lists with one entry per displayed message at the same index, handed to
     * IntruderAdapter in onCreate. setAdapter appends to all six at once, so index i in every list
     * always describes the same message.
     */
    private ArrayList<String> FromList;
    private ArrayList<String> MessageList;
    private ArrayList<String> TimeStampList;
    private ArrayList<String> TypeList;
    private ArrayList<String> ExtraList;
    private ArrayList<String> MetaList;
    private RecyclerView RecyclerView;
    private RecyclerView LCP_RecyclerView;
    private IntruderAdapter intruderAdapter;
    private LiveChatParticipantsAdapter liveChatParticipantsAdapter;
    /**
     * Message is the compose field of the chat, and ENTER_MESSAGE is the text field inside the
     * request dialog.
     */
    private EditText Message;
    private EditText ENTER_MESSAGE;
    private boolean SheetNotDisplayed = true;
    private TextView OptionsMenu;
    private Button Request;
    private Dialog dialogMessage;
    private Dialog dialog;
    private Dialog dialog2;
    private Dialog dialog3;
    private ImageButton SendImage;
    private ImageButton SendOrMicrophone;
    /**
     * Chat id taken from the CHAT_ID extra. It appears in every database path, every Storage path
     * and every cache file name that this class uses.
     */
    private String ChatIdentity;
    private String MyUserId;
    /**
     * Key pushed for the text message currently being sent. Audio and image uploads keep their
     * key in a local, so each upload's callbacks see their own message's key.
     */
    private String T_M_ID;
    private Button SendRequest;
    private Button CancelRequest;
    /**
     * Taken from the CAME_FROM extra. The value "LFRC" selects the request flow; any other value
     * assumes the user is opening a chat they already belong to.
     */
    private String CameFrom;
    /**
     * Holds "okay", "someone_there" or "stopped", as set by checkDataOfParticipant,
     * listenForSafeValue and onCreate. The Request button and the request dialog branch on this
     * value to decide whether a request may be written.
     */
    private String AboutLiveChat;
    private LiveChatFiles liveChatFiles;
    private RandomColors randomColors;
    /**
     * JPEG bytes of the cropped and compressed image, produced in onActivityResult and uploaded
     * with putBytes.
     */
    private byte[] Image_Byte;
    private Bitmap Image_Bitmap;
    private String GSF_ID;
    private ImageView Back;
    private TextView LC_Info;
    private ConstraintLayout MessagingLayout;
    private ConstraintLayout InfoLayout;
    /**
     * Becomes true only when listenIfAmPartOfTheChat sees both statuses "okay" and no KickedOut
     * value. It gates presence writes, updates to the preview files, and the "left" write on
     * leaving.
     */
    private boolean IAmPartOfThisChat = false;
    private ConstraintLayout LiveChatFoundSheetLayout;
    private Button Cancel;
    private Button Confirm;
    private Button Pr_NN;
    private Button Pr_S;
    private Button Mp_NN;
    private Button Mp_C;
    /**
     * True between pressing Play and either pressing Stop or reaching the end of playback. Cancel,
     * Send and onPause use it to stop playback first.
     */
    private boolean AudioIsPlaying = false;
    private MediaPlayer mp2;
    private MediaPlayer mp3;
    /**
     * Wall-clock length of the last recording in milliseconds, kept as a string and sent as the
     * Extra field of an audio message.
     */
    private String AudioLength;
    private long recordingStopTime;
    private long recordingStartTime;
    /**
     * Chronometer time that elapsed during the last recording. It is used to put the chronometer
     * back to the full length after playback stops.
     */
    private long recordingLength;
    private ScrollView Scroll;
    private ConstraintLayout VoiceMessageStats;
    private Chronometer Chronometer;
    private Handler handler;
    private LinearLayout ButtonsLayout;
    private Button VoiceSend;
    private Button VoiceCancel;
    private Button VoicePlayStop;
    private TextView ReleaseToStop;
    /**
     * 0 puts the right-hand button in microphone mode, where the touch listener records; 1 puts it
     * in send mode, where the click listener sends text. The TextWatcher switches between the two.
     */
    private int SM_CHOICE = 0;
    private PopupMenu popupMenu;
    /**
     * The Count key in these prefs stays 0 until the microphone permission is denied through the
     * dialog, after which it is 1. The touch listener uses it to choose between the explanation
     * dialog and the settings dialog.
     */
    final String audioPrefsName = "Audio";
    final String countKey = "Count";
    final int defaultValue = 0;
    SharedPreferences audioPrefs;
    /**
     * Request code for the gallery picker; onActivityResult matches it to start the crop step.
     */
    private static final int ChooseFromGallery = 1;
    /**
     * Stays 0 until an image compression fails; onActivityResult uploads only while it is 0.
     */
    private int CompressedWithoutError;
    private boolean Inject = true;
    private String TEXT_MESSAGE;
    private String DownloadUrl;
    private String DownloadUrl2;
    private InterstitialAd mInterstitialAd;
    private final String TAG = Intruder.class.getSimpleName();
    private NetworkStateReceiver networkStateReceiver;
    /**
     * Allows exactly one "typing" write per typing burst. The TextWatcher clears it after writing
     * "typing" and sets it again when the field empties or the user leaves.
     */
    private boolean canSetTyping;
    private AdView mAdView;
    /**
     * Path of the single voice-message file in the external cache, set in onCreate. Every new
     * recording overwrites it, and both playback and upload read it.
     */
    private static String mFileName;
    private MediaRecorder mRecorder;
    private MediaPlayer mPlayer;
    /**
     * True once this screen has written a join request. It lets the listeners tell this user's own
     * pending or declined request apart from one that was sent earlier.
     */
    private boolean HaveSentRequest;

    /**
     * Sets the starting values of the fields. Views, database references and listeners are only
     * created later, in onCreate.
     */
    public Intruder() {
        mPlayer = null;
        CompressedWithoutError = 0;
        liveChatFiles = new LiveChatFiles();
        randomColors = new RandomColors();
        HaveSentRequest = false;
    }

    /**
     * Keeps AboutLiveChat and the info text in step with the single pending request slot at
     * Participant/Default. When both status fields are missing the slot is free. When the slot is
     * held by another UserId, new requests are blocked. When the slot holds this user's own
     * request, only the text changes, and only after this screen has sent the request. A snapshot
     * that has statuses but no UserId is ignored and leaves the previous state in place.
     */
    private void checkDataOfParticipant() {
        vel4 =
                Database.child("Chats").child(ChatIdentity).child("Participant").child("Default").addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        String IWasWaiting = dataSnapshot.child("IWasWaiting").getValue(String.class);
                        String IWasSearching = dataSnapshot.child("IWasSearching").getValue(String.class);
                        String UserId = dataSnapshot.child("UserId").getValue(String.class);

                        if (IWasWaiting == null && IWasSearching == null) {
                            AboutLiveChat = "okay";
                            LC_Info.setText("By pressing the request button you can request the admin of this chat to participate in this conversation.");
                        } else if (UserId == null) {
                            return;
                        } else if (!UserId.equals(User.UserId)) {
                            AboutLiveChat = "someone_there";
                            LC_Info.setText("Wait for a moment someone's already sent a request to join this conversation.");
                        } else if (HaveSentRequest) {
                            LC_Info.setText("Your request has been sent please wait for their response.");
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Switches the input bar into recording mode and starts recording into mFileName. The
     * chronometer base is set to elapsedRealtime so that it counts up from 00:00. Setting
     * VoiceMessageUtility.recording to 1 tells doStoppingStuff and onPause that there is a
     * recording to stop.
     */
    private void doRecordingStuff() {
        Scroll.setVisibility(View.INVISIBLE);
        SendImage.setVisibility(View.GONE);
        VoiceMessageStats.setVisibility(View.VISIBLE);
        ButtonsLayout.setVisibility(View.GONE);
        ReleaseToStop.setVisibility(View.VISIBLE);
        Chronometer.setBase(SystemClock.elapsedRealtime());
        VoiceMessageUtility.recording = 1;
        Chronometer.start();
        recordingStartTime = System.currentTimeMillis();
        SendOrMicrophone.setBackgroundResource(R.drawable.circular_bg_red);
        startRecording();
        // The handler is kept in a field so that doStoppingStuff can cancel the pending auto-stop
        // with removeCallbacksAndMessages(null) when the user releases the button early.
        handler = new Handler();
        // Stops the recording automatically once the time limit is reached
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs after 301000 ms, that is 301 seconds or five minutes and one second of
                // holding, and ends the recording even if the button is still held. The mic button
                // stays disabled until Send or Cancel enables it again.
                VoiceMessageUtility.recording = 0;
                SendOrMicrophone.setEnabled(false);
                Chronometer.stop();
                SendOrMicrophone.setBackgroundColor(Color.TRANSPARENT);
                stopRecording();
                mp3.start();
                recordingStopTime = System.currentTimeMillis();
                // Two lengths are kept. recordingLength comes from the chronometer and is only
                // used for display, while AudioLength comes from wall-clock time and is what gets
                // sent. For example, a start at 1000 and a stop at 13500 give AudioLength "12500".
                Intruder.this.recordingLength = SystemClock.elapsedRealtime() - Chronometer.getBase();
                AudioLength = String.valueOf(recordingStopTime - recordingStartTime);
                ReleaseToStop.setVisibility(View.GONE);
                ButtonsLayout.setVisibility(View.VISIBLE);
            }
        }, 301000L);
    }

    /**
     * Ends a recording only when VoiceMessageUtility.recording is 1, so a release that happens
     * before recording began, during the start chime or the 10 ms timer, does nothing here. The
     * auto-stop is cancelled first so that the delayed runnable cannot stop the recorder a second
     * time. The stop chime then plays and the Send, Cancel and Play buttons appear.
     */
    private void doStoppingStuff() {
        if (VoiceMessageUtility.recording == 1) {
            handler.removeCallbacksAndMessages(null);
            VoiceMessageUtility.recording = 0;
            SendOrMicrophone.setEnabled(false);
            Chronometer.stop();
            recordingStopTime = System.currentTimeMillis();
            SendOrMicrophone.setBackgroundColor(Color.TRANSPARENT);
            stopRecording();
            mp3.start();
            recordingLength = SystemClock.elapsedRealtime() - Chronometer.getBase();
            AudioLength = String.valueOf(recordingStopTime - recordingStartTime);
            ReleaseToStop.setVisibility(View.GONE);
            ButtonsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills in the two admin rows of the participant list. If neither cached id file reads back as
     * the marker string compared here, the ids come from those local files. Otherwise MetaData is
     * read once and both ids are cached. In both cases each id is appended to UserIdList, and the
     * other five lists get a default row at that id's indexOf position, marked "admin", before the
     * names and activity listeners are started.
     */
    private void getAdminsId() {
        if (!liveChatFiles.readFromFile("LiveChats_" + ChatIdentity + "_IWasWaitingId.txt", Intruder.this).replace("\n", "").equals("exception123456789123456789") && !liveChatFiles.readFromFile("LiveChats_" + ChatIdentity + "_IWasSearchingId.txt", Intruder.this).replace("\n", "").equals("exception123456789123456789")) {
            String IWasWaitingAdminId = liveChatFiles.readFromFile("LiveChats_" + ChatIdentity + "_IWasWaitingId.txt", Intruder.this).replace("\n", "");
            String IWasSearchingAdminId = liveChatFiles.readFromFile("LiveChats_" + ChatIdentity + "_IWasSearchingId.txt", Intruder.this).replace("\n", "");
            IWasWaitingId = IWasWaitingAdminId;
            IWasSearchingId = IWasSearchingAdminId;

            // Each insert uses the index that indexOf reports for the id just appended. While the
            // lists are aligned, that is the newest index: with three rows already present, the
            // waiting admin lands at 3 and the searching admin at 4.
            ArrayListLiveChatParticipants.UserIdList.add(IWasWaitingAdminId);
            ArrayListLiveChatParticipants.UserIdList.add(IWasSearchingAdminId);
            int IWasWaitingAdminIdPosition = ArrayListLiveChatParticipants.UserIdList.indexOf(IWasWaitingAdminId);
            int IWasSearchingAdminIdPosition = ArrayListLiveChatParticipants.UserIdList.indexOf(IWasSearchingAdminId);
            ArrayListLiveChatParticipants.ActiveList.add(IWasWaitingAdminIdPosition, "default");
            ArrayListLiveChatParticipants.NameList.add(IWasWaitingAdminIdPosition, " ");
            ArrayListLiveChatParticipants.PositionList.add(IWasWaitingAdminIdPosition, "admin");
            // Fixed starting colour for the row. getAdminsName or setAdminName replaces it with
            // randomColors.getColor() once a name is known.
            ArrayListLiveChatParticipants.ColorList.add(IWasWaitingAdminIdPosition, Color.parseColor("#00C853"));
            ArrayListLiveChatParticipants.LongPressedList.add(IWasWaitingAdminIdPosition, "false");
            ArrayListLiveChatParticipants.ActiveList.add(IWasSearchingAdminIdPosition, "default");
            ArrayListLiveChatParticipants.NameList.add(IWasSearchingAdminIdPosition, " ");
            ArrayListLiveChatParticipants.PositionList.add(IWasSearchingAdminIdPosition, "admin");
            ArrayListLiveChatParticipants.ColorList.add(IWasSearchingAdminIdPosition, Color.parseColor("#00C853"));
            ArrayListLiveChatParticipants.LongPressedList.add(IWasSearchingAdminIdPosition, "false");
            // Names are filled in only after the rows exist, because both name paths look up the
            // row by indexOf and skip ids that are not yet in UserIdList.
            getAdminsName();
            listenForAdminIWasWaitingActivity();
            listenForAdminIWasSearchingActivity();
            liveChatParticipantsAdapter.notifyDataSetChanged();
        } else {

            Database.child("Chats").child(ChatIdentity).child("MetaData").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    String IWasWaitingAdminId = dataSnapshot.child("IWasWaitingUserId").getValue(String.class);
                    String IWasSearchingAdminId = dataSnapshot.child("IWasSearchingUserId").getValue(String.class);
                    // If MetaData lacks either admin id, nothing is cached, no rows are added and
                    // no admin activity listeners are attached.
                    if (IWasWaitingAdminId == null || IWasSearchingAdminId == null) {
                        return;
                    }
                    IWasWaitingId = IWasWaitingAdminId;
                    IWasSearchingId = IWasSearchingAdminId;
                    // Caching the ids here lets the next opening of this chat take the file branch
                    // above and skip this database read.
                    liveChatFiles.writeInFile("LiveChats_" + ChatIdentity + "_IWasWaitingId.txt", Intruder.this, IWasWaitingAdminId);
                    liveChatFiles.writeInFile("LiveChats_" + ChatIdentity + "_IWasSearchingId.txt", Intruder.this, IWasSearchingAdminId);
                    ArrayListLiveChatParticipants.UserIdList.add(IWasWaitingAdminId);
                    ArrayListLiveChatParticipants.UserIdList.add(IWasSearchingAdminId);
                    int IWasWaitingAdminIdPosition = ArrayListLiveChatParticipants.UserIdList.indexOf(IWasWaitingAdminId);
                    int IWasSearchingAdminIdPosition = ArrayListLiveChatParticipants.UserIdList.indexOf(IWasSearchingAdminId);
                    ArrayListLiveChatParticipants.ActiveList.add(IWasWaitingAdminIdPosition, "default");
                    ArrayListLiveChatParticipants.NameList.add(IWasWaitingAdminIdPosition, " ");
                    ArrayListLiveChatParticipants.PositionList.add(IWasWaitingAdminIdPosition, "admin");
                    ArrayListLiveChatParticipants.ColorList.add(IWasWaitingAdminIdPosition, Color.parseColor("#00C853"));
                    ArrayListLiveChatParticipants.LongPressedList.add(IWasWaitingAdminIdPosition, "false");
                    ArrayListLiveChatParticipants.ActiveList.add(IWasSearchingAdminIdPosition, "default");
                    ArrayListLiveChatParticipants.NameList.add(IWasSearchingAdminIdPosition, " ");
                    ArrayListLiveChatParticipants.PositionList.add(IWasSearchingAdminIdPosition, "admin");
                    ArrayListLiveChatParticipants.ColorList.add(IWasSearchingAdminIdPosition, Color.parseColor("#00C853"));
                    ArrayListLiveChatParticipants.LongPressedList.add(IWasSearchingAdminIdPosition, "false");
                    getAdminsName();
                    listenForAdminIWasWaitingActivity();
                    listenForAdminIWasSearchingActivity();
                    liveChatParticipantsAdapter.notifyDataSetChanged();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }


    }

    /**
     * Resolves each admin's display name on its own. A cached name file is used directly.
     * Otherwise setAdminName fetches the name and writes the cache, but only once the id has moved
     * off its "default" value. The name goes into NameList at that id's row together with a fresh
     * random colour, so admins may get different colours each time the chat is opened.
     */
    private void getAdminsName() {

        if (liveChatFiles.readFromFile("LiveChats_" + ChatIdentity + "_IWasWaitingName.txt", Intruder.this).replace("\n", "").equals("exception123456789123456789")) {
            if (!IWasWaitingId.equals("default")) {
                setAdminName(IWasWaitingId);
            }
        } else {
            IWasWaitingName = liveChatFiles.readFromFile("LiveChats_" + ChatIdentity + "_IWasWaitingName.txt", Intruder.this).replace("\n", "");
            int IWasWaitingAdminIdPosition = ArrayListLiveChatParticipants.UserIdList.indexOf(IWasWaitingId);
            // A cached name whose id has no row is kept in the static field but is not shown.
            if (IWasWaitingAdminIdPosition <= -1) {
            } else {
                ArrayListLiveChatParticipants.NameList.set(IWasWaitingAdminIdPosition, IWasWaitingName);
                ArrayListLiveChatParticipants.ColorList.set(IWasWaitingAdminIdPosition, randomColors.getColor());
                liveChatParticipantsAdapter.notifyDataSetChanged();
            }
        }

        if (liveChatFiles.readFromFile("LiveChats_" + ChatIdentity + "_IWasSearchingName.txt", Intruder.this).replace("\n", "").equals("exception123456789123456789")) {
            if (!IWasSearchingId.equals("default")) {
                setAdminName(IWasSearchingId);
            }
        } else {
            IWasSearchingName = liveChatFiles.readFromFile("LiveChats_" + ChatIdentity + "_IWasSearchingName.txt", Intruder.this).replace("\n", "");
            int IWasSearchingAdminIdPosition = ArrayListLiveChatParticipants.UserIdList.indexOf(IWasSearchingId);
            if (IWasSearchingAdminIdPosition <= -1) {
            } else {
                ArrayListLiveChatParticipants.NameList.set(IWasSearchingAdminIdPosition, IWasSearchingName);
                ArrayListLiveChatParticipants.ColorList.set(IWasSearchingAdminIdPosition, randomColors.getColor());
                liveChatParticipantsAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Queries the content provider at the parsed URI with "android_id" as the only selection
     * argument, and returns column 1 of the first row as lowercase hex; a stored value of 255, for
     * example, gives "ff". An empty cursor, fewer than two columns, or a value that is not numeric
     * all give null. The cursor is closed on every path that obtains one.
     */
    private static String getGsfAndroidId(Context context) {
        Uri URI = Uri.parse("content://com.google.android.gsf.gservices");
        String ID_KEY = "android_id";
        String[] params = {ID_KEY};
        Cursor c = context.getContentResolver().query(URI, null, null, params, null);

        if (c != null && (!c.moveToFirst() || c.getColumnCount() < 2)) {
            if (!c.isClosed()) {
                c.close();
            }
            return null;
        }
        if (c != null) {
            try {
                return Long.toHexString(Long.parseLong(c.getString(1)));
            } catch (NumberFormatException e) {
                return null;
            } finally {
                if (!c.isClosed()) {
                    c.close();
                }
            }
        }
        return null;
    }

    /**
     * Returns the height of the default display in pixels, as reported by Display.getSize. The
     * dialogs in this class pair it with getScreenWidth so that they fill the whole screen.
     */
    public static int getScreenHeight(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size.y;
    }

    /**
     * Width counterpart of getScreenHeight, taken from the x component of the same Display.getSize
     * result.
     */
    public static int getScreenWidth(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size.x;
    }

    /**
     * Reads a participant's name once from Users/<id>/Name and writes it, with a random colour,
     * into that id's row. Because the read is asynchronous, the row is looked up again when the
     * result arrives. If the participant left in the meantime, indexOf gives -1 and nothing
     * changes. Both adapters are refreshed afterwards.
     */
    private void goGrabParticipantName(final String UserId) {
        Database.child("Users").child(UserId).child("Name").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String Name = dataSnapshot.getValue(String.class);
                if (Name == null) {
                    return;
                }
                // Any exception while the lists are being updated is swallowed, and the row keeps
                // its blank name.
                try {
                    int FriendPosition = ArrayListLiveChatParticipants.UserIdList.indexOf(UserId);
                    if (FriendPosition <= -1) {
                    } else {
                        ArrayListLiveChatParticipants.NameList.set(FriendPosition, Name);
                        ArrayListLiveChatParticipants.ColorList.set(FriendPosition, randomColors.getColor());
                        liveChatParticipantsAdapter.notifyDataSetChanged();
                        intruderAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Mirrors MetaData/IWasSearching into the searching admin's ActiveList entry. "Online" and
     * "Typing" become "Online" and "typing...". Any other value is parsed as a millisecond
     * timestamp and shown as "Last seen " followed by the text from GetTimeAgo. A missing value or
     * one that does not parse throws inside the try, is ignored, and leaves the last shown state
     * in place.
     */
    private void listenForAdminIWasSearchingActivity() {
        vel3 =
                Database.child("Chats").child(ChatIdentity).child("MetaData").child("IWasSearching").addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        try {
                            String S = dataSnapshot.getValue().toString();
                            if (S == null) {
                                return;
                            }
                            if (S.equals("Online")) {

                                int IWasSearchingPosition = ArrayListLiveChatParticipants.UserIdList.indexOf(IWasSearchingId);
                                if (IWasSearchingPosition <= -1) {
                                    return;
                                }
                                ArrayListLiveChatParticipants.ActiveList.set(IWasSearchingPosition, "Online");
                                liveChatParticipantsAdapter.notifyDataSetChanged();

                            } else if (S.equals("Typing")) {

                                int IWasSearchingPosition = ArrayListLiveChatParticipants.UserIdList.indexOf(IWasSearchingId);
                                if (IWasSearchingPosition <= -1) {
                                    return;
                                }
                                ArrayListLiveChatParticipants.ActiveList.set(IWasSearchingPosition, "typing...");
                                liveChatParticipantsAdapter.notifyDataSetChanged();

                            } else {

                                String TimeAgo = GetTimeAgo.getTimeAgo(Long.parseLong(S), Intruder.this);
                                // An empty or null result from GetTimeAgo leaves the previous
                                // status on screen instead of showing "Last seen " with nothing
                                // after it.
                                if (TimeAgo == null || TimeAgo.isEmpty()) {
                                    return;
                                }

                                int IWasSearchingPosition = ArrayListLiveChatParticipants.UserIdList.indexOf(IWasSearchingId);
                                if (IWasSearchingPosition <= -1) {
                                    return;
                                }
                                ArrayListLiveChatParticipants.ActiveList.set(IWasSearchingPosition, "Last seen " + TimeAgo);
                                liveChatParticipantsAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Same mapping as listenForAdminIWasSearchingActivity, applied to MetaData/IWasWaiting and the
     * waiting admin's row, with the listener kept in vel2.
     */
    private void listenForAdminIWasWaitingActivity() {
        vel2 =
                Database.child("Chats").child(ChatIdentity).child("MetaData").child("IWasWaiting").addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        try {
                            String S = dataSnapshot.getValue().toString();
                            if (S == null) {
                                return;
                            }
                            if (S.equals("Online")) {

                                int IWasWaitingPosition = ArrayListLiveChatParticipants.UserIdList.indexOf(IWasWaitingId);
                                if (IWasWaitingPosition <= -1) {
                                    return;
                                }
                                ArrayListLiveChatParticipants.ActiveList.set(IWasWaitingPosition, "Online");
                                liveChatParticipantsAdapter.notifyDataSetChanged();

                            } else if (S.equals("Typing")) {

                                int IWasWaitingPosition = ArrayListLiveChatParticipants.UserIdList.indexOf(IWasWaitingId);
                                if (IWasWaitingPosition <= -1) {
                                    return;
                                }
                                ArrayListLiveChatParticipants.ActiveList.set(IWasWaitingPosition, "typing...");
                                liveChatParticipantsAdapter.notifyDataSetChanged();

                            } else {

                                String TimeAgo = GetTimeAgo.getTimeAgo(Long.parseLong(S), Intruder.this);
                                if (TimeAgo == null || TimeAgo.isEmpty()) {
                                    return;
                                }

                                int IWasWaitingPosition = ArrayListLiveChatParticipants.UserIdList.indexOf(IWasWaitingId);
                                if (IWasWaitingPosition <= -1) {
                                    return;
                                }
                                ArrayListLiveChatParticipants.ActiveList.set(IWasWaitingPosition, "Last seen " + TimeAgo);
                                liveChatParticipantsAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Tracks the presence of ordinary participants under LiveChatParticipants/Activity, keyed by
     * user id. Only onChildChanged is handled, so a participant's state appears after its first
     * change while this screen is open; until then the row keeps "default". The values are the
     * lowercase ones this class writes itself: "online", "typing", or a server timestamp, shown as
     * "Online", "typing...", or "Last Seen " plus the GetTimeAgo text.
     */
    private void listenForLCP_Activity() {
        childEventListener2 =
                Database.child("Chats").child(ChatIdentity).child("LiveChatParticipants").child("Activity").addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                    }

                    @Override
                    public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                        try {
                            String UserId = dataSnapshot.getKey();
                            String Active = dataSnapshot.child("Active").getValue().toString();
                            // A missing Active child throws in the toString call above and is
                            // swallowed by the catch, so only the empty-string case reaches this
                            // check.
                            if (UserId == null || Active.isEmpty()) {
                                return;
                            }
                            if (Active.equals("online")) {

                                int ParticipantPosition = ArrayListLiveChatParticipants.UserIdList.indexOf(UserId);
                                if (ParticipantPosition <= -1) {
                                    return;
                                }
                                ArrayListLiveChatParticipants.ActiveList.set(ParticipantPosition, "Online");
                                liveChatParticipantsAdapter.notifyDataSetChanged();

                            } else if (Active.equals("typing")) {

                                int ParticipantPosition = ArrayListLiveChatParticipants.UserIdList.indexOf(UserId);
                                if (ParticipantPosition <= -1) {
                                    return;
                                }
                                ArrayListLiveChatParticipants.ActiveList.set(ParticipantPosition, "typing...");
                                liveChatParticipantsAdapter.notifyDataSetChanged();

                            } else {

                                String TimeAgo = GetTimeAgo.getTimeAgo(Long.parseLong(Active), Intruder.this);
                                if (TimeAgo == null || TimeAgo.isEmpty()) {
                                    return;
                                }

                                int ParticipantPosition = ArrayListLiveChatParticipants.UserIdList.indexOf(UserId);
                                if (ParticipantPosition <= -1) {
                                    return;
                                }
                                ArrayListLiveChatParticipants.ActiveList.set(ParticipantPosition, "Last Seen " + TimeAgo);
                                liveChatParticipantsAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                        }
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
                });
    }

    /**
     * Watches MetaData/Safe. If the value is absent, the chat is treated as ended: the user's
     * LiveChats entry is deleted, a toast is shown and the activity finishes, whatever way it was
     * opened. Only the LFRC entry reads the value itself, where "true" closes the chat to requests
     * and "false" opens it; any other string changes nothing.
     */
    private void listenForSafeValue() {
        vel1 =
                Database.child("Chats").child(ChatIdentity).child("MetaData").child("Safe").addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        String Safe_Value = dataSnapshot.getValue(String.class);
                        if (Safe_Value != null) {
                            if (CameFrom.equals("LFRC")) {

                                if (Safe_Value.equals("true")) {
                                    AboutLiveChat = "stopped";
                                    LC_Info.setText("Sorry this chat isn't accepting requests anymore.");
                                } else if (Safe_Value.equals("false")) {
                                    AboutLiveChat = "okay";
                                    LC_Info.setText("By pressing the request button you can request the admin of this chat to participate in this conversation.");
                                }
                            }
                        } else {
                            Database.child("Users").child(User.UserId).child("LiveChats").child(ChatIdentity).removeValue();
                            Toast toast = Toast.makeText(Intruder.this, "Live Chat Ended", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            finish();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Watches the current user's own entry under LiveChatParticipants/Data. When both statuses are
     * "okay" and there is no KickedOut value, the screen switches to messaging and starts the
     * participant, admin, activity and message listeners. A decline from either side only ends the
     * flow if this screen sent the request. The join branch runs again each time the entry changes
     * while both statuses still read "okay".
     */
    private void listenIfAmPartOfTheChat() {
        vel5 =
                Database.child("Chats").child(ChatIdentity).child("LiveChatParticipants").child("Data").child(User.UserId).addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        String I_Was_Waiting = dataSnapshot.child("IWasWaiting").getValue(String.class);
                        String I_Was_Searching = dataSnapshot.child("IWasSearching").getValue(String.class);
                        String Kicked_Out = dataSnapshot.child("KickedOut").getValue(String.class);
                        if (I_Was_Waiting == null || I_Was_Searching == null || Kicked_Out != null) {
                        } else {
                            if (I_Was_Waiting.equals("okay") && I_Was_Searching.equals("okay")) {
                                IAmPartOfThisChat = true;
                                setLCPAdapterData();
                                InfoLayout.setVisibility(View.GONE);
                                MessagingLayout.setVisibility(View.VISIBLE);
                                LiveChatFoundSheetLayout.setVisibility(View.GONE);
                                getAdminsId();
                                listenForLCP_Activity();
                                // Allows the messaging views to show images and play sounds now
                                // that the user is a member. For the LFRC entry, onCreate had
                                // switched this off.
                                PreventImageAndSoundLeak.canSee = true;
                                if (CameFrom.equals("LFRC")) {
                                    // For the LFRC entry, records the moment of joining under the
                                    // user's LiveChats entry, using the server clock rather than
                                    // the device clock.
                                    Database.child("Users").child(User.UserId).child("LiveChats").child(ChatIdentity).child("MetaData").child("Created").setValue(ServerValue.TIMESTAMP);
                                }
                                setAdapter();
                            } else if ((I_Was_Waiting.equals("declined") || I_Was_Searching.equals("declined")) && HaveSentRequest) {
                                IAmPartOfThisChat = false;
                                LC_Info.setText("Sorry your request has been declined : (");
                                Request.setVisibility(View.GONE);
                            }
                        }

                        // A KickedOut value of "true" hides both lists and the input bar, shows
                        // the info text and deletes the user's LiveChats entry; the activity
                        // itself stays open. Any other KickedOut value has already blocked the
                        // join branch above but triggers nothing here.
                        if (Kicked_Out == null) {
                        } else if (Kicked_Out.equals("true")) {
                            RecyclerView.setVisibility(View.GONE);
                            LCP_RecyclerView.setVisibility(View.GONE);
                            MessagingLayout.setVisibility(View.GONE);
                            InfoLayout.setVisibility(View.VISIBLE);
                            LC_Info.setText("You have been kicked out of the chat.");
                            IAmPartOfThisChat = false;
                            Database.child("Users").child(User.UserId).child("LiveChats").child(ChatIdentity).removeValue();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Opens the system details page for this app, where the user can grant the microphone
     * permission after it was permanently denied.
     */
    private void openAppSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Attaches to the last five Messages and to every message added after them, appending each one
     * to the six display lists. A message whose key is staged in IntruderHelper was sent from this
     * screen: its staged values are used, From is set to User.UserId, and the staged entry is
     * removed, so each staged message is used exactly once. Every other message is read from the
     * snapshot.
     */
    private void setAdapter() {
        childEventListener =
                Database.child("Chats").child(ChatIdentity).child("Messages").limitToLast(5).addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                        String Key = dataSnapshot.getKey();
                        int KeyPosition = -1;
                        try {
                            KeyPosition = IntruderHelper.KeyList.indexOf(Key);
                        } catch (Exception e) {
                        }

                        // For messages sent from here, the displayed time is the local
                        // System.currentTimeMillis taken when the message was sent, not the server
                        // timestamp that was written to the database.
                        if (KeyPosition > -1) {
                            FromList.add(User.UserId);
                            MessageList.add(IntruderHelper.MessageList.get(KeyPosition));
                            TimeStampList.add(IntruderHelper.TimestampList.get(KeyPosition));
                            TypeList.add(IntruderHelper.TypeList.get(KeyPosition));
                            ExtraList.add(IntruderHelper.ExtraList.get(KeyPosition));
                            MetaList.add(IntruderHelper.MetaList.get(KeyPosition));
                            // Members also update this chat's preview row in ArrayListLiveChats
                            // and the three preview files with the newest message. Since every
                            // added message overwrites them, the last one added wins.
                            if (IAmPartOfThisChat) {
                                int ChatIdPosition = ArrayListLiveChats.ChatIdList.indexOf(ChatIdentity);
                                if (ChatIdPosition <= -1) {
                                } else {
                                    ArrayListLiveChats.TimestampList.set(ChatIdPosition, IntruderHelper.TimestampList.get(KeyPosition));
                                    ArrayListLiveChats.TypeList.set(ChatIdPosition, IntruderHelper.TypeList.get(KeyPosition));
                                    ArrayListLiveChats.MessageList.set(ChatIdPosition, IntruderHelper.MessageList.get(KeyPosition));
                                }
                                liveChatFiles.writeInFile("LiveChats_" + ChatIdentity + "_TimeStamp.txt", Intruder.this, IntruderHelper.TimestampList.get(KeyPosition));
                                liveChatFiles.writeInFile("LiveChats_" + ChatIdentity + "_Type.txt", Intruder.this, IntruderHelper.TypeList.get(KeyPosition));
                                liveChatFiles.writeInFile("LiveChats_" + ChatIdentity + "_Message.txt", Intruder.this, IntruderHelper.MessageList.get(KeyPosition));
                            }
                            // The staged entry is removed from all six helper lists at the same
                            // index, so the helper lists stay aligned for any other sends that are
                            // still pending.
                            IntruderHelper.KeyList.remove(KeyPosition);
                            IntruderHelper.MessageList.remove(KeyPosition);
                            IntruderHelper.TimestampList.remove(KeyPosition);
                            IntruderHelper.TypeList.remove(KeyPosition);
                            IntruderHelper.ExtraList.remove(KeyPosition);
                            IntruderHelper.MetaList.remove(KeyPosition);
                        } else {
                            String From = dataSnapshot.child("From").getValue(String.class);
                            String Message = dataSnapshot.child("Message").getValue(String.class);
                            // TimeStamp is read with toString because the sender writes it through
                            // ServerValue.TIMESTAMP, which is stored as a number rather than a
                            // string.
                            String TimeStamp = dataSnapshot.child("TimeStamp").getValue().toString();
                            String Type = dataSnapshot.child("Type").getValue(String.class);
                            String MetaData = dataSnapshot.child("Meta").getValue(String.class);
                            // Extra is kept only for Audio and Text messages, where it holds the
                            // recording length or the sender id. Images and any other type get
                            // "Default".
                            if ("Audio".equals(Type) || "Text".equals(Type)) {
                                String Extra = dataSnapshot.child("Extra").getValue(String.class);
                                ExtraList.add(Extra);
                            } else {
                                ExtraList.add("Default");
                            }
                            FromList.add(From);
                            MessageList.add(Message);
                            TimeStampList.add(TimeStamp);
                            TypeList.add(Type);
                            MetaList.add(MetaData);
                            if (IAmPartOfThisChat) {
                                int ChatIdPosition = ArrayListLiveChats.ChatIdList.indexOf(ChatIdentity);
                                if (ChatIdPosition <= -1) {
                                } else {
                                    ArrayListLiveChats.TimestampList.set(ChatIdPosition, TimeStamp);
                                    ArrayListLiveChats.TypeList.set(ChatIdPosition, Type);
                                    ArrayListLiveChats.MessageList.set(ChatIdPosition, Message);
                                }
                                liveChatFiles.writeInFile("LiveChats_" + ChatIdentity + "_TimeStamp.txt", Intruder.this, TimeStamp);
                                liveChatFiles.writeInFile("LiveChats_" + ChatIdentity + "_Type.txt", Intruder.this, Type);
                                liveChatFiles.writeInFile("LiveChats_" + ChatIdentity + "_Message.txt", Intruder.this, Message);
                            }
                        }
                        intruderAdapter.notifyDataSetChanged();
                        // Scrolls to the newest message. With the five-message window, the first
                        // load triggers this five times, ending at the last message.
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
                });
    }

    /**
     * Reads an admin's name once from Users/<id>/Name. It stores the name in the static field and
     * cache file that match the admin, then shows it in that admin's row with a random colour. An
     * id that matches neither admin still updates its row but is not cached.
     */
    private void setAdminName(final String UserId) {
        Database.child("Users").child(UserId).child("Name").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String Name = dataSnapshot.getValue(String.class);
                if (Name == null) {
                    return;
                }
                if (UserId.equals(IWasWaitingId)) {
                    IWasWaitingName = Name;
                    liveChatFiles.writeInFile("LiveChats_" + ChatIdentity + "_IWasWaitingName.txt", Intruder.this, IWasWaitingName);
                } else if (UserId.equals(IWasSearchingId)) {
                    IWasSearchingName = Name;
                    liveChatFiles.writeInFile("LiveChats_" + ChatIdentity + "_IWasSearchingName.txt", Intruder.this, IWasSearchingName);
                }
                int UserIdPosition = ArrayListLiveChatParticipants.UserIdList.indexOf(UserId);
                if (UserIdPosition <= -1) {
                } else {
                    ArrayListLiveChatParticipants.NameList.set(UserIdPosition, Name);
                    ArrayListLiveChatParticipants.ColorList.set(UserIdPosition, randomColors.getColor());
                    liveChatParticipantsAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Keeps the participant rows in step with LiveChatParticipants/Data, one child per user id.
     * Only entries approved by both admins and not kicked get a row. Each row is added with blank
     * defaults, and goGrabParticipantName then fills in the name. Later changes to an entry can
     * add, remove or leave a row, as handled in onChildChanged.
     */
    private void setLCPAdapterData() {
        childEventListener1 =
                Database.child("Chats").child(ChatIdentity).child("LiveChatParticipants").child("Data").addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                        String I_Was_Waiting = dataSnapshot.child("IWasWaiting").getValue(String.class);
                        String I_Was_Searching = dataSnapshot.child("IWasSearching").getValue(String.class);
                        String Kicked_Out = dataSnapshot.child("KickedOut").getValue(String.class);
                        // Entries that are skipped: those missing a status, those with any
                        // KickedOut value, and those not marked "okay" by both admins.
                        if (I_Was_Waiting == null || I_Was_Searching == null || Kicked_Out != null) {
                            return;
                        } else if (!I_Was_Waiting.equals("okay") || !I_Was_Searching.equals("okay")) {
                            return;
                        }
                        String UserId = dataSnapshot.getKey();
                        int UserIdPosition = ArrayListLiveChatParticipants.UserIdList.indexOf(UserId);
                        // A user already present, such as an admin added by getAdminsId, is not
                        // added twice. A new participant starts with a blank name, "default"
                        // activity and position, and the fixed colour, until goGrabParticipantName
                        // fills these in.
                        if (UserId == null) {
                        } else if (UserIdPosition <= -1) {
                            ArrayListLiveChatParticipants.UserIdList.add(UserId);
                            ArrayListLiveChatParticipants.ActiveList.add("default");
                            ArrayListLiveChatParticipants.NameList.add(" ");
                            ArrayListLiveChatParticipants.PositionList.add("default");
                            ArrayListLiveChatParticipants.ColorList.add(Color.parseColor("#00C853"));
                            ArrayListLiveChatParticipants.LongPressedList.add("false");
                            goGrabParticipantName(UserId);
                            liveChatParticipantsAdapter.notifyDataSetChanged();
                            intruderAdapter.notifyDataSetChanged();
                        }
                    }

                    // Handles three transitions of one participant's entry. Becoming approved adds
                    // the row just as onChildAdded would, "left" on either status removes it, and
                    // a KickedOut value of "true" removes it. The kicked check runs after the
                    // status checks, so for an entry marked both left and kicked, the first match
                    // removes the row and the second finds nothing.
                    @Override
                    public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                        String I_Was_Waiting = dataSnapshot.child("IWasWaiting").getValue(String.class);
                        String I_Was_Searching = dataSnapshot.child("IWasSearching").getValue(String.class);
                        String Kicked_Out = dataSnapshot.child("KickedOut").getValue(String.class);
                        String UserId = dataSnapshot.getKey();
                        if (I_Was_Waiting == null || I_Was_Searching == null) {
                        } else if ((I_Was_Waiting.equals("okay") && I_Was_Searching.equals("okay") && Kicked_Out == null)) {
                            int UserIdPosition = ArrayListLiveChatParticipants.UserIdList.indexOf(UserId);
                            if (UserId == null) {
                            } else if (UserIdPosition <= -1) {
                                ArrayListLiveChatParticipants.UserIdList.add(UserId);
                                ArrayListLiveChatParticipants.ActiveList.add("default");
                                ArrayListLiveChatParticipants.NameList.add(" ");
                                ArrayListLiveChatParticipants.PositionList.add("default");
                                ArrayListLiveChatParticipants.ColorList.add(Color.parseColor("#00C853"));
                                ArrayListLiveChatParticipants.LongPressedList.add("false");
                                goGrabParticipantName(UserId);
                                liveChatParticipantsAdapter.notifyDataSetChanged();
                                intruderAdapter.notifyDataSetChanged();
                            }
                        } else if (I_Was_Waiting.equals("left") || I_Was_Searching.equals("left")) {
                            if (UserId == null) {
                            } else {
                                int ParticipantPosition = ArrayListLiveChatParticipants.UserIdList.indexOf(UserId);
                                if (ParticipantPosition <= -1) {
                                } else {

                                    // The toast names the participant once their name has loaded,
                                    // uses a generic text while the name is still blank, and is
                                    // skipped when the participant is this user.
                                    if (!ArrayListLiveChatParticipants.NameList.get(ParticipantPosition).equals(" ") && !UserId.equals(User.UserId)) {
                                        String toastText = ArrayListLiveChatParticipants.NameList.get(ParticipantPosition) + " has left the chat.";
                                        Toast toaster = Toast.makeText(Intruder.this, toastText, Toast.LENGTH_SHORT);
                                        toaster.setGravity(Gravity.CENTER, 0, 0);
                                        toaster.show();
                                    } else if (!UserId.equals(User.UserId)) {
                                        Toast toaster = Toast.makeText(Intruder.this, "A person has left the chat.", Toast.LENGTH_SHORT);
                                        toaster.setGravity(Gravity.CENTER, 0, 0);
                                        toaster.show();
                                    }
                                    // All six lists drop the same index together, so the rows
                                    // after it stay matched across every list.
                                    ArrayListLiveChatParticipants.UserIdList.remove(ParticipantPosition);
                                    ArrayListLiveChatParticipants.NameList.remove(ParticipantPosition);
                                    ArrayListLiveChatParticipants.ActiveList.remove(ParticipantPosition);
                                    ArrayListLiveChatParticipants.PositionList.remove(ParticipantPosition);
                                    ArrayListLiveChatParticipants.ColorList.remove(ParticipantPosition);
                                    ArrayListLiveChatParticipants.LongPressedList.remove(ParticipantPosition);
                                    liveChatParticipantsAdapter.notifyDataSetChanged();
                                    intruderAdapter.notifyDataSetChanged();
                                }
                            }
                        }

                        if (Kicked_Out == null) {
                            return;
                        } else if (UserId == null) {
                            return;
                        } else if (Kicked_Out.equals("true")) {
                            int ParticipantPosition = ArrayListLiveChatParticipants.UserIdList.indexOf(UserId);
                            if (ParticipantPosition <= -1) {
                            } else {

                                if (!ArrayListLiveChatParticipants.NameList.get(ParticipantPosition).equals(" ") && !UserId.equals(User.UserId)) {
                                    String toastText = ArrayListLiveChatParticipants.NameList.get(ParticipantPosition) + " has been kicked out from the chat.";
                                    Toast toaster = Toast.makeText(Intruder.this, toastText, Toast.LENGTH_SHORT);
                                    toaster.setGravity(Gravity.CENTER, 0, 0);
                                    toaster.show();
                                } else if (!UserId.equals(User.UserId)) {
                                    Toast toaster = Toast.makeText(Intruder.this, "A person has been kicked out from the chat.", Toast.LENGTH_SHORT);
                                    toaster.setGravity(Gravity.CENTER, 0, 0);
                                    toaster.show();
                                }
                                ArrayListLiveChatParticipants.UserIdList.remove(ParticipantPosition);
                                ArrayListLiveChatParticipants.NameList.remove(ParticipantPosition);
                                ArrayListLiveChatParticipants.ActiveList.remove(ParticipantPosition);
                                ArrayListLiveChatParticipants.PositionList.remove(ParticipantPosition);
                                ArrayListLiveChatParticipants.ColorList.remove(ParticipantPosition);
                                ArrayListLiveChatParticipants.LongPressedList.remove(ParticipantPosition);
                                liveChatParticipantsAdapter.notifyDataSetChanged();
                                intruderAdapter.notifyDataSetChanged();
                            }
                        }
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
                });
    }

    /**
     * Explains why the microphone is needed and, on confirm, asks for RECORD_AUDIO through Dexter.
     * A denial stores count 1 in audioPrefs. After that, the touch listener only shows this dialog
     * again when the system says a rationale should be shown, and otherwise shows the settings
     * dialog. A grant does nothing more here; the user presses the mic again to record.
     */
    private void showMicPermissionDialog() {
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
                Dexter.withActivity(Intruder.this).withPermission(Manifest.permission.RECORD_AUDIO).withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {

                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        audioPrefs.edit().putInt(countKey, 1).apply();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Continuing the request lets the system permission prompt still appear in
                        // the case where a rationale is due.
                        token.continuePermissionRequest();
                    }
                }).check();
                // The dialog is dismissed right after the request starts, without waiting for the
                // user's answer to the system prompt.
                dialog.dismiss();
            }
        });
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Multiplying by 1.0 keeps the full screen size, so the dialog window covers the whole
        // display, and its transparent background lets the layout draw its own frame.
        dialog.getWindow().setLayout((int) (Intruder.getScreenWidth(Intruder.this) * 1.0),
                (int) (Intruder.getScreenHeight(Intruder.this) * 1.0));
    }

    /**
     * Shown when the microphone permission was denied and no rationale is due. Its settings button
     * opens the app details page through openAppSettings, where the permission can be granted by
     * hand.
     */
    private void showPermissionRequiredDialog() {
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
        dialog3.show();
        dialog3.getWindow().setLayout((int) (Intruder.getScreenWidth(Intruder.this) * 1.0),
                (int) (Intruder.getScreenHeight(Intruder.this) * 1.0));

    }

    /**
     * Collects the join message and writes the request into the shared Participant/Default slot.
     * The AboutLiveChat check is repeated at send time because the listeners may have changed it
     * while the dialog was open. A blank message or an unrecognised state keeps the dialog open;
     * every other case, including no connection, closes it.
     */
    private void showRequestMessageDialog() {
        dialogMessage = new Dialog(this);
        dialogMessage.setContentView(R.layout.dailog_enter_request_message);
        ENTER_MESSAGE = dialogMessage.findViewById(R.id.E_MESSAGE);
        SendRequest = dialogMessage.findViewById(R.id.E_SEND_REQUEST);
        SendRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkStateUtility.networkState != 1) {
                    Toast toast = Toast.makeText(Intruder.this, "No Internet Connection", Toast.LENGTH_SHORT);
                    toast.show();
                } else if (AboutLiveChat.equals("okay")) {
                    final String Message = ENTER_MESSAGE.getText().toString().trim();
                    if (Message.equals("")) {
                        Toast toast = Toast.makeText(Intruder.this, "Write your message !", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;
                    }
                    // setValue replaces the whole slot. checkDataOfParticipant then sees this
                    // UserId with both statuses "requested", and because HaveSentRequest is now
                    // true it shows the waiting text.
                    HaveSentRequest = true;
                    Request.setVisibility(View.GONE);
                    Map map = new HashMap();
                    map.put("UserId", User.UserId);
                    map.put("Message", Message);
                    map.put("IWasWaiting", "requested");
                    map.put("IWasSearching", "requested");
                    Database.child("Chats").child(ChatIdentity).child("Participant").child("Default").setValue(map);
                } else if (AboutLiveChat.equals("someone_there")) {
                    Toast toast = Toast.makeText(Intruder.this, "Wait for a moment someone's already sent a request to join this conversation.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (AboutLiveChat.equals("stopped")) {
                    Toast toast = Toast.makeText(Intruder.this, "Sorry this chat isn't accepting requests anymore.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    return;
                }
                dialogMessage.dismiss();
            }
        });
        CancelRequest = dialogMessage.findViewById(R.id.E_CANCEL_REQUEST);
        CancelRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogMessage.dismiss();
            }
        });
        dialogMessage.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogMessage.setCanceledOnTouchOutside(false);
        dialogMessage.show();
        dialogMessage.getWindow().setLayout((int) (Intruder.getScreenWidth(Intruder.this) * 1.0),
                (int) (Intruder.getScreenHeight(Intruder.this) * 1.0));
    }

    /**
     * Plays the single recording file from the start, releasing the last MediaPlayer and using a
     * new one each time. A failure in setDataSource, prepare or start is swallowed. On completion
     * the button goes back to Play and the chronometer freezes at the full recording length: a
     * recordingLength of 12000 ms sets the base 12 seconds in the past, so it reads 00:12.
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
        } catch (Exception e) {
        }
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                VoicePlayStop.setText("Play");
                AudioIsPlaying = false;
                Chronometer.stop();
                Intruder.this.Chronometer.setBase(SystemClock.elapsedRealtime() - recordingLength);
            }
        });
    }

    /**
     * Records the microphone into mFileName as 3GP with AMR narrowband, overwriting any earlier
     * recording. The settings are applied in the order MediaRecorder needs: source, output format,
     * output file, encoder, and then prepare before start.
     */
    private void startRecording() {
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        try {
            mRecorder.prepare();
        } catch (IOException e) {
        }
        mRecorder.start();
    }

    /**
     * Releases the current player and clears the field. The next startPlaying call creates a new
     * player.
     */
    private void stopPlaying() {
        mPlayer.release();
        mPlayer = null;
    }

    /**
     * Stops and releases the recorder so the file is finished before it is played or uploaded.
     * Callers only reach this after startRecording has set mRecorder.
     */
    private void stopRecording() {
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // A release right after the start leaves no audio; the unusable file is deleted.
            new File(mFileName).delete();
        }
        mRecorder.release();
        mRecorder = null;
    }

    /**
     * Returns the size in bytes of the picked image, or 0 when it cannot be measured. Content URIs
     * are measured with the opened stream's available() count, file URIs with File.length, and any
     * other scheme keeps 0. onActivityResult treats 0 as an error, so a failure here shows "An
     * unexpected error occurred" instead of opening the cropper.
     */
    public long giveImageSize(Uri uri) {
        String uriString = uri.toString();
        long sizeFile = 0;
        String scheme = uri.getScheme();
        if (scheme.equals("content")) {
            try (InputStream fileInputStream = getApplicationContext().getContentResolver().openInputStream(uri)) {
                sizeFile = fileInputStream.available();
            } catch (Exception e) {
                e.printStackTrace();
                return sizeFile;
            }
        }
        if (scheme.equals("file")) {
            try {
                File file = new File(new URI(uriString));
                sizeFile = file.length();
            } catch (Exception e) {
                e.printStackTrace();
                return sizeFile;
            }
        }
        return sizeFile;
    }

    /**
     * Two steps of the image flow arrive here: the gallery pick, with request code 1, and the
     * cropper's result. A picked file between 1 and 7000000 bytes opens the cropper; a
     * 6500000-byte file passes, while a 7200000-byte file gets "Image is too large". A crop result
     * is compressed and uploaded to Storage at Chats/<chat>/<key>.jpg. The message is written with
     * the download URL only after that URL has arrived.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        if (requestCode == ChooseFromGallery && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            long size = giveImageSize(uri);
            if (size > 0 && size <= 7000000) {
                CropImage.activity(uri).start(this);
            } else {
                Toast toast;
                if (size > 7000000) {
                    toast = Toast.makeText(Intruder.this, "Image is too large", Toast.LENGTH_SHORT);
                } else {
                    toast = Toast.makeText(Intruder.this, "An unexpected error occurred", Toast.LENGTH_SHORT);
                }
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                CompressedWithoutError = 0;
                try {
                    File file = new File(resultUri.getPath());
                    // Compressor produces a bitmap at quality 25 from the cropped file, and that
                    // bitmap is encoded again as JPEG at quality 25 to make the upload bytes.
                    Image_Bitmap =
                            new Compressor(this)
                                    .setMaxWidth(250)
                                    .setMaxHeight(0)
                                    .setQuality(25)
                                    .compressToBitmap(file);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    Image_Bitmap.compress(Bitmap.CompressFormat.JPEG, 25, baos);
                    Image_Byte = baos.toByteArray();
                } catch (Exception e) {
                    CompressedWithoutError = 1;
                    Toast toast = Toast.makeText(Intruder.this, "An error occurred", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                // The upload happens only while CompressedWithoutError is still 0; it is reset for
                // each crop result, and the catch block above sets it to 1.
                if (CompressedWithoutError == 0) {
                    // push() only creates a unique key on the device. The same key names both the
                    // Storage object and the message node, which keeps the two linked.
                    DatabaseReference newChild = Database.child("Chats").child(ChatIdentity).child("Messages").push();
                    final String I_M_ID = newChild.getKey();
                    Storage.child("Chats").child(ChatIdentity).child(I_M_ID + ".jpg").putBytes(Image_Byte).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onComplete(@NonNull final Task<UploadTask.TaskSnapshot> task) {
                            if (task.isSuccessful()) {
                                Storage.child("Chats").child(ChatIdentity).child(I_M_ID + ".jpg").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                    @Override
                                    public void onSuccess(Uri imageUri) {
                                        DownloadUrl = imageUri.toString();

                                        // The message is staged in IntruderHelper under its key
                                        // before the database write, so setAdapter's onChildAdded
                                        // recognises the echo and uses these values.
                                        if (Inject) {
                                            Inject = false;
                                            IntruderHelper.KeyList.add(I_M_ID);
                                            IntruderHelper.MessageList.add(DownloadUrl);
                                            IntruderHelper.TimestampList.add(String.valueOf(System.currentTimeMillis()));
                                            IntruderHelper.TypeList.add("Image");
                                            IntruderHelper.ExtraList.add("Default");
                                            IntruderHelper.MetaList.add("X");
                                            Inject = true;
                                        }

                                        // ServerValue.TIMESTAMP makes the database fill in its own
                                        // time. Readers of this node, as in setAdapter, therefore
                                        // get a number for TimeStamp.
                                        final Map map = new HashMap();
                                        map.put("From", User.UserId);
                                        map.put("Message", DownloadUrl);
                                        map.put("TimeStamp", ServerValue.TIMESTAMP);
                                        map.put("Type", "Image");
                                        map.put("Extra", "Default");
                                        map.put("Meta", "X");
                                        Database.child("Chats").child(ChatIdentity).child("Messages").child(I_M_ID).updateChildren(map,
                                                new DatabaseReference.CompletionListener() {
                                                    @Override
                                                    public void onComplete(@Nullable final DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                                        // After the message write succeeds, the Media entry
                                                        // records the file extension under the same message
                                                        // key, and a confirmation toast is shown.
                                                        if (databaseError == null) {
                                                            Database.child("Media").child("Chats").child(ChatIdentity).child("Data").child(I_M_ID).setValue(".jpg");
                                                            Toast toast = Toast.makeText(Intruder.this, "Image Sent", Toast.LENGTH_SHORT);

                                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                                            toast.show();
                                                        }
                                                    }
                                                });
                                    }
                                });
                            } else {
                                Toast toast = Toast.makeText(Intruder.this, "An unexpected error occurred", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }
                    });
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
                Toast toast = Toast.makeText(Intruder.this, "An unexpected error occurred", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    /**
     * When a member leaves with the system back key, the server time is written into their Active
     * field. Other screens show that through listenForLCP_Activity as "Last Seen". Non-members
     * leave no presence entry.
     */
    @Override
    public void onBackPressed() {
        if (IAmPartOfThisChat) {
            Database.child("Chats").child(ChatIdentity).child("LiveChatParticipants").child("Activity").child(User.UserId).child("Active").setValue(ServerValue.TIMESTAMP);
            canSetTyping = true;
        }
        finish();
    }

    // -------- ** ON CREATE **

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the whole screen in one pass. It clears the shared lists, sets up ads, the status
        // bar and the network receiver, reads the extras, binds the views and their listeners, and
        // finally chooses the starting flow from CAME_FROM. The listeners that fill the lists are
        // attached last, after both adapters exist, because their callbacks call
        // notifyDataSetChanged on those adapters.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intruder);

        // The helper and participant lists are static and shared, so they are cleared first. This
        // drops rows and staged messages left over from a previously opened chat before any
        // listener refills them.
        IntruderHelper.KeyList.clear();
        IntruderHelper.MessageList.clear();
        IntruderHelper.TimestampList.clear();
        IntruderHelper.TypeList.clear();
        IntruderHelper.ExtraList.clear();
        IntruderHelper.MetaList.clear();

        ArrayListLiveChatParticipants.UserIdList.clear();
        ArrayListLiveChatParticipants.NameList.clear();
        ArrayListLiveChatParticipants.ActiveList.clear();
        ArrayListLiveChatParticipants.PositionList.clear();
        ArrayListLiveChatParticipants.LongPressedList.clear();
        ArrayListLiveChatParticipants.ColorList.clear();

        // -------- ** CAN SET TYPING

        canSetTyping = true;

        // Loads the banner ad into its view. It runs independently of the interstitial timing
        // below.
        mAdView = findViewById(R.id.Ad_I);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // SP_User stores the time an interstitial was last displayed. Both ad networks' callbacks
        // update it.
        final SP_User sp_user = new SP_User(Intruder.this);

        // -------- ** IRONSOURCE

        IronSource.init(Intruder.this, Ads.IronSource_AppId, IronSource.AD_UNIT.INTERSTITIAL);

        // -------- ** AD MOB

        if (System.currentTimeMillis() >= sp_user.loadLastAdDisplayedTime() + AppInfo.AdTimer) {

            // An interstitial is requested only when AppInfo.AdTimer milliseconds have passed
            // since the last display stored in SP_User. For example, if AdTimer were 600000 and
            // the last display happened at time T, opening this screen before T + 600000 skips the
            // interstitial completely.
            mInterstitialAd = new InterstitialAd(Intruder.this);
            mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
            // The ad is shown as soon as it loads, and opening it records the time. If loading
            // fails, an IronSource interstitial is loaded instead, and the IronSource listener
            // below shows it once it is ready.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    mInterstitialAd.show();
                }

                @Override
                public void onAdOpened() {
                    sp_user.setLastAdDisplayedTime(System.currentTimeMillis());
                }

                @Override
                public void onAdClosed() {

                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    try {
                        IronSource.loadInterstitial();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onAdClicked() {

                }

                @Override
                public void onAdLeftApplication() {

                }
            });
        }

        // In this class, loadInterstitial is only called from the AdMob failure callback, so this
        // listener shows an IronSource ad only in that fallback case. A successful show records
        // the display time in the same way.
        IronSource.setInterstitialListener(new InterstitialListener() {
            @Override
            public void onInterstitialAdReady() {
                IronSource.showInterstitial();
            }

            @Override
            public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {

            }

            @Override
            public void onInterstitialAdOpened() {

            }

            @Override
            public void onInterstitialAdClosed() {

            }

            @Override
            public void onInterstitialAdShowSucceeded() {
                sp_user.setLastAdDisplayedTime(System.currentTimeMillis());
            }

            @Override
            public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {

            }

            @Override
            public void onInterstitialAdClicked() {

            }
        });


        // On Marshmallow and later, the status bar gets dark icons on a light background. On
        // Lollipop up to Marshmallow, which cannot draw dark icons, the bar is coloured BubblyRed
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.BubblyRed));
        }

        // The receiver reports connectivity broadcasts to this activity. onPause unregisters it
        // and onResume registers it again, each inside its own error handling.
        networkStateReceiver = new NetworkStateReceiver(this);
        networkStateReceiver.addListener(this);
        this.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // The three extras must be present: ChatIdentity builds every path, and CameFrom is
        // compared with equals in several places without a null check.
        Intent intent = getIntent();
        ChatIdentity = intent.getStringExtra("CHAT_ID");
        MyUserId = intent.getStringExtra("MY_ID");
        CameFrom = intent.getStringExtra("CAME_FROM");
        mp1 = MediaPlayer.create(Intruder.this, R.raw.send_message);
        // The GSF id computed by getGsfAndroidId is kept in GSF_ID; it may be null when the
        // provider gives no usable row.
        GSF_ID = getGsfAndroidId(Intruder.this);

        mp1 = MediaPlayer.create(this, R.raw.send_message);
        // mp2 is the chime played before recording starts, and mp3 is the chime played when
        // recording stops. Both are created once here and reused for every voice message.
        mp2 = MediaPlayer.create(this, R.raw.voice_note_start);
        mp3 = MediaPlayer.create(this, R.raw.voice_note_stop);

        Scroll = findViewById(R.id.I_Message_Scroll_In_Edit_Text);
        VoiceMessageStats = findViewById(R.id.I_VOICE_MESSAGE_STATS);
        Chronometer = findViewById(R.id.I_Chronometer);
        ReleaseToStop = findViewById(R.id.I_RELEASE_TO_STOP);
        ButtonsLayout = findViewById(R.id.I_BUTTONS_LAYOUT);
        VoiceSend = findViewById(R.id.I_VM_SEND);
        VoiceCancel = findViewById(R.id.I_VM_CANCEL);
        VoicePlayStop = findViewById(R.id.I_VM_PLAY_STOP);
        VoicePlayStop.setText("Play");
        SendOrMicrophone = findViewById(R.id.I_SEND_OR_MICROPHONE);
        SendImage = findViewById(R.id.I_SEND_IMAGE);
        Message = findViewById(R.id.I_EDIT_TEXT);
        InfoLayout = findViewById(R.id.I_LIVE_CHAT_INFO_LAYOUT);
        MessagingLayout = findViewById(R.id.I_MESSAGING_FIELD_LAYOUT);
        Back = findViewById(R.id.I_BACK_BUTTON);
        OptionsMenu = findViewById(R.id.I_OPTION_MENU);
        Request = findViewById(R.id.I_REQUEST);
        LC_Info = findViewById(R.id.I_LC_INFO);
        LiveChatFoundSheetLayout = findViewById(R.id.I_LIVE_CHAT_FOUND_SCREEN_SHEET);
        // Messaging stays hidden and the info panel stays visible until listenIfAmPartOfTheChat
        // confirms membership and swaps them.
        MessagingLayout.setVisibility(View.GONE);
        InfoLayout.setVisibility(View.VISIBLE);
        LCP_RecyclerView = findViewById(R.id.I_LCP_RECYCLER_VIEW);

        // For the LFRC entry, images and sounds are switched off until the join branch of
        // listenIfAmPartOfTheChat switches them back on.
        if (CameFrom.equals("LFRC")) {
            PreventImageAndSoundLeak.canSee = false;
        }

        audioPrefs = getSharedPreferences(audioPrefsName, MODE_PRIVATE);
        // The recording file sits in the app's external cache under a fixed name, so only one
        // voice message exists on the device at a time.
        mFileName = getExternalCacheDir().getAbsolutePath();
        mFileName += "/d3rdsVoiceMessage.3gp";
        // This first player only carries the completion listener. startPlaying replaces it with a
        // new player for each playback.
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                VoicePlayStop.setText("Play");
                AudioIsPlaying = false;
                Chronometer.stop();
                Intruder.this.Chronometer.setBase(SystemClock.elapsedRealtime() - recordingLength);
            }
        });

        Storage = FirebaseStorage.getInstance().getReference();
        FromList = new ArrayList<String>();
        MessageList = new ArrayList<String>();
        TimeStampList = new ArrayList<String>();
        TypeList = new ArrayList<String>();
        ExtraList = new ArrayList<String>();
        MetaList = new ArrayList<String>();

        Database = FirebaseDatabase.getInstance().getReference();

        // When the bottom of the message list moves up, as when the keyboard opens, the last item
        // is scrolled into view after a 7 ms delay so the scroll runs after the new layout. Any
        // exception, such as one caused by a missing adapter, is swallowed.
        RecyclerView = findViewById(R.id.I_RECYCLER_VIEW);
        RecyclerView.setHasFixedSize(true);
        RecyclerView.setLayoutManager(new LinearLayoutManager(Intruder.this));
        try {
            intruderAdapter = new IntruderAdapter(this, FromList, MessageList, TimeStampList, TypeList, ExtraList, MetaList);
            RecyclerView.setAdapter(intruderAdapter);
        } catch (Exception e) {
        }
        RecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom < oldBottom) {
                    RecyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                RecyclerView.smoothScrollToPosition(RecyclerView.getAdapter().getItemCount() - 1);
                            } catch (Exception e) {
                            }
                        }
                    }, 7);
                }
            }
        });

        // Participants appear in a horizontal strip. Its adapter is given the chat id and shows
        // the static ArrayListLiveChatParticipants rows that the listeners fill.
        LCP_RecyclerView.setHasFixedSize(true);
        LCP_RecyclerView.setLayoutManager(new LinearLayoutManager(Intruder.this, LinearLayoutManager.HORIZONTAL, false));
        try {
            liveChatParticipantsAdapter = new LiveChatParticipantsAdapter(Intruder.this, ChatIdentity);
            LCP_RecyclerView.setAdapter(liveChatParticipantsAdapter);
        } catch (Exception e) {
        }

        // With no connection, a toast is shown. When the state is "okay", the request dialog
        // opens. For "someone_there" or "stopped", a toast explains why no request can be sent.
        // While AboutLiveChat has not been set yet, nothing opens.
        Request.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkStateUtility.networkState != 1) {
                    Toast toast = Toast.makeText(Intruder.this, "No Internet Connection", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if ("okay".equals(AboutLiveChat)) {
                    showRequestMessageDialog();
                } else if ("someone_there".equals(AboutLiveChat)) {
                    Toast toast = Toast.makeText(Intruder.this, "Wait for a moment someone's already sent a request to join this conversation.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if ("stopped".equals(AboutLiveChat)) {
                    Toast toast = Toast.makeText(Intruder.this, "Sorry this chat isn't accepting requests anymore.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });

        // Switches the right-hand button between microphone and send mode, and publishes the
        // member's presence. Empty or whitespace-only text means microphone mode and "online". Any
        // visible character means send mode and a single "typing" write.
        Message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().isEmpty()) {
                    SendOrMicrophone.setImageResource(R.drawable.ic_microphone);
                    SM_CHOICE = 0;
                    // Presence writes need a connection and membership, but the icon and mode
                    // switch happen either way.
                    if (NetworkStateUtility.networkState != 1 || !IAmPartOfThisChat) {
                        return;
                    }
                    Database.child("Chats").child(ChatIdentity).child("LiveChatParticipants").child("Activity").child(User.UserId).child("Active").setValue("online");
                    canSetTyping = true;
                } else if (editable.toString().trim().length() != 0) {
                    SendOrMicrophone.setImageResource(R.drawable.ic_send);
                    SM_CHOICE = 1;
                    // Only one "typing" write is made per burst. Typing "hello" writes once, on
                    // "h", and the next write can only happen after the field is emptied, falls
                    // back to whitespace, or the user leaves.
                    if (NetworkStateUtility.networkState == 1 && canSetTyping && IAmPartOfThisChat) {
                        Database.child("Chats").child(ChatIdentity).child("LiveChatParticipants").child("Activity").child(User.UserId).child("Active").setValue("typing");
                        canSetTyping = false;
                    }
                } else {
                    SendOrMicrophone.setImageResource(R.drawable.ic_microphone);
                    SM_CHOICE = 0;
                    if (NetworkStateUtility.networkState != 1 || !IAmPartOfThisChat) {
                        return;
                    }
                    Database.child("Chats").child(ChatIdentity).child("LiveChatParticipants").child("Activity").child(User.UserId).child("Active").setValue("online");
                    canSetTyping = true;
                }
            }
        });

        // In send mode, a tap sends the trimmed text as a Text message with the sender id in
        // Extra. With no connection, the text stays in the field and nothing is sent. In
        // microphone mode, taps are ignored here because the touch listener handles the press.
        SendOrMicrophone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SM_CHOICE == 1) {
                    TEXT_MESSAGE = Message.getText().toString().trim();
                    if (!TEXT_MESSAGE.equals("")) {
                        if (NetworkStateUtility.networkState != 1) {
                        } else {
                            final DatabaseReference newChild = Database.child("Chats").child(ChatIdentity).child("Messages").push();
                            T_M_ID = newChild.getKey();

                            // Staged under the pushed key, so setAdapter shows this message with
                            // these local values when its echo arrives.
                            if (Inject) {
                                Inject = false;
                                IntruderHelper.KeyList.add(T_M_ID);
                                IntruderHelper.MessageList.add(TEXT_MESSAGE);
                                IntruderHelper.TimestampList.add(String.valueOf(System.currentTimeMillis()));
                                IntruderHelper.TypeList.add("Text");
                                IntruderHelper.ExtraList.add(MyUserId);
                                IntruderHelper.MetaList.add("X");
                                Inject = true;
                            }
                            Map map = new HashMap();
                            map.put("From", User.UserId);
                            map.put("Message", TEXT_MESSAGE);
                            map.put("TimeStamp", ServerValue.TIMESTAMP);
                            map.put("Type", "Text");
                            map.put("Extra", MyUserId);
                            map.put("Meta", "X");
                            // Clearing the field fires the TextWatcher's empty branch, which
                            // writes "online" and allows the next "typing" write.
                            Message.setText("");
                            Database.child("Chats").child(ChatIdentity).child("Messages").child(T_M_ID).updateChildren(map);
                        }
                    }
                }
            }
        });

        // Implements press-and-hold recording in microphone mode. ACTION_DOWN checks the
        // permission, plays the start chime, and recording begins only if the button is still held
        // 10 ms after the chime ends. ACTION_UP clears the hold flag and ends any recording that
        // is running.
        SendOrMicrophone.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (SM_CHOICE == 0) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ContextCompat.checkSelfPermission(Intruder.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                // A count of 0 means the permission was never denied through the
                                // dialog. In that case, or when the system wants a rationale, the
                                // explanation dialog is shown; otherwise the permission is treated
                                // as permanently denied and the settings dialog opens.
                                int count = audioPrefs.getInt(countKey, defaultValue);
                                if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) || count == defaultValue) {
                                    showMicPermissionDialog();
                                    return false;
                                }
                                showPermissionRequiredDialog();
                                return false;
                            }
                            HoldButtonUtility.Hold = 1;
                            mp2.start();
                            mp2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    // The hold flag was set on finger down; the 10 ms timer checks
                                    // it, so recording starts only if ACTION_UP has not cleared it
                                    // in the meantime.
                                    new CountDownTimer(10, 10) {
                                        @Override
                                        public void onTick(long l) {

                                        }

                                        @Override
                                        public void onFinish() {
                                            if (HoldButtonUtility.Hold == 1) {
                                                doRecordingStuff();
                                            }
                                        }
                                    }.start();
                                }
                            });
                        } else {
                            // Before Marshmallow, permissions are granted at install time, so the
                            // chime-then-record sequence runs without a runtime check.
                            HoldButtonUtility.Hold = 1;
                            mp2.start();
                            mp2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    new CountDownTimer(10, 10) {
                                        @Override
                                        public void onTick(long l) {

                                        }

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
                        // Returning true claims the gesture, so its later events, including
                        // ACTION_UP, reach this listener. The permission paths return false and
                        // drop the gesture.
                        return true;
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        HoldButtonUtility.Hold = 0;
                        doStoppingStuff();
                    }
                }

                // Returning false in send mode, and for other actions, lets the click listener
                // handle the tap.
                return false;
            }
        });

        // The button's text serves as its state. "Play" starts the chronometer from zero together
        // with playback. "Stop" freezes the chronometer at the full recording length and releases
        // the player.
        VoicePlayStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VoicePlayStop.getText().equals("Play")) {
                    VoicePlayStop.setText("Stop");
                    AudioIsPlaying = true;
                    Chronometer.setBase(SystemClock.elapsedRealtime());
                    Chronometer.start();
                    startPlaying();
                } else if (VoicePlayStop.getText().equals("Stop")) {
                    VoicePlayStop.setText("Play");
                    AudioIsPlaying = false;
                    Chronometer.stop();
                    Intruder.this.Chronometer.setBase(SystemClock.elapsedRealtime() - recordingLength);
                    stopPlaying();
                }
            }
        });

        // Discards the recording by stopping any playback and restoring the normal input bar. The
        // file stays on disk until the next recording overwrites it.
        VoiceCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AudioIsPlaying) {
                    VoicePlayStop.setText("Play");
                    AudioIsPlaying = false;
                    Chronometer.stop();
                    Intruder.this.Chronometer.setBase(SystemClock.elapsedRealtime() - recordingLength);
                    stopPlaying();
                }
                VoiceMessageStats.setVisibility(View.GONE);
                Scroll.setVisibility(View.VISIBLE);
                SendImage.setVisibility(View.VISIBLE);
                // Re-enables the mic button that was disabled when the recording ended, whether by
                // release or by the time limit.
                SendOrMicrophone.setEnabled(true);
            }
        });

        // Restores the input bar and uploads the recording file to Storage at
        // Chats/<chat>/<key>.3gp. Once the download URL arrives, the message is staged locally and
        // then written with AudioLength as its Extra. As with images, the Media entry and the
        // confirmation toast follow the message write.
        VoiceSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AudioIsPlaying) {
                    VoicePlayStop.setText("Play");
                    AudioIsPlaying = false;
                    Chronometer.stop();
                    Intruder.this.Chronometer.setBase(SystemClock.elapsedRealtime() - recordingLength);
                    stopPlaying();
                }
                VoiceMessageStats.setVisibility(View.GONE);
                Scroll.setVisibility(View.VISIBLE);
                SendImage.setVisibility(View.VISIBLE);
                SendOrMicrophone.setEnabled(true);
                DatabaseReference newChild = Database.child("Chats").child(ChatIdentity).child("Messages").push();
                final String A_M_ID = newChild.getKey();
                Storage.child("Chats").child(ChatIdentity).child(A_M_ID + ".3gp").putFile(Uri.fromFile(new File(mFileName))).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                        if (task.isSuccessful()) {
                            Storage.child("Chats").child(ChatIdentity).child(A_M_ID + ".3gp").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                @Override
                                public void onSuccess(final Uri audioUri) {

                                    DownloadUrl2 = audioUri.toString();

                                    if (Inject) {
                                        Inject = false;
                                        IntruderHelper.KeyList.add(A_M_ID);
                                        IntruderHelper.MessageList.add(DownloadUrl2);
                                        IntruderHelper.TimestampList.add(String.valueOf(System.currentTimeMillis()));
                                        IntruderHelper.TypeList.add("Audio");
                                        IntruderHelper.ExtraList.add(AudioLength);
                                        IntruderHelper.MetaList.add("X");
                                        Inject = true;
                                    }

                                    final Map map = new HashMap();
                                    map.put("From", User.UserId);
                                    map.put("Message", DownloadUrl2);
                                    map.put("TimeStamp", ServerValue.TIMESTAMP);
                                    map.put("Type", "Audio");
                                    map.put("Extra", AudioLength);
                                    map.put("Meta", "X");
                                    Database.child("Chats").child(ChatIdentity).child("Messages").child(A_M_ID).updateChildren(map,
                                            new DatabaseReference.CompletionListener() {
                                                @Override
                                                public void onComplete(final DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                                    if (databaseError == null) {
                                                        Database.child("Media").child("Chats").child(ChatIdentity).child("Data").child(A_M_ID).setValue(".3gp");
                                                        Toast toast = Toast.makeText(Intruder.this, "Voice message sent", Toast.LENGTH_SHORT);
                                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                                        toast.show();
                                                    }
                                                }
                                            });
                                }
                            });
                        } else {
                            Toast toast = Toast.makeText(Intruder.this, "An unexpected error occurred", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                });
            }
        });

        // The on-screen back arrow does the same as onBackPressed: members publish their last-seen
        // time, and then the screen closes.
        Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (IAmPartOfThisChat) {
                    Database.child("Chats").child(ChatIdentity).child("LiveChatParticipants").child("Activity").child(User.UserId).child("Active").setValue(ServerValue.TIMESTAMP);
                    canSetTyping = true;
                }
                finish();
            }
        });

        // The popup menu is built fresh on every tap. Its only handled item asks for confirmation
        // before leaving the chat.
        OptionsMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupMenu = new PopupMenu(Intruder.this, OptionsMenu);
                popupMenu.inflate(R.menu.intruder_chat_menu);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (menuItem.getItemId() == R.id.IC_OM_Leave_Chat) {
                            dialog2 = new Dialog(Intruder.this);
                            dialog2.setContentView(R.layout.dialog_confirm_exit_random_chat);
                            Cancel = dialog2.findViewById(R.id.REC_CANCEL);
                            Cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog2.dismiss();
                                }
                            });
                            Confirm = dialog2.findViewById(R.id.REC_CONFIRM);
                            Confirm.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The user's own LiveChats entry is removed for members and
                                    // non-members alike. Only members also publish "left" in both
                                    // status fields, which other devices handle in
                                    // setLCPAdapterData by removing the row. setValue replaces the
                                    // whole entry with just those two fields.
                                    Database.child("Users").child(User.UserId).child("LiveChats").child(ChatIdentity).removeValue();
                                    if (IAmPartOfThisChat) {
                                        Map map = new HashMap();
                                        map.put("IWasWaiting", "left");
                                        map.put("IWasSearching", "left");
                                        Database.child("Chats").child(ChatIdentity).child("LiveChatParticipants").child("Data").child(User.UserId).setValue(map);
                                        Toast toast = Toast.makeText(Intruder.this, "Live Chat Ended", Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                    finish();
                                    dialog2.dismiss();
                                }
                            });
                            dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialog2.setCanceledOnTouchOutside(false);
                            dialog2.show();
                            dialog2.getWindow().setLayout((int) (Intruder.getScreenWidth(Intruder.this) * 1.0),
                                    (int) (Intruder.getScreenHeight(Intruder.this) * 1.0));
                        }
                        return false;
                    }
                });
                popupMenu.show();
            }
        });

        // Opens a chooser for any image type. The result returns to onActivityResult with request
        // code ChooseFromGallery, where the size check and crop begin.
        SendImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select an image"), ChooseFromGallery);
            }
        });

        // -------- ** LFRC OR SOMETHING ELSE

        if (!CameFrom.equals("LFRC")) {

            // Any entry other than LFRC assumes an existing chat. The info panel is hidden
            // straight away, and only the Safe and membership listeners run; messaging appears
            // once the membership entry reads "okay".
            InfoLayout.setVisibility(View.GONE);

            listenForSafeValue();
            listenIfAmPartOfTheChat();

        } else {

            // For LFRC, a chat id already present in ArrayListChats, ArrayListFriends or
            // ArrayListLiveChats is treated as closed to requests. No listeners are attached in
            // that case, so AboutLiveChat stays "stopped" and the Request button only shows the
            // closed toast.
            int ChatIdPosition = ArrayListChats.ChatIdList.indexOf(ChatIdentity);
            int FriendChatIdPosition = ArrayListFriends.ChatIdList.indexOf(ChatIdentity);
            int LiveChatsChatIdPosition = ArrayListLiveChats.ChatIdList.indexOf(ChatIdentity);

            if (ChatIdPosition > -1 || FriendChatIdPosition > -1 || LiveChatsChatIdPosition > -1) {

                LiveChatFoundSheetLayout.setVisibility(View.VISIBLE);
                AboutLiveChat = "stopped";
                LC_Info.setText("Sorry this chat isn't accepting requests anymore.");
                IAmPartOfThisChat = false;

            } else {

                // Otherwise the request sheet is shown, and three listeners follow the chat: the
                // Safe value, the shared request slot, and the user's own membership entry.
                LiveChatFoundSheetLayout.setVisibility(View.VISIBLE);
                listenForSafeValue();
                checkDataOfParticipant();
                listenIfAmPartOfTheChat();

            }
        }

        try {
            // Marks the newest message of this chat as seen by writing "true" to its cache file
            // through AppInfo.context. A failure is ignored.
            liveChatFiles.writeInFile("LiveChats_" + ChatIdentity + "_NewestMsgSeen.txt", AppInfo.context, "true");
        } catch (Exception e) {
        }
    }

    /**
     * Detaches every listener this class may have attached, each inside its own try so that one
     * failure does not skip the others. Listeners that a given entry flow never attached are still
     * passed to removeEventListener and are covered by the same catch.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            mp1.release();
            mp2.release();
            mp3.release();
        } catch (Exception e) {
        }
        try {
            networkStateReceiver.removeListener(this);
            this.unregisterReceiver(networkStateReceiver);
        } catch (Exception e) {
        }

        try {
            Database.child("Chats").child(ChatIdentity).child("Messages").removeEventListener(childEventListener);
        } catch (Exception e) {
        }

        try {
            Database.child("Chats").child(ChatIdentity).child("MetaData").child("Safe").removeEventListener(vel1);
        } catch (Exception e) {
        }

        try {
            Database.child("Chats").child(ChatIdentity).child("MetaData").child("IWasWaiting").removeEventListener(vel2);
        } catch (Exception e) {
        }

        try {
            Database.child("Chats").child(ChatIdentity).child("MetaData").child("IWasSearching").removeEventListener(vel3);
        } catch (Exception e) {
        }

        try {
            Database.child("Chats").child(ChatIdentity).child("LiveChatParticipants").child("Data").removeEventListener(childEventListener1);
        } catch (Exception e) {
        }

        try {
            Database.child("Chats").child(ChatIdentity).child("LiveChatParticipants").child("Activity").removeEventListener(childEventListener2);
        } catch (Exception e) {
        }

        try {
            Database.child("Chats").child(ChatIdentity).child("Participant").child("Default").removeEventListener(vel4);
        } catch (Exception e) {
        }

        try {
            Database.child("Chats").child(ChatIdentity).child("LiveChatParticipants").child("Data").child(User.UserId).removeEventListener(vel5);
        } catch (Exception e) {
        }
    }

    /**
     * Regaining connectivity does not set networkState directly here; the check is passed to
     * CheckInternetAsyncTask.
     */
    @Override
    public void onNetworkAvailable() {
        new CheckInternetAsyncTask(getApplicationContext()).execute();
    }

    @Override
    public void onNetworkUnavailable() {
        // Losing connectivity sets the state to 0 immediately, which blocks every send and
        // presence write until a later check reports 1 again.
        NetworkStateUtility.networkState = 0;
    }

    /**
     * Leaving the screen unregisters the network receiver, finishes any recording in progress so
     * the recorder is released, and stops playback with the chronometer reset to the recording
     * length.
     */
    @Override
    public void onPause() {
        super.onPause();
        IronSource.onPause(Intruder.this);
        try {
            networkStateReceiver.removeListener(this);
            this.unregisterReceiver(networkStateReceiver);
        } catch (Exception e) {
        }
        if (VoiceMessageUtility.recording == 1) {
            doStoppingStuff();
        }
        if (AudioIsPlaying) {
            VoicePlayStop.setText("Play");
            AudioIsPlaying = false;
            Chronometer.stop();
            Intruder.this.Chronometer.setBase(SystemClock.elapsedRealtime() - recordingLength);
            stopPlaying();
        }
    }

    /**
     * Resumes IronSource and registers the network receiver again, so that connectivity changes
     * reach this activity while it is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        IronSource.onResume(Intruder.this);
        networkStateReceiver.addListener(this);
        this.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
    
}
