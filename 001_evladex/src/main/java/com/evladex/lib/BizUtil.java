/*
 * Static helpers for converting strings, timestamps, file sizes and message-type codes, and for
 * byte-limited truncation. Timestamps are whole seconds, taken from the first ten digits of the
 * millisecond clock, and dates use the "yyyyMMddHHmmss" text form in the default time zone.
 * Conversions usually fall back to 0, "" or false instead of throwing.
 */
package com.evladex.lib;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 
 * 자주 사용되는 유틸리티성 메소드를 관리하는 클래스이다.
 * 
 */
public class BizUtil {

	/**
	 * String to Boolean
	 */
	public static boolean toBoolean(String src) {

		// Only an exact, case-sensitive "Y" is true; "y", "YES", "" and null all give false.
		if ( "Y".equals( src ) ) return true;
		else return false;
	}
		
		
	
	/**
	 * String to Int
	 */
	public static int toInt(String src) {

		// Null, empty and unparsable input all give 0, so "12a" and "0" cannot be told apart by
		// the result.
		if ( src == null || "".equals( src ) ) return 0;
		try {
			return Integer.parseInt( src );
		} catch ( NumberFormatException nfex ) {
			return 0;
		}
	}

	/**
	 * String to Long
	 */
	public static long toLong(String src) {

		if ( src == null || "".equals( src ) ) return 0L;
		try {
			return Long.parseLong( src );
		} catch ( NumberFormatException nfex ) {
			return 0L;
		}
	}

	/**
	 * string only digits
	 */
	public static String getOnlyNumber(String src) {

		StringBuffer sb = new StringBuffer();
		// src must not be null; 48 to 57 are the ASCII codes of '0' to '9', so "a1-2b3" gives
		// "123".
		for( int i = 0; i < src.length(); i++ ) {
			char c = src.charAt( i );
			if ( ( c >= 48 ) && ( c <= 57 ) ) {
				sb.append( c );
			}
		}

		return sb.toString();
	}

	/**
	 * Return Current Date to TimeStamp
	 */

	public static long getTimeStamp() {
		String times = "" + ( new Date() ).getTime();
		// Keeping the first ten digits of the millisecond string gives seconds, e.g. 1234567890123
		// becomes 1234567890.
		return toLong( times.substring( 0, 10 ) );
	}

	/**
	 * Return Date to TimeStamp
	 */
	public static long getTimeStampFromDate(String src) {

		try {

			// A new formatter on each call is needed because SimpleDateFormat is not thread-safe;
			// parsing uses the default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			Date d = sdf.parse( src );
			String times = "" + d.getTime();
			return toLong( times.substring( 0, 10 ) );
		} catch ( ParseException pex ) {
			return 0L;
		} catch ( StringIndexOutOfBoundsException siobex ) {
			// Catches a millisecond string shorter than ten digits, which substring cannot cut.
			return 0L;
		}
	}

	public static String getDateFromTimeStamp(long src) {
		Calendar cal = new GregorianCalendar();
		// Seconds times 1000 gives the milliseconds Calendar expects, so this reverses
		// getTimeStampFromDate in the default time zone.
		cal.setTimeInMillis( src * BizDefine.NO_1000 );

		String yyyy = "" + cal.get( Calendar.YEAR );
		String MM = "" + ( cal.get( Calendar.MONTH ) + 1 );
		String dd = "" + cal.get( Calendar.DATE );
		String hh = "" + cal.get( Calendar.HOUR_OF_DAY );
		String mm = "" + cal.get( Calendar.MINUTE );
		String ss = "" + cal.get( Calendar.SECOND );

		// Zero padding keeps the result at fixed width, e.g. month 5 becomes "05".
		if ( MM.length() < 2 ) MM = "0" + MM;
		if ( dd.length() < 2 ) dd = "0" + dd;
		if ( hh.length() < 2 ) hh = "0" + hh;
		if ( mm.length() < 2 ) mm = "0" + mm;
		if ( ss.length() < 2 ) ss = "0" + ss;

		return yyyy + MM + dd + hh + mm + ss;
	}

	
	public static String getDateFromDate(String src, String format) {

		try {
			// The input must be "yyyyMMddHHmmss"; a parse failure returns "", while a bad output
			// pattern throws IllegalArgumentException.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			SimpleDateFormat sdf_f = new SimpleDateFormat(format);
			Date d = sdf.parse( src );
			return sdf_f.format( d );
		} catch ( ParseException pex ) {
			return "";
		}
	}
	
	public static String getDateFromDate(String src, String src_format, String format) {

		try {
			SimpleDateFormat sdf = new SimpleDateFormat(src_format);
			SimpleDateFormat sdf_f = new SimpleDateFormat(format);
			Date d = sdf.parse( src );
			return sdf_f.format( d );
		} catch ( ParseException pex ) {
			return "";
		}
	}

	
	public static String getTodayDate(String format) {

			SimpleDateFormat sdf_f = new SimpleDateFormat(format);
			Date d = new Date();
			return sdf_f.format( d );
	}

