/*
 * Holds the user's settings (date and time formats, practice contact and billing details, a
 * password digest, quick-fill code lists, saved graphs and per-class property maps) and persists
 * them through the Store and Savable classes. Callers get an instance from load, which reads the
 * file and falls back to a fresh default instance when the file is missing or yields null. save
 * hands this object and its file to Store.save. saveData and loadData map each field to a string
 * key in an ObjectData, and loadData passes the same default values the constructor assigns. The
 * password is kept only as a byte array, empty when none is set, and checked by re-deriving a
 * digest in checkPassword.
 */
package com.taltevex.clientmanager.model;

import com.taltevex.clientmanager.CMLogger;
import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.graph.GraphStateList;
import com.taltevex.clientmanager.store.ObjectData;
import com.taltevex.clientmanager.store.Savable;
import com.taltevex.clientmanager.store.Store;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Every persisted field is written by saveData and read back by loadData under a string key, so a
 * new field survives a save only if both methods handle it under the same key.
 */
public class Preferences implements Savable
{
	/**
	 * Marked transient so it is not serialized with the rest; the private no-argument constructor
	 * leaves it null, and load sets it on every instance it returns, so save has a target file.
	 */
	private transient File _prefsFile;
	
	//General preferences
	private boolean _logOutOnLaunch;
	/**
	 * Never set by the constructor, so it starts as the boolean default false, which is also the
	 * value loadData falls back to.
	 */
	private boolean _clientListLastFirst;
	/**
	 * The setters for this and the time format store whatever string they are given, with no
	 * validation of the pattern.
	 */
	private String _dateFormat;
	private String _timeFormat;
	
	//Practice preferences
	private String _name;
	private String _title;
	private String _address;
	private String _phoneNum;
	private String _faxNum;
	private String _emailAddr;
	private String _providerNum;
	private String _taxID;
	private String _licenseNum;
	/**
	 * Fallback charge that getCPTDefaultCharge returns for any code with no entry in
	 * _defaultCPTCharges.
	 */
	private double _defaultCharge;
	
	//Security
	private byte[] _password;
	/**
	 * Only the public constructor sets this to true; load clears it on any instance read from a
	 * file, and saveData never writes it.
	 */
	private boolean _isFirstRun;
	
	//Misc. lists
	private GraphStateList _savedGraphs;
	private QuickFillList _quickFillICD;
	private QuickFillList _quickFillCPT;
	/**
	 * Raw map from a code string to a Number; setCPTDefaultCharge puts Double values, while
	 * loadData can bring back any Number subtype.
	 */
	private Map _defaultCPTCharges = new HashMap();
	private QuickFillList _quickFillPrognosis;
	
	/**
	 * Keyed by a class's fully qualified name, with each value being that class's own PropertyMap.
	 */
	private PropertyMap _classPrefs;
	
	/**
	 * Delegates with a null file, so an instance built this way cannot be saved until a file is
	 * attached.
	 */
	private Preferences()
	{
		this(null);
	}
	
	/**
	 * Sets the same defaults that loadData falls back to, so a new instance and one loaded from an
	 * empty ObjectData start out alike.
	 */
	public Preferences(File saveTo)
	{
		_prefsFile = saveTo;
		//General
		setDateFormat("MM-dd-yyyy");
		setTimeFormat("hh:mm:ss a");
		setLogOutOnLaunch(true);
		//Practice
		setName("");
		setTitle("");
		setAddress("");
		setPhoneNum("");
		setFaxNum("");
		setEmailAddr("");
		setProviderNum("");
		setTaxID("");
		setLicenseNum("");
		setDefaultCharge(0D);
		//Security
		_password = new byte[0];
		_isFirstRun = true;
		//Misc. lists
		_savedGraphs = new GraphStateList();
		// Each builder call makes a new list, so two Preferences instances never share a default
		// list object.
		_quickFillICD = getDefaultICDList();
		_quickFillCPT = getDefaultCPTList();
		_quickFillPrognosis = getDefaultPrognosisList();
		
		_classPrefs = new PropertyMap();
	}
	
	//*******Setters and getters for various properties********
	public void setLogOutOnLaunch(boolean logOutOnLaunch){_logOutOnLaunch = logOutOnLaunch;}
	public boolean getLogOutOnLaunch(){return _logOutOnLaunch;}
	
