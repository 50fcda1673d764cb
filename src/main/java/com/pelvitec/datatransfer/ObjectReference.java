package com.pelvitec.datatransfer;

import android.content.Context;

import com.pelvitec.Z7.common.util.UriUtilities;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class is used to make possible to get access to the same object
 * remotely (e.g from service process) lately and is served as pointer
 * for object that can't be serialized and has access only from one
 * process. The object constructs input-stream based on the
 * provided URI String.
 */
public class ObjectReference {
  /* The Context. */
  private final Context mContext;
  /* Current stream offset from the beginning of the stream. */
  private int mCurrentStreamOffset;
  /* Input-stream data to construct from. */
  private InputStream mInputStream;
  /* The URI String from the stream can be opened. */
  private String mUriString;

  /**
   * Constructor.
   *
   * @param context the Context.
   * @param uriString the URI String from the stream can be opened.
   */
  public ObjectReference(Context context, String uriString) {
    mContext = context;
    mUriString = uriString;
  }

  /**
   * Gets the URI string.
   *
   * @return the URI string.
   */
  public String getUriString() {
    return mUriString;
  }

  /**
   * Sets the URI string.
   *
   * @param uriString the URI string.
   */
  public void setUriString(String uriString) {
    mUriString = uriString;
  }

  /**
   * Gets the current stream offset from the stream beginning.
   *
   * @return the current stream offset from the stream beginning.
   */
  public int getCurrentStreamOffset() {
    return mCurrentStreamOffset;
  }

  /**
   * Sets the current stream offset from the stream beginning.
   *
   * @param currentStreamOffset the current stream offset from the stream beginning.
   */
  public void setCurrentStreamOffset(int currentStreamOffset) {
    mCurrentStreamOffset = currentStreamOffset;
  }

  /**
   * Gets the input-stream.
   *
   * @return the input-stream.
   */
  public InputStream getInputStream() {
    // Null until setInputStream is called; ReferencedObjectChunker sets it when it builds its
    // chunks.
    return mInputStream;
  }

  /**
   * Sets the input-stream.
   *
   * @param inputStream the inputStream to set.
   */
  public void setInputStream(InputStream inputStream) {
    mInputStream = inputStream;
  }

  /**
   * Tries to construct the input-stream from the provided URI String.
   *
   * @return the input-stream from the provided URI String.
   * @throws IOException in case of IO error.
   */
  public InputStream constructInputStream() throws IOException {
    // With no URI string this returns null instead of throwing, so callers must check for null.
    InputStream in = null;
    try {
      if (mUriString != null) {
        // Order matters: file URIs open directly, content URIs are decoded and opened through the
        // ContentResolver, and anything else is taken as a file name in the app's private files.
        if (UriUtilities.isFileUri(mUriString)) {
          in = new FileInputStream(UriUtilities.fileFromUri(mUriString));
        } else if (UriUtilities.isContentUri(mUriString)) {
          in =
            mContext.getContentResolver().openInputStream(
              UriUtilities.getDecodedUri(mUriString));
        } else {
          in = mContext.openFileInput(mUriString);
        }
      }
    } catch (Exception e) {
      // Any failure, including runtime exceptions, is rethrown as an IOException carrying only the
      // message; the original exception is not attached as the cause.
      throw new IOException(e.getMessage());
    }
    return in;
  }
}
