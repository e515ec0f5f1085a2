/*
 * Declares the WeChat callback entry activity, inheriting all behavior from AbsWXCallbackActivity.
 */
package cn.taltalin.ai.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