	public void setClientListLastFirst(boolean clientListLastFirst){_clientListLastFirst = clientListLastFirst;}
	public boolean getClientListLastFirst(){return _clientListLastFirst;}
	
	public void setDateFormat(String dateFormat){_dateFormat = dateFormat;}
	public String getDateFormat(){return _dateFormat;}
	
	public void setTimeFormat(String timeFormat){_timeFormat = timeFormat;}
	public String getTimeFormat(){return _timeFormat;}
	
	public void setName(String name){_name = name;}
	public String getName(){return _name;}
	
	public void setTitle(String title){_title = title;}
	public String getTitle(){return _title;}
	
	public void setAddress(String address){_address = address;}
	public String getAddress(){return _address;}
	
	public void setPhoneNum(String phoneNum){_phoneNum = phoneNum;}
	public String getPhoneNum(){return _phoneNum;}
	
	public void setFaxNum(String faxNum){_faxNum = faxNum;}
	public String getFaxNum(){return _faxNum;}
	
	public void setEmailAddr(String emailAddr){_emailAddr = emailAddr;}
	public String getEmailAddr(){return _emailAddr;}
	
	public void setProviderNum(String providerNum){_providerNum = providerNum;}
	public String getProviderNum(){return _providerNum;}
	
	public void setTaxID(String taxID){_taxID = taxID;}
	public String getTaxID(){return _taxID;}
	
	public void setLicenseNum(String licenseNum){_licenseNum = licenseNum;}
	public String getLicenseNum(){return _licenseNum;}
	
	public void setDefaultCharge(double defaultCharge){_defaultCharge = defaultCharge;}
	public double getDefaultCharge(){return _defaultCharge;}
	//******************** End setters and getters for various properties *********************\\
	
