package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.languages.LocaleSuffixHelper;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.InternationalizedResourceAssistant;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.Resource;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceTypeConstants;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Merges internationalization file resources of a source control program into a destination
 * program, one locale at a time. A key that the destination holds with a different value in any
 * locale gets one new key, used by no locale, in every locale's source pairs, and the rename is
 * recorded. Other source pairs equal to a destination pair are dropped.
 */
public class MergeInternationalizedResourcesEditor implements EditorInteraction {
	private static final String GENERATED_NATIVE_FILE_BASENAME = "translations_";
	private ControlProgram sourceControlProgram;
	private ControlProgram destinationControlProgram;
	private ServiceDirector serviceDirector;
	private List<Locale> usedLocales = new ArrayList<Locale>();
	private HashMap<Locale, List<ResourceKeyValue>> mapOfLocaleToResourceKeys = new HashMap<Locale, List<ResourceKeyValue>>();
	private HashMap<String, String> remappedSourceResources = new HashMap<String, String>();
	private List<ResourceKeyValue> allSourceKeyValues = new ArrayList<ResourceKeyValue>();
	private List<ResourceKeyValue> allDestinationKeyValues = new ArrayList<ResourceKeyValue>();
	private List<String> conflictingKeys = new ArrayList<String>();

	public MergeInternationalizedResourcesEditor(ControlProgram sourceControlProgram,ControlProgram destinationControlProgram,ServiceDirector serviceDirector) {
		this.sourceControlProgram = sourceControlProgram;
		this.destinationControlProgram = destinationControlProgram;
		this.serviceDirector = serviceDirector;

		// The whole merge plan is built here. Nothing is written to the destination until
		// completeMerge.
		buildInformationAboutResourceMerge();
	}

	private void buildInformationAboutResourceMerge() {
		Iterator<Resource> iterator = sourceControlProgram.getResourceDirector().getResourcesWithResourceType(
				ResourceTypeConstants.INTERNATIONALIZATION_FILE).iterator();
		// A rename holds in the whole source program, so the keys that conflict in any locale are
		// found first, and then each locale is merged with them.
		for (Resource resource : sourceControlProgram.getResourceDirector().getResourcesWithResourceType(
				ResourceTypeConstants.INTERNATIONALIZATION_FILE)) buildInformationAboutResourceMerge(resource, true);
		while (iterator.hasNext()) {
			Resource resource = iterator.next();
			buildInformationAboutResourceMerge(resource, false);
		}
	}

	private void buildInformationAboutResourceMerge(Resource sourceResource, boolean findingConflicts) {
		String originalFileName = sourceResource.getOriginalFileName();
		Locale locale = LocaleSuffixHelper.getLocale(originalFileName);
		// A file name with no locale found is treated as English, as when it is read.
		if (locale == null) locale = Locale.ENGLISH;
		if (!usedLocales.contains(locale)) usedLocales.add(locale);
		
		//Has there been an internationalization resource placed in the control program as well?
		Resource destinationResource = getInternationalizationResource(destinationControlProgram.getResourceDirector(),locale);
		
		//Compile a list of all of the internationalized values.
		List<ResourceKeyValue> sourceKeyValues = getKeyValuePairs(sourceResource);
		// A null destination resource yields an empty list, so every source pair passes through
		// unchanged.
		List<ResourceKeyValue> destinationKeyValues = getKeyValuePairs(destinationResource);
		
		if (findingConflicts) {
			allSourceKeyValues.addAll(sourceKeyValues);
			allDestinationKeyValues.addAll(destinationKeyValues);
			for (ResourceKeyValue sourceKeyValue : sourceKeyValues) {
				ResourceKeyValue conflictingKeyValue = getResourceKeyValue(destinationKeyValues, sourceKeyValue.key);
				if (conflictingKeyValue != null && !sourceKeyValue.value.equals(conflictingKeyValue.value)) conflictingKeys.add(sourceKeyValue.key);
			}
		}
		else buildInformationForMergingResources(locale,sourceKeyValues,destinationKeyValues);
	}

