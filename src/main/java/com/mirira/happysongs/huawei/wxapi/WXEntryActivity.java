/*
 * Subclasses the imported social library's WXCallbackActivity without adding or overriding
 * anything.
 */
package com.mirira.happysongs.huawei.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
