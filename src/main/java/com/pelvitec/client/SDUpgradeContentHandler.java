/*
 * Runs the client side of upgrade checks and upgrade package downloads over the transport.
 * checkUpgrades sends the local versions, platform id, brand id and locale to the resource
 * service. A reply with content id 7 and command 2 clears the stored upgrade state and any partial
 * package, records the offered version, resource id and type, raises a callback and completes the
 * task. downloadNextUpgradePiece then asks for the next chunk from the saved offset. Each content
 * id 254 command 5 reply appends its bytes to the package file and saves progress in the upgrade
 * configuration. Tasks are looked up through the transport token, which is cast to an Integer.
 */
package com.pelvitec.client;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.pelvitec.Z7.common.BuildInfo;
import com.pelvitec.Z7.common.UnsharedCommon;
import com.pelvitec.Z7.common.UpgradeUtility;
import com.pelvitec.Z7.service.settings.ServerSettings;
import com.pelvitec.Z7.service.settings.UpgradeConfiguration;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;
import com.pelvitec.client.connection.ConnectionContext;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.transport.Z7TransportContentHandler;
import com.pelvitec.transport.Z7TransportDeliveryObserver;
import com.pelvitec.transport.Z7TransportMultiplexer;
import com.pelvitec.transport.Z7TransportPacketHeader;
import com.pelvitec.transport.Z7TransportSettings;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Marshaller;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Locale;

/**
 * 
 * Content handler for handling upgrades.
 * 
 */
public class SDUpgradeContentHandler implements Z7TransportContentHandler
{
	private final static String TAG = "SDUpgradeContentHandler";
	
	protected final Z7TransportMultiplexer m_transport;
	private final ConnectionContext m_context;
	private TaskManager m_taskManager;
	protected final Z7TransportSettings m_settings;	
	/**
	 * Built from the NOC id with service 7 and instance 0. Upgrade checks go to this address, and
	 * chunk requests reuse its NOC id.
	 */
	public final Z7TransportAddress m_resourceServiceAddress;
	private ServerSettings m_serverSettings;
	private UpgradeConfiguration m_upgradeConfiguration;
	
	/**
	 * Keys of a version map, used both when sending the local versions and when reading the
	 * offered version from a reply.
	 */
	private final static int VERSION_MAJOR_KEY = 0;
	private final static int VERSION_BUILD_MAJOR_KEY = 1;
	private final static int VERSION_BUILD_MINOR_KEY = 2;

	private final static int VERSION_BRANCH_IDENTIFIER_KEY = 3;
	private static final String PLATFORM_UID_1 = "android";
	private static final String PLATFORM_UID_2 = "android2x";

	/**
	 * Sent as the requested length of each piece; the reply is written at whatever length it
	 * carries.
	 */
	private static final Integer UPGRADE_CHUNK_SIZE = new Integer(32768);

	public SDUpgradeContentHandler(ConnectionContext context, int nocId)
	{
		m_context = context;
		m_transport = context.getTransport();
		m_taskManager = context.getTaskManager();
		m_settings = context.getTransportSettings();
		m_resourceServiceAddress = new Z7TransportAddress(nocId, 7, (byte) 0);
		m_serverSettings = context.getServerSettings();
		m_upgradeConfiguration = context.getUpgradeConfiguration();
	}

	@Override
	public Z7Result dataReceived(Object token, Z7TransportPacketHeader header, short service, short command, InputStream data)
	{
		Z7Logger.w(TAG, "Not handling data");
		return Z7Result.Z7_E_UNSUPPORTED;
	}

	@Override
	public Z7Result requestReceived(Object token, Z7TransportPacketHeader header, short service, short command, InputStream data)
	{
		Z7Logger.w(TAG, "Not handling requests");
		return Z7Result.Z7_E_UNSUPPORTED;
	}

