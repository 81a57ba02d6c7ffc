/*
 * Provides lookups and validations for imported business data, bound to one database connection
 * and account set. Most queries filter by that account set; checkBaseUnit and getDataById do not.
 * Lookups return an empty string when no row matches. The check methods reject bad input by
 * throwing an Exception whose message is shown to the user. calQty converts a use-unit quantity to
 * the base unit, and checkAux validates and resolves the "/"-separated aux-property codes against
 * the goods' aux classes.
 */
package com.callebex.tfnserver.baseimpexp.dynamicclass;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.utils.DecimalHelper;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlWhereExistsub;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;
import com.callebex.tfn.baseserver.tfnhelperserver.UnitService;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Category;

public class BusiDynamicHelper {
    Category logger = Category.getInstance(this.getClass());
    Connection con;
    /**
     * Empty until the constructor sets it; every account-set filter in this class uses this value.
     */
    String accountsetid="";
    String busistartdate;
    String accstartdate ;

    public BusiDynamicHelper(Connection con,String accountsetid) {
        this.con = con;
        this.accountsetid=accountsetid;
    }

    private void getdates() {
    	
    }

    // 检验使用单位是否为计量单位组中的基本单位
    public boolean checkBaseUnit(String useunitid,String unitsid) throws Exception
    {
    	// nvl maps a null isbasic to 0, so only rows explicitly marked 1 count as the base unit.
    	SqlSelect se=new SqlSelect("t_busi_units_dtl_v a");
    	se.addSelectcolumn("*");
    	se.where("unitsid",unitsid);
    	se.where("unitid",useunitid);
    	se.where("nvl(isbasic,0)","1");
    	DBTableModel dm=SqlExecHelper.doSelect(con,se);
    	if (dm==null || dm.getRowCount()==0)
    		return false;
    	else
    		return true;
    }
    
    // 从使用单位到归一单位的转化
    public String calQty(String  goodsuseunitid,String useqty) throws Exception {
        // 从计量单位组之间找到 使用单位 对基本单位的转化系数

        String converrate= UnitService.getConverrate(con,accountsetid,goodsuseunitid);     
        // A null or empty rate is logged, and "" is returned rather than a quantity, so callers
        // store an empty quantity.
        if (converrate!=null && (!converrate.equals(""))){
           return DecimalHelper.multi(useqty,converrate,6);
        }else
        {
            logger.error("没找到计量单位的转换关系");
            return  "";                       
        }
    
    }
    
    /**
     * Returns the exchange rate of currency fmid in this account set, or "" if the currency is
     * unknown.
     */
    public String getExchange(String fmid) throws Exception
    {
    	SqlSelect se=new SqlSelect("pub_formoney a");
    	se.addSelectcolumn("*");
    	se.where("fmid",fmid);
    	se.where("accountsetid",accountsetid);
    	DBTableModel dm=SqlExecHelper.doSelect(con,se);
    	if (dm!=null && dm.getRowCount()!=0)
    		return dm.getItemValue(0,"exchange");
    	else
    		return "";    	
    }
    
    /**
     * Takes the first returned currency whose fmflag is 0 or null, or "" if none exists.
     */
    public String getCurFmid() throws Exception
    {
    	SqlSelect se=new SqlSelect("pub_formoney a");
    	se.addSelectcolumn("*");
    	se.where("nvl(fmflag,0)","0");
    	se.where("accountsetid",accountsetid);
    	DBTableModel dm=SqlExecHelper.doSelect(con,se);
    	if (dm!=null && dm.getRowCount()!=0)
    		return dm.getItemValue(0,"fmid");
    	else
    		return "";    	
    } 
    
    /**
     * Uses the connection passed in, not the field, and applies no account-set filter. An empty
     * key returns "" without running a query.
     */
    public String getDataById(Connection con,String tablename,String colname,String wherecol,String wherevalue ) throws Exception {
        if (wherevalue==null || wherevalue.equals(""))
            return  "";
         SqlSelect select=new SqlSelect();
         select.table(tablename);
         select.addSelectcolumn(colname);
         select.where(wherecol,wherevalue);
         DBTableModel dm = SqlExecHelper.doSelect(con,select);
         if (dm==null || dm.getRowCount()==0 )
             return  "";
         else
             return  dm.getItemValue(0,colname);

     }

