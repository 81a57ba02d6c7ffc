package com.callebex.tfnserver.common;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.sql.Connection;

/**
 *
 * <p>Description: 系统参数 </p>
 *
 */
public class SysparamHelper {

    /**
     * 得到特定参数值
     * @param con Connection
     * @param paramcode String
     * @param accountsetid String
     * @return String
     */
    public static String getParamValue(Connection con,String paramcode,String accountsetid) throws Exception{

        // One value per paramcode and account set. When no row is found the result is "", never
        // null, so callers must handle "" before parsing.
        SqlSelect select = new SqlSelect("t_sys_param");
        select.addSelectcolumn("paramvalue");
        select.where.addSubcond(new SqlWheresubcond("paramcode","=",paramcode,1));
        select.where.addSubcond(new SqlWheresubcond("accountsetid","=",accountsetid,0));
        DBTableModel dm = SqlExecHelper.doSelect(con,select);
        if (dm==null || dm.getRowCount()==0){
            return "";
        }
        else{
            return dm.getItemValue(0,"paramvalue");
        }
    }

    /**
     * 得到数量精度
     * @param con Connection
     * @param accountsetid String
     * @return String
     */
    public static String getQtyScale(Connection con,String accountsetid) throws Exception{
        // The quantity scale is returned as text from parameter "AG.01", or "" when it is not set.
        return getParamValue(con,"AG.01",accountsetid);
    }

    /**
     * 得到当前会计期间
     * @param con Connection
     * @param accountsetid String
     * @return String
     */
    public static String getCurrMonth(Connection con,String accountsetid) throws Exception{
        // The current period is returned as text from parameter "GL.02", or "" when it is not set.
        return getParamValue(con,"GL.02",accountsetid);
    }

    /**
     * 得到计价精度(系统内固定value)
     * @param con Connection
     * @param accountsetid String
     * @return String
     */
    public static String getPriceScale(Connection con,String accountsetid) throws Exception{
        // Always "10". No query is made, and con and accountsetid do not affect the result.
        return "10";
    }
}
