package com.mirira.happysongs.util;

import com.guiying.module.common.utils.ContextUtils;
import com.mirira.happysongs.database.UserDataDao;
import com.mirira.happysongs.model.UserEntity;

/**
 * The logged-in user, kept as the one row of UserDataDao; null when nobody is logged in.
 */
public class UserSession {

    public static UserEntity getCurrentUser() {
        return dao().getFirst();
    }

    public static void saveUser(UserEntity user) {
        UserDataDao dao = dao();
        dao.deleteAll();
        dao.insert(user);
    }

    public static void clearUser() {
        dao().deleteAll();
    }

    private static UserDataDao dao() {
        return UserDataDao.getInstance(ContextUtils.getContext());
    }
}
