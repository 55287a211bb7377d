package com.evladex.entity;

/**
 * 전달된 메시지 정보를 저장하고, 처리 및 전송하기 위한 Entity 클래스이다.
 * 
 */
public class SendMsgEntity extends MsgEntity {

	/**
	 * These fields are package-private, so code in com.evladex.entity can read a null here without
	 * going through the getter.
	 */
	String VERSION = null;
	String DEVICE = null;
	
	
	/**
	 * 각종 파라메터를 반환하는 getter/setter 메소드
	 */
	
	public String getVERSION() {
		return (( VERSION != null ) ? VERSION : "" );
	}

	public void setVERSION(String VERSION) {
		this.VERSION = VERSION;
	}

	public String getDEVICE() {
		return (( DEVICE != null ) ? DEVICE : "" );
	}

	public void setDEVICE(String DEVICE) {
		this.DEVICE = DEVICE;
	}

}
