/*
 * Lets the user walk a folder tree below a root folder and hands the chosen file or save location
 * back to the caller. The result is the URI in the result intent's data plus EXTRA_PATH and
 * EXTRA_FILE_NAME extras. onCreate resolves the root, start folder, file name and mode from the
 * launching intent. onResume and every navigation step then go through showFolder, which installs
 * a new FolderListAdapter whose FileView rows may begin with an "up" entry. In insertion mode the
 * save and new-folder menu items lead through saveFile and the text-prompt and overwrite dialogs,
 * which share the mDialogInfo fields kept across instance-state saves. A media receiver registered
 * in onCreate and unregistered in onDestroy finishes the browser with RESULT_CANCELED when
 * external storage is ejected, removed, unmounted or shared.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelvitec.Z7.R;
import com.pelvitec.Z7.shared.Z7Logger;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Activity to browse files defined by EXTRA_BROWSER_ROOT, optionally starting at EXTRA_START_PATH.
 * Target file is then passed back as result intent.getData(), with its folder and name as the
 * EXTRA_PATH and EXTRA_FILE_NAME extras.
 */
public class FileBrowserActivity extends Z7AppBaseActivity {

    /**
     * Results are written onto the launching intent itself, so extras it arrived with, such as an
     * incoming EXTRA_FILE_NAME, go back to the caller unless they are overwritten here.
     */
    public static final String EXTRA_PATH = "path";
    // PATH is location where result was selected, and FILE_NAME is the selected file
    public static final String EXTRA_FILE_NAME = "filename";
    public static final String EXTRA_FILE_SIZE = "filesize";
    public static final String EXTRA_RESULT_URIS = "result_uriArray";

    /**
     * Input extra holding the root folder as a path string; the back key and the "up" list entry
     * stop once the current folder equals it.
     */
    public static final String EXTRA_BROWSER_ROOT = "browserroot";
    /**
     * Compared with BrowserMode.getBrowseModeStr(); only the insertion string changes the mode,
     * and any other value leaves FILE_SELECTION.
     */
    public static final String EXTRA_BROWSE_MODE = "browse_mode";
    /**
     * Input extra read relative to the root: it is appended after a "/" and used only if the
     * result is an existing, readable directory.
     */
    public static final String EXTRA_START_PATH = "startpath";

    private static final String TAG = "FileBrowserActivity";
    /**
     * Key for the absolute path of the current folder; onCreate and onRestoreInstanceState both
     * read it, so a recreated browser reopens where it was.
     */
    public static final String ICICLE_CURRENT_PATH = "current_folder";
    public static final String ICICLE_VISIBLE_DIALOG = "visible_dialog";

    /**
     * onCreate can only switch this to FILE_INSERTION; without a matching extra the browser stays
     * in selection mode.
     */
    private BrowserMode mBrowserMode = BrowserMode.FILE_SELECTION;

    /**
     * Each constant carries the string a caller puts into EXTRA_BROWSE_MODE to request it.
     */
    public enum BrowserMode {
        FILE_INSERTION {
            @Override public String getBrowseModeStr() { return "insertion_mode"; }
        },
        FILE_SELECTION {
            @Override public String getBrowseModeStr() { return "selection_mode"; }
        },
        MULTIPLE_FILE_SELECTION {
            @Override public String getBrowseModeStr() { return "multiple_selection_mode"; }
        };
        public abstract String getBrowseModeStr();
    }

    /**
     * True when no file name was passed in; saveFile then returns the target right away and never
     * asks about overwriting.
     */
    private boolean mSettingBrowser = false;

    private File mCurrentPathFile; // Current folder
    private File mBrowserRoot; // Root folder beyond which browsing is not allowed
    /**
     * Null when EXTRA_FILE_NAME was missing or empty; saving then returns the current folder
     * itself as the result.
     */
    private String mFileName; // Name of the file to save

    private ListView mFileBrowserListView;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it is active for the whole life of
     * the activity.
     */
    private SDCardEventReceiver mSDCardObserver;

