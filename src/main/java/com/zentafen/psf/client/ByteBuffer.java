/*
 * Growable byte array that writes primitives and strings in big-endian order at a write cursor
 * (offset) and reads them back from a separate read cursor (readIndex). Each writer method checks
 * capacity, calls enlarge when the value would pass the array end, stores the bytes, advances
 * offset and returns this so calls can be chained. Readers index data directly from readIndex and
 * do not check it against offset, so reading past the array end throws
 * ArrayIndexOutOfBoundsException. getData exposes the backing array, of which only the first
 * getLength() bytes hold written data.
 */
package com.zentafen.psf.client;

import java.nio.charset.Charset;

public class ByteBuffer {
    
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    static final int DEFAULT_CAPACITY = 64;

    /**
     * Backing array; its length is the capacity, which is usually larger than offset.
     */
    byte[] data;
    /**
     * Next write position, and also the number of bytes written so far.
     */
    int offset = 0;
    /**
     * Next read position, moved only by the read methods and independent of offset.
     */
    int readIndex = 0;
    
    
    public ByteBuffer() {
        this(DEFAULT_CAPACITY);
    }
    
    public ByteBuffer(int initialCapacity) {
        data = new byte[initialCapacity];
    }
    
    /**
     * 从当前游标位置往buffer里写入一个字节
     */
    public ByteBuffer writerByte(byte value) {
        int pos = offset;
        // Grows only when the byte would land past the end, e.g. offset 64 with capacity 64.
        if (pos + 1 > data.length) {
            enlarge(1);
        }
        data[pos++] = value;
        offset = pos;
        return this;
    }
    
    /**
     * 从当前游标位置往buffer里写入一个short类型数据
     */
    public ByteBuffer writerShort(short value) {
        int pos = offset;
        if (pos + 2 > data.length) {
            enlarge(2);
        }
        // Most significant byte first: 0x1234 is stored as 0x12 then 0x34.
        data[pos++] = (byte) (value >>> 8);
        data[pos++] = (byte) (value);
        offset = pos;
        return this;
    }

    /**
     * 从当前游标位置往buffer里写入一个int类型数据
     */
    public ByteBuffer writerInt(int value) {
        int pos = offset;
        if (pos + 4 > data.length) {
            enlarge(4);
        }
        // Big-endian: 0x01020304 is stored as 01 02 03 04.
        data[pos++] = (byte) (value >>> 24);
        data[pos++] = (byte) (value >>> 16);
        data[pos++] = (byte) (value >>> 8);
        data[pos++] = (byte) (value);
        offset = pos;
        return this;
    }


    /**
     * 从当前游标位置往buffer里写入一个long类型数据
     */
    public ByteBuffer writerLong(long value) {
        int pos = offset;
        if (pos + 8 > data.length) {
            enlarge(8);
        }
        data[pos++] = (byte) (value >>> 56);
        data[pos++] = (byte) (value >>> 48);
        data[pos++] = (byte) (value >>> 40);
        data[pos++] = (byte) (value >>> 32);
        data[pos++] = (byte) (value >>> 24);
        data[pos++] = (byte) (value >>> 16);
        data[pos++] = (byte) (value >>> 8);
        data[pos++] = (byte) (value);
        offset = pos;
        return this;
    }

    /**
     * 从当前游标位置往buffer里写入byte数组类型数据
     */
    public ByteBuffer writerBytes(byte[] value) {
        int pos = offset;
        // A null array throws NullPointerException here, before anything is written.
        int len = value.length;
        if (pos + len > data.length) {
            enlarge(len);
        }
        System.arraycopy(value, 0, data, pos, len);
        pos+=len;
        offset = pos;
        return this;
    }

