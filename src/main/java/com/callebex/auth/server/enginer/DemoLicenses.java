/*
 * Reads the demo licence file under the application directory. Each line there that starts with
 * "演示产品:" holds a product name and a user limit separated by ":". Adddemoprod appends those
 * products to a table, and Getdemousers looks up the limit for one product id.
 */
package com.callebex.auth.server.enginer;

import com.callebex.auth.client.enginer.Products;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.CurrentappHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.apache.log4j.Category;

public class DemoLicenses {
	static Category logger = Category.getInstance(DemoLicenses.class);
	public static  DBTableModel Adddemoprod(DBTableModel dm){
		File appdir = CurrentappHelper.guessAppdir();
		String line = "";
		BufferedReader reader = null;
		File licensefile = new File(appdir,"WEB-INF\\license\\demolicenses.license");
		// With no file there are no demo products, so the table comes back unchanged.
		if(!licensefile.exists())
			return dm;

		try {
			reader = new BufferedReader(new FileReader(licensefile));
			String demoprod = "演示产品:";
			while ((line = reader.readLine()) != null) {
				if (line.startsWith(demoprod)) {
					String s = line.substring(demoprod.length());
					// For "演示产品:X:5" the split gives name X and limit 5. A line without a second
					// field throws; the exception is caught below, and rows appended before it
					// stay in the table.
					String[] ss = s.split(":");
					String prodname = ss[0];
					String maxuser = ss[1];
					int count= dm.getRowCount();
					dm.appendRow();
					dm.setItemValue(count, "productname",prodname);
					dm.setItemValue(count, "productid",Products.getInstance().getproductid(prodname));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage());
		}
		return dm;
		
	}
	public static int Getdemousers(String productid){
		String ss=Products.getInstance().getProductName(productid);
		File appdir = CurrentappHelper.guessAppdir();
		String line = "";
		BufferedReader reader = null;
		File licensefile = new File(appdir,"WEB-INF\\license\\demolicenses.license");
		if(!licensefile.exists())
			return 0;
		try {
			reader = new BufferedReader(new FileReader(licensefile));
			String demoprod = "演示产品:";
			while ((line = reader.readLine()) != null) {
				if (line.startsWith(demoprod)) {
					String s = line.substring(demoprod.length());
					String[] dd = s.split(":");
					String prodname = dd[0];
					String  maxuser = dd[1];
					// Products are matched by name, so the id is first turned into a name. The
					// first matching line wins; a missing file, no match or any read error gives
					// 0.
					if(prodname.equals(ss))
						return Integer.valueOf(maxuser);
					}
				}
			
		}  catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage());
		}
		return 0;
	}
}
