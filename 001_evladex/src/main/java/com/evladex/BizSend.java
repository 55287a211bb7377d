package com.evladex;

import com.evladex.entity.SendMsgEntity;
import com.evladex.exception.BizException;
import com.evladex.lib.BizDefine;
import com.evladex.lib.BizUtil;
import com.evladex.lib.Crypto;
import com.evladex.log.BizLogger;
import com.evladex.sock.BizSocket;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Sends messages through one BizSocket: each message is checked, turned into the vendor's
 * "KEY:=value" lines, its attachments are sent, and the UMID the server gives back is returned.
 */
public class BizSend {

	private BizLogger log;
	private BizSocket sock;
	private String filePath; // Primary File Directory
	private String blkPath; // Blacklist Directory
	/**
	 * Both flags start true, so sendMsg does not require setFilePath or setBlkPath to have been
	 * called.
	 */
	private boolean isRightFilePath = true; // Is Primary File Directory
																					// Accessible.
	private boolean isRightBlkPath = true; // Is Secondary File Directory
																				 // Accessible, Blacklist Directory
	private long prev_ping_t = 0;	// 지난 Ping 시간

	public BizSend() {
		log = new BizLogger();
		sock = new BizSocket();
		sock.setLog(log);
	}
	
	/**
	- 로그 기록 Option.
	- 로그를 사용하는 곳에서는 타시스템의 로그와 인터페이스 객체를 연결한다.
	<BR>
	@param b -- true/false
	*/	
	public void setLogEnabled( boolean b ) {
		
		log.setEnabled(b);
		
		if (b)
			log.info( "[INFO] Log Enabled" );
		else
			log.debug( "[DEBUG] Debug Log Disabled" );
	}

	/**
	- 디버깅 로그 기록 Option.
	<BR>
	@param b -- true/false
	*/	
	public void setDebugLogEnabled( boolean b ) {

		log.setDebugEnabled(b);

		if (b)
			log.debug( "[DEBUG] Debug Log Enabled" );
		else
			log.debug( "[DEBUG] Debug Log Disabled" );
	}
	
 	/**
 	- Directory가 있는지 확인하여 없다면 생성한다.
 	<BR>
 	@param dir_path Directory경로
 	@return true/false
 	*/
 	private boolean isDirAndCanWrite(String dir_path) {
 			
 		// File.mkdir creates only the last directory, so a path whose parent is missing gives
 		// false. Any exception, such as a SecurityException, also gives false.
 		try {
 				
 			File f = new File(dir_path);
 				
 			if (!f.exists()) {
 		
 				if (f.mkdir() == false) {

 					return false;
 				}
 					
 				log.info("[OK] Make a Directory, DIR=" + dir_path);
 				}
 			else
 				{}

 				if (f.isDirectory() && f.canWrite()) {

 					return true;
 				}
 				else
 					{}
 			}
 			catch (Exception ex) {
 								
 				return false;
 			}

 		return false;
 	}
 	
 	/**
 	- Blacklist File을 검색할 경로를 설정한다.
 	<BR>
 	@param file_path 디렉토리 경로
 	@return 접근 가능 여부 true/false 
 	*/
 	public boolean setBlkPath(String file_path) {
        
 		// On failure blkPath keeps its previous value and isRightBlkPath turns false, so sendMsg
 		// refuses every message until a writable path is set.
 		if (isDirAndCanWrite(file_path)) {
            
            log.info("[OK] Access the Blacklist Path, PATH=" +
                     file_path);
            blkPath = file_path;
            sock.setBlkPath(file_path);
            isRightBlkPath = true;

			return true;
        }
        else {
            
            log.info("[EROR] Failed to Access the Blacklist Path, PATH=" +
                     file_path);
            isRightBlkPath = false;
		}
			
		return false;
	}

 	/**
 	- File 경로를 설정한다.
 	<BR>
 	@param file_path 디렉토리 경로 
 	@return 성공 여부 
 	*/ 	
 	public boolean setFilePath(String file_path) {
        
 		// On failure filePath keeps its previous value and isRightFilePath turns false, so sendMsg
 		// refuses every message until a writable path is set.
 		if (isDirAndCanWrite(file_path)) {
            
            log.info("[OK] Access the File Path, PATH=" +
                     file_path);
			filePath = file_path;
			isRightFilePath = true;
			return true;
        }
        else {
            
            log.info("[EROR] Failed to Access the File Path, PATH=" +
                     file_path);
			isRightFilePath = false;
		}
			
		return false;
	}

