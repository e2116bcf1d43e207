/*
 * Opens the voice tab of PlazaActivity, passing on this activity's intent extras, then finishes
 * with no transition animation.
 */
package com.daldenia.cn;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class VoicePlazaActivity extends AppCompatActivity {
    static final String EXTRA_TAB = "voice_plaza_tab";
    static final int TAB_MINE = 2;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(PlazaActivity.intent(this, "voice").putExtras(getIntent()));
        finish();
        overridePendingTransition(0, 0);
    }
}
