// Stand-in for the result listener of an outside common module's networking library.
package com.guiying.module.common.http;

/**
 * Outcome of an HttpClient request, delivered on the main looper.
 */
public interface ResultListener {
    /** A 2xx reply; result is the body String. */
    void onSuccess(Object result);

    /** Any other HTTP status, with the body. */
    void onError(int statusCode, String content);

    /** The request could not be made or read. */
    void onFailure(String message);
}
