/*
 * Keeps, per product id, the set of active operators of the user's account group that fall within
 * the product's licensed user count. Also reads the account group's licence file for licensed
 * products, client counts, the account set limit and the customer name. getInstance builds a fresh
 * instance around the caller's connection and calls reload at once. reload queries the operator
 * tables and calls getMaxUser, which parses the licence file through getallprod. getallproddm and
 * getCompanyName first check the hardware key when the licence type is "1" and debug mode is off.
 */
package com.callebex.auth.server.enginer;

import com.callebex.auth.client.enginer.Products;
import com.callebex.np.auth.TUserinfo;
import com.callebex.np.env.comm.b;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.utils.DecimalHelper;
import com.callebex.np.utils.DefaultNPParam;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;
import com.callebex.npserver.server.CurrentappHelper;
import com.callebex.npserver.server.GetServerConfig;
import com.callebex.npserver.server.RequestProcessorAdapter;
import com.callebex.npserver.server.SecurityChecker;
import com.callebex.sqlserver.sqlapi.SqlJoinSelect;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlTable;
import com.callebex.sqlserver.sqlapi.SqlWhereJoincond;
import com.callebex.tfn.admin.operator.ListProductDbmodel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * 按产品记录授权范围内的操作员编号列表，并读取授权文件信息
 */
public final class OperatorProductManager extends RequestProcessorAdapter {
    /**
     * Replaced on every getInstance call, so it only ever holds the most recent instance.
     */
    private static OperatorProductManager inst=null;
	
	/**
	 * Maps product id to operator ids. reload fills it while holding a lock on this map, and
	 * hasOperator reads it.
	 */
	private Map<String, HashSet<String>> idMapping = new HashMap<String, HashSet<String>>();
	
	TUserinfo userinfo=null;
	/**
	 * The caller's connection, used for every query and rolled back when reload fails. This class
	 * never closes it.
	 */
	Connection con=null;

	public OperatorProductManager(TUserinfo userinfo,Connection con) {
		this.userinfo=userinfo;
		this.con=con;
	}
	
	/**
	 * Each call creates a new instance and reloads it. That reruns the operator queries and
	 * rereads the licence file once per product with operators, every time.
	 */
	public static OperatorProductManager getInstance(TUserinfo userinfo,Connection con){
			OperatorProductManager.inst = new OperatorProductManager(userinfo,con);
			OperatorProductManager.inst.reload();
		return OperatorProductManager.inst;
	}
	
