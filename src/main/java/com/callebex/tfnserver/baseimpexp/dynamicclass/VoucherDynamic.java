/*
 * Validates and saves accounting vouchers that a template import has staged, with one call per
 * staged voucherid. onBeforeCheck must run first, because it loads the account set's voucher
 * types, the all-currency id and the GL.07 and GL.19 flags into instance fields that onAfterCheck
 * reads. onAfterCheck reads the staged header and entry rows from the temp views and checks each
 * header's date, period, serial number and attachments. It then checks each entry against its
 * account, fills derived quantity, unit, money and name columns, and passes each voucher with its
 * entries to VoucherSaveProcess.importVoucher. Old and new serial numbers are appended to infosb
 * on the shared singleton.
 */
package com.callebex.tfnserver.baseimpexp.dynamicclass;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.utils.DecimalHelper;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;
import com.callebex.tfn.gl.client.voucher.dbmodel.VoucherEntryDbmodel;
import com.callebex.tfn.gl.client.voucher.dbmodel.VoucherMasterDbmodel;
import com.callebex.tfn.gl.server.voucherhelper.gen.GenVoucherProc;
import com.callebex.tfn.gl.server.voucherhelper.process.VoucherSaveProcess;
import com.callebex.tfn.gl.server.voucherhelper.process.VoucherSaveResult;
import com.callebex.tfnserver.common.ForeignMoneyService;
import com.callebex.tfnserver.common.SysparamHelper;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * 会计凭证导入之－－模板的二次处理
 */
public class VoucherDynamic extends DynamicBaseFaced{
	 Category logger = Category.getInstance(VoucherDynamic.class);
		/**
		 * Holds the single instance that getInstance creates on its first call and returns on
		 * every later call.
		 */
		private static VoucherDynamic voucherdynamic=null;
		/**
		 * Every caller gets this one shared instance. onBeforeCheck reads the voucher types,
		 * currencies and GL flags of each import again; infosb carries over from one import to the
		 * next.
		 */
		public static VoucherDynamic getInstance(){
			if(voucherdynamic==null){
				voucherdynamic=new VoucherDynamic();
			}
	 
			return voucherdynamic;
		}
		
  /**
   * Appended to once per saved voucher in the form 凭证号:old导入为->new; and in the shown code never
   * reset, so it grows across imports on the shared instance.
   */
  private String infosb = "";
  //获得导入时的会计期间
  private ParamCommand getaccperiod(Connection con, TUserinfo userinfo,
      String credate) throws Exception {
    // Finds the account set's T_SYS_PERIOD row whose begindate to enddate range contains credate,
    // and returns that row's accyear and accmonth in a ParamCommand; if several rows match, only
    // row 0 is used.
    SqlSelect sc = new SqlSelect("T_SYS_PERIOD");
    sc.addSelectcolumn("*");
    sc.where.addSubcond(new SqlWheresubcond("accountsetid", "=",
        userinfo.getAccountsetid(), 0));
    sc.where.addSubcond(new SqlWheresubcond("begindate", "<=", credate,
        2));
    sc.where.addSubcond(new SqlWheresubcond("enddate", ">=", credate,
        2));
    DBTableModel dm = null;
    // A failed query is logged and rethrown with the same message as an empty result, so callers
    // see one period error in both cases.
    try {
      dm = SqlExecHelper.doSelect(con, sc);
    }
    catch (Exception e) {
    	logger.error(e.getMessage());
      throw new Exception("取制单日期对应的会计期间错误");
    }
    if (dm == null || dm.getRowCount() == 0) {
      throw new Exception("取制单日期对应的会计期间错误");
    }
    else {
      String accyear = dm.getItemValue(0, "accyear");
      String accmonth = dm.getItemValue(0, "accmonth");
      ParamCommand pc = new ParamCommand();
      pc.addParam("accyear", accyear);
      pc.addParam("accmonth", accmonth);
      return pc;
    }
  }

