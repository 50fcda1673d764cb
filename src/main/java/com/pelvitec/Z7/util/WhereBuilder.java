package com.pelvitec.Z7.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * {@code WhereBuilder} helps combine several conditions for WHERE clauses.
 */
public class WhereBuilder {

	/**
	 * List for storing conditions.
	 */
	private List<String> conditions;

	/**
	 * List for storing arguments.
	 */
	private List<String> arguments;

	/**
	 * Constructs a new {@code WhereBuilder} instance.
	 */
	public WhereBuilder() {
		conditions = new ArrayList<String>();
		arguments = new ArrayList<String>();
	}

	/**
	 * Add new condition. Empty conditions are ignored.
	 * 
	 * @param condition
	 *            new condition
	 */
	public void addCondition(String condition) {
		if (TextUtils.isEmpty(condition))
			return;

		conditions.add(condition);
	}

	/**
	 * Add new condition with an argument.
	 * 
	 * @param condition
	 *            new condition
	 * @param arg
	 *            argument value
	 */
	public void addCondition(String condition, String arg) {
		addCondition(condition);
		// The argument is kept even when an empty condition is dropped. Arguments match
		// placeholders only by the order they were added.
		arguments.add(arg);
	}

	/**
	 * Add new condition with an array of arguments.
	 * 
	 * @param condition
	 *            new condition
	 * @param args
	 *            array of arguments
	 */
	public void addCondition(String condition, String[] args) {
		addCondition(condition);

		if (args != null) {
			// A null array adds nothing. Null elements are added as they are.
			for (String arg : args) {
				arguments.add(arg);
			}
		}
	}

	/**
	 * Generate SELECTION string for WHERE clause. Note that all conditions are
	 * surrounded by parenthesis because the conditions themselves can contain
	 * OR boolean operators and the builder itself must be also usable in AND
	 * boolean cases.
	 * 
	 * @return the selection string for WHERE clause
	 */
	public String selection() {
		StringBuilder buffer = new StringBuilder();

		for (String condition : conditions) {
			if (TextUtils.isEmpty(condition))
				continue;

			if (buffer.length() > 0) {
				buffer.append(" AND ");
			}

			// Example: "a=?" and "b=? OR c=?" give "(a=?) AND (b=? OR c=?)".
			buffer.append('(').append(condition).append(')');
		}

		// Returns null when no conditions were added, which Android query calls treat as no
		// filter.
		return (buffer.length() > 0) ? buffer.toString() : null;
	}

	/**
	 * Generate SELECTION ARGUMENTS for WHERE clause.
	 * 
	 * @return the array of arguments
	 */
	public String[] selectionArgs() {
		// Never null: with no arguments this is an empty array.
		String[] args = new String[arguments.size()];

		for (int i = 0; i < args.length; i++) {
			args[i] = arguments.get(i);
		}

		return args;
	}

}
