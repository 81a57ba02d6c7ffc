/*
 * Runs client-supplied SQL under the "远程执行SQL" command, either as free text or as a stored
 * procedure call. process reads the mode from command 1 and the payload from command 2, then
 * passes one shared connection to onExec or onProc. Everything in one request commits together at
 * the end. Any exception rolls back and replies with the exception message. onExec splits and
 * classifies statements, delegates to onExecQuery, onExecupdate or onExecment, and replies with
 * "+OK", a status text and any query results.
 */
package com.callebex.tfnserver.admin.sqltool;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.RequestProcessorAdapter;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Vector;

import org.apache.log4j.Category;

public class SqlToolProcessor extends RequestProcessorAdapter{

    /**
     * Each execution helper logs the statement text at debug level before running it.
     */
    Category logger = Category.getInstance(SqlToolProcessor.class);
  
    static String COMMAND = "远程执行SQL";
    
    @Override
    public int process(TUserinfo userinfo, ClientRequest req, ServerResponse resp)
            throws Exception {
        String cmd = req.getCommand();
        
        // Other commands return -1 without touching resp; a matched command returns 0 even when
        // execution failed.
        if (!COMMAND.equals(cmd)) {
            return -1;
        }
        
        // Mode "exec" expects SQL text in command 2 and "proc" a DataCommand; any other mode runs
        // nothing, adds nothing to resp, and still commits.
        String type = ((StringCommand)req.commandAt(1)).getString();
        
        Connection con = null;
        try{
            con = this.getConnection();
            
            if (type.equals("exec")) {
                String text = ((StringCommand)req.commandAt(2)).getString();
                onExec(con, text, resp);
            }
            else if (type.equals("proc")) {
                DBTableModel dm = ((DataCommand)req.commandAt(2)).getDbmodel();
                onProc(con, dm, resp);
            }
            
            con.commit();
        }catch(Exception e){
            if(con != null){
                con.rollback();
            }
            e.printStackTrace();
            logger.error(e);
            resp.addCommand(new StringCommand(e.getMessage()));
        }finally{
            if(con != null){
                con.close();
            }
        }
        
        return 0;
    }

    /**
     * Runs the statements in order on con; the reply's status text describes only the last
     * executed statement, followed by one DataCommand per select in the order they ran.
     */
    private void onExec(Connection con, String text, ServerResponse resp) throws Exception {
    	String[] sqls = null;
    	
    	// create 语句整体执行，不按分号拆分
    	
    	if(text.trim().toLowerCase().startsWith("create")){
    		// Text beginning with create runs as one statement, so inner semicolons stay intact;
    		// split drops trailing empty pieces, and blank inner ones are skipped below.
    		sqls= new String[] { text };
    	}else{
    		sqls = text.split(";");
    	}
    	String sql = null;
    	
    	String info = null;
    	//结果集
    	Vector<DBTableModel> resultvec = new Vector<DBTableModel>();
    	//表名集
    	Vector<String> tabnamevec = new Vector<String>();
    	//查询结果集
    	DBTableModel resultdbmodel = null;
    	
    	//操作结果：true 成功，false ：执行失败
    	boolean issucc = true;
    	for(int i=0;i < sqls.length; i++){
    		issucc = true;
    		sql = sqls[i];

    		if(sql==null || sql.length() == 0 || sql.trim().length() == 0){
    			continue;
    		}
    		// 换行与制表符作为空格，语句前后的空白去掉；只按小写比较语句开头，字符串值保持原样
    		sql = sql.replace("\n"," ");
    		sql = sql.replace("\t"," ");
    		sql = sql.trim();
    		String head = sql.toLowerCase();

    		// Matching is by prefix only: "select 1; update t set a=1" yields one result model and
    		// the text "更新记录N行". Statements with any other prefix are skipped silently and leave
    		// info unchanged.
    		if(head.startsWith("select")){
        		resultdbmodel = onExecQuery(con, sql);
        		resultvec.add(resultdbmodel);
        		info = "查询记录"+resultdbmodel.getRowCount()+"行";
        	}
        	else if (head.startsWith("update")) {
        		int count = onExecupdate(con, sql);
        		info = "更新记录"+count+"行";
        	}
        	else if(head.startsWith("delete")){
        		issucc = onExecment(con, sql);
        		info = "删除成功";
        	}else if(head.startsWith("insert")){
        		issucc = onExecment(con, sql);
        		info = "插入成功";
        	}else if(head.startsWith("alter")){
        		issucc = onExecment(con, sql);
        		info = "操作成功";
        	}else if(head.startsWith("create")){
        		issucc = onExecment(con, sql);
        		info = "创建成功";
        	}else if(head.startsWith("drop")){
        		issucc = onExecment(con, sql);
        		info = "删除成功";
        	}
    		// onExecment signals failure by returning false after rolling back, so this throw
    		// stops the remaining statements and process rolls back again.
    		if(!issucc){
    			throw new Exception("执行失败："+sql);
    		}
    	}
    	
    	resp.addCommand(new StringCommand("+OK"));
    	resp.addCommand(new StringCommand(info));
    	
    	for(DBTableModel dm : resultvec){
    		DataCommand dc = new DataCommand();
        	dc.setDbmodel(dm);
        	resp.addCommand(dc);
    	}
    	
    	resultvec.clear();
    	tabnamevec.clear();
    }

