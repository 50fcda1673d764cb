/*
 * Forwards search launches to EmailFront by copying the incoming intent with its action, data and
 * extras, then finishes itself so it never stays on the back stack.
 */
package com.pelvitec.Z7.app.email;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class GlobalSearchActivity extends Activity {
    /** Called when the activity is first created. */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent nextIntent=new Intent(getIntent());
        nextIntent.setClass(getApplicationContext(), EmailFront.class);
        startActivity(nextIntent);
        finish();
    }
}
