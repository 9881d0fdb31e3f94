/*
 * Presenter base that holds at most one view; async callbacks must check isViewAttached before
 * using getView, which returns null after detachView.
 */
package com.mirira.happysongs.ui.base;

public class BasePresenter<V extends LoadingView> {
	private V view;

	public void attachView(V view) {
		this.view = view;
	}

	public void detachView() {
		view = null;
	}

	/**
	 * Check if view attached.
	 */
	public boolean isViewAttached() {
		return view != null;
	}

	/**
	 * Get attached view.
	 */
	public V getView() {
		return view;
	}
}