	/**
	 * 重新载入各产品的操作员列表
	 */
	public void reload() {
		synchronized(idMapping){
			for(HashSet<String> set : idMapping.values()){
				set.clear();
			}
			// Sets are cleared before the map, so anything still holding a product's old set also
			// sees it emptied.
			idMapping.clear();
			SqlSelect select = new SqlSelect("t_sys_operator_prod");
			// Makes one pass per product that has any operator assigned. Products absent here get
			// no entry, and hasOperator answers false for them.
			select.column("distinct productid");
			try {
				DBTableModel dm = execSelect(con,select);
				for(int row=0;row<dm.getRowCount();row++){
					String productid = dm.getItemValue(row,"productid");
					SqlJoinSelect s = new SqlJoinSelect();
					s.addTable(new SqlTable("t_sys_operator_prod"));
					s.addTable(new SqlTable("t_sys_operator"));
					s.columns("t_sys_operator_prod.operatorid");
					s.where.addJoincond(new SqlWhereJoincond(
							"t_sys_operator_prod.operatorid",
							"t_sys_operator.operatorid"));
					s.where("productid",productid);
					// Only operators with usestatus "1" in the caller's account group count toward
					// a product.
					s.where("t_sys_operator.usestatus","1");
					s.where("t_sys_operator.accgrpid",userinfo.getAccgrpid());
					// The query also gets 0 and the licensed count from getMaxUser. Sorting by
					// operatorid makes the choice of operators within that count the same on every
					// reload.
					s.orderAsc("operatorid");
					DBTableModel dmm = execSelect(con,s,0,
							getMaxUser(productid));
					HashSet<String> set = new HashSet<String>();
					for(int i=0;i<dmm.getRowCount();i++){
						set.add(dmm.getItemValue(i,"operatorid"));
					}
					idMapping.put(productid, set);
				}
			} catch (Exception e) {
				logger.error("error",e);
				try {
					con.rollback();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}
		}
	}
	/**
	 * 本地读取该客户端所有创购的产品
	 */
	public CustomerLicense getallprod() {
		File appdir = CurrentappHelper.guessAppdir();
		String sss=b.a("","");//获取授权文件所在的路径
		int dex=sss.lastIndexOf("/");
		// Inserts the account group id as a directory just before the file name: a path "dir/f"
		// becomes "dir/" + id + "/f".
		sss=sss.substring(0, dex+1)+userinfo.getAccgrpid()+sss.substring(dex);
		File licensefile = new File(appdir, sss);
		return getOfficalLicense(licensefile);
	}
	/**
	 * 正式版本的授权文件
	 */
	private CustomerLicense getOfficalLicense(File licensefile) {
		String line = "";
		BufferedReader reader = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		CustomerLicense custlicense = new CustomerLicense();
		try {
			// Formatting and reparsing drops the time of day, so dates compare as whole days and
			// both the start and end days count as inside.
			Date today = sdf.parse(sdf.format(new Date()));
			reader = new BufferedReader(new FileReader(licensefile));
			// Each line is checked against the prefixes in order, and the first match decides.
			// Lines that match no prefix are ignored.
			while ((line = reader.readLine()) != null) {
				String keycustomname = b.a(
						"","");
				String tauthaccnum = b.a(
						"","");
				String keyukeypin = b.a(
						"","");
				String keyukeyid = b.a(
						"","");
				String keyprod = b.a("","");
				String keysign = b.a("","");
				if (line.startsWith(keycustomname)) {// 名称
					custlicense.setCustomername(line.substring(keycustomname
							.length()));
				} else if (line.startsWith(tauthaccnum)) {// 授权账套数量
					custlicense.setAuthaccnum(line.substring(tauthaccnum
							.length()));
				} else if (line.startsWith(keyukeypin)) {// ukey pin
					custlicense.setUkeypin(line.substring(keyukeypin.length()));
				} else if (line.startsWith(keyukeyid)) {// ukey id
					custlicense.setUkeyuid(line.substring(keyukeyid.length()));
				} else if (line.startsWith(keyprod)) {// 产品
					String s = line.substring(keyprod.length());
					// A product line holds name, client count, start date and end date, separated
					// by ":", with dates as yyyy-MM-dd.
					String[] ss = s.split(":");
					Date start = sdf.parse(ss[2]);
					Date end = sdf.parse(ss[3]);
					if (today.before(start) || today.after(end)) {// 不在授权时间内
						continue;
					}
					ProdLicense prodlicense = new ProdLicense(ss[0]);
					prodlicense.setClientcount(ss[1]);
					prodlicense.setStartdate(ss[2]);
					prodlicense.setEnddate(ss[3]);
					// A product whose client count is not above zero is dropped, the same as an
					// expired one.
					if (DecimalHelper.comparaDecimal(ss[1], "0") > 0){
						custlicense.addProdlicense(prodlicense);
					}else{
						continue;
					}
				} else if (line.startsWith(keysign)) {// 签名
					StringBuffer sb = new StringBuffer();
					sb.append(line.substring(keysign.length()));
					// The signature spans the prefixed line and the next two lines, joined without
					// separators.
					sb.append(reader.readLine());
					sb.append(reader.readLine());
					custlicense.setSignstring(sb.toString());
				}
			}
			return custlicense;
		} catch (Exception e) {
			logger.error("error",e);
			
		} finally {
			if(reader!=null){
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		// Reached only after a logged exception; callers get null rather than a partial licence.
		return null;
		
	}
	public DBTableModel getallproddm() throws Exception{
		String lictype = GetServerConfig.getLictype();
		// The hardware key check is skipped in debug mode and for other licence types. A nonzero
		// result throws, with a message built by b.a from the two configured info strings.
		if(lictype.equals("1")&&DefaultNPParam.debug!=1){
			String[] info = GetServerConfig.getInfoMsg(lictype);
			SecurityChecker checker =new SecurityChecker(this.userinfo.getAccgrpid());
			int r = checker.onCheckDog();
			if( r != 0){
				throw new Exception(
						b.a(
								info[0],
								info[1]));
			}
		}
		
		CustomerLicense cuslin = getallprod();
		if(cuslin == null){
			throw new Exception("未找到授权文件信息!");
		}
		ListProductDbmodel dbmodel = new ListProductDbmodel();
		// Adds one row per product that passed the date and count filters, with the product id
		// looked up by name.
		for(Iterator<ProdLicense> ite = 
				cuslin.getProdlicenses().iterator();ite.hasNext();){
			ProdLicense license = ite.next();
			String productname = license.getProdname();
			int count = dbmodel.getRowCount();
			dbmodel.appendRow();
			dbmodel.setItemValue(count, "productname",productname);
			dbmodel.setItemValue(count, "clientcount",license.getClientcount());
			dbmodel.setItemValue(count, "productid",Products.getInstance().getproductid(productname));
		}
		return dbmodel;
	}
	public String getCompanyName() throws Exception{
		String lictype = GetServerConfig.getLictype();
		if(lictype.equals("1")&&DefaultNPParam.debug!=1){
			String[] info = GetServerConfig.getInfoMsg(lictype);
			SecurityChecker checker =new SecurityChecker(this.userinfo.getAccgrpid());
			int r = checker.onCheckDog();
			if( r != 0){
				throw new Exception(
						b.a(
								info[0],
								info[1]));
			}
		}
		
		CustomerLicense cuslin = getallprod();
		String companyname=cuslin.getCustomername();
		return companyname;
	}
	class CustomerLicense{
		/**
		 * Fields default to empty strings, so anything absent from the file reads as "" rather
		 * than null.
		 */
		String customername = "";
		String ukeyuid = "";
		String ukeypin = "";
		String signstring = "";
		String authaccnum="";
		
		
		public String getAuthaccnum() {
			return authaccnum;
		}
		public void setAuthaccnum(String authaccnum) {
			this.authaccnum = authaccnum;
		}
		
		Vector<ProdLicense> prodlicenses=new Vector<ProdLicense>();
		
		public CustomerLicense() {

		}
		
		public CustomerLicense(String customername) {
			this.customername = customername;
		}

		public String getCustomername() {
			return customername;
		}

		public void setCustomername(String customername) {
			this.customername = customername;
		}

		public String getUkeyuid() {
			return ukeyuid;
		}

		public void setUkeyuid(String ukeyuid) {
			this.ukeyuid = ukeyuid;
		}

		public String getUkeypin() {
			return ukeypin;
		}

		public void setUkeypin(String ukeypin) {
			this.ukeypin = ukeypin;
		}

		public Vector<ProdLicense> getProdlicenses() {
			return prodlicenses;
		}

		public void addProdlicense(ProdLicense prodlicense) {
			this.prodlicenses.add(prodlicense);
		}
		public String getSignstring() {
			return signstring;
		}
		public void setSignstring(String signstring) {
			this.signstring = signstring;
		}
	}
	class ProdLicense{
		String prodname="";//产品名称
		String clientcount="";//用户数
		String startdate="";//起始时间
		String enddate="";//结束时间

		public ProdLicense(String prodname) {
			this.prodname = prodname;
		}
		public String getClientcount() {
			return clientcount;
		}
		public void setClientcount(String clientcount) {
			this.clientcount = clientcount;
		}
		public String getStartdate() {
			return startdate;
		}
		public void setStartdate(String startdate) {
			this.startdate = startdate;
		}
		public String getEnddate() {
			return enddate;
		}
		public void setEnddate(String enddate) {
			this.enddate = enddate;
		}
		public String getProdname() {
			return prodname;
		}
	}
	public int  getMaxUser(String productid){
		// Returns 0 when no licensed product has the name for this id. The first name match wins,
		// and an empty client count reads as 0; a count of "25" gives 25.
		int maxcount=0;
		CustomerLicense custlicense = getallprod();

		// 获得允许用户的最大数目
		for(Iterator<ProdLicense> ite = custlicense.getProdlicenses().iterator();
				ite.hasNext();){
			ProdLicense license = ite.next();
			String ss =Products.getInstance().getProductName(productid);
			if(license.getProdname().equals(ss)){
				String c=license.getClientcount();
				if(c.equals("")){
					c="0";
				}
				maxcount=Integer.parseInt(c);
				break;
			}
		}
		return maxcount;
	}
	public int getAuthAccnum() {
		CustomerLicense custlicense = getallprod();
		String authaccnum=custlicense.getAuthaccnum();
		if(authaccnum!=null&&authaccnum.length()!=0){
			return Integer.valueOf(custlicense.getAuthaccnum());
		}else{
			// When the licence gives no account set count, 10 account sets are allowed.
			return 10;
		}
	}

	/**
	 * 判断该产品里是否包含有此编号的操作员
	 */
	public boolean hasOperator(String productid, String operatorid){
		Set<String> set = idMapping.get(productid);
		if(set==null){
			return false;
		}
		if(set.contains(operatorid)){
			return true;
		}
		return false;
	}
	
	@Override
	protected Connection getConnection() throws Exception {
		// In debug mode a test connection is used. Otherwise the pooled connection has auto-commit
		// off, so callers must commit or roll back.
		if(DefaultNPParam.debug==1){
			return getTestCon();
		}else{
			Connection con =  DBConnectPoolFactory.getInstance().getConnection();
			con.setAutoCommit(false);
			return con;
		}
	}
	
}
