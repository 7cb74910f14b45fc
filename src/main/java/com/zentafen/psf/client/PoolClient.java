/*
 * Client pool that spreads calls over several SimpleClient connections, each aimed at a server
 * address that one of the service center hosts allocates. The constructor parses host:port entries
 * and asks a service center for an address for each slot, then run() starts every member and a
 * background monitor thread. call() picks members round robin and records disconnected slots in
 * failIndex. The monitor drains that list every two seconds, allocating a fresh address, starting
 * a new SimpleClient and swapping it into the slot. close() closes the members and stops the
 * monitor, but leaves the sockets in serviceCenterConnection open.
 */
package com.zentafen.psf.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Hashtable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 持有多个简单的Client
 * 
 */
public class PoolClient extends AbstractClient {

    
    String[] serviceCenter;

    /**
     * One socket per service center, connected lazily and reused across allocation requests.
     */
    ServiceConnection[] serviceCenterConnection;

    int poolSize = Client.DEFAULT_POOL_SIZE;
    
    /**
     * Pool slots; the monitor thread replaces entries in place while call() reads them.
     */
    Client[] clients;

    /**
     * Round-robin counters: allocateService picks the service center to try first, callIndex picks
     * the member to try first.
     */
    AtomicInteger allocateService = new AtomicInteger();
    AtomicInteger callIndex = new AtomicInteger();

    // 调用线程写入、监控线程读取并移除，每个slot只记录一次
    CopyOnWriteArrayList<Integer> failIndex = new CopyOnWriteArrayList<Integer>();
    
    public PoolClient(String[] serviceCenter, String serviceType, String version) {
        this(serviceCenter, serviceType, version, Client.DEFAULT_CONNECT_TIMEOUT, Client.DEFAULT_NETWORK_TIMEOUT,
                Client.DEFAULT_POOL_SIZE);
    }

    public PoolClient(String[] serviceCenter, String serviceType, String version, int poolSize) {
        this(serviceCenter, serviceType, version, Client.DEFAULT_CONNECT_TIMEOUT, Client.DEFAULT_NETWORK_TIMEOUT,
                poolSize);
    }

    public PoolClient(String[] serviceCenter, String serviceType, String version, int connectTimeout,
            int networkTimeout, int poolSize) {
        this(serviceCenter, serviceType, version, connectTimeout, networkTimeout, Client.DEFAULT_PKG_SIZE, poolSize);
    }

    public PoolClient(String[] serviceCenter, String serviceType, String version, int connectTimeout,
            int networkTimeout, int pkgSize, int poolSize) {
        this.serviceType = serviceType;
        // Encoded once and reused; its length travels as a single byte in allocation requests.
        this.serviceTypeByte = serviceType.getBytes(PSF_CHARSET_UTF8);
        this.version = version;
        this.connectTimeout = connectTimeout;
        this.networkTimeout = networkTimeout;
        this.pkgSize = pkgSize;
        this.poolSize = poolSize;
        this.serviceCenter = serviceCenter;
        serviceCenterConnection = new ServiceConnection[this.serviceCenter.length];
        for (int i = 0; i < this.serviceCenter.length; i++) {
            // Limit 2 splits at the first colon only, so "center:9000" gives host "center" and
            // port 9000; text with no colon gives one part and is rejected, and a non-numeric port
            // throws NumberFormatException.
            String[] server = serviceCenter[i].split("\\:", 2);
            if(server.length != 2)
            {
                throw new ClientException("\"serviceCenter\" is invalid, the correct format is host:port");
            }
            serviceCenterConnection[i] = new ServiceConnection(server[0].trim(),
                    Integer.parseInt(server[1].trim()));
        }
        
        // Each slot costs one synchronous allocation round trip to a service center, so the
        // constructor can throw ClientException; members are created here but only started in
        // run().
        clients = new Client[poolSize];
        for(int i = 0; i < poolSize; i++)
        {
            ServiceConnection serviceConnection = allocateFromServiceCenter();
            clients[i] = new SimpleClient(serviceConnection.host, serviceConnection.port,
                    serviceType, version, connectTimeout, networkTimeout, pkgSize);
        }
    }

