/*
 * Screen contract for UserAccountPresenter: registration result, code-request message and
 * password-change result, plus inherited loading states.
 */
package com.mirira.happysongs.ui.userCenter;

import com.mirira.happysongs.model.UserEntity;
import com.mirira.happysongs.ui.base.LoadingView;

public interface UserAccountView extends LoadingView {

    void showUserInfo(UserEntity userEntity);

    void showMessage(String msg);

    void showUpdateResult(UserEntity userEntity);
}
