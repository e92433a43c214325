/*
 * Checks the Intruder screen for a live chat this user has not joined. The user sends a join
 * request, is told it was declined, and sees the screen close with a toast once the chat is
 * deleted.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.sytarix.tuktuk.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IntruderDeclinedTest {

    @Test
    public void aDeclinedRequestSaysSoAndAChatThatEndsClosesTheScreen() throws Exception {
        Home home = Device.home();
        Device.write("Chats/open-chat/MetaData/Safe", "false");
        Intruder intruder = Device.bringUp(Intruder.class, new Intent(home, Intruder.class).putExtra("CHAT_ID", "open-chat")
                .putExtra("MY_ID", Long.toHexString(Device.GSF_ID)).putExtra("CAME_FROM", "LFRC"));
        Device.run(500);
        intruder.findViewById(R.id.I_REQUEST).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.E_MESSAGE)).setText("Can I join?");
        ShadowDialog.getLatestDialog().findViewById(R.id.E_SEND_REQUEST).performClick();
        Device.run(300);

        // IWasWaiting "declined" with IWasSearching "okay" is the state the screen reports as a
        // declined request.
        Device.write("Chats/open-chat/LiveChatParticipants/Data/" + User.UserId + "/IWasWaiting", "declined");
        Device.write("Chats/open-chat/LiveChatParticipants/Data/" + User.UserId + "/IWasSearching", "okay");
        Device.run(300);
        assertEquals("Sorry your request has been declined : (", ((TextView) intruder.findViewById(R.id.I_LC_INFO)).getText().toString());

        // Deleting the whole chat node ends it: the screen shows a toast and finishes.
        Device.write("Chats/open-chat", null);
        Device.run(300);
        assertEquals("Live Chat Ended", ShadowToast.getTextOfLatestToast());
        assertTrue(intruder.isFinishing());
    }
}
