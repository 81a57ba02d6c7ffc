/*
 * Builds per-operator data-permission filters and operation checks from the auth tables through
 * the SqlSelect builder. Each public get*filter method first checks a per-account-set system
 * parameter and whether the operator is a system operator. If a filter applies, it asks a get*Auth
 * method for a group of OR conditions. That method gets its colon-joined values from
 * getAuthitemvalues, which reads the operator's own auth rows and uses group rows only when the
 * operator has none. Each query runs through SqlapiFactory.getDefault() on the caller's Connection
 * and closes its ResultSet in a finally block.
 */
package com.callebex.auth.server.enginer;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlWhereInsub;
import com.callebex.sqlserver.sqlapi.SqlWhereORsubcond;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.sqlserver.sqlapi.SqlapiIF;
import com.callebex.sqlserver.sqlapi.SqlwhereCondgroup;
import com.callebex.tfnserver.common.SysparamHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * Stateless apart from the shared instance, so one object can serve every caller.
 */
public class AuthEnginer implements AuthIF  {
	static Category logger = Category.getInstance(AuthEnginer.class);
	/**
	 * Created lazily by getInstance; the synchronized getter keeps concurrent first calls from
	 * making two instances.
	 */
	private static AuthEnginer instance = null;
	private AuthEnginer()
	{		
	}
	
	public synchronized static AuthEnginer getInstance()
	{
		if (instance == null)
		{
			instance = new AuthEnginer();
		}
		return instance;
			
	}	
	/**
	 * Returns null when no account filtering applies, otherwise a subquery of allowed account ids.
	 * Callers must treat null as "no restriction" rather than "nothing allowed".
	 */
	public SqlSelect getAccountfilter(Connection con,TUserinfo user)throws Exception 
	{
		// The || short-circuits, so the system-operator query runs only when parameter AG.03 is
		// "1" for the account set.
		if (isusedataauth(con,"AG.03",user.getAccountsetid()) == false||issysoper(con,user))
		{
			return null;
		}
		SqlwhereCondgroup conds = getAccountidAuth(con,user);
		SqlSelect select = new SqlSelect("T_GL_ACCOUNT");
		
		select.addSelectcolumn("accountid");
		select.where("accountsetid", user.getAccountsetid());
		// A null condition group means no usable grant, so the always-false 1 = 2 condition makes
		// the subquery return no ids, which denies everything instead of allowing everything.
		if (conds==null)
			select.where.addSubcond(new SqlWheresubcond("1", "=", "2", 0));
		else select.where.addSubcond(conds);
		return select;  
	}
	
