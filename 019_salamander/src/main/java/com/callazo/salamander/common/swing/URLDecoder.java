/*
 * Replaces a fixed set of percent-encoded sequences in a string with the characters they stand
 * for. Other encoded sequences are left as they are.
 */
package com.callazo.salamander.common.swing;

import com.callazo.salamander.common.StringUtility;

public class URLDecoder {
	private enum BadCharacter{
		COMMA("%2C", ","),
		POUND("%23", "#"),
		AT("%40", "@"),
		AMPERSAND("%26", "&"),
		DOLLAR("%24", "$"),		QUESTION("%3F", "?"),
		EQUALS("%3D", "="),
		SEMICOLON("%3B", ";"),
		SPACE("%20", " "),
		PERCENT("%25", "%");
		
		String hex;
		String character;
		
		BadCharacter(String hex, String character){
			this.hex = hex;
			this.character = character;
		}
	}
	
	public static String decode(String value){
		String decoded = value;
		// The constants are applied in declaration order. PERCENT comes last, so "%2523" ends as
		// "%23" rather than "#".
		for(BadCharacter badCharacter : BadCharacter.values()){
			decoded = StringUtility.stringReplace(decoded, badCharacter.hex, badCharacter.character);
		}
		return decoded;
	}
	
}
