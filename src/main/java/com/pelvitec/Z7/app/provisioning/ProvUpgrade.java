/*
 * Runs an app upgrade by either asking the user first (dialog 32) or going straight to a download
 * progress dialog (dialog 33), chosen by the "prompt" extra. Progress is computed from sizes kept
 * in global preferences or sent with service callbacks. The listener updates the bar, calls
 * downloadUpgrade again until the download reaches 100 percent, then launches the package
 * installer. The active_ preference keys are copied from the latest_ keys when a download begins,
 * and a mismatch between them discards the partial file. Cancelling either dialog, or dismissing
 * the progress dialog, finishes the activity.
 */
package com.pelvitec.Z7.app.provisioning;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.system.Z7ConnectionListener;
import com.pelvitec.Z7.app.CustomAlertDialog;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.common.Z7ServiceCallback;
import com.pelvitec.Z7.shared.Z7DBPrefsEditor;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;

import java.io.File;

public class ProvUpgrade extends Z7AppBaseActivity implements DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {

    public static final String TAG = "ProvisioningUpgrade";
    /**
     * Set only when the progress dialog is built; download callbacks that arrive before then skip
     * the progress update.
     */
    private ProgressDialog mProgressDialog;
    private MyConnectionListener mCallbackListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        boolean prompt;
        fillTitle(null, null, 4);

        prompt = getIntent().getBooleanExtra("prompt", false);

