// Stand-in for Firebase Realtime Database's Query (see FirebaseDatabase): a location with an optional
// window (orderByKey, endAt, limitToLast) and the listeners registered on it.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Query {
    /** Keys that are whole 32-bit numbers come first, in numeric order, then the others as text. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = asInt(a), y = asInt(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (x != null || y != null) {
            return x != null ? -1 : 1;
        }
        return a.compareTo(b);
    };

    final FirebaseDatabase database;
    final String path;
    int limitToLast;
    String endAt;

    Query(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    private static Integer asInt(String key) {
        if (!key.matches("-?[0-9]{1,10}") || key.matches("-?0[0-9]+") || key.equals("-0")) {
            return null;
        }
        long value = Long.parseLong(key);
        return value == (int) value ? (Integer) (int) value : null;
    }

    static List<String> parts(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts;
    }

    private Query copy() {
        Query query = new Query(database, path);
        query.limitToLast = limitToLast;
        query.endAt = endAt;
        return query;
    }

    /**
     * Any limit is accepted here, and zero means no limit at all, while Firebase throws
     * IllegalArgumentException for a limit of zero or less.
     */
    public Query limitToLast(int limit) {
        Query query = copy();
        query.limitToLast = limit;
        return query;
    }

    public Query orderByKey() {
        // Records nothing: every view here is already sorted by KEY_ORDER, the order Firebase
        // selects with orderByKey.
        return copy();
    }

    public Query endAt(String key) {
        Query query = copy();
        query.endAt = key;
        return query;
    }

    /** A deep copy of what this query sees now. */
    Object view() {
        Object value = copyOf(database.get(path));
        if (!(value instanceof TreeMap) || (limitToLast == 0 && endAt == null)) {
            return value;
        }
        TreeMap<String, Object> children = FirebaseDatabase.castMap(value);
        if (endAt != null) {
            children = new TreeMap<>(children.headMap(endAt, true));
        }
        while (limitToLast > 0 && children.size() > limitToLast) {
            children.remove(children.firstKey());
        }
        return children.isEmpty() ? null : children;
    }

    static Object copyOf(Object value) {
        if (!(value instanceof TreeMap)) {
            return value;
        }
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> entry : FirebaseDatabase.castMap(value).entrySet()) {
            copy.put(entry.getKey(), copyOf(entry.getValue()));
        }
        return copy;
    }

    String key() {
        List<String> parts = parts(path);
        return parts.isEmpty() ? null : parts.get(parts.size() - 1);
    }

    DataSnapshot snapshot(Object value) {
        return new DataSnapshot(key(), value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        register(listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot;
        synchronized (database) {
            snapshot = snapshot(view());
        }
        database.post(() -> listener.onDataChange(snapshot));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        register(listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        unregister(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        unregister(listener);
    }

    private void register(Object listener) {
        synchronized (database) {
            Registration registration = new Registration(listener);
            database.registrations.add(registration);
            registration.update();
        }
    }

    private void unregister(Object listener) {
        if (listener == null) {
            throw new NullPointerException("listener must not be null");
        }
        synchronized (database) {
            for (Registration registration : new ArrayList<>(database.registrations)) {
                if (registration.listener == listener && registration.query().path.equals(path)) {
                    registration.active = false;
                    database.registrations.remove(registration);
                }
            }
        }
    }

    /** One listener on this query; it remembers what it last reported so each write yields its events. */
    class Registration {
        final Object listener;
        boolean active = true;
        boolean started;
        Object last;

        Registration(Object listener) {
            this.listener = listener;
        }

        Query query() {
            return Query.this;
        }

        void update() {
            Object now = view();
            // onCancelled is never called here, while Firebase calls it when the server refuses
            // the listener, for instance for lack of permission.
            if (listener instanceof ValueEventListener) {
                if (!started || !Objects.equals(now, last)) {
                    final DataSnapshot snapshot = snapshot(now);
                    deliver(() -> ((ValueEventListener) listener).onDataChange(snapshot));
                }
            } else {
                TreeMap<String, Object> before = children(started ? last : null), after = children(now);
                final ChildEventListener children = (ChildEventListener) listener;
                for (final Map.Entry<String, Object> entry : before.entrySet()) {
                    if (!after.containsKey(entry.getKey())) {
                        deliver(() -> children.onChildRemoved(new DataSnapshot(entry.getKey(), entry.getValue())));
                    }
                }
                String previous = null;
                for (final Map.Entry<String, Object> entry : after.entrySet()) {
                    final String previousKey = previous;
                    final DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
                    if (!before.containsKey(entry.getKey())) {
                        deliver(() -> children.onChildAdded(snapshot, previousKey));
                    } else if (!Objects.equals(before.get(entry.getKey()), entry.getValue())) {
                        deliver(() -> children.onChildChanged(snapshot, previousKey));
                    }
                    previous = entry.getKey();
                }
            }
            started = true;
            last = now;
        }

        private TreeMap<String, Object> children(Object value) {
            return value instanceof TreeMap ? FirebaseDatabase.castMap(value) : new TreeMap<>(KEY_ORDER);
        }

        private void deliver(final Runnable event) {
            database.post(() -> {
                if (active) {
                    event.run();
                }
            });
        }
    }

    @Override
    public String toString() {
        // DatabaseReference inherits this, so a reference prints as Query and its path parts
        // rather than the full URL of the location that Firebase's DatabaseReference.toString
        // gives.
        return "Query " + Arrays.toString(parts(path).toArray());
    }
}
