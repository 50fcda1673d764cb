/*
 * Holds one settings message made of four ordered collections: advertised service states, service
 * setup states, setting limits and setting values. It also carries a response flag and an opaque
 * token. The add methods and merge update an entry with the same key in place or append a new one.
 * Setting values live both in a list, which fixes wire and split order, and in a hash map used for
 * lookup, and every method that changes them updates both. split halves a message, and serialize
 * and deserialize handle a version byte followed by four count-prefixed sections.
 */
package com.pelvitec.setting;

import com.pelvitec.util.Z7Result;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class Z7AccountServiceMessage 
{
	private Logger				m_logger;
	private byte				m_version;
	private boolean				m_response;
	private Object				m_token;
	private List				m_serviceAdvertisementList;
	private List				m_serviceSetupList;
	private List				m_settingLimitsList;
	private List				m_settingValueList;
	/**
	 * Indexes the same Z7SettingValue objects keyed by themselves, so lookups depend on the key's
	 * equals and hashCode; it must hold exactly the entries of m_settingValueList.
	 */
	private HashMap				m_settingsValues;

	/**
	 * Sets every field to a default and then applies the arguments; the version always starts at
	 * 0, the only version deserialize accepts.
	 */
	public Z7AccountServiceMessage(boolean response,Object token) {
		m_logger = Logger.getLogger("com.pelvitec.setting.Z7AccountServiceMessage"); 
		m_version = 0;
		m_response = false;
		m_token = null;
		m_serviceAdvertisementList = null;
		m_serviceSetupList = null;
		m_settingLimitsList = null;
		m_settingValueList = null;
		m_settingsValues = null;

		m_response = response;
		m_token = token;
		m_serviceAdvertisementList = new ArrayList();
		m_serviceSetupList = new ArrayList();
		m_settingLimitsList = new ArrayList();
		m_settingValueList = new ArrayList();
		m_settingsValues = new HashMap();
		return;
	}

	public Z7AccountServiceMessage() {
		// split uses this constructor, so a split-off half gets response false and an Integer 0
		// token rather than the source message's flag and token.
		this(false,new Integer(0));
		return;
	}

	public Z7AccountServiceMessage(boolean response) {
		this(response,new Integer(0));
		return;
	}

	public void setResponse(boolean response) {
		m_response = response;
		return;
	}
	
	public boolean isResponse() {
		return m_response;
	}
	
	public void setToken(Object token) {
		m_token = token;
		return;
	}
	
	public Object getToken() {
		return m_token;
	}

	public List getServiceAdvertisementList() {
		return m_serviceAdvertisementList;
	}
	
	/**
	 * Keeps one entry per content id. For example, adding id 7 with state 1 and then id 7 with
	 * state 4 leaves a single entry for 7 holding 4.
	 */
	public void addAdvertisedService(short contentId,byte state) {
		Z7ServiceState	serviceState;
		Z7ServiceState	serviceStateToMerge;
		boolean			found = false;
		int				i;
		
		serviceStateToMerge = new Z7ServiceState(contentId,state);
		// Scans from the end and stops at the first match, so only one entry is updated even if
		// duplicates exist.
		for(i=m_serviceAdvertisementList.size(); i-- > 0 && !found;) {
			serviceState = (Z7ServiceState)m_serviceAdvertisementList.get(i);
			if( serviceState.getContentId() == serviceStateToMerge.getContentId() ) {
				serviceState.setState(serviceStateToMerge.getState());
				found = true;
			}
		}
		if( !found ) {
			m_serviceAdvertisementList.add(serviceStateToMerge);
		}
		return;
	}

	public int getNumberOfServiceSetups() {
		return m_serviceSetupList.size();
	}
	
	/**
	 * An index outside 0..size-1 makes List.get throw IndexOutOfBoundsException.
	 */
	public Z7ServiceState getServiceSetup(short index) {
		return (Z7ServiceState)m_serviceSetupList.get(index);
	}
	
	public void addServiceState(short contentId,byte state) {
		Z7ServiceState	serviceState;
		Z7ServiceState	serviceStateToMerge;
		boolean			found = false;
		int				i;
		
		serviceStateToMerge = new Z7ServiceState(contentId,state);
		for(i=m_serviceSetupList.size(); i-- > 0 && !found;) {
			serviceState = (Z7ServiceState)m_serviceSetupList.get(i);
			if( serviceState.getContentId() == serviceStateToMerge.getContentId() ) {
				serviceState.setState(serviceStateToMerge.getState());
				found = true;
			}
		}
		if( !found ) {
			m_serviceSetupList.add(serviceStateToMerge);
		}
		return;
	}

	public int getNumberOfSettingLimits() {
		return m_settingLimitsList.size();
	}
	
	public Z7SettingLimits getSettingLimits(short index) {
		return (Z7SettingLimits)m_settingLimitsList.get(index);
	}
	
	/**
	 * Builds a limits entry from the setting's content id, context and property. It then replaces
	 * the low and high limits of an entry that Z7SettingLimits.equals reports equal, or appends
	 * the new entry.
	 */
	public void addSettingLimits(Z7Setting setting,Object low,Object high) {
		Z7SettingLimits settingLimits;
		Z7SettingLimits settingLimitsToMerge;
		boolean			found = false;
		int				i;
		
		settingLimitsToMerge = new Z7SettingLimits(setting.getContentId(),setting.getContext(),setting.getProperty(),low,high);
		for(i=m_settingLimitsList.size(); i-- > 0 && !found;) {
			settingLimits = (Z7SettingLimits)m_settingLimitsList.get(i);
			if( settingLimits.equals(settingLimitsToMerge) ) {
				settingLimits.setLowLimit(settingLimitsToMerge.getLowLimit());
				settingLimits.setHighLimit(settingLimitsToMerge.getHighLimit());
				found = true;
			}
		}
		if( !found ) {
			m_settingLimitsList.add(settingLimitsToMerge);
		}
		return;
	}

	public int getNumberOfSettingValues() {
		return m_settingValueList.size();
	}
	
	public Z7SettingValue getSettingValue(short index) {
		return (Z7SettingValue)m_settingValueList.get(index);
	}
	
	/**
	 * Looks up the map with a Z7Setting as key, so it finds only a value whose hashCode and equals
	 * match the given setting's; it returns null otherwise.
	 */
	public Z7SettingValue getSettingValue(Z7Setting setting) {
		return (Z7SettingValue)m_settingsValues.get(setting);
	}
	
	/**
	 * An existing value gets the new value and flags in place and keeps its list position;
	 * otherwise the new entry is added to both the list end and the map.
	 */
	public void addSettingValue(Z7Setting setting,Object value,short flags) {
		Z7SettingValue	settingValue;
		Z7SettingValue	settingValueToMerge;
		
		settingValueToMerge = new Z7SettingValue(setting.getContentId(),setting.getContext(),setting.getProperty(),value,flags);
		settingValue = (Z7SettingValue)m_settingsValues.get(settingValueToMerge);
		if( settingValue != null ) {
			settingValue.setValue(settingValueToMerge.getValue());
			settingValue.setFlags(settingValueToMerge.getFlags());
		} else {
			m_settingValueList.add(settingValueToMerge);
			m_settingsValues.put(settingValueToMerge,settingValueToMerge);
		}
		return;
	}

	/**
	 * First rejects the whole merge, returning false with nothing changed, if a content id is in
	 * both setup lists with different states and one of them is disabled. Otherwise it updates or
	 * appends into all four collections and returns true. The other message is read last to first,
	 * so entries missing here are appended in reverse of their order there, as new wrapper
	 * objects.
	 */
	public boolean merge(Z7AccountServiceMessage message) {
		Z7ServiceState	serviceState;
		Z7ServiceState	serviceStateToMerge;
		Z7SettingLimits settingLimits;
		Z7SettingLimits settingLimitsToMerge;
		Z7SettingValue	settingValue;
		Z7SettingValue	settingValueToMerge;
		boolean			merged = true;
		boolean			found;
		int				i;
		int				j;
		
		// A service that is disabled on one side and not on the other cannot be merged
		for(i=message.m_serviceSetupList.size(); i-- > 0;) {
			serviceStateToMerge = (Z7ServiceState)message.m_serviceSetupList.get(i);
			for(j=m_serviceSetupList.size(); j-- > 0;) {
				serviceState = (Z7ServiceState)m_serviceSetupList.get(j);
				// For example, content 5 DISABLED (0) here against 5 ENABLED (1) there fails the
				// merge; ENABLED against PAUSED, or two equal states, pass.
				if( (serviceState.getContentId() == serviceStateToMerge.getContentId()) &&
					(serviceState.getState() != serviceStateToMerge.getState()) &&
					((serviceState.getState() == Z7SettingConstants.Z7_SERVICE_STATE_DISABLED) ||
					 (serviceStateToMerge.getState() == Z7SettingConstants.Z7_SERVICE_STATE_DISABLED)) ) {
					merged = false;
					// Setting i to 0 makes the outer i-- > 0 test false, so together with break
					// both loops end at the first conflict.
					i = 0;
					break;
				}
			}
		}
		if( merged ) {
			for(i=message.m_serviceAdvertisementList.size(); i-- > 0;) {
				serviceStateToMerge = (Z7ServiceState)message.m_serviceAdvertisementList.get(i);
				found = false;
				for(j=m_serviceAdvertisementList.size(); j-- > 0 && !found;) {
					serviceState = (Z7ServiceState)m_serviceAdvertisementList.get(j);
					if( serviceState.getContentId() == serviceStateToMerge.getContentId() ) {
						serviceState.setState(serviceStateToMerge.getState());
						found = true;
					}
				}
				if( !found ) {
					m_serviceAdvertisementList.add(new Z7ServiceState(serviceStateToMerge.getContentId(),serviceStateToMerge.getState()));
				}
			}
			for(i=message.m_serviceSetupList.size(); i-- > 0;) {
				serviceStateToMerge = (Z7ServiceState)message.m_serviceSetupList.get(i);
				found = false;
				for(j=m_serviceSetupList.size(); j-- > 0 && !found;) {
					serviceState = (Z7ServiceState)m_serviceSetupList.get(j);
					if( serviceState.getContentId() == serviceStateToMerge.getContentId() ) {
						serviceState.setState(serviceStateToMerge.getState());
						found = true;
					}
				}
				if( !found ) {
					m_serviceSetupList.add(new Z7ServiceState(serviceStateToMerge.getContentId(),serviceStateToMerge.getState()));
				}
			}
			for(i=message.m_settingLimitsList.size(); i-- > 0;) {
				settingLimitsToMerge = (Z7SettingLimits)message.m_settingLimitsList.get(i);
				found = false;
				for(j=m_settingLimitsList.size(); j-- > 0 && !found;) {
					settingLimits = (Z7SettingLimits)m_settingLimitsList.get(j);
					if( settingLimits.equals(settingLimitsToMerge) ) {
						settingLimits.setLowLimit(settingLimitsToMerge.getLowLimit());
						settingLimits.setHighLimit(settingLimitsToMerge.getHighLimit());
						found = true;
					}
				}
				if( !found ) {
					m_settingLimitsList.add(new Z7SettingLimits(settingLimitsToMerge.getContentId(),
										settingLimitsToMerge.getContext(),settingLimitsToMerge.getProperty(),
										settingLimitsToMerge.getLowLimit(),settingLimitsToMerge.getHighLimit()));
				}
			}
			// Values are matched through this message's map instead of a list scan, and a new
			// value goes into both the list and the map.
			for(i=message.m_settingValueList.size(); i-- > 0;) {
				settingValueToMerge = (Z7SettingValue)message.m_settingValueList.get(i);
				settingValue = (Z7SettingValue)m_settingsValues.get(settingValueToMerge);
				if( settingValue != null ) {
					settingValue.setValue(settingValueToMerge.getValue());
					settingValue.setFlags(settingValueToMerge.getFlags());
				} else {
					settingValue = new Z7SettingValue(settingValueToMerge.getContentId(),settingValueToMerge.getContext(),settingValueToMerge.getProperty(),settingValueToMerge.getValue(),settingValueToMerge.getFlags());
					m_settingValueList.add(settingValue);
					m_settingsValues.put(settingValue,settingValue);
				}
			}
		}
		return merged;
	}
	
	/**
	 * Moves the upper half of each collection, split at size / 2, into a new message and truncates
	 * this one. For example, five limits split at 2: this message keeps entries 0 and 1, and the
	 * new one gets 2, 3 and 4. A single entry moves entirely. Entries are moved, not copied, so
	 * each ends up in exactly one message.
	 */
	public Z7AccountServiceMessage split() {
		Z7AccountServiceMessage	newMessage;
		int						splitIndex;
		int						i;

		newMessage = new Z7AccountServiceMessage();
		splitIndex = m_serviceAdvertisementList.size() / 2;
		for(i=splitIndex; i < m_serviceAdvertisementList.size(); i++) {
			newMessage.m_serviceAdvertisementList.add(m_serviceAdvertisementList.get(i));
		}
		// Removing from the end avoids shifting elements and stops once splitIndex entries remain.
		while(m_serviceAdvertisementList.size() > splitIndex) {
			m_serviceAdvertisementList.remove(m_serviceAdvertisementList.size()-1);
		}
		splitIndex = m_serviceSetupList.size() /2;
		for(i=splitIndex; i < m_serviceSetupList.size(); i++) {
			newMessage.m_serviceSetupList.add(m_serviceSetupList.get(i));
		}
		while(m_serviceSetupList.size() > splitIndex) {
			m_serviceSetupList.remove(m_serviceSetupList.size()-1);
		}
		splitIndex = m_settingLimitsList.size() /2;
		for(i=splitIndex; i < m_settingLimitsList.size(); i++) {
			newMessage.m_settingLimitsList.add(m_settingLimitsList.get(i));
		}
		while(m_settingLimitsList.size() > splitIndex) {
			m_settingLimitsList.remove(m_settingLimitsList.size()-1);
		}
		splitIndex = m_settingValueList.size() /2;
		for(i=splitIndex; i < m_settingValueList.size(); i++) {
			newMessage.m_settingValueList.add(m_settingValueList.get(i));
			// Moved values are registered in the new map here and removed from this map below, so
			// both map-list pairs stay consistent.
			newMessage.m_settingsValues.put(m_settingValueList.get(i),m_settingValueList.get(i));
		}
		while(m_settingValueList.size() > splitIndex) {
			Z7SettingValue	setting;
			setting = (Z7SettingValue)m_settingValueList.remove(m_settingValueList.size()-1);
			m_settingsValues.remove(setting);
		}
		return newMessage;
	}

	/**
	 * Writes the version byte. Then, for advertisements, setups, limits and values in that order,
	 * it writes a big-endian 16-bit count followed by each entry's encoding. Writing stops at the
	 * first entry whose serialize fails, and that result is returned. An IOException is logged and
	 * reported as Z7_E_SERIALIZE_FAILURE.
	 */
	public Z7Result serialize(OutputStream outputStream) {
		DataOutputStream	os = new DataOutputStream(outputStream);
		Z7Result			result = Z7Result.Z7_OK;
		short				size;
		int					i;
		
		try {
			os.writeByte(m_version);
			// The count is truncated to a signed short, and that truncated value also bounds the
			// loop below.
			size = (short)(m_serviceAdvertisementList.size());
			if( Z7Result.Z7_SUCCEEDED(result) ) {
				os.writeShort(size);
			}
			for(i=0; (i < size) && Z7Result.Z7_SUCCEEDED(result); i++) {
				// Entries write to the underlying stream rather than through os; DataOutputStream
				// does not buffer, so the bytes stay in order.
				result = ((Z7ServiceState)m_serviceAdvertisementList.get(i)).serialize(outputStream);
			}
			size = (short)(m_serviceSetupList.size());
			if( Z7Result.Z7_SUCCEEDED(result) ) {
				os.writeShort(size);
			}
			for(i=0; (i < size) && Z7Result.Z7_SUCCEEDED(result); i++) {
				result = ((Z7ServiceState)m_serviceSetupList.get(i)).serialize(outputStream);
			}
			size = (short)(m_settingLimitsList.size());
			if( Z7Result.Z7_SUCCEEDED(result) ) {
				os.writeShort(size);
			}
			for(i=0; (i < size) && Z7Result.Z7_SUCCEEDED(result); i++) {
				result = ((Z7SettingLimits)m_settingLimitsList.get(i)).serialize(outputStream);
			}
			size = (short)(m_settingValueList.size());
			if( Z7Result.Z7_SUCCEEDED(result) ) {
				os.writeShort(size);
			}
			for(i=0; (i < size) && Z7Result.Z7_SUCCEEDED(result); i++) {
				result = ((Z7SettingValue)m_settingValueList.get(i)).serialize(outputStream);
			}
		}
		catch (IOException e) {
			m_logger.warn("error serializing Z7AccountServiceMessage",e);
			result = Z7Result.Z7_E_SERIALIZE_FAILURE;
		}
		return result;
	}

	/**
	 * Reads the serialize layout, replacing this message's contents. A version other than 0
	 * returns Z7_E_DESERIALIZE_FAILURE with all collections empty. A failing entry is not added,
	 * and no entries load after a failure, so a failed read leaves a partial message.
	 */
	public Z7Result deserialize(InputStream inputStream) {
		DataInputStream	is = new DataInputStream(inputStream);
		Z7Result		result = Z7Result.Z7_OK;
		short			size;
		int				i;

		// Clearing first keeps old entries from mixing with newly read ones, and the map is
		// cleared with the list.
		m_serviceAdvertisementList.clear();
		m_serviceSetupList.clear();
		m_settingLimitsList.clear();
		m_settingValueList.clear();
		m_settingsValues.clear();
		try {
			m_version = is.readByte();
			if( m_version != 0 ) {
				result = Z7Result.Z7_E_DESERIALIZE_FAILURE;
			} else {
				size = is.readShort();
				for(i=0; (i < size) && Z7Result.Z7_SUCCEEDED(result); i++) {
					Z7ServiceState	service = new Z7ServiceState();
					result = service.deserialize(inputStream);
					if( Z7Result.Z7_SUCCEEDED(result) ) {
						m_serviceAdvertisementList.add(service);
					}
				}
				size = is.readShort();
				for(i=0; (i < size) && Z7Result.Z7_SUCCEEDED(result); i++) {
					Z7ServiceState	service = new Z7ServiceState();
					result = service.deserialize(inputStream);
					if( Z7Result.Z7_SUCCEEDED(result) ) {
						m_serviceSetupList.add(service);
					}
				}
				size = is.readShort();
				for(i=0; (i < size) && Z7Result.Z7_SUCCEEDED(result); i++) {
					Z7SettingLimits settingLimits = new Z7SettingLimits();
					result = settingLimits.deserialize(inputStream);
					if( Z7Result.Z7_SUCCEEDED(result) ) {
						m_settingLimitsList.add(settingLimits);
					}
				}
				size = is.readShort();
				for(i=0; (i < size) && Z7Result.Z7_SUCCEEDED(result); i++) {
					Z7SettingValue settingValue = new Z7SettingValue();
					result = settingValue.deserialize(inputStream);
					if( Z7Result.Z7_SUCCEEDED(result) ) {
						m_settingValueList.add(settingValue);
						m_settingsValues.put(settingValue,settingValue);
					}
				}
			}
		}
		catch (IOException e) {
			m_logger.warn("error deserializing Z7AccountServiceMessage",e);
			result = Z7Result.Z7_E_DESERIALIZE_FAILURE;
		}
		return result;
	}
}
