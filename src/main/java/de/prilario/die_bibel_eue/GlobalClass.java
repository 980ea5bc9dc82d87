/*
 * Serves as the app-wide Application object. It holds shared UI state (progress value, current
 * page, scroll and reload flags), a calendar JSON string, a price string and an in-memory list of
 * external licence identifiers, plus text and network helpers. A second licence list lives in
 * default SharedPreferences under "license" as TripleDES hex ciphertext, and each licence method
 * decrypts it anew. analyzeBibleReferenceFromString rewrites spoken German reference text with the
 * ordered searchWords patterns, resolves book and chapter through SQLiteAdapter and returns JSON,
 * falling back to a keyword search. initializeGlobalClass must run first, or no rewriting happens.
 */
package de.prilario.die_bibel_eue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Globale Anwendungsklasse: hält u.a. den Wert der Progressbar, die aktuelle Seite,
 * die Suchwörter zur Erkennung von Bibelstellen und verwaltet die Lizenzen
 *
 * Der Counter zählt die Anzahl der Starts der Software
 */


public class GlobalClass extends Application {

	private boolean changeToPageCurl = false;
	private boolean isScrolling = false;
	private boolean animationRunning;
	private int reload = 0;
	private static GlobalClass instance;
	private Integer currentPage = 0;
	private Integer progress = 0;
	/**
	 * Comma-separated identifiers, each appended with ", ". The list is held in memory only.
	 */
	private String externalLicenses = "";
	private String calendarJson;
	private String btftPrice;
	/** run in the order they are put, as later replacements build on earlier ones */
	private Map<String,String> searchWords = new LinkedHashMap<String,String>();

	/**
	 * Calling this again re-puts the same keys, which keep their first insertion position, so the
	 * pipeline does not grow. Trace: "dritte Mose vier Vers zwei bis fünf" becomes "3. Mose vier
	 * …" via the ordinals, then "3. Mose 4 Vers 2 bis 5" via the cardinals. The verse rule gives
	 * "3. Mose 4 , 2 bis 5", the book rule "Lev 4 , 2 bis 5", and the bis rule "Lev 4 , 2 - 5".
	 */
	public void initializeGlobalClass(){
		/** first let us find search words like artikel, substantive etc */
		searchWords.put("", "(?i)\\b(der|die|das|an|den|des|der|in|brief|buch|evangelium|kapitel|öffne|paulus|paulusbrief)\\b");

		/** collapse multiple spaces */
		searchWords.put(" ", "(?i)[ ]{2,}");

		/** ordinal 1st - 20th */
		searchWords.put("1.", "(?i)\\berste[rsn]?\\b");
		searchWords.put("2.", "(?i)\\bzweite[rsn]?\\b");
		searchWords.put("3.", "(?i)\\bdritte[rsn]?\\b");
		searchWords.put("4.", "(?i)\\bvierte[rsn]?\\b");
		searchWords.put("5.", "(?i)\\bfünfte[rsn]?\\b");
		searchWords.put("6.", "(?i)\\bsechste[rsn]?\\b");
		searchWords.put("7.", "(?i)\\bsiebte[rsn]?\\b");
		searchWords.put("8.", "(?i)\\bachte[rsn]?\\b");
		searchWords.put("9.", "(?i)\\bneunte[rsn]?\\b");
		searchWords.put("10.", "(?i)\\bzehnte[rsn]?\\b");
		searchWords.put("11.", "(?i)\\belfte[rsn]?\\b");
		searchWords.put("12.", "(?i)\\bzwölfte[rsn]?\\b");
		searchWords.put("13.", "(?i)\\bdreizehnte[rsn]?\\b");
		searchWords.put("14.", "(?i)\\bvierzehnte[rsn]?\\b");
		searchWords.put("15.", "(?i)\\bfünfzehnte[rsn]?\\b");
		searchWords.put("16.", "(?i)\\bsechzehnte[rsn]?\\b");
		searchWords.put("17.", "(?i)\\bsiebzehnte[rsn]?\\b");
		searchWords.put("18.", "(?i)\\bachtzehnte[rsn]?\\b");
		searchWords.put("19.", "(?i)\\bneunzehnte[rsn]?\\b");
		searchWords.put("20.", "(?i)\\bzwanzigste[rsn]?\\b");

		/** cardinals 1 - 12 */
		searchWords.put("1", "(?i)\\beins\\b");
		searchWords.put("2", "(?i)\\bzwei\\b");
		searchWords.put("3", "(?i)\\bdrei\\b");
		searchWords.put("4", "(?i)\\bvier\\b");
		searchWords.put("5", "(?i)\\bfünf\\b");
		searchWords.put("6", "(?i)\\bsechs\\b");
		searchWords.put("7", "(?i)\\bsieben\\b");
		searchWords.put("8", "(?i)\\bacht\\b");
		searchWords.put("9", "(?i)\\bneun\\b");
		searchWords.put("10", "(?i)\\bzehn\\b");
		searchWords.put("11", "(?i)\\belf\\b");
		searchWords.put("12", "(?i)\\bzwölf\\b");

		/** replace verse[n] by a comma */
		searchWords.put(",", "(?i)([,] ?)?\\bverse?\\b");

		/** numbered old testament books */
		searchWords.put("Gen", "(?i)\\b(Mose 1|1\\. Mose)\\b");
		searchWords.put("Ex", "(?i)\\b(Mose 2|2\\. Mose)\\b");
		searchWords.put("Lev", "(?i)\\b(Mose 3|3\\. Mose)\\b");
		searchWords.put("Num", "(?i)\\b(Mose 4|4\\. Mose)\\b");
		searchWords.put("Dtn", "(?i)\\b(Mose 5|5\\. Mose)\\b");

		/** replace bis by - */
		searchWords.put("-", "(?i)\\bbis\\b");

		/** collapse multiple spaces */
		searchWords.put(" ", "(?i)[ ]{2,}");
	}

