/*
 * Immediately starts the plaza screen with the "sticker" argument, then finishes itself with no
 * transition, showing nothing of its own.
 */
package com.daldenia.cn;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class StickerPlazaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(PlazaActivity.intent(this, "sticker"));
        finish();
        overridePendingTransition(0, 0);
    }
}
