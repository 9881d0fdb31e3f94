/*
 * Callback for an asynchronous load: success with data, failure with a message, a load error, and
 * completion.
 */
package com.mirira.happysongs.ui.base;

public interface ResultCallback<T> {
	void onSuccess(T data);

	void onFailure(String message);

	void onLoadError();

	void onComplete();
}
