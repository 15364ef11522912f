package com.valrorio.appviewer.activities;

import android.support.v4.app.Fragment;

import com.valrorio.appviewer.events.ChangeMenuEvent;
import com.valrorio.appviewer.events.ChangeTitleEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.CollapseSearchViewEvent;
import com.valrorio.appviewer.events.ProgressBarEvent;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;

/**
 * <p/>
 * Contains common code such as the toolbar for fragments to use.
 *
 */
public abstract class BaseMainActivityFragment extends Fragment {
	/**
	 * The tag is the runtime subclass name, so each fragment logs under its own name.
	 */
	protected final WhitelabelLogger LOG = WhitelabelLogger.forTag(getClass().getSimpleName()).andFeature(WhitelabelLogger.Feature.UI);
	
	protected boolean firstTimeLoadingFragment = true;
	
	@Override
	public void onResume() {
		super.onResume();
		if (getToolbarStyle() != null) {
			// A null style leaves the toolbar as the previous screen set it.
			getToolbarStyle().post();
		}
		if (!allowSearchViewToExpand()) {
			// Screens without search post their menu state and force any open search view closed.
			ChangeMenuEvent.expanded(menuIsExpanded()).post();
			CollapseSearchViewEvent.get().post();
		}
		else {
			ChangeMenuEvent.expandedForSearchScreen(menuIsExpanded()).post();
		}
	}
	
	@Override
	public void onDetach() {
		// Pending requests are cancelled before detaching so their callbacks do not run against a
		// detached fragment.
		cancelRequests();
		super.onDetach();
	}
	
	protected abstract ChangeToolbarEvent getToolbarStyle();
	
	protected String getFragmentId() {
		return getClass().getSimpleName();
	}
	
	protected boolean menuIsExpanded() {
		return false;
	}
	
	protected boolean allowSearchViewToExpand() {
		return false;
	}
	
	/**
	 * If true, the fragment will be added to the fragment stack. Default implementation is true.
	 */
	protected boolean addToBackStack() {
		return true;
	}
	
	/**
	 * If this fragment implements this callback then it gets to handle back clicks.
	 * Returns true if the back button click was handled, false otherwise.
	 */
	protected boolean onBackButtonPressed() {
		return false;
	}
	
	protected void setTitle(String title) {
		ChangeTitleEvent.title(title).post();
	}
	
	protected void cancelRequests() {
		// Overrides should call super so the progress bar is still hidden.
		ProgressBarEvent.hide().post();
	}
}
