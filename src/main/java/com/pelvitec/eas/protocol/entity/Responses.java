/*
 * Collects the per-command responses of a sync reply into three insertion-ordered lists for adds,
 * changes and deletions, filled by the add methods and read back through the getters.
 */
package com.pelvitec.eas.protocol.entity;

import java.util.Collection;
import java.util.LinkedList;

public class Responses {
    private Collection<AddResponse> adds = new LinkedList<AddResponse>();
    private Collection<ChangeResponse> changes = new LinkedList<ChangeResponse>();
    private LinkedList<BaseCommandResponse> deletions = new LinkedList<BaseCommandResponse>();

    public void addAddResponse(AddResponse addResponse) {
        adds.add(addResponse);
    }

    public void addChangeResponse(ChangeResponse changeResponse) {
        changes.add(changeResponse);
    }

    public void addDeletionResponse(BaseCommandResponse deletionResponse) {
        deletions.add(deletionResponse);
    }

    /**
     * Adds and changes are exposed as Iterable views of the live lists, while deletions come back
     * as the LinkedList itself, so callers can modify that list directly.
     */
    public Iterable<AddResponse> getAdds() {
        return adds;
    }

    public Iterable<ChangeResponse> getChanges() {
        return changes;
    }

    public LinkedList<BaseCommandResponse> getDeletions() {
        return deletions;
    }

    /**
     * True only when all three lists are empty; a single deletion makes it false.
     */
    public boolean isEmpty() {
        return adds.isEmpty() && changes.isEmpty() && deletions.isEmpty();
    }

    @Override
    public String toString() {
        // Dumps each list between banner lines, one element's toString per line, in add, change,
        // deletion order.
        StringBuilder sb = new StringBuilder();
        sb.append("===============START Responses Content          ===============\n");

        sb.append("=============== ADDS                  \t\t   ===============\n");
        for (AddResponse add : adds) {
            sb.append(add.toString()).append('\n');
        }
        sb.append("=============== CHANGES \t            \t\t   ===============\n");
        for (ChangeResponse change : changes) {
            sb.append(change.toString()).append('\n');
        }
        sb.append("=============== DELETIONS                       ===============\n");
        for (BaseCommandResponse del : deletions) {
            sb.append(del.toString()).append('\n');
        }

        sb.append("===============Responses Content END  \t\t   ===============\n");
        return sb.toString();
    }
}
