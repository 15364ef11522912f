/*
 * Builds the friends screen and drives location sharing through the LocationSharing singleton.
 * onCreateView wires up the switch and the invite button. Each onResume syncs the switch with the
 * upload service, accepts a pending invite key once, and reloads the friends. Library callbacks
 * never touch views: they fill an UpdateUIEvent and post it, and onUpdateUIEvent applies it on the
 * main thread, showing a toast, replacing the list adapter, or both. Turning sharing on goes
 * through startSharing, which may first request a permission; the answer returns as a bus event
 * and calls startSharing again.
 */
package com.valrorio.appviewer.activities;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorio.appviewer.BuildConfig;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.events.RequestPermissionResponseEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.services.LocationSharingService;
import com.valrorio.appviewer.utils.glide.CropCircleTransformation;
import com.valrorio.appviewer.utils.views.RippleView;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.locationsharing.Friend;
import com.valrorio.meridian.locationsharing.FriendLocation;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.LocationSharingException;
import com.bumptech.glide.Glide;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The location sharing screen: the friends list with each one's sharing state, the switch that
 * posts this device's location, and invites (sent as links, accepted from the deep link's key).
 */
public class FriendsFragment extends BaseEventedMainActivityFragment {
    /**
     * Bundle key for the pending invite; onResume removes it after reading it.
     */
    private static final String ARGS_INVITE_KEY = "inviteKey";
    /**
     * Request code that onRequestPermissionResponseEvent matches to pick out the answer to this
     * screen's location request.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 301;
    /**
     * The id LocationSharingService cancels when posting stops.
     */
    public static final int POSTING_NOTIFICATION_ID = 1234321;
    /**
     * Channel for the ongoing posting notification; on Android O and later it is created just
     * before notifying.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "location_sharing";

    /**
     * Set in onCreateView; onResume, onUpdateUIEvent and startSharing read them and assume the
     * view has been created.
     */
    SwitchCompat sharingSwitch;
    RecyclerView recyclerView;
    TextView emptyText;

    /**
     * No arguments, so onResume finds getArguments() null and accepts no invite.
     */
    public static FriendsFragment newInstance() {
        return new FriendsFragment();
    }

