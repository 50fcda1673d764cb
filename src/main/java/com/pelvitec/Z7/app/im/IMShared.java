/*
 * Shared constants for the instant-messaging screens: a column list for contact queries, index
 * constants giving each column's position, a selection string for accounts and the intent action
 * names.
 */
package com.pelvitec.Z7.app.im;

public class IMShared
{
  /**
   * Each COLUMN_ value is the position of a name in CONTACT_PROJECTION, e.g. 10 is "avatars_data"
   * and 0 is "_id", so reordering the array needs these updated to match.
   */
  static final int COLUMN_AVATAR_DATA = 10;
  static final int COLUMN_CONTACT_ACCOUNT = 1;
  static final int COLUMN_CONTACT_CUSTOM_STATUS = 7;
  static final int COLUMN_CONTACT_ID = 0;
  static final int COLUMN_CONTACT_NICKNAME = 3;
  static final int COLUMN_CONTACT_PRESENCE_STATUS = 6;
  static final int COLUMN_CONTACT_USERNAME = 2;
  static final int COLUMN_FROM_SUBSCRIPTION_STATUS = 4;
  static final int COLUMN_LAST_MESSAGE = 9;
  static final int COLUMN_LAST_MESSAGE_DATE = 8;
  static final int COLUMN_TO_SUBSCRIPTION_STATUS = 5;
  public static final String[] CONTACT_PROJECTION = {"_id", "account", "username", "nickname", "fromSubscriptionStatus", "toSubscriptionStatus", "mode", "status", "last_message_date", "last_unread_message", "avatars_data"};
  /**
   * String concatenation yields "scope=5 AND status!=5", built once when the class loads.
   */
  public static final String IM_ACCOUNTS_WHERE = "scope=" + String.valueOf(5) + " AND status!=" + String.valueOf(5);
  public static final String Z7_START_IM = "com.selnorel.Z7.ACTION_IM";
  public static final String Z7_START_IM_ACCOUNT = "com.selnorel.Z7.ACTION_IM_ACCOUNT";
  public static final String Z7_START_IM_ALL_CHAT = "com.selnorel.Z7.ACTION_IM_ALL_CHAT";
  public static final String Z7_START_IM_CHAT = "com.selnorel.Z7.ACTION_IM_CHAT";
  public static final String Z7_START_IM_HOME = "com.selnorel.Z7.ACTION_IM_HOME";
  public static final String Z7_START_IM_SEARCH = "com.selnorel.Z7.ACTION_IM_SEARCH";
}
