/*
 * Keeps the current user's profile values in static fields. Each setter fills its field from
 * SharedPreferences when a value is cached there, and otherwise reads Users/<UserId> in the
 * Firebase Realtime Database. When the database holds nothing, the setter writes a fallback to
 * both the database and the cache. setUserId must run first, because every other setter skips the
 * database while UserId is still "default". Database reads complete asynchronously, so a field
 * read right after its setter may still hold the placeholder.
 */
package com.sytarix.tuktuk.user;

import android.content.Context;

import androidx.annotation.NonNull;

import com.sytarix.tuktuk.UserDeviceInfo;
import com.sytarix.tuktuk.sharedprefs.SP_User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

public class User {
    /**
     * These placeholders match SP_User's defaults, so the static fields and the cache share the
     * same unset markers.
     */
    public static String UserId = "default", AccountId = "default", Nickname = " ";
    public static String DOJ = "default";
    public static int Chats, LiveChats, Friends;
    public static String GeneralId = "default";
    /**
     * Set to true once updateProfileReviewStatus attaches its listener.
     */
    public static boolean ListeningForProfileReviewStatus = false;
    /**
     * Root reference, created when the class loads and shared by every setter's reads and writes.
     */
    private static DatabaseReference Database = FirebaseDatabase.getInstance().getReference();
    /**
     * Each setter keeps its own SP_User in one of these statics so that its later callback can
     * write the cache.
     */
    private static SP_User userIdPrefs, accountIdPrefs, nicknamePrefs, dojPrefs, generalIdPrefs, reviewStatusPrefs;

