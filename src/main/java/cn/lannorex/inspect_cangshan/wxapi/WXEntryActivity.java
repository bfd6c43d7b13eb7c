/*
 * Declares an activity whose whole behavior comes from AbsWXCallbackActivity, adding no members.
 */
package cn.lannorex.inspect_cangshan.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
