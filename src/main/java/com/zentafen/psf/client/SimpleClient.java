/*
 * Runs a blocking client that talks to one server over a single TCP socket using a framed binary
 * protocol. run() opens the socket, then sends a join frame naming the service type, retrying with
 * a pause until the server replies OK or the retries run out. call() then writes one request frame
 * and reads one reply frame, returning its body as a string. Every outgoing frame is built in the
 * same reusable buffer, reset at the start of each send. A forbidden flag is set on connect, join
 * or non-OK reply failures and is cleared only when run() succeeds; close() releases streams and
 * socket and resets the running state.
 */
package com.zentafen.psf.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Hashtable;

/**
 * 普通PSF客户端 与服务器一对一通信
 */

public class SimpleClient extends AbstractClient{
    /**
     * Join attempts continue while this counter is at least 0, so the default of 3 gives up to
     * four attempts. The counter is decremented in place and never restored, so a later run() on
     * the same instance starts from what remains.
     */
    int joinReties=3;
    Socket sock;
    boolean forbidden;
    /**
     * Holds each outgoing frame; its capacity comes from pkgSize at construction.
     */
    ByteBuffer byteBuffer;
    OutputStream out;
    InputStream in;
    boolean isRun=false;

    /**
     *
     * @param host host address
     * @param port socket port
     * @param serviceType  requested service Name
     * @param version service version
     */
    public SimpleClient(String host, int port, String serviceType, String version) {
        // Uses the default connect and network timeouts and then the default package size through
        // the next constructor.
        this(host, port, serviceType, version, DEFAULT_CONNECT_TIMEOUT,DEFAULT_NETWORK_TIMEOUT);
    }
    public SimpleClient(String host, int port, String serviceType, String version,int connectTimeout,int networkTimeout ) {
        this(host, port, serviceType, version,connectTimeout,networkTimeout,DEFAULT_PKG_SIZE);
    }

    public SimpleClient(String host, int port, String serviceType, String version,int connectTimeout,int networkTimeout,int pkgSize) {
        this.host=host;
        this.port=port;
        this.serviceType=serviceType;
        // Encoded once here and copied into every join or bind frame.
        this.serviceTypeByte=serviceType.getBytes(PSF_CHARSET_UTF8);
        this.version=version;
        this.connectTimeout=connectTimeout;
        this.networkTimeout=networkTimeout;
        this.pkgSize=pkgSize;
        this.forbidden=false;
        this.byteBuffer=new ByteBuffer(pkgSize);
    }

    @Override
    public Client run()throws Exception {
        // A running client is returned as is, without reconnecting or rejoining.
        if(isRun)return this;

        // A socket is created only when none exists; the read timeout is set before connecting, so
        // every later read on it is limited to networkTimeout milliseconds.
        if(sock==null) {
            sock = new Socket();
            try {
                sock.setSoTimeout(networkTimeout);
                sock.connect(new InetSocketAddress(host, port), connectTimeout);
            }catch (IOException ex) {
                // A failed connect marks the client forbidden and releases the socket before
                // rethrowing the original exception.
                markForbidden();
                close();
                throw ex;
            }
        }
        out = sock.getOutputStream();
        boolean isJoin=false;
        // join() either returns true or throws, so isJoin stays false only after an exception,
        // which is logged here instead of propagated.
        do{
            try {
                isJoin=join();
            } catch (Exception e) {
                LoggerHelper.warn("join server["+getRemoteAddress()+"] retry "+joinReties+" --> "+e.getMessage());
            }
            if(isJoin)break;
            try {
                // The 3-second pause also follows the last failed attempt, before the loop exits.
                Thread.sleep(3*1000);
            } catch (InterruptedException e) {
                LoggerHelper.warn("join server["+getRemoteAddress()+"] retry "+joinReties+" --> "+e.getMessage());
            }
            joinReties--;
        }
        while (joinReties>=0);

        // After all attempts fail the client is marked forbidden and closed, and the caller gets a
        // ClientException.
        if(!isJoin) {
            markForbidden();
            close();
            throw new ClientException("Failed to join server " + getRemoteAddress());
        }
        synchronized (this) {
            clearForbidden();
            isRun=true;
            return this;
        }
    }

    /**
     *
     * @param serviceUri
     * @param message  请求
     * @throws ClientException
     */

