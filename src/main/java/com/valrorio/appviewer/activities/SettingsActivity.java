/*
 * Shows the app's preference screen and ties its checkboxes to the shared preferences manager,
 * posting a SettingChangeEvent for each change. A hidden debug mode unlocks after at least seven
 * taps on the version entry and two detected shakes. The flag is stored in the preferences manager
 * and read in onCreate, so the debug screens, feedback entry, server endpoint list and campaign
 * reset appear only once the activity is created again. The shake detector runs only while debug
 * mode is locked and is stopped in onDestroy. onResume depends on preferences looked up in
 * onPostCreate.
 */
package com.valrorio.appviewer.activities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.valrorio.appviewer.BuildConfig;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.events.SettingChangeEvent;
import com.valrorio.appviewer.utils.ShakeDetector;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.WhitelabelUtils;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.campaigns.CampaignsService;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.requests.MeridianRequest;

import net.hockeyapp.android.FeedbackManager;

public class SettingsActivity extends PreferenceActivity {
	private static final String PREF_VERSION = "pref_version";
	private static final WhitelabelLogger LOG = WhitelabelLogger.forTag("SettingsActivity");

	CheckBoxPreference allowLocation;
	CheckBoxPreference allowNotifications;
	/**
	 * Progress toward unlocking debug mode; both start at zero each time the activity is created.
	 */
	int clicksCounter = 0, shakesCounter = 0;
	/**
	 * Set only when debug mode was already unlocked at creation, so it can be null in onResume.
	 */
	ListPreference endpoint;