	/**
	 * Returns the first resource whose file name suffix gives an equal locale, or null if none
	 * does. soughtLocale must be non-null.
	 */
	public static Resource getInternationalizationResource(ResourceDirector resourceDirector,Locale soughtLocale) {
		Iterator<Resource> iterator = resourceDirector.getResourcesWithResourceType(
				ResourceTypeConstants.INTERNATIONALIZATION_FILE).iterator();
		while (iterator.hasNext()) {
			Resource resource = iterator.next();
			Locale locale = getResourceLocale(resource);
			if (soughtLocale.equals(locale)) return resource;
		}
		return null;
	}

	public static Locale getResourceLocale(Resource resource) {
		String originalFileName = resource.getOriginalFileName();
		Locale locale = LocaleSuffixHelper.getLocale(originalFileName);
		return locale;
	}

	private void buildInformationForMergingResources(Locale locale,
			List<ResourceKeyValue> sourceKeyValues,
			List<ResourceKeyValue> destinationKeyValues) {

		//Have to search through the list, possibly changing keys along the way.
		Iterator<ResourceKeyValue> iterator = sourceKeyValues.iterator();
		while (iterator.hasNext()) {
			ResourceKeyValue sourceKeyValue = iterator.next();
			// Conflicts are looked up only among the destination pairs.
			ResourceKeyValue conflictingKeyValue = getResourceKeyValue(destinationKeyValues, sourceKeyValue.key);
			//If such a key exists in both, then verify that the values are the same.
			// A key that conflicts in any locale is renamed here too, even where it matches or
			// the destination lacks it.
			if (conflictingKeys.contains(sourceKeyValue.key)) {
				// The new key is checked against every locale's pairs, so each locale gets the
				// same key, and no locale holds it already.
				String newSourceKey = generateUniqueResourceKey(sourceKeyValue.key,allSourceKeyValues,allDestinationKeyValues);
				storeRemappedKey(sourceKeyValue.key,newSourceKey);
				// The key is changed in place, so the renamed pair is what gets written out.
				sourceKeyValue.key = newSourceKey;
			}
			else if (conflictingKeyValue != null) {
				// The same key and value are already in the destination; keeping this pair
				// would write the line twice.
				iterator.remove();
			}
		}

		addMergedValuesToHashMap(locale,sourceKeyValues,destinationKeyValues);
	}

	private void storeRemappedKey(String originalKey,String newKey) {
		// Both keys are stored with exactly one leading "@". For example, "title" -> "title_2" is
		// stored as "@title" -> "@title_2".
		if (!originalKey.startsWith("@")) originalKey = "@" + originalKey;
		if (!newKey.startsWith("@")) newKey = "@" + newKey;
		this.remappedSourceResources.put(originalKey,newKey);
	}

	private void addMergedValuesToHashMap(Locale locale,List<ResourceKeyValue> sourceKeyValues,List<ResourceKeyValue> destinationKeyValues) {
		//Go ahead and store the result.
		List<ResourceKeyValue> mergedResources = mapOfLocaleToResourceKeys.get(locale);
		if (mergedResources == null) {
			mergedResources = new ArrayList<ResourceKeyValue>();
			mapOfLocaleToResourceKeys.put(locale, mergedResources);
		}
		// Source pairs go before destination pairs, and this order becomes the line order of the
		// written file.
		mergedResources.addAll(sourceKeyValues);
		mergedResources.addAll(destinationKeyValues);
	}

