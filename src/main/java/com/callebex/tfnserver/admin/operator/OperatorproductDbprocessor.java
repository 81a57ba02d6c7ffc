/*
 * Serves two client commands on the operator-to-product table: one returns an operator's product
 * rows, the other replaces all of them. Each handler opens its own connection, then commits or
 * rolls back and closes it in finally. A failure inside the try becomes a "-ERROR:" response
 * instead of an exception. Saving deletes the operator's rows, checks per-product licence counts
 * on the same connection, writes the client's model and commits. It then reloads
 * OperatorProductManager so later queries see the new assignments.
 */
package com.callebex.tfnserver.admin.operator;

import com.callebex.auth.client.enginer.Products;
import com.callebex.auth.server.enginer.OperatorProductManager;
import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.utils.DecimalHelper;
import com.callebex.npserver.server.RequestProcessorAdapter;
import com.callebex.sqlserver.sqlapi.SqlDelete;
import com.callebex.sqlserver.sqlapi.SqlJoinSelect;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlTable;
import com.callebex.sqlserver.sqlapi.SqlWhereJoincond;
import com.callebex.sqlserver.sqlapi.SqlWherecolumn;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.sqlserver.sqlapi.SqlapiIF;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Category;

public class OperatorproductDbprocessor extends RequestProcessorAdapter {
	protected Category logger = Category
	.getInstance(OperatorproductDbprocessor.class);
	
