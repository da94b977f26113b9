/*
 * Keeps one shared, sorted list of PDF generation service managers and handles enabling and
 * disabling them, the registration handshake, weighted selection of a manager per request, and the
 * RSA private key that decrypts session ids returned at registration. A manager normally arrives
 * through addServiceManager, which verifies it over HTTP, applies the standard-edition limit of
 * one enabled manager, inserts it in sort order and registers it. Callers then get a manager
 * through getPDFgServiceManager, which picks one with getAvailableSM and re-registers it when
 * needed. The list is static and guarded by synchronizing on the list itself, and enabledStdCount,
 * localSMEnabled and serverId are static too. Registration only yields a token after
 * setPrivateKeyPath, setSeed and loadPrivateKey have run, because createSMAuthToken decrypts with
 * the loaded key.
 */
package coldfusion.document.webkit;

import coldfusion.log.CFLogs;
import coldfusion.pdfg.jetty.PDFGServiceImpl;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.security.SecurityUtils;
import coldfusion.server.ConfigMap;
import coldfusion.server.LicenseService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.SystemInfo;
import coldfusion.tagext.io.FileUtils;
import coldfusion.util.RB;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The helper for doing Server Sepecific operations on PDFgServiceManager.
 * These operations are not related to storage or config.
 */
public final class PDFgServiceManagerHelper {
	
	public static final String COLON = ":";

	public static final int DEFAULT_WEIGHT = 2;
	
	
	/**
	 * Starting value of defaultPort; setDefaultPort changes it only on this instance.
	 */
	public static final int DEFAULT_PORT = 8993;
	
	public static final String SERVLET = "/PDFgServlet/";
	public static final String URL_PROTOCOL = "http://";
	public static final String URL_PROTOCOL_SSL = "https://";
	
	/**
	 * Map keys shared by serializeToMap and loadFromConfigMapForView, so a map written by one is
	 * read back by the other.
	 */
	public static final String NAME = "name";
	public static final String HOSTNAME = "hostname"; 
	public static final String PORT = "port"; 
	public static final String WEIGHT = "weight"; 
	public static final String ISLOCAL = "islocal"; 
	public static final String ISHTTPS = "ishttps"; 
	public static final String ISENABLED = "isenabled"; 
	
	//All bundled PDFg related
	public static final String LOCALHOST = "localhost";
	
	/**
	 * Appended as-is to the argument of setPrivateKeyPath to form the key file path.
	 */
	private static String PRIVATE_KEY_NAME = ".prikey";
	
	public static final String LOOPBACK_ADDRESS = "127.0.0.1";
	
	/**
	 * Computed once at class load; getAvailableSM routes to the local manager only when this is
	 * true and localSMEnabled is set.
	 */
	public static boolean supportsLocalSM = (SystemInfo.isWindows() || SystemInfo.isLinux()) && !SystemInfo.isPPC();

	//if Local SM enabled or  not
	public static boolean localSMEnabled = false;
	
	/**
	 * Volatile so the unlocked first check in getInstance sees a fully constructed instance.
	 */
	private static volatile PDFgServiceManagerHelper instance = null;
	
    /**
     * Kept in the natural order of PDFgServiceManager so that sortNAddSM can binary-search it;
     * every read or change of its contents locks on the list.
     */
    protected static List<PDFgServiceManager> pdfgServiceManagers = new ArrayList<PDFgServiceManager>();
    
    // for std edition
    protected static AtomicInteger enabledStdCount = new AtomicInteger(0);
    
    //for std edtion SV
    private String seed;

	/**
	 * Stays null until setPrivateKeyPath runs; loadPrivateKey rejects a null path.
	 */
	private String priKeyPath;

    /**
     * Plain modulus and exponent held in memory, filled by readNDecryptFromFile or
     * encryptSetStorePKey and written out encrypted.
     */
    private BigInteger pKeyMod;

    private BigInteger pKeyExp;

    /**
     * Built by loadPrivateKey from pKeyMod and pKeyExp; createSMAuthToken needs it to RSA-decrypt
     * the session id.
     */
    private PrivateKey privateKey;
    
    /**
     * Static, so every caller shares one id; getServerId generates it lazily when it is null or
     * empty.
     */
    public static String serverId;
    
    //defaultPort to be used for PDFgServiceManagers
    private int defaultPort = DEFAULT_PORT;
    
    public int getDefaultPort() {
		return defaultPort;
	}


	public void setDefaultPort(int defaultPort) {
		this.defaultPort = defaultPort;
	}

