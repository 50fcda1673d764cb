/*
 * Binds an email row like ConversationItemViewBinder, but for the divider step it looks up the
 * second vertical divider in the row and hides it.
 */
package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.view.View;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.ActivityApiResolver;
import com.pelvitec.Z7.app.ResourceHelper;
import com.pelvitec.Z7.common.pim.EmailData;

/**
 * View binder for the last item of a conversation; hides the bottom divider.
 * 
 */
public class LastConversationItemViewBinder extends ConversationItemViewBinder {
	/** The divider view */
	private View mBottomDivider;

	public LastConversationItemViewBinder(ActivityApiResolver currentStoreResolver, 
	        SelectionState aSelectionState, ActiveAccount activeAccount, ResourceHelper resourceHelper, String query) {
	    super(currentStoreResolver, aSelectionState, activeAccount, resourceHelper, query);
	}

	@Override
	public void extractViews(View view) {
		super.extractViews(view);
		// The divider is cached here, so extractViews must run on a row before bindVerticalDivider
		// is called for it.
		mBottomDivider = view
				.findViewById(R.id.vertical_divider_second);
	}

	@Override
	protected void bindVerticalDivider(Context context, EmailData item) {
		// Context and item are ignored: every row bound by this class gets the divider hidden,
		// whatever the email.
		mBottomDivider.setVisibility(View.GONE);
	}
}
