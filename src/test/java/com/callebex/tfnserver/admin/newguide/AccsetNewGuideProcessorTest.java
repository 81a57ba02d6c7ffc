/*
 * Drives the account-set guide command with its "查询科目" step. Given a template name and an empty
 * two-column model, the reply's model holds that template's accounts. An unknown template name
 * gets a status starting with "-Error:".
 */
package com.callebex.tfnserver.admin.newguide;

import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.ServerTestSupport;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AccsetNewGuideProcessorTest extends ServerTestSupport {

    @Test
    void accountsOfATemplateAreAddedToTheModelAndAnUnknownTemplateIsAnError() {
        String auth = session("-1", "1", "");
        DBTableModel dm = model(new String[]{"accountcode", "accountname"});
        // Three commands follow the command name in this order: the step, the template name, then
        // the model to fill. The filled rows come back as the reply's second command.
        DBTableModel rows = dataAt(send(auth, "SYS:建账导航命令处理", new StringCommand("查询科目"), new StringCommand("小企业会计准则"), data(dm)), 1);
        // The small-business template yields 16 accounts; row 9 is the sub-account 2221.01.
        assertEquals(16, rows.getRowCount());
        assertEquals("库存现金", rows.getItemValue(0, "accountname"));
        assertEquals("2221.01", rows.getItemValue(9, "accountcode"));
        assertTrue(status(send(auth, "SYS:建账导航命令处理", new StringCommand("查询科目"), new StringCommand("无此模板"), data(dm))).startsWith("-Error:"));
    }
}