    /**
     *  描述    检查辅助属性的情况
     *  入参    goodsid---货品id
     *          goodsauxcode---辅助属性 编码 类似 ADC/BBDD/BBDD
     * 返回  ****返回单据抬头要显示的辅助属性
     */
    public String checkAux(String goodsid,String goodsauxcode)throws Exception {
        // Selects every aux entry whose class is linked to the goods in pub_goods_dtl, through an
        // EXISTS subquery correlated on auxclassid.
        SqlSelect se=new SqlSelect();
        se.table("pub_goods_aux a");
        se.addSelectcolumn("*");

        SqlSelect ss=new SqlSelect();
        ss.table("pub_goods_dtl b");
        ss.addSelectcolumn("1");
        ss.where("goodsid",goodsid);
        ss.where("accountsetid",accountsetid);
        ss.where.addSubcond(new SqlWheresubcond("a.auxclassid","=","b.auxclassid",9));
        
        SqlWhereExistsub sub=new SqlWhereExistsub();
        sub.setSubSelect(ss);
        se.where.addExistsub(sub);
        DBTableModel dm= SqlExecHelper.doSelect(con,se);
        // 没有值 , 跑一次循环验证是否有存在的
        if (dm.getRowCount()==0)  {
            if (goodsauxcode.length()>0)
                throw new Exception("货品为不指定辅助属性，不能填写辅助属性");
            else
                return "";
        }else if (dm.getRowCount()>0 && goodsauxcode.length()==0)
            throw new Exception("货品指定了辅助属性，辅助属性编码必填");
        // 判断同一大类下不能同时有多个辅助属性
        // 面对过来的时候， 格式是内类似 AAA/BBB/BBB ,解码以后 AAA BBBB
        Map<String,String> map=new HashMap<String, String>();
        SqlSelect  sc=new SqlSelect();
        sc.table("pub_goods_dtl");
        sc.addSelectcolumn("*");
        sc.where("goodsid",goodsid);
        sc.where("accountsetid",accountsetid);

        DBTableModel  classdm= SqlExecHelper.doSelect(con,sc);
        // Each class linked to the goods needs exactly one code. A goods with two classes accepts
        // "ADC/BBDD" but rejects "ADC".
        int classnum=classdm.getRowCount();

        String[] aux=new String[0];
        aux=goodsauxcode.split("/");
        String auxname="";
        if (classnum!=aux.length) {
            throw new Exception("货品指定的每个辅助属性大类都应该有辅助属性");
        } else {
             for (int i=0;i<aux.length; i++) {
                 String auxitem=aux[i];
                // 跑一次指定辅助属性循环，验证货品大类上是否有该属性
                 boolean iscontain=false;
                 // Each code must match an aux entry of the goods' classes. The map records the
                 // classes already used, so two codes from one class, including a repeated code
                 // such as "BBDD/BBDD", are rejected. Matched names are joined with "," for
                 // display on the bill header.
                 for (int t=0;t<dm.getRowCount();t++){
                     String code=dm.getItemValue(t,"auxcode");
                     if (code.equals(auxitem)) {
                         iscontain=true;
                         // 判断同一大类下不能同时有多个辅助属性
                         String auxclassid=dm.getItemValue(t,"auxclassid");
                         String auxclass=map.get(auxclassid);
                         if (auxclass!=null) {
                             throw new Exception("同一辅助属性大类下的辅助属性只能指定一个");
                         }
                         map.put(auxclassid,"0");
                         if (auxname.length()==0)
                             auxname=dm.getItemValue(t,"auxname");
                         else
                            auxname=auxname+","+dm.getItemValue(t,"auxname");
                         break;
                     }
                 }
                 if (iscontain==false)
                     throw new Exception("辅助属性"+auxitem+"与货品指定的辅助属性大类不一致");
            }
        }
        //单据抬头要显示的辅助属性名称
        return  auxname;   
     }
     /**
     * 检验仓位的有效性
     * 入参 storeid---仓库id
     *      posid---仓位id
     */
    public void checkPos(String storeid,String posid) throws Exception {
      // An empty position needs no check, even without a store.
      if (posid.length()==0)
          return;
     // A position is only meaningful inside a store, and it must belong to that store in this
     // account set.
     if (storeid.length()==0 && posid.length()!=0) {
           throw new Exception("没有仓库，不能指定货位");
     }else {
          SqlSelect se=new SqlSelect();
          se.addSelectcolumn("*");
          se.table("t_busi_pos");
          se.where("storeid",storeid);
          se.where("posid",posid);
          se.where("accountsetid",accountsetid);
          DBTableModel dm=SqlExecHelper.doSelect(con,se);
          if (dm.getRowCount()==0)
              throw new Exception("该货位与指定仓库不一致");
     }
    }