    /**
     * Sends an allocation request for serviceType and returns the server address from the reply.
     * The frame is magic int, function id byte, status byte 0, body length int, then a length byte
     * and the type bytes; for a 4-byte type, body_len is 5 and the frame is 15 bytes.
     */
    ServiceConnection allocateFromServiceCenter() {
        // Step1 : 从serviceCenter获取host和port
        ServiceConnection serviceConnection = connectServiceCenter();
        if (serviceConnection == null) {
            throw new ClientException("failed to connect to service center");
        }

        try {
            OutputStream out = serviceConnection.sock.getOutputStream();
            ByteBuffer byteBuffer = new ByteBuffer(128);
            byteBuffer.writerInt(Client.PSF_PROTO_MAGIC_NUMBER);// 魔数
            byteBuffer.writerByte((byte) Client.PSF_PROTO_FID_ALLOC_SERVER);
            byteBuffer.writerByte((byte) 0);// 状态
            int service_type_len = serviceTypeByte.length;
            int body_len = 1 + service_type_len;
            byteBuffer.writerInt(body_len);
            byteBuffer.writerByte((byte) service_type_len);
            byteBuffer.writerBytes(serviceTypeByte);
            // Writes only the filled prefix, since the backing array has at least 128 bytes.
            out.write(byteBuffer.getData(), 0, byteBuffer.getLength());
            out.flush();

            // Step2 : 接收数据
            InputStream in = serviceConnection.sock.getInputStream();
            ProtocolHeader header = receiveHeader(in);
            byte[] recvBuff = null;
            // The body is read before the status check so that an error reply's text can go into
            // the exception message.
            if (header.body_len > 0) {
                recvBuff = readFully(in, header.body_len);
            }
            if (header.status != Client.STATUS_OK) {
                String error = "receive header [status=" + header.status + "], from [" + getRemoteAddress()
                        + " ] service";
                if (recvBuff != null) {
                    error += " ,error info: " + new String(recvBuff, "UTF-8");
                }
                throw new ClientException(error);
            }

            // The body must hold a 2-byte port, a 1-byte host length and at least one host byte,
            // so bodies of 3 bytes or fewer are rejected.
            if (header.body_len <= 3) {
                throw new ClientException("receive package body_len " + header.body_len + " <= 3");
            }
            int port = buff2short(recvBuff, 0);
            int host_len = recvBuff[2] & 0xFF;
            // Rejects a declared host length longer than the bytes received, e.g. host_len 20 in
            // an 8-byte body.
            if (3 + host_len > recvBuff.length) {
                throw new ClientException("receive package host_len " + host_len + " exceeds body_len "
                        + header.body_len);
            }
            // This String constructor decodes with the platform default charset, not UTF-8.
            String host = new String(recvBuff, 3, host_len);
            return new ServiceConnection(host, port);
        } catch (IOException e) {
            // Only I/O failures close the center socket, so the next connectServiceCenter
            // reconnects; status and format errors leave it open.
            serviceConnection.close();
            throw new ClientException("failed to allocate from service center " + serviceConnection.host + ":"
                    + serviceConnection.port, e);
        }
    }

    private ServiceConnection connectServiceCenter() {
        // When the counter overflows to negative it restarts at 0; each allocation starts one
        // center further on, e.g. 3 centers and index 4 try 1, 2, 0.
        int index = allocateService.incrementAndGet();
        if (index < 0) {
            allocateService.set(0);
            index = 0;
        }
        int len = serviceCenterConnection.length;
        for (int i = 0; i < len; ++i) {
            int selected = (index + i) % len;
            ServiceConnection connection = serviceCenterConnection[selected];
            // An open socket is reused without reconnecting.
            if (connection.isOpen()) {
                return connection;
            }
            // Must close first because connect() does nothing while sock is non-null.
            connection.close();
            try {
                connection.connect(connectTimeout, networkTimeout);
                if (!connection.isOpen()) {
                    continue;
                }
                return connection;
            } catch (IOException e) {
                continue;
            }
        }
        // Null only when every center failed to connect; the caller turns it into ClientException.
        return null;
    }

    @Override
    public Client run() throws Exception {
        // Starts members in slot order. The first failure marks that member forbidden, closes the
        // whole pool in finally, including members already started, and is rethrown. Only full
        // success starts the monitor.
        boolean isRun = true;
        Client client_ = null;
        try{
            for(int i = 0; i < poolSize; i++)
            {
                client_ = clients[i];
                client_.run();
            }
        }catch (Exception e) {
            isRun = false;
            if(client_ != null)
            {
                client_.markForbidden();
            }
            String errorMsg = "Failed run client ";
            if(client_ != null)
            {
                errorMsg += client_.getRemoteAddress();
            }
            throw new ClientException(errorMsg, e);
        }finally{
            if(isRun)
            {
                monitorFailClient();
            }else{
                close();
            }
        }
        return this;
    }

    @Override
    public String call(String serviceUri, Hashtable headers, String message) throws Exception {
        // 轮询选择处于连接状态的client，未连接的记录到failIndex
        int index = callIndex.incrementAndGet();
        if (index < 0) {
            callIndex.set(0);
            index = 0;
        }
        int len = clients.length;
        // With 3 clients and index 5, slots 2, 0, 1 are tried; the first connected one handles the
        // call, and its exception propagates without trying another member.
        for (int i = 0; i < len; ++i) {
            int selected = (index + i) % len;
            Client client_ = clients[selected];
            if (client_.isConnected()) {
                return client_.call(serviceUri, headers, message);
            }
            // addIfAbsent keeps at most one entry per slot, however many calls find it down.
            failIndex.addIfAbsent(selected);
        }
        // Thrown when no member is connected; by then every slot is queued for the monitor.
        throw new ClientException("client pool all clients is closed.");
    }

