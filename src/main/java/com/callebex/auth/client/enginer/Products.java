/*
 * Loads the product catalog once, when the class initializes, into maps from product ID to name,
 * name to ID and ID to module jar names, plus the static core-jar list. Any read failure is
 * logged, and the catalog keeps whatever was loaded before it.
 */
package com.callebex.auth.client.enginer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.apache.log4j.Category;

/**
 * 产品目录：产品ID、产品名称、客户端核心包及各产品的模块包，
 * 读自 data/products.txt (GBK，首行为标题，每行：产品ID TAB 产品名称 TAB 逗号分隔的包名)；
 * 产品ID为tfn的行是客户端核心包(完整文件名)，其余各行的包名加版本号即模块包文件名
 */
public class Products {
	static Category logger = Category.getInstance(Products.class);
	/** 客户端核心包 */
	public static String[] coreclientjars = new String[0];
	/**
	 * Must stay below coreclientjars and logger, because static initializers run in textual order:
	 * if coreclientjars were declared after this line, its empty-array initializer would overwrite
	 * the jars the constructor just read.
	 */
	private static Products instance = new Products();
	/** 产品ID -> 模块包名 */
	public HashMap<String, String[]> modjar = new HashMap<String, String[]>();
	private HashMap<String, String> names = new HashMap<String, String>();
	private HashMap<String, String> ids = new HashMap<String, String>();

	private Products() {
		try {
			InputStream in = Products.class.getResourceAsStream("data/products.txt");
			BufferedReader rd = new BufferedReader(new InputStreamReader(in, "GBK"));
			try {
				// The first readLine skips the header line. A line with fewer than three
				// tab-separated fields is skipped, and a repeated ID or name overwrites the
				// earlier entry.
				String line = rd.readLine();
				while ((line = rd.readLine()) != null) {
					String[] fields = line.split("\t");
					if (fields.length < 3) {
						continue;
					}
					String[] jars = fields[2].split(",");
					if (fields[0].equals("tfn")) {
						coreclientjars = jars;
						continue;
					}
					names.put(fields[0], fields[1]);
					ids.put(fields[1], fields[0]);
					modjar.put(fields[0], jars);
				}
			} finally {
				rd.close();
			}
		} catch (Exception e) {
			logger.error("不能读取产品目录", e);
		}
	}

	public static Products getInstance() {
		return instance;
	}

	/**
	 * 产品名称，没有该产品时返回null
	 */
	public String getProductName(String productid) {
		return names.get(productid);
	}

	/**
	 * 产品ID，没有该产品时返回null
	 */
	public String getproductid(String productname) {
		return ids.get(productname);
	}
}
