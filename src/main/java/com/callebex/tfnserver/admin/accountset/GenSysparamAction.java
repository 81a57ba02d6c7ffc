/*
 * After a save, the action generates system parameters and initial ledger, fixed-asset and project
 * data through AccountsetSaveFaced for each newly inserted account-set row. It skips the "保存前"
 * event and returns 0 to let processing go on.
 */
package com.callebex.tfnserver.admin.accountset;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.tpexp.tpclient.actionsetup.ServerEvent;
import com.callebex.tpexp.tpserver.transcation.ServerAction;

import java.sql.Connection;

/**
 * 生成账套参数动作
 *
 */
public class GenSysparamAction extends ServerAction {
	public static final String action_name = "生成账套系统参数";

	public GenSysparamAction() {
		super(action_name);
	}

	public int process(Connection con, TUserinfo userinfo, ClientRequest req, ServerResponse resp, String tablename, ServerEvent svrevent) throws Exception {
		String saveevent = svrevent.getEventname();
		// Work waits until after the save, since the new accountsetid exists only in the save
		// result.
		if (saveevent.equals("保存前")) {
			return 0;// 继续下一步处理
		}
		// 取客户端传入参数
		DBTableModel dm = (DBTableModel) svrevent.getParam("dbmodel");
		ResultCommand result = svrevent.getResultcoCommand();
		for ( int k = 0 ; k < dm.getRowCount() ; k++ ){
			// 只处理新增状态的行
			if(dm.getdbStatus(k)!=1)
	            continue;
			// The column index comes from dm, but the value comes from result line k. Result lines
			// are taken to line up with model rows and columns one to one.
			int index = dm.getColumnindex("accountsetid");
			String accountsetid = result.getLineresult(k).elementAt(index);//这里不能取dm中获得的值所以这样获得
			AccountsetSaveFaced faced = new AccountsetSaveFaced();
			//生成账套参数
			faced.genSysParam(con, accountsetid);
			//生成总帐初始化数据
			faced.genGLData(con, accountsetid);
			//生成固资初始化数据
			faced.genFAData(con, accountsetid);
			//生成项目管理初始化数据
			faced.genExtData(con, accountsetid);
		}
		return 0;// 继续下一步处理
	}

}
