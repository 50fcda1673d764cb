/*
 * Lets the user choose the app lock password during provisioning. displayUI builds the screen,
 * shows the Next button, sets the heading and suggestion text, and wires a checkbox that shows or
 * hides both password fields. Next passes both field values to AppLock.validateAndSavePassword.
 * Only a true return sets RESULT_OK and finishes; on false the screen stays open.
 */
package com.pelvitec.Z7.app.provisioning;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AppLock;
import com.pelvitec.Z7.app.AppLockPasswordSelection;

public class ProvAppLock extends android.app.Activity {
  
  public static String TAG = "ProvAppLock";
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      displayUI();
  }

  /**
   * The fields are looked up on every click, so the listener reads whatever is in the current
   * layout.
   */
  private View.OnClickListener mNextListener = new View.OnClickListener() {

    public void onClick(View button) {
      EditText mPasswordField = (EditText)findViewById(R.id.password);
      EditText mConfirmField = (EditText)findViewById(R.id.password_repeat);

      String password = mPasswordField.getText().toString();
      String confirm = mConfirmField.getText().toString();
      // On false, no result is set and the activity stays open for another try.
      if(AppLock.validateAndSavePassword(ProvAppLock.this, password,confirm)) {
        setResult(Activity.RESULT_OK);
        finish();
      }            
    }
  };
  
  private void displayUI() {
    setContentView(R.layout.app_lock_password_selection);

    Button nextButton = (Button)findViewById(R.id.button_next);
    // The Next button is made visible explicitly rather than relying on the layout's default
    // visibility.
    nextButton.setVisibility(View.VISIBLE);
    nextButton.setOnClickListener(mNextListener);
    TextView headingText = ((TextView)findViewById(R.id.password_selection_heading));
    TextView suggestionText = ((TextView)findViewById(R.id.password_selection_suggestion));
    final EditText passwordEdit = (EditText)findViewById(R.id.password);
    final EditText passwordRepeatEdit = (EditText)findViewById(R.id.password_repeat);

    headingText.setText(R.string.lockplugin_select_password_required_heading);

    suggestionText.setText(AppLockPasswordSelection.getRequiredSuggestionText(this));
    
    CheckBox tooglePasswordVisibility = (CheckBox)findViewById(R.id.password_visibility);

    tooglePasswordVisibility.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        // A null transformation shows plain text, while PasswordTransformationMethod masks it.
        // Both fields are switched together, so they always match the checkbox.
        if (isChecked) {
          passwordEdit.setTransformationMethod(null);
          passwordRepeatEdit.setTransformationMethod(null);
        } else {
          passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
          passwordRepeatEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }            
      }                
    });
  }
  
}
