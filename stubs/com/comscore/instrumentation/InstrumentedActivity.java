// Stands in for comScore's InstrumentedActivity (not served here): a plain Activity that reports nothing.
package com.comscore.instrumentation;

import android.app.Activity;

public class InstrumentedActivity extends Activity {
}