    // Transient bookkeeping for dialogs, to be saved as icicle
    private String mDialogInfoPath;
    /**
     * The name pre-fills the file-name prompt and is inserted into the overwrite question; the
     * path is where a "yes" in that question saves.
     */
    private String mDialogInfoName;

    // --- Override Z7AppBaseActivity methods -----------------------------------------------------


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Default folder, replaced below first by a valid start path and then by a saved folder,
        // in that order of precedence.
        mCurrentPathFile = Environment.getExternalStorageDirectory();
        final Intent intent = getIntent();

        isAppLockable = true;

        if (intent.hasExtra(EXTRA_BROWSER_ROOT)) {
            mBrowserRoot = new File(intent.getStringExtra(EXTRA_BROWSER_ROOT));
        }
        // With root "/sdcard" and start path "Music" this checks "/sdcard/Music"; if that is not a
        // readable directory, external storage stays the current folder.
        if (intent.hasExtra(EXTRA_START_PATH)) {
            final String _path = intent.getStringExtra(EXTRA_START_PATH);
            final File _dir = new File(mBrowserRoot + "/" + _path);

            if (_dir.isDirectory() && _dir.exists() && _dir.canRead()) {
                mCurrentPathFile = _dir;
            }
        }

        // Try to resolve the browser path
        mBrowserRoot = mCurrentPathFile;
        // The root extra wins here; without it the root stays at the folder chosen above, so back
        // and the up entry stop at the start folder.
        if (intent.hasExtra(EXTRA_BROWSER_ROOT)) {
            mBrowserRoot = new File(intent.getStringExtra(EXTRA_BROWSER_ROOT));
        }
        // A folder saved before recreation overrides the start path, so rotation or process
        // restore keeps the user's place.
        if (savedInstanceState != null && savedInstanceState.containsKey(ICICLE_CURRENT_PATH)) {
            mCurrentPathFile = new File(savedInstanceState.getString(ICICLE_CURRENT_PATH));
        }

        // And the name of the file possibly selected
        final String _fileName = intent.getStringExtra(EXTRA_FILE_NAME);
        // An empty name counts the same as a missing one and switches on the mode in which the
        // selected folder is returned without an overwrite check.
        if (_fileName != null && _fileName.length() > 0) {
            mFileName = _fileName;
        } else {
            mSettingBrowser = true;
        }

        // resolve browse mode
        String browseModeStr = intent.getStringExtra(EXTRA_BROWSE_MODE);
        // Only an exact match with the insertion string changes the mode; MULTIPLE_FILE_SELECTION
        // is never selected here.
        if (browseModeStr != null
                && browseModeStr.equals(BrowserMode.FILE_INSERTION.getBrowseModeStr())) {
            mBrowserMode = BrowserMode.FILE_INSERTION;
        }

        // The receiver is registered before super.onCreate, so media events are caught from the
        // start.
        mSDCardObserver = new SDCardEventReceiver();
        registerReceiver(mSDCardObserver, mSDCardObserver.getFilter());

        super.onCreate(savedInstanceState);


