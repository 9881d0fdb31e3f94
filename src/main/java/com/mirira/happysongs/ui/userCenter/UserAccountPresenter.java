/*
 * Drives the account screens' server calls: requesting a code, registering and changing a
 * password. Each method returns at once when no view is attached, shows loading, then hands an
 * anonymous ResultCallback to a HappySongsApi call. The callback routes a result to a view method,
 * a failure message to a toast, a load error to the error view, and completion to hiding the
 * loading indicator. Every callback checks isViewAttached again, since the view can detach while
 * the request is in flight.
 */
package com.mirira.happysongs.ui.userCenter;

import com.mirira.happysongs.api.HappySongsApi;
import com.mirira.happysongs.model.UserEntity;
import com.mirira.happysongs.ui.base.BasePresenter;
import com.mirira.happysongs.ui.base.ResultCallback;

public class UserAccountPresenter extends BasePresenter<UserAccountView> {

    /**
     * The request sent is checkMobileRegistered with the given type and mobile; its string result
     * is passed to showMessage as it stands, not interpreted here.
     */
    public void sendCode(int type, String mobile) {

        if (!isViewAttached()) return;

        getView().showLoading();

        HappySongsApi.checkMobileRegistered(type, mobile, new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                onCodeSent(result);
            }

            // The attachment check runs when the result arrives, not when the request was made.
            private void onCodeSent(String result) {

                if (isViewAttached()) {
                    getView().showMessage(result);
                }
            }

            @Override
            public void onFailure(String msg) {
                if (isViewAttached()) {
                    getView().showToast(msg);
                }
            }

            @Override
            public void onLoadError() {

                if (isViewAttached()) {
                    getView().showLoadError();
                }
            }

            // The loading indicator shown before the call is hidden only here, not in the success
            // or failure paths.
            @Override
            public void onComplete() {

                if (isViewAttached()) {
                    getView().hideLoading();
                }
            }
        });
    }

    /**
     * On success the returned user goes to showUserInfo; the presenter keeps no reference to it.
     */
    public void register(String mobile, String password, String code) {

        if (!isViewAttached()) return;

        getView().showLoading();

        HappySongsApi.register(mobile, password, code, new ResultCallback<UserEntity>() {
            @Override
            public void onSuccess(UserEntity result) {

                if (isViewAttached()) {
                    getView().showUserInfo(result);
                }
            }

            @Override
            public void onFailure(String msg) {
                if (isViewAttached()) {
                    getView().showToast(msg);
                }
            }

            @Override
            public void onLoadError() {

                if (isViewAttached()) {
                    getView().showLoadError();
                }
            }

            @Override
            public void onComplete() {

                if (isViewAttached()) {
                    getView().hideLoading();
                }
            }
        });

    }


    /**
     * Same flow as register, but a successful result goes to showUpdateResult instead of
     * showUserInfo.
     */
    public void changePassword(String mobile, String password, String code) {

        if (!isViewAttached()) return;

        getView().showLoading();

        HappySongsApi.changePassword(mobile, password, code, new ResultCallback<UserEntity>() {
            @Override
            public void onSuccess(UserEntity result) {

                if (isViewAttached()) {
                    getView().showUpdateResult(result);
                }
            }

            @Override
            public void onFailure(String msg) {
                if (isViewAttached()) {
                    getView().showToast(msg);
                }
            }

            @Override
            public void onLoadError() {

                if (isViewAttached()) {
                    getView().showLoadError();
                }
            }

            @Override
            public void onComplete() {

                if (isViewAttached()) {
                    getView().hideLoading();
                }
            }
        });
    }
}
