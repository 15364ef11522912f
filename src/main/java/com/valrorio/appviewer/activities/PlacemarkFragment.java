/*
 * Shows one placemark fetched by its id. onStart requests the placemark, and loadLinks resolves
 * any links whose URL begins with "page/" through a pages request, made only when such links
 * exist. checkAndUpdateUI then requests the placemark's events, and updateView fills and animates
 * the layout. The placemark field and the linksToPages list carry state between these steps, and
 * cancelRequests stops whichever requests exist. The inner adapter lists fixed action rows ahead
 * of the placemark's links, and a phone call that needs permission resumes through a posted
 * permission-response event.
 */
package com.valrorio.appviewer.activities;

import android.Manifest;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.events.ProgressBarEvent;
import com.valrorio.appviewer.events.RequestPermissionResponseEvent;
import com.valrorio.appviewer.models.Event;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.models.Placemark;
import com.valrorio.appviewer.requests.EventsRequest;
import com.valrorio.appviewer.requests.PagesRequest;
import com.valrorio.appviewer.requests.PlacemarkRequest;
import com.valrorio.appviewer.utils.Html;
import com.valrorio.appviewer.utils.Validator;
import com.valrorio.appviewer.utils.views.Dialogs;
import com.valrorio.appviewer.utils.views.IconView;
import com.valrorio.appviewer.utils.views.RippleView;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class PlacemarkFragment extends BaseEventedMainActivityFragment {
	/**
	 * Argument key under which newInstance stores the id and onStart reads it back.
	 */
	private static final String PLACEMARK_ID = "PLACEMARK_ID";
	/**
	 * Shared by every entrance animation in animateViews, so all views ease out on the same
	 * decelerating curve.
	 */
	private static final Interpolator INTERPOLATOR = new DecelerateInterpolator();

	RecyclerView linksList;

	WebView placemarkDesc;

	LinearLayout titleLocationContainer;

	RelativeLayout imageViewFullscreenContainer;

	ImageView imageViewFullscreen;

	ImageView imageView;

	RelativeLayout imageViewContainer;

	View imageViewTintLayer;

	View lineSeparator;

	RelativeLayout moreEventsContainer;

	View moreEventsDivider;

	TextView placemarkTitle;

	TextView placemarkLocation;

	IconView placemarkIcon;

	View titleLocationSeparator;

	View linksDescriptionSeparator;

	/**
	 * Attached to linksList in onCreateView, but it shows no rows until setPlacemark gives it
	 * data.
	 */
	PlacemarkSectionsAdapter adapter = new PlacemarkSectionsAdapter();
	/**
	 * Set when the placemark request succeeds; updateView does nothing while it is still null.
	 */
	private Placemark placemark;
	private PlacemarkRequest placemarkRequest;
	private PagesRequest pagesRequest;
	private EventsRequest eventsRequest;
	/**
	 * Stays null if the events request fails, and then updateView adds no event rows.
	 */
	private List<Event> moreEvents;
	/**
	 * Holds the page ids gathered by loadLinks while a pages request is pending. checkAndUpdateUI
	 * starts the events request only once this list is empty, so both pages callbacks clear it
	 * before calling it.
	 */
	List<String> linksToPages = Collections.synchronizedList(new ArrayList<>());

	@Override
	protected ChangeToolbarEvent getToolbarStyle() {
		return ChangeToolbarEvent.forStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
	}

	@Override
	protected void cancelRequests() {
		// Each request stays null until it is first built, hence the checks; the base class's own
		// cancellation runs after these.
		if (placemarkRequest != null) placemarkRequest.cancel();
		if (pagesRequest != null) pagesRequest.cancel();
		if (eventsRequest != null) eventsRequest.cancel();

		super.cancelRequests();
	}

	/**
	 * Reuses any arguments bundle already present instead of replacing it, so other arguments
	 * survive; onStart reads the id back under PLACEMARK_ID.
	 */
	public static PlacemarkFragment newInstance(@NonNull final String placemarkId) {
		PlacemarkFragment placemarkFragment = new PlacemarkFragment();

		Bundle args = placemarkFragment.getArguments();
		if (args == null) args = new Bundle();
		args.putString(PLACEMARK_ID, placemarkId);
		placemarkFragment.setArguments(args);

		return placemarkFragment;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the fragment framework adds the returned view
		// to the container itself.
		View view = inflater.inflate(R.layout.fragment_placemark, container, false);

		imageViewContainer = (RelativeLayout) view.findViewById(R.id.fplk_image_container);
		imageView = (ImageView) view.findViewById(R.id.fplk_image);

		imageViewFullscreenContainer = (RelativeLayout) view.findViewById(R.id.fplk_image_fullscreen_container);
		imageViewFullscreen = (ImageView) view.findViewById(R.id.fplk_image_fullscreen);

		imageViewTintLayer = view.findViewById(R.id.fplk_image_tint_layer);

		placemarkIcon = (IconView) view.findViewById(R.id.fplk_icon);
		placemarkIcon.setStrokeColor(getResources().getColor(R.color.white));

		lineSeparator = view.findViewById(R.id.fplk_divider);

		titleLocationContainer = (LinearLayout) view.findViewById(R.id.fplk_name_and_location_container);
		placemarkTitle = (TextView) view.findViewById(R.id.fplk_name);
		placemarkLocation = (TextView) view.findViewById(R.id.fplk_location);
		titleLocationSeparator = view.findViewById(R.id.fplk_name_location_separator);

		linksDescriptionSeparator = view.findViewById(R.id.fplk_links_description_separator);
		placemarkDesc = (WebView) view.findViewById(R.id.fplk_description);

		moreEventsContainer = (RelativeLayout) view.findViewById(R.id.fe_more_events_list_container);
		moreEventsDivider = view.findViewById(R.id.fe_more_events_divider);

		linksList = (RecyclerView) view.findViewById(R.id.fplk_links);
		// The list's size does not depend on its item content, so RecyclerView can skip
		// re-measuring the list itself on adapter changes.
		linksList.setHasFixedSize(true);
		linksList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
		linksList.setAdapter(adapter);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Precondition: the fragment was built by newInstance, which guarantees an arguments
		// bundle holding the id.
		final String placemarkId = getArguments().getString(PLACEMARK_ID);

		// The progress bar stays up across the whole chain of requests until an error handler or
		// the events callback hides it.
		ProgressBarEvent.show().post();

		// onStart can run again after onStop, so an earlier request that is still pending is
		// cancelled before a new one replaces it.
		if (placemarkRequest != null) {
			placemarkRequest.cancel();
		}
		placemarkRequest = new PlacemarkRequest.Builder()
				.setAppId(MeridianApplication.getCurrentAppId())
				.setPlacemarkId(placemarkId)
				.setListener(new MeridianRequest.Listener<Placemark>() {
					@Override
					public void onResponse(Placemark fetchedPlacemark) {
						// The adapter holds this same object, so link fields that the pages
						// callback later overwrites are shown when updateView notifies the
						// adapter.
						placemark = fetchedPlacemark;

						adapter.setPlacemark(placemark);

						// The screen name falls back to the type name when the name is empty. For
						// example, id "abc", an empty name and type name "Exit" give
						// "placemark/abc/Exit".
						MeridianAnalytics.screen("placemark/" + placemark.getId() + "/" + (!Strings.isNullOrEmpty(placemark.getName()) ? placemark.getName() : placemark.getTypeName()));
						loadLinks();
					}
				})
				.setErrorListener(new MeridianRequest.ErrorListener() {
					@Override
					public void onError(Throwable error) {
						LOG.d("Error getting the placemark", error);
						// Only the progress bar is hidden here; no view update follows, so the
						// layout keeps its inflated state.
						ProgressBarEvent.hide().post();
					}
				}).build();
		placemarkRequest.sendRequest();
	}

	/**
	 * Collects the ids of links whose URL starts with "page/". When there are any, it fetches
	 * those pages to fill in the links before going on to checkAndUpdateUI; with none, it goes on
	 * at once.
	 */
	private void loadLinks() {
		if (!placemark.getLinks().isEmpty()) {
			for (Link link : placemark.getLinks()) {
				// A link with URL "page/abc" adds "abc".
				if (isPageLink(link)) linksToPages.add(getIdFromPage(link));
			}

			if (linksToPages.isEmpty()) {
				checkAndUpdateUI();
			} else {
				// All collected ids go in a single request.
				pagesRequest = new PagesRequest.Builder()
						.setAppId(MeridianApplication.getCurrentAppId())
						.setPagesIds(linksToPages.toArray(new String[0]))
						.setListener(new MeridianRequest.Listener<List<Page>>() {
							@Override
							public void onResponse(List<Page> linkedPages) {
								// Matches each page link to the returned page with the same id and
								// overwrites the link's fields in place. Links with no matching
								// page keep their original values.
								for (Link link : placemark.getLinks()) {
									if (isPageLink(link)) {
										String linkId = getIdFromPage(link);
										for (Page linkedPage : linkedPages) {
											if (linkedPage.getId().equals(linkId)) {
												link.setId(linkedPage.getId());
												link.setName(linkedPage.getName());
												link.setPageType(linkedPage.getType());
												link.setUrl(linkedPage.getUrl());
												link.setKind(Link.Kind.PAGE);
												link.setMode(linkedPage.getMode());
												link.setRequiresLogin(linkedPage.requiresLogin());

												// Stops at the first returned page with that id.
												break;
											}
										}
									}
								}

								// Must be cleared first, because checkAndUpdateUI does nothing
								// while ids remain.
								linksToPages.clear();

								checkAndUpdateUI();
							}
						}).setErrorListener(new MeridianRequest.ErrorListener() {
					@Override
					public void onError(Throwable error) {
						LOG.e("Error getting the placemarks", error);

						// On failure the links stay unresolved, but the list is still cleared so
						// that loading goes on to the events request and the view is shown.
						linksToPages.clear();

						checkAndUpdateUI();
					}
				}).build();
				pagesRequest.sendRequest();
			}
		} else {
			checkAndUpdateUI();
		}
	}

	/**
	 * Only URLs that begin with "page/" count; getUrl must not return null here, or startsWith
	 * throws.
	 */
	private boolean isPageLink(Link link) {
		return link.getUrl().startsWith("page/");
	}

	private String getIdFromPage(Link link) {
		// Takes everything after the first "page/". Because isPageLink has already checked the
		// prefix, this is the text from index 5 on, so "page/abc" gives "abc".
		return link.getUrl().substring(link.getUrl().indexOf("page/") + "page/".length());
	}

	/**
	 * Last step of the loading chain: fetches the placemark's events, then updates the view and
	 * hides the progress bar whether or not the request succeeds. Does nothing while page ids are
	 * still pending.
	 */
	private void checkAndUpdateUI() {
		if (linksToPages.isEmpty()) {
			eventsRequest = new EventsRequest.Builder()
					.setAppId(MeridianApplication.getCurrentAppId())
					.setPlacemarkId(placemark.getId())
					.setListener(new MeridianRequest.Listener<List<Event>>() {
						@Override
						public void onResponse(List<Event> events) {
							moreEvents = events;

							updateView();

							ProgressBarEvent.hide().post();
						}
					})
					.setErrorListener(new MeridianRequest.ErrorListener() {
						@Override
						public void onError(Throwable error) {
							LOG.e("Error requesting events", error);

							updateView();

							ProgressBarEvent.hide().post();
						}
					})
					.build();
			eventsRequest.sendRequest();
		}
	}

	/**
	 * On the first load only, moves the top views up by one or more image heights and makes the
	 * description and events section transparent, so that animateViews can slide and fade them
	 * into place. Later updates skip this.
	 */
	private void prepareViewsForAnimation() {
		if (firstTimeLoadingFragment) {
			imageView.setTranslationY(-imageView.getHeight());
			imageViewTintLayer.setTranslationY(-imageView.getHeight());
			placemarkIcon.setTranslationY(-imageView.getHeight());
			lineSeparator.setTranslationY(-imageView.getHeight());
			// The title block starts two image heights plus its own height above its place, so it
			// travels further than the image. For example, an image height of 300 and a block
			// height of 80 put it at -680.
			titleLocationContainer.setTranslationY(-imageView.getHeight() * 2 - titleLocationContainer.getHeight());
			// The links and their separator start three image heights up, the furthest of all.
			linksDescriptionSeparator.setTranslationY(-imageView.getHeight() * 3);
			linksList.setTranslationY(-imageView.getHeight() * 3);

			placemarkDesc.setAlpha(0.0f);
			moreEventsContainer.setAlpha(0.0f);
		}
	}

	/**
	 * Makes every section visible, then staggers the animations. The image group starts at 100 ms,
	 * the separator at 200 and the title block at 300, and the links start at 400 and run for 700
	 * ms. The description then fades in at 800 and the events at 900. On later updates the views
	 * are already at zero offset and full alpha, so nothing visibly moves.
	 */
	private void animateViews() {
		imageView.setVisibility(View.VISIBLE);
		placemarkIcon.setVisibility(View.VISIBLE);
		linksList.setVisibility(View.VISIBLE);
		lineSeparator.setVisibility(View.VISIBLE);
		titleLocationContainer.setVisibility(View.VISIBLE);
		linksDescriptionSeparator.setVisibility(View.VISIBLE);
		placemarkDesc.setVisibility(View.VISIBLE);
		moreEventsContainer.setVisibility(View.VISIBLE);

		// View property animations begin on their own on the next frame, so these lines need no
		// start call.
		imageView.animate().translationY(0).setDuration(400).setStartDelay(100).setInterpolator(INTERPOLATOR);
		imageViewTintLayer.animate().translationY(0).setDuration(400).setStartDelay(100).setInterpolator(INTERPOLATOR);
		placemarkIcon.animate().translationY(0).setDuration(400).setStartDelay(100).setInterpolator(INTERPOLATOR);
		lineSeparator.animate().translationY(0).setDuration(400).setStartDelay(200).setInterpolator(INTERPOLATOR);
		titleLocationContainer.animate().translationY(0).setDuration(400).setStartDelay(300).setInterpolator(INTERPOLATOR);
		linksList.animate().translationY(0).setDuration(700).setStartDelay(400).setInterpolator(INTERPOLATOR);
		linksDescriptionSeparator.animate().translationY(0).setDuration(700).setStartDelay(400).setInterpolator(INTERPOLATOR);

		placemarkDesc.animate().alpha(1.0f).setDuration(400).setStartDelay(800).setInterpolator(INTERPOLATOR).start();
		moreEventsContainer.animate().alpha(1.0f).setDuration(400).setStartDelay(900).setInterpolator(INTERPOLATOR).start();
	}

	/**
	 * Runs once the events request finishes, either way. It sets the adapter's fixed rows from the
	 * placemark's contact fields, always enabling show-on-map, then fills the header, image,
	 * title, location, description and event rows before animating.
	 */
	private void updateView() {
		if (placemark != null) {
			adapter.setHasShowOnMap(true);
			adapter.setHasURL(Validator.isURLValid(placemark.getUrl()));
			adapter.setHasEmail(Validator.isEmailValid(placemark.getEmail()));
			adapter.setHasPhoneNumber(!Strings.isNullOrEmpty(placemark.getPhone()));

			// Runs before animateViews, which animates the views back from the offsets set here.
			prepareViewsForAnimation();

			if (!Strings.isNullOrEmpty(placemark.getName())) {
				setTitle(placemark.getName());
			} else {
				setTitle(placemark.getTypeName());
			}

			if (Validator.isURLValid(placemark.getImageURL())) {
				// With a "full_page" layout the image goes into the fullscreen container and the
				// normal image container is hidden; any other layout value crops the image into
				// the header.
				if ("full_page".equals(placemark.getImageLayout())) {
					imageViewContainer.setVisibility(View.GONE);
					imageViewFullscreenContainer.setVisibility(View.VISIBLE);

					// The fragment may be detached by the time the callbacks arrive, so Glide
					// loads are skipped when there is no context.
					if (getContext() != null) {
						Glide.with(getContext().getApplicationContext())
								.load(placemark.getImageURL())
								.into(imageViewFullscreen);
					}
				} else {
					if (getContext() != null) {
						Glide.with(getContext().getApplicationContext())
								.load(placemark.getImageURL())
								.centerCrop()
								.into(imageView);
					}
				}

				// The tint layer is only shown over the fallback image.
				imageViewTintLayer.setVisibility(View.GONE);
			} else {
				// Without a valid image URL, the app's featured image is shown instead, with the
				// placemark type's label on the icon and the theme's secondary colour over it.
				if (getContext() != null) {
					Glide.with(getContext().getApplicationContext())
							.load(MeridianApplication.getCurrentApp().getAppFeatured().getImageUrl())
							.centerCrop()
							.into(imageView);
				}

				final int iconStringId = placemark.getType().getStringId(getActivity());
				// A non-positive id means the type has no label string, and the icon text is left
				// unchanged.
				if (iconStringId > 0) {
					placemarkIcon.setText(getString(iconStringId).toUpperCase());
				}

				imageViewTintLayer.setBackgroundColor(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
			}

			ViewUtils.tintBackground(lineSeparator, MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor());
			titleLocationContainer.setBackgroundColor(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());

			if (!Strings.isNullOrEmpty(placemark.getName())) {
				placemarkTitle.setText(placemark.getName());
			} else {
				placemarkTitle.setText(placemark.getTypeName());
			}

			if (Strings.isNullOrEmpty(placemark.getLocation())) {
				titleLocationSeparator.setVisibility(View.GONE);
				placemarkLocation.setVisibility(View.GONE);
			} else {
				placemarkLocation.setText(placemark.getLocation());

				titleLocationSeparator.setVisibility(View.VISIBLE);
				placemarkLocation.setVisibility(View.VISIBLE);
			}

			// Redraws the rows now that the adapter's flags are set and the links are resolved.
			adapter.notifyDataSetChanged();

			if (!Strings.isNullOrEmpty(placemark.getDescription())) {
				// The description is turned into an HTML page and shown in the WebView. The
				// divider before the events shows only when a description exists; otherwise
				// INVISIBLE keeps its space in the layout.
				placemarkDesc.loadData(Html.getFromFile(placemarkDesc.getContext(), placemark.getDescription()), "text/html; charset=utf-8", "utf-8");
				moreEventsDivider.setVisibility(View.VISIBLE);
			} else {
				moreEventsDivider.setVisibility(View.INVISIBLE);
			}

			// The rows of an earlier update go; only the divider stays.
			moreEventsContainer.removeViews(1, moreEventsContainer.getChildCount() - 1);
			if (moreEvents != null && !moreEvents.isEmpty()) {
				// Rows get ids 1, 2, 3 and so on in order, and each row after the first is placed
				// below the row holding the previous id.
				int lastAddedEventId = 0;
				for (final Event event : moreEvents) {
					RelativeLayout eventRow = (RelativeLayout) LayoutInflater.from(moreEventsContainer.getContext()).inflate(R.layout.fragment_event_more_events_item, moreEventsContainer, false);
					TextView eventName = (TextView) eventRow.findViewById(R.id.fe_more_events_name);
					eventName.setText(event.getName());
					TextView eventDescription = (TextView) eventRow.findViewById(R.id.fe_more_events_description);
					eventDescription.setText(event.getDescription());

					// Stack each event row below the previous one (or below the divider for the first)
					if (lastAddedEventId > 0) {
						((RelativeLayout.LayoutParams) eventRow.getLayoutParams()).addRule(RelativeLayout.BELOW, lastAddedEventId);
					} else {
						((RelativeLayout.LayoutParams) eventRow.getLayoutParams()).addRule(RelativeLayout.BELOW, moreEventsDivider.getId());
					}

					lastAddedEventId += 1;

					eventRow.setId(lastAddedEventId);
					eventRow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Tapping a row posts an OpenLinkEvent for that event's id and name.
							OpenLinkEvent.link(Link.forEvent(event.getId(), event.getName())).post();
						}
					});
					moreEventsContainer.addView(eventRow);
				}

				moreEventsContainer.setVisibility(View.VISIBLE);
			}

			animateViews();

			// Cleared after the first full update so that prepareViewsForAnimation does not move
			// or hide views again.
			firstTimeLoadingFragment = false;
		}
	}

	/**
	 * Receives the permission result from the event bus. Code 202 matches the one makeACall
	 * requests with, and the call is retried only when the first result was granted and the
	 * fragment still has a context.
	 */
	@Subscribe
	public void onRequestPermissionResponseEvent(RequestPermissionResponseEvent ev) {
		if (ev.getRequestCode() == 202 && ev.getGrantResults().length > 0 && ev.getGrantResults()[0] == PackageManager.PERMISSION_GRANTED && getContext() != null) {
			makeACall(getContext());
		}
	}

	/**
	 * Without the CALL_PHONE permission, it asks for it and returns; the result comes back through
	 * onRequestPermissionResponseEvent, which calls this again. With the permission, it dials the
	 * trimmed number directly, so " 555 0100 " becomes "tel:555 0100".
	 */
	private void makeACall(Context context) {
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 202);
		} else {
			String uri = "tel:" + placemark.getPhone().trim();
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse(uri));
			context.startActivity(intent);
		}
	}

	/**
	 * Lists up to four fixed action rows in the order show on map, website, email, phone, each
	 * present only if its flag is set, followed by one row per placemark link. getItemViewType,
	 * getItemCount and onBindViewHolder all count positions by that same order.
	 */
	public class PlacemarkSectionsAdapter extends RecyclerView.Adapter<PlacemarkSectionsAdapter.ViewHolder> {
		private static final int TYPE_LINK = 0;
		private static final int TYPE_PHONE = 1;
		private static final int TYPE_EMAIL = 2;
		private static final int TYPE_SHOW_ON_MAP = 3;
		private static final int TYPE_WEBSITE = 4;

		private boolean hasShowOnMap = false;
		private boolean hasURL = false;
		private boolean hasEmail = false;
		private boolean hasPhoneNumber = false;
		private Placemark placemark = null;

		public void setPlacemark(Placemark placemark) {
			this.placemark = placemark;
		}

		public void setHasShowOnMap(boolean hasShowOnMap) {
			this.hasShowOnMap = hasShowOnMap;
		}

		public void setHasEmail(boolean hasEmail) {
			this.hasEmail = hasEmail;
		}

		public void setHasPhoneNumber(boolean hasPhoneNumber) {
			this.hasPhoneNumber = hasPhoneNumber;
		}

		public void setHasURL(boolean hasURL) {
			this.hasURL = hasURL;
		}

		/**
		 * Each branch sets the row's text, icon and click handler; the theme's secondary colour
		 * then tints every row the same way.
		 */
		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			final Context context = holder.rv.getContext();

			int viewType = getItemViewType(position);

			if (viewType == TYPE_SHOW_ON_MAP) {
				holder.sectionName.setText(context.getString(R.string.fplk_show_on_map));
				holder.sectionIcon.setImageResource(R.drawable.ic_directions);
				holder.rv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						OpenLinkEvent.link(Link.forShowOnMapPlacemark(placemark)).post();
					}
				});
			} else if (viewType == TYPE_WEBSITE) {
				holder.sectionName.setText(context.getString(R.string.fplk_visit_website));
				holder.sectionIcon.setImageResource(R.drawable.ic_link);
				holder.rv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						OpenLinkEvent.link(Link.forWebpage(placemark.getName(), placemark.getUrl(), Link.Mode.BROWSER)).post();
					}
				});
			} else if (viewType == TYPE_EMAIL) {
				holder.sectionName.setText(context.getString(R.string.fplk_send_email));
				holder.sectionIcon.setImageResource(R.drawable.ic_mail);
				holder.rv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("message/rfc822");
						String[] emailTo = new String[]{placemark.getEmail()};
						intent.putExtra(Intent.EXTRA_EMAIL, emailTo);
						intent.putExtra(Intent.EXTRA_SUBJECT, "");
						intent.putExtra(Intent.EXTRA_TEXT, "");
						v.getContext().startActivity(Intent.createChooser(intent, v.getContext().getString(R.string.fplk_send_email)));
					}
				});
			} else if (viewType == TYPE_PHONE) {
				holder.sectionName.setText(context.getString(R.string.fplk_call));
				holder.sectionIcon.setImageResource(R.drawable.ic_phone);
				holder.rv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// On tablets the number is only shown in a dialog and is not dialled.
						if (context.getResources().getBoolean(R.bool.isTablet)) {
							Dialogs.message(context, context.getString(R.string.fpd_close), placemark.getPhone().trim(), context.getString(R.string.fpd_close), new Dialogs.Callback() {
								@Override
								public void onPositiveButton(DialogInterface di, int which) {
									di.dismiss();
								}
							}).show();
						} else {
							makeACall(context);
						}
					}
				});
			} else {
				// Skip the fixed sections that come before the links
				if (hasShowOnMap) position--;
				if (hasURL) position--;
				if (hasEmail) position--;
				if (hasPhoneNumber) position--;

				// After the enabled fixed rows are subtracted, position indexes the placemark's
				// links. With map and phone enabled, adapter position 2 becomes link 0.
				final Link link = placemark.getLinks().get(position);
				String linkName = !Strings.isNullOrEmpty(link.getName()) ? link.getName() : link.getTitle();
				holder.sectionName.setText(linkName);
				holder.sectionIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_link));

				// Any link whose URL is a full valid URL becomes a webpage link that opens in the
				// browser; resolved "page/" links keep the kind set in loadLinks.
				if (URLUtil.isValidUrl(link.getUrl())) {
					link.setKind(Link.Kind.PAGE);
					link.setPageType(Page.Type.WEBPAGE);
					link.setMode(Link.Mode.BROWSER);
				}

				holder.rv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						OpenLinkEvent.link(link).post();
					}
				});
			}

			holder.sectionName.setTextColor(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
			ViewUtils.tintImageView(holder.sectionIcon, MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Every row inflates the same list-item layout, so the view type is not used here.
			RippleView rv = (RippleView) LayoutInflater.from(parent.getContext())
					.inflate(R.layout.fragment_placemark_list_item, parent, false);
			return new ViewHolder(rv);
		}

		/**
		 * A fixed row sits at position n when exactly n enabled flags come before it in the order
		 * map, website, email, phone; any position past the enabled fixed rows is a link. For
		 * example, with only email and phone set, position 0 is email, 1 is phone, and 2 onward
		 * are links.
		 */
		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				if (hasShowOnMap) return TYPE_SHOW_ON_MAP;
				if (hasURL) return TYPE_WEBSITE;
				if (hasEmail) return TYPE_EMAIL;
				if (hasPhoneNumber) return TYPE_PHONE;
			}

			if (position == 1) {
				if (hasShowOnMap && hasURL) return TYPE_WEBSITE;
				if ((hasShowOnMap && hasEmail) || (hasURL && hasEmail)) return TYPE_EMAIL;
				if ((hasShowOnMap && hasPhoneNumber) || (hasURL && hasPhoneNumber) || (hasEmail && hasPhoneNumber))
					return TYPE_PHONE;
			}

			if (position == 2) {
				if (hasShowOnMap && hasURL && hasEmail)
					return TYPE_EMAIL;
				if ((hasShowOnMap && hasURL && hasPhoneNumber) || (hasShowOnMap && hasEmail && hasPhoneNumber) || (hasURL && hasEmail && hasPhoneNumber))
					return TYPE_PHONE;
			}

			if (position == 3) {
				if (hasShowOnMap && hasURL && hasEmail && hasPhoneNumber)
					return TYPE_PHONE;
			}

			return TYPE_LINK;
		}

		@Override
		public int getItemCount() {
			// Zero until a placemark is set, so the list stays empty before the first response;
			// after that it is the link count plus one for each enabled fixed row.
			int result = 0;

			if (placemark != null) {
				result = placemark.getLinks().size();
				if (hasShowOnMap) result++;
				if (hasURL) result++;
				if (hasPhoneNumber) result++;
				if (hasEmail) result++;
			}
			return result;
		}

		/**
		 * Looks up the icon and label once per row, so binding does not search the layout again.
		 */
		public class ViewHolder extends RecyclerView.ViewHolder {
			public RippleView rv;
			public ImageView sectionIcon;
			public TextView sectionName;

			public ViewHolder(RippleView v) {
				super(v);

				rv = v;
				sectionIcon = (ImageView) v.findViewById(R.id.fpli_section_icon);
				sectionName = (TextView) v.findViewById(R.id.fpli_section_name);
			}
		}
	}
}
