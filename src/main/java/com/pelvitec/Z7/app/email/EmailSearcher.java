/*
 * Turns the text in a search field into email selections and manages a remote server search on top
 * of them. Each edit splits the text on whitespace and sets a selection on the target that
 * requires every token to match. An empty text sets the empty selection instead. Remote searches
 * go through PIMService: the first search covers the given folders, and a second call after it
 * ends searches all folders with deep traversal. Results are paged MAX_ONE_SEARCH messages at a
 * time, and the service's results reach this class through the OnRemoteSearch* methods, which move
 * the SearchState. The search string survives a restart through a Bundle, and the remote state is
 * rebuilt from the service's cache.
 */
package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.AsyncCallListener;
import com.pelvitec.Z7.api.pim.PIMService;
import com.pelvitec.Z7.app.Utility;
import com.pelvitec.Z7.common.account.EASRemoteSearchCache;
import com.pelvitec.Z7.common.pim.selections.Selection;
import com.pelvitec.Z7.common.pim.selections.Selections;
import com.pelvitec.Z7.common.util.Target;
import com.pelvitec.util.Z7ErrorCode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

class EmailSearcher implements TextWatcher {

  private static final int APPLY_STRING = 0;
  private static final int NOTIFY_CHANGE = 1;
  Object mHandlerToken;
  /**
   * Page size for remote results, so the first request asks for range "0-24".
   */
  private static int MAX_ONE_SEARCH = 25;

  private static int MAX_MSG_TRUNCATED = 1024;

  public static final String SEARCH_BUNDLE_STRING = "search_bundle_string";

  private Set<String>         mCurrentTokens;
  private String mSearchString = "";
  private SearchState searchState = SearchState.None;
  private OnSearchListener searchListener = null;

  /**
   * Set by restoreSearchString so that the first text change after a restore keeps a remote state
   * rebuilt by restoreState instead of dropping it to Local.
   */
  private boolean isRestore = false;
  /**
   * After a failure this stops cancelRemoteSearch from asking the service to cancel.
   */
  private boolean isFailed = false;

  /**
   * Total number of matches the server reported; hasMoreMessage compares the next fetch index
   * against it.
   */
  private int mTotal = 0;
  /**
   * Index of the next remote message to request, derived from the end of the last range received.
   */
  private int mFetchMessages = 0;

  private final Context          mContext;
  private final View             mSearchFrame;
  private final EditText         mSearchInput;
  private final Target<Selection> mTarget;


  public EmailSearcher(Context context,
                       Handler handler,
                       View searchFrame,
                       int inputRes,
                       Target<Selection> selectionSetter) {
    super();

    mContext = context;
    mSearchFrame = searchFrame;
    mSearchInput = (EditText) searchFrame.findViewById(inputRes);
    mSearchInput.addTextChangedListener(this);
    mTarget = selectionSetter;
    mCurrentTokens = new HashSet<String>();
    mSearchString = "";
  }

  /**
   * Resetting to None first lets open move the state to Local, so the setText that follows runs a
   * local search through afterTextChanged.
   */
  public void open(PIMService service, String searchString) {
    searchState = SearchState.None;
    open(service);
    mSearchInput.setText(searchString);
  }

  public void open(PIMService service) {
    mSearchFrame.setVisibility(View.VISIBLE);
    // Input stays disabled while a remote request is in flight.
    if (isStartState())
      mSearchInput.setEnabled(false);
    else
      mSearchInput.setEnabled(true);
    mSearchInput.requestFocus();
    InputMethodManager mgr = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    mgr.showSoftInput(mSearchInput, InputMethodManager.SHOW_IMPLICIT);
    // Only None becomes Local; a remote state that is already set is kept.
    if (searchState == SearchState.None)
      searchState = SearchState.Local;
  }

  public void close(PIMService service) {
    cancelRemoteSearch(service);
    clearRemoteSearchResult(service);
    // The state is set to None before the text is cleared, so afterTextChanged applies the empty
    // selection.
    searchState = SearchState.None;
    
    mSearchInput.setText("");
    mSearchFrame.setVisibility(View.GONE);
    mSearchInput.clearFocus();
    
    InputMethodManager mgr = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    mgr.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
  }
  
