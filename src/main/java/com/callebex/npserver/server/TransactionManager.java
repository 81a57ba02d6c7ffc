/*
 * Process-wide registry of background transactions: allowTransactionid hands out an id and opens
 * its message buffer, workers append progress and finally store a response with setFinished, and
 * CommandDispatcher polls both by id. Every method synchronizes on the single instance, keeping
 * the two maps consistent across threads.
 */
package com.callebex.npserver.server;

import com.callebex.np.communicate.ServerResponse;

import java.util.HashMap;

/**
 * 后台事务：分配事务号，记录进度信息与最后的应答，供客户端查询
 */
public class TransactionManager {
    private static final TransactionManager instance = new TransactionManager();
    private int lastid = 0;
    private HashMap<Integer, StringBuffer> messages = new HashMap<Integer, StringBuffer>();
    private HashMap<Integer, ServerResponse> results = new HashMap<Integer, ServerResponse>();

    public static TransactionManager getInstance() {
        return instance;
    }

    public synchronized int allowTransactionid() {
        // Ids start at 1 and rise by one per call.
        lastid++;
        messages.put(lastid, new StringBuffer());
        return lastid;
    }

    public synchronized void appendMessage(int transactionid, String msg) {
        StringBuffer sb = messages.get(transactionid);
        // Ids never allocated are ignored.
        if (sb != null) sb.append(msg).append('\n');
    }

    public synchronized void setFinished(int transactionid, ServerResponse result) {
        // Does not check the id; getMessages alone decides whether a transaction exists.
        results.put(transactionid, result);
    }

    /**
     * 到目前为止的进度信息，每行一条；没有该事务时返回null
     */
    public synchronized String getMessages(int transactionid) {
        StringBuffer sb = messages.get(transactionid);
        return sb == null ? null : sb.toString();
    }

    /**
     * 事务结束时的应答，未结束时返回null
     */
    public synchronized ServerResponse getResult(int transactionid) {
        return results.get(transactionid);
    }
}
