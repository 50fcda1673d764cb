package com.pelvitec.Z7.service.eas.task;

import android.os.Bundle;
import android.util.Log;

import com.pelvitec.Z7.service.CallbackHandler;
import com.pelvitec.Z7.service.Z7Servant;
import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.service.eas.EasEventHandler;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;
import com.pelvitec.client.ClientContext;
import com.pelvitec.client.CoreTaskListener;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.EasFullResyncException;
import com.pelvitec.eas.EasRedirectException;
import com.pelvitec.eas.EasSyncException;
import com.pelvitec.eas.EasSyncService;
import com.pelvitec.eas.EasSyncServiceFactory;
import com.pelvitec.eas.network.EasConnectorException;
import com.pelvitec.eas.network.EasHeader;
import com.pelvitec.eas.protocol.EasConnectionInfo;
import com.pelvitec.eas.task.EASTask;
import com.pelvitec.eas.task.EASTaskListener;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

/**
 * Bridges the SDTask scheduler and an EASTask. EASTask callbacks (taskFinished(Object),
 * taskFailed) report to the scheduler through doDone. The scheduler then calls back
 * taskFinished(SDTask, Z7Result), because this task is its own core task listener.
 */
public abstract class Z7EasTask extends SDTask implements CoreTaskListener, EASTaskListener
{
   public static final String TAG = "Z7EasTask";
   public static final int REPLACEMENT_KEY = 21934;
   private EasEventHandler mEasEventHandler;
   private EASTask mEasTask;
   private boolean mProvisionRequired = false;
   protected EasException mEasException;

   public Z7EasTask( final Type type,
                     final EasEventHandler easHandler )
   {
      super(type, easHandler.getAccount());
      setEasEventHandler(easHandler);
      // Without this, the scheduler's outcome would never reach taskFinished(SDTask, Z7Result),
      // and the handleSDTask* hooks would not run.
      this.setCoreTaskListener(this);
   }

   public EasEventHandler getEasEventHandler()
   {
      return mEasEventHandler;
   }

   public void setEasEventHandler( final EasEventHandler easEventHandler )
   {
      mEasEventHandler = easEventHandler;
   }

   public EASTask getEasTask()
   {
      return mEasTask;
   }

   public void setEasTask( final EASTask easTask )
   {
      // The listener is attached before the task is stored, so every EASTask run through
      // executeEasTask reports back to this object.
      easTask.setTaskListener(this);
      mEasTask = easTask;
   }

   /*
    * Checks the SDTask result
    */
   public void taskFinished( final SDTask task, final Z7Result res )
   {
      // Z7_OK also arrives from taskFailed when handleEasException returns no error. An example is
      // a 403/449 that scheduled provisioning.
      if( Z7Result.Z7_OK.equals(res) )
      {
         // set account connection status to be online
         getEasEventHandler().getAccount().handleSuccessfulConnection(task.getType());

         // When provisioning was flagged, the result is not handed to the subclass. The flag is
         // never cleared, so this stays skipped for this task instance.
         if( !mProvisionRequired )
         {
            handleSDTaskFinished();
         }
      }
      else if( Z7Result.Z7_E_CANCELED.equals(res) )
      {
         Z7Logger.d(TAG, task.getToken() + " has been canceled. Task type is " + task.getType());
         // The EAS task is null if execute never reached executeEasTask.
         if( getEasTask() != null )
         {
            getEasTask().cancel(); // Cancel the task in tasker as well
         }
         handleSDTaskCanceled();
      }
      else
      {
         handleSDTaskFailed();
      }
   }

   @Override
   public void cancel()
   {
      // The EAS task is stopped first so it does not report back after the SDTask is canceled.
      if( getEasTask() != null )
      {
         getEasTask().cancel(); // Will cancel the task
      }

      super.cancel();
   }

   protected abstract void handleSDTaskFinished();

