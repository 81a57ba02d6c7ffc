/*
 * For each account-set row marked deleted in the saved model, the action refuses when the account
 * set is already in use. Otherwise it removes the set's system parameters and its ledger,
 * fixed-asset and project initial data through AccountsetDeleteFaced. It skips the "保存后" event and
 * returns 0 so processing goes on.
 */
package com.callebex.tfnserver.admin.accountset;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.tpexp.tpclient.actionsetup.ServerEvent;
import com.callebex.tpexp.tpserver.transcation.ServerAction;

import java.sql.Connection;

/**
 * 删除账套参数动作
 *
 */
public class DeleteSysparamAction extends ServerAction {
	public static final String action_name = "删除账套系统参数";

	public DeleteSysparamAction() {
		super(action_name);
	}

	public int process(Connection con, TUserinfo userinfo, ClientRequest req, ServerResponse resp, String tablename, ServerEvent svrevent) throws Exception {
		String saveevent = svrevent.getEventname();
		if (saveevent.equals("保存后")) {
			return 0;// 继续下一步处理
		}
		// 取客户端传入参数
		DBTableModel dm = (DBTableModel) svrevent.getParam("dbmodel");
		// A missing or empty model means nothing to clean up.
		if (dm == null || dm.getRowCount() == 0)
			return 0;// 继续下一步处理
		// 进行处理，只处理删除状态的行
		for (int k = 0; k < dm.getRowCount(); k++) {
			// Status 3 marks rows being deleted; inserted or changed rows are ignored.
			if (dm.getdbStatus(k) != 3)
				continue;
			String accountsetid = dm.getItemValue(k, "accountsetid");
			AccountsetDeleteFaced faced = new AccountsetDeleteFaced();
			// The in-use check comes before any delete, so the exception leaves that set's data
			// untouched.
			boolean inuse = faced.isInuse(con, accountsetid);//判断该账套是否已经启用
			if(inuse)
				throw new Exception("账套已经启用，不能删除！");
			// 删除对应的系统参数
			faced.onDeleteSysParam(con, accountsetid);
			// 删除对应的总帐初始化数据
			faced.onDeleteGLData(con, accountsetid);
			// 删除对应的固资初始化数据
			faced.onDeleteFAData(con, accountsetid);
			// 删除对应的项目管理初始化数据
			faced.onDeleteExtData(con, accountsetid);
		}

		return 0;// 继续下一步处理
	}

}
