package com.callazo.green.web.portable.rdf;

import com.callazo.green.common.XMLHelper;
import com.callazo.green.web.ClientProfile;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Understands the Profile RDF and header and translates the information into a ClientProfile.
 * @see com.callazo.green.web.ClientProfile
 * @see com.callazo.green.web.portable.rdf.ProfileFetcher
 */
public class ProfileInterpreter {
    /**
     * These paths are evaluated relative to the element given to loadFromDocument. Only the first
     * matching node of each is used.
     */
    private final static String screenSizeXPath = "rdf:Description/prf:component/rdf:Description/prf:ScreenSizeChar";
    private final static String javaScript = "rdf:Description/prf:component/rdf:Description/prf:JavaScriptEnabled";
    private final static String softKeys = "rdf:Description/prf:component/rdf:Description/prf:NumberOfSoftKeys";
    private final static String accept = "rdf:Description/prf:component/rdf:Description/prf:CcppAccept/rdf:Bag";
    
    /**
     * These media types are matched exactly against the RDF accept bag, but as substrings of the
     * Accept header.
     */
    private final static String HTML_ACCEPT = "text/html";
    private final static String XHTMLMP_ACCEPT = "application/xhtml+xml";
    private final static String WML_ACCEPT = "text/vnd.wap.wml";       
        
    /**
     * Translates the SCP headers and RDF contained in the client's
     * HttpServletRequest into a ClientProfile and returns it.
     * @param req The client's HttpServletRequest.
     * @return The translated ClientProfile.
     */
	public ClientProfile translate(HttpServletRequest req) {
		ClientProfile profile = new ClientProfile();
		// The server address is recorded whether the rest of the profile comes from the RDF file
		// or from the request headers.
		profile.setServerIp(req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort());    
		
		String uaProfile = getProfile(req);		
	    		
		// An RDF profile takes precedence. The Accept header is used only when there is no profile
		// header, or when the file cannot be loaded or lists none of the known types.
		boolean loadedFromFile = false;
        if (uaProfile != null) {
			// Profile header values may be quoted. Every double quote is removed before the name
			// is used to locate the file.
			loadedFromFile = loadFromFile(profile, cleanProfileName(uaProfile));	
    	}	    			
		
		if (!loadedFromFile) { //either no profile header or the profile could not be loaded
			loadFromRequest(profile, req);    		
    	}
    	    				
		return profile;
	}
	
	/**
	 * Load profile information from the request header Accept field.  
	 */	  
	protected void loadFromRequest(ClientProfile clientProfile,  
									HttpServletRequest request) {		
		String acceptType = request.getHeader("accept");
		clientProfile.setHandlerType(determineAcceptType(acceptType));  				    	
		if (clientProfile.getHandlerType() == -1) { //unknown type
			clientProfile.setHandlerType(0);  
		}		    
		    		    	
		int handlerType = clientProfile.getHandlerType();
		// These are fallback dimensions: XHTML MP gets width 20 and height 10, WML gets 15 and 5.
		// HTML keeps whatever ClientProfile starts with.
		if (handlerType == 2) {
			clientProfile.setScreenHeight(10);
			clientProfile.setScreenWidth(20);
		} else if (handlerType == 0) {
			clientProfile.setScreenHeight(5);
			clientProfile.setScreenWidth(15);
		}  	
		
		// This runs after the defaults are set, so sizes reported in the headers override them.
		gatherAdditionalRequestHeaderInformation(clientProfile, request);		
	}	
	
