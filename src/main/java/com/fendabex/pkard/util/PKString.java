/*
 * Holds a mutable String in a public field and provides NSString-style helpers over it: left
 * padding, slicing, deletion and replacement by range, literal forward and backward searches, and
 * HTML entity unescaping. Ranges are PKRange location/length pairs. The string searches mark no
 * match with location PKNotFound, while some methods return null instead. Instance methods read or
 * update the wrapped field, and the static methods take and return plain Strings.
 * gtm_stringByUnescapingFromHTML chains the helpers: a backward search finds each '&' and a
 * forward search finds its ';'. The escape is then decoded through PKScanner or the entity table
 * and spliced in with replaceCharactersInRange.
 */
package com.fendabex.pkard.util;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * 
 * 
 * String wrapper that implements a number of NSString-style methods.
 *
 */

public class PKString
{
	/**
	 * Bit flags for searchOptions, combined with |. A backward search happens only when the
	 * options equal PKBackwardsSearch alone, so PKBackwardsSearch | PKLiteralSearch (6) searches
	 * forward.
	 */
	public static final int PKCaseInsensitiveSearch = 1;
	public static final int PKLiteralSearch = 0x2;
	public static final int PKBackwardsSearch = 0x4;
	public static final int PKAnchoredSearch = 0x8;
	/**
	 * Exclusive upper bound on the numeric character references that
	 * gtm_stringByUnescapingFromHTML accepts: one past the last Unicode code point.
	 */
	public static final int USHRT_MAX = (Character.MAX_CODE_POINT + 1);
	/**
	 * Location the string searches store when there is no match or an argument is null; the length
	 * is left as the new PKRange holds it.
	 */
	public static final int PKNotFound = -1;
	
	
	/**
	 * Named HTML entities mapped to code point values. A LinkedHashMap keeps insertion order, so
	 * the key and value views iterate in matching order. gtm_stringByUnescapingFromHTML relies on
	 * this to walk both in parallel. The repeated "&quot;" key overwrites the first entry with the
	 * same value and keeps its original position.
	 */
	static LinkedHashMap<String,Integer> htmlEntities = new LinkedHashMap<String,Integer>()
	{{
			put("&quot;",(34));				
			put("&quot;",(0x22));				
			put("&amp;",(38));				
			put("&apos;",39);					
			put("&lt;",(60));				
			put("&gt;",(62));				
			put("&nbsp;",(0xA0));				
			put("&iexcl;",(0xA1));			
			put("&cent;",(0xA2));				
			put("&pound;",(0xA3));			
			put("&curren;",(0xA4));			
			put("&yen;",(0xA5));				
			put("&brvbar;",(0xA6));			
			put("&sect;",(0xA7));				
			put("&uml;",(0xA8));				
			put("&copy;",(0xA9));				
			put("&ordf;",(0xAA));				
			put("&laquo;",(0xAB));			
			put("&not;",(0xAC));				
			put("&shy;",(0xAD));				
			put("&reg;",(0xAE));				
			put("&macr;",(0xAF));				
			put("&deg;",(0xB0));				
			put("&plusmn;",(0xB1));			
			put("&sup2;",(0xB2));				
			put("&sup3;",(0xB3));				
			put("&acute;",(0xB4));			
			put("&micro;",(0xB5));			
			put("&para;",(0xB6));				
			put("&middot;",(0xB7));			
			put("&cedil;",(0xB8));			
			put("&sup1;",(0xB9));				
			put("&ordm;",(0xBA));				
			put("&raquo;",(0xBB));			
			put("&frac14;",(0xBC));			
			put("&frac12;",(0xBD));			
			put("&frac34;",(0xBE));			
			put("&iquest;",(0xBF));			
			put("&Agrave;",(0xC0));			
			put("&Aacute;",(0xC1));			
			put("&Acirc;",(0xC2));			
			put("&Atilde;",(0xC3));			
			put("&Auml;",(0xC4));				
			put("&Aring;",(0xC5));			
			put("&AElig;",(0xC6));			
			put("&Ccedil;",(0xC7));			
			put("&Egrave;",(0xC8));			
			put("&Eacute;",(0xC9));			
			put("&Ecirc;",(0xCA));			
			put("&Euml;",(0xCB));				
			put("&Igrave;",(0xCC));			
			put("&Iacute;",(0xCD));			
			put("&Icirc;",(0xCE));			
			put("&Iuml;",(0xCF));				
			put("&ETH;",(0xD0));				
			put("&Ntilde;",(0xD1));			
			put("&Ograve;",(0xD2));			
			put("&Oacute;",(0xD3));			
			put("&Ocirc;",(0xD4));			
			put("&Otilde;",(0xD5));			
			put("&Ouml;",(0xD6));				
			put("&times;",(0xD7));			
			put("&Oslash;",(0xD8));			
			put("&Ugrave;",(0xD9));			
			put("&Uacute;",(0xDA));			
			put("&Ucirc;",(0xDB));			
			put("&Uuml;",(0xDC));				
			put("&Yacute;",(0xDD));			
			put("&THORN;",(0xDE));			
			put("&szlig;",(0xDF));			
			put("&agrave;",(0xE0));			
			put("&aacute;",(0xE1));			
			put("&acirc;",(0xE2));			
			put("&atilde;",(0xE3));			
			put("&auml;",(0xE4));				
			put("&aring;",(0xE5));			
			put("&aelig;",(0xE6));			
			put("&ccedil;",(0xE7));			
			put("&egrave;",(0xE8));			
			put("&eacute;",(0xE9));			
			put("&ecirc;",(0xEA));			
			put("&euml;",(0xEB));				
			put("&igrave;",(0xEC));			
			put("&iacute;",(0xED));			
			put("&icirc;",(0xEE));			
			put("&iuml;",(0xEF));				
			put("&eth;",(0xF0));				
			put("&ntilde;",(0xF1));			
			put("&ograve;",(0xF2));			
			put("&oacute;",(0xF3));			
			put("&ocirc;",(0xF4));			
			put("&otilde;",(0xF5));			
			put("&ouml;",(0xF6));				
			put("&divide;",(0xF7));			
			put("&oslash;",(0xF8));			
			put("&ugrave;",(0xF9));			
			put("&uacute;",(0xFA));			
			put("&ucirc;",(0xFB));			
			put("&uuml;",(0xFC));				
			put("&yacute;",(0xFD));			
			put("&thorn;",(0xFE));			
			put("&yuml;",(0xFF));				
			put("&OElig;",(0x0152));			
			put("&oelig;",(0x0153));			
			put("&Scaron;",(0x0160));			
			put("&scaron;",(0x0161));			
			put("&Yuml;",(0x0178));			
			put("&fnof;",(0x0192));			
			put("&circ;",(0x02C6));			
			put("&tilde;",(0x02DC));			
			put("&Alpha;",(0x0391));			
			put("&Beta;",(0x0392));			
			put("&Gamma;",(0x0393));			
			put("&Delta;",(0x0394));			
			put("&Epsilon;",(0x0395));		
			put("&Zeta;",(0x0396));			
			put("&Eta;",(0x0397));			
			put("&Theta;",(0x0398));			
			put("&Iota;",(0x0399));			
			put("&Kappa;",(0x039A));			
			put("&Lambda;",(0x039B));			
			put("&Mu;",(0x039C));				
			put("&Nu;",(0x039D));				
			put("&Xi;",(0x039E));				
			put("&Omicron;",(0x039F));		
			put("&Pi;",(0x03A0));				
			put("&Rho;",(0x03A1));			
			put("&Sigma;",(0x03A3));			
			put("&Tau;",(0x03A4));			
			put("&Upsilon;",(0x03A5));		
			put("&Phi;",(0x03A6));			
			put("&Chi;",(0x03A7));			
			put("&Psi;",(0x03A8));			
			put("&Omega;",(0x03A9));			
			put("&alpha;",(0x03B1));			
			put("&beta;",(0x03B2));			
			put("&gamma;",(0x03B3));			
			put("&delta;",(0x03B4));			
			put("&epsilon;",(0x03B5));		
			put("&zeta;",(0x03B6));			
			put("&eta;",(0x03B7));			
			put("&theta;",(0x03B8));			
			put("&iota;",(0x03B9));			
			put("&kappa;",(0x03BA));			
			put("&lambda;",(0x03BB));			
			put("&mu;",(0x03BC));				
			put("&nu;",(0x03BD));				
			put("&xi;",(0x03BE));				
			put("&omicron;",(0x03BF));		
			put("&pi;",(0x03C0));				
			put("&rho;",(0x03C1));			
			put("&sigmaf;",(0x03C2));			
			put("&sigma;",(0x03C3));			
			put("&tau;",(0x03C4));			
			put("&upsilon;",(0x03C5));		
			put("&phi;",(0x03C6));			
			put("&chi;",(0x03C7));			
			put("&psi;",(0x03C8));			
			put("&omega;",(0x03C9));			
			put("&thetasym;",(0x03D1));		
			put("&upsih;",(0x03D2));			
			put("&piv;",(0x03D6));			
			put("&ensp;",(0x2002));			
			put("&emsp;",(0x2003));			
			put("&thinsp;",(0x2009));			
			put("&zwnj;",(0x200C));			
			put("&zwj;",(0x200D));			
			put("&lrm;",(0x200E));			
			put("&rlm;",(0x200F));			
			put("&ndash;",(0x2013));			
			put("&mdash;",(0x2014));			
			put("&lsquo;",(0x2018));			
			put("&rsquo;",(0x2019));			
			put("&sbquo;",(0x201A));			
			put("&ldquo;",(0x201C));			
			put("&rdquo;",(0x201D));			
			put("&bdquo;",(0x201E));			
			put("&dagger;",(0x2020));			
			put("&Dagger;",(0x2021));			
			put("&bull;",(0x2022));			
			put("&hellip;",(0x2026));			
			put("&permil;",(0x2030));			
			put("&prime;",(0x2032));			
			put("&Prime;",(0x2033));			
			put("&lsaquo;",(0x2039));			
			put("&rsaquo;",(0x203A));			
			put("&oline;",(0x203E));			
			put("&frasl;",(0x2044));			
			put("&euro;",(0x20AC));			
			put("&image;",(0x2111));			
			put("&weierp;",(0x2118));			
			put("&real;",(0x211C));			
			put("&trade;",(0x2122));			
			put("&alefsym;",(0x2135));		
			put("&larr;",(0x2190));			
			put("&uarr;",(0x2191));			
			put("&rarr;",(0x2192));			
			put("&darr;",(0x2193));			
			put("&harr;",(0x2194));			
			put("&crarr;",(0x21B5));			
			put("&lArr;",(0x21D0));			
			put("&uArr;",(0x21D1));			
			put("&rArr;",(0x21D2));			
			put("&dArr;",(0x21D3));			
			put("&hArr;",(0x21D4));			
			put("&forall;",(0x2200));			
			put("&part;",(0x2202));			
			put("&exist;",(0x2203));			
			put("&empty;",(0x2205));			
			put("&nabla;",(0x2207));			
			put("&isin;",(0x2208));			
			put("&notin;",(0x2209));			
			put("&ni;",(0x220B));				
			put("&prod;",(0x220F));			
			put("&sum;",(0x2211));			
			put("&minus;",(0x2212));			
			put("&lowast;",(0x2217));			
			put("&radic;",(0x221A));			
			put("&prop;",(0x221D));			
			put("&infin;",(0x221E));			
			put("&ang;",(0x2220));			
			put("&and;",(0x2227));			
			put("&or;",(0x2228));				
			put("&cap;",(0x2229));			
			put("&cup;",(0x222A));			
			put("&int;",(0x222B));			
			put("&there4;",(0x2234));			
			put("&sim;",(0x223C));			
			put("&cong;",(0x2245));			
			put("&asymp;",(0x2248));			
			put("&ne;",(0x2260));				
			put("&equiv;",(0x2261));			
			put("&le;",(0x2264));				
			put("&ge;",(0x2265));				
			put("&sub;",(0x2282));			
			put("&sup;",(0x2283));			
			put("&nsub;",(0x2284));			
			put("&sube;",(0x2286));			
			put("&supe;",(0x2287));			
			put("&oplus;",(0x2295));			
			put("&otimes;",(0x2297));			
			put("&perp;",(0x22A5));			
			put("&sdot;",(0x22C5));			
			put("&lceil;",(0x2308));			
			put("&rceil;",(0x2309));			
			put("&lfloor;",(0x230A));			
			put("&rfloor;",(0x230B));			
			put("&lang;",(0x2329));			
			put("&rang;",(0x232A));			
			put("&loz;",(0x25CA));			
			put("&spades;",(0x2660));			
			put("&clubs;",(0x2663));			
			put("&hearts;",(0x2665));			
			put("&diams;",(0x2666));		
	}};
	
