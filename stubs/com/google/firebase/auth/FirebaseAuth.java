// Stand-in for Firebase Auth (a sign-in service, not rebuilt): anonymous sign-in makes a user with a
// new uid and an empty email; a Google credential signs in the account it names. The signed-in user
// stays for the process.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    private final Application application = ActivityThread.currentApplication();

    /** One for the app's process: a new process (here, a new Application) starts afresh. */
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null || instance.application != ActivityThread.currentApplication()) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInAnonymously() {
        return signIn(new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28), ""));
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String[] account = credential.idToken == null ? new String[0] : credential.idToken.split("\n", 2);
        if (account.length < 2) {
            return Tasks.forException(new IllegalArgumentException("The supplied auth credential is malformed"));
        }
        return signIn(new FirebaseUser("google-" + account[0], account[1]));
    }

    private Task<AuthResult> signIn(final FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(() -> user);
    }
}
