package quarivia;

/**
 * Server and proxy settings that TlsThread reads (ClientContext.serverConfig).
 */
public class PhoneConfig
{
	/**
	 * Strings start empty rather than null, and ports start at 0.
	 */
	public String serveraddr = "";
	public int serverport = 0;
	public String serverdomainandport = "";
	public String proxyaddr = "";
	public int proxyport = 0;
	// proxy login dialog handshake with TlsThread: 1 asked, 3 done, 4 canceled, 0 failed or idle
	public volatile int asyncneedproxyauthui = 0;
}
