/*
 * Ties a main-activity fragment's EventBus subscription to onStart and onStop, the same way
 * BaseEventedActivity does for activities.
 */
package com.valrorio.appviewer.activities;

import org.greenrobot.eventbus.EventBus;

/**
 * A screen that receives bus events while started. Registration is active before onResume, so
 * subclasses may post events to themselves there. Every subclass needs a public @Subscribe method.
 */
public abstract class BaseEventedMainActivityFragment extends BaseMainActivityFragment {

	@Override
	public void onStart() {
		super.onStart();
		// onStart runs again on each return from the background, so a repeat register is skipped.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}
}
