/*
 * Baby profile view: LoadingView callbacks plus delivery of the updated user.
 */
package com.mirira.happysongs.fragment;

import com.mirira.happysongs.model.UserEntity;
import com.mirira.happysongs.ui.base.LoadingView;

public interface BabyInfoView  extends LoadingView {
    void onUserUpdated(UserEntity user);
}
