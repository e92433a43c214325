/*
 * Runs a one-to-one chat screen backed by Firebase Realtime Database and Storage, with text
 * messages, voice notes, cropped images, optional extra live chat participants and friend
 * requests. onCreate reads the intent extras, wires the widgets, then attaches many listeners on
 * nodes under Chats/<chat id>, Users and Detection, and most later behaviour is driven by those
 * callbacks rather than by direct calls. Each message this device sends is first recorded in
 * ChatWithStrangerHelper's static parallel lists under its pushed key, and setAdapter's child
 * listener consumes that entry when the database delivers the message back. Leaving through back,
 * end chat or remove friend writes "Close" under Detection, whose listener on the other side
 * closes that screen, and onDestroy detaches the listeners.
 */
package com.sytarix.tuktuk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContextWrapper;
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
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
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

import com.sytarix.tuktuk.file.ChatsFiles;
import com.sytarix.tuktuk.file.FriendsFiles;
import com.sytarix.tuktuk.network.CheckInternetAsyncTask;
import com.sytarix.tuktuk.network.NetworkStateReceiver;
import com.sytarix.tuktuk.network.NetworkStateUtility;
import com.sytarix.tuktuk.sharedprefs.SP_User;
import com.sytarix.tuktuk.user.User;
import com.sytarix.tuktuk.utilities.Ads;
import com.sytarix.tuktuk.utilities.AppInfo;
import com.sytarix.tuktuk.utilities.ChatWithStrangerHelper;
import com.sytarix.tuktuk.utilities.HoldButtonUtility;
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity is also the NetworkStateReceiver listener: onCreate and onResume register the
 * receiver, and onPause and onDestroy unregister it. onNetworkUnavailable sets
 * NetworkStateUtility.networkState to 0 and onNetworkAvailable starts a CheckInternetAsyncTask;
 * the text watcher reads that state before writing presence.
 */
