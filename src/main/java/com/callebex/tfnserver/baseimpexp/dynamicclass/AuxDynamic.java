/*
 * Validates the auxiliary attributes of one class after import without writing anything. It
 * selects every PUB_GOODS_AUX_V row whose auxclassid equals pkid. It throws on the first row
 * missing a class name, attribute name or code, or whose code or name repeats another row.
 */
package com.callebex.tfnserver.baseimpexp.dynamicclass;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.sql.Connection;
import java.util.HashMap;

import org.apache.log4j.Category;

public class AuxDynamic extends DynamicBaseFaced {
    Category logger = Category.getInstance(AuxDynamic.class);

    /**
     * Shared instance built lazily by getInstance.
     */
    private static AuxDynamic auxdynamic = null;
    
    public static AuxDynamic getInstance() {
        if (auxdynamic == null) {
            auxdynamic = new AuxDynamic();
        }
        return auxdynamic;
    }
    
    @Override
    public void onAfterCheck(Connection con,
                             String pkid,
                             TUserinfo userinfo,
                             HashMap<String,String> pair) throws Exception {
        SqlSelect select = new SqlSelect("PUB_GOODS_AUX_V");
        select.addSelectcolumn("*");
        select.where("auxclassid",pkid);

        DBTableModel dm = SqlExecHelper.doSelect(con,select);
        // An empty or missing result passes silently.
        if(dm!=null&&dm.getRowCount()>0){
            // Rows are checked in order, so the first failing row decides the message; the row
            // number in the missing-code message counts from 1.
            for(int i=0;i<dm.getRowCount();i++){
                String AUXCLASSNAME = dm.getItemValue(i,"AUXCLASSNAME");
                String auxname = dm.getItemValue(i,"auxname");
                String AUXCODE = dm.getItemValue(i,"AUXCODE");
                if(AUXCLASSNAME==null||AUXCLASSNAME.equals("")){
                    throw new Exception("货品辅助大类名称不能为空");
                }
                if(auxname==null||auxname.equals("")){
                    throw new Exception("货品辅助属性名称不能为空");
                }
                if(AUXCODE==null||AUXCODE.equals("")){
                    throw new Exception("大类"+AUXCLASSNAME+"下第"+(i+1)+"行记录的辅助属性编码不能为空");
                }
                /*同一大类下的辅助属性编码和名称不能重复*/
                for(int j=0;j<dm.getRowCount();j++){
                    // Each row is compared with every other row, so every pair is checked twice,
                    // giving n*(n-1) comparisons for n rows. Example: codes A, B, A fail at i=0,
                    // j=2 with the duplicate-code message.
                    if(j!=i){
                        String curAUXCODE = dm.getItemValue(j,"AUXCODE");
                        if(curAUXCODE.equals(AUXCODE)){
                            throw new Exception("大类"+AUXCLASSNAME+"下的辅助属性编码不能相同！");
                        }
                        // Names are compared only once the codes of that pair differ, so a pair
                        // sharing both code and name reports the code message.
                        String curauxname = dm.getItemValue(j,"auxname");
                        if(auxname.equals(curauxname)){
                            throw new Exception("大类"+AUXCLASSNAME+"下的辅助属性名称不能相同！");
                        }
                    }
                }
            }
        }
    }
}