    volatile boolean monitor = false;
    Thread monitorThread;
    MonitorTask monitorTask;
    /**
     * The flag is checked both outside and inside the lock so only one monitor thread starts;
     * close() resets it, which lets a later run() start a new monitor.
     */
    void monitorFailClient()
    {
        if(monitor)
        {
            return;
        }else{
            monitorTask = new MonitorTask();
            monitorThread = new Thread(monitorTask);
            synchronized(this)
            {
                if(monitor)
                {
                    return;
                }else{
                    monitorThread.start();
                    monitor = true;
                }
            }
        }
    }
    
    class MonitorTask implements Runnable
    {
        volatile boolean stop = false;
        
        @Override
        public void run() {
            
            // close() sets stop before interrupting, so an interrupted sleep lands in the catch
            // and the loop then exits on the stop check.
            while(!stop)
            {
                try{
                    if(!failIndex.isEmpty())
                    {
                        // The copy-on-write list iterates over a snapshot, so removing during the
                        // loop is allowed; a slot whose repair fails stays queued and is retried
                        // on the next pass.
                        for (Integer selected : failIndex) {
                            try {
                                ServiceConnection serviceConnection = allocateFromServiceCenter();
                                Client client = new SimpleClient(serviceConnection.host,serviceConnection.port,serviceType, version, connectTimeout, networkTimeout, pkgSize);
                                client.run();
                                // The replacement is started before it enters the slot, so call()
                                // never sees an unstarted member there.
                                clients[selected] = client;
                                // selected is an Integer, so List.remove(Object) removes that slot
                                // number rather than the element at that position.
                                failIndex.remove(selected);
                            } catch (Exception e) {
                                LoggerHelper.error("monitor fail client to run new client error : ",e);
                            }
                        }
                    }
                    //每隔两秒钟检测一次
                    Thread.sleep(2000);
                }catch (InterruptedException e) {
                    LoggerHelper.error("monitor fail client interrupted error : ",e);
                }
            }
        }

        public void stop(){
            stop = true;
        }
        
    }

    @Override
    public boolean join() throws Exception {
        // The pool needs no join step and always reports success.
        return true;
    }

    @Override
    public boolean bind() throws Exception {
        // Binds each connected member and marks disconnected ones forbidden. The first exception
        // marks that member, is printed, and makes the method return false; later members are not
        // bound.
        Client client_ = null;
        try{
            for(int i = 0; i < poolSize; i++)
            {
                client_ = clients[i];
                if(client_.isConnected())
                {
                    client_.bind();
                }else{
                    client_.markForbidden();
                }
            }
            return true;
        }catch (Exception e) {
            if(client_ != null)
            {
                client_.markForbidden();
            }
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void close() throws IOException {
        // client_ is reset after each successful close so the catch marks only the member that
        // threw; members after it are skipped, while the monitor is stopped in every case.
        Client client_ = null;
        try{
            for(int i = 0; i < poolSize; i++)
            {
                client_ = clients[i];
                client_.close();
                client_ = null;
            }
        }catch (Exception e) {
            if(client_ != null)
            {
                client_.markForbidden();
            }
            e.printStackTrace();
        }
        //Stop
        if(monitorTask != null)
        {
            monitorTask.stop();
        }
        try{
            if(monitorThread != null)
            {
                monitorThread.interrupt();
            }
        }catch (Exception e) {
        }
        // Lets a later monitorFailClient call start a fresh monitor thread.
        monitor = false;
    }

    @Override
    public void markForbidden() {
        // Only logs; the pool itself is never marked.
        LoggerHelper.warn("PoolClient is not implement makForbidden.");
    }

    @Override
    public boolean isConnected() {
        // Always false for the pool.
        LoggerHelper.warn("PoolClient is not implement isConnected.");
        return false;
    }

    /**
     * Host and port of a service center or of an allocated server; only service center entries
     * ever open sock.
     */
    class ServiceConnection {
        public int port;
        public String host;
        public Socket sock;

        public ServiceConnection(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public void connect(int connectTimeout, int networkTimeout) throws IOException {
            // Does nothing while a socket exists; on failure the socket is closed and nulled so
            // the next attempt starts fresh.
            if (this.sock == null) {
                this.sock = new Socket();
                try {
                    // The read timeout is set before connecting and applies to every later read on
                    // this socket.
                    this.sock.setSoTimeout(networkTimeout);
                    this.sock.connect(new InetSocketAddress(this.host, this.port), connectTimeout);
                } catch (IOException ex) {
                    this.close();
                    throw ex;
                }
            }
        }

        public void close() {
            try {
                // If close throws, the exception is swallowed and sock keeps its reference.
                if (this.sock != null) {
                    this.sock.close();
                    this.sock = null;
                }
            } catch (IOException e) {
            }
        }

        public boolean isOpen() {
            // Socket.isConnected reports only that a connect once succeeded, so a dropped center
            // is noticed only when a later write or read throws.
            return this.sock != null && this.sock.isConnected();
        }
    }

}