	@Override
	public Z7Result responseReceived(Object token, Z7TransportPacketHeader header, short service, short command, InputStream data)
	{
		// Turn the incoming data into an IntArrayMap:
		SDTask task = m_taskManager.getTask((Integer) token);
		IntArrayMap contentAsMap;
		
		try
		{
			// The reply is acknowledged right after decoding and also when decoding fails. An
			// unsupported content id or command is therefore still acknowledged.
			contentAsMap = (IntArrayMap) Marshaller.decode(data);
			m_transport.acknowledge(header.getDestinationAddress().getInstanceId(), header.getSourceAddress(), token);
		}
		catch (IOException ioe)
		{
			m_transport.acknowledge(header.getDestinationAddress().getInstanceId(), header.getSourceAddress(), token);
			// A decode failure completes the looked-up task with the deserialize error and returns
			// the same result.
			m_taskManager.doDone(task, Z7Result.Z7_E_DESERIALIZE_FAILURE);					
			return Z7Result.Z7_E_DESERIALIZE_FAILURE;
		}
		
		// dispatch the response according to the content id.
		switch (service)
		{
		case 7:
		{
			Z7Logger.d(TAG, "Received Upgrade response command " + command + " with content:" + contentAsMap);
			switch (command)
			{
			case 2:
			{
				if (task == null)
				{
					Z7Logger.d(TAG, "Task NULL for token:" + token);
					return Z7Result.Z7_OK;
				}
				Z7Logger.d(TAG, "Got task " + task);

				if (contentAsMap == null) {
					Z7Logger.w(TAG, "Upgrade response is null - calling done with Z7_E_FAIL");
					m_taskManager.doDone(task, Z7Result.Z7_E_FAIL);
					return Z7Result.Z7_OK;
				}
				// Key 0 holds a Z7Error. Any code other than no-error fails the task, but the
				// method still returns Z7_OK.
				Z7ErrorCode errorCode = ((Z7Error) contentAsMap.get(0)).getErrorCode();
				if (!errorCode.equals(Z7ErrorCode.Z7_ERR_NOERROR)) {
					Z7Logger.w(TAG, "Upgrade response has error - calling done with Z7_E_FAIL");
					m_taskManager.doDone(task, Z7Result.Z7_E_FAIL);
					return Z7Result.Z7_OK;
				}
				@SuppressWarnings("unchecked")
				List<Long> resources = (List<Long>) contentAsMap.getList(4);
				
				// Key 3 holds the type and defaults to -1, which upgradeTypeString shows as NONE.
				// The type is stored on the task under 10003.
				int upgradeType = contentAsMap.getInt(3, -1);
				Z7Logger.d(TAG, "Got a UPGRADE_RESPONSE: " + upgradeTypeString(upgradeType) + " (" + upgradeType + ")");
				task.putInt(10003, upgradeType);
				
				// The configuration is reset and the partial package deleted before anything is
				// recorded. A reply without a resource list therefore leaves a cleared
				// configuration.
				UpgradeUtility.resetUpgradeConfiguration(m_upgradeConfiguration);
				deleteUpgradeFile();
				
				if (resources != null)
				{
					// Only the first resource id is used.
					long resourceId = resources.get(0);
					task.put(10009, new Integer(upgradeType));
					IntArrayMap versionMap = contentAsMap.getIntArrayMap(1);
					int majorVersion = versionMap.getInt(VERSION_MAJOR_KEY, 0);
					int buildVersion = versionMap.getInt(VERSION_BUILD_MAJOR_KEY, 0);
					int buildMinor = versionMap.getInt(VERSION_BUILD_MINOR_KEY, 0);
					int branchId = versionMap.getInt(VERSION_BRANCH_IDENTIFIER_KEY, 0);
					// For example, a version map of {0:5, 1:120, 2:3, 3:1} gives "5.120.3 [1]";
					// missing keys read as 0.
					String version = "" + majorVersion + '.' + buildVersion + '.' + buildMinor + " [" + branchId + ']';
					Z7Logger.i(TAG, "Upgrade to version " + version + " is available, resource id " + resourceId);
					
					m_upgradeConfiguration.setLatestUpgradeVersion(version);
					// The latest and active fields both receive the same version, resource id and
					// type.
					m_upgradeConfiguration.setActiveUpgradeVersion(version);
					m_upgradeConfiguration.setLatestUpgradeResourceId(resourceId);
					m_upgradeConfiguration.setActiveUpgradeResourceId(resourceId);
					m_upgradeConfiguration.setLatestUpgradeType(upgradeType);
					m_upgradeConfiguration.setActiveUpgradeType(upgradeType);
				}

				// The callback is dispatched even when no resource is offered, with the type then
				// being -1 if key 3 was absent.
				Bundle callbackBundle = m_context.getCallbackHandler().obtain(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_UPGRADE_AVAILABLE.getEventId(), 0);								
				callbackBundle.putInt("upgrade_type", upgradeType);
				m_context.getCallbackHandler().dispatchCallback(callbackBundle, 0);
				m_taskManager.doDone(task, Z7Result.Z7_OK);
				
				return Z7Result.Z7_OK;
			}
			default:
				return Z7Result.Z7_E_UNSUPPORTED;
			}
		}
		case 254:
		{
			SDTask requestTask = m_taskManager.getTask((Integer) token);
			if (requestTask != null && command == 5)
			{
				// Key 5 holds the full package size and key 9 the chunk bytes. A missing or
				// non-positive size becomes 0 and then fails the check below as invalid data.
				int totalDownloadSize = contentAsMap.getInt(5, -1);
				if (totalDownloadSize <= 0)
				{
					totalDownloadSize = 0;
				}
				byte[] newData = contentAsMap.getBytes(9);
				if (totalDownloadSize > 0 && newData != null)
				{
					RandomAccessFile fileStream = null;
					try
					{
						int totalWrittenSize;
						boolean[] isAppDataDir = new boolean[1];
						// The boolean array is an out-parameter. When it is set, the package is
						// appended through openFileOutput. Otherwise a RandomAccessFile seeks to
						// the end of the file and appends there, creating the parent directories
						// and the file on first use.
						File upgrade = UnsharedCommon.getUpgradeFile(m_context.getContext(), isAppDataDir);
						if (isAppDataDir[0])
						{
							FileOutputStream outputStream = getUpgradeFileStream();
							if (outputStream == null)
							{
								throw new IOException("Could not open upgrade file");
							}
							try
							{
								outputStream.write(newData);
							}
							finally
							{
								outputStream.close();
							}
							// The written total is the whole file length, not the chunk length:
							// after two 32768-byte chunks it is 65536.
							totalWrittenSize = (int) upgrade.length();
						}
						else
						{
							if (!upgrade.exists())
							{
								// first time, create the directories and the file
								File parent = upgrade.getParentFile();
								parent.mkdirs();
								upgrade.createNewFile();
							}
							fileStream = new RandomAccessFile(upgrade, "rw");
							fileStream.seek(fileStream.length());
							fileStream.write(newData);

							totalWrittenSize = (int) fileStream.length();
							fileStream.close();
							fileStream = null;
						}
						
						Z7Logger.i(TAG, "Wrote " + newData.length + " bytes for upgrade package, total bytes " + totalWrittenSize);
						// downloadNextUpgradePiece reads these saved values as the offset and
						// total for the next request.
						m_upgradeConfiguration.setActiveUpgradeDownloadedBytes(totalWrittenSize);
						m_upgradeConfiguration.setActiveUpgradeTotalSize(totalDownloadSize);
						m_taskManager.doDone(requestTask, Z7Result.Z7_OK);
					}
					catch (IOException ioe)
					{
						Z7Logger.e(TAG, "Failed to write data to file: ", ioe);
						// The file is closed here only if the failure came after opening the
						// RandomAccessFile; the success path closes it and nulls the field.
						if (fileStream != null)
						{
							try
							{
								fileStream.close();
							}
							catch (IOException ignore)
							{}
						}
						m_taskManager.doDone(requestTask, Z7Result.Z7_E_FILE_ERROR);
					}
				}
				else
				{
					Z7Logger.e(TAG, "Did not receive valid total size or data in upgrade data chunk response (" + totalDownloadSize + ")");
					m_taskManager.doDone(requestTask, Z7Result.Z7_E_INVALID_DATA);
				}
			}
			else if (requestTask != null && command == 6)
			{	
				// Command 6 carries a Z7Error under key 4, and its result code completes the task.
				Z7Error error = contentAsMap.getError(4);
				Z7Logger.e(TAG, "Downloading upgrade data chunk failed: " + error);
				m_taskManager.doDone(requestTask, error.getResultCode());
			}
			// Any reply on this content id returns Z7_OK, including unknown commands and replies
			// with no matching task.
			return Z7Result.Z7_OK;
		}
		default:
			return Z7Result.Z7_E_UNSUPPORTED;
		}
	}