        // Registered for the activity's whole life and removed in onDestroy, so callbacks stop
        // reaching it once it is destroyed.
        mCallbackListener = new MyConnectionListener(mHandler);
        mApp.registerListener(mCallbackListener);
        showDialog(prompt ? 32 : 33);
    }
   
    @Override
    protected void onDestroy() {
        mApp.unregisterListener(mCallbackListener);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        // These ids match the showDialog and dismissDialog calls in this class: 32 is the yes/no
        // query and 33 the progress dialog. Any other id goes to the base activity.
        switch (id) {
            case 32 :
                dialog = queryDialog(getIntent().getIntExtra("upg_type", -1));
                break;
            case 33 :
            	dialog = progressDialog();
                break;
            default :
                dialog = super.onCreateDialog(id);
                break;

        }
        return dialog;
    }

    /**
     * This listener serves as the progress dialog's dismiss listener and as the cancel listener of
     * both dialogs; either event ends the activity.
     */
    public void onDismiss(DialogInterface di) {
        finish();
    }

    public void onCancel(DialogInterface di) {
        finish();
    }

    Dialog queryDialog(int type) {

        int message;
        // Types 1 and 2 get the optional-upgrade text and 0 the forced-upgrade text. Any other
        // value throws, including the -1 default when upg_type is absent.
        switch (type) {
            case 1:
            case 2:
            	message = R.string.user_messages_optional_upgrade;
            	break;
            case 0:
                message = R.string.user_messages_forced_upgrade;
            	break;
            default :
                throw new IllegalArgumentException("bad type " + type + " when creating upgrade query dialog");
        }
        
        Dialog dialog = new CustomAlertDialog.Builder(this).setTitle(R.string.user_messages_upgrade_available_title)
        .setMessage(message).setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
        {                   
            public void onClick(DialogInterface dialog, int which) {
                dismissDialog(32);
                // If the preferences already show the whole package, installing starts at once.
                // Otherwise the progress dialog is shown, and building it starts or resumes the
                // download.
                if (isFullyDownloaded()) {
               		install();
               	} else {
               		showDialog(33);
               	}
            }
        }).setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                dismissDialog(32);
                finish();
            }
        }).setOnCancelListener(this).create();

        return dialog;

    }

    private boolean isFullyDownloaded() {
		// Passing no callback makes the percentage come from the stored preference sizes.
		return getUpgradeDownloadPercentage(getApplicationContext(), null) == 100;
	}

	private Dialog progressDialog() {

        ProgressDialog dialog = new ProgressDialog(this);
        boolean fullyDownloaded = false;
        dialog.setOnDismissListener(this);
        dialog.setOnCancelListener(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setTitle(getString(R.string.general_product_name));
        dialog.setMax(100);
        
        Z7DBSharedPreferences sp = Z7DBSharedPreferenceCache.getGlobalSharedPreferences(getApplicationContext());
        boolean needsDownload = true;

        File f = getUpgradeFile(getApplicationContext());
     
        int type = -1;
        int downloadedSize = -1;
        int totalSize = -1;
        int percentDone = 0;


        // An existing file is kept only if the active and latest upgrade type and version match
        // and its length equals the stored downloaded byte count. Otherwise it is deleted and
        // needsDownload stays true.
        if (f != null && f.exists()) {
        	Z7Logger.i(TAG, "Upgrade file: " + f.getName());
        	fullyDownloaded = isFullyDownloaded();
        	type = sp.getInt("active_upgrade_type", 0);
            final int downloadUpgradeType = sp.getInt("latest_upgrade_type", 0);
            String activeVersion = sp.getString("active_upgrade_version", "");
            String latestVersion = sp.getString("latest_upgrade_version", "");
            
            // delete the file if the upgrade type or version is different.
            if (downloadUpgradeType != type || !activeVersion.equals(latestVersion)) {
                f.delete();
            } else {      
            	totalSize = sp.getInt("active_upgrade_size", -1);
            	downloadedSize = sp.getInt("active_upgrade_downloaded_bytes", -1);
            	if (downloadedSize != f.length()) {
            		f.delete();
            	} else {
            		needsDownload = false;
            	}
            }
        }
        
        if (!needsDownload && totalSize > 0 && downloadedSize > 0) {
       		// The long product keeps large sizes from overflowing int. For example, 30,000,000 of
       		// 60,000,000 bytes gives 3,000,000,000 / 60,000,000 = 50.
       		percentDone = (int) (downloadedSize * 100L / totalSize);
       	}
        
        // if we are not fully downloaded with the current inflight upgrade, check the most recent one
        if (needsDownload || type == -1) {
        	// When no usable file remains, the message type comes from latest_upgrade_type; a kept
        	// file uses active_upgrade_type.
        	type = sp.getInt("latest_upgrade_type", 0);
        }

        int messageId = R.string.user_messages_upgrade_downloading;
        
        // Type 0 selects the forced downloading or installing text. Other types use the plain
        // text, which says installing only when the download is complete.
        if (type == 0) {
            if (fullyDownloaded) {
            	messageId = R.string.user_messages_forced_upgrade_installing;
            } else {
            	messageId = R.string.user_messages_forced_upgrade_downloading;
            }
        } else if (fullyDownloaded) {
            messageId = R.string.user_messages_upgrade_installing;
        }
        dialog.setMessage(getString(messageId));
        

        mProgressDialog = dialog;
        
        if (percentDone > 0) {
        	// A new ProgressDialog starts at 0, so this increment sets the bar to the resumed
        	// percentage.
        	mProgressDialog.incrementProgressBy(percentDone);
        }
         
        // check if we already downloaded the whole package (but not yet installed)
    	if (fullyDownloaded) {
    		install();
    	} else {
    		resumeDownload();
        }
        return dialog;
    }

	private static File getUpgradeFile(Context context) {
		File f;
		// The package is read from the private files of a fixed package. When this app is a
		// different package, a package context is created to reach those files, and null is
		// returned if that package is not installed.
		if (context.getPackageName().equalsIgnoreCase("com.selnorel.Z7")) {
    		f = context.getFileStreamPath("Z7.apk");
    	} else {
    		try {
				Context c = context.createPackageContext("com.selnorel.Z7", 0);
				
				f = c.getFileStreamPath("Z7.apk");
			} catch (PackageManager.NameNotFoundException e) {
				Z7Logger.e(TAG, "No package com.selnorel.Z7 found", e);
				f = null;
			}
    	}
		return f;
	}

	void resumeDownload() {
    	
        Z7DBSharedPreferences sp = Z7DBSharedPreferenceCache.getGlobalSharedPreferences(getApplicationContext());
    	// save the current downloading upgrade
        if (!sp.contains("active_upgrade_version")) {
        	Z7DBPrefsEditor editor = sp.edit();

        	editor.putString("active_upgrade_version", sp.getString("latest_upgrade_version", ""));
        	editor.putLong("active_upgrade_rid", sp.getLong("latest_upgrade_rid", 0));
        	editor.putInt("active_upgrade_type", sp.getInt("latest_upgrade_type", 0));
        	editor.commit();
        }
    	
    	downloadUpgrade();
    }

    void install() {
    	
    	File f = getUpgradeFile(getApplicationContext());
        if (f != null && f.exists()) {
        	Z7Logger.i(TAG, "Upgrade file install: " + f.getName());
        	
        	Intent i = new Intent(Intent.ACTION_VIEW);
            // The installer gets a file URI of the package path with the package-archive MIME
            // type. The file is marked for deletion when the virtual machine exits.
            Uri uri = Uri.parse("file://" + f.getAbsolutePath());
            Z7Logger.i(TAG, "installing from " + uri);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(i, 1);
            f.deleteOnExit();
        } else {
        	Z7Logger.w(TAG, "No upgrade file found for installation");
        }
    }

    /**
     * No request or result code is checked here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // reopen the query dialog when the installer returns
        showDialog(32);
    }

    private void downloadUpgrade() {
        // Progress for this request comes back through MyConnectionListener as upgrade-downloaded
        // callbacks.
        mApi.getProvisioningManager().downloadUpgrade();
    }

	private static int getUpgradeDownloadPercentage(final Context context, final Z7ServiceCallback serviceCallback) {
		Z7DBSharedPreferences sp = Z7DBSharedPreferenceCache.getGlobalSharedPreferences(context);

		// The sizes the engine sent with the callback (the sharedPreferences may lag behind), else the sharedPreferences.
		int totalSize = serviceCallback != null ? serviceCallback .getInt("totalSize") : sp.getInt("active_upgrade_size", -1);
		int downlodedSize = serviceCallback != null ? serviceCallback .getInt("downloadedSize") : sp.getInt("active_upgrade_downloaded_bytes", -1);

		Z7Logger.i(TAG, "Upgrade totalSize: " + totalSize + " downloaded Size: " + downlodedSize);
		
		int percentageComplete = 0;

		// Equal positive sizes give exactly 100, so completion never depends on rounding. Partial
		// downloads use a long product, for example 512 of 2048 bytes gives 51200 / 2048 = 25.
		// Unknown sizes of -1, or nothing downloaded, give 0.
		if (totalSize > 0 && totalSize == downlodedSize) {
			percentageComplete = 100;
		} else if (totalSize > 0 && downlodedSize > 0) {
			percentageComplete = (int) (100L * downlodedSize / totalSize);
		}
		
		return percentageComplete;
	}

	private void setUpgradeTypeMessage() {
		Z7DBSharedPreferences sp = Z7DBSharedPreferenceCache.getGlobalSharedPreferences(getApplicationContext());
		int activeUpgradeType = sp.getInt("active_upgrade_type", 0);

		// Called when a callback shows the download complete; only active type 0 switches to the
		// forced wording.
		int messageId = R.string.user_messages_upgrade_installing;
		if (activeUpgradeType == 0) {
			messageId = R.string.user_messages_forced_upgrade_installing;
		}
		mProgressDialog.setMessage(getString(messageId));
	}
	
    /**
     * Receives service callbacks through the handler given to the base listener; only the
     * upgrade-downloaded type is acted on.
     */
    private class MyConnectionListener extends Z7ConnectionListener {
        
        public MyConnectionListener(Handler handler) {
            super(handler);
        }

        @Override
        public void onCallback(Z7ServiceCallback serviceCallback) {
            Z7Logger.v(TAG, "onCallback listener. " + serviceCallback);
            
            // handle callback for system stuff
            Z7ServiceConstants.SystemCallbackType systemCallbackType = serviceCallback.getSystemCallbackType();
            if(systemCallbackType != null) {
                Z7Logger.v(TAG, "handling " + systemCallbackType);
               
                switch(systemCallbackType) {
                case Z7_CALLBACK_UPGRADE_DOWNLOADED: {                    	
                    // A non-zero error code shows a retry dialog unless the activity is being
                    // destroyed. Retry deletes any partial file and restarts the download; cancel
                    // finishes the activity.
                    if (serviceCallback.getErrorCode() != 0) {
                    	
                    	if (isDestroying()) {
                    		return;
                    	}
                    	Dialog alert = new CustomAlertDialog.Builder(ProvUpgrade.this)
        				.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.general_error_text).setMessage(R.string.general_unknown_error_msg_text)
        				.setPositiveButton(R.string.button_tryagain, new DialogInterface.OnClickListener() {
        					public void onClick(final DialogInterface arg0, final int arg1) {
        						File f = getUpgradeFile(getApplicationContext());
        						if (f != null && f.exists()) {
        							f.delete();
        						}
        						downloadUpgrade();
        					}
        				}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
        					public void onClick(final DialogInterface arg0, final int arg1) {
        						finish();
        					}
        				}).create();
                    	
        				alert.show();
                    } else if (mProgressDialog != null) {
                    	
                    	// Below 100 percent the next download request is sent. At 100 the message
                    	// switches to installing and the installer starts.
                    	int percentDone = getUpgradeDownloadPercentage(getApplicationContext(), serviceCallback);
                    	mProgressDialog.setProgress(percentDone);
                    	
                    	if (percentDone == 100) {                    		                    	
                        	setUpgradeTypeMessage();
                    		install();
                    	} else {
                    		downloadUpgrade();
                    	}
                    }
                    break;
                }
    			default: {
                    break;
                }
                } /* switch */
                
            }

        }
    }
}
