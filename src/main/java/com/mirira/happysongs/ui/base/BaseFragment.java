/*
 * Fragment base that inflates the subclass layout, keeps the host activity as its context, and
 * then calls initViews. Its LoadingView methods delegate to the host, which must be a
 * BaseActivity. Before delegating, each one calls checkAttached, which throws
 * ActivityNotAttachedException when the fragment has no activity.
 */
package com.mirira.happysongs.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment implements LoadingView {
	protected Context context;
	protected View rootView;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		rootView = inflater.inflate(getLayoutId(), container, false);
		context = getActivity();
		initViews(savedInstanceState);
		return rootView;
	}

	/**
	 * 设置fragment布局文件{@link * R.layout.*}
	 */
	public abstract int getLayoutId();

	/**
	 * init views
	 */
	protected abstract void initViews(Bundle savedInstanceState);

	public static class ActivityNotAttachedException extends RuntimeException {
		public ActivityNotAttachedException() {
			super("Fragment has disconnected from Activity ! - -.");
		}
	}

	@Override
	public void showLoading() {
		checkAttached();
		((BaseActivity) context).showLoading();
	}

	@Override
	public void hideLoading() {
		checkAttached();
		((BaseActivity) context).hideLoading();
	}

	@Override
	public void showToast(String message) {
		checkAttached();
		((BaseActivity) context).showToast(message);
	}

	@Override
	public void showLoadError() {
		checkAttached();
		((BaseActivity) context).showLoadError();
	}

	/**
	 * Non-throwing form of checkAttached, for callers that want to skip work while detached.
	 */
	protected boolean isAttached() {
		return getActivity() != null;
	}

	/**
	 * checkAttached
	 */
	public void checkAttached() {
		if (getActivity() == null) {
			throw new ActivityNotAttachedException();
		}
	}
}
