/*
 * Shows a web page inside the app and acts as a bridge between that page and native features.
 * newInstance stores the page URL and a token flag in the fragment arguments. onCreateView reads
 * those arguments, appends app identity and theme query parameters, and loads the page, adding a
 * bearer token header when the flag is set and a user session exists. The WebViewClient posts
 * progress events around each page load and takes over navigation to "cmd", "mailto:" and "sip:"
 * URLs, so the page can ask for alerts, directions, email or calls. Pull-to-refresh reloads the
 * current page, and onResume reports a screen view named after the page URL.
 */
package com.valrorio.appviewer.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.events.ProgressBarEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Placemark;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.Strings;
import com.valrorio.appviewer.utils.views.Dialogs;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewFragment extends BaseMainActivityFragment
{
    /**
     * Argument keys written by newInstance and read back in onCreateView and onResume, so both
     * sides must use these same constants.
     */
    private static final String PAGE_URL = "PAGE_URL";
    private static final String REQUIRES_TOKEN = "REQUIRES_TOKEN";
    private WebView webView;
    private SwipeRefreshLayout refreshLayout;

    /**
     * The toolbar stays solid for every page this fragment shows.
     */
    @Override protected ChangeToolbarEvent getToolbarStyle()
    {
        return ChangeToolbarEvent.forStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    /**
     * Same as the two-argument factory with requiresToken false, so no Authorization header is
     * ever sent.
     */
    public static WebViewFragment newInstance(@NonNull String pageURL)
    {
        return newInstance(pageURL, false);
    }

    public static WebViewFragment newInstance(@NonNull String pageURL, boolean requiresToken)
    {
        WebViewFragment webViewFragment = new WebViewFragment();
        // A newly constructed fragment normally has no arguments yet, so the null branch usually
        // runs and creates the bundle.
        Bundle args = webViewFragment.getArguments();
        if(args==null)
        {
            args = new Bundle();
        }
        args.putString(PAGE_URL, pageURL);
        args.putBoolean(REQUIRES_TOKEN, requiresToken);
        webViewFragment.setArguments(args);
        return webViewFragment;
    }

    @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);

        // Setup the web view
        webView = (WebView) view.findViewById(R.id.fwv_webview);

        // JavaScript is on because the loaded page drives the "cmd" bridge by navigating to cmd
        // URLs.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient()
        {
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                // Shows the progress bar on every page start; onPageFinished hides it again.
                ProgressBarEvent.show().post();
            }

            @Override public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                ProgressBarEvent.hide().post();
            }

            // Returning true tells the WebView the URL was dealt with here and must not be loaded.
            // A null or empty URL skips every branch and returns true, so that navigation is
            // dropped.
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                boolean handled = true;
                if(!Strings.isNullOrEmpty(url))
                {
                    Uri uri = Uri.parse(url);
                    String scheme = uri.getScheme();
                    if("cmd".equals(scheme))
                    {
                        // The payload after the prefix is URL-encoded JSON. For example, the
                        // decoded form {"name":"alert","data":{"message":"Hi"}} shows a dialog
                        // with title "" (from optString) and message "Hi". An unknown name falls
                        // through the switch with handled still true, so the WebView ignores it.
                        try
                        {
                            // Grab the command minus the prefix and decode the JSON
                            String json = URLDecoder.decode(url.substring("cmd://".length()), "UTF-8");

                            // Pull out the command, and handle the command
                            JSONObject jsonObject = new JSONObject(json);
                            if(jsonObject.has("name"))
                            {
                                String command = jsonObject.getString("name");
                                // getJSONObject throws when "data" is absent, and that
                                // JSONException lands in the catch below, so every named command
                                // needs a data object even if it is unused.
                                JSONObject data = jsonObject.getJSONObject("data");
                                switch(command)
                                {
                                    case "alert":
                                        Dialogs.message(view.getContext(), data.optString("title"), data.getString("message")).show();
                                        break;

                                    case "getDirections":
                                        // Directions are not opened here; an event carrying a link
                                        // built from the placemark JSON is posted for another part
                                        // of the app to act on.
                                        OpenLinkEvent.link(Link.forDirectionsToPlacemark(Placemark.fromJSON(data.getJSONObject("placemark")))).post();
                                        break;
                                }
                            }
                            else
                            {
                                // Commands without a name are not handled here
                                handled = false;
                            }
                        }
                        catch (JSONException | UnsupportedEncodingException e)
                        {
                            // Parse and decode failures are only logged; handled stays true, so
                            // the broken cmd URL is not loaded either.
                            LOG.e("Error parsing JSON", e);
                        }
                    }
                    else if(url.startsWith("mailto:"))
                    {
                        // ACTION_SENDTO with the mailto URI lets an email app open with the
                        // address filled in.
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                        // A device with no email app gets the same error dialog as the sip branch.
                        try
                        {
                            startActivity(intent);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            Dialogs.message(view.getContext(), getString(R.string.wl_error), getString(R.string.wl_error_opening_link)).show();
                        }
                    }
                    else if(url.startsWith("sip:"))
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // The sip branch asks the package manager for a handler before starting
                        // the intent, whereas mailto relies on catching ActivityNotFoundException.
                        List<ResolveInfo> infos = view.getContext().getPackageManager().queryIntentActivities(intent, 0);
                        if(infos==null || infos.isEmpty())
                        {
                            Dialogs.message(view.getContext(), getString(R.string.wl_error), getString(R.string.wl_error_opening_link)).show();
                        }
                        else
                        {
                            startActivity(intent);
                        }
                    }
                    else
                    {
                        // Not a scheme we recognize, let the webView handle it
                        handled = super.shouldOverrideUrlLoading(view, url);
                    }
                }
                return handled;
            }
        });

        // Build and load the URL
        Uri.Builder uriToLoad = Uri.parse(getArguments().getString(PAGE_URL)).buildUpon()
            .appendQueryParameter("appid", MeridianApplication.getCurrentAppId())
            .appendQueryParameter("primary_color", MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColorString())
            .appendQueryParameter("secondary_color", MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColorString())
            .appendQueryParameter("app_level", "7")
            .appendQueryParameter("device_id", UserSession.getDeviceId(getActivity()).toString())
            .appendQueryParameter("inner_style", MeridianApplication.getCurrentApp().getAppTheme().getInnerStyle());

        // This map stays empty unless a token is both requested and available, and loadUrl then
        // sends no extra headers.
        final Map<String, String> headers = new HashMap<>();
        if(getArguments().getBoolean(REQUIRES_TOKEN) && MeridianApplication.getUserSession()!=null)
        {
            headers.put("Authorization", "Bearer " + MeridianApplication.getUserSession().getAccessToken());
        }
        try
        {
            // Any failure while building or loading the URL is caught and logged, and the view is
            // still returned with the refresh layout wired up.
            webView.loadUrl(uriToLoad.build().toString(), headers);
        }
        catch (Throwable t)
        {
            LOG.e("Error encoding URL", t);
        }

        // Setup the refresh layout
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fwv_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            // The swipe spinner is cleared at once; progress during the reload is shown through
            // the ProgressBarEvent calls in the WebViewClient.
            @Override public void onRefresh()
            {
                webView.reload();
                refreshLayout.setRefreshing(false);
            }
        });
        return view;
    }

    @Override public void onResume()
    {
        // The screen name uses the page URL as passed in, without the query parameters added in
        // onCreateView.
        MeridianAnalytics.screen("url/" + getArguments().getString(PAGE_URL));
        super.onResume();
    }
}
