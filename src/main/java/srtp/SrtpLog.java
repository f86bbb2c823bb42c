/*
 * Filters messages by a global threshold and passes them to a pluggable sink. Each public severity
 * method goes ahead only when the current level is at least its own constant; log then builds one
 * formatted line and calls the matching sink method. Level and sink are static and shared by all
 * callers. If no sink was set before the first message that passes, a console sink is installed
 * and kept.
 */
package srtp;

public class SrtpLog {

    public static final int TRACE = 9;
    public static final int VERBOSE = 5;
    public static final int DEBUG = 4;
    public static final int INFO = 3;
    public static final int WARN = 2;
    public static final int ERROR = 1;
    public static int NONE = 0;

    /**
     * Every callback prints the same way to standard output, so severity shows only through the
     * name already inside the formatted line.
     */
    private static SrtpLogSink createConsoleSink() {
        return new SrtpLogSink() {
            public void onError(String log) {
                System.out.println("[srtp] " + log);
            }

            public void onDebug(String log) {
                System.out.println("[srtp] " + log);
            }

            public void onWarn(String log) {
                System.out.println("[srtp] " + log);
            }

            public void onVerbose(String log) {
                System.out.println("[srtp] " + log);
            }

            public void onInfo(String log) {
                System.out.println("[srtp] " + log);
            }
        };
    }

    /**
     * Higher values let more through: at INFO (3), error, warn and info pass, while debug fails
     * because 3 >= 4 is false. NONE (0) blocks all five, and TRACE (9) passes all five.
     */
    private static int level = ERROR;
    private static SrtpLogSink sink;

    /**
     * Indexed by the severity constant, so VERBOSE (5) maps to the last entry.
     */
    private static String[] levelNames = {"NONE", "ERROR", "WARN", "INFO", "DEBUG", "VERB"};

    private SrtpLog() {
    }

    public static void setLevel(int level) {
        SrtpLog.level = level;
    }

    public static void setSink(SrtpLogSink sink) {
        SrtpLog.sink = sink;
    }

    public static int getLevel() {
        return level;
    }

    public static void error(String error) {
        if (level >= ERROR) {
            log(ERROR, error);
        }
    }

    /**
     * log warn message
     *
     * @param warn warning log alert
     */
    public static void warn(String warn) {
        if (level >= WARN) {
            log(WARN, warn);
        }
    }

    /**
     * log information message
     *
     * @param log log information alert
     */
    public static void info(String log) {
        if (level >= INFO) {
            log(INFO, log);
        }
    }

    /**
     * log debug message
     *
     * @param debug info log alert
     */
    public static void debug(String debug) {
        if (level >= DEBUG) {
            log(DEBUG, debug);
        }
    }

    /**
     * log verbose message
     *
     * @param verbose log message
     */
    public static void verbose(String verbose) {
        if (level >= VERBOSE) {
            log(VERBOSE, verbose);
        }
    }

    /**
     * write caller stack trace to console
     */
    public static void printCallerStack() {
        // Writes straight to standard error, bypassing both the level check and the sink.
        new Exception("Called From").printStackTrace();
    }

    /**
     * sytem oriented messages used for tracing operation of system
     *
     * @param level   log level
     * @param message log message
     */
    private static void log(int level, String message) {
        if (sink == null) {
            sink = createConsoleSink();
        }
        // A WARN message becomes "WARN: " plus the time in milliseconds, the thread name and "->
        // srtp " before the text. Levels outside 1..5 get no name.
        final String s = (level > 0 && level <= VERBOSE ? levelNames[level] : "") + ": " + System.currentTimeMillis() + " " + Thread.currentThread().getName() + "-> srtp " + message;
        switch (level) {
            case ERROR:
                sink.onError(s);
                break;
            case WARN:
                sink.onWarn(s);
                break;
            case INFO:
                sink.onInfo(s);
                break;
            case DEBUG:
                sink.onDebug(s);
                break;
            case VERBOSE:
                sink.onVerbose(s);
                break;
            // Any other level, such as TRACE, is formatted but never delivered.
            default:
                break;
        }
    }
}
