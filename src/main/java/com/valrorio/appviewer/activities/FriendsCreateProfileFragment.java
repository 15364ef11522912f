/*
 * Collects a name and an optional photo, then creates the user's location sharing profile. The
 * photo button starts CropImage's picker from the activity; the chosen Uri comes back as an
 * OnPickImageResultEvent, is kept in photoUri, and is shown cropped to a circle. createProfile
 * creates the user and uploads the photo when there is one. Every success path ends in
 * profileCreated, which stores the user in prefs and as the current user, then swaps this screen
 * for the friends list.
 */
package com.valrorio.appviewer.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrorio.appviewer.R;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.OnPickImageResultEvent;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.events.ProgressBarEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.glide.CropCircleTransformation;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.LocationSharingException;
import com.valrorio.meridian.locationsharing.User;
import com.bumptech.glide.Glide;
import com.theartofdev.edmodo.cropper.CropImage;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Creates the location sharing profile: a name and an optional photo, picked and cropped through
 * MainActivity, which posts the result as OnPickImageResultEvent. Then opens the friends list,
 * with the invite key the screen was opened with.
 */
public class FriendsCreateProfileFragment extends BaseEventedMainActivityFragment {
    /**
     * Bundle key for the invite key; it is absent when the screen is made by the no-argument
     * newInstance.
     */
    private static final String ARGS_INVITE_KEY = "inviteKey";

    ImageView photoView;
    EditText nameField;
    TextView errorText;
    Button createButton;

    /**
     * This field outlives the view, so onCreateView shows an already picked photo again when the
     * view is recreated.
     */
    private Uri photoUri;

    public static FriendsCreateProfileFragment newInstance() {
        return new FriendsCreateProfileFragment();
    }

    /**
     * A FRIENDS link; its invite key is handed on to the friends list.
     */
    public static FriendsCreateProfileFragment newInstance(Link link) {
        FriendsCreateProfileFragment f = new FriendsCreateProfileFragment();
        Bundle args = new Bundle();
        // Only the invite key is kept, not the whole link; a null key is stored and later treated
        // as no key.
        args.putString(ARGS_INVITE_KEY, link.getInviteKey());
        f.setArguments(args);
        return f;
    }

    @Override
    protected ChangeToolbarEvent getToolbarStyle() {
        return ChangeToolbarEvent.forStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friends_create_profile, container, false);
        photoView = (ImageView) view.findViewById(R.id.fcp_photo);
        nameField = (EditText) view.findViewById(R.id.fcp_name);
        errorText = (TextView) view.findViewById(R.id.fcp_error);
        createButton = (Button) view.findViewById(R.id.fcp_create);

        view.findViewById(R.id.fcp_pick_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started from the activity, whose onActivityResult crops the image.
                CropImage.startPickImageActivity(getActivity());
            }
        });
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createProfile();
            }
        });
        if (photoUri != null) {
            showPhoto();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(getString(R.string.section_friends_title));
    }

    /**
     * Runs on the main thread because it updates views. It arrives only while the fragment is
     * started, since registration ends in onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPickImageResultEvent(OnPickImageResultEvent ev) {
        photoUri = ev.getPhotoUri();
        showPhoto();
    }

    private void showPhoto() {
        // The view's background is cleared so it doesn't show around the circular image.
        photoView.setBackground(null);
        Glide.with(this)
                .load(photoUri)
                .bitmapTransform(new CropCircleTransformation(Glide.get(getContext()).getBitmapPool()))
                .into(photoView);
    }

    /**
     * The name is required. The user is created, then gets the photo if one was picked; a failed
     * upload leaves the profile without a photo.
     */
    private void createProfile() {
        // The name is trimmed, so a name made only of spaces is rejected.
        String name = nameField.getText().toString().trim();
        errorText.setVisibility(View.GONE);
        if (Strings.isNullOrEmpty(name)) {
            nameField.setError(getString(R.string.fcp_error_name));
            return;
        }

        // The button stays disabled for the whole create and upload sequence; only a failed
        // creation re-enables it here.
        createButton.setEnabled(false);
        ProgressBarEvent.show().post();
        User user = new User();
        user.setFullName(name);
        LocationSharing.shared().createUser(user, new LocationSharing.Callback<User>() {
            @Override
            public void onSuccess(final User created) {
                // Without a photo, the profile is finished at once.
                if (photoUri == null) {
                    profileCreated(created);
                    return;
                }
                // The photo goes to the current user.
                LocationSharing.shared().setCurrentUser(created);
                LocationSharing.shared().uploadUserPhoto(getContext().getApplicationContext(), photoUri, new LocationSharing.Callback<User>() {
                    @Override
                    public void onSuccess(User result) {
                        // Only the photo URL is taken from the upload's result; the created user
                        // is the one that gets stored.
                        created.setPhotoURL(result.getPhotoURL());
                        profileCreated(created);
                    }

                    @Override
                    public void onError(LocationSharingException e) {
                        LOG.e("Error uploading photo", e);
                        profileCreated(created);
                    }
                });
            }

            @Override
            public void onError(LocationSharingException e) {
                LOG.e("Error creating user", e);
                ProgressBarEvent.hide().post();
                // The button and error text are restored only while the fragment is attached; the
                // progress bar is hidden either way.
                if (isAdded()) {
                    createButton.setEnabled(true);
                    errorText.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Stores the user and replaces this screen with the friends list.
     */
    private void profileCreated(User user) {
        // Every success path ends here, so the progress bar shown in createProfile is hidden in
        // each of them.
        ProgressBarEvent.hide().post();
        // The user is stored and set as current before the isAdded check, so the profile is kept
        // even if this screen is already gone.
        WhitelabelPrefsManager.shared().setFriendsUser(user);
        LocationSharing.shared().setCurrentUser(user);
        if (!isAdded()) return;
        String inviteKey = getArguments() != null ? getArguments().getString(ARGS_INVITE_KEY) : null;
        getFragmentManager().popBackStack();
        // An empty or missing invite key opens the plain friends list; otherwise the key is passed
        // on.
        OpenLinkEvent.link(Strings.isNullOrEmpty(inviteKey) ? Link.friends() : Link.friends(inviteKey)).post();
    }
}
