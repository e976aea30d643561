package com.ca.usm.integration.servicepoint.es;

/**
 * One search server of usp_es_servers: host name, HTTP port and protocol (http or https).
 */
public class ESServer {

	private String serverName;
	private Integer port;
	private String protocol;

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
}
