package com.evladex.lib;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 *
 * 로그인 패스워드를 MD5 로 변환하는 클래스이다.
 *
 */
public class MD5 {

	/**
	 * Returns the 32 lower-case hex digits of the MD5 of the string's EUC-KR bytes.
	 */
	public static String toMD5String(String src) throws NoSuchAlgorithmException {

		byte[] digest = MessageDigest.getInstance("MD5").digest(src.getBytes(Charset.forName(BizDefine.SYSTEM_CHARSET)));
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < digest.length; i++) {
			sb.append(String.format("%02x", digest[i] & 0xff));
		}
		return sb.toString();
	}
}
