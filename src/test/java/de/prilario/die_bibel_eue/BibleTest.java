/*
 * Drives the Bible tab through the same bridge object its page uses. It then reads back the last
 * javascript: URL the WebView received, which AppHost.call splits into a function name and its
 * decoded arguments. Each test starts the app offline from the splash screen and selects the Bible
 * tab before it runs. The tests cover the index, chapters with neighbouring books, reference
 * parsing and keyword search, hits counted per book, bookmark highlights and the speech round
 * trip.
 */
package de.prilario.die_bibel_eue;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BibleTest {
	EUETabview tabs;
	EUEBibleController bible;
	EUEBibleController.JavaScriptInterface page;

	@Before
	public void startApp() {
		tabs = AppHost.start(null);
		bible = AppHost.tab(tabs, "bibel");
		page = AppHost.bridge(bible.w);
	}

	/** The JSON that Java last sent the page, checking which function it called. */
	JSONObject sent(String function) throws Exception {
		List<Object> call = AppHost.call(bible.w);
		assertEquals(function, call.get(0));
		return new JSONObject((String) call.get(1));
	}

	@Test
	public void indexListsTheBooksUnderTheirHeadlines() throws Exception {
		page.getIndex();
		List<Object> call = AppHost.call(bible.w);
		assertEquals("setIndex", call.get(0));
		JSONArray index = new JSONArray((String) call.get(1));
		int books = 0;
		for (int i = 0; i < index.length(); i++) {
			// A row counts as a book only when its fourth entry is "0". Genesis, for example, is
			// the row ["1","at","Genesis","0","1"], while row 0 carries a headline title.
			books += index.getJSONArray(i).getString(3).equals("0") ? 1 : 0;
		}
		assertEquals(73, books);
		assertEquals("Die Bücher des Pentateuch", index.getJSONArray(0).getString(2));
		assertEquals("[\"1\",\"at\",\"Genesis\",\"0\",\"1\"]", index.getJSONArray(1).toString());
	}

	@Test
	public void chapterShowsItsTextAndTheWayOn() throws Exception {
		// Empty from and to ask for the chapter with no verse range chosen.
		page.getChapter("50", "3", "", "");
		JSONObject chapter = sent("setChapter");
		assertEquals(21, chapter.getJSONArray("content").length());
		// Verse numbers are decimal strings such as "1.0", which is also the form that bookmarks
		// store.
		assertEquals("1.0", chapter.getJSONArray("content").getJSONArray(0).getString(1));
		// The page gets metadata for this book and for the books before and after it, here 49 and
		// 51 around John.
		assertEquals("4", chapter.getJSONObject("thisBookMeta").getString("chapters"));
		assertEquals("49", chapter.getJSONObject("prevBookMeta").getString("id"));
		assertEquals("51", chapter.getJSONObject("postBookMeta").getString("id"));
		TextView ref = tabs.findViewById(R.id.bibleRef);
		assertEquals("Joh 3", ref.getText().toString());
		assertEquals(View.VISIBLE, ref.getVisibility());
		assertEquals(View.INVISIBLE, tabs.findViewById(R.id.logo).getVisibility());

		// a single-chapter book is read as chapter 0, whatever chapter is asked for
		page.getChapter("72", "1", "", "");
		assertEquals("0", sent("setChapter").getString("chapter"));
		assertEquals("Jud", ref.getText().toString());
	}

	@Test
	public void searchFindsReferencesElseKeywords() throws Exception {
		// Text that parses as a reference yields a bookID plus parts that carry the verses.
		page.search("Johannes 3,16");
		JSONObject found = sent("setSearchResult");
		assertEquals("50", found.getString("bookID"));
		assertEquals("16", found.getJSONArray("parts").getJSONObject(0).getString("startVerse"));

		page.search("erster Petrus 4 Vers 3");
		found = sent("setSearchResult");
		assertEquals("67", found.getString("bookID"));
		assertEquals(1, found.getJSONArray("parts").length());
		assertEquals("3", found.getJSONArray("parts").getJSONObject(0).getString("startVerse"));

		// A word that is not a reference falls back to keyword search, which returns a count and
		// matches labelled with each book's abbreviation.
		page.search("Nikodemus");
		found = sent("setSearchResult");
		assertEquals("3", found.getString("count"));
		assertEquals("Joh", found.getJSONArray("matches").getJSONObject(0).getString("term"));
	}

	@Test
	public void referenceRules() throws Exception {
		GlobalClass gs = AppHost.app();
		JSONArray parts = new JSONObject(gs.analyzeBibleReferenceFromString(tabs, "Psalm 23", null, false)).getJSONArray("parts");
		// A chapter given with no verse gets the range 1.0 to 99999.0.
		assertEquals("1.0-99999.0", parts.getJSONObject(0).getString("startVerse") + "-" + parts.getJSONObject(0).getString("endVerse"));

		parts = new JSONObject(gs.analyzeBibleReferenceFromString(tabs, "Johannes 3,20-4,2", null, false)).getJSONArray("parts");
		// A range that crosses a chapter boundary is split into one part per chapter: 3,20 runs to
		// 999, then 4 runs from 1 to 2.
		assertEquals(Arrays.asList("3:20-999", "4:1-2"), passages(parts));

		parts = new JSONObject(gs.analyzeBibleReferenceFromString(tabs, "Johannes 3,16.18", null, false)).getJSONArray("parts");
		// Verses joined by a dot become separate parts, each with an empty end verse.
		assertEquals(Arrays.asList("3:16-", "3:18-"), passages(parts));

		JSONObject judas = new JSONObject(gs.analyzeBibleReferenceFromString(tabs, "Judas 3", null, false));
		assertEquals("72", judas.getString("bookID"));
		assertEquals("0", judas.getJSONArray("parts").getJSONObject(0).getJSONObject("chapterContent").getString("chapter"));

		parts = new JSONObject(gs.analyzeBibleReferenceFromString(tabs, "Ester 3,13a", null, false)).getJSONArray("parts");
		// A letter after a verse becomes a fraction, so "13a" is read as 13.01.
		assertEquals("13.01", parts.getJSONObject(0).getString("startVerse"));

		assertEquals("50", new JSONObject(gs.analyzeBibleReferenceFromString(tabs, "Joh 3,16", null, false)).getString("bookID"));
		assertEquals("47", new JSONObject(gs.analyzeBibleReferenceFromString(tabs, "Matthäus 5,3", null, false)).getString("bookID"));
		// a spoken ordinal becomes a number, then the numbered book its abbreviation
		assertEquals("2", new JSONObject(gs.analyzeBibleReferenceFromString(tabs, "zweite Mose 3 Vers 4", null, false)).getString("bookID"));
	}

	/**
	 * Formats each part as chapter:start-end, so a whole result can be compared as one list.
	 */
	static List<String> passages(JSONArray parts) throws Exception {
		List<String> passages = new ArrayList<String>();
		for (int i = 0; i < parts.length(); i++) {
			JSONObject part = parts.getJSONObject(i);
			passages.add(part.getString("chapter") + ":" + part.getString("startVerse") + "-" + part.getString("endVerse"));
		}
		return passages;
	}

	@Test
	public void manyHitsAreCountedPerBookAndABookListsItsHits() throws Exception {
		// Adds 210 rows containing "Zeder" straight into book_search: rows 1 to 150 in book 1 and
		// rows 151 to 210 in book 23.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(tabs.getDatabasePath("bibelwerk_eue.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		for (int i = 1; i <= 210; i++) {
			db.execSQL("INSERT INTO book_search (id, book_id, chapter, verse, part, text) VALUES (?, ?, 1, ?, '', 'Die Zeder wächst')",
					new Object[] { 90000 + i, i <= 150 ? 1 : 23, i });
		}
		db.close();
		page.search("Zeder");
		JSONObject counted = sent("setSearchResult");
		// At 210 hits the result holds only the count and a per-book statistik with two entries,
		// not a list of matches.
		assertEquals("210", counted.getString("count"));
		assertEquals(2, counted.getJSONArray("statistik").length());
		assertFalse(counted.has("matches"));

		// Asking within book 23 lists that book's 60 hits under the abbreviation "Ps".
		page.searchInBook("Zeder", "23");
		JSONArray hits = sent("setSearchResult").getJSONArray("matches");
		assertEquals(60, hits.length());
		assertEquals("Ps", hits.getJSONObject(0).getString("term"));
	}

	@Test
	public void bookmarkFromVersesIsHighlighted() throws Exception {
		// A bookmark over verses 16 to 18 adds three keys to the chapter's bookmarks, one per
		// verse, and each key maps to the bookmark's ID.
		page.makeBookmark("50", "3", "16.0", "18.0");
		JSONObject chapter = sent("setChapter");
		JSONObject bookmarks = chapter.getJSONObject("bookmarks");
		assertEquals(3, bookmarks.length());
		assertEquals("50_3_16.0-18.0", bookmarks.getString("50_3_17.0"));
		assertTrue(new SQLiteAdapter(tabs).getAssetsFromDate(null, "bookmark", null, 0, null, null, null, null).getCount() == 1);
	}

	@Test
	public void speechResultIsShownAsASearch() throws Exception {
		page.speechInput();
		// speechInput starts the recogniser for a result, and the shadow records that request.
		Intent asked = shadowOf(tabs).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		// A recognised phrase with a word in front of the reference still leads to John 3:16.
		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("Öffne Johannes 3 Vers 16")));
		shadowOf(tabs).receiveResult(asked, Activity.RESULT_OK, heard);
		JSONObject found = sent("setSearchResult");
		assertEquals("50", found.getString("bookID"));
		assertEquals("16", found.getJSONArray("parts").getJSONObject(0).getString("startVerse"));
	}
}
