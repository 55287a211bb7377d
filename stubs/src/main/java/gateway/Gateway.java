/*
 * Stand-in for the message gateway server, which can't be had here: not part of the product.
 * It speaks the protocol that the clients' BizSocket, BizSend and BizRecv write and read
 * (shared/PROTOCOL.md) and computes every answer from what it receives.
 *
 * java -Djavax.net.ssl.keyStore=stubs/gateway.p12 -Djavax.net.ssl.keyStorePassword=changeit \
 *      -cp stubs/target/classes gateway.Gateway SEND_PORT REPORT_PORT USER PASSWORD TLS BLACKLIST FOLDER
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLServerSocketFactory;

public class Gateway {
	static final String CHARSET = "EUC-KR";
	/** The server's own copy of the AES key that com.evladex.lib.Crypto encrypts with. */
	static final byte[] KEY = "BizGatewayAESKey".getBytes();
	/** DEVICE for the codes DS DW DF DP DI DM, in this order. */
	static final String CODES = "SWFPIM";
	static final String[] DEVICES = { "sms", "wap", "fax", "phone", "sms_inbound", "mms" };
	static final Pattern LINE = Pattern.compile("(?s)(\\w+):=(<<__START__\n.*?__END__>>|[^\n]*)\n");

	final String user;
	final String passwdMd5;
	final String blacklist;
	final File folder;
	final ServerSocket sendServer;
	final ServerSocket reportServer;
	final AtomicLong seq = new AtomicLong();
	final Set<String> umids = Collections.synchronizedSet(new HashSet<String>());
	final BlockingQueue<Map<String, String>> reports = new LinkedBlockingQueue<Map<String, String>>();
	/** Every frame the send port received (files' raw bytes aside), in order. */
	public final List<String> frames = Collections.synchronizedList(new ArrayList<String>());
	/** Every accepted message with its decoded fields and its UMID, in order. */
	public final List<Map<String, String>> accepted = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public Gateway(int sendPort, int reportPort, String user, String password, boolean tls, String blacklist,
			File folder) throws Exception {
		this.user = user;
		this.passwdMd5 = md5(password);
		this.blacklist = blacklist;
		this.folder = folder;
		InetAddress lo = InetAddress.getLoopbackAddress();
		sendServer = tls ? SSLServerSocketFactory.getDefault().createServerSocket(sendPort, 50, lo)
				: new ServerSocket(sendPort, 50, lo);
		reportServer = tls ? SSLServerSocketFactory.getDefault().createServerSocket(reportPort, 50, lo)
				: new ServerSocket(reportPort, 50, lo);
		accept(sendServer, true);
		accept(reportServer, false);
	}

	public int sendPort() {
		return sendServer.getLocalPort();
	}

	public int reportPort() {
		return reportServer.getLocalPort();
	}

	public void close() throws IOException {
		sendServer.close();
		reportServer.close();
	}

	public static void main(String[] a) throws Exception {
		Gateway g = new Gateway(Integer.parseInt(a[0]), Integer.parseInt(a[1]), a[2], a[3], Boolean.parseBoolean(a[4]),
				a[5], new File(a[6]));
		System.out.println("gateway: send port " + g.sendPort() + ", report port " + g.reportPort());
		Thread.currentThread().join();
	}

	/** A thread accepts on the port, and each connection gets a thread of its own. */
	void accept(ServerSocket server, boolean send) {
		start(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					start(() -> {
						try (Socket c = s) {
							serve(c, send);
						} catch (Exception ex) {
							// the client went away
						}
					});
				} catch (IOException ioex) {
					// closed
				}
			}
		});
	}

	static void start(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	void serve(Socket s, boolean send) throws Exception {
		DataInputStream in = new DataInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();

		// AU, then ST. Only the send connection hands out the blacklist: it is the one with a folder.
		Map<String, String> au = fields(read(in).substring(2));
		if (!user.equals(au.get("USERID")) || !passwdMd5.equals(au.get("PASSWD"))) {
			write(out, "NO");
			return;
		}
		write(out, "OK" + (send ? blacklist : ""));
		read(in);
		write(out, "OK");

		if (!send) {
			// Between frames it reads with a short time-out, so that a client's close (TLS close_notify)
			// is answered at once; the client sends nothing but its flags.
			for (int idle = 0;; idle++) {
				Map<String, String> r = reports.poll();
				if (r == null && idle < 100) {
					s.setSoTimeout(100);
					try {
						if (in.read() < 0) {
							return;
						}
					} catch (SocketTimeoutException ex) {
					}
					continue;
				}
				idle = 0;
				s.setSoTimeout(0);
				if (r == null) {
					write(out, "PI");
				} else {
					write(out, "RE" + "DEVICE:=" + r.get("DEVICE") + "\nCMSGID:=" + r.get("CMSGID") + "\nMSGID:="
							+ r.get("UMID") + "\nPHONE:=" + r.get("PHONE") + "\nTO_NAME:=" + r.get("TO_NAME")
							+ "\nUNIXTIME:=" + System.currentTimeMillis() / 1000 + "\nPAGES:=" + r.get("PAGES")
							+ "\nUSETIME:=0\nRESULT:=0\nSNRESULT:=0\nUSERDATA:=" + r.get("USERDATA") + "\nWAPINFO:="
							+ r.get("WAP_URL") + "\n");
				}
				read(in); // the client's OK or NO
			}
		}

		Set<String> files = new HashSet<String>(); // received on this connection
		while (true) {
			String frame = read(in);
			frames.add(frame);
			String code = frame.substring(0, 2);
			String body = frame.substring(2);
			Map<String, String> m = fields(body);
			if ("FI".equals(code) || "FE".equals(code)) {
				String name = m.get("FILENAME");
				long size = Long.parseLong(m.get("FILESIZE"));
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				if ("FI".equals(code)) {
					byte[] b = new byte[(int) size];
					in.readFully(b);
					data.write(b);
				} else {
					for (long n = 0; n < size;) {
						String fd_frame = read(in);
						frames.add(fd_frame);
						Map<String, String> fd = fields(fd_frame.substring(2));
						data.write(decrypt(fd.get("DATA")));
						n += Long.parseLong(fd.get("DECSIZE"));
					}
				}
				try {
					Files.write(new File(folder, name).toPath(), data.toByteArray());
					files.add(name);
					write(out, "OK");
				} catch (IOException ex) {
					write(out, "NO"); // the file can't be stored
				}
			} else if ("PI".equals(code)) {
				write(out, "OK");
			} else if ("RE".equals(code)) {
				write(out, umids.contains(body) ? "OK" + body : "NO");
			} else {
				write(out, message(code, m, files));
			}
		}
	}

	/** Checks one D? message and answers OK + a new UMID or a NOR code. */
	String message(String code, Map<String, String> m, Set<String> files) {
		String phone = m.containsKey("PHONE") ? m.get("PHONE") : "";
		if (!phone.matches("\\d*")) {
			try {
				m.put("PHONE", phone = new String(decrypt(phone), CHARSET));
				m.put("MSG", unwrap(new String(decrypt(m.get("MSG")), CHARSET)));
			} catch (Exception ex) {
				return "NOR020";
			}
		}
		int type = CODES.indexOf(code.charAt(1));
		if (!code.startsWith("D") || type < 0 || !DEVICES[type].equals(m.get("DEVICE")) || phone.isEmpty()
				|| !m.containsKey("CMSGID") || m.get("CMSGID").isEmpty()) {
			return "NOR020";
		}
		if (phone.length() < 7) {
			return "NOR214";
		}
		Set<String> names = new HashSet<String>();
		if (type == 2 || type == 3 || type == 5) {
			for (String f : m.get("FAX_FILE").split("\n")) {
				if (!f.isEmpty()) {
					names.add(f);
				}
			}
		}
		if (type == 5) {
			for (String f : m.get("MSG").split("\n")) {
				names.add(f.substring(f.indexOf('|') + 1));
			}
		}
		if (!files.containsAll(names)) {
			return "NOR311";
		}
		if (type < 2 && m.get("MSG").isEmpty()) {
			return "NOR081";
		}
		String umid = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + seq.incrementAndGet();
		m.put("UMID", umid);
		m.put("PAGES", String.valueOf(names.size()));
		umids.add(umid);
		accepted.add(m);
		reports.add(m);
		System.out.println("gateway: accepted " + m.toString().replace("\n", "\\n"));
		return "OK" + umid;
	}

	/** KEY:=value lines; a value of several lines comes as <<__START__\n ... __END__>>. */
	static Map<String, String> fields(String body) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		Matcher x = LINE.matcher(body);
		while (x.find()) {
			m.put(x.group(1), unwrap(x.group(2)));
		}
		return m;
	}

	static String unwrap(String v) {
		return v.startsWith("<<__START__\n") && v.endsWith("__END__>>") ? v.substring(12, v.length() - 9) : v;
	}

	/** One frame: 8 digits giving the payload's length in EUC-KR bytes, then the payload. */
	public static String read(DataInputStream in) throws IOException {
		byte[] head = new byte[8];
		in.readFully(head);
		byte[] payload = new byte[Integer.parseInt(new String(head, CHARSET))];
		in.readFully(payload);
		return new String(payload, CHARSET);
	}

	/** One frame, written in one piece. */
	public static void write(OutputStream out, String payload) throws IOException {
		out.write((String.format("%08d", payload.getBytes(CHARSET).length) + payload).getBytes(CHARSET));
		out.flush();
	}

	static byte[] decrypt(String base64) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		return c.doFinal(Base64.getDecoder().decode(base64));
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(CHARSET))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
