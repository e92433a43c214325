/*
 * Shows three panels of a chat-request screen: a request this device sent, a request received on
 * the user's last post, and an ongoing chat. Each panel switches between an empty layout and a
 * filled one, driven by Firebase Realtime Database value listeners. onCreateView binds the views,
 * reads the user id and the GSF android id, opens three SharedPreferences files and shows a
 * one-time introduction. onResume calls startListening, which reads post and chat ids from the
 * preferences and attaches listeners under LiveFeed/GlobalFeed and RequestedChats only for ids
 * that differ from their defaults; onPause and onDestroyView call stopListening to detach them.
 * Button handlers open ChatRequestChat, delete a request node or show the full message in a
 * full-screen dialog, and most of them act only when networkState equals 1.
 */
package com.sytarix.tuktuk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.text.SimpleDateFormat;
import java.util.Date;

import static com.sytarix.tuktuk.network.NetworkStateUtility.networkState;

/**
 * All the fragment shows comes from three SharedPreferences files, opened in onCreateView, and
 * from database listeners attached in onResume; it reads no arguments of its own.
 */
public class ChatRequestsFragment extends Fragment {
    /**
     * Each panel has a pair of layouts, one for the empty state and one for the filled state, and
     * the code sets them in pairs, one VISIBLE and the other GONE:
     * NoChatRequestSent/ChatRequestSent for the sent request,
     * NoChatRequestReceived/NewChatRequestReceived for the received request, and NOGC/OGC for the
     * ongoing chat.
     */
    private ConstraintLayout NoChatRequestSentLayout,ChatRequestSentLayout,NoChatRequestReceivedLayout,NewChatRequestReceivedLayout,
            NOGCLayout,OGCLayout;
    /**
     * CRS_ views fill the sent-request card, NCRR_ views the received-request card and OGC_ views
     * the ongoing-chat card; their text is rewritten by each listener callback that finds complete
     * data.
     */
    private TextView CRS_Title,CRS_LastMessage,CRS_Time,NCRR_Message,NCRR_Time,OGC_LastMessage,OGC_Time;
    /**
     * The click listeners on these buttons are set inside the database callbacks, so they are
     * replaced each time new data arrives and capture that callback's final locals, such as the
     * request chat id or message.
     */
    private Button CRS_Discard,NCRR_StartChat,NCRR_Reject;
    /**
     * ReceivedChatRequestPrefs (file "LAST POST") holds the user's last post id and the ongoing
     * chat id, SentRequestPrefs holds the chat id and post id of the request this device sent, and
     * CRI_Prefs records whether the introduction was dismissed.
     */
    private SharedPreferences ReceivedChatRequestPrefs,SentRequestPrefs,CRI_Prefs;
    /**
     * MyStrangerId is compared with the StrangerId of a sent request to decide whether the request
     * node still belongs to this device; it is null when the content provider query fails, and
     * then that comparison is false. MyUserId is passed to ChatRequestChat as USER_ID.
     */
    private String MyStrangerId,RetrievedUserId,MyUserId;
    private RelativeLayout CR_INTRODUCTION_LAYOUT;

    //--- ReceivedChatRequest Catch
    private static DatabaseReference Database,ReceivedChatRequestRef,OnGoingChatStatusRef,OnGoingChatMetaRef,
            SentChatRequestRef,SentChatRequestChatIdStatusRef,SentChatRequestMetaRef;
    /**
     * The refs and listeners are static, so they are shared by every instance of the fragment and
     * hold the last pair registered for each slot. stopListening needs both the ref and the
     * listener object to detach, which is why every listener is stored next to the ref it was
     * added on.
     */
    private static ValueEventListener ReceivedChatRequestListener,OnGoingChatStatusListener,OnGoingChatMetaListener,
            SentChatRequestListener,SentChatRequestChatIdStatusListener,SentChatRequestMetaListener;
    /**
     * Static copies of the preference values, reread at many points. Click handlers and nested
     * listeners read these fields when they run, not when they were created, so they see whatever
     * the most recent reread stored.
     */
    private static String myLastPostId,ongoingRequestedChatId,chatId,postId;


    /**
     * File and keys for the received side: the user's last post id and the ongoing chat id both
     * live in the "LAST POST" file.
     */
    final private String PREFS_NAME_LAST_POST="LAST POST";
    final private String PREF_POST_ID="POST ID";
    final private String PREF_ON_GOING_CHAT_ID="OnGoingChatId";
    /**
     * DEFAULT marks an absent value; when an id equals it, startListening skips the matching
     * listener and shows the empty layout, and Start Chat is only allowed while the ongoing chat
     * id equals it.
     */
    final private String DEFAULT="DEFAULT";

//---NoChatRequestSent Catch

    final private String PREFS_SENT_REQUEST="SentChatRequest";
    /**
     * Keys for the request this device sent. The sent panel is watched only when both the chat id
     * and the post id differ from their defaults, and the discard and error paths reset both
     * together.
     */
    final private String PSR_CHAT_ID="ChatId";
    final private String PSR_POST_ID="PostId";
    /**
     * Both defaults are the string "Default", which differs in case from DEFAULT above, so the two
     * preference files use different markers for an absent id.
     */
    final private String DefaultLastSentRequestChatId="Default";
    final private String DefaultLastSentRequestPostId="Default";

    //---CRF_INTRODUCTION
    private final String PREFS_CRI="CR_INTRODUCTION";
    /**
     * CRI_Info starts absent, reads back as CRI_Info_Default, and is set to "Done" when the
     * introduction is dismissed; any value other than the default hides the introduction.
     */
    private final String CRI_Info="Info";
    private final String CRI_Info_Default="Default";

