/*
 * Runs one thread that keeps a TLS connection to a signaling server open, sends signaling and
 * tunneled media over it, and splits incoming bytes into packets for the owning handler or the
 * current RTP endpoint. connectWithRetry builds sockets through connect and makes up to 30
 * attempts, rotating among ways of creating the socket; in transport mode 5 it first opens an HTTP
 * CONNECT tunnel over plain TCP with proxyConnect and request, then layers TLS on that socket. run
 * loops until shutdown. It reconnects when not connected, when sendBuffer has left a pendingPort,
 * or after EOF, errors or repeated read timeouts; otherwise it reads and passes data to
 * parseReceived (marker framing) or parseHttpReceived (Content-Length framing). In transport modes
 * 4 and 5 both directions can be masked with one-byte XOR keys set up on the first exchange, and
 * callers of send use the same socket, stream and key fields as the run thread.
 */
package quarivia;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Both constructors read client.serverConfig at once, so the context passed in must already carry
 * its configuration; nothing connects until the thread is started and run calls connectWithRetry.
 */
public class TlsThread extends Thread {

    /**
     * Local port of the live TLS socket once connectWithRetry succeeds, 8888 if the socket reports
     * none, 0 after disconnect and -1 after a failed security check; sendBuffer refuses to write
     * while it is below 1.
     */
    public int localPort = 0;
    URL url = null;
    SSLSocket sslSocket = null;
    Socket plainSocket = null;
    SSLSocketFactory sslSocketFactory = null;
    InetAddress localAddress = null;
    /**
     * Endpoint most recently passed to setEndpoint; it is replaced on each call with a different
     * non-null endpoint.
     */
    Endpoint endpoint = null;
    /**
     * Receiver for tunneled RTP frames in dispatchReceived and parseHttpPacket; when it is null
     * those frames are dropped.
     */
    Endpoint lastRtpEndpoint = null;
    /**
     * Receives decoded signaling packets through onPacket and the keep-alive notice through
     * handleCommand after a reconnect.
     */
    SignalingHandler owner = null;
    PhoneConfig config = null;
    /**
     * Set only at the end of a successful connectWithRetry and cleared by disconnect; run
     * reconnects whenever it is false.
     */
    boolean connected = false;
    /**
     * Set by shutdown and checked by every retry, read and wait loop so they stop soon after.
     */
    boolean stopped = false;
    boolean fromEndpoint = false;
    ClientContext client = null;
    InputStream inputStream = null;
    OutputStream outputStream = null;
    /**
     * One-byte XOR mask for outgoing data in modes 4 and 5; 0 means not chosen yet, and it is
     * reset on every connectWithRetry and after every successful connect.
     */
    byte sendKey = 0;
    /**
     * One-byte XOR mask for incoming data, taken from the first recognised packet of a connection;
     * values below 1 mean it is not known yet, so received bytes are not unmasked.
     */
    byte recvKey = 0;
    /**
     * While true, the next masked send first writes the encodeBytes preamble; it is reset with the
     * keys on each new connection.
     */
    boolean firstSend = true;
    /**
     * Current connect target, reused by run for reconnects and passed as the source address to
     * onPacket and onRtp.
     */
    String host = "";
    int port = 1;
    /**
     * Holds the start step given to connectWithRetry; run passes it back as that method's third
     * argument.
     */
    int flag = 0;
    /**
     * Largest payload accepted by sendBuffer and the parsers; the receive buffers get 350 extra
     * bytes so a terminating zero or a slightly longer read still fits.
     */
    int bufferSize = 10000;
    static int counter = 0;
    /**
     * Reconnect target that sendBuffer records; run reconnects to it when pendingPort is above 0
     * or the socket has dropped.
     */
    String pendingHost = "";
    int pendingPort = 0;
    int pendingLocalPort = 0;
    String serverDomainAndPort = "";
    /**
     * Socket-creation choice of the current attempt (0 NO_PROXY, 1 no arguments, 2 host and port,
     * -1 none); it is copied to lastMode only when the attempt connects.
     */
    int connectMode = -1;
    /**
     * Choice that last produced a connection; while it is 0, 1 or 2, each later attempt reuses it
     * before any retry-based rotation.
     */
    int lastMode = -1;
    /**
     * Set when a connect attempt or a read failed; the next successful connection may notify the
     * owner and then clears it.
     */
    boolean reconnectPending = false;
    /**
     * Time of the last not-connected or reconnect warning in sendBuffer, so these are logged and
     * counted at most once per 5 seconds.
     */
    long lastWarnTime = 0;
    /**
     * Counts the reconnects sendBuffer asked for because of a host or port change; from the fifth
     * on, such a change no longer blocks sending outside mode 3.
     */
    int proxyRetries = 0;
    boolean debugFlag = false;
    /**
     * Set after a successful send or a delivered packet; run uses it to move its reported stage
     * forward.
     */
    boolean hasSent = false;
    /**
     * Set on EOF, read errors or repeated timeouts; the end of each run loop pass then reconnects
     * and clears it.
     */
    boolean eofReached = false;
    /**
     * Consecutive read timeouts; with a 60 s socket timeout, six in a row (about six minutes of
     * silence) force a reconnect.
     */
    int readTimeouts = 0;
    /**
     * Holds bytes received but not yet framed; recvLength is the fill level, and both parsers
     * shift unparsed leftovers back to index 0.
     */
    byte[] recvBuffer = new byte[bufferSize + 350];
    int recvLength = 0;
    /**
     * Holds one packet cut out by parseHttpPacket, whose length is packetLength.
     */
    byte[] packetBuffer = new byte[bufferSize + 350];
    int packetLength = 0;
    /**
     * Holds one marker-delimited frame for dispatchReceived; parseReceived copies only frames
     * shorter than 3000 bytes into it.
     */
    byte[] parseBuffer = new byte[3200];
    int spare = 0;
    /**
     * Time of the last parsed chunk; if more than 8 s pass before the next one, any partial packet
     * in recvBuffer is discarded.
     */
    long lastRecvTime = 0;
    /**
     * Scratch array for client.appendBytes, whose result is copied back over the caller's buffer.
     */
    byte[] tempBuffer = new byte[bufferSize + 350];


    /**
     * Registers the endpoint as both endpoint and lastRtpEndpoint, since lastRtpEndpoint is still
     * null, and takes the signaling handler and context from it.
     */
    public TlsThread(Endpoint endpoint) {
        this.setName("TTLSep");
        localPort = 0;
        this.setEndpoint(endpoint);
        this.owner = endpoint.signaling;
        this.connected = false;
        this.stopped = false;
        this.fromEndpoint = true;
        this.client = endpoint.context;
        this.config = this.client.serverConfig;
        initServer();
    }

    /**
     * Main-connection variant with no RTP endpoint yet; lastRtpEndpoint stays null until
     * setEndpoint is called through sendBuffer.
     */
    public TlsThread(SignalingHandler signalingHandler) {
        this.setName("TTLSmain");
        localPort = 0;
        this.owner = signalingHandler;
        this.connected = false;
        this.stopped = false;
        this.fromEndpoint = false;
        this.client = signalingHandler.context;
        this.config = this.client.serverConfig;
        initServer();
    }

    /**
     * Copies serverdomainandport only when it, the server address and the proxy address are all
     * non-empty and the proxy differs from the server by address (ignoring case) or port. For
     * example, server a.b:5061 and proxy A.B:5061 count as the same, so the field stays empty.
     */
    public void initServer() {
        try {
            if (this.config.serverdomainandport.length() > 0 && this.config.serveraddr.length() > 0
                    && this.config.proxyaddr.length() > 0
                    && (!this.config.serveraddr.equalsIgnoreCase(this.config.proxyaddr) || this.config.serverport != this.config.proxyport)) {
                this.serverDomainAndPort = this.config.serverdomainandport;
            }
        } catch (Throwable t) {
            this.client.logError(3, "tls Init0", t);
        }
    }

    /**
     * Sets stopped before closing, so loops woken by the closed socket see the flag and exit
     * instead of reconnecting.
     */
    public void shutdown() {
        this.stopped = true;
        disconnect();
    }

