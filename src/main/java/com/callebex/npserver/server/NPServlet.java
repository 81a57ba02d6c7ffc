/*
 * Serves the client protocol over HTTP POST: reads one serialized ClientRequest from the body,
 * passes it to CommandDispatcher and writes back one serialized ServerResponse. init must run
 * first, since it sets the directory that pool, registry and config files are resolved against.
 */
package com.callebex.npserver.server;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 请求servlet：请求体是序列化的 ClientRequest，应答体是序列化的 ServerResponse
 */
public class NPServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    public void init() throws ServletException {
        // Must precede getInstance below, because the pool factory resolves dbcp.properties
        // relative to this directory.
        CurrentappHelper.setAppdir(new File(getServletContext().getRealPath("/")));
        DBConnectPoolFactory.getInstance(); // 读连接设置，数据库类型在启动时即确定
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ClientRequest req;
        try {
            req = (ClientRequest) new ObjectInputStream(request.getInputStream()).readObject();
        } catch (ClassNotFoundException e) {
            // A body whose class is unknown on the server fails as a servlet error, not as an
            // -ERROR reply.
            throw new ServletException(e);
        }
        // A client-supplied localip is kept; only when it is absent is the socket's remote address
        // filled in.
        if (req.getContextvalue("localip") == null) req.setContextvalue("localip", request.getRemoteAddr());
        ServerResponse resp = CommandDispatcher.dispatch(req);
        response.setContentType("application/octet-stream");
        ObjectOutputStream out = new ObjectOutputStream(response.getOutputStream());
        out.writeObject(resp);
        out.flush();
    }
}
