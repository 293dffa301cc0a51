/*
 * Turns a zip index XML stream into a map from bcp file name to a detail map holding PROTYPE,
 * CHARSET and FIELD lists. findBcpInfo searches the dom4j tree recursively for WA_COMMON_010013
 * datasets. Each DATA group in such a dataset gets one detail map, which putItemValue and the
 * group's nested datasets fill. That map is then stored under each file name the group lists.
 */
package com.dom4j;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class XmlDom4j {
	
	/**
	 * 解析GAB_ZIP_INDEX.xml，按bcp文件名（H010020）返回其PROTYPE（A010004）、CHARSET（I010039）
	 * 和FIELD（WA_COMMON_010015中的列代码，按文档顺序）。索引中没有的项不放入。
	 * @param is
	 * @return
	 * @throws DocumentException
	 */
	public static Map<String, Map<String, List<String>>> parseGABIndexInfo(InputStream is) throws DocumentException {
		Map<String, Map<String, List<String>>> mapIndexInfo = new HashMap<String, Map<String, List<String>>>();
		Document document = new SAXReader().read(is);
		findBcpInfo(document.getRootElement(), mapIndexInfo);
		return mapIndexInfo;
	}
	
	/**
	 * 查找所有WA_COMMON_010013数据集，不论其所在层级
	 */
	private static void findBcpInfo(Element element, Map<String, Map<String, List<String>>> mapIndexInfo) {
		// A matching dataset is not searched further, so a WA_COMMON_010013 dataset nested inside
		// another one is never visited.
		for (Element child : element.elements()) {
			if(child.getName().equals("DATASET") && "WA_COMMON_010013".equals(child.attributeValue("name"))) {
				//每个DATA是一组bcp文件：其ITEM给出PROTYPE和CHARSET，其中的WA_COMMON_010014和WA_COMMON_010015给出文件名和列
				for (Element group : child.elements("DATA")) {
					Map<String, List<String>> mapIndexDetail = new HashMap<String, List<String>>();
					List<String> listFileName = new ArrayList<String>();
					putItemValue(group, "A010004", "PROTYPE", mapIndexDetail);
					putItemValue(group, "I010039", "CHARSET", mapIndexDetail);
					for (Element dataset : group.elements("DATASET")) {
						String name = dataset.attributeValue("name");
						for (Element data : dataset.elements("DATA")) {
							for (Element item : data.elements("ITEM")) {
								if("WA_COMMON_010014".equals(name) && "H010020".equals(item.attributeValue("key"))) {
									listFileName.add(item.attributeValue("val"));
								}
								if("WA_COMMON_010015".equals(name)) {
									if(!mapIndexDetail.containsKey("FIELD")) {
										mapIndexDetail.put("FIELD", new ArrayList<String>());
									}
									// Column codes are the ITEM key attributes, in document order;
									// FIELD is created only when a column item exists.
									mapIndexDetail.get("FIELD").add(item.attributeValue("key"));
								}
							}
						}
					}
					// All file names of one group share one detail map instance, and a name
					// repeated in a later group replaces the earlier entry.
					for (String fileName : listFileName) {
						mapIndexInfo.put(fileName, mapIndexDetail);
					}
				}
			} else {
				findBcpInfo(child, mapIndexInfo);
			}
		}
	}
	
	private static void putItemValue(Element data, String key, String infoKey, Map<String, List<String>> mapIndexDetail) {
		for (Element item : data.elements("ITEM")) {
			// Each match replaces the list, so the last matching ITEM wins.
			if(key.equals(item.attributeValue("key"))) {
				List<String> listValue = new ArrayList<String>();
				listValue.add(item.attributeValue("val"));
				mapIndexDetail.put(infoKey, listValue);
			}
		}
	}
}