	static
	{
		new LinkedHashMap<String, Integer>()
		{{
			put("&quot;", 34);
			put("&amp;", 38);
			put("&apos;", 39);
			put("&lt;", 60);
			put("&gt;", 62);
			put("&OElig;", 338);
			put("&oelig;", 339);
			put("&Scaron;", 352);
			put("&scaron;", 353);
			put("&Yuml;", 376);
			put("&circ;", 710);
			put("&tilde;", 732);
			put("&ensp;", 8194);
			put("&emsp;", 8195);
			put("&thinsp;", 8201);
			put("&zwnj;", 8204);
			put("&zwj;", 8205);
			put("&lrm;", 8206);
			put("&rlm;", 8207);
			put("&ndash;", 8211);
			put("&mdash;", 8212);
			put("&lsquo;", 8216);
			put("&rsquo;", 8217);
			put("&sbquo;", 8218);
			put("&ldquo;", 8220);
			put("&rdquo;", 8221);
			put("&bdquo;", 8222);
			put("&dagger;", 8224);
			put("&Dagger;", 8225);
			put("&permil;", 8240);
			put("&lsaquo;", 8249);
			put("&rsaquo;", 8250);
			put("&euro;", 8364);
			
		}};
	}
	
	/**
	 * The wrapped text, which may be null. length(), charAt and the character-set search check for
	 * null, while the other instance methods call String methods on it directly.
	 */
	public String string;
	
