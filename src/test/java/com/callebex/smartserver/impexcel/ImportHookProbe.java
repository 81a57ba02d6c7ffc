package com.callebex.smartserver.impexcel;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.tfnserver.baseimpexp.dynamicclass.DynamicBaseFaced;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

/**
 * A plan's post-processing class for the tests: refuses the voucher 记-9, stamps the others with
 * attachments 7, and counts the staged rows it was given at the end.
 */
public class ImportHookProbe extends DynamicBaseFaced {
    static int importedrows = -1;

    @Override
    public void onAfterCheck(Connection con, String pkid, TUserinfo userinfo, HashMap<String, String> pair) throws Exception {
        PreparedStatement ps = con.prepareStatement("select serialnum from t_gl_voucher_temp where voucherid = ?");
        ps.setString(1, pkid);
        ResultSet rs = ps.executeQuery();
        rs.next();
        if (rs.getString(1).equals("记-9")) throw new Exception("记-9不能导入");
        ps.close();
        ps = con.prepareStatement("update t_gl_voucher_temp set attachments = 7 where voucherid = ?");
        ps.setString(1, pkid);
        ps.executeUpdate();
        ps.close();
    }

    @Override
    public void onAfterImp(Connection con, DBTableModel datadm, TUserinfo userinfo) {
        importedrows = datadm.getRowCount();
    }
}
