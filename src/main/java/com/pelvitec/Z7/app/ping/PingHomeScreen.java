/*
 * Drives a contact-centred home screen: a photo gallery of contacts from the ping contacts
 * provider, a details panel for the selected contact (name, large photo, chat status icon, service
 * grid and recent events), and an auto-scrolling gallery of hot button rows. Selecting or tapping
 * a gallery item feeds updateContactDetails, which points the two observers, the service grid and
 * the events list at that contact. Tags on the large photo carry the native id, ping id and chat
 * status to the click handlers and to onActivityResult. After startup, mSetupHandler runs two
 * self-rescheduling loops, a 30 second UI-active report and a 10 second hot button scroll, and
 * onDestroy stops both and closes the adapters' cursors. Incoming intents are first checked for an
 * invitation u parameter, then for search queries that filter the gallery, and tapping an
 * uninvited contact's photo leads to an SMS or email invitation dialog.
 */
package com.pelvitec.Z7.app.ping;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.ServiceCallback;
import com.pelvitec.Z7.api.im.GatewayStatus;
import com.pelvitec.Z7.app.AccountsAdapter;
import com.pelvitec.Z7.app.Utility;
import com.pelvitec.Z7.app.ping.adapters.ABDataAdapter;
import com.pelvitec.Z7.app.ping.adapters.ChatStatusObserver;
import com.pelvitec.Z7.app.ping.adapters.EventsAdapter;
import com.pelvitec.Z7.app.ping.adapters.ServiceGridAdapter;
import com.pelvitec.Z7.app.ping.adapters.ServiceStatusObserver;
import com.pelvitec.Z7.app.ping.commons.PingUICommons;
import com.pelvitec.Z7.app.ping.commons.PingUIConstants;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.ping.shared.AddressBookDataEntry;
import com.pelvitec.Z7.common.ping.shared.AddressBookUtils;
import com.pelvitec.Z7.common.ping.shared.PingContent;
import com.pelvitec.Z7.common.ping.shared.PingServicesCacheHelper;
import com.pelvitec.Z7.common.ping.shared.PingUtility;
import com.pelvitec.Z7.shared.PushNotifyServiceConstants;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.customui.Z7AdapterView;
import com.pelvitec.customui.Z7Gallery;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.logging.Level;

/**
 * The gesture callback is wired by createViews, which gives this activity to the details panel's
 * gesture detector, so a fling on that panel reaches onFling and slides the screen out.
 */
