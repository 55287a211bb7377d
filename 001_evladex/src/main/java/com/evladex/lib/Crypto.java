package com.evladex.lib;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 *
 * 메시지와 첨부파일을 게이트웨이가 복호화할 수 있도록 AES 로 암호화하는 클래스이다.
 *
 */
public class Crypto {

	/**
	 * AES/ECB/PKCS5Padding under this fixed 16-byte key, which the gateway shares. The output is
	 * Base64 text, so a 496-byte chunk (BizDefine.SENDFILE_READ_SIZE) becomes 512 encrypted bytes.
	 */
	private final static byte[] KEY = "BizGatewayAESKey".getBytes();

	/**
	 * 문자열(EUC-KR)을 암호화한다.
	 */
	public static String MsgEncryptSrv(String src) throws Exception {

		byte[] buf = src.getBytes(BizDefine.SYSTEM_CHARSET);
		return FileEncryptSrv(buf, buf.length);
	}

	/**
	 * buf 의 앞 len byte 를 암호화한다.
	 */
	public static String FileEncryptSrv(byte[] buf, int len) throws Exception {

		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(buf, 0, len));
	}
}