	//******************** Helper methods *********************\\
	public QuickFillList getDefaultICDList()
	{
		// Built with true, like the CPT list, while the prognosis list is built with false.
		QuickFillList list = new QuickFillList(true);
		
		// Entries whose value is "------" serve as group headings; this list is never sorted, so
		// those headings stay above their group in the order added.
		list.add("Frequently Used ICD-9 Codes ------","------");
		// Several codes, such as "315.31", appear under more than one heading, so a lookup by
		// value in getICDName meets more than one item with that value.
		list.add("Expressive language disorder","315.31");
		list.add("Mixed receptive-expressive language disorder","315.32");
		list.add("Aphasia - acquired","784.3  ");
		list.add("Dysarthria","784.51");
		list.add("Other speech disturbance; Dysphasia; Slurred speech; Speech disturbance NOS","784.59");
        list.add("Symbolic Dysfunction, unspecified","784.60");
        list.add("Alexia and dyslexia - acquired","784.61");
        list.add("Other - Pragmatic Language Disorder, Apraxia, Agraphia, Acalculia, Agnosia","784.69");
        list.add("Late effect of cerebrovascular disease, speech and language deficits, aphasia","438.11");
        list.add("Late effect of cerebrovascular disease, dysarthria","438.13");
        list.add("Autistic Disorder","299.00");
        list.add("Acquired auditory processing disorder","388.45");
        list.add("Concussion with prolonged loss of consciousness and return to pre-existing conscious level","850.3  ");
		
        list.add("Speech-Language Disorders ------","------");
        list.add("Stuttering","307.0");
        list.add("Selective mutism specific to childhood and adolescence","313.23");
        list.add("Expressive language disorder","315.31");
		list.add("Mixed receptive-expressive language disorder","315.32");
        list.add("Other developmental speech disorder; Dyslalia","315.39");
        list.add("Speech and language developmental delay due to hearing loss. Use additional code to identify type of hearing loss (389.00  389.9)","315.34");
        list.add("Aphasia - acquired","784.3");
		list.add("Dysarthria","784.51");
		list.add("Other speech disturbance","784.59");
        list.add("Symbolic dysfunction, unspecified","784.60");
        list.add("Alexia and dyslexia","784.61");
        list.add("Other symbolic dysfunction; Acalculia; Agraphia NOS; Agnosia; Apraxia","784.69");
        
        list.add("Post-stroke, Late effects of CVA ------","------");
        list.add("Cognitive deficits","438.0");
        list.add("Late effect of cerebrovascular disease, speech and language deficits","438.10");
        list.add("Late effect of cerebrovascular disease, speech and language deficits, aphasia","438.11");
        list.add("Late effect of cerebrovascular disease, speech and language deficits, dysphasia","438.12");
        list.add("Late effect of cerebrovascular disease, dysarthria","438.13");
        list.add("Late effect of cerebrovascular disease, fluency disorder","438.14");
        list.add("Late effect of cerebrovascular disease, other speech and language deficits","438.19");
        list.add("Other late effect of cerebrovascular disease, apraxia","438.81");
        list.add("Other late effect of cerebrovascular disease, dysphagia. Use additional code to identify the type of dysphagia, if known (787.20- 787.29)","438.82");
        list.add("Other late effects of cerebrovascular disease","438.89");
        list.add("Unspecified late effects of cerebrovascular disease","438.9");

        list.add("Cognitive, Memory or Attention Disorders ------","------");
        list.add("Amnestic Disorder, Cognitive Disorder NOS","294.0");
        list.add("Dementia without behavioral disturbance","294.10");
        list.add("Dementia with behavioral disturbance","294.11");
        list.add("Memory loss, organic or psychological factors","780.93");
        list.add("Other specified nonpsychotic mental disorders following organic brain damage","310.8");
        list.add("Attention deficit disorder of childhood w/o hyperactivity","314.00");
        list.add("Attention deficit disorder of childhood with hyperactivity","314.01");
        list.add("Mild cognitive impairment, so stated","331.83");
        
        list.add("Autism Spectrum Disorder ------","------");
        list.add("Autistic Disorder","299.00");
        list.add("Childhood disintegrative disorder current or active state","299.10");
        list.add("Other pervasive developmental disorders: Aspergers disorder","299.80");
        list.add("Unspecified pervasive developmental disorder","299.90");
        
        list.add("Developmental Learning Disorders ------","------");
        list.add("Developmental reading disorder","315.00");
        list.add("Alexia - neurological impairment","315.01");
        list.add("Developmental dyslexia","315.02");
        list.add("Other specific developmental reading disorder","315.09 ");
        list.add("Developmental mathematics disorder","315.1");
        list.add("Other specific developmental learning difficulties","315.2");
        list.add("Developmental coordination disorder","315.4");
        list.add("Mixed development disorder","315.5");
        list.add("Other specified delays in development","315.8");
        list.add("Unspecified delay in development","315.9");
        
        list.add("Auditory Disorders ------","------");
        list.add("Impairment of auditory discrimination","388.43");
        list.add("Acquired auditory processing disorder","388.45");
        list.add("Conductive hearing loss, unilateral","389.05");
        list.add("Conductive hearing loss, bilateral","389.06");
        list.add("Neural hearing loss, unilateral","389.13");
        list.add("Central hearing loss","389.14");
        list.add("Sensory hearing loss, unilateral","389.17");
        list.add("Sensorineural hearing loss, bilateral","389.18");
        list.add("Mixed hearing loss, unspecified","389.20");
        list.add("Mixed hearing loss, unilateral","389.21");
        list.add("Mixed hearing loss, bilateral","389.22");
        list.add("Deaf nonspeaking, not elsewhere classifiable","389.7");
        
        list.add("Voice and Resonance Disorders ------","------");
        list.add("Polyp of vocal cord or larynx","478.4");
        list.add("Voice and resonance disorder, unspecified","784.40");
        list.add("Aphonia, Loss of voice","784.41");
        list.add("Dysphonia, Hoarseness","784.42");
        list.add("Hypernasality","784.43");
        list.add("Hyponasality","784.44");
        list.add("Other voice and resonance disorders","784.49");
        
        list.add("Dysphagia - Swallowing Disorders ------","------");
        list.add("Dysphagia, unspecified","787.20");
        list.add("Dysphagia, oral phase","787.21");
        list.add("Dysphagia, oropharyngeal phase","787.22");
        list.add("Dysphagia, pharyngeal phase","787.23");
        list.add("Dysphagia, pharyngoesophageal phase","787.24");
        list.add("Other dysphagia; Cervical dysphagia; Neurogenic dysphagia","787.29");
        
        list.add("Nonspecific abnormal auditory function studies","794.15");
        list.add("Nonspecific abnormal vestibular function studies","794.16");
        
        list.add("Concussion ------","------");
        list.add("Concussion with no loss of consciousness","850.0");
        list.add("Concussion with brief loss of consciousness","850.1");
        list.add("Concussion with loss of consciousness of 30 minutes or less","850.11");
        list.add("Concussion with loss of consciousness from 31 to 59 minutes","850.12");
        list.add("Concussion with moderate loss of consciousness","850.2");
        list.add("Concussion with prolonged loss of consciousness and return to pre-existing conscious level","850.3");
        list.add("Concussion with prolonged loss of consciousness without return to pre-existing conscious level","850.4");
        list.add("Concussion with loss of consciousness of unspecified duration","850.5");
        list.add("Concussion unspecified","850.9");
        
        list.add("Intracranial injury-Not open wound ------","------");
        list.add("Intracranial injury of other and unspecified nature without open intracranial wound with state of consciousness unspecified","854.00");
        list.add("Intracranial injury of other and unspecified nature without open intracranial wound with no loss of consciousness", "854.01");
        list.add("Intracranial injury of other and unspecified nature without open intracranial wound with with brief (less than one hour) loss of consciousness","854.02");
        list.add("Intracranial injury of other and unspecified nature without open intracranial wound with moderate (1-24 hours) loss of consciousness","854.03");
        list.add("Intracranial injury of other and unspecified nature without open intracranial wound with prolonged (more than 24 hours) loss of consciousness and return to pre-existing conscious level","854.04");
        list.add("Intracranial injury of other and unspecified nature without open intracranial wound with prolonged (more than 24 hours) loss of consciousness without return to pre-existing conscious level","854.05");
        list.add("Intracranial injury of other and unspecified nature without open intracranial wound with loss of consciousness of unspecified duration","854.06");
        list.add("Intracranial injury of other and unspecified nature without open intracranial wound with concussion unspecified","854.09");
        
        list.add("Intracranial injury-Open wound ------","------");
        list.add("Intracranial injury of other and unspecified nature with open intracranial wound with state of consciousness unspecified","854.10");
        list.add("Intracranial injury of other and unspecified nature with open intracranial wound with no loss of consciousness", "854.11");
        list.add("Intracranial injury of other and unspecified nature with open intracranial wound with with brief (less than one hour) loss of consciousness","854.12");
        list.add("Intracranial injury of other and unspecified nature with open intracranial wound with moderate (1-24 hours) loss of consciousness","854.13");
        list.add("Intracranial injury of other and unspecified nature with open intracranial wound with prolonged (more than 24 hours) loss of consciousness and return to pre-existing conscious level","854.14");
        list.add("Intracranial injury of other and unspecified nature with open intracranial wound with prolonged (more than 24 hours) loss of consciousness without return to pre-existing conscious level","854.15");
        list.add("Intracranial injury of other and unspecified nature with open intracranial wound with loss of consciousness of unspecified duration","854.16");
        list.add("Intracranial injury of other and unspecified nature with open intracranial wound with concussion unspecified","854.19");
        
		return list;
	}
	
