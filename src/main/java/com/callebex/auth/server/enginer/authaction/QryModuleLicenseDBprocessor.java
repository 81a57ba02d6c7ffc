/*
 * Answers three license queries, matched by exact command text. The first two put "+OK" and then a
 * DataCommand carrying the table model from getallproddm into the response. They differ only in
 * taking the OperatorProductManager from getInstance or building a new one. The third puts "+OK"
 * and then a ParamCommand holding the company name. Each branch opens its own connection and
 * commits after building the response. On any exception it logs, rolls back and replies "-ERROR:"
 * plus the message. The connection is closed in the finally block either way.
 */
package com.callebex.auth.server.enginer.authaction;

import com.callebex.auth.server.enginer.OperatorProductManager;
import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.RequestProcessorAdapter;
import com.callebex.tpexp.tpserver.transcation.ServertranManager;

import java.sql.Connection;

import org.apache.log4j.Category;

//查询产品授权与客户名称
public class QryModuleLicenseDBprocessor extends RequestProcessorAdapter {
	protected Category logger = Category
			.getInstance(QryModuleLicenseDBprocessor.class);

	/**
	 * Returns 0 for every command. A command matching none of the three branches leaves the
	 * response empty and still returns 0.
	 */
	public int process(TUserinfo userinfo, ClientRequest req,
			ServerResponse resp) throws Exception {
		String cmd = req.getCommand();
		if (cmd.equals("SYS:查询产品授权")) {
			Connection con = null;
			try {
				con = getConnection();
				DBTableModel dm = OperatorProductManager.getInstance(userinfo,
						con).getallproddm();
				loadserveraction();
				DataCommand dcmd = new DataCommand();
				dcmd.setDbmodel(dm);
				resp.addCommand(new StringCommand("+OK"));
				resp.addCommand(dcmd);
				// The commit runs only after both commands are in the response. The read is ended
				// as a transaction before the finally block closes the connection.
				con.commit();
			} catch (Exception e) {
				logger.error("error", e);
				if (con != null) {
					// Rollback and close may throw here. Since process declares Exception, such a
					// failure leaves this method instead of being reported as "-ERROR:".
					con.rollback();
				}
				resp.addCommand(new StringCommand("-ERROR:" + e.getMessage()));
			} finally {
				if (con != null) {
					con.close();
				}
			}
		} else if (cmd.equals("SYS:系统管理查询产品授权")) {
			Connection con = null;
			try {
				con = getConnection();
				DBTableModel dm = new OperatorProductManager(userinfo, con)
						.getallproddm();
				loadserveraction();
				DataCommand dcmd = new DataCommand();
				dcmd.setDbmodel(dm);
				resp.addCommand(new StringCommand("+OK"));
				resp.addCommand(dcmd);
				con.commit();
			} catch (Exception e) {
				logger.error("error", e);
				if (con != null) {
					con.rollback();
				}
				resp.addCommand(new StringCommand("-ERROR:" + e.getMessage()));
			} finally {
				if (con != null) {
					con.close();
				}
			}
		} else if (cmd.equals("SYS:查询产品授权客户名称")) {
			Connection con = null;
			try {
				con = getConnection();
				OperatorProductManager opm = new OperatorProductManager(
						userinfo, con);
				String companyname = opm.getCompanyName();
				ParamCommand pc = new ParamCommand();
				pc.addParam("companyname", companyname);
				resp.addCommand(new StringCommand("+OK"));
				resp.addCommand(pc);
				con.commit();
			} catch (Exception e) {
				if (con != null) {
					con.rollback();
				}
				logger.error("error", e);
				resp.addCommand(new StringCommand("-ERROR:" + e.getMessage()));
			} finally {
				if (con != null) {
					con.close();
				}

			}
		}

		return 0;
	}

	// 创建 ServertranManager 实例
	private void loadserveraction() {
		new ServertranManager();
	}
}
