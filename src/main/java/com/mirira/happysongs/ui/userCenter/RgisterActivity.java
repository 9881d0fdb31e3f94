/*
 * Serves both registration and password reset, chosen by the "type" extra read into userType.
 * Sending a verification code calls UserAccountPresenter.sendCode and starts a 30-second countdown
 * on the send button, driven by handler and countdownTask. The submit button checks the phone, a
 * 4-character code and the password, then calls register or changePassword. The presenter reports
 * back through showMessage, showUserInfo and showUpdateResult; the last two save the user in
 * UserSession and call AppManager.finishOtherActivities.
 */
package com.mirira.happysongs.ui.userCenter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.mirira.happysongs.ui.base.AppManager;
import com.mirira.happysongs.ui.base.BaseActivity;
import com.mirira.happysongs.util.UserSession;

//注册、忘记密码
public class RgisterActivity extends BaseActivity implements UserAccountView {

    private UserAccountPresenter presenter;

    /**
     * Set once from the intent in initView and also passed to sendCode, so the code request
     * carries the same mode as the final submit.
     */
    private int userType = 0;//0注册 1忘记密码

    private ImageView eyeIcon;
    private EditText phoneInput;
    private EditText codeInput;
    private EditText passwordInput;
    private Button sendCodeButton;
    private Button registerButton;
    private TextView protocolText;
    private TextView secretText;

    private boolean passwordVisible = false;//密码是否可见

    private String phone = "";
    private String password = "";
    private String code = "";

    /**
     * Delay between countdown ticks, in milliseconds.
     */
    private int intervalMillis = 1000; //分段
    /**
     * Seconds left; reset to 30 on each send and lowered by one per tick.
     */
    private int countdown = 30;//从30秒开始计时

    @Override
    public int getLayoutId() {
        return R.layout.activity_rgister;
    }

    @Override
    public void initView() {
        userType = getIntent().getIntExtra("type", 0);

        eyeIcon = this.findViewById(R.id.kejian);
        phoneInput = this.findViewById(R.id.edt_activity_login_phone);
        codeInput = this.findViewById(R.id.edt_activity_login_code);
        passwordInput = this.findViewById(R.id.edt_activity_login_password);
        sendCodeButton = this.findViewById(R.id.but_code);
        registerButton = this.findViewById(R.id.but_regitser);
        protocolText = this.findViewById(R.id.tv_protocol);
        secretText = this.findViewById(R.id.tv_secret);

        if (userType == 0) {
            registerButton.setBackgroundResource(R.drawable.btn_zc);
        } else {
            registerButton.setBackgroundResource(R.drawable.logoin_btn_qdcz);
        }

        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); //隐藏密码

    }

    @Override
    public void initData() {

        this.findViewById(R.id.image_return).setOnClickListener(new View.OnClickListener() {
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
                    eyeIcon.setImageResource(R.drawable.btn_closeeyes); //设置图标图片
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD); //显示密码
                } else {//密码隐藏
                    eyeIcon.setImageResource(R.drawable.btn_eyes);
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); //隐藏密码
                }
            }
        });

        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phone = phoneInput.getText().toString().trim();
                code = codeInput.getText().toString().trim();

                if (!StringUtils.isMobile(activityContext, phone)) {
                    phoneInput.requestFocus();
                    return;
                }
                // The button is disabled right after the request whatever its outcome, so another
                // code can be requested only once the countdown ends.
                requestCode();
                countdown = 30;
                sendCodeButton.setEnabled(false);
                sendCodeButton.setBackground(null);
                sendCodeButton.setTextColor(getResources().getColor(R.color.gray_80));
                sendCodeButton.setText("重新发送(" + countdown + ")");
                // The label already reads 30; the first tick fires one interval later and shows
                // 29.
                handler.postDelayed(countdownTask, intervalMillis);
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phone = phoneInput.getText().toString().trim();
                code = codeInput.getText().toString().trim();
                password = passwordInput.getText().toString().trim();

                if (!StringUtils.isMobile(activityContext, phone)) {
                    phoneInput.requestFocus();
                    return;
                }

                // The code must be exactly 4 characters after trimming, and the password at least
                // 6.
                if (code.length() != 4) {
                    ToastUtils.showShort("验证码输入有误!");
                    codeInput.requestFocus();
                    return;
                }

                if (password.length() < 6) {
                    ToastUtils.showShort("密码输入有误!");
                    passwordInput.requestFocus();
                    return;
                }
                //注册
                if (userType == 0) {
                    register();
                } else {//重置密码
                    resetPassword();
                }
            }
        });

        protocolText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RgisterActivity.this, MyWebviewActivity.class);
                intent.putExtra("url", "http://m.kidsapp.example/about/c/agreement.html");
                intent.putExtra("title", "用户协议");
                startActivity(intent);
            }
        });

        secretText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RgisterActivity.this, MyWebviewActivity.class);
                intent.putExtra("url", "http://m.kidsapp.example/about/c/privacy.html");
                intent.putExtra("title", "隐私政策");
                startActivity(intent);
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new UserAccountPresenter();
        presenter.attachView(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending tick stops countdownTask from touching the button after the
        // activity is destroyed.
        handler.removeCallbacks(countdownTask);
        if (presenter != null) {
            presenter.detachView();
        }
    }

    /**
     * Created with the activity on the main thread, so the ticks run on the UI thread and can
     * update the button.
     */
    Handler handler = new Handler();
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // The next tick is posted before the count changes, and at zero removeCallbacks
            // cancels that just-posted tick. Trace: thirty ticks after the click the count reaches
            // 0, the label shows 重新发送(0), and in the same tick it is cleared and the button
            // restored.
            handler.postDelayed(this, intervalMillis);
            countdown--;
            sendCodeButton.setText("重新发送(" + countdown + ")");
            if (countdown == 0) {
                //终止计时器
                handler.removeCallbacks(countdownTask);
                sendCodeButton.setEnabled(true);
                //恢复按钮
                sendCodeButton.setText("");
                // Undoes the setBackground(null) from the send click by putting back the original
                // background resource.
                sendCodeButton.setBackgroundResource(R.drawable.btn_hqyzm);
            }
        }
    };


    //请求验证码
    private void requestCode() {
        presenter.sendCode(userType, phone);
    }

    //注册
    private void register() {
        presenter.register(phone, password, code);
    }

    //重置密码
    private void resetPassword() {
        presenter.changePassword(phone, password, code);
    }

    @Override
    public void showMessage(String result) {
        // Only a result of "0" counts as a sent code; any other result gives no feedback here.
        if ("0".equals(result)) {
            codeInput.requestFocus();
            ToastUtils.showShort("验证码发送成功...");
        }
    }

    @Override
    public void showUserInfo(UserEntity result) {
        if (result != null) {
            //注册成功，保存用户信息
            UserSession.saveUser(result);
            ToastUtils.showShort("注册成功...");
            AppManager.getInstance().finishOtherActivities();
        }
    }

    @Override
    public void showUpdateResult(UserEntity result) {
        if (result != null) {
            UserSession.saveUser(result);
            ToastUtils.showShort("重置密码成功...");
            AppManager.getInstance().finishOtherActivities();
        }
    }

}
