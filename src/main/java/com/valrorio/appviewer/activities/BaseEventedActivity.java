/*
 * Ties an activity's EventBus subscription to its started state, so events are delivered only
 * between onStart and onStop.
 */
package com.valrorio.appviewer.activities;

import org.greenrobot.eventbus.EventBus;

/**
 * An activity that receives bus events while started: registered in onStart, so subclasses can
 * post to themselves right after super.onStart(), and unregistered in onStop.
 */
public class BaseEventedActivity extends BaseActivity {

    @Override
    protected void onStart() {
        super.onStart();
        // onStart repeats on each return to the foreground, and EventBus rejects a second register.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        // The activity unregisters before super.onStop(), so no event reaches it while it is
        // stopping.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
