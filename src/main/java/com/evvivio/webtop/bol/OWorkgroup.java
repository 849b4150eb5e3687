package com.evvivio.webtop.bol;

/**
 * A sharing: the owner (groupname) shares resources with a user (login) of a domain.
 */
public class OWorkgroup {
	public String iddomain;
	public String groupname;
	public String login;
	public String mail;
	public String resource;
	public String parameters;
	
	public OWorkgroup(String iddomain, String groupname, String login) {
		this.iddomain = iddomain;
		this.groupname = groupname;
		this.login = login;
	}
}
