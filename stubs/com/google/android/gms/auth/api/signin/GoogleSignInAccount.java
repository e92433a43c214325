// Stand-in for Google Sign-In's GoogleSignInAccount (see GoogleSignIn): its id token names the account.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String id;
    private final String email;

    GoogleSignInAccount(String id, String email) {
        this.id = id;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return id + "\n" + email;
    }
}
