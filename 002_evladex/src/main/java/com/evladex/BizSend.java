package com.evladex;

import com.evladex.entity.SendMsgEntity;
import com.evladex.exception.BizException;
import com.evladex.lib.BizDefine;
import com.evladex.lib.BizUtil;
import com.evladex.log.BizLogger;
import com.evladex.sock.BizSocket;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

public class BizSend
{
	private BizLogger	log;
	private BizSocket	sock;

	private String		filePath;
	private String		blkPath;
	private boolean		isRightFilePath		= true;
	private boolean		isRightBlkPath		= true;
	private long		prev_ping_t			= 0;

	public BizSend()
	{
		// 로거와 소켓 객체를 생성한다.
		log = new BizLogger();
		sock = new BizSocket();
		sock.setLog(log);
	}

	// 로그 사용 여부를 설정한다.
	public void setLogEnabled(boolean b)
	{
		this.log.setEnabled(b);
		if (b)
		{
			this.log.info("[INFO] Log Enabled");
		}
		else
		{
			this.log.debug("[DEBUG] Debug Log Disabled");
		}
	}

	// 디버그 로그 사용 여부를 설정한다.
	public void setDebugLogEnabled(boolean b)
	{
		this.log.setDebugEnabled(b);
		if (b)
		{
			this.log.debug("[DEBUG] Debug Log Enabled");
		}
		else
		{
			this.log.debug("[DEBUG] Debug Log Disabled");
		}
	}

