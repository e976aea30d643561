// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

public class Auth {

	private String token;
	private String user;
	private String password;

	public Auth() {
	}

	public Auth(String token, String user, String password) {
		this.token = token;
		this.user = user;
		this.password = password;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