    public static void setAccountId(@NonNull Context context) {
        accountIdPrefs = new SP_User(context);
        // A cached account id wins; only when the cache holds "default" and the UID is known is
        // the database consulted.
        if (accountIdPrefs.loadAccountId().equals("default")) {
            if (!UserId.equals("default")) {
                Database.child("Users").child(UserId).child("AccountId").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        try {
                            String Accountid = dataSnapshot.getValue(String.class);
                            String newAccountId;
                            // A stored database value is copied into the cache and the field
                            // without being written back.
                            if (Accountid != null) {
                                accountIdPrefs.setAccountId(Accountid);
                                newAccountId = Accountid;
                            } else {
                                FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                                // With nobody signed in, the callback returns and AccountId keeps
                                // its current value.
                                if (firebaseUser == null)
                                    return;
                                String email = firebaseUser.getEmail();
                                // An empty email falls back to the GSF Android id; a null email
                                // throws here and reaches the catch below, which uses the same
                                // fallback.
                                if (email.isEmpty()) {
                                    //Set ANDROID ID
                                    Database.child("Users").child(UserId).child("AccountId").setValue(UserDeviceInfo.getGsfAndroidId(context));
                                    accountIdPrefs.setAccountId(UserDeviceInfo.getGsfAndroidId(context));
                                    newAccountId = UserDeviceInfo.getGsfAndroidId(context);
                                } else {
                                    //Set email
                                    Database.child("Users").child(UserId).child("AccountId").setValue(email);
                                    accountIdPrefs.setAccountId(email);
                                    newAccountId = email;
                                }
                            }
                            AccountId = newAccountId;
                        } catch (Exception e) {
                            // Any failure in the callback, such as a non-String value, also stores
                            // the GSF Android id in the database, the cache and the field.
                            Database.child("Users").child(UserId).child("AccountId").setValue(UserDeviceInfo.getGsfAndroidId(context));
                            accountIdPrefs.setAccountId(UserDeviceInfo.getGsfAndroidId(context));
                            AccountId = UserDeviceInfo.getGsfAndroidId(context);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                    }
                });
            }
        } else {
            AccountId = accountIdPrefs.loadAccountId();
        }
    }

    public static void setDOJ(@NonNull Context context) {
        dojPrefs = new SP_User(context);
        // Same pattern as setAccountId: the cache first, then the database, but only once the UID
        // is known.
        if (dojPrefs.loadDOJ().equals("default")) {
            if (!UserId.equals("default")) {
                Database.child("Users").child(UserId).child("DOJ").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        try {
                            // A stored server timestamp is a number, so toString turns, for
                            // example, 1600000000000 into the string "1600000000000"; a missing
                            // value makes getValue() null and throws into the catch.
                            String doj = dataSnapshot.getValue().toString();
                            dojPrefs.setDOJ(doj);
                            DOJ = doj;
                        } catch (Exception e) {
                            //Execute only when DataSnapshot is NULL
                            Database.child("Users").child(UserId).child("DOJ").setValue(ServerValue.TIMESTAMP);
                            // The server's time is read back, as the placeholder is no time.
                            setDOJ(context);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                    }
                });
            }
        } else {
            DOJ = dojPrefs.loadDOJ();
        }
    }

    public static void setGeneralId(@NonNull Context context) {
        generalIdPrefs = new SP_User(context);
        // The GeneralId path mirrors AccountId, except that it falls back straight to the GSF
        // Android id.
        if (generalIdPrefs.loadGeneralId().equals("default")) {
            if (!UserId.equals("default")) {
                // Reading GeneralId
                Database.child("Users").child(UserId).child("GeneralId").
                        addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                try {
                                    String general = dataSnapshot.getValue(String.class);
                                    if (general != null) {
                                        generalIdPrefs.setGeneralId(general);
                                        GeneralId = general;
                                    } else {
                                        Database.child("Users").child(UserId).child("GeneralId").setValue(UserDeviceInfo.getGsfAndroidId(context));
                                        generalIdPrefs.setGeneralId(UserDeviceInfo.getGsfAndroidId(context));
                                        GeneralId = UserDeviceInfo.getGsfAndroidId(context);
                                    }
                                } catch (Exception ignored) {
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });
            }
        } else {
            // Loading GeneralId from SharedPrefs
            GeneralId = generalIdPrefs.loadGeneralId();
        }
    }

    public static void setNickname(@NonNull Context context) {
        nicknamePrefs = new SP_User(context);
        //Retrieve Nickname from SharedPrefs
        if (nicknamePrefs.loadNickname().equals(" ")) {
            if (!UserId.equals("default")) {
                Database.child("Users").child(UserId).child("Name").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        String nickname = dataSnapshot.getValue(String.class);
                        if (nickname != null) {
                            nicknamePrefs.setNickname(nickname);
                            Nickname = nickname;
                        } else {
                            //Execute only when DataSnapshot is NULL
                            Database.child("Users").child(UserId).child("Name").setValue("Stranger");
                            nicknamePrefs.setNickname("Stranger");
                            Nickname = "Stranger";
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                    }
                });
            }
        } else {
            Nickname = nicknamePrefs.loadNickname();
        }
    }

    public static void setUserId(@NonNull Context context) {
        userIdPrefs = new SP_User(context);
        // Once a UID is cached, it is returned without consulting FirebaseAuth again.
        if (userIdPrefs.loadUserId().equals("default")) {
            try {
                // getCurrentUser() is null when nobody is signed in, which throws here and is
                // caught below.
                UserId = FirebaseAuth.getInstance().getCurrentUser().getUid();
                userIdPrefs.setUserId(UserId);
            } catch (Exception e) {
                // On failure, for example when no user is signed in, UserId stays as it was and
                // a later call takes the UID.
            }
        } else {
            UserId = userIdPrefs.loadUserId();
        }
    }

    public static void updateProfileReviewStatus(@NonNull Context context) {
        reviewStatusPrefs = new SP_User(context);
        //Resume ProfileReview Listener if required
        if (reviewStatusPrefs.loadProfileReviewStatus().equals("UR") && !UserId.equals("default")) {
            ListeningForProfileReviewStatus = true;
            // addValueEventListener stays attached, firing once with the current value and again
            // on every change.
            Database.child("Users").child(UserId).child("ReviewStatus").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    try {
                        String reviewStatus = dataSnapshot.getValue(String.class);
                        if (reviewStatus != null) {
                            // On "PASS", Name is read once and copied into the cache and into
                            // Nickname.
                            if (reviewStatus.equals("PASS")) {
                                //Adopt name
                                Database.child("Users").child(UserId).child("Name").addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                        String nickname = dataSnapshot.getValue(String.class);
                                        if (nickname != null) {
                                            reviewStatusPrefs.setNickname(nickname);
                                            Nickname = nickname;
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError error) {
                                    }
                                });
                            }
                            // Any non-null status is cached; for example, once "FAIL" or "PASS" is
                            // stored, later calls no longer attach a listener.
                            reviewStatusPrefs.setProfileReviewStatus(reviewStatus);
                        } else {
                            // A missing ReviewStatus is cached as "PASS" without re-reading Name.
                            reviewStatusPrefs.setProfileReviewStatus("PASS");
                        }
                    } catch (Exception ignored) {
                    }
                }

                // A cancelled listener leaves the cached status unchanged, so the next call with
                // status "UR" listens again.
                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                }
            });
        }
    }
}
