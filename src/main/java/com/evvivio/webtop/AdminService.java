package com.evvivio.webtop;

import java.io.PrintWriter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An administration service: it builds the nodes of the administration tree.
 */
public abstract class AdminService extends WebTopService {
	
	public abstract String getNodes(String params, String serviceroot, String node, String user, String psw);
	
	public abstract String getDashBoardService(String params, String serviceroot, String node, String user, String password, String save);
	
	/**
	 * Prints the children of a tree node: node is the service name for the root, or name,path below it.
	 */
	public void processGetNodes(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		String node = request.getParameter("node");
		String path = node.startsWith(getName() + ",") ? node.substring(getName().length() + 1) : null;
		UserProfile profile = WebTopSession.getInstance(request).getEnvironment().getUserProfile();
		out.print("[" + getNodes(path, getName(), node, profile.getUser(), profile.getPrincipal().getPassword()) + "]");
	}
}
