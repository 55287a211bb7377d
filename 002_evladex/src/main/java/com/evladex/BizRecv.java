/*
 * Receives report messages over a socket connection and answers each one with a status flag. A
 * caller sets logging, calls the public doBegin with host and credentials to connect and log in,
 * then calls recvReport repeatedly. Each recvReport call reads one message, parses an "RE" report
 * into a ReportMsgEntity by key lines, treats "PI" as a ping, and sends back "OK" or "NO". The
 * logger and socket are shared across all calls, and the socket is given the same logger at
 * construction.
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
	
	/**
	 * Hands the logger to the socket so that socket-level messages go to the same log as this
	 * class.
	 */
	public BizRecv() {
		sock.setLog(log);
	}

	
	/**
	 * Log 출력 여부 지정
	 * @param bln
	 */
	public void setLogEnabled(boolean bln)
	{
		log.setEnabled(bln);
		if (bln) log.info("[INFO] Log Enabled");
		else log.debug("[DEBUG] Debug Log Disabled");
	}
	
	/**
	 * Debug Log 출력 여부 지정
	 * @param bln
	 */
	public void setDebugLogEnabled(boolean bln)
	{
		log.setDebugEnabled(bln);
		if (bln) log.debug("[DEBUG] Debug Log Enabled");
		else log.debug("[DEBUG] Debug Log Disabled");
		
	}
	
	/**
	 * Report 수신을 시작 <br>
	 * 예외 발생시 로그파일에서 예외메시지를 확인
	 */
	public boolean doBegin(String ip, int port, String user_id, String user_pw)
	{
		// Stores the host and credentials on the socket, so the private doBegin can reuse them
		// when recvReport reconnects.
		sock.setHostInfo(ip, port, user_id, user_pw);
		return doBegin();
	}
	
	/**
	 * Report 수신을 시작 <br>
	 * 예외 발생시 로그파일에서 예외메시지를 확인
	 */
	private boolean doBegin()
	{
		// An open connection returns true at once, without logging in again.
		if (!sock.isClosed() && sock.isConnected()) 
		{
			log.info(new StringBuffer("[INFO] Already Connected Server, ").
					append("IP=").append(sock.getHostIP()).
					append(", PORT=").append(sock.getHostPort()).toString());
			return true;
		}
		else
		{
			// Only an exception counts as a connect failure: if connect returns false, the code
			// still goes on to login.
			try {
				//1.서버접속
				if (sock.connect()) log.info(new StringBuffer("[OK] Connect to Server, ").
						append("IP=").append(sock.getHostIP()).
						append(", PORT=").append(sock.getHostPort()).toString());
			}catch (Exception ex){
				log.info(new StringBuffer("[ERROR] Failed to Connect to Server, ").
						append(ex.getMessage()).toString());
				doEnd();
				return false; 
			}		
		}
		
		// A login exception disconnects and returns false. A false result from login without an
		// exception still returns true.
		try {
			//2.로그인
			// The password is masked in the log.
			if (sock.login()) log.info(new StringBuffer("[OK] Authenticate, ").
					append("ID=").append(sock.getUserId())
					.append(", PW=****").toString());	
		}catch (Exception ex){
			log.info(new StringBuffer("[ERROR] Failed to Authenticate, ").
					append(ex.getMessage()).toString());
			doEnd();
			return false; 
		}
		return true; 
	}	
	
	/**
	 * Report 수신을 종료 <br>
	 * 예외 발생시 로그파일에서 예외메시지를 확인
	 */
	public void doEnd()
	{
		// Disconnect errors are logged, not thrown, so the failure paths in doBegin can call this
		// safely.
		try{
			sock.disconnect();
		}catch (Exception ex){
			log.info(new StringBuffer("[ERROR] Failed to End, ").
					append(ex.getMessage()).toString());
		}
	}
	

	/**
	 * 수신한 문자열에서 key 와 값을 추출
	 * @param src
	 * @param key
	 * @return key 로 시작하는 줄의 값, 없으면 빈 문자열
	 */
	private String getValueOfKey(String src, String key)
	{
		// Skips tokenizing when the key appears nowhere in the text.
		if (src.indexOf(key) == -1) return "";
		String one_line = "";
		StringTokenizer st = new StringTokenizer(src, "\n");

		while(st.hasMoreTokens())
		{
			one_line = st.nextToken();
			// Only a match at the start of a line counts. For example, a line "CMSGID:=5" contains
			// "MSGID:=" at index 1, so a lookup of "MSGID:=" skips that line. The first matching
			// line wins, and "PAGES:=3" yields "3".
			if (one_line.indexOf(key) != 0) continue;
			return one_line.substring(key.length());
		}
		return "";
	}
	
	
	/**
	 * Report 수신
	 * @throws Exception
	 */
	public ReportMsgEntity recvReport() throws Exception
	{
		if(sock.isNull()){
			throw new BizException("Not Connected the Server");
		}

		//2. Socket Connected?
		if (sock.isClosed() || !sock.isConnected())
		{
			log.info("[INFO] Not Connected the Server, Reconnect & Send a Msg");
			// Drops the stale connection before reconnecting with the stored host info.
			doEnd();	
			// A failed reconnect has dropped the socket, so there is nothing to read.
			if (!doBegin())
				throw new BizException("Not Connected the Server");
		}

		//3. 문자열 수신
		ReportMsgEntity enty= null;
		String recv_str= "";
		String send_code = "";
		
		try {
			recv_str = sock.tcpRead();
		}catch (IOException ioex){
			// Rethrows with a context prefix added to the original message.
			throw new IOException(new StringBuffer("Failed to Receive a Report Data, ").
					append(ioex.getMessage()).toString()); 
		}
		
		//4. 문자열 분석
		String recv_code = (recv_str.length() >= 2) ? recv_str.substring(0,2) : "";
		// Input shorter than two characters gives an empty code, which falls through to the "NO"
		// answer.
		if ("RE".equals(recv_code))
		{
			// 1. REPORT METHOD 데이터
			recv_str = recv_str.substring(2);
			// The "RE" prefix has been stripped, and each field is read by its key line. A missing
			// key yields an empty string.
			enty= new ReportMsgEntity();
			enty.setMSG_TYPE(BizUtil.getMsgType(getValueOfKey(recv_str, "DEVICE:=")));
			enty.setCMID(getValueOfKey(recv_str, "CMSGID:="));
			enty.setUMID(getValueOfKey(recv_str, "MSGID:="));
			enty.setDEST_PHONE(getValueOfKey(recv_str, "PHONE:="));
			enty.setDEST_NAME(getValueOfKey(recv_str, "TO_NAME:="));
			enty.setREPORT_TIME(getValueOfKey(recv_str, "UNIXTIME:="));
			//팩스-사용장수
			enty.setUSE_PAGE(BizUtil.toInt(getValueOfKey(recv_str, "PAGES:=")));
			//롱콜-과금시간
			enty.setUSE_TIME(BizUtil.toInt(getValueOfKey(recv_str, "USETIME:=")));
			
			enty.setCALL_STATUS(BizUtil.toInt(getValueOfKey(recv_str, "RESULT:=")));
			enty.setSN_RESULT(BizUtil.toInt(getValueOfKey(recv_str, "SNRESULT:=")));
			
			enty.setCINFO(getValueOfKey(recv_str, "USERDATA:="));
			enty.setWAP_INFO(getValueOfKey(recv_str, "WAPINFO:="));
			
			log.info(new StringBuffer("[OK] Receive a Report Data, ").
					append("CMID=").append(enty.getCMID()).
					append(", UMID=").append(enty.getUMID()).toString());
			send_code = "OK"; 
		}
		else if ("PI".equals(recv_code))
		{
			// 2. PING/PONG 데이터
			//Ignore
			log.debug("[DEBUG] Receive a Pong");
			send_code = "OK"; 
		}else {
			// Every code other than "RE" and "PI" is refused.
			send_code = "NO"; 
		}
		
		
		//5. 수신결과 전송 : OK or No
		try {
			sock.sendFlag(send_code);
			log.debug(new StringBuffer("[DEBUG] Answer after after Receiving a Report, ").
					append("Received Code=").append(recv_code)
					.append(", Sent Code=").append(send_code).toString());
			// Only non-empty unknown codes are logged at info level. An empty code is logged at
			// debug level only.
			if (!"".equals(recv_code) && !"RE".equals(recv_code) && !"PI".equals(recv_code))
			{
				log.info(new StringBuffer("[OK] Answer of an Unknown Received Code, ").
						append("Received Code=").append(recv_code)
						.append(", Sent Code=").append(send_code).toString());	
			}
		}catch (IOException ioex){
			throw new IOException(new StringBuffer("Failed to Answer after Receiving a Report, ").
					append("Received Code=").append(recv_code).append(", Sent Code=").append(send_code)
					.append(", ").append(ioex.getMessage()).toString()); 
		}

		// Returns null for pings and refused messages, so callers must check for null.
		return enty;
	}
	
}
