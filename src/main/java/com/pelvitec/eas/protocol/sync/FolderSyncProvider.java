/*
 * Parses a folder-sync WBXML response into an EasSyncResponse of Folder objects. sync checks the
 * document's start tag, then walks the top-level elements: a status that must be 1, a new sync key
 * that replaces the one taken from the request, and a changes block handled by getFolderChanges.
 * Deleted and updated folders go straight into the response content. Added folders are gathered,
 * reordered so each parent comes before its children, and then added together. readFolder builds
 * each Folder from its child elements and may flag it through annotations, but at most one folder
 * per parser instance gets that flag, tracked by mJunkFolderIsDetected.
 */
package com.pelvitec.eas.protocol.sync;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.EasInvalidSyncKeyException;
import com.pelvitec.eas.log.EasLogger;
import com.pelvitec.eas.protocol.entity.EasSyncRequest;
import com.pelvitec.eas.protocol.entity.EasSyncResponse;
import com.pelvitec.eas.protocol.entity.ExchangeSyncContent;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.protocol.parser.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The WBXML folder parser.
 */

public class FolderSyncProvider extends Parser {
    public static final String TAG = "FolderSyncParser";
    public static final int FOLDER_STATUS_OK = 1;
    public static final int FOLDER_STATUS_INVALID_SYNC_KEY = 9;
    /**
     * Set once the first junk-annotated folder is found; after that isJunkFolder returns false for
     * every later folder this parser reads.
     */
    private boolean mJunkFolderIsDetected = false;
    
    public FolderSyncProvider(InputStream is) throws IOException {
        // The parser reads from this stream, and sync then reads it starting at the document's
        // start tag.
        setInput(is);
    }

    public EasSyncResponse<Folder> sync(EasSyncRequest<Folder> request) throws IOException, EasException {
        checkStartDocumentTag(470);
        // The response starts with the request's sync key, so the key stays unchanged when the
        // server sends none.
        EasSyncResponse<Folder> respose = new EasSyncResponse<Folder>(
                new ExchangeSyncContent<Folder>(), request.getSyncKey());
        // Loops over the top-level children until nextTag(0) returns 3; elements not handled here
        // are skipped whole so the reader stays aligned.
        while (nextTag(0) != 3) {
            if (tag == 460) {
                // Throws before any further element is read when the status is not 1.
                checkSyncStatus(getValueInt());
            } else if (tag == 466) {
                String sss = getValue();
                respose.setSyncKey(sss);
            } else if (tag == 462) {
                getFolderChanges(respose.getCommands());
            } else {
                skipTag();
            }
        }
        return respose;
    }

    /**
     * Status 9 raises EasInvalidSyncKeyException so callers can tell that case apart; any value
     * other than 1 or 9 raises a generic EasException carrying the number.
     */
    private void checkSyncStatus(int status) throws EasException {
        switch (status) {
            case FOLDER_STATUS_OK:
                break;
            case FOLDER_STATUS_INVALID_SYNC_KEY:
                throw new EasInvalidSyncKeyException(EasException.CODE_INVALID_SYNC_KEY);
            default:
                throw new EasException(EasException.CODE_UNKNOWN_SYNC_STATUS, "Folder status error: " + status);
        }
    }
    
    private void getFolderChanges(ExchangeSyncContent<Folder> folders) throws IOException {
        // Added folders are held back so they can be ordered as a whole; deletes and updates need
        // no order and go straight into folders.
        List<Folder> addedFolders = new ArrayList<Folder>();
        List<String> deletedFolderIDs = new ArrayList<String>();
        while (nextTag(462) != 3) {
            switch (tag) {
                case 463:
                    addedFolders.add(readFolder(tag));
                    break;
                case 464:
                    folders.addDeleted(readFolder(tag));
                    break;
                case 465:
                    folders.addUpdate(readFolder(tag));
                    break;
                case 471: /* Count */
                    // The count value is read only to move past it; the list sizes come from the
                    // entries themselves.
                    getValueInt();
                    break;
                default:
                    skipTag();
            }
        }
        
        // When nothing was added, addNewItems is not called at all.
        if (!addedFolders.isEmpty()) {
            // Logs the list before and after sorting so the order change can be compared.
            dumpSyncFolderListInfo(addedFolders);
            addedFolders = sortFolderList(addedFolders);
            dumpSyncFolderListInfo(addedFolders);
            
            folders.addNewItems(addedFolders);
        }
    }
    
