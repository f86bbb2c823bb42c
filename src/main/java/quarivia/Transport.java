package quarivia;

/**
 * The SIP engine as a command sink: a command number, the call line it is about (or null), the
 * line number (-1 for the line of the endpoint) and two string arguments.
 */
public interface Transport
{
	public void handleCommand(int cmd, Endpoint endpoint, int line, String s1, String s2);
}
