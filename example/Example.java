// A caller's part: sends one message with either edition, then waits for its report.
// java -cp <edition's classes> example/Example.java HOST SEND_PORT REPORT_PORT USER PASSWORD
//      FILE_FOLDER BLACKLIST_FOLDER MSG_TYPE PHONE TEXT [FILES]
import com.evladex.BizRecv;
import com.evladex.BizSend;
import com.evladex.entity.ReportMsgEntity;
import com.evladex.entity.SendMsgEntity;

public class Example {
	public static void main(String[] a) throws Exception {
		BizSend send = new BizSend();
		send.setLogEnabled(true);
		// The folders come first: the log-in writes the blacklist into the blacklist folder.
		send.setFilePath(a[5]);
		send.setBlkPath(a[6]);
		if (!send.doBegin(a[0], Integer.parseInt(a[1]), a[3], a[4])) {
			throw new IllegalStateException("Log-in failed");
		}
		SendMsgEntity sme = new SendMsgEntity();
		sme.setCMID("EX" + System.currentTimeMillis());
		sme.setMSG_TYPE(Integer.parseInt(a[7]));
		sme.setDEST_PHONE(a[8]);
		sme.setMSG_BODY(a[9]);
		sme.setFAX_FILE(a.length > 10 ? a[10] : "");
		String umid = send.sendMsg(sme);
		System.out.println("UMID=" + umid + ", ping=" + send.sendPing() + ", reconfirm=" + send.reconfirmReport(umid));
		send.doEnd();

		BizRecv recv = new BizRecv();
		recv.setLogEnabled(true);
		if (!recv.doBegin(a[0], Integer.parseInt(a[2]), a[3], a[4])) {
			throw new IllegalStateException("Log-in failed");
		}
		ReportMsgEntity report = null;
		while (report == null || !umid.equals(report.getUMID())) {
			report = recv.recvReport();
		}
		System.out.print(report);
		recv.doEnd();
	}
}
