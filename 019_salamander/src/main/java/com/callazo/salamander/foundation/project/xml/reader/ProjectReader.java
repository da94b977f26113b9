/*
 * Reads a whole specification XML element into a Project: it checks the root element, then hands
 * each part to its own reader in a fixed sequence of header, versions, settings, products, related
 * sections, bidders, building codes, equipment and history. Settings, products, related sections,
 * bidders and codes each get a fresh model object, which their reader fills and which is then set
 * on the project. History instead fills the project's existing History object in place. The
 * project's connection must be set before execute, because products, related sections and
 * equipment all use it.
 */
package com.callazo.salamander.foundation.project.xml.reader;

import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.salamander.EquipmentVersionHandler;
import com.callazo.salamander.common.Command;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Bidders;
import com.callazo.salamander.foundation.project.BuildingCodes;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.History;
import com.callazo.salamander.foundation.project.Products;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.RelatedSections;
import com.callazo.salamander.foundation.project.Settings;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.util.Iterator;
import java.util.Locale;

import org.dom4j.Element;

public class ProjectReader implements Command, PDDConstants {
	private Element projectElement = null;
	private Project projectInstance = null;
	
	public ProjectReader(Element projectElement, Project projectInstance){
		this.projectElement = projectElement;
		this.projectInstance = projectInstance;
	}
	
	/**
	 * A null element, or any root name other than specification, stops reading with an exception
	 * before the project is touched; the name is compared ignoring case, so Specification is
	 * accepted.
	 */
	public void execute() throws Exception {		
		if(projectElement == null) {
			throw new Exception("Project is null.");
		}
		
		if(!projectElement.getName().equalsIgnoreCase("specification")) {
			throw new Exception("Incorrect project element: " + 
									projectElement.getName()); 			
		}		
		
		// Each step runs only if the previous one returned normally, so an exception part way
		// through leaves the project partly filled.
		readProjectHeader();
		readVersions();
		readSettings();
		readStyles();
		readProducts();
		readRelatedSections();
		readBidders();
		readBuildingCodes();
		readEquipment();
		readHistory();
	}
	
	private void readProjectHeader() throws Exception {
		projectInstance.setDisplayName(projectElement.attributeValue("name"));
	}
	
	private void readVersions() throws Exception {
		// element returns the first direct child named versions, or null if there is none, and
		// that value is passed to VersionsReader as it is.
		Element versionsElement = projectElement.element("versions");
		VersionsReader reader = new VersionsReader(versionsElement, projectInstance);
		reader.execute();
	}
	
	private void readSettings() throws Exception {
		Element settingsElement = projectElement.element("settings");
		Settings settingsInstance = new Settings();
		SettingsReader reader = new SettingsReader(settingsElement, settingsInstance);
		reader.execute();
		projectInstance.setSettings(settingsInstance);
	}
	
	private void readStyles() throws Exception {
		
	}
	
	private void readProducts() throws Exception {
		//products furnished not installed
		readProducts("products_furnished_not_installed");
		
		//products installed not furnished
		readProducts("products_installed_not_furnished");
		
		//products not furnished not installed
		readProducts("products_not_furnished_not_installed");
	}
	
	private void readProducts(String referenceName) throws Exception {
		// The XPath picks the first products child whose reference_name attribute equals the given
		// name, e.g. products[@reference_name='products_installed_not_furnished'].
		String xpathExpression = "products[@reference_name='" + referenceName + "']";
		
		Element productElement = (Element) projectElement.selectSingleNode(xpathExpression);	
		
		// The Products object carries the same reference name as the XML group and is built with
		// the project's connection before ProductsReader fills it.
		Products productInstance = new Products(referenceName, projectInstance.getConnection());
		
		ProductsReader reader = new ProductsReader(productElement, productInstance);
		reader.execute();
		// setProducts is called once per group, three times in all, in the order readProducts()
		// lists them.
		projectInstance.setProducts(productInstance);
	}
	
	private void readRelatedSections() throws Exception {		
		Element relatedSectionsElement = projectElement.element("relatedsections");
		
		RelatedSections relatedSectionsInstance = new RelatedSections(projectInstance.getConnection());
		
		RelatedSectionsReader reader = new RelatedSectionsReader(relatedSectionsElement, relatedSectionsInstance);
		reader.execute();
		
		projectInstance.setRelatedSections(relatedSectionsInstance);		
	}
		
	private void readBidders() throws Exception {		
		Element biddersElement = projectElement.element("bidders");
		
		Bidders biddersInstance = new Bidders();
		
		BiddersReader reader = new BiddersReader(biddersElement, biddersInstance);
		reader.execute();
		
		projectInstance.setBidders(biddersInstance);		
	}
	
	private void readBuildingCodes() throws Exception {	
		Element codesElement = projectElement.element("codes");
		BuildingCodes codesInstance = new BuildingCodes();
		BuildingCodesReader reader;
		
		// When the XML has no codes element, an empty one is added to the project element itself,
		// so the DOM is changed, and the reader gets true as its flag; an existing element is read
		// with false.
		if(codesElement != null){			
			reader = new BuildingCodesReader(codesElement,
							codesInstance, false);			
			reader.execute();						
		} else {
			codesElement = projectElement.addElement("codes");
			reader = new BuildingCodesReader(codesElement,
							codesInstance, true);			
			reader.execute();				
		}
		
		projectInstance.setCodes(codesInstance);		
	}
		
	private void readEquipment() throws Exception {
		Element equipmentSection = projectElement.element("equipmentsection");		
		SalConnection connection = projectInstance.getConnection();
		
		//The equipment section may be absent.
		if(equipmentSection != null) {
			Iterator iterator = equipmentSection.elementIterator("equipment");
		
			while(iterator.hasNext()) {
				Element equipmentElement = (Element) iterator.next();
				String type = equipmentElement.attributeValue("type");
				EquipmentVersionHandler versionHandler = 
									Dom4JUtility.getVersionFromPddElement(equipmentElement);
				// A missing locale attribute defaults to the string form of Locale.ENGLISH, which
				// is en.
				Locale locale = LanguageManager.createLocaleFromString(
						         equipmentElement.attributeValue("locale", 
						        		 Locale.ENGLISH.toString()));
				
				// The versioned lookup is tried first; if the element yields no version, or that
				// lookup returns null, the type and locale lookup is used, and it must return an
				// object for setProject below to succeed.
				Equipment equipmentInstance = null;
				if(versionHandler != null) {
					equipmentInstance = connection.getEquipment(type, 
							versionHandler, locale);
				} 
				
				if(equipmentInstance == null) {
					equipmentInstance = connection.getEquipment(type, locale);
				}
				
				// The project is set before EquipmentReader runs, and the filled equipment is then
				// added to the project in document order.
				equipmentInstance.setProject(projectInstance);
				
				EquipmentReader reader = new EquipmentReader(equipmentElement, equipmentInstance);
				reader.execute();				
				projectInstance.addEquipment(equipmentInstance);				
			}
		}
	}
	
	private void readHistory() throws Exception {
		Element historyElement = projectElement.element("history");
		// History is not replaced: the reader fills the object the project already holds, so no
		// setter call follows.
		History historyInstance = projectInstance.getHistory();
		
		HistoryReader reader = new HistoryReader(historyElement, historyInstance);
		
		reader.execute();		
	}
	
	/**
	 * getTitle, getName and getErrorMessage all return null for this reader.
	 */
	public String getTitle(){
		return null;
	}

	public String getName(){
		return null;
	}

	public String getErrorMessage(){
		return null;
	}
}