	/**
	 * Unlike the other filters, this one checks no parameter and no system-operator membership.
	 * getCustomcodeAuth always returns null, so the result always carries 1 = 2 and matches no
	 * company.
	 */
	public SqlSelect getCustomerfilter(Connection con,TUserinfo user) 
	{ 
		SqlwhereCondgroup conds = getCustomcodeAuth(con,user);
		SqlSelect select = new SqlSelect("pub_company");		
		select.addSelectcolumn("companyid");
		if (conds==null)
			select.where.addSubcond(new SqlWheresubcond("1", "=", "2", 0));
		else
			select.where.addSubcond(conds);
		return select;  
	}
	/**
	 * Same pattern as getAccountfilter, gated by parameter AG.06 and returning goodsid values from
	 * pub_goods.
	 */
	public SqlSelect getGoodsfilter(Connection con,TUserinfo user)throws Exception 
	{
		if (isusedataauth(con,"AG.06",user.getAccountsetid())==false||issysoper(con,user)) 
			return null;
		SqlwhereCondgroup conds = getGoodsAuth(con,user);
		SqlSelect select = new SqlSelect("pub_goods");		
		select.addSelectcolumn("goodsid");
		if (conds==null)
			select.where.addSubcond(new SqlWheresubcond("1", "=", "2", 0));
		else
			select.where.addSubcond(conds);
		return select;  
	}
    /**
     * Gated by parameter AG.04; returns companyid values from pub_company restricted by the
     * company-code prefixes.
     */
    public SqlSelect getCompanyfilter(Connection con,TUserinfo user)throws Exception 
    {
    	if (isusedataauth(con,"AG.04",user.getAccountsetid())==false||issysoper(con,user)) 
    		return null;
		SqlwhereCondgroup conds = getCompanyAuth(con,user);
		SqlSelect select = new SqlSelect("pub_company");		
		select.addSelectcolumn("companyid");
		if (conds==null)
			select.where.addSubcond(new SqlWheresubcond("1", "=", "2", 0));
		else
			select.where.addSubcond(conds);
		return select;  
	}
    /**
     * Gated by parameter AG.05; builds its condition group from getDepartmentAuth.
     */
    public SqlSelect getDepartmentfilter(Connection con,TUserinfo user)throws Exception 
    {
    	if (isusedataauth(con,"AG.05",user.getAccountsetid())==false||issysoper(con,user)) 
    		return null;
		SqlwhereCondgroup conds = getDepartmentAuth(con,user);
		SqlSelect select = new SqlSelect("pub_company");		
		select.addSelectcolumn("companyid");
		if (conds==null)
			select.where.addSubcond(new SqlWheresubcond("1", "=", "2", 0));
		else
			select.where.addSubcond(conds);
		return select;  
	}
    /**
     * Gated by parameter AG.08; returns employeeid values matching the employee-code prefixes.
     */
    public SqlSelect getEmployeefilter(Connection con,TUserinfo user) throws Exception
    {
    	if (isusedataauth(con,"AG.08",user.getAccountsetid())==false||issysoper(con,user)) 
    		return null;
		SqlwhereCondgroup conds = getEmployeeAuth(con,user);
		SqlSelect select = new SqlSelect("pub_employee");		
		select.addSelectcolumn("employeeid");
		if (conds==null)
			select.where.addSubcond(new SqlWheresubcond("1", "=", "2", 0));
		else
			select.where.addSubcond(conds);
		return select;  
	}
	/**
	 * Gated by parameter AG.07; returns projectid values matching the project-code prefixes.
	 */
	public SqlSelect getProjectfilter(Connection con,TUserinfo user) throws Exception 
	{
		if (isusedataauth(con,"AG.07",user.getAccountsetid())==false||issysoper(con,user)) 
    		return null;
		SqlwhereCondgroup conds = getProjectAuth(con,user);
		SqlSelect select = new SqlSelect("pub_project");		
		select.addSelectcolumn("projectid");
		if (conds==null)
			select.where.addSubcond(new SqlWheresubcond("1", "=", "2", 0));
		else
			select.where.addSubcond(conds);
		return select; 
	}
	
	/**
	 * Same lookup as the three-argument overload with the argument order swapped. Failures are
	 * logged and turned into "", so callers cannot tell an error from an empty value.
	 */
	public String getAuthitemvalues(Connection con,TUserinfo user,String authname)
	{
		try {
			return getAuthitemvalues(con,authname,user);
		} catch (Exception e) {
			logger.error("error", e);
			return "";
		}
	}
	
	//得到按科目授权的条件
	//只处理like的情况
	public SqlwhereCondgroup getAccountidAuth(Connection con,TUserinfo user)
	{
		
		SqlwhereCondgroup sqlwheres = new SqlwhereCondgroup();
		SqlWheresubcond cond = null;
		String authitemvalue =null;
		try { 
			// A failed lookup returns null, which getAccountfilter turns into the deny-all 1 = 2
			// condition.
			authitemvalue = getAuthitemvalues(con,"按科目编码授权",user);
		} catch (Exception e) {
			logger.error("error", e);
			return null;
		}
		// Also rejects an empty string. Splitting "" would give one empty code, and its pattern
		// "%" would match every account.
		if (authitemvalue==null||authitemvalue.length()==0)
		{
			return null;			
		}
		// Example: "1001:5502" gives the codes 1001 and 5502.
		String[] accountcodes = authitemvalue.split(":");
		int i;
		for(i=0; i<accountcodes.length; i++)
		{
			String  accountcode = accountcodes[i];
			// Each code becomes a prefix match, so "1001" allows 1001, 100101 and so on. The OR
			// subconditions together allow any listed prefix.
			cond = new SqlWhereORsubcond("accountcode", "like", accountcode+"%", 1);
			sqlwheres.addCond(cond);
		}
		return sqlwheres;
	}
	
