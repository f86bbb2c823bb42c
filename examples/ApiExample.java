import quarivia.QuariViaApi;

/**
 * QuariViaApi in a host program: start the stack, register or call, print the events it polls, stop.
 *
 *   java -Djava.library.path=target/native -cp target/classes examples/ApiExample.java [name=value ...] [number]
 *
 * name=value arguments are parameters (sipport=5090 serveraddress=127.0.0.1:5060 username=100 password=...).
 * With a username the phone registers first. A number (200, 200@127.0.0.1:5080, sip:...) is called; the
 * call is hung up after 10 seconds of talk, or when it ends.
 */
public class ApiExample {

	public static void main(String[] args) {
		QuariViaApi api = new QuariViaApi();
		api.initStack();
		String number = "";
		for (String a : args) {
			// Only text before the first '=' is the name, so a value may itself hold '='. An
			// argument without '=', or one starting with it, is taken as the number, and the last
			// such argument wins.
			if (a.indexOf('=') > 0) api.setParameter(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
			else number = a;
		}
		if (!api.startStackOnly()) {
			System.out.println("the stack did not start");
			return;
		}
		if (api.getParameter("username").length() > 0) {
			api.register();
			long end = System.currentTimeMillis() + 10000;
			while (System.currentTimeMillis() < end) {
				String e = api.pollSync();
				if (e.length() > 0) System.out.println(e);
				if (e.startsWith("STATUS,-1,Registered") || e.startsWith("STATUS,-1,Registration failed")) break;
			}
		}
		if (number.length() > 0) {
			api.call(1, number);
			long talkEnd = 0;
			long end = System.currentTimeMillis() + 30000;
			while (System.currentTimeMillis() < end) {
				String e = api.pollSync();
				if (e.length() > 0) System.out.println(e);
				if (e.startsWith("STATUS,1,Call Finished")) break;
				if (e.startsWith("STATUS,1,Speaking") && (talkEnd == 0)) talkEnd = System.currentTimeMillis() + 10000;
				// Once set, talkEnd equals end, which the loop never passes, so hangupLine runs
				// only once.
				if ((talkEnd > 0) && (System.currentTimeMillis() > talkEnd)) {
					api.hangupLine(1);
					talkEnd = end; // hung up once; wait for the end
				}
			}
		}
		api.stopStack();
		String e;
		while ((e = api.poll()).length() > 0) System.out.println(e);
	}
}
