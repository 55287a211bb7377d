/*
 * Receives delivery reports over a single BizSocket that shares this object's BizLogger. Callers
 * open the session with one of the public doBegin overloads, which store host details, connect and
 * log in. recvReport then reads one frame, reconnecting first if the socket has dropped, and
 * answers every frame it reads with a two-letter code. Frames starting with "RE" are parsed from
 * "KEY:=value" lines into a ReportMsgEntity, while ping ("PI"), empty and unknown frames return
 * null. doEnd disconnects and only logs a failure.
 */
package com.evladex;

import com.evladex.entity.ReportMsgEntity;
import com.evladex.exception.BizException;
import com.evladex.lib.BizUtil;
import com.evladex.log.BizLogger;
import com.evladex.sock.BizSocket;

import java.io.IOException;
import java.util.StringTokenizer;

public class BizRecv {
    
    private BizLogger log = new BizLogger();
    private BizSocket sock = new BizSocket();
    
    
    public BizRecv() {
        // The socket is given this instance's logger, so both write through the same BizLogger.
        this.sock.setLog(this.log);
    }
    
    public void setLogEnabled(boolean b) {
        this.log.setEnabled(b);
        if(b) {
            this.log.info("[INFO] Log Enabled");
        } else {
        	this.log.debug("[DEBUG] Debug Log Disabled");
        }
    }
    public void setDebugLogEnabled(boolean b) {
    	this.log.setDebugEnabled(b);
    	if(b) {
            this.log.debug("[DEBUG] Debug Log Enabled");
    	} else {
    		this.log.debug("[DEBUG] Debug Log Disabled");
    	}
    }
    
    public boolean doBegin(String ip, int port, String user_id, String user_pw) {
        this.sock.setHostInfo(ip, port, user_id, user_pw);
        return this.doBegin();
    }
    public boolean doBegin(String ip, int port, String user_id, String user_pw, boolean use_ssl) {
    	this.sock.setHostInfo(ip, port, user_id, user_pw, use_ssl);
    	return this.doBegin();
    }
    
    /**
     * If the socket is open and connected, this returns true without reconnecting. A failure
     * either to connect or to log in calls doEnd and returns false.
     */
    private boolean doBegin() {
    	if(this.sock.isClosed() == false && this.sock.isConnected()) {
            this.log.info("[INFO] Already Connected Server, IP=" + this.sock.getHostIP() + ", PORT=" + this.sock.getHostPort());
            return true;
        }
        
        try {
            if(this.sock.connect())
                this.log.info("[OK] Connect to Server, IP=" + this.sock.getHostIP() + ", PORT=" + this.sock.getHostPort());
        } catch(Exception ex) {
            this.log.info("[ERROR] Failed to Connect to Server, " + ex.getMessage());
            this.doEnd();
            return false;
        }
        
        try {
            if(this.sock.login())
                this.log.info("[OK] Authenticate, ID=" + this.sock.getUserId());
            
            return true;
        } catch(Exception ex) {
            this.log.info("[ERROR] Failed to Authenticate, " + ex.getMessage());
            this.doEnd();
            return false;
        }
    }
    
    /**
     * Disconnect errors are logged, not thrown, so callers can call this after a failed connect.
     */
    public void doEnd() {
        try {
            this.sock.disconnect();
        } catch(Exception ex) {
            this.log.info("[ERROR] Failed to End, " + ex.getMessage());
        }
    }
    
    /**
     * Returns the text after key on the first line that starts with key. For example, with src
     * "CMSGID:=5\nMSGID:=77" and key "MSGID:=", the first line does not match at position 0, so
     * the result is "77". If the key is missing, the result is "".
     */
    private String getValueOfKey(String src, String key) {
        if(src.indexOf(key) == -1) return"";
        
        String one_line = "";
        StringTokenizer st = new StringTokenizer(src, "\n");
        while(st.hasMoreTokens()) {
            one_line = st.nextToken();
            if(one_line.indexOf(key) == 0)
                return one_line.substring(key.length());
        }
        
        return "";
    }
    
