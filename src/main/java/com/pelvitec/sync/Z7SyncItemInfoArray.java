package com.pelvitec.sync;

import java.util.ArrayList;

/**
 * A Java <code>ArrayList</code> for storing <code>Z7SyncItemInfo</code> objects.
 */
public class Z7SyncItemInfoArray extends ArrayList
{
}
