/*
 * Calendar change merger with no overrides, so calendar log changes merge by the
 * Z7LogChangeMergerImpl rules.
 */
package com.pelvitec.sync;

class Z7ClientCalendarLogChangeMerger extends Z7LogChangeMergerImpl {
}