	// returns TRUE if the path is (or can be created as) a writable directory
	private boolean isDirAndCanWrite(String dir_path)
	{
		try
		{
			File f = new File(dir_path);
			if (! f.exists())
			{
				// mkdir creates only the last level, so the parent directory must already exist.
				// Any exception, including a security check, yields false.
				if (! f.mkdir()) return false;
				log.info("[OK] Make a Directory, DIR=" + dir_path);
			}

			if ((! f.isDirectory()) || (! f.canWrite())) return false;
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	// 수신 거부 번호 디렉토리를 설정한다.
	// 해당 디렉토리를 관리해 주어야 함
	public boolean setBlkPath(String file_path)
	{
		if (isDirAndCanWrite(file_path))
		{
			log.info("[OK] Access the Blacklist Path, PATH=" + file_path);
			this.blkPath = file_path;
			this.sock.setBlkPath(file_path);
			this.isRightBlkPath = true;
			return true;
		}
		else
		{
			log.info("[EROR] Failed to Access the Blacklist Path, PATH=" + file_path);
			// sendMsg refuses every message while this flag is false, until a later call succeeds.
			this.isRightBlkPath = false;
			return false;
		}
	}

	// 첨부 파일 디렉토리를 설정한다.
	// 해당 디렉토리에 발송할 파일을 기록해 주어야 함
	public boolean setFilePath(String file_path)
	{
		if (isDirAndCanWrite(file_path))
		{
			log.info("[OK] Access the File Path, PATH=" + file_path);
			this.filePath = file_path;
			this.isRightFilePath = true;
			return true;
		}
		else
		{
			log.info("[EROR] Failed to Access the File Path, PATH=" + file_path);
			this.isRightFilePath = false;
			return false;
		}
	}

	// 서버 접속 정보를 등록한 후, 처음 시작을 알리고 서버에 로그인을 한다.
	// 로그인에 성공하면 TRUE를 반환하고, 에러가 발생하면 FALSE를 반환한다.
	public boolean doBegin(String ip, int port, String user_id, String user_pw)
	{
		this.sock.setHostInfo(ip, port, user_id, user_pw);
		return doBegin();
	}
	private boolean doBegin()
	{
		if ((this.sock.isClosed()) || (!this.sock.isConnected()))
		{
			// 서버에 접속한다.
			try
			{
				if (this.sock.connect())
				{
					this.log.info("[OK] Connect to Server, IP=" + this.sock.getHostIP() + ", PORT=" + this.sock.getHostPort()
							);
				}
			}
			catch (Exception ex)
			{
				this.log.info("[ERROR] Failed to Connect to Server, " + ex.getMessage());
				// A failed connect or login closes the socket, so the next doBegin starts a fresh
				// connection.
				doEnd();
				return false;
			}

			// 서버에 로그인을 한다.
			try
			{
				if (this.sock.login())
				{
					this.log.info("[OK] Authenticate, ID=" + this.sock.getUserId());
				}
			}
			catch (Exception ex)
			{
				this.log.info("[ERROR] Failed to Authenticate, " + ex.getMessage());
				doEnd();
				return false;
			}
		}
		else
		{
			this.log.info("[INFO] Already Connected Server, IP=" + this.sock.getHostIP() + ", PORT=" + this.sock.getHostPort()
					);
		}

		return true;
	}

	// 서버와의 접속 종료를 알리고 소켓을 닫는다.
	public void doEnd()
	{
		try
		{
			this.sock.disconnect();
		}
		catch (Exception ex)
		{
			this.log.info("[ERROR] Failed to End, " + ex.getMessage());
		}
	}
	
	// 주기적으로 호출하면 30초마다 핑을 전송한다. 핑을 보내지 않았거나 실패하면 FALSE 를 반환한다.
	public boolean sendPing()
	{
		// 핑을 보낸다.
		long turn_t = BizUtil.isWorkTurn(prev_ping_t, BizDefine.PING_INTERVAL);
		if (turn_t > 0)
		{
			// The turn is consumed before sending, so a failed ping is retried only after another
			// 30 second turn.
			prev_ping_t = turn_t;
			try
			{
				this.sock.sendPing();
				this.log.debug("[DEBUG] Send a Ping");
				return true;
			}
			catch (Exception ex)
			{
				this.log.info("[ERROR] Failed to Send a Ping, " + ex.getMessage());
				return false;
			}
		}
		return false;
	}

	// 메시지 엔티티를 복사한다.
	private SendMsgEntity copyEntity(SendMsgEntity sme)
	{
		// The caller's entity is never modified, and VERSION and DEVICE are not copied because
		// changeData sets them. The returned UMID is the only result passed back.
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

	// 데이터의 유효성을 판단한다.
	private boolean isValidData(SendMsgEntity sme)
	{
		// Length is measured on the raw value, so separators count: "123-456" passes with six
		// digits.
		if (sme.getDEST_PHONE().length() < 7)
		{
			this.log.info("[INFO] Wrong Phone Number, DEST_PHONE=" + sme.getDEST_PHONE());
			return false;
		}
		return true;
	}

	// 파일 이름이 첨부 파일 디렉토리 안에 있는지 판단한다.
	private boolean isInFilePath(String file_nm)
	{
		try
		{
			File base = new File(String.valueOf(this.filePath)).getCanonicalFile();
			File f = new File(this.filePath + File.separator + file_nm).getCanonicalFile();
			// Both paths are canonical, so ".." segments and symlinks are resolved before the
			// parent walk. An empty name resolves to the base itself and is rejected, because no
			// parent of the base equals the base.
			for (File p = f.getParentFile(); p != null; p = p.getParentFile())
			{
				if (p.equals(base)) return true;
			}
			return false;
		}
		catch (IOException ioex)
		{
			return false;
		}
	}

	// 수신 거부 번호는 발송하지 않는다.
	private boolean isBlacklist(String phone_num)
	{
		File f = new File(this.blkPath + File.separator + phone_num);
		if (f.exists())
		{
			this.log.info("[ERROR] Denied Phone Number, DEST_PHONE=" + phone_num);
			return true;
		}
		return false;
	}
	
	// MMS 첨부 파일의 크기가 제한 내에 있는지 판단한다.
	private boolean isValidMmsSize(String attach_file)
		throws BizException
	{
		String file_nm = "";
		String file_path = "";
		String file_ext = "";
		long file_size = 0;
		long mms_txt_size = 0;
		long mms_img_size = 0;
		
		StringTokenizer st = new StringTokenizer(attach_file, "|");
		while (st.hasMoreTokens())
		{
			file_nm = st.nextToken();
			if ("".equals(file_nm) || !isInFilePath(file_nm))
				throw new BizException("Not Capable the File, FILE=" + file_nm);
					
			file_path = this.filePath + File.separator + file_nm;
			if (!BizUtil.isFileExist(file_path))
			{
				this.log.debug("[DEBUG] Not Found the File, FILE=" + file_path);
				continue;
			}
			
			file_size = BizUtil.getFileSize(file_path);
			// An empty attachment is rejected outright, whatever its type.
			if (file_size == 0)
				throw new BizException("Not Capable the File Size, FILE=" + file_nm 
						+ ", FILE_SIZE=" + file_size + "byte");

			// With no dot, the whole name is taken as the extension. The match ignores case, so
			// "a.Jpg" counts as JPG.
			file_ext = file_nm.substring(file_nm.lastIndexOf(".") + 1);
			if ("TXT".equals(file_ext.toUpperCase()))
			{
				mms_txt_size += file_size;
			}
			else if ("JPG".equals(file_ext.toUpperCase()))
			{
				mms_img_size += file_size;
			}
			else if ("MA3".equals(file_ext.toUpperCase()))
			{
				// 오디오 파일은 크기를 합산하지 않는다.
			}
			else
			{
				throw new BizException("Not Capable the File Type, FILE=" + file_nm 
						+ ", FILE_EXT=" + file_ext);
			}
		}
		
		// The limits are in kilobytes. A limit of 100 allows 102400 bytes in total across all TXT
		// files.
		if (mms_txt_size > BizDefine.LIMIT_MMS_TXT_SIZE * BizDefine.NO_1024)
		{
			this.log.info("[INFO] MMS Size is Over, MMS_TXT_SIZE=" + mms_txt_size + "byte" 
					+ ", LIMIT_MMS_TXT_SIZE=" + BizDefine.LIMIT_MMS_TXT_SIZE + "kbyte");
			return false;
		}
		if (mms_img_size > BizDefine.LIMIT_MMS_IMG_SIZE * BizDefine.NO_1024)
		{
			this.log.info("[INFO] MMS Size is Over, MMS_IMG_SIZE=" + mms_img_size + "byte" 
					+ ", LIMIT_MMS_IMG_SIZE=" + BizDefine.LIMIT_MMS_IMG_SIZE + "kbyte");
			return false;
		} 

		return true;
	}
	
	// 메시지 내용을 TXT 파일로 만들어 첨부한다.
	private void makeMmsTxt(SendMsgEntity sme)
		throws IOException
	{
		String file_nm = "";
		String file_ext = "";
		
		if ("".equals(sme.getMSG_BODY())) return;

		// 이미 txt 파일이 첨부되어 있으면 새로 만들지 않는다.
		StringTokenizer st = new StringTokenizer(sme.getFAX_FILE(), "|");
		while (st.hasMoreTokens())
		{
			file_nm = st.nextToken();
			file_ext = file_nm.substring(file_nm.lastIndexOf(".") + 1);
			
			if ("TXT".equals(file_ext.toUpperCase()))
			{
				if (! "".equals(sme.getMSG_BODY()))
				{
					this.log.info("[INFO] TXT File is Exist, FILE=" + file_nm + ", MSG_BODY=" + sme.getMSG_BODY());
				}
				return;
			}
		}
		
		String conv_body = sme.getMSG_BODY();
		// 줄바꿈을 \r\n 으로 통일한다.
		conv_body = conv_body.replaceAll("\r\n", "\n");
		conv_body = conv_body.replaceAll("\n", "\r\n");
		
		// filePath 에 txt 파일을 만든다.
		file_nm = sme.getCMID() + ".txt";
		if (!isInFilePath(file_nm))
			throw new IOException("Not Capable the File, FILE=" + file_nm);
		String file_path = this.filePath + File.separator + file_nm;

		try
		{
			PrintWriter pw = new PrintWriter(new FileOutputStream(file_path), true);
			pw.println(conv_body);
			pw.close();
		}
		catch (IOException ioex)
		{
			throw new IOException("Failed to Write a TXT File, FILE=" + file_path + ", MSG=" + conv_body);
		}
		this.log.info("[OK] Save a TXT File, FILE=" + file_path);
		
		// txt 파일을 첨부한다.
		String attach_file = sme.getFAX_FILE();
		// For an empty list, lastIndexOf gives -1 and length - 1 is also -1, so no separator is
		// added: "" becomes "CMID.txt" and "a.jpg" becomes "a.jpg|CMID.txt".
		if (attach_file.lastIndexOf("|") != (attach_file.length() - 1)) 
			attach_file = attach_file + "|";
		attach_file = attach_file + file_nm;
		sme.setFAX_FILE(attach_file);
	}
	
	// 첨부 파일 리스트로 MMS 타입의 메시지 내용(MSG_BODY)을 만든다.
	// 멀티 파트는 \n(0A) 로 구분한다.
	private void setMmsBody(SendMsgEntity sme)
		throws BizException
	{
		String body = "";
		String file_nm = "";
		String file_ext = "";
		String file_type = "";
		
		int line_cnt = 0;
		StringTokenizer st = new StringTokenizer(sme.getFAX_FILE(), "|");
		while (st.hasMoreTokens())
		{
			line_cnt ++;
			file_nm = st.nextToken();
			if ("".equals(file_nm))
				throw new BizException("Not Capable the File, FILE=" + file_nm);
					
			// 파일 종류를 결정한다.
			file_ext = file_nm.substring(file_nm.lastIndexOf(".") + 1);

			if ("TXT".equals(file_ext.toUpperCase()))
			{
				file_type = "TXT";
			}
			else if ("JPG".equals(file_ext.toUpperCase()))
			{
				file_type = "IMG";
			}
			else if ("MA3".equals(file_ext.toUpperCase()))
			{
				file_type = "AUD";
			}
			else
			{
				throw new BizException("Not Capable the File Type, FILE=" + file_nm 
						+ ", FILE_EXT=" + file_ext);
			}
			
			if (line_cnt == 1)
				body = file_type + "|" + file_nm;
			else
				body = body + "\n" + file_type + "|" + file_nm;
		}
		
		sme.setMSG_BODY(body);
	}

	// 소켓에 쓸 스트링 객체를 얻는다.
	private String toMsgString(SendMsgEntity sme)
	{
		StringBuffer sb = new StringBuffer();

		sb.append("VERSION:=").append(sme.getVERSION()).append("\n");
		sb.append("DEVICE:=").append(sme.getDEVICE()).append("\n");
		sb.append("CMSGID:=").append(sme.getCMID()).append("\n");
		sb.append("PHONE:=").append(sme.getDEST_PHONE()).append("\n");
		sb.append("TO_NAME:=").append(sme.getDEST_NAME()).append("\n");
		sb.append("SENDER_NAME:=").append(sme.getSEND_NAME()).append("\n");
		sb.append("SUBJECT:=").append(sme.getSUBJECT()).append("\n");
		// Only the value 1 maps to "Y"; any other value sends "N".
		sb.append("COVER_FLAG:=").append((sme.getCOVER_FLAG() == 1) ? "Y" : "N").append("\n");
		sb.append("UNIXTIME:=").append(sme.getSEND_TIME()).append("\n");
		sb.append("CALLBACK:=").append(sme.getSEND_PHONE()).append("\n");
		sb.append("TEMPLATE_FILE:=").append(sme.getVXML_FILE()).append("\n");
		sb.append("FAX_FILE:=").append(sme.getFAX_FILE()).append("\n");
		sb.append("MSG:=").append(sme.getMSG_BODY()).append("\n");
		sb.append("WAP_URL:=").append(sme.getWAP_URL()).append("\n");
		sb.append("RETRYCNT:=").append(sme.getRETRY_CNT()).append("\n");
		sb.append("SMS_FLAG:=").append((sme.getSMS_FLAG() == 1) ? "Y" : "N").append("\n");
		sb.append("REPLY_FLAG:=").append((sme.getREPLY_FLAG() == 1) ? "Y" : "N").append("\n");
		sb.append("USERDATA:=").append(sme.getCINFO()).append("\n");

		return sb.toString();
	}

	// 메시지를 보낸다.
	// 보낸 후, 고유 메시지 ID를 반환한다.
	// 에러가 있으면 Exception 이 발생한다.
	public String sendMsg(SendMsgEntity sme)
		throws Exception
	{
		// 서버와 접속이 끊겨있다면 재접속한다.
		if (this.sock.isNull())
			throw new BizException("Not Connected the Server");

		if ((this.sock.isClosed()) || (!this.sock.isConnected()))
		{
			this.log.info("[INFO] Not Connected the Server, Reconnect & Send a Msg");
			doEnd();
			if (!doBegin())
				throw new BizException("Not Connected the Server");
		}
		
		// 파일접근이 가능한가
		if (!this.isRightFilePath)
			throw new BizException("Cannot Access the File Path, PATH=" + this.filePath);
		
		// 수신거부번호 파일접근이 가능한가
		if (!this.isRightBlkPath)
			throw new BizException("Cannot Access the Blacklist Path, PATH=" + this.blkPath);
		
		// 들어온 데이터를 복사한다.
		SendMsgEntity enty = copyEntity(sme);
		
		// 데이터의 유효성을 판단한다.
		if (!isValidData(enty))
			// 잘못된 데이터 형식
			throw new BizException("Wrong-Data Msg, CMID=" + enty.getCMID());
		
		// 수신거부번호는 보내지 않는다.
		if (isBlacklist(enty.getDEST_PHONE()))
			// 수신거부번호 포함
			throw new BizException("Denied-Phone Msg, DEST_PHONE=" + enty.getDEST_PHONE()
					+ ", CMID=" + enty.getCMID());
		
		enty.setFAX_FILE(enty.getFAX_FILE().trim());
		
		// MMS 인 경우 용량을 확인하고, 내용을 .txt 파일로 만들어 FAX_FILE 에 첨부한 후 본문을 만든다.
		// 멀티파트는 | 로 구분한다.
		if (enty.getMSG_TYPE() == BizDefine.MSG_TYPE_MMS)
		{
			// 이미지, 텍스트 크기가 제한 내에 있는가?
			if (!isValidMmsSize(enty.getFAX_FILE()))
				// MMS 크기 초과
				throw new BizException("Limitted-Size Msg, CMID=" + enty.getCMID());

			try
			{
				makeMmsTxt(enty);
				setMmsBody(enty);
			}
			catch (Exception ex)
			{
				throw new BizException("Failed to Make a Body of MMS, " + ex.getMessage());
			}
		}

		// changeData 가 FAX_FILE 을 바꾸므로 첨부 파일 목록을 먼저 저장한다.
		String attach_file = enty.getFAX_FILE();
		// changeData strips non-digits from DEST_PHONE only after validation and the blacklist
		// lookup have used the raw string. A blacklist file must therefore be named exactly as the
		// number arrives.
		changeData(enty);

		// FAX_FILE 의 데이터를 옮긴다.
		if (!"".equals(attach_file.trim()))
		{
			int msg_type = enty.getMSG_TYPE();
			// Files are uploaded only for types 2, 3 and 5. Other types still carry the FAX_FILE
			// field in the message text.
			if ((msg_type == BizDefine.MSG_TYPE_FAX) || (msg_type == BizDefine.MSG_TYPE_PHONE) || (msg_type == BizDefine.MSG_TYPE_MMS))
			{
				StringTokenizer st = new StringTokenizer(attach_file, "|");
				while (st.hasMoreTokens())
				{
					String file_nm = st.nextToken();
					// This check also covers the TXT file added by makeMmsTxt.
					if (!isInFilePath(file_nm))
						throw new BizException("Not Capable the File, CMID=" + enty.getCMID()
								+ ", FILE=" + file_nm);
				}

				try
				{
					this.sock.sendFile(this.filePath, attach_file, false);
				}
				catch (Exception ex)
				{
					throw new Exception("Failed to Send a File, CMID=" + enty.getCMID()
							+ ", FILE=" + attach_file + ", " + ex.getMessage());
				}
			}
		}
		
		// 파일 송출 후, 메시지를 전송한다.
		String msg_str = toMsgString(enty);

		try
		{
			// Both exception types are rethrown as the same type, with the CMID prepended.
			enty.setUMID(this.sock.sendMsg(enty.getMSG_TYPE(), msg_str));
		}
		catch (IOException ioex)
		{
			throw new IOException("Failed to Send a Msg, CMID=" + enty.getCMID() + ", " + ioex.getMessage());
		}
		catch (BizException bex)
		{
			throw new BizException("Failed to Send a Msg, CMID=" + enty.getCMID() + ", " + bex.getMessage());
		}

		this.log.info("[OK] Send a Msg, DEVICE=" + enty.getDEVICE() + ", CMID=" + enty.getCMID() + ", UMID=" + enty.getUMID()
				);

		return enty.getUMID();
	}

	// 서버에 기록되는 데이터를 설정한다.
	private void changeData(SendMsgEntity sme)
	{
		// 버전은 1.0 으로 한다.
		sme.setVERSION("1.0");

		// 타입에 따라 디바이스 이름을 설정한다.
		sme.setDEVICE(BizUtil.getDevice(sme.getMSG_TYPE()));

		// 숫자만 남기고 다 지운다.
		String dest_phone = BizUtil.getOnlyNumber(sme.getDEST_PHONE());
		String msg_body = sme.getMSG_BODY();
		if (sme.getMSG_TYPE() == BizDefine.MSG_TYPE_SMS)
		{
			// 타입 0 인 경우 85 자로 길이를 제한한다.
			// 단, 002 로 시작하는 번호는 제한을 두지 않는다.
			String pre_dest_phone = (dest_phone.length() > 3) ? dest_phone.substring(0, 3) : "";
			if (!"002".equals(pre_dest_phone) && (msg_body.length() > 85))
				msg_body = msg_body.substring(0, 85);
		}
		else if (sme.getMSG_TYPE() == BizDefine.MSG_TYPE_WAP)
		{
			// 타입 1 인 경우 WAP_URL 까지 포함하여 85 자로 길이를 제한한다.
			if ((sme.getWAP_URL().length() + msg_body.length()) > BizDefine.LIMIT_WAP_MSG_SIZE)
				msg_body = msg_body.substring(0, (BizDefine.LIMIT_WAP_MSG_SIZE - sme.getWAP_URL().length()));
		}
		
		sme.setDEST_PHONE(dest_phone);
		sme.setMSG_BODY(msg_body);

		// 빈 이름은 지정한다.
		if (sme.getDEST_NAME().length() < 1)
			sme.setDEST_NAME("noname");

		// 예약 시간이 현재로부터 5분 이내이거나 지났으면 즉시 전송으로 변경한다.
		if (BizUtil.toLong(sme.getSEND_TIME()) < (BizUtil.getTimeStamp() + 5 * 60))
			sme.setSEND_TIME("0");

		// FAX_FILE 은 | 구분에서 엔터 구분으로 변경한다.
		sme.setFAX_FILE(sme.getFAX_FILE().replace("|".charAt(0), '\n'));
		// FAX_FILE 이 여러 줄이면, 구분 태그로 감싼다.
		if (sme.getFAX_FILE().indexOf('\n') != -1)
			sme.setFAX_FILE("<<__START__\n" + sme.getFAX_FILE() + "__END__>>");

		// MSG 가 여러 줄이면, 구분 태그로 감싼다.
		if (sme.getMSG_BODY().indexOf('\n') != -1)
			sme.setMSG_BODY("<<__START__\n" + sme.getMSG_BODY() + "__END__>>");

		// 재전송 횟수를 최대 3 으로 제한한다. 
		if (sme.getRETRY_CNT() > 3)
			sme.setRETRY_CNT(3);
	}

	// UMID로 메시지가 간 여부를 서버로부터 다시 확인한다. 성공처리가 되었다면 TRUE 를 반환한다.
	public boolean reconfirmReport(String umid)
	{
		String res_code = "";
		try
		{
			res_code = this.sock.reconfirmReport(umid);
			this.log.info("[OK] Reconfirm a Report"
					+ ", UMID=" + umid
					+ ", CODE=" + res_code);
			// Any code returned without an exception counts as TRUE; res_code is only logged.
			return true;
		}
		catch (Exception ex)
		{
			this.log.info("[ERROR] Failed to Reconfirm a Report"
					+ ", UMID=" + umid
					+ ", " + ex.getMessage());
			return false;
		}
	}
}