  /**
   * The voucher types of the importing user's account set, read again by every getvouchertype.
   */
  DBTableModel vouchertypedm = null;
  //获得凭证字
  private void getvouchertype(Connection con, TUserinfo userinfo) throws
      Exception {
    // Each call replaces vouchertypedm, so the lookups in onAfterCheck use the types read by the
    // latest onBeforeCheck.
    SqlSelect sc = new SqlSelect("t_gl_vouchertype");
    sc.addSelectcolumn("*");
    sc.where.addSubcond(new SqlWheresubcond("accountsetid", "=",
        userinfo.getAccountsetid(), 0));
    vouchertypedm = SqlExecHelper.doSelect(con, sc);
  }

  /**
   * Set in onBeforeCheck; an account whose fmid equals this value accepts any entry currency, and
   * any other account fmid must match the entry's fmid exactly.
   */
  String allfmid = null; //所有币别
  /**
   * Set in onBeforeCheck; only the value "1" turns on the business-number check for accounts with
   * busiaccounting "1".
   */
  String GL07 = null; //是否启用往来核算
  /**
   * Set in onBeforeCheck; only the value "1" turns on the settlement-type and ticket-number checks
   * for accounts with cashflag "2".
   */
  String GL19 = null; //是否启用银行出纳核算
  //获得各种核算项的名称
  private String getname(Connection con, String id, int flag) throws Exception {
    // flag is the position k in the ids array of onAfterCheck: 0 and 2 both use getCompanyname, 1
    // employee, 3 goods, 4 project, and every flag from 5 (ext1id to ext6id) goes to getExtname.
    String name = "";
    if (flag == 0) {
      name = GenVoucherProc.getCompanyname(con, id); //部门id
    }
    else if (flag == 1) {
      name = GenVoucherProc.getEmployeename(con, id); //职员id
    }
    else if (flag == 2) {
      name = GenVoucherProc.getCompanyname(con, id); //往来单位id
    }
    else if (flag == 3) {
      name = GenVoucherProc.getGoodsname(con, id); //货品id
    }
    else if (flag == 4) {
      name = GenVoucherProc.getProjectname(con, id); //项目id
    }
    else {
      name = GenVoucherProc.getExtname(con, id); //辅助核算项id
    }
    return name;
  }
	@Override
	public HashMap<String, String> onBeforeCheck(Connection con,
			DBTableModel datadm, TUserinfo userinfo) throws Exception {

		//得到当前账套的凭证字
		getvouchertype(con, userinfo);
		// Indexes the freshly loaded voucher types by vouchertypeid before onAfterCheck looks up
		// each header's type.
		vouchertypedm.createIndex(new String[]{"vouchertypeid"});
		//所有币别
		allfmid = ForeignMoneyService.getAllFmid(con, userinfo.getAccountsetid());
		//是否启用往来核算系统
		GL07 = SysparamHelper.getParamValue(con, "GL.07", userinfo.getAccountsetid());
		//是否启用银行出纳系统
		GL19 = SysparamHelper.getParamValue(con, "GL.19", userinfo.getAccountsetid());
		// The flag and type fields are filled before delegating, so the base class result is
		// returned unchanged.
		return super.onBeforeCheck(con, datadm, userinfo);
	}

