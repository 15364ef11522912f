/*
 * Builds the account screen from the current organization's settings. It shows either a login form
 * or a signed-in line, depending on whether MeridianApplication holds a user session. onCreateView
 * binds the views and fills in the form's labels and links. onResume calls updateView, which, when
 * a session exists, starts an OrganizationUserInfoRequest to put the user's name in the signed-in
 * line. signIn checks the fields and calls UserSession.login; on success it stores the session,
 * posts LoggedInEvent, and then either posts the redirect link or refreshes the view and menu. The
 * user info request is kept in a field so cancelRequests can stop it.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.events.ChangeMenuEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.LoggedInEvent;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.events.ProgressBarEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Organization;
import com.valrorio.appviewer.requests.OrganizationUserInfoRequest;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.Validator;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;

/**
 * Logged out, shows the organization's login form and opens the redirect link once signed in.
 * Logged in, shows who is signed in; logging out is the activity's menu item.
 */
public class AccountFragment extends BaseMainActivityFragment {
    /**
     * Bundle key for the Link passed to newInstance; signIn reads it back with getParcelable after
     * a successful login.
     */
    private static final String ARGS_REDIRECT = "redirect";

    View loginForm;
    TextView loginText;
    EditText usernameField;
    EditText passwordField;
    TextView errorText;
    Button signInButton;
    TextView createAccountText;
    TextView forgotPasswordText;
    TextView signedInText;

    /**
     * The request most recently started by loadUserName; each call replaces it, so cancelRequests
     * stops only the newest one.
     */
    OrganizationUserInfoRequest userInfoRequest;

    /**
     * Empty public constructor, which the framework uses when it recreates the fragment; arguments
     * are passed through newInstance instead.
     */
    public AccountFragment() {
    }

    /**
     * The redirect link is opened after a successful login.
     */
    public static AccountFragment newInstance(Link redirectToLink) {
        AccountFragment f = new AccountFragment();
        Bundle args = new Bundle();
        // A null link is stored too; signIn then finds no redirect and refreshes this screen
        // instead.
        args.putParcelable(ARGS_REDIRECT, redirectToLink);
        f.setArguments(args);
        return f;
    }

    @Override
    protected ChangeToolbarEvent getToolbarStyle() {
        return ChangeToolbarEvent.forStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    /**
     * Expanded, so the logout item shows here once signed in.
     */
    @Override
    protected boolean menuIsExpanded() {
        return true;
    }

    @Override
    protected void cancelRequests() {
        // Null until a resume finds a session and the organization has a valid user info URL.
        if (userInfoRequest != null) {
            userInfoRequest.cancel();
        }
        super.cancelRequests();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);
        loginForm = view.findViewById(R.id.fac_login_form);
        loginText = (TextView) view.findViewById(R.id.fac_login_text);
        usernameField = (EditText) view.findViewById(R.id.fac_username);
        passwordField = (EditText) view.findViewById(R.id.fac_password);
        errorText = (TextView) view.findViewById(R.id.fac_error);
        signInButton = (Button) view.findViewById(R.id.fac_sign_in);
        createAccountText = (TextView) view.findViewById(R.id.fac_create_account);
        forgotPasswordText = (TextView) view.findViewById(R.id.fac_forgot_password);
        signedInText = (TextView) view.findViewById(R.id.fac_signed_in);

        // The organization is read only here, when the view is made, so the form's texts and links
        // are set once per view.
        final Organization organization = MeridianApplication.getCurrentApp().getOrganization();
        loginText.setText(organization.getLoginText());
        // A null or empty login text hides the line instead of leaving a blank gap.
        loginText.setVisibility(Strings.isNullOrEmpty(organization.getLoginText()) ? View.GONE : View.VISIBLE);
        // When the organization's label is set, it replaces the default username hint.
        usernameField.setHint(!Strings.isNullOrEmpty(organization.getLoginNameLabel()) ? organization.getLoginNameLabel() : getString(R.string.fac_username));

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        setUpWebLink(createAccountText, organization.getCreateAccountURL());
        setUpWebLink(forgotPasswordText, organization.getForgotPasswordURL());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Title and view state are refreshed on every resume, so coming back after a login or
        // logout shows the current state.
        setTitle(getString(R.string.section_account_title));
        updateView();
    }

