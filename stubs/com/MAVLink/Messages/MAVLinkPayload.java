/*
 * Stand-in for the MAVLink Java library (no registry serves it): a message payload, fields
 * little-endian in wire order. Written from the project's calls; see README.
 */
package com.MAVLink.Messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MAVLinkPayload {
    private final ByteBuffer buffer;

    public MAVLinkPayload(int length) {
        buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
    }

    public byte[] getData() {
        return buffer.array();
    }

    public void resetIndex() {
        buffer.rewind();
    }

    public void putByte(byte b) { buffer.put(b); }
    public void putUnsignedByte(short b) { buffer.put((byte) b); }
    public void putShort(short s) { buffer.putShort(s); }
    public void putUnsignedShort(int s) { buffer.putShort((short) s); }
    public void putInt(int i) { buffer.putInt(i); }
    public void putUnsignedInt(long i) { buffer.putInt((int) i); }
    public void putFloat(float f) { buffer.putFloat(f); }

    public byte getByte() { return buffer.get(); }
    public short getUnsignedByte() { return (short) (buffer.get() & 0xFF); }
    public short getShort() { return buffer.getShort(); }
    public int getUnsignedShort() { return buffer.getShort() & 0xFFFF; }
    public int getInt() { return buffer.getInt(); }
    public long getUnsignedInt() { return buffer.getInt() & 0xFFFFFFFFL; }
    public float getFloat() { return buffer.getFloat(); }

    /** Copies a text into a zero-padded char array; a text that fills it has no zero. */
    public static void setText(byte[] field, String text) {
        java.util.Arrays.fill(field, (byte) 0);
        byte[] bytes = text.getBytes();
        System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, field.length));
    }

    /** Reads a char array up to its first zero. */
    public static String getText(byte[] field) {
        int n = 0;
        while (n < field.length && field[n] != 0) {
            n++;
        }
        return new String(field, 0, n);
    }
}
