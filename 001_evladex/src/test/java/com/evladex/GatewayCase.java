/*
 * Gives every test fresh files, blk and recv folders under a temporary root, a gateway on free
 * ports with TLS on and a two-entry blacklist, and a BizSend already logged in to it. After each
 * test it logs out and then closes the gateway. The helpers build a message with a fixed CMID,
 * write seeded random files and read back what the gateway stored.
 */
package com.evladex;

import static org.junit.Assert.assertTrue;

import com.evladex.entity.SendMsgEntity;

import gateway.Gateway;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** The stand-in gateway over TLS on free loopback ports, and a BizSend logged in to it. */
public abstract class GatewayCase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected Gateway gw;
	protected File files, blk, recv;
	protected BizSend send = new BizSend();

	@Before
	public void start() throws Exception {
		files = tmp.newFolder("files");
		blk = tmp.newFolder("blk");
		recv = tmp.newFolder("recv");
		// Made beforehand so the blacklist's D entry has a file to remove.
		new File(blk, "01011112222").createNewFile();
		gw = new Gateway(0, 0, "user1", "secret", true, "A01099998888|D01011112222", recv);
		// The folders are set before doBegin because the log-in writes the blacklist into blk.
		send.setFilePath(files.getPath());
		send.setBlkPath(blk.getPath());
		assertTrue(send.doBegin("localhost", gw.sendPort(), "user1", "secret"));
	}

	@After
	public void stop() throws Exception {
		send.doEnd();
		gw.close();
	}

	protected static SendMsgEntity sme(int type, String phone, String body) {
		SendMsgEntity sme = new SendMsgEntity();
		sme.setCMID("C1234567");
		sme.setMSG_TYPE(type);
		sme.setDEST_PHONE(phone);
		sme.setMSG_BODY(body);
		return sme;
	}

	/** The decoded fields of the last message the gateway accepted. */
	protected Map<String, String> last() {
		// Fails with an index error if the gateway has accepted nothing.
		return gw.accepted.get(gw.accepted.size() - 1);
	}

	protected byte[] file(String name, int size) throws Exception {
		byte[] b = new byte[size];
		// Seeding with the size makes the same size always give the same bytes.
		new Random(size).nextBytes(b);
		Files.write(new File(files, name).toPath(), b);
		return b;
	}

	protected byte[] received(String name) throws Exception {
		return Files.readAllBytes(new File(recv, name).toPath());
	}
}
