/*
 * Activity that closes itself immediately on creation, with its transition animation suppressed.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.os.Bundle;

public class VoiceReturnActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    finish();
    overridePendingTransition(0, 0);
  }
}