	/**
	 * Registers this handler for content id 254 at the upgrade address before sending, so the
	 * chunk reply reaches responseReceived. The task token travels with the request and comes back
	 * for the task lookup.
	 */
	public Z7Result downloadNextUpgradePiece(Integer taskToken, Z7TransportDeliveryObserver observer)
	{		
		Z7TransportAddress upgradeAddress = new Z7TransportAddress(m_resourceServiceAddress.getNOCId(), 7, (byte) 0);
		m_transport.setContentHandler((byte) 0, upgradeAddress, (short) 254, this);
		Long resourceId = m_upgradeConfiguration.getActiveUpgradeResourceId();
		int downloadedBytes = m_upgradeConfiguration.getActiveUpgradeDownloadedBytes();
		int totalDownloadSize = m_upgradeConfiguration.getActiveUpgradeTotalSize();
		// When the saved progress is at or beyond the saved total, for example 0 of 0 or a
		// finished download, the offset restarts at 0. The old file is then deleted so the new
		// chunks do not land after stale bytes.
		if (downloadedBytes >= totalDownloadSize)
		{
			downloadedBytes = 0;
			deleteUpgradeFile();
		}
		IntArrayMap params = new IntArrayMap();

		// Key 1 holds the short 6, key 2 the resource id, key 6 the byte offset and key 7 the
		// requested length. The request is sent as command 4.
		params.put(1, (short) 6);
		params.put(2, resourceId);
		params.put(6, downloadedBytes);
		params.put(7, UPGRADE_CHUNK_SIZE);

		Z7Logger.i(TAG, "Upgrade piece request: " + params);
		return m_transport.sendRequest((byte) 0, upgradeAddress, (short) 254, (short) 4, params, observer, taskToken);
	}

