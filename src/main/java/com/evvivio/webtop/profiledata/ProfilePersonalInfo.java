package com.evvivio.webtop.profiledata;

/**
 * The personal data of a user profile, kept as the user setting main.profiledata.
 */
public class ProfilePersonalInfo {
	public String title;
	public String firstName;
	public String lastName;
	public String company;
	public String function;
	public String workEmail;
	public String workMobile;
	public String workTelephone;
	public String workFax;
	public String custom1;
	public String custom2;
	public String custom3;
}
