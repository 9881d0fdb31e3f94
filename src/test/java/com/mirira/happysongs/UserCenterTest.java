/*
 * Drives the user centre against the test server. `newUser` registers a fresh mobile through
 * HappySongsApi via `call`, then saves the user with UserSession, which the centre reads. `centre`
 * builds UserCenterActivity, and `tab` clicks a tab and checks fragment visibility and text
 * colours. The tests cover the baby profile (nickname, birthday, sex, avatar from gallery and
 * camera, logout), the orders list (filled from server purchases and from `showOrderGoods`
 * directly), the about tab, and how UserSession stores a single user.
 */
package com.mirira.happysongs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.guiying.module.common.utils.StringUtils;
import com.mirira.happysongs.adapter.UserOrderAdapter;
import com.mirira.happysongs.api.HappySongsApi;
import com.mirira.happysongs.database.UserDataDao;
import com.mirira.happysongs.fragment.UserOrderFragment;
import com.mirira.happysongs.model.GoodEntity;
import com.mirira.happysongs.model.OrderEntity;
import com.mirira.happysongs.model.UserEntity;
import com.mirira.happysongs.ui.base.ResultCallback;
import com.mirira.happysongs.ui.userCenter.UserCenterActivity;
import com.mirira.happysongs.util.UserSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/** The user centre: tabs, baby profile, orders, about; and the user store the session rests on. */
public class UserCenterTest extends AppHost {
    /**
     * Parallel arrays indexed by tab position: 0 is baby, 1 is orders, 2 is about.
     */
    private static final String[] TAGS = {"babyFragment", "orderFragment", "aboutFragment"};
    private static final int[] TABS = {R.id.rb_baby, R.id.rb_order, R.id.rb_about};
    private static final int[] TEXTS = {R.id.tv_baby, R.id.tv_order, R.id.tv_about};

    /**
     * Turns a callback request into a returned value. Failure and load error throw AssertionError,
     * and a success carrying null never satisfies the wait.
     */
    private static <T> T call(Consumer<ResultCallback<T>> request) throws Exception {
        final AtomicReference<T> result = new AtomicReference<>();
        request.accept(new ResultCallback<T>() {
            public void onSuccess(T data) {
                result.set(data);
            }

            public void onFailure(String message) {
                throw new AssertionError(message);
            }

            public void onLoadError() {
                throw new AssertionError("load error");
            }

            public void onComplete() {
            }
        });
        waitFor(() -> result.get() != null);
        return result.get();
    }

    /** Registers a new user on the server and logs it in. */
    private static UserEntity newUser() throws Exception {
        final String mobile = AccountTest.newMobile();
        // The registration check runs before register. The explicit type witness lets the lambda
        // infer T, and the result is discarded.
        UserCenterTest.<String>call(cb -> HappySongsApi.checkMobileRegistered(0, mobile, cb));
        UserEntity user = call(cb -> HappySongsApi.register(mobile, "secret1", server.codeFor(mobile), cb));
        UserSession.saveUser(user);
        return user;
    }

    private static UserCenterActivity centre() {
        return Robolectric.buildActivity(UserCenterActivity.class).setup().get();
    }