	public PKString(String string)
	{
		this.string = string;
	}
	
	/**
	 * Prepends pad_char until pad_width is reached, so "7" with '0' and width 3 gives "007". Null
	 * input yields "", and a string already at least pad_width long, including every case with
	 * zero or negative width, comes back unchanged rather than truncated.
	 */
	static public String padStringWithChar(String original_string, char pad_char, int pad_width)
	{
		if (original_string == null)
		{
			return "";
		}
		
		int original_length = original_string.length();
		
		if(original_length >= pad_width)
		{
			return original_string;
		}
		
		int char_count = pad_width - original_length;
		
		StringBuilder padding_buffer = new StringBuilder();
		
		for (int i = 0; i < char_count; i++)
		{
			padding_buffer.append(pad_char);
		}
		
		padding_buffer.append(original_string);
		
		return padding_buffer.toString();
		
	}

	/**
	 * Cuts the range out of the wrapped string: "abcdef" with location 1 and length 2 becomes
	 * "adef". An out-of-bounds range makes substring throw before the field is reassigned.
	 */
	public void deleteCharactersInRange(PKRange range)
	{
		String pre_string, post_string;
		
		pre_string = string.substring(0, range.location);
		post_string = string.substring(range.location + range.length, string.length()); 
		
		string = pre_string + post_string;
		
	}
	
