/*
 * Holds shop, user, phone and password form fields that the account tasks read.
 */
package com.taltafen.mini.main.http;

public class RegisterInfo {
	
	public String shopName;
	
	public String userName;
	
	public String phoneNum;
	
	public String password;

}