    public ReportMsgEntity recvReport() throws Exception {
        // When isNull is true, no reconnect is tried and the method throws at once.
        if(this.sock.isNull())
            throw new BizException("Not Connected the Server");
        // A closed or dropped socket is ended and reopened with the host details stored by an
        // earlier doBegin overload.
        if(this.sock.isClosed() || this.sock.isConnected() == false) {
            this.log.info("[INFO] Not Connected the Server, Reconnect & Send a Msg");
            this.doEnd();
            if(this.doBegin() == false)
                throw new BizException("Not Connected the Server");
        }

        ReportMsgEntity enty = null;
        String recv_str = "";
        String send_code = "";
        try {
            recv_str = this.sock.tcpRead();
        } catch(IOException ioex) {
            throw new IOException("Failed to Receive a Report Data, " + ioex.getMessage());
        }
        // A frame shorter than two characters gets an empty code and is answered with "NO".
        String recv_code = recv_str.length() >= 2 ? recv_str.substring(0, 2) : "";
        if("RE".equals(recv_code)) {
            // Removing the "RE" prefix puts the first key at position 0 of its line, so
            // getValueOfKey can match it. For example, "REDEVICE:=x" becomes "DEVICE:=x".
            recv_str = recv_str.substring(2);
            
            enty = new ReportMsgEntity();
            // A missing key gives "", which is passed unchanged to BizUtil.getMsgType and
            // BizUtil.toInt.
            enty.setMSG_TYPE(BizUtil.getMsgType(this.getValueOfKey(recv_str, "DEVICE:=")));
            enty.setCMID(this.getValueOfKey(recv_str, "CMSGID:="));
            enty.setUMID(this.getValueOfKey(recv_str, "MSGID:="));
            enty.setDEST_PHONE(this.getValueOfKey(recv_str, "PHONE:="));
            enty.setDEST_NAME(this.getValueOfKey(recv_str, "TO_NAME:="));
            enty.setREPORT_TIME(this.getValueOfKey(recv_str, "UNIXTIME:="));
            enty.setUSE_PAGE(BizUtil.toInt(this.getValueOfKey(recv_str, "PAGES:=")));
            enty.setUSE_TIME(BizUtil.toInt(this.getValueOfKey(recv_str, "USETIME:=")));
            enty.setCALL_STATUS(BizUtil.toInt(this.getValueOfKey(recv_str, "RESULT:=")));
            enty.setSN_RESULT(BizUtil.toInt(this.getValueOfKey(recv_str, "SNRESULT:=")));
            enty.setCINFO(this.getValueOfKey(recv_str, "USERDATA:="));
            enty.setWAP_INFO(this.getValueOfKey(recv_str, "WAPINFO:="));
            
            this.log.info("[OK] Receive a Report Data, CMID=" + enty.getCMID() + ", UMID=" + enty.getUMID());
            send_code = "OK";
        } else if("PI".equals(recv_code)) {
        	this.log.debug("[DEBUG] Receive a Pong");
            send_code = "OK";
        } else {
            send_code = "NO";
        }
        
        // The answer goes out before the entity is returned, so a send failure throws and the
        // parsed report is not returned.
        try {
            this.sock.sendFlag(send_code);
            this.log.debug("[DEBUG] Answer after after Receiving a Report, Received Code=" + recv_code + ", Sent Code=" + send_code);
            // Only codes that are neither empty nor known are logged here at info level, since
            // known codes were already logged above.
            if("".equals(recv_code) == false && "RE".equals(recv_code) == false && "PI".equals(recv_code) == false)
            	this.log.info("[OK] Answer of an Unknown Received Code, Received Code=" + recv_code + ", Sent Code=" + send_code);
            return enty;
        } catch(IOException ioex) {
            throw new IOException("Failed to Answer after Receiving a Report, Received Code=" + recv_code + ", Sent Code=" + send_code + ", " + ioex.getMessage());
        }
    }
}
