package com.pelvitec.Z7.app.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.microsoft.widget.ProvProgressAnimation;

/**
 * The app's sync progress animation; the same animation as the provisioning screens use.
 */
public class ProgressAnimation extends ProvProgressAnimation {

    public ProgressAnimation(Context context) {
        super(context);
    }

    public ProgressAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
