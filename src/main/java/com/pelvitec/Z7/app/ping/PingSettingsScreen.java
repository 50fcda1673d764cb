/*
 * Runs a settings panel whose pages sit in a ViewFlipper: general settings (background opacity
 * slider, auto-launch choice, done button), a grid of services, and, when hot buttons are enabled,
 * a grid of hot-button apps. Each grid reads rows from a content provider through a managed cursor
 * and toggles a row's status on tap with a batch of provider operations. Swipes reach onFling
 * through a GestureDetector, which flips pages and updates the footer's dot indicators. A tap
 * outside the centered layout fades the panel out and finishes it through ActivityFadeInOut.
 */
package com.pelvitec.Z7.app.ping;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.ping.commons.PingUICommons;
import com.pelvitec.Z7.app.ping.commons.PingUIConstants;
import com.pelvitec.Z7.common.ping.shared.PingConstants;
import com.pelvitec.Z7.common.ping.shared.PingContent;
import com.pelvitec.Z7.common.ping.shared.PingServicesCacheHelper;
import com.pelvitec.Z7.common.ping.shared.PingSharedCommons;

import java.util.ArrayList;

public class PingSettingsScreen extends Activity implements IZ7OnGestureCallback {
	
	public static final String TAG = "PingSettingsScreen";
	public static final int MAX_ALPHA = 255;
	public static final int MIN_ALPHA = 10;
	/**
	 * Page count without the optional hot-buttons page; createHBScreen raises it to three.
	 */
	public static final int DEFAULT_PAGE_COUNT = 2;	
	/**
	 * First page index; onFling will not flip back past it.
	 */
	public static int MIN_PAGE_NUM = 0;	
	
	private GridView mServicesGrid;
	private GridView mPushIconsGrid;
	private SeekBar mSeekBar;
	private Spinner mSpinner;	
	private ActivityFadeInOut mFadeInOut;
	private SimpleCursorAdapter mHBAdapter;
	private SimpleCursorAdapter mSvcAdapter;
	
	private int mPageNum = 0;	
	private int mMaxPages;
	private int mMaxPageNum;
	private int mAlpha;
	/**
	 * One indicator per possible page, filled by createFooter; three is the most pages there can
	 * be.
	 */
	private ImageView[] pageIndicators = new ImageView[3];	
	private LinearLayout mBgLayout;
	private Animation mInAnimationPrev;
	private Animation mOutAnimationPrev;
	private Animation mInAnimationNext;
	private Animation mOutAnimationNext;
	