	/**
	 * if file exist
	 */
	public static boolean isFileExist(String file_nm) {
		//Find if the file exists.
		try {
			File f = new File( file_nm );
			// Any exception, such as a null name, makes this return false.
			return f.exists();
		} catch ( Exception ex ) {
			return false;
		}
	}

	/**
	 * get file size in Bytes
	 */
	public static long getFileSize(String file_nm) {
		long lFileSize = 0;

		//Find if the file exists.
		try {
			File f = new File( file_nm );
			// A missing path or a directory gives 0, while an exception gives -1.
			if ( f.exists() ) {
				// Make sure the argument represents is a file name
				if ( f.isFile() ) {
					// Get how many bytes this file has
					lFileSize = f.length();
				}
			}

		} catch ( Exception ex ) {
			return -1;
		}

		return lFileSize;
	}

	/**
	 * get file size in KB
	 */
	public static int getFileSizeKB(String file_nm) {
		long in_byte = getFileSize( file_nm );
		if ( in_byte > 0 ) {
			// Integer division plus one rounds up, except that exact multiples gain a whole extra
			// KB: 1 byte gives 1, 1024 gives 2; 0 and -1 give 0.
			return (int) ( in_byte / BizDefine.NO_1024 + 1 );
		} else {
			return 0;
		}
	}

	/**
	 * return device string by msg_type
	 */
	public static String getDevice(int msg_type ) {
		if ( msg_type == BizDefine.MSG_TYPE_SMS ) {
			return BizDefine.DEVICE_SMS;
		} else if ( msg_type == BizDefine.MSG_TYPE_WAP ) {
			return BizDefine.DEVICE_WAP;
		} else if ( msg_type == BizDefine.MSG_TYPE_FAX ) {
			return BizDefine.DEVICE_FAX;
		} else if ( msg_type == BizDefine.MSG_TYPE_PHONE ) {
			return BizDefine.DEVICE_PHONE;
		} else if ( msg_type == BizDefine.MSG_TYPE_SMS_INBOUND ) {
			return BizDefine.DEVICE_SMS_INBOUND;
		} else if ( msg_type == BizDefine.MSG_TYPE_MMS ) {
			return BizDefine.DEVICE_MMS;
		} else {
			// Unknown codes map to sms.
			return BizDefine.DEVICE_SMS;
		}
	}

	/**
	 * return msg_type string by device
	 */
	public static int getMsgType(String device) {

		// device must not be null; unknown names map to MSG_TYPE_SMS.
		if ( device.equals( BizDefine.DEVICE_SMS ) ) {
			return BizDefine.MSG_TYPE_SMS;
		} else if ( device.equals( BizDefine.DEVICE_WAP ) ) {
			return BizDefine.MSG_TYPE_WAP;
		} else if ( device.equals( BizDefine.DEVICE_FAX ) ) {
			return BizDefine.MSG_TYPE_FAX;
		} else if ( device.equals( BizDefine.DEVICE_PHONE ) ) {
			return BizDefine.MSG_TYPE_PHONE;
		} else if ( device.equals( BizDefine.DEVICE_SMS_INBOUND ) ) {
			return BizDefine.MSG_TYPE_SMS_INBOUND;
		} else if ( device.equals( BizDefine.DEVICE_MMS ) ) { 
			return BizDefine.MSG_TYPE_MMS;
		} else {
			return BizDefine.MSG_TYPE_SMS;
		}
	}

	/**
	 * check work turn
	 */
	public static long isWorkTurn(long prev_t, int term_t) {

		long curr_t = getTimeStamp();

		// The check is strict: with prev_t 100 and term_t 30, time 131 returns 131, which can be
		// passed back as the next prev_t, while 130 returns -1.
		if ( curr_t > ( prev_t + term_t ) ) {
			return curr_t;
		}

		return -1L;
	}

	/**
	 * 한글을 포함한 문서를 지정 바이트만큼 Truncation한다.
	 * 
	 * @throws IOException
	 */
	public static String getSubString(String orgString, int subLength) throws IOException
	{
		if (orgString == null)
			return null;
		if (subLength <= 0)	    
			return "";
		byte[] strByte = null;

		// UnsupportedEncodingException is an IOException, hence the throws clause.
		strByte = orgString.getBytes(BizDefine.SYSTEM_CHARSET);

		if (strByte.length <= subLength)
			return orgString;

		char[] charArray = orgString.toCharArray();
		int i = 0;
		int checkByteLeng = subLength;
		while (i < charArray.length){
			// Chars below 256 are counted as one byte and others as two, matching two-byte Hangul
			// in the system charset.
			if (charArray[i] < 256) checkByteLeng --;
			else checkByteLeng -= 2;
			if (checkByteLeng <= 0) break;
			i++;   
		}

		// The budget ends at 0 or -1, so a two-byte char that would straddle the limit is dropped:
		// "가나다" with limit 3 keeps 2 bytes, giving "가".
		byte[] newStrByte = new byte[subLength + checkByteLeng];
		for (i = 0; i < newStrByte.length; i++)
			newStrByte[i] = strByte[i];
		return new String(newStrByte,BizDefine.SYSTEM_CHARSET);
	}
}
