/*
 * Contact change merger with no overrides, so contact log changes merge by the
 * Z7LogChangeMergerImpl rules.
 */
package com.pelvitec.sync;

class Z7ClientContactLogChangeMerger extends Z7LogChangeMergerImpl {
}