    /**
     * Zeroes localPort and connected so sendBuffer refuses to write, then closes each stream and
     * the TLS socket in its own try so one failing close does not skip the others.
     */
    public void disconnect() {
        try {
            this.localPort = 0;
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable t) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Throwable t) {
                }
            }
            if (sslSocket != null) {
                try {
                    sslSocket.close();
                } catch (Throwable t) {
                }
            }
            this.connected = false;
            this.url = null;
            this.sslSocket = null;
            this.sslSocketFactory = null;
            this.inputStream = null;
            this.outputStream = null;
            this.connected = false;
        } catch (Throwable t) {
            this.client.logError(3, "tls destroy", t);
        }
    }

    /**
     * Closes and clears the streams and TLS socket like disconnect, but leaves connected,
     * localPort and url as they are; it is used between attempts and before proxy requests.
     */
    void closeStreams() {
        try {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable t) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Throwable t) {
                }
            }
            if (sslSocket != null) {
                try {
                    sslSocket.close();
                } catch (Throwable t) {
                }
            }
            this.inputStream = null;
            this.outputStream = null;
            this.sslSocket = null;
            this.sslSocketFactory = null;
        } catch (Throwable t) {
        }
    }

    /**
     * Sends one raw request over plain TCP and collects the text reply, returning "" when nothing
     * arrives. It reuses the shared stream fields while plainSocket is open and both streams are
     * set; otherwise it opens a new plain socket and replaces them, so a caller that wants a fresh
     * connection clears the streams first with closeStreams. The timeout bounds the connect, each
     * read and the whole collection.
     */
    String request(String host, int port, String request, int timeout) {
        String response = "";
        try {
            byte[] requestBytes = ClientContext.stringToBytes(request);
            // Set once a reply contains Connection: close; the next successful read then ends
            // collection, and the streams are closed afterwards.
            int closeAfterReply = 0;
            try {
                if (this.client.debugLevel > 3) {
                    this.client.log(4, "EVENT, tls tls req " + ClientContext.intToString(request.length()) + " bytes");
                }
                // The read leaves 3 bytes unused so the zero written at index bytesRead always
                // fits.
                byte[] readBuffer = new byte[9000];
                // the proxy's leg is plain TCP: tls starts inside the CONNECT tunnel (connectWithRetry)
                if (plainSocket == null || plainSocket.isClosed() || inputStream == null || outputStream == null) {
                    plainSocket = new Socket();
                    plainSocket.setTrafficClass(16);
                    plainSocket.setPerformancePreferences(1, 5, 1);
                    if (this.client.tcpNoDelay != 0) {
                        plainSocket.setTcpNoDelay(true);
                    }
                    plainSocket.setSoTimeout(timeout);
                    plainSocket.setReceiveBufferSize(this.client.receiveBufferSize());
                    plainSocket.setSendBufferSize(this.client.sendBufferSize());
                    // Ports below 7 are replaced by 5061, so passing 0 yields a connection to
                    // 5061.
                    if (port < 7) {
                        port = 5061;
                    }
                    this.client.log(5, "EVENT,tls connecting to " + host + ":" + ClientContext.intToString(port));
                    plainSocket.connect(new InetSocketAddress(host, port), timeout);
                    inputStream = plainSocket.getInputStream();
                    outputStream = plainSocket.getOutputStream();
                    this.client.log(5, "EVENT,tls connected");
                }
                if (inputStream == null || outputStream == null) {
                    this.client.log(4, "WARNING, tls tls no input/output");
                    this.client.resetConnection();
                    closeStreams();
                    return ("");
                }
                outputStream.write(requestBytes, 0, requestBytes.length);
                long beginTime = ClientContext.nowMillis();
                // At most 100 reads, each also bounded by the socket timeout.
                for (int maxLoop = 0; maxLoop < 100; maxLoop++) {
                    if (this.stopped) {
                        break;
                    }
                    int bytesRead = inputStream.read(readBuffer, 0, readBuffer.length - 3);
                    if (bytesRead == -1) {
                        this.client.log(4, "EVENT, tls tcp read eof j");
                        break;
                    }
                    if (bytesRead > 0) {
                        readBuffer[bytesRead] = 0;
                        this.client.lastActivity = ClientContext.nowMillis();
                        this.client.networkDown = 0;
                        response += ClientContext.bytesToString(readBuffer, 0, bytesRead);
                        if (closeAfterReply != 0) {
                            this.client.log(4, "EVENT, tls tls close request2");
                            break;
                        }
                        // The header must occur after the first character; at index 0 it is not
                        // taken as a close request.
                        if (response.indexOf("Connection: close") > 0) {
                            closeAfterReply = 1;
                        }
                        // The reply is treated as complete when no further bytes are available 100
                        // ms after a read. For example, a proxy sending its status line and
                        // headers in one segment ends the loop after one read.
                        ClientContext.sleepMillis(100);
                        if (inputStream.available() < 1) {
                            this.client.log(4, "EVENT, tls tls close request1");
                            break;
                        }
                        // Elapsed time is checked only after data arrives; silent periods are
                        // bounded by the socket's read timeout instead.
                        if ((ClientContext.nowMillis() - beginTime) > timeout) {
                            if (response.length() < 1) {
                                this.client.log(4, "EVENT, tls tls read timeout");
                            }
                            break;
                        }
                    } else {
                        if (response.length() < 1) {
                            this.client.log(4, "EVENT, tls tls read eof");
                        }
                        break;
                    }
                }
            } catch (Throwable t1) {
                this.client.logException(4, "TTLSTLSRequest1", t1);
            }
            // An empty reply, including one caused by an exception above, makes the client reset
            // its connection state.
            if (response.length() < 1) {
                this.client.resetConnection();
            }
            if (closeAfterReply != 0) {
                closeStreams();
            }
            if (this.client.debugLevel > 3) {
                if (response.length() < 1) {
                    this.client.log(4, "EVENT, tls tls nothing received");
                } else {
                    this.client.log(4, "EVENT, tls tls rec " + ClientContext.intToString(response.length()) + " bytes\r\n" + response);
                }
            }
        } catch (Throwable t) {
            this.client.logException(3, "TLSTLSRequest2", t);
        }
        return (response);
    }

    /**
     * Opens an HTTP CONNECT tunnel to host at client.proxyPort through the proxy that
     * findProxyHost and findProxyPort return, answering up to three authentication challenges. On
     * true, the shared streams belong to the plain tunnel socket, and connectWithRetry layers TLS
     * on plainSocket. A stored proxyAuthHeader is sent on the first try, and a header that later
     * succeeds is stored there for the next call.
     */
    boolean proxyConnect() {
        try {
            // Timeout in milliseconds for each proxy request's connect, reads and overall
            // collection.
            int waitLimit = 7000;
            String destHost = host + ":" + ClientContext.intToString(client.proxyPort);
            String wwwAuth = "";
            boolean gotAuth = false;
            String proxyAddr = client.findProxyHost(client.proxyHostHint, destHost);
            int proxyPort = client.findProxyPort(client.proxyPortHint, destHost);
            // Gives up when no usable proxy was found, meaning a port below 1 or an address
            // shorter than 2 characters.
            if (proxyPort < 1 || proxyAddr.length() < 2) {
                this.client.log(5, "EVENT,tls proxyconnect no proxy address found");
                return (false);
            }
            String connectRequest = "";
            connectRequest += "CONNECT " + destHost + " HTTP/1.0\r\n";
            if (client.proxyAuthHeader.length() > 0) {
                connectRequest += client.proxyAuthHeader + "\r\n";
            }
            connectRequest += "User-agent: httpswebphone\r\n";
            connectRequest += "\r\n";
            boolean foundOk = false;
            String response = request(proxyAddr, proxyPort, connectRequest, waitLimit);
            // A 200 or 202 status line counts only if it starts within the first 6 characters of
            // the reply, so a status text further down in a body does not match.
            int statusPos = response.indexOf("HTTP/1.0 200");
            if ((statusPos < 0) || (statusPos > 5)) {
                statusPos = response.indexOf("HTTP/1.1 200");
            }
            if ((statusPos < 0) || (statusPos > 5)) {
                statusPos = response.indexOf("HTTP/1.0 202");
            }
            if ((statusPos < 0) || (statusPos > 5)) {
                statusPos = response.indexOf("HTTP/1.1 202");
            }
            if ((statusPos < 0) || (statusPos > 5)) {
                statusPos = response.indexOf("HTTP/1.0 200");
            }
            if (statusPos >= 0 && statusPos <= 5) {
                foundOk = true;
                // A success caps the client's authAttempts counter at 10.
                if (client.authAttempts > 10) {
                    client.authAttempts = 10;
                }
                this.client.log(3, "WARNING,tls proxyconnect connect capability succeeed without auth");
            }
            if (!foundOk) {
                // Each pass answers the latest challenge once; a failed answer's reply becomes the
                // challenge for the next pass, so there are at most three authenticated tries.
                for (int i = 0; i < 3; i++) {
                    if (stopped) {
                        break;
                    }
                    // Both header searches include the preceding newline, so a match is never at
                    // index 0 and a result below 1 means no challenge was found.
                    int wwwPos = response.toLowerCase().indexOf("\nproxy-authenticate:");
                    if (wwwPos < 1) {
                        wwwPos = response.toLowerCase().indexOf("\nwww-authenticate:");
                    }
                    if (wwwPos < 1) {
                        this.client.log(3, "WARNING,tls proxyconnect no ok and no auth request");
                        break;
                    } else {
                        this.client.log(3, "WARNING,tls proxyconnect auth try");
                    }
                    // The user is asked for credentials when none are stored or an earlier answer
                    // was rejected, and only if hasProxyCredentials allows it. The wait polls
                    // asyncneedproxyauthui every 100 ms for up to 2800 polls (about 280 s) and
                    // stops when it becomes 0, 3 or 4.
                    if ((gotAuth || client.proxyUser.length() < 1 || client.proxyPassword.length() < 1) && client.hasProxyCredentials()) {
                        int j = 0;
                        if (client.authAttempts > 18) {
                            client.authAttempts = 18;
                        }
                        this.config.asyncneedproxyauthui = 1;
                        for (j = 0; j < 2800; j++) {
                            ClientContext.sleepMillis(100);
                            if (this.config.asyncneedproxyauthui == 0) {
                                this.client.log(3, "WARNING,tls proxyconnect auth ui err");
                                break;
                            }
                            if (this.config.asyncneedproxyauthui == 3) {
                                this.client.log(3, "WARNING,tls proxyconnect auth done");
                                break;
                            }
                            if (this.config.asyncneedproxyauthui == 4) {
                                this.client.log(3, "WARNING,tls proxyconnect auth canceled");
                                break;
                            }
                        }
                    }
                    // If the prompt left the user or password empty, no answer can be built, so
                    // the attempt ends without a tunnel.
                    if (client.proxyUser.length() < 1 || client.proxyPassword.length() < 1) {
                        this.client.log(3, "WARNING,tls proxyconnect auth done but no result");
                        break;
                    }
                    // Takes the header line without its leading newline, up to the first CR at
                    // least 10 characters past the match. For example, "\r\nProxy-Authenticate:
                    // Basic realm=x\r\n" gives "Proxy-Authenticate: Basic realm=x".
                    String challenge = response.substring(wwwPos + 1, response.indexOf("\r", wwwPos + 10));
                    challenge = challenge.trim();
                    String authorization = "";
                    // Any occurrence of "digest" in the line, in any case, selects the digest
                    // answer, which also needs the target and method; otherwise authHeader builds
                    // the answer.
                    if (challenge.toLowerCase().indexOf("digest") >= 0) {
                        authorization = client.digestHeader(challenge, destHost, "CONNECT", client.proxyPassword, client.proxyUser);
                    } else {
                        authorization = client.authHeader(challenge, client.proxyPassword, client.proxyUser);
                    }
                    if (authorization.length() <= 0) {
                        this.client.log(3, "WARNING,tls proxyconnect auth alg ret null");
                        break;
                    }
                    String authRequest = "";
                    authRequest += "CONNECT " + destHost + " HTTP/1.0\r\n";
                    authRequest += authorization + "\r\n";
                    authRequest += "User-agent: httpswebphone\r\n";
                    authRequest += "\r\n";
                    // Clearing the streams makes request open a new plain TCP connection for the
                    // authenticated CONNECT.
                    closeStreams();
                    String authResponse = request(proxyAddr, proxyPort, authRequest, waitLimit);
                    int authStatusPos = authResponse.indexOf("HTTP/1.0 200");
                    if ((authStatusPos < 0) || (authStatusPos > 5)) {
                        authStatusPos = authResponse.indexOf("HTTP/1.1 200");
                    }
                    if ((authStatusPos < 0) || (authStatusPos > 5)) {
                        authStatusPos = authResponse.indexOf("HTTP/1.0 202");
                    }
                    if ((authStatusPos < 0) || (authStatusPos > 5)) {
                        authStatusPos = authResponse.indexOf("HTTP/1.1 202");
                    }
                    if ((authStatusPos < 0) || (authStatusPos > 5)) {
                        authStatusPos = authResponse.indexOf("HTTP/1.0 200");
                    }
                    if (authStatusPos >= 0 && authStatusPos <= 5) {
                        client.proxyAuthHeader = authorization;
                        if (client.authAttempts > 10) {
                            client.authAttempts = 10;
                        }
                        this.client.log(3, "WARNING,tls proxyconnect connect capability succeeed with auth");
                        foundOk = true;
                        break;
                    } else {
                        this.client.log(3, "WARNING,tls proxyconnect auth failed " + ClientContext.intToString(i));
                    }
                    // gotAuth makes the next pass prompt the user again, since the stored
                    // credentials were rejected.
                    response = authResponse;
                    gotAuth = true;
                }
            }
            // Every failure path closes the streams, so no half-open tunnel is left in the shared
            // fields.
            if (!foundOk) {
                closeStreams();
                this.client.log(3, "WARNING,tls proxyconnect connect not connected");
                return (false);
            } else {
                this.client.log(3, "EVENT,tls proxyconnect connect succeed");
                return (true);
            }
        } catch (Throwable t) {
            this.client.logException(3, "TCPProxyConnectDetect", t);
        }
        closeStreams();
        return (false);
    }

    boolean connect() {
        return (connect(null, "", 0));
    }

    boolean connect(Proxy proxy) {
        return (connect(proxy, "", 0));
    }

    boolean connect(String cHost, int cPort) {
        return (connect(null, cHost, cPort));
    }

    /**
     * Prepares sslSocket but connects it only when a real java.net.Proxy is given. Otherwise the
     * TLS socket is created unconnected, and connectWithRetry connects it to its chosen host and
     * port. Returns false only if the factory or socket could not be made; failing to set the
     * client-mode and hostname parameters is logged and still returns true. The stage number
     * appears in the error log to show how far it got.
     */
    boolean connect(Proxy proxy, String cHost, int cPort) {
        int stage = 0;
        try {
            stage = 1;
            if (this.sslSocket != null) {
                try {
                    this.sslSocket.close();
                } catch (Throwable t) {
                }
            }
            this.sslSocket = null;
            this.sslSocketFactory = null;
            stage = 2;
            // An empty host or a port below 1 falls back to the host and port fields set by
            // connectWithRetry.
            if (cHost.length() < 1 || cPort < 1) {
                stage = 3;
                cHost = host;
                cPort = port;
            }
            this.client.log(5, "EVENT, TLS connect to " + cHost + ":" + ClientContext.intToString(cPort));
            boolean bypassCheck = false;
            stage = 5;
            // Below security level 3 a fresh TLS context with the platform's default key and trust
            // managers is built after prepareTls; at higher levels, or if that fails, the JVM
            // default SSL socket factory is used.
            if (this.client.securityLevel < 3) {
                try {
                    this.client.prepareTls();
                    SSLContext sc = null;
                    try {
                        sc = SSLContext.getInstance("TLS");
                        sc.init(null, null, new SecureRandom());
                        sslSocketFactory = sc.getSocketFactory();
                    } catch (Throwable t) {
                        this.client.logException(5, "SSLInstallTrustedCert1", t);
                    }
                } catch (Throwable t) {
                    this.client.logException(5, "SSLInstallTrustedCert2", t);
                }
            }
            stage = 10;
            if (this.sslSocketFactory == null) {
                this.sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            }
            stage = 11;
            if (proxy != null && proxy != Proxy.NO_PROXY) {
                stage = 1112;
                this.client.log(5, "EVENT, TLS using proxy " + cHost + ":" + ClientContext.intToString(cPort));
                // Through a real proxy the TCP leg is connected first, and TLS is layered on it
                // with autoClose true, so closing sslSocket also closes the proxied socket.
                Socket unencryptedSocket = new Socket(proxy);
                unencryptedSocket.connect(new InetSocketAddress(cHost, cPort), this.client.timeoutBetween(6000, 25000));
                this.sslSocket = (SSLSocket) sslSocketFactory.createSocket(unencryptedSocket, cHost, cPort, true); // the server's name, checked below
            } else {
                stage = 1111;
                this.sslSocket = (SSLSocket) sslSocketFactory.createSocket();
            }
            try {
                this.sslSocket.setUseClientMode(true);
                this.sslSocket.setNeedClientAuth(false);
                this.sslSocket.setWantClientAuth(false);
                SSLParameters sslParams = this.sslSocket.getSSLParameters();
                sslParams.setEndpointIdentificationAlgorithm("HTTPS"); // the certificate must name the server
                this.sslSocket.setSSLParameters(sslParams);
            } catch (Throwable t) {
                this.client.logException(3, "tlssetparams", t);
            }
        } catch (Throwable t) {
            this.client.logException(3, "InitTLSSocket (" + ClientContext.intToString(stage) + ")", t);
            return (false);
        }
        stage = 12;
        return (true);
    }

    /**
     * Tears down the current link and tries to establish a new one, returning the local port, or
     * -1 after 30 failed attempts, on stop, or when security level 3 finds the session invalid.
     * Each attempt closes the previous sockets, picks a socket-creation method from lastMode, the
     * transport mode and the retry count, connects with a 15 s timeout and sets up streams, plus
     * the CONNECT tunnel in mode 5. The host and port passed in become the host and port fields
     * used by later reconnects; the third parameter is not read.
     */
    public int connectWithRetry(String cHost, int cPort, int localPort) {
        disconnect();
        // In modes 4 and 5 with a configured proxy port, that port replaces the requested one and
        // is the port stored in the port field.
        if (client.proxyPort > 0 && (client.transportMode == 4 || client.transportMode == 5)) {
            cPort = client.proxyPort;
        }
        if (this.client.startTime == 0) {
            this.client.startTime = ClientContext.nowMillis();
        }
        int startTry = 0;
        this.host = cHost;
        this.port = cPort;
        this.flag = startTry;
        this.pendingPort = 0;
        int retry = 0;
        // New connections start without XOR keys, so the first exchange sets them up again.
        sendKey = 0;
        recvKey = 0;
        this.firstSend = true;
        eofReached = false;
        String connectHost = this.host;
        int connectPort = this.port;
        int stage = 101;
        // Mode 5 first targets the proxy itself, falling back to the server when no proxy is
        // found.
        if (client.transportMode == 5) {
            stage = 102;
            connectHost = client.findProxyHost(client.proxyHostHint, this.host);
            connectPort = client.findProxyPort(client.proxyPortHint, this.host);
            if (connectPort < 1 || connectHost.length() < 1) {
                connectHost = this.host;
                connectPort = this.port;
            }
        }
        stage = 103;
        // identifies which connection strategy was chosen, for logging
        int proxyChoice = 0;
        // step runs 0, 2, ..., 58, giving 30 attempts numbered by retry from 1 to 30.
        for (int step = startTry; step < startTry + 60; step += 2) {
            try {
                stage = 104;
                retry++;
                if (this.stopped) {
                    break;
                }
                // From the third attempt on, a mode 5 client permanently switches the shared
                // transport mode to 4 and connects straight to the server.
                if (client.transportMode == 5 && retry == 3) {
                    stage = 105;
                    this.client.log(3, "EVENT,tls proxy switch to direct tls");
                    client.transportMode = 4;
                    connectHost = this.host;
                    connectPort = this.port;
                }
                stage = 106;
                closeStreams();
                // Ports below 7 are replaced by 5061 for the attempt.
                if (connectPort < 7) {
                    connectPort = 5061;
                }
                this.client.log(3, "EVENT,tls connecting to " + connectHost + ":" + ClientContext.intToString(connectPort) + " from " + ClientContext.intToString(startTry) + " (" + ClientContext.intToString(retry) + ")");
                stage = 107;
                // Reset so that only branches which record a choice can update lastMode after a
                // successful connection.
                connectMode = -1;
                // A choice that worked before is tried first on every attempt, which skips the
                // retry-based rotation below.
                if (lastMode == 0) {
                    proxyChoice = 51;
                    connect(Proxy.NO_PROXY);
                } else if (lastMode == 1) {
                    proxyChoice = 52;
                    connect();
                } else if (lastMode == 2) {
                    proxyChoice = 53;
                    connect(connectHost, connectPort);
                } else if (client.transportMode == 5 && ((retry % 2) == 0)) {
                    proxyChoice = 1;
                    connect(Proxy.NO_PROXY);
                    connectMode = 0;
                } else if (startTry > 0) {
                    if (client.directFirst == false && retry < 2) {
                        proxyChoice = 2;
                        connect(Proxy.NO_PROXY);
                        connectMode = 0;
                    } else if (retry == 3) {
                        proxyChoice = 3;
                        connect(Proxy.NO_PROXY);
                        connectMode = 0;
                    } else if ((retry >= 5 && retry <= 10) || retry >= 13) {
                        if (retry > 13 && retry < 16) {
                            proxyChoice = 5;
                            connect(connectHost, connectPort);
                            connectMode = 2;
                        } else {
                            if (retry > 30 && (retry % 7) == 0) {
                                proxyChoice = 27;
                                connect(connectHost, connectPort);
                                connectMode = 2;
                            } else {
                                if (retry > 20 && (retry % 5) == 0) {
                                    proxyChoice = 25;
                                    connect(Proxy.NO_PROXY);
                                    connectMode = 0;
                                } else {
                                    if (retry > 20 && (retry % 4) == 0) {
                                        proxyChoice = 26;
                                        connect();
                                        connectMode = 1;
                                    } else {
                                        proxyChoice = 6;
                                        connect();
                                        connectMode = 1;
                                    }
                                }
                            }
                        }
                    } else {
                        proxyChoice = 4;
                        connect(connectHost, connectPort);
                        connectMode = 2;
                    }
                } else if (client.routeSet == false && client.routeHost.length() <= 0 && client.lockedEndpoint == null) {
                    if (client.directFirst == false && retry < 2) {
                        proxyChoice = 14;
                        connect(Proxy.NO_PROXY);
                        connectMode = 0;
                    } else if (retry == 3) {
                        proxyChoice = 15;
                        connect(Proxy.NO_PROXY);
                        connectMode = 0;
                    } else if ((retry >= 5 && retry <= 10) || retry >= 13) {
                        if (retry > 14 && retry < 17) {
                            proxyChoice = 17;
                            connect(connectHost, connectPort);
                            connectMode = 2;
                        } else {
                            if (retry > 30 && (retry % 7) == 0) {
                                proxyChoice = 41;
                                connect(connectHost, connectPort);
                                connectMode = 2;
                            } else {
                                if (retry > 20 && (retry % 5) == 0) {
                                    proxyChoice = 21;
                                    connect(Proxy.NO_PROXY);
                                    connectMode = 0;
                                } else {
                                    if (retry > 20 && (retry % 3) == 0) {
                                        proxyChoice = 20;
                                        connect();
                                        connectMode = 1;
                                    } else {
                                        proxyChoice = 18;
                                        connect(connectHost, connectPort);
                                        connectMode = 2;
                                    }
                                }
                            }
                        }
                    } else {
                        proxyChoice = 16;
                        connect();
                        connectMode = 1;
                    }
                } else {
                    // With a route or locked endpoint, the first attempt uses the locked endpoint,
                    // or the no-argument overload when a route host is set. When neither is set,
                    // choice 9 builds no socket; sslSocket stays null from closeStreams and this
                    // attempt makes no connection.
                    if (retry < 2) {
                        if (client.lockedEndpoint != null) {
                            proxyChoice = 7;
                            // No connectMode is recorded here, so a success through the locked
                            // endpoint leaves lastMode unchanged.
                            connect(client.lockedEndpoint);
                        } else if (client.routeHost.length() > 0) {
                            proxyChoice = 8;
                            connect();
                            connectMode = 1;
                        } else {
                            proxyChoice = 9;
                        }
                    } else if (retry == 3) {
                        proxyChoice = 10;
                        connect(Proxy.NO_PROXY);
                        connectMode = 0;
                    } else if ((retry >= 5 && retry <= 10) || retry >= 13) {
                        if (retry > 13 && retry < 16) {
                            proxyChoice = 12;
                            connect(connectHost, connectPort);
                            connectMode = 2;
                        } else {
                            if (retry > 25 && (retry % 5) == 0) {
                                proxyChoice = 30;
                                connect(connectHost, connectPort);
                                connectMode = 2;
                            } else {
                                if (retry > 20 && (retry % 5) == 0) {
                                    proxyChoice = 23;
                                    connect(Proxy.NO_PROXY);
                                    connectMode = 0;
                                } else {
                                    if (retry > 20 && (retry % 4) == 0) {
                                        proxyChoice = 24;
                                        connect();
                                        connectMode = 1;
                                    } else {
                                        proxyChoice = 13;
                                        connect(connectHost, connectPort);
                                        connectMode = 2;
                                    }
                                }
                            }
                        }
                    } else {
                        proxyChoice = 11;
                        connect();
                        connectMode = 1;
                    }
                }
                // Options are set before connecting; the 60 s read timeout is what run counts as
                // one read timeout.
                try {
                    this.sslSocket.setTrafficClass(16);
                    this.sslSocket.setPerformancePreferences(1, 5, 1);
                    if (this.client.tcpNoDelay != 0) {
                        this.sslSocket.setTcpNoDelay(true);
                    }
                    this.sslSocket.setSoTimeout(60000);
                    this.sslSocket.setReceiveBufferSize(this.client.receiveBufferSize());
                    this.sslSocket.setSendBufferSize(this.client.sendBufferSize());
                } catch (Throwable t) {
                    this.client.logException(4, "tls set parameters", t);
                }
                stage = 108;
                if (this.sslSocket != null) {
                    // Sockets from createSocket() start unconnected and are connected here; a
                    // proxied socket from connect is already connected and takes the else branch.
                    if (!this.sslSocket.isConnected()) {
                        stage = 109;
                        this.client.log(4, "EVENT,tls connecting...");
                        sslSocket.connect(new InetSocketAddress(connectHost, connectPort), 15000);
                        stage = 110;
                        if (!sslSocket.isConnected()) {
                            this.client.resetConnection();
                            continue; // could not connect
                        }
                        this.client.log(4, "EVENT,tls connected to " + connectHost + ":" + ClientContext.intToString(connectPort) + " (proxy: " + ClientContext.intToString(proxyChoice) + " " + ClientContext.intToString(lastMode) + " " + ClientContext.intToString(connectMode) + " " + ClientContext.intToString(client.transportMode) + ")");
                        // Above security level 1 the TLS session must be valid. At level 3 an
                        // invalid session ends all retries at once with localPort and the return
                        // value set to -1; at level 2 it is only logged.
                        if (client.securityLevel > 1) {
                            if (this.sslSocket.getSession().isValid()) {
                                this.client.log(4, "EVENT,secured");
                            } else {
                                this.client.log(4, "WARNING,Securing failed");
                                if (client.securityLevel > 2) {
                                    this.localPort = 0 - 1;
                                    this.sslSocket.close();
                                    return (0 - 1);
                                }
                            }
                        }
                    } else {
                        this.client.log(4, "EVENT,tls connected to " + connectHost + ":" + ClientContext.intToString(connectPort) + " (" + ClientContext.intToString(lastMode) + ")");
                    }
                    stage = 11331;
                    if (connectMode >= 0) {
                        lastMode = connectMode;
                    }
                    // After a recovered failure, the owner gets command 5 only if keep-alive is
                    // on, no signaling has happened for more than 6 s, the signaling interval is
                    // positive, the owner's signaling is active and failCount is below 1.
                    if (this.reconnectPending == true) {
                        if (owner != null && this.client.keepAliveEnabled && ((ClientContext.nowMillis() - client.lastSignalingTime) > 6000) && client.signalingInterval > 0 && owner.signalingActive && client.failCount < 1) {
                            owner.handleCommand(5, null, 0 - 2, "", "");
                        }
                    }
                    this.reconnectPending = false;
                    stage = 111;
                    this.inputStream = sslSocket.getInputStream();
                    this.outputStream = sslSocket.getOutputStream();
                    stage = 112;
                    // In mode 5 the socket just connected leads to the proxy. proxyConnect opens
                    // the CONNECT tunnel on plainSocket, connect makes a new factory, and TLS is
                    // then layered on the tunnel toward the server's host and port. autoClose is
                    // true, so closing sslSocket also closes the tunnel.
                    if (client.transportMode == 5) {
                        stage = 113;
                        if (proxyConnect() == false || !connect(Proxy.NO_PROXY)) {
                            continue;
                        }
                        this.sslSocket = (SSLSocket) sslSocketFactory.createSocket(plainSocket, host, port, true);
                        this.sslSocket.setSoTimeout(60000);
                        this.inputStream = sslSocket.getInputStream();
                        this.outputStream = sslSocket.getOutputStream();
                    }
                    // Success resets the masking state and pendingPort, so a reconnect request
                    // made before this connect is dropped, and sets connected, which lets
                    // sendBuffer write.
                    if (this.inputStream != null && this.outputStream != null) {
                        stage = 114;
                        this.localPort = sslSocket.getLocalPort();
                        if (this.localPort < 1) {
                            this.localPort = 8888;
                        }
                        sendKey = 0;
                        recvKey = 0;
                        this.firstSend = true;
                        this.connected = true;
                        this.pendingPort = 0;
                        stage = 115;
                        return (this.localPort);
                    }
                }
            } catch (Throwable t) {
                this.client.logException(3, "tls init (proxy: " + ClientContext.intToString(proxyChoice) + " " + ClientContext.intToString(lastMode) + " " + ClientContext.intToString(connectMode) + " " + ClientContext.intToString(client.transportMode) + " oop: " + ClientContext.intToString(stage) + " rtry: " + ClientContext.intToString(retry) + ")", t);
                // Any failure marks a reconnect as pending, which the next successful connect may
                // report to the owner.
                this.reconnectPending = true;
                try {
                    stage = 116;
                    if (stopped) {
                        break;
                    }
                    // The client's connection state is reset on the first attempt and on every
                    // fifth.
                    if (retry < 2 || (retry % 5) == 0) {
                        this.client.resetConnection();
                    }
                    if (retry > 30) {
                        sleep(12000);
                    } else {
                        // Backoff grows with the attempt count. Attempts 8 to 15 only yield
                        // briefly; from 16 on the wait is retry × 100 ms, for example 2 s after
                        // attempt 20.
                        if (retry > 15) {
                            ClientContext.sleepMillis(retry * 100);
                        } else if (retry > 7) {
                            sleep(0, 1);
                        }
                    }
                } catch (Throwable t1) {
                    this.client.logException(3, "tls init sleep (" + ClientContext.intToString(stage) + ")", t1);
                }
            }
        }
        client.log(1, "ERROR,cannot connect to " + cHost + ":" + ClientContext.intToString(cPort) + " from " + ClientContext.intToString(startTry));
        this.pendingPort = 0;
        return (0 - 1);
    }

    /**
     * Converts the text with stringToBytes when isSig is true and with stringToRawBytes otherwise,
     * then writes it with sendBuffer, passing isSig as that method's last argument. Returns
     * whether the bytes were written; a failure is logged only above debug level 4.
     */
    public boolean send(String cHost, int cPort, String sendString, Endpoint endpoint, boolean isSig) {
        try {
            if (client.proxyPort > 0 && (client.transportMode == 4 || client.transportMode == 5)) {
                cPort = client.proxyPort;
            }
            byte[] buff = null;
            if (isSig) {
                buff = ClientContext.stringToBytes(sendString);
            } else {
                buff = ClientContext.stringToRawBytes(sendString);
            }
            boolean isSent = this.sendBuffer(cHost, cPort, buff, buff.length, endpoint, isSig);
            if (isSent == false && this.client.debugLevel > 4) {
                this.client.log(4, "WARNING,tls send failed");
            }
            if (isSent == true) {
                hasSent = true;
            }
            return (isSent);
        } catch (Throwable t) {
            this.client.logError(3, "tls send string", t);
        }
        return (false);
    }

    /**
     * Null is ignored. lastRtpEndpoint takes the endpoint when it is still unset, or when the
     * endpoint is a different one whose type lies from TYPE_TUNNEL_SERVER_RTP up to, but not
     * including, TYPE_UNUSED.
     */
    void setEndpoint(Endpoint endpoint) {
        if (endpoint == null) {
            return;
        } else {
            if (this.endpoint != endpoint) {
                this.endpoint = endpoint;
            }
            if (lastRtpEndpoint == null || (lastRtpEndpoint != endpoint && (endpoint.endpointType >= UdpEndpoint.TYPE_TUNNEL_SERVER_RTP && endpoint.endpointType < UdpEndpoint.TYPE_UNUSED))) {
                this.lastRtpEndpoint = endpoint;
                return;
            }
        }
    }

    /**
     * Writes buffLen bytes of buff, XOR-masked in modes 4 and 5, over the live TLS stream, or
     * records a reconnect target and returns false. Invalid input, no live connection, or a
     * destination other than the current host and port, under the conditions below, all send
     * nothing. Masking happens in place, so the caller's array holds masked bytes afterwards.
     */
    public boolean sendBuffer(String cHost, int cPort, byte[] buff, int buffLen, Endpoint endpoint, boolean rtp) {
        int stage = 0;
        boolean isSent = false;
        try {
            stage = 1;
            if (client.proxyPort > 0 && (client.transportMode == 4 || client.transportMode == 5)) {
                cPort = client.proxyPort;
            }
            // Rejects an empty or null buffer, one longer than bufferSize (10000 bytes) and ports
            // below 1.
            if (buffLen < 1 || buffLen > bufferSize || buff == null || cPort < 1) {
                this.client.log(3, "WARNING,invalid tls packet on send");
            } else if (this.localPort < 1 || this.connected != true || sslSocket == null) {
                stage = 2888;
                if (this.lastWarnTime == 0 || (ClientContext.nowMillis() - this.lastWarnTime) > 5000) {
                    this.lastWarnTime = ClientContext.nowMillis();
                    this.client.log(3, "WARNING,tls need first connect from " + host + ":" + ClientContext.intToString(port) + " to " + cHost + ":" + ClientContext.intToString(cPort));
                }
                // Only pendingHost and pendingLocalPort are recorded here.
                this.pendingHost = cHost;
                // no pendingPort: the run loop connects anyway, and one set just after that connect would drop the new link
                this.pendingLocalPort = this.localPort;
            } else if ((client.transportMode != 5 && ((proxyRetries < 5 && client.forceDirect == false && ((cPort != this.port) || cHost.equals(host) == false) && client.transportMode != 3) || (cHost.equals(host) == false && client.transportMode == 3 && rtp == false)))) {
                stage = 2;
                if (this.lastWarnTime == 0 || (ClientContext.nowMillis() - this.lastWarnTime) > 5000) {
                    proxyRetries += 1;
                    this.lastWarnTime = ClientContext.nowMillis();
                    client.log(3, "WARNING,tls need to connect from " + host + ":" + ClientContext.intToString(port) + " to " + cHost + ":" + ClientContext.intToString(cPort) + "(old addr: " + cHost + ", old port: " + ClientContext.intToString(cPort));
                }
                this.pendingHost = cHost;
                this.pendingPort = cPort;
                pendingLocalPort = this.localPort;
            } else {
                stage = 3;
                setEndpoint(endpoint);
                // Masking applies in modes 4 and 5 only when the global tlsLevel is at least 1;
                // the key comes from the client's session key if none is set yet.
                if ((client.transportMode == 4 || client.transportMode == 5) && ClientContext.tlsLevel >= 1) {
                    if (sendKey < 1) {
                        sendKey = client.sessionKey;
                        client.log(5, "EVENT,sendk0 " + ClientContext.intToString(sendKey));
                    }
                    // The first masked send on a connection is preceded by the encodeBytes
                    // preamble built from the session key.
                    if (this.firstSend == true) {
                        this.firstSend = false;
                        byte[] firstBytes = new byte[1024];
                        int firstLen = client.encodeBytes(firstBytes, client.sessionKey, false, false, true);
                        client.log(5, "EVENT,tls send first packet " + ClientContext.intToString(firstLen));
                        this.outputStream.write(firstBytes, 0, firstLen);
                        this.outputStream.flush();
                        ClientContext.sleepMillis(0);
                        ClientContext.sleepMillis(1);
                    }
                    for (int i = 0; i < buffLen; i++) {
                        buff[i] = (byte) (buff[i] ^ sendKey);
                    }
                }
                stage = 14;
                this.outputStream.write(buff, 0, buffLen);
                stage = 15;
                isSent = true;
                if (this.client.debugLevel > 5) {
                    this.client.log(6, "EVENT,tls write " + ClientContext.intToString(buffLen));
                }
            }
        } catch (Throwable t) {
            this.client.logError(2, "tls send buff (" + ClientContext.intToString(buffLen) + ") to " + cHost + ":" + ClientContext.intToString(cPort) + "  " + ClientContext.intToString(stage), t);
            // A failure whose message contains "etwork is unreachable" marks the network as down;
            // the leading letter is left out so either case of N matches.
            if (t != null && t.getMessage() != null && t.getMessage().indexOf("etwork is unreachable") > 0) {
                if (client.networkDown < 1) {
                    client.networkDown = 1;
                }
            }
            try {
                this.client.log(4, "WARNING, tls need reconnect because cannot send");
                this.client.resetConnection();
                // A failed write makes run reconnect to the current host and port, because
                // pendingPort becomes non-zero.
                this.pendingHost = host;
                this.pendingPort = port;
                this.pendingLocalPort = client.lastLocalPort;
            } catch (Throwable t1) {
                this.client.logError(2, "tls reconnect", t1);
            }
        }
        return (isSent);
    }


    /**
     * Runs until shutdown. Each pass reconnects if needed, then does one blocking read and routes
     * the bytes to key setup, keep-alive replies or one of the parsers. EOF, errors and six
     * timeouts in a row set eofReached, and the end of the pass reconnects. Reconnect waits grow
     * by 100 ms per consecutive failure from the third on and stop growing at 4 s.
     */
    @Override
    public void run() {
        try {
            if (this.stopped) {
                return;
            }
            this.client.registerThread("TTLS");
            // Separate from recvBuffer: each read lands here, and the parsers copy from it into
            // their own accumulation buffer.
            byte[] buff = new byte[bufferSize + 350];
            int retries = 0;
            int reportLevel = 0;
            client.markStage("tcp333");
            ThreadUtil.prepare();

            while (!this.stopped) {
                try {
                    // Before the first connection, and after any failed connectWithRetry, this
                    // branch keeps trying the host, port and flag fields. With retries at 5, for
                    // example, the wait is 500 ms.
                    if (!this.connected) {
                        this.client.log(4, "WARNING, tls need init " + ClientContext.intToString(retries));
                        sleep(0, 1);
                        retries++;
                        if (retries > 2) {
                            if (retries > 40) {
                                retries = 40;
                            }
                            ClientContext.sleepMillis(retries * 100);
                        }
                        if (!this.stopped) {
                            connectWithRetry(this.host, this.port, this.flag);
                        }
                        continue;
                    }
                    // A reconnect request from sendBuffer wins over reading; connectWithRetry
                    // clears pendingPort when it succeeds.
                    if (this.pendingPort > 0) {
                        this.client.log(4, "WARNING, tls need reconnect because need was set earlier to " + ClientContext.intToString(this.pendingPort) + " " + ClientContext.intToString(retries));
                        retries++;
                        if (retries > 2) {
                            if (retries > 40) {
                                retries = 40;
                            }
                            ClientContext.sleepMillis(retries * 100);
                        }
                        if (!this.stopped) {
                            connectWithRetry(this.pendingHost, this.pendingPort, this.pendingLocalPort);
                        }
                        continue;
                    }
                    // A socket that reports itself unconnected is reconnected to the pending
                    // target; if pendingPort is 0, connectWithRetry raises it to 5061.
                    if (this.sslSocket != null && !this.sslSocket.isConnected()) {
                        this.client.log(4, "WARNING, tls need reconnect because disconnect detected " + ClientContext.intToString(retries));
                        sleep(0, 1);
                        retries++;
                        if (retries > 2) {
                            if (retries > 40) {
                                retries = 40;
                            }
                            ClientContext.sleepMillis(retries * 100);
                        }
                        if (!this.stopped) {
                            connectWithRetry(this.pendingHost, this.pendingPort, this.pendingLocalPort);
                        }
                        continue;
                    }
                    // Tracks send progress for the client's stage reports. Level 1 is entered when
                    // a send is pending and clears hasSent; level 2 follows once something has
                    // been sent and nothing is pending. Level 3 is reported under forceDirect in
                    // modes 3 to 5 when data is ready and something has been sent.
                    if (reportLevel != 1 && client.hasPendingSend()) {
                        reportLevel = 1;
                        client.markSendingStage("tcp1");
                        hasSent = false;
                    } else if (reportLevel != 3 && client.hasReadyData() && hasSent && client.forceDirect && (client.transportMode == 3 || client.transportMode == 4 || client.transportMode == 5)) {
                        reportLevel = 3;
                        client.reportStage("tcp2");
                    } else if (reportLevel == 1 && hasSent && !client.hasPendingSend()) {
                        reportLevel = 2;
                        client.markStage("tcp3");
                    }
                    // Blocks for up to the 60 s socket timeout; a timeout arrives as
                    // SocketTimeoutException below.
                    int bytesRead = inputStream.read(buff, 0, bufferSize);
                    if (bytesRead == -1) {
                        sleep(0, 1);
                        this.eofReached = true;
                        this.client.log(4, "EVENT, tls tcp read eof c");
                        throw new java.io.EOFException("tls read eof"); // to the reconnect below
                    }
                    if (bytesRead < 1) {
                        sleep(0, 1);
                        continue;
                    }
                    this.client.lastActivity = ClientContext.nowMillis();
                    this.client.networkDown = 0;
                    // InputStream.read never returns more than the requested bufferSize, so these
                    // two checks only guard the buffer bounds.
                    if (bytesRead > bufferSize && bytesRead < bufferSize + 400) {
                        bytesRead = bufferSize - 20;
                    }
                    if (bytesRead > bufferSize) {
                        sleep(0, 1);
                        continue;
                    }
                    this.readTimeouts = 0;
                    // The first recognised packet with more than 6 bytes and no receive key sets
                    // up masking. In modes 4 and 5 the key is the first byte, plus keyDelta when
                    // detectFormat returns 3, or plus 7 when keyDelta is at most 1. For example,
                    // first byte 10 with keyDelta 0 gives 17. The reply is the session-key
                    // preamble, and the packet itself is not parsed.
                    if ((bytesRead > 6) && recvKey < 1 && client.detectFormat(buff, bytesRead) > 0) { // first byte was not sent by server and is for key
                        if (client.transportMode == 4 || client.transportMode == 5) {
                            if (client.detectFormat(buff, bytesRead) == 3) {
                                if (ClientContext.keyDelta <= 1) {
                                    recvKey = (byte) (buff[0] + 7);
                                } else {
                                    recvKey = (byte) (buff[0] + ClientContext.keyDelta);
                                }
                            } else {
                                recvKey = buff[0];
                            }
                            client.log(5, "EVENT,reckk = " + ClientContext.intToString(recvKey));
                        }
                        if (sendKey < 1) {
                            sendKey = client.sessionKey;
                            client.log(5, "EVENT,sendk2 " + ClientContext.intToString(sendKey));
                        }
                        int encodeLen = client.encodeBytes(buff, client.sessionKey, false, false, true);
                        outputStream.write(buff, 0, encodeLen);
                        continue;
                    }
                    // Unmasks the whole chunk in place once a receive key exists, before any of
                    // the checks below look at it.
                    if (recvKey > 0 && (client.transportMode == 4 || client.transportMode == 5)) {
                        for (int i2 = 0; i2 < bytesRead; i2++) {
                            buff[i2] ^= recvKey;
                        }
                    }
                    if (buff[0] == 0 && buff[1] == 0 && buff[2] == 0) {
                        // zero-filled data is ignored
                    } else if ((bytesRead > 6) && recvKey < 1 && client.detectFormat(buff, bytesRead) > 0) { // first byte was not sent by server and is for key
                        if (client.transportMode == 4 || client.transportMode == 5) {
                            if (client.detectFormat(buff, bytesRead) == 3) {
                                if (ClientContext.keyDelta <= 1) {
                                    recvKey = (byte) (buff[0] + 7);
                                } else {
                                    recvKey = (byte) (buff[0] + ClientContext.keyDelta);
                                }
                            } else {
                                recvKey = buff[0];
                            }
                            client.log(5, "EVENT,reckk2 = " + ClientContext.intToString(recvKey));
                        }
                        if (sendKey < 1) {
                            sendKey = client.sessionKey;
                            client.log(5, "EVENT,sendk3 " + ClientContext.intToString(sendKey));
                        }
                        int encodeLen = client.encodeBytes(buff, client.sessionKey, false, false, true);
                        outputStream.write(buff, 0, encodeLen);
                    } else if (bytesRead == 11 && buff[4] == 32 && buff[5] == 13 && buff[6] == 10 && buff[0] == 68 && buff[1] == 97 && buff[2] == 54 && buff[3] == 65 && buff[7] == 68 && buff[8] == 97 && buff[9] == 54 && buff[10] == 65) {
                        byte[] reply = ClientContext.stringToBytes("  \r\n");
                        outputStream.write(reply, 0, reply.length);
                    } else if (bytesRead == 3 && (client.transportMode == 4 || client.transportMode == 5) && buff[0] == 32 && buff[1] == 13 && buff[2] == 10) {
                        byte[] reply = ClientContext.stringToBytes("  \r\n");
                        outputStream.write(reply, 0, reply.length);
                    } else if (bytesRead == 4 && (client.transportMode == 4 || client.transportMode == 5) && buff[0] == 13 && buff[1] == 10 && buff[2] == 13 && buff[3] == 10) {
                        byte[] reply = ClientContext.stringToBytes("\r\n");
                        outputStream.write(reply, 0, reply.length);
                    } else if (bytesRead > 0) {
                        // Modes below 3 use Content-Length framing, and others use marker framing.
                        // parseHttpPacket switches mode 0 to 3, so later chunks in that mode go to
                        // parseReceived.
                        if (client.transportMode < 3) {
                            this.parseHttpReceived(buff, bytesRead);
                        } else {
                            this.parseReceived(buff, bytesRead);
                        }
                    }
                    // A chunk that was processed resets the reconnect backoff.
                    retries = 0;

                    if (!this.eofReached) {
                        continue;
                    }
                } catch (SocketTimeoutException ste) {
                    // Single timeouts are tolerated; the sixth in a row forces a reconnect and
                    // starts the count again.
                    this.readTimeouts++;
                    if (this.readTimeouts > 5) {
                        this.client.log(5, "WARNING, tls read timeout");
                        this.eofReached = true;
                        this.readTimeouts = 0;
                    }
                } catch (Throwable t) {
                    this.eofReached = true;
                    this.client.logException(5, "tls rec ", t);
                    if (t != null && t.getMessage() != null && t.getMessage().indexOf("etwork is unreachable") > 0) {
                        if (client.networkDown < 1) {
                            client.networkDown = 1;
                        }
                    }
                }
                try {
                    if (!this.stopped) {
                        sleep(0, 1);
                    }
                    // Reconnects to the main host and port, not the pending target, after EOF, a
                    // read error or repeated timeouts. reconnectPending lets the new connection
                    // notify the owner.
                    if (!this.stopped && this.eofReached == true) {
                        this.eofReached = false;
                        this.client.log(3, "WARNING, tls reconnecting");
                        retries++;
                        if (retries > 2) {
                            if (retries > 40) {
                                retries = 40;
                            }
                            ClientContext.sleepMillis(retries * 100);
                        }
                        if (this.stopped != true) {
                            this.reconnectPending = true;
                            connectWithRetry(this.host, this.port, this.flag);
                        }
                    }
                } catch (Throwable t) {
                    this.client.logError(2, "tls reconnect", t);
                    if (this.stopped != true) {
                        sleep(0, 1);
                    }
                }
            }
            // Leaving the loop through stopped still closes the streams and socket.
            shutdown();
        } catch (Throwable t) {
            ClientContext.reportFatal("FATALCATCH: jredffdsd");
        }
        try {
            this.client.log(3, "EVENT, tls terminated");
        } catch (Throwable t) {
        }
    }

    /**
     * Appends a chunk to recvBuffer and cuts out every complete frame, where each frame is the
     * bytes before a mark. A mark is either the fixed four-byte marker or a six-byte mark: first
     * byte 46 or client.altMarker, then bytes 2 to 5 equal byte 1 XOR the client's four xor
     * values. Frames go to dispatchReceived, and bytes after the last mark stay buffered for the
     * next chunk. Returns false when the chunk is dropped or fails.
     */
    public boolean parseReceived(byte[] buff, int buffLen) {
        int stage = 0;
        try {
            stage = 1;

            // A lone byte 84 is accepted without being buffered or parsed.
            if (buffLen == 1 && buff[0] == 84) {
                return (true);
            }
            if (client.debugLevel > 5) {
                String rep = ClientContext.bytesToText(buff, 0, buffLen);
                client.log(4, "EVENT, tls rec " + ClientContext.intToString(buffLen) + " (" + ClientContext.intToString(recvLength) + ") bytes\r\n" + rep);
            }
            if (buffLen < 1 || buffLen >= bufferSize) {
                client.log(4, "WARNING, tls dropping 10 " + ClientContext.intToString(buffLen));
                return (false);
            }
            // A partial frame older than 8 s is discarded before new bytes are added.
            if (ClientContext.nowMillis() - lastRecvTime > 8000 && lastRecvTime != 0) {
                recvLength = 0;
            }
            lastRecvTime = ClientContext.nowMillis();
            // If the new chunk would overflow recvBuffer, the buffered bytes are discarded and
            // only the new chunk is kept.
            if (buffLen + recvLength >= bufferSize) {
                client.log(4, "WARNING, tls dropping 110 " + ClientContext.intToString(buffLen) + " " + ClientContext.intToString(recvLength));
                recvLength = 0;
            }
            recvLength = client.appendBytes(recvBuffer, recvLength, buff, buffLen);
            if (recvLength < 1) {
                return (false);
            }

            int last = 0;
            int markPos = 0;
            byte c1 = 68;
            byte c2 = 97;
            byte c3 = 54;
            byte c4 = 65;
            boolean udp = false;
            for (int i1 = 0; i1 + 4 <= recvLength; i1++) {
                // The loop only reads six bytes at i1 when six are available; otherwise only the
                // four-byte marker can match.
                if ((this.recvBuffer[i1 + 0] == c1 && this.recvBuffer[i1 + 1] == c2 && this.recvBuffer[i1 + 2] == c3 && this.recvBuffer[i1 + 3] == c4) || (i1 + 6 <= recvLength && (this.recvBuffer[i1 + 0] == 46 || this.recvBuffer[i1 + 0] == client.altMarker) && this.recvBuffer[i1 + 2] == (this.recvBuffer[i1 + 1] ^ client.xorA) && this.recvBuffer[i1 + 3] == (this.recvBuffer[i1 + 1] ^ client.xorB) && this.recvBuffer[i1 + 4] == (this.recvBuffer[i1 + 1] ^ client.xorC) && this.recvBuffer[i1 + 5] == (this.recvBuffer[i1 + 1] ^ client.xorD))) {
                    // The mark type only decides how many bytes to skip; whether a frame goes to
                    // RTP depends on its own first byte below.
                    if (this.recvBuffer[i1] == 68) {
                        udp = false;
                    } else {
                        udp = true;
                    }
                    markPos = i1;
                    // The frame runs from the end of the previous mark, or the buffer start, to
                    // this mark. Frames of 0 or 1 byte, or of 3000 bytes or more, are skipped. For
                    // example, 3 payload bytes followed by the four-byte marker dispatch a 3-byte
                    // frame, and last becomes 7.
                    if (i1 - last < 3000 && i1 - last > 1) {
                        if (this.recvBuffer[last] == 103) { // g udp
                            System.arraycopy(this.recvBuffer, last + 1, this.parseBuffer, 0, i1 - last - 1);
                            dispatchReceived(parseBuffer, i1 - last - 1, true);
                        } else {
                            System.arraycopy(this.recvBuffer, last, this.parseBuffer, 0, i1 - last);
                            dispatchReceived(parseBuffer, i1 - last, false);
                        }
                    }
                    // Scanning resumes after the mark: 6 bytes for the XOR mark and 4 for the
                    // fixed marker.
                    if (udp) {
                        i1 += 5;
                        last = markPos + 6;
                    } else {
                        i1 += 3;
                        last = markPos + 4;
                    }
                }
            }
            // Moves the bytes after the last mark to the front so the next chunk completes them.
            if (last > 0 && recvLength >= last) {
                System.arraycopy(recvBuffer, last, recvBuffer, 0, recvLength - last);
                recvLength -= last;
            } else if (last > 0) { // with no end mark yet, the bytes wait for the rest of their packet
                recvLength = 0;
            }
            return (true);
        } catch (Throwable t) {
            this.client.logError(2, "tls parse received " + ClientContext.intToString(stage), t);
        }
        return (false);
    }

    /**
     * Routes one frame and returns 3 when it was consumed, 2 when it was passed on but not
     * accepted or came out empty, and 0 on error. The frame first goes through client.appendBytes
     * into tempBuffer and is copied back over buff. RTP frames need lastRtpEndpoint, and signaling
     * frames go to the owner with this connection's host, port and local port.
     */
    public int dispatchReceived(byte[] buff, int buffLen, boolean udp) {
        int stage = 0;
        try {
            stage = 13;
            boolean ret = false;
            buffLen = client.appendBytes(tempBuffer, 0, buff, buffLen);
            System.arraycopy(tempBuffer, 0, buff, 0, buffLen);
            if (buffLen < 1) {
                return (2);
            }
            if (udp) {
                stage = 14;
                if (lastRtpEndpoint != null) {
                    // With an RTP endpoint, frames starting with this three-byte prefix are
                    // reported as handled without being delivered.
                    if (buff[0] == 67 && buff[1] == 67 && buff[2] == 58) {
                        return (3);
                    } else if (buff[0] == 74 && buff[1] == 85) {
                        for (int i2 = 2; i2 < buffLen; i2++) {
                            if (buff[i2] == 44) {
                                if (this.client.debugLevel > 5) {
                                    this.client.log(4, "EVENT, tls rtp rec8 " + ClientContext.intToString(buffLen) + " bytes");
                                }
                                int tmpLen = buffLen - i2 - 1;
                                System.arraycopy(buff, i2 + 1, tempBuffer, 0, tmpLen);
                                buffLen = client.appendBytes(buff, 0, tempBuffer, tmpLen);
                                if (buff[0] == 67 && buff[1] == 67 && buff[2] == 58) {
                                    return (3);
                                } else {
                                    if (lastRtpEndpoint.onRtp(host, port, buff, buffLen)) {
                                        return (3);
                                    }
                                    return (2);
                                }
                            }
                        }
                        return (3);
                    } else {
                        stage = 15;
                        if (this.client.debugLevel > 5) {
                            this.client.log(4, "EVENT, tls rtp rec3 " + ClientContext.intToString(buffLen) + " bytes");
                        }
                        ret = lastRtpEndpoint.onRtp(host, port, buff, buffLen);
                    }
                } else {
                    stage = 16;
                    if (client.debugLevel >= 4) {
                        this.client.log(4, "ERROR, no lastrtpep found5");
                    }
                }
            } else {
                if (owner != null) {
                    stage = 17;
                    // A received signaling packet sets the client's startTime to 1 and counts as
                    // traffic for run's stage reporting.
                    client.startTime = 1;
                    ret = owner.onPacket(host, port, buff, buffLen, this.localPort);
                    hasSent = true;
                }
            }
            if (ret) {
                return (3);
            }
            return (2);
        } catch (Throwable t) {
            this.client.logError(2, "tls parse received innerseconf " + ClientContext.intToString(stage), t);
        }
        return (0);
    }

    /**
     * Adds a chunk to recvBuffer and takes out as many Content-Length packets as it holds, calling
     * parseHttpPacket until that returns 0 or 1. Returns true only while fewer than 20 bytes are
     * buffered; otherwise it returns false, also after successful parsing.
     */
    public boolean parseHttpReceived(byte[] buff, int buffLen) {
        int stage = 0;
        try {
            stage = 1;
            if (buffLen < 1 || buffLen >= bufferSize) {
                return (false);
            }
            // A stale partial message is discarded before new data is added.
            if (ClientContext.nowMillis() - lastRecvTime > 8000) {
                recvLength = 0;
            }
            lastRecvTime = ClientContext.nowMillis();
            if (buffLen + recvLength >= bufferSize) {
                recvLength = 0;
            }
            System.arraycopy(buff, 0, recvBuffer, recvLength, buffLen);
            recvLength += buffLen;
            // The zero after the data fits because recvLength stays below bufferSize and the array
            // has 350 extra bytes.
            recvBuffer[recvLength] = 0;
            if (recvLength < 20) {
                return (true);
            }
            int loopLimit = 0;
            int stat = 0;
            stage = 6;
            long startedAt = 0;
            if (this.client.debugLevel > 4) {
                startedAt = ClientContext.nowMillis();
            }
            // Each pass takes out at most one packet. Status 0 clears the buffer, and more than 50
            // packets in one call also clears it.
            for (int i = 0; i < 60; i++) {
                loopLimit++;
                if (loopLimit > 80) {
                    break;
                }
                stat = parseHttpPacket();
                if (stat == 0) {
                    recvLength = 0;
                }
                if (stat < 2) { // == 1 means more data is needed
                    break;
                }
            }
            if (loopLimit > 50) {
                client.log(4, "WARNING, (tls) recv too many loops");
                recvLength = 0;
            }
            if (this.client.debugLevel > 4) {
                if (ClientContext.nowMillis() - startedAt > 180) {
                    client.log(4, "WARNING, (tls) parsing time was " + ClientContext.formatDuration(ClientContext.nowMillis() - startedAt) + " msec");
                }
            }
        } catch (Throwable t) {
            this.client.logError(2, "tls parse received" + ClientContext.intToString(stage), t);
        }
        return (false);
    }

    /**
     * Cuts one packet out of recvBuffer using its Content-Length header and delivers it. Returns 0
     * when the buffer was discarded, 1 when more data is needed, 2 when a packet was passed on but
     * not accepted, and 3 when it was consumed. In mode 3 only the body is delivered, and a body
     * starting with byte 103 goes to the RTP endpoint without that byte; other modes deliver
     * headers and body to the owner.
     */
    public int parseHttpPacket() {
        String lengthText = "";
        int stage = 0;
        try {
            packetLength = 0;
            stage = 1;
            // Receiving here makes modes 0, 4 and 5 switch the shared transport mode to 3, so the
            // rest of this method and later sends use mode 3.
            if (client.transportMode == 0 || client.transportMode == 4 || client.transportMode == 5) {
                client.log(3, "EVENT,tls transport set to http");
                client.transportMode = 3;
            }
            stage = 3;
            int lenStart = -1;
            int lenStartPos = -1;
            int contentLen = -1;
            // The scan stops 17 bytes before the end so the 15-byte header name and at least part
            // of its value are present.
            c1:
            for (int httpStart = 0; httpStart < recvLength - 17; httpStart++) {
                if ((this.recvBuffer[httpStart + 0] == 99 || this.recvBuffer[httpStart + 0] == 67) && (this.recvBuffer[httpStart + 1] == 111 || this.recvBuffer[httpStart + 1] == 79) && (this.recvBuffer[httpStart + 2] == 110 || this.recvBuffer[httpStart + 2] == 78) && (this.recvBuffer[httpStart + 3] == 116 || this.recvBuffer[httpStart + 3] == 84) && (this.recvBuffer[httpStart + 4] == 101 || this.recvBuffer[httpStart + 4] == 69) && (this.recvBuffer[httpStart + 5] == 110 || this.recvBuffer[httpStart + 5] == 78) && (this.recvBuffer[httpStart + 6] == 116 || this.recvBuffer[httpStart + 6] == 84) && this.recvBuffer[httpStart + 7] == 45 && (this.recvBuffer[httpStart + 8] == 108 || this.recvBuffer[httpStart + 8] == 76) && (this.recvBuffer[httpStart + 9] == 101 || this.recvBuffer[httpStart + 9] == 69) && (this.recvBuffer[httpStart + 10] == 110 || this.recvBuffer[httpStart + 10] == 78) && (this.recvBuffer[httpStart + 11] == 103 || this.recvBuffer[httpStart + 11] == 71) && (this.recvBuffer[httpStart + 12] == 116 || this.recvBuffer[httpStart + 12] == 84) && (this.recvBuffer[httpStart + 13] == 104 || this.recvBuffer[httpStart + 13] == 72) && this.recvBuffer[httpStart + 14] == 58) { // content length
                    stage = 4;
                    lenStart = 0;
                    // The value ends at CR or LF, or after 6 characters, so lengths of up to six
                    // digits are read. A negative or unparsable value, or one of bufferSize or
                    // more, clears the buffer and yields no packet.
                    for (int i2 = httpStart + 15; i2 < recvLength; i2++) {
                        lenStart++;
                        if (this.recvBuffer[i2] == 13 || this.recvBuffer[i2] == 10 || lenStart > 6) {
                            stage = 5;
                            lenStartPos = i2;
                            lengthText = ClientContext.bytesToText(recvBuffer, httpStart + 15, i2 - (httpStart + 15));
                            lengthText = lengthText.trim();
                            contentLen = -1;
                            if (lengthText.length() > 0) {
                                contentLen = ClientContext.parseIntOr(lengthText, 0 - 1);
                            }
                            if ((contentLen < 0 || contentLen >= bufferSize)) {
                                recvLength = 0;
                                contentLen = 0 - 1;
                            }
                            break c1;
                        }
                    }
                    break;
                }
            }
            // A zero length delivers only in modes 1 and 2, where the headers themselves are the
            // packet.
            if (contentLen > 0 || (contentLen == 0 && client.transportMode < 3)) {
                stage = 6;
                if (lenStartPos < 0) {
                    lenStartPos = 0;
                }
                int scanned = 0;
                // The blank line ending the headers must be found within 1500 positions after the
                // length value.
                for (int i2 = lenStartPos; i2 < recvLength - 3; i2++) {
                    scanned++;
                    if (scanned > 1500) {
                        break;
                    }
                    if (this.recvBuffer[i2] == 13 && this.recvBuffer[i2 + 1] == 10 && this.recvBuffer[i2 + 2] == 13 && this.recvBuffer[i2 + 3] == 10) {
                        stage = 7;
                        int httpPos = i2 + 4;
                        // A body not yet fully buffered leaves the data in place, and the method
                        // returns 1 to wait for more. For example, with headers ending at 100,
                        // Content-Length 20 and 130 bytes buffered, mode 3 takes bytes 100 to 119
                        // and keeps the last 10 for the next packet.
                        if (recvLength - httpPos < contentLen) {
                            break;
                        }
                        if (client.transportMode == 3) { // http
                            System.arraycopy(this.recvBuffer, httpPos, this.packetBuffer, 0, contentLen);
                            packetLength = contentLen;
                        } else {
                            System.arraycopy(this.recvBuffer, 0, this.packetBuffer, 0, contentLen + httpPos);
                            packetLength = contentLen + httpPos;
                        }
                        int remaining = recvLength - (httpPos + contentLen);
                        if (remaining < 0) {
                            client.log(3, "ERROR, tls minus remainings (" + ClientContext.intToString(remaining) + ")");
                            remaining = 0;
                        }
                        if (remaining > 0) {
                            System.arraycopy(recvBuffer, httpPos + contentLen, this.recvBuffer, 0, remaining);
                        }
                        recvLength = remaining;
                        break;
                    }
                }
            }
            if (packetLength < 1) {
                // More than 1500 buffered bytes without a complete packet are discarded.
                if (recvLength > 1500) {
                    recvLength = 0;
                    client.log(3, "ERROR, tls no valid packet found (" + ClientContext.intToString(recvLength) + ")");
                    return (0);
                }
                return (1); //nothing found
            }
            if (client.transportMode == 3) {
                stage = 9;
                // Mode 3 bodies pass through appendBytes via tempBuffer; an empty result returns 2
                // without delivery.
                packetLength = client.appendBytes(tempBuffer, 0, packetBuffer, packetLength);
                System.arraycopy(tempBuffer, 0, packetBuffer, 0, packetLength);
                if (packetLength < 1) {
                    return (2);
                }
            }
            stage = 11;
            if (packetLength < 1) {
                this.recvLength = 0;
                client.log(3, "ERROR, tls no currbufflen");
                return (0);
            }
            boolean toRtpEp = false;
            // Removes the first byte of an RTP body by shifting the rest left by one.
            if ((client.transportMode == 3) && (packetBuffer[0] == 103)) {
                toRtpEp = true;
                stage = 12;
                System.arraycopy(packetBuffer, 1, packetBuffer, 0, packetLength - 1);
                packetLength--;
            }
            stage = 13;
            boolean ret = false;
            if (toRtpEp) {
                if (lastRtpEndpoint != null) {
                    ret = lastRtpEndpoint.onRtp(host, port, packetBuffer, packetLength);
                }
            } else {
                if (owner != null) {
                    client.startTime = 1;
                    ret = owner.onPacket(host, port, packetBuffer, packetLength, this.localPort);
                    hasSent = true;
                }
            }
            if (ret) {
                return (3);
            }
            return (2);
        } catch (Throwable t) {
            this.client.logError(2, "tls parse received inner" + ClientContext.intToString(stage), t);
        }
        return (0);
    }

}
