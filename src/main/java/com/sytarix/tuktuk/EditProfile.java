/*
 * Lets the user submit a new nickname for review and shows a banner with the profile review state.
 * On creation it reads the stored review status and a "result already shown" flag from SP_User to
 * pick the banner text and visibility. On a button press it checks that the network is up and the
 * trimmed input is non-empty. It then writes the name to ProfileReviews under User.UserId and
 * marks ReviewStatus as "UR" both remotely and locally. It also resets the shown flag, starts the
 * status update through User if its listening flag is false, and closes the screen.
 */
package com.sytarix.tuktuk;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sytarix.tuktuk.network.NetworkStateUtility;
import com.sytarix.tuktuk.sharedprefs.SP_User;
import com.sytarix.tuktuk.user.User;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;

public class EditProfile extends AppCompatActivity
{
    /**
     * Root reference of the default Firebase database; the click handler builds the ProfileReviews
     * and Users paths from it.
     */
    private DatabaseReference Database = FirebaseDatabase.getInstance().getReference();

    private String Default = "a";
    private String GetNickname,PutNickname;
    private Button UpdateProfile;

    private Typeface ThinFont;
    private EditText EditNickName;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        // The light font is loaded from assets and applied only to the update button.
        ThinFont=Typeface.createFromAsset(getAssets(),"fonts/SFProText-Light.ttf");

        UpdateProfile=findViewById(R.id.EP_UPDATE);
        UpdateProfile.setTypeface(ThinFont);

        EditNickName=findViewById(R.id.EP_EDIT_NICKNAME);


        final TextView reviewStatusText = findViewById(R.id.EP_REVIEW_STATUS);
        LinearLayout reviewStatusLayout = findViewById(R.id.EP_REVIEW_STATUS_LAYOUT);
        SP_User sp_user = new SP_User(EditProfile.this);

        String status = sp_user.loadProfileReviewStatus();

        // A false flag means a review result has not been displayed yet. Showing "REJ" or "PASS"
        // sets it to true, so the next opening takes the else branch and hides the banner. For
        // example, "PASS" shows "Changes updated" once, and a second opening hides it. Any other
        // status here leaves the layout's visibility unchanged.
        if (sp_user.loadProfileReviewedStatusShown() == false)
        {
            if (status.equals("UR"))
            {
                reviewStatusText.setText("Under Review");
                reviewStatusLayout.setVisibility(View.VISIBLE);
            }
            else if (status.equals("REJ"))
            {
                reviewStatusText.setText("Rejected");
                sp_user.setProfileReviewedStatusShown(true);
                reviewStatusLayout.setVisibility(View.VISIBLE);
            }
            else if (status.equals("PASS"))
            {
                reviewStatusText.setText("Changes updated");
                sp_user.setProfileReviewedStatusShown(true);
                reviewStatusLayout.setVisibility(View.VISIBLE);
            }
        }
        else
            {
                // "Under Review" is shown whether or not the flag is set.
                if (status.equals("UR"))
                {
                    reviewStatusText.setText("Under Review");
                    reviewStatusLayout.setVisibility(View.VISIBLE);
                }
                else
                    {
                        reviewStatusLayout.setVisibility(View.GONE);
                    }
            }

        UpdateProfile.setOnClickListener((view) ->
        {
            // A networkState of 1 counts as connected; any other value only shows the centred
            // toast.
            if (NetworkStateUtility.networkState==1)
            {
                GetNickname=EditNickName.getText().toString().trim();


                // An empty or whitespace-only nickname does nothing at all, with no message.
                if (!GetNickname.equals(""))
                {
                    HashMap<String,Object> SendMap=new HashMap<>();
                    SendMap.put("Name",GetNickname);

                    try
                    {
                        // setValue replaces the whole ProfileReviews/<UserId> node with a map
                        // holding only Name. The write is asynchronous, so finish() below does not
                        // wait for it.
                        Database.child("ProfileReviews").child(User.UserId).setValue(SendMap);

                        Database.child("Users").child(User.UserId).child("ReviewStatus").setValue("UR");

                        // The local status mirrors the remote "UR", so the next opening shows
                        // "Under Review". Clearing the shown flag lets the later "REJ" or "PASS"
                        // result display once.
                        sp_user.setProfileReviewStatus("UR");

                        sp_user.setProfileReviewedStatusShown(false);

                        reviewStatusText.setText("Under Review");
                        reviewStatusLayout.setVisibility(View.VISIBLE);

                        // Guarded by User.ListeningForProfileReviewStatus, so the update is
                        // requested only while that flag is false.
                        if (User.ListeningForProfileReviewStatus == false)
                        {
                            User.updateProfileReviewStatus(EditProfile.this);
                        }

                        finish();
                    }
                    catch (Exception e){}
                }
            }
            else
            {
                Toast NoInternet=Toast.makeText(EditProfile.this,"No Internet Connection",Toast.LENGTH_SHORT);
                NoInternet.setGravity(Gravity.CENTER,0,0);
                NoInternet.show();
            }
        });
    }
}