	@Override
	public int process(TUserinfo userinfo, ClientRequest req,  ServerResponse resp) throws Exception {
		String cmd=req.getCommand();
		if (cmd.equals("查询操作员可使用的产品")){
			queryData( userinfo,  req,  resp);
		}
		else if (cmd.equals("保存操作员可使用的产品")){
			doSavedata( userinfo,  req,  resp);
		}
		return 0;
	}
	protected String getTablename(){
		return "t_sys_operator_prod";
	}
	protected void queryData(TUserinfo userinfo, ClientRequest req,ServerResponse resp) throws Exception{
		Connection con=getConnection();
		// The query request carries its parameters at index 1, while the save request has the data
		// model at 1 and the parameters at 2.
		ParamCommand pcmd=(ParamCommand)req.commandAt(1);	
		String operatorid=pcmd.getValue("operatorid");		

		SqlSelect select=new SqlSelect(this.getTablename());
		select.addSelectcolumn("*");
		select.where.addSubcond(new SqlWheresubcond("operatorid","=",operatorid,0));
		SqlapiIF sql=SqlapiFactory.getDefault();

		ResultSet rs=null;
		try{		
			rs=sql.execSelect(con,select);
			DBTableModel tmpdm=sql.createFromRS(rs);
		    // Keeps only rows that OperatorProductManager still reports for this operator,
		    // removing the others from the model in place.
		    for (int row=0;row<tmpdm.getRowCount();row++)
		    {
			    String productid = tmpdm.getItemValue(row, "productid");
			    if (!OperatorProductManager.getInstance(userinfo,con).hasOperator(productid, operatorid))
			    {
			       tmpdm.removeRow(row);
			       // Stepping the index back re-reads the row that shifted into the removed slot.
			       // For example, with rows 0 to 2 where row 1 is removed, old row 2 becomes row 1
			       // and is checked next instead of being skipped.
			       row --;
			    }
		    }
			DataCommand dcmd=new DataCommand();
			dcmd.setDbmodel(tmpdm);
			resp.addCommand(new StringCommand("+OK"));
			resp.addCommand(dcmd);
			con.commit();

		}catch(Exception e){
			con.rollback();
			logger.error("error", e);
			resp.addCommand(new StringCommand("-ERROR:"+e.getMessage()));
		}finally{
			if (con!=null)
			{ 
				try {
					con.close();
				} catch (SQLException  e) {
					e.printStackTrace();
				}
			}
			if (rs!=null)
			{
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	protected void doSavedata(TUserinfo userinfo, ClientRequest req,ServerResponse resp) throws Exception{
	    Connection con=getConnection();
		DataCommand dc=(DataCommand)req.commandAt(1);
		DBTableModel dm=dc.getDbmodel();
		ParamCommand pcmd=(ParamCommand)req.commandAt(2);	
		String operatorid=pcmd.getValue("operatorid");		
		SqlDelete delete=new SqlDelete();
		delete.table=new SqlTable("t_sys_operator_prod");
		delete.where.addSubcond(new SqlWheresubcond("operatorid","=",operatorid,0));
		SqlapiIF sql=SqlapiFactory.getDefault();
		try{
			// The delete runs first, so checkMaxUser's count on this uncommitted transaction
			// leaves out this operator's old rows.
			sql.execDelete(con, delete);
			// 检查最大授权数,如果人员权限分配的太多了,就不能保存了.
            checkMaxUser(con,req,userinfo);	 

			// Source and target table names are the same table.
			sql.saveDbmodel(con, dm, this.getTablename(), this.getTablename());
			con.commit();
			OperatorProductManager.getInstance(userinfo,con).reload();
			resp.addCommand(new StringCommand("+OK"));	
		}catch(Exception e){
			logger.error("error", e);
			try {
				// Rolling back undoes the delete when the count check or the save fails, so the
				// old assignments remain.
				con.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}			
			resp.addCommand(new StringCommand("-ERROR:"+e.getMessage()));	
		}finally{
			if (con!=null)
			{ 
				try {
					con.close();
				} catch (SQLException  e) {
					e.printStackTrace();
				}
			}
			
		}
	}
	
	/**
	 * Throws on the first product over its limit, which doSavedata turns into an error response.
	 * The join counts current assignments per product among operators of the caller's account
	 * group. The view count adds that group's operators with grpid 0 who are not account-group
	 * admins.
	 */
	private void checkMaxUser(Connection con, ClientRequest req, TUserinfo userinfo) throws Exception{
        DataCommand dcmd=(DataCommand)req.commandAt(1);
        DBTableModel dm=dcmd.getDbmodel();
        dm.sort("productid:asc");
        SqlJoinSelect jselect=new SqlJoinSelect();
        jselect.addTable(new SqlTable("t_sys_operator_prod a"));
        jselect.addTable(new SqlTable("t_sys_operator b"));
        jselect.addSelectcolumn("count(*) c ");
        jselect.addSelectcolumn("a.productid ");
        jselect.where.addJoincond(new SqlWhereJoincond(new SqlWherecolumn("a.operatorid"),new SqlWherecolumn("b.operatorid"),true));
        jselect.where("b.accgrpid",userinfo.getAccgrpid());
		jselect.group("a.productid");
		jselect.orderAsc("a.productid");
		SqlSelect sc = new SqlSelect("t_sys_operator_to_grp_v");
		sc.addSelectcolumn("count(*) count");
		sc.where("accgrpid",userinfo.getAccgrpid());
		sc.where("grpid","0");
		sc.where("nvl(isaccgrpadmin,0)","0");
		
		DBTableModel gdm = SqlExecHelper.doSelect(con,sc);
		String gc="";
		// gc stays an empty string when the view returns no row.
		if (gdm!=null&&gdm.getRowCount()>0){
			gc = gdm.getItemValue(0,"count");
		}
        DBTableModel countdm=super.execSelect(con,jselect);
        
        for (int row=0;row<dm.getRowCount();row++){
	        String productid = dm.getItemValue(row,"productid");
			int maxcount = OperatorProductManager.getInstance(userinfo,con).getMaxUser(productid);
			int r = countdm.searchColumnvalue("productid",productid);
			// A product with no current assignments is blocked only when its limit is 0, and gc is
			// not added in this branch.
			if (r<0){
				// 还没有操作员使用此产品时,只有授权数为0才不能保存
				if (maxcount==0){
					throw new Exception(Products.getInstance().getProductName(productid)+"的授权数为0!");
				}
			}else{
				int nowcount = Integer.parseInt(DecimalHelper.add(countdm.getItemValue(r,"c"),gc,0));
				// The count excludes this operator, so reaching the limit means there is no slot
				// left. For example, maxcount 5 with 3 assigned plus gc 2 gives 5, and the save is
				// rejected.
				if (nowcount>=maxcount){
					throw new Exception(Products.getInstance().getProductName(productid)+"的最大授权数是"+maxcount+",不能超过最大授权数!");
				}
			}        	
        }	
	}

}
