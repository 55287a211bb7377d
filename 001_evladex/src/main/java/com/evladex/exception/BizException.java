package com.evladex.exception;

/**
 * 비지니스 로직에서 발생하는 예외를 처리하는 Exception 클래스이다.
 * 
 */
public class BizException extends Exception {

	/**
	 * A fixed serialVersionUID keeps earlier serialized instances readable.
	 */
	private static final long serialVersionUID = 1L;


	/**
	 * Invokes the Exception with message.
	 */
	public BizException (String msg) {
		super(msg);
	}

}