	/**
	 * 得到客户权限条件
	 */
	public SqlwhereCondgroup getCustomcodeAuth(Connection con,TUserinfo user)
	{
		return null;
	}
	/**
	 * 取得原始单位的权限条件
	 */
	public SqlwhereCondgroup getCompanyAuth(Connection con,TUserinfo user)
	{
		// Same shape as getAccountidAuth but without the empty-string check. A missing value or
		// any exception gives null.
		try {
			SqlwhereCondgroup sqlwheres = new SqlwhereCondgroup();
			SqlWheresubcond cond = null;
			String authitemvalue =null;
			
			authitemvalue = getAuthitemvalues(con,"按单位编码授权",user);
			if (authitemvalue==null)
				return null;
			String[] companycodes = authitemvalue.split(":");
			int i;
			for(i=0; i<companycodes.length; i++)
			{
				String  companycode = companycodes[i];
				// Example: a stored value "01:03" yields companycode like '01%' OR companycode
				// like '03%'.
				cond = new SqlWhereORsubcond("companycode", "like", companycode+"%", 1);
				sqlwheres.addCond(cond);
			}
			return sqlwheres;
		} catch (Exception e) {
			logger.error("error", e);
			return null;
		}
	}
	
	//取得原始部门的权限条件
	public SqlwhereCondgroup getDepartmentAuth(Connection con,TUserinfo user)
	{
		try {
			SqlwhereCondgroup sqlwheres = new SqlwhereCondgroup();
			SqlWheresubcond cond = null;
			String authitemvalue =null;
			
			authitemvalue = getAuthitemvalues(con,"按部门编码授权",user);
			
			if (authitemvalue==null)
				return null;
			String[] companycodes = authitemvalue.split(":");
			int i;
			for(i=0; i<companycodes.length; i++)
			{
				String  companycode = companycodes[i];
				// Filters on companycode with the department auth item's values, the same column
				// getCompanyAuth uses.
				cond = new SqlWhereORsubcond("companycode", "like", companycode+"%", 1);
				sqlwheres.addCond(cond);
			}
			return sqlwheres;
		} catch (Exception e) {
			logger.error("error", e);
			return null;
		}
	}
	
	/**
	 * Splits the employee auth item on ':' and adds an employeecode prefix match for each part;
	 * null when no rows exist or on error.
	 */
	public SqlwhereCondgroup getEmployeeAuth(Connection con,TUserinfo user)
	{
		try {
			SqlwhereCondgroup sqlwheres = new SqlwhereCondgroup();
			SqlWheresubcond cond = null;
			String authitemvalue =null;
			authitemvalue = getAuthitemvalues(con,"按职员编码授权",user);
			if (authitemvalue==null)
				return null;
			String[] empnos = authitemvalue.split(":");
			int i;
			for(i=0; i<empnos.length; i++)
			{
				String  empno = empnos[i];
				cond = new SqlWhereORsubcond("employeecode", "like", empno+"%", 1);
				sqlwheres.addCond(cond);
			}
			return sqlwheres;
		} catch (Exception e) {
			logger.error("error", e);
			return null;
		}
	}
	/**
	 * Same as getEmployeeAuth but for the goods auth item and the goodscode column.
	 */
	public SqlwhereCondgroup getGoodsAuth(Connection con,TUserinfo user)
	{
		try {
			SqlwhereCondgroup sqlwheres = new SqlwhereCondgroup();
			SqlWheresubcond cond = null;
			String authitemvalue =null;
			authitemvalue = getAuthitemvalues(con,"按货品编码授权",user);
			if (authitemvalue==null)
				return null;
			String[] goodsnos = authitemvalue.split(":");
			int i;
			for(i=0; i<goodsnos.length; i++)
			{
				String  goodsno = goodsnos[i];
				cond = new SqlWhereORsubcond("goodscode", "like", goodsno+"%", 1);
				sqlwheres.addCond(cond);
			}
			return sqlwheres;
		} catch (Exception e) {
			logger.error("error", e);
			return null;
		}
	}

	/**
	 * 取得是否有操作的权限，
	 */
	public boolean getOperateauth(Connection con,String authname,TUserinfo user)
	{
		// Returns true when no auth row exists for the item, true when any group row has "1", and
		// false otherwise or on error.
		try {
			String authitemvalue = getAuthitemvalue(con,authname,user);
			// A missing grant is read as permitted, so an operation stays open until a row for it
			// is stored.
			if(authitemvalue==null)
				return true;
			return authitemvalue.equals("1");			
		} catch (Exception e) {
			logger.error("error", e);
			return false;
		} 
		
	}
	