public class ChatWithStranger  extends AppCompatActivity implements NetworkStateReceiver.NetworkStateReceiverListener{
    /**
     * Request code passed to startActivityForResult for the gallery chooser and matched in
     * onActivityResult; it must stay distinct from CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE,
     * which the same method also handles.
     */
    private static final int ChooseFromGallery = 1;
    /**
     * Stats is this user's role in the chat, "IWasSearching" or "IWasWaiting" as compared in
     * onCreate, and names this side's presence node under MetaData. CameFrom selects the FRIENDS,
     * CHATS or new-stranger branch in onCreate, and ExitToast holds the text shown when the screen
     * closes after the chat or friendship ends.
     */
    private String MyUserId,Stats,StrangerId,DownloadUrl,DownloadUrl2,TEXT_MESSAGE,T_M_ID,ExitToast = "Stranger Disconnected",AudioLength,CameFrom;
    private boolean AudioIsPlaying = false;
    /**
     * recordingStartTime and recordingStopTime are wall-clock millis whose difference becomes
     * AudioLength; recordingLength is the chronometer's elapsed time, used to put the chronometer
     * back on the recorded length after playback.
     */
    private long recordingStartTime,recordingStopTime,recordingLength;
    private Handler handler;
    private LinearLayout ButtonsLayout;
    private TextView OptionsMenu,Request_MESSAGE,LCP_Enabled_Disabled;
    private ConstraintLayout VoiceMessageStats;
    private Chronometer Chronometer;
    private TextView ReleaseToStop,OnlineAndTypingStats;
    private Button Request_ALLOWED,Cancel,Confirm,Request_REJECTED;
    private Button VoiceSend,VoiceCancel,VoicePlayStop,D_FriendRequest_Rejected,D_FriendRequest_Accepted;
    private MediaRecorder mRecorder;
    private MediaPlayer mPlayer = null;
    private NetworkStateReceiver networkStateReceiver;
    private long halfHour = 1800L;
    /**
     * Listener handles kept so removeAllValueEventListeners and onDestroy can detach exactly what
     * was attached; each must be removed from the same path or query it was added on.
     */
    private ValueEventListener strangerStatusListener,valueEventListener,valueEventListener1,valueEventListener2,valueEventListener3,valueEventListener4,valueEventListener5,intrudersRequestListener;
    private ImageButton SendImage,SendOrMicrophone;
    private RecyclerView RecyclerView,LCP_RecyclerView;
    /**
     * Parallel lists handed to ChatWithStrangerAdapter: index i across FromList, MessageList,
     * TimeStampList, TypeList and ExtraList describes one displayed message, so setAdapter appends
     * to all five together for every message.
     */
    private ArrayList<String> FromList,MessageList,TimeStampList,TypeList,ExtraList,MetaList;
    private EditText Message;
    private DatabaseReference Database;
    private ChildEventListener childEventListener,childEventListener1,childEventListener2;
    private StorageReference Storage;
    /**
     * The bitmap and byte array hold the latest cropped image between compression and the Storage
     * upload in onActivityResult.
     */
    private Bitmap Image_Bitmap;
    private byte[]  Image_Byte;
    private  String ChatIdentity;
    /**
     * Inject is cleared while a pending sent message is appended to ChatWithStrangerHelper's five
     * lists and set back right after; the append only runs while it is true.
     */
    private boolean Inject = true;
    /**
     * 0 means the cropped image compressed without an exception; the catch in onActivityResult
     * sets it to 1, and the upload runs only while it is 0.
     */
    private int CompressedWithoutError = 0;
    /**
     * Both are static, so they outlive one activity instance: mFileName is the cache path the
     * recorder writes and the player and uploader read, and PartnerNodeActivity starts as a single
     * space and is replaced by the partner's LastSeen text once extensionOnline receives it.
     */
    private static String mFileName,PartnerNodeActivity = " ";
    /**
     * 0 while the input is blank, so the button is a hold-to-record microphone; 1 while it holds
     * non-blank text, so a click sends it. Only the text watcher changes it.
     */
    private int SM_CHOICE = 0;
    private ImageView Back;
    private Dialog dialog,dialog2,dialogIntruder,dialog3,dialogFriendRequest;
    private Menu menuOpts;
    private OutputStream outputStream;
    private MediaPlayer sendMessageSound,voiceNoteStartSound,voiceNoteStopSound;
    /**
     * SharedPreferences names and keys: LastChat stores the id of the most recently opened chat,
     * and Audio stores Count, which is 0 until the microphone permission is denied from the
     * permission dialog and 1 after.
     */
    final String lastChatPrefsName = "LastChat";
    final String lastChatIdKey = "LastChatId";
    final String audioPrefsName = "Audio";
    final String countKey = "Count";
    final int permissionCountDefault = 0;
    SharedPreferences lastChatPrefs,audioPrefs;
    private AdView mAdView;
    private Button Mp_NN,Mp_C,Pr_NN,Pr_S;
    private InterstitialAd mInterstitialAd;
    /**
     * Static copies of the latest participation request, set by listenToIntrudersRequest and read
     * by the dialog buttons from callDialog.
     */
    static private String ParticipantUserId,ParticipantMessage;
    /**
     * Counts events from listenIfStrangerIsTyping for this screen, so each opened chat starts
     * from its first event.
     */
    private int InChatActivity;
    private ChatWithStrangerAdapter chatWithStrangerAdapter;
    private PopupMenu popupMenu;
    /**
     * Label for the live chat menu item, shared statically: "Disable Live Chats" is offered while
     * the chat is searchable (Safe is "false") and "Enable Live Chats" while it is not.
     */
    private static String LiveChatEnabled_DisabledStatus = "Enable Live Chats";
    /**
     * True until a "Typing" presence is written, then false until the input becomes blank again,
     * so each burst of typing writes "Typing" at most once.
     */
    private boolean canSetTyping ;
    /**
     * Stores and returns the label; the Safe listener calls it with the label that matches the new
     * Safe value.
     */
    static String setLiveChatStatus(String status){
        LiveChatEnabled_DisabledStatus = status;
        return status;
    }
    /**
     * Builds the participation request dialog once; listenToIntrudersRequest fills Request_MESSAGE
     * and shows it. Both buttons clear this side's answer slot under Participant/Default and write
     * this side's verdict under LiveChatParticipants/Data/<ParticipantUserId>/<Stats>, the record
     * setLCPAdapterData checks for two "okay" values.
     */
    private void callDialog(){
        dialogIntruder = new Dialog(ChatWithStranger.this);
        dialogIntruder.setContentView(R.layout.dialog_asking_to_participate_in_conversation);
        Request_MESSAGE = dialogIntruder.findViewById(R.id.R_MESSAGE);
        Request_REJECTED = dialogIntruder.findViewById(R.id.R_REJECT);
        Request_REJECTED.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ParticipantUserId is the static value set by the latest request event; if a
                // newer request replaced it while the dialog was open, the verdict is written for
                // that newer user.
                Database.child("Chats").child(ChatIdentity).child("Participant").child("Default").child(Stats).removeValue();
                Database.child("Chats").child(ChatIdentity).child("LiveChatParticipants").child("Data").child(ParticipantUserId).child(Stats).setValue("declined");
                dialogIntruder.dismiss();
            }
        });
        Request_ALLOWED = dialogIntruder.findViewById(R.id.R_ALLOW);
        Request_ALLOWED.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Database.child("Chats").child(ChatIdentity).child("Participant").child("Default").child(Stats).removeValue();
                Database.child("Chats").child(ChatIdentity).child("LiveChatParticipants").child("Data").child(ParticipantUserId).child(Stats).setValue("okay");
                dialogIntruder.dismiss();
            }
        });
        // A transparent window background lets the dialog layout draw its own shape, and touches
        // outside the window do not dismiss it, so the user answers through the buttons or back.
        dialogIntruder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogIntruder.setCanceledOnTouchOutside(false);
    }
    private LiveChatParticipantsAdapter liveChatParticipantsAdapter;
    private final String TAG = ChatWithStranger.class.getSimpleName();
    /**
     * "default" marks a partner that is not known yet; onCreate replaces it with the PARTNER
     * extra, and the new-stranger branch with the id read from MetaData. Back handling and the
     * friend request menu compare against "default" to skip partner-specific writes.
     */
    private String PartnerUserId = "default";
    /**
     * Number of admitted live chat participants, raised on admission and lowered on leave or kick;
     * reaching AppInfo.MaxParticipants turns live chat searching off.
     */
    private int TotalParticipants= 0;
    /**
     * Source of the display color given to each participant once their name is known.
     */
    private RandomColors randomColors = new RandomColors();
    /**
     * Listens on LiveChatParticipants/Data, where each child is keyed by a participant's user id
     * and holds both sides' answers under IWasWaiting and IWasSearching plus an optional KickedOut
     * flag. A child with both answers "okay" and no KickedOut is admitted once: its id goes into
     * the six static parallel lists of ArrayListLiveChatParticipants with placeholders, and
     * goGrabParticipantName fills the real name and color later.
     */
    private void setLCPAdapterData(){
         childEventListener1 = Database.child("Chats").child(ChatIdentity).child("LiveChatParticipants").child("Data").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                String IWasWaiting = dataSnapshot.child("IWasWaiting").getValue(String.class);
                String IWasSearching = dataSnapshot.child("IWasSearching").getValue(String.class);
                String KickedOut = dataSnapshot.child("KickedOut").getValue(String.class);

                // Both answers must be present; a child with only one side's answer is ignored
                // here and picked up by onChildChanged once the other side writes.
                if( (IWasWaiting != null && IWasSearching != null) && (KickedOut == null)){
                    if(IWasWaiting.equals("okay") && IWasSearching.equals("okay")){
                        final String key = dataSnapshot.getKey();
                        // The indexOf check keeps admission idempotent, so a user already in
                        // UserIdList is not added a second time by a repeated delivery.
                        int IndexOf = ArrayListLiveChatParticipants.UserIdList.indexOf(key);
                        if(key != null && IndexOf <= -1){
                            ArrayListLiveChatParticipants.UserIdList.add(key);
                            // The placeholders keep all six lists the same length; NameList's
                            // single space is what the leave and kick toasts test to fall back to
                            // generic wording.
                            ArrayListLiveChatParticipants.ActiveList.add("default");
                            ArrayListLiveChatParticipants.NameList.add(" ");
                            ArrayListLiveChatParticipants.PositionList.add("default");
                            ArrayListLiveChatParticipants.ColorList.add(Color.parseColor("#00C853"));
                            ArrayListLiveChatParticipants.LongPressedList.add("false");
                            goGrabParticipantName(key);
                            TotalParticipants++;
                            // Example: with MaxParticipants of 3, the third admission makes
                            // TotalParticipants 3 and calls disableLiveChat, which writes Safe
                            // "true" so the banner switches to the not-searchable text.
                            if(TotalParticipants == AppInfo.MaxParticipants){
                                disableLiveChat();
                            }
                            // Both adapters are notified, so the participant strip and the message
                            // list are redrawn together.
                            liveChatParticipantsAdapter.notifyDataSetChanged();
                            chatWithStrangerAdapter.notifyDataSetChanged();
                        }

                    }
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                String IWasWaiting = dataSnapshot.child("IWasWaiting").getValue(String.class);
                String IWasSearching = dataSnapshot.child("IWasSearching").getValue(String.class);
                String KickedOut = dataSnapshot.child("KickedOut").getValue(String.class);
                final String key = dataSnapshot.getKey();

                if( IWasWaiting != null && IWasSearching != null){
                    if(IWasWaiting.equals("okay") && IWasSearching.equals("okay") && KickedOut == null){
                        int IndexOf = ArrayListLiveChatParticipants.UserIdList.indexOf(key);
                        if(key != null && IndexOf <= -1){
                            ArrayListLiveChatParticipants.UserIdList.add(key);
                            ArrayListLiveChatParticipants.ActiveList.add("default");
                            ArrayListLiveChatParticipants.NameList.add(" ");
                            ArrayListLiveChatParticipants.PositionList.add("default");
                            ArrayListLiveChatParticipants.ColorList.add(Color.parseColor("#00C853"));
                            ArrayListLiveChatParticipants.LongPressedList.add("false");
                            goGrabParticipantName(key);
                            TotalParticipants++;
                            if(TotalParticipants == AppInfo.MaxParticipants){
                                disableLiveChat();
                            }
                            liveChatParticipantsAdapter.notifyDataSetChanged();
                            chatWithStrangerAdapter.notifyDataSetChanged();
                        }

                    }else if(IWasWaiting.equals("left") || IWasSearching.equals("left")){
                        if(key != null){
                            int IndexOf = ArrayListLiveChatParticipants.UserIdList.indexOf(key);
                            if(IndexOf > -1){
                                if(!ArrayListLiveChatParticipants.NameList.get(IndexOf).equals(" ")){
                                    Toast toast = Toast.makeText(ChatWithStranger.this,ArrayListLiveChatParticipants.NameList.get(IndexOf) + " has left the chat.",Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER,0,0);
                                    toast.show();
                                }else{
                                    Toast toast = Toast.makeText(ChatWithStranger.this,"A person has left the chat.",Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER,0,0);
                                    toast.show();
                                }
                                // Removing the same index from all six lists keeps them aligned;
                                // for example, with UserIdList [a, b, c] and b leaving, index 1
                                // goes from every list and c moves to index 1.
                                ArrayListLiveChatParticipants.UserIdList.remove(IndexOf);
                                ArrayListLiveChatParticipants.NameList.remove(IndexOf);
                                ArrayListLiveChatParticipants.ActiveList.remove(IndexOf);
                                ArrayListLiveChatParticipants.PositionList.remove(IndexOf);
                                ArrayListLiveChatParticipants.ColorList.remove(IndexOf);
                                ArrayListLiveChatParticipants.LongPressedList.remove(IndexOf);
                                TotalParticipants--;
                                // Any removal below the maximum resets the label to "Enable Live
                                // Chats"; it writes nothing to Safe, so searching stays off until
                                // it is re-enabled from the menu.
                                if(TotalParticipants < AppInfo.MaxParticipants){
                                    enableLiveChat();
                                }
                                liveChatParticipantsAdapter.notifyDataSetChanged();
                                chatWithStrangerAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                // Checked after the leave branch; if that branch already removed this user,
                // indexOf returns -1 here and nothing is removed twice.
                if(KickedOut != null){
                    if(key != null){
                        if(KickedOut.equals("true")){
                            int IndexOf = ArrayListLiveChatParticipants.UserIdList.indexOf(key);
                            if(IndexOf > -1){
                                if(!ArrayListLiveChatParticipants.NameList.get(IndexOf).equals(" ")){
                                    Toast toast = Toast.makeText(ChatWithStranger.this,ArrayListLiveChatParticipants.NameList.get(IndexOf) + " has been kicked out from the chat.",Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER,0,0);
                                    toast.show();
                                }else{
                                    Toast toast = Toast.makeText(ChatWithStranger.this,"A person has been kicked out from the chat.",Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER,0,0);
                                    toast.show();
                                }
                                ArrayListLiveChatParticipants.UserIdList.remove(IndexOf);
                                ArrayListLiveChatParticipants.NameList.remove(IndexOf);
                                ArrayListLiveChatParticipants.ActiveList.remove(IndexOf);
                                ArrayListLiveChatParticipants.PositionList.remove(IndexOf);
                                ArrayListLiveChatParticipants.ColorList.remove(IndexOf);
                                ArrayListLiveChatParticipants.LongPressedList.remove(IndexOf);
                                TotalParticipants--;
                                if(TotalParticipants < AppInfo.MaxParticipants){
                                    enableLiveChat();
                                }
                                liveChatParticipantsAdapter.notifyDataSetChanged();
                                chatWithStrangerAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }

            // Deleting a Data child does nothing here, so participants are only removed through
            // the "left" and KickedOut values.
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
     * Reads the user's Name once. Because the reply arrives later, the user's position is looked
     * up again by id instead of reusing an index, since removals in between may have shifted it or
     * removed the user entirely.
     */
    private void goGrabParticipantName(final String Uid){

        Database.child("Users").child(Uid).child("Name").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String name = dataSnapshot.getValue(String.class);
                if(name != null){
                    try {
                        int IndexOf = ArrayListLiveChatParticipants.UserIdList.indexOf(Uid);
                        if(IndexOf > -1){
                            ArrayListLiveChatParticipants.NameList.set(IndexOf,name);
                            // The random color replaces the initial green only once a name is
                            // known; a user whose Name is absent keeps the space and the green.
                            ArrayListLiveChatParticipants.ColorList.set(IndexOf, randomColors.getColor());
                            liveChatParticipantsAdapter.notifyDataSetChanged();
                            chatWithStrangerAdapter.notifyDataSetChanged();
                        }
                    }catch (Exception e){
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }
    /**
     * Tracks per-participant presence under LiveChatParticipants/Activity, whose children carry an
     * Active value of "online", "typing" or a numeric timestamp. Only changes are handled: values
     * already present when the listener attaches arrive through the empty onChildAdded and leave
     * ActiveList at its "default" placeholder.
     */
    private void listenForLCP_Activity(){
        childEventListener2 = Database.child("Chats").child(ChatIdentity).child("LiveChatParticipants").child("Activity").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                try {
                    String UserId = dataSnapshot.getKey();
                    // A child without Active makes getValue() null and toString() throw, and a
                    // non-numeric value makes parseLong throw further down; the surrounding catch
                    // swallows both, so such a change is ignored.
                    String statement = dataSnapshot.child("Active").getValue().toString();

                    if(UserId != null){
                        if(!statement.isEmpty()){
                            if(statement.equals("online")){
                                int IndexOf = ArrayListLiveChatParticipants.UserIdList.indexOf(UserId);
                                if(IndexOf > -1){
                                    ArrayListLiveChatParticipants.ActiveList.set(IndexOf,"Online");
                                    liveChatParticipantsAdapter.notifyDataSetChanged();
                                }
                            }else if (statement.equals("typing")){
                                int IndexOf = ArrayListLiveChatParticipants.UserIdList.indexOf(UserId);
                                if(IndexOf > -1){
                                    ArrayListLiveChatParticipants.ActiveList.set(IndexOf,"typing...");
                                    liveChatParticipantsAdapter.notifyDataSetChanged();
                                }
                            }else{
                                // Any other value is taken as epoch millis and turned into
                                // relative text by GetTimeAgo; a null or empty result leaves the
                                // previous status in place.
                                String TimeAgo = GetTimeAgo.getTimeAgo(Long.parseLong(statement),ChatWithStranger.this);
                                if(TimeAgo != null && !TimeAgo.isEmpty()){
                                    int IndexOf = ArrayListLiveChatParticipants.UserIdList.indexOf(UserId);
                                    if(IndexOf > -1){
                                        ArrayListLiveChatParticipants.ActiveList.set(IndexOf,"Last Seen "+TimeAgo);
                                        liveChatParticipantsAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    }
                }catch (Exception e){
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
     * Called when the participant cap is reached: it changes the label, then writes Safe "true";
     * the Safe listener reacts to that write and sets the label again to match.
     */
    private void disableLiveChat(){
        LiveChatEnabled_DisabledStatus = "Disable Live Chats";
        try{
            Database.child("Chats").child(ChatIdentity).child("MetaData").child("Safe").setValue("true");
        }catch (Exception e){
        }

    }
    /**
     * Only resets the label; unlike disableLiveChat it writes nothing to the database.
     */
    private void enableLiveChat(){
        LiveChatEnabled_DisabledStatus = "Enable Live Chats";
    }
    /**
     * The partner's role, the other of "IWasSearching" and "IWasWaiting", set in onCreate from
     * Stats; it names the partner's presence and user id nodes under MetaData, and stays null if
     * Stats is neither value.
     */
    private String Opposite;
    /**
     * Mirrors MetaData/Safe into the label and the banner, with "false" meaning searchable and
     * "true" not. An absent Safe is created as "false" only by the side that arrived from
     * LOOKING_FOR_STRANGER, so a fresh stranger chat starts searchable.
     */
    private void listenForLiveChatEnabledDisabled(){
        valueEventListener5 = Database.child("Chats").child(ChatIdentity).child("MetaData").child("Safe").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String Safe = dataSnapshot.getValue(String.class);
                if(Safe != null){
                   if(Safe.equals("false")){
                       ChatWithStranger.setLiveChatStatus("Disable Live Chats");
                       LCP_Enabled_Disabled.setText("This chat is searchable in live chats.");
                       LCP_Enabled_Disabled.setBackgroundColor(getResources().getColor(R.color.Wakie_Green));
                       // BackPressedCount is 0 until the user leaves; leaving hides the banner and
                       // then writes Safe "true", and this guard keeps that write's own callback
                       // from showing the banner again while the activity finishes.
                       if(BackPressedCount == 0){
                           LCP_Enabled_Disabled.setVisibility(View.VISIBLE);
                       }

                   }else if(Safe.equals("true")){
                       ChatWithStranger.setLiveChatStatus("Enable Live Chats");
                       LCP_Enabled_Disabled.setText("This chat is not searchable in live chats anymore.");
                       LCP_Enabled_Disabled.setBackgroundColor(getResources().getColor(R.color.Grey_Light));
                       if(BackPressedCount == 0){
                           LCP_Enabled_Disabled.setVisibility(View.VISIBLE);
                       }
                   }
                }else{
                    if(CameFrom.equals("LOOKING_FOR_STRANGER")){
                        Database.child("Chats").child(ChatIdentity).child("MetaData").child("Safe").setValue("false");
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }
    /**
     * Returns the height reported by the default display at call time; dialogs pass it, multiplied
     * by 1, to setLayout so their windows span the screen.
     */
    public static int getScreenHeight(Activity activity){
        Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(point);
        return point.y;
    }
    /**
     * Width counterpart, used together with getScreenHeight when sizing full-screen dialogs.
     */
    public static int getScreenWidth(Activity activity){
        Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(point);
        return point.x;
    }
    /**
     * Follows Users/<UserId>/LastSeen for a known partner: "online" shows Online, and anything
     * else is parsed as epoch millis and shown as "Last seen" text. Each result is also stored in
     * PartnerNodeActivity, which makes listenIfStrangerIsTyping defer on its first event.
     */
    private void extensionOnline(String UserId){
        valueEventListener4 = Database.child("Users").child(UserId).child("LastSeen").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                try {
                    // A missing node makes getValue() null, so toString() throws and the catch
                    // ignores the event.
                    String PartnerLastSeen = dataSnapshot.getValue().toString();
                    if(PartnerLastSeen != null){
                        if(PartnerLastSeen.equals("online")){
                            PartnerNodeActivity = "online";
                            OnlineAndTypingStats.setText("Online");
                        }else{
                            String TimeAgo = GetTimeAgo.getTimeAgo(Long.parseLong(PartnerLastSeen),ChatWithStranger.this);
                            if(TimeAgo != null && !TimeAgo.isEmpty()){
                                PartnerNodeActivity = TimeAgo;
                                OnlineAndTypingStats.setText("Last seen " + TimeAgo);
                            }
                        }
                    }
                }catch (Exception e){
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }
    /**
     * Called once the start sound has finished and the button is still held: swaps the input row
     * for the voice panel, starts the chronometer and the recorder, and schedules an automatic
     * stop. A later doStoppingStuff cancels that scheduled stop through
     * handler.removeCallbacksAndMessages.
     */
    private void doRecordingStuff(){

        Scroll.setVisibility(View.INVISIBLE);
        SendImage.setVisibility(View.GONE);
        VoiceMessageStats.setVisibility(View.VISIBLE);
        ButtonsLayout.setVisibility(View.GONE);
        ReleaseToStop.setVisibility(View.VISIBLE);
        Chronometer.setBase(SystemClock.elapsedRealtime());
        // VoiceMessageUtility.recording is the shared flag doStoppingStuff and onPause test, so it
        // must be 1 before the recorder starts for a release or pause to stop it.
        VoiceMessageUtility.recording = 1;
        Chronometer.start();
        recordingStartTime = System.currentTimeMillis();
        SendOrMicrophone.setBackgroundResource(R.drawable.circular_bg_red);
        startRecording();
        handler = new Handler();
        // Automatic stop after 301000 ms, that is 301 seconds; the runnable repeats
        // doStoppingStuff's steps and clears the flag first so a later release does nothing.
        handler.postDelayed(new Runnable() {
            public void run() {
                VoiceMessageUtility.recording = 0;
                SendOrMicrophone.setEnabled(false);
                Chronometer.stop();
                SendOrMicrophone.setBackgroundColor(Color.TRANSPARENT);
                stopRecording();
                voiceNoteStopSound.start();
                recordingStopTime = System.currentTimeMillis();
                recordingLength = SystemClock.elapsedRealtime() - Chronometer.getBase();
                // Example: a start at 1,000 and a stop at 6,250 millis gives AudioLength "5250",
                // which VoiceSend stores as the message's Extra.
                AudioLength = String.valueOf((recordingStopTime - recordingStartTime));
                ReleaseToStop.setVisibility(View.GONE);
                ButtonsLayout.setVisibility(View.VISIBLE);

            }
        }, 301000); // recording stops on its own after a little over five minutes
    }
    /**
     * Stops only an active recording; with the flag at 0, as after a release before recording
     * began or a second call, it does nothing, so mRecorder is not stopped twice. SendOrMicrophone
     * stays disabled until the voice panel's Send or Cancel enables it.
     */
    private void doStoppingStuff(){
        if(VoiceMessageUtility.recording == 1){
            handler.removeCallbacksAndMessages(null);
            VoiceMessageUtility.recording = 0;
            SendOrMicrophone.setEnabled(false);
            Chronometer.stop();
            recordingStopTime = System.currentTimeMillis();
            SendOrMicrophone.setBackgroundColor(Color.TRANSPARENT);
            stopRecording();
            voiceNoteStopSound.start();
            recordingLength = SystemClock.elapsedRealtime() - Chronometer.getBase();
            AudioLength = String.valueOf((recordingStopTime - recordingStartTime));
            ReleaseToStop.setVisibility(View.GONE);
            ButtonsLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Local file stores for per-chat preview and seen state, one for friend chats and one for
     * stranger chats.
     */
    private ChatsFiles chatsFiles = new ChatsFiles();
    private FriendsFiles friendsFiles = new FriendsFiles();
    /**
     * Set only when this device sends a friend request from the menu; it gates the accepted and
     * rejected toasts.
     */
    private boolean HaveSentFriendRequest = false;
    /**
     * Prepares the accept/reject dialog and attaches two listeners: one on this user's
     * FriendRequests entry, where "true" means the partner asked, and one on the partner's entry,
     * whose "accepted" or "rejected" is reported only if this device sent the request. It needs
     * PartnerUserId to be known, which is why the new-stranger branch calls it from the MetaData
     * callback.
     */
    private void startListeningFriendRequestData(){
        prepareFriendRequestDialog();
        valueEventListener2 =  Database.child("Chats").child(ChatIdentity).child("FriendRequests").child(User.UserId).child("Requested").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String requested = dataSnapshot.getValue(String.class);
                if(requested != null){
                    if(requested.equals("true")){
                        // Below AppInfo.MaxEverything friends the request dialog opens; at or
                        // above it the request is answered "rejected" at once, which the sender's
                        // listener reports as a rejection.
                        if((User.Friends < AppInfo.MaxEverything)){
                            dialogFriendRequest.show();
                            dialogFriendRequest.getWindow().setLayout((int) (1 * getScreenWidth(ChatWithStranger.this)), (int) (1 * getScreenHeight(ChatWithStranger.this)));
                        }else{
                            Toast toast = Toast.makeText(ChatWithStranger.this,"You have reached the friends limit, please remove old friends to accept new friend requests.",Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER,0,0);
                            toast.show();
                            Database.child("Chats").child(ChatIdentity).child("FriendRequests").child(User.UserId).child("Requested").setValue("rejected");
                        }

                    }
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        valueEventListener3 =  Database.child("Chats").child(ChatIdentity).child("FriendRequests").child(PartnerUserId).child("Requested").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String requested = dataSnapshot.getValue(String.class);
                if(requested != null){
                    if(requested.equals("accepted")){
                        // The flag starts false and only the menu sets it, so an answer already
                        // stored when the listener attaches produces no toast.
                        if(HaveSentFriendRequest){
                            Toast toast = Toast.makeText(ChatWithStranger.this,"Congratulations you made new friend.",Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER,0,0);
                            toast.show();
                        }
                    }else if(requested.equals("rejected")){
                        if(HaveSentFriendRequest){
                            Toast toast = Toast.makeText(ChatWithStranger.this,"Sorry your request got rejected.",Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER,0,0);
                            toast.show();
                        }

                    }
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }
    /**
     * Number of leave actions taken; any nonzero value keeps the live chat banner hidden.
     */
    private int BackPressedCount = 0;
    @Override
    public void onBackPressed() {
        BackPressedCount++;
        LCP_Enabled_Disabled.setVisibility(View.GONE);
        Database.child("Chats").child(ChatIdentity).child("MetaData").child("Safe").setValue("true");
        Database.child("Chats").child(ChatIdentity).child("MetaData").child(Stats).setValue(ServerValue.TIMESTAMP);
        if(!CameFrom.equals("FRIENDS")){
            if(PartnerUserId.equals("default")){
                Database.child("Detection").child("Chats").child(ChatIdentity).child(StrangerId).child("Value").setValue("Close");
            }
        }
        ChatWithStranger.this.finish();
    }
    /**
     * True when the partner's id is in ArrayListFriends.FriendIdList; it chooses the friend
     * request item's title in the stranger menu.
     */
    private boolean IsFriend  = false;
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_with_stranger);
        // The pending-sent and participant lists are static, so they are emptied here to drop
        // entries left over from a previous chat.
        ChatWithStrangerHelper.KeyList.clear();
        ChatWithStrangerHelper.MessageList.clear();
        ChatWithStrangerHelper.TimestampList.clear();
        ChatWithStrangerHelper.TypeList.clear();
        ChatWithStrangerHelper.ExtraList.clear();
        ArrayListLiveChatParticipants.UserIdList.clear();
        ArrayListLiveChatParticipants.NameList.clear();
        ArrayListLiveChatParticipants.ActiveList.clear();
        ArrayListLiveChatParticipants.PositionList.clear();
        ArrayListLiveChatParticipants.LongPressedList.clear();
        ArrayListLiveChatParticipants.ColorList.clear();
        canSetTyping = true;
        //*******************advertisement
        mAdView = findViewById(R.id.Ad_CWS);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        final SP_User sp_user = new SP_User(ChatWithStranger.this);
        IronSource.init(this, Ads.IronSource_AppId,IronSource.AD_UNIT.INTERSTITIAL);
        // Interstitial throttling: one is loaded only when now is at least the last display time
        // plus AppInfo.AdTimer; for example, a last display at 100,000 ms with a timer of 60,000
        // means no ad before 160,000 ms.
        long nextAdTime = sp_user.loadLastAdDisplayedTime() + AppInfo.AdTimer;
        if (!(System.currentTimeMillis() >= nextAdTime)) {

        }else{
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
            mInterstitialAd.setAdListener(new AdListener() {
                public void onAdClicked() {
                }

                @Override
                public void onAdClosed() {

                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    try{
                        IronSource.loadInterstitial();
                    }catch (Exception e){
                    }
                }

                @Override
                public void onAdLeftApplication() {

                }

                public void onAdLoaded() {
                    mInterstitialAd.show();
                }

                @Override
                public void onAdOpened() {
                    // The display time is recorded when the ad opens, which is the value the
                    // throttle above compares against next time.
                    sp_user.setLastAdDisplayedTime(System.currentTimeMillis());
                }
            });
        }
        // The IronSource listener is always set, but in this class IronSource is asked to load
        // only from the AdMob failure callback.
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
        // API 23 and above switches the status bar to dark icons; on API 21 and 22 that flag is
        // not available, so the bar is tinted instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(ChatWithStranger.this, R.color.BubblyRed));
        }
        networkStateReceiver = new NetworkStateReceiver(ChatWithStranger.this);
        networkStateReceiver.addListener(this);
        this.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        HoldButtonUtility.Hold = 0;
        // All later database paths depend on these extras, so they are read before any listener
        // below is attached.
        Intent receive = getIntent();
        ChatIdentity = receive.getStringExtra("CHAT_ID");
        MyUserId = receive.getStringExtra("USER_ID");
        StrangerId = receive.getStringExtra("STRANGER_ID");
        Stats = receive.getStringExtra("What_You_Were_Doing");
        CameFrom = receive.getStringExtra("CAME_FROM");
        PartnerUserId = receive.getStringExtra("PARTNER");
        sendMessageSound = MediaPlayer.create(ChatWithStranger.this,R.raw.send_message);
        voiceNoteStartSound = MediaPlayer.create(ChatWithStranger.this,R.raw.voice_note_start);
        voiceNoteStopSound = MediaPlayer.create(ChatWithStranger.this,R.raw.voice_note_stop);
        OnlineAndTypingStats = findViewById(R.id.CWS_ONLINE_TYPING);
        SendImage = findViewById(R.id.CWS_SEND_IMAGE);
        SendOrMicrophone = findViewById(R.id.CWS_SEND_OR_MICROPHONE);
        Message = findViewById(R.id.CWS_EDIT_TEXT);
        Scroll = findViewById(R.id.Message_Scroll_In_Edit_Text);
        VoiceMessageStats = findViewById(R.id.CWS_VOICE_MESSAGE_STATS);
        Chronometer = findViewById(R.id.CWS_Chronometer);
        ReleaseToStop = findViewById(R.id.CWS_RELEASE_TO_STOP);
        ButtonsLayout =  findViewById(R.id.CWS_BUTTONS_LAYOUT);
        VoiceSend = findViewById(R.id.CWS_VM_SEND);
        VoiceCancel = findViewById(R.id.CWS_VM_CANCEL);
        VoicePlayStop = findViewById(R.id.CWS_VM_PLAY_STOP);
        OptionsMenu = findViewById(R.id.CWS_OPTION_MENU);
        Back = findViewById(R.id.CWS_BACK_BUTTON);
        LCP_Enabled_Disabled = findViewById(R.id.CWS_LIVE_CHAT_ENABLED_DISABLED);
        LCP_RecyclerView = findViewById(R.id.CWS_LCP_RECYCLER_VIEW);
        VoicePlayStop.setText("Play");
        FromList = new ArrayList<>();
        MessageList = new ArrayList<>();
        TimeStampList = new ArrayList<>();
        TypeList = new ArrayList<>();
        ExtraList = new ArrayList<>();
        MetaList = new ArrayList<>();
        // A single fixed file in the external cache: each recording overwrites it, so a voice note
        // has to be sent before the next one is recorded.
        audioPrefs = getSharedPreferences(audioPrefsName,MODE_PRIVATE);
        mFileName = getExternalCacheDir().getAbsolutePath();
        mFileName += "/userVoiceMessage.3gp";
        mPlayer = new MediaPlayer();
        // Resets the Play label and shows the recorded length when playback ends; startPlaying
        // replaces this player with a new one and sets the same listener on it.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                VoicePlayStop.setText("Play");
                AudioIsPlaying = false;
                Chronometer.stop();
                Chronometer.setBase(SystemClock.elapsedRealtime() - recordingLength);
            }
        });

        Database = FirebaseDatabase.getInstance().getReference();
        Storage = FirebaseStorage.getInstance().getReference();
        lastChatPrefs = getSharedPreferences(lastChatPrefsName,MODE_PRIVATE);
        // Remembers this chat as the last one opened.
        lastChatPrefs.edit().putString(lastChatIdKey,ChatIdentity).apply();
        RecyclerView = findViewById(R.id.CWS_RECYCLER_VIEW);
        RecyclerView.setHasFixedSize(true);
        RecyclerView.setLayoutManager(new LinearLayoutManager(ChatWithStranger.this));
        // Adapter creation and setAdapter share one try, so an exception there leaves the message
        // list without data and is ignored.
        try{
            chatWithStrangerAdapter  = new ChatWithStrangerAdapter(ChatWithStranger.this,FromList,MessageList,TimeStampList,TypeList,ExtraList,MetaList,MyUserId);
            RecyclerView.setAdapter(chatWithStrangerAdapter);
            setAdapter();
        }catch (Exception e){
        }
        // When the list's bottom edge moves up, as when the keyboard opens, it scrolls to the last
        // item 7 ms later so the newest message stays in view.
        RecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom < oldBottom) {
                    RecyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                                try{
                                    RecyclerView.smoothScrollToPosition(RecyclerView.getAdapter().getItemCount() - 1);
                                }catch (Exception e){
                                }
                        }
                    }, 7);
                }
            }
        });
        LCP_RecyclerView.setHasFixedSize(true);
        LCP_RecyclerView.setLayoutManager(new LinearLayoutManager(ChatWithStranger.this,LinearLayoutManager.HORIZONTAL, false));
        try{
            liveChatParticipantsAdapter  = new LiveChatParticipantsAdapter(ChatWithStranger.this,ChatIdentity);
            LCP_RecyclerView.setAdapter(liveChatParticipantsAdapter);
            setLCPAdapterData();
            listenForLCP_Activity();
        }catch (Exception e){
        }
        // Drives the send/microphone toggle and this side's presence node. Example: typing "h",
        // "hi", "hi!" writes "Typing" once; deleting back to "" writes "Online" and re-arms
        // canSetTyping. Whitespace-only text counts as blank, and presence is written only while
        // NetworkStateUtility.networkState is 1.
        Message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
               if(s.toString().isEmpty()){
                    SendOrMicrophone.setImageResource(R.drawable.ic_microphone);
                    SM_CHOICE = 0;
                   if(NetworkStateUtility.networkState == 1){
                       Database.child("Chats").child(ChatIdentity).child("MetaData").child(Stats).setValue("Online");
                       canSetTyping = true;
                   }
               }else if(s.toString().trim().length() == 0){
                   SendOrMicrophone.setImageResource(R.drawable.ic_microphone);
                   SM_CHOICE = 0;
                   if(NetworkStateUtility.networkState == 1){
                       Database.child("Chats").child(ChatIdentity).child("MetaData").child(Stats).setValue("Online");
                       canSetTyping = true;
                   }
               }else{
                   SendOrMicrophone.setImageResource(R.drawable.ic_send);
                   SM_CHOICE = 1;
                   if(NetworkStateUtility.networkState == 1){
                       if(canSetTyping){
                           Database.child("Chats").child(ChatIdentity).child("MetaData").child(Stats).setValue("Typing");
                           canSetTyping = false;
                       }
                   }
               }
            }
        });
        // Derives the partner's role; listeners attached below build their paths from Opposite, so
        // this must run before them.
        if(Stats.equals("IWasSearching")){
            Opposite = "IWasWaiting";
        }else if (Stats.equals("IWasWaiting")){
            Opposite = "IWasSearching";
        }
        listenIfStrangerIsTyping();
        listenToIntrudersRequest();
        // Chats reopened from the friends or chats list already have the partner's id from the
        // intent, so they only publish this side's user id and follow the partner's LastSeen; only
        // the CHATS branch listens for friend requests.
        if(CameFrom.equals("FRIENDS")){
            Database.child("Chats").child(ChatIdentity).child("MetaData").child(Stats+"UserId").setValue(User.UserId);
            extensionOnline(PartnerUserId);
        }else if(CameFrom.equals("CHATS")){
            Database.child("Chats").child(ChatIdentity).child("MetaData").child(Stats+"UserId").setValue(User.UserId);
            extensionOnline(PartnerUserId);
            startListeningFriendRequestData();
            if((ArrayListFriends.FriendIdList.indexOf(PartnerUserId) > -1)){
                IsFriend = true;
            }
        }else{
            try{
                DatabaseReference data = Database.child("Users").child(User.UserId).child("Chats").child(ChatIdentity).child("MetaData");
                Map<String,Object> mapData = new HashMap<>();
                mapData.put("Me","true");
                mapData.put("Created", ServerValue.TIMESTAMP);
                mapData.put("Reference",Stats);
                data.setValue(mapData);
            }catch (Exception e){
            }
            Database.child("Chats").child(ChatIdentity).child("MetaData").child(Stats+"UserId").setValue(User.UserId);
            // When the partner's id arrives, it writes the matching chat record under the
            // partner's Users node with this user as PartnerId, checks the friend list, and starts
            // the friend request and LastSeen listeners. The listener stays attached, so a later
            // change to that id repeats these steps.
            valueEventListener1 = Database.child("Chats").child(ChatIdentity).child("MetaData").child(Opposite+"UserId").addValueEventListener(new ValueEventListener() {
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    try{
                        String PartnerU_Id = dataSnapshot.getValue(String.class);
                        if(PartnerU_Id != null){
                            PartnerUserId = PartnerU_Id;
                            try{
                                Map<String,Object> partnerMapData = new HashMap<>();
                                partnerMapData.put("Me","true");
                                partnerMapData.put("Created", ServerValue.TIMESTAMP);
                                partnerMapData.put("Reference",Opposite);
                                partnerMapData.put("Partner","true");
                                partnerMapData.put("PartnerId",User.UserId);
                                Database.child("Users").child(PartnerUserId).child("Chats").child(ChatIdentity).child("MetaData").updateChildren(partnerMapData, new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {

                                    }
                                });
                            }catch (Exception e){
                            }
                            if((ArrayListFriends.FriendIdList.indexOf(PartnerUserId) > -1)){
                                IsFriend = true;
                            }
                            startListeningFriendRequestData();
                            extensionOnline(PartnerUserId);
                        }
                    }catch (Exception e){
                    }



                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }
        // The request dialog is built after listenToIntrudersRequest was attached; Firebase
        // delivers callbacks on the main thread after onCreate returns, so the dialog exists by
        // the time a request is shown.
        callDialog();
        listenForLiveChatEnabledDisabled();

        SendOrMicrophone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only text mode sends on click; in microphone mode the touch listener handles the
                // button.
                if(SM_CHOICE == 1){
                    TEXT_MESSAGE = Message.getText().toString().trim();
                    // push() generates the key locally, so the pending entry can be recorded
                    // before the write reaches the server.
                    final DatabaseReference data = Database.child("Chats").child(ChatIdentity).child("Messages").push();
                    T_M_ID = data.getKey();
                    if(Inject){
                        Inject = false;
                        ChatWithStrangerHelper.KeyList.add(T_M_ID);
                        ChatWithStrangerHelper.MessageList.add(TEXT_MESSAGE);
                        ChatWithStrangerHelper.TimestampList.add(String.valueOf(System.currentTimeMillis()));
                        ChatWithStrangerHelper.TypeList.add("Text");
                        ChatWithStrangerHelper.ExtraList.add("Default");
                        Inject = true;
                    }
                    // TimeStamp is ServerValue.TIMESTAMP, so the stored value is server time,
                    // while the pending copy holds device time; setAdapter shows the device time
                    // for this device's own messages.
                    Map<String,Object> MessageMap = new HashMap<>();
                    MessageMap.put("From",MyUserId);
                    MessageMap.put("Message",TEXT_MESSAGE);
                    MessageMap.put("TimeStamp", ServerValue.TIMESTAMP);
                    MessageMap.put("Type","Text");
                    MessageMap.put("Extra","Default");
                    MessageMap.put("Meta",Stats);
                    // Clearing the field fires the text watcher, which sets this side's presence
                    // back to Online.
                    Message.setText("");
                    Database.child("Chats").child(ChatIdentity).child("Messages").child(T_M_ID).updateChildren(MessageMap, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                            // After the write completes, MetaData/Created is refreshed with server
                            // time.
                            Database.child("Chats").child(ChatIdentity).child("MetaData").child("Created").setValue(ServerValue.TIMESTAMP);
                        }
                    });
                }
            }
        });

        // Hold-to-record in microphone mode. ACTION_DOWN checks the permission, sets Hold to 1 and
        // plays the start sound; when the sound ends, recording starts 10 ms later if no ACTION_UP
        // has reset Hold meanwhile. ACTION_UP sets Hold to 0 and stops any active recording.
        SendOrMicrophone.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
               if(SM_CHOICE == 0){
                   if (event.getAction()==MotionEvent.ACTION_DOWN)
                   {
                       if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                           if(ContextCompat.checkSelfPermission(ChatWithStranger.this, Manifest.permission.RECORD_AUDIO)!= PackageManager.PERMISSION_GRANTED){
                               // Count 0 means no denial was recorded from the permission dialog;
                               // Count 1 together with no rationale means the system will not show
                               // its prompt, so the settings dialog is shown instead.
                               int count = audioPrefs.getInt(countKey,permissionCountDefault);
                               if(shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) || (count == permissionCountDefault)){
                                   showMicPermissionDialog();
                               }else{
                                   showPermissionRequiredDialog();
                               }
                               return false;
                           }else{
                               HoldButtonUtility.Hold = 1;
                               voiceNoteStartSound.start();
                               voiceNoteStartSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                   @Override
                                   public void onCompletion(MediaPlayer mp) {
                                       new CountDownTimer(10, 10) {
                                           public void onTick(long millisUntilFinished) {
                                           }

                                           public void onFinish() {
                                               if(HoldButtonUtility.Hold == 1){
                                                   doRecordingStuff();
                                               }

                                           }
                                       }.start();
                                   }
                               });
                               return true;
                           }


                       }else{
                           HoldButtonUtility.Hold = 1;
                           voiceNoteStartSound.start();
                           voiceNoteStartSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                               @Override
                               public void onCompletion(MediaPlayer mp) {
                                   new CountDownTimer(10, 10) {
                                       public void onTick(long millisUntilFinished) {
                                       }

                                       public void onFinish() {
                                           if(HoldButtonUtility.Hold == 1){
                                               doRecordingStuff();
                                           }
                                       }
                                   }.start();
                               }
                           });
                           return true;
                       }
                   }
                   else if (event.getAction()==MotionEvent.ACTION_UP)
                   {
                       HoldButtonUtility.Hold = 0;
                       doStoppingStuff();
                   }
               }

                return false;
            }
        });
        // The button's own text is the playback state: "Play" starts playback with the chronometer
        // counting from zero, and "Stop" halts it and puts the chronometer back on the recorded
        // length.
        VoicePlayStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(VoicePlayStop.getText().equals("Play")){
                    VoicePlayStop.setText("Stop");
                    AudioIsPlaying = true;
                    Chronometer.setBase(SystemClock.elapsedRealtime());
                    Chronometer.start();
                    startPlaying();
                }else if(VoicePlayStop.getText().equals("Stop")){
                    VoicePlayStop.setText("Play");
                    AudioIsPlaying = false;
                    Chronometer.stop();
                    Chronometer.setBase(SystemClock.elapsedRealtime() - recordingLength);
                    stopPlaying();
                }
            }
        });
        // Cancel discards the note without uploading; the file stays in the cache until the next
        // recording overwrites it.
        VoiceCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AudioIsPlaying){
                    VoicePlayStop.setText("Play");
                    AudioIsPlaying = false;
                    Chronometer.stop();
                    Chronometer.setBase(SystemClock.elapsedRealtime() - recordingLength);
                    stopPlaying();
                }
                VoiceMessageStats.setVisibility(View.GONE);
                Scroll.setVisibility(View.VISIBLE);
                SendImage.setVisibility(View.VISIBLE);
                SendOrMicrophone.setEnabled(true);

            }
        });
        // Send uploads the cache file to Storage at Chats/<chat>/<key>.3gp, fetches its download
        // URL, records the pending entry, and writes an Audio message whose Message is that URL
        // and whose Extra is AudioLength. A failed upload shows an error toast.
        VoiceSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AudioIsPlaying){
                    VoicePlayStop.setText("Play");
                    AudioIsPlaying = false;
                    Chronometer.stop();
                    Chronometer.setBase(SystemClock.elapsedRealtime() - recordingLength);
                    stopPlaying();
                }
                VoiceMessageStats.setVisibility(View.GONE);
                Scroll.setVisibility(View.VISIBLE);
                SendImage.setVisibility(View.VISIBLE);
                SendOrMicrophone.setEnabled(true);
                // The key is pushed first so the Storage file name and the message key are the
                // same.
                final DatabaseReference data = Database.child("Chats").child(ChatIdentity).child("Messages").push();
                final String A_M_ID = data.getKey();
                Storage.child("Chats").child(ChatIdentity).child(A_M_ID+".3gp").putFile(Uri.fromFile(new File(mFileName))).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                        if(task.isSuccessful()){
                            Storage.child("Chats").child(ChatIdentity).child(A_M_ID+".3gp").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                @Override
                                public void onSuccess(Uri uri) {
                                    DownloadUrl2 = uri.toString();
                                    if(Inject){
                                        Inject = false;
                                        ChatWithStrangerHelper.KeyList.add(A_M_ID);
                                        ChatWithStrangerHelper.MessageList.add(DownloadUrl2);
                                        ChatWithStrangerHelper.TimestampList.add(String.valueOf(System.currentTimeMillis()));
                                        ChatWithStrangerHelper.TypeList.add("Audio");
                                        ChatWithStrangerHelper.ExtraList.add(AudioLength);
                                        Inject = true;
                                    }
                                    Map<String,Object> MessageMapAudio = new HashMap<>();
                                    MessageMapAudio.put("From",MyUserId);
                                    MessageMapAudio.put("Message",DownloadUrl2);
                                    MessageMapAudio.put("TimeStamp",ServerValue.TIMESTAMP);
                                    MessageMapAudio.put("Type","Audio");
                                    MessageMapAudio.put("Extra", AudioLength);
                                    MessageMapAudio.put("Meta",Stats);
                                    Database.child("Chats").child(ChatIdentity).child("Messages").child(A_M_ID).updateChildren(MessageMapAudio, new DatabaseReference.CompletionListener() {
                                        @Override
                                        public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                            // When the message write succeeded, the file's
                                            // extension is indexed under
                                            // Media/Chats/<chat>/Data/<key> and a toast confirms.
                                            if(databaseError == null){
                                                Database.child("Media").child("Chats").child(ChatIdentity).child("MetaData").child("Created").setValue(ServerValue.TIMESTAMP);
                                                Database.child("Media").child("Chats").child(ChatIdentity).child("Data").child(A_M_ID).setValue(".3gp");
                                                Toast toast = Toast.makeText(ChatWithStranger.this,"Voice message sent",Toast.LENGTH_SHORT);
                                                toast.setGravity(Gravity.CENTER,0,0);
                                                toast.show();
                                            }
                                        }
                                    });
                                }
                            });

                        }else{
                            Toast toast = Toast.makeText(ChatWithStranger.this,"An unexpected error occurred",Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER,0,0);
                            toast.show();
                        }
                    }
                });
            }
        });
        // Same steps as onBackPressed, so the header back arrow and the system back button leave
        // the chat the same way.
        Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackPressedCount++;
                LCP_Enabled_Disabled.setVisibility(View.GONE);
                Database.child("Chats").child(ChatIdentity).child("MetaData").child("Safe").setValue("true");
                Database.child("Chats").child(ChatIdentity).child("MetaData").child(Stats).setValue(ServerValue.TIMESTAMP);
                if(!CameFrom.equals("FRIENDS")){
                    if(PartnerUserId.equals("default")){
                        Database.child("Detection").child("Chats").child(ChatIdentity).child(StrangerId).child("Value").setValue("Close");
                    }
                }
                ChatWithStranger.this.finish();
            }
        });

        // Two menus: friend chats get a live chat toggle and remove friend, others get end chat, a
        // live chat toggle and a friend request entry. Item 1 is the live chat toggle and item 2
        // the friend request entry; their titles are set from the static label and IsFriend each
        // time the menu is built, and clicks branch on those titles.
        OptionsMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(CameFrom.equals("FRIENDS")){
                    popupMenu = new PopupMenu(ChatWithStranger.this,OptionsMenu);
                    popupMenu.inflate(R.menu.cws_friend_menu);
                    menuOpts = popupMenu.getMenu();
                    if(LiveChatEnabled_DisabledStatus.equals("Disable Live Chats")){
                        try{
                            menuOpts.getItem(1).setTitle("Disable Live Chats");
                        }catch (Exception e){
                        }

                    }else if( LiveChatEnabled_DisabledStatus.equals("Enable Live Chats")){
                        try{
                            menuOpts.getItem(1).setTitle("Enable Live Chats");
                        }catch (Exception e){
                        }

                    }
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(final MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.CWS_F_Live_Chats:
                                    // Toggling writes Safe; the Safe listener then updates the
                                    // shared label and the banner, so the next menu shows the new
                                    // state.
                                    if(menuOpts.getItem(1).getTitle().equals("Enable Live Chats")){
                                        try{
                                            menuOpts.getItem(1).setTitle("Disable Live Chats");
                                        }catch (Exception e){
                                        }
                                        Database.child("Chats").child(ChatIdentity).child("MetaData").child("Safe").setValue("false");
                                    }else if(menuOpts.getItem(1).getTitle().equals("Disable Live Chats")){
                                        try{
                                            menuOpts.getItem(1).setTitle("Enable Live Chats");
                                        }catch (Exception e){
                                        }
                                        Database.child("Chats").child(ChatIdentity).child("MetaData").child("Safe").setValue("true");
                                    }
                                    break;

                                // Remove friend deletes this user's friend entry, the partner's
                                // Partner flag and the whole chat node, then writes Close under
                                // Detection so the other side's listener closes its screen.
                                case R.id.CWS_F_RemoveFromFriend:
                                    Database.child("Users").child(User.UserId).child("Friends").child(PartnerUserId).removeValue();
                                    Database.child("Users").child(PartnerUserId).child("Friends").child(User.UserId).child("MetaData").child("Partner").removeValue();
                                    Database.child("Chats").child(ChatIdentity).removeValue();
                                    ExitToast =  "Friend Removed";
                                    Database.child("Detection").child("Chats").child(ChatIdentity).child(StrangerId).child("Value").setValue("Close");
                                    Toast toast = Toast.makeText(ChatWithStranger.this, ExitToast, Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER,0,0);
                                    toast.show();
                                    ChatWithStranger.this.finish();
                                    break;

                                default:
                                    break;

                            }
                            return false;
                        }
                    });

                    popupMenu.show();
                }else{
                    popupMenu = new PopupMenu(ChatWithStranger.this,OptionsMenu);
                    popupMenu.inflate(R.menu.cws_menu);
                    menuOpts = popupMenu.getMenu();
                    if(LiveChatEnabled_DisabledStatus.equals("Disable Live Chats")){
                        try{
                            menuOpts.getItem(1).setTitle("Disable Live Chats");
                        }catch (Exception e){
                        }
                    }else if( LiveChatEnabled_DisabledStatus.equals("Enable Live Chats")){
                        try{
                            menuOpts.getItem(1).setTitle("Enable Live Chats");
                        }catch (Exception e){
                        }
                    }
                    if(IsFriend){
                        try{
                            menuOpts.getItem(2).setTitle("Friends Already");
                        }catch (Exception e){
                        }

                    }else{
                        try{
                            menuOpts.getItem(2).setTitle("Send Friend Request");
                        }catch (Exception e){
                        }
                    }
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(final MenuItem item) {
                            Toast toast;
                            switch (item.getItemId()) {
                                case R.id.CWS_OM_EndChat:
                                    // End chat opens a full-screen confirmation; only Confirm
                                    // deletes anything.
                                    dialog2 = new Dialog(ChatWithStranger.this);
                                    dialog2.setContentView(R.layout.confirm_end_stranger_chat);
                                    Cancel = dialog2.findViewById(R.id.EC_CANCEL);
                                    Cancel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog2.dismiss();
                                        }
                                    });
                                    Confirm = dialog2.findViewById(R.id.EC_CONFIRM);
                                    Confirm.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Confirm deletes this user's chat record, the
                                            // partner's Partner flag and the chat itself, then
                                            // writes Close so the other side's Detection listener
                                            // closes its screen.
                                            Database.child("Users").child(User.UserId).child("Chats").child(ChatIdentity).removeValue();
                                            Database.child("Users").child(PartnerUserId).child("Chats").child(ChatIdentity).child("MetaData").child("Partner").removeValue();
                                            Database.child("Chats").child(ChatIdentity).removeValue();
                                            ExitToast = "Chat Ended";
                                            Database.child("Detection").child("Chats").child(ChatIdentity).child(StrangerId).child("Value").setValue("Close");
                                            dialog2.dismiss();
                                            Toast toast = Toast.makeText(ChatWithStranger.this, ExitToast, Toast.LENGTH_SHORT);
                                            toast.setGravity(Gravity.CENTER,0,0);
                                            toast.show();
                                            ChatWithStranger.this.finish();
                                        }
                                    });
                                    dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                    dialog2.setCanceledOnTouchOutside(false);
                                    dialog2.show();
                                    dialog2.getWindow().setLayout((int) (1 * getScreenWidth(ChatWithStranger.this)), (int) (1 * getScreenHeight(ChatWithStranger.this)));
                                    return false;
                                case R.id.CWS_OM_Live_Chats:
                                    if(menuOpts.getItem(1).getTitle().equals("Enable Live Chats")){
                                        // At the cap the toast is built and the break leads to the
                                        // shared toast.show() at the end of the switch.
                                        if(TotalParticipants >= AppInfo.MaxParticipants){
                                            toast = Toast.makeText(ChatWithStranger.this, "You cannot include more than "+AppInfo.MaxParticipants+" people in live chats.", Toast.LENGTH_SHORT);
                                            break;
                                        }
                                        try{
                                            menuOpts.getItem(1).setTitle("Disable Live Chats");
                                        }catch (Exception e){
                                        }

                                        Database.child("Chats").child(ChatIdentity).child("MetaData").child("Safe").setValue("false");
                                        return false;
                                    }else if(menuOpts.getItem(1).getTitle().equals("Disable Live Chats")){
                                        try{
                                            menuOpts.getItem(1).setTitle("Enable Live Chats");
                                        }catch (Exception e){
                                        }
                                        Database.child("Chats").child(ChatIdentity).child("MetaData").child("Safe").setValue("true");
                                        return false;
                                    }
                                    return false;
                                case R.id.CWS_OM_FriendRequest:
                                    if(menuOpts.getItem(2).getTitle().equals("Send Friend Request")){
                                        // With the partner unknown the request has no address, so
                                        // the click does nothing.
                                        if(PartnerUserId.equals("default")){
                                            return false;
                                        }
                                        if((User.Friends < AppInfo.MaxEverything)){
                                            // The request is written under the partner's id, the
                                            // node the partner's own
                                            // startListeningFriendRequestData listener watches for
                                            // "true".
                                            Database.child("Chats").child(ChatIdentity).child("FriendRequests").child(PartnerUserId).child("Requested").setValue("true");
                                            HaveSentFriendRequest = true;
                                            toast = Toast.makeText(ChatWithStranger.this,"Sent Friend Request",Toast.LENGTH_SHORT);
                                            toast.setGravity(Gravity.CENTER,0,0);
                                        }else{
                                            toast = Toast.makeText(ChatWithStranger.this,"You have reached the friends limit, please remove old friends to send new friend requests.",Toast.LENGTH_SHORT);
                                            toast.setGravity(Gravity.CENTER,0,0);
                                        }
                                    }else{
                                        toast = Toast.makeText(ChatWithStranger.this,"This person is already present in your friend list.",Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER,0,0);
                                    }
                                    break;
                                default:
                                    return false;
                            }
                            // Only the live chat cap case and the friend request case reach this
                            // line; every other path returns earlier.
                            toast.show();
                            return false;
                        }
                    });
                    popupMenu.show();
                }
            }
        });

        // Opens a chooser for any image type; the result returns to onActivityResult with
        // ChooseFromGallery.
        SendImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent gallery_intent = new Intent();
                gallery_intent.setType("image/*");
                gallery_intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(gallery_intent, "Select an image"), ChooseFromGallery);
            }
        });
        // Listens on this user's Detection value; when the other side writes Close, it deletes
        // this side's copy (the friend entry for friend chats, the chat record otherwise) and the
        // chat node, shows ExitToast and finishes.
        valueEventListener = Database.child("Detection").child("Chats").child(ChatIdentity).child(MyUserId).child("Value").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String detection = dataSnapshot.getValue(String.class);
                if(detection != null){
                    if(detection.equals("Close")){
                        if(CameFrom.equals("FRIENDS")){
                            Database.child("Users").child(User.UserId).child("Friends").child(PartnerUserId).removeValue();
                            Database.child("Chats").child(ChatIdentity).removeValue();
                            ExitToast =  "You have been removed from friends.";
                        }else{
                            Database.child("Users").child(User.UserId).child("Chats").child(ChatIdentity).removeValue();
                            Database.child("Chats").child(ChatIdentity).removeValue();
                            ExitToast =  "Stranger Disconnected";
                        }
                        Toast toast = Toast.makeText(ChatWithStranger.this, ExitToast, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER,0,0);
                        toast.show();
                        ChatWithStranger.this.finish();
                    }
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        // Marks the newest message as seen in a local file, using the Friends_ or Chats_ prefix
        // that matches where the chat came from.
        try{
            if(CameFrom.equals("FRIENDS")){
                friendsFiles.writeInFile("Friends_"+ChatIdentity+"_NewestMsgSeen.txt",AppInfo.context,"true");
            }else{
                chatsFiles.writeInFile("Chats_"+ChatIdentity+"_NewestMsgSeen.txt",AppInfo.context,"true");
            }
        }catch (Exception e){
        }

    }

    /**
     * Attaches to the five newest messages and every new one. A key found in
     * ChatWithStrangerHelper.KeyList is a message this device sent: its locally recorded fields
     * are shown as from MyUserId and the pending entry is removed; any other key is read from the
     * snapshot. Either way the chat's row in ArrayListFriends or ArrayListChats and the matching
     * files are updated with this message as the latest preview.
     */
    private void setAdapter(){
        childEventListener = Database.child("Chats").child(ChatIdentity).child("Messages").limitToLast(5).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                final String key = dataSnapshot.getKey();
                int IndexOf = -1;
                try{
                    IndexOf = ChatWithStrangerHelper.KeyList.indexOf(key);
                }catch (Exception e){

                }
                if(IndexOf > -1){
                    FromList.add(MyUserId);
                    MessageList.add(ChatWithStrangerHelper.MessageList.get(IndexOf));
                    TimeStampList.add(ChatWithStrangerHelper.TimestampList.get(IndexOf));
                    TypeList.add(ChatWithStrangerHelper.TypeList.get(IndexOf));
                    ExtraList.add(ChatWithStrangerHelper.ExtraList.get(IndexOf));
                    if(CameFrom.equals("FRIENDS")){
                        int ChatIdPosition = ArrayListFriends.ChatIdList.indexOf(ChatIdentity);
                        if(ChatIdPosition > -1){
                            ArrayListFriends.TimestampList.set(ChatIdPosition, ChatWithStrangerHelper.TimestampList.get(IndexOf));
                            ArrayListFriends.TypeList.set(ChatIdPosition, ChatWithStrangerHelper.TypeList.get(IndexOf));
                            ArrayListFriends.MessageList.set(ChatIdPosition,ChatWithStrangerHelper.MessageList.get(IndexOf));
                        }
                        friendsFiles.writeInFile("Friends_"+ChatIdentity+"_TimeStamp.txt",ChatWithStranger.this,ChatWithStrangerHelper.TimestampList.get(IndexOf));
                        friendsFiles.writeInFile("Friends_"+ChatIdentity+"_Type.txt",ChatWithStranger.this,ChatWithStrangerHelper.TypeList.get(IndexOf));
                        friendsFiles.writeInFile("Friends_"+ChatIdentity+"_Message.txt",ChatWithStranger.this,ChatWithStrangerHelper.MessageList.get(IndexOf));
                    }else{
                        int ChatIdPosition = ArrayListChats.ChatIdList.indexOf(ChatIdentity);
                        if(ChatIdPosition > -1){
                            ArrayListChats.TimestampList.set(ChatIdPosition, ChatWithStrangerHelper.TimestampList.get(IndexOf));
                            ArrayListChats.TypeList.set(ChatIdPosition, ChatWithStrangerHelper.TypeList.get(IndexOf));
                            ArrayListChats.MessageList.set(ChatIdPosition,ChatWithStrangerHelper.MessageList.get(IndexOf));
                        }
                        chatsFiles.writeInFile("Chats_"+ChatIdentity+"_TimeStamp.txt",ChatWithStranger.this,ChatWithStrangerHelper.TimestampList.get(IndexOf));
                        chatsFiles.writeInFile("Chats_"+ChatIdentity+"_Type.txt",ChatWithStranger.this,ChatWithStrangerHelper.TypeList.get(IndexOf));
                        chatsFiles.writeInFile("Chats_"+ChatIdentity+"_Message.txt",ChatWithStranger.this,ChatWithStrangerHelper.MessageList.get(IndexOf));
                    }
                    // Removing the pending entry after use means each sent message is matched
                    // once; for example, KeyList [k1, k2] with k1 delivered leaves [k2].
                    ChatWithStrangerHelper.KeyList.remove(IndexOf);
                    ChatWithStrangerHelper.MessageList.remove(IndexOf);
                    ChatWithStrangerHelper.TimestampList.remove(IndexOf);
                    ChatWithStrangerHelper.TypeList.remove(IndexOf);
                    ChatWithStrangerHelper.ExtraList.remove(IndexOf);
                }else{

                    final String From = dataSnapshot.child("From").getValue(String.class);
                    final String Message = dataSnapshot.child("Message").getValue(String.class);
                    // TimeStamp is stored as a number by the server, so it is read with toString;
                    // a missing TimeStamp makes this line throw.
                    final String TimeStamp = dataSnapshot.child("TimeStamp").getValue().toString();
                    final String Type = dataSnapshot.child("Type").getValue(String.class);
                    // Only Audio messages carry a meaningful Extra, the recording length in
                    // millis; all other types get "Default".
                    if("Audio".equals(Type)){
                        String extraOther = dataSnapshot.child("Extra").getValue(String.class);
                        ExtraList.add(extraOther);
                    }else{
                        ExtraList.add("Default");
                    }

                    FromList.add(From);
                    MessageList.add(Message);
                    TimeStampList.add(TimeStamp);
                    TypeList.add(Type);
                    if(CameFrom.equals("FRIENDS")){
                        int ChatIdPosition = ArrayListFriends.ChatIdList.indexOf(ChatIdentity);
                        if(ChatIdPosition > -1){
                            ArrayListFriends.TimestampList.set(ChatIdPosition,TimeStamp);
                            ArrayListFriends.TypeList.set(ChatIdPosition,Type);
                            ArrayListFriends.MessageList.set(ChatIdPosition,Message);
                        }
                        friendsFiles.writeInFile("Friends_"+ChatIdentity+"_TimeStamp.txt",ChatWithStranger.this,TimeStamp);
                        friendsFiles.writeInFile("Friends_"+ChatIdentity+"_Type.txt",ChatWithStranger.this,Type);
                        friendsFiles.writeInFile("Friends_"+ChatIdentity+"_Message.txt",ChatWithStranger.this,Message);
                    }else{
                        int ChatIdPosition = ArrayListChats.ChatIdList.indexOf(ChatIdentity);
                        if(ChatIdPosition > -1){
                            ArrayListChats.TimestampList.set(ChatIdPosition,TimeStamp);
                            ArrayListChats.TypeList.set(ChatIdPosition,Type);
                            ArrayListChats.MessageList.set(ChatIdPosition,Message);
                        }
                        chatsFiles.writeInFile("Chats_"+ChatIdentity+"_TimeStamp.txt",ChatWithStranger.this,TimeStamp);
                        chatsFiles.writeInFile("Chats_"+ChatIdentity+"_Type.txt",ChatWithStranger.this,Type);
                        chatsFiles.writeInFile("Chats_"+ChatIdentity+"_Message.txt",ChatWithStranger.this,Message);
                    }

                }
                chatWithStrangerAdapter.notifyDataSetChanged();
                // Jumps straight to the newest item after every arrival.
                RecyclerView.scrollToPosition((MessageList.size()-1));
            }

            // Edits and removals are not reflected; with limitToLast(5), messages pushed out of
            // the window fire onChildRemoved and stay on screen.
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


    @Override
    public void onNetworkAvailable() {
        // Regaining a connection only starts a CheckInternetAsyncTask; networkState is not changed
        // here.
        new CheckInternetAsyncTask(getApplicationContext()).execute();
    }

    @Override
    public void onNetworkUnavailable() {
        // Losing the connection sets the state to 0 directly, so presence writes in the text
        // watcher stop at once.
        NetworkStateUtility.networkState = 0;
    }


    /**
     * Shows the partner's presence from MetaData/<Opposite>: "Online", "Typing", or a timestamp
     * written when the partner left. On the first counted event it yields to extensionOnline's
     * text if that already arrived, that is when PartnerNodeActivity is no longer a space; a
     * timestamp is shown only on that first event, so later ones leave the current text.
     */
    private void listenIfStrangerIsTyping(){
        strangerStatusListener = Database.child("Chats").child(ChatIdentity).child("MetaData").child(Opposite).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                InChatActivity++;
                try{
                    String strangerStatus = dataSnapshot.getValue().toString();
                    if(strangerStatus.equals("Online")){
                        if(InChatActivity == 1){
                            if(PartnerNodeActivity.equals(" ")){
                                OnlineAndTypingStats.setText("Online");
                            }
                        }else{
                            OnlineAndTypingStats.setText("Online");
                        }
                    }else if(strangerStatus.equals("Typing")){
                        if(InChatActivity == 1){
                            if(PartnerNodeActivity.equals(" ")){
                                OnlineAndTypingStats.setText("typing...");
                            }
                        }else{
                            OnlineAndTypingStats.setText("typing...");
                        }
                    }else{
                        if(InChatActivity == 1){
                            if(PartnerNodeActivity.equals(" ")){
                                String TimeAgo = GetTimeAgo.getTimeAgo(Long.parseLong(strangerStatus),ChatWithStranger.this);
                                if(TimeAgo != null && !TimeAgo.isEmpty()){
                                    OnlineAndTypingStats.setText("Last seen " + TimeAgo);
                                }
                            }
                        }
                    }
                }catch (Exception e){
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Listens on Participant/Default for a request to join: a snapshot with UserId, Message and a
     * value under this side's Stats shows the dialog from callDialog. Answering removes the Stats
     * value, so the next event fails the check and the same request is not shown again.
     */
    private void listenToIntrudersRequest(){
        intrudersRequestListener = Database.child("Chats").child(ChatIdentity).child("Participant").child("Default").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                try {
                    String UserId = dataSnapshot.child("UserId").getValue(String.class);
                    String Message = dataSnapshot.child("Message").getValue(String.class);
                    String RequestStatus = dataSnapshot.child(Stats).getValue(String.class);
                    if(UserId != null && Message != null && RequestStatus != null){
                        ParticipantUserId = UserId;
                        ParticipantMessage = Message;
                        Request_MESSAGE.setText(ParticipantMessage);
                        dialogIntruder.show();
                        dialogIntruder.getWindow().setLayout((int) (1 * getScreenWidth(ChatWithStranger.this)), (int) (1 * getScreenHeight(ChatWithStranger.this)));
                    }
                }catch (Exception e){
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }
    /**
     * Detaches four of the listeners; onDestroy handles the rest. Each removal uses the same path
     * as the add, and the limitToLast(5) query must match setAdapter's query for Firebase to find
     * the listener.
     */
    private void removeAllValueEventListeners(){
        try{
            Database.child("Chats").child(ChatIdentity).child("MetaData").child(Opposite).removeEventListener(strangerStatusListener);
        }catch (Exception e){

        }
        try{
            Database.child("Chats").child(ChatIdentity).child("Messages").limitToLast(5).removeEventListener(childEventListener);
        }catch (Exception e){

        }
        try{
            Database.child("Chats").child(ChatIdentity).child("Participant").child("Default").removeEventListener(intrudersRequestListener);
        }catch (Exception e){

        }
        try{
            Database.child("Chats").child(ChatIdentity).child("LiveChatParticipants").child("Data").removeEventListener(childEventListener1);
        }catch (Exception e){

        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{
            removeAllValueEventListeners();
        }catch (Exception e){
        }
        if(AudioIsPlaying){
            VoicePlayStop.setText("Play");
            AudioIsPlaying = false;
            Chronometer.stop();
            Chronometer.setBase(SystemClock.elapsedRealtime() - recordingLength);
            stopPlaying();
        }
        try{
            sendMessageSound.release();
            voiceNoteStartSound.release();
            voiceNoteStopSound.release();
        }catch (Exception e){
        }
        try{
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, as after onPause, and the catch absorbs it.
            networkStateReceiver.removeListener(this);
            this.unregisterReceiver(networkStateReceiver);
        }catch (Exception e){
        }
        Database.child("Detection").child("Chats").child(ChatIdentity).removeValue();
        try{
            Database.child("Detection").child("Chats").child(ChatIdentity).child(MyUserId).child("Value").removeEventListener(this.valueEventListener);
        }catch (Exception e){

        }
        try{
            Database.child("Chats").child(ChatIdentity).child("MetaData").child(Opposite+"UserId").removeEventListener(this.valueEventListener1);
        }catch (Exception e){

        }
        try{
            Database.child("Chats").child(ChatIdentity).child("FriendRequests").child(User.UserId).child("Requested").removeEventListener(this.valueEventListener2);
        }catch (Exception e){

        }
        try{
            Database.child("Chats").child(ChatIdentity).child("FriendRequests").child(PartnerUserId).child("Requested").removeEventListener(this.valueEventListener3);
        }catch (Exception e){

        }
        try{
            Database.child("Users").child(PartnerUserId).child("LastSeen").removeEventListener(this.valueEventListener4);
        }catch (Exception e){

        }
        try{
            Database.child("Chats").child(ChatIdentity).child("MetaData").child("Safe").removeEventListener(this.valueEventListener5);
        }catch (Exception e){

        }
        try{
            Database.child("Chats").child(ChatIdentity).child("LiveChatParticipants").child("Activity").removeEventListener(childEventListener2);
        }catch (Exception e){

        }
    }
    @Override
    public void onPause() {
        super.onPause();
        IronSource.onPause(this);
        try{
            networkStateReceiver.removeListener(this);
            this.unregisterReceiver(networkStateReceiver);
        }catch (Exception e){
        }

        if(VoiceMessageUtility.recording == 1){
            doStoppingStuff();
        }
        if(AudioIsPlaying){
            VoicePlayStop.setText("Play");
            AudioIsPlaying = false;
            Chronometer.stop();
            Chronometer.setBase(SystemClock.elapsedRealtime() - recordingLength);
            stopPlaying();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        IronSource.onResume(this);
        networkStateReceiver.addListener(this);
        this.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Shown when the microphone permission was denied and the system will not prompt again;
     * Settings opens this app's details page so the user can grant it there.
     */
    private void showPermissionRequiredDialog(){
        dialog3 = new Dialog(ChatWithStranger.this);
        dialog3.setContentView(R.layout.dialog_for_permanently_denied_permission);
        Pr_NN = dialog3.findViewById(R.id.PR_NN);
        Pr_NN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog3.dismiss();
            }
        });
        Pr_S = dialog3.findViewById(R.id.PR_S);
        Pr_S.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAppSettings();
                dialog3.dismiss();
            }
        });
        dialog3.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog3.setCanceledOnTouchOutside(false);
        dialog3.show();
        dialog3.getWindow().setLayout((int) (1 * getScreenWidth(ChatWithStranger.this)), (int) (1 * getScreenHeight(ChatWithStranger.this)));
    }
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI points the settings screen at this app's own entry.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }
    /**
     * Explains the microphone need; Continue asks through Dexter. A denial stores Count 1, so
     * later presses go to the settings dialog unless the system still wants a rationale.
     */
    private void showMicPermissionDialog(){
        dialog = new Dialog(ChatWithStranger.this);
        dialog.setContentView(R.layout.dialog_asking_for_audio_permission);
        Mp_NN = dialog.findViewById(R.id.MP_NN);
        Mp_NN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Mp_C = dialog.findViewById(R.id.MP_C);
        Mp_C.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dexter.withActivity(ChatWithStranger.this)
                        .withPermission(Manifest.permission.RECORD_AUDIO)
                        .withListener(new PermissionListener() {
                            @Override
                            public void onPermissionGranted(PermissionGrantedResponse response) {

                            }
                            @Override
                            public void onPermissionDenied(PermissionDeniedResponse response) {

                                audioPrefs.edit().putInt(countKey,1).apply();
                            }
                            @Override
                            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                // Continuing lets the system prompt appear even when a rationale
                                // is due.
                                token.continuePermissionRequest();
                            }
                        }).check();
                dialog.dismiss();
            }
        });
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.getWindow().setLayout((int) (1 * getScreenWidth(ChatWithStranger.this)), (int) (1 * getScreenHeight(ChatWithStranger.this)));
    }

    /**
     * Builds the incoming friend request dialog. Accept writes friend metadata under both users,
     * each record holding the chat id and, as Reference, the role of the friend it describes, then
     * answers "accepted"; Reject answers "rejected". The requester's listener turns either answer
     * into a toast.
     */
    private void prepareFriendRequestDialog(){
        dialogFriendRequest = new Dialog(ChatWithStranger.this);
        dialogFriendRequest.setContentView(R.layout.dialog_friend_request);
        D_FriendRequest_Accepted = dialogFriendRequest.findViewById(R.id.DFR_ACCEPT);
        D_FriendRequest_Accepted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatabaseReference partnerFriendData = Database.child("Users").child(PartnerUserId).child("Friends").child(User.UserId).child("MetaData");
                DatabaseReference myFriendData = Database.child("Users").child(User.UserId).child("Friends").child(PartnerUserId).child("MetaData");
                Map<String,Object> partnerFriendMap = new HashMap<>();
                partnerFriendMap.put("ChatId",ChatIdentity);
                partnerFriendMap.put("Me","true");
                partnerFriendMap.put("Partner","true");
                partnerFriendMap.put("Created",ServerValue.TIMESTAMP);
                partnerFriendMap.put("Reference",Stats);
                Map<String,Object> myFriendMap = new HashMap<>();
                myFriendMap.put("ChatId",ChatIdentity);
                myFriendMap.put("Me","true");
                myFriendMap.put("Partner","true");
                myFriendMap.put("Created",ServerValue.TIMESTAMP);
                myFriendMap.put("Reference",Opposite);

                partnerFriendData.setValue(partnerFriendMap);

                try{
                    partnerFriendData.updateChildren(partnerFriendMap, new DatabaseReference.CompletionListener() {

                        @Override
                        public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {

                        }
                    });
                }catch (Exception e2){
                    partnerFriendData.setValue(partnerFriendMap);
                }
                try{
                    myFriendData.updateChildren(myFriendMap, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                        }
                    });
                }catch (Exception e2){
                    myFriendData.setValue(myFriendMap);
                }
                Toast toast = Toast.makeText(ChatWithStranger.this,"Congratulations you made a new friend.",Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER,0,0);
                toast.show();
                // The answer is written on this user's Requested node, the one the requester
                // follows.
                Database.child("Chats").child(ChatIdentity).child("FriendRequests").child(User.UserId).child("Requested").setValue("accepted");
                dialogFriendRequest.dismiss();
            }
        });
        D_FriendRequest_Rejected = dialogFriendRequest.findViewById(R.id.DFR_REJECT);
        D_FriendRequest_Rejected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Database.child("Chats").child(ChatIdentity).child("FriendRequests").child(User.UserId).child("Requested").setValue("rejected");
                dialogFriendRequest.dismiss();
            }
        });
        dialogFriendRequest.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogFriendRequest.setCanceledOnTouchOutside(false);
    }

    private ScrollView Scroll;

    /**
     * Records AMR-NB audio from the microphone in a 3GP container into mFileName; a new recorder
     * is built for every recording and an IOException from prepare is swallowed.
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
     * Stops, releases and clears the recorder so the next recording starts from a fresh one. A
     * release right after the start leaves no audio and stop throws; the unusable file is deleted.
     */
    private void stopRecording() {
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            new File(mFileName).delete();
        }
        mRecorder.release();
        mRecorder = null;
    }
    /**
     * Plays the recorded file from the start in a new MediaPlayer, with setup errors swallowed;
     * the completion listener resets the Play label and the chronometer.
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
            public void onCompletion(MediaPlayer mp) {
                VoicePlayStop.setText("Play");
                AudioIsPlaying = false;
                Chronometer.stop();
                Chronometer.setBase(SystemClock.elapsedRealtime() - recordingLength);
            }
        });
    }
    /**
     * Releases the player; startPlaying creates a new one before the next playback.
     */
    private void stopPlaying() {
        mPlayer.release();
        mPlayer = null;
    }
    private void saveImage(Bitmap finalBitmap, String image_name) {
        File myDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RandomChat/Sent-Images/");
        myDir.mkdir();
        File file = new File(myDir, image_name + ".jpg");
        try {
            outputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        try {
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private String saveToInternalStorage(Bitmap bitmapImage, String image_name){
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("C-Sent-Images", MODE_PRIVATE);
        File path = new File(directory, image_name + ".png");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return directory.getAbsolutePath();
    }
    /**
     * Returns a size in bytes for content and file URIs and 0 for any other scheme or on error;
     * the caller treats 0 as failure. For content URIs the value is the opened stream's
     * available() count.
     */
    public long giveImageSize(Uri uri){
        String uriString = uri.toString();
        String scheme = uri.getScheme();
        if (!scheme.equals(ContentResolver.SCHEME_CONTENT)) {
            if(scheme.equals(ContentResolver.SCHEME_FILE)){
                try {
                    return new File(new URI(uriString)).length();

                }catch (Exception e){
                    e.printStackTrace();
                    return 0;
                }

            }else{
                return 0;

            }
        } else {
            try (InputStream in = getApplicationContext().getContentResolver().openInputStream(uri)) {
                return in.available();
            }catch (Exception e){
                e.printStackTrace();
                return 0;
            }


        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Gallery result: sizes above 0 and up to 7,000,000 bytes go to the cropper; for example,
        // 6,500,000 is cropped, 7,000,001 shows "Image is too large", and 0 shows the generic
        // error.
        if( (requestCode == ChooseFromGallery) && (resultCode == Activity.RESULT_OK)){
            Uri uri = data.getData();
            long image_size = giveImageSize(uri);
            if((image_size > 0) && (image_size <= 7000000)) {
                CropImage.activity(uri).start(ChatWithStranger.this);
            }else{
                Toast toast;
                if(image_size > 7000000){
                    toast = Toast.makeText(ChatWithStranger.this,"Image is too large",Toast.LENGTH_SHORT) ;
                }else{
                    toast = Toast.makeText(ChatWithStranger.this,"An unexpected error occurred",Toast.LENGTH_SHORT) ;
                }

                toast.setGravity(Gravity.CENTER,0,0);
                toast.show();
            }
        }
        // Crop result: compresses the cropped file to a JPEG byte array, uploads it to Storage at
        // Chats/<chat>/<key>.jpg, and writes an Image message with the download URL, following the
        // same pending-entry pattern as text and voice.
        if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if(resultCode == RESULT_OK){
                Uri imageUri = result.getUri();
                CompressedWithoutError = 0;
                try {
                    File thumb_file = new File(imageUri.getPath());
                    Image_Bitmap = new Compressor(ChatWithStranger.this).setMaxWidth(125).setMaxHeight(0).setQuality(20).compressToBitmap(thumb_file);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // JPEG quality 25 out of 100, written to memory; the resulting bytes are
                    // uploaded with putBytes.
                    Image_Bitmap.compress(Bitmap.CompressFormat.JPEG,25,baos);
                    Image_Byte = baos.toByteArray();
                } catch (Exception e) {
                    CompressedWithoutError = 1;
                    Toast toast =  Toast.makeText(ChatWithStranger.this, "An error occurred", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                }
                if( CompressedWithoutError == 0){
                    // The key is pushed first so the Storage file name and the message key are the
                    // same.
                    final String I_M_ID = Database.child("Chats").child(ChatIdentity).child("Messages").push().getKey();
                    Storage.child("Chats").child(ChatIdentity).child(I_M_ID+".jpg").putBytes(Image_Byte).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                            if(task.isSuccessful()){
                                Storage.child("Chats").child(ChatIdentity).child(I_M_ID+".jpg").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                    @Override
                                    public void onSuccess(Uri uri) {
                                        DownloadUrl = uri.toString();
                                        if(Inject){
                                            Inject = false;
                                            ChatWithStrangerHelper.KeyList.add(I_M_ID);
                                            ChatWithStrangerHelper.MessageList.add(DownloadUrl);
                                            ChatWithStrangerHelper.TimestampList.add(String.valueOf(System.currentTimeMillis()));
                                            ChatWithStrangerHelper.TypeList.add("Image");
                                            ChatWithStrangerHelper.ExtraList.add("Default");
                                            Inject = true;
                                        }
                                        Map<String,Object> MessageMapImage = new HashMap<>();
                                        MessageMapImage.put("From",MyUserId);
                                        MessageMapImage.put("Message",DownloadUrl);
                                        MessageMapImage.put("TimeStamp",ServerValue.TIMESTAMP);
                                        MessageMapImage.put("Type","Image");
                                        MessageMapImage.put("Extra","Default");
                                        MessageMapImage.put("Meta",Stats);
                                        Database.child("Chats").child(ChatIdentity).child("Messages").child(I_M_ID).updateChildren(MessageMapImage, new DatabaseReference.CompletionListener() {
                                            @Override
                                            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                                // As with voice notes, when the message write
                                                // succeeded, the image is indexed under
                                                // Media/Chats/<chat>/Data/<key> and a toast
                                                // confirms.
                                                if(databaseError == null){
                                                    Database.child("Media").child("Chats").child(ChatIdentity).child("MetaData").child("Created").setValue(ServerValue.TIMESTAMP);
                                                    Database.child("Media").child("Chats").child(ChatIdentity).child("Data").child(I_M_ID).setValue(".jpg");
                                                    Toast toast = Toast.makeText(ChatWithStranger.this,"Image Sent",Toast.LENGTH_SHORT) ;
                                                    toast.setGravity(Gravity.CENTER,0,0);
                                                    toast.show();
                                                }
                                            }
                                        });
                                    }
                                });

                            }else{
                                Toast toast = Toast.makeText(ChatWithStranger.this,"An unexpected error occurred",Toast.LENGTH_SHORT) ;
                                toast.setGravity(Gravity.CENTER,0,0);
                                toast.show();
                            }
                        }
                    });

                }

            }else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
                Toast toast = Toast.makeText(ChatWithStranger.this,"An unexpected error occurred",Toast.LENGTH_SHORT) ;
                toast.setGravity(Gravity.CENTER,0,0);
                toast.show();
            }
        }
    }
}
