/*
 * Stand-in for the Meridian SDK's location-sharing client (the remote friends service can't be had).
 * It keeps users, friendships, invites, the posting state and the last position each user posted in
 * memory and calls back on the main thread. While posting is on, the current user's position is the
 * device's current position (LocationRequest's), recorded when posting starts and when it changes;
 * stopping drops it, so friends see the user as not sharing.
 */
package com.valrorio.meridian.locationsharing;

import android.content.Context;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.LocationRequest;
import com.valrorio.meridian.location.MeridianLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationSharing {

    public interface Callback<T> {
        void onSuccess(T result);

        void onError(LocationSharingException e);
    }

    public interface Listener {
        void onPostingLocationUpdatesStarted();

        void onPostingLocationUpdatesStopped();
    }

    public enum Mode {
        FOREGROUND, BACKGROUND
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static LocationSharing shared;

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Set<String>> friendKeys = new HashMap<>();
    private final Map<String, String> inviterByInvite = new HashMap<>();
    private final Map<String, FriendLocation> postedLocations = new HashMap<>();
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private String token;
    private String appId;
    private Mode mode = Mode.FOREGROUND;
    private User currentUser;
    private volatile boolean posting;

    public static synchronized LocationSharing shared() {
        if (shared == null) {
            shared = new LocationSharing();
        }
        return shared;
    }

    public static void init(String token) {
        shared().token = token;
    }

    public synchronized User getCurrentUser() {
        return currentUser;
    }

    public synchronized void setCurrentUser(User user) {
        currentUser = user;
        if (user != null && user.getKey() != null && !users.containsKey(user.getKey())) {
            users.put(user.getKey(), user);
        }
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void createUser(User user, Callback<User> callback) {
        save(user, callback);
    }

    public void updateUser(User user, Callback<User> callback) {
        save(user, callback);
    }

    /** Stores the user, with a new key if it has none, and makes it the current user. */
    private synchronized void save(User user, Callback<User> callback) {
        if (user.getKey() == null || user.getKey().isEmpty()) {
            user.setKey(UUID.randomUUID().toString());
        }
        users.put(user.getKey(), user);
        currentUser = user;
        succeed(callback, user);
    }

    /** The photo stays where it is: its URL becomes the file Uri. */
    public synchronized void uploadUserPhoto(Context context, Uri file, Callback<User> callback) {
        if (currentUser == null) {
            fail(callback, "No current user");
            return;
        }
        currentUser.setPhotoURL(file.toString());
        succeed(callback, currentUser);
    }

    /** The current user's friends, in a new mutable list. */
    public synchronized void getFriends(Callback<List<Friend>> callback) {
        if (currentUser == null) {
            fail(callback, "No current user");
            return;
        }
        List<Friend> friends = new ArrayList<>();
        for (String key : friendsOf(currentUser.getKey())) {
            User user = users.get(key);
            friends.add(new Friend(key, user.getFullName(), user.getPhotoURL(), postedLocations.get(key)));
        }
        succeed(callback, friends);
    }

    /** A new invite from the current user; whoever accepts it becomes their friend. */
    public synchronized String createInvite() {
        if (currentUser == null) {
            throw new IllegalStateException("No current user");
        }
        String invite = UUID.randomUUID().toString();
        inviterByInvite.put(invite, currentUser.getKey());
        return invite;
    }

    /** Makes the current user and the invite's sender friends of each other; answers the sender. */
    public synchronized void acceptInvite(String invite, Callback<Friend> callback) {
        String inviterKey = inviterByInvite.get(invite);
        if (currentUser == null) {
            fail(callback, "No current user");
        } else if (inviterKey == null) {
            fail(callback, "Unknown invite: " + invite);
        } else if (inviterKey.equals(currentUser.getKey())) {
            fail(callback, "An invite can't be accepted by its sender");
        } else {
            friendsOf(inviterKey).add(currentUser.getKey());
            friendsOf(currentUser.getKey()).add(inviterKey);
            User inviter = users.get(inviterKey);
            succeed(callback, new Friend(inviterKey, inviter.getFullName(), inviter.getPhotoURL(), postedLocations.get(inviterKey)));
        }
    }

    private Set<String> friendsOf(String userKey) {
        Set<String> keys = friendKeys.get(userKey);
        if (keys == null) {
            keys = new LinkedHashSet<>();
            friendKeys.put(userKey, keys);
        }
        return keys;
    }

    public void addListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void startPostingLocationUpdates(Context context) {
        setPosting(true);
        postLocation(LocationRequest.getCurrentLocation());
    }

    /** While posting, records the device's position as the current user's; no position posts nothing. */
    public synchronized void postLocation(MeridianLocation location) {
        if (posting && currentUser != null && location != null) {
            EditorKey mapKey = location.getMapKey();
            PointF point = location.getPoint();
            postedLocations.put(currentUser.getKey(),
                    new FriendLocation(mapKey.getParent().getId(), mapKey.getId(), (double) point.x, (double) point.y));
        }
    }

    public synchronized void stopPostingLocationUpdates(Context context) {
        if (currentUser != null) {
            postedLocations.remove(currentUser.getKey());
        }
        setPosting(false);
    }

    public boolean isUploadingServiceRunning() {
        return posting;
    }

    private void setPosting(final boolean posting) {
        this.posting = posting;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    if (posting) {
                        listener.onPostingLocationUpdatesStarted();
                    } else {
                        listener.onPostingLocationUpdatesStopped();
                    }
                }
            }
        });
    }

    private static <T> void succeed(final Callback<T> callback, final T result) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result);
            }
        });
    }

    private static void fail(final Callback<?> callback, final String message) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(new LocationSharingException(message));
            }
        });
    }
}
