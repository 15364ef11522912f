/*
 * Starts the process-wide services in onCreate: logging, preferences, the Meridian SDK, push,
 * crash reporting, caches, fonts and location sharing. After that it holds the app's global state
 * in static fields that activities read through static getters. It subscribes to the default
 * EventBus: RestartAppEvent returns to StartupActivity, OpenLocationEvent fetches an App and
 * launches MainActivity, SettingChangeEvent toggles push notifications, and LoggedInEvent links
 * the signed-in organization user to a location-sharing account. Getters such as getCurrentApp
 * post a RestartAppEvent when state is missing, which sends a process recreated without its
 * statics back through startup. Session setters mirror their values into WhitelabelPrefsManager,
 * so that class must be initialised, as onCreate does, before any of them run.
 */
package com.valrorio.appviewer;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;

import com.valrorio.appviewer.activities.MainActivity;
import com.valrorio.appviewer.activities.StartupActivity;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.app.AppFeatured;
import com.valrorio.appviewer.app.AppInfo;
import com.valrorio.appviewer.app.AppTheme;
import com.valrorio.appviewer.events.LoggedInEvent;
import com.valrorio.appviewer.events.OpenLocationEvent;
import com.valrorio.appviewer.events.RestartAppEvent;
import com.valrorio.appviewer.events.SettingChangeEvent;
import com.valrorio.appviewer.requests.AppRequest;
import com.valrorio.appviewer.requests.OrganizationUserInfoRequest;
import com.valrorio.appviewer.requests.cache.GenericCache;
import com.valrorio.appviewer.requests.cache.JsonRequestCache;
import com.valrorio.appviewer.services.NotificationFactory;
import com.valrorio.appviewer.user.MeridianUserSession;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.Validator;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.WhitelabelUtils;
import com.valrorio.appviewer.utils.ex.NotImplementedException;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.campaigns.CampaignPush;
import com.valrorio.meridian.campaigns.CampaignsService;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.LocationSharingException;
import com.valrorio.meridian.locationsharing.User;
import com.valrorio.meridian.maps.levelpicker.LevelPickerControl;
import com.valrorio.meridian.requests.MeridianRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.shamanland.fonticon.FontIconTypefaceHolder;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public final class MeridianApplication extends Application {

	/** Prefix of whitelabel icon resource names */
	public static final String WHITELABEL_ICON_PREFIX = "wl_icon_";

	static final WhitelabelLogger LOG = WhitelabelLogger.forTag("MeridianApplication");

	public static final String LOCATION_SHARING_TOKEN_PROD = "YOUR_LOCATION_SHARING_TOKEN";
	public static final String LOCATION_SHARING_TOKEN_STAGING = "YOUR_LOCATION_SHARING_TOKEN";
	static String editorToken;

	/**
	 * getAppType returns only SINGLE_LOCATION or MULTIPLE_LOCATION, chosen from the build
	 * constants.
	 */
	public static enum AppType {
		SINGLE_LOCATION,
		MULTIPLE_LOCATION,
		MERIDIAN_APP,
		APP_VIEWER
	}

	/**
	 * When null, getMeridianUserSession rebuilds this lazily from the stored session id.
	 */
	static MeridianUserSession meridianUserSession;
	static UserSession userSession;

	/**
	 * Null until setCurrentApp runs; getCurrentApp never hands this null out but builds a blank
	 * App instead.
	 */
	static App currentApp;
	/**
	 * getAllLocations returns this same list instance, so callers share and can change the list
	 * that addLocation and clearLocations modify.
	 */
	static List<App> allLocations = new ArrayList<App>();

	static JsonRequestCache jsonRequestCache;
	static GenericCache genericCache;

	/**
	 * Created on the first registration inside the background task and reused on later
	 * registrations.
	 */
	static GoogleCloudMessaging gcm;
	public static JsonRequestCache getJsonRequestCache() {
		return jsonRequestCache;
	}

	/**
	 * Set true at the end of onCreate; being static it starts out false again whenever the process
	 * is recreated, which amIStillInMemory reports.
	 */
	static boolean amIStillInMemory = false;

	public static GenericCache getGenericCache() {
		return genericCache;
	}

	/**
	 * The single-app id wins over the org id, so with both set the result is SINGLE_LOCATION; with
	 * neither set it throws rather than returning any other type.
	 */
	public static AppType getAppType() {
		if (!Strings.isNullOrEmpty(BuildConfig.DEFAULT_LAUNCH_APP)) {
			return AppType.SINGLE_LOCATION;
		} else if (!Strings.isNullOrEmpty(BuildConfig.DEFAULT_LAUNCH_ORG)) {
			return AppType.MULTIPLE_LOCATION;
		} else {
			throw new NotImplementedException("We havent implemented AppViewer app types yet");
		}
	}

	public static EditorKey getCurrentAppKey() {
		return EditorKey.forApp(getCurrentAppId());
	}

	/**
	 * With no app or no app info, an empty id is returned and a restart is posted; getCurrentApp
	 * also posts its own restart when no app is set.
	 */
	public static String getCurrentAppId() {
		final String appId;
		if (getCurrentApp() == null || getCurrentApp().getAppInfo() == null) {
			appId = "";
			RestartAppEvent.restart().post();
		} else {
			appId = getCurrentApp().getAppInfo().getAppId();
		}
		return appId;
	}

	public static String getAppId() {
		return BuildConfig.DEFAULT_LAUNCH_APP;
	}

	public static String getOrgId() {
		return BuildConfig.DEFAULT_LAUNCH_ORG;
	}

	/**
	 * getIdentifier returns 0 when no drawable with that name exists in this package, so an
	 * unknown name falls back to wl_icon_generic instead of failing.
	 */
	public static Drawable getDrawableForResource(Context context, String resource) {
		int id = context.getResources().getIdentifier(resource, "drawable",  context.getPackageName());
		LOG.d("Got id %d for icon %s in package %s", id, resource, context.getPackageName());
		if (id == 0) {
			id = R.drawable.wl_icon_generic;
		}
		return context.getResources().getDrawable(id);
	}

	public static List<App> getAllLocations() {
		return allLocations;
	}

	public static void addLocation(App app) {
		allLocations.add(app);
	}

	public static void clearLocations() {
		allLocations.clear();
	}

	/**
	 * Never returns null: with no app set it posts a restart and returns a fresh App with empty
	 * theme, featured and info objects, so callers can dereference them until StartupActivity
	 * takes over. The blank App is not stored, so every such call builds a new one and posts
	 * another restart.
	 */
	public static App getCurrentApp() {
		final App a;
		if (currentApp == null) {
			RestartAppEvent.restart().post();
			a = new App();
			a.setAppTheme(new AppTheme());
			a.setAppFeatured(new AppFeatured());
			a.setAppInfo(new AppInfo());
		} else {
			a = currentApp;
		}
		return a;
	}

	/**
	 * Also persists the app's JSON through WhitelabelPrefsManager, so newApp must be non-null.
	 */
	public static void setCurrentApp(App newApp) {
		currentApp = newApp;
		WhitelabelPrefsManager.shared().setCachedApp(newApp.getAppJSONObject().toString());
	}

	/**
	 * Returns null when there is neither an in-memory session nor a stored session id.
	 */
	public static MeridianUserSession getMeridianUserSession() {
		if (meridianUserSession == null && !Strings.isNullOrEmpty(WhitelabelPrefsManager.shared().getSessionId())) {
			meridianUserSession = new MeridianUserSession(WhitelabelPrefsManager.shared().getSessionId());
		}
		return meridianUserSession;
	}

	/**
	 * Passing null also clears the stored session id.
	 */
	public static void setMeridianUserSession(MeridianUserSession session) {
		meridianUserSession = session;
		WhitelabelPrefsManager.shared().setSessionId((null != meridianUserSession) ?
				meridianUserSession.getSessionId() : null);
	}

	/**
	 * A non-null session stores its refresh token and expiry; null wipes the stored user session
	 * instead.
	 */
	public static void setUserSession(UserSession session) {
		userSession = session;
		if (userSession != null) {
			WhitelabelPrefsManager.shared().setRefreshToken(session.getRefreshToken(), session.getExpiresAt());
		} else {
			WhitelabelPrefsManager.shared().cleanUserSession();
		}
	}

	public static UserSession getUserSession() {
		return userSession;
	}

	/**
	 * Returns null when the current app has location sharing off. Otherwise, if LocationSharing
	 * holds no user, the user saved in preferences is restored into it first, and that user may
	 * itself be null.
	 */
	public static User getFriendsUser() {
		if (getCurrentApp().isLocationSharingEnabled()) {
			if (LocationSharing.shared().getCurrentUser() != null) {
				return LocationSharing.shared().getCurrentUser();
			} else {
				LocationSharing.shared().setCurrentUser(WhitelabelPrefsManager.shared().getFriendsUser());
				return LocationSharing.shared().getCurrentUser();
			}
		} else {
			return null;
		}
	}

	@Override
	public void onCreate() {
		// Logging and preferences are initialised before anything reads them, and the Meridian SDK
		// is configured before its shared instance is tuned.
		super.onCreate();
		WhitelabelLogger.init(this.getApplicationContext());
		EventBus.getDefault().register(this);
		WhitelabelPrefsManager.init(this.getApplicationContext());
		Meridian.configure(this.getApplicationContext());
		Meridian.getShared().setAutoAdvanceRoutes(BuildConfig.MERIDIAN_AUTO_ADVANCE_ROUTE);
		Meridian.getShared().setShowCompass(BuildConfig.USE_COMPASS);
		Meridian.getShared().setPickerStyle(LevelPickerControl.PickerStyle.PICKER_SEARCH);
		// A saved server endpoint replaces the API base URI only when it passes URL validation;
		// otherwise the SDK keeps its configured default.
		String endpoint = WhitelabelPrefsManager.shared().getServerEndpoint();
		if (Validator.isURLValid(endpoint)) {
			Meridian.getShared().setAPIBaseUri(Uri.parse(endpoint));
		}

		// Urban Airship starts only when enabled; its notification toggle begins from the stored
		// user preference, and onSettingChangeEvent keeps it in step later.
		if (WhitelabelUtils.isUAEnabled()) {
			AirshipConfigOptions uaOptions = new AirshipConfigOptions.Builder()
				.setGcmSender(BuildConfig.GCM_SENDER)
				.setProductionAppKey(BuildConfig.UA_PROD_KEY)
				.setProductionAppSecret(BuildConfig.UA_PROD_SECRET)
				.setInProduction(true)
				.build();
			UAirship.takeOff(this, uaOptions);
			UAirship.shared().getPushManager().setUserNotificationsEnabled(
				WhitelabelUtils.areUserNotificationsEnabled());
			UAirship.shared().getPushManager().setNotificationFactory(new NotificationFactory(this));
		}


		// Registration runs in a background task, so onCreate does not wait for it.
		if (WhitelabelUtils.isPushEnabled()) {
			registerGCM();
		}

		// Crash reporting is registered only when an id is configured; the listener keeps the
		// default handler and uploads crashes without prompting.
		if (!Strings.isNullOrEmpty(BuildConfig.HOCKEY_APP_ID)) {
			CrashManager.register(this, BuildConfig.HOCKEY_APP_ID, new CrashManagerListener() {
				@Override
				public boolean ignoreDefaultHandler() {
					return false;
				}

				@Override
				public boolean shouldAutoUploadCrashes() {
					return true;
				}
			});

		}



		// The caches exist only from this point on, so their getters return null before onCreate
		// has run.
		jsonRequestCache = new JsonRequestCache();
		genericCache = new GenericCache();

		FontIconTypefaceHolder.init(getAssets(), "icons.ttf");
		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
			.setFontAttrId(R.attr.fontPath).build()
		);

		// Debug mode is locked again on every process start.
		WhitelabelPrefsManager.shared().setDebugModeUnlocked(false);
		// Location sharing is initialised only when the editor_token string resource is non-empty.
		if (!Strings.isNullOrEmpty(getString(R.string.editor_token))) {
			LocationSharing.init(getString(R.string.editor_token));
		}
		amIStillInMemory = true;
	}

	@Subscribe
	public void onRestartAppEvent(RestartAppEvent restartAppEvent) {
		// NEW_TASK is needed because an Application context starts the activity, and CLEAR_TASK
		// drops every existing activity so the app restarts cleanly from StartupActivity.
		final Intent intent = new Intent(getApplicationContext(), StartupActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		getApplicationContext().startActivity(intent);
	}

	/**
	 * Offline, it just opens StartupActivity without fetching. Online, it requests the app by id
	 * and domain; success makes it current and launches MainActivity, and any failure posts a
	 * restart.
	 */
	@Subscribe
	public void onOpenLocationEvent(final OpenLocationEvent openLocationEvent) {
		LOG.d("Opening app %s", openLocationEvent.getAppId());
		if (!WhitelabelUtils.isConnected(MeridianApplication.this)) {
			startActivity(new Intent(MeridianApplication.this, StartupActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else {
			final AppRequest request = new AppRequest.Builder()
				.setContext(getApplicationContext())
				.setAppId(openLocationEvent.getAppId())
			    .setDomain(openLocationEvent.getDomain())
				.setListener(new MeridianRequest.Listener<App>() {
					@Override
					public void onResponse(App app) {
						setCurrentAppAndLaunch(app, openLocationEvent, true);
					}
				})
				.setErrorListener(new MeridianRequest.ErrorListener() {
					@Override
					public void onError(Throwable error) {
						LOG.e("Error getting APP", error);
						RestartAppEvent.restart().post();
					}
				})
				.build();
			request.sendRequest();
		}
	}



	/**
	 * Campaign monitoring stops before the app is swapped and restarts with getCurrentAppKey
	 * afterwards, so it follows the newly set app. When the event carries both a page URI and a
	 * link, only the URI reaches MainActivity. initialized is set even when launch is false.
	 */
	private void setCurrentAppAndLaunch(App app, OpenLocationEvent openLocationEvent, boolean launch) {
		CampaignsService.stopMonitoring(getApplicationContext(), true);
		setCurrentApp(app);

		if (app.isLocationSharingEnabled()) {
			LocationSharing.shared().setAppId(app.getAppInfo().getAppId());
		}
		CampaignsService.startMonitoring(getApplicationContext(), getCurrentAppKey());
		if (launch) {
            final Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            if (openLocationEvent.getPageUri() != null) {
                mainIntent.setData(openLocationEvent.getPageUri());
            } else if (openLocationEvent.getLink() != null) {
                mainIntent.putExtra(MainActivity.EXTRA_PENDING_LINK,
                        openLocationEvent.getLink());
            }

			// The analytics id is set here because setCurrentApp has just made the new id
			// available, and MainActivity has not started yet.
			MeridianAnalytics.setAppId(getCurrentAppId());
			getApplicationContext().startActivity(mainIntent);
		}
		initialized = true;
	}

	/**
	 * Handles only the allow-notifications setting. A null new value counts as disabled, and the
	 * change is ignored until Urban Airship has taken off.
	 */
	@Subscribe
	public void onSettingChangeEvent(SettingChangeEvent ev) {
		if (ev.getSettingName().equals(WhitelabelPrefsManager.PREF_ALLOW_NOTIFICATIONS)) {
			boolean enabled = false;
			if (null != ev.getNewValue()) {
				enabled = (Boolean) ev.getNewValue();
			}
			if (UAirship.isFlying()) {
				UAirship.shared().getPushManager().setUserNotificationsEnabled(enabled);
			}
		}
	}

	/**
	 * Does nothing when location sharing is off. An event with no username is posted again with
	 * the saved friends user's credentials, so this handler runs again with them. With a username,
	 * the organization user info is fetched, and the friends account is then updated if it exists,
	 * linked through a stored username-to-key association, or newly created, in that order; each
	 * success saves the user and uploads the photo.
	 */
	@Subscribe
	public void onLoggedInEvent(final LoggedInEvent ev) {
		if (getCurrentApp().isLocationSharingEnabled()) {
			if (Strings.isNullOrEmpty(ev.getUsername())) {
				User user = WhitelabelPrefsManager.shared().getFriendsUser();
				if (user != null) {
					LoggedInEvent.loggedIn(user.getCredentials(), user.getPassword()).post();
				} else {
					LOG.wtf("Deep trouble... we were logged in but there was no friends profile...");
				}
			} else {
				OrganizationUserInfoRequest request = new OrganizationUserInfoRequest.Builder()
					.setURL(getCurrentApp().getOrganization().getUserInfoURL())
					.setContext(getApplicationContext())
					.setListener(new MeridianRequest.Listener<UserInfo>() {
						@Override
						public void onResponse(final UserInfo ui) {
							if (getFriendsUser() != null) {
								// has pre-existing friends account
								User user = getFriendsUser();
								user.setFullName(ui.getName());
								LocationSharing.shared().updateUser(user, new LocationSharing.Callback<User>() {
									@Override
									public void onSuccess(User result) {
										WhitelabelPrefsManager.shared().setFriendsUser(result);
										uploadPhoto(ui);
									}

									@Override
									public void onError(LocationSharingException t) {
										LOG.e("Error updating user", t);
									}
								});
							} else {
								// does not have associated friends account
								User newUser = new User();
								newUser.setFullName(ui.getName());
								newUser.setPassword(ev.getPassword());

								// check associations
								if (WhitelabelPrefsManager.shared().getAssociations().get(ev.getUsername()) != null) {

									// found stored association
									newUser.setKey(WhitelabelPrefsManager.shared().getAssociations().get(ev.getUsername()));
									LocationSharing.shared().updateUser(newUser, new LocationSharing.Callback<User>() {
										@Override
										public void onSuccess(User result) {
											WhitelabelPrefsManager.shared().setFriendsUser(result);
											uploadPhoto(ui);
										}

										@Override
										public void onError(LocationSharingException t) {
											LOG.e("Error updating user", t);
										}
									});
								} else {

									// no stored association
									LocationSharing.shared().createUser(newUser, new LocationSharing.Callback<User>() {
										@Override
										public void onSuccess(User result) {
											WhitelabelPrefsManager.shared().setFriendsUser(result);
											// Storing the new key under this username means a
											// later login with the same username updates this
											// account instead of creating another.
											WhitelabelPrefsManager.shared().addAssociation(ev.getUsername(), result.getKey());
											uploadPhoto(ui);
										}

										@Override
										public void onError(LocationSharingException t) {
											LOG.e("Error creating user", t);
										}
									});
								}
							}
						}
					})
					.setErrorListener(new MeridianRequest.ErrorListener() {
						@Override
						public void onError(Throwable error) {
							LOG.e("Error retrieving info", error);
						}
					}).build();
				request.sendRequest();
			}
		}
	}

	/**
	 * Skipped unless the image URL is valid. The image is re-encoded as a full-quality JPEG into
	 * one fixed cache file, overwritten on each call, and is uploaded only when the write
	 * succeeds. The returned photo URL is copied to both the live LocationSharing user and the
	 * stored friends user.
	 */
	private void uploadPhoto(final UserInfo ui) {
		if (Validator.isURLValid(ui.getImageURL())) {
			Glide.with(getApplicationContext())
				.load(ui.getImageURL())
				.into(new SimpleTarget<GlideDrawable>() {

					@Override
					public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
						// an animated image arrives as a GifDrawable, whose first frame is uploaded
						final Bitmap bitmap = resource instanceof GifDrawable ? ((GifDrawable) resource).getFirstFrame() : ((GlideBitmapDrawable) resource).getBitmap();
						final File cacheDir = getApplicationContext().getCacheDir();
						final File f = new File(cacheDir, "profile_pic");
						try {
							final FileOutputStream out = new FileOutputStream(f);
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
							out.flush();
							out.close();
						} catch (FileNotFoundException e) {
							LOG.e("Error saving image", e);
							return;
						} catch (IOException e) {
							LOG.e("Error saving image", e);
							return;
						}
						LocationSharing.shared().uploadUserPhoto(getApplicationContext(),
							Uri.fromFile(f), new LocationSharing.Callback<User>() {
							@Override
							public void onSuccess(User result) {
								LocationSharing.shared().getCurrentUser().setPhotoURL(result.getPhotoURL());
								User cUser = WhitelabelPrefsManager.shared().getFriendsUser();
								cUser.setPhotoURL(result.getPhotoURL());
								WhitelabelPrefsManager.shared().setFriendsUser(cUser);
							}

							@Override
							public void onError(LocationSharingException t) {
								LOG.e("Error uploading photo", t);
							}
						});
					}
				});
		}
	}

	/**
	 * Registers with GCM off the main thread and passes the registration id to CampaignPush. An
	 * IOException becomes a message that is only logged, with no retry.
	 */
	private void registerGCM() {
		AsyncTask<Void, Void, String> pushAsyncTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
					}
					String regid = gcm.register(BuildConfig.GCM_SENDER);
					CampaignPush.setGCMRegistrationKey(getApplicationContext(), regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				LOG.d(msg + "\n");
			}
		};
		pushAsyncTask.execute(null, null, null);
	}

	/**
	 * Tracks whether an activity is in the foreground, as reported through activityResumed and
	 * activityPaused.
	 */
	private static boolean activityVisible;

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	/**
	 * Also switches location sharing to foreground mode when the current app uses it;
	 * activityPaused switches it back to background mode.
	 */
	public static void activityResumed() {
		activityVisible = true;
		if (getCurrentApp() != null && getCurrentApp().isLocationSharingEnabled()) {
			LocationSharing.shared().setMode(LocationSharing.Mode.FOREGROUND);
		}
	}

	public static void activityPaused() {
		activityVisible = false;
		if (getCurrentApp() != null && getCurrentApp().isLocationSharingEnabled()) {
			LocationSharing.shared().setMode(LocationSharing.Mode.BACKGROUND);
		}
	}

	/** Set once an app has been loaded and set as the current app. */
	private static boolean initialized;

	public static boolean isInitialized() {
		return initialized;
	}

	public static String getEditorToken() {
		return editorToken;
	}

	public static boolean amIStillInMemory() {
		// if the app has been wiped by the OS this should have been set to false after resurrection
		return amIStillInMemory;
	}
}
