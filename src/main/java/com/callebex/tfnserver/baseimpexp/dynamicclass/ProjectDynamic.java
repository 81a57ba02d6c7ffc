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
	 * Runs in two steps. First it sets isleaf for the rows with projectid equal to pkid against the
	 * account set's other projects (a project whose code starts its code gets isleaf 0). Then it
	 * stamps credate, inputmanid and usestatus on that row while it has no usestatus yet.
	 */
	@Override
	public void onAfterCheck(Connection con, String pkid, TUserinfo userinfo,
			HashMap<String, String> pair) throws Exception {
		//更新项目档案数据的末级标志和创建日期、创建人
		SqlSelect sc = new SqlSelect("pub_project");
		sc.addSelectcolumn("*");
		sc.where("projectid",pkid);
		DBTableModel projectdm= null;
		projectdm = SqlExecHelper.doSelect(con, sc);
		//本账套的项目，用于判断是否末级
		SqlSelect all = new SqlSelect("pub_project");
		all.addSelectcolumn("*");
		all.where("accountsetid", userinfo.getAccountsetid());
		DBTableModel alldm = SqlExecHelper.doSelect(con, all);
		if (projectdm !=null&&projectdm.getRowCount()>0){
			for (int i = 0; i < projectdm.getRowCount(); i++){
				boolean leaflag = true;
				String isleaf = "";
				String projectcode = projectdm.getItemValue(i, "projectcode");
				String projectid = projectdm.getItemValue(i, "projectid");
				for (int j = 0; j < alldm.getRowCount(); j++){
					String curid = alldm.getItemValue(j, "projectid");
					if (!curid.equals(projectid)){
						String curcode = alldm.getItemValue(j, "projectcode");
						// There is no duplicate check here. A row checked beside another with the
						// same code becomes non-leaf.
						if (curcode.startsWith(projectcode)) {
							leaflag = false;
						} else if (projectcode.startsWith(curcode)) {
							//上级项目不再是末级
							setNotLeaf(con, "pub_project", "projectid", curid);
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
        // nvl turns a null usestatus into -1, so the checked row pkid is stamped only while it was
        // never given a status. Setting usestatus to "1" makes a rerun skip it.
        su.where.addSubcond(new SqlWheresubcond("nvl(usestatus,-1)", "=", "-1", 0));
        su.where.addSubcond(new SqlWheresubcond("projectid", "=", pkid, 0));
		SqlapiFactory.getDefault().execUpdate(con,su);
	}
}
