/*
 * Contract for a PSF protocol client, plus the constants its implementations share: the charset,
 * the frame magic number, function ids for requests and replies, the success status, and defaults
 * for timeouts, packet size and pool size. ClientManager builds a PoolClient, calls run() before
 * any call(), and closes it when done, while isConnected and markForbidden let a pool skip or
 * retire a member.
 */
package com.zentafen.psf.client;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Hashtable;

/**
 *   Client接口
 */
public interface Client extends Closeable {
    
    final String PSF_DEFAULT_CHARSET = "UTF-8";
    final Charset PSF_CHARSET_UTF8 = Charset.forName(PSF_DEFAULT_CHARSET);

    /**
     * First int of every request frame that PoolClient writes to a service center.
     */
    public final static int PSF_PROTO_MAGIC_NUMBER = 0x23232323;

    public final static int PSF_PROTO_FID_ALLOC_SERVER = 0x45; // 'E'

    public final static int PSF_PROTO_FID_CLIENT_JOIN = 0x47; // 'G'
    public final static int PSF_PROTO_FID_CLIENT_JOIN_RES = 0x48; // 'H'

    public final static int PSF_PROTO_FID_CLIENT_BIND = 0x4f; // 'O'
    public final static int PSF_PROTO_FID_CLIENT_BIND_RES = 0x50; // 'P'

    public final static int PSF_PROTO_FID_RPC_REQ_NO_HEADER = 0x4b; // 'K'
    public final static int PSF_PROTO_FID_RPC_REQ_WITH_HEADER = 0x51; // 'Q'


    /**
     * PoolClient treats any other status in a reply header as an error.
     */
    public final static int STATUS_OK = 0;

    /**
     * Both timeouts are in milliseconds; PoolClient passes them to Socket.connect and
     * Socket.setSoTimeout.
     */
    public final static int DEFAULT_CONNECT_TIMEOUT = 2000;
    public final static int DEFAULT_NETWORK_TIMEOUT = 20000;
    public final static int DEFAULT_PKG_SIZE = 8192;
    public final static int DEFAULT_POOL_SIZE = 3;
    
    public Client run() throws Exception;
    
    /**
     * ClientManager.get passes a null message, so implementations receive both null headers and a
     * null message.
     */
    public String call(String serviceUri, Hashtable headers, String message) throws Exception;

    public boolean join() throws Exception;

    public boolean bind() throws Exception;
    
    public void close() throws IOException;
    
    /**
     * 用于检测Client是否处于连接状态
     * 
     */
    public boolean isConnected();
    
    /**
     * 关闭此Client
     */
    public void markForbidden();
    
    /**
     * 返回该client所指向的服务IP+PORT
     */
    public String getRemoteAddress();
}
