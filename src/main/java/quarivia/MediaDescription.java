package quarivia;

/**
 * The remote side's media offer of an Endpoint: its SDP text and a one-line summary for logs.
 */
public class MediaDescription
{
	/**
	 * Both start empty rather than null, so logging them before use prints nothing.
	 */
	public String sdp = "";
	public String summary = "";
}
