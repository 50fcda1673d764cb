/*
 * Loads preference defaults from the defaults.xml asset and writes them as dbprefs rows in the
 * Defaults category, with account and client id 0. requiresUpdate compares the first line of the
 * defaults.xml.md5 asset with the checksum saved in the pref_defaults shared preferences. update
 * rewrites every default in one transaction and then saves the asset checksum, so the next check
 * reports no change. restoreSinglePreference rewrites a single key from the same file. A property
 * may have companion KEY.TYPE and KEY.FLAGS entries that set its stored type, a value conversion
 * and its flags.
 */
package com.pelvitec.Z7.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.eas.util.IOUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * <p>Class that manages loading from and updating the dbprefs table defaults.</p>
 * 
 *
 * <p>The defaults are stored in /assets/defaults.xml. Additionally there is a md5 checksum in /assets/defaults.xml.md5.
 * By storing the checksum of the file and comparing it to the checksum stored when the file was read the last time we
 * can decide whether we have to update the defaults or not.</p>
 * 
 * <p>The checksum is stored in the shared preferences called pref_defaults.</p>
 *
 */
class DbPrefsDefaultValues {
  
  private static final String TAG = "DbPrefsDefaultValues";
  
  private static final String DEFAULTS_FILE = "defaults.xml";
  private static final String DEFAULTS_MD5_FILE = DEFAULTS_FILE + ".md5";
  
  private static final String DEFAULTS_PREFS = "pref_defaults";
  private static final String DEFAULTS_PREF_CHECKSUM = "checksum";
  
  private final Context mContext;
  private final SharedPreferences mSharedPreferences;
  /**
   * Cached result of requiresUpdate: null means not yet checked, and update sets it to false once
   * the new checksum is committed.
   */
  private Boolean mUpdateRequired;
  /**
   * First line of the checksum asset, cached after the first successful read; it stays null if the
   * read fails, so later calls retry.
   */
  private String mFileChecksum;

  DbPrefsDefaultValues(Context context) {
    mContext = context;
    mSharedPreferences = mContext.getSharedPreferences(DEFAULTS_PREFS, Context.MODE_PRIVATE);
  }

  public boolean update(SQLiteDatabase db) {
    Z7Logger.d(TAG, "updating defaults to dbprefs");
    // This runs before the transaction starts, so a conversion error from a bad entry, such as
    // NumberFormatException or IllegalArgumentException, reaches the caller and nothing is
    // written.
    List<ContentValues> values = getContentValues();
    int count = 0;
    if (values != null) {
      db.beginTransaction();
      try {
        for (ContentValues cv : values) {
          // replace returns -1 on failure, and only successful rows are counted; a failed row does
          // not undo the others.
          if (db.replace("dbprefs", "key", cv) != -1) {
            count++;
          }
        }
        db.setTransactionSuccessful();
        // The checksum is saved only after the rows are marked successful, so requiresUpdate keeps
        // returning true until a pass gets here and the commit succeeds.
        if (storeChecksum(getFileChecksum())) {
          mUpdateRequired = false;
        }
      } catch (Exception t) {
        Z7Logger.e(TAG, "Error writing default values", t);
      } finally {
        db.endTransaction();
      }
    }
    Z7Logger.d(TAG, "total defaults updated: " + count);
    return count > 0;
  }
  
  public boolean restoreSinglePreference(SQLiteDatabase db, String key) {
    boolean restored = false;
    Z7Logger.d(TAG, "restoring a default value in table dbprefs for preference " + key);
    Properties properties = new Properties();
    // The whole asset is parsed again on each call; a missing key, or a file that failed to load,
    // leaves restored false.
    loadToProperties(properties);
    String value = properties.getProperty(key);
    if (value != null) {
      ContentValues cv = createContentValues(properties, key, value);
      if (cv != null) {
        // The existing row is deleted first, so the default takes its place even where replace
        // would find no conflict.
        db.delete("dbprefs", "key = ?", new String[] { key });
        if (db.replace("dbprefs", "key", cv) != -1) {
          restored = true;
        }
      }
    }
    return restored;
  }
  
