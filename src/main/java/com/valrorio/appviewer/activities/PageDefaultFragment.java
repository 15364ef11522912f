/*
 * Shows one page fetched by ID: a header image and title in one of three layouts, an HTML
 * description, and a list of rows for map links, call, email, website and the remaining links.
 * onResume either re-posts PageRequestEvent for the cached page or sends a PageRequest. On a
 * response, LinkNames fills in unnamed placemark links and page links through batch lookups, then
 * posts PageRequestEvent. onPageRequestEvent runs on the main thread: it binds the page to the
 * views, sets the hasEmail, hasPhoneNumber and hasWebsite flags that the adapter reads to order
 * its rows, and runs the entrance animation. Calling needs CALL_PHONE; when it is missing the
 * fragment requests it with code 202 and retries once the response event arrives.
 */
package com.valrorio.appviewer.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.events.ProgressBarEvent;
import com.valrorio.appviewer.events.RequestPermissionResponseEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.models.Placemark;
import com.valrorio.appviewer.requests.PageRequest;
import com.valrorio.appviewer.requests.PagesRequest;
import com.valrorio.appviewer.requests.PlacemarksRequest;
import com.valrorio.appviewer.utils.Html;
import com.valrorio.appviewer.utils.Validator;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.appviewer.utils.views.Dialogs;
import com.valrorio.appviewer.utils.views.RecyclerViewDividerItemDecoration;
import com.valrorio.appviewer.utils.views.RippleView;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.views.AutofitTextView;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PageDefaultFragment extends BaseEventedMainActivityFragment {

    /**
     * Argument keys written by newInstance and read in onViewCreated and onResume.
     */
    private static final String PAGE_ID = "PAGE_ID";
    private static final String TABBED = "TABBED";
    /**
     * A single decelerating interpolator shared by every entrance animation in animateViews.
     */
    private static final Interpolator INTERPOLATOR = new DecelerateInterpolator();

    /*
    R.id.fpd_header
     */
    RelativeLayout headerLayout;
    /*
    R.id.fpd_image_container
     */
    RelativeLayout imageViewContainer;
    /*
    R.id.fpd_image
     */
    ImageView imageView;
    /*
    R.id.fpd_image_widescreen_container
     */
    RelativeLayout imageWidescreenContainer;
    /*
    R.id.fpd_image_widescreen
     */
    ImageView imageWidescreenView;
    /*
    R.id.fpd_image_fullscreen_container
     */
    RelativeLayout imageFullscreenContainer;
    /*
    R.id.fpd_image_fullscreen
     */
    ImageView imageFullscreenView;
    /*
    R.id.fpd_page_name
     */
    TextView textPageName;
    /*
    R.id.fpd_page_name_widescreen
     */
    AutofitTextView textPageNameWidescreen;
    /*
    R.id.fpd_page_name_no_image
     */
    AutofitTextView textPageNameNoImage;
    /*
    R.id.fpd_text
     */
    WebView descriptionView;
    /*
    R.id.fpd_links
     */
    RecyclerView linksList;
    /*
    R.id.fpd_separator
     */
    View separator;

    /**
     * Created with the fragment and bound once in onViewCreated. It reads this fragment's page and
     * has* flags directly, so it shows no rows until page is set.
     */
    PageSectionsAdapter recyclerViewAdapter = new PageSectionsAdapter();
    /**
     * When true, onPageRequestEvent leaves the toolbar title alone.
     */
    boolean tabbed;
    /**
     * Set on the first response and kept, so a later onResume renders it again without a network
     * call.
     */
    Page page;
    /**
     * The request in flight, if any. It is cancelled before a new one starts and in
     * cancelRequests, so a stale response cannot overwrite page.
     */
    MeridianJSONRequest pageRequest;

    /**
     * Set from the page in onPageRequestEvent before the adapter is refreshed. Each true flag adds
     * one row, and the row order depends on which of them are set.
     */
    boolean hasEmail = false;
    boolean hasPhoneNumber = false;
    boolean hasWebsite = false;

    /**
     * Same as the two-argument factory with isTabbed false, so the page name becomes the toolbar
     * title.
     */
    public static PageDefaultFragment newInstance(@NonNull String pageID) {
        return newInstance(pageID, false);
    }

    public static PageDefaultFragment newInstance(@NonNull String pageID, boolean isTabbed) {
        PageDefaultFragment pageFragment = new PageDefaultFragment();
        // A fresh fragment normally has no arguments yet, so a new Bundle is made. Any existing
        // one is reused so that its entries are kept.
        Bundle b = pageFragment.getArguments();
        if (b == null) {
            b = new Bundle();
        }

        b.putString(PAGE_ID, pageID);
        b.putBoolean(TABBED, isTabbed);

        pageFragment.setArguments(b);
        return pageFragment;
    }

    @Override
    protected ChangeToolbarEvent getToolbarStyle() {
        return ChangeToolbarEvent.forStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    @Override
    protected void cancelRequests() {
        // Only the page request is cancelled here; the superclass then cancels whatever it tracks.
        if (pageRequest != null) pageRequest.cancel();
        super.cancelRequests();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_page_default, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getArguments() must be non-null here, which holds for instances built by newInstance.
        this.tabbed = getArguments().getBoolean(TABBED);
        this.headerLayout = view.findViewById(R.id.fpd_header);
        this.imageViewContainer = view.findViewById(R.id.fpd_image_container);
        this.imageView = view.findViewById(R.id.fpd_image);
        this.imageWidescreenContainer = view.findViewById(R.id.fpd_image_widescreen_container);
        // Each image container, and the fullscreen image itself, gets the app theme's primary
        // colour as background, so the header is coloured before or without an image.
        ViewUtils.tintBackground(imageWidescreenContainer, MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor());
        this.imageWidescreenView = view.findViewById(R.id.fpd_image_widescreen);
        ViewUtils.tintBackground(this.imageViewContainer, MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor());
        this.imageFullscreenContainer = view.findViewById(R.id.fpd_image_fullscreen_container);
        ViewUtils.tintBackground(imageFullscreenContainer, MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor());
        this.imageFullscreenView = view.findViewById(R.id.fpd_image_fullscreen);
        ViewUtils.tintBackground(imageFullscreenView, MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor());
        this.textPageName = view.findViewById(R.id.fpd_page_name);
        this.textPageNameWidescreen = view.findViewById(R.id.fpd_page_name_widescreen);
        this.textPageNameNoImage = view.findViewById(R.id.fpd_page_name_no_image);
        this.descriptionView = view.findViewById(R.id.fpd_text);
        this.linksList = view.findViewById(R.id.fpd_links);
        // A vertical list whose rows come from the adapter, each with a divider at its bottom.
        linksList.setHasFixedSize(true);
        linksList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        linksList.setAdapter(recyclerViewAdapter);
        linksList.addItemDecoration(new RecyclerViewDividerItemDecoration(getActivity(), RecyclerViewDividerItemDecoration.Style.BOTTOM));
        this.separator = view.findViewById(R.id.fpd_separator);
    }

    @Override
    public void onResume() {
        // The progress bar is shown first. Each path posts a hide: right away for a cached page,
        // in the error listener, or at the end of onPageRequestEvent.
        ProgressBarEvent.show().post();
        // Drops any earlier request so only one response can write page.
        if (pageRequest != null) {
            pageRequest.cancel();
        }
        // A cached page skips the network and the link lookups and re-renders straight away.
        if(page != null) {
            new PageRequestEvent().post();
            ProgressBarEvent.hide().post();
        } else {
            pageRequest = new PageRequest.Builder()
                    .setAppId(MeridianApplication.getCurrentAppId())
                    .setPageId(getArguments().getString(PAGE_ID))
                    .setListener(new MeridianRequest.Listener<Page>() {
                        @Override
                        public void onResponse(Page newPage) {
                            // page is stored before its link names are resolved. Nothing is drawn
                            // until LinkNames runs its callback.
                            page = newPage;
                            new LinkNames(page, new Runnable() {
                                @Override
                                public void run() {
                                    // Posted from the request callback. The subscriber is declared
                                    // with ThreadMode.MAIN, so view work still runs on the main
                                    // thread.
                                    new PageRequestEvent().post();
                                }
                            }).getNamesIfNeeded();
                        }
                    })
                    .setErrorListener(new MeridianRequest.ErrorListener() {
                        @Override
                        public void onError(Throwable throwable) {
                            // On failure only the progress bar is hidden, and page stays null, so
                            // the next onResume sends the request again.
                            LOG.e("Error retrieving the page", throwable);
                            ProgressBarEvent.hide().post();
                        }
                    })
                    .build();
            pageRequest.sendRequest();
        }
        super.onResume();
    }

    /**
     * Carries no data. It only triggers onPageRequestEvent, which reads the page field.
     */
    private class PageRequestEvent extends BaseEvent {

    }

    /**
     * Names a page's unnamed placemark/ID links and fills in its page/ID links from one placemark
     * and one page lookup, then runs done; a failed lookup leaves its links as they were. The LIST
     * page uses it too.
     */
    static class LinkNames {
        /**
         * A separate tag for this helper, since it is static and cannot use the fragment's logger.
         */
        private static final WhitelabelLogger LOG = WhitelabelLogger.forTag("LinkNames").andFeature(WhitelabelLogger.Feature.UI);
        /**
         * The page whose Link objects are changed in place.
         */
        private final Page page;
        /**
         * Run once both lookups have finished, or right away when there is nothing to look up.
         */
        private final Runnable done;
        /**
         * Ids of the placemark and page links whose names still have to be fetched
         */
        List<String> pagePMs = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Every link whose URL starts with page/ lands here whether or not it already has a name.
         * Each list also serves as a pending flag: it is cleared when its request ends, and
         * checkAndUpdateUI runs done only when both are empty.
         */
        List<String> pageEXTs = Collections.synchronizedList(new ArrayList<String>());

        LinkNames(Page page, Runnable done) {
            this.page = page;
            this.done = done;
        }

        /**
         * Both requests can be in flight at once, and each callback calls checkAndUpdateUI. For
         * example, with one placemark link and one page link, the first reply clears its list and
         * finds the other still full, so nothing happens; the second reply clears the last list
         * and runs done. A repeated id appears twice in its list, and every link with that id is
         * filled from the same result.
         */
        void getNamesIfNeeded() {
            // getLinks() must be non-null. With no links, done runs at once, on the calling
            // thread.
            if (page.getLinks().isEmpty()) {
                checkAndUpdateUI();
            } else {
                for (Link link : page.getLinks()) {
                    /*
                    This code looks for the links that have no name in them. See if it is a placemark and see where it points to
                     */
                    if (isItAnUnnamedPMLink(link)) {
                        // The else-if keeps an unnamed placemark link out of the page list, and a
                        // named placemark link goes into neither list.
                        pagePMs.add(getIdFromLink(link));
                    } else if (isPageLink(link)) {
                        pageEXTs.add(getIdFromPage(link));
                    }
                }
                /*
                If the page is loaded and there are only non placemark or external page links, continue on with page loading
                 */
                if (pageEXTs.isEmpty() && pagePMs.isEmpty()) {
                    checkAndUpdateUI();
                } else {

                    /*
                    We have some pages and some PM to load
                     */
                    if (!pagePMs.isEmpty()) {

                        new PlacemarksRequest.Builder().setAppId(MeridianApplication.getCurrentAppId())
                                .setPlacemarkIds(pagePMs)
                                .setListener(new MeridianRequest.Listener<List<Placemark>>() {
                                    @Override
                                    public void onResponse(List<Placemark> placemarks) {
                                        // Every link is scanned again and its id recomputed. A
                                        // link with no matching placemark keeps its empty name.
                                        for (Link link : page.getLinks()) {
                                            if (isItAnUnnamedPMLink(link)) {
                                                String linkId = getIdFromLink(link);
                                                for (Placemark pm : placemarks) {
                                                    if (pm.getId().equals(linkId)) {

                                                        // The link becomes a SHOW_ON_MAP link that carries
                                                        // its placemark and map id, and the first placemark
                                                        // with a matching id wins.
                                                        link.setId(pm.getId());
                                                        link.setMapId(pm.getMapId());
                                                        link.setName(pm.getName());
                                                        link.setKind(Link.Kind.SHOW_ON_MAP);
                                                        link.setPlacemark(pm);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        // Clearing must come before the check, or done would never
                                        // run.
                                        pagePMs.clear();
                                        checkAndUpdateUI();
                                    }
                                })
                                .setErrorListener(new MeridianRequest.ErrorListener() {
                                    @Override
                                    public void onError(Throwable throwable) {
                                        LOG.e("Error getting the placemarks", throwable);
                                        /*
                                        Do not break the page by unable to receive the PM's
                                         */
                                        pagePMs.clear();
                                        checkAndUpdateUI();
                                    }
                                })
                                .build()
                                .sendRequest();

                    }

                    if (!pageEXTs.isEmpty()) {
                        //we need to get some external pages as well
                        new PagesRequest.Builder().setAppId(MeridianApplication.getCurrentAppId())
                                .setPagesIds(pageEXTs.toArray(new String[0]))
                                .setListener(new MeridianRequest.Listener<List<Page>>() {
                                    @Override
                                    public void onResponse(List<Page> links) {
                                        for (Link link : page.getLinks()) {
                                            if (isPageLink(link)) {
                                                String linkId = getIdFromPage(link);
                                                for (Page lPage : links) {
                                                    if (lPage.getId().equals(linkId)) {
                                                        // A match overwrites the link's id, name, page type,
                                                        // URL, kind, mode and login flag with the target
                                                        // page's values, turning it into a PAGE link.
                                                        link.setId(lPage.getId());
                                                        link.setName(lPage.getName());
                                                        link.setPageType(lPage.getType());
                                                        link.setUrl(lPage.getUrl());
                                                        link.setKind(Link.Kind.PAGE);
                                                        link.setMode(lPage.getMode());
                                                        link.setRequiresLogin(lPage.requiresLogin());
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        pageEXTs.clear();
                                        checkAndUpdateUI();
                                    }
                                })
                                .setErrorListener(new MeridianRequest.ErrorListener() {
                                    @Override
                                    public void onError(Throwable throwable) {
                                        LOG.e("Error getting the placemarks", throwable);
                                    /*
                                    Do not break the page by unable to receive the external pages
                                     */
                                        pageEXTs.clear();
                                        checkAndUpdateUI();
                                    }
                                })
                                .build()
                                .sendRequest();
                    }
                }
            }

        }

        /**
         * getUrl() must be non-null here and in the helpers below. Both a null name and an empty
         * name count as unnamed.
         */
        private boolean isItAnUnnamedPMLink(Link link) {
            return Strings.isNullOrEmpty(link.getName()) && link.getUrl().startsWith("placemark/");
        }

        /**
         * Unlike the placemark test, this does not look at the name.
         */
        private boolean isPageLink(Link link) {
            return link.getUrl().startsWith("page/");
        }

        /**
         * Takes everything after the first "placemark/". Since the caller has checked the prefix,
         * that is index 0, so "placemark/abc" gives "abc".
         */
        private String getIdFromLink(Link link) {
            return link.getUrl().substring(link.getUrl().indexOf("placemark/") + "placemark/".length());
        }

        /**
         * Same rule for the page prefix: "page/xyz" gives "xyz".
         */
        private String getIdFromPage(Link link) {
            return link.getUrl().substring(link.getUrl().indexOf("page/") + "page/".length());
        }

        private void checkAndUpdateUI() {
            LOG.d("Is this true? %s", pagePMs.isEmpty() && pageEXTs.isEmpty());
            /*
            Go to next step only when both PM's and external pages are loaded
             */
            if (pagePMs.isEmpty() && pageEXTs.isEmpty()) {
                done.run();
            }
        }
    }

    /**
     * MAIN thread mode puts the view work on the UI thread, even when the event is posted from a
     * request callback. Both posts happen only after page has been set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPageRequestEvent(PageRequestEvent ev) {
        // Logs an analytics screen named "page/" followed by the page id, a slash and the page
        // name.
        MeridianAnalytics.screen("page/" + page.getId() + "/" + page.getName());
        // Views are moved to their start positions before their content changes, but only on the
        // first load.
        prepareViewsForAnimation();

        if (!tabbed) {
            setTitle(page.getName());
        }

        // The flags must be set before notifyDataSetChanged, because getItemCount and
        // onBindViewHolder read them.
        hasEmail = Validator.isEmailValid(page.getEmail());
        hasPhoneNumber = !Strings.isNullOrEmpty(page.getPhone());
        hasWebsite = Validator.isURLValid(page.getUrl());

        // The layout string picks which image view gets the picture. A layout other than the three
        // listed loads no image. Glide is given the application context, so these loads follow the
        // app's lifecycle rather than the fragment's.
        if (Validator.isURLValid(page.getImageURL())) {
            switch (page.getLayout()) {
                case "page_layout_1":
                    Glide.with(getContext().getApplicationContext())
                            .load(page.getImageURL())
                            .into(imageView);
                    break;
                case "page_layout_2":
                    Glide.with(getContext().getApplicationContext())
                            .load(page.getImageURL())
                            .into(imageWidescreenView);
                    break;
                case "full_page":
                    Glide.with(getContext().getApplicationContext())
                            .load(page.getImageURL())
                            .into(imageFullscreenView);
                    break;
            }
        } else {
            // With no valid image URL, the standard image and the widescreen container are hidden
            // here. animateViews then switches the title to the no-image view.
            imageView.setVisibility(View.GONE);
            imageWidescreenContainer.setVisibility(View.GONE);
        }

        // All three title views get the name, and the visibility set in animateViews decides which
        // one shows.
        textPageName.setText(page.getName());
        textPageNameWidescreen.setText(page.getName());
        textPageNameNoImage.setText(page.getName());
        // The description is passed to Html.getFromFile and the result is loaded into the WebView
        // as a UTF-8 HTML string.
        descriptionView.loadData(Html.getFromFile(descriptionView.getContext(), page.getDescription()), "text/html; charset=utf-8", "UTF-8");

        // Row count and content change once the flags are set, so the whole list is rebound.
        recyclerViewAdapter.notifyDataSetChanged();
        animateViews();
        // Later renders of the cached page skip the offscreen reset in prepareViewsForAnimation,
        // so only the first load slides in.
        firstTimeLoadingFragment = false;

        ProgressBarEvent.hide().post();
    }

    /**
     * Rows come in a fixed order: map links, then call, email and website (each only when its flag
     * is set), then the remaining links. For example, with 1 map link, a phone and an email,
     * position 0 is the map link, 1 is call, 2 is email and 3 is the first other link (3 - 1 = 2,
     * then minus 1 for the phone and 1 for the email gives 0).
     */
    public class PageSectionsAdapter extends RecyclerView.Adapter<PageSectionsAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {
            public RippleView rv;
            public ImageView sectionIcon;
            public TextView sectionName;

            public ViewHolder(RippleView rv) {
                super(rv);
                this.rv = rv;
                this.sectionIcon = rv.findViewById(R.id.fpd_section_icon);
                this.sectionName = rv.findViewById(R.id.fpd_section_name);
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            // Kept so the click listeners can reach resources and start dialogs after binding.
            final Context context = holder.rv.getContext();

            // Positions below the number of map links are map rows.
            if (position <= page.getViewOnMapLinks().size() - 1) {
                final Link link = page.getViewOnMapLinks().get(position);
                String name;
                // A missing or empty name falls back to the link's title.
                if(!Strings.isNullOrEmpty(link.getName())) {
                    name = link.getName();
                } else {
                    name = link.getTitle();
                }
                // Two lines: the show-on-map label, then the place name in grey.
                Spannable getDirectionsText = new SpannableString(getString(R.string.fplk_show_on_map));
                Spannable getDirectionsPlacemarkName = new SpannableString(name);
                getDirectionsPlacemarkName.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.material_grey_600)), 0, getDirectionsPlacemarkName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.sectionName.setText(TextUtils.concat(getDirectionsText, "\n", getDirectionsPlacemarkName));
                holder.rv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OpenLinkEvent.link(link).post();
                    }
                });
                holder.sectionIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_directions));
            } else {
                // Position counted from the first row after the map links.
                int index = position - page.getViewOnMapLinks().size();
                // When there is a phone, it always takes the first slot after the map rows.
                if( hasPhoneNumber && index == 0) {
                    holder.sectionName.setText(getString(R.string.fpd_call));
                    holder.sectionIcon.setImageResource(R.drawable.ic_phone);
                    holder.rv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // On tablets the number is shown in a dialog rather than dialled.
                            if(context.getResources().getBoolean(R.bool.isTablet)) {
                                Dialogs.message(context, context.getString(R.string.fpd_call), page.getPhone().trim(),
                                        context.getString(R.string.fpd_close), new Dialogs.Callback() {
                                            @Override
                                            public void onPositiveButton(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                            } else {
                                // May first ask for CALL_PHONE. The call is then placed from
                                // onRequestPermissionResponseEvent.
                                makeACall(context);
                            }
                        }
                    });
                } else if ((hasEmail && hasPhoneNumber && index == 1) || (hasEmail && !hasPhoneNumber && index == 0)) {
                    holder.sectionName.setText(getString(R.string.fpd_send_email));
                    holder.sectionIcon.setImageResource(R.drawable.ic_mail);
                    holder.rv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
                            // The mailto URI is built from the page's email, which passed the
                            // email check when hasEmail was set.
                            intent.setData(Uri.parse("mailto:" + page.getEmail()));
                            // A device with no email app gets an error dialog.
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Dialogs.message(v.getContext(), getString(R.string.wl_error), getString(R.string.wl_error_opening_link)).show();
                            }
                        }
                    });
                } else if ((hasWebsite && hasPhoneNumber && hasEmail && index == 2)
                        || (hasWebsite && !hasPhoneNumber && hasEmail && index == 1)
                        || (hasWebsite && hasPhoneNumber && !hasEmail && index == 1)
                        || (hasWebsite && !hasPhoneNumber && !hasEmail && index == 0)) {
                    holder.sectionName.setText(getString(R.string.fplk_visit_website));
                    holder.sectionIcon.setImageResource(R.drawable.ic_link);
                    holder.rv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The page's own URL and mode are wrapped in a webpage link with an
                            // empty name and sent like any other link.
                            OpenLinkEvent.link(Link.forWebpage("", page.getUrl(), page.getMode())).post();
                        }
                    });
                } else {
                    /*
                    Skip the phone, email and website rows that come before the other links
                     */
                    if(hasPhoneNumber) {
                        index--;
                    }

                    if(hasEmail) {
                        index--;
                    }

                    if(hasWebsite) {
                        index--;
                    }
                    // After the decrements, index counts from the first non-map link. For example,
                    // with 2 map links, a phone and a website, position 4 becomes 4 - 2 - 1 - 1 = 0.
                    final Link link = page.getNonViewOnMapLinks().get(index);
                    // Falls back to the title when the name is missing or empty.
                    String linkName = !Strings.isNullOrEmpty(link.getName()) ? link.getName() : link.getTitle();
                    holder.sectionName.setText(linkName);
                    holder.sectionIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_link));
                    holder.rv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // A link with a valid URL is turned into a webpage link in place, and
                            // it opens in the browser unless it already has a mode. The change is
                            // kept on the Link object, so it holds for later clicks too.
                            if (URLUtil.isValidUrl(link.getUrl())) {
                                link.setKind(Link.Kind.PAGE);
                                link.setPageType(Page.Type.WEBPAGE);
                                if(link.getMode() == null)
                                link.setMode(Link.Mode.BROWSER);
                            }

                            OpenLinkEvent.link(link).post();
                        }
                    });
                }
            }
            // Theme colours are set on every bind, because rows are recycled between the different
            // kinds.
            holder.sectionName.setTextColor(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
            ViewUtils.tintImageView(holder.sectionIcon, MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            RippleView v = (RippleView) LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_page_default_list_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public int getItemCount() {
            // Zero rows until a page is loaded. After that it is every link plus one row per set
            // flag.
            int size = 0;
            if (page != null) {
                size = page.getLinks().size();
                if(hasEmail) size++;
                if(hasPhoneNumber) size++;
                if(hasWebsite) size++;
            }
            return size;
        }
    }

    /**
     * The header views are moved up by the header's height. The list and separator go further up,
     * by three header heights, and the list also by its own height, so they slide down from
     * further away. For example, with a 200 px header and a 500 px list, the list starts at -1100.
     * The description starts invisible.
     */
    private void prepareViewsForAnimation() {
        if (firstTimeLoadingFragment) {
            imageViewContainer.setTranslationY(-headerLayout.getHeight());
            imageWidescreenContainer.setTranslationY(-headerLayout.getHeight());
            imageFullscreenContainer.setTranslationY(-headerLayout.getHeight());
            textPageName.setTranslationY(-headerLayout.getHeight());
            textPageNameNoImage.setTranslationY(-headerLayout.getHeight());
            textPageNameWidescreen.setTranslationY(-headerLayout.getHeight());
            linksList.setTranslationY(-headerLayout.getHeight() * 3 - linksList.getHeight());
            separator.setTranslationY(-headerLayout.getHeight() * 3);
            descriptionView.setAlpha(0);
        }
    }

    /**
     * Shows the views matching the page layout, then animates every view back to its resting
     * place.
     */
    private void animateViews() {
        /*
        This tricky biz check if we have to display the image or not. When there is no image - show the title without image
         */
        if (Validator.isURLValid(page.getImageURL())) {
            // Any layout with a valid image URL hides the no-image title below. A layout outside
            // the three listed therefore shows no title view from this block.
            switch (page.getLayout()) {
                case "page_layout_1":
                    imageViewContainer.setVisibility(View.VISIBLE);
                    textPageName.setVisibility(View.VISIBLE);
                    break;
                case "page_layout_2":
                    imageWidescreenContainer.setVisibility(View.VISIBLE);
                    textPageNameWidescreen.setVisibility(View.VISIBLE);
                    break;
                case "full_page":
                    imageFullscreenContainer.setVisibility(View.VISIBLE);
                    textPageNameWidescreen.setVisibility(View.VISIBLE);
                    // In full_page layout the widescreen title is placed below the fullscreen
                    // image by adding a BELOW rule to its layout params.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textPageNameWidescreen.getLayoutParams();
                    params.addRule(RelativeLayout.BELOW, R.id.fpd_image_fullscreen_container);
                    break;
            }
            textPageNameNoImage.setVisibility(View.GONE);
        } else {
            // Without an image, only the no-image title is shown.
            textPageName.setVisibility(View.GONE);
            textPageNameNoImage.setVisibility(View.VISIBLE);
        }

        linksList.setVisibility(View.VISIBLE);
        descriptionView.setVisibility(View.VISIBLE);
        separator.setVisibility(View.VISIBLE);
        // Header views slide for 400 ms after a 100 ms delay, and the separator and list for 700
        // ms. The description then fades in over 400 ms after an 800 ms delay, so it appears after
        // the header has settled at 500 ms, just as the list finishes. Only the last animator
        // calls start(); the others start on their own at the next frame, as ViewPropertyAnimator
        // does.
        imageViewContainer.animate()
                .translationY(0)
                .setDuration(400)
                .setStartDelay(100)
                .setInterpolator(INTERPOLATOR);
        imageWidescreenContainer.animate()
                .translationY(0)
                .setDuration(400)
                .setStartDelay(100)
                .setInterpolator(INTERPOLATOR);

        imageFullscreenContainer.animate()
                .translationY(0)
                .setDuration(400)
                .setStartDelay(100)
                .setInterpolator(INTERPOLATOR);

        textPageName.animate()
                .translationY(0)
                .setDuration(400)
                .setStartDelay(100)
                .setInterpolator(INTERPOLATOR);

        textPageNameWidescreen.animate()
                .translationY(0)
                .setDuration(400)
                .setStartDelay(100)
                .setInterpolator(INTERPOLATOR);

        textPageNameNoImage.animate()
                .translationY(0)
                .setDuration(400)
                .setStartDelay(100)
                .setInterpolator(INTERPOLATOR);

        separator.animate()
                .translationY(0)
                .setDuration(700)
                .setStartDelay(100)
                .setInterpolator(INTERPOLATOR);

        linksList.animate()
                .translationY(0)
                .setDuration(700)
                .setStartDelay(100)
                .setInterpolator(INTERPOLATOR);

        descriptionView.animate()
                .alpha(1f)
                .setDuration(400)
                .setStartDelay(800)
                .setInterpolator(INTERPOLATOR)
                .start();
    }

    /**
     * Uses the default thread mode, so it runs on the thread that posted the response.
     */
    @Subscribe
    public void onRequestPermissionResponseEvent(RequestPermissionResponseEvent ev) {
        // 202 matches the request code used in makeACall. The call is retried only when the first
        // result is a grant.
        if(ev.getRequestCode() == 202 && ev.getGrantResults().length > 0 && ev.getGrantResults()[0] == PackageManager.PERMISSION_GRANTED) {
            makeACall(getContext());
        }
    }

    private void makeACall(Context context) {
        // Without CALL_PHONE, permission is requested and nothing is dialled yet; the result comes
        // back through onRequestPermissionResponseEvent.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 202);
        } else {
            // Surrounding spaces are trimmed, so a phone of " 123 " gives "tel:123". ACTION_CALL
            // dials straight away rather than opening the dialler.
            String uri = "tel:" + page.getPhone().trim();
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse(uri));
            context.startActivity(intent);
        }
    }
}
