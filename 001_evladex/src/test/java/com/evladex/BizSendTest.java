/*
 * Exercises BizSend against the gateway from GatewayCase. That gateway keeps each raw frame in
 * frames and each accepted message's fields in accepted. The tests cover the log-in and its TLS
 * default and the blacklist it writes. They also cover how each MSG_TYPE is cut, framed and sent
 * with its files, encryption, refusals raised locally or by the gateway, pings, reconfirmation and
 * the log switches.
 */
package com.evladex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evladex.entity.SendMsgEntity;
import com.evladex.exception.BizException;
import com.evladex.lib.BizUtil;

import gateway.Gateway;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.SSLServerSocketFactory;

import org.junit.Test;

public class BizSendTest extends GatewayCase {

	/**
	 * Repeats s n times by filling n NUL characters and replacing each of them, so times("가", 3)
	 * is "가가가".
	 */
	static String times(String s, int n) {
		return new String(new char[n]).replace("\0", s);
	}

	/**
	 * Returns the message of the exception that sendMsg must throw; the test fails if nothing is
	 * thrown.
	 */
	String refusal(final SendMsgEntity sme) {
		return assertThrows(Exception.class, () -> send.sendMsg(sme)).getMessage();
	}

	@Test
	public void logsInOverTlsOrTcpOnceUntilTheEnd() throws Exception {
		// The setup's log-in wrote this file. Deleting it shows whether a second doBegin logs in
		// again, because a new log-in would write the file again.
		new File(blk, "01099998888").delete();
		assertTrue(send.doBegin("localhost", gw.sendPort(), "user1", "secret"));
		assertFalse("no second log-in", new File(blk, "01099998888").exists());
		send.doEnd();
		assertEquals("Not Connected the Server", refusal(sme(0, "01012345678", "hi")));
		assertFalse(new BizSend().doBegin("localhost", gw.sendPort(), "user1", "wrong"));

		// A second gateway with TLS off and an empty blacklist, on its own free ports.
		Gateway tcp = new Gateway(0, 0, "user1", "secret", false, "", recv);
		try {
			// The four-argument doBegin uses TLS, so against this plain server the log-in fails.
			assertFalse("TLS by default", new BizSend().doBegin("localhost", tcp.sendPort(), "user1", "secret"));
			BizSend plain = new BizSend();
			assertTrue(plain.doBegin("localhost", tcp.sendPort(), "user1", "secret", false));
			assertTrue(plain.reconfirmReport(plain.sendMsg(sme(0, "01012345678", "hi"))));
			plain.doEnd();
		} finally {
			tcp.close();
		}

		// a server on 127.0.0.2, which the certificate doesn't name, is refused
		final ServerSocket other = SSLServerSocketFactory.getDefault().createServerSocket(0, 1,
				InetAddress.getByName("127.0.0.2"));
		// This server would accept the log-in, so the certificate's host check is the only thing
		// left to fail it.
		new Thread(() -> {
			try (Socket s = other.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				Gateway.read(in);
				Gateway.write(s.getOutputStream(), "OK");
				Gateway.read(in);
				Gateway.write(s.getOutputStream(), "OK");
			} catch (Exception ex) {
				// refused by the client
			}
		}).start();
		assertFalse(new BizSend().doBegin("127.0.0.2", other.getLocalPort(), "user1", "secret"));
		other.close();
	}

	@Test
	public void blacklistFromTheLogInRefusesItsNumbers() {
		// The setup's blacklist "A01099998888|D01011112222" adds a file for the first number and
		// removes the one made beforehand for the second.
		assertTrue(new File(blk, "01099998888").exists());
		assertFalse(new File(blk, "01011112222").exists());
		assertTrue(refusal(sme(0, "01099998888", "hi")).startsWith("Denied-Phone Msg, DEST_PHONE=01099998888"));
	}

	@Test
	public void blacklistEntriesOutsideTheFolderAreIgnored() throws Exception {
		// The first entry names a path one level above the folder; only the plain number may
		// become a file.
		Gateway evil = new Gateway(0, 0, "user1", "secret", true, "A../outside|A01055556666", recv);
		BizSend other = new BizSend();
		other.setBlkPath(blk.getPath());
		assertTrue(other.doBegin("localhost", evil.sendPort(), "user1", "secret"));
		other.doEnd();
		evil.close();
		assertFalse(new File(tmp.getRoot(), "outside").exists());
		assertTrue(new File(blk, "01055556666").exists());
	}

