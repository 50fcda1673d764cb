package com.pelvitec.Z7.app.search;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import com.pelvitec.Z7.app.email.EmailListActivity;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * An activity that handles search intents.
 */
public class SearchActivity extends Activity {

    /** Yeah we need a log tag */
    public static final String TAG = "SearchActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_SEARCH.equals(action)) {
            // Search data comes in "query" or in the "app_data" bundle.
            Z7Logger.v(TAG, "doSearchQuery " + intent);
            doSearchQuery(intent, "onCreate()");
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Save the new intent (this becomes the current intent on resume)
        setIntent(intent);
        Intent currentIntent = getIntent();
        String action = currentIntent.getAction();
        if (Intent.ACTION_SEARCH.equals(action)) {
            doSearchQuery(currentIntent, "onNewIntent()");
        }
    }

    /**
     * Common handler for launching searches
     * 
     * @param intent The search intent we received.
     * @param callSource The code point where doSearchQuery was called, for testing/debugging
     */
    private void doSearchQuery(Intent intent, String callSource) {
        // Extract the search phrase(s)
        String queryText = intent.getStringExtra(SearchManager.QUERY);
        Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);

        Z7Logger.v(TAG, "doSearchQuery " + callSource + " | " + queryText + " | " + appData);
        // The list's own search takes the query; app data carries the list's account and folder.
        Intent listIntent = new Intent(intent).setClass(this, EmailListActivity.class);
        if (appData != null) listIntent.putExtras(appData);
        startActivity(listIntent);
        finish();
    }

}