 	/**
 	- 소켓 서버에 접속한다.
 	<BR>
 	@param ip 서버 IP
 	@param port 서버 PORT
 	@param user_id 사용자 ID
 	@param user_pw 사용자 패스워드
 	@return 성공 여부 
 	*/  	
	public boolean doBegin(String ip, int port, String user_id, String user_pw) {

	  sock.setHostInfo(ip, port, user_id, user_pw);
		
		return doBegin();
	}
	
  /**
   * - 소켓 서버에 접속한다.
   *  - SSL 사용 여부 Option.
   * <BR>
   * @param ip 서버 IP
   * @param port 서버 PORT
   * @param user_id 사용자 ID
   * @param user_pw 사용자 패스워드
   * @param use_ssl SSL 사용 여부
   * @return 성공 여부
   */
	public boolean doBegin(String ip, int port, String user_id, String user_pw, boolean use_ssl) {

	  sock.setHostInfo(ip, port, user_id, user_pw, use_ssl);

	  return doBegin();
	}

 	/**
 	- 소켓 서버에 접속한다.
 	<BR>
 	@return 성공 여부 
 	*/ 	
	private boolean doBegin() {

		// 이미 접속되어 있은 경우라면...
	  if (! sock.isClosed() && sock.isConnected()) {

		  // An open, connected socket is reused without logging in again.
		  log.info("[INFO] Already Connected Server, IP=" + sock.getHostIP() +
			  			 ", PORT=" + sock.getHostPort());
			
		  return true;
		}
		else
			{}
		
		try {
			
			if (sock.connect())
				log.info("[OK] Connect to Server, IP=" + sock.getHostIP() +
								 ", PORT=" + sock.getHostPort());
		}
		catch (Exception ex) {
	
			log.info("[ERROR] Failed to Connect to Server, " + ex.getMessage());
			// A failed connect or a failed login always ends with doEnd, and doBegin then returns
			// false.
			doEnd();
			
			return false;
		}
		
		try {
			
			if (sock.login())
				log.info("[OK] Authenticate, ID=" + sock.getUserId());
		}
		catch (Exception ex) {
			
			log.info("[ERROR] Failed to Authenticate, " + ex.getMessage());
			doEnd();
			return false;
		}

		return true;
	}

 	/**
 	- 소켓 서버에 접속을 해제한다.
 	<BR>
 	@return 없음 
 	*/ 	
	public void doEnd() {
		
		try {
			
			sock.disconnect();
		}
		catch (Exception ex) {
		
			log.info("[ERROR] Failed to End, " + ex.getMessage());
		}
	}
	
  /**
   * - 소켓 서버에 PING을 날린다.<br>
   * - PING을 날려서 서버와 클라이언트에서 소켓의 유효성을 확인한다.<br>
   *   벤더선에서 지정한 주기로 해당 함수를 호출하여 소켓 끊어진 경우를 예방한다.<br>
   *<br> 
   * @return true/false
   */
  public boolean sendPing() {

    long turn_t = BizUtil.isWorkTurn(prev_ping_t, BizDefine.PING_INTERVAL);

    if (turn_t > 0) {

      // The turn is recorded before the ping is sent, so a failed ping still waits for the next
      // turn from BizUtil.isWorkTurn before another try.
      prev_ping_t = turn_t;

      try {

        sock.sendPing();
        log.debug("[DEBUG] Send a Ping");

        return true;
      } catch (Exception ex) {

        log.info("[ERROR] Failed to Send a Ping, " + ex.getMessage());

        return false;
      }
    } else {}

    return false;
  }
	
