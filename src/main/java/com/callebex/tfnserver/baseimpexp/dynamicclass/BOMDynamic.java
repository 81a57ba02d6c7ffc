/*
 * Runs after a BOM bill is checked: it loads the master row from t_busi_bom by bomid and validates
 * it. It fills in the period, bill number, standard quantity and unit on that row. It then
 * validates and fills each t_busi_bom_dtl detail row and saves the details first and the master
 * second. onAfterCheck sets the shared fields helper and accountsetid, and setMasterData,
 * setEntryData and checkAux read them, so those private methods must only run from within it. Any
 * validation failure throws an Exception with a user-facing message before either save happens, so
 * nothing is written for a rejected bill.
 */
package com.callebex.tfnserver.baseimpexp.dynamicclass;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.utils.DecimalHelper;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;
import com.callebex.tfn.base.tfnhelper.GoodsInfo;
import com.callebex.tfn.baseserver.billno.BillNoService;
import com.callebex.tfn.baseserver.tfnhelperserver.GoodsService;
import com.callebex.tfn.baseserver.tfnhelperserver.LogicmmHelper;
import com.callebex.tfn.manager.accountset.TAccyearmonthInfo;

import java.sql.Connection;
import java.util.HashMap;

import org.apache.log4j.Category;

/**
 * One instance is shared through getInstance, and each onAfterCheck call replaces the helper and
 * accountsetid fields for the account set of the calling user.
 */
public class BOMDynamic extends DynamicBaseFaced {

    Category logger= Category.getInstance(BOMDynamic.class);
   
    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static BOMDynamic bomdynamic=null;
    BusiDynamicHelper helper;
    /**
     * Set from the user in onAfterCheck; checkAux filters its lookups by this field rather than by
     * a parameter.
     */
    String accountsetid;
    
