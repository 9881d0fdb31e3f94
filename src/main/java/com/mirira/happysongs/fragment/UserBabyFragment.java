/*
 * Fragment for editing the signed-in user's baby profile (nickname, birth date, gender and avatar)
 * with a logout option. onViewCreated wires the widgets, and onActivityCreated fills them from the
 * session user and creates the BabyInfoPresenter that the click handlers call. Every edit sends a
 * request through the presenter, and onUserUpdated redraws the gender icons and avatar from the
 * returned user and stores it in UserSession. The avatar path runs from the choice dialog through
 * PhotoHelper's take or pick, crop and result callbacks, shrinks wide images to a 300x300 PNG on
 * external storage, and uploads the single resulting file.
 */
package com.mirira.happysongs.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.guiying.module.common.utils.DateUtils;
import com.guiying.module.common.utils.PhotoHelper;
import com.guiying.module.common.utils.PreferenceHelper;
import com.guiying.module.common.utils.StringUtils;
import com.guiying.module.common.utils.ToastUtils;
import com.mirira.happysongs.R;
import com.mirira.happysongs.model.UserEntity;
import com.mirira.happysongs.ui.base.AppManager;
import com.mirira.happysongs.ui.base.BaseFragment;
import com.mirira.happysongs.util.UserSession;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 宝宝信息
 */

public class UserBabyFragment extends BaseFragment implements BabyInfoView {

    private static final String ARG_PARAM1 = "param1";
    private String mParam1;
    private TextView birthText;
    private EditText nicknameEdit;
    private ImageView avatarView, boyView, girlView;
    private Button logoutButton;
    /**
     * Read once when the fragment is constructed; its uid and password sign every request this
     * fragment sends.
     */
    private UserEntity currentUser = UserSession.getCurrentUser();
    private BabyInfoPresenter presenter;
    /**
     * The boy and girl handlers send a request only when this differs from the icon tapped; it is
     * set from the session user on start and from each server reply.
     */
    private int gender = 0; //0:男 1：女
    private static final int PERMISSION_REQUEST_CODE = 100; //权限CODE
    private static final int COMPRESS_QUALITY = 100; // 压缩质量。最大100，不压缩
    private static final int SETTINGS_REQUEST_CODE = 300; //系统权限管理页面code
    /**
     * Files for the next avatar upload; created in onViewCreated, then cleared and refilled with
     * exactly one file before each upload.
     */
    private List<File> selectedFiles;

    public UserBabyFragment() {
    }