   protected void handleSDTaskCanceled()
   {
   }


   protected void handleSDTaskFailed()
   {
      Z7Logger.d(TAG, "task failed: " + getClass());

      // This is the exception caught during exchange
      final EasException exception = mEasException;
      // Cleared before handling, so a later failure cannot act on a stale exception.
      setEasException(null);

      if (exception instanceof EasRedirectException)
      {
          Z7Logger.d(TAG, "redirect server to: " + ((EasRedirectException) exception).getXmsLocation());
          
         // The host and URL change only for a valid location. A reconnect is scheduled either way.
         if(((EasRedirectException) exception).hasValidXmsLocation())
         {
	         // Get the redirected host name
	         final String url = ((EasRedirectException) exception).getXmsLocation();
	         
	         // Connection info holds the host name
	         getEasAccount().getConnectionManager().getEasConnectionInfo().setHostName(url);
	
	         // Update the account
	         getEasAccount().setURL(url);
	       
         }
         Z7Logger.d(TAG, "Retry connection later.");
         getEasAccount().scheduleEasReconnect();   
      }
      else if (exception instanceof EasConnectorException)
      {
         // Code 7 schedules no reconnect and reports nothing.
         if (exception.getCode() == 7)
         {
            // No GUI notification.
         }
         else if (exception.getCode() == 28
               || exception.getCode() == 29)
         {
            // Only the "No peer certificate" case retries. Every other 28/29 is reported to the
            // user as an unverified peer, with no reconnect.
            if (exception.getMessage().contains("No peer certificate"))
            { 
               // Exception due to peer socket information is not available during a <SSL/TLS> handshake.
               Z7Logger.w(TAG, "SSL exception due to network switching. Retry connection later.");
               getEasAccount().scheduleEasReconnect();  
            }
            else
            {
                // Certificate error or certificate not trusted error.                
                Z7Logger.w(TAG, "Certificate error or certificate not trusted error");
                
                
                final ClientContext context = this.getEasAccount().getServiceContext();
                final Z7Error err = new Z7Error(Z7ErrorCode.Z7_ERR_SSL_PEER_UNVERIFIED);
                Z7Servant.reportableError(context.getServiceHandler(), context.getContext(), err, null);
                // TODO: set message String accordingly for proper String identifier
            }
         }
         else
         {
            // General exception due to disconnect. Retry connection needed.
            Z7Logger.w(TAG, "exception due to disconnect. retry connection needed");
            getEasAccount().scheduleEasReconnect();
         }
      }
      else if (exception != null) // other exceptions
      {
         // Should EAS HTTP error be handled generically?
         if (exception instanceof EasSyncException)
         {
            int syncCode = ((EasSyncException)exception).getSyncCode();
            // Sync codes 5 and 8 return early with a delayed reconnect, so they skip the code
            // switch below.
            if (syncCode == 5 ||
                syncCode == 8)
            {
               // Retry connection after a delay.
               Z7Logger.w(TAG, "schedule delayed reconnect");
               getEasAccount().scheduleEasDelayedReconnect();  
               return;
            }
         }

         final ClientContext context = this.getEasAccount().getServiceContext();

         switch (exception.getCode())
         {
             // The error reported here is the Z7Error that taskFailed stored under RESULT_DATA. It can
             // be null when handleEasException produced none.
             case 30: // policies not accepted

                 Z7Logger.w(TAG, "Policies not accepted while executing task " + this.getClass().getName());
                 getEasAccount().resetPoliciesAccepted();
                 // the error that perhaps needs to be reported
                 final Z7Error error = (Z7Error) this.get(SDTask.RESULT_DATA);
                 final String replacement = (String)this.get(REPLACEMENT_KEY);
                 Z7Servant.reportableError(context.getServiceHandler(), context.getContext(), error, replacement);
                 break;

             case 40: // folder hierarchy changed
                 // schedule a folder sync
                 Z7Logger.w(TAG, "Folder hierarchy changed, need folder sync.");
                 // The last sync time is reset before scheduling, so the new folder sync is not
                 // treated as recent.
                 getEasAccount().setLastFolderSyncTime(0);
                 // this cancels any folder sync and schedules a new one
                 getEasAccount().getEasEventHandler().scheduleFolderSync(0);
                 break;

             // No reconnect is scheduled here. The account stays at status 4 until the relogin
             // callback is answered.
             case 401:

                 // inform the UI that the user needs to retype the password and resume the connection
                 getEasAccount().setStatus((byte) 4);

                 final CallbackHandler callbackHandler = context.getCallbackHandler();
                 Bundle b = callbackHandler.obtain(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_RELOGIN_REQUIRED.getEventId(),
                                                   getEasAccount().getAccountId(),
                                                   0,
                                                   getEasAccount().m_username,
                                                   null);
                 callbackHandler.dispatchCallback(b, 0);
                 // Do not schedule a reconnect here, the reconnect will happen once the user log back in
                 break;
                 
             case 503:
                 
                 // only schedule a delayed reconnect
                 Z7Logger.w(TAG, "exception due to the 503 Service Unavailable. Retry after delay needed");
                 
                 getEasAccount().scheduleEasDelayedReconnect();
                 break;
             
             case 504:
                 
                 // do a regular schedule reconnect
                 Z7Logger.w(TAG, "exception due to the 504 Gateway Timeout error. retry connection needed");
                 getEasAccount().scheduleEasReconnect();
                 break;
                 
             // All other errors
             default:

                 // Unknown codes are logged with both the current stack and the exception's stack,
                 // then retried.
                 Z7Logger.e(TAG, "The exception caught during the EAS operation. code=" + exception.getCode());

                 Z7Logger.e(TAG, "GUI feedback temporarily blocked");
                 Thread.dumpStack();
                 Z7Logger.e(TAG, Log.getStackTraceString(exception));

                 // Any unknown errors mean in general that something went
                 // wrong
                 getEasAccount().scheduleEasReconnect();
                 break;
         }
      }
      else
      {
         // This branch runs when the scheduler reported failure but no EasException was stored.
         final String errorText = "The EAS operation failed without any exceptions";
         Z7Logger.e(TAG, errorText);

         Z7Logger.e(TAG, "GUI feedback temporarily blocked");

         // Any unknown errors mean in general that something went wrong
         getEasAccount().scheduleEasReconnect();
      }
   }