 	/**
 	- SendMsgEntity 객체를 복사한다.
 	<BR>
 	@param sme SendMsgEntity 객체 
 	@return 복사된 SendMsgEntity 객체 
 	*/ 	
	private SendMsgEntity copyEntity(SendMsgEntity sme) {
		
    // VERSION, DEVICE and MMS_TEXT_BODY are not copied. changeData and setMmsTextBody set them on
    // the copy.
    SendMsgEntity enty = new SendMsgEntity();
    
    enty.setCMID(sme.getCMID());
    enty.setUMID(sme.getUMID());
    enty.setMSG_TYPE(sme.getMSG_TYPE());
    enty.setSEND_TIME(sme.getSEND_TIME());
    enty.setREPORT_TIME(sme.getREPORT_TIME());
    enty.setDEST_PHONE(sme.getDEST_PHONE());
    enty.setDEST_NAME(sme.getDEST_NAME());
    enty.setSEND_PHONE(sme.getSEND_PHONE());
    enty.setSEND_NAME(sme.getSEND_NAME());
    enty.setSUBJECT(sme.getSUBJECT());
    enty.setMSG_BODY(sme.getMSG_BODY());
    enty.setWAP_URL(sme.getWAP_URL());
    enty.setCOVER_FLAG(sme.getCOVER_FLAG());
    enty.setSMS_FLAG(sme.getSMS_FLAG());
    enty.setREPLY_FLAG(sme.getREPLY_FLAG());
    enty.setRETRY_CNT(sme.getRETRY_CNT());
    enty.setFAX_FILE(sme.getFAX_FILE());
    enty.setVXML_FILE(sme.getVXML_FILE());
    enty.setCALL_STATUS(sme.getCALL_STATUS());
    enty.setUSE_PAGE(sme.getUSE_PAGE());
    enty.setUSE_TIME(sme.getUSE_TIME());
    enty.setSN_RESULT(sme.getSN_RESULT());
    enty.setWAP_INFO(sme.getWAP_INFO());
    enty.setCINFO(sme.getCINFO());

    	
		return enty;
	}
	
  /**
   * - SendMsgEntity객체를 검사한다.<br>
   * - ID, 전화번호가 Valid한지 검사한다.<br>
   *<br>
   * @param sme SendMsgEntity 객체
   * @return true/false
   */
	private boolean isValidData(SendMsgEntity sme) {
		
    // CMID must be 7 to 32 characters and DEST_PHONE at least 7, counted before non-digits are
    // removed. A null field throws NullPointerException instead of returning false.
    if (sme.getCMID().length() < 7 || sme.getCMID().length() > 32) {

      log.info("[INFO] Wrong ID, CMID=" + sme.getCMID());
      return false;
    } else {}

    if (sme.getDEST_PHONE().length() < 7) {

      log.info("[INFO] Wrong Phone Number, DEST_PHONE=" + sme.getDEST_PHONE());
      return false;
    } else {}

    String subject = sme.getSUBJECT();

    if (subject.length() > BizDefine.LIMIT_MMS_SUBJECT_SIZE) {

    	// A long subject is cut to LIMIT_MMS_SUBJECT_SIZE characters instead of rejecting the
    	// message, for every message type.
    	sme.setSUBJECT(subject.substring(0, BizDefine.LIMIT_MMS_SUBJECT_SIZE));
    } else {}

    return true;
	}

  /**
   * - 블럭 핸드폰 리스트에 존재하는 번호인지 확인
   * <BR>
   * 
   * @param phone_num
   *          핸드폰번호
   * @return true/false
   */
  private boolean isBlacklist(String phone_num) {

    // A file named exactly like the destination number marks it as blocked. The number is looked
    // up as the caller gave it, before changeData strips non-digits, so "010-1234-5678" and
    // "01012345678" are different entries.
    File f = new File(blkPath + File.separator + phone_num);

    if (f.exists()) {

      log.info("[ERROR] Denied Phone Number, DEST_PHONE=" + phone_num);
      return true;
    } else {}

    return false;
  }
	