    /**
     * Build folders into a tree constructure.
     */
    private List<Folder> sortFolderList(List<Folder> list) {
        // result collects the output order, and tempList holds the folders not yet placed, so each
        // folder is added at most once even when it is reached as a parent, as itself and as a
        // descendant.
        List<Folder> result = new ArrayList<Folder>();
        List<Folder> tempList = new ArrayList<Folder>();
        tempList.addAll(list);
        
        // Walks the input in its given order and skips any folder already placed as an ancestor or
        // descendant of an earlier one. Example: input [C (parent B), A (top), B (parent A)] gives
        // parentList [B, A] for C, which is added in reverse as A, B, then C; A and B are then
        // skipped, so result is [A, B, C].
        for (Folder folder : list) {
            if (tempList.contains(folder)) {
                List<Folder> parentList = new ArrayList<Folder>();
                // parentList is filled nearest parent first, up to the topmost ancestor present in
                // list; a parent id matching no folder gives an empty list, so the folder is
                // placed as a top-level one.
                buildParentByChildId(folder.getParentId(), parentList, list);
                // Iterates backwards so ancestors are added outermost first.
                for (int i = parentList.size() - 1; i >=0; i--) {
                    if (tempList.contains(parentList.get(i))) {
                        result.add(parentList.get(i));
                        tempList.remove(parentList.get(i));
                    }
                }
                result.add(folder);
                tempList.remove(folder);
                
                List<Folder> childList = new ArrayList<Folder>();
                // Descendants come in depth-first order, each child followed by its own subtree,
                // so they land right after the folder.
                buildChildrenByParentId(folder.getServerId(), childList, list);
                for (int i = 0; i < childList.size(); i++) {
                    if (tempList.contains(childList.get(i))) {
                        result.add(childList.get(i));
                        tempList.remove(childList.get(i));
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Appends to newList every folder whose parent id equals parentServerId, each one immediately
     * followed by its descendants. The matching children are collected first, then recursed into
     * in list order.
     */
    private void buildChildrenByParentId(String parentServerId, List<Folder> newList, List<Folder> list) {
        if (parentServerId == null || newList == null || list == null) {
            return;
        }
        
        List<Folder> childList = new ArrayList<Folder>();
        for (Folder folder : list) {
            if (folder.getParentId() != null && folder.getParentId().equals(parentServerId)) {
                childList.add(folder);
            }
        }
        for (Folder folder : childList) {
            newList.add(folder);
            buildChildrenByParentId(folder.getServerId(), newList, list);
        }
    }
    
    /**
     * Appends to newList the folders whose server id equals childServerId, then recurses on each
     * one's parent id, so newList grows from the nearest parent upward. A null id ends the chain.
     */
    private void buildParentByChildId(String childServerId, List<Folder> newList, List<Folder> list) {
        if (childServerId == null || newList == null || list == null) {
            return;
        }
        
        List<Folder> parentList = new ArrayList<Folder>();
        for (Folder folder : list) {
            if (folder.getServerId() != null && folder.getServerId().equals(childServerId)) {
                parentList.add(folder);
            }
        }
        for (Folder folder : parentList) {
            newList.add(folder);
            buildParentByChildId(folder.getParentId(), newList, list);
        }
    }
    
    /**
     * Logs only at debug level; null entries and folders without a display name are counted in the
     * length but not listed by name.
     */
    private void dumpSyncFolderListInfo(List<Folder> foldersList) {
        /* Dump whole folders list for user browsing...*/
        if (foldersList != null) {
            EasLogger.getDefaultLogger().d(TAG, "Total folder list length is : " + foldersList.size());
            for (Folder f : foldersList) {
                if (f != null && f.getDisplayName() != null) {
                    EasLogger.getDefaultLogger().d(TAG, "Folder Name ---> " + f.getDisplayName());
                }
            }
        }
    }
    
    /**
     * Reads child elements until the closing tag of entryTag, so the same method serves added,
     * deleted and updated entries; unknown children are skipped.
     */
    private Folder readFolder(int entryTag) throws IOException {
        Folder folder = new Folder();
        while (nextTag(entryTag) != 3) {
            switch (tag) {
                case 457:   /* ParentId */
                    folder.setParentId(getValue());
                    break;
                case 456:   /* ServerId */
                    folder.setServerId(getValue());
                    break;
                case 455:   /* Displayname */
                    folder.setDisplayName(getValue());
                    break;
                case 458: /* Type */
                    folder.setType(getValueInt());
                    break;
                case 16261: /* Annotations */
                    // Annotations are always read to move past them, even when the junk check
                    // returns early.
                    List<FolderAnnotation> folderAnnotations = getAnnotations();
                    if (isJunkFolder(folderAnnotations)){
                        // Only the first folder whose annotations mark it as junk gets this
                        // customized type.
                        folder.setCustomizedFolderType(256);
                    }
                    break;
                default:
                    skipTag();
            }
        }
        return folder;
    }
    
    private boolean isJunkFolder(List<FolderAnnotation> folderAnnotations) throws IOException {
        // An empty list or an earlier detection returns false without scanning.
        if (folderAnnotations.size() == 0 || mJunkFolderIsDetected) {
            return false;
        }
        
        for (int i = 0; i < folderAnnotations.size(); i++) {
            FolderAnnotation folderAnnotation = folderAnnotations.get(i);
            // Matches the name ignoring case, then compares the value with
            // FOLDER_ANNOTATION_JUNK_FOLDER; other annotations are ignored.
            if (folderAnnotation.getName().equalsIgnoreCase("InternalFolderType")) {
                if (folderAnnotation.getValue() == FolderAnnotation.FOLDER_ANNOTATION_JUNK_FOLDER) {
                    mJunkFolderIsDetected = true;
                    return true;
                }
            }
        }
        
        return false;
    }
    
    private List<FolderAnnotation> getAnnotations() throws IOException {
        List<FolderAnnotation> folderAnnotations = new ArrayList<FolderAnnotation>();
        
        // Collects one FolderAnnotation for each 16262 child until the 16261 element closes.
        while (nextTag(16261) != 3) {
            if (tag == 16262){
                FolderAnnotation folderAnnotation = getAnnotation();
                folderAnnotations.add(folderAnnotation);
            }
        }
        return folderAnnotations;
    }
    
    private FolderAnnotation getAnnotation() throws IOException {
        // A missing name child leaves the name null, and a missing value child leaves the value 0.
        String name = null;
        int value = 0;
        
        while (nextTag(16262) != 3) {
            switch (tag) {
                case 16263:
                    name = getValue();
                    break;
                case 16264:
                    value = getValueInt();
                    break;
            }
        }
        return new FolderAnnotation(name, value);
    }
    
    /**
     * Holds one name and integer value pair read from an annotation element.
     */
    class FolderAnnotation {
        private String mName;
        private int mValue;
        
        public static final int FOLDER_ANNOTATION_JUNK_FOLDER = 101;  //Folder Type 101 for junk email
        
        public FolderAnnotation(String name, int value) {
            mName = name;
            mValue = value;
        }
        
        public String getName() {
            return mName;
        }
        
        public int getValue() {
            return mValue;
        }
    }
}