public class PingHomeScreen extends PingAppBaseActivity 
                                implements IZ7OnGestureCallback {

    public static final String TAG = "PingHomeScreen";

    /**
     * Contacts gallery whose adapter row id is the ping contact id; getSelectedPingContactId and
     * the gallery listeners depend on that mapping.
     */
    private Z7Gallery mPhotoGallery;

    private ListView mEventsList;

    private ImageView settingsImg;

    /**
     * Created once in createServiceGrid and retargeted through updateServiceGrid whenever the
     * selected contact changes; onDestroy calls its cleanup.
     */
    private ServiceGridAdapter mServiceGridAdapter;

    private GridView mServicesGrid;

    /**
     * Created lazily by initializeEventsList the first time updateEventsList gets a usable cursor;
     * until then it is null, and the service long-click only logs an error.
     */
    private EventsAdapter mEventsAdapter;

    /**
     * Replaced rather than reused by setupContactsAdapter, so resetContactsScroller and
     * onNewIntent always install a fresh adapter; stopCustomSearch instead swaps only its cursor.
     */
    private SimpleCursorAdapter mContactsAdapter;

    /**
     * Holds the hot button rows; the AUTO_SCROLL message reads its cursor count to decide how far
     * the push gallery can advance.
     */
    private SimpleCursorAdapter mPushGalleryAdapter;

    private Gallery mPushIconsGallery;

    /**
     * Shared by the gallery binder and updateContactDetails, so the small gallery image and the
     * large photo of the same contact come from one cached bitmap when it is still alive.
     */
    private ImageCache mImgCache = new ImageCache();

    /**
     * Both observers are built in onCreate only on the provisioned path and released in onDestroy;
     * updateContactDetails points them at the newly selected contact.
     */
    private ServiceStatusObserver mSvcStatusObserver;

    private ChatStatusObserver mChatStatusObserver;
    
    /**
     * Request codes for the email and SMS composers started from the invitation dialog;
     * onActivityResult answers both with the same invite-sent broadcast.
     */
    public static final int EMAIL_INVITE_CHOOSE_SENDER = 32456;
    
    public static final int SMS_INVITE_CHOOSE_SENDER = 32457;

    /**
     * Consulted on every touch by dispatchTouchEvent; while it reports hiding, the touch never
     * reaches the child views.
     */
    private ActivityFadeInOut mFadeInOut;

    private TextView friendNameText;

    private ImageView largeFriendPhoto;

    private ImageView friendStatus;

    private ViewGroup mainLayout;

    private ViewGroup mInteractionLayout;

    /**
     * Records which interaction frame background is applied. Because it starts true, a first call
     * with true keeps the background from the layout, while a first call with false switches to
     * the basic drawable.
     */
    private boolean mExtendedBg = true;
    
    /**
     * Set only at the end of the provisioned branch of onCreate, so onDestroy reports the UI
     * inactive only when the SETUP path could have reported it active.
     */
    private boolean mInitialized = false;

    /**
     * SETUP is also the request code for the settings screen (mSettingsClickListener and
     * onActivityResult), in addition to being a handler message.
     */
    private static final int SETUP = 2;

    private static final int SET_UI_ACTIVE = 1;

    private static final int AUTO_SCROLL = 3;

    /**
     * Interval between automatic hot button advances, in milliseconds: 10 * 1000 = 10000.
     */
    private static final long AUTO_SCROLL_DELAY = 10 * 1000l;

    // Ping Setup Calls
    private static final long SET_UI_ACTIVE_DELAY = 30 * 1000l;

    /**
     * Fallback bitmap returned by ImageCache for contacts with no address book photo; decoded in
     * onCreate before any adapter can bind an image.
     */
    protected Bitmap mNoImage;

    /**
     * Message loop for startup and the periodic tasks. SETUP runs once: it reports the UI active,
     * registers the hot button push service and starts the SET_UI_ACTIVE heartbeat, which reposts
     * itself every 30 seconds. AUTO_SCROLL also reposts itself, every 10 seconds.
     */
    private Handler mSetupHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SETUP:
                    setUIStateActive(true);
                    registerPushIconsService();
                    sendEmptyMessageDelayed(SET_UI_ACTIVE, SET_UI_ACTIVE_DELAY);
                    break;
                case SET_UI_ACTIVE:
                    setUIStateActive(true);
                    sendEmptyMessageDelayed(SET_UI_ACTIVE, SET_UI_ACTIVE_DELAY);
                    break;
                case AUTO_SCROLL:
                	
                	// Both fields are set in createPushIconsGallery, which runs before AUTO_SCROLL
                	// is first posted; the check also covers a message handled after they were
                	// cleared.
                	if (mPushGalleryAdapter != null && mPushIconsGallery != null)
                	{
	                    Cursor c = mPushGalleryAdapter.getCursor();
	                    int count = c != null ? c.getCount() : 0;
	                    if (count > 0)
	                    {
	                    	final int selPos = mPushIconsGallery.getSelectedItemPosition();
	                    	// Wraps to the first item after the last: with count 4 and selPos 3,
	                    	// newPos = 4 % 4 = 0. With no selection, selPos is -1 and newPos = 0 %
	                    	// 4 = 0.
	                    	final int newPos = (selPos + 1) % count;
	
	                    	// The selection change runs as a posted task on the gallery's own
	                    	// queue. Any exception thrown by setSelection is swallowed there, so
	                    	// it cannot break the handler loop that follows.
	                    	mPushIconsGallery.postDelayed(new Runnable(){
	
								@Override
								public void run() {
									try
									{
										mPushIconsGallery.setSelection(newPos, true);
									}catch(Exception e)
									{
										//do nothing
									}
								}}, 0);
	                    }
                	}
                    // Rescheduled even when the gallery is empty, so rows that arrive later start
                    // scrolling without a restart; only onDestroy's removeMessages ends the loop.
                    sendEmptyMessageDelayed(AUTO_SCROLL, AUTO_SCROLL_DELAY);
                    break;
            }
        }
    };

    // launch the selected service with the contact the user has selected
    AdapterView.OnItemClickListener mServiceLauncher = new AdapterView.OnItemClickListener() {

        // Each grid cell's view tag is an Integer service code, mapped to a service string and
        // used to fetch the selected contact's address book entries for that service. Exactly one
        // entry launches directly; several open a chooser dialog; null or an empty list does
        // nothing.
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            Integer tag = (Integer)v.getTag();
            String service = PingUICommons.getServiceStr(tag);
            long pingContactId = getSelectedPingContactId();
            ArrayList<AddressBookDataEntry> entries = 
                                    PingUICommons.getDataEntries(pingContactId, service,
                                                                 getApplicationContext());
            if (entries != null) {
                if (entries.size() == 1) {
                    launchSendIntent(entries.get(0), service);
                } else if (entries.size() > 1) {
                    showAddressBookDataDialog(entries, service);
                }
            }
        }
    };

    AdapterView.OnItemLongClickListener mServiceLongClickListener = new AdapterView.OnItemLongClickListener() {

        // Long-pressing a service cell narrows the events list to that service for the selected
        // contact. The returned true consumes the press, so no ordinary click follows.
        public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {

            Integer tag = (Integer)v.getTag();
            String service = PingUICommons.getServiceStr(tag);
            long contactId = getSelectedPingContactId();

            String extraWhere;
            String[] projection;
            // The array named projection holds the selection arguments bound to the ? placeholders
            // in order. For "im" it binds the contact id and the service type and excludes the
            // facebook service; for any other service, the same string must match either service
            // or service_type, so it is bound twice.
            if ("im".equals(service)) {
                extraWhere = "fk_contact_id = ? AND (service <> 'facebook' AND service_type=? )";
                projection = new String[]{"" + contactId, service};
            } else {
                extraWhere = "fk_contact_id = ? AND (service =? OR service_type=? )";
                projection = new String[]{"" + contactId, service, service};
            }

            // The cursor is null when the query throws; it is passed on to updateInfo as is.
            Cursor c = getEventsCursor(extraWhere, projection);

            if (mEventsAdapter != null) {
                mEventsAdapter.updateInfo(contactId, service, c);
            }
            else if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, TAG, " EventsAdapter is NULL");
            }

            return true;
        }
    };

    //OnItemSelectedListener for Gallery - onItemSelected
    Z7AdapterView.OnItemSelectedListener mGallerySelectListener = new 
    										Z7AdapterView.OnItemSelectedListener() {

        // The adapter row id is used as the ping contact id, and the contact_id column as the
        // native contact id. The cursor is moved to the selected item before it is read.
        public void onItemSelected(Z7AdapterView<?> parent, View view, int pos, long id) {
            SimpleCursorAdapter sca = (SimpleCursorAdapter)parent.getAdapter();
            Cursor c = sca.getCursor();
            c.moveToPosition(pos);
            long contactId = c
                    .getLong(c.getColumnIndex("contact_id"));
            int chatStatus = c
                    .getInt(c.getColumnIndex("chat_status"));
            updateContactDetails(contactId, id, chatStatus);
        }

        public void onNothingSelected(Z7AdapterView<?> arg0) {
        }
    };

    //OnItemLongClickListener for Gallery
    Z7AdapterView.OnItemLongClickListener mGalleryLongClickListener = new 
    											Z7AdapterView.OnItemLongClickListener() {
        // Long-pressing a gallery photo resolves the row id (ping contact id) to a native contact
        // id and opens that contact in the system contacts app.
        public boolean onItemLongClick(Z7AdapterView<?> parent, View view, int pos, long id) {
            long contactId = PingUICommons.getNativeContactID(id, getApplicationContext());
            launchNativeAddressBook(contactId);
            return true;
        }
    };

    //OnItemClickListener for Gallery
    Z7AdapterView.OnItemClickListener mGalleryClickListener = new 
    												Z7AdapterView.OnItemClickListener() {

        // Handles a tap exactly like a selection, so tapping the item that is already selected
        // still refreshes the details panel.
        public void onItemClick(Z7AdapterView<?> parent, View view, int pos, long id) {
            SimpleCursorAdapter sca = (SimpleCursorAdapter)parent.getAdapter();
            Cursor c = sca.getCursor();
            c.moveToPosition(pos);
            long contactId = c
                    .getLong(c.getColumnIndex("contact_id"));
            int chatStatus = c
                    .getInt(c.getColumnIndex("chat_status"));
            updateContactDetails(contactId, id, chatStatus);

        }
    };

    /**
     * Uses the extended interaction frame background while any hot button is selected and the
     * basic one when the selection is lost; updateInteractionFrameBackground skips calls that do
     * not change the state.
     */
    AdapterView.OnItemSelectedListener mPushGalleryListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            updateInteractionFrameBackground(true);
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
            updateInteractionFrameBackground(false);
        }
    };

    AdapterView.OnItemClickListener mPushIconGalleryClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // Reads the clicked row's action column and turns it into an intent. A null intent
            // does nothing, and a failure to start the activity is only logged.
            SimpleCursorAdapter sca = (SimpleCursorAdapter)parent.getAdapter();
            Cursor c = sca.getCursor();
            if (c != null) {
                c.moveToPosition(pos);

                String action;
                action = c.getString(c.getColumnIndex("action"));
                Intent intent = PingUICommons.createActionableIntent(action);
                if (intent != null) {
                    try {
                        startActivity(intent);
                    } catch(Exception e) {
                        if (Z7Logger.isLoggable(Level.SEVERE)) {
                            Z7Logger.log(Level.SEVERE, TAG, "Error in PushGallery-OnClick " + e);
                        }
                    }
                }
            }
        }
    };

    View.OnClickListener mSettingsClickListener = new View.OnClickListener() {

        // The settings screen is started with request code SETUP, and the main layout is hidden
        // until onActivityResult sees that code and makes it visible again.
        public void onClick(View v) {
            Intent i = new Intent(getApplicationContext(), PingSettingsScreen.class);
            startActivityForResult(i, SETUP);
            findViewById(R.id.main_screen_layout).setVisibility(View.GONE);
        }
    };

    View.OnClickListener mStatusClickListener = new View.OnClickListener() {

        // Driven by tags that updateContactDetails and updateChatStatus put on the large photo.
        // With no chat status tag yet, the click is only logged. The invitation path checks local
        // network availability first and then asks the IM gateway for its status asynchronously;
        // the other path opens the contact's IM conversation.
        public void onClick(View v) {
            Object obj = v.getTag(R.string.cstatus_tag);
            if (obj == null) {
                if (Z7Logger.isLoggable(Level.WARNING)) {
                    Z7Logger.log(Level.WARNING, TAG, "ChatStatus Empty. No-Op.");
                }
            } else {
                final Integer chatStatus = (Integer)obj;
                // The nid tag is written in updateContactDetails before updateChatStatus writes
                // the status tag, so once a status is present the native id is normally present
                // too.
                final long nativeContactId = (Long)v.getTag(R.string.nid_tag);

                // not a chat contact yet: offer an invitation
                if (chatStatus == -1
                        || chatStatus == -2) {
                    try {
                        int accountId = PingUICommons.getPingChatAccountId(PingHomeScreen.this);
                        if (!mApp.isNetworkAvailable()) {
                        	showGatewayErrorDialog();
                        }
                        else {
                            mApi.getInstantMessagingService(accountId)
                                .getGatewayStatus(new ServiceCallback<GatewayStatus>() {
                
                                    @Override
                                    public void onComplete(GatewayStatus result) {
                                        // The gateway answer arrives later through a callback;
                                        // checking isFinishing keeps a dialog from being shown on
                                        // an activity that is closing. Any status other than
                                        // ONLINE gives the connection error dialog.
                                        if (!isFinishing()) {
                                            if (result != GatewayStatus.ONLINE) {
                                                showGatewayErrorDialog();
                                            } else {
                                                showInviteDialog(nativeContactId,
                                                        friendNameText.getText().toString(), chatStatus);
                                            }
                                        }
                                    }
                                });
                        }
                    } catch(Exception e) {
                        if (Z7Logger.isLoggable(Level.SEVERE)) {
                            Z7Logger.log(Level.SEVERE, TAG, "Chat Invite Error - ", e);
                        }
                    }
                } else {
                    // Only IM addresses matched with the "@im.example" argument are considered,
                    // and the first one's send intent is started; null or empty results do
                    // nothing.
                    ArrayList<AddressBookDataEntry> dList = 
    								AddressBookUtils.getContactIMAddresses(nativeContactId,
                                                                       PingHomeScreen.this,
                                                                       "@im.example");

                    if (dList != null) {
                        if (dList.size() > 0) {
                            Intent intent = dList.get(0).getSendIntent();
                            try {
                                startActivity(intent);
                            } catch(Exception e) {
                                if (Z7Logger.isLoggable(Level.SEVERE)) {
                                    Z7Logger.log(Level.SEVERE, TAG, "Error launching intent", e);
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    View.OnLongClickListener mLargePhotoLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            // Before any contact has been shown, the photo has no nid tag, so the id is 0 and the
            // long press is not consumed and falls through to default handling.
            boolean eventConsumed = false;
            Object nidTag = v.getTag(R.string.nid_tag);
            long nativeContactId = nidTag != null ? (Long)nidTag : 0;
            if (nativeContactId > 0) {
                launchNativeAddressBook(nativeContactId);
                eventConsumed = true;
            }
            return eventConsumed;
        }
    };

    /**
     * Binds event rows by cursor column index. Index 3 gets a service icon chosen from service,
     * service type, the acknowledged flag and data1; index 5 gets a formatted date; index 6 gets
     * the message text. Returning true for every index stops default binding, so any other mapped
     * column is left as inflated.
     */
    SimpleCursorAdapter.ViewBinder mEventsListViewBinder = new SimpleCursorAdapter.ViewBinder() {

        public boolean setViewValue(View view, Cursor c, int columnIndex) {
            switch (columnIndex) {
                case 3:
                    ImageView imgV = (ImageView)view;
                    String svc =
                            c.getString(c.getColumnIndex("service"));
                    String svcType =
                            c.getString(c.getColumnIndex("service_type"));
                    boolean acknowledged =
                            c.getInt(c.getColumnIndex("acknowledged")) == 1;
                    int data1 =
                            c.getInt(c.getColumnIndex("data1"));
                    int resId = PingUICommons.getResId(svc, svcType, acknowledged, data1);
                    imgV.setImageResource(resId);
                    break;
                case 5:
                    TextView dateTV = (TextView)view;
                    long timestamp =
                            c.getLong(c.getColumnIndex("date"));
                    dateTV.setText(PingUICommons.getFormattedDate(timestamp, getApplicationContext()));
                    break;
                case 6:
                    TextView msgTV = (TextView)view;
                    String msg = c.getString(c.getColumnIndex("message"));
                    msgTV.setText(msg);
                    break;
            }
            return true;
        }
    };

    /**
     * The cursor is moved to the clicked row to build the launcher intent. A null intent does
     * nothing.
     */
    AdapterView.OnItemClickListener mEventsClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
            SimpleCursorAdapter sca = (SimpleCursorAdapter)adapter.getAdapter();
            Cursor c = sca.getCursor();
            c.moveToPosition(pos);

            String svc = c.getString(c.getColumnIndex("service"));
            String svcType = c.getString(c.getColumnIndex("service_type"));
            String srcKey = c.getString(c.getColumnIndex("source_key"));
            Intent intent = PingUICommons.getLauncherIntent(svc, svcType, srcKey);
            if (intent != null) {
                try {
                    startActivity(intent);
                } catch(Exception e) {
                    if (Z7Logger.isLoggable(Level.SEVERE)) {
                        Z7Logger.log(Level.SEVERE, TAG, "Error showing Event for " + svc, e);
                    }

                    // Only call events get a second try: an implicit view intent on the call log's
                    // directory type, started when the first launcher intent fails.
                    if ("call".equals(svc)) {
                        if (Z7Logger.isLoggable(Level.SEVERE)) {
                            Z7Logger.log(Level.SEVERE, TAG, "Trying alternate intent for calllog");
                        }
                        Intent showCallLog = new Intent();
                        showCallLog.setAction(Intent.ACTION_VIEW);
                        showCallLog.setType("vnd.android.cursor.dir/calls");
                        if (intent != null) {
                            try {
                                startActivity(showCallLog);
                            } catch(Exception ee) {
                                if (Z7Logger.isLoggable(Level.SEVERE)) {
                                    Z7Logger.log(Level.SEVERE, TAG, "Error showing Event for " + svc,
                                                 ee);
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Binds hot button rows by cursor column index. Index 1 is an app id mapped to a drawable
     * named "hb_" plus the lower-cased id; indexes 3 and 4 are shown as text. Returning true for
     * every index means columns without a case get no default binding.
     */
    SimpleCursorAdapter.ViewBinder mPushGalleryViewBinder = new SimpleCursorAdapter.ViewBinder() {

        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            switch (columnIndex) {

                case 1:
                    String appId = cursor.getString(columnIndex);
                    ImageView logoImg = (ImageView)view;
                    if (appId != null) {
                        // For an app id "News", the lookup name is "hb_news". getIdentifier
                        // returns 0 when there is no such drawable, so the view keeps its current
                        // image.
                        int resId =
                                getResources().getIdentifier("hb_" + appId.toLowerCase(),
                                                             "drawable",
                                                             getPackageName());
                        if (resId > 0) {
                            logoImg.setImageResource(resId);
                        }
                    }
                    break;
                case 2:
                    String iconUrl = cursor.getString(columnIndex);
                    ImageView img = (ImageView)view;
                    break;
                case 3:
                case 4:
                    TextView tv = (TextView)view;
                    tv.setText(cursor.getString(columnIndex));
                    break;
            }
            return true;
        }
    };
    
    /**
     * Returns true only when the intent's data Uri has a non-empty u query parameter. In that case
     * the value is forwarded as external_ping_invitation_id to the IM action, with clear-top and
     * reset-task flags. Null intents, null data and a missing or empty parameter return false.
     */
    private boolean handlePingInvitation(final Intent intent)
    {
    	if (intent != null)
    	{
    		Uri uri = intent.getData();
    		if (uri != null)
    		{
    			final String pingId = uri.getQueryParameter("u");
                if (!TextUtils.isEmpty(pingId)) 
                {
                	final Intent invIntent = 
                		new Intent("com.selnorel.Z7.ACTION_IM");
                	invIntent.putExtra("external_ping_invitation_id", pingId);
                	invIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
                							Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                	startActivity(invIntent);
                	return true;
                }
    		}
    	}
    	return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (handlePingInvitation(getIntent())) 
        {
        	finish();
        }
        else if (!PingUICommons.isPingIMProvisioned(this)) {
        	launchProvJoin();
            finish();
        } else {
            mChatStatusObserver = new ChatStatusObserver(this);
            mSvcStatusObserver = new ServiceStatusObserver(this);
            // Decoded before createViews because the contacts gallery binder can reach ImageCache,
            // which returns mNoImage for photo-less contacts.
            mNoImage = BitmapFactory.decodeResource(getResources(),
                                                    R.drawable.contact_image);
            createViews();
            PingUICommons.startPingEngine(getApplicationContext());
            mSetupHandler.sendEmptyMessageDelayed(SETUP, 5);
            mInitialized = true;
        }
    }
    
    /**
     * Opens the provisioning screen with clear-top and reset-task flags. The caller then finishes
     * this activity, so the user returns to a new instance only once provisioning is complete.
     */
    private void launchProvJoin()
    {
       	Intent intent = new Intent(getApplicationContext(), ProvJoin.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
    							Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    	startActivity(intent);
    }

    /**
     * Order matters: the interaction frame must be looked up before setBackgroundAlpha or
     * updateInteractionFrameBackground touch it. The push gallery must exist before its count
     * picks the background. The gallery listeners write to the name, photo and status views
     * assigned in createContactDetails.
     */
    private void createViews() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ping_home_screen);
        mainLayout = (ViewGroup)findViewById(R.id.main_screen_layout);
        mFadeInOut = new ActivityFadeInOut(this, mainLayout);
        mInteractionLayout = (ViewGroup)findViewById(R.id.interaction_frame);

        Z7LinearLayout detailsView = 
        	(Z7LinearLayout)findViewById(R.id.details_panel);
        detailsView.setupGestureDetector(this);
        
        createPushIconsGallery();
        // An empty hot button cursor gives false, which switches to the basic background; with
        // rows present, the inflated background stays, because mExtendedBg starts true.
        updateInteractionFrameBackground(mPushGalleryAdapter.getCount() > 0);
        setBackgroundAlpha();
        createPhotoGallery();
        // Diff Frame - Contains the ContactPhoto and ContactStatus Icon
        createContactDetails();
        createServiceGrid();
        createLatestMessagesList();
        createSettingsIcon();
        
        Animation animShow = 
			AnimationUtils.loadAnimation(PingHomeScreen.this, 
	    			R.anim.fade_and_scale_in);
        // The fade-and-scale-in is attached as the main layout's animation, to be paired with the
        // slide-out that slideOutAndFinish plays before finishing.
        mainLayout.setAnimation(animShow);
    }

    private void setUIStateActive(boolean active) {
        if (active) {
            // Both calls go to the global IM service with no callback. The handler repeats the
            // active report every 30 seconds, and onDestroy sends the inactive report.
            mApi.getGlobalInstantMessagingService().setUIActive(null);
        } else {
            mApi.getGlobalInstantMessagingService().setUIInactive(null);
        }
    }

    /**
     * Swaps the interaction frame drawable only when the requested state differs from mExtendedBg.
     * The configured alpha is then applied again, because the newly set drawable does not carry
     * the old one's alpha.
     */
    public void updateInteractionFrameBackground(boolean show) {
        if (mExtendedBg != show) {
            mExtendedBg = show;
            mInteractionLayout.setBackgroundResource(
                    show ? R.drawable.interaction_frame_extended_bg
                            : R.drawable.interaction_frame_basic_bg);
            setBackgroundAlpha();
        }
    }

    /**
     * Loads the default contacts cursor, makes the gallery focusable so onResume can give it
     * focus, and shows the empty view when the adapter has no rows.
     */
    private void createPhotoGallery() {
        mPhotoGallery = (Z7Gallery)findViewById(R.id.contacts_gallery);
        setupContactsAdapter(null);

        mPhotoGallery.setFocusable(true);
        mPhotoGallery.setFocusableInTouchMode(true);
        mPhotoGallery.setOnItemSelectedListener(mGallerySelectListener);
        mPhotoGallery.setEmptyView(findViewById(android.R.id.empty));
        mPhotoGallery.setOnItemLongClickListener(mGalleryLongClickListener);
        mPhotoGallery.setOnItemClickListener(mGalleryClickListener);
    }

    /**
     * A null argument means the default list, sorted by relevance and then display name. If that
     * query also fails, the adapter is built on a null cursor and the gallery shows its empty
     * view.
     */
    private void setupContactsAdapter(Cursor c) {
        if (c == null) {
            c = getDefaultGalleryCursor();
            if (c != null) {
                if (Z7Logger.isLoggable(Level.INFO)) {
                    Z7Logger.log(Level.INFO, TAG, "Gallery Count " + c.getCount());
                }
            }
        }
        mContactsAdapter =
                new SimpleCursorAdapter(this,
                                        R.layout.ping_image_item,
                                        c,
                                        new String[] {
                                            "contact_id"
                                        },
                                        new int[] {
                                            R.id.contact_icon
                                        });
        // Only cursor index 1 is bound: its contact_id is used as the key for ImageCache, so each
        // gallery photo is the native contact's address book image or the mNoImage fallback.
        // Returning true for all indexes suppresses default text binding.
        mContactsAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor c, int columnIndex) {
                switch (columnIndex) {
                    case 1:
                        ImageView contactImageView = (ImageView)view;
                        int id = c.getInt(c.getColumnIndex("contact_id"));
                        Bitmap bm = mImgCache.getImage(id);
                        contactImageView.setImageBitmap(bm);
                        break;
                }
                return true;
            }

        });
        // Each call replaces the gallery's adapter, which makes the gallery rebuild its items and
        // selection from the new cursor.
        mPhotoGallery.setAdapter(mContactsAdapter);
    }

    private void createContactDetails() {
        // Contact Name
        friendNameText = (TextView)findViewById(R.id.friend_name);
        // Contact Photo
        largeFriendPhoto = (ImageView)findViewById(R.id.friend_photo);
        // A short tap on the large photo goes to the chat status handler (invite or open chat); a
        // long press opens the native contact.
        largeFriendPhoto.setOnClickListener(mStatusClickListener);
        largeFriendPhoto.setOnLongClickListener(mLargePhotoLongClickListener);

        // Friend Status Icon
        friendStatus = (ImageView)findViewById(R.id.friend_status);
    }

    private void createServiceGrid() {
        mServicesGrid = (GridView)findViewById(R.id.services_gridview);
        // The adapter keeps its own state for the current contact; updateServiceGrid calls
        // changeContact on it and onDestroy calls its cleanup.
        mServiceGridAdapter = new ServiceGridAdapter(getApplicationContext());
        mServicesGrid.setAdapter(mServiceGridAdapter);
        mServicesGrid.setOnItemClickListener(mServiceLauncher);
        mServicesGrid.setOnItemLongClickListener(mServiceLongClickListener);
    }

    /**
     * Synchronized on the activity like the other update methods, so observer-driven calls and
     * gallery callbacks do not interleave. It is a no-op before createServiceGrid has run.
     */
    public synchronized void updateServiceGrid(long nativeContactID, long pingContactID,
                                               boolean forceRefresh) {
        if (mServiceGridAdapter != null) {
            mServiceGridAdapter.changeContact(nativeContactID, pingContactID, forceRefresh);
        }
    }

    private void createLatestMessagesList() {
        // Only the view is looked up here; its adapter and click listener are attached later by
        // initializeEventsList, once a contact has been selected.
        mEventsList = (ListView)findViewById(android.R.id.list);
    }

    private void createSettingsIcon() {
        settingsImg = (ImageView)findViewById(R.id.ping_settings);
        settingsImg.setOnClickListener(mSettingsClickListener);
    }

    private void createPushIconsGallery() {
        mPushIconsGallery = (Gallery)findViewById(R.id.extra_icons_gallery);

        // A managed query, so the activity handles the cursor's lifecycle; onDestroy still closes
        // it explicitly. The first AUTO_SCROLL is posted 10 seconds after the gallery is built.
        Cursor c = managedQuery(PingContent.HotButton.CONTENT_URI, PingUIConstants.HB_PROJECTION,
                                null, null, null);

        mPushGalleryAdapter =
                new SimpleCursorAdapter(this, R.layout.ping_image_item_4, c, PingUIConstants.PUSH_ICONS_FROM,
                                        PingUIConstants.PUSH_ICONS_TO);
        mPushGalleryAdapter.setViewBinder(mPushGalleryViewBinder);
        mPushIconsGallery.setOnItemSelectedListener(mPushGalleryListener);
        mPushIconsGallery.setAdapter(mPushGalleryAdapter);
        mPushIconsGallery.setOnItemClickListener(mPushIconGalleryClickListener);
        mSetupHandler.sendEmptyMessageDelayed(AUTO_SCROLL, AUTO_SCROLL_DELAY);
    }

    /**
     * Blanking the name first means a non-positive ping id leaves an empty name while the photo,
     * tags and lists keep showing the previous contact. For a valid id, the photo tags are written
     * before updateChatStatus, and the status, service grid and events list are then refreshed for
     * the new contact.
     */
    public synchronized void updateContactDetails(long nativeContactId, long pingContactId,
                                                  int chatStatus) {

        friendNameText.setText("");
        // If Gallery, it can always find nativeContactId
        if (pingContactId <= 0) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, TAG, "couldn't find InternalContactId for - "
                        + nativeContactId);
            }
        } else {
            String dispName = PingUICommons.getContactDisplayName(nativeContactId,
                                                                  getApplicationContext());
            friendNameText.setText(dispName);
            // Contacts Photo
            largeFriendPhoto.setImageBitmap(mImgCache.getImage(nativeContactId));
            largeFriendPhoto.setTag(R.string.nid_tag, nativeContactId);
            largeFriendPhoto.setTag(R.string.pid_tag, pingContactId);

            // Update Chat Status
            mChatStatusObserver.updateContact(pingContactId);
            updateChatStatus(chatStatus);
            // Observe Service Status
            mSvcStatusObserver.updateInfo(nativeContactId, pingContactId);
            // Update Service Grid Icons
            updateServiceGrid(nativeContactId, pingContactId, false);
            // Update Events list
            updateEventsList(pingContactId);
        }
    }

    /**
     * Scopes events to one ping contact, joined with any extra filter from the services cache
     * helper. For contact 42 with a null helper result, the clause is "fk_contact_id = ?" with the
     * single argument "42". A null or closed cursor is logged and the list keeps its previous
     * rows.
     */
    public synchronized void updateEventsList(long internalContactId) {
        String wClause = PingServicesCacheHelper.buildEventsWClause(PingHomeScreen.this);
        if (wClause != null) {
            wClause = "fk_contact_id = ? AND " + wClause;
        }
        else {
            wClause = "fk_contact_id = ?";
        }
    	Cursor eventsC = getEventsCursor(wClause, 
    											new String[] { "" + internalContactId });
    	if (eventsC == null || eventsC.isClosed())
    	{
    		if (Z7Logger.isLoggable(Level.SEVERE)) {
              Z7Logger.log(Level.SEVERE, TAG, "Events Cursor is closed !!!");
    		}
    	}
    	else {
	        
	        // The first usable cursor creates the adapter and attaches the list listeners; later
	        // calls hand the adapter the new id, clause and cursor.
	        if (mEventsAdapter == null) {
	        	initializeEventsList(internalContactId, wClause, eventsC);
	        } else {
	            mEventsAdapter.updateInfo(internalContactId, wClause, eventsC);
	        }
    	}
    }

    // Observer Helper Methods - update the UI on content changes
    // ChatStatus
    public synchronized void updateChatStatus(int chatStatus) {
        largeFriendPhoto.setTag(R.string.cstatus_tag, chatStatus);
        friendStatus.setImageResource(PingUICommons.getChatStatusIcon(chatStatus));
        friendStatus.setTag(chatStatus);
    }

    /**
     * Attaches the row binder and click listener together with the adapter, so every events list
     * built here formats icons, dates and messages and opens events the same way.
     */
    private synchronized void initializeEventsList(long id, String svc, Cursor c) {
        mEventsAdapter =
                new EventsAdapter(id, svc, this, R.layout.ping_event_item, c,
                                  PingUIConstants.EVENTS_FROM, PingUIConstants.EVENTS_TO);
        mEventsList.setAdapter(mEventsAdapter);
        mEventsAdapter.setViewBinder(mEventsListViewBinder);
        mEventsList.setOnItemClickListener(mEventsClickListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Z7Logger.isLoggable(Level.FINEST))
        {
        	Z7Logger.log(Level.FINEST, TAG, "onPause()");
        }
    }
    
    /**
     * Provisioning is checked again on every resume, and the activity finishes if it no longer
     * holds. Otherwise the contacts gallery gets focus back, which works in touch mode because
     * createPhotoGallery made it focusable there.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!PingUICommons.isPingIMProvisioned(this))
        {
        	finish();
        }
        else {
            if (mPhotoGallery != null)
                mPhotoGallery.requestFocus();
        	if (Z7Logger.isLoggable(Level.FINEST))
        	{
        		Z7Logger.log(Level.FINEST, TAG, "onResume()");
        	}
        }
    }

    /**
     * This and the other lifecycle callbacks down to onRestart only log at FINEST level around the
     * superclass call.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, TAG, "onRestoreInstanceState()");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, TAG, "onSaveInstanceState()");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, TAG, "onStart()");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, TAG, "onStop()");
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, TAG, "onRestart()");
        }
    }

    @Override
    protected void onDestroy() {
        if (Z7Logger.isLoggable(Level.FINEST))
        {
        	Z7Logger.log(Level.FINEST, TAG, "onDestroy()");
        }
        try
        {
	    	if (mEventsAdapter != null && mEventsAdapter.getCursor() != null) {
	            mEventsAdapter.getCursor().close();
	        }
	
	        if (mContactsAdapter != null && mContactsAdapter.getCursor() != null) {
	            mContactsAdapter.getCursor().close();
	        }
	
	        if (mChatStatusObserver != null) {
	            mChatStatusObserver.cleanup();
	        }
	
	        if (mSvcStatusObserver != null) {
	            mSvcStatusObserver.cleanup();
	        }
	
	        if (mServiceGridAdapter != null) {
	            mServiceGridAdapter.cleanup();
	        }
	
	        if (mPushGalleryAdapter != null && mPushGalleryAdapter.getCursor() != null) {
	            mPushGalleryAdapter.getCursor().close();
	        }
	        if (mSetupHandler != null)
	        {
	            // Removing both repeating messages and then nulling the field ends the 30 second
	            // and 10 second loops, which would otherwise keep reposting themselves.
	            mSetupHandler.removeMessages(SET_UI_ACTIVE);
	            mSetupHandler.removeMessages(AUTO_SCROLL);
	        	mSetupHandler = null;
	        }
	        if (mInitialized)
	        	setUIStateActive(false);
        }
        catch(Exception e)
        {
        	if (Z7Logger.isLoggable(Level.SEVERE))
        	{
        		Z7Logger.log(Level.SEVERE, TAG, " Error in onDestroy ", e);
        	}
        }
        super.onDestroy();
    }

    /**
     * Fade in and fade out the activity on touch
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        // When the fade helper reports the screen as hiding, the touch is consumed here and never
        // reaches the gallery, grid or lists.
        boolean isHiding = mFadeInOut.processTouchEvent(event);
        return isHiding ? true : super.dispatchTouchEvent(event);
    }

    // Activity Result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from settings reapplies the background alpha, which may have changed there,
        // and shows the main layout hidden when settings opened. Either invite composer triggers
        // the invite-sent broadcast with the native id from the large photo's tag, whatever the
        // result code.
        if (requestCode == SETUP) {
            setBackgroundAlpha();
            View v = findViewById(R.id.main_screen_layout);
            if (v.getVisibility() != View.VISIBLE) {
                v.setVisibility(View.VISIBLE);
            }
        }
        else if (requestCode == EMAIL_INVITE_CHOOSE_SENDER) {
            Intent intent = new Intent("com.selnorel.Z7.PING_INVITE_SENT");
            intent.putExtra("native_contact_id", 
            				(Long)largeFriendPhoto.getTag(R.string.nid_tag));
            sendBroadcast(intent);
        }
        else if (requestCode == SMS_INVITE_CHOOSE_SENDER) {
            Intent intent = new Intent("com.selnorel.Z7.PING_INVITE_SENT");
            intent.putExtra("native_contact_id", 
            			(Long)largeFriendPhoto.getTag(R.string.nid_tag));
            sendBroadcast(intent);
        }
    }
    
    /**
     * Phone-type entries are asked for a variant send intent, 2 for the "sms" service and 1 for
     * any other; other entry types use the default intent. A failure to start the activity is
     * ignored without logging.
     */
    private void launchSendIntent(AddressBookDataEntry entry, String svc)
    {
        Intent sendIntent;
        if (entry.getMimeType().equals("vnd.android.cursor.item/phone_v2")) {
            sendIntent =
                    entry.getSendIntent("sms".equals(svc) ? 2
                            : 1);
        } else {
            sendIntent = entry.getSendIntent();
        }

        try {
            startActivity(sendIntent);
        } catch(Exception e) {
        }
    }

    private void launchNativeAddressBook(long contactId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Builds the contacts content Uri with the id appended as a path segment; a missing
        // contact or failed launch is logged.
        intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId + ""));
        try {
            startActivity(intent);
        } catch(Exception e) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, TAG, "Contact not found - " + contactId, e);
            }
        }
    }

    /**
     * The alpha comes from the app's settings and is applied to the interaction frame's current
     * background drawable, whose setAlpha takes 0 (transparent) to 255 (opaque).
     */
    private void setBackgroundAlpha() {
        int alpha = PingUICommons.getBgAlpha(getApplicationContext());
        findViewById(R.id.interaction_frame).getBackground().setAlpha(alpha);
    }

    /**
     * The adapter's row id at the selected position is the ping contact id. With no selection, the
     * position is -1, which the cursor cannot move to, so the adapter returns 0.
     */
    private long getSelectedPingContactId() {
        SimpleCursorAdapter sca = (SimpleCursorAdapter)mPhotoGallery.getAdapter();
        int pos = mPhotoGallery.getSelectedItemPosition();
        return sca.getItemId(pos);
    }

    /**
     * Events come newest first ("date DESC"). Any query exception is logged with the first
     * selection argument, the contact id, and null is returned, so callers must handle a null
     * cursor.
     */
    private synchronized Cursor
            getEventsCursor(String whereClause, String[] projection) {
    	Cursor c = null;
        try {
	        c = managedQuery(PingContent.PingEvents.CONTENT_URI,
                    PingUIConstants.PING_EVENTS_PROJECTION,
                    whereClause,
                    projection,
                    "date DESC");
        }
        catch(Exception e)
        {
        	if (Z7Logger.isLoggable(Level.SEVERE))
        	{
        		Z7Logger.log(Level.SEVERE, TAG, "Error in getTopEvents for " + projection[0], e);
        	}
        	if (c != null)
        		c.close();
        	c = null;
        }
        return c;
    }

    /**
     * The default gallery order puts higher relevance first and breaks ties by display name.
     */
    private synchronized Cursor getDefaultGalleryCursor() {

        return getGalleryCursor(null,
                                null,
                                "relevance DESC, display_name ASC");
    }

    /**
     * Shared by the default list and search. A query exception is logged and gives null;
     * setupContactsAdapter and doSearchQuery both handle that.
     */
    private synchronized Cursor getGalleryCursor(String selection, 
    											 String[] selectionArgs, 
    											 String sortOrder) {
    	Cursor c = null;
        try {
	        c = managedQuery(PingContent.PingContacts.CONTENT_URI,
                    PingUIConstants.PING_CONTACTS_GALLERY_PROJECTION,
                    selection,
                    selectionArgs,
                    sortOrder);
        }
        catch(Exception e)
        {
        	if (Z7Logger.isLoggable(Level.SEVERE))
        	{
        		Z7Logger.log(Level.SEVERE, TAG, "Error in getGalleryCursor ", e);
        	}
        	if (c != null)
        		c.close();
        	c = null;
        }
        return c;
    }

    /**
     * Shown when the device has no network or the gateway is not ONLINE; its only button just
     * dismisses the dialog.
     */
    private void showGatewayErrorDialog() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.general_error_text)
                        .setMessage(R.string.connection_failure)
                        .setPositiveButton(R.string.button_ok_text,
                                           new DialogInterface.OnClickListener() {
                                               public void onClick(DialogInterface dialog,
                                                                   int whichButton) {
                                               }
                                           });
        builder.create().show();
    }

    /**
     * Collects the contact's phone numbers and email addresses, and shows a dialog whose fields
     * and buttons depend on what was found. Phones win over emails: with both present, only the
     * phone field or spinner is shown. A spinner is used for more than one value, and a prefilled
     * text field for exactly one.
     */
    private void showInviteDialog(final long nativeContactId, final String displayName,
    										final int chatStatus) {
        // get all phone numbers
        final ArrayList<String> phoneNos =
                AddressBookUtils.getContactPhoneNumbersStr(nativeContactId, true, false,
                                                           getApplicationContext(), null);
        final ArrayList<String> emails =
                AddressBookUtils.getContactEmailAddressesStr(nativeContactId,
                                                             getApplicationContext());
        boolean hasEmail = (emails != null) && (emails.size() > 0);
        boolean hasPhone = (phoneNos != null) && (phoneNos.size() > 0);
        boolean hasUsableInfo = hasEmail || hasPhone;
        
        // fetch the strings
        int titleId = R.string.not_invited_text;
        // With no usable info, the buttons become the two channels: a contact with no phones and
        // no emails gets "invite by phone" as positive and "invite by email" as negative, with
        // both empty text fields shown for typing.
        final int buttonOkId = hasUsableInfo ? R.string.button_ok_text : R.string.button_invite_by_phone;
        final int buttonCancelId = hasUsableInfo ? R.string.button_cancel_text : R.string.button_invite_by_email;
        
        View dialogView = LayoutInflater.from(this)
				        						.inflate(R.layout.ping_invite_view, null);
        final EditText phoneInput = (EditText) dialogView.findViewById(R.id.invite_phone);
        final Spinner phoneSpinner = 
        				(Spinner) dialogView.findViewById(R.id.invite_phone_spinner);
        final EditText emailInput = (EditText) dialogView.findViewById(R.id.invite_email);
        final Spinner emailSpinner = (Spinner) dialogView.findViewById(R.id.invite_email_spinner);

        if (hasPhone)
        {
        	if (phoneNos.size() > 1)
        	{
        		phoneSpinner.setVisibility(View.VISIBLE);
        		ArrayAdapter<String> spinnerAdapter = 
        			new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, phoneNos);
        		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        		phoneSpinner.setAdapter(spinnerAdapter);
        	}
        	else
        	{
        		phoneInput.setVisibility(View.VISIBLE);
        		phoneInput.setText(phoneNos.get(0));
        	}
        }
        else if (hasEmail)
        {
        	if (emails.size() > 1)
        	{
        		emailSpinner.setVisibility(View.VISIBLE);
        		ArrayAdapter<String> spinnerAdapter = 
                	new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, emails);
        		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        		emailSpinner.setAdapter(spinnerAdapter);
        	}
        	else
        	{
        		emailInput.setVisibility(View.VISIBLE);
        		emailInput.setText(emails.get(0));
        	}
        }
        else
        {
        	phoneInput.setVisibility(View.VISIBLE);
        	emailInput.setVisibility(View.VISIBLE);
        }
        
        // One listener serves both buttons. With usable info, the negative button cancels. Each
        // address is read from whichever of its text field or spinner is visible, and is null if
        // neither is shown.
        DialogInterface.OnClickListener mInvClickListener = 
    								new DialogInterface.OnClickListener() {

	        @Override
	        public void onClick(DialogInterface dialog, int whichButton) {
	            
	            // abort invitation
	            if (whichButton == DialogInterface.BUTTON2 && buttonCancelId == R.string.button_cancel_text)
	            {
	            	return;
	            }
	            
	            String text;
	            
	            // see interesting email
	            text = null;
	            if (emailInput.getVisibility() == View.VISIBLE)
	            {
	            	text = emailInput.getText().toString();
	            }
	            else if (emailSpinner.getVisibility() == View.VISIBLE)
	            {
	            	text = (String) emailSpinner.getSelectedItem();
	            }
	            final String email = text;
	            
	            // see interesting phone
	            text = null;
	            if (phoneInput.getVisibility() == View.VISIBLE)
	            {
	            	text = phoneInput.getText().toString();
	            }
	            else if (phoneSpinner.getVisibility() == View.VISIBLE)
	            {
	            	text = (String) phoneSpinner.getSelectedItem();
	            }
	            final String phone = text;
	            
	            // These flags decide the channel only in no-info mode, positive for phone and
	            // negative for email. In usable-info mode they are replaced by which field is
	            // present: a contact with two emails and no phone shows the email spinner, so OK
	            // sends an email invitation to the selected address.
	            boolean sendPhoneInvitation = 
	            	whichButton == DialogInterface.BUTTON1 && buttonOkId == R.string.button_invite_by_phone;
	            boolean sendEmailInvitation =
	            	whichButton == DialogInterface.BUTTON2 && buttonCancelId == R.string.button_invite_by_email;
	            
	        	if (buttonOkId == R.string.button_ok_text)
	        	{
	        		sendPhoneInvitation = phone != null;
	        		sendEmailInvitation = email != null;
	        	}
	            
	            if (sendPhoneInvitation)
	            {
                    // An empty entry, or one that is empty once formatting characters are removed,
                    // gets the invalid-phone toast and nothing is sent.
                    if (!TextUtils.isEmpty(phone)) {
                    	String cleanedPhoneText = PingUtility.removeFormattingCharsFromPhone(phone);

                    	if (!TextUtils.isEmpty(cleanedPhoneText))
                    	{
		                        Context ctx = getApplicationContext();
		                        // add the number to the contact unless it is already there
		                        String myPhoneNumber = PingUICommons.getRegisterdPhoneNumber(ctx);
		                        // The new number and each stored number are compared by the
		                        // e164PhoneNumber field of their normalized forms, with the user's
		                        // registered number passed in each time.
		                        String normPhone = AddressBookUtils.normalizePhoneNumberEx(ctx,
		                        		cleanedPhoneText, myPhoneNumber).e164PhoneNumber;
		                        boolean isNewPhone = true;
		                        if (phoneNos != null) {
		                            for (String ph : phoneNos) {
		                                if (normPhone.equals(AddressBookUtils.normalizePhoneNumberEx(ctx, 
		                                											ph,
		                                                                                            myPhoneNumber).e164PhoneNumber)) {
		                                    isNewPhone = false;
		                                    break;
		                                }
		                            }
		                        }
		                        if (isNewPhone) {
		                            ContentValues cv = new ContentValues();
		                            cv.put("mimetype", "vnd.android.cursor.item/phone_v2");
		                            cv.put("data1", cleanedPhoneText);
		                            // data2 is the phone type column; 2 is the mobile type in
		                            // ContactsContract phone rows. The cleaned text, not the
		                            // normalized form, is what gets saved.
		                            cv.put("data2", 2);
		                            AddressBookUtils.saveRawData(nativeContactId, cv, ctx);
		                        }
		
		                        // The SMS body is the download link with the user's own registered
		                        // number as its u parameter, then a blank line and the invitation
		                        // text; handlePingInvitation reads a parameter with the same name
		                        // from incoming intents.
		                        String body = ctx.getResources().getString(R.string.ping_download_link);
		                        body += "?u="+ myPhoneNumber + "\n\n";
		                        body += ctx.getResources().getString(R.string.ping_sms_invite_text);
		                        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		                        sendIntent.setType("vnd.android-dir/mms-sms");
		                        sendIntent.putExtra("sms_body", body);
		                        sendIntent.putExtra("compose_mode", true);
		                        // The composer's address always carries a leading "+": a
		                        // normalized value without one gets it prepended.
		                        if (!normPhone.startsWith("+"))
		                            normPhone = "+" + normPhone;
		                        sendIntent.putExtra("address", normPhone);
		                        // Started for a result so that onActivityResult sends the
		                        // invite-sent broadcast for this contact.
		                        startActivityForResult(sendIntent, SMS_INVITE_CHOOSE_SENDER);
		                }
		                else
		                {
		                	Toast.makeText(PingHomeScreen.this, R.string.err_txt_invalid_phone,
	                       				   Toast.LENGTH_SHORT).show();
		                }
                    }
                    else
                    {
                    	Toast.makeText(PingHomeScreen.this, R.string.err_txt_invalid_phone,
                    					Toast.LENGTH_SHORT).show();
                    }
	            }
	            else if (sendEmailInvitation)
	            {
	            	boolean isEmailValid = true;
                    // An address that fails validation gets the invalid-email toast and nothing is
                    // saved or sent.
                    if (Utility.validateEmailAddress(email)) {
                    } else {
                        isEmailValid = false;
                        Toast.makeText(PingHomeScreen.this,
                                       R.string.err_txt_invalid_email,
                                       Toast.LENGTH_SHORT).show();
                    }
                    if (isEmailValid) {
                        // Exact string match against the stored addresses; a new address is saved
                        // with data2 set to 3, the "other" email type in ContactsContract.
                        if (emails == null || !emails.contains(email)) {
                            // email address does not exist in the address book
                            // add it
                            ContentValues cv = new ContentValues();
                            cv.put("mimetype", "vnd.android.cursor.item/email_v2");
                            cv.put("data1", email);
                            cv.put("data2", 3);
                            AddressBookUtils.saveRawData(nativeContactId, cv, getApplicationContext());
                        }
                        // try to send email
                        Intent emailSend;
                        boolean useSevenEmail = false;
                        List<PackageInfo> packageList =
                                getApplicationContext().getPackageManager()
                                        .getInstalledPackages(0);
                        PingUICommons.getPingAccountDisplayName(getApplicationContext());

                        String phoneNumber =
                                PingUICommons.getRegisterdPhoneNumber(getApplicationContext());
                        String downloadLink = getString(R.string.ping_download_link);
                        downloadLink += "?u=" + phoneNumber;

                        // Scans installed packages for names containing ".Z7" and builds a
                        // package-specific send-to-email action for each. The first one that can
                        // be launched while the accounts query returns rows is used, and the loop
                        // breaks; if none qualifies, a generic ACTION_SEND with the body rendered
                        // from HTML is sent instead.
                        for (int i = 0; i < packageList.size(); i++) {
                            PackageInfo pkg = packageList.get(i);

                            if (pkg.packageName.contains(".Z7")) {
                            	// Launch email using the Seven Email app
                                Uri uri = Uri.parse("mailto:" + email);
                                Intent intent = new Intent(pkg.packageName
                                        + ".ACTION_SENDTO_EMAIL");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setData(uri);

                                boolean isEmailInstalled =  
                                	Utility.canLaunchIntent(getApplicationContext(),
                                                            	intent);//check if seven e-mail installed
                                                        		
                                // Counts accounts with scope 0, 1, 2, 3 or 8 and status other than
                                // 5; any row counts as provisioned.
                                boolean isEmailProvisioned = 
                                	managedQuery(Z7Content.Accounts.CONTENT_URI,
                                						 AccountsAdapter.ACCOUNT_PROJECTION,
                                                         "(scope=1 OR scope=3 OR scope=2 OR scope=8 OR scope=0)"
                                                         + " AND status!=5",
                                                         null,
                                                         null).getCount() != 0;
                                useSevenEmail = isEmailInstalled && isEmailProvisioned;

                                if (useSevenEmail) {
                                    String body =
                                            String.format(getString(R.string.ping_email_body),
                                                          displayName,
                                                          getString(R.string.ping_app_name),
                                                          downloadLink);
                                    intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
                                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                                                    getString(R.string.email_ping_invite_subject));
                                    startActivityForResult(intent, EMAIL_INVITE_CHOOSE_SENDER);
                                    break;
                                }

                            }
                        }
                        if (!useSevenEmail) {
                            emailSend = new Intent(Intent.ACTION_SEND);
                            emailSend.setType("text/html");
                            emailSend.putExtra(android.content.Intent.EXTRA_EMAIL,
                                               new String[] {
                                                   email
                                               });
                            emailSend.putExtra(android.content.Intent.EXTRA_TEXT, Html
                                    .fromHtml(String.format(getString(R.string.ping_email_body),
                                                            displayName,
                                                            getString(R.string.ping_app_name),
                                                            downloadLink)));
                            emailSend.putExtra(android.content.Intent.EXTRA_SUBJECT,
                                               getString(R.string.email_ping_invite_subject));
                            startActivityForResult(emailSend, EMAIL_INVITE_CHOOSE_SENDER);
                        }
                    }
	            }
	        }
        };
        
        // The title stays "not invited" unless the status is -1, which switches it to the
        // already-invited text; the dialog buttons carry the ids chosen above.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(titleId);
        if (chatStatus == -1)
        {
        	alert.setTitle(R.string.already_invited);
        }
        alert.setView(dialogView);
        alert.setPositiveButton(buttonOkId,	mInvClickListener);
        alert.setNegativeButton(buttonCancelId, mInvClickListener);
        alert.show();
    }

    /**
     * Asks the user to confirm an SMS invitation. On yes, with sendPhoneInvitation set, the number
     * is added to the contact if none of phoneNos normalizes to the same e164 value, and the
     * invitation goes through the IM service of the chat account. phoneNos must be non-null here,
     * since the loop has no null check; "no" only dismisses.
     */
    private void showInviteYesNoDialog(final String phoneNumber, 
    											final ArrayList<String> phoneNos,
                                               final boolean sendPhoneInvitation,
                                               final Long nativeContactId, 
                                               final String displayName,
                                               final Long pingcontactId, 
                                               int chatStatus) {
        String title = getResources().getString(R.string.not_invited_text);
        if (chatStatus == -1)
            title = getResources().getString(R.string.already_invited);
        String message =
                String.format(getString(R.string.ping_sms_invite_dialog), displayName,
                              getString(R.string.ping_app_name));
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (sendPhoneInvitation) {
                                Context ctx = getApplicationContext();
                                // add the number to the contact unless it is already there
                                String myPhoneNumber =
                                        PingUICommons.getRegisterdPhoneNumber(ctx);
                                String normPhone =
                                		AddressBookUtils.normalizePhoneNumberEx(ctx, phoneNumber, 
                                						myPhoneNumber).e164PhoneNumber;
                                boolean isNewPhone = true;
                                for (String ph : phoneNos) {
                                    if (normPhone
                                            .equals(AddressBookUtils.normalizePhoneNumberEx(ctx, 
                                            								ph, 
                                                                            myPhoneNumber).e164PhoneNumber)) {
                                        isNewPhone = false;
                                        break;
                                    }
                                }
                                if (isNewPhone) {
                                    ContentValues cv = new ContentValues();
                                    cv.put("mimetype", "vnd.android.cursor.item/phone_v2");
                                    cv.put("data1", phoneNumber);
                                    cv.put("data2", 2);
                                    AddressBookUtils.saveRawData(nativeContactId, cv, ctx);
                                }
                                    PingUICommons
                                            .sendInvitation(pingcontactId,
                                                            nativeContactId,
                                                            displayName,
                                                            1, 
                                                            phoneNumber,
                                                            phoneNos,
                                                            null, 
                                                            getApplicationContext(), 
                                                            mApi.getInstantMessagingService(PingUICommons
                                                                                                   .getPingChatAccountId(ctx)));
                        }
                    }
                }).setNegativeButton(R.string.button_no, null).create().show();

    }

    /**
     * Lists the service's address book entries with ABDataAdapter; tapping row pos sends with that
     * entry through launchSendIntent, the same path a single entry takes.
     */
    public void showAddressBookDataDialog(ArrayList<AddressBookDataEntry> entries, 
    														final String svc) {
        final ABDataAdapter adapter = new ABDataAdapter(this, entries);
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface paramDialogInterface, int pos) {
                AddressBookDataEntry entry = (AddressBookDataEntry) adapter.getItem(pos);
                launchSendIntent(entry, svc);
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setAdapter(adapter, l);
        builder.create().show();
    }
    
    /**
     * Registers for "HotButtons" push notifications with the registered phone number and three
     * empty string arguments, but only when hot buttons are enabled; the outcome arrives in
     * processCallback.
     */
    private void registerPushIconsService()
    {
        if (PingUICommons.isHotButtonsEnabled(this))
        {
            mApi.getPushNotificationsService().pushNotificationsRegister("HotButtons", 
        				PingUICommons.getRegisterdPhoneNumber(getApplicationContext()), "", "", "");
        }
    }
    
    @Override
    protected void processCallback(Bundle callback) {
        int eventId = callback.getInt("event-id");
        PushNotifyServiceConstants.PushNotifyCallbackType callbackType =
                PushNotifyServiceConstants.PushNotifyCallbackType.fromId(eventId);
        if (callbackType == PushNotifyServiceConstants.PushNotifyCallbackType.PN_CALLBACK_PUSH_REGISTER) {
            int result = callback.getInt("result");
            if (result == 4) {
                if (Z7Logger.isLoggable(Level.INFO)) {
                    Z7Logger.log(Level.INFO, TAG, "Push Icons Service registered");
                }
            } else if (result == 5) {
                int errorCode = callback.getInt("err_code");
                if (Z7Logger.isLoggable(Level.INFO)) {
                    Z7Logger.log(Level.INFO, TAG, "Push Icons Service Not-Registered"
                            + " or Already-Registered. ErrorCode: " + errorCode);
                }
            }
        }
    }

    /**
     * Direction 1 slides the screen out to the right and any other value to the left; the fling is
     * always consumed.
     */
    public boolean onFling(int direction) {
    	// slide out in the direction of the fling
    	slideOutAndFinish(direction == 1 ? R.anim.slide_right_out : R.anim.slide_left_out);
    	return true;
    }
    
    /**
     * Finishing is deferred to onAnimationEnd so the slide-out plays in full before the activity
     * closes.
     */
    private void slideOutAndFinish(int animHide)
    {
		Animation animHideTitle = 
			AnimationUtils.loadAnimation(PingHomeScreen.this, animHide);
    	animHideTitle.setAnimationListener(new Animation.AnimationListener()
		{
    		public void onAnimationEnd(Animation animation)
    		{
    			PingHomeScreen.this.finish();
    		}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
    	});
    	mainLayout.startAnimation(animHideTitle);
    }
    
    @Override
    public boolean onSearchRequested()
    {
    	Bundle b = getIntent().getExtras();
    	startSearch(null, false, b, false);
    	return true;
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
    	if (Z7Logger.isLoggable(Level.FINEST))
    	{
    		Z7Logger.log(Level.FINEST, TAG, "onNewIntent()");
    	}
    	if (!handlePingInvitation(intent))
    	{
	    	String action = intent.getAction();
	    	if (Intent.ACTION_SEARCH.equals(action))
	    	{
	    		doSearchQuery(intent);
	    	}
	    	else {
	            if (mPhotoGallery != null && mContactsAdapter != null) {
	                try {
	                	resetContactsScroller(null);
	                }
	                catch(Exception e) {}
	            }
	    	}
    	}
    }

    /**
     * Closes the current adapter's cursor, then builds a new adapter on newCursor, or on the
     * default cursor when newCursor is null.
     */
    private void resetContactsScroller(Cursor newCursor)
    {
    	if (mContactsAdapter != null && mContactsAdapter.getCursor() != null) {
            mContactsAdapter.getCursor().close();
            mContactsAdapter = null;
    	}
        setupContactsAdapter(newCursor);
    }

    /**
     * Matches display names by prefix after trimming: a query of " an " becomes "an%", which
     * matches names starting with "an". No results close the cursor, show a toast and leave the
     * gallery unchanged; otherwise the gallery shows the matches and the filter frame appears.
     */
    private void doSearchQuery(Intent queryIntent)
    {
    	final String queryString = queryIntent.getStringExtra(SearchManager.QUERY);
        final Bundle appData = queryIntent.getBundleExtra(SearchManager.APP_DATA);
        
        if (Z7Logger.isLoggable(Level.FINEST))
        {
        	Z7Logger.log(Level.FINEST, TAG, 
        			"doSearchQuery " + queryIntent + ":" + queryString + " ,," + appData);
        }
        
        String query = queryString;
    	if (query != null)
    	{
    		query = query.trim();
    	}
        Cursor c = getGalleryCursor("display_name LIKE ?",
                new String[] { query + "%" },
                "display_name ASC");
        if (c == null || c.getCount() == 0)
        {
        	if (c != null)
        	{
        		c.close();
        	}
        	Toast.makeText(this, R.string.no_search_results, Toast.LENGTH_SHORT).show();
        }
        else
        {
        	resetContactsScroller(c);
        	updateFilterFrame(true, query);
        }
    }

    /**
     * With a custom search, shows the filter frame with the query and the number of matching
     * contacts, for example "an (3)", and makes tapping it end the search; otherwise hides the
     * frame.
     */
    private void updateFilterFrame(boolean isCustomSearch, String searchString)
    {
		View filterFrame = findViewById(R.id.filter_frame);
    	filterFrame.setVisibility((isCustomSearch) ? View.VISIBLE : View.GONE);
		if (isCustomSearch)
		{
	    	TextView tv = (TextView)findViewById(R.id.filter_text);
	    	tv.setText(searchString + " (" + mContactsAdapter.getCount() + ")");
	    	filterFrame.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					stopCustomSearch();
					if (Z7Logger.isLoggable(Level.FINEST))
					{
						Z7Logger.log(Level.FINEST, TAG, "onClick - close filter frame");
					}
				}});
		}
    }
    
    /**
     * Keeps the same adapter and swaps in the default cursor; CursorAdapter.changeCursor closes
     * the search cursor it replaces.
     */
    private void stopCustomSearch()
    {
    	mContactsAdapter.changeCursor(getDefaultGalleryCursor());
		updateFilterFrame(false, null);
    }

    /**
     * Per-contact bitmap cache keyed by native contact id. Values are weak references, so a bitmap
     * the garbage collector has reclaimed is simply loaded again from the address book on the next
     * request.
     */
    public final class ImageCache {

        private WeakHashMap<Long, WeakReference<Bitmap>> mCache = 
        							new WeakHashMap<Long, WeakReference<Bitmap>>();

        public Bitmap getImage(long contactId) {

            // A hit needs both a map entry and a live referent; otherwise the image is loaded and
            // stored under a lock on the map, replacing any cleared entry for that id.
            WeakReference<Bitmap> wRef = mCache.get(contactId);
            Bitmap bitmap;
            if (wRef != null && wRef.get() != null) {
                bitmap = wRef.get();
            } else {
                // bm not found in cache, load it
                synchronized (mCache) {
                    WeakReference<Bitmap> newRef =
                            new WeakReference<Bitmap>(getImageFromAddressBook(contactId));
                    mCache.put(contactId, newRef);
                    bitmap = newRef.get();
                }
            }

            return bitmap;
        }

        /**
         * openContactPhotoInputStream gives null when the contact has no photo, which returns the
         * mNoImage fallback; otherwise the stream is decoded and closed in the finally block,
         * where a close failure is only logged.
         */
        private Bitmap getImageFromAddressBook(long contactId) {
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            InputStream input =
                    ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), uri);
            try{
            return input == null
                    ? mNoImage
                    : BitmapFactory.decodeStream(input);
            }
            finally {
            	if (input != null)
            	{
            		try {
            			input.close();
            		} catch (Exception e) {
            			if (Z7Logger.isLoggable(Level.SEVERE))
        				{
        					Z7Logger.log(Level.SEVERE, TAG, "Error on Image Inputstream.close() ", e);
        				}
            		}
            	}
            }
        }
    }
}
