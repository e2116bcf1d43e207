package com.daldenia.cn;

import android.app.Activity;

/** 新世界页：应用内弹窗与充值优惠只按类型避开它，目前没有入口启动它。 */
public final class NewWorldActivity extends Activity {
}