	/**
	 * Stores a fresh array of exactly range.length in characters.param before copying, so a range
	 * past the end throws from getChars after the old array has already been replaced.
	 */
	public void getCharacters(PKCharArray characters, PKRange range)
	{
		characters.param = new char[range.length];
		
		string.getChars(range.location, range.location + range.length, characters.param, 0);
	}
	
	/**
	 * Decodes named entities from the table and decimal or hexadecimal character references,
	 * leaving unknown or malformed escapes as written; returns the wrapped string itself when it
	 * has no '&'.
	 */
	public String gtm_stringByUnescapingFromHTML()
	{
		PKRange search_range = PKRange.PKMakeRange(0,string.length());
		
		PKRange range = rangeOfString("&", string, PKBackwardsSearch, search_range);
		
		String final_string = string;
		
		if(range.length == 0)
		{
			return string;
		}
		
		// Positions are found in the untouched field but spliced into this copy. Escapes are
		// handled right to left, and each replacement changes only text at or after the current
		// '&'. Offsets still to be searched therefore line up in both strings.
		final_string = new String(string);

		do
		{
			// The escape window runs from this '&' to the end of the current search window, which
			// after the first pass ends just before the previously handled '&'. In "&a&lt;",
			// "&lt;" is decoded first, then the window for the '&' at 0 is just "&a", holds no
			// ';', and is skipped.
			PKRange escape_range = PKRange.PKMakeRange(range.location, PKRange.PKMaxRange(search_range)-range.location);
			
			PKRange semicolon_range = PKString.rangeOfString(";", string, PKLiteralSearch, escape_range);
			
			// Limiting the next backward search to text before this '&' walks leftward and ends
			// the loop once no '&' remains.
			search_range = PKRange.PKMakeRange(0, range.location);
			
			if(semicolon_range.location != PKNotFound)
			{
				// Extends the escape through the first ';' after the '&': '&' at 0 and ';' at 3
				// give length 4, covering "&lt;".
				escape_range.length = 1 + semicolon_range.location - escape_range.location;
				
				String escape_string = substringWithRange(string, escape_range);
				
				int escape_string_length = escape_string.length();
				
				// The length counts both '&' and ';', so "&lt;" is 4. Only escapes of 4 to 10
				// characters are considered.
				if(escape_string_length > 3 && escape_string_length < 11)
				{
					if(escape_string.charAt(1) == '#')
					{
						char char_number = escape_string.charAt(2);
					
						if(char_number == 'x' || char_number == 'X')
						{
							// Removes "&#x" and ";" from the length. For example, "&#x41;" (length
							// 6) leaves 2 hex digits.
							int hex_number_length = escape_string_length - 4;
							
							PKScanner hex_scanner = PKScanner.scannerWithString(PKString.substringWithRange(escape_string, PKRange.PKMakeRange(3, hex_number_length)));
							
							PKInt hex_number = new PKInt(0);
							
							if(hex_scanner.scanHexInt(hex_number))
							{
								// Accepts code points 1 through Character.MAX_CODE_POINT, so
								// "&#0;" stays as written.
								if(hex_number.param < PKString.USHRT_MAX && hex_number.param > 0)
								{
									// Replacement happens only when the scanner's position equals
									// the digit count, meaning it consumed all the text between
									// the prefix and ';'.
									if(hex_scanner.scanLocation() == hex_number_length)
									{
										// Character.toChars returns a surrogate pair above 0xFFFF,
										// so "&#x1F600;" becomes two chars.
										final_string = replaceCharactersInRange(final_string, escape_range, new String(Character.toChars(hex_number.param)));
									}
								}
							}
							
						}
						else
						{
							// Removes "&#" and ";" from the length. For example, "&#65;" (length
							// 5) leaves 2 digits.
							int dec_number_length = escape_string_length - 3;
							
							// Scans from index 2, just past "&#": "&#65;" yields 65 and thus "A".
							PKScanner scanner = PKScanner.scannerWithString(PKString.substringWithRange(escape_string, PKRange.PKMakeRange(2, dec_number_length)));
							
							PKInt int_number = new PKInt(0);
							
							if(scanner.scanInt(int_number))
							{
								if(int_number.param < PKString.USHRT_MAX && int_number.param > 0)
								{
									if(scanner.scanLocation() == dec_number_length)
									{
										final_string = replaceCharactersInRange(final_string, escape_range, new String(Character.toChars(int_number.param)));
									}
								}
							}
						}
					}
					else
					{
						// Walks the key and value views in step, so the value paired with a key
						// sits at the same iteration position. Matching is exact and
						// case-sensitive, so "&AMP;" is not decoded.
						Set<String> keySet = htmlEntities.keySet();
						Collection<Integer> values = htmlEntities.values();

						Iterator<String> key_iter = keySet.iterator();
						Iterator<Integer> value_iter = values.iterator();

						while (key_iter.hasNext()) {
							String key = key_iter.next();
							Integer value = value_iter.next();

							if(escape_string.equals(key))
							{
								String replaced_string = new String(Character.toChars(value));
							
								final_string = replaceCharactersInRange(final_string, escape_range, replaced_string);
							
								break;
							}

						}
					}
						
				}
			}
			
			range = rangeOfString("&", string, PKBackwardsSearch, search_range);
			
		}while(range.length != 0);
		
		return final_string;
		
	}
	
