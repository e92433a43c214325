// Stand-in for Firebase Realtime Database's DatabaseReference (see FirebaseDatabase).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long lastPushTime;
    private static final int[] pushCounter = new int[12];

    public interface CompletionListener {
        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
    }

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path + "/" + pathString);
    }

    public String getKey() {
        return key();
    }

    /** A child with a new key: the time in ms, then a counter, so that keys pushed later sort later. */
    public DatabaseReference push() {
        StringBuilder key = new StringBuilder();
        synchronized (pushCounter) {
            long now = System.currentTimeMillis();
            if (now != lastPushTime) {
                SecureRandom random = new SecureRandom();
                for (int i = 0; i < pushCounter.length; i++) {
                    pushCounter[i] = random.nextInt(64);
                }
                lastPushTime = now;
            } else {
                int i = pushCounter.length - 1;
                for (; i >= 0 && pushCounter[i] == 63; i--) {
                    pushCounter[i] = 0;
                }
                pushCounter[Math.max(i, 0)]++;
            }
            for (int i = 7; i >= 0; i--, now /= 64) {
                key.insert(0, PUSH_CHARS.charAt((int) (now % 64)));
            }
            for (int digit : pushCounter) {
                key.append(PUSH_CHARS.charAt(digit));
            }
        }
        return child(key.toString());
    }

    public Task<Void> setValue(Object value) {
        database.write(Collections.singletonMap(path, value));
        // The Task comes back already complete here, whereas Firebase completes it only once the
        // server has confirmed the write.
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            values.put(path + "/" + entry.getKey(), entry.getValue());
        }
        database.write(values);
        return Tasks.forResult(null);
    }

    /** Reads, changes and writes this location at once: no other write comes between. */
    public void runTransaction(final Transaction.Handler handler) {
        final boolean committed;
        final DataSnapshot current;
        synchronized (database) {
            // doTransaction runs exactly once here, under the database lock, while Firebase may
            // call it several times, retrying whenever the server's value differs from the one it
            // was given.
            Transaction.Result result = handler.doTransaction(new MutableData(copyOf(database.get(path))));
            committed = result.isSuccess();
            if (committed) {
                database.write(Collections.singletonMap(path, result.data.value));
            }
            current = snapshot(view());
        }
        database.post(() -> handler.onComplete(null, committed, current));
    }

    public void updateChildren(Map<String, Object> update, final CompletionListener listener) {
        updateChildren(update);
        database.post(() -> listener.onComplete(null, this));
    }
}
