/*
 * Wraps one SQLite file that holds two kinds of data: the Bible text tables (books,
 * revidiert_verses, revidiert_einleitungen and the full-text table book_search) and the assets
 * table of items and bookmarks. Every method works through the shared sqLiteHelper and
 * sqLiteDatabase fields. openToRead and openToWrite replace these with a fresh connection, and
 * close() ends it. Most methods open and close around their own work, but deleteAll,
 * findBookWithOrdinal and parseBookFromString expect the caller to have opened the database
 * already. Search needs createDBIndex to have built book_search from revidiert_verses, so
 * dbUpdateVersion5 and updateBible drop that table after changing verses and call createDBIndex
 * again.
 */
package de.prilario.die_bibel_eue;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SQLiteAdapter {

	/**
	 * Serves both as the database file name the helper opens and as the name of the asset file
	 * that dbUpdateVersion5 copies out.
	 */
	public static final String MYDATABASE_NAME = "bibelwerk_eue.sqlite";
	/**
	 * Passed to the helper on every open. Since onUpgrade is empty, schema changes are made by the
	 * dbUpdateVersion methods instead.
	 */
	public static final int MYDATABASE_VERSION = 1;
	/**
	 * The assets table. Its rows are told apart by the type column, such as 'bookmark' and 'text'
	 * in the queries below.
	 */
	public static final String MYDATABASE_TABLE = "assets";

	/**
	 * Every openToRead or openToWrite call overwrites both fields, and all methods share them, so
	 * any method uses whichever connection was opened last.
	 */
	private SQLiteHelper sqLiteHelper;
	private SQLiteDatabase sqLiteDatabase;
	private Context context;
	

	public SQLiteAdapter(Context c) {
		context = c;
	}

	/**
	 * Builds a new helper, asks it for a readable database and stores both in the shared fields.
	 * It returns this so the call can be chained.
	 */
	public SQLiteAdapter openToRead() throws android.database.SQLException {
		sqLiteHelper = new SQLiteHelper(context, MYDATABASE_NAME, null,
				MYDATABASE_VERSION);
		sqLiteDatabase = sqLiteHelper.getReadableDatabase();
	 
		return this;
	}

	/**
	 * Same as openToRead but with a writable database, which the insert, update, delete and schema
	 * methods need.
	 */
	public SQLiteAdapter openToWrite() throws android.database.SQLException {
		sqLiteHelper = new SQLiteHelper(context, MYDATABASE_NAME, null,
				MYDATABASE_VERSION);
		sqLiteDatabase = sqLiteHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Closing the helper also closes the database it handed out. The null check lets close() run
	 * before any open without failing.
	 */
	public void close() {
		if (sqLiteHelper != null) {
			sqLiteHelper.close();
		}
	}

	/**
	 * Upserts one asset row inside a transaction, then closes the connection. "insert or replace"
	 * deletes and re-inserts a row with the same ID. To survive that, the subselects read readYN,
	 * flag and file2 from the old row and write them back, so re-inserting an asset keeps its read
	 * mark, flag and local file path. For a new ID those subselects yield NULL.
	 */
	public long insertAsset(AssetObject asset) {
		openToWrite();
		sqLiteDatabase.beginTransaction();
		Cursor cursor = null;
		try{
		String queryString = "insert or replace into  " + MYDATABASE_TABLE +" (ID, type, title, html, wordIndex, sequence, key1, sequence2, key2, lastModified, createdOn, readYN, flag,author,file,file2,parent_id) VALUES (?,?,?,?,?,?,?,?,?,?,?,(select readYN from "+MYDATABASE_TABLE+" where ID = ?),(select flag from "+MYDATABASE_TABLE+" where ID = ?),?,?,(select file2 from "+MYDATABASE_TABLE+" where ID = ?),?)";
		// The seventeen arguments follow the placeholders in order. The ID appears four times:
		// once as the row key and once in each of the three subselects.
		cursor = sqLiteDatabase.rawQuery(queryString,  new String[] { String.valueOf(asset.getID()),String.valueOf(asset.getType()),String.valueOf(asset.getTitle()),String.valueOf(asset.getHtml()),String.valueOf(asset.getWordIndex()),String.valueOf(asset.getSequence()),String.valueOf(asset.getKey1()),String.valueOf(asset.getSequence2()),String.valueOf(asset.getKey2()),String.valueOf(asset.getLastModified()),String.valueOf(asset.getCreatedOn()),String.valueOf(asset.getID()),String.valueOf(asset.getID()),String.valueOf(asset.getAuthor()),String.valueOf(asset.getFile()),String.valueOf(asset.getID()),String.valueOf(asset.getParent_id())});
		// rawQuery only prepares the statement, and SQLite steps it when the cursor is first read.
		// getCount() is what makes the insert run. The same call follows the other rawQuery and
		// query calls in this class.
		cursor.getCount();
		cursor.close();
		sqLiteDatabase.setTransactionSuccessful();
		Log.i("querySQL update",queryString);
		
		}
			    catch (SQLException e) {
	            	Log.i("update error:", e.toString());
	            }
		    finally {
				    sqLiteDatabase.endTransaction();
				} 
		close();

		// Returns 0 in every case. If a statement fails, the error is only logged, and the
		// transaction rolls back because setTransactionSuccessful was skipped.
		return 0;

	}
	/**
	 * Deletes assets rows whose Datum is earlier than five days before refreshDate and returns the
	 * number of rows deleted. It neither opens nor closes the database, so the caller must have
	 * called openToWrite first.
	 */
	public int deleteAll(Date refreshDate) {
		final Calendar refreshDateCal = Calendar.getInstance();
		refreshDateCal.setTime(refreshDate);
		//nicht mehr benoetigte Daten behalten, die letzten 5 Tage
		refreshDateCal.add(Calendar.DATE, -5);
		refreshDate = refreshDateCal.getTime();
		SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd");
	
		// The yyyy-MM-dd pattern gives ten characters whose text order matches date order, so the
		// string comparison Datum<? selects earlier days.
		String refreshDateString = fm.format(refreshDate).substring(0, 10);
		return sqLiteDatabase.delete(MYDATABASE_TABLE, "Datum" + "<?",
				new String[] { refreshDateString });
	
	}
	
    /**
     * Looks up a book id by matching books.abbr with LIKE on the already open connection. With
     * ordinal "1" and bookname "Kor", the name becomes "1 Kor" and the pattern "%1 Kor%". With no
     * ordinal, the pattern is the prefix match "Kor%". It returns the id of the first matching
     * row, or null.
     */
    public String findBookWithOrdinal(String ordinal, String bookname){
    	String foundBook= null;
    	if(ordinal!=null && !ordinal.isEmpty()){
    		bookname = ordinal + " " +bookname;
    	}
    	
	    try{
	    	
	    	int ordinalInt = 0;
	    	// A non-numeric ordinal makes parseInt throw, and the catch below turns that into a
	    	// null result. An ordinal of "0" still prefixes the name but keeps the prefix-only
	    	// pattern "0 Kor%".
	    	if(ordinal!=null && !ordinal.isEmpty() && Integer.parseInt(ordinal)>0)ordinalInt = 1;
	    		
	    	String selection = "abbr like ?";
	
	    	String[] columns = {
	                "id"
	    	};
	    	Cursor cursor = sqLiteDatabase.query("books", columns, 
		    		selection, new String[] { (ordinalInt>0?"%":"")+bookname+"%" }, null, null, null);
		
			
		    	cursor.getCount();
			    
	      
			    if(cursor.moveToFirst()){
			        	foundBook = cursor.getString(cursor.getColumnIndex("id"));
				}
			    cursor.close();
	    }
	    catch(Exception e){
	    	//no findings
	    }
		    return foundBook;
    }
	/**
	 * Finds the book whose stored regex occurs anywhere in bookname, ignoring case, on the already
	 * open connection. It scans every row of books without stopping, so the last matching row
	 * wins. A given ordinal must equal the row's ordinal column as text, while a null or empty
	 * ordinal accepts any row. It returns null for an empty bookname or when no row matches.
	 */
	public String parseBookFromString(String ordinal, String bookname){
		String foundBook= null;
	
		if(bookname!=null && bookname.length()>0){
			
	    	String[] columns = {
	                "id", "regex","ordinal"
	    	};
	    	Cursor cursor = sqLiteDatabase.query("books", columns, 
		    		null, null, null, null, null);
		
			
		    	cursor.getCount();
			    
	      
			    if(cursor.moveToFirst()){
					  while (!cursor.isAfterLast()) {
			        	String book = cursor.getString(cursor.getColumnIndex("id"));
			        	String matchTerm = cursor.getString(cursor.getColumnIndex("regex"));
			        	String ordTerm = cursor.getString(cursor.getColumnIndex("ordinal"));
						// The stored regex is wrapped as (?i).*regex.*. With the regex set by
						// dbUpdateVersion3, the input "Philemonbrief" matches because case is
						// ignored and text may surround "philemon".
						if(bookname.matches("(?i).*"+matchTerm+".*")&&(ordinal==null||ordinal.isEmpty()|| (ordTerm!=null && ordTerm.equals(ordinal))) ){
							foundBook = book;
						}
						
					
				    cursor.moveToNext();
					}
				}
			    cursor.close();
		}
	    return foundBook;
}
	
	/**
	 * Loads one chapter for display and returns it as a map. "content" holds one ten-element list
	 * per verse, "chapter" the chapter actually used, and "prevBookMeta", "thisBookMeta" and
	 * "postBookMeta" the neighbouring and current books. "bookmarks" maps verse keys to bookmark
	 * ids. An empty book id or chapter gives an empty map.
	 */
	public Map<Object,Object> getContentForBibleBookID(String bibleBookID ,String chapter){
        Map<Object,Object> result = new HashMap<Object,Object>();

        openToRead();
		 List<List<String>> resultCollector = new ArrayList<List<String>>();
		 
		 //these books are read as a whole, chapter 0
		 chapter = (bibleBookID.contains("64") || bibleBookID.contains("70") || bibleBookID.contains("71") || bibleBookID.contains("72"))?"0":chapter;
		 
		if(bibleBookID!=null && bibleBookID.length()>0 && chapter!=null && chapter.length()>0){
		
	    	String[] columns = {
	                "id", "book_id", "einteilung", "abschnitt", "chapter", "verse", "part", "alternativzaehlung", "einschub", "umbruchnext", "text", "ue1", "ue2", "parallelen", "anmerkungid", "anmerkung"
	
	    	};
	    	String selection = "book_id=? and chapter=? ";
	        
	    	try{
		    	// Rows are sorted on the verse column, so fractional numbers such as 1.01 sort
		    	// between 1 and 2.
		    	Cursor cursor = sqLiteDatabase.rawQuery("select * from revidiert_verses where "+selection+" order by verse", new String[] { bibleBookID, chapter });
		    	
		    	cursor.getCount();
	
			    if( cursor.moveToFirst())
	            {
						  while (!cursor.isAfterLast()) {
	                        List<String> resultRow = new ArrayList<String>();
	                        resultRow.add(cursor.getString(cursor.getColumnIndex("id")));
	                        String verseNumber = cursor.getString(cursor.getColumnIndex("verse"));
	                        // Whole numbers get ".0" appended so every entry has a decimal point:
	                        // "3" becomes "3.0", and "3.01" stays as it is.
	                        if(!verseNumber.contains("."))verseNumber +=".0";
	                        resultRow.add(verseNumber);                            
	                        resultRow.add(cursor.getString(cursor.getColumnIndex("text")));
	                        resultRow.add(cursor.getString(cursor.getColumnIndex("ue1")));
	                        resultRow.add(cursor.getString(cursor.getColumnIndex("ue2")));
	                        resultRow.add(cursor.getString(cursor.getColumnIndex("parallelen")));
	                        resultRow.add(cursor.getString(cursor.getColumnIndex("anmerkung")));
	                        resultRow.add(cursor.getString(cursor.getColumnIndex("einteilung")));
	                        resultRow.add(cursor.getString(cursor.getColumnIndex("abschnitt")));
	                        resultRow.add(cursor.getString(cursor.getColumnIndex("umbruchnext")));
	                        // The list has no names, so readers of "content" must use fixed
	                        // positions: 0 id, 1 verse, 2 text, 3 ue1, 4 ue2, 5 parallelen, 6
	                        // anmerkung, 7 einteilung, 8 abschnitt, 9 umbruchnext.
	                        resultCollector.add(resultRow);
	
						 cursor.moveToNext();
	                     }
			    	cursor.close();
			    	result.put("content",resultCollector);
			    	if(result.size()==0){
			    		result.put("content","Keine Fundstelle");
				    }
			    	else{
			    		//get infos about books (prev, this, next, chapters, ...)
						String metaSelection =  	"SELECT id,testament,abbr, name,(select max(chapter) from revidiert_verses v where v.book_id = books.id)  as chapters from books where id=CAST(? AS INTEGER) or id=CAST(? AS INTEGER)-1 or id=CAST(? AS INTEGER)+1  order by id";
			    		
				    	// Returns up to three books, with ids one below, equal to and one above
				    	// the requested id, sorted by id. Each carries its highest chapter as
				    	// "chapters". CAST lets the arithmetic work on the text argument.
				    	Cursor metaCursor= sqLiteDatabase.rawQuery(metaSelection, new String[] { bibleBookID, bibleBookID, bibleBookID });
				    	metaCursor.getCount();
				    	if( metaCursor.moveToFirst() ){
				    		int i =0;
							  while (!metaCursor.isAfterLast()) {
				    			Map<Object,Object> bookMeta = new HashMap<Object,Object>();
				    			String idContent = metaCursor.getString(metaCursor.getColumnIndex("id"));
				    			bookMeta.put("id", idContent);
				    			bookMeta.put("testament", metaCursor.getString(metaCursor.getColumnIndex("testament")));
				    			bookMeta.put("abbr", metaCursor.getString(metaCursor.getColumnIndex("abbr")));
				    			bookMeta.put("name", metaCursor.getString(metaCursor.getColumnIndex("name")));
				    			bookMeta.put("chapters", metaCursor.getString(metaCursor.getColumnIndex("chapters")));
				    			// Rows arrive in ascending id order, so a row other than the
				    			// requested book seen at i=0 is the previous one. For id "5", rows
				    			// 4, 5 and 6 become prev, this and post. For id "1" there is no
				    			// row 0, so row 1 is "this" and row 2 (i=1) is "post".
				    			if(i>0 && !bibleBookID.contains(idContent)){
				    				result.put("postBookMeta",bookMeta);
				    			}
				    			else if(bibleBookID.contains(idContent)){
				    				result.put("thisBookMeta",bookMeta);
				    			}
				    			else{
				    				result.put("prevBookMeta",bookMeta);
				    			}
				    			result.put("chapter",chapter);
				    			i++;
							 metaCursor.moveToNext();
				    		}
							metaCursor.close();
						
							//get bookmarks
							String sbookmarks = "SELECT ID from assets where type='bookmark' and ID like ?";
							// Bookmark ids begin with book_chapter, so for book 5, chapter 3 the
							// pattern is "5_3%". The "bookmarks" key is set only when at least one
							// row is found.
							Cursor cursor2 = sqLiteDatabase.rawQuery(sbookmarks,  new String[] { bibleBookID+"_"+chapter+"%" });
							cursor2.getCount();
							Map<Object,Object> bookmarkMap = new HashMap<Object,Object>();
		    				
							  if(cursor2.moveToFirst())
							    {
								  while (!cursor2.isAfterLast()) {
							    	  String bookmarkId = cursor2.getString(cursor2.getColumnIndex("ID")); 
							    	  // Each call adds one bookmark's verse keys to the same map
							    	  // and returns it, so all bookmarks of the chapter end up
							    	  // together.
							    	  bookmarkMap = getBookmarkverses(bookmarkId,bookmarkMap);
							    	  cursor2.moveToNext();
							       }
							    	  result.put("bookmarks",bookmarkMap);
							    }
							  cursor2.close();
							  
				    	}
			    	}
				    
				  }
				}
	        	catch(Exception e){
					// An error only prints a stack trace, and the method then returns whatever
					// keys were already put.
					e.printStackTrace();
				}
			
		}
		return result;
	}
	
	/**
	 * Adds one bookmark's verses to bookmarkMap, or to a new map when it is null. The id
	 * "5_3_16-18" gives book 5, chapter 3 and verses "16" to "18", while "5_3_16" uses "16" for
	 * both ends. Each row's verse||part text x is compared as a string. Marking starts at the row
	 * equal to the from text and stops after the row equal to the to text, and each marked row
	 * adds key "5_3_"+x with the bookmark id as its value. If no row equals the from text, nothing
	 * is added.
	 */
	@SuppressWarnings("unchecked")
	public Map<Object,Object> getBookmarkverses(String bookmark, Map<Object,Object> bookmarkMap) throws ParseException{
		if(bookmarkMap==null)bookmarkMap = new HashMap<Object,Object>();
		
		// bookmark id: book_chapter_from[-to]
		String[] bookmarkID = bookmark.split("_");
		String[] bookmarkRange = bookmarkID[2].split("-");
		String fromString = bookmarkRange[0];
		String toString = fromString;
		if(bookmarkRange.length>1){
			toString = bookmarkRange[1];
		}
		//get verses in range
		openToRead();
		// The SQL range only narrows the candidate rows. The loop then decides which rows are
		// marked, using exact text equality.
		String selection = "SELECT verse||part as x from  revidiert_verses where book_id=? and chapter=? and verse >= ? and verse <= ? order by chapter,verse, part";
		Cursor cursor2 = sqLiteDatabase.rawQuery(selection,  new String[] { bookmarkID[0], bookmarkID[1], fromString, toString });
		
		cursor2.getCount();
		boolean bookmarkField = false;
		  if(cursor2.moveToFirst())
		    {
				  while (!cursor2.isAfterLast()) {
		    	  
		    	  
		    	  String verse = cursor2.getString(cursor2.getColumnIndex("x")); 
		    	  if(fromString.contentEquals(verse))bookmarkField = true;
		    	  if(bookmarkField==true){
		    		  bookmarkMap.put(bookmarkID[0]+"_"+bookmarkID[1]+"_"+verse,bookmark);
		    	  }
		    	  if(toString.contentEquals(verse))bookmarkField = false;
	    	  
	    	  cursor2.moveToNext();
		     }
		    	
		    }
		  cursor2.close();
	
		
		return bookmarkMap;
	}
	/**
	 * Runs a full-text search over book_search and returns either the matching verses or only
	 * per-book counts. Hits first go into the temporary table my_results, which is grouped to
	 * count hits per book. With fewer than 200 hits, or with fullList set, a second MATCH query
	 * returns the verses under "matches", together with "count" and "keywords". Otherwise
	 * "statistik" and "count" are returned. For example, 150 hits return verses, while 350 hits
	 * without fullList return only the counts. No hits leave the map empty.
	 */
	@SuppressWarnings("unchecked")
	public Map<Object,Object> getVersesByKeywords(String terms,String includedBooks, boolean fullList){
		
		List<Map<Object,Object>> resultCollector =  new ArrayList<Map<Object,Object>>();
		Map<Object,Object> result = new HashMap<Object,Object>();
		// Each form of the input has its own use. For terms "\"Licht\" OR Welt", tags are stripped
		// and AND, OR and NEAR are removed, giving the MATCH text "\"Licht\"  Welt". Quotes are
		// removed and the raw terms split on spaces, giving the keywords ["Licht", "OR", "Welt"]
		// that are returned to the caller.
		String cleanSearchTerm  = terms.trim().replaceAll("<[^>]*?>", "");
		String unquotedTerms = terms.replaceAll("\"", "");
		String matchTerms = cleanSearchTerm.replaceAll("(AND|OR|NEAR)", "");
		String[] keywords = unquotedTerms.split(" ");
			
				// Single quotes are doubled so the MATCH text stays one SQL string literal. When
				// includedBooks is not null, it is appended as written and limits hits to that
				// book_id.
				String query = "text MATCH '"+matchTerms.replace("'", "''")+"'" + (includedBooks!=null?" and book_id="+ includedBooks:"");	
	
		String query2 = "";
		ArrayList<Map<Object,Object>> stats = new ArrayList<Map<Object,Object>>();

		try {
			openToRead();
			// The temporary table exists only on this connection, and the close() at the end of
			// the method ends that connection.
			String createQuery = "CREATE TEMPORARY TABLE IF NOT EXISTS my_results as select id,book_id,(select abbr from books where id = book_search.book_id) as term,chapter,verse FROM book_search WHERE "+query;
	
		sqLiteDatabase.execSQL(createQuery);
		//statistic for num of verses by book
		Cursor cursor2 =	sqLiteDatabase.rawQuery("SELECT book_id,term, count(*) as m FROM my_results group by book_id,term",null);
		int wordcount = 0;
		  if(cursor2.moveToFirst())
		    {
				  while (!cursor2.isAfterLast()) {
		    
		    	  Map<Object,Object> currentResult = new HashMap<Object,Object>();
		    	  
					currentResult.put("bookId", cursor2.getString(cursor2.getColumnIndex("book_id")));
					currentResult.put("term", cursor2.getString(cursor2.getColumnIndex("term")));
					currentResult.put("count", cursor2.getString(cursor2.getColumnIndex("m")));
					wordcount += Integer.parseInt(cursor2.getString(cursor2.getColumnIndex("m")));
					stats.add(currentResult);
				
		    
		    	  cursor2.moveToNext();
			     }
		  if(wordcount<200 || fullList){
				
				query2= "SELECT book_id,(select abbr from books where id = book_search.book_id) as term, chapter, verse, part, text FROM book_search WHERE "+query+" order by book_id, chapter, verse";
			
				Cursor cursor3 =	sqLiteDatabase.rawQuery(query2,null);
				
				  // If the verse query finds no rows, neither "matches" nor "count" is put.
				  if(cursor3.moveToFirst())
				    {
						  while (!cursor3.isAfterLast()) {
							  
							  
				    	Map<Object,Object> currentResult = new HashMap<Object,Object>();
				    	  currentResult.put("bookId", cursor3.getString(cursor3.getColumnIndex("book_id")));
				    	  currentResult.put("term", cursor3.getString(cursor3.getColumnIndex("term")));
				    	  currentResult.put("chapter", cursor3.getString(cursor3.getColumnIndex("chapter")));
				    	  currentResult.put("verse", cursor3.getString(cursor3.getColumnIndex("verse"))+cursor3.getString(cursor3.getColumnIndex("part")));
				    	  currentResult.put("text", cursor3.getString(cursor3.getColumnIndex("text")));
				    	  resultCollector.add(currentResult);
				    	  cursor3.moveToNext();
					    }
			    	result.put("matches",resultCollector);
			    	result.put("count",Integer.toString(wordcount));
			    	result.put("keywords",keywords);
				}
				cursor3.close();
		  }
		  else{
			  	result.put("statistik",stats);
		    	result.put("count",Integer.toString(wordcount));
		  }
		    }
		  cursor2.close();
			
			} catch (SQLException e) {
				Log.i("update error:", e.toString());
			} 
		
		
		

		close();
		return result;
		
	}
	

	/**
	 * Builds the book list as JSON array text. Each 'nt' or 'at' book gives [id, testament, name,
	 * "0", highest chapter]. Each revidiert_einleitungen row with vorspann = 0 gives [book_id, "",
	 * ue1, "1", ""], because UNION matches columns by position under the first select's names.
	 * With no rows, the empty string is returned.
	 */
	public String getIndex (){
		String index = "";
		openToRead();
		Cursor cursor = sqLiteDatabase.rawQuery("select id as book_id, testament, name,0 as headline, (select max(chapter) from revidiert_verses v where v.book_id = books.id)  as chapters from books where testament in ('nt','at') union select book_id, '',ue1, 1,'' as headline from revidiert_einleitungen where vorspann = 0", null);
		  if(cursor.moveToFirst()){
				  List<List<String>> bookList = new ArrayList<List<String>>();
				
				  while (!cursor.isAfterLast()) {
			    
			    	 
			    	
				      List<String> bookProperties = new ArrayList<String>();
				      bookProperties.add(cursor.getString(cursor.getColumnIndex("book_id")));
				      bookProperties.add(cursor.getString(cursor.getColumnIndex("testament")));
				      bookProperties.add(cursor.getString(cursor.getColumnIndex("name")));
				      bookProperties.add(cursor.getString(cursor.getColumnIndex("headline")));
				      bookProperties.add(cursor.getString(cursor.getColumnIndex("chapters")));
				      bookList.add(bookProperties);
				      
				      cursor.moveToNext();
				     }
		    	index = (new JSONArray(bookList)).toString();
		    
					  
			      }
		cursor.close();
		close();
		return index;
		
	}
	
	/**
	 * Builds the full-text table once. If sqlite_master already lists book_search, nothing
	 * happens; otherwise an fts4 table is created and filled with every row of revidiert_verses.
	 * dbUpdateVersion5 and updateBible drop book_search before calling this, which is what makes
	 * it rebuild.
	 */
	public void createDBIndex(){
		openToRead();
		boolean virtualexists=false;
		Cursor cur = sqLiteDatabase.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='book_search'", null);
		if (cur.moveToFirst() ) {
		   virtualexists=true;
		   Log.v(">>>","virutal exists, not indexing");
		  }
		cur.close();
		if(!virtualexists){
			//update not done already? do it
			close();
			openToWrite();
			ArrayList<String> al = new ArrayList<String>();
			// The create must run before the insert that fills it. Each statement runs in its own
			// transaction, and a failure is only logged.
			al.add("CREATE VIRTUAL TABLE IF NOT EXISTS book_search USING fts4(id,book_id, chapter, verse, part,text)");
			al.add("INSERT INTO book_search SELECT id,book_id, chapter, verse, part, text FROM revidiert_verses");
			close();
			openToWrite();	
			   for (String query : al) {
					sqLiteDatabase.beginTransaction();
					try{
						sqLiteDatabase.execSQL(query);
						sqLiteDatabase.setTransactionSuccessful();
						Log.i("createDBIndex ",query);
	
					} catch (SQLException e) {
	              	Log.i("createDBIndex error:", e.toString());
				    } finally {
					    sqLiteDatabase.endTransaction();
					} 
				}
			
		}
		close();
		

	}

	

    /**
     * Returns an open cursor over assets of one type, newest lastModified first unless sortString
     * gives another ORDER BY. The caller must close the cursor and then the adapter. A non-null
     * assetID ignores every other filter and selects only that row. Otherwise key1, key2 and date
     * add placeholder conditions, a non-zero flag adds a literal flag test, and searchString
     * requires wordIndex to contain its words.
     */
    public Cursor getAssetsFromDate(String date, String type, String searchString, int flag, String key1, String key2, String sortString, String assetID){

	    String[] columns = {
	            "ID", "title", "html", "wordIndex", "sequence", "key1", "sequence2", "key2", "lastModified","createdOn","readYN","flag","author","file","file2","file3","parent_id"
	    };

	    String searchSelection = "";

	    String flagSelection = "";
	    if (flag != 0) flagSelection = " flag='" + flag + "' and ";

	    String key1Selection = "";
	    if (key1 != null) key1Selection = " key1=? and ";

	    String key2Selection = "";
	    if (key2 != null) key2Selection = " key2=? and ";

	    if (sortString == null) sortString = "lastModified desc";

	    String dateSelection = "";
	    if (date != null) {
		    // lastModified is compared as text, which orders correctly for the "yyyy-MM-dd HH:mm"
		    // values that updateAssets writes.
		    dateSelection = "lastModified<? and";
	    }

	    openToRead();

	    if (searchString != null && searchString.trim().length() > 0) {
		    Iterator words = new GlobalClass().explode(" ", searchString, false).iterator();
		    searchSelection = "(";
		    while (words.hasNext()) {
			    // Each word has its single quotes doubled so it stays inside the LIKE literal.
			    searchSelection = searchSelection + " wordIndex like '%" + ((String) words.next()).replace("'", "''") + "%' ";
		    }
		    searchSelection = searchSelection + " ) and ";
	    }

	    String selection;
	    ArrayList<String> selectionArgs = new ArrayList<String>();
	    if (assetID != null) {
		    selection = "ID=?";
		    selectionArgs.add(assetID);
	    }
	    else {
		    // Arguments must be added in the order their placeholders appear in the selection:
		    // key1, key2, date, then type. For key1 "A", a date and type "text", the selection
		    // holds key1=?, lastModified<? and type=?, with the arguments ["A", date, "text"].
		    if (key1 != null) selectionArgs.add(key1);
		    if (key2 != null) selectionArgs.add(key2);
		    if (date != null) selectionArgs.add(date);
		    selectionArgs.add(String.valueOf(type));
		    selection = (key1Selection + " " + key2Selection + " " + dateSelection + " " + flagSelection + " " + searchSelection + " type=? ").trim();
	    }
	    Log.v(">>>",selection);

	    Cursor cursor = sqLiteDatabase.query(MYDATABASE_TABLE, columns,
			    selection, selectionArgs.toArray(new String[0]), null, null, sortString);

	    cursor.getCount();

	    return cursor;
    }

    /**
     * Stores a local file path in file2 for one asset, in its own transaction with its own
     * connection. insertAsset carries this value over when the asset is inserted again. The list
     * holds one statement, so the loop runs once.
     */
    public void setLocalAssetPathForId(String ID, String path) {
	    ArrayList<String> al = new ArrayList<String>();
	    String queryString = "UPDATE "+MYDATABASE_TABLE+" SET file2=? where ID=?";
	    al.add(queryString);
	    for (String query : al) {
		    openToWrite();
		    sqLiteDatabase.beginTransaction();
		    try{
			    sqLiteDatabase.execSQL(query, new Object[] { String.valueOf(path), String.valueOf(ID) });
			    sqLiteDatabase.setTransactionSuccessful();
			    Log.i("querySQL update",query);
		    }
		    catch (SQLException e) {
			    Log.i("update error:", e.toString());
		    }
		    finally {
		    sqLiteDatabase.endTransaction();
		}
		close();
	    }
    }

    /**
     * Deletes the asset row with the given ID. An unknown ID deletes nothing and raises no error.
     */
    public void deleteAssetForId(String ID) {
	    ArrayList<String> al = new ArrayList<String>();
	    String queryString = "delete from "+MYDATABASE_TABLE+" where ID=?";
	    al.add(queryString);
	    for (String query : al) {
		    openToWrite();
		    sqLiteDatabase.beginTransaction();
		    try{
			    sqLiteDatabase.execSQL(query, new Object[] { String.valueOf(ID) });
			    sqLiteDatabase.setTransactionSuccessful();
			    Log.i("querySQL update",query);
		    }
		    catch (SQLException e) {
			    Log.i("update error:", e.toString());
		    }
		    finally {
		    sqLiteDatabase.endTransaction();
		}
		close();
	    }

    }

    /**
     * Sets flag to 7. After that, getAssetsFromDate with flag 7 lists the asset, and insertAsset
     * keeps the value when the asset is inserted again.
     */
    public void bookmarkAssetForId(String assetID) {
	    ArrayList<String> al = new ArrayList<String>();
	    String queryString = "UPDATE "+MYDATABASE_TABLE+" SET flag=7 where ID=?";
	    al.add(queryString);
	    for (String query : al) {
		    openToWrite();
		    sqLiteDatabase.beginTransaction();
		    try{
			    sqLiteDatabase.execSQL(query, new Object[] { String.valueOf(assetID) });
			    sqLiteDatabase.setTransactionSuccessful();
			    Log.i("querySQL update",query);
		    }
		    catch (SQLException e) {
			    Log.i("update error:", e.toString());
		    }
		    finally {
			    sqLiteDatabase.endTransaction();
		    }
		    close();
	    }

    }

	/**
	 * Sets flag back to 0, so the asset no longer matches a flag 7 query in getAssetsFromDate.
	 */
	public void unbookmarkAssetForId(String assetID) {
		ArrayList<String> al = new ArrayList<String>();
		String queryString = "UPDATE "+MYDATABASE_TABLE+" SET flag=0 where ID=?";
		al.add(queryString);
		for (String query : al) {
			openToWrite();
			sqLiteDatabase.beginTransaction();
			try{
				sqLiteDatabase.execSQL(query, new Object[] { String.valueOf(assetID) });
				sqLiteDatabase.setTransactionSuccessful();
				Log.i("querySQL update",query);
			}
			catch (SQLException e) {
				Log.i("update error:", e.toString());
			}
			finally {
				sqLiteDatabase.endTransaction();
			}
			close();
		}

	}

	/**
	 * Replaces the regex of book 64 so that parseBookFromString matches the three listed spellings
	 * in any case.
	 */
	public void dbUpdateVersion3() {
		ArrayList<String> al = new ArrayList<String>();
		String queryString = "update books set regex='(filemon|philemon|philemonbrief)' where id=64";
		al.add(queryString);
		for (String query : al) {
			openToWrite();
			sqLiteDatabase.beginTransaction();
			try{
				sqLiteDatabase.execSQL(query);
				sqLiteDatabase.setTransactionSuccessful();
				Log.i("querySQL update",query);
			}
			catch (SQLException e) {
				Log.i("update error:", e.toString());
			}
			finally {
				sqLiteDatabase.endTransaction();
			}
			close();
		}
	}

	/**
	 * updates versenumbers and part in table revidiert_verses
	 */
	public void dbUpdateVersion4() {
		// Runs the statements in list order, each in its own transaction on a fresh connection. A
		// failed statement is logged, and the rest still run. The rename, create, copy and drop
		// rebuild revidiert_verses with verse declared FLOAT, which must happen before the updates
		// that store fractional verse numbers.
		ArrayList<String> al = new ArrayList<String>();

		String queryString = "update revidiert_verses set verse = 13 where id='16215'";
		al.add(queryString);

		// The old table is renamed first because the new one takes its name. The copy then reads
		// from the renamed table, which can only be dropped after that.
		queryString="ALTER TABLE \"main\".\"revidiert_verses\" RENAME TO \"oXHFcGcd04oXHFcGcd04_revidiert_verses\"";
		al.add(queryString);
		queryString="CREATE TABLE \"main\".\"revidiert_verses\" (\"id\" INTEGER PRIMARY KEY  NOT NULL ,\"book_id\" INTEGER,\"einteilung\" INTEGER,\"abschnitt\" INTEGER,\"chapter\" INTEGER,\"verse\" FLOAT DEFAULT (null) ,\"part\" CHAR,\"alternativzaehlung\" VARCHAR,\"einschub\" VARCHAR,\"umbruchnext\" INTEGER,\"text\" TEXT,\"ue1\" TEXT,\"ue2\" TEXT,\"parallelen\" TEXT,\"anmerkungid\" INTEGER,\"anmerkung\" TEXT)";
		al.add(queryString);
		queryString="INSERT INTO \"main\".\"revidiert_verses\" SELECT \"id\",\"book_id\",\"einteilung\",\"abschnitt\",\"chapter\",\"verse\",\"part\",\"alternativzaehlung\",\"einschub\",\"umbruchnext\",\"text\",\"ue1\",\"ue2\",\"parallelen\",\"anmerkungid\",\"anmerkung\" FROM \"main\".\"oXHFcGcd04oXHFcGcd04_revidiert_verses\"";
		al.add(queryString);
		queryString="DROP TABLE \"main\".\"oXHFcGcd04oXHFcGcd04_revidiert_verses\"";
		al.add(queryString);
		// These set the whole verse number of the einschub rows of book 19 in the listed chapters.
		queryString="update revidiert_verses set verse=1 where einschub!='' and book_id=19 and chapter=1";
		al.add(queryString);
		queryString="update revidiert_verses set verse=13 where einschub!='' and book_id=19 and chapter=3";
		al.add(queryString);
		queryString="update revidiert_verses set verse=17 where einschub!='' and book_id=19 and chapter=4";
		al.add(queryString);
		queryString="update revidiert_verses set verse=1 where einschub!='' and book_id=19 and chapter=5";
		al.add(queryString);
		// Rows of chapter 5 from ID 16274 on are set to verse 2, overriding the statement before.
		// Swapping these two statements would change the result.
		queryString="update revidiert_verses set verse=2 where einschub!='' and book_id=19 and chapter=5 and id>=16274";
		al.add(queryString);
		queryString="update revidiert_verses set verse=12 where einschub!='' and book_id=19 and chapter=8";
		al.add(queryString);
		queryString="update revidiert_verses set verse=3 where einschub!='' and book_id=19 and chapter=10";
		al.add(queryString);
		// Each range numbers rows in hundredths from an ID offset. ID 16142 gives 1+0.01*1 = 1.01
		// and ID 16150 gives 1.09. The next range starts at ID 16151 with 1+0.01*11 = 1.11 and
		// ends at 16158 with 1.18.
		queryString="update revidiert_verses set verse = 1+(0.01*(ID-16141)) where ID>=16142 and ID<=16150";
		al.add(queryString);
		queryString="update revidiert_verses set verse = 1+(0.01*(ID-16140)) where ID>=16151 and ID<=16158";
		al.add(queryString);
		queryString="update revidiert_verses set verse = 13+(0.01*(ID-16215)) where ID>=16216 and ID<=16222";
		al.add(queryString);
		queryString="update revidiert_verses set verse = 17+(0.01*(ID-16241)) where ID>=16242 and ID<=16250";
		al.add(queryString);
		queryString="update revidiert_verses set verse = 17+(0.01*(ID-16240)) where ID>=16251 and ID<=16266";
		al.add(queryString);
		queryString="update revidiert_verses set verse = 1+(0.01*(ID-16267)) where ID>=16268 and ID<=16273";
		al.add(queryString);
		queryString="update revidiert_verses set verse = 2+(0.01*(ID-16274)) where ID>=16275 and ID<=16276";
		al.add(queryString);
		queryString="update revidiert_verses set verse = 12+(0.01*(ID-16324)) where ID>=16325 and ID<=16333";
		al.add(queryString);
		queryString="update revidiert_verses set verse = 12+(0.01*(ID-16332)) where ID>=16334 and ID<=16345";
		al.add(queryString);
		queryString="update revidiert_verses set verse = 3+(0.01*(ID-16385)) where ID>=16386 and ID<=16394";
		al.add(queryString);
		queryString="update revidiert_verses set verse = 3+(0.01*(ID-16384)) where ID>=16395 and ID<=16396";
		al.add(queryString);

		for (String query : al) {
			openToWrite();
			sqLiteDatabase.beginTransaction();
			try{
				sqLiteDatabase.execSQL(query);
				sqLiteDatabase.setTransactionSuccessful();
				Log.i("querySQL update",query);
			}
			catch (SQLException e) {
				Log.i("update error:", e.toString());
			}
			finally {
				sqLiteDatabase.endTransaction();
			}
			close();
		}
	}

	/**
	 * Replaces revidiert_verses with the table from the database file shipped in the app's assets.
	 * The file is copied next to the live database and attached as newDB. Its verses are copied
	 * into revidiert_verses_2, the old table is dropped and the copy renamed. Then the full-text
	 * tables are dropped, the copied file is deleted, and createDBIndex rebuilds search. Returns
	 * false if the copy, attach, table copy, drop or rename fails, and true otherwise.
	 */
	public boolean dbUpdateVersion5() {

		String databasePath = context.getDatabasePath(MYDATABASE_NAME).getParent() + "/";

		String outFileName;
		try {
			InputStream myInput = context.getAssets().open(
					MYDATABASE_NAME);

			// Path of the temporary copy of the bundled db
			outFileName = databasePath + "bibelwerk_eue_upadate.sqlite";

			// The database directory may not exist yet, so it is created before the copy is
			// written.
			File f = new File(databasePath);
			if (!f.exists()) {
				f.mkdir();
			}

			OutputStream myOutput = new FileOutputStream(outFileName);

			// transfer byte to inputfile to outputfile
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at the end of the stream, which ends the loop. Each pass writes only
			// the bytes actually read.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();
			myOutput.close();
			myInput.close();

		} catch (Exception e) {
			Log.e("EUE", "copyDataBase(): " + e);
			for (StackTraceElement s : e.getStackTrace()) Log.e("EUE",
					s.toString());
			return false;
		}

  		openToWrite();
		// outside a transaction, as older SQLite versions refuse ATTACH within one
		try{
			sqLiteDatabase.execSQL("ATTACH DATABASE \""+outFileName+"\" AS newDB");
		}
		catch (SQLException e) {
			Log.i("attach error:", e.toString());
			return false;
		}

		sqLiteDatabase.beginTransaction();
		try{
			// The new table is filled before the old one is dropped, so a failure here returns
			// false with the old verses still in place.
			sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS revidiert_verses_2 AS SELECT * FROM newDB.revidiert_verses");
			sqLiteDatabase.setTransactionSuccessful();
		}
		catch (SQLException e) {
			Log.i("copy table", e.toString());
			return false;
		}
		finally {
			sqLiteDatabase.endTransaction();
		}

		sqLiteDatabase.beginTransaction();
		try{
			sqLiteDatabase.execSQL("drop TABLE revidiert_verses");
			sqLiteDatabase.setTransactionSuccessful();
		}
		catch (SQLException e) {
			Log.i("drop error:", e.toString());
			return false;
		}
		finally {
			sqLiteDatabase.endTransaction();
		}

		sqLiteDatabase.beginTransaction();
		try{
			sqLiteDatabase.execSQL("ALTER TABLE \"main\".\"revidiert_verses_2\" RENAME TO \"revidiert_verses\"");
			sqLiteDatabase.setTransactionSuccessful();
		}
		catch (SQLException e) {
			Log.i("alter error:", e.toString());
			return false;
		}
		finally {
			sqLiteDatabase.endTransaction();
		}

		ArrayList<String> al = new ArrayList<String>();
		// The _content, _docsize, _segdir, _segments and _stat tables are the shadow tables SQLite
		// keeps for an fts4 table. "if exists" avoids errors when they are already gone. Dropping
		// book_search last is what makes createDBIndex rebuild.
		String queryString = "drop table if exists book_search_content";
		al.add(queryString);
		queryString = "drop table if exists  book_search_docsize";
		al.add(queryString);
		queryString = "drop table if exists  book_search_segdir";
		al.add(queryString);
		queryString = "drop table if exists  book_search_segments";
		al.add(queryString);
		queryString = "drop table if exists  book_search_stat";
		al.add(queryString);
		queryString = "drop table if exists  book_search";
		al.add(queryString);


		for (String query : al) {
			openToWrite();
			sqLiteDatabase.beginTransaction();
			try{
				sqLiteDatabase.execSQL(query);
				sqLiteDatabase.setTransactionSuccessful();
				Log.i("querySQL update",query);
			}
			catch (SQLException e) {
				Log.i("update error:", e.toString());
			}
			finally {
				sqLiteDatabase.endTransaction();
			}
			close();
		}

		File f = new File(  outFileName);
		f.delete();

		createDBIndex();

		return true;
	}

	/**
	 * Writes each asset's non-null fields back to its row, with one connection and transaction per
	 * asset, so a failure on one asset is logged and the rest are still written. sequence,
	 * sequence2, readYN (as "1" or "0") and flag are always written, and lastModified is set to
	 * the current minute.
	 */
	public void updateAssets(ArrayList<AssetObject> assets) {
		for (AssetObject asset : assets) {
			openToWrite();
			String queryString = "update "+MYDATABASE_TABLE+" set ";
			ArrayList<Object> args = new ArrayList<Object>();
			if (asset.getType() != null) { queryString = queryString + " type=?,"; args.add(String.valueOf(asset.getType())); }
			if (asset.getTitle() != null) { queryString = queryString + " title=?,"; args.add(asset.getTitle()); }
			if (asset.getHtml() != null) { queryString = queryString + " html=?,"; args.add(asset.getHtml()); }
			if (asset.getWordIndex() != null) { queryString = queryString + " wordIndex=?,"; args.add(asset.getWordIndex()); }
			queryString = queryString + "sequence=?,"; args.add(String.valueOf(asset.getSequence()));
			if (asset.getKey1() != null) { queryString = queryString + " key1=?,"; args.add(String.valueOf(asset.getKey1())); }
			queryString = queryString + " sequence2=?,"; args.add(String.valueOf(asset.getSequence2()));
			if (asset.getKey2() != null) { queryString = queryString + " key2=?,"; args.add(String.valueOf(asset.getKey2())); }
			queryString = queryString + " readYN=?,"; args.add(asset.getReadYN() ? "1" : "0");
			queryString = queryString + " flag=?,"; args.add(String.valueOf(asset.getFlag()));
			if (asset.getAuthor() != null) { queryString = queryString + " author=?,"; args.add(String.valueOf(asset.getAuthor())); }
			if (asset.getFile() != null) { queryString = queryString + " file=?,"; args.add(String.valueOf(asset.getFile())); }
			if (asset.getFile2() != null) { queryString = queryString + " file2=?,"; args.add(String.valueOf(asset.getFile2())); }
			if (asset.getFile3() != null) { queryString = queryString + " file3=?,"; args.add(String.valueOf(asset.getFile3())); }
			if (asset.getParent_id() != null) { queryString = queryString + " parent_id=?,"; args.add(String.valueOf(asset.getParent_id())); }
			SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			// Every earlier fragment ends with a comma and this one has none, so the SET list is
			// always well formed. The format gives 16 characters.
			queryString = queryString + " lastModified='" + fm.format(new Date()).substring(0,16)+ "' ";
			// The ID is added last to match the final placeholder, in the WHERE clause.
			queryString = queryString + " where ID=?"; args.add(String.valueOf(asset.getID()));
			sqLiteDatabase.beginTransaction();
			try{
				sqLiteDatabase.execSQL(queryString, args.toArray());
				sqLiteDatabase.setTransactionSuccessful();
				Log.i("querySQL update",queryString);
			}
			catch (SQLException e) {
				Log.i("update error:", e.toString());
			}
			finally {
				sqLiteDatabase.endTransaction();
			}
			close();
		}
	}

	/**
	 * Lists 'text' assets other than key1 XANL and XIMPR as [key1, key2, title, ID], ordered by
	 * sequence and then sequence2. A non-empty hits restricts rows to those whose wordIndex
	 * contains its words. Returns null when no row matches.
	 */
	public String getJsonListOfCategories(String hits) {
		String restrictionsString = "";

		if(hits!=null && hits.trim().length()>0){
			Iterator words = new GlobalClass().explode(" ", hits, false).iterator();
			String searchSelection = "(";
			while (words.hasNext()) {
				searchSelection = searchSelection + " wordIndex like '%" + ((String) words.next()).replace("'", "''") + "%' ";
			}
			restrictionsString = searchSelection + " ) and ";
		}
		ArrayList<List<String>> resultCollector = new ArrayList<List<String>>();
		Cursor cursor = null;
		openToRead();
		String query = "SELECT key1, key2,title,ID from "+ MYDATABASE_TABLE +" where "+restrictionsString+" type='text' and key1 not in ('XANL','XIMPR') order by sequence asc, sequence2 asc";
		cursor = sqLiteDatabase.rawQuery(query, null);
		String result = null;
		if (cursor.getCount() > 0) {
			// The cursor starts before the first row, so moveToNext visits each row exactly once.
			while (cursor.moveToNext()) {
				List<String> elem = new ArrayList<String>();
				elem.add(cursor.getString(0));
				elem.add(cursor.getString(1));
				elem.add(cursor.getString(2));
				elem.add(cursor.getString(3));
				resultCollector.add(elem);
			}
			JSONArray json = new JSONArray(resultCollector);
			// Escapes the JSON so it can sit inside a double-quoted string: backslashes are
			// doubled first, then each quote gets a backslash. A title a"b, written as "a\"b",
			// becomes \"a\\\"b\". Escaping quotes first would double the backslashes just added.
			result = json.toString().replace("\\", "\\\\").replaceAll("\"", "\\\\\"");
			cursor.close();
		}
		else{
			cursor.close();

		}
		return result;
	}

	/**
	 * Returns the IDs of all bookmark assets, or an empty list when there are none.
	 */
	public ArrayList getAssetIds() {
		ArrayList<String> ids = new ArrayList<String>();
		openToRead();
		Cursor cursor = sqLiteDatabase.rawQuery("SELECT ID from assets where type='bookmark'", null);
		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				String id = cursor.getString(0);
				ids.add(id);
			}
		}
		cursor.close();
		close();
		return ids;
	}

	/**
	 * Applies text corrections given as JSON objects with table, column_name, column_id, value and
	 * row_id, then rebuilds full-text search. Each object becomes an UPDATE with quoted names and
	 * an HTML-unescaped value, so "&amp;" is stored as "&". An object missing a key is skipped
	 * with a stack trace. Each statement gets its own transaction, and a failed one is logged
	 * without stopping the rest.
	 */
	public void updateBible(JSONArray updates) {

		ArrayList<String> al = new ArrayList<String>();
		// bindArgs runs parallel to al: entry q holds the arguments of statement q. The drop
		// statements get empty arrays so the indexes stay aligned.
		ArrayList<Object[]> bindArgs = new ArrayList<Object[]>();
		for (int i=0; i < updates.length(); i++) {
			try {
				JSONObject oneObject	 = updates.getJSONObject(i);
				String query = "UPDATE "+ quoteIdentifier(oneObject.getString("table")) +" SET "+ quoteIdentifier(oneObject.getString("column_name")) +"=? where "+quoteIdentifier(oneObject.getString("column_id"))+"=?";
				Object[] args = new Object[] { StringEscapeUtils.unescapeHtml4(oneObject.getString("value")), oneObject.getString("row_id") };

				al.add(query);
				bindArgs.add(args);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		String queryString = "drop table if exists book_search_content";
		al.add(queryString);
		bindArgs.add(new Object[0]);
		queryString = "drop table if exists  book_search_docsize";
		al.add(queryString);
		bindArgs.add(new Object[0]);
		queryString = "drop table if exists  book_search_segdir";
		al.add(queryString);
		bindArgs.add(new Object[0]);
		queryString = "drop table if exists  book_search_segments";
		al.add(queryString);
		bindArgs.add(new Object[0]);
		queryString = "drop table if exists  book_search_stat";
		al.add(queryString);
		bindArgs.add(new Object[0]);
		queryString = "drop table if exists  book_search";
		al.add(queryString);
		bindArgs.add(new Object[0]);

		for (int q = 0; q < al.size(); q++) {
			String query = al.get(q);
			openToWrite();
			sqLiteDatabase.beginTransaction();
			try{
				sqLiteDatabase.execSQL(query, bindArgs.get(q));
				sqLiteDatabase.setTransactionSuccessful();
				Log.i("querySQL update",query);
			}
			catch (SQLException e) {
				Log.i("update error:", e.toString());
			}
			finally {
				sqLiteDatabase.endTransaction();
			}
			close();
		}
		createDBIndex();
	}

	/**
	 * Wraps a name in double quotes and doubles any quote inside it, so my"tab becomes "my""tab"
	 * and is read as a single identifier.
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}


	/**
	 * Opens the database file through the platform helper. onCreate creates nothing and onUpgrade
	 * changes nothing, so schema changes happen only in the dbUpdateVersion methods.
	 */
	public class SQLiteHelper extends SQLiteOpenHelper {

		public SQLiteHelper(Context c, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(c, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}

	

}