	public int length()
	{
		if (string != null)
		{
			return string.length();
		} else
		{
			return 0;
		}
	}
	
	/**
	 * Returns a one-character range at the first character charSet contains. It returns null when
	 * none matches, which includes a null or empty wrapped string, because length() then reports
	 * 0.
	 */
	public PKRange rangeOfCharacterFromSet(PKCharacterSet charSet)
	{
		int location = 0;
		PKRange range;

		while(location < length())
		{
			charAt(location);
			
			if(charSet.isCharInSet(string.charAt(location)))
			{
				range = PKRange.PKMakeRange(location,1);
				return range;
			}
			
			location++;
		}
		
		return null;
	}
	
	/**
	 * Throws for a null or empty wrapped string before indexing. A bad index on a non-empty string
	 * throws StringIndexOutOfBoundsException from String.charAt, a subclass of the declared
	 * exception.
	 */
	public char charAt(int index) throws IndexOutOfBoundsException
	{
		if (string == null)
		{
			throw new IndexOutOfBoundsException("String has no data.");
		}
		else if (string.length() == 0)
		{
			throw new IndexOutOfBoundsException("String is empty");
		}

		return string.charAt(index);
	}

	/**
	 * Half-open slice [location, location + length) with no null checks.
	 */
	public String substringWithRange(PKRange range)
	{
		return string.substring(range.location, range.location + range.length);
	}
	
