/*
 * Speaks a length-framed text protocol over TCP. Each request is an 8-digit zero-padded byte
 * length, a two-letter command code and an EUC-KR body, and each reply is read back with the same
 * header-then-body framing. A caller sets the host info, the logger and the blacklist directory,
 * then calls connect() and login(), then any of sendMsg, sendFile, sendPing, reconfirmReport or
 * sendFlag, and finally disconnect(). The socket and its two streams are shared state that
 * connect() opens and disconnect() clears, and every exchange assumes they are open. Login also
 * applies the server's blacklist changes by creating or deleting empty files, named by number,
 * under blkPath.
 */
package com.evladex.sock;

import com.evladex.exception.BizException;
import com.evladex.lib.BizDefine;
import com.evladex.lib.BizUtil;
import com.evladex.lib.MD5;
import com.evladex.log.BizLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.StringTokenizer;

/**
 * BizSocket
 * 소켓 통신 담당 
 */
public class BizSocket {
	/**
	 * Used without a null check by saveBlackListInfo, sendFile and sendMsg, so setLog must be
	 * called before login or any send.
	 */
	private BizLogger log;
	
	/**
	 * Null until connect() and again after disconnect(); isNull, isClosed and isConnected all test
	 * this reference first.
	 */
	private Socket socket;
	/**
	 * Both streams wrap this socket's streams and are created only in connect(); tcpWrite and
	 * tcpReadData fail with NullPointerException before that.
	 */
	private DataInputStream dis;
	private DataOutputStream dos;
	/**
	 * Applied through setSoTimeout only inside connect(), so changing it with setTimeout affects
	 * later connections, not an open one; Socket treats it as milliseconds for reads.
	 */
	private int timeout = BizDefine.SOCKET_TIMEOUT * BizDefine.NO_1000;
	private String hostIP;
	private int hostPort;
	private String userId;
	private String userPw;
	/**
	 * Directory that holds one empty file per blacklisted number; it must be set before login
	 * because saveBlackListInfo builds paths from it.
	 */
	private String blkPath;
	
	
	/************************************************/
	/* Public Basic Method							*/
	/************************************************/
	
	public void tcpWrite(String str) throws IOException {
		// Encodes as EUC-KR and flushes at once, so the header and body reach the socket before
		// any following read or raw file write.
		dos.write(str.getBytes("EUC-KR"));
		dos.flush();
	}
	

