/*
 * Shows the license text in the welcome layout, turns web and ftp addresses in the body into
 * links, and closes when the OK button is pressed.
 */
package com.pelvitec.Z7.app.preferences;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelvitec.Z7.R;

import java.util.regex.Pattern;

public class TermsPreferencesActivity extends Activity {
	
	/**
	 * Matches http, https, ftp or ftps followed by non-whitespace characters.
	 */
	public static final Pattern WEB_PATTERN = Pattern.compile("(ht|f)tp(s?)://[\\S]+"); //$NON-NLS-1$
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.prov_welcome);
        
        TextView header = (TextView) findViewById(R.id.body);
        header.setText(R.string.license_page_pt_title);
        TextView body = (TextView) findViewById(R.id.body_sub);
        body.setText(R.string.license_page_tb_text);

	    // The empty scheme prefix means the matched text is used as the link target unchanged.
	    Linkify.addLinks(body, WEB_PATTERN, "");
        
        Button button = (Button) findViewById(R.id.next_button);
        button.setText(R.string.button_ok);
        button.setOnClickListener(mNextListener);
    }
    
    private View.OnClickListener mNextListener = new View.OnClickListener() {

		@Override
		public void onClick(View button) {
			finish();
		}
		
	};
}
