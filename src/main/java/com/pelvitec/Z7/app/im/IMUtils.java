/*
 * Maps IM presence codes to icons and strings, builds the per-service list of selectable presence
 * states, and creates the profile, sign-out and progress dialogs used by IM screens. The presence
 * lookups feed the rest: getStatusItems turns each code of a service's list into a StatusItem
 * through the icon and text lookups, and StatusIconAdapter exposes each item's code as its row id.
 * The profile dialog reads one contact row through a fixed projection, and its column indices must
 * stay in step with the constants that follow it. All members are static and keep no state between
 * calls.
 */
package com.pelvitec.Z7.app.im;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AccountInformation;
import com.pelvitec.Z7.common.content.Z7ImContent;
import com.pelvitec.im.Z7IMConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Shared utility functions for the IM screens.
 */
public class IMUtils {
    
    public static final String TAG = "IMUtils";
    
    // presence codes: 1 online, 2 away, 3 busy, 4 be right back, 5 extended away, 6 invisible, 7 offline
    public static int getPresenceIconResource(int status) {
        // Several codes share an icon: offline and invisible both show the offline gem, and away
        // and extended away both show the yellow one. Any code not listed, such as 0, falls to the
        // unknown gem.
        switch (status) {
          case Z7IMConstants.Z7_PRESENCE_BUSY:
              return R.drawable.gem_red;
          case Z7IMConstants.Z7_PRESENCE_OFFLINE:
              return R.drawable.gem_offline;
          case Z7IMConstants.Z7_PRESENCE_INVISIBLE:
              return R.drawable.gem_offline;
          case Z7IMConstants.Z7_PRESENCE_AVAILABLE:
              return R.drawable.gem_green;
          case Z7IMConstants.Z7_PRESENCE_AWAY:
          case Z7IMConstants.Z7_PRESENCE_EXTENDED_AWAY:
              return R.drawable.gem_yellow;
          case Z7IMConstants.Z7_PRESENCE_BE_RIGHT_BACK:
              return R.drawable.gem_mobile;
          default:
              return R.drawable.gem_unknown;
        }
    }
      
    public static int getPresenceTextResource(int status) {
    	// Unlike the icon lookup, each listed code has its own string, so offline and invisible
    	// differ by text though not by icon.
    	switch (status) {
    	  case Z7IMConstants.Z7_PRESENCE_BUSY:
    	      return R.string.presence_busy;
    	  case Z7IMConstants.Z7_PRESENCE_OFFLINE:
    	      return R.string.presence_offline;
    	  case Z7IMConstants.Z7_PRESENCE_INVISIBLE:
    	      return R.string.presence_invisible;
    	  case Z7IMConstants.Z7_PRESENCE_AVAILABLE:
    	      return R.string.presence_online;
    	  case Z7IMConstants.Z7_PRESENCE_AWAY:
    	      return R.string.presence_away;
    	  case Z7IMConstants.Z7_PRESENCE_BE_RIGHT_BACK:
    	      return R.string.presence_be_right_back;
    	  case Z7IMConstants.Z7_PRESENCE_EXTENDED_AWAY:
    	      return R.string.presence_extended_away;
    	  default:
    	      return R.string.presence_unknown; 
    	  }
    }
    
  	/**
  	 * Holds five of the seven codes handled by the lookups above; it leaves out be-right-back and
  	 * extended away.
  	 */
  	public static final int[] PRESENCE_STATES = {Z7IMConstants.Z7_PRESENCE_AVAILABLE, Z7IMConstants.Z7_PRESENCE_AWAY, Z7IMConstants.Z7_PRESENCE_BUSY, Z7IMConstants.Z7_PRESENCE_INVISIBLE, Z7IMConstants.Z7_PRESENCE_OFFLINE};
  	
    public static int getSubscriptionStatus(int from, int to) {
    	// Only the value 1 counts as set on either side. For example, from=1, to=0 gives the
    	// "from" string, from=0, to=1 gives "to", and both 1 gives "both". Any other pair,
    	// including from=2, gives "none".
    	return (from == 1 && to != 1 ) ? R.string.subscription_status_from : 
    		   (from != 1 && to == 1 ) ? R.string.subscription_status_to   :
    		   (from == 1 && to == 1 ) ? R.string.subscription_status_both : R.string.subscription_status_none;
    }
    
    
    /**
     * Immutable row for the status picker that pairs a presence code with its already-resolved
     * icon and label, so the adapter needs no resources.
     */
    static class StatusItem implements ImageListAdapter.ImageListItem {
        private final int mStatus;
        private final Drawable mIcon;
        private final String mText;

        public StatusItem(int status, Drawable icon, String text) {
          mStatus = status;
          mIcon = icon;
          mText = text;
        }

        @Override
        public Drawable getDrawable() {
          return mIcon;
        }

        @Override
        public CharSequence getText() {
          return mText;
        }

        public int getStatus() {
          return mStatus;
        }
    }

    static class StatusIconAdapter extends ImageListAdapter {

    	public StatusIconAdapter(Context context, List<StatusItem> data) {
    	  super(context, data);
    	}

