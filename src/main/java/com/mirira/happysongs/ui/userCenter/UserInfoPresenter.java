/*
 * Runs the login request for a UserInfoView: it returns early without an attached view, shows
 * loading and calls HappySongsApi.login with a callback. Success goes to showUserInfo, failures to
 * a toast, load errors to the error view, and completion hides loading. Each branch checks
 * attachment again because the view may detach before the response.
 */
package com.mirira.happysongs.ui.userCenter;

import com.mirira.happysongs.api.HappySongsApi;
import com.mirira.happysongs.model.UserEntity;
import com.mirira.happysongs.ui.base.BasePresenter;
import com.mirira.happysongs.ui.base.ResultCallback;

public class UserInfoPresenter extends BasePresenter<UserInfoView> {

    public void login(String loginName, String password) {

        if (!isViewAttached()) return;

        getView().showLoading();

        HappySongsApi.login(loginName, password, new ResultCallback<UserEntity>() {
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


}