	/**
	 * In an interpreter, gather any additional information left in the request headers.
	 * Subclasses may override this method to gather additional profile information from
	 * the request headers. This method is called from this class's loadFromRequest().
	 * @param clientProfile The ClientProfile that will hold the gathered information.
	 * @param request The clients HttpServletRequest with all the client's headers.
	 */
	public void gatherAdditionalRequestHeaderInformation(ClientProfile clientProfile, HttpServletRequest request) {
		// Only handler types 0, 1 and 2 are considered. Any other value leaves the profile
		// untouched.
		int handler = clientProfile.getHandlerType();
		if (handler == 1 ||
				handler == 2 ||
				handler == 0) {
			
			String screenChars = request.getHeader("x-up-devcap-screenchars");
        	if (screenChars != null) {
        		// The header is expected as "width,height", e.g. "20,8" gives width 20 and height
        		// 8. Any other token count leaves both at 0. Non-positive values are skipped so
        		// the existing dimensions stay. Tokens are not trimmed, and a non-numeric token
        		// throws NumberFormatException out of this method.
        		StringTokenizer scrDimTokenizer = new StringTokenizer(screenChars, ",");
        		int screenWdth = 0;
        		int screenHgth = 0;
        		if (scrDimTokenizer.countTokens() == 2) {
        			screenWdth = Integer.parseInt(scrDimTokenizer.nextToken());
        			screenHgth = Integer.parseInt(scrDimTokenizer.nextToken());
        		}
        		
        		if (screenWdth > 0) {
        			clientProfile.setScreenWidth(screenWdth);
        		}
        		if (screenHgth > 0) {
        			clientProfile.setScreenHeight(screenHgth);
        		}
        	}						
		}
	}	
	
	private String cleanProfileName(String profileHeader) {
		return profileHeader.replaceAll("\"", ""); //Clean out the quotes
	}		
		
	/**
	 * Load profile information from profile file from the server.
	 * @param clientProfile The ClientProfile that will hold the loaded information.
	 * @param rdfFile The cleaned value of the profile header from the client.
	 * @return True if the profile was available and loaded, false otherwise.
	 */
	protected boolean loadFromFile(ClientProfile clientProfile,
									String rdfFile) {
		
		// Any failure while opening, parsing or reading the document gives false, so translate
		// falls back to the Accept header. This includes a bad number in the RDF. Fields set
		// before the failure remain in the profile.
		ProfileFetcher fetcher = new ProfileFetcher();
		boolean profileAvailable = fetcher.profileAccessible(rdfFile);
		if (profileAvailable) {				
			Document document;
			try {
				document = XMLHelper.JDOMParse(new FileInputStream(fetcher.getLocalFile(rdfFile)));
				profileAvailable = loadFromDocument(clientProfile, 
													document.getRootElement());				
			} catch (Exception e) {
				profileAvailable = false;
			}						
		}
		
		return profileAvailable;
	}	
	
	/**
	 * Retrieve the rdf information from the given element.  The given element must have the
	 * root <rdf:RDF> element as an ancestor.
	 * @param clientProfile The ClientProfile that will hold the loaded information.
	 * @param rdfRoot The current element with the RDF root the ancestor.
	 * @return True if the rdf parsing was successful, false otherwise.  
	 * @throws JDOMException If an XPath lookup fails.
	 */				
	protected boolean loadFromDocument(ClientProfile clientProfile, Element rdfRoot) 
    throws JDOMException {
		// Screen size, JavaScript and soft keys are optional. The result is true only when an
		// accept bag exists and holds one of the three known types. Fields already set stay even
		// when false is returned.
		boolean rdfFound = true;
		Element screenSizeElement = (Element)XPath.selectSingleNode(rdfRoot, screenSizeXPath);
		Element javaScriptElement = (Element)XPath.selectSingleNode(rdfRoot, javaScript);
		Element softKeysElement = (Element)XPath.selectSingleNode(rdfRoot, softKeys);
		Element acceptElement = (Element)XPath.selectSingleNode(rdfRoot, accept);
		
		if (screenSizeElement != null) {
			// The value is "WIDTHxHEIGHT", e.g. "15x6" gives width 15 and height 6. A missing
			// height token throws NoSuchElementException.
			StringTokenizer tokenizer = new StringTokenizer(screenSizeElement.getTextTrim(), "x");
			clientProfile.setScreenWidth(Integer.parseInt(tokenizer.nextToken()));
			clientProfile.setScreenHeight(Integer.parseInt(tokenizer.nextToken()));
		}
		
		if (javaScriptElement != null) {
			String javaScriptEnabled = javaScriptElement.getTextTrim();
			// Only "yes", in any letter case, enables JavaScript. Any other text disables it.
			clientProfile.setJavaScriptEnabled(javaScriptEnabled.equalsIgnoreCase("yes"));
		}
		
		if (softKeysElement != null) {
			clientProfile.setNumberOfSoftKeys(Integer.parseInt(softKeysElement.getTextTrim()));
		}

		if (acceptElement != null) {
			List elements = acceptElement.getChildren();
			Iterator elementsIter = elements.iterator();
			// Only the keys are used; the map serves as a set of the bag's entries.
			Map accepts = new HashMap(20, (float).95);
			while		 
				(elementsIter.hasNext()) {
				Element element = (Element)elementsIter.next();
				accepts.put(element.getTextTrim(), element.getTextTrim());
			}
			// HTML requires JavaScript, which depends on the JavaScript element read above.
			// Without it, XHTML MP or WML is chosen if listed.
			if (accepts.containsKey(HTML_ACCEPT) && clientProfile.isJavaScriptEnabled()) {
				clientProfile.setHandlerType(1);
			} else if (accepts.containsKey(XHTMLMP_ACCEPT)) {
				clientProfile.setHandlerType(2);
			} else if (accepts.containsKey(WML_ACCEPT)) {
				clientProfile.setHandlerType(0);
			} else {
				rdfFound = false;
			}			
		} else {
			rdfFound = false;
		}
		
		return rdfFound;
   	}
	
