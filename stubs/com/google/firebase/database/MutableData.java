// Stand-in for Firebase Realtime Database's MutableData (see FirebaseDatabase): the value that a
// transaction reads and may change.
package com.google.firebase.database;

public class MutableData {
    Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return new DataSnapshot(null, value).getValue();
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