	/**
	 * Null for a null argument; an out-of-bounds range still throws from substring.
	 */
	static public String substringWithRange(String str, PKRange range)
	{
		if(str==null || range==null)
			return null;
		
		return str.substring(range.location, range.location + range.length);
	}
	
	/**
	 * Forward scan for the first match. For "lo" in "hello", endsearch is 4 and the match occurs
	 * at i = 3, giving location 3 and length 2. An empty needle matches at 0 with length 0.
	 */
	static public PKRange rangeOfString(String searchString, String string)
	{
		
		PKRange out_range = new PKRange();
		
		out_range.location = PKNotFound;
		
		if(searchString == null || string == null)
		{
			return out_range;
		}
		
		int searchStringLength = searchString.length();
		int stringLength = string.length();
		
		if(searchStringLength > stringLength)
		{
			return out_range;
		}
		
		int i, endsearch = string.length() - searchString.length() + 1;
		
		for (i = 0; i < endsearch; ++i) {
			
			String str = string.substring(i, i + searchString.length());
			if (str.equals(searchString))
			{
				out_range.location = i;
				out_range.length = searchString.length();
				return out_range;
			}
		}
		
		return out_range;
		
	}

	/**
	 * Clears the buffer (keeping it usable for appends) and then appends the range as bytes. Java's
	 * "UTF-16" encoder writes a byte-order mark first. UTF-8 is used only if UTF-16 encoding is
	 * reported as unsupported.
	 */
	public void getCharacters(PKBuffer buffer, PKRange range) 
	{
		char[] char_array = new char[range.length];
		string.getChars(range.location, range.location + range.length, char_array, 0);
		
		buffer.erase();
		
		try {
			// Two characters such as "ab" become six bytes: a two-byte byte-order mark plus two
			// bytes per character.
			buffer.append(new String(char_array).getBytes("UTF-16"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			try {
				buffer.append(new String(char_array).getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Searches for sourceString as a whole substring with indexOf and reports its first index with
	 * length 1 whatever sourceString's length. A null sourceString or no match returns the new
	 * PKRange with nothing set.
	 */
	public PKRange rangeOfCharacterFromSet(String sourceString)
	{
		PKRange range = new PKRange();
		
		if(sourceString == null)
		{
			return range;
		}
		
		int location = 0;
		
		location = string.indexOf(sourceString);
		
		if(location >= 0)
		{
			range.location = location;
			range.length = 1;
		}
		
		return range;
	}

	/**
	 * Null for a null or empty array. Otherwise it returns the first length characters, so a
	 * length beyond the array, or a negative one, makes substring throw.
	 */
	public static String stringWithCharacters(char[] characters, int length) 
	{
		
		if (characters == null || characters.length == 0)
		{
			return null;
		}
		
		String newString = new String(characters);
		
		newString = newString.substring(0, length);
		
		return newString;
	}
	
	/**
	 * Splices replace_str over the range: "a&lt;b" with location 1, length 4 and "<" gives "a<b".
	 * The substringWithRange call makes an out-of-bounds range throw before anything is built. A
	 * null replace_str is inserted as the text "null" by concatenation.
	 */
	static public String replaceCharactersInRange(String str, PKRange range, String replace_str)
	{
		if(str==null || range==null || substringWithRange(str, range)==null)
			return str;
		
		String pre, post;
		
		pre = str.substring(0, range.location);
		
		post = str.substring(range.location + range.length, str.length());
		
		return pre + replace_str + post;
		
	}

	/**
	 * Returns null unless the literal or backwards flag is set, or if any argument is null. Only
	 * the inRange slice of searchString is searched, and the match location is shifted back by
	 * inRange.location. With exactly PKBackwardsSearch, the slice and rangeString are reversed
	 * before searching, so the last match in the slice is found. With no match, location is
	 * PKNotFound.
	 */
	public static PKRange rangeOfString(String rangeString, String searchString, int searchOptions, PKRange inRange) {
		
		if((searchOptions&PKLiteralSearch)!=PKLiteralSearch && (searchOptions&PKBackwardsSearch)!=PKBackwardsSearch)
			return null;
		
		if( rangeString == null || searchString == null || inRange == null)
		{
			return null;
		}
		
		// inRange slices the haystack before searching; a range beyond it makes substring throw.
		String out_string = searchString.substring(inRange.location, inRange.length+inRange.location);
		
		if(searchOptions==PKBackwardsSearch)
		{
			// reverse string
			out_string = new StringBuilder(out_string).reverse().toString();
			rangeString = new StringBuilder(rangeString).reverse().toString();
		}
		
		PKRange test_range = rangeOfString(rangeString, out_string);
		
		if(test_range.location == PKNotFound)
		{
			return test_range;
		}
		
		// For '&' in "a&b&c" over the whole string, the reversed slice "c&b&a" matches at 1, so
		// the location becomes 5 - 1 - 1 = 3, the last '&'.
		if(searchOptions==PKBackwardsSearch)
		{
			// a match in the reversed slice is counted from the slice's end
			test_range.location = out_string.length() - test_range.location - test_range.length;
		}
		
		return PKRange.PKMakeRange(inRange.location + test_range.location, test_range.length);
	}

	/**
	 * Replaces text only inside inRange and keeps the text outside it. Both strings are taken
	 * literally. Returns rangeString unchanged without the literal flag or when any argument is
	 * null.
	 */
	public static String replaceOccurrencesOfString(String rangeString, String replace_this_string, String with_this_string,
			int searchOptions, PKRange inRange) {
		
		if((searchOptions&PKLiteralSearch)!=PKLiteralSearch)
			return rangeString;
		
		if( rangeString == null || replace_this_string == null || with_this_string == null || inRange == null)
		{
			return rangeString;
		}
		
		String substring = rangeString.substring(inRange.location, inRange.location + inRange.length);
		
		if(substring != null)
		{
			// Replaces every non-overlapping occurrence inside the slice. For "a-b-c" with range
			// 0..3, "-" to "+" gives "a+b-c", because the second '-' lies outside the range.
			substring = substring.replace(replace_this_string, with_this_string);
			
			// Reattaches the unchanged prefix and suffix around the edited slice.
			rangeString = rangeString.substring(0, inRange.location) + substring + rangeString.substring(inRange.location + inRange.length, rangeString.length());
		}
		
		
		return rangeString;
		
	}

}
