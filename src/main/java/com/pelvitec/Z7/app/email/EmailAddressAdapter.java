package com.pelvitec.Z7.app.email;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.ResourceHelper;
import com.pelvitec.Z7.app.Utility;

import java.util.Arrays;
import java.util.List;

/**
 * Provides an implementation of {@link ResourceCursorAdapter} which binds
 * contact information to the drop down views below the text fields where
 * addresses are entered.
 */
class EmailAddressAdapter extends ResourceCursorAdapter
{
    /** Defined Tag for logging options. */
    private static final String TAG = "EmailAddressAdapter";

    /** The index of the column which contains the recipients display name. */
    public static final int NAME_INDEX = 1;

    /** The index of the column which contains the recipients email address. */
    public static final int DATA_INDEX = 2;

    /**
     * The projection used to acquire column data from
     * {@link android.provider.ContactsContract.CommonDataKinds.Email}
     * .
     */
    private static final String[] PROJECTION = { ContactsContract.CommonDataKinds.Email._ID, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA, };

    /** The order criteria used to sort items in the result set. */
    private static final String SORT_ORDER = ContactsContract.CommonDataKinds.Email.TIMES_CONTACTED + " DESC, " + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME;

    /** The content resolver used to access data. */
    private ContentResolver mContentResolver;

    /** The Resource helper. */
    private ResourceHelper mResourceHelper;

    /** The list of Microsoft domains. */
    private List<String> mDomainList;

    /**
     * Constructor.
     * @param context the context
     */
    public EmailAddressAdapter( Context context )
    {
        // No cursor is bound at construction; rows arrive only once filtering runs
        // runQueryOnBackgroundThread.
        super( context, R.layout.email_address_item, null );
        mContentResolver = context.getContentResolver();
        mResourceHelper = new ResourceHelper( context.getResources() );
        // the list of domains used for email accounts with app icons
        String domains = context.getString( R.string.microsoft_domains_list );
        // If the resource string is empty, mDomainList stays null and is passed to
        // Utility.emailInDomains as it is.
        if( !TextUtils.isEmpty( domains ) )
        {
            // Entries are not trimmed, so "a.com, b.com" yields "a.com" and " b.com".
            String[] domain_list = domains.split( "," );
            mDomainList=Arrays.asList(domain_list);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.widget.CursorAdapter#convertToString(android.database.Cursor)
     */
    @Override
    public final String convertToString( Cursor cursor )
    {
        // The address column, not the display name, becomes the text placed in the field when a
        // suggestion is picked.
        return cursor.getString( DATA_INDEX );
    }

    /*
     * (non-Javadoc)
     * @see android.widget.CursorAdapter#bindView(android.view.View,
     * android.content.Context, android.database.Cursor)
     */
    @Override
    public final void bindView( View view, Context context, Cursor cursor )
    {
        TextView nameTv = (TextView) view.findViewById( R.id.text1 );
        TextView addressTv = (TextView) view.findViewById( R.id.text2 );
        String address = cursor.getString( DATA_INDEX );
        nameTv.setText( cursor.getString( NAME_INDEX ) );
        addressTv.setText( address );
        
        // determine icon visibility, only show the icon for Microsoft Exchange servers.
        ImageView search = (ImageView)view.findViewById(R.id.accountIcon);
        // The icon depends only on the address's domain, not on any account kind.
        boolean show = Utility.emailInDomains(address, mDomainList);
        if (show)
        {
            // use a predefined kind, and hard code it as "eas"
            // no dependency on kind
            int iconResourceId = mResourceHelper.getEmailIspImage("eas");
            // Rows are recycled, so the else branch must hide the icon or a reused row would keep
            // an earlier row's icon.
            search.setImageResource(iconResourceId);
            search.setVisibility(View.VISIBLE);
        }
        else
        {
            search.setVisibility(View.GONE);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.widget.CursorAdapter#runQueryOnBackgroundThread(java.lang.CharSequence)
     */
    @Override
    public Cursor runQueryOnBackgroundThread( CharSequence constraint )
    {
        // A null constraint becomes an empty path segment, so the filter URI is still well formed.
        String queryValue = constraint == null ? "" : constraint.toString();
        // Encoding keeps characters such as "/" or spaces inside the single filter segment.
        Uri uri = Uri.withAppendedPath( ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, Uri.encode( queryValue ) );
        Cursor c = mContentResolver.query( uri, PROJECTION, null, null, SORT_ORDER );

        // touching the count makes the cursor fill its window on this background thread
        if( c != null )
        {
            c.getCount();
        }

        return c;
    }
}