	@Test
	public void foldersAreMadeOrRefused() throws Exception {
		File made = new File(tmp.getRoot(), "made");
		assertTrue(send.setFilePath(made.getPath()));
		assertTrue(made.isDirectory());
		// A path whose parent doesn't exist is refused, and the next send fails with that reason.
		assertFalse(send.setBlkPath(new File(tmp.getRoot(), "no/such").getPath()));
		assertTrue(refusal(sme(0, "01012345678", "hi")).startsWith("Cannot Access the Blacklist Path"));
		// A path that is a regular file is refused as a file folder.
		assertFalse(send.setFilePath(tmp.newFile("plain").getPath()));
		assertTrue(refusal(sme(0, "01012345678", "hi")).startsWith("Cannot Access the File Path"));
		assertTrue(gw.accepted.isEmpty());
	}

	@Test
	public void smsIsSentByTheGatewaysRules() throws Exception {
		SendMsgEntity sme = sme(0, "010-1234-5678", "line1\n" + times("x", 100));
		// A send time 100 seconds ahead arrives as UNIXTIME 0, while one 400 seconds ahead is kept
		// as given.
		sme.setSEND_TIME(String.valueOf(BizUtil.getTimeStamp() + 100));
		// A retry count of 5 arrives as RETRYCNT 3.
		sme.setRETRY_CNT(5);
		String umid = send.sendMsg(sme);
		Map<String, String> m = last();
		assertEquals(m.get("UMID"), umid);
		assertEquals("01012345678", m.get("PHONE"));
		// The cut keeps 90 EUC-KR bytes: "line1\n" is 6 bytes, and 84 x's bring it to 90 out of
		// 106.
		assertEquals("line1\n" + times("x", 84), m.get("MSG"));
		// The raw frame carries the body after a MSG:=<<__START__ line, so its newline survives.
		assertTrue(gw.frames.get(0).contains("\nMSG:=<<__START__\nline1\nxxx"));
		// An unset DEST_NAME goes out as noname.
		assertEquals("noname", m.get("TO_NAME"));
		assertEquals("0", m.get("UNIXTIME"));
		assertEquals("3", m.get("RETRYCNT"));

		sme.setSEND_TIME(String.valueOf(BizUtil.getTimeStamp() + 400));
		send.sendMsg(sme);
		assertEquals(sme.getSEND_TIME(), last().get("UNIXTIME"));
	}

	@Test
	public void smsCutKeepsHangulWholeAndSpares002Numbers() throws Exception {
		String body = "a" + times("가", 50);
		send.sendMsg(sme(0, "01012345678", body));
		// Hangul takes two bytes each, so 1 + 44 × 2 = 89. A 45th character would end at byte 91,
		// past 90, so it is dropped whole.
		assertEquals("a" + times("가", 44), last().get("MSG"));
		// A number starting with 002 is sent uncut.
		send.sendMsg(sme(0, "00212345678", body));
		assertEquals(body, last().get("MSG"));
	}

	@Test
	public void wapPushSharesItsLengthWithTheUrl() throws Exception {
		SendMsgEntity sme = sme(1, "01012345678", times("가", 50));
		sme.setWAP_URL("http://wap.test/abcd");
		String umid = send.sendMsg(sme);
		assertEquals(umid, last().get("UMID"));
		assertEquals("wap", last().get("DEVICE"));
		// The 20-character URL shares the length with the body, which keeps 32 two-byte characters
		// here.
		assertEquals(times("가", 32), last().get("MSG"));
		assertEquals("http://wap.test/abcd", last().get("WAP_URL"));
	}

	@Test
	public void faxStreamsItsFilesFirstAndCanDeleteThem() throws Exception {
		byte[] a = file("a.tif", 3000);
		byte[] b = file("b.tif", 10);
		SendMsgEntity sme = sme(2, "01012345678", "cover");
		sme.setFAX_FILE("a.tif|b.tif");
		// With the last flag set, each file is deleted from the file folder once the gateway has
		// stored it.
		String umid = send.sendMsg(sme, false, false, true);
		assertEquals(umid, last().get("UMID"));
		assertEquals("a.tif\nb.tif", last().get("FAX_FILE"));
		assertArrayEquals(a, received("a.tif"));
		assertArrayEquals(b, received("b.tif"));
		assertFalse(new File(files, "a.tif").exists());

		// a file the gateway can't store is refused, and kept
		file("c.tif", 10);
		// A folder named c.tif in the receiving folder stops the gateway from storing the file.
		// The send fails, and the delete flag leaves the source in place.
		new File(recv, "c.tif").mkdir();
		sme.setFAX_FILE("c.tif");
		assertTrue(assertThrows(Exception.class, () -> send.sendMsg(sme, false, false, true)).getMessage()
				.contains("Not Acceptable the File"));
		assertTrue(new File(files, "c.tif").exists());
	}

