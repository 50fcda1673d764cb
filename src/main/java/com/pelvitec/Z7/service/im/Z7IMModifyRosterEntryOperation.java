/*
 * Pairs a roster modification action with the roster entry it applies to. The adapter's
 * modifyRosterEntry builds one after adjusting the entry's subscription statuses and queues it as
 * the payload of the modify-roster task.
 */
package com.pelvitec.Z7.service.im;

import com.pelvitec.Z7.shared.ImServiceConstants;

class Z7IMModifyRosterEntryOperation {
    private ImServiceConstants.ImRosterModifyAction action;
    private Z7ClientRosterEntry rosterEntry;

    public Z7IMModifyRosterEntryOperation(ImServiceConstants.ImRosterModifyAction action, Z7ClientRosterEntry rosterEntry) {
        super();
        this.action = action;
        this.rosterEntry = rosterEntry;
    }

    protected ImServiceConstants.ImRosterModifyAction getAction() {
        return action;
    }

    protected void setAction(ImServiceConstants.ImRosterModifyAction action) {
        this.action = action;
    }

    protected Z7ClientRosterEntry getRosterEntry() {
        return rosterEntry;
    }

    protected void setRosterEntry(Z7ClientRosterEntry rosterEntry) {
        this.rosterEntry = rosterEntry;
    }
}
