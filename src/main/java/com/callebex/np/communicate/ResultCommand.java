/*
 * Save result sent back to the client: a code and message that are set together, plus per-line
 * values that DBTableModel.setResultByTmppkid copies into its rows by position.
 */
package com.callebex.np.communicate;

import java.util.Vector;

/**
 * 保存结果：结果码(0为成功)、信息，以及每一行保存后的值
 */
public class ResultCommand extends Command {
    private static final long serialVersionUID = 1L;
    private int result;
    private String message = "";
    /**
     * getLineresults hands out this live list, so additions made through it show up in the count
     * and index getters.
     */
    private Vector<RecordTrunk> lineresults = new Vector<RecordTrunk>();

    public int getResult() {
        return result;
    }

    public void setResult(int result, String message) {
        this.result = result;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void addLineresult(RecordTrunk rec) {
        lineresults.add(rec);
    }

    public RecordTrunk getLineresult(int k) {
        return lineresults.elementAt(k);
    }

    public int getLineresultCount() {
        return lineresults.size();
    }

    public Vector<RecordTrunk> getLineresults() {
        return lineresults;
    }
}