	private String generateUniqueResourceKey(String originalKey, List<ResourceKeyValue> sourceKeyValues, List<ResourceKeyValue> destinationKeyValues) {
		// Suffixes start at 2: "title" becomes "title_2", or "title_3" if that is taken.
		int counter = 2;
		String newKey = originalKey + "_" + counter;
		while (getResourceKeyValue(sourceKeyValues, newKey) != null || getResourceKeyValue(destinationKeyValues, newKey) != null) {
			counter++;
			newKey = originalKey + "_" + counter;
		}
		return newKey;
	}

	public void completeMerge(LanguageInfo applicationLanguageInfo) {
		// Keys in the source program are remapped before the merged files are written.
		correctValuesInsideMicroblocksAndFigures(applicationLanguageInfo);

		Iterator<Locale> iterator = mapOfLocaleToResourceKeys.keySet().iterator();
		while (iterator.hasNext()) {
			Locale locale = iterator.next();
			List<ResourceKeyValue> resourceKeyValuePairs = mapOfLocaleToResourceKeys.get(locale);
			overwriteInternationalizedResource(locale, resourceKeyValuePairs, destinationControlProgram.getResourceDirector());
		}
	}

	public static void overwriteInternationalizedResource(Locale locale, List<ResourceKeyValue> resourceKeyValuePairs,ResourceDirector destinationResourceDirector) {
		String nativeFileContents = generateNativeFileText(resourceKeyValuePairs);
		// With no pairs, nothing is written and any existing resource is left in place.
		if (nativeFileContents == null || nativeFileContents.length() == 0) return;
		
		Resource destinationResource = getInternationalizationResource(destinationResourceDirector, locale);
		String name;
		if (destinationResource != null) {
			name = destinationResource.getOriginalFileName();
			// The old resource is removed before encoding. If the encoding is unsupported, nothing
			// replaces it.
			destinationResourceDirector.removeResource(destinationResource);
		} else {
			// For example, Locale("fr","FR") gives "translations_fr_FR.native".
			name = GENERATED_NATIVE_FILE_BASENAME + locale.toString() + ".native";
		}
		String encoding = getEncoding(locale);
		try
		{
			byte[] bytes = nativeFileContents.getBytes(encoding);
			destinationResourceDirector.addResource(name, bytes, name, false, ResourceTypeConstants.INTERNATIONALIZATION_FILE);
		}
		catch (UnsupportedEncodingException e) {e.printStackTrace();}
	}

	/*
	 * For each resource key/value pair, use a standard format to compile a text for output to a file.
	 */
	public static String generateNativeFileText(List<ResourceKeyValue> resourceKeyValuePairs) {
		StringBuilder destinationString = new StringBuilder();
		Iterator<ResourceKeyValue> iterator = resourceKeyValuePairs.iterator();
		while (iterator.hasNext()) {
			ResourceKeyValue resourceKeyValue = iterator.next();
			// Line breaks inside a value become spaces, so each pair stays on one line; the reader
			// splits on CR and LF.
			String valueToWriteOut = resourceKeyValue.value.replace('\n',' ').replace('\r',' ');
			String singleLine = resourceKeyValue.key + '=' + valueToWriteOut;
			destinationString.append(singleLine).append("\r\n");
		}
		return destinationString.toString();
	}

	/**
	 * The same charset is used to read and to write a locale's file. Matching is exact, so
	 * Locale("de","DE") does not match "de" and falls to the default.
	 */
	public static String getEncoding(Locale locale) {
		//ISO 8859-1
		if (locale.equals(Locale.ENGLISH) ||
			locale.equals(new Locale("de")) ||
			locale.equals(new Locale("es")) ||
			locale.equals(new Locale("fr")) ||
			locale.equals(new Locale("fr","FR")) ||
			locale.equals(new Locale("it")) ||
			locale.equals(new Locale("sv")))
			return "iso-8859-1";

		if (locale.equals(Locale.KOREAN) || locale.equals(Locale.KOREA)) return "EUC-KR";
		if (locale.equals(Locale.JAPANESE) || locale.equals(Locale.JAPAN)) return "EUC-JP";
		if (locale.equals(new Locale("ru"))) return "KOI8_R";
		if (locale.equals(new Locale("th"))) return "TIS620";
		if (locale.equals(new Locale("vi"))) return "Cp1258";
		if (locale.equals(new Locale("zh"))) return "GB2312";
		if (locale.equals(new Locale("zh","TW"))) return "Big5";

		return "iso-8859-1";
	}

