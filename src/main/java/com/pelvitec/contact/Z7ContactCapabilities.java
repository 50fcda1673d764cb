/*
 * Records, per contact field id, which parameter combinations are supported, each with a default
 * value and an occurrence count where -1 means unlimited. Each field id maps to a list of small
 * int-keyed entries: parameters under key 0, default value under 1 and count under 2. Stored
 * parameters may be a Z7ContactParameter, a String or a List, and are converted to
 * Z7ContactParameter whenever they are read. addSupportedField fills these entries,
 * getFieldDefaultValue and getSupportedParameterCombinations read them, and combine intersects two
 * capability sets using both.
 */
package com.pelvitec.contact;

import com.pelvitec.util.IntArrayMap;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class Z7ContactCapabilities extends IntArrayMap {

	// class for holding the capabilities for contact fields
	public static final int FIELD_OCCURRENCE_COUNT_UNLIMITED = -1;
	
	/**
	 * Keys inside each per-combination entry of a field's list.
	 */
	private static final int Z7_CONTACT_CAPS_PARAMETER_FIELD=0;
	private static final int Z7_CONTACT_CAPS_DEFAULT_VALUE_FIELD=1;
	private static final int Z7_CONTACT_CAPS_OCCURRENCES_FIELD=2;

	public Z7ContactCapabilities() {
		
	}
	
	public Z7ContactCapabilities(IntArrayMap capabilities) {
		super(capabilities);
	}
	
	// each field holds a list of structures, one per particular combination of parameters
	
	public void addSupportedField(int fieldId, Object defaultValue, int numberOfOccurrencesSupported, Z7ContactParameter parameterMap) {
		// Adds or updates one combination. If an entry with equivalent parameters exists, its
		// default and count are overwritten, so repeated calls never duplicate a combination;
		// otherwise a new entry holding parameterMap itself is appended.
		List field = (List)get(fieldId);
		IntArrayMap fieldParameterCombo =null;
		if (field != null) {
			//look through to find the parameters
			for (int j = 0; j < field.size(); j++) {
				IntArrayMap fpc = (IntArrayMap)field.get(j);
				Object paramField = fpc.get(Z7_CONTACT_CAPS_PARAMETER_FIELD);
				Z7ContactParameter parameters;
				// Stored parameters are compared as Z7ContactParameter, wrapping String or List
				// forms; any other type ends the call with a RuntimeException.
				if (paramField instanceof Z7ContactParameter) {	
					parameters = (Z7ContactParameter)paramField;
				} else if (paramField instanceof String) {
					parameters = new Z7ContactParameter((String)paramField);
				} else if (paramField instanceof List){
					parameters = new Z7ContactParameter((List)paramField);
				} else {
					throw new RuntimeException("addSupportedField: unknown parameter type: "+paramField.getClass().getName());
				}
				if (parameters.equivalent(parameterMap)) {
					//found the parameter match
					fieldParameterCombo = fpc;
					break;
				}
			}
		} else {
			//does not exist
			field = new ArrayList();
			put(fieldId, field);
		}
		if (fieldParameterCombo == null) {
			fieldParameterCombo = new IntArrayMap();
			fieldParameterCombo.put(Z7_CONTACT_CAPS_PARAMETER_FIELD, parameterMap);
			field.add(fieldParameterCombo);
		}
		// Set after the lookup so that both new and existing entries receive the count and the
		// default.
		fieldParameterCombo.put(Z7_CONTACT_CAPS_OCCURRENCES_FIELD, new Integer(numberOfOccurrencesSupported));
		fieldParameterCombo.put(Z7_CONTACT_CAPS_DEFAULT_VALUE_FIELD, defaultValue);
	}

	/**
	 * Builds the parameter set from the first parameterCount strings of params, which must hold at
	 * least that many, then delegates.
	 */
	public void addSupportedField(int fieldId, Object defaultValue, int numberOfOccurrencesSupported, int parameterCount, String []params) {

		Z7ContactParameter parameters = new Z7ContactParameter();
		for (int i = 0; i < parameterCount; i++) {
			parameters.ensureValueExists(params[i]);
		}
		
		addSupportedField(fieldId, defaultValue, numberOfOccurrencesSupported, parameters);
	}

	public List getSupportedFields() {
		List supportedFields = new ArrayList();
		for (int i = 0; i < size(); i++) {
			supportedFields.add(new Integer(getKeyAt(i)));
		}
		return supportedFields;
	}

	/**
	 * Returns one Z7ContactParameter per entry, or an empty list for an unknown field. Stored
	 * objects are returned as they are, while List and String forms are wrapped in new objects.
	 * Entries of other types are only logged and left out, so the result can be shorter than the
	 * entry list.
	 */
	public List getSupportedParameterCombinations(int fieldId) {
		Logger logger = Logger.getLogger("Z7ContactCapabilities");
		
		List field = (List)get(fieldId);
		List parameterMaps = new ArrayList();
		if (field == null || field.size()==0) {
			// nothing
		} else {
			for (int j = 0; j < field.size(); j++) {
				IntArrayMap fpc = (IntArrayMap)field.get(j);
				Object paramField = fpc.get(Z7_CONTACT_CAPS_PARAMETER_FIELD);
				if (paramField instanceof Z7ContactParameter) {
					parameterMaps.add((Z7ContactParameter)paramField);
				} else if (paramField instanceof List) {
					parameterMaps.add(new Z7ContactParameter((List)paramField));
				} else if (paramField instanceof String) {
					parameterMaps.add(new Z7ContactParameter((String)paramField));
				} else {
					logger.warn("unsupported parameter type, we can support Lists and Strings...");
				}
			}
		}
		return parameterMaps;
	}
	
	//return the default values at that level and a map of parameters if within list
	public boolean getFieldDefaultValue(int fieldId, Object []defaultValue, int []pNumberOfOccurrencesSupported, Z7ContactParameter parameterMap) {
		// Scans entries in list order and stops at the first whose parameters contain ANY or are
		// equivalent to parameterMap. It writes that entry's default to defaultValue[0] and its
		// count (0 if none is stored) to pNumberOfOccurrencesSupported[0], so an earlier ANY entry
		// answers every query. Entries without parameters are skipped; on no match it returns
		// false and leaves both arrays untouched.
		boolean found = false;
		List field = (List)get(fieldId);
		if (field != null) {
			for (int j = 0; j < field.size(); j++) {
				IntArrayMap fpc = (IntArrayMap)field.get(j); 
				Object paramField = fpc.get(Z7_CONTACT_CAPS_PARAMETER_FIELD);
				if (paramField != null) {
					Z7ContactParameter parameters;
					if (paramField instanceof Z7ContactParameter) {	
						parameters = (Z7ContactParameter)paramField;
					} else if (paramField instanceof List){
						parameters = new Z7ContactParameter((List)paramField);
					} else if (paramField instanceof String) {
						parameters = new Z7ContactParameter((String)paramField);
					} else {
						throw new RuntimeException("getFieldDefaultValue: unknown parameter type: "+paramField.getClass().getName());
					}
					if (parameters.hasValue("ANY") || parameters.equivalent(parameterMap)) {
						defaultValue[0] = fpc.get(Z7_CONTACT_CAPS_DEFAULT_VALUE_FIELD);
						pNumberOfOccurrencesSupported[0] = fpc.getInt(Z7_CONTACT_CAPS_OCCURRENCES_FIELD, 0);
						return true;
					}
				}
			}
		}
		return found;
	}
	
	public boolean getFieldDefaultValue(int fieldId, Object []defaultValue, int []pNumberOfOccurrencesSupported, int parameterCount, String []params) {

		Z7ContactParameter parameters = new Z7ContactParameter();
		for (int i = 0; i < parameterCount; i++) {
			parameters.ensureValueExists(params[i]);
		}
		return getFieldDefaultValue(fieldId, defaultValue, pNumberOfOccurrencesSupported, parameters);
	}
	
	public static Object constructDefaultNameValue(String surname, String givenName, String middleName, String prefix, String generation) {
		IntArrayMap nameValue = new IntArrayMap();
		nameValue.put(0, surname);
		nameValue.put(1, givenName);
		nameValue.put(2, middleName);
		nameValue.put(3, prefix);
		nameValue.put(4, generation);
		return nameValue;
	}
	
	public static Object constructDefaultCompanyValue(String department, String company) {
		IntArrayMap companyValue = new IntArrayMap();
		// Keys are positional, so company is at 0 and department at 1 whatever the put order.
		companyValue.put(1, department);
		companyValue.put(0, company);
		return companyValue;
	}
	
	public static Object constructDefaultAddressValue(String poBox, String extended, String street, String city, String state, String zipCode, String country) {
		IntArrayMap addressValue = new IntArrayMap();
		addressValue.put(0, poBox);
		addressValue.put(1, extended);
		addressValue.put(2, street);
		addressValue.put(3, city);
		addressValue.put(4, state);
		addressValue.put(5, zipCode);
		addressValue.put(6, country);
		return addressValue;
	}
	
	public static Z7Contact constructDefaultContactValue(String formattedName) {
		Z7Contact contact = new Z7Contact();
		contact.forceDefaultValue(0, formattedName);
		return contact;
	}
	
	/**
	 * A null source returns destination unchanged, possibly null, and a null destination returns
	 * the source object itself. A new set holding only shared combinations is built only when both
	 * sets exist.
	 */
	public static Z7ContactCapabilities combine(Z7ContactCapabilities source, Z7ContactCapabilities destination) {
		if (source != null) {
			if (destination == null) {
				destination = source; // avoid processing when destination is empty
			} else {
				Z7ContactCapabilities combinedCaps = new Z7ContactCapabilities();

				List sourceFields = source.getSupportedFields();

				// First pass: each non-ANY source combination that destination also answers,
				// possibly through a destination ANY entry, is added with the source default. The
				// source lookup can return an earlier source ANY entry's values rather than this
				// combination's own.
				for (int i = 0; i < sourceFields.size(); i++) {
					int fieldId = ((Integer)sourceFields.get(i)).intValue();
					List sourceParameterTypes = source.getSupportedParameterCombinations(fieldId);
					for (int j = 0; j < sourceParameterTypes.size(); j++) {
						Z7ContactParameter parameters = (Z7ContactParameter)sourceParameterTypes.get(j);
						if (!parameters.hasValue("ANY")) {
							Object []defaultValue = new Object[]{null};
							Object []destDefaultValue = new Object[]{null};
							int []sourceOccurrenceCount = new int [] {0};
							int []destinationOccurrenceCount = new int [] {0};

							
							source.getFieldDefaultValue(fieldId, defaultValue, sourceOccurrenceCount, parameters);
							// Counts combine as a minimum, with -1 yielding to the other side.
							// Source -1 and destination 3 gives 3, source 2 and destination 5
							// gives 2, and both -1 gives -1.
							if (destination.getFieldDefaultValue(fieldId, destDefaultValue, destinationOccurrenceCount, parameters)) {
								// this will be a min of the source & destination
								if (sourceOccurrenceCount[0] == FIELD_OCCURRENCE_COUNT_UNLIMITED) {
									combinedCaps.addSupportedField(fieldId, defaultValue[0], destinationOccurrenceCount[0], parameters);
								} else if (destinationOccurrenceCount[0] == FIELD_OCCURRENCE_COUNT_UNLIMITED) {
									combinedCaps.addSupportedField(fieldId, defaultValue[0], sourceOccurrenceCount[0], parameters);
								} else {
									combinedCaps.addSupportedField(fieldId, defaultValue[0], Math.min(sourceOccurrenceCount[0], destinationOccurrenceCount[0]), parameters);
								}
							}
						}
					}
				}
				// Second pass: destination combinations not yet in the result, such as ones the
				// source matches only through its ANY entry, are added with the destination
				// default. ANY combinations are never copied into the result.
				List destFields = destination.getSupportedFields();

				for (int i = 0; i < destFields.size(); i++) {
					int fieldId = ((Integer)destFields.get(i)).intValue();
					List destParameterTypes = destination.getSupportedParameterCombinations(fieldId);

					for (int j = 0; j < destParameterTypes.size(); j++) {
						
						Z7ContactParameter parameters = (Z7ContactParameter)destParameterTypes.get(j);
						if (!parameters.hasValue("ANY")) {
							Object []sourceDefaultValue = new Object[]{null};
							Object []destinationDefaultValue = new Object[]{null};
							int []sourceOccurrenceCount = new int [] {0};
							int []destinationOccurrenceCount = new int [] {0};

							if (!combinedCaps.getFieldDefaultValue(fieldId, sourceDefaultValue, sourceOccurrenceCount, parameters)) {

								// Here sourceOccurrenceCount receives the destination's count and
								// destinationOccurrenceCount the source's. The minimum rule is
								// symmetric, so the counts combine as in the first pass, and the
								// destination default is the one stored.
								destination.getFieldDefaultValue(fieldId, destinationDefaultValue, sourceOccurrenceCount, parameters);
								if (source.getFieldDefaultValue(fieldId, sourceDefaultValue, destinationOccurrenceCount, parameters)) {
									if (sourceOccurrenceCount[0] == FIELD_OCCURRENCE_COUNT_UNLIMITED) {
										combinedCaps.addSupportedField(fieldId, destinationDefaultValue[0], destinationOccurrenceCount[0], parameters);
									} else if (destinationOccurrenceCount[0] == FIELD_OCCURRENCE_COUNT_UNLIMITED) {
										combinedCaps.addSupportedField(fieldId, destinationDefaultValue[0], sourceOccurrenceCount[0], parameters);
									} else {
										combinedCaps.addSupportedField(fieldId, destinationDefaultValue[0], Math.min(sourceOccurrenceCount[0], destinationOccurrenceCount[0]), parameters);
									}
								} 
							}
						}
					}
				}

				destination = combinedCaps;
			}
		} 
		return destination;
	}
}
