/*
 * Recursively scans the folder given as the first argument for zip archives and reads each
 * archive's GAB_ZIP_INDEX.xml through XmlDom4j.parseGABIndexInfo to learn every .bcp entry's
 * PROTYPE, CHARSET and FIELD list. Each .bcp entry is read row by row, and rows whose B050016
 * column is "145" or "146" are appended to files under data and logged as location lines under
 * stat; entries holding any such row are also copied whole under find. main must set the output
 * folders before any other method runs, because those methods build their paths from them. Two
 * flags and two sets gather results across all archives, and main writes them to look.txt at the
 * end. Every output file is opened in append mode, so reruns add to earlier output.
 */
package com.galnero;

import com.dom4j.XmlDom4j;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FindWifiData {
	private static Logger logger = LogManager.getLogger();
	/**
	 * Input root and output root taken from the arguments; the three folders below are derived
	 * from the output root in main.
	 */
	private static String path;
	private static String result;
	private static String resultFind;
	private static String resultStat;
	private static String resultData;
	/**
	 * Distinct F010008 values seen on matching rows across all archives; an empty string is added
	 * when the index lacks that field.
	 */
	private static Set<String> set145upareaid = new HashSet<String>();
	private static Set<String> set146upareaid = new HashSet<String>();
	public static void main(String[] args) throws Exception {
		
		// Exactly two arguments are required: the input path, then the output folder.
		if(args.length != 2) {
			logger.error("need 2 args of path!");
			System.exit(1);
		}
		
		path = args[0];
		result = args[1];
		
		File folderData = new File(path);
		if(!folderData.exists()) {
			logger.error(path + " not exist!");
			System.exit(1);
		}
		
		resultFind = result + File.separator + "find";
		resultStat = result + File.separator + "stat";
		resultData = result + File.separator + "data";
		
		File folderResult = new File(result);
		if(!folderResult.exists()) {
			folderResult.mkdirs();
		}
		
		File folderResultFind = new File(resultFind);
		if(!folderResultFind.exists()) {
			folderResultFind.mkdirs();
		}
		
		File folderResultStat = new File(resultStat);
		if(!folderResultStat.exists()) {
			folderResultStat.mkdirs();
		}
		
		File folderResultData = new File(resultData);
		if(!folderResultData.exists()) {
			folderResultData.mkdirs();
		}
		
		// Holds every regular file under the input path, or just the path itself when it is a
		// file.
		List<File> listFile = scanFile(folderData);
		
		for (int i = 0; i < listFile.size(); i++) {
			File file = listFile.get(i);
			// The comparison is case-sensitive, so "a.ZIP" is warned and skipped, while "a.zip"
			// gives "zip" and is parsed.
			String extension = FilenameUtils.getExtension(file.getName());
			if(extension.equals("zip")) {
				try {
					ansZipFile(file);
				} catch (Exception e) {
					logger.error(e.getMessage());
				}
			} else {
				logger.warn("Not ok file! Detail: " + file.getName());
			}
		}
		
		// Appended, so each run adds another summary block after the previous ones.
		File fileFinall = new File(result + File.separator + "look.txt");
		FileOutputStream fos = new FileOutputStream(fileFinall, true);
		String msg = "";
		if(flagAllHave145) {
			msg = "分析所有数据文件，包含有145数据源的数据！";
			logger.info(msg);
			// getBytes uses the platform default charset, whatever charset the source entries had.
			fos.write(msg.getBytes());
			fos.write("\r\n".getBytes());
			StringBuffer sb = new StringBuffer();
			// HashSet order is unspecified and each value is followed by a comma, so two values
			// print as "a,b,".
			for (String upareaid : set145upareaid) {
				sb.append(upareaid);
				sb.append(",");
			}
			String seeupareaid = "145数据源包含的地市有：" + sb.toString();
			logger.info(seeupareaid);
			fos.write(seeupareaid.getBytes());
			fos.write("\r\n".getBytes());
		} else {
			msg = "分析所有数据文件，不包含145数据源的数据！";
			logger.info(msg);
			fos.write(msg.getBytes());
			fos.write("\r\n".getBytes());
		}
		
		if(flagAllHave146) {
			msg = "分析所有数据文件，包含有146数据源的数据！";
			logger.info(msg);
			fos.write(msg.getBytes());
			fos.write("\r\n".getBytes());
			StringBuffer sb = new StringBuffer();
			for (String upareaid : set146upareaid) {
				sb.append(upareaid);
				sb.append(",");
			}
			String seeupareaid = "146数据源包含的地市有：" + sb.toString();
			logger.info(seeupareaid);
			fos.write(seeupareaid.getBytes());
			fos.write("\r\n".getBytes());
		} else {
			msg = "分析所有数据文件，不包含146数据源的数据！";
			logger.info(msg);
			fos.write(msg.getBytes());
			fos.write("\r\n".getBytes());
		}
		
		fos.close();
	}
	
	/**
	 * Separates the index entry from the other entries, parses the index, then scans each .bcp
	 * entry against its index record and gathers the entries with matches for noteFindDataInfo;
	 * the finally block closes the archive on every path.
	 */
	private static void ansZipFile(File file) throws Exception {
		String fileName = file.getName();
		logger.info("Ans zip file: " + fileName);
		ZipFile zipFile = new ZipFile(file);
		try {
			ZipEntry zipEntryIndex = null;
			List<ZipEntry> listZipEntry = new ArrayList<ZipEntry>();
			Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
			//索引与数据分开，分别放到zipEntryIndex和listZipEntry
			while (enumeration.hasMoreElements()) {
				ZipEntry zipEntry = enumeration.nextElement();
				// Only an entry named exactly this, at the archive root, counts as the index.
				if (zipEntry.getName().equals("GAB_ZIP_INDEX.xml")) {
					zipEntryIndex = zipEntry;
				} else {
					listZipEntry.add(zipEntry);
				}
			}
			//如果索引不为空，则进行分析
			if(zipEntryIndex != null) {
				InputStream isIndex = zipFile.getInputStream(zipEntryIndex);
				Map<String, Map<String, List<String>>> mapIndexInfo = XmlDom4j.parseGABIndexInfo(isIndex);
				isIndex.close();
				Set<String> set145FileName = new HashSet<String>();
				Set<String> set146FileName = new HashSet<String>();
				List<ZipEntry> list145Entry = new ArrayList<ZipEntry>();
				List<ZipEntry> list146Entry = new ArrayList<ZipEntry>();
				for (int i = 0; i < listZipEntry.size(); i++) {
					ZipEntry zipEntry = listZipEntry.get(i);
					String entryName = zipEntry.getName();
					logger.info(entryName);
					boolean flag145 = false;
					boolean flag146 = false;
					// Entries other than .bcp are logged by name above and otherwise ignored.
					if(FilenameUtils.getExtension(entryName).equals("bcp")) {
						InputStream is = zipFile.getInputStream(zipEntry);
						// The index map is keyed by the full entry name, so the entry name and the
						// index record must match exactly.
						Map<String, List<String>> mapIndexDetail = mapIndexInfo.get(entryName);
						String protype = mapIndexDetail.get("PROTYPE").get(0);
						String charset = mapIndexDetail.get("CHARSET").get(0);
						List<String> listField = mapIndexDetail.get("FIELD");
						int seqDatasource = -1;
						int seqUpareaid = -1;
						// Column positions come from the FIELD order; a key listed twice keeps its
						// last position, and an absent key leaves -1 so that column's value stays
						// empty.
						for (int j = 0; j < listField.size(); j++) {
							String indexkey = listField.get(j);
							if(indexkey.equals("B050016")) {
								seqDatasource = j;
							}
							if(indexkey.equals("F010008")) {
								seqUpareaid = j;
							}
						}
						BufferedReader in = new BufferedReader(new InputStreamReader(is, Charset.forName(charset)));
						int line = 0;
						while(in.ready()) {
							line++;
							String str = in.readLine();
							// The -1 limit keeps trailing empty columns, so "a\t\t" splits into
							// three elements and positions still line up with FIELD.
							String[] info = str.split("\t", -1);
							String DATASOURCE = "";
							String UPAREAID = "";
							if(seqDatasource != -1) {
								DATASOURCE = info[seqDatasource];
							}
							if(seqUpareaid != -1) {
								UPAREAID = info[seqUpareaid];
							}
							// Exact string match; a row holds one value, so it can fall into at
							// most one of the two branches.
							if(DATASOURCE.equals("145")) {
								flagAllHave145 = true;
								flag145 = true;
								set145upareaid.add(UPAREAID);
								noteLineData(str, protype, DATASOURCE, UPAREAID);
								set145FileName.add(entryName);
								logger.info("There is 145 in file: " + entryName + "; The UPAREAID is " + UPAREAID + "; at line: " + line);
								String statInfo = "UPAREAID:" + UPAREAID + ";zip:" + fileName + ";bcp:" + entryName + ";line:" + line;
								noteStatInfo(statInfo, 145);
							}
							if(DATASOURCE.equals("146")) {
								flagAllHave146 = true;
								flag146 = true;
								logger.info(protype + " ; " + seqDatasource + " : " + DATASOURCE + "; " + seqUpareaid + " : " + UPAREAID);
								set146upareaid.add(UPAREAID);
								noteLineData(str, protype, DATASOURCE, UPAREAID);
								set146FileName.add(entryName);
								logger.info("There is 146 in file: " + entryName + "; The UPAREAID is " + UPAREAID + "; at line: " + line);
								String statInfo = "UPAREAID:" + UPAREAID + ";zip:" + fileName + ";bcp:" + entryName + ";line:" + line;
								noteStatInfo(statInfo, 146);
							}
						}
						is.close();
						// Flags are per entry, so an entry with many matching rows is queued for
						// copying once.
						if(flag145) {
							list145Entry.add(zipEntry);
						}
						if(flag146) {
							list146Entry.add(zipEntry);
						}
					}
				}
				// Copying happens after all entries are scanned and before the finally block
				// closes the archive, which the copy still reads.
				noteFindDataInfo(zipFile, list145Entry, list146Entry, mapIndexInfo);
			} else {
				logger.error("索引为空，不予解析，跳过！");
			}
		} finally {
			zipFile.close();
		}
	}
	
	/**
	 * Opens, appends one CRLF-ended line and closes on each call; a type other than 145 or 146 is
	 * only logged at debug level.
	 */
	public static void noteStatInfo(String info, int type) throws IOException {
		if(type == 145) {
			File statFile = new File(resultStat + File.separator + "145.txt");
			FileOutputStream fos = new FileOutputStream(statFile, true);
			
			fos.write(info.getBytes());
			fos.write("\r\n".getBytes());
			
			fos.close();
		} else if(type == 146) {
			File statFile = new File(resultStat + File.separator + "146.txt");
			FileOutputStream fos = new FileOutputStream(statFile, true);

			fos.write(info.getBytes());
			fos.write("\r\n".getBytes());
			
			fos.close();
		} else {
			logger.debug("error type: " + type);
		}
	}
	
	/**
	 * Copies each listed entry line by line into find/145 or find/146 under its own entry name,
	 * decoding with the index CHARSET and ending each line with CRLF; a folder is created only
	 * when its list is non-empty.
	 */
	public static void noteFindDataInfo(ZipFile zipFile, List<ZipEntry> list145Entry, List<ZipEntry> list146Entry, Map<String, Map<String, List<String>>> mapIndexInfo) throws IOException {
		
		//记录145的数据
		String notePath145 = resultFind + File.separator + "145" + File.separator;
		File pathNote145 = new File(notePath145);
		if(!pathNote145.exists() && list145Entry.size() > 0) {
			pathNote145.mkdirs();
		}
		for (ZipEntry zipEntry : list145Entry) {
			File file = new File(notePath145 + File.separator + zipEntry.getName());
			// Skips entries whose names, once resolved, such as ones holding "../", would land
			// outside the target folder.
			if(!isInside(pathNote145, file)) {
				logger.warn("Entry outside of target folder, skipped: " + zipEntry.getName());
				continue;
			}
			InputStream is = zipFile.getInputStream(zipEntry);
			BufferedReader in = new BufferedReader(new InputStreamReader(is, Charset.forName(mapIndexInfo.get(zipEntry.getName()).get("CHARSET").get(0))));
			
			// Append mode, so an entry name repeated in several archives accumulates into one
			// file.
			FileOutputStream fos = new FileOutputStream(file, true);
			try {
				while(in.ready()) {
					fos.write(in.readLine().getBytes());
					fos.write("\r\n".getBytes());
				}
			} finally {
				fos.close();
				in.close();
			}
		}
		
		//记录146的数据
		String notePath146 = resultFind + File.separator + "146" + File.separator;
		File pathNote146 = new File(notePath146);
		if(!pathNote146.exists() && list146Entry.size() > 0) {
			pathNote146.mkdirs();
		}
		for (ZipEntry zipEntry : list146Entry) {
			File file = new File(notePath146 + File.separator + zipEntry.getName());
			if(!isInside(pathNote146, file)) {
				logger.warn("Entry outside of target folder, skipped: " + zipEntry.getName());
				continue;
			}
			InputStream is = zipFile.getInputStream(zipEntry);
			BufferedReader in = new BufferedReader(new InputStreamReader(is, Charset.forName(mapIndexInfo.get(zipEntry.getName()).get("CHARSET").get(0))));
			
			FileOutputStream fos = new FileOutputStream(file, true);
			try {
				while(in.ready()) {
					fos.write(in.readLine().getBytes());
					fos.write("\r\n".getBytes());
				}
			} finally {
				fos.close();
				in.close();
			}
		}
		
	}
	
	/**
	 * 记录符合的详细信息
	 * @param str
	 * @param protype
	 * @param DATASOURCE
	 * @param UPAREAID
	 */
	public static void noteLineData(String str, String protype, String DATASOURCE, String UPAREAID) throws IOException {
		//根据145，146数据源分别创建目录
		String notePath = resultData + File.separator + DATASOURCE + File.separator + UPAREAID;
		File pathNote = new File(notePath);
		File fileFind = new File(notePath + File.separator + protype + ".bcp");
		try {
			// The check is against the data root because the folder and file names come from row
			// contents and index values.
			if(!isInside(new File(resultData), fileFind)) {
				logger.warn("Path outside of data folder, skipped: " + fileFind.getPath());
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// Folders are created only after the check passes, so a rejected path leaves nothing on
		// disk.
		if(!pathNote.exists()) {
			pathNote.mkdirs();
		}
		
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(fileFind, true);
			fos.write(str.getBytes());
			fos.write("\r\n".getBytes());
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} 
		
	}
	
	/**
	 * 扫描目录
	 * @param file
	 * @return
	 */
	public static List<File> scanFile(File file) {
		List<File> listFiles = new ArrayList<File>();
		if(!file.exists()) {
			return listFiles;
		}
		String fileAbPath = file.getAbsolutePath();
		if(file.isDirectory()) {
			for (String fileName : file.list()) {
				String filePath = fileAbPath + File.separator + fileName;
				File theFile = new File(filePath);
				if(theFile.isDirectory()) {
					listFiles.addAll(scanFile(theFile));
				} else {
					listFiles.add(theFile);
				}
			}
			return listFiles;
		} else {
			listFiles.add(file);
			return listFiles;
		}
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links; Path.startsWith compares whole name parts,
	 * so find/1450 is not inside find/145, while the base folder counts as inside itself.
	 */
	private static boolean isInside(File baseDir, File file) throws IOException {
		return file.getCanonicalFile().toPath().startsWith(baseDir.getCanonicalFile().toPath());
	}
	
	/**
	 * Set by ansZipFile when any row matches and read by main only after every archive has been
	 * processed.
	 */
	static boolean flagAllHave145 = false;
	static boolean flagAllHave146 = false;
}