	/**
	 * Returns fewer than len bytes only when the stream ends first; a read that blocks longer than
	 * the socket timeout throws SocketTimeoutException instead.
	 */
	public String tcpReadData(int len) throws IOException {
		byte[] b = new byte[len];
		// 여러 조각으로 와도 len 바이트를 다 받거나 스트림이 끝날 때까지 읽는다.
		int read_len = 0;
		int n = 0;
		while(read_len < len && (n = dis.read(b, read_len, len - read_len)) != -1) {
			read_len += n;
		}
		return new String(b, 0, read_len, "EUC-KR");
	}

	
	/**
	 * The 8-byte header carries a byte count, matching how getBiz5String measures EUC-KR bytes, so
	 * multi-byte text stays aligned.
	 */
	public String tcpRead() throws IOException {
		// 8자리 길이 헤더 수신 후 본문 수신
		String head_str = tcpReadData(8);
		int head_len = BizUtil.toInt(head_str);
		return tcpReadData(head_len);
	}
	
	
	public void setHostInfo(String ip, int port, String user_id, String user_pw) {
		hostIP = ip;
		hostPort = port;
		userId = user_id;
		userPw = user_pw;
	}
	
	
	public void setBlkPath(String file_path) {
		blkPath = file_path;
	}
	
	
	/**
	 * Returns true or throws; the rethrown message adds IP and port. The read timeout is set only
	 * after the Socket constructor returns, so it does not bound the connect itself.
	 */
	public boolean connect() throws IOException {
		try {
			socket = new Socket(hostIP, hostPort);
		} catch(IOException ioex) {
			throw new IOException(new StringBuffer("IP=").append(hostIP).append(", PORT=").append(hostPort).append(", ").append(ioex.toString()).toString());
		}
		socket.setSoTimeout(timeout);
		dis = new DataInputStream(socket.getInputStream());
		dos = new DataOutputStream(socket.getOutputStream());
		
		return true;
	}
	
	
	/**
	 * Nulling each field makes isNull and isClosed report true and lets connect() be called again
	 * on the same object.
	 */
	public void disconnect() throws IOException {
		if(dis != null) {
			dis.close();
			dis = null;
		}
		
		if(dos != null) {
			dos.close();
			dos = null;
		}
		
		if(socket != null) {
			socket.close();
			socket = null;
		}
	}
	
	
	public boolean isNull() {
		if(socket == null) {
			return true;
		}
		return false;
	}
	
	
	public boolean isClosed() {
		if(socket == null) {
			return true;
		}
		return socket.isClosed();
	}
	
	
	/**
	 * Socket.isConnected stays true after a close, so once the socket is open only disconnect(),
	 * which nulls it, makes this return false.
	 */
	public boolean isConnected() {
		if(socket == null) {
			return false;
		}
		return socket.isConnected();
	}
	
	
	/**
	 * Sends an AU request, applies any blacklist in the reply, then on an OK prefix sends ST and
	 * requires its reply to end in OK; every other outcome throws BizException rather than
	 * returning false.
	 */
	public boolean login() throws IOException, NoSuchAlgorithmException, BizException {
		// 유저비밀번호 암호화
		String encrypt_pw = MD5.toMD5String(userPw);
	
		// 유저정보 전달
		String send_str = new StringBuffer("USERID:=").append(userId).append("\nPASSWD:=").append(encrypt_pw).append("\n").toString();
		send_str = getBiz5String("AU", send_str);
		tcpWrite(send_str);
		
		// 블랙리스트 정보 조회
		String read_str = tcpRead();
		// Runs before the reply code is checked; saveBlackListInfo itself skips replies starting
		// with NO or shorter than 4 chars.
		saveBlackListInfo(read_str);
		
		String read_str_cmd = (read_str.length() >= 2) ? read_str.substring(0, 2) : "";
		if(read_str_cmd.trim().equals("OK")) {
			send_str = getBiz5String("ST", "");
			tcpWrite(send_str);
			read_str = tcpRead();
			
			// The ST reply is judged by its last two characters, whereas the AU reply is judged by
			// its first two.
			read_str_cmd = (read_str.length() >= 2) ? read_str.substring(read_str.length()-2, read_str.length()) : "";
			if(read_str_cmd.trim().equals("OK")) {
				return true;
			} else {
				// [Error] 계정 확인 필요: 계정에 오류가 있습니다.
				throw new BizException(new StringBuffer("Wrong Account, ID=").append(userId).append(", Code=").append(read_str).toString());
			}
		} else if(read_str_cmd.trim().equals("NO")) {
			// [Error] 계정 확인 필요: 잘못된 계정 정보입니다.
			throw new BizException(new StringBuffer("Wrong Account, ID=").append(userId).append(", Code=").append(read_str).toString());
		} else {
			// [Error] 인증시 알 수 없는 CODE 수신
			throw new BizException(new StringBuffer("Unknown Authentification-CODE, Code=").append(read_str).toString());
		}
	}
	
	
	/**
	 * Prefixes the body with its byte length plus 2 for the code. Example: PI with an empty body
	 * gives 00000002PI; a 10-byte body with code AU gives 00000012AU followed by the body. If
	 * EUC-KR is unavailable, the char count is used instead.
	 */
	private String getBiz5String(String code, String send_str) {
		DecimalFormat df = new DecimalFormat("00000000");
		int biz5_len = 0;
		try {
			biz5_len = 2 + send_str.getBytes("EUC-KR").length;
		} catch(UnsupportedEncodingException ueex) {
			biz5_len = 2 + send_str.length();
		}
		
		return new StringBuffer(df.format(biz5_len)).append(code).append(send_str).toString();
	}
	
	
	/**
	 * Strips the two-character reply code, then reads pipe-separated entries whose first char is
	 * the action and whose rest is the number. Example: OKA0101|D0102 creates file 0101 and
	 * deletes file 0102. StringTokenizer skips empty tokens between pipes.
	 */
	private void saveBlackListInfo(String blk_info) throws IOException,SecurityException {
		if(blk_info.length() < 4 || blk_info.startsWith("NO")) {
			return;
		}
		
		log.info(new StringBuffer("[INFO] Blacklist, BLK=").append(blk_info).toString());
		String blk_list = blk_info.substring(2);
		StringTokenizer st = new StringTokenizer(blk_list, "|");
		String blk = "";
		String blk_code = "";
		String blk_num = "";
		File f = null;
		File blk_dir = new File(new StringBuffer(String.valueOf(blkPath)).append(File.separator).toString());
		while(st.hasMoreTokens()) {
			blk = st.nextToken();
			if(blk.length() < 2) {
				// An entry under 2 chars stops the whole loop, so entries after it are not
				// applied.
				break;
			}
			blk_code = blk.substring(0, 1);
			blk_num = blk.substring(1);
			f = new File(new StringBuffer(String.valueOf(blkPath)).append(File.separator).append(blk_num).toString());
			// Entries whose number would resolve outside blkPath, such as ones holding .. or
			// separators, are logged and skipped, so no file outside the directory is created or
			// deleted.
			if(!isInDir(blk_dir, f)) {
				log.info(new StringBuffer("[ERROR] Invalid Blacklist Entry, PHONE=").append(blk_num).toString());
				continue;
			}
			if("A".equals(blk_code)) {
				// 블랙리스트에 추가
				if(f.createNewFile()) {
					log.info(new StringBuffer("[OK] Add to Blacklist, PHONE=").append(blk_num).toString());
				} else {
					log.info(new StringBuffer("[ERROR] Failed to Add to Blacklist, PHONE=").append(blk_num).toString());
				}
			} else if("D".equals(blk_code)) {
				// 블랙리스트에서 삭제
				if(f.delete()) {
					log.info(new StringBuffer("[OK] Remove from Blacklist, PHONE=").append(blk_num).toString());
				} else {
					log.info(new StringBuffer("[ERROR] Failed to Remove from Blacklist, PHONE=").append(blk_num).toString());
				}
			} else {
				log.info(new StringBuffer("[INFO] Unknown Code, CODE=").append(blk).toString());
			}
		}
	}
	
	
	/**
	 * Compares canonical paths, with a trailing separator added to the directory so that a sibling
	 * such as /blk2 does not match /blk.
	 */
	private boolean isInDir(File dir, File f) throws IOException {
		String dir_path = dir.getCanonicalPath();
		if(!dir_path.endsWith(File.separator)) {
			dir_path = dir_path + File.separator;
		}
		return f.getCanonicalPath().startsWith(dir_path);
	}
	
	
	/**
	 * Only a reply of exactly OK succeeds; any other body, including OK with extra text, throws
	 * BizException.
	 */
	public boolean sendPing() throws IOException,BizException {
		String send_str = getBiz5String("PI", "");
		try {
			tcpWrite(send_str);
		} catch (IOException ioex) {
			throw new IOException(new StringBuffer("Failed to Write a socket, ").append(ioex.toString()).toString());
		}
		
		String recv_str = tcpRead();
		if("OK".equals(recv_str)) {
			return true;
		} else {
			throw new BizException(new StringBuffer("The Others CODE, CODE=").append(recv_str).toString());
		}
	}
	
	
	/**
	 * Sends the id as the RE body. The reply must have at least 3 chars and start with OK, and
	 * only the two-character code is returned, not the rest of the reply.
	 */
	public String reconfirmReport(String umid) throws IOException, BizException {
		String send_str = getBiz5String("RE", umid);
		String recv_str = "";
		try {
			tcpWrite(send_str);
		} catch (IOException ioex) {
			throw new IOException(new StringBuffer("Failed to Write a socket, ").append(ioex.toString()).toString());
		}
		
		try {
			recv_str = tcpRead();
		} catch (IOException ioex) {
			throw new IOException(new StringBuffer("Failed to Read from a Socket, ").append(ioex.toString()).toString());
		}
		
		// 응답 길이 확인
		if(recv_str.length() < 3) {
			throw new BizException(new StringBuffer("Too Short String which is received, String=").append(recv_str).toString());
		}
		
		// 응답 코드 OK 여부
		String recv_code = recv_str.substring(0, 2);
		if(!"OK".equals(recv_code)) {
			throw new BizException(new StringBuffer("The Others CODE, String=").append(recv_str).append(", Code=").append(recv_code).toString());
		} else {
			return recv_code;
		}
	}
	
	
	/**
	 * For each pipe-separated name, sends an FI header giving name and size, streams the raw
	 * bytes, and waits for an OK reply. A missing file is logged and skipped, and a non-OK reply
	 * throws and abandons the remaining names.
	 */
	public void sendFile(String file_path, String attach_file, boolean file_delete_opt) throws IOException, SecurityException, BizException {
		String file_nm = "";
		String full_file_nm = "";
		File f = null;
		String send_str = "";
		String tmp= "";
		int len = 0;
		FileInputStream fis = null;
		// Raw bytes go straight to the socket stream; the header was already flushed through dos
		// on the same stream, so the order on the wire is header then content.
		OutputStream os = socket.getOutputStream();
		byte[] buf = null;
		StringTokenizer st = new StringTokenizer(attach_file, "|");
		while(st.hasMoreTokens()) {
			// 전송할 파일의 파일명과 경로
			file_nm = st.nextToken();
			full_file_nm = new StringBuffer(String.valueOf(file_path)).append(File.separator).append(file_nm).toString();
			f = new File(full_file_nm);
			
			if(f.exists()) {
				// 전송파일의 크기와 파일명을 헤더로 전송
				long file_size =  f.length();
				tmp = new StringBuffer("FILENAME:=").append(file_nm).append("\nFILESIZE:=").append(file_size).append("\n").toString();
				send_str = getBiz5String("FI", tmp);
				try {
					tcpWrite(send_str);
				} catch (IOException ioex) {
					throw new IOException(new StringBuffer("Failed to Write a socket, ").append(ioex.toString()).toString());
				}
				
				// 파일을 바이너리로 전송
				len = 0;
				buf = new byte[1024];
				fis = new FileInputStream(f);
				try {
					while((len = fis.read(buf)) != -1) {
						os.write(buf, 0, len);
					}
				} finally {
					fis.close();
				}
				
				// 서버측 응답 수신(Blocking)
				String recv_str = "";
				try {
					recv_str = tcpRead();
				} catch (IOException ioex) {
					throw new IOException(new StringBuffer("Failed to Read from a Socket, ").append(ioex.toString()).toString());
				}
				if(!recv_str.startsWith("OK")) {
					// 서버가 파일을 받지 않음
					throw new BizException(new StringBuffer("Not Acceptable the File, FILE=").append(full_file_nm).append(", CODE=").append(recv_str).toString());
				}
	
				log.info(new StringBuffer("[OK] Send a File, FILE=").append(full_file_nm).toString());
				
				// 첨부파일 삭제
				if(file_delete_opt) {
					try {
						if(f.delete()) {
							log.info(new StringBuffer("[OK] Delete a File in the File Path, FILE=").append(full_file_nm).toString());
						} else {
							log.info(new StringBuffer("[ERROR] Failed to Delete a File in the File Path, FILE=").append(full_file_nm).toString());
						}
					} catch (SecurityException sex) {
						throw new SecurityException(new StringBuffer("Failed to Delete a File in the File Path, FILE=").append(full_file_nm).append(", ").append(sex.toString()).toString());
					}
				}
			} else {
				// 전송할 파일 없음
				log.info(new StringBuffer("[INFO] Not Found the File, FILE=").append(full_file_nm).toString());
			}
		}
	}
	
	
	/**
	 * Maps the message type to a command code, with unknown types sent as DS. It returns the reply
	 * text after the leading OK and throws BizException for any other reply.
	 */
	public String sendMsg(int msg_type, String msg) throws IOException, BizException {
		// SMS: DS, WAP: DW, FAX: DF, PHONE: DP, SMS_INBOUND: DI, MMS: DM
		String msg_code = "DS";
		switch(msg_type) {
		case BizDefine.MSG_TYPE_SMS:
			msg_code = "DS";
			break;
			
		case BizDefine.MSG_TYPE_WAP:
			msg_code = "DW";
			break;
		
		case BizDefine.MSG_TYPE_FAX:
			msg_code = "DF";
			break;
		
		case BizDefine.MSG_TYPE_PHONE:
			msg_code = "DP";
			break;
		
		case BizDefine.MSG_TYPE_SMS_INBOUND:
			msg_code = "DI";
			break;
			
		case BizDefine.MSG_TYPE_MMS:
			msg_code = "DM";
			break;
		
		// SMS
		default:
			msg_code = "DS";
			break;
		}
		
		String send_str = getBiz5String(msg_code, msg);
		String recv_str = "";
		
		log.debug(new StringBuffer("[DEBUG] Sent Data=").append(send_str).toString());
		try {
			tcpWrite(send_str);
		} catch (IOException ioex) {
			throw new IOException(new StringBuffer("Failed to Write a socket, ").append(ioex.toString()).toString());
		}
		
		try {
			recv_str = tcpRead();
		} catch (IOException ioex) {
			throw new IOException(new StringBuffer("Failed to Read from a Socket, ").append(ioex.toString()).toString());
		}
		// A bare OK of two chars is rejected here, so a successful reply always carries at least
		// one char after OK.
		if(recv_str.length() < 3) {
			throw new BizException(new StringBuffer("Too Short Code which is received, CODE=").append(recv_str).toString());
		}
			
		if("OK".equals(recv_str.substring(0, 2))) {
			return recv_str.length() > 2 ? recv_str.substring(2) : "";
		} else {
			// 실패에 대한 리턴 코드 분류
			if("NOR020".equals(recv_str)) {
				// 전송 포맷 오류
				throw new BizException(new StringBuffer("Wrong Data Format, CODE=").append(recv_str).append(", DATA=").append(send_str).toString());
			} else if("NOR214".equals(recv_str)) {
				// 잘못된 전화번호
				throw new BizException(new StringBuffer("Wrong Phone Number, CODE=").append(recv_str).append(", DATA=").append(send_str).toString());
			} else if("NOR311".equals(recv_str)) {
				// 첨부된 파일이 존재하지 않음
				throw new BizException(new StringBuffer("Not Exist the Attached File, CODE=").append(recv_str).append(", DATA=").append(send_str).toString());
			} else if("NOR081".equals(recv_str)) {
				// 발송할 수 없는 메시지 내용
				throw new BizException(new StringBuffer("Not Acceptable the MSG, CODE=").append(recv_str).append(", DATA=").append(send_str).toString());
			} else if("NOR090".equals(recv_str)) {
				throw new BizException(new StringBuffer("The Others CODE, CODE=").append(recv_str).append(", DATA=").append(send_str).toString());
			} else {
				// 알 수 없는 코드
				throw new BizException(new StringBuffer("The Others CODE, CODE=").append(recv_str).append(", DATA=").append(send_str).toString());
			}
		}
	}
	
	
	/**
	 * Sends a code with an empty body and reads no reply, so the caller must read any response
	 * itself with tcpRead.
	 */
	public void sendFlag(String code) throws IOException {
		String send_str = getBiz5String(code, "");
		try {
			tcpWrite(send_str);
		} catch (IOException ioex) {
			throw new IOException(new StringBuffer("Failed to Write a socket, ").append(ioex.toString()).toString());
		}
	}
	
	
	public BizLogger getLog() {
		return log;
	}
	
	
	public void setLog(BizLogger logger) {
		log = logger;
	}
	
	
	public int getTimeout() {
		return timeout;
	}
	
	
	public void setTimeout(int timeoutMs) {
		timeout = timeoutMs;
	}
	
	
	public String getHostIP() {
		return hostIP;
	}


	public int getHostPort() {
		return hostPort;
	}


	public String getUserId() {
		return userId;
	}


	public String getUserPw() {
		return userPw;
	}
}
