/*
 * Holds a connection's host, user, password and workgroup in public fields filled by the
 * constructor.
 */
package app.media.fs;

public class ConnectInfo {
	public String host;
	public String user;
	public String password;
	public String workgroup;

	public ConnectInfo(String host, String user, String password, String workgroup) {
		super();
		this.host = host;
		this.user = user;
		this.password = password;
		this.workgroup = workgroup;
	}
	
}