   public void taskCanceled()
   {
      Z7Logger.d(TAG, "task canceled: " + getType());
   }

   /*
    * Following overide of the methods of EASTaskListener in order to operate at SDTask level
    */
   public void taskFinished( final Object result )
   {
      // Subclasses read the raw EAS result back from key RESULT_DATA in handleSDTaskFinished.
      put(SDTask.RESULT_DATA, result);
      Z7Logger.v(TAG, "task finished: " + getType());
      getScheduler().doDone(this, Z7Result.Z7_OK);
   }

   public void taskFailed( EasException exception )
   {
      // Associate the exception with this specific EasTask for later handling when
      // the SDTask failure gets handled
      if (exception instanceof EasRedirectException)
      {
          Z7Logger.i(TAG, "redirect server to: " + ((EasRedirectException) exception).getXmsLocation());
          
         if(((EasRedirectException) exception).hasValidXmsLocation())
         {
	         // Get the redirected host name
	         final String url = ((EasRedirectException) exception).getXmsLocation();
	         
	         // Connection info holds the host name
	         getEasAccount().getConnectionManager().getEasConnectionInfo().setHostName(url);
	
	         // Update the account
	         getEasAccount().setURL(url);
	         
	         // re-execute the task against new URL
	         Z7Logger.i(TAG, "task re-execute " + mEasTask.getClass().getName());
	         
	         // This returns without doDone, so the scheduler still sees the task as running until
	         // the re-executed request reports. An invalid location falls through to normal
	         // failure handling.
	         mEasTask.reexecute();
	         
	         return; // task execution has not been finished yet             
         }
      } 
      else if (exception != null && exception.getCode() == 401)
      {
          Z7Logger.e(TAG, "authorization exception detected. auth type: " + getEasAccount().getAuthType());
          if (getEasAccount().getAuthType() == EasConnectionInfo.AuthType.AUTH_TYPE_TOKEN)
          {
              Z7Logger.i(TAG, "refresh access token before re-excuting the task " + mEasTask.getClass().getName());
              // A successful token refresh retries the same request without finishing the task.
              if (getEasAccount().refreshOAuthToken(true))
              {
                  mEasTask.reexecute();
                  return;
              }
              // Error code 6 turns the 401 into a connector exception with code 2. That routes it
              // to the reconnect branch in handleSDTaskFailed instead of the relogin prompt.
              if( getEasAccount().getOAuthTokenErrCode() == 6 )
              {
                  Z7Logger.e(TAG, "Refresh OAuthToken failed, generate EasConnectionException with UNKNOWN_IO issue");
                  EasConnectorException connException = 
                      new EasConnectorException(2, 
                                                "connection error during refreshing OAuth token");
                  exception = connException;
              }
          }
      }      
      
      Z7Logger.w(TAG,  "task failed: " + getType(), exception);
      // This must be stored before doDone, because handleSDTaskFailed reads it when the scheduler
      // reports failure.
      setEasException(exception);
      final Z7Error error = handleEasException(exception);
      // This overwrites any result under RESULT_DATA. Case 30 in handleSDTaskFailed reads this error
      // back.
      put(SDTask.RESULT_DATA, error);
      // A null error counts as success, so the scheduler follows the Z7_OK path in taskFinished.
      final Z7Result result = ( error == null ) ? Z7Result.Z7_OK : Z7Result.Z7_E_FAIL;
      getScheduler().doDone(this, result);
   }

