/*
 * Imports translation text from a zip of per-locale translation.xml files into the database.
 * importLanguageZipFile first checks that the default locale's file exists. It then reads each
 * requested locale's bytes, parses them with loadLanguageFile, passes every selected translation
 * element to KeyImporter, and keeps the raw bytes as that locale's last file. The locale used
 * during import comes from the file's own lang attribute, not from the list passed in.
 */
package com.callazo.salamander.foundation.datastore.importdb.i18n;

import com.callazo.green.common.ZippedFile;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.datastore.definitions.i18n.LastFileDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.SupportedLocaleDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.LastFileMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SupportedLocaleMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class LanguageFileImporter
{
	public void importLanguageZipFile(String filePath, List<SupportedLocaleDef> supportedLocaleDefs, SALCrossDatabase salCrossDatabase) throws Exception
	{
		// The ZippedFile is closed when this block ends, including when a missing file throws.
		try (ZippedFile zippedFile = new ZippedFile(filePath))
		{
			byte[] defaultTranslationFileBytes = getDefaultLocaleTranslationFileAsBytes(zippedFile, salCrossDatabase);
			// The default file is checked before any locale is imported, so a zip without it
			// changes nothing; its bytes are only imported if the default locale is also in
			// supportedLocaleDefs.
			if (defaultTranslationFileBytes == null)
				throw new FileNotFoundException("ERROR: Missing translation.xml file for library default supportedLocaleDef '" + SupportedLocaleMapper.findDefault(salCrossDatabase).getLocaleString() + "'");

			byte[] translationFileBytes;
			for (SupportedLocaleDef supportedLocaleDef : supportedLocaleDefs)
			{
				translationFileBytes = getTranslationFileAsBytes(zippedFile, supportedLocaleDef.getLocaleString());
				// A missing file for one locale throws and stops the loop, but locales earlier in
				// the list stay imported and stored.
				if (translationFileBytes != null)
				{
					importLanguageFile(translationFileBytes, salCrossDatabase);
					// Storing comes after the import, so a file whose import throws is not kept as
					// the last file.
					storeLastFile(translationFileBytes, supportedLocaleDef.getLocaleString(), salCrossDatabase);
				}
				else
					throw new FileNotFoundException("ERROR: Missing translation.xml file for supportedLocaleDef '" + supportedLocaleDef.getLocaleString() + "'");
			}
		}
	}

  public void importLanguageFile(byte[] translationFileBytes, SALCrossDatabase salCrossDatabase) throws Exception
  {
					Element root = loadLanguageFile(translationFileBytes);

                    // The root element name is checked before any database work, so any other kind
                    // of XML file is rejected.
                    if(!"resource-base".equals(root.getName()))
                        throw new Exception("Not a valid translation xml file.");
                    
					// The prefixed XPath below depends on this binding to match translation
					// elements at any depth of the file.
					root.addNamespace("default", "http://www.callazo.com/rbase1.0");

					// KeyImporter compares this locale with the default locale to choose between
					// replacing a key's notes and updating its translation variant.
					SupportedLocaleDef supportedLocaleDef= SupportedLocaleMapper.findByLocale(salCrossDatabase, root.attributeValue("lang"));
					List<Element>translations = root.selectNodes("//default:translation");    
					// One KeyImporter serves all translation elements of this file.
					KeyImporter keyImporter = new KeyImporter();

					/* Loop through the translation elements */
					for (Element translationElement : translations)
						keyImporter.importKey(translationElement, supportedLocaleDef, salCrossDatabase);
  }

	private void storeLastFile(byte[] defaultLanguageFileBytes, String localeString, SALCrossDatabase salCrossDatabase) throws Exception
	{
		SupportedLocaleDef supportedLocaleDef = SupportedLocaleMapper.findByLocale(salCrossDatabase, localeString);
		LastFileDef lastFileDef = LastFileMapper.findBySupportedLocaleID(salCrossDatabase, supportedLocaleDef.getID());
		// The locale's last-file record is created on its first import; later imports overwrite
		// that record's data and save it.
		if (lastFileDef == null) {
			LastFileMapper.createLastFileDef(salCrossDatabase, supportedLocaleDef, defaultLanguageFileBytes);
		} else {
			lastFileDef.setData(defaultLanguageFileBytes);
			lastFileDef.save();
		}         
	}

	private byte[] getDefaultLocaleTranslationFileAsBytes(ZippedFile zippedFile, SALCrossDatabase salCrossDatabase) throws IOException
	{
		SupportedLocaleDef defaultLocale = SupportedLocaleMapper.findDefault(salCrossDatabase);
		return getTranslationFileAsBytes(zippedFile, defaultLocale.getLocaleString());
	}

	private byte[] getTranslationFileAsBytes(ZippedFile zippedFile, String localeString) throws IOException
	{
		byte[] returnBytes = null;
		try
		{
			// For example, locale string fr_FR gives languagesEB/fr_FR/translation.xml.
			String fileName = "languagesEB/" + localeString + "/" + "translation.xml";
			InputStream inputStream = zippedFile.getInputStream(fileName);
			// A null stream leaves the result null, and any exception while reading also ends in
			// null, which callers treat as a missing file.
			if (inputStream != null)
				returnBytes = StringUtility.getBytesFromInputStream(inputStream);
		}
		catch (Exception e)
		{
			//No need to do anything here. (No result will be returned and the calling code can deal with it.)
		}
		return returnBytes;
	}

  private org.dom4j.Element loadLanguageFile(byte[] filebytes) throws Exception
  {
    ByteArrayInputStream byteStream = new ByteArrayInputStream(filebytes);
    // The bytes are decoded as UTF-8 before the parser sees them.
    InputStreamReader streamReader = new InputStreamReader(byteStream, "UTF-8");
    SAXReader saxReader = new SAXReader();
    // Do not resolve external entities or DTDs
    saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    saxReader.setEncoding("UTF-8");
    org.dom4j.Document doc = saxReader.read(streamReader);
    return doc.getRootElement();
  }
}
