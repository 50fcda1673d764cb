package com.pelvitec.Z7.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.ServiceCallback;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * An Activity that has the Z7 logs zipped and launches the device's send activity
 * with the zipped logs attached.
 */
public class SendLogs extends Z7AppBaseActivity
					  implements DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {

	/** The Z7 app log tag. */
    private static final String TAG = "SendLogs";
    
    // Our internal messages
    private static final int MSG_GATHER_LOGS = 1;
    /**
     * arg1 carries the id of the error dialog to show.
     */
    private static final int MSG_GATHER_LOGS_ERROR = 2;
    private static final int MSG_GATHER_LOGS_DONE = 3;

    // Our internal State
    private boolean mCanceled = false;

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle icicle) {
    	
        super.onCreate(icicle);
        
        // 23 is the progress dialog shown while the logs are gathered
        showDialog(23);
        // Posted rather than called directly, so gathering starts after onCreate returns. It runs
        // on the thread that created mHandler.
        mHandler.obtainMessage(MSG_GATHER_LOGS).sendToTarget();
    }
    
    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {
    	try {
    		// dismissDialog throws if dialog 23 was never shown or was already removed, so the
    		// failure is ignored to let onDestroy finish.
    		dismissDialog(23);
    	} catch (Exception ex) {
    		// ok to ignore
    	}
    	super.onDestroy();
    }
    
    /** {@inheritDoc} */
    @Override
    protected Dialog onCreateDialog(int id) {
       Dialog dialog = null;
       CustomAlertDialog.Builder builder = null;

        switch (id) {
            
            case 23:
                // Styling happens in onCreate because the indeterminate drawable must be set
                // before the dialog is shown.
                dialog = new ProgressDialog(this) {
                    // Custom ProgressDialog needed to change spinning wheel
                    @Override
                    protected void onCreate(Bundle savedInstanceState) {
                        super.onCreate(savedInstanceState);
                        
                        setIndeterminate(true);
                        setIndeterminateDrawable(getResources().getDrawable(R.drawable.custom_circle_outlook_progress_bar_light));
                        setMessage(getString(R.string.prov_one_moment));
                        setTitle(getString(R.string.settings_send_logs));
                    }

                };
                break;

            case 2:
                builder = new CustomAlertDialog.Builder(this).setMessage(getString(R.string.memory_card_not_available));
                break;

            case 4:
                builder = new CustomAlertDialog.Builder(this).setMessage(getString(R.string.error_no_logs_found));
                break;
                
            case 3:
                builder = new CustomAlertDialog.Builder(this).setMessage(getString(R.string.error_log_gathering_failed));
                break;

            case 5:
                builder = new CustomAlertDialog.Builder(this).setMessage(getString(R.string.error_no_sender_activity));
                break;

            default:
            	
                Z7Logger.d(TAG, "Unhandled dialog ID:" + id);
                break;
        }

        // If we created a builder, use that to set our dialog attributes
        if (null != builder) {
            builder.setTitle(R.string.settings_send_logs)
                    .setNegativeButton(R.string.button_ok, 
                                       new DialogInterface.OnClickListener() {
                    	
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Cancel rather than dismiss, so onCancel runs and the
                                        // activity finishes.
                                        dialog.cancel();
                                    }
                                });
            dialog = builder.create();        
        }
        
        if (dialog != null) {
            // Every dialog built here reports cancel to this activity, which finishes it. Outside
            // touches are disabled, so only back or OK closes a dialog.
            dialog.setOnCancelListener(this);
            dialog.setOnDismissListener(this);
            dialog.setCanceledOnTouchOutside(false);
        } else {
            dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }
    
    /** {@inheritDoc} */
    public void onDismiss(DialogInterface arg0) {
       // Do Nothing
    }
    
    /** {@inheritDoc} */
    public void onCancel(android.content.DialogInterface dialog) {

    	// Set before finish so messages still queued from the zip callback are dropped in
    	// handleMessage.
    	mCanceled = true;
        finish();
    }
    
    /**
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mCancelTask != null) {
            getUIActionHandler().removeCallbacks(mCancelTask);
        }
    }

    /** A runnable that should be run to cancel any activities when a Timeout has occured. */
    private Runnable mCancelTask = null;
    
    /** The Handler to handle our responses and events. */
    private Handler mHandler = new Handler() {
        /** Handle all the messages that we can receive from our FW calls. */
        @Override
        public void handleMessage(Message msg) {
            
            // The zip callback can post after the user cancelled. Without this guard dismissDialog
            // and showDialog would run on a finishing activity.
            if (mCanceled || isDestroying()) {
                // ignore the message if we've been canceled or are being destroyed
                return;
            }
            
            switch (msg.what) {
            	case MSG_GATHER_LOGS:
            		gatherLogs();
            		break;
            		
            	case MSG_GATHER_LOGS_ERROR:
            	    dismissDialog(23);
            	    showDialog(msg.arg1);
            	    break;
            	    
                case MSG_GATHER_LOGS_DONE:
                    dismissDialog(23);
                    String logZipEPath = (String) msg.obj;
                    // The activity finishes right after starting the send intent, so it does not
                    // wait for the mail to be sent.
                    try {
                        launchSendIntent(logZipEPath);
                        finish();
                    } catch (ActivityNotFoundException ex) {
                        // no app can handle the send intent
                        showDialog(5);
                    }
                    break;
            }
        }

        /**
         * Launch the device's send activity to send the specified file as an email 
         * attachment.
         * 
         * @param logPath The path of the zipped log file to send in the email.
         */
        private void launchSendIntent(String logPath) {

        	StringBuffer body = new StringBuffer();
            body.append("\n\n Client Version: ").append(getResources().getString(R.string.general_binary_version));            
       		body.append("\n Model: ").append(android.os.Build.MODEL);
       		body.append("\n OS Version: ").append(android.os.Build.VERSION.RELEASE);
       		body.append("\n SDK Version: ").append(android.os.Build.VERSION.SDK_INT+" ("+android.os.Build.VERSION.CODENAME+")");
       		body.append("\n");
       		
       		// Create a builder that constructs a Uri for this zipped log file
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(ContentResolver.SCHEME_CONTENT);
            builder.authority("com.selnorel.Z7.provider.file");
            builder.appendEncodedPath(logPath);
            
            // Generate the Uri path that we will append to the intent
            Uri uriContent = builder.build();

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {
                    getString(R.string.general_sendlogs_email)});
            intent.putExtra(android.content.Intent.EXTRA_TEXT, body.toString());
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "System Logs");
            intent.putExtra(Intent.EXTRA_STREAM, uriContent);
			// Lets the receiving mail app read the content URI, which it could not open otherwise.
			intent.setFlags(intent.getFlags() | Intent.FLAG_GRANT_READ_URI_PERMISSION);            
            intent.setType("application/zip");

            startActivity(intent);
		}

		/**
         * Ask the app to zip the logs.
         */
        private void gatherLogs() {
      	
            // Results are posted through mHandler rather than handled inside the callback. This
            // keeps dialog and activity calls on the handler's thread, whatever thread the
            // callback runs on.
            mApp.getSystemManager().zipLogs(null, new ServiceCallback<String>() {

                public void onComplete(String logZipEPath) {
                    // A null path means no logs were found. Dialog 4 reports this.
                    if (logZipEPath == null) {
                        // show the "no logs found" dialog
                        mHandler.obtainMessage(MSG_GATHER_LOGS_ERROR, 4, 0).sendToTarget();
                        
                    } else {
                        mHandler.obtainMessage(MSG_GATHER_LOGS_DONE, logZipEPath).sendToTarget();
                    }
                }
            });
        }        
    };
}
