/*
 * Represents one node of a policy tree: a name, a string value and an optional list of child
 * nodes. The children use the same key that GetPolicyResponse uses for its top-level policy list.
 * Equality compares name, value and children element by element rather than the whole map, and
 * falls back to the map comparison when the argument is not a PolicyTO.
 */
package com.pelvitec.pms;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

import java.util.List;

public class PolicyTO extends IntArrayMap {
	public final static String NAMESPACE_APPLICATION = "application";
	public final static String NAMESPACE_RESOURCE = "resource";
	public final static String NAMESPACE_PROTOCOL = "protocol";
	public final static String APPLICATION_ASIMOV = "asimov";

	private static final long serialVersionUID = 1L;
	
	/*
	 * Constructors
	 */

	public PolicyTO() {
		super();
	}

	public PolicyTO(String name, String value) {
		super();
		setName(name);
		setValue(value);
	}

	public PolicyTO(String name, String value, List children) {
		super();
		setName(name);
		setValue(value);
		setChildren(children);
	}

	public PolicyTO(IntArrayMap otherMap) {
		super(otherMap);
	}

	/*
	 * Public methods
	 */

	public String getName () {
		return  getString(Z7Constants.Z7_KEY_PM_POLICY_NAME);
	}
	public void setName (String policyName) {
		put(Z7Constants.Z7_KEY_PM_POLICY_NAME, policyName);
	}
	public String getValue () {
		return getString(Z7Constants.Z7_KEY_PM_POLICY_VALUE);
	}
	public void setValue (String policyValue) {
		put(Z7Constants.Z7_KEY_PM_POLICY_VALUE, policyValue);
	}
	public List getChildren() {
		return getList(Z7Constants.Z7_KEY_PM_POLICY_LIST);
	}
	public void setChildren (List policyList) {
		put(Z7Constants.Z7_KEY_PM_POLICY_LIST, policyList);
	}
	public boolean hasChildren() {
		// Needs both the key and a non-null value, so children explicitly set to null count as
		// none, while an empty list still counts as children.
		return containsKey(Z7Constants.Z7_KEY_PM_POLICY_LIST) && get(Z7Constants.Z7_KEY_PM_POLICY_LIST) != null;
	}
	
	public boolean equals(Object obj) {
		boolean b;
	
		// Only name, value and children are compared, so two nodes that differ only in other keys
		// are equal.
		if (obj != null && obj instanceof PolicyTO) {
			PolicyTO a = this;
			PolicyTO b1 = (PolicyTO) obj;
			
			b = 
				((a.getName() == null && b1.getName() == null) || (a.getName() != null && a.getName().equals(b1.getName()))) &&
				((a.getValue() == null && b1.getValue() == null) || (a.getValue() != null && a.getValue().equals(b1.getValue()))) &&
				a.childrenEquals(b1);
		} else {
			// Any argument that is not a PolicyTO, null included, goes to the map's own equals.
			b = super.equals(obj);
		}
		
		return b;
	}

	private boolean childrenEquals(PolicyTO a) {
		boolean equals = true;
		List aChildren = getChildren();
		List bChildren = a.getChildren();
		
		// Two null lists are equal, and one null list or different sizes, such as [x] against [x,
		// y], are not; otherwise elements are compared in order with their own equals, so [x, y]
		// against [y, x] is unequal.
		if(!(aChildren == null && bChildren == null)) {
			if(!(aChildren != null && bChildren != null && aChildren.size() == bChildren.size())) {
				equals = false;
			}
			else {
				for(int i = 0; i < aChildren.size(); i++) {
					if(!aChildren.get(i).equals(bChildren.get(i))) {
						equals = false;
						break;
					}
				}
			}
		}
		
		return equals;
	}
}