	ShakeDetector sd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);

		// The debug preference XML is added only here, so unlocking takes effect the next time the
		// activity is created.
		if (isDebugMenuUnlocked()) {
			addPreferencesFromResource(R.xml.debug_prefs);
			addPreferencesFromResource(R.xml.debug_campaigns);


			if (!Strings.isNullOrEmpty(BuildConfig.HOCKEY_APP_ID)) {
				FeedbackManager.register(this, BuildConfig.HOCKEY_APP_ID, null);
			}

		} else {
			// Shakes are counted only while debug mode is still locked.
			sd = new ShakeDetector(new ShakeDetector.Listener() {
				@Override
				public void hearShake() {
					shakesCounter++;
					unlockDebugMode();
				}
			});
			SensorManager sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
			sd.start(sensorManager);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		setVersionName();

		allowLocation = (CheckBoxPreference) findPreference(WhitelabelPrefsManager.PREF_ALLOW_LOCATION);
		// Returning true lets the checkbox keep the new value after the manager has been updated
		// and the event posted.
		allowLocation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				WhitelabelPrefsManager.shared().setAllowLocation((Boolean)newValue);
				SettingChangeEvent.setting(WhitelabelPrefsManager.PREF_ALLOW_LOCATION).value(newValue).post();
				return true;
			}
		});

		allowNotifications = (CheckBoxPreference) findPreference(WhitelabelPrefsManager.PREF_ALLOW_NOTIFICATIONS);
		allowNotifications.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				WhitelabelPrefsManager.shared().setAllowNotifications((Boolean)newValue);
				SettingChangeEvent.setting(WhitelabelPrefsManager.PREF_ALLOW_NOTIFICATIONS).value(newValue).post();
				return true;
			}
		});

		// Without push support the notifications toggle is removed from the screen, but the field
		// stays set for onResume.
		if (!WhitelabelUtils.isPushEnabled()) {
			this.getPreferenceScreen().removePreference(allowNotifications);
		}

		if (isDebugMenuUnlocked()) {
			// The feedback entry is wired only when a feedback app id is configured, matching the
			// registration in onCreate.
			if (!Strings.isNullOrEmpty(BuildConfig.HOCKEY_APP_ID)) {
				Preference feedback = findPreference(WhitelabelPrefsManager.PREF_DEBUG_FEEDBACK);
				feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						FeedbackManager.showFeedbackActivity(SettingsActivity.this);
						return true;
					}
				});
			}

			endpoint = (ListPreference) findPreference(WhitelabelPrefsManager.PREF_SERVER_ENDPOINT);
			endpoint.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Points API calls at the chosen base URI and records it in the preferences
					// manager, which onResume reads back as the list's default.
					Meridian.getShared().setAPIBaseUri(Uri.parse((String)newValue));
					WhitelabelPrefsManager.shared().setServerEndpoint((String)newValue);
					// Location sharing is initialised again, with a key chosen by whether the
					// endpoint URI contains "staging".
					if (((String) newValue).contains("staging")) {
						LocationSharing.init("YOUR_LOCATION_SHARING_KEY");
					} else {
						LocationSharing.init("YOUR_LOCATION_SHARING_KEY");
					}
					return true;
				}
			});


			Preference campaignsClear = findPreference(WhitelabelPrefsManager.PREF_DEBUG_CAMPAIGN_CLEAR_TIMEOUTS);
			campaignsClear.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Monitoring stops before the reset and restarts in both the success and the
					// error callback, so it resumes whatever the outcome.
					CampaignsService.stopMonitoring(SettingsActivity.this, true);
					CampaignsService.resetAllCampaigns(SettingsActivity.this, MeridianApplication.getCurrentAppKey(), new MeridianRequest.Listener<Void>() {
						@Override
						public void onResponse(Void aVoid) {
							Toast.makeText(SettingsActivity.this, "Timeouts Cleared!", Toast.LENGTH_SHORT).show();
							CampaignsService.startMonitoring(SettingsActivity.this, MeridianApplication.getCurrentAppKey());
						}
					}, new MeridianRequest.ErrorListener() {
						@Override
						public void onError(Throwable throwable) {
							Toast.makeText(SettingsActivity.this, "Failed to Reset!", Toast.LENGTH_SHORT).show();
							CampaignsService.startMonitoring(SettingsActivity.this, MeridianApplication.getCurrentAppKey());
						}
					});
					return true;
				}
			});
		}
	}

	@Override
	protected void onResume() {
		// Defaults are refreshed from the preferences manager before super.onResume runs.
		allowLocation.setDefaultValue(WhitelabelPrefsManager.shared().getAllowLocation());
		allowNotifications.setDefaultValue(WhitelabelPrefsManager.shared().getAllowNotifications());
		if (isDebugMenuUnlocked() && endpoint != null) {
			endpoint.setDefaultValue(WhitelabelPrefsManager.shared().getServerEndpoint());
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (sd != null) {
			// Stop the sensor and detach the listener so the detector stops calling back into a
			// destroyed activity.
			sd.stop();
			sd.setListener(null);
			sd = null;
		}
	}

	private void setVersionName()
	{
		// Falls back to the bare app name if the package lookup fails; otherwise, for example,
		// name "Viewer", version "2.1" and code 42 give "Viewer 2.1 (42)".
		String version = getString(R.string.app_name);
		try {
			PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
			version = String.format("%s %s (%s)", version, pInfo.versionName, pInfo.versionCode);
		} catch (Throwable t) {
			LOG.wtf("PackageManager couldn't find app package", t);
		}

		Preference versionPref = findPreference(PREF_VERSION);
		versionPref.setSummary(version);
		versionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				clicksCounter++;
				unlockDebugMode();
				return true;
			}
		});
	}

	private void unlockDebugMode() {
		// Checked after every tap and every shake, so the order does not matter: for example, two
		// shakes and then seven taps unlock on the seventh tap.
		if (clicksCounter >= 7 && shakesCounter >= 2) {
			Toast.makeText(this, "Debug mode unlocked", Toast.LENGTH_LONG).show();
			WhitelabelPrefsManager.shared().setDebugModeUnlocked(true);
		}
	}

	/**
	 * Reads the stored flag on each call instead of caching it.
	 */
	private boolean isDebugMenuUnlocked() {
		return WhitelabelPrefsManager.shared().isDebugModeUnlocked();
	}
}
