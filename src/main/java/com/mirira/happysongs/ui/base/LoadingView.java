/*
 * Calls a presenter makes on its screen: loading dialog, messages, load errors and a Context.
 */
package com.mirira.happysongs.ui.base;

import android.content.Context;

public interface LoadingView {
	void showLoading();

	void hideLoading();

	void showToast(String message);

	void showLoadError();

	Context getContext();
}
