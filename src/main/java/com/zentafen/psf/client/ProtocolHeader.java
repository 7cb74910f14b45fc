/*
 * Status and body length of a reply header, filled by receiveHeader.
 */
package com.zentafen.psf.client;

/**
 * 解析后的协议头
 */
public class ProtocolHeader {
    public int status;
    public int body_len;
}
