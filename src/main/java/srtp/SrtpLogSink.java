package srtp;

/**
 * interface to implement for alternate logging
 */
public interface SrtpLogSink {

    /**
     * get error alert message
     *
     * @param alert message
     */
    void onError(String alert);

    /**
     * debug trace alerts field debug alerts
     *
     * @param alert message
     */
    void onDebug(String alert);

    /**
     * warning alerts field warning messages
     *
     * @param alert message
     */
    void onWarn(String alert);

    /**
     * verbose alerts
     *
     * @param alert message
     */
    void onVerbose(String alert);

    /**
     * Core informational alerts
     *
     * @param alert message
     */
    void onInfo(String alert);
}