    public static BOMDynamic getInstance() {
        if (bomdynamic==null)
            bomdynamic= new BOMDynamic();
        return bomdynamic;
    }
    
    
    // 处理节点 
       public void onAfterCheck(Connection con,String pkid,TUserinfo userinfo, HashMap<String, String> pair) throws Exception {
                    
             // The helper must exist before setMasterData and setEntryData run, because both call
             // helper.calQty to convert use-unit quantities.
             helper=new BusiDynamicHelper(con,userinfo.getAccountsetid());
             accountsetid=userinfo.getAccountsetid();
             // 单据主表
             SqlSelect select = new SqlSelect("t_busi_bom");
             select.addSelectcolumn("*");
             select.where("bomid",pkid);
             
             DBTableModel mdm = SqlExecHelper.doSelect(con, select);
             
             // A missing bill means there is nothing to process, so the method returns without an
             // error.
             if (mdm == null ||mdm.getRowCount()==0)
                 return;
      
         
             // Row 0 is the only master row, since the query selects by the bill's primary key.
             setMasterData(con, 0,  mdm, userinfo);
       
             // The master's exchange value is read once and handed to every detail row.
             String exchange = mdm.getItemValue(0, "exchange");
             // 表体
             select = new SqlSelect("t_busi_bom_dtl");
             select.addSelectcolumn("*");
             select.where("bomid",pkid);
            
             DBTableModel  ddm = SqlExecHelper.doSelect(con, select);
             // Returning here also skips the master save, so the values setMasterData wrote into
             // mdm are not persisted for a bill with no detail rows.
             if (ddm == null ||ddm.getRowCount()==0) 
                 return ;
             
             // Rows are validated in order, and the first invalid row throws, so no detail or
             // master row is saved.
             for (int j=0;j<ddm.getRowCount();j++)
             {
                     setEntryData(j,ddm,con,userinfo,exchange);
                 
             }
             // 处理表体行
             ddm.getDBColumnDisplayInfo("bomdtlid").setIspk(true); // big serial 
	     ddm.getDBColumnDisplayInfo("bomdtlid").setSeqname("T_BUSI_BOM_DTL_SEQ");
             // 更新表体
             SqlExecHelper.doSave(con,ddm,"T_BUSI_BOM_DTL","T_BUSI_BOM_DTL");
             
             
      
             mdm.getDBColumnDisplayInfo("bomid").setIspk(true); // big serial 
	     mdm.getDBColumnDisplayInfo("bomid").setSeqname("T_BUSI_BOM_SEQ");
          
            // The master is saved after its details, once every detail row has passed validation.
            SqlExecHelper.doSave(con,mdm,"T_BUSI_BOM","T_BUSI_BOM");
            
      
             
        
         

        
}

// 设置一对多的主表行数据
    private void setMasterData(Connection con,int row,DBTableModel dm,TUserinfo userinfo) throws Exception
    { 
        // The goods lookup below runs before the empty-product check.
        String productid=dm.getItemValue(row,"productid");
        GoodsInfo goodsinfo = GoodsService.getInfoById(con,userinfo.getAccountsetid(),productid);
        if (productid.equals("")||productid.length()==0) {
        throw new Exception("产品编码为空，不能导入！");       
        }              
        String productuseunitid=dm.getItemValue(row,"productuseunitid");        
        if (productuseunitid==null || productuseunitid.length()==0)              
         throw new Exception("使用单位不能为空！"); 
        //用使用单位的数量乘以转换率得到标准单位数量
        String productuseqty=dm.getItemValue(row,"productuseqty");            
        // The use quantity must compare greater than zero, so "0" and "-2" are both rejected.
        if (DecimalHelper.comparaDecimal(productuseqty,"0")<=0) 
           throw new Exception("使用单位数量不能为空、零或负数！");  
        //检查该产品是否存在材料的BOM中
       SqlSelect sc=new SqlSelect("t_busi_bom_dtl");
       sc.addSelectcolumn("*");
       sc.where("materialid",productid);   
       sc.where("accountsetid",userinfo.getAccountsetid());
       DBTableModel dupdm=SqlExecHelper.doSelect(con, sc);
       if(dupdm!=null && dupdm.getRowCount()>0)
       {
         throw new Exception("产品已存在材料中，不能导入！");       
       }
        //辅助属性检查
      if (goodsinfo.getGoodsauxname().length()>0) {  
            String productauxcode = dm.getItemValue(row,"productauxcode");   
            String productauxname = dm.getItemValue(row,"productauxname");    
             if (productauxcode.equals("") || productauxcode.length()==0)
                throw new Exception("产品指定了辅助属性，辅助属性编码不能为空！");
             if (productauxname.equals("") || productauxname.length()==0)  
    	        throw new Exception("产品指定了辅助属性，辅助属性不能为空！");         
	    //统一描述 单多辅助属性的检查  
             checkAux(con,productauxcode,productauxname,goodsinfo.getGoodsauxname()); 
    } 
    
        //设置billno & accyear & accmonth & accountsetid & inputmanid & credate  
        TAccyearmonthInfo info=LogicmmHelper.getAccYearMonth(con, userinfo.getOperatedate(), userinfo.getAccountsetid());
        String billno="";
        if (info==null)
        {         
            dm.setItemValue(row,"accyear","");
            dm.setItemValue(row,"accmonth","");
            billno=BillNoService.getBillNo(con,"10",userinfo.getAccyear(),userinfo.getAccmonth(),userinfo.getAccountsetid());
        }
        else
        {
            String accyear=info.getAccyear();
            String accmonth=info.getAccmonth();
            dm.setItemValue(row,"accyear",accyear);
            dm.setItemValue(row,"accmonth",accmonth);
         
            billno=BillNoService.getBillNo(con,"10",accyear,accmonth,userinfo.getAccountsetid());
        }
         
        // Standard quantity is the use quantity times the unit's conversion rate, for example 3 ×
        // 12 = 36. It is an empty string if no rate is found.
        String productqty=helper.calQty(productuseunitid, productuseqty);         
        String productunitid=goodsinfo.getUnitid();
        dm.setItemValue(row,"accountsetid",userinfo.getAccountsetid());
        dm.setItemValue(row,"inputmanid",userinfo.getOperatorid());
        dm.setItemValue(row,"credate",userinfo.getOperatedate());
        dm.setItemValue(row,"billno",billno);
        dm.setItemValue(row,"productqty",productqty);
        dm.setItemValue(row,"productunitid",productunitid);
        // A new BOM is stored with usestatus "0".
        dm.setItemValue(row,"usestatus","0");   
        
        
        
    }    
    
//多个与单个统一描述 共用的部分
    private void checkAux(Connection con,String productauxcode,String productauxname,String auxname) throws Exception
    {  
        String classname="";
        String auxclassname="";
        DBTableModel dupdm=null;
        SqlSelect sc=null;
        // Codes and names are paired by position after splitting on "/". Each pair (code[m],
        // name[m]) must exist together in pub_goods_aux for the account set.
        String[] code=productauxcode.split("/");
        String[] name=productauxname.split("/"); 
        for(int m=0;m<code.length;m++){
           
	    sc=new SqlSelect("pub_goods_aux");
	    sc.addSelectcolumn("auxclassid");
	    sc.where("auxcode",code[m]);
	    sc.where("auxname",name[m]);
	    sc.where("accountsetid",accountsetid);
            dupdm=SqlExecHelper.doSelect(con, sc); 
            if(dupdm==null || dupdm.getRowCount()==0)
            {
             throw new Exception("辅助属性编码不存在，不能导入！");   
            }
		  String auxclassid=dupdm.getItemValue(0,"auxclassid");
			sc=new SqlSelect("pub_goods_auxclass");
			sc.addSelectcolumn("auxclassname");
			sc.where("auxclassid",auxclassid);
			sc.where("accountsetid",accountsetid);
			dupdm=SqlExecHelper.doSelect(con, sc); 
			// If no class row is found, auxclassname keeps the previous iteration's value, or ""
			// on the first pass.
			if(dupdm!=null && dupdm.getRowCount()>0){
                           auxclassname=dupdm.getItemValue(0,"auxclassname");
                        }
			   // Class names are joined with "," in code order. For example, codes "R/L" in
			   // classes Color and Size give "Color,Size", which must equal the goods' aux name
			   // exactly, including order.
			   if(m==code.length-1) {
			      classname=classname+auxclassname;     
			   } 
			   else classname=classname+auxclassname+",";
         }
   
  //辅助属性对应的大类与货品指定的辅助属性大类不匹配    
      if (classname.equals(auxname)==false) {
	  throw new Exception("辅助属性对应的大类与货品指定的辅助属性大类不匹配，不能导入！");   
      }
}        

