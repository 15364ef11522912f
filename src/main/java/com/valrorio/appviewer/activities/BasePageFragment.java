/*
 * Loads one page by id for the current app and hands it to the subclass's showPage. onResume
 * either reuses the held Page or sends a PageRequest, whose listener goes through onPageLoaded;
 * that method stores the page, calls showPage and hides the progress bar. onStop cancels any
 * pending request. Subclasses are created through withPageId, which puts the id in the arguments.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.ProgressBarEvent;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.requests.PageRequest;
import com.valrorio.meridian.requests.MeridianRequest;

/**
 * A screen of one page (its id in the arguments): fetched on resume unless already held, the
 * request cancelled on stop, and shown by {@link #showPage()}.
 */
public abstract class BasePageFragment extends BaseMainActivityFragment {
	private static final String PAGE_ID = "PAGE_ID";

	Page page;
	PageRequest pageRequest;

	/**
	 * Generic so that each subclass's newInstance returns its own type; any arguments already set
	 * are replaced.
	 */
	static <T extends BasePageFragment> T withPageId(T f, String pageId) {
		Bundle args = new Bundle();
		args.putString(PAGE_ID, pageId);
		f.setArguments(args);
		return f;
	}

	@Override
	protected ChangeToolbarEvent getToolbarStyle() {
		return ChangeToolbarEvent.forStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A page kept from an earlier resume is shown again without a fetch.
		if (page != null) {
			showPage();
			return;
		}
		ProgressBarEvent.show().post();
		pageRequest = new PageRequest.Builder()
				.setAppId(MeridianApplication.getCurrentAppId())
				.setPageId(getArguments().getString(PAGE_ID))
				.setListener(new MeridianRequest.Listener<Page>() {
					@Override
					public void onResponse(Page newPage) {
						onPageLoaded(newPage);
					}
				})
				.setErrorListener(new MeridianRequest.ErrorListener() {
					@Override
					public void onError(Throwable throwable) {
						// After an error, page stays null, so the next resume fetches the page
						// again.
						LOG.e("Error retrieving the page", throwable);
						ProgressBarEvent.hide().post();
					}
				})
				.build();
		pageRequest.sendRequest();
	}

	@Override
	public void onStop() {
		// Null while every resume so far has found a held page.
		if (pageRequest != null) pageRequest.cancel();
		super.onStop();
	}

	/**
	 * Keeps and shows the fetched page; an override may keep it later (then hiding the progress bar).
	 */
	protected void onPageLoaded(Page newPage) {
		page = newPage;
		showPage();
		ProgressBarEvent.hide().post();
	}

	/** Shows {@link #page}, which is set. */
	protected abstract void showPage();
}
