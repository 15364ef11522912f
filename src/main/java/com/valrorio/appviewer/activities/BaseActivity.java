/*
 * Root of the app's activities: it wraps each base context with Calligraphy so the configured
 * fonts apply, and gives each activity a UI-feature logger.
 */
package com.valrorio.appviewer.activities;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.valrorio.appviewer.utils.log.WhitelabelLogger;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base of the app's activities: the fonts configured in MeridianApplication and a LOG under the
 * activity's own name. It does not register on the EventBus (see BaseEventedActivity).
 */
public class BaseActivity extends AppCompatActivity {
    protected final WhitelabelLogger LOG = WhitelabelLogger.forTag(getClass().getSimpleName()).andFeature(WhitelabelLogger.Feature.UI);

    @Override
    protected void attachBaseContext(Context newBase) {
        // Fonts only apply if the wrap happens here, before the activity inflates any views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