	/**
	 * Represents one occurrence of a known media type in the Accept header. Sorting puts the best
	 * first: higher q, then higher level, then earlier position.
	 */
	private static class AcceptInfo implements Comparable {
		private int type;
		private int index;
		private int level;
		private double quality;
		
		/**
		 * This parses the entry that starts at index, up to the next comma. For example,
		 * "text/html;level=2;q=0.8" gives level 2 and quality 0.8. A missing level defaults to 1
		 * and a missing quality to 1.0. A q outside 0..1 becomes 1.0.
		 */
		private void setLevelAndQuality(int index, String acceptHeader) {
			int nextComma = acceptHeader.indexOf(',', index);
			String acceptComponent = "";
			if (nextComma == -1) {
				acceptComponent = acceptHeader.substring(index);
			} else {
				acceptComponent = acceptHeader.substring(index, nextComma);
			}
			
			StringTokenizer tokenizer = new StringTokenizer(acceptComponent, ";");			
			//first token should be accept type, so discard
			tokenizer.nextToken();
			
			boolean foundLevel = false;
			boolean foundQuality = false;
			// Scanning stops once both are found, so later repeats are ignored. Parameters are
			// recognised by substring, and "level" is tested before "q".
			while (tokenizer.hasMoreTokens() && !(foundLevel && foundQuality)) {
				String next = tokenizer.nextToken().trim();		
				if (next.indexOf("level") > -1 &&
					next.indexOf("=") > next.indexOf("level")) {
					StringTokenizer subTokenizer = new StringTokenizer(next, "=");
					if (subTokenizer.countTokens() == 2) {
						foundLevel = true;
						try {
							subTokenizer.nextToken(); //get rid of level
							level = Integer.parseInt(subTokenizer.nextToken().trim());							
						} catch (NumberFormatException e) {
							level = 1;
						}
					}
				} else if (next.indexOf("q") > -1 &&
						   	next.indexOf("=") > next.indexOf("q")) {
					StringTokenizer subTokenizer = new StringTokenizer(next, "=");
					if (subTokenizer.countTokens() == 2) {
						foundQuality = true;
						try {
							subTokenizer.nextToken(); //get rid of q
							quality = Double.parseDouble(subTokenizer.nextToken().trim());
							if (quality < 0.0 || quality > 1.0) {
								quality = 1.0;
							}
						} catch (NumberFormatException e) {
							quality = 1.0;
						}
					}
				}
			}
			
			if (!foundLevel) {
				level = 1;
			}
			if (!foundQuality) {
				quality = 1.0;
			}
		}
		