	/**
	 * Looked up when the instance is built; its isStandard answer switches on the
	 * single-enabled-manager rule.
	 */
	private LicenseService licenseService = ServiceFactory.getLicenseService();
    
	protected PDFgServiceManagerHelper(){	
	}

    /**
     * Double-checked locking: the unlocked read serves the common case, and the second null check
     * under the class lock stops two threads from both creating an instance.
     */
    public static PDFgServiceManagerHelper getInstance() {
    	if(instance != null){
    		return instance;
    	}
    	synchronized (PDFgServiceManagerHelper.class) {
            if (instance == null) {
                instance = new PDFgServiceManagerHelper();
                // serverId is static and may already be set before the first instance exists, so
                // it is generated only when still null.
                if(serverId == null) {
                	serverId = instance.getServerId();
                }
            }
        }
        return instance;
    }
    
    /**
     * Returns the cached id when it is non-empty, otherwise Base64-encodes 10 random bytes and
     * caches the result in the static field.
     */
    public String getServerId() {
    	if(serverId != null && serverId.length() > 0) {
    		return serverId;
    	} else {
    		serverId = Base64Encoder.encode(SecurityUtils.generateRandom(10));
    		return serverId;
    	}
    }
    
    /**
     * Returns null without doing anything when the manager is already enabled. Otherwise the steps
     * run in order: verify the connection, check the edition limit, mark enabled, then register.
     */
    public PDFgServiceManager enableServiceManager(PDFgServiceManager serviceManager) {
    	if(serviceManager.isEnabled()) {
    		return null;
    	}
		boolean verified = true;
		try{
			// On failure verifyServiceManager has already marked the manager disabled; the
			// connection exception propagates unchanged.
			verified = verifyServiceManager(serviceManager);
		} catch(PDFgErrorHandler.ConnectionVerificationFailedException e) {
			throw e;
		}
		if(!verified){
			throw new PDFgErrorHandler.ConnectionVerificationFailedException();
		}
		// Runs before setEnabled so the candidate is not yet counted by getEnabledSMCount; if it
		// throws, the manager stays disabled.
		checkEnabledForStd();
		
		serviceManager.setEnabled(true);
		
		// registerServiceManager returns early for disabled managers, so the flag has to be set
		// first.
		registerServiceManager(serviceManager);
		if(serviceManager.isLocal()){
			localSMEnabled = true;
		}
		
		return serviceManager;
    }
    
    /**
     * Returns null when already disabled. The edition counter is adjusted before the HTTP
     * unregister, and the manager stays in the list.
     */
    public PDFgServiceManager disableServiceManager(PDFgServiceManager serviceManager) {
    	
    	if(!serviceManager.isEnabled()) {
    		return null;
    	}
    	
    	if(serviceManager.isEnabled()) {
    		checkDisabledForStd();
    	}
    	unRegisterServiceManager(serviceManager, false);
    	if(serviceManager.isLocal()){
			localSMEnabled = false;
		}
    	
    	serviceManager.setEnabled(false);
    	
    	return serviceManager;
    }
    
    /**
     * Standard edition only. The fast path moves the counter from 1 to 0. Otherwise the enabled
     * managers are recounted, and a recount of exactly one leads to a compare-and-set from that
     * count to one less. Any other count disables every manager and throws
     * InconsistentServiceManagerStateException.
     */
    public void checkDisabledForStd() {
    	
    	if(licenseService.isStandard()) {
    		int count = enabledStdCount.get();
    		if(count == 1) {
    	    	enabledStdCount.compareAndSet(count, count - 1);
    	    } else {
    	    	
    	    	count = getEnabledSMCount();
        		if(count == 1) {
        	    	enabledStdCount.compareAndSet(count, count - 1);
        	    } else {
        	    	//if the code reaches here, its state inconsistency and needs handled properly
        			
        	    	disableNResetAllSMs();
        	    }
    	    }
    	}
    }

	/**
	 * Standard edition only. A counter of 0 becomes 1. Otherwise the enabled managers are
	 * recounted: 0 leads to a compare-and-set to 1, and 1 throws
	 * UnsupportedServiceManagerexception. For example, with the counter at 1 and one manager
	 * enabled, a second enable is refused. Two or more disables all managers and throws
	 * InconsistentServiceManagerStateException.
	 */
	protected void checkEnabledForStd() {
		if(licenseService.isStandard()) {
    		int count = enabledStdCount.get();
    		if(count == 0) {
    	    	enabledStdCount.compareAndSet(count, 1);
    	    } else {
    	    	
    	    	count = getEnabledSMCount();
        		if(count == 0) {
        	    	enabledStdCount.compareAndSet(count, 1);
        	    } else {
        	    	if(count == 1) {
    	    			//if the code reaches here, more than one SMs are enabled which needs to be disbaled
    	    			throw new PDFgServiceManagerHelper.UnsupportedServiceManagerexception();
    	    		}
        	    	//if the code reaches here, its state inconsistency and needs handled properly
        			
        	    	disableNResetAllSMs();
        	    }
    	    }
    	}
	}