    /**
     * 从当前游标位置往buffer里写入一个UTF-8编码格式的字符串类型数据
     */
    public ByteBuffer writerUTF8(String value){
    	// No length prefix is written, so a reader must learn the encoded byte count some other
    	// way before calling readUTF8.
    	return writerBytes(value.getBytes(UTF8_CHARSET));
    }
    
    
    /**
     * 从当前游标位置从buffer里读取一个字节
     */
    public byte readByte() {
        return data[readIndex++];
    }

    /**
     * 从当前游标位置开始，读取一个short类型字节数据
     */
    public short readShort() {
        // Java evaluates operands left to right, so the first data[pos--] reads the low byte at
        // readIndex+1 and the second reads the high byte at readIndex; bytes 0x12,0x34 give
        // 0x1234.
        int pos = readIndex + 1;
        readIndex += 2;
        return (short) (data[pos--] & 0xFF | (data[pos--] & 0xFF) << 8);
    }

    /**
     * 从当前游标位置开始，读取一个int类型字节数据
     */
    public int readInt() {
        // Same backward walk over four bytes: the last byte is the low byte, the byte at readIndex
        // is shifted by 24.
        int pos = readIndex + 3;
        readIndex += 4;
        return data[pos--] & 0xFF | (data[pos--] & 0xFF) << 8 | (data[pos--] & 0xFF) << 16 | (data[pos--] & 0xFF) << 24;
    }
    
    /**
     * 从当前游标位置开始，读取一个long类型字节数据
     */
    public long readLong() {
        int pos = readIndex + 7;
        readIndex += 8;
        return data[pos--] & 0xFFL
                | (data[pos--] & 0xFFL) << 8
                | (data[pos--] & 0xFFL) << 16
                | (data[pos--] & 0xFFL) << 24
                | (data[pos--] & 0xFFL) << 32
                | (data[pos--] & 0xFFL) << 40
                | (data[pos--] & 0xFFL) << 48
                | (data[pos--] & 0xFFL) << 56;
    }

    /**
     * 从当前游标位置开始，读取len长度个字节，并以UTF-8的编码格式来解析这些byte数据
     */
    public String readUTF8(int len){
    	return new String(readBytes(len),UTF8_CHARSET);
    }
    
    /**
     * 从当前游标位置开始，读取len长度个字节
     */
    public byte[] readBytes(int len){
    	int pos = readIndex;
    	// A negative len throws NegativeArraySizeException, and len past the array end makes
    	// arraycopy throw; in both cases readIndex is left unchanged.
    	byte[] result = new byte[len];
    	System.arraycopy(data, pos, result, 0, len);
    	pos += len;
    	readIndex = pos;
    	return result;
    }
    
    /**
     * 给缓存扩充指定长度的额外长度
     */
    void enlarge(int size){
        // Takes the larger of double the capacity and the exact size needed: capacity 64, offset
        // 62, size 4 gives 128; capacity 4, offset 4, size 100 gives 104.
        int newLen = data.length * 2;
        newLen = newLen > (offset + size) ? newLen : (offset + size);
        byte[] newData = new byte[newLen];
        // Only the first offset bytes are copied, since bytes past the write cursor hold no
        // written data.
        System.arraycopy(data, 0, newData, 0, offset);
        data = newData;
    }
    
    /**
     * 获取当前缓存大小
     */
    public int getLength(){
        return offset;
    }
    
    /**
     * 获取当前缓存大小
     */
    public int size(){
        return offset;
    }
    
    /**
     * 获取当前缓存的数据
     */
    public byte[] getData(){
        // Returns the live array rather than a copy; a later enlarge or clear replaces it, so the
        // reference can go stale.
        return data;
    }
    
    /**
     * 清空清空缓存
     */
    public void clear(){
        // Replaces the array with a fresh default-size one; readIndex keeps its value.
        offset = 0;
        data = new byte[DEFAULT_CAPACITY];
    }
    
    /**
     * 清空清空所有游标
     */
    public void restOffset(){
        // Keeps the array and its contents, so the next writes overwrite old bytes from position
        // 0.
        offset = 0;
        readIndex = 0;
    }
}
