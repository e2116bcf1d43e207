/*
 * Forwards straight to the privacy document through LegalDocumentActivity.openPrivacy, then
 * finishes without showing a screen of its own.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.os.Bundle;

public final class OneTapProtocolActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LegalDocumentActivity.openPrivacy(this);
        finish();
    }
}