	/**
	 * key is mutable because conflict renaming rewrites it in place.
	 */
	public static class ResourceKeyValue {
		public String key;
		public String value;

		public ResourceKeyValue(String key, String value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public String toString() {
			return key + "=" + value;
		}
	}

	public static List<ResourceKeyValue> getKeyValuePairs(Resource internationalizedResource) {
		List<ResourceKeyValue> keyValuePairs = new ArrayList<ResourceKeyValue>();
		if (internationalizedResource == null) return keyValuePairs;
		Locale locale = LocaleSuffixHelper.getLocale(internationalizedResource.getOriginalFileName());
		// A file name with no locale found is decoded as English, i.e. iso-8859-1.
		if (locale == null) locale = Locale.ENGLISH;
		String entirePropertiesAsText;
		try
		{
			entirePropertiesAsText = new String(internationalizedResource.getBuffer(), getEncoding(locale));
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return keyValuePairs;
		}
		// CR and LF are both delimiters and empty tokens are not returned, so CRLF endings and
		// blank lines produce no entries.
		StringTokenizer tokenizer = new StringTokenizer(entirePropertiesAsText, "\r\n",false);
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			token = token.trim();
			if (token.length() > 0) {
				// Splits at the first '=', so values may contain '='. A non-blank line without '='
				// is skipped. Only the whole line is trimmed: "a = b" gives key
				// "a " and value " b".
				int indexOfEquals = token.indexOf('=');
				if (indexOfEquals < 0) continue;
				String key = token.substring(0, indexOfEquals);
				String value = token.substring(indexOfEquals + 1);
				keyValuePairs.add(new ResourceKeyValue(key, value));
			}
		}
		return keyValuePairs;
	}

	/**
	 * When a key repeats, the later value wins.
	 */
	public static Map<String, String> getKeyValuePairsMap(Resource internationalizedResource) {
		Map<String, String> keyValuePairMap = new HashMap<String, String>();
		List<ResourceKeyValue> keyValueList = getKeyValuePairs(internationalizedResource);
		Iterator<ResourceKeyValue> iterator = keyValueList.iterator();
		while (iterator.hasNext()) {
			ResourceKeyValue resourceKeyValue = iterator.next();
			keyValuePairMap.put(resourceKeyValue.key, resourceKeyValue.value);
		}
		return keyValuePairMap;
	}

	/**
	 * Linear search that returns the first match. soughtKey must be non-null.
	 */
	public static ResourceKeyValue getResourceKeyValue(List<ResourceKeyValue> keyValuePairs, String soughtKey) {
		Iterator<ResourceKeyValue> iterator = keyValuePairs.iterator();
		while (iterator.hasNext()) {
			ResourceKeyValue resourceKeyValue = iterator.next();
			if (soughtKey.equals(resourceKeyValue.key)) return resourceKeyValue;
		}
		return null;
	}

	private void correctValuesInsideMicroblocksAndFigures(LanguageInfo applicationLanguageInfo) {
		//If no key has been remapped, then don't do anything.
		if (remappedSourceResources.isEmpty()) return;
		InternationalizedResourceAssistant ira = new InternationalizedResourceAssistant(sourceControlProgram,serviceDirector,this);
		// The assistant gets this editor as its interaction, whose callbacks below do nothing.
		ira.remapResourceKeys(remappedSourceResources);
	}

	@Override
	public void needsRepainting(DirtyRegion dirtyRegion) {}

	@Override
	public void editingStopped(DirtyRegion dirtyRegion) {}
}
