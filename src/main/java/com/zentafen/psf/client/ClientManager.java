/*
 * Facade that builds a pooled client from the configured service type, version and service center
 * addresses, then sends calls through it and can decode JSON replies with fastjson. The fields
 * hold configuration until init() creates and runs a PoolClient, and setters change only these
 * fields, so values set after init() do not reach the running client. Every call, get and post
 * overload ends in call(String, Hashtable, String), which delegates to the client; bind and
 * destroy use it too, so init() must run first or they throw NullPointerException.
 */
package com.zentafen.psf.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;

/**
 *   ClientManager类。
 *   创建对象后执行init()方法创建PoolClient，<br/>
 *   之后通过call/get/post调用服务，destroy()关闭连接。
 */
public class ClientManager {

    String serviceType;
    String version;
    String[] serviceCenter;
    int poolSize = Client.DEFAULT_POOL_SIZE;
    int connectTimeout = Client.DEFAULT_CONNECT_TIMEOUT;
    int networkTimeout = Client.DEFAULT_NETWORK_TIMEOUT;
    int pkgSize = Client.DEFAULT_PKG_SIZE;
    
    /**
     * Null until init() succeeds; afterwards it holds the PoolClient returned by run().
     */
    Client client;

    
    public ClientManager(String serviceType, String version, String[] serviceCenter) {
        this.serviceType = serviceType;
        this.version = version;
        this.serviceCenter = serviceCenter;
    }
    
    
    public ClientManager(String serviceType, String version, String[] serviceCenter,
			int poolSize) {
		super();
		this.serviceType = serviceType;
		this.version = version;
		this.serviceCenter = serviceCenter;
		this.poolSize = poolSize;
	}


	public ClientManager(String serviceType, String version, String[] serviceCenter,
            int poolSize, int connectTimeout, int networkTimeout, int pkgSize) {
        super();
        this.serviceType = serviceType;
        this.version = version;
        this.serviceCenter = serviceCenter;
        this.poolSize = poolSize;
        this.connectTimeout = connectTimeout;
        this.networkTimeout = networkTimeout;
        this.pkgSize = pkgSize;
    }

    public void init() {
        try {
            // run() returns the pool itself; any checked or unchecked failure is rewrapped as the
            // unchecked ClientException.
            client = new PoolClient(serviceCenter, serviceType, version, connectTimeout, networkTimeout, pkgSize, poolSize).run();
        } catch (Exception e) {
            throw new ClientException("clientManager init error ", e);
        }
    }
    
    public boolean bind()throws Exception
    {
    	return client.bind();
    }
    
    //调用，并将返回的json解析为指定类型
    public <T> T call(String serviceUri, Hashtable headers, Serializable message, Class<T> clazz) throws Exception {
    	// The object is first serialized to JSON text, then sent through the String overload.
    	return call(serviceUri, headers, JSON.toJSONString(message), clazz);
    }

    public <T> T call(String serviceUri, Hashtable headers, String message, Class<T> clazz) throws Exception {
		String response = call(serviceUri, headers, message);
		// A null or empty reply yields null instead of a parse error.
		if (isEmpty(response)) {
			return null;
		}else if(isObject(response))
		{
			// Reached when the reply starts with '{' or ends with '}'; the whole text is decoded
			// as one instance of clazz.
			return JSON.parseObject(response, clazz);
		}else if(isArray(response))
		{
			// Reached when the reply starts with '[' or ends with ']'; the result is a List of
			// clazz returned through an unchecked cast to T.
			return (T)JSON.parseArray(response, clazz);
		}
		// Any other reply, such as a bare number, is parsed generically and cast to T, so a
		// mismatch surfaces as ClassCastException where the caller uses the value.
		return (T)JSON.parse(response);
	}
    
  //调用
    public String call(String serviceUri, Hashtable headers, Serializable message) throws Exception {
        return call(serviceUri, headers, JSON.toJSONString(message));
    }
    
    public String call(String serviceUri, Hashtable headers, String message) throws Exception {
        return client.call(serviceUri, headers, message);
    }
    
    public String get(String serviceUri) throws Exception{
    	// The cast selects the String overload over the Serializable one, so a null message is
    	// sent unchanged.
    	return call(serviceUri, null, (String)null);
    }
    
    public String get(String serviceUri, Hashtable headers) throws Exception{
    	return call(serviceUri, headers, (String)null);
    }
    
    public String post(String serviceUri, Hashtable headers, String message) throws Exception{
    	return call(serviceUri, headers, message);
    }
    
    public String post(String serviceUri, String message) throws Exception{
    	// Posts with no headers.
    	return post(serviceUri, null, message);
    }
    
    //调用，并将返回的json解析为指定类型
    public <T> T call(String serviceUri, Hashtable headers, String message, TypeReference<T> tr) throws Exception {
		String response = call(serviceUri, headers, message);
		if (isEmpty(response)) {
			return null;
		}else if(isObject(response))
		{
			// TypeReference keeps generic type information such as Map<String, List<X>>; array
			// replies take no separate branch and fall through to JSON.parse.
			return JSON.parseObject(response, tr);
		}
		return (T)JSON.parse(response);
	}
    
    
    boolean isEmpty(String str)
    {
    	// Guards the callers: isArray and isObject are only reached after this returns false, so
    	// their str is non-null.
    	return str == null || str.length() == 0;
    }
    boolean isArray(String str)
    {
    	return str.startsWith("[") || str.endsWith("]");
    }
    boolean isObject(String str)
    {
    	return str.startsWith("{") || str.endsWith("}");
    }


    public void destroy() {
        try {
            // A close failure is only printed, not rethrown, so destroy never reports an error to
            // its caller.
            client.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    

	/**
	 * Takes effect only if called before init(), which reads the field once.
	 */
	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}


	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}


	public void setVersion(String version) {
		this.version = version;
	}


	public void setServiceCenter(String[] serviceCenter) {
		this.serviceCenter = serviceCenter;
	}

	public String getServiceType() {
		return serviceType;
	}


	public String getVersion() {
		return version;
	}


	public String[] getServiceCenter() {
		return serviceCenter;
	}


	public int getPoolSize() {
		return poolSize;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}


	public int getNetworkTimeout() {
		return networkTimeout;
	}

	public void setNetworkTimeout(int networkTimeout) {
		this.networkTimeout = networkTimeout;
	}
	public int getPkgSize() {
		return pkgSize;
	}

	public void setPkgSize(int pkgSize) {
		this.pkgSize = pkgSize;
	}
	
}
