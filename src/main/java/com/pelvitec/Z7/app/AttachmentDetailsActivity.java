/*
 * Shows one mail attachment's details in a dialog and drives its download to external storage,
 * then opens it in a viewer once the file on disk matches the expected size. onCreate finds the
 * attachment row, and each onResume requeries it, may start a download, and redraws the views.
 * startDownloadAttachment either saves straight to a preferred folder or launches
 * FileBrowserActivity, whose result comes back through onActivityResult into downloadAttachment.
 * When the target file already exists, a rename/overwrite prompt is shown instead. Service
 * callbacks reach the inner listener only between onResume and onPause and update the progress bar
 * or close the dialog.
 */
package com.pelvitec.Z7.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.AbstractAsyncCallListener;
import com.pelvitec.Z7.api.pim.PIMItem;
import com.pelvitec.Z7.api.system.Z7ConnectionListener;
import com.pelvitec.Z7.app.notifications.Z7Notification;
import com.pelvitec.Z7.app.notifications.Z7NotificationManager;
import com.pelvitec.Z7.common.SDTools;
import com.pelvitec.Z7.common.Z7ServiceCallback;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.shared.ANSharedConstants;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;

import java.io.File;
import java.io.IOException;

/**
 * The AttachmentDetailsActivity displays details about an attachment and allows
 * the user to control the download.
 *
 */
public class AttachmentDetailsActivity extends Z7AppBaseDialogActivity implements View.OnClickListener, TextWatcher {

    private static final String  TAG = "AttachmentDetailsActivity";

    /**
     * The request code used when starting the activity the browse
     * for the download path.
     */
    private static final int REQUEST_CODE_ATTACHMENT_DOWNLOAD = 1;

    /**
     * The list of attachment related columns we need in order to show the details.
     */
    public static final String[] ATTACHMENT_PROJECTION = new String[] {
        "_id", "file_name", "size",
        "est_size", "uri", "mime_type",
        "status", "email_id", "pos",
        "offset", "can_download", "display_name"
    };

    /**
     * Cursor column indices into ATTACHMENT_PROJECTION, each equal to its column's position in the
     * array.
     */
    private static final int ATTACHMENT_ID = 0;
    private static final int ATTACHMENT_FILE_NAME = 1;
    private static final int ATTACHMENT_SIZE = 2;
    private static final int ATTACHMENT_EST_SIZE = 3;
    private static final int ATTACHMENT_URI = 4;
    private static final int ATTACHMENT_MIME_TYPE = 5;
    private static final int ATTACHMENT_STATUS = 6;
    private static final int ATTACHMENT_EMAIL_ID = 7;
    private static final int ATTACHMENT_POS = 8;
    private static final int ATTACHMENT_OFFSET = 9;
    private static final int ATTACHMENT_CAN_DOWNLOAD = 10;
    private static final int ATTACHMENT_DISPLAY_NAME = 11;

    /**
     * Name the attachment is saved under: the browser's returned name, the rename field's text, or
     * the row's file_name when nothing else has set it.
     */
    private String mFileName;
    private String mDisplayName;
    /**
     * URI of the file the download writes to; showDownloadViews shows it as the location in
     * preference to the row's uri, and it is kept across recreation.
     */
    private String mAttachmentCurrentFileUri;
    /**
     * True once downloadAttachment has been called; it stops updateVisibleData from showing the
     * rename prompt while a download is running.
     */
    private boolean mAttachmentDownloading;
    /**
     * Set when the chosen target file already exists and overwriting was not requested, which
     * switches the dialog to the rename/overwrite prompt.
     */
    private boolean mNeedToRenameAttachment;
    /**
     * Because onActivityResult runs before onResume, this flag stops
     * checkDownloadingAttachmentOrNot from starting a second download or browser when the dialog
     * comes back from the browser.
     */
    private boolean mStartWithoutReturnResult; // Set once a result came back from the file browser

    protected AttachmentConnectionListener mListener;

    private Cursor mCursor; // Managed cursor

    public static final String KEY_ATTACHMENT_CURRENT_URI = "attachment_uri";
    public static final String KEY_ATTACHMENT_DOWNLOADING = "attachment_downloading";

    /**
     * Identity of the attachment; mMessageId and mPos are also what the listener compares incoming
     * callbacks against.
     */
    private int mAttachmentId;
    private int mMessageId;
    private int mPos;
    private int mAccountId;

