/*
 * Reports each product's purchased and remaining client seats. process sends the one command it
 * recognises to queryData. queryData loads the product table, builds a four-column reply model,
 * and counts each product's rows in t_sys_operator_prod. The reply is "+OK" plus the model, or an
 * "-ERROR:" message; the connection is committed or rolled back and closed in finally.
 */
package com.callebex.tfnserver.admin.qryclinum;

import com.callebex.auth.server.enginer.OperatorProductManager;
import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.utils.DecimalHelper;
import com.callebex.npserver.server.RequestProcessorAdapter;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.sql.Connection;
import java.util.Vector;

public class QryClinumDbprocessor extends RequestProcessorAdapter{
  
	/**
	 * Any other command is ignored, and 0 is returned even when the query failed, since failures
	 * are reported inside resp.
	 */
	public int process(TUserinfo userinfo, ClientRequest req,
			           ServerResponse resp) throws Exception {
		String cmd = req.getCommand();
		if(cmd.equals("tfn:查询授权站点数")){
			queryData(userinfo,req,resp);
		}
		
		return 0;
	}
	/**
	 * 查询数据
	 * @param userinfo
	 * @param req
	 * @param resp
	 * @throws Exception
	 */
	private void queryData(TUserinfo userinfo, ClientRequest req,
			               ServerResponse resp) throws Exception{
		
		Connection con = null;
		try{
			con = this.getConnection();
			
			DBTableModel dm = OperatorProductManager.getInstance(userinfo, con).getallproddm();

			DBTableModel retdm = new DBTableModel(QryClinumDbprocessor.createCols());
			retdm.bindMemds(dm);
			if(retdm != null && retdm.getRowCount() > 0){
				for(int i = 0 ; i < retdm.getRowCount() ; i ++){
					 String productid = retdm.getItemValue(i,"productid");
					 // clientcount is read from dm with the same row index i used on retdm, so the
					 // loop relies on both models listing products in the same order.
					 String clientcount = dm.getItemValue(i,"clientcount");
					 retdm.setItemValue(i,"clientnum",clientcount);
					 String useclient = getUseClient(con ,productid);
					 //剩余站点=授权站点-使用站点
					 String remnum = DecimalHelper.sub(clientcount,useclient,0);
					 // A negative difference, such as 10 purchased and 12 in use giving -2, is
					 // stored as 0.
					 if(DecimalHelper.comparaDecimal(remnum,"0")<0){
					     remnum = "0";
					 }
					 retdm.setItemValue(i,"remnum",remnum);
				}
			}
			DataCommand dcmd = new DataCommand();
			dcmd.setDbmodel(retdm);
			
			resp.addCommand(new StringCommand("+OK"));
			resp.addCommand(dcmd);
			
			// If commit itself throws, resp already holds "+OK" and the data, and the catch
			// appends the error message after them.
			con.commit();		
		}catch(Exception e){
			if(con != null){
				con.rollback();
			}
			logger.error("error",e);
			resp.addCommand(new StringCommand("-ERROR:" + e.getMessage()));
		}finally{
			if(con != null){
				con.close();
			}
		}
	}
	
	/**
	 * 获取使用站点
	 * @param con
	 * @param productid
	 * @return
	 * @throws Exception
	 */
	private String getUseClient(Connection con,String productid) throws Exception{
		SqlSelect select = new SqlSelect("t_sys_operator_prod");
		select.column(" count(*) c ");
		select.where.addSubcond(new SqlWheresubcond("productid","=",productid,0));
		
		DBTableModel countdm = SqlExecHelper.doSelect(con,select);
		String useclient = "";
		if(countdm!=null && countdm.getRowCount() > 0){
			
			useclient = countdm.getItemValue(0,"c");
		}
		return useclient;
	}

	
	/**
	 * 创建列对象数组
	 * @return
	 */
	static Vector<DBColumnDisplayInfo> createCols(){
		Vector<DBColumnDisplayInfo> cols = new  Vector<DBColumnDisplayInfo>();
		DBColumnDisplayInfo col = null;
		
		col = new DBColumnDisplayInfo("productid", "varchar", "产品ID");
		cols.add(col);

		col = new DBColumnDisplayInfo("productname", "varchar", "产品名称");
		cols.add(col);
		
		col = new DBColumnDisplayInfo("clientnum", "number", "购买站点");
		cols.add(col);
		
	    col = new DBColumnDisplayInfo("remnum", "number", "剩余站点");
		cols.add(col);
	
		return cols;
	}
    
	
	
}