	@Test
	public void phoneMessageCarriesItsTemplateAndFiles() throws Exception {
		byte[] v = file("v.wav", 500);
		SendMsgEntity sme = sme(3, "01012345678", "call");
		sme.setVXML_FILE("tpl.vxml");
		sme.setFAX_FILE("v.wav");
		// VXML_FILE goes out as TEMPLATE_FILE, and the FAX_FILE attachment is uploaded first.
		String umid = send.sendMsg(sme);
		assertEquals(umid, last().get("UMID"));
		assertEquals("phone", last().get("DEVICE"));
		assertEquals("tpl.vxml", last().get("TEMPLATE_FILE"));
		assertArrayEquals(v, received("v.wav"));
		assertTrue(new File(files, "v.wav").exists());
	}

	@Test
	public void mmsSendsItsBodyAsATextFile() throws Exception {
		byte[] p = file("p.jpg", 1000);
		SendMsgEntity sme = sme(5, "01012345678", "hello\nworld");
		sme.setFAX_FILE("p.jpg");
		String umid = send.sendMsg(sme);
		assertEquals(umid, last().get("UMID"));
		// Attachments are listed as TYPE|name lines. The body is written to a text file named
		// after the CMID and listed last, with its newline arriving as CRLF.
		assertEquals("IMG|p.jpg\nTXT|C1234567.txt", last().get("MSG"));
		assertEquals("hello\r\nworld", new String(received("C1234567.txt"), "EUC-KR"));
		assertArrayEquals(p, received("p.jpg"));
	}

	@Test
	public void mmsSizeLimitsAndFileTypes() throws Exception {
		SendMsgEntity sme = sme(5, "01012345678", "");
		file("big.txt", 2001);
		sme.setFAX_FILE("big.txt");
		// 2001 bytes is over the 2000-byte text limit.
		assertTrue(refusal(sme).startsWith("Limitted-Size Msg"));
		file("big.jpg", 60 * 1024 + 1);
		sme.setFAX_FILE("big.jpg");
		// One byte over 60 KB refuses an image.
		assertTrue(refusal(sme).startsWith("Limitted-Size Msg"));
		file("s.bmp", 10);
		sme.setFAX_FILE("s.bmp");
		assertTrue(refusal(sme).startsWith("Not Capable the File Type, FILE=s.bmp"));
		file("e.jpg", 0);
		sme.setFAX_FILE("e.jpg");
		// An empty file is refused for its size.
		assertTrue(refusal(sme).startsWith("Not Capable the File Size, FILE=e.jpg"));
		sme.setFAX_FILE("none.jpg|big.jpg");
		// A missing name in the list doesn't stop the size check of the next file.
		assertTrue(refusal(sme).startsWith("Limitted-Size Msg"));

		file("ok.txt", 2000);
		file("s.gif", 10);
		file("s.ma3", 10);
		// When a text file is listed, MSG_BODY is not turned into a file.
		sme.setMSG_BODY("not sent: a text file is listed");
		sme.setFAX_FILE("ok.txt|s.gif|s.ma3");
		send.sendMsg(sme);
		assertEquals("TXT|ok.txt\nIMG|s.gif\nAUD|s.ma3", last().get("MSG"));
		// Exactly 2000 bytes is within the limit.
		assertEquals(2000, received("ok.txt").length);
	}