    @Override
    public String call(String serviceUri, Hashtable headers, String message) throws Exception{
        // Resets the shared buffer so this frame starts at offset 0.
        byteBuffer.restOffset();
        //1. 计算出总长度
        if(message==null)message="";
        String  response=null;
        int header_len=0;
        // A null or empty header string selects the frame type without headers.
        String _header_str=buildHeaderString(headers);
        byte[] message_byte=message.getBytes(PSF_CHARSET_UTF8);
        byte[] service_uri_byte=serviceUri.getBytes(PSF_CHARSET_UTF8);
        byte[] _header_str_byte=null;
        if(_header_str==null||_header_str.length()==0){
            _header_str_byte=new byte[0];
            header_len=0;
        }else{
            _header_str_byte=_header_str.getBytes(PSF_CHARSET_UTF8);
            header_len=_header_str_byte.length;
        }
        // Every frame is a 4-byte magic number, a function id byte, a zero byte, a 4-byte body
        // length, then the body. For uri "a/b" and message "hi" without headers, body_len is 2+3+2
        // = 7.
        int service_uri_len=service_uri_byte.length;
        // 2 bytes for the service uri length field
        int body_len=2+service_uri_len+message_byte.length;
        // protocol signature
        byteBuffer.writerInt(PSF_PROTO_MAGIC_NUMBER);
        if(header_len==0){
            // request without headers
            byteBuffer.writerByte((byte)PSF_PROTO_FID_RPC_REQ_NO_HEADER);
            byteBuffer.writerByte((byte)0);
            byteBuffer.writerInt(body_len);
            byteBuffer.writerShort((short)service_uri_len);
            byteBuffer.writerBytes(service_uri_byte);
            byteBuffer.writerBytes(message_byte);
        }else{
            // request with headers, plus 2 bytes for the header length field
            body_len+=(2+header_len);
            byteBuffer.writerByte((byte)PSF_PROTO_FID_RPC_REQ_WITH_HEADER);
            byteBuffer.writerByte((byte)0);
            byteBuffer.writerInt(body_len);
            byteBuffer.writerShort((short)header_len);
            byteBuffer.writerShort((short)service_uri_len);
            byteBuffer.writerBytes(service_uri_byte);
            byteBuffer.writerBytes(message_byte);
            byteBuffer.writerBytes(_header_str_byte);
        }

        out.write(byteBuffer.getData(),0,byteBuffer.getLength());
        out.flush();
        // The input stream is fetched on first use and kept until close().
        if(in==null)in=sock.getInputStream();
        ProtocolHeader header= receiveHeader(in);
        // On a non-OK status the reply body, if any, is read as UTF-8 error text so it appears in
        // the exception, and the client is marked forbidden.
        if(header.status!=STATUS_OK){
            markForbidden();
            byte[] recvBuff=null;
            if(header.body_len>0){//有body
                recvBuff= readFully(in, header.body_len);
            }
            String error="receive header [status="+header.status+"], from [" + getRemoteAddress() + " ] service";
            if(recvBuff!=null){
                error+=" ,error info: "+new String(recvBuff,"UTF-8");
            }
            throw new ClientException(error);
        }
        // An empty reply body leaves the response null.
        if(header.body_len>0) {
            byte[] data = readFully(in, header.body_len);
            response = new String(data, "UTF-8");
        }
        return response;
    }
    /**
     * 与服务器建立连接
     */
    @Override
    public boolean join() throws Exception{
        return doJoinOrBind(PSF_PROTO_FID_CLIENT_JOIN);
    }
    /**
     * Join and bind differ only in the function id; the body is a 1-byte length followed by the
     * service type bytes, so a 5-byte type gives body_len 6.
     */
    boolean doJoinOrBind(int funcId) throws Exception{
        byteBuffer.restOffset();
        // protocol signature
        byteBuffer.writerInt(PSF_PROTO_MAGIC_NUMBER);
        byteBuffer.writerByte((byte)funcId);
        byteBuffer.writerByte((byte)0);
        int service_type_len = serviceTypeByte.length;
        // 1 byte for the service type length field
        int body_len=1+service_type_len;
        byteBuffer.writerInt(body_len);
        byteBuffer.writerByte((byte)service_type_len);
        byteBuffer.writerBytes(serviceTypeByte);
        out.write(byteBuffer.getData(),0,byteBuffer.getLength());
        out.flush();

        if(in==null)in=sock.getInputStream();
        ProtocolHeader header= receiveHeader(in);
        // A non-OK status marks the client forbidden and throws, so this method never returns
        // false.
        if(header.status!=STATUS_OK){
            markForbidden();
            throw new ClientException("receive header status="+header.status+" from [" + getRemoteAddress() + " ] service.");
        }
        return true;
    }
    @Override
    public boolean bind() throws Exception{
        return doJoinOrBind(PSF_PROTO_FID_CLIENT_BIND);
    }

    @Override
    public void close() throws IOException {
        // Streams are closed before the socket; clearing in and the socket lets run() and call()
        // create fresh ones afterwards.
        markForbidden();
        close(in);
        close(out);
        in=null;
        isRun=false;
        if(sock!=null) {
            sock.close();
            sock=null;
        }
    }
    @Override
    public boolean isConnected(){
        return (sock!=null)&&sock.isConnected();
    }

    @Override
    public void markForbidden() {
        this.forbidden=true;
    }
    public void clearForbidden() {
        forbidden=false;
    }
    /**
     * Returns this so it can be chained before run().
     */
    public Client setJoinReties(int joinReties){
        this.joinReties=joinReties;
        return this;
    }

    public boolean isRun() {
        return isRun;
    }
}
