package com.pelvitec.sync;

import com.pelvitec.util.Z7Result;

/**
 * A store that can commit or roll back its outstanding changes.
 */
public interface Z7TransactionalStore extends Z7Store {

    /**
     * commit is called to commit any outstanding changes made to the
     * store.
     * 
     * @return the result of the commit.
     */
    Z7Result commit();
    
    /**
     * Rollback is called to rollback any outstanding changes made to the
     * store.
     * 
     * @return the result of the rollback.
     */
    Z7Result rollback();
}
