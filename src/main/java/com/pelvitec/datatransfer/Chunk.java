/*
 * Describes one slice of a target by byte offset, length and sequence number. Subclasses read and
 * write that slice from the target they hold.
 */
package com.pelvitec.datatransfer;

import java.io.IOException;

/**
 * Class containing the size and offset of
 * a chunk of data; allows for modification of the
 * source.
 */
public abstract class Chunk<T> {
    /**
     * offset is the byte position in the target, length the slice size, and num the order in which
     * the chunker created it.
     */
    public final int offset, length, num;
    public T target;
    
    protected Chunk(int offset, int length, int num){
        this.offset = offset;
        this.length = length;
        this.num = num;
    }
    
    public void setTarget(T target){
        this.target = target;
    }
    
    public abstract byte[] readFromTarget() throws IOException;
    public abstract void writeToTarget(byte[] buf) throws IllegalArgumentException, IOException;
    
    @Override
    public boolean equals(Object o){
        // Targets match by reference or by their own equals, so for byte arrays two chunks are
        // equal only when they point to the same array.
        return o != null && o instanceof Chunk && ((Chunk)o).offset == offset
                && ((Chunk)o).length == length && ((Chunk)o).num == num
                &&
                ((((Chunk)o).target == target) || (target != null && target.equals(((Chunk)o).target)));
    }
    
    @Override
    public String toString(){
        StringBuffer sb = new StringBuffer();
        // For example, offset 98304, length 1696 and num 3 print as "Chunk[@98304(1696)#3]".
        sb.append("Chunk[").append('@').append(offset).append('(').append(length).append(')').append('#').append(num).append(']');
        return sb.toString();
    }
}
