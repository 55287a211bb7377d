/*
 * Checks BizUtil's date conversion, file-size lookup and byte-length cut on fixed inputs.
 */
package com.evladex.lib;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BizUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void convertsTimesAndSizesAndCutsHangulWhole() throws Exception {
		long t = BizUtil.getTimeStampFromDate("20261218093005");
		assertEquals("20261218093005", BizUtil.getDateFromTimeStamp(t));
		// Timestamps count seconds, so one minute later adds 60.
		assertEquals(60, BizUtil.getTimeStampFromDate("20261218093105") - t);
		assertEquals(0L, BizUtil.getTimeStampFromDate("not a date"));

		File f = tmp.newFile();
		Files.write(f.toPath(), new byte[1024]);
		assertEquals(1024L, BizUtil.getFileSize(f.getPath()));
		// A file of 1024 bytes counts as 2 KB.
		assertEquals(2, BizUtil.getFileSizeKB(f.getPath()));
		assertEquals(0L, BizUtil.getFileSize(new File(tmp.getRoot(), "none").getPath()));

		// The cut counts EUC-KR bytes and keeps hangul whole: a 5-byte limit fits only 가나 (4
		// bytes), and a가나 cut at 4 gives a가 (3 bytes).
		assertEquals("가나", BizUtil.getSubString("가나다", 5));
		assertEquals("a가", BizUtil.getSubString("a가나", 4));
		assertEquals("가나다", BizUtil.getSubString("가나다", 6));
	}
}