	public QuickFillList getDefaultCPTList()
	{
		// Built with the same flag as the ICD list, but unlike it this list is sorted before it is
		// returned.
		QuickFillList list = new QuickFillList(true);
		
		list.add("Evaluation of Speech/Language","92506");
		list.add("Speech/Language Therapy","92507");
		list.add("Group","92508");
		list.add("Assessment of Aphasia","96105");
		list.add("Developmental Testing/Report","96110");
		list.add("Extended, Interpretation/Report","96111");
		list.add("Neurobehavioral Status Exam","96115");
		list.add("Standardized Cognitive Performance Testing","96125");
		list.add("Group Therapeutic Procedures","97150");
		list.add("Therapeutic Activities","97530");
		list.add("Development of Cognitive Skills","97532");
		list.add("Sensory Integrative Techniques","97533");
		list.add("Self-Care/Home Mgmt. Training","97535");
		list.add("Telephone Assessment and Management  5-10 min.","98966");
		list.add("Telephone Assessment and Management 11-20 min.","98967");
		list.add("Telephone Assessment and Management 21-30 min.","98968");
		list.add("Medical Team Conference","99366");
		// The order after sorting follows QuickFillList's own ordering rule, not the order of the
		// add calls above.
		list.sort();
		
		return list;
	}
	