	/**
	 * Hands out the live map, not a copy, so a caller's changes alter the rewriting for every
	 * later analysis.
	 */
	public Map<String, String> getSearchWords(){
		return this.searchWords;
	}

	public Integer getProgressBar(){
		return this.progress;
	}

	public void setProgressBar(Integer progress){
		this.progress = progress;
	}

	public String getCalendarJson(){
		return this.calendarJson;
	}

	public void setCalendarJson(String calendarJson){
		this.calendarJson = calendarJson;
	}

	public String getBtftPrice(){
		return this.btftPrice;
	}

	public void setBtftPrice(String btftPrice){
		this.btftPrice = btftPrice;
	}

	/**
	 * The identifier goes into the regex unescaped. It must sit at the list start or right after a
	 * comma, and be followed directly by a comma. For example, "a" is found in "a, b, ".
	 */
	public boolean hasExternalLicense(String app_identifier){
		if( Pattern.compile( "(^|[,])"+app_identifier+"[,]" ).matcher( this.externalLicenses ).find() ){
			return true;
		}else{
			return false;
		}
	}

	public void addExternalLicenses(String addThis){
		if( this.hasExternalLicense(addThis) == false ){
			this.externalLicenses += addThis+", ";
		}
	}

	public int getReloadStatus(){
		return this.reload;
	}

	public void setReloadStatus(int nv){
		this.reload = nv;
	}

	public boolean getIsScrolling(){
		return this.isScrolling;
	}

	public void setIsScrolling(boolean nv){
		this.isScrolling = nv;
	}

	public Integer getCurrentPage(){
		return this.currentPage;
	}

	public void setCurrentPage(Integer newPage){
		this.currentPage = newPage;
	}

	/**
	 * Reads the "counter" preference, defaulting to 0.
	 */
	public Integer getLaunchCounter(){
		SharedPreferences prefs;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getInt("counter", 0);
	}

	public String getAppIdentifier(){
		SharedPreferences prefs;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getString("appIdentifier", "");
	}

	public String getDeviceInformation(){
		return Build.MANUFACTURER+" "+Build.DEVICE+" "+Build.VERSION.RELEASE+" "+Build.VERSION.SDK;
	}

	/**
	 * Colours the view's parent rather than the view. Does nothing when the view is null or its
	 * parent is not a View.
	 */
	public void setTitleViewColor(View hintContainer, int color){
		if(hintContainer != null){
			ViewParent parent = hintContainer.getParent();
			if(parent != null && parent instanceof View){

				((View) parent).setBackgroundColor(color);
			}
		}
	}