    	/**
    	 * Returning the presence code as the row id lets a click handler take the chosen status
    	 * straight from the id argument, without looking the item up.
    	 */
    	@Override 
    	public long getItemId(int position) {
    	  StatusItem item = (StatusItem)getItem(position);
    	  return item.getStatus();
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    	  // Hands all view building to ImageListAdapter, which draws the item's drawable and text.
    	  View view = super.getView(position, convertView, parent);
    	 
    	  return view;
    	}        
      }
   
    public static StatusIconAdapter getStatusAdapter(Context mContext, ArrayList<StatusItem> mStatusItems) {
		return new StatusIconAdapter(mContext, mStatusItems);
	}
    
    /**
     * Builds one StatusItem per code allowed for the named service, resolving each code's icon and
     * text through the two lookups above in list order.
     */
    public static ArrayList<StatusItem> getStatusItems(Context mContext, String nameId) {
		ArrayList<StatusItem> mStatusItems = new ArrayList<StatusItem>();
		int[] presence_states;
		int[] presence_states_aim = {1, 2};

		int[] presence_states_yahoo = {1, 3, 6};

		int[] presence_states_gtalk = {1, 3, 6};

		int[] presence_states_msn = {1, 2, 3, 6};
		
		int[] presence_states_facebook = {1, 2, 6};
		
		  // Matching ignores case and tolerates null because the literal is the receiver. A null
		  // or unrecognised name, for example "jabber", falls through to the four-code list in the
		  // final branch.
		  if ("aim".equalsIgnoreCase(nameId) || "ICQ".equalsIgnoreCase(nameId))
	    		presence_states = presence_states_aim;
	    	  else if ("yahoo".equalsIgnoreCase(nameId))
	    		presence_states = presence_states_yahoo;
	    	  else if ("gmail".equalsIgnoreCase(nameId))
	    		presence_states = presence_states_gtalk;
	    	  else if ("facebook".equalsIgnoreCase(nameId))
	    		presence_states = presence_states_facebook;
	    	  else
	    		presence_states = presence_states_msn;
	    	  Resources r = mContext.getResources();
	          for( int p : presence_states) {
	           StatusItem si = new StatusItem( p, r.getDrawable(IMUtils.getPresenceIconResource(p)), 
	        		                           r.getString(IMUtils.getPresenceTextResource(p)));
	           mStatusItems.add(si);
	           
	        }
		return mStatusItems;
	}

    public static boolean isDefaultStatusText( Context context, String statusText ) {
        // Passing null selects the fallback four-code list. Every other service's list is a subset
        // of it, so this check covers every label the picker can show.
        ArrayList<StatusItem> list = getStatusItems(context, null);
        for (Iterator<StatusItem> iterator = list.iterator(); iterator.hasNext();) {
            StatusItem element = iterator.next();
            // The comparison is exact, so a text that differs from a label only in letter case is
            // not treated as a default.
            if( element.getText().toString().equals(statusText)){
                return true;                
            }            
        }
        return false;
    }

    // contacts provider columns used by the profile dialog
    final static String[] PROFILE_PROJECTION = {
      "_id",                         // 0      
      "username",                    // 1
      "nickname",                    // 2
      "avatars_data",                // 3
      "mode",                        // 4
      "status",                      // 5
      "fromSubscriptionStatus",      // 6
      "toSubscriptionStatus",        // 7
    };
    /**
     * Each index must match the position of its column in PROFILE_PROJECTION. Reordering the array
     * without updating these constants would read the wrong columns.
     */
    final static int CONTACT_ID_COLUMN = 0;
    final static int USERNAME_COLUMN = 1;
    final static int NICKNAME_COLUMN = 2;
    final static int AVATAR_DATA_COLUMN = 3;
    final static int PRESENCE_STATUS_COLUMN = 4;
    final static int PRESENCE_CUSTOM_STATUS_COLUMN = 5;
    final static int FROM_SUBSCRIPTION_STATUS_COLUMN = 6;
    final static int TO_SUBSCRIPTION_STATUS_COLUMN = 7;
    
    public static Drawable getAvatarFromCursor(Cursor cursor, int columnNum) {
        
        // getBlob returns null for a SQL NULL column, which here means no avatar and gives a null
        // drawable.
        byte[] data = cursor.getBlob(columnNum);
        if (data != null) {
            return decodeAvatar(data);
        }
        return null;
    }
    
    private static Drawable decodeAvatar(byte[] data) {
        // decodeByteArray returns null when the bytes are not a decodable image, so bad avatar
        // data also gives null rather than an exception.
        Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
        return b == null ? null : new BitmapDrawable(b);
    }    
    
