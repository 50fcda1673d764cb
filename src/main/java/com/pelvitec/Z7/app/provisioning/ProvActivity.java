/*
 * Abstract base for provisioning screens. onCreate looks up the shared ProvisioningState named by
 * the "prov_id" intent extra, finishes if none is found, and fills the title with a name and a
 * brand image. Service callbacks registered in registerEvents arrive on mHandler, which first
 * passes each one to the subclass's handleMessage and then handles message 93 and provisioning
 * failures centrally. A progress dialog, id 38, is shown by startProvProgress and removed by
 * stopProvProgress, and cancelling it runs the stored interrupt listener. showError stores a
 * message and shows dialog 9, which finishes the activity when it is closed.
 */
package com.pelvitec.Z7.app.provisioning;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.CustomAlertDialog;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.common.ErrorResult;
import com.pelvitec.Z7.shared.ANSharedConstants;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;

public abstract class ProvActivity extends Z7AppBaseActivity implements
    ANSharedConstants.Z7IntentExtras {

  public static final String TAG = "ProvActivity";

  /**
   * Set in onCreate and never left null there, because a dummy state replaces a missing one.
   */
  protected ProvisioningState mState;

  protected String mErrorString;
	
	/**
	 * Created as a field, so it is bound to the looper of the thread that constructs the activity.
	 * Messages that arrive while the activity is being destroyed are logged and dropped.
	 */
	public Handler mHandler = new Handler(){
      @Override
      public void handleMessage(Message msg) {
        Z7Logger.v("ProvActivity:" + ProvActivity.this.getClass().getSimpleName(), "handler:" + msg);
        if(isDestroying()) {
          Z7Logger.w(TAG, "Message undelivered. Reason: Activity " + getComponentName() + " isFinishing.");
          return;
        }
        
        // The subclass hook runs before the central handling below, so a subclass sees a failure
        // message before the progress dialog is stopped and onError is called.
        ProvActivity.this.handleMessage(msg);
        if (msg.what == 93) {
      	  Dialog d = new CustomAlertDialog.Builder(ProvActivity.this)
      	    .setIcon(android.R.drawable.ic_menu_info_details)
      	    .setTitle(R.string.menu_item_about)
      	    .setMessage("xxx")
      	    .setPositiveButton(R.string.button_ok, null)
      	    .create();
      	  d.show();
      	  stopProvProgress();
        }
        // provisioning failures are handled here for all subclasses
        else if ( msg.what == Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_PROVISIONING_FAILED
            .getEventId() ) {
          // The message's own bundle is filled in place with subject, message, action and
          // EXTRA_DIALOG_TYPE, so onError reads these keys from the same msg.
          Bundle data = msg.getData();
          int result = data.getInt("result");
          ErrorResult r = (ErrorResult) data.getParcelable("errorResult");
          // When an ErrorResult is present, its error code gives the title and its text can use
          // the ISP brand. Otherwise both title and text come from the integer "result", which is
          // 0 if that key is absent.
          if (r!=null) {
            String ispBrand = data.getString("ispBrand");
            data.putString("subject", mResourceHelper.getErrorTitle(r.getErrorCode()));
            data.putString("message", mResourceHelper.getErrorText(r, ispBrand));
          } else {
            data.putString("subject", mResourceHelper.getErrorTitle(result));
            data.putString("message", mResourceHelper.getErrorText(result));
          }
          data.putInt("action", result);
          data.putInt("EXTRA_DIALOG_TYPE",
              1
              );
          Z7Logger.i("ProvActivity:" + ProvActivity.this.getClass().getSimpleName(), "starting erroractivity");
          stopProvProgress();
          ProvActivity.this.onError(msg);
        }
      }
    };

  protected static final int REQUEST_DISCLAIMER = 202;
  protected static final int REQUEST_DISCLAIMER_VIEW = 203;
  protected static final int REQUEST_SUBSCRIPTION_RENEWAL = 204;
  private static final int REQUEST_PROGRESS = 201;
  protected static final int REQUEST_UPGRADE = 206;
  protected static final int REQUEST_MSISDN_VALIDATION = 207;
  /**
   * Created in onCreateDialog for id 38 and kept so that the start and stop methods can check
   * whether it is showing.
   */
  private ProvProgressDialog mProgressDialog;
  /**
   * Set by startProvProgress, run at most once when the progress dialog is cancelled, and cleared
   * by stopProvProgress.
   */
  protected Runnable mProgressInteruptListener;
  protected static final String RESULT_WHAT = "result_what";
  protected static final String RESULT_DATA = "result_data";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // First-time use runs fullscreen; other launches keep the normal window.
    if (getIntent().getBooleanExtra("isFirstTimeUse", false)) {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
          WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    setContentView(R.layout.prov_title);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) actionBar.hide();

    final Intent i = getIntent();
    if (i.hasExtra("prov_id")) {
      final int id = i.getIntExtra("prov_id", 0);
      mState = ProvisioningState.getProvisioning(id);
    }

    // The dummy state keeps later uses of mState from failing during the time before finish takes
    // effect.
    if (mState == null) {
      Z7Logger.e(TAG, "Provisioning state object missing, finishing");
      mState = ProvisioningState.createDummyProvisioning();
      finish();
    } else {
      // Title name fallback order: the value already in the state, then the "_connector" extra,
      // then the product name string. The result is stored back in the shared state.
      if (TextUtils.isEmpty(mState.mTitleName)) {
        mState.mTitleName = i.getStringExtra("_connector");
        if (TextUtils.isEmpty(mState.mTitleName)) {
          //use the default name defined in strings.xml
          mState.mTitleName = getResources().getString(R.string.general_product_name);
          Z7Logger.i(TAG, "mTitleName is null, use the default:" + mState.mTitleName);
        }
      }
      
      // The brand image depends on scope, IM or email. Both branches pass 4 as the step count.
      if (mState.isImScope()) {
        fillTitle(mState.mTitleName, mResourceHelper.getImIspImage(mState.mBrandName), 4);
      } else {
        fillTitle(mState.mTitleName, mResourceHelper.getEmailIspImage(mState.mBrandName), 4);
      }
    }
  }

  protected void handleMessage(Message msg) {
    /* do nothing */}


  /**
   * Same as the three-argument fillTitle with a null name.
   */
  public void fillTitle(Integer image,
                        int numSteps) {
    fillTitle(null, image, numSteps);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Z7Logger.i(TAG, "onActivityResult req=" + requestCode + " res="
        + resultCode);
    switch (requestCode) {

      // For requests 102 and 103, only RESULT_OK is passed back to this activity's caller and ends
      // this screen; any other result leaves this screen open.
      case 102:
      case 103:
        if (resultCode != Activity.RESULT_OK) break;
        setResult(resultCode, data);
        finish();
        break;

      default:
        super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Runs the pending interrupt listener once on the UI thread, then clears it.
   */
  protected void onProgressInterrupted() {
    // The listener runs on the UI thread and is cleared after it runs, so a second cancel does
    // nothing until a new listener is set.
    if (mProgressInteruptListener != null) {
      runOnUiThread(new Runnable() {
        public void run() {
          mProgressInteruptListener.run();
          mProgressInteruptListener = null;
        }
      });
    }
  }

  @Override
  protected void registerEvents() {
    super.registerEvents();
    // Must match unregisterEvents one for one, or the handler would keep receiving callbacks after
    // unregistering.
    mClient.registerCallback(98, mHandler);
    mClient.registerCallback(99, mHandler);
    mClient.registerCallback(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_PROVISIONING_FAILED.getEventId(), mHandler);
  }

  @Override
    protected void unregisterEvents() {
        super.unregisterEvents();
        mClient.unRegisterCallback(98, mHandler);
        mClient.unRegisterCallback(99, mHandler);
        mClient.unRegisterCallback(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_PROVISIONING_FAILED.getEventId(), mHandler);
    }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog d = null;
    switch (id) {
      // Error dialog: both the OK button and a cancel finish the activity, so the error always
      // ends the screen.
      case 9:
        d = new CustomAlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.general_error_text)
            .setMessage(getErrorString())
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface arg0, int arg1) {
                finish();
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                finish();
              }
            })
            .create();
        break;
      case 38:
        mProgressDialog = new ProvProgressDialog(this, null);
        // Cancel confirmation is turned on for this dialog; its cancel listener triggers the
        // interrupt callback.
        mProgressDialog.setCancelConfirmation(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            onProgressInterrupted();
          }
        });
        d = mProgressDialog;
        break;
      default:
        d = super.onCreateDialog(id);
    }
    return d;
  }

  /**
   * Stores the message first, then posts showDialog to the UI thread, so this can be called from a
   * worker thread. Nothing is shown once the activity is being destroyed.
   */
  void showError(int e, String s) {
    mErrorString = s;
    if (isDestroying()) return;
    runOnUiThread(new Runnable() {
      public void run() {
        showDialog(9);
      }
    });
    Z7Logger.d(TAG, "Provisioning error: " + Integer.toString(e));
  }

  protected String getErrorString() {
    return mErrorString;
  }

  @SuppressWarnings("unchecked")
  protected Class<? extends Activity> getNextActivity(int resId,
      Class<? extends Activity> defaultNext) {
    // The resource holds a fully qualified class name; an empty value keeps the default. If the
    // class loads but is not declared in the manifest, the default is restored. If the class is
    // missing, the assignment never happens and the default stays.
    Class<? extends Activity> nextActivity = defaultNext;
    String nextActivityName = getResources().getString(resId);
    if (nextActivityName != null && nextActivityName.length() > 0) {
      try {
        nextActivity = (Class<? extends Activity>) Class.forName(nextActivityName);
        // Throws NameNotFoundException when the class is not declared as an activity in the
        // manifest.
        getPackageManager().getActivityInfo(new ComponentName(this, nextActivity), 0);
      } catch (PackageManager.NameNotFoundException e) {
        Z7Logger.e(TAG, "Predefined activity not declared in Manifest: " + nextActivityName);
        nextActivity = defaultNext;
      } catch (ClassNotFoundException e) {
        Z7Logger.e(TAG, "Predefined activity class not found: " + nextActivityName);
      } catch (ClassCastException e) {
        Z7Logger.e(TAG, "Predefined activity is not an Activity class: " + nextActivityName);
      }
    }
    // "default" versus "predefined" is decided by reference equality with defaultNext.
    Z7Logger.i(TAG, "Next activity: " + nextActivity + " (" + (nextActivity == defaultNext ? "default" : "predefined") + ")");
    return nextActivity;
  }