    public static UserBabyFragment newInstance(String param1) {
        UserBabyFragment fragment = new UserBabyFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.selectedFiles = new ArrayList<>();
        boyView = view.findViewById(R.id.image_boy);
        girlView = view.findViewById(R.id.image_girl);
        boyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a switch away from girl (1) sends a request, with sex as the string "0" and
                // empty nickname and birth; the icons change only when onUserUpdated receives the
                // reply.
                if (gender == 1)
                    presenter.updateProfile(currentUser.getUid(), currentUser.getPassword(), "", "", "0");
            }
        });
        girlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gender == 0)
                    presenter.updateProfile(currentUser.getUid(), currentUser.getPassword(), "", "", "1");

            }
        });
        nicknameEdit = view.findViewById(R.id.et_nickname);
        birthText = view.findViewById(R.id.tv_data);
        birthText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBirthPicker();
            }
        });
        nicknameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, Send or a hardware Enter key counts as submit; both branches return false,
                // so the system's default action handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (currentUser != null)
                        presenter.updateProfile(currentUser.getUid(), currentUser.getPassword(), nicknameEdit.getText().toString().trim(), "", "");
                    return false;
                }
                return false;
            }
        });
        logoutButton = view.findViewById(R.id.but_out);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLogoutDialog();
            }
        });
        this.avatarView = view.findViewById(R.id.iv_head);
        if (!StringUtils.isEmpty(currentUser.getAvater())) {
            // Appending "?t=" and the stored AVATER_UPDATE value makes the URL change whenever
            // that value changes, so the image loader does not serve a cached older avatar.
            String time = PreferenceHelper.getInstance().getString("AVATER_UPDATE");
            com.guiying.module.common.glide.ImageLoader.load(context, currentUser.getAvater() + "?t=" + time, this.avatarView, R.drawable.ic_default_head);
        }
        this.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHeadDialog();
            }
        });
    }


    /**
     * 设置头像
     */
    void showHeadDialog() {
        // show() comes first so the dialog's default layout is already installed, and
        // setContentView then replaces it with the dialog_head bottom layout.
        final AlertDialog mAlertDialog = new AlertDialog.Builder(getActivity()).create();
        mAlertDialog.show();
        Window window = mAlertDialog.getWindow();
        window.setContentView(R.layout.dialog_head);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.date_picker_Animation);
        TextView popCamera = window.findViewById(R.id.head_0_btn);
        TextView popPic = window.findViewById(R.id.head_1_btn);
        TextView popCancel = window.findViewById(R.id.head_2_btn);

        popCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mAlertDialog) {
                    mAlertDialog.dismiss();
                }
                // The camera option starts at once with no permission request; its result comes
                // back through onActivityResult.
                PhotoHelper.getInstance().takePhoto(getActivity());
            }
        });
        popPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mAlertDialog) {
                    mAlertDialog.dismiss();
                }
                // The gallery option first requests the CAMERA permission under
                // PERMISSION_REQUEST_CODE, and only a grant carrying that code opens the picker.
                AndPermission.with(getActivity())
                        .requestCode(PERMISSION_REQUEST_CODE)
                        .permission(Permission.CAMERA)
                        .callback(new PermissionListener() {
                            @Override
                            public void onSucceed(int requestCode, @NonNull List<String> list) {
                                if (requestCode == PERMISSION_REQUEST_CODE)
                                    PhotoHelper.getInstance().pickPhoto(getActivity());
                            }

                            @Override
                            public void onFailed(int requestCode, @NonNull List<String> list) {
                                if (requestCode == PERMISSION_REQUEST_CODE)
                                    ToastUtils.showShort("你拒绝了我们的权限申请，真是不能愉快的玩耍了！");
                                //用户选择不再提示申请权限，跳转系统设置页面
                                if (AndPermission.hasAlwaysDeniedPermission(getActivity(), list)) {
                                    // SETTINGS_REQUEST_CODE lets onActivityResult show a reminder
                                    // when the user comes back from the system settings screen.
                                    AndPermission.defaultSettingDialog(getActivity(), SETTINGS_REQUEST_CODE).show();
                                }
                            }
                        })
                        .rationale(new RationaleListener() {
                            @Override
                            public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                                AndPermission.rationaleDialog(getActivity(), rationale).show();
                            }
                        })
                        .start();
            }
        });
        popCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mAlertDialog) {
                    mAlertDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from settings only adds a reminder toast; every result, that one included,
        // is still passed to PhotoHelper, whose callbacks drive the photo flow.
        if (requestCode == SETTINGS_REQUEST_CODE) {
            ToastUtils.showShort("权限申请失败,您到设置页面手动授权，否则功能无法正常使用！");
        }
        PhotoHelper.getInstance().onActivityResult(getActivity(), requestCode, resultCode, data, new PhotoHelper.Callback() {
            @Override
            public void onPhotoTaken(String path) {
                //成功获取到图片的路径
                ToastUtils.showLong("照片存放在：" + path);
                // A taken photo goes to cropping just like a picked one, and the crop result
                // arrives in onPhotoCropped.
                PhotoHelper.getInstance().cropPhoto(getActivity(), path);
            }

            @Override
            public void onPhotoPicked(String path) {
                PhotoHelper.getInstance().cropPhoto(getActivity(), path);
            }

            @Override
            public void onPhotoCropped(String path) {
                Log.e("======path==", "=========" + path);
                //截取完成后的文件
                File scaledFile=null;
                File file = new File(path);
                try {
                    if (file.exists()) {
                        // If decoding fails, bm is null and getWidth throws; the catch swallows it
                        // and the cropped file is uploaded as it is.
                        Bitmap bm = BitmapFactory.decodeFile(path);
                        BitmapDrawable bd = new BitmapDrawable(getResources(), bm);
                        int w = bm.getWidth();
                        Log.e("file=====w==", "=========" + w);
                        // Only images wider than 300 pixels are shrunk, to exactly 300x300, so a
                        // crop exactly 300 wide goes up unchanged; the scaled copy overwrites
                        // p4.png in the external storage root each time.
                        if (w > 300) {
                            Drawable d2 = scaleDrawable(bd, 300, 300);
                            //保存缩率图到存储卡
                            saveDrawable(d2, "p4.png", Bitmap.CompressFormat.PNG);
                            scaledFile = new File(Environment.getExternalStorageDirectory(), "p4.png");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                selectedFiles.clear(); //一定要先清空
                // Falls back to the cropped file when no scaled copy was made or saving it failed,
                // so the upload always carries exactly one file.
                if (scaledFile != null && scaledFile.exists()) {
                    selectedFiles.add(scaledFile);
                } else {
                    selectedFiles.add(file);
                }
                uploadHead();
            }
        });
    }

    void uploadHead() {
        // Sends whatever selectedFiles holds at call time; onPhotoCropped fills it just before
        // calling.
        presenter.updateAvatar(currentUser.getUid(), currentUser.getPassword(), this.selectedFiles);
    }

    /**
     * 保存Drawable对象为图片
     *
     * @param d      Drawable对象
     * @param name   保存到存储卡的文件名
     * @param format 保存的格式
     */
    public void saveDrawable(Drawable d, String name, Bitmap.CompressFormat format) {
        //获得d的Bitmap对象
        Bitmap bitmap = drawableToBitmap(d);
        // The drawable is first rendered to a bitmap at its intrinsic size, and that bitmap is
        // what gets written under name.
        saveBitmap(bitmap, name, format);
    }


    /**
     * 保存Bitmap对象为图片
     *
     * @param bitmap Bitmap对象
     * @param name   保存到存储卡的文件名
     * @param format 保存的格式
     */
    public void saveBitmap(Bitmap bitmap, String name, Bitmap.CompressFormat format) {
        //转换为文件对象
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // Errors are printed and the file is deleted, so the caller's exists check doesn't take an
        // older or partly written file.
        try {
            if (!file.exists())
                file.createNewFile();
            // createNewFile only matters for a missing file; FileOutputStream truncates an
            // existing one, so an earlier p4.png is replaced in full.
            FileOutputStream fos = new FileOutputStream(file);
            //写入文件
            bitmap.compress(format, COMPRESS_QUALITY, fos);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
        }
    }

    /**
     * Drawable转换成Bitmap
     *
     * @param drawable Drawable对象
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth(); //获取对象的宽度，如果有的话
        int height = drawable.getIntrinsicHeight(); //获取对象的高度，如果有的话
        // Drawables that are not fully opaque get ARGB_8888 to keep alpha; opaque ones use
        // RGB_565, which has no alpha and takes 2 bytes per pixel instead of 4.
        Bitmap.Config config =
                drawable.getOpacity() != PixelFormat.OPAQUE ?
                        Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        // createBitmap throws for a width or height of 0 or less, and a drawable without an
        // intrinsic size reports -1.
        Bitmap bitmap = Bitmap.createBitmap(width, height, config); //构建对象

        //创建对象的画布
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height); //设置显示区域
        drawable.draw(canvas); //通过画布绘制Drawable

        return bitmap;
    }

    //缩放图片
    private Drawable scaleDrawable(Drawable d, int w, int h) {
        //获取drawable的original w/h
        int oldw = d.getIntrinsicWidth();
        int oldh = d.getIntrinsicHeight();
        //drawable转换成bitmap
        Bitmap oldbmp = drawableToBitmap(d);
        //创建操作图片是用的matrix对象
        Matrix matrix = new Matrix();
        //计算缩放比例
        float sx = ((float) w / oldw);
        // Each axis is scaled on its own, so the aspect ratio is not kept: a 600x400 image gets sx
        // 0.5 and sy 0.75 and comes out 300x300.
        float sy = ((float) h / oldh);
        //设置缩放比例
        matrix.postScale(sx, sy);
        //建立新的bitmap，其内容是对原bitmap的缩放后的图
        Bitmap newbmp = Bitmap.createBitmap(oldbmp, 0, 0, oldw, oldh, matrix, true);
        return new BitmapDrawable(getResources(), newbmp);
    }

    void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle("提示");
        builder.setMessage("是否退出当前帐号");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The stored user is cleared before AppManager finishes the other activities.
                UserSession.clearUser();
                AppManager.getInstance().finishOtherActivities();
            }
        });
        builder.create();
        builder.show();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The widgets are filled here because onViewCreated, which runs earlier, has already found
        // them.
        if (currentUser != null) {
            String nickname = currentUser.getBaby_nikename();
            if (!StringUtils.isEmpty(nickname))
                this.nicknameEdit.setText(nickname.trim());
            String time = currentUser.getBaby_birth();
            if (!StringUtils.isEmpty(time))
                this.birthText.setText(time.trim());
            // Any value other than 0 selects the girl icon, so only 0 shows boy as selected.
            gender = StringUtils.toInt(currentUser.getBaby_sex());
            if (gender == 0) {
                this.boyView.setImageResource(R.drawable.btn_boy_pre);
                this.girlView.setImageResource(R.drawable.btn_girl_nor);
            } else {
                this.boyView.setImageResource(R.drawable.btn_boy_nor);
                this.girlView.setImageResource(R.drawable.btn_girl_pre);
            }
        }
        // The presenter exists only from this point on; the listeners set in onViewCreated call it
        // when tapped.
        presenter = new BabyInfoPresenter();
        presenter.attachView(this);
    }

    /**
     * 出生日期设置
     */
    void showBirthPicker() {
        final AlertDialog mAlertDialog = new AlertDialog.Builder(getActivity()).create();
        mAlertDialog.show();
        Window window = mAlertDialog.getWindow();
        window.setContentView(R.layout.dialog_date_pick_view);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.date_picker_Animation);
        TextView textView = window.findViewById(R.id.date_picker_finish_text);
        final DatePicker datePicker = window.findViewById(R.id.date_picker);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DatePicker months are zero-based, hence the +1, and %02d pads both fields, so
                // month index 0 and day 5 become "-01-05" after the year.
                String birth = String.format("%d-%02d-%02d", datePicker.getYear(),
                        datePicker.getMonth() + 1,
                        datePicker.getDayOfMonth());
                // A birth date later than the current date, as parsed by DateUtils, shows a toast
                // and leaves the dialog open without sending a request.
                long now = DateUtils.toTimeMillis(DateUtils.getCurrentDate());
                if (DateUtils.toTimeMillis(birth) > now) {
                    ToastUtils.showShort("选择时间不能大于当前时间", context);
                    return;
                }
                // The label is set before the server answers, and onUserUpdated does not rewrite
                // it.
                birthText.setText(birth);

                if (null != mAlertDialog) {
                    mAlertDialog.dismiss();
                }
                // Only birth is sent; nickname and sex go as empty strings.
                presenter.updateProfile(currentUser.getUid(), currentUser.getPassword(), "", birth, "");
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_user_baby;
    }

    @Override
    public void onUserUpdated(UserEntity user) {
        // A null user is ignored, so the icons and the stored session stay as they were.
        if (user != null) {
            gender = StringUtils.toInt(user.getBaby_sex());
            if (gender == 0) {
                this.boyView.setImageResource(R.drawable.btn_boy_pre);
                this.girlView.setImageResource(R.drawable.btn_girl_nor);
            } else {
                this.boyView.setImageResource(R.drawable.btn_boy_nor);
                this.girlView.setImageResource(R.drawable.btn_girl_pre);
            }
            String url = user.getAvater();

            if (!StringUtils.isEmpty(url)) {
                // Uses the same AVATER_UPDATE cache-busting suffix as onViewCreated.
                String time = PreferenceHelper.getInstance().getString("AVATER_UPDATE");
                com.guiying.module.common.glide.ImageLoader.load(context, user.getAvater() + "?t=" + time, this.avatarView, R.drawable.ic_default_head);
            }
            //保存到本地
            UserSession.saveUser(user);
            ToastUtils.showShort("用户更新成功...");
        }
    }
}
