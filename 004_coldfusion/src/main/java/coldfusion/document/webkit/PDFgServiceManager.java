package coldfusion.document.webkit;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One PDFg service manager: where it is (host, port, http or https), its weight in the weighted
 * round robin, whether it is the local one and enabled, and its register state (session id and the
 * auth token sent with every conversion). Managers are ordered by name, ignoring case.
 */
public class PDFgServiceManager implements Comparable<PDFgServiceManager> {

	private String name;

	private String hostname;

	private int port;

	private int weight = PDFgServiceManagerHelper.DEFAULT_WEIGHT;

	private boolean https;

	private boolean local;

	private volatile boolean enabled;

	private volatile boolean registered;

	private volatile boolean registerInProgress;

	private volatile String authToken;

	private volatile String sessionId;

	// what is left of the weight in the current round; 0 means used up until the next reset
	private final AtomicInteger currentWeight = new AtomicInteger(PDFgServiceManagerHelper.DEFAULT_WEIGHT);

	public PDFgServiceManager() {
	}

	public PDFgServiceManager(String name, String hostname, int port, int weight, boolean https) {
		this.name = name;
		this.hostname = hostname;
		this.port = port;
		this.https = https;
		setWeight(weight);
	}

	/**
	 * The servlet URL, e.g. http://host:8993/PDFgServlet/. A local manager without a host name uses
	 * localhost, and a port of 0 or less the helper's default port. A remote manager without a host
	 * name has no URL (null).
	 */
	public String getURL() {
		String host = hostname;
		if (host == null || host.trim().length() == 0) {
			if (!local) {
				return null;
			}
			host = PDFgServiceManagerHelper.LOCALHOST;
		}
		int p = port > 0 ? port : PDFgServiceManagerHelper.getInstance().getDefaultPort();
		return (https ? PDFgServiceManagerHelper.URL_PROTOCOL_SSL : PDFgServiceManagerHelper.URL_PROTOCOL)
				+ host.trim() + PDFgServiceManagerHelper.COLON + p + PDFgServiceManagerHelper.SERVLET;
	}

	public int getCurrentWeight() {
		return currentWeight.get();
	}

	/** Takes one from the current weight if it still equals expected; false if another thread came first. */
	public boolean decrementCurrentWeight(int expected) {
		return currentWeight.compareAndSet(expected, expected - 1);
	}

	public void resetCurrentWeight() {
		currentWeight.set(weight);
	}

	/** Stores the state of a finished registration; this also ends a register in progress. */
	public synchronized void setRegisterState(String authToken, String sessionId) {
		this.authToken = authToken;
		this.sessionId = sessionId;
		this.registered = true;
		this.registerInProgress = false;
	}

	/** Forgets the session and token; the in-progress flag is left to the caller. */
	public synchronized void nullifyRegisterState() {
		this.registered = false;
		this.authToken = null;
		this.sessionId = null;
	}

	public String getAuthToken() {
		return authToken;
	}

	public boolean isRegistered() {
		return registered;
	}

	public boolean isRegisterInProgress() {
		return registerInProgress;
	}

	public void setRegisterInProgress(boolean registerInProgress) {
		this.registerInProgress = registerInProgress;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getWeight() {
		return weight;
	}

	/** A new weight also starts a new round for this manager. */
	public void setWeight(int weight) {
		this.weight = weight;
		currentWeight.set(weight);
	}

	public boolean isHttps() {
		return https;
	}

	public void setHttps(boolean https) {
		this.https = https;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public int compareTo(PDFgServiceManager other) {
		String a = name == null ? "" : name;
		String b = other.name == null ? "" : other.name;
		return a.compareToIgnoreCase(b);
	}

	@Override
	public String toString() {
		return name + " (" + getURL() + ")";
	}
}
