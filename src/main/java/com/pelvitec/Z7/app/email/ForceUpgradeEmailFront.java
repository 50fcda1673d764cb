/*
 * Shows an end-of-service screen: a scrolling title, an upgrade button that opens the new app's
 * link and closes this screen, a feedback link, and a non-clickable list of bullet descriptions.
 * The list pairs two resource arrays by position, one of bullet image ids and one of texts.
 */
package com.pelvitec.Z7.app.email;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvitec.Z7.R;

public class ForceUpgradeEmailFront extends Activity {

    private String mNewAppLinkURL = null;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.decommission_page);

        ((TextView)findViewById(R.id.decommission_title)).setMovementMethod(ScrollingMovementMethod
                .getInstance());

        // get the new app url from resource
        mNewAppLinkURL = getString(R.string.decommission_new_app_link);
        // An empty resource string falls back to a built-in address, so the button always has a
        // link.
        if (TextUtils.isEmpty(mNewAppLinkURL)) {
            mNewAppLinkURL = "http://aka.ms/outlookandroideol";
        }

        // upgrade button
        Button upgradeBtn = (Button)findViewById(R.id.decommission_upgrade_btn);
        upgradeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoAppLink(mNewAppLinkURL);
            }
        });

        // feedback URL
        TextView feedbackView = (TextView)findViewById(R.id.decommission_feedback_link);
        SpannableString link = new SpannableString(getString(R.string.decommission_feedback));
        // The span covers the whole text, so tapping anywhere on it opens the feedback address.
        link.setSpan(
            new URLSpan(getString(R.string.decommission_feedback_url)),
            0,
            link.length(),
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        feedbackView.setText(link);
        // Without LinkMovementMethod the URLSpan would render but not respond to taps.
        feedbackView.setMovementMethod(LinkMovementMethod.getInstance());

        loadDescriptions();
    }

    private void gotoAppLink(String appLink) {
        if (appLink != null) {
            Uri uri = Uri.parse(appLink);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
        // Finishes even when the link is null, so the button always leaves this screen.
        finish();
        return;
    }

    private void loadDescriptions() {
        TypedArray bulletArray = getResources().obtainTypedArray(R.array.decommission_desc_bullets);
        final int[] bullets = new int[bulletArray.length()];
        for (int i = 0; i < bullets.length; ++i) {
            // A missing or non-resource entry reads as 0.
            bullets[i] = bulletArray.getResourceId(i, 0);
        }
        // The ids are copied out first because a TypedArray cannot be read after recycle.
        bulletArray.recycle();

        final String[] descs = getResources().getStringArray(R.array.decommission_desc_texts);

        ListView descView = (ListView)findViewById(R.id.decommission_description);
        descView.setAdapter(new DescViewAdapter(this, bullets, descs));
    }

    /**
     * The base adapter fills the text from descs; this subclass only swaps in the bullet image, so
     * the bullet array must be at least as long as the text array.
     */
    private class DescViewAdapter extends ArrayAdapter {
        private int[] mBullets = null;

        public DescViewAdapter(Context context, int[] bullets, String[] descs) {
            super(context, R.layout.decommission_desc_item, R.id.decommission_desc_text, descs);
            mBullets = bullets;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);

            // update image to the right bullet instead of default one
            ((ImageView)v.findViewById(R.id.decommission_desc_bullet)).setImageResource(
                    mBullets[position]);

            return v;
        }

        @Override
        public boolean isEnabled(int position) {
            // make all the list items disabled
            return false;
        }
    }

}