	public QuickFillList getDefaultPrognosisList()
	{
		// Each name equals its value, so whatever is selected fills in the same word it shows.
		QuickFillList list = new QuickFillList(false);
		
		list.add("Excellent","Excellent");
		list.add("Good","Good");
		list.add("Fair","Fair");
		list.add("Poor","Poor");
		list.add("Guarded","Guarded");
		
		return list;
	}
	
	/**
	 * Looks the item up by its value (the code) and returns its display name, or an empty string
	 * when no item matches, so callers never receive null.
	 */
	public String getICDName(String code)
	{
		QuickFillList.Item item = _quickFillICD.findItemWithValue(code);
		if(item == null)
			return "";
		return item.getName(); 
	}
	
	/**
	 * Works the same way as getICDName, but searches the CPT list.
	 */
	public String getCPTName(String code)
	{
		QuickFillList.Item item = _quickFillCPT.findItemWithValue(code);
		if(item == null)
			return "";
		return item.getName();
	}
	
	/**
	 * Takes the per-code override if one exists, else the practice-wide default; e.g. after
	 * setCPTDefaultCharge("92507", 85.0) this returns 85.0 for "92507", while "92506" with no
	 * entry returns getDefaultCharge(), which is 0 on a new instance.
	 */
	public double getCPTDefaultCharge(String code)
	{
		Object charge = _defaultCPTCharges.get(code);
		if(charge != null)
			return ((Number) charge).doubleValue();
		else
			return getDefaultCharge();
	}
	
	public void setCPTDefaultCharge(String code, double charge)
	{
		// Replaces any earlier charge for the same code; a code can only be cleared from the map
		// by code that is not in this class.
		_defaultCPTCharges.put(code, new Double(charge));
	}
	
	/**
	 * Stores a random salt and the salted PBKDF2 hash of the given password by
	 * setting the {@code _password} variable to a byte array.
	 * <br>
	 * <br>Note: An empty byte array means no password is required; a 20-byte array is the
	 * SHA-1 hash that older preferences files hold.
	 * 
	 * @param newPass		The password whose hash is stored
	 * @throws NoSuchAlgorithmException If the PBKDF2 algorithm is not available
	 */
	public void setPassword(String newPass) throws NoSuchAlgorithmException
	{
		// A fresh 16-byte salt is drawn on every call, so setting the same password twice stores
		// different bytes. checkPassword reads those first 16 bytes back as the salt.
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		// An empty newPass still produces a 48-byte array, so isPasswordRequired becomes true and
		// checkPassword("") then succeeds only by matching that hash.
		_password = _hash(newPass, salt);
	}
	
	/**
	 * @return The salt followed by the PBKDF2 (HMAC-SHA256) hash of the password with that salt.
	 */
	private static byte[] _hash(String pass, byte[] salt) throws NoSuchAlgorithmException
	{
		try
		{
			// 600000 iterations and a 256-bit key length give a 32-byte hash, so the returned
			// array is 16 + 32 = 48 bytes for the 16-byte salts used in this class.
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
					.generateSecret(new PBEKeySpec(pass.toCharArray(), salt, 600000, 256)).getEncoded();
			// copyOf returns the salt padded with zeros to the full length, and arraycopy then
			// overwrites that tail with the hash.
			byte[] saltAndHash = Arrays.copyOf(salt, salt.length + hash.length);
			System.arraycopy(hash, 0, saltAndHash, salt.length, hash.length);
			return saltAndHash;
		}catch(InvalidKeySpecException e)
		{
			// Wrapped so that callers only have to handle NoSuchAlgorithmException for any failure
			// in key derivation.
			throw new NoSuchAlgorithmException(e);
		}
	}
	
	/**
	 * @return Whether or not this is the first time CM has been run.
	 */
	public boolean isFirstRun()
	{
		return _isFirstRun;
	}
	
