/*
 * Binds attachment rows from a cursor into list items that show an icon, a name, a size and an
 * optional remove control. Column positions are looked up once per cursor and reused for every
 * row, so the cursor must provide all seven named columns. Icons come from one of four sources:
 * media store thumbnails, thumbnails decoded from local files and cached by attachment id, audio
 * album art, or a fallback drawable for each type. A remove click asks the user to confirm, then
 * passes the attachment id to the registered delete handler and drops any cached image thumbnail.
 */
package com.pelvitec.Z7.app.email;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.CustomAlertDialog;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.HashMap;

public class AttachmentAdapter extends CursorAdapter implements ListAdapter {
    private static final String TAG = "AttachmentAdapter";

    private Context mContext;
    private LayoutInflater mInflater;
    private int mLayoutResource;
    private boolean mUseThumbnails;
    /**
     * Column positions found by setColIdxs; they are valid only for the cursor they were read
     * from.
     */
    private int mMimetypeColIdx;
    private int mFilenameColIdx;
    private int mUriColIdx;
    private int mSizeColIdx;
    private int mEstSizeColIdx;
    private int mIdColIdx;
    private int mDisplayNameColIdx;
    private DeleteHandler mDeleteHandler;

    /**
     * Decoded file thumbnails keyed by attachment row id. Only images decoded here are stored, and
     * an entry leaves only when its attachment is removed through the confirm dialog.
     */
    private HashMap<Integer, Bitmap> mImageThumbCache;

    /**
     * Target edge used to pick the decode sample size. Integer division can leave the result
     * slightly larger: a 1000 px side gives 1000 / 96 = 10, which decodes to 100 px.
     */
    private final int MAX_THUMBNAIL_WIDTH = 96;
    private final int MAX_THUMBNAIL_HEIGHT = 96;


    /**
     * Remembers the attachment id and the name shown in the row, so the dialog text and the
     * deletion both refer to the row that was bound.
     */
    class AttachmentRemoveOnClickListener implements View.OnClickListener {
        int id;
        String name;

        public AttachmentRemoveOnClickListener(int id, String name) {
            this.id = id;
            this.name = name;
        }


