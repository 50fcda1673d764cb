/*
 * Implements the provisioning calls by forwarding each one to an IZ7Common remote reached through
 * a ConnectedService holder. Every method wraps its work in a UsingRemote and hands it to the
 * holder through either runIfConnectionAllowed or runConnected, so the remote is only touched
 * inside use(). Results come back asynchronously: either the remote returns a value that is passed
 * on to a listener, or an AIDL callback stub relays the remote's later answer to the caller's
 * ServiceCallback. addAccount and cancelAddAccount are paired through ProvisionTokenImpl, which
 * carries the id the remote returned.
 */
package com.pelvitec.Z7.api.account;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.pelvitec.Z7.api.AsyncCallListener;
import com.pelvitec.Z7.api.ConnectedService;
import com.pelvitec.Z7.api.ServiceCallback;
import com.pelvitec.Z7.api.UsingRemote;
import com.pelvitec.Z7.api.system.SystemManager;
import com.pelvitec.Z7.common.ErrorResult;
import com.pelvitec.Z7.common.IZ7Common;
import com.pelvitec.Z7.common.provisioning.AvailableConnectorsCallback;
import com.pelvitec.Z7.common.provisioning.ConnectorsResponse;
import com.pelvitec.Z7.common.provisioning.MigrationInfoCallback;
import com.pelvitec.Z7.common.provisioning.MigrationInfoResponse;

public class ProvisioningManagerImpl
    implements ProvisioningManager {

	/**
	 * The only state kept; every method reaches the remote solely through this holder.
	 */
	private final ConnectedService<IZ7Common> m_service;
    public static final String TAG = "ProvisioningManagerImpl";

	public ProvisioningManagerImpl(ConnectedService<IZ7Common> serviceHolder, SystemManager sysProv, 
			Handler handler) {
		m_service = serviceHolder;
	}

    @Override
    public void getAvailableConnectors(final int[] scopeIds,
    		final ServiceCallback<ConnectorsResponse> availableConnectorsCallback,
    		final ServiceCallback<ErrorResult> errorHandler) {
        // The stub is a callback object handed to the remote, which answers later through
        // onConnectorsReceived or onError; that is why this method returns before any result
        // exists and why both caller callbacks must be captured as finals.
        m_service.runIfConnectionAllowed( new UsingRemote<IZ7Common>() {
            public void use(IZ7Common with) throws RemoteException {
            	with.getAvailableConnectors(scopeIds, new AvailableConnectorsCallback.Stub() {
					public void onConnectorsReceived(ConnectorsResponse connectors)
							throws RemoteException {
						availableConnectorsCallback.onComplete(connectors);
					}

					public void onError(ErrorResult error) throws RemoteException {
						errorHandler.onComplete(error);
					}
            	});
            }
        }, 0 );
    }

	@Override
	public void getMigrationInfo(final String msisdn,
								 final String imsi,
								 final ServiceCallback<MigrationInfoResponse> migrationInfoCallback,
								 final ServiceCallback<ErrorResult> errorHandlerCallback) {
		// Same shape as getAvailableConnectors: a successful answer goes to migrationInfoCallback
		// and an error to errorHandlerCallback.
		m_service.runIfConnectionAllowed(new UsingRemote<IZ7Common>() {
			@Override
			public void use(IZ7Common with) throws RemoteException {
				with.getMigrationInfo(msisdn, imsi, new MigrationInfoCallback.Stub() {
					@Override
					public void onMigrationInfoReceived(MigrationInfoResponse migration)
						throws RemoteException {
						migrationInfoCallback.onComplete(migration);
					}

					@Override
					public void onError(ErrorResult error) throws RemoteException {
						errorHandlerCallback.onComplete(error);
					}
				});
			}
		}, 0);
	}

	public void addAccount(final Bundle data,
			final AsyncCallListener<ProvisionToken> serviceCallback) {
		
		// Unlike the other runIfConnectionAllowed calls, this one also hands the listener to the
		// holder itself, not only to use().
		m_service.runIfConnectionAllowed( new UsingRemote<IZ7Common>() {
            public void use(IZ7Common with) throws RemoteException {
            	// The remote returns the provisioning id directly; wrapping it in a
            	// ProvisionTokenImpl lets cancelAddAccount recover it later. An id of -1 gives a
            	// token whose isStarted() is false.
            	int id = with.addAccount(data);
				// A null listener is allowed: the account is still added, but the id is dropped
				// and cannot be cancelled through this class.
				if(null != serviceCallback) {
					ProvisionToken token = new ProvisionTokenImpl(id);
					serviceCallback.onComplete(token);
				}
            }
        }, serviceCallback, 0 );
	}

    /**
     * The MSISDN setter and the validation calls go through runConnected, which takes only the
     * UsingRemote.
     */
    public void setMsisdn(final String msisdn) {
        m_service.runConnected( new UsingRemote<IZ7Common>() {
            public void use(IZ7Common with) throws RemoteException {
                with.setMSISDN(msisdn);
            }
        } );
    }

    public void downloadUpgrade() {
        m_service.runConnected( new UsingRemote<IZ7Common>() {
            public void use(IZ7Common with) throws RemoteException {
                with.upgradeDownload();
            }
        } );
    }

    /**
     * Unlike downloadUpgrade, the check goes through runIfConnectionAllowed with a trailing 0.
     */
    public void checkForUpgrade() {
        m_service.runIfConnectionAllowed( new UsingRemote<IZ7Common>() {
            public void use(IZ7Common with) throws RemoteException {
                with.checkForUpgrade(true, true);
            }
        }, 0);
    }

	public void validateUrl(final String mUrl) {
        m_service.runIfConnectionAllowed( new UsingRemote<IZ7Common>() {
            public void use(IZ7Common with) throws RemoteException {
                with.submitValidateUrlTask(mUrl);
            }
        }, 0);
	}

	public void isValidationBlocked(final ServiceCallback<Boolean> msisdnRequiredCallback) {
        m_service.runConnected( new UsingRemote<IZ7Common>() {
            public void use(IZ7Common with) throws RemoteException {
                // The query to the remote sits inside this check, so with a null callback the
                // remote is never asked.
                if (msisdnRequiredCallback != null)
                	msisdnRequiredCallback.onComplete(with.isMsisdnValidationBlocked());
            }
		});
	}

	public void retryValidation() {
        m_service.runConnected( new UsingRemote<IZ7Common>() {
            public void use(IZ7Common with) throws RemoteException {
                with.retryMsisdnValidation();
            }
		});
	}

	@Override
	public void forceValidation() {
        m_service.runConnected( new UsingRemote<IZ7Common>() {
            public void use(IZ7Common with) throws RemoteException {
                with.forceMsisdnValidation();
            }
		});
	}

    public void cancelAddAccount(final ProvisionToken token) {
        m_service.runConnected(new UsingRemote<IZ7Common>() {
            public void use(IZ7Common with) throws RemoteException {
            	// The cast requires a token created by addAccount; any other ProvisionToken
            	// implementation throws ClassCastException inside use(). A token holding -1 is
            	// still sent as cancelTask(-1).
            	int id = ((ProvisionTokenImpl)token).getProvisionId();
                with.cancelTask(id);
            }
        });
    }
}