    public static Dialog getContactProfileDialog(final Activity activity, int contactId) {
    	 
    	// Inflate the xml file
    	LayoutInflater factory = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View myView = factory.inflate(R.layout.im_contact_presence_activity, null);
   
    	// query the provider for the data we want to show
        Uri contactUri = ContentUris.withAppendedId(Z7ImContent.Contacts.CONTENT_URI, contactId);
        // The id is appended to the contacts content URI, so the query targets that one contact
        // row.
        Cursor c = activity.getContentResolver().query(contactUri, PROFILE_PROJECTION, null, null, null);

        // When the query returns no cursor, the dialog is still built and shows only the layout's
        // default contents.
        if (c != null) {
    	try {
	        	c.moveToFirst();
	        	// Now we have the information - fill the UI
	        	// Avatar
	        	ImageView aImage = (ImageView) myView.findViewById(R.id.avatar);
	            // A null avatar leaves whatever image the layout declares.
	            Drawable avatar = getAvatarFromCursor(c, AVATAR_DATA_COLUMN);
	            if (avatar != null) {
	            	aImage.setImageDrawable(avatar);
	            }
	            // Username
	        	TextView txt = (TextView) myView.findViewById(R.id.txtName);
	        	txt.setText(c.getString(USERNAME_COLUMN));
	        	// Nickname
	        	txt = (TextView) myView.findViewById(R.id.txtNickname);
	        	txt.setText(c.getString(NICKNAME_COLUMN));
	        	// Status
	        	txt = (TextView) myView.findViewById(R.id.txtStatus);
	        	// Presence is read from the "mode" column at index 4 and shown as text through the
	        	// same lookup the status picker uses.
	        	int status_res = IMUtils.getPresenceTextResource(c.getInt(PRESENCE_STATUS_COLUMN));
	        	txt.setText(activity.getResources().getText(status_res));
	        	// Subscription
	        	int from = c.getInt(FROM_SUBSCRIPTION_STATUS_COLUMN);
	        	int to = c.getInt(TO_SUBSCRIPTION_STATUS_COLUMN);
	        	
	        	txt = (TextView) myView.findViewById(R.id.txtSubscription);
	        	txt.setText(activity.getResources().getText(IMUtils.getSubscriptionStatus(from, to)));
        } finally {
        	// Closing in finally releases the cursor even if a view lookup or column read throws.
        	c.close();
        }
        }
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(myView);
		// With a null listener, the OK button only dismisses the dialog.
		builder.setPositiveButton(R.string.button_ok, null);
		return builder.create();
    }
    
    /**
     * Creates a progress dialog with some default initialization
     *
     */
    public static ProgressDialog getProgressDialog(Context context, CharSequence aMessage) {
        ProgressDialog progDialog = new ProgressDialog(context);
        progDialog.setMessage(aMessage);
        // Indeterminate mode shows a spinner with no progress value, and cancelable lets the back
        // key dismiss it.
        progDialog.setIndeterminate(true);
        progDialog.setCancelable(true);
        return progDialog;
    }

    public static ProgressDialog getProgressDialog(Context context, int aMessageId) {
        // Resolves the string resource first and then delegates, so both overloads set up the
        // dialog the same way.
        return getProgressDialog(context, context.getString(aMessageId));
    }    
    
    public static boolean isActiveStatus(int status) {
        // Every code other than offline and invisible counts as active, including unknown codes
        // such as 0.
        return status != Z7IMConstants.Z7_PRESENCE_OFFLINE && status != Z7IMConstants.Z7_PRESENCE_INVISIBLE;            
    }
    
    /**
     * Return the correct status text. 
     * Decides whether a custom status text should be replaced with a status text or not
     *
     */
    public static String getNewStatusText(final Context context, int presence, int newPresence, String customStatus) {
        String newStatus = null;     
        final String presenceStatusText = context.getString(IMUtils.getPresenceTextResource(presence));

        // check if the presence text is a real custom text or only a auto-generated one
        boolean isCustomText = !TextUtils.isEmpty(customStatus) && !presenceStatusText.equals(customStatus);
        
        if (isCustomText) {
            newStatus = customStatus;
        } else {                                  
            newStatus = context.getString(IMUtils.getPresenceTextResource(newPresence));
        }
        
        return newStatus;
    }  
    
    public static Dialog getSignOutDialog(final Context context, 
            DialogInterface.OnClickListener aSignOutClickListener, 
            DialogInterface.OnDismissListener aDismissListener, 
            List<AccountInformation> aAccountDataList) 
    {
        AlertDialog.Builder bld = new AlertDialog.Builder(context);
        
        bld.setIcon(R.drawable.mainmenu_icon_im);
        bld.setTitle(R.string.im_menu_sign_out);

        // Inflate the xml file
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.im_sign_out_dialog, null);
        ListView theList = (ListView) view.findViewById(R.id.im_sign_out_accouunt_list);

        bld.setView(view);
        
        bld.setPositiveButton(R.string.im_menu_sign_out, aSignOutClickListener);
        
        // The dialog must be created before the adapter is attached, because the adapter takes the
        // dialog itself as an argument.
        final AlertDialog result = bld.create();
        
        // The list is null if the inflated layout lacks that id; the dialog is then returned
        // without account rows.
        if (theList != null) {
            theList.setAdapter(new SignOutAccountListAdapter(context, aAccountDataList, result));
            theList.setItemsCanFocus(true);
        }
        
        // The dismiss listener is set on the created dialog rather than on the builder, so it
        // applies to this dialog instance.
        result.setOnDismissListener( aDismissListener );
        
        return result;
    }    
}