	/**
	 * Never returns normally: it disables every manager, zeroes the counter and then throws.
	 */
	private void disableNResetAllSMs() {
		disableAllSMs();
		enabledStdCount.set(0);
		throw new InconsistentServiceManagerStateException();
	}

	/**
	 * Each enabled manager is unregistered over HTTP and marked disabled, but remains in the list.
	 * Null entries are skipped.
	 */
	private void disableAllSMs() {
		synchronized (pdfgServiceManagers) {
    	    for (PDFgServiceManager serviceManager : pdfgServiceManagers) {
    	    	if(serviceManager == null) {
    	    		continue;
    	    	}
    	    	 if(serviceManager.isEnabled()) {
	    	    	unRegisterServiceManager(serviceManager, false);
	    	    	if(serviceManager.isLocal()){
	    				localSMEnabled = false;
	    			}
	    	    	serviceManager.setEnabled(false);
    	    	}
			}
		}
	}

	/**
	 * Counts enabled managers under the list lock, skipping null entries; used to recheck
	 * enabledStdCount.
	 */
	private int getEnabledSMCount() {
		int newCount = 0;
		synchronized (pdfgServiceManagers) {
    	    for (PDFgServiceManager serviceManager : pdfgServiceManagers) {
    	    	if(serviceManager == null) {
    	    		continue;
    	    	}
    	    	if(serviceManager.isEnabled()) {
    	    		newCount++;
    	    	}
			}
		}
		return newCount;
	}
	
	/**
	 * Returns true only when the HTTP check succeeds. The finally block disables the manager both
	 * on a false result and on a thrown exception, because verified is still false then.
	 */
	public boolean verifyServiceManager(PDFgServiceManager serviceManager) {
		
		boolean verified = false;
		try{
			verified = HttpPDFRequestHandler.verifyPDFgServiceManager(serviceManager);
		} catch (PDFgErrorHandler.ConnectionVerificationFailedException e) {
			throw e;
		} finally {
			if(!verified){
				serviceManager.setEnabled(verified);
			}
		}
		return verified;
	}
    
	/**
	 * A null name or hostname is stored as "localhost". Port, weight and the three flags are
	 * copied as they are.
	 */
	public ConfigMap serializeToMap(PDFgServiceManager serviceManager) {
		ConfigMap smObj = new ConfigMap();
		if(serviceManager.getName() != null) {
			smObj.put(NAME, serviceManager.getName());
		} else {
			smObj.put(NAME, LOCALHOST);
		}
		
		if(serviceManager.getHostname() != null) {
			smObj.put(HOSTNAME, serviceManager.getHostname());
		} else {
			smObj.put(HOSTNAME, LOCALHOST);
		}
		
		smObj.put(PORT, serviceManager.getPort());
		smObj.put(WEIGHT, serviceManager.getWeight());
		smObj.put(ISLOCAL, serviceManager.isLocal());
		smObj.put(ISHTTPS, serviceManager.isHttps());
		smObj.put(ISENABLED, serviceManager.isEnabled());
		
		return smObj;
	}
	
	
	/**
	 * Only keys present in the map are applied, so missing ones keep whatever the
	 * PDFgServiceManager constructor set. Cast converts the stored values to int or boolean. The
	 * result is neither added to the list nor registered.
	 */
	protected PDFgServiceManager loadFromConfigMapForView(ConfigMap settings) {
		PDFgServiceManager serviceManager = new PDFgServiceManager();
		if(settings.containsKey(NAME)) {
			serviceManager.setName((String) settings.get(NAME));
		}
		
		if(settings.containsKey(HOSTNAME)) {
			serviceManager.setHostname((String) settings.get(HOSTNAME));
		} 
		
		if(settings.containsKey(PORT)) {
			serviceManager.setPort(Cast._int(settings.get(PORT)));
		}
		
		if(settings.containsKey(WEIGHT)) {
			serviceManager.setWeight(Cast._int(settings.get(WEIGHT)));
		}
		
		if(settings.containsKey(ISLOCAL)) {
			serviceManager.setLocal(Cast._boolean(settings.get(ISLOCAL)));
		}
		
		if(settings.containsKey(ISHTTPS)) {
			serviceManager.setHttps(Cast._boolean(settings.get(ISHTTPS)));
		}
		
		if(settings.containsKey(ISENABLED)) {
			serviceManager.setEnabled(Cast._boolean(settings.get(ISENABLED)));
		}
		
		return serviceManager;
	}

	
	public PDFgServiceManager loadFromConfigMap(ConfigMap settings) {
		
		return loadFromConfigMapForView(settings);
	}

	
	/**
	 * Added without an HTTP check. It is registered only if the constructor left it enabled,
	 * because registerServiceManager skips disabled managers.
	 */
	public PDFgServiceManager createLocalPDFgServiceManager(){
		PDFgServiceManager serviceManager = new PDFgServiceManager();
		serviceManager.setName(LOCALHOST);
		
		serviceManager.setLocal(true);
		addServiceManager(serviceManager, false);
		return serviceManager;
	}
	
