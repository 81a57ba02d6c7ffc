/*
 * Runs the save and delete commands for four controller settings tables in turn. Each save inserts
 * one row whose seqid comes from that table's _seq sequence. The new key is read from the
 * ResultCommand and checked in the table. It is then passed as a plain string to the matching
 * delete, after which the table must be empty.
 */
package com.callebex.smartserver.controller;

import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.ServerTestSupport;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ControllerSaveDbprocessTest extends ServerTestSupport {
    @Test
    void eachSettingIsSavedAndDeletedBySeqid() throws Exception {
        String auth = session("1", "1", "7006");
        String[][] jobs = {{"事件控制器", "t_smart_controller"}, {"函数控制器", "t_smart_func"},
                {"专项控制器", "t_smart_dev"}, {"命令服务处理", "t_smart_service"}};
        for (String[] job : jobs) {
            // seqid is left empty so the save takes it from the sequence named after the table.
            DBTableModel dm = model(new String[]{"seqid", "ctrlname", "classname"}, "", "c7006", "x.Y");
            dm.getDBColumnDisplayInfo("seqid").setIspk(true);
            dm.getDBColumnDisplayInfo("seqid").setSeqname(job[1] + "_seq");
            ServerResponse resp = send(auth, "smart:保存" + job[0], data(dm));
            assertOk(resp);
            String seqid = ((ResultCommand) resp.commandAt(1)).getLineresult(0).getValueAt(0);
            assertEquals("c7006", query("select ctrlname from " + job[1] + " where seqid = " + seqid).getItemValue(0, "ctrlname"));
            assertOk(send(auth, "smart:删除" + job[0], new StringCommand(seqid)));
            assertEquals(0, query("select * from " + job[1]).getRowCount());
        }
    }
}