    /**
     * The invite key is accepted once, when the screen first shows.
     */
    public static FriendsFragment newInstance(String inviteKey) {
        // Arguments survive fragment recreation, so a key not yet consumed is still accepted after
        // a restore.
        FriendsFragment f = new FriendsFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_INVITE_KEY, inviteKey);
        f.setArguments(args);
        return f;
    }

    @Override
    protected ChangeToolbarEvent getToolbarStyle() {
        return ChangeToolbarEvent.forStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friends, container, false);
        sharingSwitch = (SwitchCompat) view.findViewById(R.id.ffr_sharing_switch);
        recyclerView = (RecyclerView) view.findViewById(R.id.ffr_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        emptyText = (TextView) view.findViewById(R.id.ffr_empty);

        // A click has already flipped the switch; programmatic changes don't come here.
        sharingSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning off needs no permission, so it calls the library directly; only turning
                // on goes through startSharing's permission check.
                if (sharingSwitch.isChecked()) {
                    startSharing();
                } else {
                    LocationSharing.shared().stopPostingLocationUpdates(getContext().getApplicationContext());
                }
            }
        });
        view.findViewById(R.id.ffr_invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareInvite();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(getString(R.string.section_friends_title));
        // The switch follows the library's service state on every resume, so a change made while
        // the screen was away shows here without starting or stopping anything.
        sharingSwitch.setChecked(LocationSharing.shared().isUploadingServiceRunning());

        // Arguments are null for the no-argument newInstance, hence the guard.
        String inviteKey = getArguments() != null ? getArguments().getString(ARGS_INVITE_KEY) : null;
        if (!Strings.isNullOrEmpty(inviteKey)) {
            // Removed before the async call, so a second onResume while the accept is still
            // pending does not send the same key again.
            getArguments().remove(ARGS_INVITE_KEY);
            LocationSharing.shared().acceptInvite(inviteKey, new LocationSharing.Callback<Friend>() {
                @Override
                public void onSuccess(Friend friend) {
                    // This event has no friends list, so onUpdateUIEvent only shows the toast; the
                    // reload below refreshes the list to include the new friend.
                    UpdateUIEvent ev = new UpdateUIEvent();
                    ev.messageId = R.string.ffr_invite_accepted;
                    ev.messageArg = friend.getFullName();
                    ev.post();
                    loadFriends();
                }

                @Override
                public void onError(LocationSharingException e) {
                    LOG.e("Error accepting invite", e);
                    // Only a toast; the list is still loaded by the call after this block.
                    UpdateUIEvent ev = new UpdateUIEvent();
                    ev.messageId = R.string.ffr_invite_failed;
                    ev.post();
                }
            });
        }
        // Runs on every resume, invite or not, so the list reflects sharing changes made while the
        // screen was away; after a successful accept it runs again from the callback.
        loadFriends();
    }

    private void loadFriends() {
        // Failures are only logged: the previous adapter and empty text stay as they were.
        LocationSharing.shared().getFriends(new LocationSharing.Callback<List<Friend>>() {
            @Override
            public void onSuccess(List<Friend> result) {
                UpdateUIEvent ev = new UpdateUIEvent();
                // messageId stays 0, so this event updates the list without a toast.
                ev.friends = result;
                ev.post();
            }

            @Override
            public void onError(LocationSharingException e) {
                LOG.e("Error retrieving friends", e);
            }
        });
    }

    /**
     * Callbacks may come on any thread, so they reach the views through this event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateUIEvent(UpdateUIEvent ev) {
        // Zero means no message; getString formats the resource with messageArg as its one
        // argument, for example the accepted-invite text with the friend's full name.
        if (ev.messageId != 0) {
            Toast.makeText(getContext(), getString(ev.messageId, ev.messageArg), Toast.LENGTH_LONG).show();
        }
        // Null leaves the list alone; an empty list shows the empty text alongside an empty
        // adapter. Every update installs a new adapter instead of changing the old one.
        if (ev.friends != null) {
            emptyText.setVisibility(ev.friends.isEmpty() ? View.VISIBLE : View.GONE);
            recyclerView.setAdapter(new FriendsAdapter(ev.friends));
        }
    }

    @Subscribe
    public void onRequestPermissionResponseEvent(RequestPermissionResponseEvent ev) {
        // Only one permission is requested, so only the first grant result is checked. A denial,
        // or an empty result from a cancelled dialog, leaves the switch off as startSharing set
        // it.
        if (ev.getRequestCode() == REQUEST_LOCATION_PERMISSION && ev.getGrantResults().length > 0 && ev.getGrantResults()[0] == PackageManager.PERMISSION_GRANTED) {
            startSharing();
        }
    }

    /**
     * Without the location permission it is requested through the activity, and the answer comes
     * back as RequestPermissionResponseEvent. With it, the service that clears the notification is
     * started, then posting and its notification.
     */
    private void startSharing() {
        Context context = getContext().getApplicationContext();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Undoes the click's flip until the permission is granted; the grant path calls
            // startSharing again, which turns it back on.
            sharingSwitch.setChecked(false);
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            return;
        }
        context.startService(LocationSharingService.getIntent(context));
        LocationSharing.shared().startPostingLocationUpdates(context);
        // Set explicitly because this can run from the permission answer, where no click flipped
        // the switch.
        sharingSwitch.setChecked(true);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // If no manager comes back, sharing still runs, only without a notification.
        if (manager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On O and later a notification on a channel that does not exist is not shown, so
                // the channel is created first; creating it again with the same id on later starts
                // is allowed. IMPORTANCE_LOW keeps it silent.
                manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.ffr_notification_channel), NotificationManager.IMPORTANCE_LOW));
            }
            // Ongoing, so the user cannot swipe it away while posting runs; it is cleared by this
            // id.
            manager.notify(POSTING_NOTIFICATION_ID, new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                    .setContentTitle(getString(R.string.ffr_notification_title))
                    .setContentText(getString(R.string.ffr_notification_text))
                    .setOngoing(true)
                    .build());
        }
    }

    /**
     * Shares <url_scheme>://meridian/sharing?invite=KEY&locations=APP_ID, the link that
     * StartupActivity and MainActivity open.
     */
    private void shareInvite() {
        // Uri.encode percent-escapes the key and the app id so a '&', '=' or space in them cannot
        // break the query; a space, for example, becomes %20. A key is requested on every share.
        String link = getString(R.string.url_scheme) + "://" + BuildConfig.LOCATION_SHARING_URL_FORMAT
                + "?invite=" + Uri.encode(LocationSharing.shared().createInvite())
                + "&locations=" + Uri.encode(MeridianApplication.getCurrentAppId());
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.ffr_invite_subject));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.ffr_invite_text, link));
        // The chooser lists every app that accepts plain text each time, instead of using a
        // remembered default.
        startActivity(Intent.createChooser(intent, getString(R.string.ffr_invite)));
    }

    /**
     * Filled by callbacks on any thread and applied on the main thread; a field left unset (0 or
     * null) means that part of the UI is not touched.
     */
    static class UpdateUIEvent extends BaseEvent {
        List<Friend> friends;
        int messageId;
        String messageArg;
    }

    /**
     * One row a friend: photo (or initials), name and sharing state. A sharing friend opens on
     * the map they are on.
     */
    static class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.ViewHolder> {
        /**
         * Held as given, not copied; a fresh adapter is made for every list update.
         */
        final List<Friend> friends;

        FriendsAdapter(List<Friend> friends) {
            this.friends = friends;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The item layout's root must be a RippleView, or this cast fails.
            return new ViewHolder((RippleView) LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_friends_item, parent, false));
        }

        @Override
        public int getItemCount() {
            return friends.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final Friend friend = friends.get(position);
            final FriendLocation location = friend.getLocation();
            Context context = holder.itemView.getContext();
            holder.name.setText(friend.getFullName());
            // A friend counts as sharing exactly when a location is present; the same test decides
            // below whether the row is clickable.
            holder.state.setText(location != null ? R.string.ffr_sharing : R.string.ffr_not_sharing);
            if (!Strings.isNullOrEmpty(friend.getPhotoUrl())) {
                // Glide is bound to the application context, so the load is not tied to this
                // fragment's lifecycle; the circle crop reuses bitmaps from Glide's pool.
                Glide.with(context.getApplicationContext())
                        .load(friend.getPhotoUrl())
                        .bitmapTransform(new CropCircleTransformation(Glide.get(context).getBitmapPool()))
                        .into(holder.photo);
            } else {
                // A square bitmap with text a third of its side: if dpToPix returns 96, the
                // initials are drawn at 32, in the theme's primary color.
                int size = Dev.get().dpToPix(48);
                holder.photo.setImageBitmap(friend.getInitialsBitmap(size, size, size / 3, MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor()));
            }
            // The listener is always set, to null for friends who are not sharing, because holders
            // are recycled and would otherwise keep an earlier friend's click.
            holder.itemView.setOnClickListener(location == null ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the map named by the friend's location, titled with the friend's name.
                    OpenLinkEvent.link(Link.map(friend.getFullName(), location.getAppId(), location.getMapId())).post();
                }
            });
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            final ImageView photo;
            final TextView name;
            final TextView state;

            ViewHolder(RippleView view) {
                super(view);
                photo = (ImageView) view.findViewById(R.id.ffr_item_photo);
                name = (TextView) view.findViewById(R.id.ffr_item_name);
                state = (TextView) view.findViewById(R.id.ffr_item_state);
            }
        }
    }
}
