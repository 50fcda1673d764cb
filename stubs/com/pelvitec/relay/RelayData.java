// Stands in for the relay's resource downloads (data transfer 254, service 6; not served here): serves the upgrade
// package that upgrade.properties names in the state folder, under the resource id the upgrade check offers, in pieces.
package com.pelvitec.relay;

import com.pelvitec.datatransfer.Z7DataTransferDataProvider;
import com.pelvitec.util.Z7Result;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Properties;

/** The package file of upgrade.properties ("package", a file of the state folder), read from the offset asked. */
final class RelayData implements Z7DataTransferDataProvider {

    private final RelayServer m_server;

    RelayData(RelayServer server) {
        m_server = server;
    }

    /** The resource id under which the build of upgrade.properties is offered and its package served. */
    static long resourceId(Properties upgrade) {
        return upgrade.getProperty("version").hashCode() & 0x7fffffffL;
    }

    /** The package file served under the resource id, or null when upgrade.properties names none for it. */
    private File file(Object resourceId) {
        Properties upgrade = m_server.properties("upgrade.properties");
        if (upgrade == null || upgrade.getProperty("version") == null || upgrade.getProperty("package") == null
                || !(resourceId instanceof Number) || ((Number) resourceId).longValue() != resourceId(upgrade)) {
            return null;
        }
        return new File(m_server.m_stateDir, upgrade.getProperty("package").trim());
    }

    public Z7Result getObjectInfo(Object resourceId, int[] totalSize, Object[] metadata) {
        File f = file(resourceId);
        if (f == null) {
            return Z7Result.Z7_S_NOTHING_TO_DO;
        }
        if (!f.isFile()) {
            return Z7Result.Z7_E_NOT_FOUND;
        }
        totalSize[0] = (int) f.length();
        return Z7Result.Z7_OK;
    }

    public Z7Result getObjectData(Object resourceId, int offset, int maxLength, byte[][] data, int[] totalSize, boolean[] last) {
        File f = file(resourceId);
        if (f == null) {
            return Z7Result.Z7_S_NOTHING_TO_DO;
        }
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            if (offset < 0 || offset > in.length() || maxLength < 0) {
                return Z7Result.Z7_E_INVALID_PARAMETER;
            }
            data[0] = new byte[(int) Math.min(maxLength, in.length() - offset)];
            in.seek(offset);
            in.readFully(data[0]);
            totalSize[0] = (int) in.length();
            last[0] = offset + data[0].length == in.length();
            return Z7Result.Z7_OK;
        } catch (IOException e) {
            return Z7Result.Z7_E_FILE_ERROR;
        }
    }

    public Z7Result releaseProviderResources(Object resourceId) {
        return file(resourceId) == null ? Z7Result.Z7_S_NOTHING_TO_DO : Z7Result.Z7_OK;
    }
}