 	/**
 	- MMS 파일의 정상 여부를 확인한다.
 	<BR>
 	@param attach_file 첨부 파일명 스트링 
 	@return 정상 여부 true/false
 	*/ 		
  private boolean isValidMmsSize(String attach_file) throws BizException {

    String file_nm = "";
    String file_path = "";
    String file_ext = "";
    long file_size = 0;
    long mms_txt_size = 0;
    long mms_img_size = 0;
    StringTokenizer st = new StringTokenizer(attach_file, "|");

    while (st.hasMoreTokens()) {

      file_nm = st.nextToken();

      if ("".equals(file_nm)) {

        throw new BizException("Not Capable the File, FILE=" + file_nm);
      } else {}

      file_path = filePath + File.separator + file_nm;

      if (!BizUtil.isFileExist(file_path)) {

        log.debug("[DEBUG] Not Found the File, FILE=" + file_path);
        continue;
      } else {}

      // An empty attachment is rejected outright rather than counted as zero.
      file_size = BizUtil.getFileSize(file_path);

      if (file_size == 0) {

        throw new BizException("Not Capable the File Size, FILE=" + file_nm + ", FILE_SIZE=" + file_size + "byte");
      } else {}

      // A name without a dot yields the whole name as its extension, since lastIndexOf returns -1.
      // "a.b.jpg" yields "jpg". Extensions compare without regard to case.
      file_ext = file_nm.substring(file_nm.lastIndexOf(".") + 1);

      if ("TXT".equals(file_ext.toUpperCase())) {

        mms_txt_size += file_size;
      } else if ("JPG".equals(file_ext.toUpperCase()) ||
                 "SIS".equals(file_ext.toUpperCase()) ||
                 "GIF".equals(file_ext.toUpperCase())) {

        mms_img_size += file_size;
      } else if ("MA3".equals(file_ext.toUpperCase())) {
        // ma3 파일의 크기는 합산하지 않는다.
      } else {
        throw new BizException("Not Capable the File Type, FILE=" + file_nm + ", FILE_EXT=" + file_ext);
      }
    }

    // Text 크기 Exception
    if (mms_txt_size > BizDefine.LIMIT_MMS_TXT_SIZE * BizDefine.NO_1000) {

      // Text totals are checked against LIMIT_MMS_TXT_SIZE times 1000 bytes, images against
      // LIMIT_MMS_IMG_SIZE times 1024. With a limit of 100 these are 100000 and 102400 bytes. MA3
      // files count toward neither total.
      log.info("[INFO] MMS Size is Over, MMS_TXT_SIZE=" + mms_txt_size + "byte" + 
                                       ", LIMIT_MMS_TXT_SIZE=" + BizDefine.LIMIT_MMS_TXT_SIZE + "kbyte");
      return false;
    } else {}

    // Image 크기 Exception
    if (mms_img_size > BizDefine.LIMIT_MMS_IMG_SIZE * BizDefine.NO_1024) {

      log.info("[INFO] MMS Size is Over, MMS_IMG_SIZE=" + mms_img_size + "byte" + ", LIMIT_MMS_IMG_SIZE=" + BizDefine.LIMIT_MMS_IMG_SIZE + "kbyte");
      return false;
    } else {}

    return true;
  }
	
 	/**
 	- SendMsgEntity를 String 객체로 변환한다.
 	<BR>
 	@param sme 	SendMsgEntity 객체 
 	@return SendMsgEntity 객체 String 형태  
 	* @throws Exception msgEncryptOpt Option이  true 인 경우,
 	*      MSG_BODY, DEST_PHONE 암호화에 실패한 경우-> Exception 발생.
 	*/ 	
  private String toMsgString(SendMsgEntity sme, boolean msgEncryptOpt) throws Exception {
		
		StringBuffer sb = new StringBuffer();
		
		// One "KEY:=value" line per field, each ending in "\n", in this fixed order. Only PHONE
		// and MSG are encrypted; an encryption failure becomes a BizException naming the field.
		sb.append("VERSION:=") .append(sme.getVERSION()).append("\n");
		sb.append("DEVICE:=") .append(sme.getDEVICE()).append("\n");
		sb.append("CMSGID:=") .append(sme.getCMID()).append("\n");

		if (msgEncryptOpt) {
			
			try {
				sb.append("PHONE:=") .append(Crypto.MsgEncryptSrv(sme.getDEST_PHONE())).append("\n");	
			} catch (Exception e) {
				throw new BizException("[ERROR]Failed to Encrypt DEST_PHONE, ERR_MSG : " + e.getMessage());
			}
		}
		else {
			sb.append("PHONE:=") .append(sme.getDEST_PHONE()).append("\n");
		}
		sb.append("TO_NAME:=") .append(sme.getDEST_NAME()).append("\n");
		sb.append("SENDER_NAME:=") .append(sme.getSEND_NAME()).append("\n");
		sb.append("SUBJECT:=") .append(sme.getSUBJECT()).append("\n");
		// Flags print "Y" only for the value 1; any other value prints "N".
		sb.append("COVER_FLAG:=") .append(sme.getCOVER_FLAG() == 1 ? "Y" : "N").append("\n");
		sb.append("UNIXTIME:=") .append(sme.getSEND_TIME()).append("\n");	
		sb.append("CALLBACK:=") .append(sme.getSEND_PHONE()).append("\n");
		sb.append("TEMPLATE_FILE:=") .append(sme.getVXML_FILE()).append("\n");
		sb.append("FAX_FILE:=") .append(sme.getFAX_FILE()).append("\n");
		
		if (msgEncryptOpt) {
			
			try {
				sb.append("MSG:=") .append(Crypto.MsgEncryptSrv(sme.getMSG_BODY())).append("\n");	
			} catch (Exception e) {
				throw new BizException("[ERROR]Failed to Encrypt MSG_BODY, ERR_MSG : " + e.getMessage());
			}
		}
		else {
			sb.append("MSG:=") .append(sme.getMSG_BODY()).append("\n");
		}
		sb.append("WAP_URL:=") .append(sme.getWAP_URL()).append("\n");
		sb.append("RETRYCNT:=") .append(sme.getRETRY_CNT()).append("\n");
		sb.append("SMS_FLAG:=") .append(sme.getSMS_FLAG()==1 ? "Y" : "N").append("\n");
		sb.append("REPLY_FLAG:=") .append(sme.getREPLY_FLAG()==1 ? "Y" : "N").append("\n");
		sb.append("USERDATA:=") .append(sme.getCINFO()).append("\n");
		
		return sb.toString();
  }

