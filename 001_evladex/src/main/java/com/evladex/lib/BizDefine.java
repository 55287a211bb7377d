/*
 * Gathers shared constants: the charset, message-type codes, their matching device names and size
 * limits.
 */
package com.evladex.lib;

/**
 *
 * 시스템 구동을 위한 각종 변수 및 상수가 선언된 클래스이다.
 *
 */
public class BizDefine {

	/**
	 * getSubString uses this charset to measure and cut strings by bytes.
	 */
	public final static String SYSTEM_CHARSET = "EUC-KR";
	public final static int SOCKET_TIMEOUT = 30;


	/**
	 * BizUtil.getDevice and getMsgType map these codes and the DEVICE_ strings onto each other one
	 * to one, and fall back to SMS for unknown input.
	 */
	public final static int MSG_TYPE_SMS = 0;
	public final static int MSG_TYPE_WAP = 1;
	public final static int MSG_TYPE_FAX = 2;
	public final static int MSG_TYPE_PHONE = 3;
	public final static int MSG_TYPE_SMS_INBOUND = 4;
	public final static int MSG_TYPE_MMS = 5;

	public final static String DEVICE_SMS = "sms";
	public final static String DEVICE_WAP = "wap";
	public final static String DEVICE_FAX = "fax";
	public final static String DEVICE_PHONE = "phone";
	public final static String DEVICE_SMS_INBOUND = "sms_inbound";
	public final static String DEVICE_MMS = "mms";

	public final static String FILE_TOKEN_MARK = "|";

	/**
	 * These three limits are not final, so any code can change them at run time.
	 */
	public static int LIMIT_MMS_TXT_SIZE = 2;
	public static int LIMIT_MMS_IMG_SIZE = 60;
	public static int LIMIT_MMS_SUBJECT_SIZE = 60;

	public final static int PING_INTERVAL = 30;

	/*
	 * 숫자 지정
	 */
	public final static int NO_1000 = 1000;
	/**
	 * NO_1024 is the divisor in getFileSizeKB; NO_1000 turns seconds into milliseconds in
	 * getDateFromTimeStamp.
	 */
	public final static int NO_1024 = 1024;

	public final static int LIMIT_SMS_MSG_SIZE = 90;
	public final static int LIMIT_WAP_MSG_SIZE = 85; // WAP limit

	public final static int SENDFILE_READ_SIZE = 496;

}
