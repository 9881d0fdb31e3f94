/*
 * Phone-and-password login screen. onCreate creates a UserInfoPresenter and attaches this
 * activity; onDestroy detaches it. The login button trims and checks the inputs and calls
 * presenter.login, and the presenter answers through showUserInfo, which saves the user in
 * UserSession and opens UserCenterActivity. The register and forgot-password links open
 * RgisterActivity with type 0 or 1, and the agreement and privacy texts open MyWebviewActivity
 * with url and title extras.
 */
package com.mirira.happysongs.ui.userCenter;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.guiying.module.common.utils.StringUtils;
import com.guiying.module.common.utils.ToastUtils;
import com.mirira.happysongs.R;
import com.mirira.happysongs.model.UserEntity;
import com.mirira.happysongs.ui.base.BaseActivity;
import com.mirira.happysongs.util.UserSession;

public class LoginActivity extends BaseActivity implements UserInfoView {

    private UserInfoPresenter presenter;

    private ImageView eyeIcon;
    private EditText phoneInput;
    private EditText passwordInput;
    private Button registerLink;
    private Button forgetLink;
    private Button loginButton;
    private TextView protocolText;
    private TextView secretText;

    /**
     * Toggled by the eye icon; it starts false to match the masked input type set in initView.
     */
    private boolean passwordVisible = false;//密码是否可见

    /**
     * Hold the last trimmed input read by the login click, which login() sends to the presenter.
     */
    private String phone = "";
    private String password = "";

    @Override
    public int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    public void initView() {

        phoneInput = this.findViewById(R.id.edt_activity_login_phone);
        passwordInput = this.findViewById(R.id.edt_activity_login_password);

        eyeIcon = this.findViewById(R.id.kejian);
        registerLink = this.findViewById(R.id.but_regitser);
        forgetLink = this.findViewById(R.id.but_forget);
        loginButton = this.findViewById(R.id.but_login);
        protocolText = this.findViewById(R.id.tv_protocol);
        secretText = this.findViewById(R.id.tv_secret);

        // The password variation masks the typed characters; the eye toggle switches between this
        // and the visible-password variation.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); //隐藏密码

    }

    @Override
    public void initData() {

        this.findViewById(R.id.image_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        eyeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordVisible = !passwordVisible;//切换可见状态
                if (passwordVisible) {//密码可见
                    // The closed-eye image shows while the password is visible, because the next
                    // tap hides it again.
                    eyeIcon.setImageResource(R.drawable.btn_closeeyes); //设置图标图片
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD); //显示密码
                } else {//密码隐藏
                    eyeIcon.setImageResource(R.drawable.btn_eyes);
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); //隐藏密码
                }
            }
        });

        //注册
        registerLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RgisterActivity.class);
                // RgisterActivity reads this "type" extra: 0 selects registration and 1 selects
                // password reset.
                intent.putExtra("type", 0);
                startActivity(intent);
            }
        });

        //忘记密码
        forgetLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RgisterActivity.class);
                intent.putExtra("type", 1);
                startActivity(intent);
            }
        });

        //登录
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phone = phoneInput.getText().toString().trim();
                password = passwordInput.getText().toString().trim();

                // On false, focus moves to the phone field and no request is sent.
                if (!StringUtils.isMobile(LoginActivity.this, phone)) {
                    phoneInput.requestFocus();
                    return;
                }

                // Only a minimum length of 6 after trimming is checked, so "  12345  " is rejected
                // while any six characters pass.
                if (password.length() < 6) {
                    ToastUtils.showShort("密码输入有误!");
                    passwordInput.requestFocus();
                    return;
                }
                login();
            }
        });

        //用户协议
        protocolText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, MyWebviewActivity.class);
                // MyWebviewActivity reads both the url and title extras and calls trim on url, so
                // url must always be supplied.
                intent.putExtra("url", "http://m.kidsapp.example/about/c/agreement.html");
                intent.putExtra("title", "用户协议");
                startActivity(intent);
            }
        });

        //隐私政策
        secretText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, MyWebviewActivity.class);
                intent.putExtra("url", "http://m.kidsapp.example/about/c/privacy.html");
                intent.putExtra("title", "隐私政策");
                startActivity(intent);
            }
        });

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clicks that reach login() can only arrive after onCreate has returned, so the presenter
        // is set by then.
        presenter = new UserInfoPresenter();
        presenter.attachView(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.detachView();
        }
    }

    //用户登录
    private void login() {
        presenter.login(phone, password);
    }

    @Override
    public void showUserInfo(UserEntity result) {
        if (result != null) {
            //登录成功，保存用户信息
            UserSession.saveUser(result);
            Intent intent = new Intent(LoginActivity.this, UserCenterActivity.class);
            intent.putExtra("user", result);
            startActivity(intent);
            finish();
        }
    }


}