	/**
	 * Connection failures during verification are logged by addServiceManager, not thrown, so the
	 * returned manager may be disabled.
	 */
	public PDFgServiceManager createRegisterPDFgServiceManager(String name, String hostname, int port, 
			int weight, boolean isHttps) {
		PDFgServiceManager serviceManager = new PDFgServiceManager(name, hostname, port, weight, isHttps);
		
		//verify & add
		addServiceManager(serviceManager);
		return serviceManager;
	}
	
	public boolean addServiceManager(PDFgServiceManager serviceManager){
		return addServiceManager(serviceManager, true);
	}
	
	/**
	 * Returns true when verification changed the enabled flag, which signals that stored settings
	 * need updating. Verification errors are only logged. The manager is inserted and registered
	 * whatever the outcome.
	 */
	public boolean addServiceManager(PDFgServiceManager serviceManager, boolean verify) {
		boolean updateConfig = false;
		
		if(verify){
			boolean oldEnableStatus = serviceManager.isEnabled();
			try{
				verifyServiceManager(serviceManager);
			}catch(PDFgErrorHandler.ConnectionVerificationFailedException e){
				CFLogs.SERVER_LOG.error(e);
			}
			
			if(serviceManager.isEnabled() != oldEnableStatus){
				updateConfig = true;
			}
		}
		boolean olde = serviceManager.isEnabled();
		if(olde){
			// Cleared for the duration of the check so getEnabledSMCount does not count this
			// manager against the limit.
			serviceManager.setEnabled(false);
			try {
				checkEnabledForStd();
			} catch (UnsupportedServiceManagerexception e) {
				// For example, in standard edition with another manager already enabled, this one
				// is added but left disabled.
				olde = false;
			} 
			serviceManager.setEnabled(olde);
		}
		
		if(serviceManager.isLocal() && serviceManager.isEnabled()){
			localSMEnabled = true;
		}
		
		// Inserted before registering so the manager is already in the list when it becomes
		// registered.
		sortNAddSM(serviceManager);
		registerServiceManager(serviceManager);
		return updateConfig;
	}

	/**
	 * binarySearch needs the list already sorted; inserting at the returned position keeps it
	 * sorted. For a miss, i = -3 gives insertion index 2. For a hit, the new entry goes in front
	 * of the equal one, so duplicates are kept.
	 */
	private void sortNAddSM(PDFgServiceManager serviceManager) {
		synchronized (pdfgServiceManagers) {
    		int i = Collections.binarySearch(pdfgServiceManagers, serviceManager);
    		int indexToAdd = 0;
    		
    		if (i >= 0) {
    		    // element found
    			indexToAdd = i;
    		} else {
    			// element not found
	    		//NOTE : if element not found then the insertion point is returned
    			indexToAdd =  -(i + 1);
    		}
    		pdfgServiceManagers.add(indexToAdd, serviceManager);
		}
	}
	
