/*
 * Presenter for the baby profile screen: each method checks that a view is attached, shows
 * loading, sends one HappySongsApi request, and routes the callback results back to the view. Both
 * requests pass a returned UserEntity to onUserUpdated, show failure messages as a toast, show a
 * load error on onLoadError and hide loading on onComplete. Every callback checks isViewAttached
 * again because the response can arrive after the view has been detached. attachView must be
 * called before either method, or the request is skipped with no feedback.
 */
package com.mirira.happysongs.fragment;

import com.mirira.happysongs.api.HappySongsApi;
import com.mirira.happysongs.model.UserEntity;
import com.mirira.happysongs.ui.base.BasePresenter;
import com.mirira.happysongs.ui.base.ResultCallback;

import java.io.File;
import java.util.List;

public class BabyInfoPresenter extends BasePresenter<BabyInfoView> {

    /**
     * Uploads the given files as the avatar for uid and pass; the fragment fills the list with one
     * image just before calling.
     */
    void updateAvatar(int uid, String pass, List<File> files) {
        if (!isViewAttached())
            return;
        getView().showLoading();
        HappySongsApi.uploadAvatar(uid, pass, files, new ResultCallback<UserEntity>() {
            @Override
            public void onSuccess(UserEntity user) {
                if (isViewAttached()) {
                    getView().onUserUpdated(user);
                }
            }

            @Override
            public void onFailure(String message) {
                if (isViewAttached()) {
                    getView().showToast(message);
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
     * Sends nick, birth and sex in one request; the fragment passes empty strings for the fields
     * it is not editing in each call.
     */
    void updateProfile(int uid, String pass, String nick, String birth, String sex) {
        if (!isViewAttached())
            return;
        getView().showLoading();
        HappySongsApi.updateUserInfo(uid, pass, nick, birth, sex, new ResultCallback<UserEntity>() {
            @Override
            public void onSuccess(UserEntity user) {
                if (isViewAttached()) {
                    getView().onUserUpdated(user);
                }
            }

            @Override
            public void onFailure(String message) {
                if (isViewAttached()) {
                    getView().showToast(message);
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