    /**
     * Only binds views and reads local state; no database listener is attached here, because
     * onResume runs after this and calls startListening.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view =inflater.inflate(R.layout.fragment_chat_requests, container, false);
        //----------------- Connecting XML views with Java variables ----------------

        NoChatRequestSentLayout=view.findViewById(R.id.CR_NO_CHAT_REQUEST_SENT_LAYOUT);
        ChatRequestSentLayout=view.findViewById(R.id.CR_CHAT_REQUEST_SENT_LAYOUT);
        NoChatRequestReceivedLayout=view.findViewById(R.id.CR_NO_CHAT_REQUEST_RECEIVED_LAYOUT);
        NewChatRequestReceivedLayout=view.findViewById(R.id.CR_NEW_CHAT_REQUEST_RECEIVED_LAYOUT);
        NOGCLayout=view.findViewById(R.id.CR_NOGC_LAYOUT);
        OGCLayout=view.findViewById(R.id.CR_OGC_LAYOUT);

        // The sent card's title switches between "Message" for a pending request and "Continue
        // chat" once the chat's Status reads "true".
        CRS_Title=view.findViewById(R.id.CRS_TITLE);
        CRS_LastMessage=view.findViewById(R.id.CRS_LAST_MESSAGE);
        CRS_Time=view.findViewById(R.id.CRS_TIME);

        NCRR_Message=view.findViewById(R.id.CR_NCRR_MESSAGE);
        NCRR_Time=view.findViewById(R.id.CR_NCRR_TIME);

        OGC_LastMessage=view.findViewById(R.id.CR_OGC_LAST_MESSAGE);
        OGC_Time=view.findViewById(R.id.CR_OGC_TIME);

        // Discard is shown only while the sent card holds a pending request and is hidden once the
        // card shows an accepted chat.
        CRS_Discard=view.findViewById(R.id.CRS_DISCARD_BUTTON);

        // Start Chat and Reject act on the request currently stored under the last post's
        // ChatRequest node.
        NCRR_StartChat=view.findViewById(R.id.CR_NCRR_START_CHAT_BUTTON);
        NCRR_Reject=view.findViewById(R.id.CR_NCRR_REJECT_BUTTON);

        CR_INTRODUCTION_LAYOUT=view.findViewById(R.id.CR_INTRODUCTION_LAYOUT);

        // Kept local because only the introduction's click listener uses it.
        ImageButton CR_I_F_BUTTON=view.findViewById(R.id.CR_I_F_BUTTON);

        // -----------------------Different Instances --------------------------------

        MyUserId =getUserId();

        //For getting my StrangerId
        MyStrangerId=getGsfAndroidId(this.getContext());
        // The preferences must be opened here, because startListening() runs from onResume() and
        // reads all three of them.
        Database= FirebaseDatabase.getInstance().getReference();
        SentRequestPrefs=this.getContext().getSharedPreferences(PREFS_SENT_REQUEST,Context.MODE_PRIVATE);
        // The "LAST POST" file also holds the ongoing chat id read by the ongoing-chat panel.
        ReceivedChatRequestPrefs = this.getContext().getSharedPreferences(PREFS_NAME_LAST_POST, Context.MODE_PRIVATE);
        CRI_Prefs= this.getContext().getSharedPreferences(PREFS_CRI, Context.MODE_PRIVATE);

        //------------- CR_introduction ------------------

        if(CRI_Prefs.getString(CRI_Info,CRI_Info_Default).equals(CRI_Info_Default)) {
            // The introduction stays until its button is pressed; the flag is written only then,
            // so leaving the screen without pressing shows it again on the next onCreateView.
            CR_INTRODUCTION_LAYOUT.setVisibility(View.VISIBLE);

            CR_I_F_BUTTON.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the introduction at once, then records the dismissal; apply saves in
                    // the background, and the next onCreateView reads "Done" and takes the else
                    // branch.
                    CR_INTRODUCTION_LAYOUT.setVisibility(View.GONE);
                    CRI_Prefs.edit().putString(CRI_Info, "Done").apply();
                }
            });
        }
        else
        {
            // Once dismissed, the introduction's button gets no listener.
            CR_INTRODUCTION_LAYOUT.setVisibility(View.GONE);
        }
        //--------------------------------


        return view;
    }


    /**
     * Queries the Google Services Framework content provider for the android_id row and returns
     * its value as lowercase hex, or null when the provider gives no cursor, no row, fewer than
     * two columns, or a value that is not a decimal long.
     */
    private static String getGsfAndroidId(Context context) {
        final Uri GSF_CONTENT_URI = Uri.parse("content://com.google.android.gsf.gservices");
        final String GSF_ID_KEY = "android_id";

        String[] params = {GSF_ID_KEY};


        // The key goes in as the selection arguments, with no projection or selection string, so
        // the provider decides which columns come back.
        Cursor cursor = context.getContentResolver().query(GSF_CONTENT_URI, null, null, params, null);

        // Column 1 is read below, so a result with fewer than two columns is treated like no
        // result; moveToFirst also positions the cursor on the row that read uses.
        if (cursor == null || !cursor.moveToFirst() || cursor.getColumnCount() < 2) {
            // The cursor is closed on each of the three exit paths, here, after a failed parse and
            // before the normal return, because each returns on its own.
            if (cursor != null && !cursor.isClosed()){
                cursor.close();

            }
            return null;
        }

        String id ;
        try {
            // The column holds a decimal number that is converted to hex: "255" becomes "ff", and
            // a negative value such as "-1" becomes "ffffffffffffffff" because toHexString treats
            // the long as unsigned.
            id = Long.toHexString(Long.parseLong(cursor.getString(1)));
        } catch (NumberFormatException e) {
            if (!cursor.isClosed()){
                cursor.close();

            }
            return null;
        }

        if (!cursor.isClosed())
        {
            cursor.close();
        }
        return id;
    }


