/*
 * Pairs the connector list and the staged-account list of a response. Both lists are stored as
 * given, with no copy or null check, and getInvitations returns the staged accounts.
 */
package com.pelvitec.client;

import com.pelvitec.util.IntArrayMap;

import java.util.List;

/*
 * Holds the connectors and staged accounts of a GAC response
 */
public class Z7GACResponse {
    private List<IntArrayMap> connectors_list;
    private List<IntArrayMap> staged_accounts_list;

    public Z7GACResponse(List<IntArrayMap> conList, List<IntArrayMap> stagedList) {
        this.connectors_list = conList;
        this.staged_accounts_list = stagedList;
    }

    public List<IntArrayMap> getConnectors() {
        return this.connectors_list;
    }

    public List<IntArrayMap> getInvitations() {
        return this.staged_accounts_list;
    }

}
