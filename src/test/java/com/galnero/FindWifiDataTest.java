/*
 * Checks the index parser and the end-to-end scan, building index XML and zip files in a temporary
 * directory. The parser test feeds three blocks and compares each file's PROTYPE, CHARSET and
 * FIELD lists. The scan test lays out a nested zip, a zip without an index, a zip whose index
 * misses its bcp, and a non-zip file. It runs FindWifiData.main on them and checks the stat, data,
 * find and look.txt outputs.
 */
package com.galnero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dom4j.XmlDom4j;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FindWifiDataTest {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Charset GBK = Charset.forName("GBK");

	@TempDir
	File tmp;

	@Test
	public void indexParserMapsEachBcpFileToItsOwnBlock() throws Exception {
		Map<String, Map<String, List<String>>> info = XmlDom4j.parseGABIndexInfo(new ByteArrayInputStream(index(
				block("WA_SOURCE_0001", "UTF-8", "a.bcp", "H010001", "B050016", "F010008"),
				block("WA_SOURCE_0002", "GBK", "b.bcp", "F010008", "B050016"),
				block(null, null, "c.bcp", "B050016"))));
		assertEquals(Arrays.asList("WA_SOURCE_0001"), info.get("a.bcp").get("PROTYPE"));
		assertEquals(Arrays.asList("UTF-8"), info.get("a.bcp").get("CHARSET"));
		// FIELD keeps the column order given in the index, not a sorted order.
		assertEquals(Arrays.asList("H010001", "B050016", "F010008"), info.get("a.bcp").get("FIELD"));
		assertEquals(Arrays.asList("WA_SOURCE_0002"), info.get("b.bcp").get("PROTYPE"));
		assertEquals(Arrays.asList("GBK"), info.get("b.bcp").get("CHARSET"));
		assertEquals(Arrays.asList("F010008", "B050016"), info.get("b.bcp").get("FIELD"));
		// A block without A010004 or I010039 gives no such key, so the scan skips its zip.
		assertFalse(info.get("c.bcp").containsKey("PROTYPE"));
		assertFalse(info.get("c.bcp").containsKey("CHARSET"));
	}

	/** main keeps its state in static fields, so this is the only test that runs it. */
	@Test
	public void scanWritesStatDataFindAndLook() throws Exception {
		File data = new File(tmp, "data");
		File result = new File(tmp, "result");
		new File(data, "sub").mkdirs();
		// The last line has empty trailing fields, which split must keep.
		String f1 = "mac1\t145\t440300\tx\nmac2\t144\t440300\ty\nmac3\t146\t110000\tz\nmac4\t144\t\t\n";
		String g1 = "110000\tmacA\t146\t李四\n";
		zip(new File(data, "sub/a.zip"),
				"GAB_ZIP_INDEX.xml", index(block("WA_SOURCE_0001", "UTF-8", "f1.bcp", "H010001", "B050016", "F010008", "H010014"),
						block("WA_SOURCE_0002", "GBK", "g1.bcp", "F010008", "H010001", "B050016", "H010014")),
				"f1.bcp", f1.getBytes(UTF8), "g1.bcp", g1.getBytes(GBK));
		zip(new File(data, "noindex.zip"), "n.bcp", "m\t145\t120000\tq\n".getBytes(UTF8));
		zip(new File(data, "norecord.zip"),
				"GAB_ZIP_INDEX.xml", index(block("WA_SOURCE_0001", "UTF-8", "other.bcp", "H010001", "B050016", "F010008")),
				"r.bcp", "m\t145\t130000\tq\n".getBytes(UTF8));
		Files.write(new File(data, "notes.txt").toPath(), "x".getBytes(UTF8));

		FindWifiData.main(new String[] { data.getPath(), result.getPath() });

		assertEquals("UPAREAID:440300;zip:a.zip;bcp:f1.bcp;line:1\r\n", read(result, "stat/145.txt"));
		assertEquals("UPAREAID:110000;zip:a.zip;bcp:f1.bcp;line:3\r\nUPAREAID:110000;zip:a.zip;bcp:g1.bcp;line:1\r\n",
				read(result, "stat/146.txt"));
		assertEquals("mac1\t145\t440300\tx\r\n", read(result, "data/145/440300/WA_SOURCE_0001.bcp"));
		assertEquals("mac3\t146\t110000\tz\r\n", read(result, "data/146/110000/WA_SOURCE_0001.bcp"));
		// The source was GBK but the copy is read back as UTF-8, so the scan is expected to write
		// UTF-8 output.
		assertEquals("110000\tmacA\t146\t李四\r\n", read(result, "data/146/110000/WA_SOURCE_0002.bcp"));
		// Under find, the whole bcp file is copied once for each code it contains, with lines
		// ending in CRLF.
		String f1Copy = f1.replace("\n", "\r\n");
		assertEquals(f1Copy, read(result, "find/145/f1.bcp"));
		assertEquals(f1Copy, read(result, "find/146/f1.bcp"));
		assertEquals("110000\tmacA\t146\t李四\r\n", read(result, "find/146/g1.bcp"));
		// g1.bcp has no line with code 145, so it must not appear under 145.
		assertFalse(new File(result, "find/145/g1.bcp").exists());
		// 120000 and 130000 occur only in the zip without an index and in the bcp missing from its
		// index.
		assertFalse(new File(result, "data/145/120000").exists());
		assertFalse(new File(result, "data/145/130000").exists());
		String look = read(result, "look.txt");
		assertTrue(look.contains("145数据源包含的地市有：440300,\r\n"), look);
		assertTrue(look.contains("146数据源包含的地市有：110000,\r\n"), look);
	}

	private static String item(String key, String val) {
		return "<ITEM key=\"" + key + "\" val=\"" + val + "\"/>";
	}

	/**
	 * Every group also gets a B050016 ITEM, which the parser ignores. A null protype or charset
	 * omits that ITEM, and fields become empty-valued column items.
	 */
	private static String block(String protype, String charset, String fileName, String... fields) {
		StringBuilder sb = new StringBuilder("<DATASET name=\"WA_COMMON_010013\"><DATA>");
		sb.append(item("B050016", "144"));
		if (protype != null) {
			sb.append(item("A010004", protype));
		}
		if (charset != null) {
			sb.append(item("I010039", charset));
		}
		sb.append("<DATASET name=\"WA_COMMON_010014\"><DATA>").append(item("H010020", fileName));
		sb.append("</DATA></DATASET><DATASET name=\"WA_COMMON_010015\"><DATA>");
		for (String field : fields) {
			sb.append(item(field, ""));
		}
		return sb.append("</DATA></DATASET></DATA></DATASET>").toString();
	}

	private static byte[] index(String... blocks) {
		// Blocks sit under another dataset, so the parser must search below the root, not only its
		// direct children.
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><MESSAGE><DATASET name=\"WA_COMMON_010017\"><DATA>");
		for (String block : blocks) {
			sb.append(block);
		}
		return sb.append("</DATA></DATASET></MESSAGE>").toString().getBytes(UTF8);
	}

	/** Entries as name, content pairs. */
	private static void zip(File file, Object... entries) throws Exception {
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file));
		for (int i = 0; i < entries.length; i += 2) {
			zos.putNextEntry(new ZipEntry((String) entries[i]));
			// Entries must come in name, content pairs. String content is encoded as UTF-8, and
			// byte arrays are written as given, which lets a test store GBK bytes.
			zos.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes(UTF8) : (byte[]) entries[i + 1]);
		}
		zos.close();
	}

	private static String read(File result, String name) throws Exception {
		return new String(Files.readAllBytes(new File(result, name).toPath()), UTF8);
	}
}
