/*
 * Serves the generic query command. Like the authorised variant, it builds SELECT * from the
 * filter rows in slot 2 and the table, paging and order parameters in slot 1, but it takes a raw
 * otherwheres fragment in place of an authorisation filter. After the page is fetched, balance and
 * voucher tables are decrypted in place with the provider configured for the user's account set.
 * The reply is +OK followed by a DataCommand holding the page.
 */
package com.callebex.nfnserver.common;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.crypt.AccbalancecryptIF;
import com.callebex.npserver.crypt.Cryptsystem;
import com.callebex.npserver.crypt.VouchernumbercryptIF;
import com.callebex.npserver.server.CallbackIF;
import com.callebex.npserver.server.RequestProcessorAdapter;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;

import java.sql.Connection;

public class CommonSelectProcessor extends RequestProcessorAdapter {
       
    String CMD = "通用查询";
    
    public int process(final TUserinfo userinfo,ClientRequest req,final ServerResponse resp) throws Exception{
        if(!req.getCommand().equals(CMD)) return -1;
         final  ParamCommand pc = (ParamCommand)req.commandAt(1);
         final DataCommand dc = (DataCommand) req.commandAt(2);
         exec(new CallbackIF(){
             public void exec(Connection con) throws Exception {
                String tablename = pc.getValue("tablename");
                String maxrowcount = pc.getValue("maxrowcount");
                String startrow = pc.getValue("startrow");
                String orderasc = pc.getValue("orderasc");
                String orderdesc = pc.getValue("orderdesc");
                String otherwheres = pc.getValue("otherwheres");
                DBTableModel paramdm = dc.getDbmodel();
                SqlSelect select = new SqlSelect(tablename);
                select.column("*");
                for(int i=0;i<paramdm.getRowCount();i++){
                    String colname = paramdm.getItemValue(i,"colname");
                    String op = paramdm.getItemValue(i,"op");
                    String value = paramdm.getItemValue(i,"value");
                    String datatype = paramdm.getItemValue(i,"datatype");
                    select.where.addSubcond(new SqlWheresubcond(colname,op,value,Integer.valueOf(datatype)));
                }
                // The fragment is stored on the select as given, without parsing; a null or empty
                // value leaves the field untouched.
                if(otherwheres != null && otherwheres.length()>0 ){
                    select.otherwheres = otherwheres;
                }
                if(orderasc.length()>0){
                    select.orderAsc(orderasc.split(","));
                }
                if(orderdesc.length()>0){
                    select.orderDesc(orderdesc.split(","));
                }
                // Decryption runs after paging, so only the rows of this page are processed.
                DBTableModel dm = execSelect(con,select,Integer.valueOf(startrow).intValue(),Integer.valueOf(maxrowcount).intValue());
                // Table names match without regard to case and cover both the base name and its _v
                // name; a null provider leaves the values as they were read.
                if(tablename.equalsIgnoreCase("nfn_accountbalance")|| tablename.equalsIgnoreCase("nfn_accountbalance_v")){
                    AccbalancecryptIF accbcif = Cryptsystem.getInstance().getAccbalancecryptProvider(userinfo.getAccountsetid());
                    if (accbcif!=null) {
                        accbcif.decrypt(dm);
                    }
                }
                // Voucher headers and entries use the same provider but different methods,
                // voucherdecrypt and voucherentrydecrypt.
                if(tablename.equalsIgnoreCase("nfn_voucher_v")|| tablename.equalsIgnoreCase("nfn_voucher")){
                    VouchernumbercryptIF vncif = Cryptsystem.getInstance().getVouchernumbercryptProvider(userinfo.getAccountsetid());
                    if (vncif!=null) {
                        vncif.voucherdecrypt(dm);
                    }
                }
                if(tablename.equalsIgnoreCase("nfn_voucherentry")|| tablename.equalsIgnoreCase("nfn_voucherentry_v")){
                    VouchernumbercryptIF vncif = Cryptsystem.getInstance().getVouchernumbercryptProvider(userinfo.getAccountsetid());
                    if (vncif!=null) {
                        vncif.voucherentrydecrypt(dm);
                    }
                }
                resp.addCommand(new StringCommand("+OK"));
                DataCommand datacmd = new DataCommand();
                datacmd.setDbmodel(dm);
                resp.addCommand(datacmd);
             }
         },resp);

        return super.process(userinfo, req, resp);
    }
}
