/*
 * Exercises BizSend against the plain-TCP gateway from GatewayCase. The tests check the log-in and
 * blacklist, the folder checks, the 85-character cut and its exceptions, files sent ahead of fax
 * and phone messages, and MMS text files and limits. They also check pings, reconfirmation, and
 * refusals raised locally or by the gateway.
 */
package com.evladex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evladex.entity.SendMsgEntity;
import com.evladex.exception.BizException;

import gateway.Gateway;

import java.io.File;
import java.util.Collections;

import org.junit.Test;

public class BizSendTest extends GatewayCase {

	static String times(String s, int n) {
		return new String(new char[n]).replace("\0", s);
	}

	String refusal(final SendMsgEntity sme) {
		return assertThrows(Exception.class, () -> send.sendMsg(sme)).getMessage();
	}

	@Test
	public void logsInOnceWithTheBlacklistUntilTheEnd() throws Exception {
		// The setup's D entry removed this file, and its A entry makes 01099998888 refused.
		assertFalse(new File(blk, "01011112222").exists());
		assertTrue(refusal(sme(0, "01099998888", "hi")).startsWith("Denied-Phone Msg, DEST_PHONE=01099998888"));
		// The setup's log-in wrote this file, so its absence after a second doBegin shows that no
		// new log-in happened.
		new File(blk, "01099998888").delete();
		assertTrue(send.doBegin("localhost", gw.sendPort(), "user1", "secret"));
		assertFalse("no second log-in", new File(blk, "01099998888").exists());
		send.doEnd();
		assertEquals("Not Connected the Server", refusal(sme(0, "01012345678", "hi")));
		assertFalse(new BizSend().doBegin("localhost", gw.sendPort(), "user1", "wrong"));
	}

	@Test
	public void blacklistEntriesOutsideTheFolderAreIgnored() throws Exception {
		// The first entry names a path one level above blk; only the plain number becomes a file.
		Gateway evil = new Gateway(0, 0, "user1", "secret", false, "A../outside|A01055556666", recv);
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
		assertFalse(send.setFilePath(tmp.newFile("plain").getPath()));
		assertTrue(refusal(sme(0, "01012345678", "hi")).startsWith("Cannot Access the File Path"));
		assertTrue(gw.accepted.isEmpty());
	}

	@Test
	public void smsAndWapAreCutTo85CharactersBut002NumbersAreNot() throws Exception {
		String body = times("가", 100);
		String umid = send.sendMsg(sme(0, "010-1234-5678", body));
		assertEquals(umid, last().get("UMID"));
		assertEquals("01012345678", last().get("PHONE"));
		// The cut keeps 85 characters whatever their byte size.
		assertEquals(times("가", 85), last().get("MSG"));
		// A number starting with 002 is sent uncut.
		send.sendMsg(sme(0, "00212345678", body));
		assertEquals(body, last().get("MSG"));

		SendMsgEntity wap = sme(1, "01012345678", body);
		wap.setWAP_URL("http://wap.test/abcd");
		send.sendMsg(wap);
		assertEquals("wap", last().get("DEVICE"));
		// The 20-character URL counts against the same 85, leaving 65.
		assertEquals(times("가", 65), last().get("MSG"));
	}

	@Test
	public void faxAndPhoneMessagesSendTheirFilesFirst() throws Exception {
		byte[] a = file("a.tif", 3000);
		byte[] b = file("b.tif", 10);
		SendMsgEntity fax = sme(2, "01012345678", "cover");
		fax.setFAX_FILE("a.tif|b.tif");
		String umid = send.sendMsg(fax);
		assertEquals(umid, last().get("UMID"));
		// The | list arrives as one name per line.
		assertEquals("a.tif\nb.tif", last().get("FAX_FILE"));
		assertArrayEquals(a, received("a.tif"));
		assertArrayEquals(b, received("b.tif"));
		// An FI frame with each file's name and size goes out before the message.
		assertTrue(gw.frames.get(0).startsWith("FIFILENAME:=a.tif\nFILESIZE:=3000\n"));

		SendMsgEntity phone = sme(3, "01012345678", "call");
		phone.setVXML_FILE("tpl.vxml");
		phone.setFAX_FILE("a.tif");
		send.sendMsg(phone);
		assertEquals("phone", last().get("DEVICE"));
		assertEquals("tpl.vxml", last().get("TEMPLATE_FILE"));

		fax.setFAX_FILE("../a.tif");
		// A name that climbs out of the file folder is refused locally, with the CMID and the name
		// in the message.
		assertTrue(refusal(fax).startsWith("Not Capable the File, CMID=C1234567, FILE=../a.tif"));
		// a file the gateway can't store is refused
		file("c.tif", 10);
		// A folder of that name in the receiving folder stops the gateway from storing the file.
		new File(recv, "c.tif").mkdir();
		fax.setFAX_FILE("c.tif");
		assertTrue(refusal(fax).contains("Not Acceptable the File"));
	}