  //设置一对多的表体行数据
  private void setEntryData(int row,DBTableModel dm,Connection con,TUserinfo userinfo,String exchange) throws Exception
  {
         //检查材料编码
          String materialid=dm.getItemValue(row,"materialid");
          
          GoodsInfo goodsinfo = GoodsService.getInfoById(con,userinfo.getAccountsetid(),materialid);         
          String materialuseunitid=dm.getItemValue(row,"materialuseunitid");  
          String materialuseqty=dm.getItemValue(row,"materialuseqty");      
          
        //检查该材料是否已作为产品存在
       SqlSelect sc=new SqlSelect("t_busi_bom");
       sc.addSelectcolumn("*");
       sc.where("productid",materialid);  
       sc.where("accountsetid",userinfo.getAccountsetid());    
       DBTableModel dupdm=SqlExecHelper.doSelect(con, sc);
       if(dupdm!=null && dupdm.getRowCount()>0)
       {
         throw new Exception("材料已存在产品中，不能导入！");       
       } 
         //materialqty & materialunitid & accountsetid
        if (materialid==null ||materialid.length()==0)
            
               throw new Exception("材料编码不能为空！"); 
        
            //检查使用单位
       if (materialuseunitid==null || materialuseunitid.length()==0)     
             throw new Exception("材料使用单位不能为空！");
 
     
       if (DecimalHelper.comparaDecimal(materialuseqty,"0")<=0)      	    
          throw new Exception("使用单位数量不能为空、零或负数！"); 
           
      // The material's standard quantity uses the same use-unit conversion as the master's
      // productqty.
      String goodsqty=helper.calQty(materialuseunitid, materialuseqty);         
      String unitid=goodsinfo.getUnitid();  
      
  //辅助属性检查
      if (goodsinfo.getGoodsauxname().length()>0) {         
        String materialauxcode = dm.getItemValue(row,"materialauxcode");    
        String materialauxname = dm.getItemValue(row,"materialauxname");    
         if (materialauxcode.equals("") || materialauxcode.length()==0)
		throw new Exception("材料指定了辅助属性，辅助属性编码不能为空！");
         if (materialauxname.equals("") || materialauxname.length()==0)  
		throw new Exception("材料指定了辅助属性，辅助属性不能为空！");         
	//统一描述 单多辅助属性的检查  
         checkAux(con,materialauxcode,materialauxname,goodsinfo.getGoodsauxname()); 
      }
         // The material unit is always the goods' base unit, whatever use unit was entered.
         dm.setItemValue(row,"materialqty",goodsqty);
	 dm.setItemValue(row,"materialunitid",unitid);
         dm.setItemValue(row,"accountsetid",userinfo.getAccountsetid());            
  }

}