 	/**
 	- 메시지를 전송한다.
 	<BR>
 	@param sme 전송할 메시지 SendMsgEntity 객체 
 	@return 메시지 UMID 
 	* @throws Exception 예외 
 	*/ 			
	public String sendMsg(SendMsgEntity sme) throws Exception {
	  
	  return sendMsg(sme, false, false, false);
	}
	
	/**
	 - 메시지를 전송한다.
	   
	- 문자 암호화 여부 Option, 첨부파일 암호화 여부 Option, 전송된 파일 삭제 Option이 추가된다.
	<BR>
	@param sme 전송할 메시지 SendMsgEntity 객체
	@param msgEncryptOpt 문자 암호화 여부 Option
	@param sendFileEncryptOpt 첨부파일 암호화 여부 Option 
	@param sendFileDeleteOpt 	전송된 파일 삭제 Option
	@return 메시지 UMID
	* @throws Exception 예외 
	* 
	*/
	public String sendMsg( SendMsgEntity sme
	                     , boolean msgEncryptOpt
	                     , boolean sendFileEncryptOpt
	                     , boolean sendFileDeleteOpt) throws Exception {
		
	  // 소켓이 초기화가 안 된 경우라면...
	  if (sock.isNull()) {

		  throw new BizException("Not Connected the Server");
		}
		else {}
	  
	  // 소켓 서버에 Connect되어 있지 않은 경우라면...
	  if (sock.isClosed() || ! sock.isConnected()) {
	    
	    log.info("[INFO] Not Connected the Server, Reconnect & Send a Msg");
	    
	    doEnd();
	    if (! doBegin()) {

	      throw new BizException("Not Connected the Server");
	    }
	  }
	  else {}

		// Primary File Directory
		if (! isRightFilePath) {

			throw new BizException("Cannot Access the File Path, PATH=" + filePath);
		}
		else {}

		// Secondary File Directory(Blacklist Directory)
		if (! isRightBlkPath) {

			throw new BizException("Cannot Access the Blacklist Path, PATH=" + blkPath);
		}
		else {}

		// All later checks and conversions change only this copy. The caller's entity keeps its
		// original subject, phone, body and file list, and never receives the UMID; the UMID comes
		// back only as the return value.
		SendMsgEntity enty = copyEntity(sme);

		// 전송될 데이터 타당성 검사
		if (! isValidData(enty)) {

      throw new BizException("Wrong-Data Msg, CMID=" + enty.getCMID());
		}
		else {}
		
    // Blacklist에 등록되어 있는지 검사
    if (isBlacklist(enty.getDEST_PHONE())) {

      throw new BizException("Denied-Phone Msg, DEST_PHONE=" + enty.getDEST_PHONE() + ", CMID=" + enty.getCMID());
    }
    else {}

    //첨부파일명 앞뒤에 있을 수 있는 공백 삭제
    enty.setFAX_FILE( enty.getFAX_FILE().trim() );
    
		// 첨부 파일의 타당성 검사 (MMS)
		if (enty.getMSG_TYPE() == BizDefine.MSG_TYPE_MMS) {

		  if (!isValidMmsSize(enty.getFAX_FILE())) {

			  throw new BizException("Limitted-Size Msg, CMID=" + enty.getCMID());
      }
      else {}

      //MMS일때 MSG_BODY 내용이 있다면 FAX_FILE에 첨부 파일로 추가
      if( !isTxtFileExist(enty) ) {

        //MMS Text Body를 text parsing하여 만든다
        setMmsTextBody(enty);
      
        //FAX_FILE에 MMS TEXT Body 추가
        addMmsTextToAttachFile(enty);
      }
      else {}
      
      //MSG_BODY 내용을 MMS의 첨부파일 목록으로 구성
      try {

        // MSG_BODY is replaced by the file list, e.g. "a.txt|b.gif|c.ma3" gives
        // "TXT|a.txt\nIMG|b.gif\nAUD|c.ma3". The original body text survives only through
        // MMS_TEXT_BODY, which is made only when no .txt file was listed.
        setMmsBody(enty);
      } catch (Exception ex) {

        throw new BizException("Failed to Make a Body of MMS, " + ex.getMessage());
      }
    }
    else {}

		// FAX_FILE and the MMS text are read before changeData, which turns "|" into newlines and
		// may wrap the list in <<__START__ ... __END__>> markers. sock.sendFile and sendMmsText
		// get the "|" separated form, e.g. "a.jpg|C1234567.txt".
		String attach_file = enty.getFAX_FILE();
    String mmsTextBody = enty.getMMS_TEXT_BODY();

		changeData(enty);

		// 첨부 파일이 있는 경우
		if (!"".equals(attach_file.trim())) {
		  
		  // Files are sent only for types 2, 3 and 5. For any other type the FAX_FILE list still
		  // goes into the message, but no file is transferred.
		  int msg_type = enty.getMSG_TYPE();

			// 첨부파일을 Vendor에게 전송
      if (msg_type == BizDefine.MSG_TYPE_FAX || msg_type == BizDefine.MSG_TYPE_PHONE || msg_type == BizDefine.MSG_TYPE_MMS) {

        // 첨부 파일 경로가 Capable하지 않는 경우에는 이미 위에서 에러처리가됨
				// 서버가 받지 않은 파일은 sendFile 에서 예외가 된다.
				try {

				  // MMS일때
				  boolean existMmsTextToTran = false;

				  if( !"".equals( mmsTextBody ) ) {

				    // The MMS text goes in a second transfer after the files, only when
				    // setMmsTextBody produced one.
				    existMmsTextToTran = true;
				  }
				  else {}

				  sock.sendFile(filePath, attach_file, existMmsTextToTran, sendFileDeleteOpt, sendFileEncryptOpt);
				  
				  //MMS인 경우 MMS Text Body를 별도의 Msg로 한번 더 전송한다.
				  if( existMmsTextToTran ) {

				    sock.sendMmsText(attach_file, mmsTextBody, sendFileEncryptOpt);
				  }
				  else {}
				} catch (Exception ex) {

					// Any failure here, including a BizException, is rethrown as a plain
					// Exception.
					throw new Exception("Failed to Send a File, CMID=" + enty.getCMID() + 
							                ", FILE=" + attach_file + ", " + ex.getMessage());
				}
			}
      else {}
		}
    else {}
		
		String msg_str = toMsgString(enty, msgEncryptOpt);

		// 서버로 메시지 발송 요청을 하고 응답으로 UMID를 받는다.
		try {

			enty.setUMID(sock.sendMsg(enty.getMSG_TYPE(), msg_str));
		}
		catch (IOException ioex) {

			// IOException stays IOException and BizException stays BizException, so callers can
			// still tell the two apart. Both gain the CMID.
			throw new IOException("Failed to Send a Msg, CMID=" + enty.getCMID() + 
	    						          ", " + ioex.getMessage());
		}
		catch (BizException bex) {

			throw new BizException("Failed to Send a Msg, CMID=" + enty.getCMID() + 
					                   ", " + bex.getMessage());
		}
    
		log.info("[OK] Send a Msg, DEVICE=" + enty.getDEVICE() + 
				         ", CMID=" + enty.getCMID() + 
				         ", UMID=" + enty.getUMID());

		return enty.getUMID();
	}
	
