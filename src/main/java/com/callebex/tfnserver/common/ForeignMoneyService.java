/*
 * Lookups on pub_formoney. Three methods find an account set's currency id by a fixed fmflag
 * value, and the others read columns of one currency by fmid. When no row matches, each returns a
 * default: "" for ids and names, "1" for exchange, "0" for convertype and an empty or null model
 * for getForeignDbmodel. Only the first row is used when several rows match.
 */
package com.callebex.tfnserver.common;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.sql.Connection;

public class ForeignMoneyService {
	/**
	 * Matches fmflag "3" and returns the first row's fmid. The query sets no ordering, so when
	 * several rows match, which one comes first is up to the database.
	 */
	public static String getAllFmid(Connection con,String accountsetid) throws Exception{
		SqlSelect select = new SqlSelect("pub_formoney");
		select.addSelectcolumn("fmid");
		select.where.addSubcond(new SqlWheresubcond("fmflag", "=", "3", 0));
		select.where.addSubcond(new SqlWheresubcond("accountsetid", "=", accountsetid, 0));
		
		DBTableModel dm = SqlExecHelper.doSelect(con, select);
		String allfmid = "";
		if(dm!=null&&dm.getRowCount()>0){
			allfmid = dm.getItemValue(0, "fmid");
		}		
		return allfmid;
	}
	/**
	 * Same lookup as getAllFmid but with fmflag "2", and "" when no row matches.
	 */
	public static String getComFmid(Connection con,String accountsetid) throws Exception{
		SqlSelect select = new SqlSelect("pub_formoney");
		select.addSelectcolumn("fmid");
		select.where.addSubcond(new SqlWheresubcond("fmflag", "=", "2", 0));
		select.where.addSubcond(new SqlWheresubcond("accountsetid", "=", accountsetid, 0));
		
		DBTableModel dm = SqlExecHelper.doSelect(con, select);
		String zhfmid = "";
		if(dm!=null&&dm.getRowCount()>0){
			zhfmid = dm.getItemValue(0, "fmid");
		}
		return zhfmid;
	}
	/**
	 * Same lookup with fmflag "0", and "" when no row matches.
	 */
	public static String getCurFmid(Connection con,String accountsetid) throws Exception{
		SqlSelect select = new SqlSelect("pub_formoney");
		select.addSelectcolumn("fmid");
		select.where.addSubcond(new SqlWheresubcond("fmflag", "=", "0", 0));
		select.where.addSubcond(new SqlWheresubcond("accountsetid", "=", accountsetid, 0));
		
		DBTableModel dm = SqlExecHelper.doSelect(con, select);
		String curfmid = "";
		if(dm!=null&&dm.getRowCount()>0){
			curfmid = dm.getItemValue(0, "fmid");
		}
		return curfmid;
	}
	/**
	 * An unknown fmid yields "1" rather than an empty string. A row that exists returns its stored
	 * exchange value unchanged.
	 */
	public static String getExchange(Connection con,String fmid) throws Exception{
		SqlSelect select = new SqlSelect("pub_formoney");
		select.addSelectcolumn("exchange");
		select.where.addSubcond(new SqlWheresubcond("fmid", "=", fmid, 0));
		DBTableModel dm = SqlExecHelper.doSelect(con, select);
		String exchange = "1";
		if(dm!=null&&dm.getRowCount()>0){
			exchange = dm.getItemValue(0, "exchange");
		}
		return exchange;
	}
	/**
	 * Defaults to "0" when no row matches the fmid.
	 */
	public static String getConvertype(Connection con,String fmid) throws Exception{
		SqlSelect select = new SqlSelect("pub_formoney");
		select.addSelectcolumn("convertype");
		select.where.addSubcond(new SqlWheresubcond("fmid", "=", fmid, 0));
		DBTableModel dm = SqlExecHelper.doSelect(con, select);
		String convertype = "0";
		if(dm!=null&&dm.getRowCount()>0){
			convertype = dm.getItemValue(0, "convertype");
		}
		return convertype;
	}
	/**
	 * Defaults to "" when no row matches the fmid.
	 */
	public static String getFmname(Connection con,String fmid) throws Exception{
		SqlSelect select = new SqlSelect("pub_formoney");
		select.addSelectcolumn("fmname");
		select.where.addSubcond(new SqlWheresubcond("fmid", "=", fmid, 0));
		DBTableModel dm = SqlExecHelper.doSelect(con, select);
		String fmname = "";
		if(dm!=null&&dm.getRowCount()>0){
			fmname = dm.getItemValue(0, "fmname");
		}
		return fmname;
	}
	/**
	 * Selects every column and returns the model without checking its rows.
	 */
	public static DBTableModel getForeignDbmodel(Connection con, String fmid)throws Exception {
		SqlSelect select =new SqlSelect("pub_formoney");
		select.addSelectcolumn("*");
		select.where.addSubcond(new SqlWheresubcond("fmid", "=", fmid, 0));
		return SqlExecHelper.doSelect(con, select);
	}
}
