/*
 * Reads the first line of a bundled "trailLicense" resource as GBK text and returns null when that
 * line is missing or empty. When the line has fewer than three colon-separated fields, it takes
 * the operate date, adds three calendar months to get an end date, and encodes both dates with
 * onEncrypt. onEncrypt and onDecrypt are inverse steps that both depend on the key and letter
 * fields. main runs one encode-decode round trip and prints both results to stderr.
 */
package com.callebex.auth.server.enginer;

import com.callebex.np.utils.DecimalHelper;
import com.callebex.tfn.common.CalendarHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

import org.apache.log4j.Category;

public class SingleTrailManager {
	Category logger=Category.getInstance(SingleTrailManager.class);
	/**
	 * Expects operatedate in the form CalendarHelper.stringdate2Calendar parses; onEncrypt then
	 * reads its first ten characters.
	 */
	public String geTrailDate(String operatedate) throws Exception{
		InputStream in = SingleTrailManager.class.getResourceAsStream("trailLicense");
		BufferedReader rd = new BufferedReader(new InputStreamReader(in,"GBK"));
		String line = rd.readLine();
		if(line == null || line.length() == 0){
			return null;
		}
		// A line that already holds three or more colon-separated fields skips the date
		// computation, and the method returns an empty string.
		String[] ss = line.split(":");
		if(ss.length<3){
			Calendar c1 = CalendarHelper.stringdate2Calendar(operatedate);
			c1.add(Calendar.MONTH, 3);
			String dd = CalendarHelper.calendar2Stringdate(c1);
			String sd = onEncrypt(operatedate);
			String ed = onEncrypt(dd);
			String s = ss+":"+sd+":"+ed;
		}
		return "";
	}
	
	// Pairs the i-th digit with the mirrored digit, multiplies by the key digit and joins the parts with separators
	private String onEncrypt(String date){
		// Requires at least ten characters in yyyy-MM-dd shape, and shorter input throws
		// StringIndexOutOfBoundsException; once the dashes are removed, eight digits remain.
		String s=date.substring(0,10);
		s=s.replace("-", "");
		String s1="";
		String ss="";
		// i walks forward from the first digit while l walks back from the last, so the four
		// passes pair digits 0-7, 1-6, 2-5 and 3-4 and cover all eight.
		int l=s.length()-1;
		for(int i=0;i<4;i++){
			s1=s.charAt(i)+""+s.charAt(l);
			s1=DecimalHelper.multi(s1, String.valueOf(key.charAt(i)), 0);
			// The first and last parts become letters through getKeyLetter, and the middle two
			// stay as digits; the '=', '*' and '/' separators mark where onDecrypt splits the
			// parts.
			if(i==0){
				ss=ss+getKeyLetter(s1,false);
			}
			else if(i==1){
				ss=ss+"="+s1;
			}
			else if(i==2){
				ss=ss+"*"+s1;
			}
			else if(i==3){
				ss=ss+"/"+getKeyLetter(s1,true);
			}
			l--;
		}
		return ss;
	}
	
	/**
	 * Splits the string into the four parts at the separators, turns letters back into digits,
	 * divides each part by the key digit of its position, and left-pads it to two digits, which
	 * restores each mirrored digit pair.
	 */
	private String onDecrypt(String check){
		String date="";
		String ss="";
		String ds="";
		int cur = 0;
		int cur1 = 0;
		for(int i=0;i<check.length();i++){
			char c=check.charAt(i);
			if(c=='='){
				cur = 1;
			}else if(c=='*'){
				cur = 2;
			}else if(c=='/'){
				cur = 3;
			}else if(letter.contains(c+"")){
				if(cur == 3){
					ss=ss+(letter.length()-letter.indexOf(c)-1);
				}else{
					ss=ss+letter.indexOf(c);
				}
			}
			else{
				ss=ss+c;
			}
			// A separator changes cur, so the digits gathered for the previous part are divided by
			// that part's key digit and appended to ds before the next part starts.
			if(cur1!=cur){				
				ss = DecimalHelper.divide(ss, key.charAt(cur1)+"",0);
				if(ss.length()==1){
					ss="0"+ss;
				}
				cur1=cur;
				ds=ds+ss;
				ss="";
			}
		}
		// The last part has no trailing separator, so whatever is left after the loop is flushed
		// here the same way.
		if(ss.length()>0){
			ss = DecimalHelper.divide(ss, key.charAt(cur1)+"",0);
			if(ss.length()==1){
				ss="0"+ss;
			}
			ds=ds+ss;			
		}
		String s1="";
		String s2="";
		// ds holds the pairs (first, last), (second, second-last) and so on; even positions
		// rebuild the front half in order, and odd positions, prepended, rebuild the back half,
		// giving the eight date digits without dashes.
		for(int i=0;i<ds.length();i++){
			if(i%2==0){
				s1=s1+ds.charAt(i);
			}else{
				s2=ds.charAt(i)+s2;
			}
		}
		date=s1+s2;
		return date;
	}
	
	/**
	 * Maps each decimal digit of s1 to the letter at that index, counted from the end when isLast
	 * is set; a non-digit character makes Integer.parseInt throw NumberFormatException.
	 */
	private String getKeyLetter(String s1,boolean isLast){
		String s="";
		for(int i=0;i<s1.length();i++){
			int k = Integer.parseInt(s1.substring(i,i+1));
			if(isLast){
				k=letter.length()-k-1;
			}
			s=s+letter.charAt(k);
		}
		return s;
	}
	/**
	 * Both coders index key by part position and letter by digit, so changing either field stops
	 * earlier encoded strings from decoding.
	 */
	private final String key="4829";
	private final String letter="abCdEFghiJklMnOPqRstUvwXYz";
	public static void main(String[] args) {
		SingleTrailManager stm = new SingleTrailManager();
		String k = stm.onEncrypt("2012-08-29");
		System.err.println(k+">>>>>>>>>>>>>>>>>>>");
		String d=stm.onDecrypt(k);
		System.err.println(d+"<<<<<<<<<<<<<<<<<<<");
	}
}