protected void stopProvProgress() {
    Z7Logger.v(getTag(), "stopProvProgress");
    // Clearing the listener first means a cancel that happens while the dialog is being removed
    // does nothing. removeDialog discards the dialog, so the next show builds a new one; its
    // exceptions are ignored.
    mProgressInteruptListener = null;
    if (mProgressDialog != null && mProgressDialog.isShowing()) {
        try {
          removeDialog(38);
        } catch (Exception ignored) { }
    }
  }

protected String getTag() {
    // Adds the subclass name to the shared tag, for example "ProvActivity:SomeSubclass".
    return TAG + ":" + this.getClass().getSimpleName();
}

protected void startProvProgress(Runnable interruptListener) {
    Z7Logger.v(getTag(), "startProvProgress");
    // The listener is replaced even when the dialog is already showing; only the showDialog call
    // is skipped in that case.
    mProgressInteruptListener = interruptListener;
    if (mProgressDialog == null || !mProgressDialog.isShowing()) {
      runOnUiThread(new Runnable() {
          public void run() {
              showDialog(38);
          }
      });
    }
  }

@Override
protected void acknowledgeSecurityApplied() {
    // The progress dialog is shown with no interrupt listener before the base class handles the
    // acknowledgement.
    startProvProgress(null);
    super.acknowledgeSecurityApplied();
}
}