	/**
	 * Converts the result set into a table model through SqlapiFactory; the result set and
	 * statement are closed in finally even if conversion throws.
	 */
	private DBTableModel onExecQuery(Connection con, String sql) throws Exception {
		DBTableModel resultdm = null;
		Statement st = null;
		ResultSet rs = null;
		try{
			logger.debug("sqltool execquery: " +sql);
			st = con.createStatement();
			rs = st.executeQuery(sql);
			if (rs != null) {
				resultdm = SqlapiFactory.getDefault().createFromRS(rs);
			}
		}finally{
			if(rs != null){rs.close();}
			if(st != null){st.close();}
		}
		return resultdm;
	}

	/**
	 * A failure is swallowed after rolling back and printing the trace, and is signalled only by
	 * returning false.
	 */
	private boolean onExecment(Connection con, String sql) throws Exception {
		Statement stmt = null;
		try{
			logger.debug("sqltool execute："+ sql);
			stmt = con.createStatement();
			stmt.execute(sql);
		}catch(Exception e){
			con.rollback();
			e.printStackTrace();
			return false;
		}finally{
			if(stmt != null){
				stmt.close();
			}
		}
		return true;
	}
	
	/**
	 * Unlike onExecment, an error here is rethrown after the rollback, so process replies with its
	 * message.
	 */
	private int onExecupdate(Connection con, String sql) throws Exception {
		Statement stmt = null;
		int count = 0;
		try{
			logger.debug("sqltool execute："+ sql);
			stmt = con.createStatement();
			count = stmt.executeUpdate(sql);
		}catch(Exception e){
			con.rollback();
			e.printStackTrace();
			throw e;
		}finally{
			if(stmt != null){
				stmt.close();
			}
		}
		return count;
	}
	
	/**
	 * Calls the procedure described by row 0 of dbmodel: procname, plus comma-separated paramtype
	 * and paramvalue lists of equal length.
	 */
	private void onProc(Connection con, DBTableModel dbmodel, ServerResponse resp)
            throws Exception {
		String procname = dbmodel.getItemValue(0, "procname");
		String paramtype = dbmodel.getItemValue(0, "paramtype");
		String paramvalue = dbmodel.getItemValue(0, "paramvalue");
		
		if(procname == null || procname.length() == 0){
			throw new Exception("存储过程名称为空，不能执行！");
		}
		
		CallableStatement callst = null;
		try{
			String sql = null;
			String[] types = null;
			String[] values = null;
			// 有参数
			if(paramtype != null && paramtype.length() != 0){
				types = paramtype.split(",");
				values = paramvalue.split(",");
				// String.split drops trailing empty strings, so "a," counts as one value.
				if(types.length != values.length){
					throw new Exception("参数类型和参数值，个数不匹配！");
				}
				
				// Builds JDBC call escape syntax with one placeholder per value: two values give
				// "{call name(?,?)}".
				sql="{call ";
				sql =sql + procname + "(";
				for(int i=0;i<values.length; i++){
					if(i == 0){
						sql =sql + "?";
					}else{
						sql =sql + ",?";
					}
				}
				sql =sql +")}";
				
				callst = con.prepareCall(sql);
				
				if(paramtype != null){
					String type = null;
					String value = null;
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		        	// Type names match case-insensitively: paramtype "VARCHAR,number" with
		        	// paramvalue "abc,3" binds index 1 to "abc" and index 2 to 3.0. Dates must be
		        	// yyyy-MM-dd, and an unknown type name leaves its placeholder unbound.
		        	for (int i=0; i<types.length; i++) {
		        		type = types[i].toLowerCase();
		        		value = values[i];
		        		int idx = i+1;
		        		if(type.equals("number")){
		        			callst.setDouble(idx, Double.parseDouble(value));
		        		}else if(type.equals("varchar")){
		        			callst.setString(idx, value);
		        		}else if(type.equals("date")){
		        			callst.setDate(idx, new Date(sdf.parse(value).getTime()));
		        		}
		        	}
				}
			}
			// 无参数
			else{
				sql="{call ";
				sql =sql + procname + "()}";
				callst = con.prepareCall(sql);
			}
			logger.debug("sqltool execute："+ sql);
			callst.execute();
			
			// The replies are added only after execute succeeds; a failure propagates to process,
			// which rolls back.
			resp.addCommand(new StringCommand("+OK"));
        	resp.addCommand(new StringCommand("执行成功"));
        	
		}finally{
			if(callst != null){
				callst.close();
			}
		}
    }
}
