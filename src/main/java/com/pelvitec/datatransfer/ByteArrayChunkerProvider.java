/*
 * Singleton factory for chunkers that split one byte array into consecutive chunks. Each chunk
 * keeps a reference to the whole array and its own offset and length. Reading a chunk copies its
 * slice out; writing copies bytes back in at the same offset.
 */
package com.pelvitec.datatransfer;

import java.io.IOException;

/**
 * Provider for a chunker for a byte-array;
 * maintains a list of requested chunks,
 * maintains reference to byte array
 */
public class ByteArrayChunkerProvider implements ChunkerProvider
{
    /**
     * A nested holder class creates the single instance lazily on the first getInstance call.
     */
    private static class SingletonHolder
    {
        private static final ByteArrayChunkerProvider INSTANCE = new ByteArrayChunkerProvider();
    }
    
    public static ByteArrayChunkerProvider getInstance()
    {
        return SingletonHolder.INSTANCE;
    }
    
    private ByteArrayChunkerProvider(){}
    
    private class ByteArrayChunk extends Chunk<byte[]>{
        protected ByteArrayChunk(int offset, int length, int num, byte[] target) {
            super(offset, length, num);
            super.setTarget(target);
        }

        @Override
        public byte[] readFromTarget() throws IOException {
            // For a chunk with offset 32768 and length 1696, this copies bytes 32768 to 34463 into
            // a new array.
            byte[] buf = new byte[length];
            System.arraycopy(target, offset, buf, 0, length);
            return buf;
        }

        @Override
        public void writeToTarget(byte[] data) throws IllegalArgumentException, IOException {
            // Copies the first length bytes of data into place. System.arraycopy throws
            // IndexOutOfBoundsException if data is shorter than length.
            System.arraycopy(data, 0, target, offset, length);
        }
    }
    
    private class ByteArrayChunker extends Chunker<byte[]>{
        private byte[] data;
        
        public ByteArrayChunker(ChunkHolderProvider h) {
            super(h);
        }

        @Override
        public void close() throws IOException {
            data = null;
        }
        
        @Override
        public long getTotalSize(){
            return data.length;
        }

        @Override
        public void initChunksFromTarget(byte[] target) throws IOException, IllegalArgumentException {
            super.initChunksFromTarget(target);
            this.data = target;
            
            // Splits the array into chunks of at most mChunkMaxSize bytes
            long totalSize = target.length;
            if (totalSize > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Too big file: " + totalSize + " > " + Integer.MAX_VALUE);
            }
            // The capacity is a count estimate. For a 100000-byte array with 32768-byte chunks:
            // 100000 / 32768 + 1 = 4.
            this.mChunks = mChunkHolderProvider.getNewChunkHolder((int)(totalSize / (long)mChunkMaxSize + 1));
            
            int offset = 0;
            int num = 0;
            // For 100000 bytes this yields offsets 0, 32768, 65536 and 98304, and a last size of
            // min(32768, 1696) = 1696. Each chunk starts unrequested.
            while (offset < totalSize) {
                int partialSize = (int)Math.min((long)mChunkMaxSize, totalSize - offset);
                mChunks.put(new ByteArrayChunk(offset, partialSize, num++, target), false);
            
                offset += mChunkMaxSize;
            }
            mTotalNumChunks = mChunks.size();
        }

        @Override
        public void resizeTarget(long newSize) throws IllegalArgumentException, IllegalStateException, IOException {
            // Byte arrays have a fixed length, so any resize throws.
            throw new UnsupportedOperationException("Resizing not supported for byte arrays");
        }
    }
    
    public Chunker getNewChunker(ChunkHolderProvider h){
        return new ByteArrayChunker(h);
    }
}
