package com.pelvitec.Z7.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part: on Android a spinner's setSelection reports the selected item on the next layout,
 * after the activity's onCreate; Robolectric's shadow reports it at once, inside the call.
 */
@Implements(AbsSpinner.class)
public class HostAbsSpinner extends ShadowAbsSpinner {

    @RealObject
    private AbsSpinner mSpinner;

    @Implementation
    @Override
    protected void setSelection(int position, boolean animate) {
        reflector(Spinner.class, mSpinner).setSelection(position, animate);
    }

    @Implementation
    @Override
    protected void setSelection(int position) {
        reflector(Spinner.class, mSpinner).setSelection(position);
    }

    @ForType(AbsSpinner.class)
    interface Spinner {
        @Direct
        void setSelection(int position, boolean animate);

        @Direct
        void setSelection(int position);
    }
}
