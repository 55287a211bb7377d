/*
 * Checks BizRecv against the gateway started by GatewayCase and against bare ServerSockets that
 * play the gateway by hand. A sent message's report must come back with its fields, and ping and
 * unknown frames must be answered without producing a report. An empty answer to the log-in must
 * fail with a logged error.
 */
package com.evladex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evladex.entity.ReportMsgEntity;
import com.evladex.entity.SendMsgEntity;

import gateway.Gateway;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BizRecvTest extends GatewayCase {

	@Test
	public void receivesTheReportOfASentMessage() throws Exception {
		SendMsgEntity sme = sme(1, "010-1234-5678", "hi");
		sme.setWAP_URL("http://wap.test/");
		sme.setDEST_NAME("Kim");
		sme.setCINFO("mine");
		// The returned UMID ties the report read below to this message.
		String umid = send.sendMsg(sme);

		BizRecv recv = new BizRecv();
		assertTrue(recv.doBegin("localhost", gw.reportPort(), "user1", "secret"));
		ReportMsgEntity r = recv.recvReport();
		recv.doEnd();
		assertEquals(umid, r.getUMID());
		assertEquals("C1234567", r.getCMID());
		assertEquals(1, r.getMSG_TYPE());
		// The report carries the phone number with its dashes stripped.
		assertEquals("01012345678", r.getDEST_PHONE());
		assertEquals("Kim", r.getDEST_NAME());
		assertEquals("mine", r.getCINFO());
		assertEquals("http://wap.test/", r.getWAP_INFO());
		// REPORT_TIME is in Unix seconds, within a minute of now.
		assertTrue(Math.abs(Long.parseLong(r.getREPORT_TIME()) - System.currentTimeMillis() / 1000) < 60);
		assertTrue(r.toString().startsWith("MSG_TYPE:=1\r\nCMID:=C1234567\r\nUMID:=" + umid + "\r\n"));
		assertTrue(r.toString().endsWith("CINFO:=mine\r\nWAP_INFO:=http://wap.test/\r\n"));
	}

	@Test
	public void answersPingsOkAndUnknownCodesNo() throws Exception {
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final List<String> answers = new ArrayList<String>();
		Thread t = new Thread(() -> {
			try (Socket s = server.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				OutputStream out = s.getOutputStream();
				// Both frames the client sends before reading reports are answered OK.
				Gateway.read(in);
				Gateway.write(out, "OK");
				Gateway.read(in);
				Gateway.write(out, "OK");
				for (String code : new String[] { "PI", "XX" }) {
					// each frame comes in two pieces, as a network may deliver it
					byte[] frame = ("00000002" + code).getBytes();
					// The split falls inside the eight-digit length, and the pause makes
					// recvReport finish a short read before it parses the code.
					out.write(frame, 0, 5);
					out.flush();
					Thread.sleep(100);
					out.write(frame, 5, 5);
					out.flush();
					answers.add(Gateway.read(in));
				}
			} catch (Exception ex) {
				answers.add(ex.toString());
			}
		});
		t.start();
		BizRecv recv = new BizRecv();
		// The four-argument doBegin connects over plain TCP here, which matches this socket.
		assertTrue(recv.doBegin("localhost", server.getLocalPort(), "user1", "secret"));
		// Each call answers its frame and returns null, since neither frame is a report.
		assertNull(recv.recvReport());
		assertNull(recv.recvReport());
		t.join();
		recv.doEnd();
		server.close();
		assertEquals(Arrays.asList("OK", "NO"), answers);
	}

	@Test
	public void anEmptyLogInAnswerIsAnAuthenticationError() throws Exception {
		// Answers the first frame with an empty one, which the client must treat as a failed
		// log-in.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket s = server.accept()) {
				Gateway.read(new DataInputStream(s.getInputStream()));
				Gateway.write(s.getOutputStream(), "");
			} catch (Exception ex) {
				// the client went away
			}
		}).start();
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Log output goes to System.out; it is captured with autoflush so the error line is
		// already in the buffer.
		System.setOut(new PrintStream(out, true));
		BizRecv recv = new BizRecv();
		// Logging must be on for the error line to be printed.
		recv.setLogEnabled(true);
		try {
			assertFalse(recv.doBegin("localhost", server.getLocalPort(), "user1", "secret"));
		} finally {
			// Restored and closed in finally, so a failing assertion leaves neither behind.
			System.setOut(stdout);
			server.close();
		}
		assertTrue(out.toString().contains("[ERROR] Failed to Authenticate, Unknown Authentification-CODE"));
	}
}
