/*
 * View contract for login: shows the logged-in user, plus inherited loading states.
 */
package com.mirira.happysongs.ui.userCenter;

import com.mirira.happysongs.model.UserEntity;
import com.mirira.happysongs.ui.base.LoadingView;

public interface UserInfoView extends LoadingView {


    void showUserInfo(UserEntity userEntity);
}