		public AcceptInfo(int type, int index, String acceptHeader) {
			this.type = type;
			// An index of -1 marks an absent type. It sorts after every present one, with level 0
			// and quality -1.
			if (index == -1) {
				this.index = Integer.MAX_VALUE;
			} else {
				this.index = index;
			}
			if (index > -1) {
				setLevelAndQuality(index, acceptHeader);
			} else {
				level = 0;
				quality = -1;
			}
		}

		public int compareTo(Object o) {
			if (o instanceof AcceptInfo) {
				AcceptInfo info = (AcceptInfo)o;
				
				if (quality == info.quality) {
					if (level == info.level) {
						// Both indexes are non-negative or MAX_VALUE, so this subtraction cannot
						// overflow. The earlier position sorts first.
						return index - info.index;
					} else {				
						if (level > info.level) {
							return -1;
						} else {
							return 1;
						}
					}
				} else {
					if (quality > info.quality) {
						return -1;
					} else {
						return 1;
					}
				}
			}
			return 0;
		}	
	}
	
	private void addAcceptInfo(List infos, String acceptHeader, String s, int type) {
		// Every occurrence is recorded by searching backwards, each time only in the text before
		// the previous hit. Matching is by substring, so a longer type name starting with the same
		// text also counts.
		int acceptIndex = acceptHeader.lastIndexOf(s);
		while (acceptIndex > -1) { //could be multiple indexes
			infos.add(new AcceptInfo(type, acceptIndex, acceptHeader));
			acceptIndex = acceptHeader.substring(0, acceptIndex).lastIndexOf(s);
		}  		  
	}
	
	/**
	 * Determines the best handler type from the accept type string according to
	 * accept quality, accept level, and position in the header.
	 * <p>The accept types considered are
	 * <ol>
	 * <li>text/html</li>
	 * <li>application/xhtml+xml</li>
	 * <li>text/vnd.wap.wml</li>
	 * </ol>
	 * @param acceptTypes The string with accept types as entered by the client in
	 * the request accept field.
	 * @return The handler type with the highest quality and level; if quality
	 * and level are tied, the type appearing first in the header wins.  If
	 * none of the types are found, returns the html handler type. 
	 */
	public int determineAcceptType(String acceptTypes) {
		// A null header, or one mentioning none of the three types, yields 1 (HTML).
		int handlerType = -1;
		
		//determine client handler type from accept attribute		
		if (acceptTypes != null &&
				(acceptTypes.indexOf(HTML_ACCEPT) > -1 ||
				acceptTypes.indexOf(XHTMLMP_ACCEPT) > -1 ||
				acceptTypes.indexOf(WML_ACCEPT) > -1)) {
			List acceptInfos = new ArrayList();
			
			addAcceptInfo(acceptInfos, acceptTypes, HTML_ACCEPT,
						1);
			addAcceptInfo(acceptInfos, acceptTypes, XHTMLMP_ACCEPT,
					2);
			addAcceptInfo(acceptInfos, acceptTypes, WML_ACCEPT,
					0);
			
			// The list holds at least one entry here, because a type was found above.
			Collections.sort(acceptInfos);
			// When quality and level tie, the earliest type wins, e.g.
			// "text/vnd.wap.wml,text/html" gives 0.
			handlerType = ((AcceptInfo)acceptInfos.get(0)).type;
		} else { //unknown, send html
			handlerType = 1;
		}
		
		return handlerType;
	}
	
	/**
	 * Gets the <b>x-wap-profile</b> header value from the request
	 * unless it does not exist, then it tries the <b>Profile</b> header.
	 * @param request The request to read the profile header from.
	 * @return The value of the request's profile header.
	 */
	public static String getProfileHeaderValue(HttpServletRequest request) {
		// This uses a fresh ProfileInterpreter, so subclass overrides of getProfile have no effect
		// here.
		return new ProfileInterpreter().getProfile(request);		
	}
	
	protected String getProfile(HttpServletRequest request) {
		// x-wap-profile is preferred. Profile is read only when x-wap-profile is absent.
		String uaProfile = request.getHeader("x-wap-profile");
		if (uaProfile == null) {
			uaProfile = request.getHeader("Profile");
		}
		return uaProfile;
	}	  
}
