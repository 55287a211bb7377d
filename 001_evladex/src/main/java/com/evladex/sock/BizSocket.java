/*
 * Client for a length-prefixed text protocol. Each request is a frame of eight zero-padded digits
 * giving the byte length, then a two-letter code and an EUC-KR body; replies are read as eight
 * digits and then that many bytes. The expected order is setLog and setHostInfo (plus setBlkPath
 * for login), then connect, login, then sendMsg, sendFile, sendMmsText, sendPing, reconfirmReport
 * or sendFlag, and finally disconnect. connect fills the shared socket, dis and dos fields that
 * tcpWrite and tcpRead use. getBiz5String builds every outgoing frame, and login also applies
 * blacklist entries from the server as marker files under blkPath.
 */
package com.evladex.sock;

import com.evladex.exception.BizException;
import com.evladex.lib.BizDefine;
import com.evladex.lib.BizUtil;
import com.evladex.lib.Crypto;
import com.evladex.lib.MD5;
import com.evladex.log.BizLogger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.StringTokenizer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class BizSocket {
	/**
	 * Must be set through setLog before login, sendFile, sendMmsText or sendMsg, which call it
	 * with no null check.
	 */
	private BizLogger log;
	/**
	 * Plain or SSL socket created by connect; null before connect and after disconnect.
	 */
	private Socket socket;
    
    /**
     * Wraps the socket input from connect; tcpRead reads every reply through it, as tcpWrite
     * writes through dos.
     */
    private DataInputStream dis;
    private DataOutputStream dos;
    /**
     * Read timeout in milliseconds. It is passed to setSoTimeout only inside connect, so a
     * setTimeout call takes effect at the next connect.
     */
    private int timeout = BizDefine.SOCKET_TIMEOUT * BizDefine.NO_1000;
    
    private String hostIP;
    private int hostPort;
    private String userId;
    private String userPw;
    /**
     * Directory in which saveBlackListInfo creates and deletes one empty file per blacklisted
     * number.
     */
    private String blkPath;
    
    private boolean useSSL;
    
    /**
     * Encodes as EUC-KR so the lengths computed by getBiz5String match the bytes sent, and flushes
     * so each frame leaves at once.
     */
    public void tcpWrite(String str) throws IOException {
    	dos.write(str.getBytes("EUC-KR"));
    	dos.flush();
    }
    
    /**
     * A read that waits longer than the socket timeout throws SocketTimeoutException rather than
     * returning.
     */
    public String tcpReadData(int len) throws IOException {
    	byte b[] = new byte[len];
    	// A frame may come in several pieces: read until len bytes are in or the stream ends.
    	int read_len = 0;
    	int n = 0;
        while(read_len < len && (n = dis.read(b, read_len, len - read_len)) != -1) {
        	read_len += n;
        }
        // Decodes only the bytes actually read, so a stream that ends early yields a shorter
        // string instead of trailing zero bytes.
        return new String(b, 0, read_len, "EUC-KR");
    }
    
    public String tcpRead() throws IOException {
    	// The header is the decimal byte length of the rest, e.g. 00000004 followed by OK12; the
    	// returned string excludes the header.
    	String head_str = this.tcpReadData(8);
        int head_len = BizUtil.toInt(head_str);
        return this.tcpReadData(head_len);
    }
    
    /**
     * The four-argument form turns SSL on; the five-argument form allows a plain socket. None of
     * the values apply until the next connect.
     */
    public void setHostInfo(String ip, int port, String user_id, String user_pw) {
    	this.hostIP = ip;
    	this.hostPort = port;
    	this.userId = user_id;
    	this.userPw = user_pw;
    	this.useSSL = true;
    }
    
    public void setHostInfo(String ip, int port, String user_id, String user_pw, boolean use_ssl) {
    	this.hostIP = ip;
    	this.hostPort = port;
    	this.userId = user_id;
    	this.userPw = user_pw;
    	this.useSSL = use_ssl;
    }
    
    public void setBlkPath(String file_path) {
    	this.blkPath = file_path;
    }
    
    /**
     * Only after this returns true do tcpWrite and tcpRead work, because the read timeout and both
     * data streams are set up here.
     */
    public boolean connect() throws IOException, NoSuchAlgorithmException, KeyManagementException {
    	// Connect
    	try {
    		/**
    		 * Used for SSL conn
    		 */
    		if(useSSL) {
	    		// Use the default trust managers to validate the server certificate chain, and check
	    		// that the certificate names the host connected to
	    		SSLContext sc = SSLContext.getInstance("SSL");
	    		// Null key and trust managers make init fall back to the defaults of the installed
	    		// providers.
	    		sc.init(null, null, new java.security.SecureRandom());	    		
	    		SSLSocketFactory sslsocketfactory = sc.getSocketFactory();
	    		SSLSocket sslsocket = (SSLSocket)sslsocketfactory.createSocket(this.hostIP, this.hostPort);
	    		SSLParameters sslparams = sslsocket.getSSLParameters();
	    		sslparams.setEndpointIdentificationAlgorithm("HTTPS");
	    		sslsocket.setSSLParameters(sslparams);
	    		this.socket = sslsocket;
    		} else {
    			this.socket = new Socket(this.hostIP, this.hostPort);
    		}
    	} catch(IOException ioex) {
    		// The original exception's class and message survive only as text in the new message;
    		// no cause is attached.
    		throw new IOException("IP=" + this.hostIP + ", PORT=" + this.hostPort + ", " + ioex.toString());
    	}
    	
        // set timeout
        socket.setSoTimeout(timeout);        
        
        // get stream
        dis = new DataInputStream(this.socket.getInputStream()); 
        dos = new DataOutputStream(this.socket.getOutputStream());
        
        return true;
    }
    
    /**
     * Closes the streams before the socket and nulls each field, so a second call does nothing and
     * isNull and isClosed then return true.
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
    	if(this.socket==null) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * A missing socket counts as closed, so this is true both before connect and after disconnect.
     */
    public boolean isClosed() {
    	if(this.socket==null) {
    		return true;
    	}
    	return this.socket.isClosed();
    }
    
    /**
     * Socket.isConnected stays true once a connection was made, even after close, so isClosed is
     * the check that reflects a close.
     */
    public boolean isConnected() {
    	if(this.socket==null) {
    		return false;
    	}
    	return this.socket.isConnected();
    }
    
    /**
     * Sends an AU frame with USERID and the MD5 string of the password, then checks the reply. A
     * reply starting OK leads to an ST frame whose reply must end in OK; a reply starting NO, or
     * with any other prefix, raises BizException.
     */
    public boolean login() throws IOException, NoSuchAlgorithmException, BizException {
    	// Encrypted user password
    	String encrypt_pw = MD5.toMD5String(this.userPw);
    	
    	// Send user id and password
        String send_str = "USERID:=" + this.userId + "\n" + "PASSWD:=" + encrypt_pw + "\n";
        // The body is two key:=value lines, each ending in a newline, and its EUC-KR length sets
        // the frame header.
        send_str = getBiz5String("AU", send_str);                    
        this.tcpWrite(send_str);
        
        // Read
        String read_str = this.tcpRead();
        // Runs before the code check, so blacklist entries are applied even from a reply that then
        // fails; saveBlackListInfo itself ignores replies starting NO.
        this.saveBlackListInfo(read_str);
        
        // Check authentification code
        String read_str_cmd = read_str.length() >= 2 ? read_str.substring(0, 2) : "";        
        if(read_str_cmd.trim().equals("OK")) {
        	// Get authentification status
            send_str = getBiz5String("ST", "");                    
            // The ST frame has an empty body, so it is exactly 00000002ST.
            this.tcpWrite(send_str);
            
            // Read
            read_str = this.tcpRead();
            
            // Check authentification code
            read_str_cmd = read_str.length() >= 2 ? read_str.substring(read_str.length() - 2, read_str.length()) : "";            
            if(read_str_cmd.trim().equals("OK")) {
            	return true;
            } else {
            	throw new BizException("Wrong Account, ID=" + this.userId 
 				 + ", Code=" + read_str);
            }
        } else if(read_str_cmd.trim().equals("NO")) {
        	throw new BizException("Wrong Account, ID=" + this.userId 
   				 + ", Code=" + read_str);
        } else {
            throw new BizException("Unknown Authentification-CODE, Code=" + read_str);
        }
    }
	
    /**
     * Builds one frame: the eight-digit zero-padded length, the code, then the body. The length
     * counts the two code characters plus the EUC-KR bytes of the body. For example, code PI with
     * an empty body gives 00000002PI, and a ten-byte ASCII body with code AU gives 00000012AU
     * followed by the body.
     */
    private String getBiz5String(String code, String send_str) {
    	DecimalFormat df = new DecimalFormat("00000000");
        
    	int biz5_len = 0;
        try {
        	biz5_len = 2 + send_str.getBytes("EUC-KR").length;
        } catch(UnsupportedEncodingException ueex) {
        	// Falls back to the character count, which equals the byte count only for single-byte
        	// text.
        	biz5_len = 2 + send_str.length();
        }
        
        return df.format(biz5_len) + code + send_str;
    } 
    
    /**
     * Applies blacklist updates from a login reply. After the two-character code, the rest is
     * split on the pipe sign, and each entry is a one-letter action followed by a number. For
     * example, OKA123|D456 creates a file named 123 and deletes one named 456 under blkPath.
     * Replies under four characters, or starting NO, are skipped.
     */
    private void saveBlackListInfo(String blk_info) throws IOException, SecurityException {
    	if(blk_info.length()>=4 && !blk_info.startsWith("NO")) {
    		this.log.info("[INFO] Blacklist, BLK=" + blk_info);
    		
    		String blk_list = blk_info.substring(2);
    		
    		StringTokenizer st = new StringTokenizer(blk_list, "|");
    		String blk = "";
    		String blk_code = "";
    		String blk_num = "";
    		File f = null;
    		// The canonical form resolves .. and links so that each entry's parent can be compared
    		// with this directory.
    		File blk_dir = new File(this.blkPath + File.separator).getCanonicalFile();
    		while(st.hasMoreTokens()) {
    			blk = st.nextToken();
    			
    			// A token shorter than two characters ends the loop, so entries after it are
    			// ignored.
    			if(blk.length()<2) {
    				break;
    			}
    			
    			blk_code = blk.substring(0,1);
    			blk_num = blk.substring(1);
    			
    			f = new File(this.blkPath + File.separator + blk_num);
    			
    			File blk_parent = f.getCanonicalFile().getParentFile();
    			// Entries whose file would not sit directly in blkPath, such as ones containing a
    			// separator or .., are logged and skipped.
    			if(blk_parent == null || !blk_parent.equals(blk_dir)) {
    				this.log.info("[ERROR] Invalid Blacklist Entry, PHONE=" + blk_num);
    				continue;
    			}
    			
    			if("A".equals(blk_code)) {
    				// createNewFile returns false when the file already exists, so a repeated A
    				// entry is logged as a failure.
    				if(f.createNewFile()) {
    					this.log.info("[OK] Add to Blacklist, PHONE=" + blk_num);
    				} else {
    					this.log.info("[ERROR] Failed to Add to Blacklist, PHONE=" + blk_num);
    				}
    			} else if("D".equals(blk_code)) {
    				if(f.delete()) {
    					this.log.info("[OK] Remove from Blacklist, PHONE=" + blk_num);
    				} else {
    					this.log.info("[ERROR] Failed to Remove from Blacklist, PHONE=" + blk_num);
    				}
    			} else {
    				this.log.info("[INFO] Unknown Code, CODE=" + blk);
    			}    			
    		}  		
    	}
    }
    
    /**
     * Send ping
     * @return true
     * @throws IOException
     * @throws BizException
     */
    public boolean sendPing() throws IOException, BizException {
        // Sends only the PI code, 00000002PI, and requires the whole reply body to be exactly OK.
        String send_str = getBiz5String("PI", "");                    
        try {
        	this.tcpWrite(send_str);
        } catch(IOException ioex) {
        	throw new IOException("Failed to Write a socket, " + ioex.toString());
        }
         
        // Check result code
        String recv_str = this.tcpRead();
        if(!"OK".equals(recv_str)) {
        	throw new BizException("The Others CODE, CODE=" + recv_str);
        }
        return true;
    }
    
    /**
     * Reconfirm report
     * @param umid 
     * @return the result code
     * @throws IOException
     * @throws BizException
     */
    public String reconfirmReport(String umid) throws IOException, BizException {								 
    	
    	// The body is the umid string as given, with no key:=value wrapping.
    	String send_str = getBiz5String("RE", umid);                    	
    	String recv_str = "";          	
        try {
            this.tcpWrite(send_str);
        } catch(IOException ioex) {
        	throw new IOException("Failed to Write a socket, " + ioex.toString());
        }        
        try {
            recv_str = this.tcpRead();
        } catch(IOException ioex) {
        	throw new IOException("Failed to Read from a Socket, " + ioex.toString());
        }
        
        // Check result code
        if(recv_str.length()<3) {
        	throw new BizException("Too Short String which is received, String=" + recv_str);
        }
        // The length check above rejects a bare two-character OK reply; on success this method
        // always returns the two characters OK.
        String recv_code = recv_str.substring(0,2);
        if(!"OK".equals(recv_code)) {
        	throw new BizException("The Others CODE, String=" + recv_str
   				 + ", Code=" + recv_code);
        }
        
        return recv_code;
    }
   
    /**
     * Send file (or file-stream)
     * @param file_path
     * @param attach_file 
     * @param existMmsTextToTran 
     * @param fileDeleteOpt 
     * @param sendFileEncryptOpt 
     * @throws IOException 
     * @throws SecurityException 
     * @throws BizException 
     */
    public synchronized void sendFile(String file_path, String attach_file,
    		boolean existMmsTextToTran, boolean fileDeleteOpt,
    		boolean sendFileEncryptOpt) throws IOException, SecurityException, BizException {	
    	// Handles each name in attach_file separated by the pipe sign. TXT files are skipped when
    	// existMmsTextToTran is set, and missing files are logged and skipped. Otherwise it sends
    	// an FI (plain) or FE (encrypted) header with FILENAME and FILESIZE, streams the content,
    	// and requires a reply starting OK before the next file. Being synchronized stops this and
    	// sendMmsText from interleaving frames; the other send methods are not synchronized.
    	String file_nm = "";
        String file_ext = "";
        String full_file_nm = "";
        File f = null;
        
    	String send_str = "";
    	String tmp = "";
    	
    	int len = 0;
    	
    	FileInputStream fis = null;
    	// Body bytes go straight to the socket stream rather than through dos. tcpWrite has
    	// already flushed the header, so the body follows it in order.
    	OutputStream os = socket.getOutputStream();
        byte b[] = null;    	
    	    	
    	StringTokenizer st = new StringTokenizer(attach_file, "|");
		while(st.hasMoreTokens()) {
			file_nm = st.nextToken();
			
	        full_file_nm = file_path + File.separator + file_nm;
	        
	        /**
	         * Is MMS Text
	         */
	        file_ext = file_nm.substring(file_nm.lastIndexOf(".")+1);
	        // The extension is the text after the last dot, compared without regard to case; a
	        // name with no dot uses the whole name, since lastIndexOf gives -1 and the substring
	        // starts at 0.
	        if("TXT".equals(file_ext.toUpperCase()) && existMmsTextToTran) {
	        	// Not Send a MMS Text File
	        	continue;
	        }	
        	
	        f = new File(full_file_nm);
	        if(f.exists()) {
	        
	        	// FILESIZE is the length on disk, before any encryption.
	        	long file_size = f.length();
	        	
	        	// Get the File Information
	            tmp =   "FILENAME:=" + file_nm + "\n"
	                  + "FILESIZE:=" + file_size + "\n";	        	
	        	send_str = getBiz5String((sendFileEncryptOpt)?"FE":"FI", 
	        			tmp);        	
	        	try {
	        		this.tcpWrite(send_str);
	        	} catch(IOException ioex) {
	        		throw new IOException("Failed to Write a socket, " + ioex.toString());
	        	}
	        	
		    	len = 0;
		    	
		    	// Send data
		    	b = new byte[1024];
		    	// get the stream    	
		        fis = new FileInputStream(f);
		        
		        // The finally block closes the file even when a chunk fails to encrypt or write.
		        try {
			        // Send File Stream
			        if(sendFileEncryptOpt) {
			        	// read in chunks of 496 bytes
			        	while ((len = fis.read(b, 0, BizDefine.SENDFILE_READ_SIZE)) != -1) { 	        		
			        		
			        		// Each chunk of up to BizDefine.SENDFILE_READ_SIZE bytes becomes its
			        		// own FD frame. That size must not exceed the 1024-byte buffer, or
			        		// read throws IndexOutOfBoundsException. ENCSIZE is the character
			        		// length of the encrypted string.
			        		String EncryptBuf = "";
			        		try {
			        			EncryptBuf = Crypto.FileEncryptSrv(b, len);
			        			
			        			// DECSIZE is the original chunk length
			        			tmp =   "ENCSIZE:=" + EncryptBuf.length() + "\n"	                
			        					+ "DECSIZE:=" + len + "\n"
		    	                        + "DATA:=" + EncryptBuf + "\n";	
			        			
			        			send_str = getBiz5String("FD", tmp);
			        			     
			        			os.write(send_str.getBytes(), 0, send_str.length());
	 	
			        		}catch(Exception e) {
				        		// Any failure while encrypting or writing a chunk, checked or
				        		// unchecked, becomes an IOException naming the file.
				        		throw new IOException("Failed to Send a File Stream, FILE=" + full_file_nm + ", " + e.toString());
				        	}
			
				        }
			        } else {
			        	while ((len = fis.read(b)) != -1) { 
			        		os.write(b, 0, len);
				        }		        
			        }
		        } finally {
			        // Close stream
			        fis.close();
		        }
		        
		        // Check result code
		        String recv_str = "";
		        try {
		            recv_str = this.tcpRead();
		        } catch(IOException ioex) {
		        	throw new IOException("Failed to Read from a Socket, " + ioex.toString());
		        }
		        // One reply is read per file, only after all of its content is sent; a reply not
		        // starting OK aborts the remaining files.
		        if(!recv_str.startsWith("OK")) {
		        	throw new BizException("Not Acceptable the File, FILE=" + full_file_nm + ", CODE=" + recv_str);
		        }
	            this.log.info("[OK] Send a File, FILE=" + full_file_nm);
	            
	            // Delete a file in the file path
	            if(fileDeleteOpt) {
	                try {
	            		// Deletion happens only after the server accepts the file; a false return
	            		// is logged, not thrown.
	            		if(f.delete()) {
	            			this.log.info("[OK] Delete a File in the File Path, FILE=" + full_file_nm);
	            		} else {
		            		this.log.info("[INFO] Not Delete a File in the File Path, FILE=" + full_file_nm);
		            	}
	            	} catch(SecurityException sex) {
	            		throw new SecurityException("Failed to Delete a File in the File Path, FILE=" + full_file_nm
	        					+ ", " + sex.toString());
	            	}
	            }
	        } else {
	        	// A missing file sends nothing and expects no reply, so the loop moves straight to
	        	// the next name.
	        	this.log.info("[INFO] Not Found the File, FILE=" + full_file_nm);
	        }		    
		} // File stream while
    }
    
    /**
     * Sends the MMS text body as if it were the attached TXT file. The name comes from attach_file
     * and the content from mms_text_body in EUC-KR. It uses the same FI or FE header, plain or
     * FD-chunked stream and OK reply check as sendFile.
     */
    public synchronized void sendMmsText(String attach_file, String mms_text_body,
    		boolean sendFileEncryptOpt) throws IOException, SecurityException, BizException {
    	String fileName = "";
        String fileExt = "";
        String tmp = "";
	    byte mmsTextbuf[] = null;
	    int len = 0;
	    
	    StringTokenizer st = new StringTokenizer(attach_file, "|");
		while(st.hasMoreTokens()) {
			fileName = st.nextToken();
			
	        /**
	         * Is MMS Text ?
	         */
			fileExt = fileName.substring(fileName.lastIndexOf(".")+1);
	        // Stops at the first TXT name; if none matches, the loop ends holding the last token,
	        // and that name is used.
	        if("TXT".equals(fileExt.toUpperCase())) {
	        	break;
	        }
		}
	    
	    
		// Empty only when attach_file yields no tokens at all.
		if(fileName.equals("")) {
			throw new IOException("[INFO] Not Found the MMS Text File Name");
		}
					
		/**
         * mmsbody to byte
         */
	    mmsTextbuf = mms_text_body.getBytes("EUC-KR");
        // FILESIZE is the EUC-KR byte count; for example, body abc gives 3.
        int bufSize = mmsTextbuf.length;        
        
        // Get the File Information
        tmp =   "FILENAME:=" + fileName + "\n"
              + "FILESIZE:=" + bufSize + "\n";	        	
    	String sendStr = getBiz5String((sendFileEncryptOpt)?"FE":"FI", 
    			tmp);
    	
    	try {
    		this.tcpWrite(sendStr);
    	} catch(IOException ioex) {
    		throw new IOException("Failed to Write a socket, " + ioex.toString());
    	}
    	
    	len = 0;    	
    	OutputStream os = socket.getOutputStream();
        byte buf[] = new byte[1024];
        
        ByteArrayInputStream bis = new ByteArrayInputStream(mmsTextbuf);
       
	        // Send File Stream
	        if(sendFileEncryptOpt) {
	        	// read in chunks of 496 bytes
	        	while ((len = bis.read(buf, 0, BizDefine.SENDFILE_READ_SIZE)) != -1) { 	 	        		
	        		// Same chunking as sendFile: up to SENDFILE_READ_SIZE bytes per FD frame,
	        		// which must fit in the 1024-byte buffer.
	        		String EncryptBuf = "";
	        		try {
	        			EncryptBuf = Crypto.FileEncryptSrv(buf, len);
	        			
	        			// DECSIZE is the original chunk length
	        			tmp =   "ENCSIZE:=" + EncryptBuf.length() + "\n"	                
	        					+ "DECSIZE:=" + len + "\n"
    	                        + "DATA:=" + EncryptBuf + "\n";	
	        			
	        			sendStr = getBiz5String("FD", tmp);
	        			     
	        			os.write(sendStr.getBytes(), 0, sendStr.length());

	        		}catch(Exception e) {
		        		throw new IOException("Failed to Send a MMS Text Stream, FILE=" + fileName + ", " + e.toString());
		        	}
	
		        }
	        } else {
	        	while ((len = bis.read(buf)) != -1) { 
	        		os.write(buf, 0, len);
		        }
	        }
	        
        // Check result code
        String recv_str = "";
        try {
            recv_str = this.tcpRead();
        } catch(IOException ioex) {
        	throw new IOException("Failed to Read from a Socket, " + ioex.toString());
        }
        // Only one reply is read, after the whole body has been written.
        if(!recv_str.startsWith("OK")) {
        	throw new BizException("Not Acceptable the File, FILE=" + fileName + ", CODE=" + recv_str);
        }
        this.log.info("[OK] Send a MMS Text Stream, FILE=" + fileName);
    }
    
    /**
     * Send msg
     * @param msg_type BizDefine.MSG_TYPE_* (default: SMS)
     * @param msg 
     * @return MSGID for Successful transfer
     * @throws IOException
     * @throws BizException 
     */
    public String sendMsg(int msg_type, String msg) throws IOException, BizException {
    	// Maps msg_type to the frame code; MSG_TYPE_SMS and any value not listed send DS.
    	String msg_code = "DS";
    	switch(msg_type) {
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
    	case BizDefine.MSG_TYPE_SMS:
    	default:
    		msg_code = "DS";
    		break;    		
    	}
        
        String send_str = getBiz5String(msg_code, msg);
        // The debug line holds the whole frame, length header and body included.
        this.log.debug("[DEBUG] Sent Data=" + send_str);
         
        String recv_str = "";        
        try {
            this.tcpWrite(send_str);
        } catch(IOException ioex) {
        	throw new IOException("Failed to Write a socket, " + ioex.toString());
        }        
        try {
            recv_str = this.tcpRead();
        } catch(IOException ioex) {
        	throw new IOException("Failed to Read from a Socket, " + ioex.toString());
        }
         
        // Check result code
        if(recv_str.length()<3) {
        	throw new BizException("Too Short Code which is received, CODE=" + recv_str);
        }
        
        // If transfer is successful.
        if("OK".equals(recv_str.substring(0,2))) {
        	// Returns the text after OK as the message id; for example, reply OK12345 gives 12345.
        	// The length check above means this remainder has at least one character.
        	return (recv_str.length()>2)?recv_str.substring(2):"";
        }
        
        // If data format is wrong.
        if("NOR020".equals(recv_str))	{
        	throw new BizException("Wrong Data Format, CODE=" + recv_str
   				 + ", DATA=" + send_str);
        }
        
        // If return invalid number.
        if("NOR214".equals(recv_str)) {
        	throw new BizException("Wrong Phone Number, CODE=" + recv_str
     				 + ", DATA=" + send_str);
        }
        
        // If attached file not exist.
        if("NOR311".equals(recv_str)) {
        	throw new BizException("Not Exist the Attached File, CODE=" + recv_str
   				 + ", DATA=" + send_str);
        }
        
        // If the message is not acceptable.
        if("NOR081".equals(recv_str)) {
        	throw new BizException("Not Acceptable the MSG, CODE=" + recv_str
   				 + ", DATA=" + send_str);
        }
        
        // ETC/Unknown exception.
        if("NOR090".equals(recv_str)) {
        	throw new BizException("The Others CODE, CODE=" + recv_str
      				 + ", DATA=" + send_str);
        }

    	// Any reply not matched above, such as an unlisted NOR code, ends here with a generic
    	// BizException that carries the sent frame.
    	throw new BizException("The Others CODE, CODE=" + recv_str
  				 + ", DATA=" + send_str);
    }
    
    /**
     * Send flag
     * @param code
     * @throws IOException
     */
    public void sendFlag(String code) throws IOException {
    	// Sends a frame with just the given code and an empty body, e.g. 00000002XX for code XX,
    	// and reads no reply.
    	String send_str = getBiz5String(code, "");
    	try {
			this.tcpWrite(send_str);
		} catch(IOException ioex) {
			throw new IOException("Failed to Write a socket, " + ioex.toString());
		}         
    }

	/**
	 * @return the log
	 */
	public BizLogger getLog() {
		return log;
	}

	/**
	 * @param l the log to set
	 */
	public void setLog(BizLogger l) {
		this.log = l;
	}

	/**
	 * @return the timeout
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * @param i the timeout to set
	 */
	public void setTimeout(int i) {
		// Stored only; connect applies it to the next socket it opens.
		this.timeout = i;
	}

	/**
	 * @return the hostIP
	 */
	public String getHostIP() {
		return this.hostIP;
	}

	/**
	 * @return the hostPort
	 */
	public int getHostPort() {
		return this.hostPort;
	}

	/**
	 * @return the userId
	 */
	public String getUserId() {
		return this.userId;
	}

	/**
	 * @return the userPw
	 */
	public String getUserPw() {
		return this.userPw;
	}
}