	/**
	 * @return Whether or not a password check should be shown on CM launch.
	 */
	public boolean isPasswordRequired()
	{
		// True for any non-empty stored array, including the hash of an empty password.
		return _password.length != 0;
	}
	
	/**
	 * @param pass The password whose hash is checked against the stored one (SHA-1 for
	 * a 20-byte stored hash, else PBKDF2 with the stored salt).
	 * @return Whether or not the given password equals the stored one.
	 */
	public boolean checkPassword(String pass)
	{
		// The empty-input shortcut applies only when nothing is stored; an empty input against a
		// stored hash goes through the normal comparison below.
		if(pass.length() == 0 && _password.length == 0) //No password is required and no password given; let 'em in.
			return true;
		
		try
		{
			// "SHA" yields a 20-byte digest and is used only when the stored array has exactly 20
			// bytes. Any other length takes its first 16 bytes as the salt and rehashes, producing
			// 48 bytes.
			MessageDigest digest = MessageDigest.getInstance("SHA");
			// For a stored array shorter than 16 bytes, copyOf pads the salt with zeros, so the
			// rehash still runs, but its 48-byte result cannot equal the shorter stored array.
			byte[] passSum = _password.length == 20 ? digest.digest(pass.getBytes()) : _hash(pass, Arrays.copyOf(_password, 16));
			// Arrays.equals compares both length and content, so the salt prefix is checked along
			// with the hash.
			if(Arrays.equals(_password, passSum))
				return true;
		}catch(NoSuchAlgorithmException e)
		{
			// An unavailable algorithm is treated as a failed check, not passed up to the caller.
			return false;
		}
		
		return false;
	}
	
	public GraphStateList getSavedGraphs()
	{
		return _savedGraphs;
	}
	
	public QuickFillList getQuickFillICD()
	{
		return _quickFillICD;
	}
	
	public QuickFillList getQuickFillCPT()
	{
		return _quickFillCPT;
	}
	
	public QuickFillList getQuickFillPrognosis()
	{
		return _quickFillPrognosis;
	}
	
	/**
	 * Same as getClassPrefs on the plugin's runtime class, so two plugin instances of one class
	 * share one map.
	 */
	public PropertyMap getPluginPrefs(Game plugin)
	{
		return getClassPrefs(plugin.getClass());
	}
	
	/**
	 * The method is synchronized so the check and the insert happen together, and concurrent first
	 * calls for a class end up storing a single map.
	 */
	public synchronized PropertyMap getClassPrefs(Class cls)
	{
		if(!_classPrefs.containsKey(cls.getName()))
		{
			// On first use the new map is stored before it is returned, so later calls return this
			// same object and changes made to it are saved.
			PropertyMap map = new PropertyMap();
			_classPrefs.put(cls.getName(), map);
			return map;
		}else
			return (PropertyMap) _classPrefs.safeGet(cls.getName(), PropertyMap.class, new PropertyMap());
	}
	//******************** End helper methods *********************\\
	
	public static Preferences load(File prefsFile) throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException
	{	
		try
		{
			// The registered game plugins are passed to Store.load together with the file.
			Preferences prefs = (Preferences) Store.load(prefsFile, ClientManager.getGamePlugins());
			// A null result falls through to a fresh default instance, the same as a missing file.
			// Other IOExceptions and class-loading exceptions propagate to the caller.
			if(prefs != null)
			{
				// The file is reattached because the field is transient, and the first-run flag is
				// cleared because the data came from disk.
				prefs._prefsFile = prefsFile;
				prefs._isFirstRun = false;
				return prefs;
			}
		}catch(FileNotFoundException e)	{} //Fall to section below
		
		// This default instance is not written here; the file is only created once save is called.
		return new Preferences(prefsFile);
	}
	
	public void save() throws IOException
	{
		CMLogger.logDebug("Saving preferences");
		// Writes to whatever file this instance was built or loaded with, and any IOException from
		// Store goes to the caller.
		Store.save(_prefsFile, this);
	}
	