	/**
	 * Splits around matches of the delimiter regex. Trace explode(",", "a,,b,", false): the pieces
	 * are "a", "" and "b", giving ["a","","b"]; with true the empty piece is dropped. A bad regex
	 * is caught and returns the pieces collected so far.
	 */
	public ArrayList<String> explode(String delimiter, String delimitedString, boolean removeEmptyElement){

		ArrayList<String> contentReturn  = new ArrayList<>();
		try{
			Matcher m = Pattern.compile(delimiter).matcher(delimitedString);

			int lastStart = 0;
			while (m.find()) {
				int currentStart = m.start();

				String currentString = delimitedString.substring(lastStart, currentStart);
				if (!removeEmptyElement || currentString.length() > 0) {
					contentReturn.add(currentString);
				}
				lastStart = m.end();
			}
			// The tail is added only when non-empty, so a trailing delimiter never yields an empty
			// last element, whatever removeEmptyElement says.
			if (lastStart < delimitedString.length()) {
				contentReturn.add(delimitedString.substring(lastStart, delimitedString.length()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return contentReturn;

	}

	/**
	 * Collects each whole match from left to right; zero-width matches add empty strings. An
	 * invalid pattern returns an empty list after printing the stack trace.
	 */
	public ArrayList<String> pregMatchAll(String regEx, String textToMatch){

		ArrayList<String> regexReturn = new ArrayList<>();
		try{
			Pattern p = Pattern.compile(regEx);
			Matcher m = p.matcher(textToMatch);
			while (m.find()) {

				regexReturn.add( textToMatch.substring(m.start(), m.end()) );
			}
		}   catch (Exception e) {
			e.printStackTrace();

		}

		return regexReturn;
	}

	public boolean isOnline() {

		ConnectivityManager cm = (ConnectivityManager)
				getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().getState() == NetworkInfo.State.CONNECTED) {
			return true;
		}
		return false;
	}

	/**
	 * From API 23 this requires an active network with a Wi-Fi, cellular, Ethernet or Bluetooth
	 * transport. Earlier releases use NetworkInfo.isConnected instead.
	 */
	public Boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(context.CONNECTIVITY_SERVICE);
		if (Build.VERSION.SDK_INT >= 23) {
			Network network = connectivityManager.getActiveNetwork();
			if (network == null) return false;
			NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
			return networkCapabilities != null && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
					|| networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
					|| networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
					|| networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
		} else {
			NetworkInfo nwInfo = connectivityManager.getActiveNetworkInfo();
			if (nwInfo != null && nwInfo.isConnected()) {
				return true;
			} else return false;
		}
	}

	public void setAnimationRunning(boolean nv){
		this.animationRunning = nv;
	}

	/**
	 * Trace: an empty store gives "A, ". Adding B decrypts "A, ", trims it to "A," and appends "B,
	 * " for "A,B, "; adding C then yields "A,B,C, ". The trim keeps entries joined by bare commas,
	 * which matches the "(^|,)key," test in isLicensed.
	 */
	public void addLicense(String key){
		String plaintext = "";
		SharedPreferences prefs;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if( prefs.getString("license", "").length() > 0){
			plaintext = TripleDES.decrypt( prefs.getString("license", "") ).trim();
		}

		if( isLicensed(key) == false){
			plaintext += key.trim()+", ";
			plaintext = TripleDES.encrypt(plaintext);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("license", plaintext);
			editor.commit();
		}
	}


	/**
	 * Each removal replaces key (at the start or after a comma) plus its trailing comma with one
	 * comma. It first removes the form with an optional '#' and two ten-character digit-and-hyphen
	 * runs, then the bare form. Removing A from "A,B, " gives ",B, ", where isLicensed still finds
	 * B. Unlike addLicense, the result is not trimmed before re-encrypting.
	 */
	public void removeLicense(String key){
		String plaintext = "";
		SharedPreferences prefs;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if( prefs.getString("license", "").length() > 0 ){
			plaintext = TripleDES.decrypt( prefs.getString("license", "") );
		}

		plaintext = plaintext.replaceAll("(^|[,])"+key+"(#?[0-9-]{10}.[0-9-]{10}[,])", ",").replaceAll("(^|[,])"+key+"[,]", ",");
		plaintext = TripleDES.encrypt(plaintext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("license", plaintext);
		editor.commit();

	}

	public boolean isLicensed(String app_identifier){

		SharedPreferences prefs;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if( prefs.getString("license", "").length() > 0 ){

			String license = TripleDES.decrypt(prefs.getString("license", ""));

			if (Pattern.compile("(^|[,])"+app_identifier+"[,]").matcher(license).find()) {
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}


	/**
	 * Looks for "identifier#…," entries made of digits, hyphens and tildes. The loop returns on
	 * its first match, and the result is empty when nothing is stored or nothing matches.
	 */
	public String getExpiryDate(String identifier ){

		SharedPreferences prefs;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String ablaufdatum = "";
		if( prefs.getString("license", "").length() > 0 ){
			String config = TripleDES.decrypt( prefs.getString("license", "") );
			ArrayList<String> configData = this.pregMatchAll("(^|[,])"+identifier+"[#][0-9-~]+?[,]", config);

			for( String toSearch : configData ){

				return toSearch.replace("^[ ,]*?"+identifier+"#", "");
			}
		}

		return ablaufdatum;

	}


	/**
	 * First rewrites the text with searchWords and expands ranges that run into the next chapter.
	 * Then it cuts out each "book chapter verses" chunk, resolves the book id and builds JSON with
	 * bookID, chapter, ordinal and parts (chapterContent, chapter, startVerse, endVerse).
	 * resultString is overwritten per chunk, so only the last resolved reference is returned.
	 */
	public String analyzeBibleReferenceFromString(Context anyContext, String fromThis, String asThisNumber, boolean fuzzySearch){

		// Non-breaking spaces would defeat the space-based patterns, so they become plain spaces
		// first.
		String toSearch = fromThis.replace(Character.toString('\u00a0'), " ");
		SQLiteAdapter mySQLiteAdapter = new SQLiteAdapter(anyContext);
		for (Map.Entry<String, String> entry : this.searchWords.entrySet()) {
			toSearch = toSearch.replaceAll(entry.getValue(), entry.getKey());
			System.out.println( entry.getKey()+"/"+entry.getValue()+"/"+toSearch );
		}
		// Finds chapter,verse-chapter,verse ranges with no space before each comma, e.g.
		// "3,21-4,5" inside "Lev 3,21-4,5".
		ArrayList<String> preg = this.pregMatchAll("[0-9a-z]{1,}[.,][ ]?[0-9a-z]{1,}[ ]?-[ ]?[0-9a-z]{1,},[0-9]{1,}", toSearch);
		String resultString = "";
		if( preg.size() > 0 ){
			for (String replace_this : preg) {

				String[] rangeEnds = replace_this.split("-"); /* 3,21-4,5 ==> 3,21-999;4,1-5 */
				if( rangeEnds.length > 0 ){

					String start_comma_value = "";
					String start_value = "";
					String start = rangeEnds[0];
					String[] chapterAndVerse = start.split(",");
					if( chapterAndVerse.length > 1 ){
						start_comma_value = chapterAndVerse[0].trim();
						start_value = chapterAndVerse[1];
					}else{
						start_value = chapterAndVerse[0];
					}

					// The match holds exactly one hyphen with characters on both sides, so index 1
					// exists.
					String end = rangeEnds[1];
					chapterAndVerse = end.split(",");
					String end_comma_value = "";
					String end_value = "0";
					if( chapterAndVerse.length > 1 ){
						end_comma_value = chapterAndVerse[0].trim();
						end_value = chapterAndVerse[1];
					}else{
						// An end without a comma, as in "3,21-25", stays within one chapter and is
						// left alone.
						continue;
					}

					// Letters such as "5a" make parseInt throw, and the empty catch leaves that
					// range as written.
					try{
						/** only consecutive chapters are split up */
						if( start_comma_value != "" ){

							// Only a range into the very next chapter is rewritten; "3,21-5,2"
							// stays unchanged.
							if( start_comma_value != "" && Integer.parseInt(start_comma_value) + 1 == Integer.parseInt(end_comma_value) ){

							}else{
								continue;
							}
						}

						if( start_comma_value != "" ){
							toSearch = toSearch.replace(replace_this, start_comma_value+","+start_value+"-999;"+end_comma_value+",1-"+end_value);
						}else{
							toSearch = toSearch.replace(replace_this, start_value+"-999;"+end_comma_value+",1-"+end_value);
						}


					}catch(Exception plussEins){
					}
				}

			}
		}

		// Matches an optional leading ordinal digit, a word of two or more word characters, a
		// space, a 1-3 digit chapter and any run of separator-plus-token groups. "1. Kor 3,5-7" is
		// taken whole.
		ArrayList<String> list = this.pregMatchAll("([1-9][. ]+?)?(\\w{2,} [0-9]{1,3})($|[ ]?[ ,;.][ ]?[0-9a-z\\-]+)+", toSearch);
		if( list.size() > 0 ){
			String realOrdinal = "";
			String bookRealName = "";
			String realChapter = "";
			for (String searchThis : list) {

				// Reassigning list does not disturb the enclosing loop, whose iterator belongs to
				// the original list.
				list = this.pregMatchAll("^([1-9][. ]? )", searchThis);

				for (String searchInList : list) {
					// "1. " gives "1". These three values are declared outside the loop, so a
					// chunk without an ordinal keeps the previous chunk's value.
					realOrdinal = searchInList.replaceAll("[^0-9]", "");
				}
				list = this.pregMatchAll("(\\w{2,} [0-9]{1,3})", searchThis);
				for (String searchInList : list) {
					// From "Kor 3", removing digits and non-word characters gives "Kor", and
					// keeping digits gives "3".
					bookRealName = searchInList.replaceAll("[0-9]|[^\\w]", "");
					realChapter = searchInList.replaceAll("[^0-9]", "");
				}

				mySQLiteAdapter.openToRead();

				// A null from both lookups skips the chunk entirely.
				asThisNumber = mySQLiteAdapter.findBookWithOrdinal(realOrdinal, bookRealName);

				/** fall back to parsing the book name */
				if( asThisNumber == null ){
					asThisNumber = mySQLiteAdapter.parseBookFromString(realOrdinal, bookRealName);
				}
				if( asThisNumber != null ){

					/**
					 * books 64, 70, 71, 72: treat the number after the book name as a verse, not as a chapter
					 */
					if( ( asThisNumber.contains("64") == true || asThisNumber.contains("70") == true || asThisNumber.contains("71") == true|| asThisNumber.contains("72") == true) ){
						// "Name 5" becomes "Name, 5", so the 5 is read as a verse while the
						// chapter becomes "0".
						searchThis = searchThis.replace(bookRealName, bookRealName+",");
						realChapter = "0";
					}

					// Detects a letter after the first comma, like the "a" in "23,5a", which
					// triggers the conversion below.
					Pattern ch_pattern = Pattern.compile("[,].*?([0-9]?[a-z])", Pattern.CASE_INSENSITIVE );
					Matcher m = ch_pattern.matcher(searchThis);

					/** book 19: verses with letters (e.g. 5a) become decimal verse numbers written with * */
					if( asThisNumber.contains("19") == true && m.find() ){

						String previous_verse = "0";

						// Trace "Ps 23,5a-b": the text after the comma is "5a-b", giving pieces
						// "5a" and "b". "5a" yields 5 + 1*0.01, written "5*01"; "b" has no digits,
						// reuses 5 and yields "5*02". The chunk becomes "Ps 23,5*01-5*02".
						ArrayList<String> psalmVerses = this.pregMatchAll("([0-9 ]*?[a-z])", searchThis.replaceAll("^.*?[,]", "") );
						for (String startPsalm : psalmVerses) {
							String letter = startPsalm.replaceAll("[0-9]", "").trim();
							String verse = startPsalm.replaceAll("[^0-9]", "");
							if( verse.equals("") ){
								verse = previous_verse;
							}
							if( !verse.equals(previous_verse) ){
								previous_verse = verse;
							}

							// Verse 1 counts as 0, so "1a" becomes "0*01".
							if( Integer.parseInt( previous_verse ) == 1 ){
								previous_verse = "0";
							}
							char cmp_with = letter.charAt(0);
							verse = (Integer.parseInt(previous_verse) + (cmp_with-96)*0.01)+"";
							// The dot becomes '*' so the later split on '.' cannot cut the verse;
							// the verse parsing below turns it back.
							verse = verse.replaceAll("[.]", "*");
							searchThis = searchThis.replaceAll(startPsalm, verse);
						}
					}

					/** get content of the chapter */
					Map<Object,Object> results = mySQLiteAdapter.getContentForBibleBookID(asThisNumber, realChapter);

					results.put("bookID", asThisNumber);
					results.put("chapter", realChapter);
					results.put("ordinal", realOrdinal);

					int limit = 1;
					String[] passages;
					/** the dot of a leading ordinal ("1. Petrus") does not separate passages */
					passages = searchThis.replaceFirst("^([1-9])[.]", "$1").split("[;.]");
					if( passages.length > 0 ){
						limit = passages.length;
					}
					ArrayList<Object> objects = new ArrayList<>();
					if( passages.length > 0 ){

						String real_chapter = realChapter;
						for( int i = 0; i < limit; i++ ){

							String passage = searchThis;
							if( passages.length == 0 ){
							}else{
								passage = passages[i];
							}


							String[] inner = passage.split(",");

							String[] verseRange = passage.split("-");

							// A lone passage with neither comma nor hyphen, as in "Kor 3", selects
							// the whole chapter.
							if (limit == 1 && inner.length <= 1 && verseRange.length <= 1) {

								/** return the whole chapter 1 - 99999 */
								if( asThisNumber == null || realChapter == null ){
									continue;
								}
								Map<String, Object> part = new HashMap<String, Object>();
								part.put("chapterContent", mySQLiteAdapter.getContentForBibleBookID(asThisNumber, realChapter));
								part.put("chapter", realChapter);
								part.put("startVerse", "1.0");
								part.put("endVerse", "99999.0");
								objects.add(part);

							} else {

								String verses = "";
								if (inner.length > 1) {
									// "Lev 3" gives chapter "3", and the rewritten second passage
									// "4,1-5" gives "4". A passage without a comma keeps
									// real_chapter from the previous passage.
									real_chapter = inner[0].replaceAll("^.*?\\w{2,}[ ]+", "").replaceAll("[^0-9]", "");
									verses = inner[1].replaceAll("[a-zA-Z]", "");
									String[] verseList = verses.split(",");
									if (verseList.length <= 1) {

									} else {
										verses = inner[0];
									}
								} else {
									verses = inner[0];
								}
								Map<String, Object> part = new HashMap<String, Object>();
								part.put("chapterContent", mySQLiteAdapter.getContentForBibleBookID(asThisNumber, real_chapter));
								part.put("chapter", real_chapter);
								// The lazy pattern anchored at \Z takes the trailing run of verse
								// characters. find also returns an empty match at the end, which
								// the length check drops.
								preg = this.pregMatchAll("[ 0-9a-z-*]*?\\Z", verses);
								for (String searchInZahlen : preg) {

									if (searchInZahlen.length() > 0) {

										// "21-999" gives start "21" and end "999", while a lone
										// "5" gives start "5" and an empty end. '*' returns to
										// '.', so "5*01" becomes "5.01".
										String start_raw = searchInZahlen.replaceAll("-[^-]+?\\Z", "");
										String end_raw = searchInZahlen.replaceAll("\\A[^-]+-?", "");
										start_raw = start_raw.replaceAll("[^0-9*]", "").replaceAll("[*]", ".");
										end_raw = end_raw.replaceAll("[^0-9*]", "").replaceAll("[*]", ".");
										part.put("startVerse", start_raw);
										part.put("endVerse", end_raw);
										objects.add(part);
									}
								}
							}
						}
					}

					results.put("parts", objects);

					JSONObject json = new JSONObject(results);
					resultString = json.toString();
				}
			}
		}

		// Reached when no chunk resolved to a book. The search receives the original fromThis, not
		// the rewritten text.
		if( resultString.length() == 0 ){
			/** look for keywords in search string*/
			Map<Object,Object> results = mySQLiteAdapter.getVersesByKeywords(fromThis, asThisNumber, fuzzySearch);
			JSONObject json = new JSONObject(results);
			resultString = json.toString();
		}
		// openToRead runs once per chunk, but the adapter is closed only here.
		mySQLiteAdapter.close();
		return resultString;
	}
}
