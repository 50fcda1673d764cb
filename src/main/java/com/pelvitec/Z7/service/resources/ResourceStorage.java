package com.pelvitec.Z7.service.resources;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvitec.Z7.common.resources.ResourceId;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.util.WhereBuilder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides persistence for resources, storage, and basic querying capabilities.
 */
public class ResourceStorage {

    private static final String TAG = "ResourceManager";
    /**
     * Columns returned for each matching row when looking up a resource.
     */
    private static final String[] RESOURCE_PROJECTION =
        new String[] {"resource_uid",
                      "resource_base_id",
                      "content_type",
                      "provisioning_id",
                      "locale",
                      "timestamp"};
    private ContentResolver contentResolver;
    
    public ResourceStorage(Context context) {
        contentResolver = context.getContentResolver();
    }

    /**
     * Loads the resource data into an Android Drawable instance
     * @param resourceId must be a valid ResourceId
     * @return Drawable
     * @throws NullPointerException if the resourceId is null
     * @throws ResourceNotFoundException if the resource data couldn't be found
     */
    public Drawable getResourceAsDrawable(ResourceId resourceId)
            throws ResourceNotFoundException {
        
        InputStream is = null;
        try {
            is = contentResolver.openInputStream(resourceId.getContentUri());
            return Drawable.createFromStream(is, resourceId.getBaseId());
        } catch (FileNotFoundException fnfm) {
            throw new ResourceNotFoundException("Resource " + resourceId + " not found", fnfm);
        } finally {
            // Closed whether or not decoding succeeds. A close failure is only logged, so it
            // cannot replace the returned Drawable or the thrown exception.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Z7Logger.w(TAG, "Failed to close content stream", e);
                }
            }
        }
    }

    /**
     * Persist a resource's metadata and data (via stream)
     * @param resource required
     * @param dataSource required
     * @throws IOException
     */
    public void persistResource(ResourceId resource, InputStream dataSource) throws IOException {
        Uri contentUri = resource.getContentUri();
        // Metadata is written first. If the data copy below then fails, the row stays updated
        // while the stored data may be partial.
        updateOrInsert(contentUri, resource.toContentValues());
        persistResourceData(contentUri, dataSource);
    }
    
    /**
     * Performs a lookup for a resource by baseId to see if we have it.
     * 
     * @param baseId - required
     * @return a valid ResourceId
     * @throws ResourceNotFoundException - if not found
     */
    public ResourceId queryForLocalResourceId(String baseId) throws ResourceNotFoundException {
        // Only the base id is given to the stub, which leaves the other lookup fields empty.
        return queryForLocalResourceId(new ResourceId(null, baseId, null, null, null, null));
    }
    
    /**
     * Performs a lookup for a resource using the supplied resourceId instance to
     * see if we need to enhance/retrieve the resource, or know that its handled.
     * 
     * @param stubResourceId - required
     * @return a (more) complete ResourceId
     * @throws NullPointerException - if the stubResourceId is null
     * @throws ResourceNotFoundException - if the resourceId is not found or not local 
     */
    public ResourceId queryForLocalResourceId(ResourceId stubResourceId) throws ResourceNotFoundException {
        Cursor c = null;
        try {
            c = openCursor(stubResourceId);
            // With several matches, the row with the lowest _id wins because openCursor sorts
            // ascending.
            if (c.moveToFirst()) {
                return new ResourceId(c);
            }
        } finally {
            // Runs on every path, including the early return.
            if (c != null) {
                c.close();
            }
        }
        
        // Reached only when the query gave no row.
        throw new ResourceNotFoundException("Resource not found with " + stubResourceId);
    }
    
    /**
     * A condition is added only for a non-empty field, so null and "" both leave that column
     * unfiltered.
     */
    private Cursor openCursor(ResourceId stubResourceId) {
        WhereBuilder wb = new WhereBuilder();
        if (!TextUtils.isEmpty(stubResourceId.getUniqueId())) {
            wb.addCondition("resource_uid=?", stubResourceId.getUniqueId());
        }
        if (!TextUtils.isEmpty(stubResourceId.getBaseId())) {
            wb.addCondition("resource_base_id=?", stubResourceId.getBaseId());
        }
        if (!TextUtils.isEmpty(stubResourceId.getProvisioningId())) {
            wb.addCondition("provisioning_id=?", stubResourceId.getProvisioningId());
        }
        if (!TextUtils.isEmpty(stubResourceId.getContentType())) {
            wb.addCondition("content_type=?", stubResourceId.getContentType());
        }
        
        return contentResolver.query(stubResourceId.getContentUri(), RESOURCE_PROJECTION, wb.selection(), wb.selectionArgs(), "_id ASC");
    }
    
    /**
     * Inserts only when the update changed no row, so a resource already present is updated in
     * place.
     */
    private void updateOrInsert(Uri contentUri, ContentValues values) {
        int numUpdated = contentResolver.update(contentUri, values, null, null);
        if (numUpdated == 0) {
            contentResolver.insert(contentUri, values);
        }
    }
    
    /**
     * Closes the target but never dataSource, which stays owned by the caller. A close failure
     * here propagates.
     */
    private void persistResourceData(Uri contentUri, InputStream dataSource) throws IOException {
        OutputStream target = null;
        try {
            // Mode "rwt" truncates existing data, so a shorter new body leaves none of the old
            // bytes behind.
            target = contentResolver.openOutputStream(contentUri, "rwt");
            copyStreamDataFully(dataSource, target);
        } finally {
            if (target != null) {
                target.close();
            }
        }
    }

    /**
     * Copies until read returns -1, at most 10240 bytes per write. A 25,000-byte source with full
     * reads takes three writes: 10240, 10240 and 4520. Closing the target is left to the caller.
     */
    private void copyStreamDataFully(InputStream from, OutputStream to)
            throws IOException {

        int numRead = -1;
        
        final byte[] buffer = new byte[10240];
        while ((numRead = from.read(buffer)) != -1) {
            to.write(buffer, 0, numRead);
        }
    }
}