    /**
     * Reads the size of the activity's default display into a Point and returns its y in pixels;
     * here it sizes the message dialogs.
     */
    public static int getScreenHeight(Activity activity) {
        Point point = new Point();

        activity.getWindowManager().getDefaultDisplay().getSize(point);
        return point.y;
    }


    /**
     * Same read as getScreenHeight, returning the x value in pixels.
     */
    public static int getScreenWidth(Activity activity) {

        Point point = new Point();

        activity.getWindowManager().getDefaultDisplay().getSize(point);
        return point.x;
    }

//------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    private String getUserId(){
        // Returns the stored user id. On the very first run the call returns "Default", because
        // the instance-id token arrives asynchronously after this method has returned. The token
        // then replaces MyUserId and is saved, and later calls return it.
        final SharedPreferences prefs = this.getContext().getSharedPreferences(
                "D3rdS_User_Id", Context.MODE_PRIVATE);
        RetrievedUserId = prefs.getString("UserId", "Default");

        // The check compares with the same literal used as the default, so a stored value of
        // exactly "Default" also triggers a fresh token request.
        if (RetrievedUserId.equals("Default")) {
            // The success listener is scoped to the activity, so if the activity stops before the
            // task finishes the listener is dropped and nothing is saved on this run.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(getActivity(),new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {

                            final String newToken = instanceIdResult.getToken();
                            RetrievedUserId = newToken;
                            MyUserId = newToken;
                            prefs.edit()
                                    .putString("UserId", newToken)
                                    .apply();
                        }
                    });
        }
        return RetrievedUserId;
    }


    /**
     * Attaches listeners for the three panels. Each group is attached only when its stored id is
     * not the default. Otherwise the empty layout is shown for that panel. This runs from
     * onResume(), and onPause() removes them.
     */
    private void startListening() {



         // All four ids are read up front because each of the three blocks below decides from them
         // whether to attach its listener.
         myLastPostId = ReceivedChatRequestPrefs.getString(PREF_POST_ID,DEFAULT);

        ongoingRequestedChatId = ReceivedChatRequestPrefs.getString(PREF_ON_GOING_CHAT_ID,DEFAULT);

         chatId= SentRequestPrefs.getString(PSR_CHAT_ID,DefaultLastSentRequestChatId);

         postId = SentRequestPrefs.getString(PSR_POST_ID,DefaultLastSentRequestPostId);

         //---------------------------------- Live Variable Init ------------------------
        if(!myLastPostId.equals(DEFAULT)) {

            // Rereads the same keys into the static fields before the listener is built; the
            // listener and its click handlers read these fields later.
            myLastPostId = ReceivedChatRequestPrefs.getString(PREF_POST_ID,DEFAULT);

            ongoingRequestedChatId = ReceivedChatRequestPrefs.getString(PREF_ON_GOING_CHAT_ID,DEFAULT);

            chatId= SentRequestPrefs.getString(PSR_CHAT_ID,DefaultLastSentRequestChatId);

            postId = SentRequestPrefs.getString(PSR_POST_ID,DefaultLastSentRequestPostId);

            // Watches the ChatRequest child of the user's last post under LiveFeed/GlobalFeed; a
            // request counts as present when that node has Message, ChatId and TimeStamp.
            ReceivedChatRequestRef =Database.child("LiveFeed").child("GlobalFeed").child(myLastPostId).child("ChatRequest");
            // A value listener fires once with the current data and again on every change, so the
            // card updates live while the fragment is resumed.
            ReceivedChatRequestListener =ReceivedChatRequestRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {



                        // A missing child gives a null getValue, and toString on it throws; the
                        // catch below then shows the empty layout, which is how an absent or
                        // deleted request ends up displayed.
                        try {
                            final String requestMessage = snapshot.child("Message").getValue().toString();
                            final String requestChatId = snapshot.child("ChatId").getValue().toString();
                            final String requestTimeStamp = snapshot.child("TimeStamp").getValue().toString();

                            if (requestMessage != null && requestChatId != null && requestTimeStamp != null) {
                                NoChatRequestReceivedLayout.setVisibility(View.GONE);
                                NewChatRequestReceivedLayout.setVisibility(View.VISIBLE);

                                NCRR_Message.setText(requestMessage);
                                // TimeStamp is read as epoch milliseconds; a non-numeric value
                                // throws NumberFormatException, and the catch switches back to the
                                // empty layout even though the card was just made visible.
                                final long requestTimeStampLong=Long.parseLong(requestTimeStamp);
                                // "hh:mm a" gives a 12-hour clock with an AM/PM marker in the
                                // device's default time zone and locale, so a request made at
                                // 13:05 local time shows as 01:05 PM.
                                SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
                                String requestTimeStampParsed=df.format(new Date(requestTimeStampLong));

                                NCRR_Time.setText(requestTimeStampParsed);
//                              ----------------Reject Request Logic --------------------
                                NCRR_Reject.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Deletes the whole ChatRequest node of the last post,
                                        // read from the static field at click time; the value
                                        // listener then fires without data and the catch shows the
                                        // empty layout. Any networkState other than 1 shows the
                                        // toast instead.
                                        if(networkState==1) {
                                            Database.child("LiveFeed").child("GlobalFeed").child(myLastPostId).child("ChatRequest").removeValue();
                                        }
                                        else
                                        {
                                            Toast t=Toast.makeText(getContext(),"No Internet Connection",Toast.LENGTH_SHORT);
                                            t.setGravity(Gravity.CENTER,0,0);
                                            t.show();
                                        }
                                    }
                                });
//----------------------------------Start Chat Logic --------------------
                                NCRR_StartChat.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        // A new chat can start only while the ongoing chat id
                                        // field equals DEFAULT; otherwise the user is told to end
                                        // the ongoing chat first. The field reflects the most
                                        // recent reread of the preferences.
                                        if(ongoingRequestedChatId.equals(DEFAULT)) {
                                            if (networkState == 1) {
                                                // Opens ChatRequestChat with What_You_Were_Doing set
                                                // to "IWasWaiting", the chat id captured from this
                                                // snapshot and MyUserId; the sent panel passes
                                                // "IWasSearching" instead.
                                                Intent intent = new Intent(getActivity(), ChatRequestChat.class);
                                                intent.putExtra("What_You_Were_Doing", "IWasWaiting");
                                                intent.putExtra("CHAT_ID", requestChatId);
                                                intent.putExtra("USER_ID", MyUserId);
                                                startActivity(intent);
                                            }
                                            else
                                            {
                                                Toast t=Toast.makeText(getContext(),"No Internet Connection",Toast.LENGTH_SHORT);
                                                t.setGravity(Gravity.CENTER,0,0);
                                                t.show();
                                            }
                                        }
                                        else
                                        {
                                            Toast t=Toast.makeText(getContext(),"For starting a new chat you have to end the ongoing chat.",Toast.LENGTH_SHORT);
                                            t.setGravity(Gravity.CENTER,0,0);
                                            t.show();
                                        }

                                    }
                                });