	/**
	 * Every key read here matches a key written by saveData, and each read supplies a default, so
	 * a file missing some keys still loads with those fields at their constructor values.
	 */
	public void loadData(ObjectData data)
	{
		//General preferences
		setDateFormat(data.getString("dateFormat", "MM-dd-yyyy"));
		setTimeFormat(data.getString("timeFormat", "hh:mm:ss a"));
		setLogOutOnLaunch(data.get("logOutOnLaunch", true));
		setClientListLastFirst(data.get("clientListLastFirst", false));
		//Practice preferences
		setName(data.getString("name", ""));
		setTitle(data.getString("title", ""));
		setAddress(data.getString("address", ""));
		setPhoneNum(data.getString("phoneNum", ""));
		setFaxNum(data.getString("faxNum", ""));
		setEmailAddr(data.getString("emailAddr", ""));
		setProviderNum(data.getString("providerNum", ""));
		setTaxID(data.getString("taxID", ""));
		setLicenseNum(data.getString("licenseNum", ""));
		// Accepts either a Number or any other object. A non-number is parsed from its text with
		// DecimalFormat using default-locale symbols; e.g. "45.50" becomes 45.5 where '.' is the
		// decimal separator.
		Object value = data.getNonNull("defaultCharge", Object.class, new Double(0D));
		if(value instanceof Number)
			setDefaultCharge(((Number)value).doubleValue());
		else try
		{
			// DecimalFormat.parse reads the leading number and ignores the rest, so "12abc" gives
			// 12, while text with no leading number throws and the charge becomes 0.
			setDefaultCharge(new DecimalFormat().parse(value.toString()).doubleValue());
		}catch(ParseException e)
		{
			setDefaultCharge(0);
		}
		//Security
		_password = (byte[]) data.getNonNull("password", byte[].class, new byte[0]);
		//Misc. lists
		_savedGraphs = (GraphStateList) data.getNonNull("savedGraphs", GraphStateList.class, new GraphStateList());
		// Each list falls back to a newly built default list, the same builders the constructor
		// uses.
		_quickFillICD = (QuickFillList) data.getNonNull("quickFillICD", QuickFillList.class, getDefaultICDList());
		_quickFillCPT = (QuickFillList) data.getNonNull("quickFillCPT", QuickFillList.class, getDefaultCPTList());
		_quickFillPrognosis = (QuickFillList) data.getNonNull("quickFillPrognosis", QuickFillList.class, getDefaultPrognosisList());
		// The map already held in the field (empty on a fresh instance) serves as the fallback;
		// keys must be Strings and values Numbers.
		_defaultCPTCharges = data.getMap("defaultCPTCharges", String.class, Number.class, _defaultCPTCharges);
		// Read with a null default so that its absence can be detected; only in that case is the
		// "pluginPrefs" key consulted, and saveData writes only under "classPrefs".
		_classPrefs = (PropertyMap) data.get("classPrefs", PropertyMap.class, null);
		if(_classPrefs == null)
			_classPrefs = (PropertyMap) data.getNonNull("pluginPrefs", PropertyMap.class, new PropertyMap());
	}
	
	/**
	 * Writes under the keys that loadData reads; _prefsFile and _isFirstRun are left out, so both
	 * are set again by load.
	 */
	public void saveData(ObjectData data)
	{
		//General preferences
		data.put("dateFormat", getDateFormat());
		data.put("timeFormat", getTimeFormat());
		data.put("logOutOnLaunch", getLogOutOnLaunch());
		data.put("clientListLastFirst", getClientListLastFirst());
		//Practice preferences
		data.put("name", getName());
		data.put("title", getTitle());
		data.put("address", getAddress());
		data.put("phoneNum", getPhoneNum());
		data.put("faxNum", getFaxNum());
		data.put("emailAddr", getEmailAddr());
		data.put("providerNum", getProviderNum());
		data.put("taxID", getTaxID());
		data.put("licenseNum", getLicenseNum());
		data.put("defaultCharge", getDefaultCharge());
		//Security
		data.put("password", _password);
		//Misc. lists
		data.put("savedGraphs", _savedGraphs);
		data.put("quickFillICD", _quickFillICD);
		data.put("quickFillCPT", _quickFillCPT);
		data.put("quickFillPrognosis", _quickFillPrognosis);
		// Written with putMap, to match the getMap call that reads it back in loadData.
		data.putMap("defaultCPTCharges", _defaultCPTCharges);
		data.put("classPrefs", _classPrefs);
	}
}