  public boolean requiresUpdate() {
    if (mUpdateRequired == null) {
      Z7Logger.d(TAG, String.format("checking for %s changes...", DEFAULTS_FILE));
      String checksum = getFileChecksum();
      Z7Logger.v(TAG, "file checksum: " + checksum);
      String prevMD5 = getPreviousChecksum();
      Z7Logger.v(TAG, "previous checksum: " + prevMD5);
      // A checksum missing on either side counts as changed, and the comparison ignores case, so
      // hex digests written in either case match.
      mUpdateRequired = (checksum == null || prevMD5 == null || !checksum.equalsIgnoreCase(prevMD5));
      Z7Logger.d(TAG, String.format("%s %schanged!", DEFAULTS_FILE, (mUpdateRequired ? "" : "not ")));
    }
    return mUpdateRequired;
  }
  
  private String getFileChecksum() {
    if (mFileChecksum == null) {
      Z7Logger.v(TAG, String.format("reading %s checksum from %s", DEFAULTS_FILE, DEFAULTS_MD5_FILE));
      InputStream is = null;
      BufferedReader reader = null;
      try {
        is = mContext.getResources().getAssets().open(DEFAULTS_MD5_FILE);
        reader = new BufferedReader(new InputStreamReader(is));
        // Only the first line is used; an empty asset gives null, which makes requiresUpdate
        // report a change.
        mFileChecksum = reader.readLine();
      } catch (Exception e) {
        Z7Logger.e(TAG, "Could not read " + DEFAULTS_MD5_FILE, e);
      } finally {
        IOUtils.closeQuietly(reader);
      }
    }
    return mFileChecksum;
  }
  
  private String getPreviousChecksum() {
    return mSharedPreferences.getString(DEFAULTS_PREF_CHECKSUM, null);
  }
  
  private boolean storeChecksum(String checksum) {
    Z7Logger.v(TAG, "storeChecksum: " + checksum);
    SharedPreferences.Editor editor = mSharedPreferences.edit();
    // A null checksum removes the stored one, so the next check by a new instance reports a
    // change.
    if (checksum == null) {
      editor.remove(DEFAULTS_PREF_CHECKSUM);
    } else {
      editor.putString(DEFAULTS_PREF_CHECKSUM, checksum);
    }
    // commit writes synchronously and returns whether it succeeded, which update uses to decide
    // whether to clear mUpdateRequired.
    return editor.commit();
  }
  
  private List<ContentValues> getContentValues() {
    Properties properties = new Properties();
    loadToProperties(properties);
    return createContentValues(properties);
  }

    private Properties loadToProperties(Properties properties) {
      // Callers pass their own Properties and ignore the return value; a failed or partial load is
      // only logged and keeps whatever entries were read.
      if (properties == null) {
        properties = new Properties();
      }
      Z7Logger.v(TAG, "loading properties from " + DEFAULTS_FILE);
      InputStream is = null;
      try {
        is = mContext.getResources().getAssets().open(DEFAULTS_FILE);
        properties.loadFromXML(is);
      } catch (Exception e) {
        Z7Logger.e(TAG, "could not load " + DEFAULTS_FILE, e);
      } finally {
        IOUtils.closeQuietly(is);
      }
      return properties;
  }

  private List<ContentValues> createContentValues(Properties properties) {
    ArrayList<ContentValues> returnList = new ArrayList<ContentValues>();
    for (Iterator<Map.Entry<Object, Object>> iterator = properties.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry<Object, Object> entry = iterator.next();
      String key = (String) entry.getKey();
      // .TYPE and .FLAGS entries describe other keys and are not preferences themselves.
      if (key.endsWith(".TYPE") || key.endsWith(".FLAGS")) {
        continue;
      }
      String value = (String) entry.getValue();
      ContentValues cv = createContentValues(properties, key, value);
      returnList.add(cv);
    }
    return returnList;
  }
  
