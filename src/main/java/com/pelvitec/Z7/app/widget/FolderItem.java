package com.pelvitec.Z7.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.pelvitec.Z7.R;

/**
 * Custom layout for a folder item. It has two textviews for showing folder_name and
 * mail_count. The mail_count is measured first, and folder_name gets the remaining width.
 */
public class FolderItem extends ViewGroup {
	private static final int DEFAULT_HEIGHT = 30;

	MyCustomFontTextView mFolderName;
	MyCustomFontTextView mMailCount;

	private boolean isInitialized = false;

	public FolderItem(Context context) {
		super(context);
	}

	public FolderItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FolderItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	/**
	 * Code to position folder_name on left, and mail_count right after it inside the viewgroup.
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Relies on onMeasure having run first; onMeasure is what looks up both children.
		int fnWidth = mFolderName.getMeasuredWidth();
		int fnHeight = mFolderName.getMeasuredHeight();
		int mcWidth = mMailCount.getMeasuredWidth();
		int mcHeight = mMailCount.getMeasuredHeight();

		// Put folder_name in a baseline, top-anchored and left-aligned pointing right
		int t_fn = getPaddingTop() + 0;
		int l_fn = getPaddingLeft();
		int r_fn = l_fn + fnWidth;
		int b_fn = t_fn + fnHeight;

		mFolderName.layout(l_fn, t_fn, r_fn, b_fn);

		// Put mail_count in a baseline, top-aligned, left-anchored pointing right
		int l_mc = r_fn;
		// Shifts mail_count so both baselines line up. Example: folder_name baseline 20 and
		// mail_count baseline 16 put mail_count 4px below folder_name's top.
		int t_mc = t_fn + (mFolderName.getBaseline() - mMailCount.getBaseline());
		int r_mc = l_mc + mcWidth;
		int b_mc = t_mc + mcHeight;

		mMailCount.layout(l_mc, t_mc, r_mc, b_mc);
	}

	@Override
	/**
	 * Code to constrain the width of the children, and compute the height of the viewgroup.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The children are looked up here rather than in the constructors because they exist only
		// after inflation has added them.
		init();

		// Measure child heights with the height spec passed in

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int availableWidth = width - getPaddingLeft() - getPaddingRight();

		// First pass: measure mail_count
		int mailCountWidthSpec = MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST);
		// mail_count is measured first so it is never squeezed; folder_name gets whatever width
		// remains.
		mMailCount.measure(mailCountWidthSpec, heightMeasureSpec);

		// Second pass: measure folder_name
		int folderNameAvailableWidth = availableWidth - mMailCount.getMeasuredWidth();
		int folderNameWidthSpec = MeasureSpec.makeMeasureSpec(folderNameAvailableWidth,
				MeasureSpec.AT_MOST);
		mFolderName.measure(folderNameWidthSpec, heightMeasureSpec);

		int maxChildHeight = Math.max(mFolderName.getMeasuredHeight(), mMailCount.getMeasuredHeight());

		int actualHeight = Math.max(maxChildHeight, getSuggestedMinimumHeight());
		// Always takes the full spec width. Height is the taller child or the suggested minimum,
		// plus vertical padding.
		setMeasuredDimension(width, actualHeight + getPaddingBottom() + getPaddingTop());
	}

	/**
	 * To initialize folder_name and mail_count textviews.
	 */
	private void init() {
		// Looks the children up only once; later measure passes reuse the stored views.
		if (!isInitialized) {
			mFolderName = (MyCustomFontTextView) findViewById(R.id.folder_name);
			mMailCount = (MyCustomFontTextView) findViewById(R.id.folder_mail_count);
			isInitialized = true;
		}
	}
}