    private static void click(View v) {
        // The toast is reset before clicking so that getTextOfLatestToast can only report a toast
        // raised by this click. Idling the main looper then runs the work the click posted.
        ShadowToast.reset();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps tab i and checks that only its fragment shows, in user_frameLayout, with only its text highlighted. */
    private static Fragment tab(UserCenterActivity c, int i) {
        click(c.findViewById(TABS[i]));
        int pre = c.getResources().getColor(R.color.user_center_txt_pre_color);
        int nor = c.getResources().getColor(R.color.user_center_txt_nor_color);
        // The chosen tab's fragment must be visible and highlighted. Every other tab's fragment
        // must be hidden, or null if never opened, and shown in the normal colour. For example, on
        // a fresh centre, tab(c, 1) leaves babyFragment hidden and aboutFragment null.
        for (int j = 0; j < TAGS.length; j++) {
            Fragment f = c.getSupportFragmentManager().findFragmentByTag(TAGS[j]);
            assertTrue(TAGS[j], j == i ? f.isVisible() : f == null || f.isHidden());
            assertEquals(TAGS[j], j == i ? pre : nor, ((TextView) c.findViewById(TEXTS[j])).getCurrentTextColor());
        }
        Fragment f = c.getSupportFragmentManager().findFragmentByTag(TAGS[i]);
        // Confirms the fragment's view was attached inside user_frameLayout.
        assertEquals(R.id.user_frameLayout, ((View) f.getView().getParent()).getId());
        return f;
    }

    @Test
    public void tabsSwitch() throws Exception {
        newUser();
        UserCenterActivity c = centre();
        Fragment baby = c.getSupportFragmentManager().findFragmentByTag(TAGS[0]);
        assertTrue(baby.isVisible());
        tab(c, 1);
        tab(c, 2);
        // assertSame proves the baby fragment is reused when shown again, not recreated.
        assertSame(baby, tab(c, 0));
    }

    @Test
    @Config(qualifiers = "+xxhdpi") // the 300x300 avatar is in pixels, whatever the screen's density
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void babyProfile() throws Exception {
        UserEntity user = newUser();
        UserCenterActivity c = centre();
        EditText nick = c.findViewById(R.id.et_nickname);
        nick.setText("小星星");
        // The done action on the keyboard is what triggers the nickname update, and its toast is
        // checked next.
        nick.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> "小星星".equals(UserSession.getCurrentUser().getBaby_nikename()));
        assertEquals("用户更新成功...", ShadowToast.getTextOfLatestToast());

        TextView birth = c.findViewById(R.id.tv_data);
        click(birth);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        DatePicker picker = dialog.findViewById(R.id.date_picker);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // A date one day ahead is refused with a toast, and the picker dialog stays open.
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        click(dialog.findViewById(R.id.date_picker_finish_text));
        assertEquals("选择时间不能大于当前时间", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // DatePicker months count from zero, so month 2 shows as "2020-03-05".
        picker.updateDate(2020, 2, 5);
        click(dialog.findViewById(R.id.date_picker_finish_text));
        assertEquals("2020-03-05", birth.getText().toString());
        assertFalse(dialog.isShowing());
        waitFor(() -> "2020-03-05".equals(UserSession.getCurrentUser().getBaby_birth()));

        click(c.findViewById(R.id.image_girl));
        // Tapping the girl image stores baby sex "1".
        waitFor(() -> "1".equals(UserSession.getCurrentUser().getBaby_sex()));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(c.findViewById(R.id.iv_head));
        click(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.head_1_btn));
        // The picked image is 640 px and the cropped one 200 px. The crop is within 300 px, so it
        // should upload unchanged.
        byte[] picked = jpeg(640), cropped = jpeg(200);
        Uri media = Uri.parse("content://media/external/images/media/7");
        shadowOf(c.getContentResolver()).registerInputStream(media, new ByteArrayInputStream(picked));
        // The first request is the gallery pick, answered with the registered media URI and no
        // photo written.
        assertEquals(Intent.ACTION_PICK, answer(c, new Intent().setData(media), null).getAction());
        // The next request is the crop. Its data URI reads back the picked bytes, and the 200 px
        // result is written to its output.
        Intent crop = answer(c, null, cropped);
        assertArrayEquals(picked, read(c.getContentResolver().openInputStream(crop.getData())));
        waitFor(() -> !StringUtils.isEmpty(UserSession.getCurrentUser().getAvater()));
        assertEquals(user.getUid(), UserSession.getCurrentUser().getUid());
        URL avatar = new URL(UserSession.getCurrentUser().getAvater());
        // The avatar URL serves exactly the cropped bytes.
        assertArrayEquals(cropped, read(avatar.openStream()));
        // The camera: a crop wider than 300 px is scaled to 300x300 before the upload.
        click(c.findViewById(R.id.iv_head));
        click(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.head_0_btn));
        // The camera flow first asks for a capture, answered with a 640 px photo. It then asks for
        // a crop, answered with 480 px, which must end up scaled to 300x300.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, answer(c, null, jpeg(640)).getAction());
        answer(c, null, jpeg(480));
        // The avatar URL stays the same, so the wait reads it until the upload has replaced the
        // 200 px image.
        waitFor(() -> ImageIO.read(avatar).getWidth() == 300 && ImageIO.read(avatar).getHeight() == 300);

