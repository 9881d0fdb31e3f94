/*
 * Hosts a three-tab user center where each tab button recolours its label and underline and puts a
 * fragment into one container. The order and about fragments are created on first click, and all
 * three are kept once made. Switching hides the current fragment and shows or adds the target
 * instead of replacing it. currentFragment tracks what is shown and starts as an empty Fragment,
 * so the first switch has something to hide. Activity results are forwarded to the fragment tagged
 * babyFragment.
 */
package com.mirira.happysongs.ui.userCenter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirira.happysongs.R;
import com.mirira.happysongs.fragment.UserAboutFragment;
import com.mirira.happysongs.fragment.UserBabyFragment;
import com.mirira.happysongs.fragment.UserOrderFragment;
import com.mirira.happysongs.ui.base.BaseActivity;

public class UserCenterActivity extends BaseActivity {


    LinearLayout rbBaby;
    LinearLayout rbOrder;
    LinearLayout rbAbout;
    TextView tvBaby;
    TextView tvOrder;
    TextView tvAbout;
    View vBaby;
    View vOrder;
    View vAbout;


    private FragmentManager fragmentManager;
    private UserBabyFragment babyFragment;

    private UserAboutFragment aboutFragment;

    private UserOrderFragment orderFragment;

    @Override
    public int getLayoutId() {
        return R.layout.activity_user_center;
    }

    @Override
    public void initView() {

        fragmentManager = getSupportFragmentManager();


        rbBaby = findViewById(R.id.rb_baby);
        rbOrder = findViewById(R.id.rb_order);
        rbAbout = findViewById(R.id.rb_about);


        tvBaby = findViewById(R.id.tv_baby);
        tvOrder = findViewById(R.id.tv_order);
        tvAbout = findViewById(R.id.tv_about);

        vBaby = findViewById(R.id.v_baby);
        vOrder = findViewById(R.id.v_order);
        vAbout = findViewById(R.id.v_about);


        // Built here rather than on click, because onCreate switches to it as the default tab.
        babyFragment = UserBabyFragment.newInstance("");

    }

    @Override
    public void initData() {

        findViewById(R.id.image_return).setOnClickListener((View view) -> {
            finish();
        });


        rbBaby.setOnClickListener((View view) -> {
            resetTabStyle();
            // The reset runs first so only the clicked tab ends up in the selected colour, which
            // is used for both text and underline.
            int color = getResources().getColor(R.color.user_center_txt_pre_color);

            tvBaby.setTextColor(color);
            vBaby.setBackgroundColor(color);

            // Created only if missing; an existing instance is reused so its state survives tab
            // changes.
            if (babyFragment == null) {
                babyFragment = UserBabyFragment.newInstance("");
            }

            switchFragment(babyFragment,"babyFragment");
        });


        rbOrder.setOnClickListener((View view) -> {
            resetTabStyle();
            int color =getResources().getColor(R.color.user_center_txt_pre_color);
            tvOrder.setTextColor(color);
            vOrder.setBackgroundColor(color);
            if (orderFragment == null) {
                orderFragment = UserOrderFragment.newInstance("");
            }
            switchFragment(orderFragment,"orderFragment");

        });


        rbAbout.setOnClickListener((View view) -> {
            resetTabStyle();
            int color =getResources().getColor(R.color.user_center_txt_pre_color);
            tvAbout.setTextColor(color);
            vAbout.setBackgroundColor(color);
            if (aboutFragment == null) {
                aboutFragment = UserAboutFragment.newInstance("");
            }
            switchFragment(aboutFragment,"aboutFragment");

        });


    }
    /**
     * The fragment currently visible; switchFragment compares against it so a click on the tab
     * already showing does nothing.
     */
    private Fragment currentFragment = new Fragment();

    /** Puts all tabs back into their unselected colours. */
    void resetTabStyle(){

        int color = getResources().getColor(R.color.user_center_txt_nor_color);

        tvBaby.setTextColor(color);
        tvOrder.setTextColor(color);
        tvAbout.setTextColor(color);

        vBaby.setBackgroundColor(color);
        vOrder.setBackgroundColor(color);
        vAbout.setBackgroundColor(color);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        switchFragment(babyFragment,"babyFragment");
    }

    /**
     * Does nothing when the target is null or already current. Otherwise one transaction hides the
     * current fragment and either adds the target under toTag and shows it, or only shows it if it
     * is already added. The tag is what onActivityResult later looks up.
     */
    private void switchFragment(Fragment to, String toTag){


       if(to != null && currentFragment != null && currentFragment!=to){

           FragmentTransaction transaction = fragmentManager.beginTransaction();
           transaction.hide(currentFragment);
           currentFragment = to;


           if (!to.isAdded()) {
               transaction.add(R.id.user_frameLayout, to, toTag).show(to).commit();
           } else {
               transaction.show(to).commit();
           }

       }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go only to the fragment added under the babyFragment tag, whichever tab is
        // showing.
        Fragment fragment =   fragmentManager.findFragmentByTag("babyFragment");
        fragment.onActivityResult(requestCode,resultCode,data);


    }
}