   public void taskStarted()
   {
      getEasAccount().refreshOAuthToken();
   }

   public void setEasException( final EasException easException )
   {
      mEasException = easException;
   }

   /**
    * Task-specific handling runs first. True yields null (success), and a thrown Z7Error is
    * returned as the error.
    */
   protected Z7Error handleEasException( final EasException exception )
   {
      Z7Error error = null;

      try
      {
         if( handleTaskSpecificExceptions(exception) )
         {
            return error;
         }
      }
      catch( final Z7Error err )
      {
         return err;
      }

      switch( exception.getCode() )
      {
         // The provisioning is required
         case 403:
         // The flag is set even when no provisioning is scheduled. With a download already
         // pending, the error stays null and the task completes as OK without handing off its
         // result.
         case 449:
         {
            // Since we have received this code already somewhere and thus
            // the provisioning is needed, we will try to perform the provisioning
            // first before trying to execute again
            mProvisionRequired = true;

            // Small optimization to treat the case when multiple commands
            // received the 449 error. This would trigger multiple
            // provisioning requests without this code
            if( !getEasAccount().isPoliciesDownloadPending() )
            {
               // We need to double check if the server side supports the ICS or not.
               if( getSyncService().getConnectionInfo().isProvisionSupported() )
               {
                  scheduleProvisioning();
               }
               else
               {
                  // Prepare Z7 Error code
                  error = getZ7Error(Z7ErrorCode.Z7_ERR_LOGIN_FAILED_CE, exception);
               }
            }
            break;
         }
         // Unlike 403/449, this does not set the provisioning flag and does not check for a
         // pending policy download.
         case 37:
         {
            scheduleProvisioning();
            break;
         }
         case 39: // full sync needed
         {
            // Ask if the host has replied with the server versions
            final EasFullResyncException fullSync = (EasFullResyncException) exception;

            final EasHeader header = fullSync.getServerSupportedVersions();
            final EasHeader commandsHeader = fullSync.getServerSupportedCommands();

            // Assign the server versions
            getEasAccount().getEasAccountPreferences().setAccountOptions((header != null) ? header.getValue() : null,
                                                                         (commandsHeader != null) ? commandsHeader.getValue() : null);

            // Refresh with the new information on server versions
            getEasAccount().refresh();
            break;
         }
         case 36: // connection error
         {
             // We have to inform user that there was a problem with the connection.
             error = getZ7Error(Z7ErrorCode.Z7_ERR_CONNECT_FAILED, exception);
             break;
         }
         case 38: // internal error
         {
             error = getZ7Error(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, exception);
             break;
         }
         default:
            // Connector exceptions map to a connect failure, and everything else to an internal
            // error.
            error = handleCommonEasExceptions(exception);
            break;
      }
      return error;
   }

