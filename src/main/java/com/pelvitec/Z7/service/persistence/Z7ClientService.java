package com.pelvitec.Z7.service.persistence;

import com.pelvitec.client.ClientContext;

/**
 * Client-side PIM sync service.
 *
 */
public class Z7ClientService {    
    public static final String TAG = "Z7ClientService";
    
    /** Client context. */
    protected final ClientContext m_context;
    
    /** Corresponding service content id. */
    protected final short m_contentId;
    
    /** Corresponding account. */
    protected final Z7Account m_account;
    
    /** ClientService is initialized. */
    protected volatile boolean m_isInitialized;
    
    /**
     * Constructs the client service.
     * 
     * @param clientContext Client context
     * @param account Account instance
     * @param contentId ClientService's contentId
     */
    protected Z7ClientService(ClientContext clientContext,
                          Z7Account account, 
                          short contentId) {
        // All three fields are final and set only here.
        m_context = clientContext;
        m_contentId = contentId;
        m_account = account;
    }
    
    /**
     * Get account instance.
     * 
     * @return Account
     */
    public Z7Account getAccount() {
        return m_account;
    }
    
    /**
     * Perform client service initialization.
     * Default implementation only marks the service as initialized.
     */
    protected void initialize() {
        // m_isInitialized is volatile, so other threads see the flag once it is set.
        m_isInitialized = true;
    }
    
    /**
     * Release all client service-related data and resources.
     * Default implementation does nothing.
     */
    protected void onDestory() {
    }
    
    /**
     * Whether this service is syncable.
     * 
     * @return False by default
     */
    protected boolean isSyncable() {
        // Subclasses override this to make the service syncable.
        return false;
    }

}
