/*
 * Shows the app name from resources and "V" followed by the installed version name in the about
 * layout.
 */
package com.mirira.happysongs.fragment;

import android.os.Bundle;
import android.widget.TextView;

import com.guiying.module.common.utils.DeviceUtil;
import com.mirira.happysongs.R;
import com.mirira.happysongs.ui.base.BaseFragment;

/**
 * 关于: the app's name and version.
 */
public class UserAboutFragment extends BaseFragment {
    private static final String ARG_PARAM1 = "param1";

    public UserAboutFragment() {
    }

    /**
     * param1 is kept in the arguments bundle, so it survives if the system recreates the fragment.
     */
    public static UserAboutFragment newInstance(String param1) {
        UserAboutFragment fragment = new UserAboutFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_user_about;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        TextView nameText = rootView.findViewById(R.id.about_app_name);
        TextView versionText = rootView.findViewById(R.id.about_version);
        nameText.setText(R.string.app_name);
        // The version name comes from DeviceUtil; for example a version name of x.y is shown as
        // Vx.y.
        versionText.setText("V" + DeviceUtil.getVersionName(context));
    }
}