 	/**
 	- Vendor 규격과 동일하게 데이터를 전환한다.
 	<BR>
 	@param sme 문자전송 메타 정보
 	*/	
  private void changeData(SendMsgEntity sme) throws IOException {
		
		// Group 1) MessageType Data  
		sme.setVERSION("1.0");	// VERSION은 1.0으로 고정된다 
		sme.setDEVICE(BizUtil.getDevice(sme.getMSG_TYPE()));
		
		// Group 2) Destination Data 
		String dest_phone = BizUtil.getOnlyNumber(sme.getDEST_PHONE());
		String msg_body = sme.getMSG_BODY();
		
		// getBytes with a charset name throws UnsupportedEncodingException, an IOException, if
		// EUC-KR is not available; that is why this method declares IOException.
		byte[] msgByteArray = msg_body.getBytes("EUC-KR");

		// 1) SMS인경우 
    if (sme.getMSG_TYPE() == BizDefine.MSG_TYPE_SMS) {
			
			// Only a number of more than three digits is tested for the "002" prefix.
			String pre_dest_phone = (dest_phone.length() > 3 ? dest_phone.substring(0, 3) : "");
			
			// "002"로 시작하는 번호는 자르지 않는다
		  if ("002".equals(pre_dest_phone)) {
			}
		  else {
				
		    // SMS bodies are limited to 90 bytes in EUC-KR, where a Korean syllable takes two
		    // bytes, so 45 syllables fill the limit.
		    if (msgByteArray.length > BizDefine.LIMIT_SMS_MSG_SIZE) {
					
					// 메시지 본문이 90 byte를 넘으면 잘라낸다
					msg_body = BizUtil.getSubString(msg_body, BizDefine.LIMIT_SMS_MSG_SIZE);
				}	
			}				
		}
    // 2) WAP PUSH인 경우 
    else if (sme.getMSG_TYPE() == BizDefine.MSG_TYPE_WAP) {

			String wapUrl = sme.getWAP_URL();
			byte[] wapUrlByteArray = wapUrl.getBytes("EUC-KR");
			// MSG_BODY를 85 byte에서 WAP_URL 길이를 뺀 크기로 잘라냄
			if ((wapUrlByteArray.length + msgByteArray.length) > 1) {
			
        // Body and URL share 85 bytes: a 20-byte WAP_URL leaves 65 bytes of body. The check above
        // is true whenever URL and body together exceed one byte.
        msg_body = BizUtil.getSubString(msg_body, BizDefine.LIMIT_WAP_MSG_SIZE - wapUrlByteArray.length);
			}
    }
		
		sme.setDEST_PHONE(dest_phone);
		sme.setMSG_BODY(msg_body);

		if (sme.getDEST_NAME().length() < 1) {
		
	    sme.setDEST_NAME("noname");
		}
    
		// A send time less than 300 ahead of BizUtil.getTimeStamp(), including any past time, is
		// sent as "0".
		if (BizUtil.toLong(sme.getSEND_TIME()) < (BizUtil.getTimeStamp() + 300L)) {
		
	    sme.setSEND_TIME("0");
		}
		
		// FAX_FILE은 MessageType이 FAX/MMS 일 경우에 사용됨. 
		sme.setFAX_FILE(sme.getFAX_FILE().replace('|' , '\n'));
		if (sme.getFAX_FILE().indexOf('\n') != -1) {
		
	    // Only lists of two or more files are wrapped: "a.jpg|b.txt" becomes
	    // "<<__START__\na.jpg\nb.txt__END__>>", while a single "a.jpg" stays as it is. A
	    // multi-line MSG_BODY gets the same markers below.
	    sme.setFAX_FILE("<<__START__\n" + sme.getFAX_FILE() + "__END__>>");
		}
		// MSG_BODY도 멀티라인부분 처리
		if (sme.getMSG_BODY().indexOf('\n') != -1) {
      
      sme.setMSG_BODY("<<__START__\n" + sme.getMSG_BODY() + "__END__>>");
    }
		
		// Group 5) Retry Data
		if (sme.getRETRY_CNT() > 3) {
		
	    // Retries are capped at 3; smaller values pass unchanged.
	    sme.setRETRY_CNT(3);
		}
	}