	/**
	 * A FileNotFoundException from the lookup means there is nothing to delete. The result of
	 * delete is not checked.
	 */
	private void deleteUpgradeFile() {
		try
		{
			File file = UnsharedCommon.getUpgradeFile(m_context.getContext());
			if (file != null && file.exists()) {
				file.delete();
			}
		}
		catch (FileNotFoundException e)
		{
			// no file
		}
	}

	/**
	 * Opens the package in append mode. It returns null on an IOException, which the chunk writer
	 * turns into its own IOException and reports as a file error.
	 */
	private final FileOutputStream getUpgradeFileStream()
	{
		FileOutputStream outputStream = null;
		try
		{
			outputStream = m_context.getContext().openFileOutput("Z7.apk", Context.MODE_APPEND | Context.MODE_WORLD_READABLE);
		}
		catch (IOException ioe)
		{
			Z7Logger.e(TAG, "Unexpected IO exception from openFileOutput", ioe);
		}
		return outputStream;
	}
	
	
	/**
	 * 
	 * Check for upgrades.
	 * 
	 * @param token the event key to associate any callbacks with
	 * @param reportSilentError value sent with the upgrade check as the silent error flag
	 * @param observer delivery observer for the request
	 */
	public void checkUpgrades(Object token, boolean reportSilentError, Z7TransportDeliveryObserver observer)
	{
		// The local versions come from BuildInfo constants, stored under the same four keys used
		// to read the offered version.
		IntArrayMap binaryVersion = new IntArrayMap();
		binaryVersion.put(VERSION_MAJOR_KEY, BuildInfo.VERSION_MAJOR_KEY);
		binaryVersion.put(VERSION_BUILD_MAJOR_KEY, BuildInfo.VERSION_BUILD_MAJOR_KEY);
		binaryVersion.put(VERSION_BUILD_MINOR_KEY, BuildInfo.VERSION_BUILD_MINOR_KEY);
		binaryVersion.put(VERSION_BRANCH_IDENTIFIER_KEY, BuildInfo.VERSION_BRANCH_IDENTIFIER_KEY);

		IntArrayMap brandVersion = new IntArrayMap();
		brandVersion.put(VERSION_MAJOR_KEY, BuildInfo.BRAND_VERSION_MAJOR_KEY);
		brandVersion.put(VERSION_BUILD_MAJOR_KEY, BuildInfo.BRAND_VERSION_BUILD_MAJOR_KEY);
		brandVersion.put(VERSION_BUILD_MINOR_KEY, BuildInfo.BRAND_VERSION_BUILD_MINOR_KEY);
		brandVersion.put(VERSION_BRANCH_IDENTIFIER_KEY, BuildInfo.BRAND_VERSION_BRANCH_IDENTIFIER_KEY);

		IntArrayMap checkUpgradeMap = new IntArrayMap();
		checkUpgradeMap.put(1, binaryVersion);
		checkUpgradeMap.put(2, brandVersion);
		checkUpgradeMap.put(3, getPlatformUid());
		checkUpgradeMap.put(4, m_serverSettings.getBrandId());
		checkUpgradeMap.put(5, getDefaultLocale());
		checkUpgradeMap.put(6, reportSilentError);

		Z7Logger.i(TAG, "Sending upgrade check: " + checkUpgradeMap);

		m_transport.sendRequest((byte) 0, m_resourceServiceAddress, (short) 7, (short) 1, checkUpgradeMap, observer, token);
	}

	/**
	 * Builds the language, adding "_" and the country only when the country is non-empty, for
	 * example "en_US" or "fr".
	 */
	private static String getDefaultLocale()
	{
		Locale locale = Locale.getDefault();
		String country = locale.getCountry();
		StringBuilder result = new StringBuilder();
		result.append(locale.getLanguage());
		if (country.length() != 0)
		{
			result.append('_').append(country);
		}
		return result.toString();
	}

	/**
	 * Used only for log text. Values outside -1 to 2 read as UNKNOWN.
	 */
	private static String upgradeTypeString(int upgradeType)
	{
		String retval;
		switch (upgradeType)
		{
		case -1:
			retval = "NONE";
			break;
		case 0:
			retval = "FORCED";
			break;
		case 1:
			retval = "OPTIONAL";
			break;
		case 2:
			retval = "SILENT";
			break;
		default:
			retval = "UNKNOWN";
			break;
		}
		return retval;
	}
	
	private String getPlatformUid()
	{
		// Devices below ECLAIR report the first platform id and all later ones the second.
		String platform = Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR ? PLATFORM_UID_1 : PLATFORM_UID_2;
		return platform;
	}

}