	ViewFlipper mFlipper;
	GestureDetector mGestureDetector;
	LayoutInflater mInflater;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ping_settings_screen);
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.settings_screen_layout);	
		mFadeInOut = new ActivityFadeInOut(this, layout);
		
		// The stored alpha is read before setBgAlpha and before the seek bar is set up, since both
		// use mAlpha.
		mAlpha = PingUICommons.getBgAlpha(getApplicationContext());
        mBgLayout = (LinearLayout)findViewById(R.id.settings_frame);
        setBgAlpha();
		        
        mFlipper = (ViewFlipper) findViewById(R.id.settings_flipper);
    	mGestureDetector = new GestureDetector(getApplicationContext(), new Z7OnGestureListener(this));
    	mInflater = LayoutInflater.from(this);

    	// Counters are set to the default first so createHBScreen can raise them; createFooter
    	// must run before updatePageNum, which reads pageIndicators.
    	updatePageCounters(DEFAULT_PAGE_COUNT);
    	createMiscSettingsScreen();
    	createSvcScreen();
    	createHBScreen();
    	createFooter();
    	updatePageNum();
	
    	Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.fade_and_scale_in);				
		layout.setAnimation(anim1);
	
		mInAnimationPrev = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
		mOutAnimationPrev = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
		mInAnimationNext = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		mOutAnimationNext = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
	}

	private void updatePageCounters(int newVal)
	{
		mMaxPages = newVal;
		// The last valid page index, for example 2 when there are three pages; onFling stops
		// there.
		mMaxPageNum = mMaxPages - 1;
	}
	
	private void createMiscSettingsScreen()
	{
		mSeekBar = (SeekBar)findViewById(R.id.opacity_seekBar);
		mSeekBar.setProgress(mAlpha);
        mSeekBar.setOnSeekBarChangeListener(mSeekBarListener);
		
		ImageButton done = (ImageButton)findViewById(R.id.button_done);
		done.setOnClickListener(doneListener);
		
		mSpinner = (Spinner)findViewById(R.id.launch_spinner);
		ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(
				this, R.array.auto_launch_choices, android.R.layout.simple_spinner_item);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		
		mSpinner.setAdapter(spinnerAdapter);
		
		int pos = PingUICommons.getLaunchSetting(this);
		// The stored value is a spinner position, so it indexes the auto_launch_choices array.
		mSpinner.setSelection(pos);
		mSpinner.setOnItemSelectedListener(mLaunchSettingListener);
	}

	private void createSvcScreen()
	{
        mServicesGrid = (GridView)findViewById(R.id.sources_grid);
    	Cursor c = managedQuery(PingContent.PingServices.CONTENT_URI, 
    				PingConstants.PING_SERVICES_PROJECTION, null, null, null);				
		
		// The ViewBinder set below takes over how the mapped columns are drawn.
		mSvcAdapter = new SimpleCursorAdapter(this, R.layout.ping_toggle_icon,
				c, PingUIConstants.PING_SVC_FROM, PingUIConstants.PING_SVC_TO);					
		mSvcAdapter.setViewBinder(mSvcViewBinder);
		mServicesGrid.setAdapter(mSvcAdapter);	
        mServicesGrid.setOnItemClickListener(mSvcGridItemClickListener);
	}
	
	private void createHBScreen()
	{
		if (PingUICommons.isHotButtonsEnabled(this))
		{
			// The hot-buttons page is appended after the pages already in the flipper, so it
			// becomes the last page.
			View hbView = mInflater.inflate(R.layout.ping_hot_buttons_settings, null);			
			mFlipper.addView(hbView);
			mPushIconsGrid = (GridView)hbView.findViewById(R.id.hot_buttons_grid);	
	    	// Rows are sorted by app name, so grid positions follow that order.
	    	final Cursor c = managedQuery(PingContent.HotButtonApp.CONTENT_URI,
					PingUIConstants.HB_APP_PROJECTION, null, null, "app_name ASC");	
	    	mHBAdapter = new SimpleCursorAdapter(this, 
	    			R.layout.ping_toggle_icon, c, 
	    			PingUIConstants.HB_APP_FROM, PingUIConstants.HB_APP_TO); 
	    	mHBAdapter.setViewBinder(mHBViewBinder);
			mPushIconsGrid.setAdapter(mHBAdapter);	
		    mPushIconsGrid.setOnItemClickListener(mHBGridItemClickListener); 
		    updatePageCounters(DEFAULT_PAGE_COUNT + 1);
		}
	}

	private void createFooter() 
	{
	    pageIndicators[0] = (ImageView)findViewById(R.id.page_1);
	    pageIndicators[1] = (ImageView)findViewById(R.id.page_2);
	    pageIndicators[2] = (ImageView)findViewById(R.id.page_3);
	}			
	
	private void incrementPageNum()
	{
		// Wraps modulo the page count, but onFling never calls this on the last page; with three
		// pages, page 1 goes to 2.
		mPageNum = (mPageNum + 1) % mMaxPages;
		updatePageNum();
	}

	private void decrementPageNum()
	{
		// onFling returns before calling this on page 0, so the result stays between 0 and the
		// last index; page 2 goes to 1.
		mPageNum = (mPageNum - 1) % mMaxPages;
		updatePageNum();
	}
	
	private void updatePageNum()
	{		
		int index = 0;

		// Every indicator for an existing page is shown small, then the current one is made big;
		// with two pages and mPageNum 1, page_1 and page_2 are set small and page_2 is then set
		// big, while page_3 keeps the visibility the layout gives it.
		for(ImageView img : pageIndicators)
		{
			if (index ++ < mMaxPages)
			{
				img.setVisibility(View.VISIBLE);
				img.setImageResource(R.drawable.page_marker_small);
			}
		}
		
		pageIndicators[mPageNum].setImageResource(R.drawable.page_marker_big);
	}
	
	SimpleCursorAdapter.ViewBinder mSvcViewBinder = new SimpleCursorAdapter.ViewBinder() 
	{
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			// Column 1 holds the service id, which is turned into an icon resource, and column 2
			// holds its status, shown as a red LED for 0 and green otherwise. Returning true for
			// every column means the adapter's own binding is never applied to these views.
			switch (columnIndex) {
				case 1:
					String svcId = cursor.getString(columnIndex);
					int resId = PingUICommons.getSvcResId(PingSettingsScreen.this, svcId);
					((ImageView) view).setImageResource(resId);
					break;				
				case 2:
					int status = cursor.getInt(columnIndex);		
					((ImageView) view).setImageResource(
							(status == 0) ? R.drawable.red_led : R.drawable.green_led);				
					break;				
			}
			return true;
		}

	};
	
	OnItemClickListener mSvcGridItemClickListener = new OnItemClickListener() 
	{
		@Override
	    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) 
		{		
			SimpleCursorAdapter sca = 
	    		(SimpleCursorAdapter)parent.getAdapter();
			Cursor c = sca.getCursor();
			
			if (c != null) 
			{		
				// Moves the adapter's cursor to the tapped row so the status and id read below
				// belong to it.
				c.moveToPosition(pos);
				int columnIndex = c.getColumnIndex("svc_status");
				int status = c.getInt(columnIndex);
				
				columnIndex = c.getColumnIndex("_id");
				long rowId = c.getLong(columnIndex);
				
				//toggle status
				boolean enable = (status == 0);
				
				// compose db op
				ContentValues cv = new ContentValues();
				// The stored status is inverted: a status of 0 writes true, and any other value
				// writes false.
				cv.put("svc_status", enable);
				
				ArrayList<ContentProviderOperation> opsList =
					new ArrayList<ContentProviderOperation>();
				opsList.add(
						ContentProviderOperation.newUpdate(PingContent.PingServices.CONTENT_URI)
							.withValues(cv)
							.withSelection("_id=?", 
									new String[]{String.valueOf(rowId)})
							.build());
				
				PingSharedCommons.applyPingDBOpsBatch(opsList, PingSettingsScreen.this);
				PingServicesCacheHelper.resetCache();
			}
		}
	};
	
	SimpleCursorAdapter.ViewBinder mHBViewBinder = new SimpleCursorAdapter.ViewBinder() 
	{
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			// Same scheme as the services binder: column 1 is the hot-button app id mapped to an
			// icon, and column 2 is its status LED.
			switch (columnIndex) {
				case 1:
					String appId = cursor.getString(columnIndex);
					int resId = PingUICommons.getHBResId(
							PingSettingsScreen.this, appId);
					((ImageView) view).setImageResource(resId);
					break;
				
				case 2:
					int status = cursor.getInt(columnIndex);		
					((ImageView) view).setImageResource(
							(status == 0) ? R.drawable.red_led : R.drawable.green_led);				
					break;				
			}
			return true;
		}

	};
	
	OnItemClickListener mHBGridItemClickListener = new OnItemClickListener() 
	{
		@Override
	    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) 
		{		
			SimpleCursorAdapter sca = 
	    		(SimpleCursorAdapter)parent.getAdapter();
			Cursor c = sca.getCursor();
			
			if (c != null) 
			{		
				c.moveToPosition(pos);
				int columnIndex = c.getColumnIndex("hb_status");
				int status = c.getInt(columnIndex);				
				
				columnIndex = c.getColumnIndex("_id");
				long rowId = c.getLong(columnIndex);
				
				//toggle status
				boolean enable = (status == 0);
				
				// compose db op
				ContentValues cv = new ContentValues();
				cv.put("hb_status", enable);
				
				ArrayList<ContentProviderOperation> opsList =
					new ArrayList<ContentProviderOperation>();
				opsList.add(
						ContentProviderOperation.newUpdate(PingContent.HotButtonApp.CONTENT_URI)
							.withValues(cv)
							.withSelection("_id=?", 
									new String[]{String.valueOf(rowId)})
							.build());
				
				// if disabled, remove from user's HB list
				if (!enable)
				{
					// When a hot-button app is switched off, a delete of all HotButton rows with
					// that app id goes into the same batch as the status update, so both reach
					// applyPingDBOpsBatch together.
					columnIndex = c.getColumnIndex("app_id");
					String appId = c.getString(columnIndex);
					opsList.add(
							ContentProviderOperation.newDelete(PingContent.HotButton.CONTENT_URI)
								.withSelection("app_id=?", 
										new String[]{appId})
								.build());
				}
				
				PingSharedCommons.applyPingDBOpsBatch(opsList, PingSettingsScreen.this);
			}
		}
	};

	@Override
	protected void onDestroy() 
	{
		// Result code 2 is set here as well as by the done button.
		setResult(2);
		super.onDestroy();
	}

	@Override
	protected void onPause() 
	{		
		super.onPause();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {    
        boolean isHiding = mFadeInOut.processTouchEvent(event);
        
        if (!isHiding)
        {
        	final int action = event.getAction();
        	// Only down, up and move go to the gesture detector; other actions, such as cancel, go
        	// straight to the views. When the detector reports the event as handled, it is
        	// consumed here.
        	switch(action)
        	{
        		case MotionEvent.ACTION_DOWN:
        		case MotionEvent.ACTION_UP:
        		case MotionEvent.ACTION_MOVE:
        		{        	    	
        	    	if (mGestureDetector.onTouchEvent(event)) 
        	    	{
        	    		return true;
        	    	}
        		}
        		break;
        	}      	
        	return super.dispatchTouchEvent(event);
        }
        else
        {
        	// A hide event, or any event after hiding began, is consumed without reaching the
        	// views.
        	return true;
        }
	}
	
	OnItemSelectedListener mLaunchSettingListener = new OnItemSelectedListener() 
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) 
		{
			// The position is saved as is, matching how onCreate restores it with setSelection.
			PingUICommons.saveLaunchSetting(pos, getApplicationContext());
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) 
		{			
		}		
	};
	
	OnSeekBarChangeListener mSeekBarListener = new OnSeekBarChangeListener() 
	{
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) 
		{	
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekbar) 
		{			
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) 
		{		
			// Out-of-range values are pushed back into the range from MIN_ALPHA to MAX_ALPHA.
			// setProgress calls this listener again with the clamped value, and that value is then
			// saved, so dragging to 5 ends with alpha 10 stored.
			if (progress > MAX_ALPHA) 
			{
				mSeekBar.setProgress(MAX_ALPHA);				
			}
			else if (progress < MIN_ALPHA) 
			{
				mSeekBar.setProgress(MIN_ALPHA);				
			}
			else 
			{	
				updateAlphaSetting(progress);							
			}			
		}		
	};
	
	/**
	 * Keeps the field, the drawn background and the stored preference in step; invalidate makes
	 * the frame redraw with the new alpha.
	 */
	private synchronized void updateAlphaSetting(int progress)
	{
		mAlpha = progress;
		setBgAlpha();
        mBgLayout.invalidate();		
		PingUICommons.saveAlpha(mAlpha, getApplicationContext());
	}
		
	private synchronized void setBgAlpha()
	{
		// Drawable alpha runs from 0 to 255, which MAX_ALPHA matches.
		mBgLayout.getBackground().setAlpha(mAlpha);
	}
	    	
	View.OnClickListener doneListener =new View.OnClickListener ()
    {
        @Override
        public void onClick(View v)
        {
        	setResult(2);
        	finish();
        }
    };
    
    public boolean onFling(int direction)
    {
    	boolean handled = false;
    	
    	// A left-to-right fling goes back one page with the slide-right animations; any other
    	// direction, FLING_RTL included, moves forward with the slide-left ones.
    	if (direction == IZ7OnGestureCallback.FLING_LTR)
    	{
    		// Returns false on the first page, so the flipper does not wrap to the last page and
    		// the fling is not reported as handled.
    		if (mPageNum == MIN_PAGE_NUM) return handled;
    		
    		mFlipper.setInAnimation(mInAnimationPrev);
    		mFlipper.setOutAnimation(mOutAnimationPrev);
    		mFlipper.showPrevious();
    		decrementPageNum();
    	}
    	else
    	{  
    		// Likewise, no forward flip is made from the last page.
    		if (mPageNum == mMaxPageNum) return handled;
    		
    		mFlipper.setInAnimation(mInAnimationNext);
    		mFlipper.setOutAnimation(mOutAnimationNext);
    		mFlipper.showNext();
    		incrementPageNum();    		
    	}

    	// Reaching here means a page was flipped and the indicators were updated.
    	return true;
    } 
}
