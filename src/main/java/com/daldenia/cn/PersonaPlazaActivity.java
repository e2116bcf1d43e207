/*
 * Opens the shared plaza screen with the "persona" argument and closes itself at once with no
 * transition, so it only acts as an entry point; heat delegates to PersonaPlazaPanel.heat.
 */
package com.daldenia.cn;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class PersonaPlazaActivity extends AppCompatActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(PlazaActivity.intent(this, "persona"));
        finish();
        overridePendingTransition(0, 0);
    }

    static String heat(int value) {
        return PersonaPlazaPanel.heat(value);
    }
}