    /* (non-Javadoc)
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set, so this comes ahead of
        // everything else.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Z7Logger.d(TAG, "onCreate() enter");
        isAppLockable = true;

        String selection = null;
        Intent intent = getIntent();
        Z7Logger.d(TAG, " intent: " + intent);
        // The row is found either by its own id or by message id plus position. For example,
        // attachment_id 42 gives "_id=42", and message_id 7 with attachment_pos 2 gives
        // "email_id=7 AND pos=2".
        if (intent.hasExtra("attachment_id")) {
            mAttachmentId = intent.getIntExtra("attachment_id", -1);
            selection = "_id=" + mAttachmentId;
            Z7Logger.d(TAG, "using aID: " + mAttachmentId);
        } else if (intent.hasExtra("message_id")
            && intent.hasExtra("attachment_pos")) {
            mPos = intent.getIntExtra("attachment_pos", -1);
            mMessageId = intent.getIntExtra("message_id", -1);
            selection = "email_id" + "=" + mMessageId + " AND " +
                "pos" + "=" + mPos;
            Z7Logger.d(TAG, "using mID/pos: " + mMessageId + "/" + mPos);
        } else
            throw new RuntimeException("Missing attachment identification info");

        if (mHandler == null) {
            mHandler = new Handler();
        }
        Z7Logger.d(TAG, " selection: " + selection);

        // The managed cursor stays open for the activity's lifetime and is requeried in onResume
        // and after a finished download, so every later method reads the current row through it.
        mCursor = this.managedQuery(Z7Content.Attachment.CONTENT_URI,
            ATTACHMENT_PROJECTION, selection, null, "pos ASC");
        Z7Logger.d(TAG, "Cursor count: " + (mCursor == null ? null : mCursor.getCount()));
        // Do not provide display if we cannot directly handle item
        if (mCursor == null || !mCursor.moveToFirst()) {
            finish();
            return;
        }

        // Need to determine the account the email belongs to in order
        // to read the maximum attachment size allowed for it.
        mAccountId = getIntent().getIntExtra("account_id" , -1);
        // If no value, take the account from the email.
        if (mAccountId < 0) {
            Cursor tmpcursor = this.getContentResolver().query(Z7Content.Emails.CONTENT_URI, new String[] {
                    "account_id", "folder_id" }, "_id" + "=" + mCursor.getInt(ATTACHMENT_EMAIL_ID),
                                       null,
                                       "delivery_time DESC");
            if (tmpcursor != null) {
                try {
                    if (tmpcursor.moveToFirst()) {
                        mAccountId = tmpcursor.getInt(0);
                    }
                }
                finally {
                    tmpcursor.close();
                }
            }
            if (tmpcursor != null) {
                tmpcursor.close();
            }
        }

        // When the row forbids download, the dialog only explains why and closes; it never reaches
        // setContentView.
        boolean canDL = ((mCursor.getInt(ATTACHMENT_CAN_DOWNLOAD) != 0) ? true : false);
        if (!canDL) {
            // Cannot download.
            // Check if reason for not downloading is because attachment is greater than allowed to download
            String text = getResources().getString(R.string.error_attachment_cannot_downloaded);
            final String cKeyMaxAttachmentSize = "hidden_pref_max_attachment_size";
            // The account's maximum size is read as a string preference and defaults to "0", so
            // with no preference any positive size is treated as too large.
            int max = Integer.parseInt(
                Z7DBSharedPreferenceCache.getAccountSharedPreferences(this, mAccountId).getString(
                    cKeyMaxAttachmentSize, "0"));
            // An unknown size (zero or less) falls back to est_size. For example, size 0, est_size
            // 5000 and max 2000 give 5000 > 2000, so the too-large message is shown.
            long size = mCursor.getLong(ATTACHMENT_SIZE);
            if (size <= 0) {
                size = mCursor.getLong(ATTACHMENT_EST_SIZE);
            }
            Z7Logger.d(TAG, "Attachment cannot be downloaded, size=" + size + ", maxSize=" + max);
            if (size > max) {
                text = getResources().getString(R.string.error_attachment_download_failed_too_large);
                // Removes the "{0} " placeholder and its trailing space from the message rather
                // than filling it in.
                text = text.replace("{0} ", "");
            }

            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Ids are re-read from the row so they are right whichever way the row was selected; the
        // download and the callback filter both depend on mMessageId and mPos.
        mAttachmentId = mCursor.getInt(ATTACHMENT_ID);
        mMessageId = mCursor.getInt(ATTACHMENT_EMAIL_ID);
        mPos = (mCursor.isNull(ATTACHMENT_POS) ? 0 : mCursor.getInt(ATTACHMENT_POS));

        setContentView(R.layout.attachment_details);
        // Built after setContentView because the listener's constructor looks up the progress bar
        // view.
        mListener = new AttachmentConnectionListener(new Handler());
        EditText renameAttachmentText = (EditText)findViewById(R.id.newName);
        // Rename field edits drive onTextChanged, which swaps the rename and overwrite buttons.
        renameAttachmentText.addTextChangedListener(this);

        if (mCursor.getCount() != 1) {
            Z7Logger.w(TAG, "Cursor.getCount() != 1 (" + mCursor.getCount() + ")");
        }

        mNeedToRenameAttachment = false;
        mAttachmentDownloading = false;
        mStartWithoutReturnResult = false;

        // Restores the target URI and downloading flag after recreation so the location and the
        // prompt suppression survive, for example, a rotation.
        if (savedInstanceState != null) {
            mAttachmentCurrentFileUri = savedInstanceState.getString(KEY_ATTACHMENT_CURRENT_URI);
            mAttachmentDownloading = savedInstanceState.getBoolean(KEY_ATTACHMENT_DOWNLOADING, false);
        } else {
            mAttachmentCurrentFileUri = new String("");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_ATTACHMENT_CURRENT_URI, mAttachmentCurrentFileUri);
        outState.putBoolean(KEY_ATTACHMENT_DOWNLOADING, mAttachmentDownloading);
    }

    /**
     * Starts a download unless the file at the row's uri already has the expected size and the
     * status is completed or in progress. It checks the memory card and free space first, closing
     * the dialog with a message if either fails.
     */
    private void checkDownloadingAttachmentOrNot() {
        if (!mStartWithoutReturnResult && mCursor != null && mCursor.moveToFirst()) {

            // If we have attachment downloaded do not need to call startDownloadAttachment below
            String attachmentUri = mCursor.getString(ATTACHMENT_URI);
            // The stored uri is percent-decoded before isAttachmentCorrectSize parses it.
            String fileUri = Uri.decode(attachmentUri);

            // Get attachment size
            long size = (mCursor.isNull(ATTACHMENT_SIZE) ? 0 : mCursor.getLong(ATTACHMENT_SIZE));
            if (size <= 0) {
                size = (mCursor.isNull(ATTACHMENT_EST_SIZE) ? 0 : mCursor.getLong(ATTACHMENT_EST_SIZE));
            }

            // Get attachment status
            int status = (mCursor.isNull(ATTACHMENT_STATUS) ? 0 : mCursor.getInt(ATTACHMENT_STATUS));


            // A download is skipped only when both checks pass; a correctly sized file with any
            // other status, or a wrong-sized file with a completed status, is downloaded again.
            if (!isAttachmentCorrectSize(fileUri, size)
                || !((status == ANSharedConstants.DOWNLOAD_STATUS_COMPLETED) || (status == ANSharedConstants.DOWNLOAD_STATUS_INPROGRESS))) {

                // Check if we have sdcard available
                if (!SDTools.isSDCardAvailable()) {
                    Toast.makeText(this, R.string.memory_card_not_available, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    size = mCursor.isNull(ATTACHMENT_SIZE) ? 0 : mCursor.getLong(ATTACHMENT_SIZE);
                    if (size <= 0) {
                        size = mCursor.isNull(ATTACHMENT_EST_SIZE) ? 0 : mCursor.getLong(ATTACHMENT_EST_SIZE);
                    }

                    // Check if need to notify user that attachment will be bigger than available space on Memory Card
                    if (!SDTools.canSaveToSDCard(size)) {
                        Toast.makeText(this, R.string.not_enough_free_space_message_memory_card, Toast.LENGTH_LONG).show();
                        finish();
                    } else {

                        String name = mCursor.getString(ATTACHMENT_FILE_NAME);
                        // Passing false means an existing file of this name is not overwritten
                        // silently; the rename prompt is shown instead.
                        startDownloadAttachment(name, false);
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        Z7Logger.d(TAG, "onPause");
        super.onPause();
        // Unregistering here, and registering in onResume, means download callbacks update the
        // views only while the dialog is in the foreground.
        mApp.unregisterListener(mListener);
    }

    @Override
    protected void onResume() {
        Z7Logger.d(TAG, "onResume");
        super.onResume();
        // Requery comes first so the download check and the redraw below both see the current row,
        // including progress made while paused.
        mCursor.requery();

        // Check if we have attachment downloaded.
        checkDownloadingAttachmentOrNot();

        // Update data about attachment
        updateVisibleData();

        mApp.registerListener(mListener);

        // Keep the dialog open on touches outside of it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setFinishOnTouchOutside(false);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // Set before any branch, so any return from another activity keeps onResume from starting
        // a new download.
        mStartWithoutReturnResult = true;
        if (requestCode == REQUEST_CODE_ATTACHMENT_DOWNLOAD) {
            if (resultCode == RESULT_OK) {
                // The browser returns the chosen file name and folder as extras and the full
                // target URI as the intent's data string.
                mFileName = data.getStringExtra("filename");
                downloadAttachment(data.getStringExtra("path"),
                    data.getDataString());
            } else{
                if (resultCode == RESULT_CANCELED) {
                    // Need to check is the resultCode=RESULT_CANCELED happened because of SDCard status changed? If it was the case then need to exit from activity also
                    if (data != null && (Intent.ACTION_MEDIA_EJECT.equals(data.getAction())
                        || Intent.ACTION_MEDIA_REMOVED.equals(data.getAction())
                        || Intent.ACTION_MEDIA_SHARED.equals(data.getAction()))) {
                        // SDCard status changed. Exiting.
                        Z7Logger.d(TAG, "File browsing canceled, SDCard unmounted");
                        Toast.makeText(this, R.string.memory_card_removed, Toast.LENGTH_LONG).show();

                    }
                    // result with canceled, exit
                    finish();
                } else {
                    Z7Logger.w(TAG, "Unexpected onActivityResult( " + requestCode + " , " + resultCode + " , " + data + " )");
                    finish();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Downloads the attachment. This is the main method for
     * downloading the attachment.
     *
     * @param attachmentFileName       The file name how the attachment should be called.
     * @param attachmentNeedToBeRenamed Whether an existing file with the same name may be overwritten.
     */
    private void startDownloadAttachment(String attachmentFileName, boolean attachmentNeedToBeRenamed) {

        // The save folder comes from the global preference and falls back to a resource default
        // when it is unset.
        Z7DBSharedPreferences prefs =
            Z7DBSharedPreferenceCache.getGlobalSharedPreferences(this);
        String defaultPath = prefs.getString("edittext_default_path_to_save_attachments", null);

        if (defaultPath == null) {
            defaultPath = getString(R.string.prefs_email_default_path_value);
        }

        mFileName = attachmentFileName;

        Intent intent = new Intent(this, FileBrowserActivity.class);
        intent.putExtra("filename", attachmentFileName);

        Z7Logger.d(TAG, "defaultPath=" + defaultPath + ", mFileName=" + attachmentFileName);

        if (defaultPath != null) {
            boolean doNotShowBrowser = prefs.getBoolean("checkbox_save_attachments_without_file_browser", false);
            Z7Logger.d(TAG, "doNotShowBrowser=" + doNotShowBrowser);

            // Direct-save mode: the file goes into the default folder, taken relative to external
            // storage, and no browser is shown.
            if (doNotShowBrowser) {
                File sd = Environment.getExternalStorageDirectory();
                File fPath = new File(sd, defaultPath);
                // The folder is created when it is not writable, for example when it does not
                // exist yet.
                if (!fPath.canWrite()) {
                    boolean res = fPath.mkdirs();
                    Z7Logger.d(TAG, "Create dir result: " + res);
                } else {
                    Z7Logger.d(TAG, "Can't create dir!");
                }
                File fFile = new File(fPath, attachmentFileName);
                // A name that resolves outside the folder, for example "../x", is refused and the
                // dialog closes.
                if (!isInsideFolder(fPath, fFile)) {
                    Z7Logger.w(TAG, "Attachment file name resolves outside of " + fPath + ": " + attachmentFileName);
                    Toast.makeText(this, R.string.error_attachment_cannot_downloaded, Toast.LENGTH_LONG).show();
                    finish();
                    return; // EXIT
                }
                // With overwrite requested the existing file is replaced; otherwise an existing
                // file sets the rename flag so that updateVisibleData shows the prompt instead of
                // downloading.
                mNeedToRenameAttachment = attachmentNeedToBeRenamed ? false :
                    ((fFile.exists()) ? true : false);

                mAttachmentCurrentFileUri = Uri.fromFile(fFile).toString();
                updateVisibleData();

                if (mNeedToRenameAttachment == false) {
                    // The download starts only when no rename is needed; otherwise the user's
                    // choice in onClick calls this method again.
                    downloadAttachment(defaultPath, Uri.fromFile(fFile).toString());
                }
                return; // EXIT
			}
            else {
                // Browser mode: the browser starts in the default folder, is limited to the
                // external storage root and opens in file-insertion mode; its result arrives in
                // onActivityResult.
                intent.putExtra("startpath", defaultPath);
                intent.putExtra("browserroot", Environment.getExternalStorageDirectory().toString());
                intent.putExtra("browse_mode", FileBrowserActivity.BrowserMode.FILE_INSERTION.getBrowseModeStr());
            }
        }
        startActivityForResult(intent, REQUEST_CODE_ATTACHMENT_DOWNLOAD);
    }

    /**
     * Checks whether the given file lies within the given folder.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            // Both paths are canonical, so "." and ".." parts and symbolic links are resolved
            // before comparing; an IOException counts as outside.
            String base = folder.getCanonicalPath();
            // The trailing separator stops a sibling with a longer name from matching. For
            // example, with the folder "/sdcard/Download", the path "/sdcard/Downloads2/a" does
            // not start with "/sdcard/Download/".
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * This helper method actually starts the download of
     * the attachment.
     *
     * @param folder The folder to download to.
     * @param fullOutputPath The URI of the file to write the attachment to.
     */
    private void downloadAttachment(String folder, String fullOutputPath) {
        // The target and downloading flag are recorded before the call, so later redraws show the
        // new location and skip the rename prompt.
        mAttachmentCurrentFileUri = fullOutputPath;
        mAttachmentDownloading = true;

        // Looks up the mail through the account's PIM service and starts a download of the
        // attachment at mPos into the given URI. A cancel reported by the call closes the dialog;
        // progress and completion come through the listener instead.
        PIMItem item = mApi.getPIMService(mAccountId).getItem(mMessageId, -1);
        item.getAttachment(mPos).download(fullOutputPath,
                                     new AbstractAsyncCallListener<Void>() {
                                         @Override
                                         public void onCancel() {
                                             AttachmentDetailsActivity.this.finish();
                                         }
                                     });
    }

    /**
     * Checks whether the file at the given URI exists, is readable and
     * has the expected size.
     */
    public static boolean isAttachmentCorrectSize(String attachmentUri, long size) {
        boolean isCorrectSize = false;
        if (!TextUtils.isEmpty(attachmentUri)) {
            Uri uri = Uri.parse(attachmentUri);

            String basePath = uri.getPath();
            String path = basePath;

            File file = new File(path);
            // File actual size should correspond to attachment size
            if (size >= 0 && file.exists() && file.canRead() && file.length() == size)
                isCorrectSize = true;
        }

        return isCorrectSize;
    }


    private Intent createFileViewingIntent(Uri uri) {
        // Builds the view intent with the type from getFileType; for "text/x-vnote" the URI is
        // also put in EXTRA_STREAM.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        String type = getFileType();
        if ("text/x-vnote".equals(type)){
               intent.putExtra(Intent.EXTRA_STREAM, uri);
        }

        intent.setDataAndType(uri, type);

        return intent;
    }

    /**
     * Builds the same intent viewAttachment would start and asks Utility.canLaunchIntent whether
     * it can be launched.
     */
    private boolean canLaunchAttachment(String attachmentUri) {
        Uri uri = Uri.parse(attachmentUri);
        Intent viewIntent = createFileViewingIntent(uri);
        return Utility.canLaunchIntent(this, viewIntent);
    }

    /**
     * When the user starts the download of the attachment, this method
     * is used to update the UI.
     */
    private void updateVisibleData() {

        // An empty cursor after a requery means the attachment row is gone, so the dialog closes.
        if (!mCursor.moveToFirst()) {
            // Cursor is empty, so attachment has been removed
            finish();
            return;
        }
        int status = (mCursor.isNull(ATTACHMENT_STATUS) ? 0 : mCursor.getInt(ATTACHMENT_STATUS));
        // The rename prompt replaces the download views only while the target exists and no
        // download has been started yet.
        if (mNeedToRenameAttachment && (mAttachmentDownloading == false)) {
            // Need to ask user about overwriting existing file
            showRenameViews();
        }
        else {
            showDownloadViews();
        }
    }

    /**
     * Hides the details and progress and shows the name field with the overwrite button. Setting
     * the field's text fires onTextChanged, which with the unchanged name keeps overwrite shown
     * and rename hidden.
     */
    private void showRenameViews() {
        findViewById(R.id.LinearLayout01).setVisibility(View.GONE);

        TextView attachmentRemainDesc = (TextView)findViewById(R.id.attachment_rename_header);
        attachmentRemainDesc.setVisibility(View.VISIBLE);
        findViewById(R.id.progress_horizontal).setVisibility(View.GONE);
        EditText attachmentName = (EditText)findViewById(R.id.newName);
        attachmentName.setVisibility(View.VISIBLE);

        Button attachmentRename = (Button)findViewById(R.id.attachment_rename);
        attachmentRename.setVisibility(View.GONE);
        Button attachmentOverwrite = (Button)findViewById(R.id.attachment_overwrite);
        attachmentOverwrite.setVisibility(View.VISIBLE);

        findViewById(R.id.attachment_close).setVisibility(View.GONE);
        findViewById(R.id.attachment_cancel_download).setVisibility(View.GONE);

        // Both buttons get the listener here because onTextChanged later swaps which one is
        // visible.
        attachmentOverwrite.setOnClickListener(this);
        attachmentRename.setOnClickListener(this);

        String name = mCursor.getString(ATTACHMENT_FILE_NAME);
        if (mFileName == null) {
            mFileName = name;
        }
        String str = getString(R.string.file_exists_overwrite_message);
        // Fills the "{0}" placeholder of the overwrite question with the name the file would be
        // saved under.
        str = str.replace("{0}", mFileName);
        attachmentRemainDesc.setText(str);
        attachmentName.setText(mFileName);
    }

    /**
     * Shows name, size, location, type and progress. When the file on disk matches and the status
     * is completed, it opens the file or says no viewer is available and offers the close button;
     * otherwise the cancel button stays visible.
     */
    private void showDownloadViews() {
        findViewById(R.id.LinearLayout01).setVisibility(View.VISIBLE);
        findViewById(R.id.attachment_rename_header).setVisibility(View.GONE);
        findViewById(R.id.progress_horizontal).setVisibility(View.VISIBLE);
        findViewById(R.id.newName).setVisibility(View.GONE);
        findViewById(R.id.attachment_rename).setVisibility(View.GONE);
        findViewById(R.id.attachment_overwrite).setVisibility(View.GONE);

        String name = mCursor.getString(ATTACHMENT_FILE_NAME);
        // Same size rule as elsewhere: a null or non-positive size falls back to est_size, and
        // null est_size gives 0.
        long size = mCursor.isNull(ATTACHMENT_SIZE) ? 0 : mCursor.getLong(ATTACHMENT_SIZE);
        if (size <= 0) {
            size = mCursor.isNull(ATTACHMENT_EST_SIZE) ? 0 : mCursor.getLong(ATTACHMENT_EST_SIZE);
        }
        long bytesDownloaded = mCursor.isNull(ATTACHMENT_OFFSET) ? 0
            : mCursor.getLong(ATTACHMENT_OFFSET);

        final String sizeString = Formatter.formatFileSize(this, size);

        String attachmentUri = mCursor.getString(ATTACHMENT_URI);
        // The location shows the target chosen in this dialog when there is one, else the row's
        // uri, percent-decoded either way.
        final String fileUri = Uri.decode(TextUtils.isEmpty(mAttachmentCurrentFileUri) ? attachmentUri
            : mAttachmentCurrentFileUri);
        final String fileType = getFileType();

        if (mFileName == null) {
            mFileName = name;
        }
        ((TextView)findViewById(R.id.attachment_name)).setText(mFileName);
        ((TextView)findViewById(R.id.attachment_size)).setText(sizeString);
        ((TextView)findViewById(R.id.attachment_location)).setText(fileUri);
        ((TextView)findViewById(R.id.attachment_type)).setText(fileType);

        boolean downloading = false;
        if (!mCursor.isNull(ATTACHMENT_STATUS)) {
            if (mCursor.getInt(ATTACHMENT_STATUS) == ANSharedConstants.DOWNLOAD_STATUS_INPROGRESS) {
                downloading = true;
            }
        }
        Button cancel;
        cancel = (Button)findViewById(R.id.attachment_cancel_download);
        cancel.setOnClickListener(this);
        cancel.setVisibility(View.VISIBLE);

        final Button viewButton = (Button)findViewById(R.id.attachment_close);
        viewButton.setOnClickListener(this);
        viewButton.setVisibility(View.GONE);

        final int status = mCursor.isNull(ATTACHMENT_STATUS) ? 0
            : mCursor.getInt(ATTACHMENT_STATUS);
        try {
            Z7Logger.v(TAG, "Status: " + status);
            Z7Logger.v(TAG, "URI: " + mCursor.getString(ATTACHMENT_URI));
            Z7Logger.v(TAG, "");
        } catch (Exception e) {
            Z7Logger.v(TAG, "Failed at logging", e);
        }

        // The completed check uses the row's uri, not mAttachmentCurrentFileUri, and is skipped
        // while the activity is being destroyed.
        if (isAttachmentCorrectSize(attachmentUri, size)
            && (status == ANSharedConstants.DOWNLOAD_STATUS_COMPLETED)	&& !isDestroying()) {
            // A completed download fills the progress bar regardless of the stored offset.
            bytesDownloaded = size;
            if (canLaunchAttachment(attachmentUri)) {
                // viewAttachment starts the viewer and closes this dialog when it succeeds.
                viewAttachment();
            } else {
                ((TextView)findViewById(R.id.attachment_type)).setText(
                    R.string.noAttachmentViwer);
                mDisplayName = mCursor.getString(ATTACHMENT_DISPLAY_NAME);
                ((TextView)findViewById(R.id.attachment_location)).setText(mDisplayName);
            }
            viewButton.setVisibility(View.VISIBLE);
            cancel.setVisibility(View.GONE);
            // The download notification is removed once the file is complete.
            removeAttachmentNotification();
        } else if (downloading) {
            viewButton.setVisibility(View.GONE);
            cancel.setVisibility(View.VISIBLE);
        }


        ProgressBar bar = (ProgressBar)findViewById(R.id.progress_horizontal);
        // The bar's maximum is the size in bytes and its progress is the stored offset; the
        // listener later moves the same bar with progress callbacks.
        bar.setMax((int)size);
        bar.setProgress((int)bytesDownloaded);
        Z7Logger.v(TAG, "DL progress bar: " + bytesDownloaded + "/" + size);
    }

    private void viewAttachment() {
        String attachmentUri = mCursor.getString(ATTACHMENT_URI);
        Uri uri = Uri.parse(attachmentUri);
        // Existence is checked on the URI's path; a missing file only shows a message and the
        // dialog stays open.
        final File file = new File(uri.getPath());
        if (!file.exists()) {
            Z7Logger.d(TAG, "Attempt to view non-existing file: " + uri);
            String text = getString(R.string.file_not_found);
            Toast toast;
            text = text.replace("{0}", file.getName());
            toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
            toast.show();
        } else {
            Intent intent = createFileViewingIntent(uri);
            try {
                startActivity(intent);
                // The dialog closes only after the viewer started; with no matching activity the
                // user gets a message and the dialog stays.
                finish();
            } catch (ActivityNotFoundException e) {
                Z7Logger.i(TAG, "Activity not found for opening attachment '" +
                    uri + "' from file " + file + " with intent " + intent);
                String text = getString(R.string.noAttachmentViwer) + " " + file.getName();
                Toast toast;
                toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * When the attachment download is finished, or if the attachment is viewed
     * through the attachment details activity, this method is called to make sure
     * any attachment download notification is removed.
     */
    private void removeAttachmentNotification() {
        Z7NotificationManager.getInstance(getApplicationContext())
                .removeNotifications(mAccountId, Z7Notification.NotificationType.DOWNLOADING);
    }

    /**
     * Tries do determine a better mime type for an attachment if possible.
     * The mime type is a good hint that can be used in the intent, but in its
     * absence, this method tries to determine a more specific mime type, based
     * on the attachment file extension.
     *
     * @return The fine tuned mime type of the file.
     */
    private String getFileType() {
        // Moves to the row first because callers may have left the cursor elsewhere.
        mCursor.moveToFirst();
        final String name = mCursor.getString(ATTACHMENT_FILE_NAME);
        String type = null;
        // Find the type (MIME) in 2 stages
        // 1. Try to get the mime type from the file extension
        if (!TextUtils.isEmpty(name)) {
            // The text after the last dot, lowercased, is looked up in Android's MIME map. For
            // example, "Report.PDF" gives "pdf". A name with no dot, or an extension the map does
            // not know, falls back to the stored mime_type.
            int typeIx = name.lastIndexOf('.');
            if (typeIx >= 0) {
                String extension = name.substring(typeIx + 1).toLowerCase();
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                type = mime.getMimeTypeFromExtension(extension);
            }
        }
        if (TextUtils.isEmpty(type)) {
            // 2. Get the file type from the attachment content type
            type = mCursor.getString(ATTACHMENT_MIME_TYPE);
        }
        return type;
    }

    /**
     * This listener handles clicks on the UI buttons.
     *
     * {@see android.view.View.OnClickListener#onClick} for more details about this overridden method.
     */
    @Override
    public void onClick(final View v) {
        // Resets the cursor so the reads in each case below, and cancelDownload, use the
        // attachment row.
        mCursor.moveToFirst();
        switch (v.getId()) {
            case R.id.attachment_cancel_download:
                Z7Logger.v(TAG, "Cancel clicked");
                cancelDownload();
                finish();
                break;
            case R.id.attachment_close:
                // Closing after a completed download reports RESULT_OK to the caller.
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.attachment_rename: {
                String newName = ((EditText)findViewById(R.id.newName)).getText().toString();
                // A new name goes through the same existence check, so a name that is also taken
                // shows the prompt again.
                startDownloadAttachment(newName, false);
                break;
            }
            case R.id.attachment_overwrite: {
                String name = mCursor.getString(ATTACHMENT_FILE_NAME);
                // Overwrite always uses the row's file name and passes true, so the existing file
                // is replaced and the download starts.
                startDownloadAttachment(name, true /*overwrite*/);
                break;
            }
        } // end switch
    } // end onClick()

    /**
     * When back key is pressed, cancel the download if it can still be cancelled.
     *
     * {@see android.app.Activity#onBackPressed} for more details about this overridden method.
     */
    @Override
    public void onBackPressed() {
        Z7Logger.v(TAG, "Back key pressed");
        Button cancelDownload = (Button)findViewById(R.id.attachment_cancel_download);

        // If cancel download button is still enabled, that means that user cancelled the download
        if (cancelDownload != null && cancelDownload.isShown() && cancelDownload.isEnabled()) {
            cancelDownload();
		}

        super.onBackPressed();
    }

    void cancelDownload() {
        // Takes the message id and position from the cursor's current row and sets RESULT_CANCELED
        // for the caller.
        PIMItem item = mApi.getPIMService(mAccountId).getItem(
            mCursor.getInt(ATTACHMENT_EMAIL_ID), -1);
        item.getAttachment(mCursor.getInt(ATTACHMENT_POS)).cancelDownload();
        setResult(RESULT_CANCELED);
    }

    @Override
    public void afterTextChanged(final Editable arg0) {
        // Nothing
    }

    /**
     * {@see android.text.TextWatcher#beforeTextChanged} for more details about this overridden method.
     */
    @Override
    public void beforeTextChanged(final CharSequence s, final int start,
        final int count, final int after) {
        // Nothing
    }

    /**
     * {@see android.text.TextWatcher#onTextChanged} for more details about this overridden method.
     */
    @Override
    public void onTextChanged(final CharSequence s, final int start,
        final int before, final int count) {
        Button rename = (Button)findViewById(R.id.attachment_rename);
        Button overwrite = (Button)findViewById(R.id.attachment_overwrite);
        // An empty name disables both buttons. Text equal to mFileName shows overwrite, and any
        // other text shows rename. For example, with mFileName "a.pdf", typing "a2.pdf" shows
        // rename.
        boolean hasText = !TextUtils.isEmpty(s);
        rename.setEnabled(hasText);
        overwrite.setEnabled(hasText);
        if (s.toString().equals(mFileName)) {
            rename.setVisibility(View.GONE);
            overwrite.setVisibility(View.VISIBLE);
        }
        else {
            rename.setVisibility(View.VISIBLE);
            overwrite.setVisibility(View.GONE);
        }
    }

    /**
     * Listener class to listen to callbacks for attachment downloads.
     */
    class AttachmentConnectionListener extends Z7ConnectionListener {
        /**
         * The progress bar view is taken at construction, so the listener must be created after
         * setContentView.
         */
        private ProgressBar mProgress;

        public AttachmentConnectionListener(Handler handler) {
            super(handler);
            mProgress = (ProgressBar)AttachmentDetailsActivity.this.findViewById(R.id.progress_horizontal);
        }

        @Override
        public void onCallback(Z7ServiceCallback serviceCallback) {
            final Z7ServiceConstants.SystemCallbackType cbType =
                Z7ServiceConstants.SystemCallbackType.fromId(serviceCallback.getEventId());

            // Event ids that do not map to a known callback type are ignored.
            if (cbType == null) {
                // we don't support this callback
                return;
            }

            // We check the messageId and position parameters to make sure the
            // callback is about our attachment.
            int messageId = serviceCallback.getInt("messageId");
            int pos = serviceCallback.getInt("position");
            // Callbacks for other attachments share this listener and are dropped unless both
            // message id and position match.
            if ((messageId != AttachmentDetailsActivity.this.mMessageId)
                || (pos != AttachmentDetailsActivity.this.mPos)) {
                return;
            }

            switch (cbType){
                case Z7_CALLBACK_ATTACHMENT_DOWNLOAD_PROGRESS: {
                    // Update the download progress for the attachment being downloaded.
                    int offset = serviceCallback.getInt("downloadProgress");
                    Z7Logger.i(TAG, "Attachment download offset: " + offset);
                    // The offset is applied directly to the bar, whose maximum showDownloadViews
                    // set from the attachment size.
                    mProgress.setProgress(offset);
                    break;
                }
                case Z7_CALLBACK_ATTACHMENT_DOWNLOAD_FINISHED: {
                    // Download finished. Update the view to reflect that.
                    Z7Logger.i(TAG, "Attachment download finished");
                    // Requery before redrawing so showDownloadViews sees the completed status and
                    // can open the file; the bar is then forced to full.
                    AttachmentDetailsActivity.this.mCursor.requery();
                    AttachmentDetailsActivity.this.updateVisibleData();
                    mProgress.setProgress(mProgress.getMax());
                    break;
                }
                case Z7_CALLBACK_ATTACHMENT_DOWNLOAD_FAILED:
                    // If the download failed, we just close the activity.
                    Z7Logger.e(TAG, "Attachment download failed");
                    // A failed download closes the dialog without a message.
                    AttachmentDetailsActivity.this.finish();
                    break;
                case Z7_CALLBACK_ATTACHMENT_DOWNLOAD_CANCELLED: {
                    // Attachment download cancelled.
                    Z7Logger.i(TAG, "Attachment download cancelled");
                    // A cancel only logs; closing after a cancel is done by onClick, onBackPressed
                    // or the download call's onCancel.
                    break;
                }
                default:
                    break;
                } // end switch (cbType)
        } // end onCallback()
    } // end class AttachmentConnectionListener
}
