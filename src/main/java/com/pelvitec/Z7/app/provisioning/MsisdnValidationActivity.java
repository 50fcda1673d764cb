/*
 * Shows a waiting screen whose body reads as phone-number validation, then at once opens a failure
 * dialog that the user cannot dismiss without choosing. Try again asks the provisioning manager to
 * retry validation and finishes with RESULT_OK. Cancel finishes with RESULT_CANCELED, so the
 * caller learns the user's choice only from the result code.
 */
package com.pelvitec.Z7.app.provisioning;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.CustomAlertDialog;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.shared.Z7Logger;

public class MsisdnValidationActivity extends Z7AppBaseActivity {
  
  private static final String TAG = "MsisdnValidationActivity";

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // A nonzero integer resource selects the powered-by layout variant; zero selects the plain
    // waiting layout.
    if (getResources().getInteger(R.integer.show_powered_by_seven)!=0)
      setContentView(R.layout.prov_wait_poweredbyseven);
    else
      setContentView(R.layout.prov_wait);
    
    
    TextView tv = (TextView)findViewById(R.id.body);
    tv.setText(R.string.validating_phone_number);
    
    // Id 10 is built by onCreateDialog below into the validation error dialog.
    showDialog(10);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    
    switch(id) { 
      case 10:
        dialog = getValidationErrorDialog();
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    
    return dialog;
  }
  
  private CustomAlertDialog getValidationErrorDialog() {
    CustomAlertDialog.Builder b = new CustomAlertDialog.Builder(this);
    
    b.setMessage(R.string.validating_phone_number_failed);
    // With cancel disabled, the back key cannot close the dialog, so every exit goes through a
    // button and sets a result.
    b.setCancelable(false);

    b.setPositiveButton(R.string.button_tryagain, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        tryAgainPressed();
      }
    });

    b.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        cancelPressed();
      }
    });
    
    return b.create();
  }
  
  private void tryAgainPressed() {
    Z7Logger.i(TAG, "tryAgainPressed");
    // The retry is requested before finishing, so the caller already has a retry under way when it
    // receives RESULT_OK.
    mApi.getProvisioningManager().retryValidation();    
    setResult(Activity.RESULT_OK);
    finish();
  }

  private void cancelPressed() {
    Z7Logger.i(TAG, "cancelPressed");
    setResult(Activity.RESULT_CANCELED);
    finish();
  }
}
