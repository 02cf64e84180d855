/*
 * Breaks Hangul syllables into jamo for contact search: jaso yields initial, medial and final with
 * compound jamo spelled as two letters, and initialString yields only initials. Both walk the
 * trimmed input one char at a time and derive table indices from the syllable's Unicode offset
 * from 가. Characters outside the syllable block pass through unchanged, and any exception,
 * including a null input, yields an empty string.
 */
package net.daum.android.solcalendar.util.account;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ContactString {
    /*
     * ContactString
     * 주소록 검색을 위한 초, 중, 종성 분리
     */

	/**
     *  한글 초성, 중성, 종성 배열 
	 */
	public static String[] hanTable = {
		"ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ",
		"ㅏㅐㅑㅒㅓㅔㅕㅖㅗㅘㅙㅚㅛㅜㅝㅞㅟㅠㅡㅢㅣ",
		" ㄱㄲㄳㄴㄵㄶㄷㄹㄺㄻㄼㄽㄾㄿㅀㅁㅂㅄㅅㅆㅇㅈㅊㅋㅌㅍㅎ"
	};
	
	/**
     * 분리된 이중 글자 정의 한글 예외처리시 데이터 치환	    
	 */
	public static HashMap<String, String> doubleHash = new HashMap<String, String>() {
        private static final long serialVersionUID = 6691892795812572194L;

    {
		// Maps compound medials and finals to their two parts; for example, a final ㅄ in 값 becomes
		// ㅂㅅ. Doubled initials such as ㄲ are not in the map and stay whole.
		put("ㅘ", "ㅗㅏ");
		put("ㅘ", "ㅗㅏ");
		put("ㅙ", "ㅗㅐ");
		put("ㅚ", "ㅗㅣ");
		put("ㅝ", "ㅜㅓ");
		put("ㅞ", "ㅜㅔ");
		put("ㅟ", "ㅜㅣ");
		put("ㅢ", "ㅡㅣ");
		put("ㄳ", "ㄱㅅ");
		put("ㄵ", "ㄴㅈ");
		put("ㄶ", "ㄴㅎ");
		put("ㄺ", "ㄹㄱ");
		put("ㄻ", "ㄹㅁ");
		put("ㄼ", "ㄹㅂ");
		put("ㄽ", "ㄹㅅ");
		put("ㄾ", "ㄹㅌ");
		put("ㄿ", "ㄹㅍ");
		put("ㅀ", "ㄹㅎ");
		put("ㅄ", "ㅂㅅ");
	}};
	
	/**
     * 한글자를 자,모로 분리	    
	 */
	public static String jaso(String chat){
		String result = "";
		try {
			List<String> hangul = new ArrayList<String>();
			
			String temp = chat.trim();
			int c_chr = 0;
			int code;
			int offset;
			int[] jamo;
			First:
			for(int i=0, len=temp.length(); i<len; i++) {
				code = temp.charAt(i); // 한글자씩 유니코드 체크 
				offset = code - 0xAC00;		// '가' 기준 오프셋 
				c_chr = offset%588; 		// 중성, 종성 오프셋
				
				// 한글 음절 범위 밖의 문자는 그대로 추가
				if(offset < 0 || c_chr < 0 || code >= 55204){
					hangul.add(String.valueOf((char)code));
					continue First;
				}
				// 초성, 중성, 종성 인덱스
				jamo = new int[] { (int) Math.floor((double)offset/(double)588),(int) Math.floor((double)c_chr/(double)28),c_chr%28 };
				List<String> han = new ArrayList<String>();
				
				for(int k=0; k<3; k++) {
					han.add(String.valueOf(hanTable[k].charAt(jamo[k])));
				}
				for(int k=0; k<3; k++) {
					String tmp = doubleHash.get(han.get(k));
					if(tmp != null) han.set(k, tmp);
				}
				
			
				if(code>12592 && code<55204){
					// 초성만 자소분리 경우
					if(StringUtils.join(han.toArray(),"").trim() == "" || StringUtils.join(han.toArray(),"").trim() == null) {
						han.set(0, String.valueOf(hanTable[0].charAt(hanTable[0].indexOf(String.valueOf((char)code)))));
					}
					// trim drops the trailing space of a syllable with no final, so 가 gives "ㄱㅏ".
					hangul.add(StringUtils.join(han.toArray(),"").trim());	
				}else{
					hangul.add(String.valueOf((char)code));
				}
			}
			result = StringUtils.join(hangul.toArray(), "");
		} catch(Exception e) {
	
		}
		return result;
		
	}

	/**
     * 한글 초성만 추출
	 */
	public static String initialString(String chat){
		String result = "";
		try {
			List<String> initial = new ArrayList<String>();
			
			String temp = chat.trim();
			int c_chr = 0;
			int code;
			int offset;
			int jamo;
			First:
			for(int i=0, len=temp.length(); i<len; i++) {
				code = temp.charAt(i); // 한글자씩 유니코드 체크 
				offset = code - 0xAC00;		// '가' 기준 오프셋 
				c_chr = offset%588; 		// 중성, 종성 오프셋
				// 한글 음절 범위 밖의 문자는 그대로 추가
				if(offset < 0 || c_chr < 0 || code >= 55204){
					initial.add(String.valueOf((char)code));
					continue First;
				}
				// 초성 인덱스
				jamo = (int) Math.floor((double)offset/(double)588);
				List<String> initialOut = new ArrayList<String>();
				initialOut.add(String.valueOf(hanTable[0].charAt(jamo)));
				if(code>12592 && code<55204) {
					if(StringUtils.join(initialOut.toArray(),"").trim() == "" || StringUtils.join(initialOut.toArray(),"").trim() == null) {
						initialOut.set(0, String.valueOf(hanTable[0].charAt(hanTable[0].indexOf(String.valueOf((char)code)))));
					}
					
					initial.add(StringUtils.join(initialOut.toArray(),"").trim());	
				} else {
					initial.add(String.valueOf((char)code));
				}
			}
			result = StringUtils.join(initial.toArray(), "");
			} catch(Exception e) {
	
		}
		return result;
		
	}	
}
