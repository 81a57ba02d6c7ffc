/*
 * Base for database-specific services that dispatch a command to one of their own public methods
 * by reflection. A subclass maps command text to a method name in initCmdMethodMap, which the
 * constructor calls. process looks up that name and finds the first public method with it. The
 * method is cached in a map shared by all subclasses and invoked with (req, resp, userinfo). A
 * command with no mapping, or a name with no matching method, does nothing.
 */
package com.callebex.dbmanager.server;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.npserver.server.RequestProcessorAdapter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Category;

public abstract class DMService extends RequestProcessorAdapter implements
		DMServiceIF {

	/**
	 * 各子类共用，按类名与方法名缓存：改变连接设置后，Oracle与SQL Server的服务同在一个JVM中
	 */
	private static Map<String, Method> methodcache = Collections.synchronizedMap(new HashMap<String, Method>());

	protected Category logger = Category.getInstance(getClass());

	protected Connection con = null;

	// 命令到处理方法名的映射
	protected Map<String, String> cmdMethodMap = new HashMap<String, String>();

	public DMService(Connection con) {
		this.con = con;
		// Called from this constructor, so it runs before subclass field initializers. Overrides
		// must not rely on their own fields.
		initCmdMethodMap();
	}

	protected abstract void initCmdMethodMap();

	protected void addCmdMethodMap(String cmd, String methodName) {
		cmdMethodMap.put(cmd, methodName);
	}

	public void process(String cmd, ClientRequest req, ServerResponse resp,
			TUserinfo userinfo) throws Exception {
		String methodname = cmdMethodMap.get(cmd);
		if (methodname != null) {
			// Prefixing the class name keeps Oracle and SQL Server entries apart when both use the
			// same method name.
			String key = getClass().getName() + "." + methodname;
			Method m = methodcache.get(key);
			System.out.println(methodname);
			if (m == null) {
				m = getMethod(methodname);
				// A null result is cached too, but get cannot tell it from a miss, so the lookup
				// repeats on each call.
				methodcache.put(key, m);
			}
			if (m != null) {
				try {
					// The target must accept exactly (ClientRequest, ServerResponse, TUserinfo).
					// Otherwise invoke throws IllegalArgumentException.
					m.invoke(this, req, resp, userinfo);
				} catch (InvocationTargetException e) {
					// 传出处理方法自身的异常
					if (e.getCause() instanceof Exception)
						throw (Exception) e.getCause();
					throw e;
				}
			}
		}
	}

	// 得到处理相应指令的方法
	private Method getMethod(String methodname) {

		// Matches by name only, and getMethods includes inherited methods in no fixed order. For
		// an overloaded name, whichever comes first wins.
		for (Method method : getClass().getMethods()) {
			if (method.getName().equals(methodname))
				return method;
		}
		return null;
	}
}