 	/**
 	- 메시지 리포트를 서버에 재확인 요청한다.
 	<BR> 	
 	@param umid 메시지 UMID 
 	@return 성공 여부 
 	*/
	public boolean reconfirmReport(String umid) {

		String res_code = "";
		
		try {

			res_code = sock.reconfirmReport(umid);
			
			log.info("[OK] Reconfirm a Report, UMID=" + umid + ", CODE=" + res_code);
		}
		catch (Exception ex) {
		
			log.info("[ERROR] Failed to Reconfirm a Report, UMID=" + umid + ", " + ex.getMessage());
			return false;
		}
	
		return true;
	}

 	/**
 	- 첨부파일(FAX_FILE)에 txt 파일이 있는지 확인한다.
 	<BR> 	
 	@param sme 문자전송 메타 정보
 	@return txt파일 첨부 여부 
 	*/
	private boolean isTxtFileExist( SendMsgEntity sme ) { 
	  
	  boolean checkResult = false;
	  String fileName = "";
	  String fileExt = "";
	  
	  StringTokenizer st = new StringTokenizer(sme.getFAX_FILE(), "|");

	  while (st.hasMoreTokens()) {

	    fileName= st.nextToken();
	    fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);

	    if ("TXT".equals(fileExt.toUpperCase())) {

	      if( !"".equals( sme.getMSG_BODY() ) ) {
	       
	          log.info("[INFO] TXT File is Exist, FILE=" +
	                      fileName + ", MSG_BODY=" +
	                      sme.getMSG_BODY() );
	      }
	      else {}
	      
	      checkResult = true;
	      break;
	    }
	    else {}
	  }
	  
