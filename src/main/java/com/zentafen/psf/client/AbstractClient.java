/*
 * Shared protocol plumbing for the client classes: connection settings, reading a reply's fixed
 * 10-byte header, reading exact byte counts, decoding an unsigned big-endian short, formatting
 * request headers as text lines, quiet closing and the host:port address. receiveHeader relies on
 * readFully, so a short read never yields a partial header.
 */
package com.zentafen.psf.client;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;

/**
 * SimpleClient和PoolClient的公共部分：连接参数与协议读写
 */
public abstract class AbstractClient implements Client {

    /**
     * Connection settings for subclasses to fill; this class reads only host and port, in
     * getRemoteAddress.
     */
    String host;
    int port;
    String serviceType;
    byte[] serviceTypeByte;
    String version;
    int connectTimeout;
    int networkTimeout;
    int pkgSize;

    /**
     * 读取一个10字节的协议头：魔数int、功能号byte、状态byte、body长度int
     */
    ProtocolHeader receiveHeader(InputStream in) throws IOException {
        // All 10 bytes are read before decoding, so a header split across TCP reads still parses.
        ByteBuffer buffer = new ByteBuffer(10).writerBytes(readFully(in, 10));
        // Magic and function id are read only to move past them; the header keeps status and body
        // length.
        buffer.readInt();
        buffer.readByte();
        ProtocolHeader header = new ProtocolHeader();
        header.status = buffer.readByte();
        header.body_len = buffer.readInt();
        return header;
    }

    /**
     * 读取len个字节，流提前结束时抛出异常
     */
    byte[] readFully(InputStream in, int len) throws IOException {
        byte[] data = new byte[len];
        int read = 0;
        while (read < len) {
            // read may return fewer bytes than asked, so the loop resumes at the offset reached;
            // len 0 returns an empty array.
            int n = in.read(data, read, len - read);
            if (n < 0) {
                throw new EOFException("stream ended after " + read + " of " + len + " bytes");
            }
            read += n;
        }
        return data;
    }

    /**
     * 读取无符号的大端2字节整数
     */
    int buff2short(byte[] buff, int offset) {
        // Masking stops sign extension: bytes 0xFF, 0xFE give 65534, not a negative value.
        return (buff[offset] & 0xFF) << 8 | buff[offset + 1] & 0xFF;
    }

    /**
     * 每个header一行 "name: value\r\n"
     */
    String buildHeaderString(Hashtable headers) {
        StringBuilder sb = new StringBuilder();
        // A null table gives an empty string; entries follow the table's iteration order, e.g.
        // trace=42 becomes "trace: 42\r\n".
        if (headers != null) {
            for (Object entry : headers.entrySet()) {
                Map.Entry e = (Map.Entry) entry;
                sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            }
        }
        return sb.toString();
    }

    void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public String getRemoteAddress() {
        return host + ":" + port;
    }
}
