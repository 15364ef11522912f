/*
 * Shows one event fetched by id. onResume reads the id from the arguments that newInstance stores
 * and sends an EventRequest. Its response is kept in the event field, and a private
 * UpdateViewEvent is posted that the bus hands to onUpdateViewEvent on the main thread. That
 * handler fills the views looked up in onViewCreated, wires the calendar, link and map actions,
 * and replays the entrance animation. getEventTimeString turns the event's start and end dates
 * into the three texts shown inside the coloured circle.
 */
package com.valrorio.appviewer.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.events.ProgressBarEvent;
import com.valrorio.appviewer.models.Event;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Placemark;
import com.valrorio.appviewer.requests.EventRequest;
import com.valrorio.appviewer.requests.PlacemarkRequest;
import com.valrorio.appviewer.utils.Dates;
import com.valrorio.appviewer.utils.Html;
import com.valrorio.appviewer.utils.Validator;
import com.valrorio.appviewer.utils.views.RippleView;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;
import com.bumptech.glide.Glide;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventFragment extends BaseEventedMainActivityFragment {

    /**
     * Bundle key for the event id: newInstance writes it and onResume reads it back for the
     * request.
     */
    private static final String EVENT_ID = "EVENT_ID";

    // date formats
    private static final String SDF_DAY_WEEK = "EEEE";
    /**
     * Day-of-month only; used just for the end of a range that stays in one month, so the month is
     * not repeated, e.g. "MAR 3 - 7".
     */
    private static final String SDF_DAY = "d";
    private static final String SDF_DATE = "MMM d";
    /**
     * Twelve-hour pattern with an am/pm marker, chosen when the device is not set to 24-hour time.
     */
    private static final String SDF_TIME_12 = "hh:mmaa";
    private static final String SDF_TIME_24 = "HH:mm";

    //! Requests
    private EventRequest eventRequest;

    //! Data fields
    private Event event;

    //! region Views

    @Override
    protected ChangeToolbarEvent getToolbarStyle() {
        return ChangeToolbarEvent.forStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    @Override
    protected void cancelRequests() {
        super.cancelRequests();
    }

    RelativeLayout imageAndDivider;
    ImageView imageView;
    View imageViewTint;
    View imageBorder;
    RelativeLayout circle;

    RelativeLayout eventInfo;
    TextView eventTitle;
    TextView eventDescription;
    TextView eventDayOfWeek;
    TextView eventDay;
    TextView eventTime;
    View eventTitleSeparator;

    RelativeLayout eventMoreInfoLinks;
    RippleView eventMoreInfoLinkRV;
    TextView eventMoreInfoLink;
    ImageView eventMoreInfoLinkIcon;

    RippleView eventDirectionsRV;
    TextView eventDirectionsLink;
    ImageView eventDirectionsLinkIcon;

    //! endregion

    //! region Creation

    public static EventFragment newInstance(@NonNull String eventId) {
        // A freshly constructed fragment has no arguments yet, so a new Bundle is created before
        // the id is stored in it.
        EventFragment fragment = new EventFragment();
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putString(EVENT_ID, eventId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_event, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imageAndDivider = (RelativeLayout) view.findViewById(R.id.fe_image_and_divider);
        imageView = (ImageView) view.findViewById(R.id.fe_image);
        imageViewTint = view.findViewById(R.id.fe_image_tint);
        imageBorder = view.findViewById(R.id.fe_divider);
        circle = (RelativeLayout) view.findViewById(R.id.fe_circle);

        eventInfo = (RelativeLayout) view.findViewById(R.id.fe_event_info);
        eventTitle = (TextView) view.findViewById(R.id.fe_title);
        eventDescription = (TextView) view.findViewById(R.id.fe_description);
        eventDayOfWeek = (TextView) view.findViewById(R.id.fe_event_day_of_week);
        eventDay = (TextView) view.findViewById(R.id.fe_event_day);
        eventTime = (TextView) view.findViewById(R.id.fe_event_time);
        eventTitleSeparator = view.findViewById(R.id.fe_title_separator);

        eventMoreInfoLinks = (RelativeLayout) view.findViewById(R.id.fe_more_info);
        eventMoreInfoLinkRV = (RippleView) view.findViewById(R.id.fe_link);
        eventMoreInfoLink = (TextView) view.findViewById(R.id.fe_link_tv);
        eventMoreInfoLinkIcon = (ImageView) view.findViewById(R.id.fe_link_icon);

        eventDirectionsRV = (RippleView) view.findViewById(R.id.fe_directions);
        eventDirectionsLink = (TextView) view.findViewById(R.id.fe_directions_tv);
        eventDirectionsLinkIcon = (ImageView) view.findViewById(R.id.fe_directions_icon);

        // The theme's primary colour is applied twice: fully opaque on the divider under the
        // image, and at reduced opacity on the date circle.
        int primaryColor = MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor();
        // set image border color
        imageBorder.setBackgroundColor(primaryColor);
        // set circle color
        int r = Color.red(primaryColor);
        int g = Color.green(primaryColor);
        int b = Color.blue(primaryColor);
        // Keeps the RGB channels and sets alpha to 204 of 255, about 80% opacity; e.g. 0xFF2196F3
        // becomes 0xCC2196F3.
        primaryColor = Color.argb(204, r, g, b);
        // The cast assumes the circle's background in the layout is a shape drawable; any other
        // drawable type throws ClassCastException here.
        GradientDrawable circleBackground = (GradientDrawable) circle.getBackground();
        circleBackground.setColor(primaryColor);
        // setBackground exists only from API 16; older devices need the deprecated
        // setBackgroundDrawable to reapply the recoloured drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            circle.setBackground(circleBackground);
        } else {
            //noinspection deprecation
            circle.setBackgroundDrawable(circleBackground);
        }
    }

    //! endregion

    //! region Data fetch

    @Override
    public void onResume() {
        // The progress indicator is shown before loading and hidden by both the success and the
        // error listener.
        ProgressBarEvent.show().post();
        // An earlier, still-running request is cancelled so its late response cannot replace the
        // one started here.
        if (eventRequest != null) {
            eventRequest.cancel();
        }
        // When returning to the fragment with an event already loaded, the cached copy is drawn at
        // once while a fresh copy is fetched.
        if (event != null) {
            new UpdateViewEvent().post();
        }
        eventRequest = new EventRequest.Builder()
                .setAppId(MeridianApplication.getCurrentAppId())
                .setEventId(getArguments().getString(EVENT_ID))
                .setListener(new MeridianRequest.Listener<Event>() {
                    @Override
                    public void onResponse(Event event) {
                        // The field must be set before posting, because the handler reads the
                        // event from the field rather than from the posted object.
                        EventFragment.this.event = event;
                        new UpdateViewEvent().post();
                        ProgressBarEvent.hide().post();
                        // The analytics screen path is built from the event's id and name, e.g.
                        // "event/42/Opening Night".
                        MeridianAnalytics.screen("event/" + event.getId() + "/" + event.getName());
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable throwable) {
                        // Failure only logs and hides the progress indicator; whatever was drawn
                        // before stays on screen.
                        LOG.e("Error retrieving the page", throwable);
                        ProgressBarEvent.hide().post();
                    }
                })
                .build();
        eventRequest.sendRequest();
        super.onResume();
    }

    //! endregion

    //! region Event class

    private class UpdateViewEvent extends BaseEvent { }

    //! endregion

    //! region Animation

    private static final Interpolator INTERPOLATOR = new DecelerateInterpolator();

    /**
     * Moves the image block up by the image height and the circle up by twice that, and makes the
     * info block transparent, so animateViews can slide and fade them back. If the image has not
     * been laid out yet, its height is 0 and no offset is applied.
     */
    private void prepareViewsForAnimation() {
        imageAndDivider.setTranslationY(-imageView.getHeight());
        circle.setTranslationY(-imageView.getHeight() * 2);
        eventInfo.setAlpha(0f);
    }

    /**
     * The delays stagger the entrance: image from 100 to 500 ms, circle from 300 to 800 ms, info
     * fade from 800 to 1200 ms.
     */
    private void animateViews() {
        circle.setVisibility(View.VISIBLE);
        imageAndDivider.setVisibility(View.VISIBLE);
        eventInfo.setVisibility(View.VISIBLE);

        // The circle ends centred on the lower edge of the image block. The arithmetic is integer:
        // a block 300 px high and a circle 120 px high give 300 - 60 = 240.
        float circleTranslation = imageAndDivider.getHeight() - circle.getHeight() / 2;
        // A ViewPropertyAnimator starts on its own at the next frame, so only the last chain calls
        // start() explicitly.
        imageAndDivider.animate().translationY(0)
                .setDuration(400)
                .setStartDelay(100)
                .setInterpolator(INTERPOLATOR);
        circle.animate().translationY(circleTranslation)
                .setDuration(500)
                .setStartDelay(300)
                .setInterpolator(INTERPOLATOR);
        eventInfo.animate().alpha(1)
                .setDuration(400)
                .setStartDelay(800)
                .setInterpolator(INTERPOLATOR)
                .start();
    }

    //! endregion

    //! region Event handlers

    @SuppressWarnings("deprecation") @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateViewEvent(UpdateViewEvent ev) {
        // Offsets are reset first so every update, including the redraw from the cached event,
        // plays the animation again.
        prepareViewsForAnimation();
        setTitle(event.getName());
        // image
        if (Validator.isURLValid(event.getImageUrl())) {
            Glide.with(getContext().getApplicationContext()).load(event.getImageUrl()).into(imageView);
            imageViewTint.setBackgroundColor(getResources().getColor(R.color.transparent));
        } else {
            Glide.with(getContext().getApplicationContext()).load(MeridianApplication.getCurrentApp().getAppFeatured().getImageUrl()).into(imageView);
            imageViewTint.setBackgroundColor(ViewUtils.alphaColor(MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor(), 75));
        }

        // title
        eventTitle.setText(event.getName());

        // description and separator
        if (!Strings.isNullOrEmpty(event.getDescription())) {
            eventDescription.setVisibility(View.VISIBLE);
            eventTitleSeparator.setVisibility(View.VISIBLE);
            eventDescription.setText(Html.fromHtml(event.getDescription()));
        } else {
            eventTitleSeparator.setVisibility(View.GONE);
            eventDescription.setVisibility(View.GONE);
        }

        // event time
        String[] eventDayTimeStrings = getEventTimeString(event);
        eventDayOfWeek.setText(eventDayTimeStrings[0]);
        eventDay.setText(eventDayTimeStrings[1]);
        eventTime.setText(eventDayTimeStrings[2]);
        circle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType("vnd.android.cursor.item/event");
                intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, event.isAllDay());
                if (event.getStartDate() != null) {
                    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getStartDate().getTime());
                }
                if (event.getEndDate() != null) {
                    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getEndDate().getTime());
                }
                intent.putExtra(CalendarContract.Events.TITLE, event.getName());
                intent.putExtra("customAppUri", getString(R.string.url_scheme) + "://events/" + event.getId());
                intent.putExtra("customAppPackage", getActivity().getPackageName());
                startActivity(intent);
            }
        });

        /*
            --- MORE INFO ---
        */

        // manage "More Info" section
        if (Validator.isURLValid(event.getUrl()) || !Strings.isNullOrEmpty(event.getPlacemarkId())) {
            eventMoreInfoLinks.setVisibility(View.VISIBLE);
        }

        // more info link
        if (Validator.isURLValid(event.getUrl())) {
            eventMoreInfoLinkRV.setVisibility(View.VISIBLE);
            eventMoreInfoLinkRV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the event URL in the browser by posting an OpenLinkEvent rather than
                    // starting an activity here.
                    OpenLinkEvent.link(Link.forWebpage(event.getName(), event.getUrl(), Link.Mode.BROWSER)).post();
                }
            });
            eventMoreInfoLink.setTextColor(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
            ViewUtils.tintImageView(eventMoreInfoLinkIcon, MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
        }

        // directions link
        if (!Strings.isNullOrEmpty(event.getPlacemarkId())) {
            // With a placemark name, the link reads as two lines: the "view on map" string, then
            // the name in grey. Without a name, the text from the layout is kept.
            if (!Strings.isNullOrEmpty(event.getPlacemarkName())) {
                Spannable getDirectionsText = new SpannableString(getString(R.string.fe_view_on_map));
                Spannable getDirectionsPlacemarkName = new SpannableString(event.getPlacemarkName());
                getDirectionsPlacemarkName.setSpan(
                        new ForegroundColorSpan(getResources().getColor(R.color.material_grey_600)),
                        0, getDirectionsPlacemarkName.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                eventDirectionsLink.setText(TextUtils.concat(getDirectionsText, "\n", getDirectionsPlacemarkName));
            }
            eventDirectionsRV.setVisibility(View.VISIBLE);
            eventDirectionsRV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The placemark is fetched on each tap, and the map opens only once that fetch
                    // succeeds; a failed fetch does nothing visible.
                    new PlacemarkRequest.Builder()
                            .setAppId(MeridianApplication.getCurrentAppId())
                            .setPlacemarkId(event.getPlacemarkId())
                            .setListener(new MeridianRequest.Listener<Placemark>() {
                                @Override
                                public void onResponse(Placemark placemark) {
                                    OpenLinkEvent.link(Link.forShowOnMapPlacemark(placemark)).post();
                                }
                            })
                            .setErrorListener(new MeridianRequest.ErrorListener() {
                                @Override
                                public void onError(Throwable throwable) { /* NO OP */ }
                            })
                            .build().sendRequest();
                }
            });
            eventDirectionsLink.setTextColor(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
            ViewUtils.tintImageView(eventDirectionsLinkIcon, MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
        }
        // Runs last, after every view has its content, so the elements slide in already filled.
        animateViews();
    }

    //! endregion

    //! region Utils

    private String[] getEventTimeString (Event event) {
        // An event with no end, or one ending on the day it starts, gives the weekday, "MMM d" in
        // upper case, and either an empty time (all-day) or the start time plus " - end" when an
        // end exists, e.g. "09:00 - 17:30". A multi-day event gives an empty weekday and time and
        // a range: "MAR 3 - 7" within one month, or "MAR 30 - APR 2" across months.
        String[] strings = new String[3];
        if (event.getEndDate() == null || Dates.isSameDay(event.getStartDate(), event.getEndDate())) {
            strings[0] = Dates.formatDate(event.getStartDate(), SDF_DAY_WEEK);
            strings[1] = Dates.formatDate(event.getStartDate(), SDF_DATE).toUpperCase();

            if (event.isAllDay()) {
                strings[2] = "";
            } else {
                String timePattern;
                // The time pattern follows the device's 24-hour setting, giving for example
                // "14:05" or "02:05PM".
                if (DateFormat.is24HourFormat(getContext())) {
                    timePattern = SDF_TIME_24;
                } else {
                    timePattern = SDF_TIME_12;
                }
                strings[2] = Dates.formatDate(event.getStartDate(), timePattern)
                        + (event.getEndDate() != null ?
                        " - " + Dates.formatDate(event.getEndDate(), timePattern) : "");
            }
        } else {
            strings[0] = "";
            if (Dates.isSameMonth(event.getStartDate(), event.getEndDate())) {
                strings[1] = Dates.formatDate(event.getStartDate(), SDF_DATE).toUpperCase() + " - " + Dates.formatDate(event.getEndDate(), SDF_DAY).toUpperCase();
            } else {
                strings[1] = Dates.formatDate(event.getStartDate(), SDF_DATE).toUpperCase() + " - " + Dates.formatDate(event.getEndDate(), SDF_DATE).toUpperCase();
            }
            strings[2] = "";
        }
        return strings;
    }

    //! endregion
}