	/**
	 * Returns null for a null name. Otherwise it returns the first manager, in sort order, whose
	 * name matches ignoring case, or null if none does.
	 */
	public PDFgServiceManager getServiceManager(String name) {
		if(name == null) {
			return null;
		}
		synchronized (pdfgServiceManagers) {
			for (PDFgServiceManager serviceManager : pdfgServiceManagers) {
				if(serviceManager.getName().equalsIgnoreCase(name)){
					return serviceManager;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns a new list, so callers can iterate or change it without affecting the shared one.
	 */
	public List<PDFgServiceManager> getServiceManagers() {
		return new ArrayList<PDFgServiceManager>(pdfgServiceManagers);
	}
	
	/**
	 * Skips managers that are disabled, already registered or being registered by another thread,
	 * so callers never block here. The same checks are repeated under the manager's lock because
	 * another thread may finish in between. The HTTP registration returns an encrypted session id,
	 * which createSMAuthToken turns into the stored token.
	 */
	public void registerServiceManager(PDFgServiceManager serviceManager) {
		
		if(!serviceManager.isEnabled()) {
			return;
		}
		
		//if already registered return
		if(serviceManager.isRegistered()) {
			return;
		}
		
		//if some other thread is willing to set the register state(token, session id etc), don't block
		//simply move to the other SM
		if(serviceManager.isRegisterInProgress()) {
			return;
		}

		//lock the object & register
		synchronized (serviceManager) {
			if(serviceManager.isRegistered() || serviceManager.isRegisterInProgress()) {
				return;
			}
			byte[] encryptedSessionId = HttpPDFRequestHandler.registerPDFgServiceManager(serviceManager);
			createSMAuthToken(encryptedSessionId, serviceManager);
		}
	}
	
	//a re register method for a failover
	private void reRegisterServiceManager(PDFgServiceManager serviceManager) {
		// When nobody else is registering, it takes the manager's lock, sets the in-progress flag,
		// clears the old state and registers again only if enabled. The flag is cleared in finally
		// even when registration throws.
		if(!serviceManager.isRegisterInProgress()) {
			synchronized (serviceManager) {
				serviceManager.setRegisterInProgress(true);
				try {
					serviceManager.nullifyRegisterState();
					if(serviceManager.isEnabled()) {
						byte[] encryptedSessionId = HttpPDFRequestHandler.registerPDFgServiceManager(serviceManager);
						createSMAuthToken(encryptedSessionId, serviceManager);
					}
				} finally {
					serviceManager.setRegisterInProgress(false);
				}
			}
		} else {
			//wait for some time thread for 5 milliseconds
			try {
				// Gives the other thread 5 ms. The retry happens only if that thread left the
				// manager neither registered nor in progress, and errors from the retry are
				// logged.
				Thread.sleep(5L);
			} catch (InterruptedException e) {
				CFLogs.SERVER_LOG.error(e);
			}
			//recursive call & wait for the lock & then return
			try {
				if(!serviceManager.isRegistered() && !serviceManager.isRegisterInProgress()) {
					reRegisterServiceManager(serviceManager);
				}
			} catch(Exception e) {
				CFLogs.SERVER_LOG.error(e);
			}
			return;
		}
	}
	
	/**
	 * With removeFromList false, the manager stays selectable in the list; the HTTP unregister and
	 * clearing of state happen in both cases.
	 */
	public void unRegisterServiceManager(PDFgServiceManager serviceManager, boolean removeFromList) {
		if(removeFromList){
			synchronized (pdfgServiceManagers) {
				pdfgServiceManagers.remove(serviceManager);
			}
		}
		HttpPDFRequestHandler.unregisterPDFgServiceManager(serviceManager);
		serviceManager.nullifyRegisterState();
	}
	
	/**
	 * getAvailableSM throws NoServiceManagerFoundException when nothing is enabled. A pick that is
	 * unregistered, with no registration running, gets one re-registration attempt before being
	 * returned.
	 */
	public PDFgServiceManager getPDFgServiceManager(boolean needLocal) {
		//one more call to register if failed the first time not regd
		PDFgServiceManager serviceManager = getAvailableSM(needLocal);
		if(!serviceManager.isRegistered() && !serviceManager.isRegisterInProgress() )
			serviceManager = reRegisterServiceManager(needLocal, serviceManager);
		
		if(serviceManager == null) {
			throw new NoServiceManagerFoundException();
		}
		return serviceManager;
	}

	/**
	 * If the manager is still unregistered after the attempt, or the attempt throws, a fresh pick
	 * is made and returned without any registration attempt of its own.
	 */
	public PDFgServiceManager reRegisterServiceManager(boolean needLocal,
			PDFgServiceManager serviceManager) {
		try {
			reRegisterServiceManager(serviceManager);
			if(!serviceManager.isRegistered() && !serviceManager.isRegisterInProgress()) {
				serviceManager = getAvailableSM(needLocal);
			}
		} catch(Exception e) {
			serviceManager = getAvailableSM(needLocal);
		}
		
		return serviceManager;
	}
	
	//applies circular weighted logic
	public PDFgServiceManager getAvailableSM(boolean needLocal) {
		
		//if empty throw exception
		if(pdfgServiceManagers.isEmpty()) {
			throw new NoServiceManagerFoundException();
		}
		//if the need is to get a local one
		if(needLocal && supportsLocalSM && localSMEnabled){
			// The local manager bypasses weighting and is returned even if others are enabled.
			return getLocalSM();
		}
		// Only enabled managers take part, copied under the lock so the selection loop runs
		// without holding it.
		List<PDFgServiceManager> currentSms = new ArrayList<PDFgServiceManager>();
		//make a copy of List to iterate
		synchronized (pdfgServiceManagers) {
			for (PDFgServiceManager pdFgServiceManager : pdfgServiceManagers) {
				if(pdFgServiceManager.isEnabled()) {
					currentSms.add(pdFgServiceManager);
				}
			}
		}
		if(currentSms.isEmpty()) {
			throw new NoServiceManagerFoundException();
		}
		
		// A manager with positive current weight is chosen if it is last, or if its weight is at
		// least the next one's; its weight is then decremented through a compare-and-set on the
		// value just read. For example, with weights 3 and 1 the first is chosen because 3 >= 1;
		// with 1 and 3 the first is skipped and the second, being last, is chosen. A failed
		// compare-and-set on a non-last manager moves on to the next one.
		int length = currentSms.size();
		for(int j = 0; j < length; j++) {
			PDFgServiceManager serviceManager = currentSms.get(j);
			if(serviceManager.getCurrentWeight() > 0) {// if weight is greater than zero
				if(j >= (length - 1)){ // if we are at the last element of the list
					if(serviceManager.getCurrentWeight() > 0) {
						//try to compare & set atomically
						boolean updated = serviceManager.decrementCurrentWeight(serviceManager.getCurrentWeight());
						if(!updated) { //you could not update it, two thread at the same time
							if(serviceManager.getCurrentWeight() > 0) {//if weight is greatrer than zero, again try to atomically update it
								updated = serviceManager.decrementCurrentWeight(serviceManager.getCurrentWeight());
								if(!updated) {
									//it possibly means, inspite of trying, your are not able to atomically set it so try looking at the other sms if found
									if(serviceManager.getCurrentWeight() <= 0) {
										// The last manager's weight is exhausted, so all weights
										// are reset and the selection restarts.
										resetAllCurrentWeights();
										return getAvailableSM(needLocal);
									} else {
										// Still positive but contended, so the whole selection
										// runs again from the start.
										return getAvailableSM(needLocal);
									} 
								} else { // you were able to atomically set/update it
									return serviceManager;
								}
							} else {//by the time you retried, the other thread has decremented the value to zero 
								//so exhaust the list, reset all and rety
								resetAllCurrentWeights();
								return getAvailableSM(needLocal);
							} 
						} else { //weight was decremented, use this serviceManager
							return serviceManager;
						}
					} else {
						//exhaust the list, reset all and retry
						resetAllCurrentWeights();
						return getAvailableSM(needLocal);
					}
				} else { // we are not pointing to the end of list
					PDFgServiceManager nextServiceManager = currentSms.get(j +1);
					if(nextServiceManager != null && serviceManager.getCurrentWeight() >= nextServiceManager.getCurrentWeight()) {
						//decrement the weight by my current
						boolean updated = serviceManager.decrementCurrentWeight(serviceManager.getCurrentWeight());
						if(updated) {
							return serviceManager;
						}
					} else {
						//for this serviceManager we don't need to anything this time
					}
				}
			} else { //current weight is less than or equal to zero
				if(j == (length-1)){ // last element
					// Reaching the last manager with no weight left means a full cycle has been
					// used up; the weights are reset before retrying.
					resetAllCurrentWeights();
					return getAvailableSM(needLocal);
				}
			}
		}
		
		//we have exhausted the loop & have no available SM so throw exception
		throw new NoServiceManagerFoundException();
	}
	
	/**
	 * Resets every listed manager, including disabled ones, holding the list lock and then each
	 * manager's lock.
	 */
	private void resetAllCurrentWeights() {
		synchronized (pdfgServiceManagers) {
			for (PDFgServiceManager serviceManager : pdfgServiceManagers) {
				synchronized (serviceManager) {
					serviceManager.resetCurrentWeight();
				}
			}
		}
	}

	/**
	 * Picks the first manager in list order whose local flag is set, without checking whether it
	 * is enabled. Its weight is decremented with compare-and-set retries, but at zero it is
	 * returned unchanged, so it is never refused. Throws ServiceManagerNotFoundException with host
	 * "localhost" when no local manager exists.
	 */
	private PDFgServiceManager getLocalSM() {
		List<PDFgServiceManager> currentSms = new ArrayList<PDFgServiceManager>();
		//make a copy of List to iterate
		synchronized (pdfgServiceManagers) {
			currentSms.addAll(pdfgServiceManagers);
		}
		for (PDFgServiceManager serviceManager : currentSms) {
			if(serviceManager.isLocal()) {
				//do while to retry for atomic set
				boolean updated = false;
				do{
					int currentWeight = serviceManager.getCurrentWeight();
					if(currentWeight == 0) {
						return serviceManager;
					}
					updated = serviceManager.decrementCurrentWeight(currentWeight);
				} while(!updated);
				return serviceManager;
			}
		}
		throw new ServiceManagerNotFoundException(LOCALHOST);
	}
	
	public void setPrivateKeyPath(String keyFilePath) {
		// No separator is inserted, so a directory argument must already end with one.
		priKeyPath = keyFilePath + PRIVATE_KEY_NAME;
	}

	public void setSeed(String seed) {
		// Secret used to encrypt and decrypt the key file; loadPrivateKey and reEncryptPKey depend
		// on it being set first.
		this.seed = seed;
	}
	
	/**
	 * Does nothing when registration returned no bytes or decryption yields null, leaving the
	 * register state unset. Otherwise the decrypted bytes become a long session id in decimal
	 * form. A random long token is encrypted with that id string as the key, and both are stored
	 * on the manager.
	 */
	protected void createSMAuthToken(byte[] encryptedSessionId, PDFgServiceManager serviceManager) {
		if(encryptedSessionId != null) {
			byte[] decryptedSessionId = PDFgCryptoUtils.rsaDecrypt(encryptedSessionId, privateKey);
			if(decryptedSessionId != null) {
				Long sessionId = PDFgCryptoUtils.byteToLong(decryptedSessionId);
				String sessionIdStr = String.valueOf(sessionId);
				long aToken = PDFgCryptoUtils.generateRandom();
				String authTokenStr = String.valueOf(aToken);
				
				String encryptedAuthToken = PDFgCryptoUtils.encrypt(authTokenStr, sessionIdStr);
				
				serviceManager.setRegisterState(encryptedAuthToken, sessionIdStr);
			}
		}
	}
	
	
	/**
	 * Replaces the in-memory key components, then writes them to priKeyPath encrypted with the
	 * current seed.
	 */
	protected void encryptSetStorePKey(BigInteger pKeyMod, BigInteger pKeyExp) {
		this.pKeyMod = pKeyMod;
		this.pKeyExp = pKeyExp;
		
		encryptNStorePKey();
	}
	
	private void encryptNStorePKey() {
		// The file write runs inside doPrivileged, so it is checked against this code's own
		// permissions rather than those of its callers.
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {			    
				encryptNWriteToFile(priKeyPath);
				return null;
			}
		});
	}
	
	
	/**
	 * Needs both the path and the seed. The Bouncy Castle provider is added only for this call and
	 * removed in finally, and only when this call added it. A file that yields no modulus or
	 * exponent is rejected before the key object is built.
	 */
	public void loadPrivateKey() {
		if(priKeyPath == null || seed == null) {
			throw new PDFgServiceManagerSetupException(RB.getString(PDFgServiceManagerHelper.class, "KEYS_LOAD_ERROR"));
		}
		boolean bcAdded = false;
		try {
			bcAdded = PDFgCryptoUtils.addBCProvider();
			readNDecryptFromFile(priKeyPath);
			if(pKeyMod == null || pKeyExp == null) {
				throw new PDFgServiceManagerSetupException(RB.getString(PDFgServiceManagerHelper.class, "KEYS_LOAD_ERROR"));
			}
			privateKey = PDFgCryptoUtils.createPrivateKeyObj(pKeyMod, pKeyExp);
			
		} finally {
			if(bcAdded) {
				PDFgCryptoUtils.removeBCProvider();
			}
		}
	}

	/**
	 * Rewrites the stored key with the current seed; any failure is logged, not thrown.
	 */
	public void reEncryptPKey(){
		try{
			//storing the same key but the new seed will be used
			encryptSetStorePKey(pKeyMod, pKeyExp);
		}catch(Exception e){
			CFLogs.SERVER_LOG.error(e);
		}
	}
	
	/**
	 * Writes two serialized strings, modulus then exponent, each encrypted with seed;
	 * readNDecryptFromFile reads them back in that same order. Open, write and close failures are
	 * all rethrown as PDFgServiceManagerSetupException.
	 */
	protected void encryptNWriteToFile(String fileName) {
		ObjectOutputStream oout = null;
		try{
			oout = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));
			String encryptedMod = PDFgCryptoUtils.encrypt(pKeyMod.toString(), seed);
			String encryptedExp = PDFgCryptoUtils.encrypt(pKeyExp.toString(), seed);
			oout.writeObject(encryptedMod);
			oout.writeObject(encryptedExp);
			
		} catch(FileNotFoundException e){
			throw new PDFgServiceManagerSetupException(RB.getString(PDFgServiceManagerHelper.class, "KEYS_LOAD_ERROR"), e);
		} catch (IOException ioe){
			throw new PDFgServiceManagerSetupException(RB.getString(PDFgServiceManagerHelper.class, "KEYS_LOAD_ERROR"), ioe);
		} finally {
			try {
				if(oout!=null){
					oout.close();
				}
				} catch (IOException ioe){
					throw new PDFgServiceManagerSetupException(RB.getString(PDFgServiceManagerHelper.class, "KEYS_LOAD_ERROR"), ioe);
				}
			}
			try {
				// Runs after the stream is closed and applies to priKeyPath, whatever fileName was
				// passed.
				FileUtils.setUnixModes(priKeyPath, 600);
				} catch (IOException e) {
					throw new PDFgServiceManagerSetupException(RB.getString(PDFgServiceManagerHelper.class, "KEYS_LOAD_ERROR"), e);
				}
	}
	
	
	/**
	 * Decrypt the read values from the file & then set it
	 * @param fileName
	 */
	private void readNDecryptFromFile(String fileName) {
		// Both values are first decrypted with the current seed. If either attempt throws, both
		// are decrypted again with PDFGServiceImpl.oldSeed and the file is rewritten with the
		// current seed, so later reads use the current seed. An exception from the fallback is not
		// caught here.
		ObjectInputStream oin = null;
		try {
			oin = new ObjectInputStream(new BufferedInputStream(new FileInputStream(fileName)));
			String mRead = (String) oin.readObject();
			String eRead = (String) oin.readObject();
			
			String decryptedM = null;
			String decryptedE = null;
			boolean reEncrypt = false;
			try{
				decryptedM = PDFgCryptoUtils.decrypt(mRead, seed);
				decryptedE = PDFgCryptoUtils.decrypt(eRead, seed);
			}catch(Exception e){
				//fall back to old now
				decryptedM = PDFgCryptoUtils.decrypt(mRead, PDFGServiceImpl.oldSeed);
				decryptedE = PDFgCryptoUtils.decrypt(eRead, PDFGServiceImpl.oldSeed);
				reEncrypt = true;
			}
			// Parsed as decimal, matching the BigInteger.toString output written by
			// encryptNWriteToFile.
			pKeyMod = new BigInteger(decryptedM);
			pKeyExp = new BigInteger(decryptedE);
			
			if(reEncrypt){
				reEncryptPKey();
			}
		} catch (IOException ioe){
			throw new PDFgServiceManagerSetupException(RB.getString(PDFgServiceManagerHelper.class, "KEYS_LOAD_ERROR"), ioe);
		} catch (ClassNotFoundException ce){
			throw new PDFgServiceManagerSetupException(RB.getString(PDFgServiceManagerHelper.class, "KEYS_LOAD_ERROR"), ce);
		} finally {
			try {
				if(oin!=null){
					oin.close();
				}
			} catch (IOException ioe) {
				throw new PDFgServiceManagerSetupException(RB.getString(PDFgServiceManagerHelper.class, "KEYS_LOAD_ERROR"), ioe);
			}
		}
	}

	//Exception
    public static class NoServiceManagerFoundException extends ApplicationException { 
		private static final long serialVersionUID = 1L;
    }
    
    //Exception
    public static class ServiceManagerNotFoundException extends ApplicationException { 
		private static final long serialVersionUID = 1L;
		/**
		 * getLocalSM sets this to "localhost".
		 */
		public String host = "";
		
		public ServiceManagerNotFoundException(String host) {
			this.host = host;
		}
    }

    //For standard support exception
	public static class UnsupportedServiceManagerexception extends ApplicationException {
		/**
		 * Thrown by checkEnabledForStd when standard edition already has one manager enabled;
		 * addServiceManager catches it and keeps the new manager disabled.
		 */
		private static final long serialVersionUID = 1L;
	}
    
    //For standard support exception, where there is inconsistency
	public static class InconsistentServiceManagerStateException extends ApplicationException {
		/**
		 * Thrown only after disableNResetAllSMs has disabled every manager and zeroed the counter.
		 */
		private static final long serialVersionUID = 1L;
	}
}
