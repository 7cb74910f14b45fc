/*
 * Writes each supported type into a buffer of capacity 4, then reads them back in order, checking
 * growth and big-endian layout.
 */
package com.zentafen.psf.client;

import static org.junit.Assert.*;

import org.junit.Test;

public class ByteBufferTest {

    @Test
    public void writesAndReadsBackBigEndianPastItsCapacity() {
        ByteBuffer buffer = new ByteBuffer(4);
        buffer.writerByte((byte) -2).writerShort((short) -3).writerInt(0x01020304).writerLong(-5L)
                .writerBytes(new byte[] {7, 8}).writerUTF8("héllo");
        // 23 bytes: é takes two bytes in UTF-8, so "héllo" is 6.
        assertEquals(1 + 2 + 4 + 8 + 2 + 6, buffer.size());
        // The int follows one byte and a short, so it sits at offsets 3 to 6, high byte first.
        assertArrayEquals(new byte[] {1, 2, 3, 4}, java.util.Arrays.copyOfRange(buffer.getData(), 3, 7));
        assertEquals(-2, buffer.readByte());
        assertEquals(-3, buffer.readShort());
        assertEquals(0x01020304, buffer.readInt());
        assertEquals(-5L, buffer.readLong());
        assertArrayEquals(new byte[] {7, 8}, buffer.readBytes(2));
        assertEquals("héllo", buffer.readUTF8(6));
    }
}