    /**
     * The text opens its URL as a hosted web page; without a valid URL it is hidden.
     */
    private void setUpWebLink(final TextView textView, final String url) {
        // A missing or invalid URL hides the text, so a tap can never post a link without a
        // target.
        if (!Validator.isURLValid(url)) {
            textView.setVisibility(View.GONE);
            return;
        }
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link's title is whatever text the view shows at tap time, and the page opens
                // in HOSTED mode.
                OpenLinkEvent.link(Link.forWebpage(textView.getText().toString(), url, Link.Mode.HOSTED)).post();
            }
        });
    }

    private void updateView() {
        // Login state here means only that the application holds a session; no server check is
        // made.
        boolean loggedIn = MeridianApplication.getUserSession() != null;
        loginForm.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        signedInText.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        if (loggedIn) {
            // The plain signed-in text is set first, so the line still reads correctly if the name
            // request fails or never answers.
            signedInText.setText(R.string.fac_signed_in);
            loadUserName();
        }
    }

    /**
     * Puts the user's name from the user info URL into the signed-in line, when it can be had.
     */
    private void loadUserName() {
        String url = MeridianApplication.getCurrentApp().getOrganization().getUserInfoURL();
        // Without a valid URL no request is made and the plain signed-in text stays.
        if (!Validator.isURLValid(url)) return;
        userInfoRequest = new OrganizationUserInfoRequest.Builder()
                .setURL(url)
                .setContext(getContext().getApplicationContext())
                .setListener(new MeridianRequest.Listener<UserInfo>() {
                    @Override
                    public void onResponse(UserInfo userInfo) {
                        // The answer can arrive after the fragment is detached, when getString
                        // would throw, so it is ignored then; a null or empty name also leaves the
                        // plain text.
                        if (isAdded() && userInfo != null && !Strings.isNullOrEmpty(userInfo.getName())) {
                            signedInText.setText(getString(R.string.fac_signed_in_as, userInfo.getName()));
                        }
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable cause) {
                        // A failed lookup is only logged, and the plain signed-in text stays.
                        LOG.e("Error retrieving the user info", cause);
                    }
                })
                .build();
        userInfoRequest.sendRequest();
    }

    /**
     * Both fields are required before any request. A failed login shows the error and keeps the
     * form; a session is stored, announced, and the redirect link, if any, is opened.
     */
    private void signIn() {
        // The username is trimmed, so a name of only spaces counts as empty; the password is used
        // exactly as typed, spaces included.
        final String username = usernameField.getText().toString().trim();
        final String password = passwordField.getText().toString();
        // Any error from a previous attempt is hidden before each new one.
        errorText.setVisibility(View.GONE);
        // The username is checked first, so when both fields are empty only the username field
        // shows the error.
        if (Strings.isNullOrEmpty(username)) {
            usernameField.setError(getString(R.string.fac_error_required));
            return;
        }
        if (Strings.isNullOrEmpty(password)) {
            passwordField.setError(getString(R.string.fac_error_required));
            return;
        }

        // The button stays disabled until the answer arrives, so repeated taps can't start several
        // logins at once.
        signInButton.setEnabled(false);
        ProgressBarEvent.show().post();
        UserSession.login(getContext().getApplicationContext(), username, password, new MeridianRequest.Listener<UserSession>() {
            @Override
            public void onResponse(UserSession session) {
                // The progress bar is hidden before the isAdded check, so it is hidden even when
                // the fragment is gone. A null session is handled as a failed login.
                ProgressBarEvent.hide().post();
                if (session == null) {
                    if (isAdded()) {
                        signInButton.setEnabled(true);
                        errorText.setVisibility(View.VISIBLE);
                    }
                    return;
                }
                // The session is stored and the login announced before the isAdded check, so a
                // login that finishes after the user left this screen still signs them in.
                MeridianApplication.setUserSession(session);
                LoggedInEvent.loggedIn(username, password).post();
                if (!isAdded()) return;
                signInButton.setEnabled(true);
                // Arguments are null when the fragment was made with the plain constructor rather
                // than newInstance.
                Link redirect = getArguments() != null ? (Link) getArguments().getParcelable(ARGS_REDIRECT) : null;
                if (redirect != null) {
                    // When there is a redirect, neither the view nor the menu is refreshed here.
                    OpenLinkEvent.link(redirect).post();
                } else {
                    updateView();
                    // Rebuilds the menu so the logout item shows.
                    ChangeMenuEvent.expanded(menuIsExpanded()).post();
                }
            }
        });
    }
}
