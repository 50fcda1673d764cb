/*
 * Runs the connector-list step with one connector built from resources instead of a list the user
 * picks from. initConnectorsList replaces the shared connector list with that single entry, and
 * initView draws nothing. On first creation the screen goes straight on with the connector. When
 * the next screen is cancelled, this screen finishes too, so the user is not left on an empty
 * list.
 */
package com.pelvitec.Z7.app.provisioning;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.provisioning.eas.ProvEasOutlookLoginActivity;
import com.pelvitec.Z7.common.provisioning.Connector;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Connectors list holding a single connector predefined in resources. Rules:
 * 1. When activity is created for the first time, we proceed with the predefined connector.
 * 2. When a following activity is cancelled, this activity finishes too.
 * 
 */
public class ProvPredefinedConnectorsList extends ProvConnectorsList {
    private static final String TAG = "ProvPredefinedConnectorsList";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is null only on a fresh start; after recreation the next step is not
        // launched a second time.
        if (savedInstanceState == null) {
            Z7Logger.v(TAG, "onCreate: first");
            proceedWithConnector(0L);
        } else
            Z7Logger.v(TAG, "onCreate: return");
    }

    @Override
    protected void initConnectorsList() {
        Resources res = getResources();
        // Capacity 1 because only the predefined connector is ever added.
        mState.mConnectors = new ArrayList<Connector>(1);
        // The scope integer is narrowed to short, so values outside the short range wrap. The
        // trailing arguments are fixed literals.
        mState.mConnectors.add(new Connector(
                res.getString(R.string.client_connector_name),
                res.getString(R.string.client_connector_brand),
                Short.valueOf((short) res.getInteger(R.integer.client_connector_scope)),
                res.getInteger(R.integer.client_connector_ispType),
                res.getString(R.string.client_connector_connectorId), 1, null, false, "", null, false));

    }

    /**
     * Empty on purpose: there is no list to show, since the connector is chosen automatically.
     */
    @Override
    protected void initView(List<Connector> list) {

    }

    @Override
    protected Class<? extends Activity> getDefaultNextActivity(boolean hasOWA) {
        // With OAuth enabled, the Outlook login screen comes next. Otherwise the choice comes from
        // a resource string, with the superclass's default passed as the second argument.
        return isOAuthEnabled() ? ProvEasOutlookLoginActivity.class : getNextActivity(
                R.string.predefined_connectors_list_next, super.getDefaultNextActivity(hasOWA));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base handling runs first; a cancel then also closes this hidden step, which sends
        // the user back past it.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED) {
            finish();
        }
    }
}