  public boolean isSearchOpen() {
    return searchState != SearchState.None;
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override
  public void afterTextChanged(Editable s) {
    // When the state is None, any text change clears the selection. Otherwise a change runs a
    // local search and drops the state to Local, except for the first change after a restore while
    // a remote state is active.
    mSearchString = s.toString();
    if (searchState == SearchState.None) {
      applyEmptySearch();
    } else {
      if (!isRestore || !isRemoteSearchState()) {
        setSearch(s);
        searchState = SearchState.Local;
      }
      isRestore = false;
    }
  }

  public String getSearchString() {
    return mSearchString;
  }

  private void setSearch(CharSequence s) {
    String searchString = "";
    if (s != null)
      searchString = s.toString();

    // Text made only of whitespace counts as empty.
    if (searchString.trim().length() == 0) {
      applyEmptySearch();
      return;
    }

    Set<String> searchTokens = tokenizeSearchString(searchString);
    // No new selection is set when the set of tokens is unchanged: "a b" followed by "b a", or "a
    // a" followed by "a", keeps the current selection.
    if (hasChangedTokens(searchTokens)) {
      applySearch(searchTokens);
    }
  }

  private Set<String> tokenizeSearchString(String searchString) {
    Set<String> searchTokens = new HashSet<String>();
    StringTokenizer tokenizer = new StringTokenizer(searchString);
    while (tokenizer.hasMoreTokens()) {
      String searchToken = tokenizer.nextToken();
      searchTokens.add(searchToken);
    }
    return searchTokens;
  }

  /**
   * Tests the two sets for equality by checking that each contains the other.
   */
  private boolean hasChangedTokens(Set<String> searchTokens) {
    return ! mCurrentTokens.containsAll(searchTokens) ||
           ! searchTokens.containsAll(mCurrentTokens);
  }

  private void applyEmptySearch() {
	if (searchListener != null)
      searchListener.onLocalSearch();
	
	mTarget.set(Selections.empty);
	mCurrentTokens.clear();
  }

  /**
   * Each token becomes its own email search, and Selections.and joins them, so a message must
   * match every token.
   */
  private void applySearch(Set<String> searchTokens) {
    if (searchListener != null)
      searchListener.onLocalSearch();

    List<Selection> foo = new ArrayList<Selection>(searchTokens.size());
    for (String token : searchTokens) {
      foo.add(Selections.Emails.search(token));
    }
    
    Selection searchSelection = Selections.and(foo.toArray(new Selection[foo.size()]));
    mTarget.set(searchSelection);
    mCurrentTokens = searchTokens;
    
  }

  /**
   * The search can only start from Local, giving Remote_Start over folderIds, or from Remote_End,
   * giving AllFolder_Start with folderIds null and deep traversal. Any other state returns without
   * doing anything.
   */
  public void applyRemoteSearch(PIMService service, int[] folderIds) {
    if (TextUtils.isEmpty(mSearchString) || service == null)
      return;

    boolean isNew = true;
    String range = "0-" + String.valueOf(MAX_ONE_SEARCH - 1);
    boolean isDeepTraversal = false;

    if (searchState == SearchState.Local)
      searchState = SearchState.Remote_Start;
    else if (searchState == SearchState.Remote_End) {
      searchState = SearchState.AllFolder_Start;
      folderIds = null;
      isDeepTraversal = true;
    } else
      return;

    // Clearing the tokens makes the next non-empty edit always set a local selection again. The
    // paging counters are reset because this is a new search.
    mCurrentTokens.clear();
    mSearchInput.setEnabled(false);
    clearResultData();
    isFailed = false;
    
    // onStart and onComplete change nothing; only a cancel puts the state back to Local and
    // re-enables input.
    service.searchRemoteEmail(mSearchString, folderIds, isNew, isDeepTraversal, range,
	    new AsyncCallListener<Boolean>() {
      @Override
      public void onStart() {}
      @Override
      public void onComplete(Boolean doSynch) {}
      @Override
      public void onCancel() {
        EmailSearcher.this.searchState = SearchState.Local;
        EmailSearcher.this.mSearchInput.setEnabled(true);
      }
    });
  }
  
  /**
   * Fetches the next page of the current remote search. It only runs from an End state and keeps
   * the same scope: Remote_End searches the folders again, AllFolder_End searches all folders.
   */
  public void applyRemoteSearchMore(PIMService service, int[] folderIds) {
    if (TextUtils.isEmpty(mSearchString) || service == null)
      return;

    boolean isNew = false;
    // With mFetchMessages at 25, the range becomes "25-49".
    String range = String.format("%d-%d", mFetchMessages, mFetchMessages + MAX_ONE_SEARCH - 1);
    boolean isDeepTraversal = false;

    if (searchState == SearchState.Remote_End)
      searchState = SearchState.Remote_Start;
    else if (searchState == SearchState.AllFolder_End) {
      folderIds = null;
      isDeepTraversal = true;
      searchState = SearchState.AllFolder_Start;
    } else
      return;

    mCurrentTokens.clear();
    mSearchInput.setEnabled(false);
    // The result data is not cleared here, so the paging position carries over into the next
    // request.
    isFailed = false;
    
    service.searchRemoteEmail(mSearchString, folderIds, isNew, isDeepTraversal, range,
    	new AsyncCallListener<Boolean>() {
      @Override
      public void onStart() {}
      @Override
      public void onComplete(Boolean doSynch) {}
      @Override
      public void onCancel() {
        EmailSearcher.this.searchState = SearchState.Local;
        EmailSearcher.this.mSearchInput.setEnabled(true);
      }
    });
  }

  /**
   * The service is asked to cancel only while a request is in flight and has not failed; in every
   * other case this reports true.
   */
  public boolean cancelRemoteSearch(PIMService service) {
    if (! isFailed && isStartState() && service != null)
      return service.cancelSearchRemoteEmail();
    
    return true;
  }

  /**
   * Moves a Start state to its matching End state and re-enables input; other states are left
   * unchanged.
   */
  public void closeRemoteSearch() {
    if (searchState == SearchState.Remote_Start)
      searchState = SearchState.Remote_End;
    else if (searchState == SearchState.AllFolder_Start)
      searchState = SearchState.AllFolder_End;
    mSearchInput.setEnabled(true);
  }
  
  public SearchState getSearchState() {
    return searchState;
  }

  public void clearRemoteSearchResult(PIMService service) {
    if (service != null)
      service.clearSearchRemoteEmailResult();
    clearResultData();
    clearRemoteSearchCache(service);
  }

  /**
   * With total 60 and range "25-49", mFetchMessages becomes 50 and hasMoreMessage is true; with
   * range "50-59" it becomes 60 and there is nothing more. An empty or null range resets both
   * counters. A range that is not numeric after the dash throws NumberFormatException.
   */
  public void setResultData(int total, String range) {
    if (! TextUtils.isEmpty(range)) {
      mTotal = total;
      // range has the form "first-last"; the next fetch starts after "last"
      mFetchMessages = Integer.valueOf(range.substring(range.indexOf("-") + 1)) + 1;
    } else {
      mTotal = 0;
      mFetchMessages = 0;
    }
  }

  public void clearResultData() {
    mTotal = 0;
    mFetchMessages = 0;
  }

  public boolean hasMoreMessage() {
    return mFetchMessages < mTotal;
  }

  public boolean isStartState() {
    return searchState == SearchState.Remote_Start ||
           searchState == SearchState.AllFolder_Start;
  }

  public boolean isEndState() {
    return searchState == SearchState.Remote_End ||
           searchState == SearchState.AllFolder_End;
  }

  /**
   * True for every remote state, whether it is in flight or finished.
   */
  public boolean isRemoteSearchState() {
    return searchState != SearchState.Local &&
           searchState != SearchState.None;
  }

  /**
   * Nothing is stored for an empty string, so restoreSearchString then reads null, which
   * restoreState treats as no search.
   */
  public void saveState(Bundle state) {
    if (! TextUtils.isEmpty(mSearchString))
    state.putString(SEARCH_BUNDLE_STRING, mSearchString);
  }

  public void restoreSearchString(Bundle state) {
    mSearchString = state.getString(SEARCH_BUNDLE_STRING);
    isRestore = true;
  }
  
  /**
   * Needs a non-null service. The cache's hasFolder flag chooses between the Remote_ and
   * AllFolder_ states. A finished search is replayed through OnRemoteSearchCompleted or
   * OnRemoteSearchFailed, so a stored failure shows its dialog again.
   */
  public void restoreState(PIMService service) {
    if (TextUtils.isEmpty(mSearchString)) {
      searchState = SearchState.None;
      return;
    }

    EASRemoteSearchCache cache = service.getSearchRemoteEmailCache();
    if (cache == null) {
      searchState = SearchState.Local;
      return;
    }

    setResultData(cache.total, cache.range);
    if (cache.state == EASRemoteSearchCache.State.IDLE ||
        cache.state == EASRemoteSearchCache.State.CANCEL) {
      searchState = SearchState.Local;
    } else if (cache.state == EASRemoteSearchCache.State.START) {
      searchState = cache.hasFolder ? SearchState.Remote_Start : SearchState.AllFolder_Start;
    } else if (cache.state == EASRemoteSearchCache.State.END_SUCC) {
      searchState = cache.hasFolder ? SearchState.Remote_End : SearchState.AllFolder_End;
      OnRemoteSearchCompleted(service, cache.total, cache.range);
    } else if (cache.state == EASRemoteSearchCache.State.END_FAIL) {
      searchState = cache.hasFolder ? SearchState.Remote_End : SearchState.AllFolder_End;
      OnRemoteSearchFailed(service, cache.status);
    } else
      searchState = SearchState.Local;
  }

  public void setOnSearchListener(OnSearchListener l) {
    searchListener = l;
  }

  protected void clearRemoteSearchCache(PIMService service) {
    if (service != null)
      service.clearSearchRemoteEmailCache();
  }

  public void OnRemoteSearchCompleted(PIMService service, int total, String range) {
    setResultData(total, range);
    closeRemoteSearch();
  }

  public void OnRemoteSearchFailed(PIMService service, int status) {
    isFailed = true;
    showErrorMessage(status);
    clearRemoteSearchResult(service);
    closeRemoteSearch();
    // closeRemoteSearch has just moved the state to an End state; it then drops to Local unless
    // the searcher has been closed.
    if (searchState != SearchState.None)
      searchState = SearchState.Local;
  }

  public void OnRemoteSearchCancelled(PIMService service) {
    clearRemoteSearchResult(service);
    closeRemoteSearch();
    if (searchState != SearchState.None)
      searchState = SearchState.Local;
  }

  /**
   * The first three statuses are compared with the hashCode of error-code constants. The other
   * listed numeric statuses are grouped onto shared messages, and any status not matched gets the
   * unknown-error text.
   */
  private void showErrorMessage(int status) {
    String message;
    if (status == Z7ErrorCode.Z7_ERR_CONNECT_FAILED.hashCode())
      message = mContext.getText(R.string.remote_search_connect_error_dialog_body).toString();
    else if (status == Z7ErrorCode.Z7_ERR_INTERNAL_ERROR.hashCode())
      message =  mContext.getText(R.string.remote_search_internal_error_dialog_body).toString();
    else if (status == Z7ErrorCode.Z7_ERR_SEND_TIMEDOUT.hashCode())
      message =  mContext.getText(R.string.remote_search_server_error_dialog_body).toString();
    else if (status == 2 || status == 8 || status == 4)
      message =  mContext.getText(R.string.remote_search_reinput_warning_dialog_body).toString();
    else if (status == 6 || status == 12)
      message =  mContext.getText(R.string.remote_search_noresult_warning_dialog_body).toString();
    else if (status == 3 || status == 7 || status == 10)
      message =  mContext.getText(R.string.remote_search_server_error_dialog_body).toString();
    else if (status == 5 || status == 13 || status == 14)
      message =  mContext.getText(R.string.remote_search_access_denied_dialog_body).toString();
    else if (status == 11)
      message =  mContext.getText(R.string.remote_search_foldersync_required_dialog_body).toString();
    else
      message =  mContext.getText(R.string.remote_search_unknown_error_dialog_body).toString();
    Utility.getSimpleTitleTextAlertDialog(
      mContext,
      mContext.getText(R.string.remote_search_error_dialog_title).toString(),
      message, null).show();
  }

  /**
   * Start states mean a remote request is in flight and End states mean a page has arrived. Remote
   * states cover the chosen folders, AllFolder states cover all folders with deep traversal.
   */
  public static enum SearchState {
    None,
    Local,
    Remote_Start,
    Remote_End,
    AllFolder_Start,
    AllFolder_End
  }

  /**
   * Called before every change to the local selection, including the empty one.
   */
  public interface OnSearchListener {
    public void onLocalSearch();
  }
}