  private int getFlags(Properties properties, String name) {
    String flagKey = name + ".FLAGS";
    if (properties.containsKey(flagKey)) {
      // KEY.FLAGS must hold a decimal integer; without it the row gets 64.
      return Integer.parseInt(properties.getProperty(flagKey));
    }
    return 64;
  }
  
  private static final int CONVERSION_NONE = 0;
  private static final int CONVERSION_SECONDS_TO_MILLISECONDS = 1;
  private static final int CONVERSION_HOURS_TO_MINUTES = 2;
  private static final int CONVERSION_FLIP_VALUE = 3;

  private ContentValues createContentValues(Properties properties, String key, final String value) {
    // the low byte of the .TYPE entry is the dbpref type, the rest is the conversion
    final int typeCode = Integer.parseInt(properties.getProperty(key + ".TYPE", "1"));
    // Without a KEY.TYPE entry the code is 1, which is type 1 with no conversion. For example, 257
    // gives type 1 with conversion 1, so 30 becomes 30000, and 772 gives type 4 with conversion 3,
    // so 1 becomes false.
    final int type = typeCode & 0xff;
    final int conversion = typeCode >> 8;
    final int flags = getFlags(properties, key);
    ContentValues cv = new ContentValues();
    cv.put("category", "Defaults");
    cv.put("account_id", 0);
    cv.put("client_id", 0);
    cv.put("key", key);
    cv.put("type", type);
    cv.put("value", convertValue(value, type, conversion));
    cv.put("flags", flags);
    return cv;
  }
  
  private String convertValue(final String value, final int type, final int conversion) {
    switch (type) {
    // Types 1 and 2 accept conversions 0 to 2 only. Conversions 1 and 2 need a plain decimal
    // value, because Long.parseLong accepts no hex or octal prefix.
    case 1:
    case 2:
      switch (conversion) {
      case CONVERSION_NONE:
        return decodeValue(value, type);
      case CONVERSION_SECONDS_TO_MILLISECONDS:
        return String.valueOf(Long.parseLong(value) * 1000L);
      case CONVERSION_HOURS_TO_MINUTES:
        return String.valueOf(Long.parseLong(value) * 60L);
      default:
        throw new IllegalArgumentException("Unsupported conversion " + conversion);
      }
    // Types 3 and 5 are stored as written, and any conversion bits are ignored.
    case 3:
    case 5:
      return value;
    // Stored as the string true or false; conversion 3 inverts the value and other conversion
    // codes are ignored.
    case 4:
      return String.valueOf(conversion == CONVERSION_FLIP_VALUE ? !parseBoolean(value) : parseBoolean(value));
    case 6:
      throw new IllegalArgumentException("TYPE_BLOB not supported in " + DEFAULTS_FILE);
    default:
      throw new IllegalArgumentException("Unknown dbpref type " + type);
    }
  }

  /**
   * Integer.decode and Long.decode accept decimal, 0x or # hex and leading-zero octal, so 0x1F
   * becomes 31 and 010 becomes 8; text that fails to parse is kept unchanged.
   */
  private String decodeValue(final String value, final int type) {
    switch (type) {
    case 1:
      try {
        return Integer.decode(value).toString();
      } catch (NumberFormatException e) {
        return value;
      }
    case 2:
      try {
        return Long.decode(value).toString();
      } catch (NumberFormatException e) {
        return value;
      }
    }
    return value;
  }

  private boolean parseBoolean(final String valueInXml) {
    boolean value;
    try {
      // read value from xml depending on: 0 = false, != 0 = true
      int intValue = Integer.parseInt(valueInXml);
      value = intValue == 0 ? false : true;
    } catch (Exception e) {
      // Non-integer text is trimmed and passed to Boolean.parseBoolean, which returns true only
      // for true in any letter case, so yes gives false.
      value = Boolean.parseBoolean(valueInXml.trim());
    }
    return value;
  }
  
}