	  return checkResult;
	} 

	 
  /**
   * - 메시지 본문을 MMS Text Body를 만든다.
   * <BR>
   * 
   * @param sme
   *          문자전송 메타 정보 객체
   */
  private void setMmsTextBody(SendMsgEntity sme) {

    if ("".equals(sme.getMSG_BODY())) {

      return;
    }
    else {}

    // CRLF pairs are folded to LF first so they do not become CR CR LF; "a\r\nb\nc" becomes
    // "a\r\nb\r\nc".
    String conv_body = sme.getMSG_BODY();
    
    //1. \n -> \r\n으로 변경
    //\r\n이 섞여 있으면 또 추가되는 형태를 방지
    conv_body = conv_body.replaceAll("\r\n", "\n");
    //\n -> \r\n으로 변경
    conv_body = conv_body.replaceAll("\n", "\r\n");

    sme.setMMS_TEXT_BODY( conv_body );

    log.debug("[OK] Make MMS TEXT to Transfer, MMS TEXT = " + conv_body);    
  }
  
  /**
   * - 메시지 본문을 MMS Text 파일로 파일첨부파일 규격만들기
   * <BR>
   * 
   * @param sme
   *          문자전송 메타 정보 객체
   */
  private void addMmsTextToAttachFile(SendMsgEntity sme) {

    if ("".equals(sme.getMMS_TEXT_BODY())) {

      return;
    }
    else {}
    
    String fileName = "";

    // MMS Text Body는 CMID.txt 파일명으로 FAX_FILE에 추가한다.
    fileName = sme.getCMID() + ".txt";

    // FAX_FILE에 첨부파일이 존재하고 "|"로 끝나지 않으면 구분자를 붙인다
    String attachFile = sme.getFAX_FILE();
    // With an empty FAX_FILE both sides are -1, so no bar is added and the list becomes just
    // "C1234567.txt". "a.jpg" becomes "a.jpg|C1234567.txt", and "a.jpg|" gets no second bar.
    if( attachFile.lastIndexOf( "|" ) != (attachFile.length()-1)) {

      attachFile = new StringBuffer().append(attachFile).append("|").toString(); 
    }
    else {}
    
    // FAX_FILE << "텍스트파일명.txt"
    attachFile = new StringBuffer().append(attachFile).append(fileName).toString();
    sme.setFAX_FILE(attachFile);
  }
  
	/**
	- 첨부 파일 목록으로 MMS의 MSG_BODY를 구성한다.
	<BR>
	@param sme 문자전송 메타 정보
	@throws BizException 예외 	
	*/	
    private void setMmsBody(SendMsgEntity sme) throws BizException {

    // 파일 형태에 따라 "타입|파일명" 줄로 MSG_BODY를 만든다.
    // TXT -> TXT, JPG/SIS/GIF -> IMG, MA3 -> AUD

    String body = "";
    String file_nm = "";
    String file_ext = "";
    String file_type = "";
    int line_cnt = 0;

    StringTokenizer st = new StringTokenizer(sme.getFAX_FILE(), "|");

    while (st.hasMoreTokens()) {

      line_cnt++;
      file_nm = st.nextToken();
        
      if ("".equals(file_nm)) {

        throw new BizException("Not Capable the File, FILE=" + file_nm);
      }
      else {}
     
      file_ext = file_nm.substring(file_nm.lastIndexOf(".") + 1);

      if ("TXT".equals(file_ext.toUpperCase())) {

        file_type = "TXT";
      } 
      else if (("JPG").equals(file_ext.toUpperCase()) ||
               ("SIS").equals(file_ext.toUpperCase()) ||
               ("GIF").equals(file_ext.toUpperCase())) {

        file_type = "IMG";
      } 
      else if ("MA3".equals(file_ext.toUpperCase())) {

        file_type = "AUD";
      } 
      else {
        
        throw new BizException("Not Capable the File Type, FILE=" + 
                               file_nm + ", FILE_EXT=" + file_ext);
      }
      
      if (line_cnt == 1) {
        body = new StringBuffer().append(file_type).append("|").append(file_nm).toString(); 
      }
      else {
  
        body = new StringBuffer().append(body).append("\n").append(file_type).append("|")
                                 .append(file_nm).toString(); 
      }
    }//while

    sme.setMSG_BODY(body);
	}	
}
