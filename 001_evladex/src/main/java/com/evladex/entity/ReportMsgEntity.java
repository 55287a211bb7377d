/*
 * Adds a text dump of an inherited message to MsgEntity without new fields. toString prints a
 * fixed subset of fields, one "NAME:=value" per line, each ending in CRLF.
 */
package com.evladex.entity;

/**
 * 메시지 전송 완료후 데이터 처리 완료여부를 저장하고
 * 전달해주기 위한 Entity 클래스이다.
 * 
 */
public class ReportMsgEntity extends MsgEntity {

	/**
	 * No state is added, so this only runs the superclass defaults.
	 */
	public ReportMsgEntity() {

	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {

		StringBuffer sb = new StringBuffer();

		// Values come through the getters, so unset strings print as empty and unset ints as 0,
		// for example "CMID:=" followed by CRLF.
		sb.append( "MSG_TYPE:=" ).append( getMSG_TYPE() ).append( "\r\n" );
		sb.append( "CMID:=" ).append( getCMID() ).append( "\r\n" );
		sb.append( "UMID:=" ).append( getUMID() ).append( "\r\n" );

		sb.append( "DEST_PHONE:=" ).append( getDEST_PHONE() ).append( "\r\n" );
		sb.append( "DEST_NAME:=" ).append( getDEST_NAME() ).append( "\r\n" );

		sb.append( "REPORT_TIME:=" ).append( getREPORT_TIME() ).append( "\r\n" );

		sb.append( "USE_PAGE:=" ).append( getUSE_PAGE() ).append( "\r\n" );
		sb.append( "USE_TIME:=" ).append( getUSE_TIME() ).append( "\r\n" );
		sb.append( "CALL_STATUS:=" ).append( getCALL_STATUS() ).append( "\r\n" );
		sb.append( "SN_RESULT:=" ).append( getSN_RESULT() ).append( "\r\n" );

		sb.append( "CINFO:=" ).append( getCINFO() ).append( "\r\n" );
		sb.append( "WAP_INFO:=" ).append( getWAP_INFO() ).append( "\r\n" );

		// The result always ends with a trailing CRLF after WAP_INFO.
		return sb.toString();
	}

}