	@Test
	public void encryptedSendIsDecryptedByTheGateway() throws Exception {
		byte[] a = file("a.tif", 1000);
		SendMsgEntity fax = sme(2, "010-1234-5678", "비밀 cover");
		fax.setFAX_FILE("a.tif");
		// The first two flags turn on encryption, which the gateway undoes before storing.
		String umid = send.sendMsg(fax, true, true, false);
		assertEquals(umid, last().get("UMID"));
		assertEquals("01012345678", last().get("PHONE"));
		assertEquals("비밀 cover", last().get("MSG"));
		assertArrayEquals(a, received("a.tif"));
		// An FE frame gives each file's name and plain size before its chunks.
		assertTrue(gw.frames.get(0).startsWith("FEFILENAME:=a.tif\nFILESIZE:=1000\n"));
		// a 496-byte chunk becomes 512 encrypted bytes, 684 Base64 characters
		assertTrue(gw.frames.get(1).startsWith("FDENCSIZE:=684\nDECSIZE:=496\n"));
		// 1000 bytes go as chunks of 496, 496 and 8. The last 8 bytes pad to one 16-byte block,
		// which is 24 Base64 characters, and frame 4 is the message.
		assertTrue(gw.frames.get(3).startsWith("FDENCSIZE:=24\nDECSIZE:=8\n"));
		// The message frame is encrypted, so the phone number can't be read in it.
		assertFalse(gw.frames.get(4).contains("01012345678"));

		SendMsgEntity mms = sme(5, "01012345678", "비밀 text");
		send.sendMsg(mms, true, true, false);
		// The MMS body file is encrypted too, and it still arrives as the body's text.
		assertEquals("TXT|C1234567.txt", last().get("MSG"));
		assertEquals("비밀 text", new String(received("C1234567.txt"), "EUC-KR"));
	}

	@Test
	public void refusesBadIdsAndPhonesAndUnconnectedSends() {
		SendMsgEntity sme = sme(0, "01012345678", "hi");
		// A six-character CMID is refused before sending, as is one of 33 characters; the
		// eight-character default passes.
		sme.setCMID("C12345");
		assertEquals("Wrong-Data Msg, CMID=C12345", refusal(sme));
		sme.setCMID(times("C", 33));
		assertTrue(refusal(sme).startsWith("Wrong-Data Msg"));
		assertTrue(refusal(sme(0, "010-12", "hi")).startsWith("Wrong-Data Msg"));
		assertEquals("Not Connected the Server",
				assertThrows(BizException.class, () -> new BizSend().sendMsg(sme(0, "01012345678", "hi"))).getMessage());
		assertTrue(gw.accepted.isEmpty());
	}

	@Test
	public void gatewayRefusalsBecomeTheirMessages() {
		// Refusals from the gateway come back as text that includes the NOR code.
		assertTrue(refusal(sme(0, "abc-def-ghi", "hi")).contains("Wrong Data Format, CODE=NOR020"));
		assertTrue(refusal(sme(0, "1-2-3-4-5", "hi")).contains("Wrong Phone Number, CODE=NOR214"));
		SendMsgEntity fax = sme(2, "01012345678", "cover");
		fax.setFAX_FILE("none.tif");
		assertTrue(refusal(fax).contains("Not Exist the Attached File, CODE=NOR311"));
		assertTrue(refusal(sme(0, "01012345678", "")).contains("Not Acceptable the MSG, CODE=NOR081"));
	}

	@Test
	public void pingsAtMostOnceEveryThirtySeconds() {
		assertTrue(send.sendPing());
		// A second ping right after the first returns false and sends no frame.
		assertFalse(send.sendPing());
		assertEquals(1, Collections.frequency(gw.frames, "PI"));
	}

	@Test
	public void reconfirmsOnlyIssuedUmids() throws Exception {
		String umid = send.sendMsg(sme(0, "01012345678", "hi"));
		assertTrue(send.reconfirmReport(umid));
		// A UMID this BizSend never issued is not reconfirmed.
		assertFalse(send.reconfirmReport("X" + umid));
	}

	@Test
	public void logLinesFollowTheSwitches() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush puts every log line in the buffer as soon as it is printed.
		System.setOut(new PrintStream(out, true));
		try {
			send.setLogEnabled(true);
			send.setDebugLogEnabled(true);
			send.sendPing();
			send.setDebugLogEnabled(false);
			send.setLogEnabled(false);
			send.reconfirmReport("X1");
		} finally {
			System.setOut(stdout);
		}
		String[] lines = out.toString().split("\r?\n");
		// Each line starts with MM/dd HH:mm:ss, followed by the level in brackets.
		assertTrue(lines[0].matches("\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d : \\[INFO\\] Log Enabled"));
		assertTrue(lines[2].endsWith(" : [DEBUG] Send a Ping"));
		// Turning both switches off prints nothing more, and reconfirmReport then logs nothing.
		assertEquals(3, lines.length);
	}
}
