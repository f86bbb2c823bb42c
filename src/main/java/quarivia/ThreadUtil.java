package quarivia;

/**
 * Start-up of the phone's own threads, called first in their run methods.
 */
public class ThreadUtil
{
	/**
	 * Writes the thread name and the throwable to the fatal log.
	 */
	static final Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler()
	{
		public void uncaughtException(Thread t, Throwable e)
		{
			PhoneCore.logFatal("FATALCATCH: uncaught in thread " + t.getName() + ": " + e);
		}
	};

	/**
	 * The calling thread loads classes and resources through the phone's class loader (threads
	 * started from a shutdown hook or native code may have none), and what its run method lets
	 * escape goes to the phone's log instead of only to stderr.
	 */
	public static void prepare()
	{
		Thread t = Thread.currentThread();
		try
		{
			if (t.getContextClassLoader() == null)
				t.setContextClassLoader(ThreadUtil.class.getClassLoader());
			// Failures here, such as a SecurityException, are swallowed so that thread start-up
			// never fails.
			t.setUncaughtExceptionHandler(handler);
		}
		catch (Throwable e)
		{;}
	}

	/**
	 * initThread, onThreadStart and setup all do exactly what prepare does.
	 */
	public static void initThread() { prepare(); }

	public static void onThreadStart() { prepare(); }

	public static void setup() { prepare(); }
}
