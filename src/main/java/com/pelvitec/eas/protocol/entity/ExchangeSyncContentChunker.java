package com.pelvitec.eas.protocol.entity;

import java.util.Iterator;
import java.util.List;

/**
 * An iterator for handling changes bulk, i.e. extracting packets of max (CHUNK_SIZE) elements
 * from the whole change list, and constructing a sync content from them. This is used instead
 * of code block like this:
 * <pre>
 *      For (int offset = 0; offset<allChanges.size(); offset+=CHUNK_SIZE){
 *          if (allChanges instanceof List){
 *              List chunk = ((List)allChanges).subList(offset, ((offset+CHUNK_SIZE < allChanges.size()) ? offset+CHUNK_SIZE : allChanges.size())-1);
 *              ...
 *          } else {
 *              // use iterator to get to (offset) element
 *              // and then put next (CHUNK_SIZE) elements in the chunk
 *              ...
 *          }
 *          // now handle chunk.
 *      }
 * </pre>
 */
public class ExchangeSyncContentChunker<T extends SyncCollection> implements Iterator<ExchangeSyncContent<T>> {
    /**
     * These indices fix the order in which items are emitted: all new items first, then updates,
     * then deletions.
     */
    private static final int NEW = 0;
    private static final int UPDATED = 1;
    private static final int DELETED = 2;
    private static final int LISTS_NUM = 3;

    @SuppressWarnings("rawtypes")
    private List[] mLists;
    private int mCurListIdx;
    private int mCurOffset;
    private int mFullOffset;
    private int mFullLenght;
    private ExchangeSyncContent<T> mContent;
    private int mChunkSize;

    @SuppressWarnings("rawtypes")
	public ExchangeSyncContentChunker(ExchangeSyncContent<T> content, int chunkSize) {
        mLists = new List[LISTS_NUM];
        mCurListIdx = 0;
        mCurOffset = 0;
        mFullOffset = 0;
        mFullLenght = 0;
        mContent = content;
        mChunkSize = chunkSize;

        mLists[NEW] = content.getNewItems();
        mLists[UPDATED] = content.getChanged();
        mLists[DELETED] = content.getDeleted();

        // The list sizes are read only when the content reports changes. Otherwise the total stays
        // 0, so hasNext() is false from the start.
        if (content.hasChanges()) {
            mFullLenght = mLists[NEW].size() + mLists[UPDATED].size() + mLists[DELETED].size();
        }
    }

    @Override
    public boolean hasNext() {
        // The total counts items across all three lists. mFullOffset grows by one for each item
        // placed in any chunk.
        return mFullOffset < mFullLenght;
    }

    @SuppressWarnings("unchecked")
    @Override
    public ExchangeSyncContent<T> next() {
        // Once the iterator is exhausted, this returns null rather than throwing.
        ExchangeSyncContent<T> content = null;
        if (hasNext()) {
            // assuming there are some elements left
            // let's construct the new content beast
            content = new ExchangeSyncContent<T>();
            // Each chunk carries the collection id of the source content.
            content.setCollectionId(mContent.getCollectionId());

            // and now fulfill the chunk
            int addCnt = 0;
            // A chunk can span list boundaries. For example, with chunk size 10, 4 new items and 8
            // updates, the first chunk holds 4 new items and 6 updates, and the second holds the
            // last 2 updates. The chunk size must be positive: with zero or less nothing is added
            // and hasNext() never turns false.
            while (mCurListIdx < LISTS_NUM) {
                if (addCnt >= mChunkSize) { // chunk size threshold is reached
                    break;
                }
                while (mCurOffset < mLists[mCurListIdx].size()) {
                    if (addCnt >= mChunkSize) {    // chunk size threshold is reached
                        break;
                    }
                    switch (mCurListIdx) {
                        case NEW:
                            content.addNewItem((T) mLists[mCurListIdx].get(mCurOffset));
                            break;
                        case UPDATED:
                            content.addUpdate((T) mLists[mCurListIdx].get(mCurOffset));
                            break;
                        case DELETED:
                            content.addDeleted((T) mLists[mCurListIdx].get(mCurOffset));
                            break;
                    }

                    mFullOffset++;
                    mCurOffset++;
                    addCnt++;
                }
                // An empty list is skipped here, because its inner loop never runs and offset 0
                // already equals its size.
                if (mCurOffset >= mLists[mCurListIdx].size()) {
                    // reached the current list end
                    mCurListIdx++;     // try next list
                    mCurOffset = 0;    // zero offset
                }
            }
        }
        return content;
    }

    @Override
    public void remove() {
        // The chunker only reads the source lists and never removes items from them.
        throw new UnsupportedOperationException();
    }
}