	@Test
	public void mmsWritesItsBodyAsATextFileAndSendsIt() throws Exception {
		byte[] p = file("p.jpg", 1000);
		SendMsgEntity sme = sme(5, "01012345678", "hello\nworld");
		sme.setFAX_FILE("p.jpg");
		String umid = send.sendMsg(sme);
		assertEquals(umid, last().get("UMID"));
		assertEquals("IMG|p.jpg\nTXT|C1234567.txt", last().get("MSG"));
		// The body becomes a file with CRLF line ends and a closing System.lineSeparator(), which
		// is kept in the file folder and sent as is.
		String text = "hello\r\nworld" + System.lineSeparator();
		assertEquals(text, new String(java.nio.file.Files.readAllBytes(new File(files, "C1234567.txt").toPath()), "EUC-KR"));
		assertEquals(text, new String(received("C1234567.txt"), "EUC-KR"));
		assertArrayEquals(p, received("p.jpg"));
	}

	@Test
	public void mmsSizeLimitsAndFileTypes() throws Exception {
		SendMsgEntity sme = sme(5, "01012345678", "");
		// One byte past 2 KB is over the text limit; exactly 2 KB passes further below.
		file("big.txt", 2 * 1024 + 1);
		sme.setFAX_FILE("big.txt");
		assertTrue(refusal(sme).startsWith("Limitted-Size Msg"));
		file("big.jpg", 60 * 1024 + 1);
		sme.setFAX_FILE("big.jpg");
		assertTrue(refusal(sme).startsWith("Limitted-Size Msg"));
		file("s.gif", 10);
		sme.setFAX_FILE("s.gif");
		// GIF is not an accepted type here.
		assertTrue(refusal(sme).contains("Not Capable the File Type, FILE=s.gif"));
		file("e.jpg", 0);
		sme.setFAX_FILE("e.jpg");
		assertTrue(refusal(sme).startsWith("Not Capable the File Size, FILE=e.jpg"));
		// A name that climbs out of the file folder is refused.
		sme.setFAX_FILE("../p.jpg");
		assertTrue(refusal(sme).startsWith("Not Capable the File, FILE=../p.jpg"));
		// A missing name in the list doesn't stop the size check of the next file.
		sme.setFAX_FILE("none.jpg|big.jpg");
		assertTrue(refusal(sme).startsWith("Limitted-Size Msg"));

		file("ok.txt", 2 * 1024);
		file("s.ma3", 10);
		sme.setFAX_FILE("ok.txt|s.ma3");
		send.sendMsg(sme);
		assertEquals("TXT|ok.txt\nAUD|s.ma3", last().get("MSG"));
	}

	@Test
	public void pingsOnceReconfirmsIssuedUmidsAndRefuses() throws Exception {
		assertTrue(send.sendPing());
		// A second ping right away returns false and sends nothing.
		assertFalse(send.sendPing());
		assertEquals(1, Collections.frequency(gw.frames, "PI"));
		String umid = send.sendMsg(sme(0, "01012345678", "hi"));
		assertTrue(send.reconfirmReport(umid));
		assertFalse(send.reconfirmReport("X" + umid));

		// A phone number that is too short is refused locally, and the message names the CMID.
		assertEquals("Wrong-Data Msg, CMID=C1234567", refusal(sme(0, "010-12", "hi")));
		assertEquals("Not Connected the Server",
				assertThrows(BizException.class, () -> new BizSend().sendMsg(sme(0, "01012345678", "hi"))).getMessage());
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
}