        click(c.findViewById(R.id.but_out));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertNull(UserSession.getCurrentUser());
    }

    /** Answers the screen the centre started for a result, first writing the photo where it asked for one. */
    private static Intent answer(UserCenterActivity c, Intent result, byte[] photo) throws Exception {
        // Takes the next activity the centre started for a result. A photo can only be written
        // when that request carries an EXTRA_OUTPUT URI.
        Intent request = shadowOf(c).getNextStartedActivityForResult().intent;
        if (photo != null) {
            try (OutputStream out = c.getContentResolver().openOutputStream((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                out.write(photo);
            }
        }
        // Delivers RESULT_OK with the given data, which may be null, then idles so the centre's
        // handler runs before the request is returned.
        shadowOf(c).receiveResult(request, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    /**
     * Encodes a black size-by-size square as JPEG bytes.
     */
    private static byte[] jpeg(int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    private static byte[] read(InputStream stream) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = stream) {
            byte[] buf = new byte[8192];
            // Copies until read returns no bytes, and the try closes the stream.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static RecyclerView orders(Fragment f) {
        return f.getView().findViewById(R.id.my_recycler);
    }

    private static String row(RecyclerView r, int position, int id) {
        // Measures and lays out at 1920x1000 so that view holders exist for the visible positions.
        // findViewHolderForAdapterPosition returns null for a row outside that area.
        r.measure(0, 0);
        r.layout(0, 0, 1920, 1000);
        return ((TextView) r.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private static void buy(UserEntity u, int goodsId, String payment) throws Exception {
        // Each purchase gets a distinct trade number, "T" followed by nanoTime.
        UserCenterTest.<UserEntity>call(cb -> HappySongsApi.buyGoods(u.getUid(), u.getPassword(), goodsId, "T" + System.nanoTime(), payment, cb));
    }

    private static void assertEmptyState(Fragment f) {
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.lin_msg).getVisibility());
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.tv_reset).getVisibility());
        assertEquals("没有相关信息...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ordersTabShowsPaidOrdersNewestFirst() throws Exception {
        UserEntity user = newUser();
        buy(user, 11, "支付宝");
        // Waits for the wall-clock second to tick so the second order gets a later creation time,
        // which makes the newest-first order deterministic.
        long second = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == second) Thread.sleep(20);
        buy(user, 12, "支付宝");
        buy(user, 11, "微信支付-v1.0-huawei"); // unpaid: WeChat confirms payments to the real server only
        final RecyclerView r = orders(tab(centre(), 1));
        // Three purchases give two rows, because the WeChat order stays unpaid. Goods 12, bought
        // later, comes first.
        waitFor(() -> r.getAdapter().getItemCount() == 2);
        assertEquals("英文儿歌合集", row(r, 0, R.id.textView1));
        assertEquals("经典儿歌合集", row(r, 1, R.id.textView1));
        assertEquals("支付方式：支付宝", row(r, 1, R.id.textView4));

        // A fresh user with no orders gets the empty state and an empty adapter.
        newUser();
        final Fragment empty = tab(centre(), 1);
        waitFor(() -> empty.getView().findViewById(R.id.lin_msg).getVisibility() == View.VISIBLE);
        assertEmptyState(empty);
        assertEquals(0, orders(empty).getAdapter().getItemCount());
    }

    private static OrderEntity order(int goodsId, String payment, String createAt) {
        OrderEntity o = new OrderEntity();
        o.setGoods_id(goodsId);
        o.setPayment(payment);
        o.setCreate_at(createAt);
        // The order id is payment plus creation time, which is why row 2 reads "微信支付2023-12-31
        // 23:59:59".
        o.setOrder_id(payment + createAt);
        return o;
    }

    @Test
    public void orderFilterNamingAndErrors() throws Exception {
        UserEntity user = newUser();
        UserOrderFragment f = (UserOrderFragment) tab(centre(), 1);
        waitFor(() -> f.getView().findViewById(R.id.lin_msg).getVisibility() == View.VISIBLE);
        GoodEntity a = new GoodEntity(), b = new GoodEntity();
        a.setId(11);
        a.setName("甲");
        b.setId(12);
        b.setName("乙");
        List<GoodEntity> goods = Arrays.asList(a, b);
        final OrderEntity[] tapped = {null};
        RecyclerView r = orders(f);
        ((UserOrderAdapter) r.getAdapter()).setOnItemClickListener((v, order) -> tapped[0] = order);
        // Of the four orders, the one paid by "余额" is dropped. The rest are sorted by create_at
        // descending: 2024-03-01 (goods 12, 乙), then 2024-01-02 (11, 甲), then 2023-12-31 (11).
        // Names come from the goods list matched by id.
        f.showOrderGoods(Arrays.asList(order(11, "支付宝", "2024-01-02 09:00:00"), order(12, "余额", "2024-09-01 00:00:00"),
                order(12, "微信支付-v1.0-huawei", "2024-03-01 08:00:00"), order(11, "微信支付", "2023-12-31 23:59:59")), goods);
        assertEquals(View.GONE, f.getView().findViewById(R.id.lin_msg).getVisibility());
        assertEquals(3, r.getAdapter().getItemCount());
        assertEquals("乙", row(r, 0, R.id.textView1));
        assertEquals("下单时间：2024-03-01 08:00:00", row(r, 0, R.id.textView3));
        assertEquals("甲", row(r, 1, R.id.textView1));
        assertEquals("订单编号：微信支付2023-12-31 23:59:59", row(r, 2, R.id.textView2));
        // Clicking row 1 hands the listener that order with its goods name filled in.
        r.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("甲", tapped[0].getGoods_name());
        // After a layout pass, all three rows are attached as children.
        r.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        assertEquals(3, r.getChildCount());

        ShadowToast.reset();
        // A list holding only a "余额" order filters down to nothing and shows the empty state. So
        // does a goods list with no names, and so does a null order list.
        f.showOrderGoods(Collections.singletonList(order(11, "余额", "2024-01-02 09:00:00")), goods);
        assertEmptyState(f);
        assertEquals(0, r.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        assertEquals(0, r.getChildCount());
        ShadowToast.reset();
        f.showOrderGoods(Collections.singletonList(order(11, "支付宝", "2024-01-02 09:00:00")), Collections.<GoodEntity>emptyList());
        assertEmptyState(f);
        ShadowToast.reset();
        f.showOrderGoods(null, goods);
        assertEmptyState(f);

        // A wrong saved password makes the reload fail with the login-failure toast. The message
        // stays, but the reset text is hidden.
        user.setPassword("wrong");
        UserSession.saveUser(user);
        click(f.getView().findViewById(R.id.ib_reset_load));
        waitFor(() -> "用户验证失败，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.lin_msg).getVisibility());
        assertEquals(View.GONE, f.getView().findViewById(R.id.tv_reset).getVisibility());
    }

    @Test
    public void aboutTabShowsNameAndVersion() throws Exception {
        newUser();
        UserCenterActivity c = centre();
        View about = tab(c, 2).getView();
        assertEquals(c.getString(R.string.app_name), ((TextView) about.findViewById(R.id.about_app_name)).getText().toString());
        String version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        assertNotNull(version);
        // The version label is the package's versionName prefixed with "V".
        assertEquals("V" + version, ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    /** Fills every text field of a user with its setter's name and the uid. */
    private static UserEntity filled(int uid) throws Exception {
        UserEntity u = new UserEntity();
        u.setUid(uid);
        for (Method m : UserEntity.class.getMethods()) {
            // Each String setter receives its own name followed by the uid, so users 5 and 3
            // differ in every text field.
            if (m.getName().startsWith("set") && m.getParameterTypes()[0] == String.class) m.invoke(u, m.getName() + uid);
        }
        return u;
    }

    @Test
    public void userStoreKeepsTheOneSavedUser() throws Exception {
        UserEntity first = filled(5), second = filled(3);
        UserSession.saveUser(first);
        // Saving a second user replaces the first: every String getter, and the DAO's first row,
        // match user 3. clearUser then leaves no current user.
        UserSession.saveUser(second);
        UserEntity got = UserSession.getCurrentUser();
        assertEquals(3, got.getUid());
        for (Method m : UserEntity.class.getMethods()) {
            if (m.getName().startsWith("get") && m.getReturnType() == String.class) {
                assertEquals(m.getName(), m.invoke(second), m.invoke(got));
            }
        }
        assertEquals(3, new UserDataDao(RuntimeEnvironment.getApplication()).getFirst().getUid());
        UserSession.clearUser();
        assertNull(UserSession.getCurrentUser());
    }
}
