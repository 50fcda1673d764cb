/*
 * Shows a provisioning screen in one of two layouts and sends the user on to a sign-in activity
 * depending on the button pressed. A single click listener serves all three buttons, and
 * setPageContent attaches it each time it swaps in a layout. The "owa_only" extra forces the
 * select layout and hides the sign-in button. Both outgoing activities start with request code 102
 * and receive every extra of the launching intent.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.provisioning.eas.ProvEasActivity;
import com.pelvitec.Z7.shared.Z7Logger;

public class ProvWE extends ProvActivity {

	public static final String TAG = "ProvWE";
	
    protected static final String EXTRA_IS_SELECT = "is_select";
	
    /**
     * Dispatches by view id, so one instance can serve every button in either layout.
     */
    protected View.OnClickListener l = new View.OnClickListener() {

		public void onClick(View v) {
			Z7Logger.d("ProvWE.onClick", v + "");
			
			switch (v.getId()) {
			
			case R.id.sign_in:
	            Intent i = new Intent(getApplicationContext(), ProvLogin.class);
	            // Every extra of the launching intent is copied first, so the two putExtra calls
	            // below replace any same-named values from it.
	            i.putExtras(getIntent());
	            i.putExtra("connector", true);
	            i.putExtra("owa", false);
	            startActivityForResult(i, 102);		
				break;

			case R.id.owa:
			    boolean isEasEnabled = getIntent().getBooleanExtra("eas", false);
			    
			    // "eas" defaults to false when absent, so ProvOWA is chosen unless the launcher
			    // set it to true.
			    Class<?> clazz = isEasEnabled ? ProvEasActivity.class : ProvOWA.class;
			    Intent intent = new Intent(ProvWE.this, clazz);
			    intent.putExtras(getIntent());
			    intent.putExtra("provider", getIntent().getIntExtra("provider", 0));
			    startActivityForResult(intent, 102);
				break;
				
			case R.id.next_button:
				// Passing choose as true always shows the select layout, for example moving from
				// prov_work to prov_work_select.
				setPageContent(true, getIntent().hasExtra("owa_only"));
				break;

			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setPageContent(false, getIntent().hasExtra("owa_only"));
	}

	private void setPageContent(boolean choose, boolean owaOnly) {
		
		// Without "owa_only", onCreate shows prov_work, and pressing next then shows
		// prov_work_select.
		int pageId = choose || owaOnly ? R.layout.prov_work_select : R.layout.prov_work;
		setContentView(pageId);
		
		if (owaOnly) {
			Button button = (Button) findViewById(R.id.sign_in);
			if (button != null) {
				button.setVisibility(View.GONE);
			}
		}

		// Each lookup is null-checked, so an id missing from the current layout is skipped.
		Button button = (Button) findViewById(R.id.sign_in);
		if (button != null) {
			button.setOnClickListener(l);
		}
		
		button = (Button) findViewById(R.id.owa);
		if (button != null) {
			button.setOnClickListener(l);
			button.requestFocus();
		}
		
		button = (Button) findViewById(R.id.next_button);
		if (button != null) {
			button.setOnClickListener(l);
		}
	}

}
