// Stand-in for Firebase Realtime Database (not served here, and its servers can't be had): one tree
// of data held in this process, shared by every getInstance(), with the listeners the app registers.
// Written from the app's calls; events are worked out at each write and delivered later on the main thread.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    final TreeMap<String, Object> root = new TreeMap<>(Query.KEY_ORDER);
    final List<Query.Registration> registrations = new ArrayList<>();

    private final Application application = ActivityThread.currentApplication();

    /** One for the app's process: a new process (here, a new Application) starts afresh. */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null || instance.application != ActivityThread.currentApplication()) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The stored value at a path: a TreeMap for a node with children, else a leaf, or null. */
    synchronized Object get(String path) {
        Object node = root;
        for (String part : Query.parts(path)) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(part);
        }
        return node;
    }

    /** Writes (or, for null, removes) the value at each path, then works out every listener's events. */
    synchronized void write(Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            List<String> parts = Query.parts(entry.getKey());
            Object value = normalize(entry.getValue());
            if (parts.isEmpty()) {
                root.clear();
                if (value instanceof Map) {
                    root.putAll(castMap(value));
                }
                continue;
            }
            TreeMap<String, Object> node = root;
            List<TreeMap<String, Object>> trail = new ArrayList<>();
            for (int i = 0; i < parts.size() - 1; i++) {
                Object child = node.get(parts.get(i));
                if (!(child instanceof TreeMap)) {
                    if (value == null) {
                        node = null;
                        break;
                    }
                    child = new TreeMap<String, Object>(Query.KEY_ORDER);
                    node.put(parts.get(i), child);
                }
                trail.add(node);
                node = castMap(child);
            }
            if (node == null) {
                continue;
            }
            String last = parts.get(parts.size() - 1);
            if (value == null) {
                node.remove(last);
                // a node left with no children is gone too
                for (int i = trail.size() - 1; i >= 0 && node.isEmpty(); i--) {
                    trail.get(i).remove(parts.get(i));
                    node = trail.get(i);
                }
            } else {
                node.put(last, value);
            }
        }
        for (Query.Registration registration : new ArrayList<>(registrations)) {
            registration.update();
        }
    }

    @SuppressWarnings("unchecked")
    static TreeMap<String, Object> castMap(Object value) {
        return (TreeMap<String, Object>) value;
    }

    /** Turns a written value into what is stored: maps into sorted nodes, whole numbers into Long. */
    static Object normalize(Object value) {
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if (ServerValue.TIMESTAMP.equals(map)) {
                return System.currentTimeMillis();
            }
            TreeMap<String, Object> node = new TreeMap<>(Query.KEY_ORDER);
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    node.put(String.valueOf(entry.getKey()), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) (long) d : (Object) d;
        }
        if (value == null || value instanceof String || value instanceof Long || value instanceof Boolean) {
            return value;
        }
        if (value instanceof List) {
            TreeMap<String, Object> node = new TreeMap<>(Query.KEY_ORDER);
            Iterator<?> items = ((List<?>) value).iterator();
            for (int i = 0; items.hasNext(); i++) {
                Object child = normalize(items.next());
                if (child != null) {
                    node.put(String.valueOf(i), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        throw new DatabaseException("Can't write a value of " + value.getClass());
    }
}
