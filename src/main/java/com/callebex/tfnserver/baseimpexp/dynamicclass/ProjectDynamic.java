package com.callebex.tfnserver.baseimpexp.dynamicclass;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlTable;
import com.callebex.sqlserver.sqlapi.SqlUpdate;
import com.callebex.sqlserver.sqlapi.SqlUpdateColumnvalue;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.sql.Connection;
import java.util.HashMap;

import org.apache.log4j.Category;

/** 用于处理项目档案数据
 */
public class ProjectDynamic extends DynamicBaseFaced{
	Category logger = Category.getInstance(ProjectDynamic.class);
	private static ProjectDynamic projectdynamic;
	
	public static ProjectDynamic getInstance() {
		if (projectdynamic == null) {
			projectdynamic = new ProjectDynamic();
		}

		return projectdynamic;
	}
	
	/**
	 * Runs in two steps. First it sets isleaf for the rows with projectid equal to pkid. Then it
	 * stamps credate, inputmanid and usestatus on every account-set row that has no usestatus yet.
	 */
	@Override
	public void onAfterCheck(Connection con, String pkid, TUserinfo userinfo,
			HashMap<String, String> pair) throws Exception {
		//更新项目档案数据的末级标志和创建日期、创建人
		SqlSelect sc = new SqlSelect("pub_project");
		sc.addSelectcolumn("*");
		sc.where("projectid",pkid);
		DBTableModel cusdm= null;
		cusdm = SqlExecHelper.doSelect(con, sc);
		if (cusdm !=null&&cusdm.getRowCount()>0){
			for (int i = 0; i < cusdm.getRowCount(); i++){
				boolean leaflag = true;
				String isleaf = "";
				String projectcode = cusdm.getItemValue(i, "projectcode");
				String projectid = cusdm.getItemValue(i, "projectid");
				for (int j = 0; j < cusdm.getRowCount(); j++){
					if (j!=i){
						String curcode = cusdm.getItemValue(j, "projectcode");
						// There is no duplicate check here. Two identical codes each start with
						// the other, so both rows become non-leaf.
						if (curcode.startsWith(projectcode)) {
							leaflag = false;
						}
					}
				}
				if (leaflag) {
					isleaf = "1";
				} else {
					isleaf = "0";
				}
				SqlUpdate su = new SqlUpdate();
				su.table = new SqlTable("pub_project");
				su.addColumnvalue(new SqlUpdateColumnvalue("isleaf", isleaf, 0));
				//以下用于判断是哪条记录
				su.where.addSubcond(new SqlWheresubcond("projectid","=",projectid,0));
				SqlapiFactory.getDefault().execUpdate(con,su);
			}
		}
		SqlUpdate su = new SqlUpdate();
		su.table = new SqlTable("pub_project");
		//以下用于设置创建日期
		su.addColumnvalue(new SqlUpdateColumnvalue("credate", userinfo.getOperatedate(), 2));
		//以下用于设置创建人
		su.addColumnvalue(new SqlUpdateColumnvalue("inputmanid", userinfo.getOperatorid(), 0));
		su.addColumnvalue(new SqlUpdateColumnvalue("usestatus", "1", 0));
		//以下用于判断是导入的新数据
        su.where.addSubcond(new SqlWheresubcond("accountsetid", "=", userinfo.getAccountsetid(), 0));		
        // nvl turns a null usestatus into -1, so only rows never given a status are stamped.
        // Setting usestatus to "1" makes a rerun skip them.
        su.where.addSubcond(new SqlWheresubcond("nvl(usestatus,-1)", "=", "-1", 0));
		SqlapiFactory.getDefault().execUpdate(con,su);
	}
}