	@Override
	public void onAfterCheck(Connection con, String pkid, TUserinfo userinfo,
			HashMap<String, String> pair) throws Exception {

		    //凭证头表MODEL
		    VoucherMasterDbmodel masterdbmodel = null;
		    //凭证体表Model
		    VoucherEntryDbmodel entrydbmodel = null;
		    //核算项id字段,导入后按id填充对应的名称字段
		    String[] ids = {"deptid", "employeeid", "companyid", "goodsid",
		        "projectid", "ext1id", "ext2id", "ext3id", "ext4id", "ext5id",
		        "ext6id"};
		    // ids and names are matched by position, and getname takes that position as its flag,
		    // so reordering either array changes which lookup fills which name column.
		    String[]names = {"deptname", "employeename", "companyname", "goodsname",
		        "projectname", "extname1", "extname2", "extname3", "extname4",
		        "extname5", "extname6"};//这11个字段的名称需要填充
		    //取得暂存的凭证头信息
		    SqlSelect scdoc=new SqlSelect("t_gl_voucher_temp_v");
		    scdoc.addSelectcolumn("*");
		    scdoc.where.addSubcond(new SqlWheresubcond("accountsetid", "=",
		        userinfo.getAccountsetid(), 0));
		    //取得暂存的凭证体信息
		    SqlSelect scdtl=new SqlSelect("t_gl_voucherentry_temp_v");
		    scdtl.addSelectcolumn("*");
		    // This condition goes on the header query, so both queries are limited to pkid; the
		    // header query is also limited to the user's account set, the entry query only to
		    // voucherid.
		    scdoc.where.addSubcond(new SqlWheresubcond("voucherid", "=",
		        pkid, 0));
		    scdtl.where.addSubcond(new SqlWheresubcond("voucherid", "=",
		        pkid, 0));
		    	DBTableModel mtmp=null;
		    	DBTableModel dtmp=null;
		    	try{
		    		mtmp=SqlExecHelper.doSelect(con, scdoc);
		    		dtmp=SqlExecHelper.doSelect(con, scdtl);
		    	}catch(Exception e){
		    		logger.error(e.getMessage());
		    		e.printStackTrace();
		    		// If a staging query fails, the error is logged and passed on, so the import fails.
		    		throw e;
		    	}

		      if(masterdbmodel == null && mtmp!=null){
		      masterdbmodel = new VoucherMasterDbmodel();
		      
		      
		      }
		      if(entrydbmodel == null && dtmp!=null){
		      entrydbmodel = new VoucherEntryDbmodel();
		      
		      }
		    //绑定导入模板数据
		    masterdbmodel.bindMemds(mtmp);
		    entrydbmodel.bindMemds(dtmp);
		    // An empty header or entry set returns without an error and saves nothing.
		    if (masterdbmodel == null || masterdbmodel.getRowCount() == 0 ||
		        entrydbmodel == null || entrydbmodel.getRowCount() == 0) {
		      return;
		    }
		    //记住导入的凭证头表数据行数
		    int mcount = masterdbmodel.getRowCount();
		    //记住导入的凭证体表数据行数
		    int dcount = entrydbmodel.getRowCount();
		    //验证每个凭证头中的数据内容
		    //1.制单日期不能为空,并且日期必须在同一个会计期间
		    //2.凭证号格式必须对,凭证号和凭证字不能为空,而且不能有重复
		    //3.附件数不能为负数
		    Vector<String> vecper = new Vector<String> ();
		    //检查凭证主表上的数据
		    for (int masterrow = 0; masterrow < mcount; masterrow++) {
		      //获得制单日期
		      String credate = masterdbmodel.getItemValue(masterrow, "credate");
		      //获得凭证号
		      String serialnum = masterdbmodel.getItemValue(masterrow,
		          "serialnum");
		      //获得凭证字id
		      String vouchertypeid = masterdbmodel.getItemValue(masterrow,
		          "vouchertypeid");
		      //制单日期不能为空
		      if (credate == null || credate.equals("")) {
		        throw new Exception("凭证号：" + serialnum + "的 " + "制单日期为空不能导入");
		      }
		      // Every header gets its own period lookup; the year and month are concatenated into
		      // one key and collected in vecper so that mixed periods can be rejected after the
		      // loop.
		      ParamCommand pc = getaccperiod(con, userinfo, credate);
		      if (pc == null) {
		        throw new Exception("凭证号：" + serialnum + "的 " + "制单日期对应的会计期间错误");
		      }
		      String accyear = pc.getValue("accyear");
		      String accmonth = pc.getValue("accmonth");
		      //把不同的会计期间收集起来
		      if (vecper.contains(accyear + accmonth) == false) {
		        vecper.add(accyear + accmonth);
		      }
		      // Period and preparer are written into the in-memory header row, so the record later
		      // passed to importVoucher carries them.
		      masterdbmodel.setItemValue(masterrow, "accyear", accyear); //set会计年度
		      masterdbmodel.setItemValue(masterrow, "accmonth", accmonth); //set会计月
		      masterdbmodel.setItemValue(masterrow, "preparerid", userinfo.getOperatorid());
		      if (serialnum == null || serialnum.equals("") ||
		          vouchertypeid == null || vouchertypeid.equals("")) {
		        throw new Exception("凭证号：" + serialnum + "的 " +
		            "凭证字没有找到，不能继续导入");
		      }
		      else {
		        // An unknown vouchertypeid stops the whole import with an error.
		        int typeindex = vouchertypedm.searchColumnvalue("vouchertypeid",
		            vouchertypeid);
		        if (typeindex < 0) {
		          throw new Exception("凭证号：" + serialnum + "的 " +
		              "没有找到对应的凭证字，不能继续导入");
		        }
		        else { //简称和长度的检查
		          String shortname = vouchertypedm.getItemValue(typeindex,
		              "shortname");
		          //去掉凭证字简称,获得数字部分的凭证号
		          String voucherno = serialnum.replaceAll(shortname, "").trim();
		          //凭证号长度
		          String len = vouchertypedm.getItemValue(typeindex,
		              "serialnumlen");
		          // replaceAll treats shortname as a regular expression and removes every match.
		          // Example: shortname 记 and serialnum 记0012 give voucherno 0012, and with
		          // serialnumlen 4 the lengths match and the number is accepted. A non-numeric
		          // serialnumlen makes parseInt throw.
		          int serialnumlen = Integer.parseInt(len);
		          // Example: voucherno 12 with serialnumlen 4 is too short and rejected; padding
		          // with leading zeros (0012) passes.
		          if (voucherno.length() < serialnumlen) {
		            throw new Exception("凭证号：" + serialnum + "长度不符合凭证字要求，不能导入！");
		          }
		          else if (voucherno.length() > serialnumlen) {
		            //超长的凭证号只有数值大于该位数的最大值时才合法
		            String max = "";
		            // Builds the largest number of serialnumlen digits: for length 4, max is 9999.
		            // A longer voucherno passes only if its value is above that, so 10000 is
		            // accepted while 00012 (value 12, five digits) is rejected.
		            for (int n = 0; n < serialnumlen; n++) {
		              max += "9";
		            }
		            if (DecimalHelper.comparaDecimal(voucherno, max) <= 0) {
		              throw new Exception("凭证号：" + serialnum + "长度不符合凭证字要求，不能导入！");
		            }
		          }
		          //记录数字部分的凭证号
		          masterdbmodel.setItemValue(masterrow, "voucherno", voucherno);
		        }
		        //检查重复性
		        int repeatflag = checkSerialnum(con, userinfo.getAccountsetid(), accyear,
		                               accmonth, vouchertypeid, masterdbmodel.getItemValue(masterrow, "voucherno"));
		        // checkSerialnum searches only saved vouchers in t_gl_voucher for the same account
		        // set, period, type and numeric voucherno; a nonzero result rejects the row.
		        if (repeatflag != 0) {
		          throw new Exception("凭证号" + serialnum + "重复，不能导入");
		        }
		      }

		      String attachments = masterdbmodel.getItemValue(masterrow,
		          "attachments");
		      // attachments is compared as a decimal against 0, so only negative counts are
		      // refused here.
		      if (DecimalHelper.comparaDecimal(attachments, "0") < 0) {
		        throw new Exception("附件张数不能为负数！");
		      }
		    }
		    //所有凭证必须属于同一会计期间
		    if (vecper.size() > 1) {
		      // Runs only after every header has passed its own checks, so a period clash is
		      // reported after any per-header error in the loop above.
		      throw new Exception("导入凭证的制单日期不属于同一会计期间，不能继续导入");
		    }
		    DBTableModel accdm = null;
		    //检查凭证明细上的数据
		    //循环检查每一行(每一个分录)的数据
		    for (int entryrow = 0; entryrow < dcount; entryrow++) {
		      //1.查看分录所属的科目
		      String accountid = entrydbmodel.getItemValue(entryrow, "accountid");
		      // Reads the entry's account; every later account check reads row 0 of this result.
		      accdm = getAccountDbmodel(con, accountid);
		      String accountcode = accdm.getItemValue(0, "accountcode");
		      String isleaf = accdm.getItemValue(0, "isleaf");
		      // Only accounts whose isleaf is exactly "1" accept entries.
		      if (!isleaf.equals("1")) { //不可以往非明细发生数据
		        throw new Exception("科目：" + accountcode + "非明细科目，不能导入！");
		      }
		      //2.业务日期必须小于等于"制单日期"
		      String businessdate = entrydbmodel.getItemValue(entryrow,
		          "businessdate");
		      // Both dates are cut to their first 10 characters and stripped of hyphens, so
		      // yyyy-MM-dd HH:mm:ss becomes yyyyMMdd and a numeric comparison orders them by day.
		      if (businessdate.length() > 10) {
		        businessdate = businessdate.substring(0, 10);
		      }
		      businessdate = businessdate.replace("-", "");
		      //制单日期
		      String credate = masterdbmodel.getItemValue(0, "credate");
					 
		      // Each entry is compared with the credate of header row 0, not with its own
		      // voucher's header.
		      if (credate.length() > 10) {
		        credate = credate.substring(0, 10);
		      }
		      credate = credate.replace("-", "");
		      if (DecimalHelper.comparaDecimal(businessdate, credate) > 0) {
		        throw new Exception("业务日期必须小于等于制单日期");
		      }
		      
		      
		      
		      //3.分录币别和科目定义币别应符合
		      String accfmid = accdm.getItemValue(0, "fmid");
		      // An empty fmid is rejected before the currency comparison, whatever the account
		      // allows.
		      String fmid = entrydbmodel.getItemValue(entryrow, "fmid");
		      //分录币别和科目定义币别不符合,不可以导入
		      if (fmid == null || fmid.length() == 0) {
		        throw new Exception("分录没有指定币别，不能导入！");
		      }
		      // Example: if the account's fmid is the all-currency id, any entry fmid passes;
		      // otherwise the entry fmid must be the same id as the account's.
		      if (!accfmid.equals(allfmid)) { //科目定义了不是所有币别
		        if (!accfmid.equals(fmid)) {
		          throw new Exception("分录币别和科目定义币别不符，不能导入！");
		        }
		      }
		      //4.计量单位和数量
		      String goodsaccounting = accdm.getItemValue(0, "goodsaccounting");
		      String numberaccounting = accdm.getItemValue(0,
		          "numberaccounting");
		      // With quantity accounting, exactly one of debitqty and creditqty must be nonzero
		      // and neither may be negative: 5 and 0 passes, 5 and 3 fails, 0 and 0 fails.
		      if (numberaccounting.equals("1")) { //启用数量核算
		        String debitqty = entrydbmodel.getItemValue(entryrow,
		            "debitqty");
		        String creditqty = entrydbmodel.getItemValue(entryrow,
		            "creditqty");
		        int qd = DecimalHelper.comparaDecimal(debitqty, "0");
		        int qc = DecimalHelper.comparaDecimal(creditqty, "0");
		        if (qd == 0 && qc == 0) {
		          throw new Exception("数量借贷不能都为0或空！");
		        }
		        if (qd != 0 && qc != 0) {
		          throw new Exception("数量借贷不能都有值！");
		        }
		        //数量不能为负数
		        if (qd < 0 || qc < 0) {
		          throw new Exception("数量不能为负数！");
		        }
		        //核算数量和录入数量同步
		        entrydbmodel.setItemValue(entryrow, "debituseqty", debitqty);
		        entrydbmodel.setItemValue(entryrow, "credituseqty",
		                                  creditqty);
		        String uomid = null;
		        // The unit comes from the entry's goods in pub_goods when goods accounting is on,
		        // otherwise from the account's own unitid.
		        if (goodsaccounting.equals("1")) { //启用货品核算
		          //则有计量单位信息在货品处
		          String goodsid = entrydbmodel.getItemValue(entryrow, "goodsid");
		          if (goodsid == null || goodsid.length() == 0) {
		            throw new Exception("没有指定货品信息");
		          }
		          else {
		            SqlSelect select = new SqlSelect("pub_goods");
		            select.addSelectcolumn("*");
		            select.where("goodsid", goodsid);
		            DBTableModel goodsdm = SqlExecHelper.doSelect(con, select);
		            if (goodsdm == null || goodsdm.getRowCount() == 0) {
		              throw new Exception("没有找到货品信息");
		            }
		            uomid = goodsdm.getItemValue(0, "unitid");
		          }
		        }
		        else {//没有启用货品核算
		          //则科目中有计量单位信息
		          uomid = accdm.getItemValue(0, "unitid");
		        }
		        entrydbmodel.setItemValue(entryrow, "unitid", uomid);
		        entrydbmodel.setItemValue(entryrow, "useunitid", uomid);
		        // unitqty and useunitqty take the quantity from the positive side, credit first.
		        if (qc > 0) {
		          entrydbmodel.setItemValue(entryrow, "unitqty", creditqty);
		          entrydbmodel.setItemValue(entryrow, "useunitqty", creditqty);
		        }
		        else if (qd > 0) {
		          entrydbmodel.setItemValue(entryrow, "unitqty", debitqty);
		          entrydbmodel.setItemValue(entryrow, "useunitqty", debitqty);
		        }
		      }
		      else { //没有启用数量核算
		        // Without quantity accounting, every quantity, unit and price column is blanked so
		        // that no imported quantity data is kept.
		        entrydbmodel.setItemValue(entryrow, "unitqty", "");
		        entrydbmodel.setItemValue(entryrow, "useunitqty", "");
		        entrydbmodel.setItemValue(entryrow, "unitid", "");
		        entrydbmodel.setItemValue(entryrow, "useunitid", "");
		        entrydbmodel.setItemValue(entryrow, "debitqty", "");
		        entrydbmodel.setItemValue(entryrow, "creditqty", "");
		        entrydbmodel.setItemValue(entryrow, "debituseqty", "");
		        entrydbmodel.setItemValue(entryrow, "credituseqty", "");
		        entrydbmodel.setItemValue(entryrow, "unitprice", "");
			    }
		      //按上面设定的计量单位设置数量
		      String debitqty = entrydbmodel.getItemValue(entryrow, "debitqty");
		      String creditqty = entrydbmodel.getItemValue(entryrow, "creditqty");
		      // This block runs for every entry. It keeps the unit set above (the goods unit, the
		      // account unit, or none without quantity accounting), and takes unitqty from debit
		      // when debit is nonzero, otherwise from credit.
		      if (accountid != null && !accountid.equals("")) { //科目必填
		        String unitid = entrydbmodel.getItemValue(entryrow, "unitid"); //上面设定的计量单位
		        entrydbmodel.setItemValue(entryrow, "unitid", unitid);
		        entrydbmodel.setItemValue(entryrow, "useunitid", unitid);
		        entrydbmodel.setItemValue(entryrow, "debituseqty", debitqty);
		        entrydbmodel.setItemValue(entryrow, "credituseqty",
		                                  creditqty);
		        if (DecimalHelper.comparaDecimal(debitqty, "0") != 0) {
		          entrydbmodel.setItemValue(entryrow, "unitqty", debitqty);
		          entrydbmodel.setItemValue(entryrow, "useunitqty",
		                                    debitqty);
		        }
		        else {
		          entrydbmodel.setItemValue(entryrow, "unitqty",
		                                    creditqty);
		          entrydbmodel.setItemValue(entryrow, "useunitqty",
		                                    creditqty);
		        }
		        //本位币金额检查
		        String curfmid = ForeignMoneyService.getCurFmid(con,
		            userinfo.getAccountsetid());
		       
		        // The base currency id is read again for each entry.
		        String debit = entrydbmodel.getItemValue(entryrow, "debit");
		        String credit = entrydbmodel.getItemValue(entryrow, "credit");
		        String fmdebit = entrydbmodel.getItemValue(entryrow, "fmdebit");
		        String fmcredit = entrydbmodel.getItemValue(entryrow,
		            "fmcredit");
		        // Local amounts need exactly one nonzero side: debit 100 with credit 0 passes, and
		        // both 0 or both set fails.
		        int cd = DecimalHelper.comparaDecimal(debit, "0");
		        int cc = DecimalHelper.comparaDecimal(credit, "0");
		        if (cd == 0 && cc == 0) {
		          throw new Exception("本币借贷不能都为0或空！");
		        }
		        if (cd != 0 && cc != 0) {
		          throw new Exception("本币借贷不能同时有值！");
		        }
		        // For a base-currency entry, the foreign amounts are replaced by the local ones in
		        // these variables, so the imported fmdebit and fmcredit columns do not affect the
		        // check or fmmoney.
		        if (fmid.equals(curfmid)) {
		          fmdebit = debit;
		          fmcredit = credit;
		        }
		        
		        cd = DecimalHelper.comparaDecimal(fmdebit, "0");
		        cc = DecimalHelper.comparaDecimal(fmcredit, "0");
		        if (cd == 0 && cc == 0) {
		          throw new Exception("原币借贷不能都为0或空！");
		        }
		        if (cd != 0 && cc != 0) {
		          throw new Exception("原币借贷不能同时有值！");
		        }
		        // fmmoney gets the nonzero foreign side; the check above guarantees that exactly
		        // one side is nonzero here.
		        if (cd != 0) {
		          entrydbmodel.setItemValue(entryrow, "fmmoney", fmdebit);
		        }
		        else if (cc != 0) {
		          entrydbmodel.setItemValue(entryrow, "fmmoney", fmcredit);
		        }

		      //5.往来业务核算科目必须填写业务编号
		        if (GL07.equals("1")) { //启用往来核算系统
		          String busiaccounting = accdm.getItemValue(0,"busiaccounting");
		          if (busiaccounting.equals("1")) {
		            String businessno = entrydbmodel.getItemValue(entryrow,
		                "businessno");
		            if (businessno == null || businessno.length() == 0) {
		              throw new Exception(
		                  "往来业务核算科目，必须填写业务编号");
		            }
		          }
		        }

		        // With GL.19 set to "1", an account whose cashflag is "2" requires both a
		        // settletypeid and a settleno.
		        if (GL19.equals("1")) {//启用银行出纳核算信息
		          String cashflag = accdm.getItemValue(0, "cashflag");
		          if (cashflag.equals("2")) {
		            String settletypeid = entrydbmodel.getItemValue(entryrow,
		                "settletypeid");
		            if (settletypeid == null || settletypeid.length() == 0) {
		              throw new Exception("银行存款科目，必须填写结算方式");
		            }
		            String settleno = entrydbmodel.getItemValue(entryrow,
		                "settleno");
		            if (settleno == null || settleno.length() == 0) {
		              throw new Exception("银行存款科目，必须填写票号");
		            }
		          }
		        }
		        //分录账套
		        entrydbmodel.setItemValue(entryrow, "accountsetid",
		                                  userinfo.getAccountsetid());
		        //其他信息:核算项名称
		        for (int k = 0; k < ids.length; k++) {
		          // Each name column is filled by looking up the id in the same position, with the
		          // position passed as getname's flag.
		          String id = entrydbmodel.getItemValue(entryrow, ids[k]);
		          String name = getname(con, id, k);
		          entrydbmodel.setItemValue(entryrow, names[k], name);
		        }
		        // Numbers entries 1, 2, 3 across the whole import; the save loop numbers them
		        // again within each voucher.
		        entrydbmodel.setItemValue(entryrow, "commodityid",
		                                  (entryrow + 1) + "");
		      }
		      else {
		        // The reported row is entryrow + 2, so the first entry (index 0) is reported as
		        // 第2行.
		        throw new Exception("第" + (entryrow + 2) + "行 科目为空，不能继续导入:");
		      }
		    }
		    //保存
		    DBTableModel savemdm = null;
		    DBTableModel saveddm = null;
		    //如果满足这些要求,就进行保存
		    VoucherMasterDbmodel savemasterdbmodel = new VoucherMasterDbmodel();
		    VoucherEntryDbmodel saveentrydbmodel = new VoucherEntryDbmodel();
		    String[] indexcols = {"voucherid"};
		    // The voucherid index lets searchByindex collect each header's entries in the save
		    // loop.
		    entrydbmodel.createIndex(indexcols);
		    //开始保存,循环保存
		    VoucherSaveProcess process = new VoucherSaveProcess();
		    //遍历凭证头表,用voucherid去检索分录表
		    for (int saverow = 0; saverow < mcount; saverow++) {
		      //清空保存用的凭证头
		      savemasterdbmodel.clearAll();
		      //清空保存用的凭证体
		      saveentrydbmodel.clearAll();
		      //获得voucherid
		      String voucherid = masterdbmodel.getItemValue(saverow,
		          "voucherid");
		      String oldserialnum = masterdbmodel.getItemValue(saverow,
		          "serialnum");
		      // The save models are cleared on each pass and receive one header record, so each
		      // importVoucher call sees one voucher and only its entries.
		      RecordTrunk rec = masterdbmodel.getRecordThunk(saverow);
		      //设置一笔主表数据
		      savemasterdbmodel.addRecord(rec);
		      //根据凭证头表中的voucherid去检索分录表
		      int[] entryrows = entrydbmodel.searchByindex(new String[]{
		          voucherid});
		      // A header with no matching entries stops the loop with an error at that point.
		      if (entryrows == null || entryrows.length == 0) {
		        throw new Exception("第" + (saverow + 2) + "行 " + "没找到对应的分录，不能继续导入");
		      }
		      //将对应的分录数据链接到save型
		      for (int j = 0; j < entryrows.length; j++) {
		        RecordTrunk dtlrec = entrydbmodel.getRecordThunk(entryrows[j]);
		        // commodityid is renumbered 1..n inside the voucher; entries found at rows 3 and 4
		        // become 1 and 2.
		        dtlrec.setValueAt(entrydbmodel.getColumnindex("commodityid"),
		                          (j + 1) + "");
		        saveentrydbmodel.addRecord(dtlrec);
		      }
		      //开始保存
		      VoucherSaveResult result = null;
		      // A failure is rethrown with the imported serial number added, so the message names
		      // the voucher that failed.
		      try {
		        result = process.importVoucher(con, savemasterdbmodel,
		                                       saveentrydbmodel,
		                                       voucherid, userinfo);
		      }
		      catch (Exception e) {
		        throw new Exception("凭证号：" + oldserialnum + "的凭证处理出错：" +
		                            e.getMessage());
		      }
		      //取得保存后的新凭证号
		      String newserialnum = result
		          .getMasterResult().getLineresult(0).
		          getValueAt(savemasterdbmodel.getColumnindex("serialnum"));
		      infosb += "凭证号:" + oldserialnum + "导入为->" + newserialnum + ";";
		    }
		    
				
	}
	//进行不重复的检验
	 private int checkSerialnum(Connection con, String accountsetid,
		      String accyear, String accmonth, String vouchertypeid,
		      String voucherno) throws Exception {
		    // Returns -1 when at least one saved voucher matches all five values, otherwise 0.
		    SqlSelect select = new SqlSelect("t_gl_voucher");
		    select.addSelectcolumn("voucherid");
		    select.where("accountsetid", accountsetid);
		    select.where("accyear", accyear);
		    select.where("accmonth", accmonth);
		    select.where("vouchertypeid", vouchertypeid);
		    select.where("voucherno", "=", voucherno, 1);
		    DBTableModel dm = SqlExecHelper.doSelect(con, select);
		    if (dm != null && dm.getRowCount() > 0) {
		      return -1;
		    }
		    else {
		      return 0;
		    }
		  }
	 //科目检查
		 private DBTableModel getAccountDbmodel(Connection con, String accountid) throws
		      Exception {
		    // Returns every column of the t_gl_account rows for accountid; callers read only row
		    // 0.
		    SqlSelect select = new SqlSelect("t_gl_account");
		    select.addSelectcolumn("*");
		    select.where("accountid", accountid);
		    return SqlExecHelper.doSelect(con, select);
		  }


		
}