   protected void scheduleProvisioning()
   {
      getEasEventHandler().scheduleDownloadPolicies(null);
   }

   protected abstract boolean handleTaskSpecificExceptions( final EasException exception ) throws Z7Error;

   public abstract void execute();

   private Z7Error handleCommonEasExceptions( final EasException exception )
   {
      Z7Error error = null;

      if( exception instanceof EasConnectorException )
      {
         error = getZ7Error(Z7ErrorCode.Z7_ERR_CONNECT_FAILED, exception);
      }
      else
      {
         error = getZ7Error(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, exception);
      }
      return error;
   }

   /**
    * Returns the EasAccount instance associated with this task
    *
    * @return
    */
   public EASAccount getEasAccount()
   {
      return getEasEventHandler().getAccount();
   }

   /**
    * Returns the TaskManager instance associated with this task
    *
    * @return
    */
   public TaskManager getScheduler()
   {
      return getAccount().getServiceContext().getTaskManager();
   }

   public void submit()
   {
      getScheduler().submitTask(this);
   }

   protected EasSyncService getSyncService()
   {
      return EasSyncServiceFactory.getInstance().getEasService(getAccount().getAccountId());
   }

   protected void executeEasTask( final EASTask easTask )
   {
      setEasTask(easTask);
      // The task is registered first, so the listener is in place before any callback can arrive.
      getSyncService().executeTask(easTask);
   }

   protected Z7Error getZ7Error( final Z7ErrorCode errorCode, final EasException exception )
   {
      // A null exception yields the message "No exception".
      return new Z7Error(errorCode, Z7Result.Z7_E_FAIL, ((exception == null) ? "No exception" : exception.getMessage()), exception);
   }

   /**
    * Returns whether the provisioning task for the current URL was executed before this task or not
    *
    * @return
    */
   protected boolean isProvisioningRequired()
   {
      return mProvisionRequired;
   }

   protected void dispatchCallback( final Z7ServiceConstants.SystemCallbackType callback, final Bundle b )
   {
      final EASAccount easAccount = getEasAccount();
      final ClientContext clientContext = easAccount.getClientContext();
      final CallbackHandler cbHandler = clientContext.getCallbackHandler();

      cbHandler.dispatchCallback(cbHandler.obtain(callback.getEventId(),
                                                  easAccount.m_id,
                                                  0,
                                                  null,
                                                  b),
                                                  easAccount.getClientId());
   }

   protected void dispatchRawCallback( final Z7ServiceConstants.SystemCallbackType callback, final Bundle b )
   {
      final EASAccount easAccount = getEasAccount();
      final ClientContext clientContext = easAccount.getClientContext();
      final CallbackHandler cbHandler = clientContext.getCallbackHandler();

      // This writes the event id into the caller's bundle and dispatches that same bundle, unlike
      // dispatchCallback, which wraps it.
      b.putInt("event-id", callback.getEventId());
      cbHandler.dispatchCallback(b, easAccount.getClientId());
   }
}