	/**
	 * Splits the project auth item on ':' and adds a projectcode prefix match for each part.
	 */
	public SqlwhereCondgroup getProjectAuth(Connection con,TUserinfo user)
	{
		try {
			SqlwhereCondgroup sqlwheres = new SqlwhereCondgroup();
			SqlWheresubcond cond = null;
			String authitemvalue =null;
			authitemvalue = getAuthitemvalues(con,"按项目编码授权",user);
			if (authitemvalue==null)
				return null;
			String[] projectcodes = authitemvalue.split(":");
			int i;
			for(i=0; i<projectcodes.length; i++)
			{
				String  projectcode = projectcodes[i];
				cond = new SqlWhereORsubcond("projectcode", "like", projectcode+"%", 1);
				sqlwheres.addCond(cond);
			}
			return sqlwheres;
		} catch (Exception e) {
			logger.error("error", e);
			return null;
		}
	}
	
	/**
	 * Unlike the code-based methods, report ids match exactly with "=" rather than as prefixes.
	 * getReportAuth is not part of AuthIF.
	 */
	public SqlwhereCondgroup getReportAuth(Connection con,TUserinfo user)
	{
		try {
			SqlwhereCondgroup sqlwheres = new SqlwhereCondgroup();
			SqlWheresubcond cond = null;
			String authitemvalue =null;
			authitemvalue = getAuthitemvalues(con,"财务报表授权",user);
			if (authitemvalue==null)
				return null;
			String[] reportids = authitemvalue.split(":");
			int i;
			for(i=0; i<reportids.length; i++)
			{
				String  reportid = reportids[i];
				cond = new SqlWhereORsubcond("report_id", "=", reportid, 0);
				sqlwheres.addCond(cond);
			}
			return sqlwheres;
		} catch (Exception e) {
			logger.error("error", e);
			return null;
		}
	}
	//得到管理报表的授权组
	public Vector<String> getManagerReportAuth(Connection con,TUserinfo user)
	{
		// Returns the colon-separated values as a list in stored order, or null when no rows exist
		// or on error.
		String authname = "管理报表授权";
		try {
			String authitemvalue = getAuthitemvalues(con,authname,user);
			if (authitemvalue==null)
				return null;
			String[] reportnames = authitemvalue.split(":");
			Vector<String> vec = new Vector<String>();
			int i = 0;
			for (i=0; i<reportnames.length; i++)
			{
				vec.add(reportnames[i]);
			}
			return vec;
		} catch (Exception e) {
			logger.error("error", e);
			return null;
		}
		
	}
	/**
	 * 取得权限组的权限值，任一组的值为1即返回1
	 */
	public String getAuthitemvalue(Connection con,String authname,TUserinfo user)throws Exception
    {
        // Reads only group-level rows for this account set and item, limited to account sets and
        // groups the operator belongs to.
        SqlSelect select = new SqlSelect("nfn_group_auth");
        select.addSelectcolumn("authitemvalue");
        
        select.where("accountsetid", user.getAccountsetid());
        select.where("authitemname", authname);
        // Descending order makes row 0 the largest value, which is returned when no row equals
        // "1".
        select.orderDesc("authitemvalue");
        
        // Both IN subqueries use operatorid, so rows are kept only when their accountsetid and
        // groupid both belong to the operator.
        SqlWhereInsub accountsetsub = new SqlWhereInsub();
        accountsetsub.setColumnname("accountsetid");
        SqlSelect subselect = new SqlSelect("nfn_operator_accountset");
        accountsetsub.setSubSelect(subselect);
        subselect.addSelectcolumn("accountsetid");
        subselect.where("operatorid",user.getOperatorid());
        select.where.addInsub(accountsetsub);
        
        accountsetsub = new SqlWhereInsub();
        accountsetsub.setColumnname("groupid");
        subselect = new SqlSelect("nfn_operator_group");
        accountsetsub.setSubSelect(subselect);
        subselect.addSelectcolumn("groupid");
        subselect.where("operatorid",user.getOperatorid());
        select.where.addInsub(accountsetsub);
        
        ResultSet rs = null;
        try
        {
        	SqlapiIF sql =SqlapiFactory.getDefault();
        	rs = sql.execSelect(con, select);
            DBTableModel dm = sql.createFromRS(rs);
            // null means no group grants the item at all; getOperateauth treats that as permitted.
            if (dm.getRowCount() == 0)
                return null;
            int row;
        	// Any group with "1" wins. Example: values "1" and "0" return "1" whatever their
        	// order.
        	for(row = 0;row < dm.getRowCount();row++)
        	{
        		if(dm.getItemValue(row, "authitemvalue").equals("1"))
        		{
        			return "1";
        		}
        	}
        	// With no "1" present, the value of the first row in descending order is returned.
        	return dm.getItemValue(0, "authitemvalue");
        }finally
        {
        	if (rs != null) {
        		try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
        		
        	}
        }
    }
	
	
	/**
	 * 取得权限值.
	 */
	 public String getAuthitemvalues(Connection con,String authname,TUserinfo user)throws Exception
    {
		//先判断操作员自身的权限
		
    	SqlSelect select = new SqlSelect("t_operator_auth");
        // Operator-level rows take full precedence: if any exist, group rows are never read.
        select.addSelectcolumn("authitemvalue");
                        
        select.addSelectcolumn("authitemname");
        select.where("accountsetid", user.getAccountsetid());
        select.where("operatorid", user.getOperatorid());
        select.where("authitemname", authname);        
        // Sorts the operator's own values in descending order before they are joined.
        select.orderDesc("authitemvalue");
        
        ResultSet rs = null;
        DBTableModel dm = null;
        try
        {
        	SqlapiIF sql =SqlapiFactory.getDefault();
        	rs = sql.execSelect(con, select);
        	dm = sql.createFromRS(rs);
        }finally
        {
	    	if (rs != null) {
	    		try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
    		}
        }
        //经过上面的判断，还没有权限，就要判断权限组权限：
        if(dm==null || dm.getRowCount()==0)
        	{
        	// Group fallback: rows for this item in any group the operator belongs to, within
        	// account sets the operator is linked to.
        	select = new SqlSelect("nfn_group_auth");
	        select.addSelectcolumn("authitemvalue");	        
	        select.where("accountsetid", user.getAccountsetid());
	        select.where("authitemname", authname);      
	        
	        SqlWhereInsub accountsetsub = new SqlWhereInsub();
	        accountsetsub.setColumnname("accountsetid");
	        // Membership here comes from t_sys_operator_accountset and t_sys_operator_to_grp, the
	        // same tables issysoper uses.
	        SqlSelect subselect = new SqlSelect("t_sys_operator_accountset");
	        accountsetsub.setSubSelect(subselect);
	        subselect.addSelectcolumn("accountsetid");
	        subselect.where("operatorid",user.getOperatorid());
	        select.where.addInsub(accountsetsub);
	        
	        accountsetsub = new SqlWhereInsub();
	        accountsetsub.setColumnname("groupid");
	        // The group subquery selects grpid to match the groupid column of nfn_group_auth.
	        subselect = new SqlSelect("t_sys_operator_to_grp");
	        accountsetsub.setSubSelect(subselect);
	        subselect.addSelectcolumn("grpid");
	        subselect.where("operatorid",user.getOperatorid());
	        select.where.addInsub(accountsetsub);
	        
	        //科目编码要按相反的顺序
        	if (authname.equals("按科目编码授权"))
        		select.orderAsc("authitemvalue");
        
	        // Cleared so the finally block below cannot close the first, already closed ResultSet
	        // again.
	        rs = null;
	        try
	        {
	        	SqlapiIF sql =SqlapiFactory.getDefault();
	        	rs = sql.execSelect(con, select);
	        	dm = sql.createFromRS(rs);
	        }finally
	        {
		    	if (rs != null) {
		    		try {
						rs.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
	    		}
	        }
        	}
        
        // null (not "") signals that neither operator nor group rows exist; the get*Auth methods
        // rely on this.
        if (dm.getRowCount() == 0)
            return null;
        // Joins every row's value with ':', for example rows "1001" and "1002" give "1001:1002",
        // which the get*Auth methods split again.
        StringBuffer sb = new StringBuffer();
        int r;
        for(r=0;r<dm.getRowCount();r++)
        {
        	if (sb.length()>0)
        		sb.append(":");
        	sb.append(dm.getItemValue(r,"authitemvalue"));
        }
        return sb.toString();
    }
	 
	 /**
	  * Returns every auth row (value and item name) for the operator's account set, or null if
	  * none exist.
	  */
	 public DBTableModel getAllOperateauth(Connection con,TUserinfo user)throws Exception
	    {
	    	SqlSelect select = new SqlSelect("t_operator_auth");
	        select.addSelectcolumn("authitemvalue");
	                        
	        select.addSelectcolumn("authitemname");
	        select.where("accountsetid", user.getAccountsetid());
	        select.where("operatorid", user.getOperatorid());
	        select.orderDesc("authitemvalue"); 
	        
	        ResultSet rs = null;
	        DBTableModel dm = null;
	        try
	        {
	        	SqlapiIF sql =SqlapiFactory.getDefault();
	        	rs = sql.execSelect(con, select);
	        	dm = sql.createFromRS(rs);
	        	// Any operator-level row means group rows are skipped for all items, not just for
	        	// items the operator lacks.
	        	if(dm.getRowCount()>0) return dm;
	        }finally
	        {
		    	if (rs != null) {
		    		try {
						rs.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
	    		}
	        }
	        //如果没有找到权限，就再找权限组的权限
	        select = new SqlSelect("nfn_group_auth");
	        // Group fallback covers all item names, again limited by the operator's account-set
	        // and group membership.
	        select.addSelectcolumn("authitemvalue");
	        select.addSelectcolumn("authitemname");
	        select.where("accountsetid", user.getAccountsetid());
	        // Rows from different groups for the same item can both appear; callers see them in
	        // descending value order.
	        select.orderDesc("authitemvalue");
	        
	        SqlWhereInsub accountsetsub = new SqlWhereInsub();
	        accountsetsub.setColumnname("accountsetid");
	        SqlSelect subselect = new SqlSelect("t_sys_operator_accountset");
	        accountsetsub.setSubSelect(subselect);
	        subselect.addSelectcolumn("accountsetid");
	        subselect.where("operatorid",user.getOperatorid());
	        select.where.addInsub(accountsetsub);
	        
	        accountsetsub = new SqlWhereInsub();
	        accountsetsub.setColumnname("groupid");
	        subselect = new SqlSelect("t_sys_operator_to_grp");
	        accountsetsub.setSubSelect(subselect);
	        subselect.addSelectcolumn("grpid");
	        subselect.where("operatorid",user.getOperatorid());
	        select.where.addInsub(accountsetsub);
	        
	        rs = null;
	        try
	        {
	        	SqlapiIF sql =SqlapiFactory.getDefault();
	        	rs = sql.execSelect(con, select);
	        	dm = sql.createFromRS(rs);
	        }finally
	        {
		    	if (rs != null) {
		    		try {
						rs.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
	    		}
	        }
	        // null rather than an empty model when neither level has rows.
	        if (dm.getRowCount() == 0)
	            return null;
	        return dm;
	    }
	 
	/**
	 * True only when the system parameter's value is exactly "1" for the given account set.
	 */
	public boolean isusedataauth(Connection con,String parmcode,String accountsetid) throws Exception
	{
		String paramvalue = SysparamHelper.getParamValue(con,parmcode,accountsetid);
		if( paramvalue.equals("1")  ) return true;
		else return false;
	}
	//判断是不是系统操作员，如果是，就不用过滤
	public boolean issysoper(Connection con,TUserinfo user) throws Exception
	{
		  // An operator counts as a system operator when linked to group id "0"; every filter
		  // except getCustomerfilter then returns null.
		  SqlSelect select = new SqlSelect("t_sys_operator_to_grp");
	      select.addSelectcolumn("*");
	      select.where("grpid","0");
	      select.where("operatorid",user.getOperatorid());
	      ResultSet rs = null;
	      DBTableModel dm;
	      try
	      {
	     	SqlapiIF sql =SqlapiFactory.getDefault();
	     	rs = sql.execSelect(con, select);
	     	dm = sql.createFromRS(rs);
	     	// Any matching row is enough; the selected columns are not read.
	     	if(dm==null ||dm.getRowCount()==0)
	     		return false;
	     	else
	     		return true;
	      }finally
	      {
		      	if (rs != null) {
		      		try {
						rs.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
	      		}
		     }
	}
	
}
