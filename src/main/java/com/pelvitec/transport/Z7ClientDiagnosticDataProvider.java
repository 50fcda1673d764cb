/*
 * Serves device log files to a remote requester through the data transfer provider interface in
 * two steps: getObjectInfo describes objects, and getObjectData sends a file's bytes in chunks.
 * Objects are IntArrayMap identifiers whose key 0 selects the kind: 0 is the root, which lists one
 * child, id 1; 1 lists the log files; 2 names a single file at key 1. getObjectInfo refuses while
 * roaming, and when the client preference checkbox_allow_log_download is false it answers with an
 * empty listing. getObjectData refuses in either case, and both read the preference afresh on each
 * call. File names must match the files Z7LogFileHelper reports for the branded log path before
 * any file is opened.
 */
package com.pelvitec.transport;

import android.content.Context;

import com.pelvitec.Z7.common.network.Network;
import com.pelvitec.Z7.service.Z7LogFileHelper;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.datatransfer.Z7DataTransferDataProvider;
import com.pelvitec.eas.util.IOUtils;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Z7ClientDiagnosticDataProvider implements Z7DataTransferDataProvider
{
    public static final String TAG = "Z7ClientDiagnosticDataProvider";

    private Context m_context;
    private final int clientId;
    /**
     * Directory passed to Z7LogFileHelper, which decides which file names count as log files for
     * both the listing and the name check.
     */
    private final String m_brandedLogPath;

    public Z7ClientDiagnosticDataProvider(Context context, int clientId, String brandedLogPath)
    {
        m_context = context;
        this.clientId = clientId;
        m_brandedLogPath = brandedLogPath;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Z7Result getObjectInfo(Object pObjectIdentifier, int[] pTotalSize, Object[] pMetaData)
    {
        Z7Result nResult;

        // Roaming is checked before the identifier is cast, so a roaming device returns
        // Z7_E_UNSUPPORTED without touching pMetaData or pTotalSize.
        if (Network.isRoaming(m_context))
        {
            Z7Logger.i(TAG, "Log downloading is not allowed from this device because the device is roaming.");
            return Z7Result.Z7_E_UNSUPPORTED;
        }

        IntArrayMap pIdentifier = (IntArrayMap) pObjectIdentifier;
        IntArrayMap metadata = new IntArrayMap();


        nResult = Z7Result.Z7_OK;

        // Only allow the log download when the option is enabled
        boolean logDownloadEnabled = Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(m_context, clientId).getBoolean("checkbox_allow_log_download", false);
        // Disabled downloads still return Z7_OK with an empty list under key 0, so the requester
        // sees no files rather than an error; pTotalSize is left untouched here.
        if(!logDownloadEnabled)
        {
            List<Integer> fileListInfo = new ArrayList<Integer>();
            metadata.put(0, fileListInfo);
            Z7Logger.i(TAG, "Log downloading is disabled");
        }
        else
        {
            // Key 0 of the identifier picks the object kind; a missing key yields -1, which falls
            // to the default case.
            int objectId = pIdentifier.getInt(0, -1);
            switch (objectId)
            {
                // Root object: its listing holds the single child id 1, the log list, and it has
                // no byte size of its own.
                case 0:
                    List<Integer> fileListInfo = new ArrayList<Integer>();
                    fileListInfo.add(1);
                    metadata.put(0, fileListInfo);
                    if (pTotalSize != null) {
                        pTotalSize[0] = 0;
                    }
                    break;
                // Each list entry is a map built by getLogFileList; if listing fails, key 0 stays
                // unset but the empty metadata map is still returned.
                case 1:
                    Z7Logger.i(TAG, "Get log list");
                    List<IntArrayMap> serverFileList = new ArrayList<IntArrayMap>();
                    nResult = getLogFileList(serverFileList);
                    if (nResult == Z7Result.Z7_OK) {
                        metadata.put(0, serverFileList);
                    } else {
                        Z7Logger.w(TAG, "Failed to get the list of log files with error:" + nResult);
                    }
                    if (pTotalSize != null) {
                        pTotalSize[0] = 0;
                    }
                    break;
                case 2:
                    // Key 1 of the identifier carries the file name; getLogFileInfo returns
                    // Z7_E_FILE_NOT_FOUND for names outside the helper's list or for files that do
                    // not exist.
                    nResult = getLogFileInfo((String) pIdentifier.get(1), metadata);
                    if (nResult == Z7Result.Z7_OK) {
                        // the file size is stored as a long
                        pTotalSize[0] = ((Number) metadata.get(1)).intValue();
                        Z7Logger.i(TAG, "Relay requested object info for object " + metadata.get(0));
                    } else {
                        Z7Logger.w(TAG, "Failed to get the file info with error:" + nResult);
                    }
                    break;
                // Unknown kinds return before pMetaData[0] is written, so the caller's slot keeps
                // whatever it held.
                default:
                    nResult = Z7Result.Z7_E_INVALID_PARAMETER;
                    return nResult;
            }
        }

        // Only the first slot of pMetaData is filled, so the caller must pass an array with at
        // least one element.
        pMetaData[0] = metadata;

        return nResult;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Z7Result getObjectData(Object pObjectIdentifier, int offset, int pChunkSize, byte[][] pChunkData,
            int[] pActualChunkSize, boolean[] pResultFlags)
    {
        // Unlike getObjectInfo, this method reads the preference before the roaming check and
        // treats a disabled setting as an error.
        boolean logDownloadEnabled = Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(m_context, clientId).getBoolean("checkbox_allow_log_download", false);
        if(!logDownloadEnabled || Network.isRoaming(m_context) )
        {
            Z7Logger.i(TAG, "Log downloading is not allowed because the device is roaming or log downloading is disabled");
            return Z7Result.Z7_E_UNSUPPORTED;
        }

        Z7Result result = Z7Result.Z7_OK;
        IntArrayMap identifier = (IntArrayMap) pObjectIdentifier;
        // Ids 0 and 1 are listings with no byte content, so asking for their data is an invalid
        // parameter. Ids 2 through 6 all read the file named at key 1. Any other id returns Z7_OK
        // without filling the output arrays.
        switch (identifier.getInt(0, -1))
        {
            case 0:
            case 1:
                result = Z7Result.Z7_E_INVALID_PARAMETER;
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                String logFileName = identifier.getString(1);
                result = getLogData(logFileName, offset, pChunkSize, pChunkData, pActualChunkSize, pResultFlags);

                break;
            default:
                break;
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Z7Result releaseProviderResources(Object pObjectIdentifier)
    {
        // No state is kept between calls, because each chunk read opens and closes its own stream.
        return Z7Result.Z7_OK;
    }

    /**
     * Get list of log files
     *
     * @param fileList List of log files
     * @return The z7 result
     */
    public Z7Result getLogFileList(List<IntArrayMap> fileList)
    {
        // prepare log list
        Z7LogFileHelper logFileHelper = new Z7LogFileHelper(m_context, m_brandedLogPath);

        // Each entry maps 0 to the file name, 1 to its size cast to int, 2 to the last-modified
        // Date and 3 to the MIME type; the result is Z7_OK even when there are no files.
        for (File logFile : logFileHelper.getLogFiles())
        {
            IntArrayMap file = new IntArrayMap();
            file.put(0, logFile.getName());
            file.put(1, (int) logFile.length());
            file.put(2, new Date(logFile.lastModified()));
            file.put(3, "text/plain");
            fileList.add(file);
        }

        return Z7Result.Z7_OK;
    }

    /**
     * Get information about the requested file.
     * 
     * @param fileName
     *            The name of the requested file.
     * @param metaData
     *            An array to store the metadata
     * @return The z7 result
     */
    public Z7Result getLogFileInfo(String fileName, IntArrayMap metaData)
    {
        // The name must match a file from Z7LogFileHelper, and the File is then resolved with
        // Context.getFileStreamPath, which looks in the app's private files directory.
        if (!isLogFile(fileName)) {
            return Z7Result.Z7_E_FILE_NOT_FOUND;
        }
        File logFile = m_context.getFileStreamPath(fileName);
        if (!logFile.exists()) {
            return Z7Result.Z7_E_FILE_NOT_FOUND;
        }

        metaData.put(0, logFile.getName());
        // The size stays a long here; getObjectInfo narrows it with intValue when it fills
        // pTotalSize.
        metaData.put(1, logFile.length());
        metaData.put(2, new Date(logFile.lastModified()));

        return Z7Result.Z7_OK;
    }

    /**
     * Get the data from the requested file.
     * 
     * @param fileName
     *            The name of the requested file.
     * @param startingOffset
     *            The starting point.
     * @param chunkSize
     *            The chunk size.
     * @param data
     *            The array of bytes to use for the output.
     * @param actualSize
     *            The array to receive the number of bytes read.
     * @param isLastChunk
     *            A boolean array to indicate whether this is the last chunk.
     * @return The z7 result
     */
    public Z7Result getLogData(String fileName, int startingOffset, int chunkSize,
            byte[][] data, int[] actualSize, boolean[] isLastChunk)
    {
        if (!isLogFile(fileName)) {
            Z7Logger.w(TAG, "Failed to open the diagnostic file");
            return Z7Result.Z7_E_FAIL;
        }
        File logFile = m_context.getFileStreamPath(fileName);
        if (!logFile.exists()) {
            Z7Logger.w(TAG, "Failed to open the diagnostic file");
            return Z7Result.Z7_E_FAIL;
        }

        long fileSize = logFile.length();
        // The chunk is capped by the bytes left after the offset. For example, a 1000-byte file
        // read from offset 900 with chunkSize 256 gives length 100. An offset at or past the end
        // gives zero or less, which falls to the error branch.
        int length = Math.min(chunkSize, (int) fileSize - startingOffset);
        if (length > 0) {
            int readDataSize = 0;
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(logFile);
                inputStream.skip(startingOffset);
                data[0] = new byte[length];
                int readLength = length;
                // read may return fewer bytes than asked for, so the loop keeps filling data[0]
                // from readDataSize until length bytes are in or the stream ends; readDataSize is
                // the count reported back.
                while ((readLength = inputStream.read(data[0], readDataSize, length - readDataSize)) > 0) {
                    readDataSize += readLength;
                    if (readDataSize >= length) {
                        break;
                    }
                }
                // The finally block closes the stream again quietly, which also releases it when
                // an IOException skips this line.
                inputStream.close();
            } catch (IOException e) {
                Z7Logger.i(TAG, "Failed to read the data from the diagnostic file");
                return Z7Result.Z7_E_FAIL;
            } finally {
                IOUtils.closeQuietly(inputStream);
            }

            if (actualSize.length > 0) {
                actualSize[0] = readDataSize;
            }

            if (isLastChunk.length > 0) {
                // Continuing the example, 900 plus the 100 bytes read reaches the 1000-byte size,
                // so this chunk is flagged as the last one.
                isLastChunk[0] = (startingOffset + readDataSize) >= fileSize;
            }
        } else {
            Z7Logger.w(TAG, "Diagnostic file is shorter than starting offset");
            return Z7Result.Z7_E_FAIL;
        }

        return Z7Result.Z7_OK;
    }

    /**
     * Null names are rejected; otherwise the helper's file list is rebuilt on every call, and the
     * name must equal one file's name exactly.
     */
    private boolean isLogFile(String fileName)
    {
        if (fileName == null) {
            return false;
        }
        Z7LogFileHelper logFileHelper = new Z7LogFileHelper(m_context, m_brandedLogPath);
        for (File logFile : logFileHelper.getLogFiles()) {
            if (fileName.equals(logFile.getName())) {
                return true;
            }
        }
        return false;
    }
}
