/*
 * Hosts an interactive indoor map and drives routing, friend locations and live tags on it.
 * Factory methods pack keys, options and an optional destination into the argument bundle.
 * onCreate resolves them, and saved state wins over arguments. onCreateView builds and configures
 * the map view. onResume then starts any pending directions, a five-second friend poll and tag
 * updates, and onPause stops them. Routing runs from startDirections(destination), through a
 * current-location lookup or a search screen, into onSourceResult and the two-argument
 * startDirections, whose callbacks feed the map view. mapKeysLinkedList holds the history of
 * loaded maps for back navigation.
 */
package com.valrorio.appviewer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.ChangeTitleEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.ExpandPickerEvent;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.events.ToolbarDropdownEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.Validator;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.collections.Lists;
import com.valrorio.appviewer.utils.glide.CropCircleTransformation;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.location.LocationRequest;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.locationsharing.Friend;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.LocationSharingException;
import com.valrorio.meridian.locationsharing.LocationSharingUtils;
import com.valrorio.meridian.maps.MapOptions;
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.maps.Marker;
import com.valrorio.meridian.maps.PlacemarkMarker;
import com.valrorio.meridian.maps.PlacemarkMarkerOptions;
import com.valrorio.meridian.maps.Transaction;
import com.valrorio.meridian.maps.directions.Directions;
import com.valrorio.meridian.maps.directions.DirectionsDestination;
import com.valrorio.meridian.maps.directions.DirectionsResponse;
import com.valrorio.meridian.maps.directions.DirectionsSource;
import com.valrorio.meridian.maps.directions.Route;
import com.valrorio.meridian.maps.directions.TransportType;
import com.valrorio.meridian.search.SearchActivity;
import com.valrorio.meridian.tags.TagBeacon;
import com.valrorio.meridian.tags.TagMarker;
import com.valrorio.meridian.tags.TagStream;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MapFragment extends BaseEventedMainActivityFragment implements MapView.MarkerEventListener, MapView.DirectionsEventListener, MapView.MapEventListener, TagStream.Listener {
	private final static WhitelabelLogger LOG = WhitelabelLogger.forTag("MapFragment").andFeature(WhitelabelLogger.Feature.MAPS);
	/**
	 * Bundle keys shared by the factory arguments and the saved instance state;
	 * CONTROLS_OPTIONS_KEY appears in both, and the saved copy overrides the argument copy in
	 * onCreate.
	 */
	private static final String APP_KEY = "meridian.AppKey";
	private static final String MAP_KEY = "meridian.MapKey";
	private static final String PLACEMARK_KEY = "meridian.PlacemarkKey";
	private static final String CONTROLS_OPTIONS_KEY = "meridian.mapOptions";
	private static final String PENDING_DESTINATION_KEY = "meridian.PendingDestinationKey";
	private static final String FROM_KEY = "meridian.FromKey";
	private static final String ROUTE_KEY = "meridian.RouteKey";
	private static final String ROUTE_STEP_KEY = "meridian.RouteStepKey";
	private static final String ROUTE_REROUTE_KEY = "meridian.RouteReroute";


	/**
	 * Masking the hash with 0xFF keeps only its low 8 bits, so the request code always falls in
	 * 0..255 and is never negative, whatever the string hashes to.
	 */
	private static final int SOURCE_REQUEST_CODE = "meridian.source_request".hashCode() & 0xFF;

	private MapView mapView;

	private EditorKey appKey;
	/**
	 * Stays null until onCreate or onCreateView resolves it; a null here makes onCreateView fall
	 * back to the current app's default map.
	 */
	private EditorKey mapKey = null;
	private EditorKey placemarkKey;
	private MapOptions mapOptions = null;
	/**
	 * Destination that could not be routed yet because no activity was attached; onResume consumes
	 * it, and each startDirections overload clears it once routing actually starts.
	 */
	private DirectionsDestination pendingDestination;
	/**
	 * Preset route source; when it is set together with pendingDestination, onResume skips the
	 * current-location lookup and routes straight from it.
	 */
	private DirectionsSource fromItem;

	private LocationRequest locationRequest;
	private Directions directions;
	private Route savedRoute;
	private TagStream tagStream;
	/**
	 * One marker per tag, reused across updates so a moving tag shifts its existing marker instead
	 * of adding a new one; lookups depend on TagBeacon equality.
	 */
	private final HashMap<TagBeacon, TagMarker> tagMarkers = new HashMap<>();
	/**
	 * Keys of maps loaded so far, appended in onMapLoadFinish and popped in onBackButtonPressed
	 * and onCreateView.
	 */
	private LinkedList<EditorKey> mapKeysLinkedList = new LinkedList<>();

	private int savedRouteStepIndex = 0;
	/**
	 * Set by onDirectionsReroute and read once by the next Directions build, which resets it so
	 * only one request carries the reroute flag.
	 */
	private boolean isRerouting = false;
	/**
	 * True between onDirectionsStart and onDirectionsClosed or onDirectionsError; while true,
	 * onExpandPickerEvent leaves the level picker alone.
	 */
	private boolean isNavigating;

	/**
	 * Every callback returns false or does nothing, so each fragment handler that consults it
	 * always falls through to its own handling.
	 */
	private MapView.DirectionsEventListener directionsListener = new MapView.DirectionsEventListener() {
		@Override
		public boolean onDirectionsClick(Marker marker) { return false; }

		@Override
		public boolean onDirectionsStart() {
			return false;
		}
		@Override
		public boolean onRouteStepIndexChange(int index) {
			return false;
		}
		@Override
		public boolean onDirectionsClosed() { return false; }
		@Override
		public boolean onDirectionsError(Throwable tr) {
			return false;
		}

		@Override
		public void onDirectionsReroute() {
		}

		@Override
		public void onUseAccessiblePathsChange() {
		}
	};

	@Override
	protected ChangeToolbarEvent getToolbarStyle() {
		// Asks for a solid toolbar only when no route is held; while savedRoute is set it returns
		// null.
		return (this.savedRoute == null) ? ChangeToolbarEvent.forStyle(ChangeToolbarEvent.ToolbarStyle.SOLID) : null;
	}

	public static MapFragment newInstance(EditorKey mapKey) {
		return newInstance(mapKey, MapOptions.getDefaultOptions());
	}

	/**
	 * A map key must have a parent, and that parent is stored as the app key; for example, a map
	 * key whose parent is app A yields APP_KEY = A. Null options become the defaults.
	 */
	public static MapFragment newInstance(@NonNull EditorKey mapKey, MapOptions mapOptions) {
		MapFragment f = new MapFragment();
		// A freshly constructed fragment normally has no arguments yet, so a new Bundle is
		// created.
		Bundle b = f.getArguments();

		if (b == null) {
			b = new Bundle();
		}

		if (mapKey == null || mapKey.getParent() == null) {
			throw new IllegalArgumentException("MapKey must not be null and must have parent.");
		}

		b.putSerializable(MAP_KEY, mapKey);
		b.putSerializable(APP_KEY, mapKey.getParent());
		b.putSerializable(CONTROLS_OPTIONS_KEY, (mapOptions == null) ? MapOptions.getDefaultOptions() : mapOptions);
		f.setArguments(b);

		return f;
	}

	public static MapFragment newInstance(EditorKey appKey, DirectionsDestination destination) {
		return newInstance(appKey, null, destination, MapOptions.getDefaultOptions());
	}

	public static MapFragment newInstance(EditorKey appKey, DirectionsSource fromItem, DirectionsDestination pendingDestination) {
		return newInstance(appKey, fromItem, pendingDestination, MapOptions.getDefaultOptions());
	}

	/**
	 * Directions entry point: the destination is stored for onResume to route, and the optional
	 * source skips the location lookup.
	 */
	public static MapFragment newInstance(@NonNull EditorKey appKey, DirectionsSource fromItem, @NonNull DirectionsDestination pendingDestination, MapOptions mapOptions) {
		MapFragment f = new MapFragment();
		Bundle b = f.getArguments();

		if (b == null) {
			b = new Bundle();
		}

		if (appKey == null) {
			throw new IllegalArgumentException("appKey must not be null.");
		}

		b.putSerializable(APP_KEY, appKey);

		// Only a placemark-key destination names a map, namely the placemark's parent; other
		// destinations leave MAP_KEY unset, so the view opens the default map.
		if (pendingDestination instanceof DirectionsDestination.PlacemarkKey) {
			EditorKey mapKey = ((DirectionsDestination.PlacemarkKey) pendingDestination).getPlacemarkKey().getParent();
			b.putSerializable(MAP_KEY, mapKey);
		}

		mapOptions = (mapOptions == null) ? MapOptions.getDefaultOptions() : mapOptions;

		b.putSerializable(CONTROLS_OPTIONS_KEY, mapOptions);

		if (fromItem != null) {
			b.putSerializable(FROM_KEY, fromItem);
		}

		// Thrown before setArguments, so a fragment with a missing destination is never returned.
		if (pendingDestination == null) {
			throw new IllegalArgumentException("pendingDestination must not be null.");
		}

		b.putSerializable(PENDING_DESTINATION_KEY, pendingDestination);
		f.setArguments(b);

		return f;
	}

	/**
	 * Stores only the placemark key; onCreate derives the map and app keys from its parent chain,
	 * and options default there.
	 */
	public static MapFragment newInstanceForPlacemark(EditorKey placemarkKey) {
		MapFragment f = new MapFragment();

		Bundle b = f.getArguments();

		if (b == null) {
			b = new Bundle();
		}

		if (placemarkKey == null){
			throw new IllegalArgumentException("placemarkKey must not be null");
		}

		b.putSerializable(PLACEMARK_KEY, placemarkKey);
		f.setArguments(b);

		return f;
	}

	public MapOptions getMapOptions() {
		// Returns a copy of the stored options, so a caller's edits do not reach the field.
		// Otherwise it returns the view's options, and with neither present the defaults.
		return (mapOptions != null) ? new MapOptions(mapOptions) : (mapView != null) ? mapView.getOptions() : MapOptions.getDefaultOptions();
	}

	/**
	 * Merges the given options into the current ones and applies them to the map view, if it exists.
	 * @param mapOptions MapOptions to apply.
	 */
	public void setMapOptions(MapOptions mapOptions) {
		// Lazily starts from the defaults so set() always has a base to merge into.
		if (this.mapOptions == null) {
			this.mapOptions = MapOptions.getDefaultOptions();
		}

		this.mapOptions.set(mapOptions);

		if (this.mapView != null) {
			this.mapView.setOptions(this.mapOptions);
		}
	}


	public MapView getMapView() {
		return mapView;
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appKey = (EditorKey)getArguments().getSerializable(APP_KEY);
		mapKey = (EditorKey)getArguments().getSerializable(MAP_KEY);
		placemarkKey = (EditorKey)getArguments().getSerializable(PLACEMARK_KEY);

		// A placemark key overrides the argument keys: its parent is the map and the map's parent
		// is the app.
		if(placemarkKey != null) {
			appKey = placemarkKey.getParent().getParent();
			mapKey = placemarkKey.getParent();
		}
		
		mapOptions = (MapOptions)getArguments().getSerializable(CONTROLS_OPTIONS_KEY);

		mapOptions = (mapOptions == null) ? MapOptions.getDefaultOptions() : mapOptions;

		// On recreation the saved route, its step, the reroute flag and the options are restored;
		// saved options replace the argument options only when present.
		if (savedInstanceState != null) {
			savedRoute = (Route) savedInstanceState.getSerializable(ROUTE_KEY);
			savedRouteStepIndex = savedInstanceState.getInt(ROUTE_STEP_KEY, 0);
			isRerouting = savedInstanceState.getBoolean(ROUTE_REROUTE_KEY, false);

			MapOptions savedOptions = (MapOptions) savedInstanceState.getSerializable(CONTROLS_OPTIONS_KEY);
			if (savedOptions != null) {
				mapOptions = savedOptions;
			}
		}

		// Arguments are re-read for a source and destination only when no route was restored, so
		// recreating the fragment during a route does not request directions again.
		if (savedRoute == null) {

			if (getArguments().getSerializable(FROM_KEY) != null) {
				fromItem = (DirectionsSource) getArguments().getSerializable(FROM_KEY);
			}

			if (getArguments().getSerializable(PENDING_DESTINATION_KEY) != null) {
				pendingDestination = (DirectionsDestination) getArguments().getSerializable(PENDING_DESTINATION_KEY);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The route and its step are saved only when a view exists and holds a route; otherwise
		// onCreate restores a null route.
		if (mapView != null) {
			if (mapView.getRoute() != null) {
				outState.putSerializable(ROUTE_KEY, mapView.getRoute());
				outState.putInt(ROUTE_STEP_KEY, mapView.getRouteStepIndex());
				outState.putBoolean(ROUTE_REROUTE_KEY, isRerouting);
			}
		}

		// Saves the field first, then the view's options, then null; a null here leaves onCreate
		// with the argument options.
		outState.putSerializable(CONTROLS_OPTIONS_KEY, (mapOptions == null) ? ((mapView != null) ? mapView.getOptions() : null) : mapOptions);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v;
		try {
			v = inflater.inflate(R.layout.fragment_map, container, false);
		} catch (InflateException e) {
			// Walks the cause chain to its deepest throwable, since the map view's own exception
			// can be wrapped by the inflater.
			Throwable exception = e;
			Throwable cause = exception.getCause();
			while(cause != null) {
				exception = cause;
				cause = exception.getCause();
			}
			// Without OpenGL support the fragment removes itself, allowing state loss so this
			// works even after state was saved, and returns a null view; every later use of
			// mapView is guarded against null.
			if(exception instanceof MapView.OpenGLNotSupportedException) {
				getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
				v = null;
			} else {
				throw e;
			}
		}
		if (v != null) {
			mapView = (MapView)v.findViewById(R.id.fm_mapview);
			// Registers this fragment for map, directions and marker callbacks before any key is
			// set, so load events are not missed.
			mapView.setMapEventListener(this);
			mapView.setDirectionsEventListener(this);
			mapView.setMarkerEventListener(this);

			if (appKey == null) {
				appKey = EditorKey.forApp(MeridianApplication.getCurrentAppId());
			}
			mapView.setAppKey(appKey);

			// When the view is rebuilt after earlier loads, the last loaded map reopens and is
			// popped, because onMapLoadFinish adds it back. An empty list throws, which leaves the
			// onCreate key in place.
			try {
				mapKey = mapKeysLinkedList.getLast();
				mapKeysLinkedList.removeLast();
			} catch (NoSuchElementException e) {}

			if (mapKey == null){
				mapKey = EditorKey.forMap(MeridianApplication.getCurrentApp().getDefaultMap().getId(), MeridianApplication.getCurrentAppId());
			}
			mapView.setMapKey(mapKey);

			// The app's own settings go over the options given or restored, which reach the view.
			MapOptions opts = new MapOptions(mapOptions);
			opts.HIDE_MAP_LABEL = true;
			opts.HIDE_LEVELS_CONTROL = true;
			opts.ACCENT_COLOR = MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor();
			mapOptions = opts;
			if (mapOptions == null) {
				mapOptions = mapView.getOptions();
			} else {
				mapView.setOptions(mapOptions);
			}

			// A route restored with the saved state is shown again, from its saved step.
			if (savedRoute != null) {
				mapView.setRoute(savedRoute, savedRouteStepIndex);
			}
		}

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mapView != null) {
			// Re-read on each resume, so a change to the location preference takes effect when the
			// user returns.
			mapView.setShowsUserLocation(WhitelabelPrefsManager.shared().getAllowLocation());
			ChangeTitleEvent.title(getString(R.string.maps)).post();

			mapView.onResume();

			// A known source routes directly; otherwise startDirections looks up the current
			// location or opens search. With an activity attached, both paths clear
			// pendingDestination, so it runs once.
			if (pendingDestination != null) {
				if (fromItem != null) {
					onSourceResult(pendingDestination, fromItem);
				} else {
					startDirections(pendingDestination);
				}
			}

			// Friend polling runs only when location sharing is enabled, a friends user exists and
			// the upload service is running.
			if (MeridianApplication.getCurrentApp().isLocationSharingEnabled() &&
					MeridianApplication.getFriendsUser() != null &&
					LocationSharing.shared().isUploadingServiceRunning()) {
				friendsTimer = new Timer();
				// The task runs on the Timer's background thread; it only posts a
				// RenderFriendsEvent, whose subscriber runs on the main thread where markers are
				// touched.
				friendsTimerTask = new TimerTask() {
					@Override
					public void run() {
						LocationSharing.shared().getFriends(new LocationSharing.Callback<List<Friend>>() {
							@Override
							public void onSuccess(List<Friend> result) {
								new RenderFriendsEvent(result).post();
							}

							@Override
							public void onError(LocationSharingException lse) {
								LOG.e("Error retrieving friends", lse);
							}
						});
					}
				};

				// The first fetch fires immediately, because the start time is now, and repeats
				// every 5000 ms until onPause cancels it.
				friendsTimer.schedule(friendsTimerTask, new Date(), 5000);
			}

			if (tagStream != null) {
				tagStream.startUpdatingTags();
			}
		}
	}

	@Override
	public void onPause() {
		if (mapView != null) {
			mapView.onPause();
		}
		super.onPause();
		// A cancelled java.util.Timer cannot be scheduled again, so both are dropped here and
		// onResume creates new ones.
		if (friendsTimer != null){
			friendsTimer.cancel();
			friendsTimer = null;
		}
		if (friendsTimerTask != null){
			friendsTimerTask.cancel();
			friendsTimerTask = null;
		}
		if (tagStream != null) {
			tagStream.stopUpdatingTags();
		}

		ToolbarDropdownEvent.hide().post();
	}

	/**
	 * Carries the fetched friend list from the timer thread to the main-thread subscriber.
	 */
	private class RenderFriendsEvent extends BaseEvent {
		List<Friend> friends;

		RenderFriendsEvent(List<Friend> friends){
			this.friends = friends;
		}

		public List<Friend> getFriends(){
			return friends;
		}
	}

	Timer friendsTimer;
	TimerTask friendsTimerTask;
	/**
	 * Friends shown after the last render; each new event is compared against it to decide
	 * removals, additions and moves.
	 */
	private List<Friend> friendsList = new ArrayList<>();
	private List<FriendMarker> friendsMarker = new ArrayList<>();
	/**
	 * Markers on the current map keyed by friend key; onMapLoadStart clears it because its markers
	 * belong to the previous map.
	 */
	Map<String, Marker> friendMarkers = new HashMap<>();
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRenderFriendsEvent(final RenderFriendsEvent ev){
		final List<Friend> friends = ev.getFriends();

		// With no view, no map or no list, only the tracked markers are dropped.
		if (mapView == null || mapView.getMapKey() == null || friends == null){
			if (friendMarkers != null){
				friendMarkers.clear();
			}
			return;
		}

		List<Friend> filteredFriends;

		// Remove all non-shared or non-existant friends
		filteredFriends = Lists.filter(friendsList, new Lists.IPredicate<Friend>() {
			@Override
			public boolean apply(final Friend _friend) {
				// Selects previous friends who are missing from the new list or no longer share on
				// this map.
				return !friends.contains(_friend) || !_friend.isInSameMapAndSharing(mapView.getMapKey().getId());
			}
		});

		List<Marker> removeList = new ArrayList<>();
		for (Friend friend : filteredFriends){
			if (friendMarkers.get(friend.getKey()) != null){
				removeList.add(friendMarkers.get(friend.getKey()));
				friendMarkers.remove(friend.getKey());
			}
		}
		// All departures go out in one REMOVE transaction with no animation.
		if (!removeList.isEmpty()){
			mapView.commitTransaction(
					new Transaction.Builder().setType(Transaction.Type.REMOVE).setAnimationDuration(0L).addMarkers(removeList).build()
			);
		}

		// Remove filtered friends from current friend list
		friends.removeAll(filteredFriends);

		// Add new Friends in this map
		filteredFriends = Lists.filter(friends, new Lists.IPredicate<Friend>() {
			@Override
			public boolean apply(final Friend _friend) {
				return friendMarkers.get(_friend.getKey()) == null && _friend.isInSameMapAndSharing(mapView.getMapKey().getId());
			}
		});

		for (Friend friend : filteredFriends){
			if (friend.getLocation().getMapId().equals(mapView.getMapKey().getId())){
				friendMarkers.put(friend.getKey(), new FriendMarker(getActivity(), friend));
			}
		}


		// Update friends in this map
		filteredFriends = Lists.filter(friends, new Lists.IPredicate<Friend>() {
			@Override
			public boolean apply(final Friend _friend) {
				// Selects friends already in the previous list who still share on this map; their
				// markers move to the new coordinates, truncated to int.
				return friendsList.contains(_friend) && _friend.isInSameMapAndSharing(mapView.getMapKey().getId());
			}
		});

		for (Friend friend : filteredFriends){
			friendMarkers.get(friend.getKey()).setPosition(friend.getLocation().getX().intValue(), friend.getLocation().getY().intValue());
		}

		// One transaction of every tracked marker, animated over 250 ms, covers both new and moved
		// friends.
		if (!friendMarkers.isEmpty()){
			mapView.commitTransaction(
					new Transaction.Builder().setAnimationDuration(250L).addMarkers(friendMarkers.values()).build()
			);
		}

		// The event's list, with departed friends removed by removeAll, becomes the baseline for
		// the next poll.
		this.friendsList = friends;

		if(mapView.getLevelPickerControl() != null) {
			mapView.getLevelPickerControl().showFriends(LocationSharingUtils.friendsByMap(friends));
		}
	}

	/**
	 * Draws a friend as a round avatar without a pin and without collision, at the friend's
	 * coordinates truncated to int.
	 */
	private class FriendMarker extends Marker {
		private static final int SIZE_AVATAR_DP = 40;
		private Friend friend;
		private Context context;
		private Bitmap bitmap;

		public FriendMarker(Context context, Friend friend) {
			super(friend.getLocation().getX().intValue(), friend.getLocation().getY().intValue());
			this.friend = friend;
			this.context = context.getApplicationContext();
			setWeight(1.1f);
			setName(friend.getFullName());
		}

		@Override
		public boolean showsPinMarker() {
			return false;
		}

		public Friend getFriend(){
			return this.friend;
		}

		@Override
		public boolean getCollision() {
			return false;
		}

		public String getFriendId(){
			return friend.getKey();
		}

		@Override
		public Bitmap getBitmap() {
			// The first calls return null and start an asynchronous load; once the bitmap is
			// cached, later calls return it.
			if(bitmap != null) {
				return bitmap;
			}
			// The avatar is loaded asynchronously; the marker is invalidated once it is ready
			if (Validator.isURLValid(friend.getPhotoUrl())) {
				MapFragment.this.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The photo is fetched at four times the avatar size, 40 × 4 = 160 dp
						// square, center-cropped and cropped to a circle with a 2 dp argument.
						Glide.with(MapFragment.this.getContext().getApplicationContext()).load(friend.getPhotoUrl()).asBitmap().centerCrop().transform(new CropCircleTransformation(Glide.get(MapFragment.this.getActivity().getApplicationContext()).getBitmapPool(), Dev.get().dpToPix(2))).into(new SimpleTarget<Bitmap>(Math.round(Dev.get().dpToPix(SIZE_AVATAR_DP * 4)), Math.round(Dev.get().dpToPix(SIZE_AVATAR_DP * 4))) {
							@Override
							public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
								// The 160 dp image is scaled down to 40 dp, and invalidate(true)
								// has the map redraw the marker with it.
								FriendMarker.this.bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(Dev.get().dpToPix(SIZE_AVATAR_DP)), Math.round(Dev.get().dpToPix(SIZE_AVATAR_DP)), false);
								FriendMarker.this.invalidate(true);
							}
						});
					}
				});
			}else {
				MapFragment.this.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Without a valid photo URL, an initials image 40 dp square in the theme's
						// primary color is built instead.
						Bitmap iconBitmap = friend.getInitialsBitmap(Dev.get().dpToPix(SIZE_AVATAR_DP), Dev.get().dpToPix(SIZE_AVATAR_DP), Dev.get().dpToPix(24), MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor());
						ByteArrayOutputStream blob = new ByteArrayOutputStream();
						// Encoded to PNG, where the quality of 100 has no effect on lossless PNG,
						// so Glide can load the bytes and apply the same circle crop.
						iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, blob);
						Glide.with(MapFragment.this.getContext().getApplicationContext()).fromBytes().load(blob.toByteArray()).bitmapTransform(new CropCircleTransformation(Glide.get(MapFragment.this.getActivity().getApplicationContext()).getBitmapPool(), Dev.get().dpToPix(2))).into(new SimpleTarget<GlideDrawable>(Dev.get().dpToPix(SIZE_AVATAR_DP), Dev.get().dpToPix(SIZE_AVATAR_DP)) {
							@Override
							public void onResourceReady(GlideDrawable resource, GlideAnimation glideAnimation) {
								FriendMarker.this.bitmap = ((GlideBitmapDrawable) resource).getBitmap();
								FriendMarker.this.invalidate(true);
							}
						});
					}
				});
			}
			// Each call made before the image arrives starts another load.
			return null;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancelling here makes startDirections' listener receive a CANCELED error, which it
		// ignores.
		if (locationRequest != null && locationRequest.isRunning()) locationRequest.cancel();
	}

	@Override
	protected boolean onBackButtonPressed() {
		if (mapKeysLinkedList != null && !mapKeysLinkedList.isEmpty()) {
			mapKeysLinkedList.removeLast();
		}
		try {
			EditorKey mapKey = mapKeysLinkedList.getLast();
			mapView.setMapKey(mapKey);
			mapKeysLinkedList.removeLast();
		} catch (NoSuchElementException e){
			return super.onBackButtonPressed();
		}

		return true;
	}

	/**
	 * Ignored while a location request is still running. Without an activity the destination is
	 * parked for onResume; with one, the current location becomes the source when Bluetooth and
	 * location are on, and otherwise the user picks a source in search.
	 */
	public void startDirections(final DirectionsDestination destination) {
		if (directions != null) directions.cancel();
		if (locationRequest == null || !locationRequest.isRunning()) {
			fromItem = null;
			if (getActivity() == null) {
				pendingDestination = destination;
			} else {
				pendingDestination = null;
				mapView.onDirectionsRequestStart();
				if (Dev.isBluetoothEnabled(getContext()) && Dev.isLocationEnabled(getContext())) {
					locationRequest = LocationRequest.requestCurrentLocation(getActivity(), appKey, new LocationRequest.LocationRequestListener() {
						@Override
						public void onResult(MeridianLocation location) {
							// No fix available, so the user chooses a starting point in search
							// instead.
							if (location == null) {
								startSearchActivity(destination);
							} else {
								onSourceResult(destination, DirectionsSource.forMapPoint(location.getMapKey(), location.getPoint()));
							}
						}

						@Override
						public void onError(LocationRequest.ErrorType errorType) {
							// CANCELED comes from onStop; every other error falls back to search.
							if (errorType != LocationRequest.ErrorType.CANCELED) {
								startSearchActivity(destination);
							}
						}
					});
				} else {
					startSearchActivity(destination);
				}
			}
		}
	}

	private void startSearchActivity(DirectionsDestination destination) {
		// The destination travels inside the intent and comes back in the result data, so
		// onActivityResult does not depend on fragment fields surviving.
		Intent intent = SearchActivity.createIntent(getActivity(), appKey, destination == null ? null : destination.getSearchExclusions());
		intent.putExtra(PENDING_DESTINATION_KEY, destination);
		startActivityForResult(intent, SOURCE_REQUEST_CODE);
	}

	/**
	 * Builds and runs the route request, with its callbacks forwarded to the map view.
	 */
	private void startDirections(final DirectionsDestination destination, DirectionsSource source) {
		if (directions != null) directions.cancel();
		if (getActivity() == null) {
			pendingDestination = destination;
		} else {
			pendingDestination = null;

			directions = new Directions.Builder()
					.setAppKey(appKey)
					.setDestination(destination)
					.setListener(new Directions.DirectionsRequestListener() {
						@Override
						public void onDirectionsRequestStart() {
							mapView.onDirectionsRequestStart();
						}

						@Override
						public void onDirectionsRequestComplete(DirectionsResponse response) {
							// The first route is kept with its step reset to 0, so a recreated
							// fragment can redraw it.
							savedRoute = response.getRoutes().get(0);
							savedRouteStepIndex = 0;

							mapView.onDirectionsRequestComplete(response);
						}

						@Override
						public void onDirectionsRequestError(Throwable tr) {
							mapView.onDirectionsRequestError(tr);
						}

						@Override
						public void onDirectionsRequestCanceled() {
							mapView.onDirectionsRequestCanceled();
						}
					})
					.setTransportType(shouldUseAccessiblePaths() ? TransportType.ACCESSIBLE : TransportType.WALKING)
					.setReroute(isRerouting)
					.setSource(source)
					.build();
			// Reset after the builder has read the flag, so only this request is marked as a
			// reroute.
			isRerouting = false;

			directions.calculate();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On RESULT_OK, an invalid placemark is used as a source by key and any other by its map
		// point: its parent map key plus its x and y. onDirectionsRequestCanceled is called for
		// every result with this code, OK or not.
		if (requestCode == SOURCE_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				DirectionsDestination destination = (DirectionsDestination) data.getSerializableExtra(PENDING_DESTINATION_KEY);
				Placemark resultPlacemark = SearchActivity.getSearchResult(data).getPlacemark();

				onSourceResult(
						destination,
						resultPlacemark.isInvalid()
								? DirectionsSource.forPlacemarkKey(resultPlacemark.getKey())
								: DirectionsSource.forMapPoint(resultPlacemark.getKey().getParent(), new PointF(resultPlacemark.getX(), resultPlacemark.getY())));
			}
			mapView.onDirectionsRequestCanceled();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Protected hook between choosing a source and requesting directions; onResume and
	 * onActivityResult both go through it.
	 */
	protected void onSourceResult(DirectionsDestination destination, DirectionsSource source) {
		startDirections(destination, source);
	}

	private boolean shouldUseAccessiblePaths() {
		return MapView.isAccessible(getActivity());
	}

	@Override
	public boolean onMarkerSelect(Marker marker) {
		// Selecting a placemark that links to another map opens that map and consumes the
		// selection.
		if (marker instanceof PlacemarkMarker) {
			EditorKey mapKey = ((PlacemarkMarker)marker).getPlacemark().getRelatedMapKey();
			if (mapKey != null) {
				getMapView().setMapKey(mapKey);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onMarkerDeselect(Marker marker) {
		return false;
	}

	/**
	 * Forces the requested placemark to be drawn even if it is hidden on the map.
	 *
	 * @param placemark placemark to create a marker for
	 * @return a marker for the requested placemark, or null to use the default
	 */
	@Override
	public Marker markerForPlacemark(final Placemark placemark) {
		// Only the fragment's own placemark, if hidden, is un-hidden and drawn, using the font
		// size from the current options; any other placemark gets null and so the default marker.
		if(placemarkKey != null) {
			if(placemarkKey.equals(placemark.getKey()) && placemark.isHideOnMap()) {
				placemark.setHideOnMap(false);
				if(PlacemarkMarker.isDrawable(getContext(), placemark)) {

					PlacemarkMarkerOptions placemarkMarkerOptions = PlacemarkMarkerOptions.fromPlacemark(placemark);
					placemarkMarkerOptions.setTextSizeInDP(getMapOptions().PLACEMARK_FONT_SIZE);

					PlacemarkMarker marker = new PlacemarkMarker.Builder(getContext(), placemark)
							.setPlacemarkMarkerOptions(placemarkMarkerOptions)
							.build();
					marker.setWeight(100);
					return marker;
				}
			}
		}
		return null;
	}

	@Override
	public void onTagsUpdated(List<TagBeacon> tags) {
		Transaction.Builder transaction = new Transaction.Builder().setType(Transaction.Type.UPDATE);
		for (TagBeacon tag: tags) {
			TagMarker currentMarker = tagMarkers.get(tag);
			if (currentMarker == null) {
				currentMarker = new TagMarker(getContext(), tag);
				tagMarkers.put(tag, currentMarker);
			} else {
				PointF point = tag.getLocation().getPoint();
				currentMarker.setPosition(point.x, point.y);
			}
			transaction.addMarker(currentMarker);
		}

		getMapView().commitTransaction(transaction.build());
	}

	@Override
	public void onTagsRemoved(List<TagBeacon> tags) {
		// Only tags that already have a marker are included in the REMOVE transaction.
		Transaction.Builder transaction = new Transaction.Builder().setType(Transaction.Type.REMOVE);
		for (TagBeacon tag: tags) {
			TagMarker currentMarker = tagMarkers.get(tag);
			if (currentMarker != null) {
				transaction.addMarker(currentMarker);
			}
		}
		getMapView().commitTransaction(transaction.build());
	}

	@Override
	public boolean onCalloutClick(Marker marker) {
		// A placemark opens a link built from its name and id, and a tag opens a tag link; any
		// other marker is reported as unhandled.
		boolean handled = false;
		if (marker instanceof PlacemarkMarker) {
			PlacemarkMarker pMarker = (PlacemarkMarker)marker;
			OpenLinkEvent.link(Link.forPlacemark(pMarker.getPlacemark().getName(), pMarker.getPlacemark().getKey().getId())).post();
			handled = true;
		} else if (marker instanceof TagMarker) {
			LOG.d("Opening link to Tag fragment");
			OpenLinkEvent.link(Link.forTag(((TagMarker)marker).getTagBeacon())).post();
			handled = true;
		}
		return handled;
	}

	@Override
	public void onMapLoadStart() {
		if (friendMarkers != null){
			friendMarkers.clear();
		}
		if(MeridianApplication.getCurrentApp().isTagTrackingEnabled()) {
			if (tagStream != null) tagStream.stopUpdatingTags();
			tagStream = new TagStream.Builder().setMapKey(mapView.getMapKey()).setListener(this).build();
			tagStream.startUpdatingTags();
		}
	}

	@Override
	public void onMapLoadFinish() {
		// Records the loaded map for back navigation and shows its group and name in the toolbar
		// dropdown.
		mapKeysLinkedList.add(mapView.getMapKey());

		if (mapView.getMapInfo() != null)
			ToolbarDropdownEvent.toolbar(mapView.getMapInfo().getGroupName(), mapView.getMapInfo().getName()).post();
	}

	@Override
	public void onPlacemarksLoadFinish() {
		// Finds the marker of the fragment's placemark, selects it and scrolls to it, stopping
		// after the first match.
		if (placemarkKey != null) {
			for (Marker marker : getMapView().getAllMarkers()) {
				if(marker instanceof PlacemarkMarker) {
					PlacemarkMarker placemarkMarker = (PlacemarkMarker) marker;
					if (placemarkKey.equals(placemarkMarker.getPlacemark().getKey())) {
						getMapView().onMarkerClick(marker);

						// create a rect the size of the screen
						RectF newScrollViewport = new RectF(0, 0, getMapView().getWidth(), getMapView().getHeight());

						// center it at the origin
						newScrollViewport.offset(-newScrollViewport.width() / 2, -newScrollViewport.height() / 2);

						// make the rect represent map coordinates
						Matrix inverse = new Matrix();
						getMapView().getCurrentScreenToMapTransform().invert(inverse);
						inverse.mapRect(newScrollViewport);

						// shift to the marker
						newScrollViewport.offset(marker.getPosition()[0] - 100f, marker.getPosition()[1]);

						getMapView().scrollToRect(newScrollViewport, true);

						return;
					}
				}
			}
		}
	}

	@Override
	public void onMapRenderFinish() {

	}

	@Override
	public void onMapLoadFail(Throwable tr) {
		// The dialog is shown only while the fragment is attached to an activity.
		if(isAdded()) {
			new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.wl_error))
					.setMessage(getString(R.string.mr_error_invalid_map))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(R.string.mr_ok, null)
					.show();
		}
	}

	@Override
	public void onMapTransformChange(Matrix newMatrix) {
	}

	@Override
	public void onDirectionsReroute() {
		// The flag is set before startDirections so the rebuilt request carries it; the source is
		// looked up again from the current location.
		isRerouting = true;
		startDirections(directions.getDestination());
	}

	@Override
	public boolean onDirectionsClick(Marker marker) {
		// The default listener returns false, so each marker type is turned into a destination: an
		// invalid placemark by key, other placemarks, friends and tags by map point. The method
		// always returns false afterwards.
		if (directionsListener != null && directionsListener.onDirectionsClick(marker)) {
			return true;
		}
		if (marker instanceof PlacemarkMarker) {
			Placemark p = ((PlacemarkMarker) marker).getPlacemark();
			if (p.isInvalid()) {
				startDirections(DirectionsDestination.forPlacemarkKey(p.getKey()));
			} else {
				startDirections(DirectionsDestination.forMapPoint(p.getKey().getParent(), new PointF(p.getX(), p.getY())));
			}
		} else if (marker instanceof FriendMarker) {
			Friend friend = ((FriendMarker) marker).getFriend();
			if(friend != null && friend.getLocation() != null) {
				// The friend's map and app ids form the map key, and the coordinates are truncated
				// to int as for the marker.
				startDirections(DirectionsDestination.forMapPoint(
						EditorKey.forMap(friend.getLocation().getMapId(), friend.getLocation().getAppId()),
						new PointF(friend.getLocation().getX().intValue(), friend.getLocation().getY().intValue())));
			}
		} else if (marker instanceof TagMarker) {
			TagBeacon tagBeacon = ((TagMarker)marker).getTagBeacon();
			if (tagBeacon != null) {
				MeridianLocation location = tagBeacon.getLocation();
				if (location != null) {
					startDirections(DirectionsDestination.forMapPoint(location.getMapKey(), location.getPoint()));
				}
			}
		}
		return false;
	}

	@Override
	public boolean onDirectionsStart() {
		isNavigating = true;
		if (directionsListener != null) {
			return directionsListener.onDirectionsStart();
		}
		return false;
	}

	@Override
	public boolean onRouteStepIndexChange(int index) {
		if (directionsListener != null && directionsListener.onRouteStepIndexChange(index)) {
			return true;
		}
		// Records the step in the field when the listener does not handle the change.
		savedRouteStepIndex = index;
		return false;
	}

	@Override
	public boolean onDirectionsClosed() {
		// Clears navigation and the held route, so the toolbar returns to solid and no route is
		// saved. With the default listener returning false, this returns true.
		isNavigating = false;
		savedRoute = null;
		if (mapView != null) {
			mapView.setRoute(null, 0);
		}
		return (directionsListener != null && !directionsListener.onDirectionsClosed());
	}

	@Override
	public boolean onDirectionsError(Throwable tr) {
		isNavigating = false;
		if (directionsListener != null && directionsListener.onDirectionsError(tr)) {
			return true;
		}
		return false;
	}

	@Override
	public void onLocationUpdated(MeridianLocation location) {
	}

	@Override
	public void onUseAccessiblePathsChange() {
		// Recomputes an existing route with the transport type that matches the new accessibility
		// setting, copying the rest of the previous request.
		if (directionsListener != null) {
			directionsListener.onUseAccessiblePathsChange();
		}
		if (directions != null) {
			directions = new Directions.Builder(directions)
					.setTransportType(shouldUseAccessiblePaths() ? TransportType.ACCESSIBLE : TransportType.WALKING)
					.build();
			directions.calculate();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onExpandPickerEvent(ExpandPickerEvent ev) {
		// Expands the level picker only while no route is being followed.
		if (mapView != null && !isNavigating) {
			mapView.expandPicker();
		}
	}
}