        // hide home
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
        }

        setContentView(R.layout.file_browser_view);

        mFileBrowserListView = (ListView) findViewById(R.id.file_browser_list);
        // Clicking a folder navigates into it; clicking a file returns it only in selection mode,
        // so in insertion mode file clicks change nothing.
        mFileBrowserListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Rows are FileView objects built by FolderListAdapter.getView, which carry the
                // File they stand for.
                if (v instanceof FileView) {
                    File toPath = ((FileView) v).mToPath;
                    if (!toPath.exists()) {
                        Z7Logger.w(TAG, "Click on non-existing file " + toPath);
                    }
                    // A path that no longer exists is not a directory, so it falls through to the
                    // file branch after the warning above.
                    if (toPath.isDirectory()) {
                        Z7Logger.v(TAG, "Proceeding to " + toPath);
                        showFolder(toPath);
                        return;
                    } else {
                        if (mBrowserMode == BrowserMode.FILE_SELECTION) {
                            // file select, give result
                            finishWithResult(Uri.fromFile(toPath), toPath.getParentFile().getPath(),
                                    toPath.getName(), Activity.RESULT_OK);
                        }
                    }
                } else {
                    // Anything that is not a FileView is only logged.
                    Z7Logger.v(TAG,
                            "clicked non-FileView: " + v.getClass().getName() + " pos:" + position
                                    + " id:" + id);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // The listing is rebuilt on every resume, so files changed while the browser was hidden
        // show up, and a restored folder gets displayed.
        showFolder(mCurrentPathFile);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mSDCardObserver);
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        // The path key is always written by onSaveInstanceState, so its presence marks a bundle
        // from this class; this runs before onResume, which then shows the restored folder.
        if (icicle != null && icicle.containsKey(ICICLE_CURRENT_PATH)) {
            mCurrentPathFile = new File(icicle.getString(ICICLE_CURRENT_PATH));
            mDialogInfoPath = icicle.getString(this.KEY_PATH_);
            mDialogInfoName = icicle.getString(this.KEY_NAME_);
        }
        super.onRestoreInstanceState(icicle);
    }

    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        // Dialog fields are saved only when set, so the matching keys are absent otherwise and
        // read back as null.
        if (icicle != null) {
            icicle.putString(ICICLE_CURRENT_PATH, mCurrentPathFile.getAbsolutePath());
            if (mDialogInfoPath != null) {
                icicle.putString(this.KEY_PATH_, mDialogInfoPath);
            }
            if (mDialogInfoName != null) {
                icicle.putString(this.KEY_NAME_, mDialogInfoName);
            }
        }
        super.onSaveInstanceState(icicle);
    }

    /**
     * Key to store the path before the dialog is shown
     */
    private static final String KEY_PATH_ = "dialog_path";

    /**
     * Key to store the name before the dialog is shown
     */
    private static final String KEY_NAME_ = "dialog_name";

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Z7Logger.v(TAG, "onKeyDown: " + keyCode + "/" + event + " | " + mCurrentPathFile);
        boolean processed;

        // Back climbs one folder at a time until the current folder equals the root or has no
        // parent. There the default handling applies. File.equals compares path strings, so the root has to be
        // reached with the same spelling.
        if (keyCode == KeyEvent.KEYCODE_BACK && !mBrowserRoot.equals(mCurrentPathFile)
                && mCurrentPathFile.getParentFile() != null) {
            // With root /sdcard and current folder /sdcard/a/b, back shows /sdcard/a, then
            // /sdcard, and a third press goes to the default handling.
            showFolder(mCurrentPathFile.getParentFile());
            processed = true;
        } else {
            processed = super.onKeyDown(keyCode, event);
        }

        return processed;
    }

    @Override
    public boolean onCreateSupportOptionsMenu(final Menu menu) {
        super.onCreateSupportOptionsMenu(menu);
        getSupportMenuInflater().inflate(R.menu.file_browser, menu);
        return true;
    }

    @Override
    public boolean onPrepareSupportOptionsMenu(Menu menu) {
        // Save and new folder are enabled only when the shown folder is writable, and are visible
        // only in insertion mode.
        final boolean writable = mCurrentPathFile.canWrite();
        final boolean insertionMode = mBrowserMode.equals(BrowserMode.FILE_INSERTION);

        MenuItem temp = menu.findItem(R.id.save);
        if (temp != null) {
            temp.setEnabled(writable);
            temp.setVisible(insertionMode);
        }
        temp = menu.findItem(R.id.new_folder);
        if (temp != null) {
            temp.setEnabled(writable);
            temp.setVisible(insertionMode);
        }
        return super.onPrepareSupportOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.save:
                // mFileName may be null here, in which case saveFile returns the current folder
                // itself.
                saveFile(mCurrentPathFile.getAbsolutePath(), mFileName, false);
                break;
            case R.id.cancel:
                // Finishes with no data URI, so the caller receives RESULT_CANCELED without a
                // selection.
                finishWithResult(Activity.RESULT_CANCELED);
                break;
            case R.id.new_folder:
                promptNewFolderName();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    // --- Private methods ------------------------------------------------------------------------

    private void promptNewFolderName() {
        // showDialog builds the dialog through onCreateDialog; because the handlers call
        // removeDialog, each later show builds a new one.
        showDialog(DIALOG_FOLDER);
    }

    private void promptNewFileName(String oldName) {
        // Stored before showing, because TextPromptDialog.onCreate reads it to pre-fill the input.
        mDialogInfoName = oldName;
        showDialog(DIALOG_FILE);
    }

    /**
     * Both values must be stored first, because the overwrite dialog's message and its "yes"
     * handler read them.
     */
    private void promptOverwriteFile(String path, String name) {
        mDialogInfoName = name;
        mDialogInfoPath = path;
        showDialog(DIALOG_OVERWRITE);
    }

    /**
     * Returns the chosen file as result, asking first whether an existing file may be overwritten
     *
     * @param path      The path to save the file to
     * @param name      The name of the file to be saved
     * @param overwrite Overwrite existing file ?
     */
    private void saveFile(String path, String name, boolean overwrite) {
        // An unwritable folder is only logged; the result is still returned and the caller must
        // deal with the failure.
        final File folder = new File(path);
        if (!folder.canWrite()) {
            Z7Logger.w(TAG, "Can't write to selected folder " + path);
        }

        // With path /sdcard/Docs and name a.txt the target is /sdcard/Docs/a.txt; with a null name
        // the folder itself is the target.
        final File file = name == null ? folder : new File(path + File.separator + name);
        // The result is returned at once in the no-name mode, for a new file or when overwriting
        // was confirmed; otherwise an existing file triggers the overwrite question.
        if (mSettingBrowser || !file.exists() || overwrite) {
            finishWithResult(Uri.fromFile(file), path, name, Activity.RESULT_OK);
        } else {
            promptOverwriteFile(path, name);
        }
    }

    private void showFolder(File path) {

        // Updated before the adapter is built, because the menu, back key, save and folder
        // creation all act on this field.
        mCurrentPathFile = path;

        FolderListAdapter a = new FolderListAdapter(mCurrentPathFile);
        mFileBrowserListView.setAdapter(a);

        // Titles show the folder name with a trailing separator; for the filesystem root getName()
        // is empty, so the title is just the separator.
        setTitle(mCurrentPathFile.getName() + File.separator);
    }

    /**
     * Method to sort files for browsing: shows folders first, then files.
     * File names are sorted caseless.
     *
     * @param array Files to sort
     * @return sorted array
     */
    public static File[] sortFilesForViewing(File[] array) {

        // A null input, as listFiles gives for an unreadable folder, yields null rather than an
        // empty array.
        File[] ret = null;

        if (array != null) {

            List<File> folders = new Vector<File>();
            List<File> files = new Vector<File>();

            for (File file : array) {
                // Anything that is not a plain file is treated as a folder and listed first.
                if (file.isFile()) {
                    files.add(file);
                } else {
                    folders.add(file);
                }
            }

            final Comparator<File> comparator = new Comparator<File>() {
                @Override
                public int compare(File object1, File object2) {
                    // Case is ignored, so "docs" sorts before "Music".
                    return object1.getName().compareToIgnoreCase(object2.getName());
                }
            };

            Collections.sort(files, comparator);
            Collections.sort(folders, comparator);

            // Each input entry lands in exactly one of the two lists, so the output has the same
            // length; {b.txt, Music, a.txt, docs} becomes {docs, Music, a.txt, b.txt}.
            ret = new File[array.length];
            int retIndex = 0;
            for (File f : folders) {
                ret[retIndex++] = f;
            }
            for (File f : files) {
                ret[retIndex++] = f;
            }
        }

        return ret;
    }

    /**
     * Sets the result of the browser on the launching intent and finishes
     *
     * @param data             URI of the selected file, or null if nothing was selected
     * @param path             folder of the selected file
     * @param fileNameMultiple name of the selected file
     * @param resultReported   result code to report
     */
    private void finishWithResult(Uri data, String path, String fileNameMultiple,
                                  int resultReported) {
        // Return just the result associated with data (e.g. file URI) and selected location's path and file name
        final Intent intent = getIntent();
        // Path and name extras are added only together with a data URI; on cancel the data is
        // cleared but the other extras on the intent are left as they were.
        if (data != null) {
            intent.setData(data);
            intent.putExtra(EXTRA_PATH, path);
            intent.putExtra(EXTRA_FILE_NAME, fileNameMultiple);
        } else {
            intent.setData(null);
        }

        // The launching intent itself is returned as the result, carrying the values set above.
        setResult(resultReported, intent);
        Z7Logger.d(TAG, "FileBrowser finishing with result " + resultReported + "/" + data);
        finish();
    }

    private void finishWithResult(String data, String path, String fileNameMultiple,
                                  int resultReported) {
        finishWithResult(data != null ? Uri.parse(data) : null, path, fileNameMultiple,
                resultReported);
    }

    private void finishWithResult(int resultReported) {
        // The cast is needed because a bare null matches both the Uri and String overloads.
        finishWithResult((Uri) null, null, null, resultReported);
    }

    // --- Stuff for dialogs ----------------------------------------------------------------------


    private final int DIALOG_FILE = 19;
    private final int DIALOG_FOLDER = 20;
    private final int DIALOG_OVERWRITE = 21;


    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case DIALOG_FILE: {
                // The listener gets a reference to its dialog right after the dialog is built,
                // because it reads the typed text from the dialog's view.
                final FileClickListener ficl = new FileClickListener();
                final TextPromptDialog tpd =
                        new TextPromptDialog(FileBrowserActivity.this, TextPromptDialog.TYPE_FILE,
                                ficl);
                dialog = tpd;
                // Must run before the dialog's content view is set, which happens in
                // TextPromptDialog.onCreate during show().
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                ficl.ownerDialog = tpd;
                tpd.show();
            }
            break;
            case DIALOG_FOLDER: {
                final FolderClickListener focl = new FolderClickListener();
                final TextPromptDialog fpd =
                        new TextPromptDialog(FileBrowserActivity.this, TextPromptDialog.TYPE_FOLDER,
                                focl);
                dialog = fpd;
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                focl.ownerDialog = fpd;
                fpd.show();
            }
            break;
            case DIALOG_OVERWRITE:
                // The message replaces "{0}" with the file name. Yes overwrites and finishes,
                // rename reopens the name prompt with the old name, and no just closes. Each
                // button removes the dialog so it is rebuilt with the current name next time.
                dialog = new CustomAlertDialog.Builder(this)
                        .setTitle(R.string.file_exists_overwrite_title)
                        .setMessage(getString(R.string.file_exists_overwrite_message).replace("{0}",
                                mDialogInfoName)).setPositiveButton(R.string.button_yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        saveFile(mDialogInfoPath, mDialogInfoName, true);
                                        removeDialog(DIALOG_OVERWRITE);
                                    }
                                }).setNeutralButton(R.string.menu_item_rename,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        promptNewFileName(mDialogInfoName);
                                        removeDialog(DIALOG_OVERWRITE);
                                    }
                                }).setNegativeButton(R.string.button_no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        removeDialog(DIALOG_OVERWRITE);
                                    }
                                }).create();
                break;
            default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    /**
     * One listener serves both buttons and tells them apart by view id.
     */
    private class FileClickListener implements View.OnClickListener {

        private Dialog ownerDialog;

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.cancel_button) {
                removeDialog(DIALOG_FILE);
            } else {
                // name is OK, go back to calling activity
                String fname =
                        ((EditText) ownerDialog.findViewById(R.id.text_input)).getText().toString();
                saveFile(mCurrentPathFile.getAbsolutePath(), fname, false);
                removeDialog(DIALOG_FILE);
            }
        }
    }

    /**
     * On OK, creates the typed folder inside the current folder. On success the listing is
     * refreshed and the prompt closes; on failure or a name clash the prompt stays open with a
     * toast.
     */
    private class FolderClickListener implements View.OnClickListener {

        private Dialog ownerDialog;

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.cancel_button) {
                removeDialog(DIALOG_FOLDER);
            } else {
                // create the folder in the current folder and show it
                final String newFolder =
                        ((EditText) ownerDialog.findViewById(R.id.text_input)).getText()
                                .toString().trim();
                Z7Logger.d(TAG, "Creating folder '" + newFolder + "' to "
                        + mCurrentPathFile.getAbsolutePath());
                // mkdirs also creates intermediate folders, so a name like "a/b" makes both
                // levels.
                final File fresh =
                        new File(mCurrentPathFile.getAbsoluteFile() + File.separator + newFolder);
                if (fresh.exists()) {
                    Toast.makeText(FileBrowserActivity.this, R.string.new_folder_already_exists,
                            3).show();
                } else if (fresh.mkdirs()) {
                    showFolder(mCurrentPathFile);
                    removeDialog(DIALOG_FOLDER);
                } else {
                    Toast.makeText(FileBrowserActivity.this, R.string.new_folder_creation_failed,
                            3).show();
                }
            }
        }
    }

    /**
     * One prompt layout serves both new file names and new folder names; the type picks the hint
     * and whether the field is pre-filled.
     */
    private class TextPromptDialog extends Dialog {

        // Constants for type of dialog
        public static final String TYPE_FILE = "file";
        public static final String TYPE_FOLDER = "folder";
        // Constants for icicle
        public static final String ICICLE_TEXT = "dialog_text";
        public static final String ICICLE_HINT = "dialog_hint";
        public static final String ICICLE_TYPE = "dialog_type";

        private String mType;

        private View.OnClickListener mButtonListener;

        public TextPromptDialog(Context context, String type, View.OnClickListener buttonListener) {
            super(context);
            mType = type;
            mButtonListener = buttonListener;
        }

        @Override
        protected void onCreate(Bundle icicle) {
            // tweak the view for dialog mode
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);

            setContentView(R.layout.text_prompt_dialog);

            EditText et = (EditText) findViewById(R.id.text_input);
            if (mType.equals(TYPE_FILE)) {
                et.setHint(R.string.new_file_name);
                // For file prompts the field starts with the name stored by promptNewFileName, or
                // empty when that is null.
                et.setText(mDialogInfoName);
            } else if (mType.equals(TYPE_FOLDER)) {
                et.setHint(R.string.new_folder_name);
            }
            et.setInputType(InputType.TYPE_CLASS_TEXT);

            final Button okButton = (Button) findViewById(R.id.ok_button);
            okButton.setOnClickListener(mButtonListener);

            ((Button) findViewById(R.id.cancel_button)).setOnClickListener(mButtonListener);

            // The OK button starts disabled when the field is empty.
            okButton.setEnabled(et.getText().length() > 0);
            EnableButtonListener.setListener(okButton, new TextView[]{et});

            super.onCreate(icicle);
        }

        @Override
        public void onRestoreInstanceState(Bundle savedInstanceState) {
            super.onRestoreInstanceState(savedInstanceState);
            // The base restore runs first, then the text, hint and type from getState are applied
            // on top.
            setState(getContext(), savedInstanceState);
        }

        @Override
        public Bundle onSaveInstanceState() {
            // Get previous state
            Bundle b = super.onSaveInstanceState();
            // Add ours
            b.putAll(getState());
            // The prompt's keys are added to the base bundle so setState finds them on restore.
            return b;
        }

        /**
         * The listener sees the cancel button's id, so back closes the prompt the same way cancel
         * does.
         */
        @Override
        public void onBackPressed() {
            // go back to file browser without selecting anything -> perform like clicking cancel
            TextPromptDialog.this.mButtonListener.onClick(findViewById(R.id.cancel_button));
        }

        private Bundle getState() {
            Bundle b = new Bundle();
            b.putString(ICICLE_TEXT, ((EditText) findViewById(R.id.text_input)).getText().toString());
            b.putString(ICICLE_HINT, ((EditText) findViewById(R.id.text_input)).getHint()
                    .toString());
            b.putString(ICICLE_TYPE, mType);
            return b;
        }

        private void setState(Context context, Bundle b) {
            ((EditText) findViewById(R.id.text_input)).setText(b.getString(ICICLE_TEXT));
            ((EditText) findViewById(R.id.text_input)).setHint(b.getString(ICICLE_HINT));
            // Only the type goes back into the field; text and hint are written straight into the
            // view above.
            mType = b.getString(ICICLE_TYPE);
        }

    }

    // --- Stuff for list view --------------------------------------------------------------------

    private class FileView extends LinearLayout {
        /**
         * Read by the list's click listener to decide whether to navigate or return a file.
         */
        private File mToPath;

        public FileView(Context c, File toPath, String displayName, int iconId) {
            super(c);

            mToPath = toPath;

            addView(inflate(FileBrowserActivity.this, R.layout.file_browser_item, null));

            ((TextView) findViewById(R.id.file_name)).setText(displayName);

            // An icon id of 0 means "pick by type"; the adapter passes 0 for every row except the
            // up entry.
            int resource = iconId;
            if (resource == 0) {
                if (mToPath.isDirectory()) {
                    resource = R.drawable.folder_basic;
                } else {
                    resource = R.drawable.file_icon;
                }
            }
            ((ImageView) findViewById(R.id.file_icon)).setImageResource(resource);

            // Only plain files show a formatted size such as "1.2 MB"; other rows hide the size
            // field but keep its space.
            if (mToPath.isFile()) {
                ((TextView) findViewById(R.id.file_size)).setText(Formatter.formatFileSize(FileBrowserActivity.this, mToPath.length()));
            } else {
                findViewById(R.id.file_size).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Lists one folder for the ListView and may put an up entry pointing to the parent at index 0.
     */
    private class FolderListAdapter extends BaseAdapter {

        private File mPath;
        private File[] files;

        public FolderListAdapter(File path) {
            Z7Logger.v(TAG, "showDirectory( " + path + " )");
            mPath = path;

            // For a missing path or a non-directory, files stays null and the list shows no rows.
            if (!mPath.exists()) {
                Z7Logger.w(TAG, "Attepted traversing to non-existing path: " + path);
            } else if (!mPath.isDirectory()) {
                Z7Logger.w(TAG, "Attempted traversing to non-directory path: " + path);
            } else {
                // listFiles can return null for an unreadable folder, which sort passes on as
                // null.
                File[] list = sortFilesForViewing(mPath.listFiles());
                int extraItems = 0;

                // The "up" entry appears in every folder except the root or one without a parent,
                // and always sits at index 0.
                if (!mBrowserRoot.equals(path) && mPath.getParentFile() != null) {
                    extraItems++;
                }
                // Under root /sdcard, folder /sdcard/a with three entries gives four rows: the
                // parent at 0 and the sorted entries shifted by one.
                if (list != null && list.length != 0) {
                    if (extraItems > 0) {
                        files = new File[list.length + extraItems];
                        // add folder up
                        if (extraItems == 1) files[0] = mPath.getParentFile();
                        System.arraycopy(list, 0, files, extraItems, list.length);
                    } else {
                        files = list;
                    }
                } else {
                    // An empty folder below the root shows just the up entry; an empty root has no
                    // rows.
                    if (extraItems == 1) {
                        files = new File[]{mPath.getParentFile()};
                    }
                }
            }
        }

        public int getCount() {
            return files == null ? 0 : files.length;
        }

        public Object getItem(int index) {
            return files == null ? null : files[index];
        }

        public long getItemId(int index) {
            return index;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            String name = null;
            int image = 0;
            // Only the up entry can equal the parent folder, because listed children are always
            // one level deeper.
            if (files[position].equals(mPath.getParentFile())) {
                name = getString(R.string.menu_item_up_folder);
                image = R.drawable.up_folder;
            } else {
                name = files[position].getName();
            }

            return new FileView(FileBrowserActivity.this, files[position], name, image);
        }
    }

    /**
     * Watches for external storage going away while the browser is open.
     */
    private class SDCardEventReceiver extends BroadcastReceiver {

        public IntentFilter getFilter() {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            iFilter.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media broadcasts carry the mount point as a file URI, so without this scheme the
            // filter would match none of them.
            iFilter.addDataScheme("file");
            return iFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            Z7Logger.d(TAG, "Received MEDIA event: " + intent);

            // Skipping activities that are already finishing keeps several media events from
            // finishing twice; the broadcast intent itself is handed back as result data.
            if (!FileBrowserActivity.this.isFinishing()) {
                // storage went away, leave the browser with result = CANCELED
                FileBrowserActivity.this.setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        }
    }
}