//------------------------------For opening detailed Message Layout------
                                NewChatRequestReceivedLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Tapping the card shows the full request text in a
                                        // dialog_view_message dialog that the back button or a
                                        // touch outside closes.
                                        final Dialog alertDialog;
                                        alertDialog = new Dialog(getContext());
                                        alertDialog.setContentView(R.layout.dialog_view_message);

                                        TextView message_view = alertDialog.findViewById(R.id.VMD_MESSAGE);
                                        message_view.setText(requestMessage);

                                        Button back_button = alertDialog.findViewById(R.id.VMD_BACK_BUTTON);
                                        back_button.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                alertDialog.dismiss();
                                            }
                                        });
                                        // A transparent window background leaves only the layout's
                                        // own drawing visible.
                                        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        alertDialog.setCanceledOnTouchOutside(true);
                                        alertDialog.show();
                                        // The size is applied after show() and equals the screen
                                        // size, since the factor 1.0 leaves both values unchanged:
                                        // on a 1080 by 2340 pixel display the window is set to
                                        // 1080 by 2340.
                                        final int screenWidth = getScreenWidth(getActivity());
                                        int dialogWindowWidth = (int) (screenWidth * 1.0);
                                        int dialogWindowHeight = (int) (getScreenHeight(getActivity()) * 1.0);
                                        alertDialog.getWindow().setLayout(dialogWindowWidth, dialogWindowHeight);

                                    }
                                });
                            } else {
                                NewChatRequestReceivedLayout.setVisibility(View.GONE);
                                NoChatRequestReceivedLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        catch (Exception e)
                        {
                            NewChatRequestReceivedLayout.setVisibility(View.GONE);
                            NoChatRequestReceivedLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    // A cancelled listener leaves the received panel as it was.
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
                } else {
                    // Without a stored last post there is nothing to watch, so the empty layout is
                    // shown directly.
                    NewChatRequestReceivedLayout.setVisibility(View.GONE);
                    NoChatRequestReceivedLayout.setVisibility(View.VISIBLE);
                }


        Log.i("OGC--------->",ongoingRequestedChatId);
        //----------------------- Ongoing Chat Logic-----------------------------------------

        if(!ongoingRequestedChatId.equals(DEFAULT)) {

            myLastPostId = ReceivedChatRequestPrefs.getString(PREF_POST_ID,DEFAULT);

            ongoingRequestedChatId = ReceivedChatRequestPrefs.getString(PREF_ON_GOING_CHAT_ID,DEFAULT);

            chatId= SentRequestPrefs.getString(PSR_CHAT_ID,DefaultLastSentRequestChatId);

            postId = SentRequestPrefs.getString(PSR_POST_ID,DefaultLastSentRequestPostId);

             // Watches only the Status leaf of the ongoing chat's MetaData; the chat card is
             // filled only after Status reads "true", through a second listener on the whole
             // MetaData node.
             OnGoingChatStatusRef= Database.child("RequestedChats").child(ongoingRequestedChatId).child("MetaData").child("Status");
            OnGoingChatStatusListener =OnGoingChatStatusRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {

                    try {
                        // A missing Status throws here and lands in the outer catch, which hides
                        // the card and resets the stored ongoing chat id to DEFAULT, so the next
                        // startListening skips this block.
                        final String Status = snapshot.getValue().toString();
                        Log.i("OGC--------->Status", Status);

                        // A Status that is present but not "true" changes neither layout, so the
                        // panel keeps whatever it showed before.
                        if (Status != null) {

                            //-------------------- OnGoingChat-Meta ---------------------------

                            if(Status.equals("true"))
                            {
                                // Each time Status is seen as "true", the MetaData listener added
                                // before is replaced, so only the one in the static field listens.
                                if(OnGoingChatMetaListener!=null) OnGoingChatMetaRef.removeEventListener(OnGoingChatMetaListener);
                                // Uses the ongoing chat id field as it stands when Status turns
                                // true, not a value captured when the status listener was built.
                                OnGoingChatMetaRef=Database.child("RequestedChats").child(ongoingRequestedChatId).child("MetaData");
                                OnGoingChatMetaListener =OnGoingChatMetaRef.addValueEventListener(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                        try {
                                            // LastMessage and Created must both exist; if either
                                            // is missing the exception is swallowed by the empty
                                            // catch, with no change to the layouts or the
                                            // preferences.
                                            final String OnGoingChatMetaLastMessage = snapshot.child("LastMessage").getValue().toString();
                                            final String OnGoingChatMetaCreated = snapshot.child("Created").getValue().toString();

                                            Log.i("OGC--------->",OnGoingChatMetaLastMessage+" "+OnGoingChatMetaCreated);
                                            if (OnGoingChatMetaLastMessage != null && OnGoingChatMetaCreated != null) {
                                                OGCLayout.setVisibility(View.VISIBLE);
                                                NOGCLayout.setVisibility(View.GONE);
                                                Log.i("OGC--------->","SetVisible");
                                                OGC_LastMessage.setText(OnGoingChatMetaLastMessage);

                                                // Created is parsed as epoch milliseconds and shown
                                                // in the same 12-hour format as the request times.
                                                final long OnGoingCreatedLong=Long.parseLong(OnGoingChatMetaCreated);
                                                SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
                                                String ParsedOnGoingChat=df.format(new Date(OnGoingCreatedLong));

                                                OGC_Time.setText(ParsedOnGoingChat);


                                                // Reopens the ongoing chat with the stored chat id;
                                                // when that field reads DEFAULT the tap does
                                                // nothing, because the check has no else.
                                                OGCLayout.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {

                                                        if(!ongoingRequestedChatId.equals(DEFAULT))
                                                        {
                                                            if (networkState == 1) {
                                                                Intent intent = new Intent(getActivity(), ChatRequestChat.class);
                                                                intent.putExtra("What_You_Were_Doing", "IWasWaiting");
                                                                intent.putExtra("CHAT_ID", ongoingRequestedChatId);
                                                                intent.putExtra("USER_ID", MyUserId);
                                                                startActivity(intent);
                                                            }
                                                            else
                                                            {
                                                                Toast t=Toast.makeText(getContext(),"No Internet Connection",Toast.LENGTH_SHORT);
                                                                t.setGravity(Gravity.CENTER,0,0);
                                                                t.show();
                                                            }
                                                        }

                                                    }
                                                });

                                            }
                                            else {
                                                Log.i("OGC--------->","1 Else");
                                                OGCLayout.setVisibility(View.GONE);
                                                NOGCLayout.setVisibility(View.VISIBLE);
                                                // Resetting the ongoing chat id lets Start Chat on
                                                // the received panel proceed after the next reread
                                                // of the preferences, since that button checks for
                                                // DEFAULT.
                                                ReceivedChatRequestPrefs.edit().putString(PREF_ON_GOING_CHAT_ID,DEFAULT).apply();
                                            }

                                        }
                                        catch (Exception e)
                                        {

                                        }

                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError error) {

                                    }
                                });
                            }
                        }
                        else {
                            Log.i("OGC--------->","2 Else");
                            OGCLayout.setVisibility(View.GONE);
                            NOGCLayout.setVisibility(View.VISIBLE);
                            ReceivedChatRequestPrefs.edit().putString(PREF_ON_GOING_CHAT_ID,DEFAULT).apply();
                        }
                    }
                    catch (Exception e)
                    {
                        Log.i("OGC--------->","3 Catch");
                        OGCLayout.setVisibility(View.GONE);
                        NOGCLayout.setVisibility(View.VISIBLE);
                        ReceivedChatRequestPrefs.edit().putString(PREF_ON_GOING_CHAT_ID,DEFAULT).apply();
                    }

                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        }
        else
        {
            // No ongoing chat id is stored, so no listener is attached for this panel and the
            // empty layout is shown.
            OGCLayout.setVisibility(View.GONE);
            NOGCLayout.setVisibility(View.VISIBLE);
            Log.i("OGC--------->","4 Else");
        }


        //--------------NoChatRequestSent Logic ----------------------


        if(!chatId.equals(DefaultLastSentRequestChatId) && !postId.equals(DefaultLastSentRequestPostId)) {

            // Reached only when both sent ids are set. The request is followed first through the
            // ChatRequest node of the post stored as PostId and, once the request node no longer
            // matches, through the chat's MetaData.
            myLastPostId = ReceivedChatRequestPrefs.getString(PREF_POST_ID,DEFAULT);

            ongoingRequestedChatId = ReceivedChatRequestPrefs.getString(PREF_ON_GOING_CHAT_ID,DEFAULT);

            chatId= SentRequestPrefs.getString(PSR_CHAT_ID,DefaultLastSentRequestChatId);

            postId = SentRequestPrefs.getString(PSR_POST_ID,DefaultLastSentRequestPostId);

            Log.i("CRF","SCR-postId:"+postId);
            Log.i("CRF","SCR-chatId:"+chatId);
            // The same LiveFeed/GlobalFeed path shape as the received panel, but for the post
            // stored with the sent request.
            SentChatRequestRef=Database.child("LiveFeed").child("GlobalFeed").child(postId).child("ChatRequest");
            SentChatRequestListener =SentChatRequestRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    try {

                        // All four children must exist; a missing one throws, and the outer catch
                        // then watches the chat's Status instead, which covers a request node that
                        // has been removed.
                        final String strangerId = snapshot.child("StrangerId").getValue().toString();
                        final String status = snapshot.child("Status").getValue().toString();
                        final String message = snapshot.child("Message").getValue().toString();
                        final String time = snapshot.child("TimeStamp").getValue().toString();

                        Log.i("CRF","SCR-strangerId:"+strangerId);
                        Log.i("CRF","SCR-status:"+status);
                        Log.i("CRF","SCR-message:"+message);
                        Log.i("CRF","SCR-time:"+time);

                        if (strangerId != null && status != null && message != null && time != null) {
                            Log.i("CRF","SCR_All_Not_Null");
                            // The card shows a pending request only while the node still carries
                            // this device's StrangerId and its Status is the string "false"; any
                            // other pair, such as another device's id or a Status of "true", goes
                            // to the else branch, which watches the chat itself.
                            if (strangerId.equals(MyStrangerId) && status.equals("false")) {
                                Log.i("CRF","SCR_MystrangerId & status Ok");
                                NoChatRequestSentLayout.setVisibility(View.GONE);
                                ChatRequestSentLayout.setVisibility(View.VISIBLE);
                                CRS_Title.setText("Message");
                                CRS_LastMessage.setText(message);

                                final long timeLong=Long.parseLong(time);
                                SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
                                String timeParsed=df.format(new Date(timeLong));

                                CRS_Time.setText(timeParsed);
                                // Discard is made visible here because the accepted-chat branches
                                // hide it on the same card.
                                CRS_Discard.setVisibility(View.VISIBLE);

                                CRS_Discard.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(networkState==1) {
                                        try {
                                            // Removes the ChatRequest node under the post id held
                                            // in the static field at click time, then resets both
                                            // stored ids so the next startListening shows the
                                            // empty sent panel without attaching any listener.
                                            Database.child("LiveFeed").child("GlobalFeed").child(postId).child("ChatRequest").removeValue();
                                            SentRequestPrefs.edit().putString(PSR_POST_ID, DefaultLastSentRequestPostId).apply();
                                            SentRequestPrefs.edit().putString(PSR_CHAT_ID, DefaultLastSentRequestChatId).apply();
                                            ChatRequestSentLayout.setVisibility(View.GONE);
                                            NoChatRequestSentLayout.setVisibility(View.VISIBLE);

                                        } catch (Exception e) {

                                        }
                                         }
                                    else
                                        {
                                            Toast t=Toast.makeText(getContext(),"No Internet Connection",Toast.LENGTH_SHORT);
                                            t.setGravity(Gravity.CENTER,0,0);
                                            t.show();
                                        }
                                    }

                                });


                                // The background is set on each pending update because the
                                // accepted-chat branches change the same view to cr_bg_4.
                                ChatRequestSentLayout.setBackgroundResource(R.drawable.cr_bg_5);


                                ChatRequestSentLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Same full-screen message dialog as the received card,
                                        // showing the sent request's text.
                                        final Dialog alertDialog;
                                        alertDialog = new Dialog(getContext());
                                        alertDialog.setContentView(R.layout.dialog_view_message);

                                        TextView message_view = alertDialog.findViewById(R.id.VMD_MESSAGE);
                                        message_view.setText(message);

                                        Button back_button = alertDialog.findViewById(R.id.VMD_BACK_BUTTON);
                                        back_button.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                alertDialog.dismiss();
                                            }
                                        });
                                        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        alertDialog.setCanceledOnTouchOutside(true);
                                        alertDialog.show();
                                        final int screenWidth = getScreenWidth(getActivity());
                                        int dialogWindowWidth = (int) (screenWidth * 1.0);
                                        int dialogWindowHeight = (int) (getScreenHeight(getActivity()) * 1.0);
                                        alertDialog.getWindow().setLayout(dialogWindowWidth, dialogWindowHeight);
                                    }
                                });
                            } else {
                                Log.i("CRF","SCR_Else 1");
                                // When networkState is not 1, nothing is attached and the card
                                // keeps its current state.
                                if(networkState==1){

                                myLastPostId = ReceivedChatRequestPrefs.getString(PREF_POST_ID,DEFAULT);

                                ongoingRequestedChatId = ReceivedChatRequestPrefs.getString(PREF_ON_GOING_CHAT_ID,DEFAULT);

                                chatId= SentRequestPrefs.getString(PSR_CHAT_ID,DefaultLastSentRequestChatId);

                                postId = SentRequestPrefs.getString(PSR_POST_ID,DefaultLastSentRequestPostId);

                                    // The previous Status listener is removed before a new one is
                                    // added, so repeated callbacks from the request node leave a
                                    // single Status listener in the static field.
                                    if(SentChatRequestChatIdStatusListener!=null) SentChatRequestChatIdStatusRef.removeEventListener(SentChatRequestChatIdStatusListener);
                                    // Watches the Status leaf of the chat stored as ChatId; the
                                    // chat card appears only once it reads "true".
                                    SentChatRequestChatIdStatusRef= Database.child("RequestedChats").child(chatId).child("MetaData").child("Status");
                                    SentChatRequestChatIdStatusListener =SentChatRequestChatIdStatusRef.addValueEventListener(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                                            try {
                                                Log.i("CRF","SCR_Meta_Ref_try_1_outside");
                                                // A missing Status throws and the catch resets both
                                                // sent ids and shows the empty sent panel; a Status
                                                // other than "true" changes nothing.
                                                final String Status = snapshot.getValue().toString();
                                                if (Status.equals("true"))
                                                {
                                                    Log.i("CRF","SCR_Meta_Status_True 1");

                                                    if(SentChatRequestMetaListener!=null) SentChatRequestMetaRef.removeEventListener(SentChatRequestMetaListener);
                                                    SentChatRequestMetaRef =Database.child("RequestedChats").child(chatId).child("MetaData");
                                                    SentChatRequestMetaListener =SentChatRequestMetaRef.addValueEventListener(new ValueEventListener() {
                                                        @Override
                                                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                            try {

                                                                Log.i("CRF","SCR_Meta_Ref_try_1");
                                                                // LastMessage is read with getValue(String.class),
                                                                // which gives null rather than throwing when the
                                                                // child is absent, so a chat without a last message
                                                                // still shows the card; Created must exist.
                                                                final String LastMessage = snapshot.child("LastMessage").getValue(String.class);
                                                                final String Created = snapshot.child("Created").getValue().toString();

                                                                NoChatRequestSentLayout.setVisibility(View.GONE);
                                                                ChatRequestSentLayout.setVisibility(View.VISIBLE);
                                                                CRS_Title.setText("Continue chat");
                                                                CRS_LastMessage.setText(LastMessage);
                                                                CRS_Discard.setVisibility(View.GONE);

                                                                final long CreatedLong=Long.parseLong(Created);
                                                                SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
                                                                String CreatedParsed=df.format(new Date(CreatedLong));

                                                                CRS_Time.setText(CreatedParsed);


                                                                ChatRequestSentLayout.setBackgroundResource(R.drawable.cr_bg_4);

                                                                ChatRequestSentLayout.setOnClickListener(new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {

                                                                        // Opens the chat with What_You_Were_Doing set to
                                                                        // "IWasSearching" and the chatId field as it stands
                                                                        // at click time.
                                                                        if (networkState == 1) {
                                                                            Intent intent = new Intent(getActivity(), ChatRequestChat.class);
                                                                            intent.putExtra("What_You_Were_Doing", "IWasSearching");
                                                                            intent.putExtra("CHAT_ID", chatId);
                                                                            intent.putExtra("USER_ID", MyUserId);
                                                                            startActivity(intent);
                                                                        }
                                                                        else
                                                                        {
                                                                            Toast t=Toast.makeText(getContext(),"No Internet Connection",Toast.LENGTH_SHORT);
                                                                            t.setGravity(Gravity.CENTER,0,0);
                                                                            t.show();
                                                                        }
                                                                    }
                                                                });
                                                            } catch (Exception e) {
                                                                Log.i("CRF","SCR_Meta_Ref_catch_1");

                                                                // A missing or non-numeric Created clears both sent
                                                                // ids and shows the empty sent panel, so the next
                                                                // startListening skips this block.
                                                                SentRequestPrefs.edit().putString(PSR_POST_ID, DefaultLastSentRequestPostId).apply();
                                                                SentRequestPrefs.edit().putString(PSR_CHAT_ID, DefaultLastSentRequestChatId).apply();

                                                                ChatRequestSentLayout.setVisibility(View.GONE);
                                                                NoChatRequestSentLayout.setVisibility(View.VISIBLE);

                                                            }
                                                        }

                                                        @Override
                                                        public void onCancelled(@NonNull DatabaseError error) {

                                                        }
                                                    });
                                                }
                                            } catch (Exception e) {
                                                Log.i("CRF","SCR_Meta_Ref_catch_1_outside");

                                                SentRequestPrefs.edit().putString(PSR_POST_ID, DefaultLastSentRequestPostId).apply();
                                                SentRequestPrefs.edit().putString(PSR_CHAT_ID, DefaultLastSentRequestChatId).apply();

                                                ChatRequestSentLayout.setVisibility(View.GONE);
                                                NoChatRequestSentLayout.setVisibility(View.VISIBLE);

                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError error) {

                                        }
                                    });
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Covers a request node that is missing or incomplete; when networkState
                        // is 1 it rereads the ids and attaches a Status and MetaData chain whose
                        // callbacks match the else branch above apart from their log labels.
                        if(networkState==1) {

                            myLastPostId = ReceivedChatRequestPrefs.getString(PREF_POST_ID,DEFAULT);

                            ongoingRequestedChatId = ReceivedChatRequestPrefs.getString(PREF_ON_GOING_CHAT_ID,DEFAULT);

                            chatId= SentRequestPrefs.getString(PSR_CHAT_ID,DefaultLastSentRequestChatId);

                            postId = SentRequestPrefs.getString(PSR_POST_ID,DefaultLastSentRequestPostId);

                            // As in the first chain, the earlier Status listener is removed first
                            // so only the newest one stays registered in the static field.
                            if(SentChatRequestChatIdStatusListener!=null) SentChatRequestChatIdStatusRef.removeEventListener(SentChatRequestChatIdStatusListener);
                            SentChatRequestChatIdStatusRef= Database.child("RequestedChats").child(chatId).child("MetaData").child("Status");
                            SentChatRequestChatIdStatusListener =SentChatRequestChatIdStatusRef.addValueEventListener(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    try {
                                        Log.i("CRF","SCR_Meta_Ref_try_2_outside");
                                        final String Status = snapshot.getValue().toString();
                                        if (Status.equals("true"))
                                        {
                                            Log.i("CRF","SCR_Meta_Ref_try_2_outside_status_true");

                                            // Replaces any earlier MetaData listener so that the
                                            // static slot holds the only one stopListening will
                                            // remove.
                                            if(SentChatRequestMetaListener!=null) SentChatRequestMetaRef.removeEventListener(SentChatRequestMetaListener);
                                            SentChatRequestMetaRef =Database.child("RequestedChats").child(chatId).child("MetaData");
                                            SentChatRequestMetaListener =SentChatRequestMetaRef.addValueEventListener(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                    try {
                                                        Log.i("CRF","SCR_Meta_Ref_try_2_inside");
                                                        final String LastMessage = snapshot.child("LastMessage").getValue(String.class);
                                                        final String Created = snapshot.child("Created").getValue().toString();

                                                        NoChatRequestSentLayout.setVisibility(View.GONE);
                                                        ChatRequestSentLayout.setVisibility(View.VISIBLE);
                                                        CRS_Title.setText("Continue chat");
                                                        CRS_LastMessage.setText(LastMessage);
                                                        CRS_Discard.setVisibility(View.GONE);
                                                        final long CreatedLong=Long.parseLong(Created);
                                                        SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
                                                        String CreatedParsed=df.format(new Date(CreatedLong));

                                                        CRS_Time.setText(CreatedParsed);


                                                        ChatRequestSentLayout.setBackgroundResource(R.drawable.cr_bg_4);
                                                        ChatRequestSentLayout.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                if (networkState == 1) {
                                                                    Intent intent = new Intent(getActivity(), ChatRequestChat.class);
                                                                    intent.putExtra("What_You_Were_Doing", "IWasSearching");
                                                                    intent.putExtra("CHAT_ID", chatId);
                                                                    intent.putExtra("USER_ID", MyUserId);
                                                                    startActivity(intent);
                                                                }
                                                                else
                                                                {
                                                                    Toast t=Toast.makeText(getContext(),"No Internet Connection",Toast.LENGTH_SHORT);
                                                                    t.setGravity(Gravity.CENTER,0,0);
                                                                    t.show();
                                                                }
                                                            }
                                                        });
                                                    } catch (Exception e) {
                                                        Log.i("CRF","SCR_Meta_Ref_catch_2_inside");
                                                        SentRequestPrefs.edit().putString(PSR_POST_ID, DefaultLastSentRequestPostId).apply();
                                                        SentRequestPrefs.edit().putString(PSR_CHAT_ID, DefaultLastSentRequestChatId).apply();

                                                        ChatRequestSentLayout.setVisibility(View.GONE);
                                                        NoChatRequestSentLayout.setVisibility(View.VISIBLE);
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(@NonNull DatabaseError error) {

                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                        Log.i("CRF","SCR_Meta_Ref_catch_2_outside");
                                        // A missing Status clears both sent ids and returns the
                                        // panel to its empty layout.
                                        SentRequestPrefs.edit().putString(PSR_POST_ID, DefaultLastSentRequestPostId).apply();
                                        SentRequestPrefs.edit().putString(PSR_CHAT_ID, DefaultLastSentRequestChatId).apply();

                                        ChatRequestSentLayout.setVisibility(View.GONE);
                                        NoChatRequestSentLayout.setVisibility(View.VISIBLE);

                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            });
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        }
        else
            {
            // With either sent id at its default no listener is attached and the empty sent panel
            // is shown.
            ChatRequestSentLayout.setVisibility(View.GONE);
            NoChatRequestSentLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onDestroyView() {
            // onPause has already run stopListening by this point in the lifecycle, so this call
            // repeats the same removals on the same static refs.
            super.onDestroyView();

            stopListening();
        }



        @Override
        public void onPause() {
            // Pairs with onResume so listeners stay attached only while the fragment is resumed;
            // without this, each resume would add another set of listeners to the same refs.
            super.onPause();

            stopListening();
        }

        @Override
        public void onResume() {
            // Each resume reattaches using the ids stored at that moment, so ids written to the
            // preferences while the fragment was paused take effect on return.
            super.onResume();

            startListening();

        }

    /**
     * Removes the stored listeners from the refs they were added on, which the callbacks may have
     * moved away from the ids stored now. Each removal has its own try, so a null listener or ref
     * does not skip the removals after it.
     */
    private void stopListening() {
        try{

            // The ids are reread into the static fields here, although the removals below use only
            // the stored refs and listeners.
            myLastPostId = ReceivedChatRequestPrefs.getString(PREF_POST_ID,DEFAULT);

            ongoingRequestedChatId = ReceivedChatRequestPrefs.getString(PREF_ON_GOING_CHAT_ID,DEFAULT);

            chatId= SentRequestPrefs.getString(PSR_CHAT_ID,DefaultLastSentRequestChatId);

            postId = SentRequestPrefs.getString(PSR_POST_ID,DefaultLastSentRequestPostId);

            try {
                SentChatRequestRef.removeEventListener(SentChatRequestListener);
            } catch (Exception ignored) {
            }

            try {
                SentChatRequestChatIdStatusRef.removeEventListener(SentChatRequestChatIdStatusListener);
            } catch (Exception ignored) {
            }

            try {
                SentChatRequestMetaRef.removeEventListener(SentChatRequestMetaListener);
            } catch (Exception ignored) {
            }

            try {
                ReceivedChatRequestRef.removeEventListener(ReceivedChatRequestListener);
            } catch (Exception ignored) {
            }

            try {
                OnGoingChatStatusRef.removeEventListener(OnGoingChatStatusListener);
            } catch (Exception ignored) {
            }

            // This last removal is guarded only by the outer try; when OnGoingChatMetaRef has
            // never been set, the NullPointerException ends the method through the outer catch,
            // after the other removals have already run.
            OnGoingChatMetaRef.removeEventListener(OnGoingChatMetaListener);
        }
        catch (Exception ignored)
        {

        }
    }
}
