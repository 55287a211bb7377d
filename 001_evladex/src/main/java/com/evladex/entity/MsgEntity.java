/*
 * Holds the fields of one message as a mutable bean that other classes fill through setters and
 * read through getters. Each String getter substitutes an empty string for a null field, so
 * readers never get null from a getter. Int fields start at 0 and are returned as stored. The
 * subclasses reach the private fields only through these accessors.
 */
package com.evladex.entity;

/**
 * 메시지 정보를 저장하고, 유지, 관리하는 Entity 클래스이다.
 * 
 */
public class MsgEntity {

	/**
	 * CMID and UMID start as null; a field never set and one set to null or "" all read back as ""
	 * through their getters.
	 */
	private String CMID = null;
	private String UMID = null;
	/**
	 * The default 0 is the same value as BizDefine.MSG_TYPE_SMS, so an entity whose type was never
	 * set is indistinguishable from an SMS one.
	 */
	private int MSG_TYPE = 0;
	/**
	 * Times are kept as plain strings with no format check here; whatever the setter receives is
	 * what the getter returns.
	 */
	private String SEND_TIME = null;
	private String REPORT_TIME = null;

	private String DEST_PHONE = null;
	private String DEST_NAME = null;
	private String SEND_PHONE = null;
	private String SEND_NAME = null;
	private String SUBJECT = null;

	private String MSG_BODY = null;
	private String MMS_TEXT_BODY = null;
	private String WAP_URL = null;
	/**
	 * These flags are ints rather than booleans, so any value the caller sets is kept; 0 is the
	 * unset default.
	 */
	private int COVER_FLAG = 0;
	private int SMS_FLAG = 0;
	private int REPLY_FLAG = 0;
	/**
	 * Counters and statuses below default to 0, so a zero read back cannot tell "not set" from
	 * "set to zero".
	 */
	private int RETRY_CNT = 0;

	private String FAX_FILE = null;
	private String VXML_FILE = null;

	private int CALL_STATUS = 0;
	private int USE_PAGE = 0;
	private int USE_TIME = 0;

	private int SN_RESULT = 0;
	private String WAP_INFO = null;
	private String CINFO = null;
	
	
	/**
	 * 각종 파라메터를 반환하는 getter/setter 메소드
	 */
	
	public String getCMID() {
		// The ternary maps null to "", which lets callers append or compare without a null check.
		return (( CMID != null ) ? CMID : "" );
	}
	public void setCMID(String cMID) {
		// Setters store the argument as given, with no trimming, validation or null rejection.
		CMID = cMID;
	}
	public String getUMID() {
		return (( UMID != null ) ? UMID : "" );
	}
	public void setUMID(String umid) {
		UMID = umid;
	}
	public int getMSG_TYPE() {
		return MSG_TYPE;
	}
	public void setMSG_TYPE(int msg_type) {
		MSG_TYPE = msg_type;
	}
	public String getSEND_TIME() {
		return (( SEND_TIME != null ) ? SEND_TIME : "" );
	}
	public void setSEND_TIME(String send_time) {
		SEND_TIME = send_time;
	}
	public String getREPORT_TIME() {
		return (( REPORT_TIME != null ) ? REPORT_TIME : "" );
	}
	public void setREPORT_TIME(String report_time) {
		REPORT_TIME = report_time;
	}
	public String getDEST_PHONE() {
		return (( DEST_PHONE != null ) ? DEST_PHONE : "" );
	}
	public void setDEST_PHONE(String dest_phone) {
		DEST_PHONE = dest_phone;
	}
	public String getDEST_NAME() {
		return (( DEST_NAME != null ) ? DEST_NAME : "" );
	}
	public void setDEST_NAME(String dest_name) {
		DEST_NAME = dest_name;
	}
	public String getSEND_PHONE() {
		return (( SEND_PHONE != null ) ? SEND_PHONE : "" );
	}
	public void setSEND_PHONE(String send_phone) {
		SEND_PHONE = send_phone;
	}
	public String getSEND_NAME() {
		return (( SEND_NAME != null ) ? SEND_NAME : "" );
	}
	public void setSEND_NAME(String send_name) {
		SEND_NAME = send_name;
	}
	public String getSUBJECT() {
		return (( SUBJECT != null ) ? SUBJECT : "" );
	}
	public void setSUBJECT(String subject) {
		SUBJECT = subject;
	}
	public String getMSG_BODY() {
		// MSG_BODY and MMS_TEXT_BODY are separate fields; setting one does not touch the other.
		return (( MSG_BODY != null ) ? MSG_BODY : "" );
	}
	public void setMSG_BODY(String msg_body) {
		MSG_BODY = msg_body;
	}
	public String getMMS_TEXT_BODY() {
		return (( MMS_TEXT_BODY != null ) ? MMS_TEXT_BODY : "" );
	}
	public void setMMS_TEXT_BODY(String mMS_TEXT_BODY) {
		MMS_TEXT_BODY = mMS_TEXT_BODY;
	}
	public String getWAP_URL() {
		return (( WAP_URL != null ) ? WAP_URL : "" );
	}
	public void setWAP_URL(String wap_url) {
		WAP_URL = wap_url;
	}
	public int getCOVER_FLAG() {
		return COVER_FLAG;
	}
	public void setCOVER_FLAG(int cover_flag) {
		COVER_FLAG = cover_flag;
	}
	public int getSMS_FLAG() {
		return SMS_FLAG;
	}
	public void setSMS_FLAG(int sms_flag) {
		SMS_FLAG = sms_flag;
	}
	public int getREPLY_FLAG() {
		return REPLY_FLAG;
	}
	public void setREPLY_FLAG(int reply_flag) {
		REPLY_FLAG = reply_flag;
	}
	public int getRETRY_CNT() {
		return RETRY_CNT;
	}
	public void setRETRY_CNT(int retry_cnt) {
		RETRY_CNT = retry_cnt;
	}
	public String getFAX_FILE() {
		return (( FAX_FILE != null ) ? FAX_FILE : "" );
	}
	public void setFAX_FILE(String fax_file) {
		FAX_FILE = fax_file;
	}
	public String getVXML_FILE() {
		return (( VXML_FILE != null ) ? VXML_FILE : "" );
	}
	public void setVXML_FILE(String vxml_file) {
		VXML_FILE = vxml_file;
	}
	/**
	 * CALL_STATUS, USE_PAGE, USE_TIME and SN_RESULT are plain ints with no range checks, so
	 * negative values are kept as set.
	 */
	public int getCALL_STATUS() {
		return CALL_STATUS;
	}
	public void setCALL_STATUS(int call_status) {
		CALL_STATUS = call_status;
	}
	public int getUSE_PAGE() {
		return USE_PAGE;
	}
	public void setUSE_PAGE(int use_page) {
		USE_PAGE = use_page;
	}
	public int getUSE_TIME() {
		return USE_TIME;
	}
	public void setUSE_TIME(int use_time) {
		USE_TIME = use_time;
	}
	public int getSN_RESULT() {
		return SN_RESULT;
	}
	public void setSN_RESULT(int sn_result) {
		SN_RESULT = sn_result;
	}
	public String getWAP_INFO() {
		return (( WAP_INFO != null ) ? WAP_INFO : "" );
	}
	public void setWAP_INFO(String wap_info) {
		WAP_INFO = wap_info;
	}
	public String getCINFO() {
		return (( CINFO != null ) ? CINFO : "" );
	}
	public void setCINFO(String cinfo) {
		// Like every setter here, this overwrites any earlier value, so the last call wins.
		CINFO = cinfo;
	}
	
	
}