    /**
     * 检验批号的有效性
     * 入参  goodsid---货品id
     *      lotid---批号id
     *      islotflag--是否是批号管理
     */
    public void checkLot(String goodsid,String lotid,String islotflag )  throws  Exception {
       // Only the flag value "1" means lot-managed. Then a lot is required and must belong to the
       // goods; with any other flag the lot must be empty.
       if (islotflag.equals("1")) {//批号管理
            if (lotid.length()==0)
               throw new Exception("货品为批号管理，批号必填"); 
           SqlSelect se=new SqlSelect();
           se.addSelectcolumn("*");
           se.table("t_busi_lot");
           se.where("lotid",lotid);
           se.where("goodsid",goodsid);
           se.where("accountsetid",accountsetid);
           DBTableModel dm=SqlExecHelper.doSelect(con,se);
           if (dm.getRowCount()==0)
              throw new Exception("该批号与货品不一致，请填写有效的批号");
      } else {
          if (lotid.length()>0)
              throw  new Exception("货品不是批号管理，批号必须为空");
      }
    }

    /**
     * 检验批次的有效性
     * 入参  goodsid---货品id
     */
   public void checkBatch(String goodsid,String batchid,String isbatchflag ) throws Exception{
       // Follows the same rule as checkLot: flag "1" requires a batch that belongs to the goods,
       // and any other flag requires an empty batch.
       if (isbatchflag.equals("1")) {
            if (batchid.length()==0)
               throw new Exception("货品为批次管理，批号必填");
           SqlSelect se=new SqlSelect();
           se.addSelectcolumn("*");
           se.table("t_busi_batch");
           se.where("batchid",batchid);                      
           se.where("goodsid",goodsid);
           se.where("accountsetid",accountsetid);
           DBTableModel dm=SqlExecHelper.doSelect(con,se);
           if (dm.getRowCount()==0)
              throw new Exception("该批次与货品不一致，请填写有效的批次");
       }else {
           if (batchid.length()>0)
               throw  new Exception("货品不是批次管理，批号次必须为空");
       }
    }
  /**
   * 检验是否是末级科目
   */ 
 public boolean checkIsLeafAccount(String accountid) throws Exception {
	// An empty account id is accepted as a leaf, so optional account columns pass.
	if (accountid==null || accountid.length()==0)
		return true;
	SqlSelect se=new SqlSelect();
	se.addSelectcolumn("*");
	se.table("t_gl_account");
	se.where("accountid",accountid);                      
	se.where("accountsetid",accountsetid);
	DBTableModel dm=SqlExecHelper.doSelect(con,se);
	// An unknown account is an error rather than a false result.
	if (dm.getRowCount()==0)
		throw new Exception("没有找到科目");
	String isleaf=dm.getItemValue(0,"isleaf");		
	// Only an isleaf value of exactly "1" counts as a leaf; null or any other value returns false.
	if ("1".equals(isleaf)){
    	return  true;
	} else{
    	return  false;
	}
 }

}
