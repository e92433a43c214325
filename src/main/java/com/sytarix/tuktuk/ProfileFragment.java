package com.sytarix.tuktuk;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.sytarix.tuktuk.user.User;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The Profile tab: the nickname and join date that User holds, and the way to EditProfile.
 */
public class ProfileFragment extends Fragment {
    private TextView Nickname;
    private TextView Joined;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        Nickname = view.findViewById(R.id.P_NICKNAME);
        Joined = view.findViewById(R.id.P_JOINED);
        Button EditProfileButton = view.findViewById(R.id.P_EDIT_PROFILE);
        EditProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), EditProfile.class));
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The nickname changes once a review passes, so it is read again each time the tab shows.
        Nickname.setText(User.Nickname);
        try {
            Joined.setText("Joined " + new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(new Date(Long.parseLong(User.DOJ))));
        } catch (NumberFormatException e) {
            Joined.setText("");
        }
    }
}
