/*
 * Answers the new-guide account query. For the "查询科目" sub-command it reads a GBK-encoded,
 * tab-separated account list that is bundled as a classpath resource beside AccountImportProc. It
 * appends one row per usable line to the table model the client sent, then replies "+OK" followed
 * by that filled DataCommand. Any other sub-command adds nothing to the response.
 */
package com.callebex.tfnserver.admin.newguide;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.smartserver.processor.SmartBaseProcessor;
import com.callebex.tfn.gl.server.account.AccountImportProc;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;

import org.apache.log4j.Category;

public class AccsetNewGuideProcessor  extends  SmartBaseProcessor{
	
	Category logger=Category.getInstance(this.getClass());
	
	public AccsetNewGuideProcessor()
	{
		super();
	}
	
	protected String getSmartCommand(){
		return "SYS:建账导航命令处理";
	}
	   protected void onProcess(Connection con ,
               TUserinfo userinfo, 
               ClientRequest req ,  
               ServerResponse resp)  throws Exception {

		// Command 1 selects the sub-command; commands 2 and 3 are read only for the account query.
		String cmd = ((StringCommand)req.commandAt(1)).getString();
		
		if(cmd.equals("查询科目"))
		{
			String item = ((StringCommand)req.commandAt(2)).getString();
			DataCommand dc = (DataCommand)req.commandAt(3);
			DBTableModel dbmodel = dc.getDbmodel();
			
			// The path is resolved relative to AccountImportProc's package, so an item "x" loads
			// data/x.txt from that package.
			InputStream input = AccountImportProc.class.getResourceAsStream("data/"+item+".txt");
			BufferedReader reader = new BufferedReader(new InputStreamReader(input, "GBK"));	
			// the first line is the header and is skipped
			String line = reader.readLine();
			int cnt =0;		
			while((line=reader.readLine())!=null)
			{
				String[] fields =line.split("\t");
				// Lines with fewer than four tab fields are skipped and not counted. split drops
				// trailing empty fields, so "1001\tCash\t\t" yields two fields and is skipped.
				if(fields==null||fields.length<4)
					continue;
				
				String accountcode = fields[0];
				String accountname = fields[1];
				String accounttypename = fields[2];
				String direction = fields[3];
				
				// Rows go after any rows the client already sent, so the new index is the row
				// count taken before appendRow. Only the code and the name are filled in.
				int row = dbmodel.getRowCount();
				dbmodel.appendRow();
				dbmodel.setItemValue(row, "accountname", accountname);
				dbmodel.setItemValue(row, "accountcode", accountcode);
				
				cnt++;
			}
			reader.close();
			if(input!=null)
				input.close();
			logger.info(item+"科目数据读取完成，共"+cnt+"条科目记录");
			dc.setDbmodel(dbmodel);
			resp.addCommand(new StringCommand("+OK"));
			resp.addCommand(dc);
			return;
		}
		
	}
}
