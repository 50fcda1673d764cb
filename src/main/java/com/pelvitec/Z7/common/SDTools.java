package com.pelvitec.Z7.common;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;

import com.pelvitec.Z7.shared.Z7Logger;

import java.io.File;
import java.io.IOException;

/**
 * Utility class for dealing with the SDCard
 */
public class SDTools
{

    private static final String TAG = "SDTools" ;
    
    /**
     * Check if the SDCard is ready
     * @return true if the SDCard is readable, false otherwise
     */
    public static boolean isSDCardAvailable() {
        return Environment.getExternalStorageDirectory().canRead() ;
    }
    
    private static long getAvailableSpace(String path) {
        StatFs sf = new StatFs(path) ;
        // Cast to long before multiplying to avoid int overflow. For example, 1,000,000 blocks of
        // 4096 bytes is 4,096,000,000 bytes, which is more than Integer.MAX_VALUE.
        return ((long)sf.getAvailableBlocks()) * sf.getBlockSize() ;
    }
    
    /**
     * @return the available storage space on the SDCard
     */
    public static long getAvailableSpaceSDCard() {
        return getAvailableSpace(Environment.getExternalStorageDirectory().getAbsolutePath()) ;
    }
   
    /**
     * @return the available storage space on the device
     */
    public static long getAvailableSpaceDevice() {
        return getAvailableSpace(Environment.getDataDirectory().getAbsolutePath()) ;
    }
    
    /**
     * Check if a file of given size can be saved to the SDCard
     * @param size Requested size
     * @return true if {@code size} is less than the available SDCard space, false otherwise
     */
    public static boolean canSaveToSDCard(long size) {
        // The comparison is strict, so a size equal to the free space returns false.
        return size < getAvailableSpaceSDCard() ;
    }
    
    /**
     * Check if a file of given size can be saved to the device
     * @param size Requested size
     * @return true if {@code size} is less than the available local storage space, false otherwise
     */
    public static boolean canSaveToDevice(long size) {
        return size < getAvailableSpaceDevice() ;
    }
    
    /**
     * Returns the length reported by the descriptor. The platform reports -1 when the length is
     * unknown or the target is not a regular file.
     */
    public static long getSizeFromDescriptor(ContentResolver cr, Uri uri) throws IOException {
        long size ;
        
        // Contacts URIs are opened as asset file descriptors
        if (("com.android.contacts").equals(uri.getAuthority())) {
            AssetFileDescriptor afd = null ;
            try {
                afd = cr.openAssetFileDescriptor(uri, "r") ;
                size = afd.getLength() ;
            }
            finally {
                if (afd != null)
                    try { afd.close() ; } catch (IOException e) {Z7Logger.v(TAG,"Failed to close AFD for uri: "+uri); }
            }
        }
        else {
            ParcelFileDescriptor pfd = null ;
            
            try {
                pfd = cr.openFileDescriptor(uri, "r") ;
                size = pfd.getStatSize() ;
            }
            finally {
                if (pfd != null) 
                    try { pfd.close() ; } catch (IOException e) {Z7Logger.v(TAG,"Failed to close PFD for uri: "+uri);}
            }
        }
        
        return size ;
    }

	/**
	 * Walks up the parents comparing each with the external storage root. File.equals compares
	 * path strings, so a relative path, or one that reaches the root through a link, does not
	 * match. The filesystem root itself is never compared.
	 */
	public static boolean isFileOnExternalDrive(File mConfFile) {
        boolean mIsOnExternalDrive = false; 
		File parent = mConfFile;
		File externalRoot = Environment.getExternalStorageDirectory();
		while (parent.getParentFile() != null) {
			if (parent.equals(externalRoot)) {
				mIsOnExternalDrive = true;
				break;
			}
			parent = parent.getParentFile();
		}
		return mIsOnExternalDrive;
	}
}