        public void onClick(View v) {
            // The handler present at click time is the one the confirm button later calls, even if
            // setDeleteHandler replaces it while the dialog is open. With no handler set, the
            // click does nothing.
            final DeleteHandler deletor = mDeleteHandler;
            if ( mDeleteHandler != null) {
                // The message's "{0}" placeholder is replaced with the attachment name.
                new CustomAlertDialog.Builder(mContext)
                        .setTitle( R.string.email_remove_attachment_title)
                        .setMessage(mContext.getString(R.string.email_remove_attachment_message).replace("{0}", name))
                        .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                                // The type is looked up by id in the attachment table before the
                                // handler runs; a null result, meaning no row was found, leaves
                                // the cache untouched.
                                MimeType mime = getMimetypeId(id);
                                deletor.doDeleteAttachment(id);
                                if (mime == MimeType.IMAGE) {
                                    Z7Logger.v("AttachmentAdapter", "Removing " + name + " from thumbnail cache ...");
                                    mImageThumbCache.remove(id);
                                }
                            }
                        })
                        .setNegativeButton(R.string.button_no, null)
                        .show();
            }
        }
    }

    public AttachmentAdapter(Context context, Cursor c, int layout, boolean useThumbnails) {
        super(context,c);
        init(context,c,layout,useThumbnails);
    }

    public AttachmentAdapter(Context context, Cursor c, boolean autoRequery, int layout,
            boolean useThumbnails) {
        super(context,c,autoRequery);
        init(context,c,layout,useThumbnails);
    }
    
    /**
     * Recomputes column positions for the new cursor; a null cursor keeps the old positions.
     */
    @Override
    public void changeCursor(Cursor cursor) {
    	super.changeCursor(cursor);
    	if (cursor != null) {
    	    setColIdxs(cursor);
    	}
    }

    /**
     * Shared by both constructors. The cursor must not be null here, and getColumnIndexOrThrow
     * throws IllegalArgumentException if any of the seven columns is missing.
     */
    private void init(Context co, Cursor cu, int layout, boolean useThumbnails) {
        mContext = co;
        mLayoutResource = layout;
        mInflater = LayoutInflater.from(mContext);
        mUseThumbnails = useThumbnails;
        mImageThumbCache = new HashMap<Integer, Bitmap>();
        setColIdxs(cu);
    }

    private void setColIdxs(Cursor cu) {
        mMimetypeColIdx = cu.getColumnIndexOrThrow("mime_type");
        mFilenameColIdx = cu.getColumnIndexOrThrow("file_name");
        mUriColIdx = cu.getColumnIndexOrThrow("uri");
        mSizeColIdx = cu.getColumnIndexOrThrow("size");
        mEstSizeColIdx = cu.getColumnIndexOrThrow("est_size");
        mIdColIdx = cu.getColumnIndexOrThrow("_id");
        mDisplayNameColIdx = cu.getColumnIndexOrThrow("display_name");
    }

    public void setUseThumbnails(boolean b) {
        mUseThumbnails = b;
    }

    public void setDeleteHandler(DeleteHandler deleteHandler) {
        mDeleteHandler = deleteHandler;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The holder is attached in newView, so a view that did not come from newView is rejected.
        ViewHolder vh = (ViewHolder) view.getTag();
        if (vh == null) {
            throw new IllegalArgumentException("AttachmentAdapter.bindView called with view without holder");
        }

        // Icon work runs only when the layout has an icon view and thumbnails are enabled;
        // otherwise the icon stays as inflated or as last bound.
        if (vh.icon != null && mUseThumbnails) {
            boolean iconSet = false;
            ContentResolver cr = mContext.getContentResolver();
            MimeType mimetype = getMimetypeId(cursor.getString(mMimetypeColIdx));
            String sUri = cursor.getString(mUriColIdx);
            long id = -1;
            Uri uri = null;
            // Only URIs whose authority is "media" yield a row id for media store thumbnails. A
            // URI without an authority, or without a numeric last segment, throws here; the
            // exception is ignored and id stays -1.
            if (!TextUtils.isEmpty(sUri)) {
                uri = Uri.parse(sUri);
                try {
                    if (uri.getAuthority().equalsIgnoreCase("media")) {
                        id = ContentUris.parseId(uri);
                    }
                } catch (Exception ex) {
                }
            }

            try {
                // A null or empty mime string maps to OTHER, which matches no case, so the row
                // falls through to the generic icon below.
                switch (mimetype) {
                case IMAGE:
                    // Media store images use the system micro thumbnail; other file or content
                    // URIs are decoded from the URI path and cached by row id.
                    if (id != -1) {
                        Bitmap bm = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                        if (bm != null) {
                            vh.icon.setImageBitmap(bm);
                            iconSet = true;
                        }
                    } else if ((uri != null) && ("file".equals(uri.getScheme()) || "content".equals(uri.getScheme()))) {
                        Bitmap thumbNail = getImageThumbnail(uri.getPath(), cursor.getInt(mIdColIdx));
                        if (thumbNail != null) {
                            vh.icon.setImageBitmap(thumbNail);
                            iconSet = true;
                        }
                    }
                    break;
                case VIDEO:
                    if (id != -1) {
                        Bitmap bm = MediaStore.Video.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                        if (bm != null) {
                            vh.icon.setImageBitmap(bm);
                            iconSet = true;
                        }
                    }
                    break;
                case AUDIO:
                    // Queries the album_art column on the attachment URI itself and shows the
                    // result as the icon; any query failure is logged and treated as having no
                    // art.
                    Uri artUri = null;
                    {
                        String[] projection = new String[] {
                                "album_art"
                            };
                        Cursor c = null;
                        try {
                            if (uri != null) {
                                c = cr.query(uri, projection, null, null, null);
                                if (c != null && c.moveToFirst()) {
                                    String artUriString = c.getString(0);
                                    artUri = Uri.parse(artUriString);
                                }
                            }
                        } catch (Exception ex) {
                            Z7Logger.w(TAG, "Failed retrieving album art for " + uri, ex);
                        } finally {
                            if (c != null) {
                                c.close();
                            }
                        }
                    }
                    if (artUri != null) {
                        vh.icon.setImageURI(artUri);
                        iconSet = true;
                    }
                    break;
                }
            } catch (Throwable e) {
                Z7Logger.w(TAG, "Failed to set Thumbnails " + uri, e);
                iconSet = false;
            }
            if (!iconSet) {
                vh.icon.setImageResource(getMimetypeIcon(mimetype));
            }
        }

        String displayName = cursor.getString(mDisplayNameColIdx);
        String fileName = cursor.getString(mFilenameColIdx);
        // The display name is used unless it is null or empty, in which case the file name is
        // used; the chosen name also appears in the remove dialog.
        String name = TextUtils.isEmpty(displayName) ? fileName : displayName;
        if (vh.name != null) {
            vh.name.setText(name);
        }

        if (vh.size != null) {
            long s = cursor.getLong(mSizeColIdx);
            // A size of zero or less is treated as unknown, so the estimated size column is shown
            // instead.
            if (s > 0) {
                vh.size.setText(Formatter.formatFileSize(mContext, s));
            } else {
                vh.size.setText(Formatter.formatFileSize(mContext, cursor.getLong(mEstSizeColIdx)));
            }
        }

        if (vh.remove != null) {
            vh.remove.setFocusable(true);
            // A new listener is set on every bind because rows are recycled and must delete the id
            // of the row currently shown.
            vh.remove.setOnClickListener(new AttachmentRemoveOnClickListener(cursor.getInt(mIdColIdx), name));
            // Focus reaching the row is passed to the remove control, which is made focusable
            // above so it can accept it.
            view.setOnFocusChangeListener(new ItemFocusPasser(vh.remove));
        }
    }

    /**
     * Returns the cached bitmap for the id, or decodes and caches a new one. A failed decode
     * returns null and is not cached, so the next bind tries again.
     */
    private Bitmap getImageThumbnail(String imagePath, int imageId) {


        Bitmap resultImage;

        if ((mImageThumbCache.get(imageId)) != null) {
            Z7Logger.v(TAG, "Loading " + imagePath + " thumb from cache ...");
            resultImage = mImageThumbCache.get(imageId);
        } else {
            resultImage = generateThumbnail(imagePath, MAX_THUMBNAIL_WIDTH, MAX_THUMBNAIL_HEIGHT);
            if (resultImage != null) {
                mImageThumbCache.put(imageId, resultImage);
            }
        }
        return resultImage;
    }


    /**
     * Decodes in two passes: the first reads only the dimensions, the second decodes with a sample
     * size taken from the longer side. For a 1920 by 1080 image, width is larger, so 1920 / 96 =
     * 20 and one pixel in 20 is requested. For a 50 by 40 image, 50 / 96 = 0, which is raised to
     * 1.
     */
    private Bitmap generateThumbnail(String imagePath, int maxThumbnailWidth, int maxThumbnailHeight) {
        Bitmap preview_bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        Z7Logger.d(TAG, "generateThumbnail: Loading the " + imagePath + " image size ...");

        BitmapFactory.decodeFile(imagePath, options);

        // A bounds-only decode sets both dimensions to -1 when the file cannot be read as an
        // image.
        if (options.outHeight != -1 && options.outWidth != -1) {

            if (options.outWidth > options.outHeight) {
                int widthX = options.outWidth / maxThumbnailWidth;
                options.inSampleSize = widthX > 0 ? widthX : 1;
            } else {
                int heightX = options.outHeight / maxThumbnailHeight;
                options.inSampleSize = heightX > 0 ? heightX : 1;
            }

            options.inJustDecodeBounds = false;
            try {
                Z7Logger.d(TAG, "generateThumbnail: Loading the " + imagePath + " image thumbnail...");
                preview_bitmap = BitmapFactory.decodeFile(imagePath, options);
            } catch (OutOfMemoryError oome) {
                Z7Logger.e(TAG, "generateThumbnail: not enough memory for " + imagePath + "image and thumbnail woun't be created.");
            }
        } else {
            Z7Logger.e(TAG, "generateThumbnail: Error loading the " + imagePath + " image size.");
            preview_bitmap = null;
        }
        return preview_bitmap;
    }


    /**
     * Queries the attachment table for this id's mime type. Returns null when the query gives no
     * cursor or finds no row.
     */
    private MimeType getMimetypeId(int attachmentId) {
        MimeType result = null;
        String[] projection = new String[] {
                "mime_type"
        };
        Cursor attachmentCursor = mContext.getContentResolver().query(Z7Content.Attachment.CONTENT_URI,
                projection,
                "_id = " + attachmentId,
                null,
                null);


        if (attachmentCursor != null) {
            try {
                if (attachmentCursor.getCount() != 0) {
                    attachmentCursor.moveToFirst();
                    result = getMimetypeId(attachmentCursor.getString(attachmentCursor.getColumnIndexOrThrow("mime_type")));
                }
            } finally {
                attachmentCursor.close();
            }
        }
        return result;
    }


    private enum MimeType {
        OTHER, IMAGE, AUDIO, VIDEO
    };

    /**
     * Matches only on the lowercased prefix, so "image/png" and "IMAGE/JPEG" both give IMAGE; any
     * other type, or an empty one, gives OTHER.
     */
    private static MimeType getMimetypeId(String mimetype) {
        MimeType type;
        if (TextUtils.isEmpty(mimetype)) {
            type = MimeType.OTHER;
        } else {
            String s = mimetype.toLowerCase();
            type = s.startsWith("image")
                    ? MimeType.IMAGE
                    : s.startsWith("video")
                            ? MimeType.VIDEO
                            : s.startsWith("audio") ? MimeType.AUDIO : MimeType.OTHER;
        }
        return type;
    }

    private int getMimetypeIcon(MimeType mimetype) {
        int i;
        switch (mimetype) {
        case IMAGE:
            i = R.drawable.email_attach_image;
            break;
        case VIDEO:
            i = R.drawable.email_attach_video;
            break;
        case AUDIO:
            i = R.drawable.email_attach_audio;
            break;
        default:
            i = R.drawable.email_attach_generic;
            break;
        }
        return i;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Builds a holder with the row's child views looked up once. Any of them may be null if
        // the layout lacks that view, which bindView checks before use.
        final View v = mInflater.inflate(mLayoutResource, null);
        ViewHolder vh = new ViewHolder();
        vh.icon = (ImageView) v.findViewById(R.id.attachment_icon);
        vh.name = (TextView) v.findViewById(R.id.attachment_name);
        vh.size = (TextView) v.findViewById(R.id.attachment_size);
        vh.remove = v.findViewById(R.id.attachment_remove);
        vh.specialBackground = v.findViewById(R.id.special_background);
        v.setTag(vh);
        return v;
    }

    /**
     * Caches the child views of one row; filled in newView and read in bindView.
     */
    public class ViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView size;
        public View remove;
        public View specialBackground;
        public int bgTop;
        public int bgMiddle;
        public int bgBottom;
        public int bgSingle;
    }

    /**
     * Receives the attachment row id once the user confirms removal.
     */
    public interface DeleteHandler {
        public void doDeleteAttachment(int idx);
    }

    private class ItemFocusPasser implements View.OnFocusChangeListener {
        private View passTo;
        public ItemFocusPasser(View passTo) {
            this.passTo = passTo;
        }
        
        /**
         * Passes focus on whenever the row's focus changes, whether it is gained or lost.
         */
        public void onFocusChange(View v, boolean hasFocus) {
            if (passTo != null) {
                passTo.requestFocus();
            }
        }
    }

}
