package com.pelvitec.Z7.app.widget.prefs;

import android.content.Context;
import android.util.AttributeSet;

import com.pelvitec.Z7.app.CustomAlertDialog;

/**
 * A custom ListPreference implementation for aliases.
 * Its dialog shows a progress animation, which can be stopped by calling <code>stopProgressAnimation()</code>.
 */
public class CustomAliasListPreference extends CustomListPreference {
    
    private static final String TAG = "CustomAliasListPreference";
    
    public CustomAliasListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Can be called to stop animation, if it was started
     */
    public void stopProgressAnimation() {
        
        // A null builder means there is no dialog animation to stop, so the call does nothing.
        CustomAlertDialog.Builder customDialogBuilder = getCustomAlertDialgBuilder();
            
        if (customDialogBuilder != null) {
            
            customDialogBuilder.stopProgressAnimation();
        }
    }
    
    /**
     * {@inheritDoc}
     * Additionally enables the progress animation of the dialog
     */
    @Override
    protected void onPrepareDialogBuilder(CustomAlertDialog.Builder builder) {
        
        super.onPrepareDialogBuilder(builder);
        
        // This is set each time a dialog is prepared, so every new dialog animates until
        // stopProgressAnimation() is called.
        builder.setHasProgressAnimation(true);
    }
}
