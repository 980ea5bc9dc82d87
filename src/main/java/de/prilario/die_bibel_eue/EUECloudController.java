/*
 * A fragment that hosts a WebView for syncing bookmarks with a server, plus the app's
 * registration, activation and purchase pages. Page JavaScript calls into the app through the
 * bridge registered as "Android", and special URLs are caught by the WebView client; both paths
 * end in reloadPage, thisDoRegister or loadPage. loadPage fetches server HTML natively, sharing
 * cookies with the WebView, and shows it with the server as base URL. startUpload and
 * startDownload send or fetch the bookmark and register rows as JSON on background threads,
 * reporting progress through gs.setProgressBar. They read the encrypted "uid" preference, which
 * the activate_device URL stores.
 */
package de.prilario.die_bibel_eue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are created lazily: view, webView, bibleRefView and logo exist only after the first
 * onCreateView, and appSettings is also set there, so any method that reads appSettings needs that
 * call to have run first.
 */
public class EUECloudController extends Fragment {

    WebView webView;


    View view;
    Context context;
    GlobalClass gs;
    TextView bibleRefView;
    ImageView logo;
    /**
     * Public letter set just before a progressBarController fragment is added: "B" from doUpload,
     * "A" from doDownload, "C" from doBuy.
     */
    public String action;
    /**
     * When true, the next thisDoRegister opens the personal-data page instead of registration, and
     * that call resets it to false.
     */
    Boolean doPersonalData = false;
    SQLiteAdapter sqlad;
    ArrayList basicInfo;
    SharedPreferences appSettings;
    /**
     * Background threads for the current upload and download; each thread interrupts itself
     * through its field when its run body ends.
     */
    Thread threadUpl;
    Thread threadDwl;
    /**
     * The hosting activity, cast once on attach; it supplies getIdentifierToken, the header views
     * and reloadAll.
     */
    EUETabview myParent;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Keeps the context only when it is an Activity, then casts the Application to GlobalClass and
     * the activity to EUETabview; another host activity type fails with a ClassCastException here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.context = context;
        }
        gs = ((GlobalClass) getActivity().getApplication());
        myParent = (EUETabview) getActivity();

    }

    /**
     * Builds the WebView once and reuses it, because the fragment is retained and keeps its view
     * field between calls.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With the instance retained, the fields, the WebView and its loaded page survive
        // configuration changes instead of being rebuilt.
        setRetainInstance(true);

        // On a later call the cached view is returned at once, but the parent's header views are
        // set again: reference text hidden, logo shown.
        if (view != null) {
            bibleRefView.setVisibility(View.INVISIBLE);
            logo.setVisibility(View.VISIBLE);
            return view;
        }
        view = inflater.inflate(R.layout.cloudview, container, false);
        webView = view.findViewById(R.id.webview);

        appSettings = PreferenceManager.getDefaultSharedPreferences(context);
        // Cookies must be accepted so that the session cookies loadPage copies into CookieManager
        // are also sent by the WebView on later requests.
        CookieManager cookieManager = CookieManager.getInstance();
        // Before Lollipop, CookieSyncManager must be created before getInstance is used in
        // onResume and onPause.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context);
        }
        cookieManager.setAcceptCookie(true);

        webView.setHorizontalScrollBarEnabled(false);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        // The bridge is exposed to page JavaScript as window.Android, so server and asset pages
        // can call Android.doUpload(), Android.doBuy() and so on.
        webView.addJavascriptInterface(new JavaScriptInterface(getActivity(), webView), "Android");
        webView.setWebViewClient(new myWebViewClient());
        bibleRefView = myParent.findViewById(R.id.bibleRef);
        bibleRefView.setVisibility(View.INVISIBLE);
        logo = myParent.findViewById(R.id.logo);
        logo.setVisibility(View.VISIBLE);

        // Routes page console output to logcat under the tag "Bible App"; returning true marks the
        // message as handled.
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                Log.d("Bible App", cmsg.message() + " -- From line "
                        + cmsg.lineNumber() + " of "
                        + cmsg.sourceId());
                return true;
            }
        });


        // The first page shown is chosen by license and stored uid (see reloadPage).
        reloadPage();
        return view;
    }

    /**
     * A fresh SQLiteAdapter is made on each start; startUpload and startDownload make their own as
     * well.
     */
    public void onStart() {
        super.onStart();
        sqlad = new SQLiteAdapter(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sync is stopped while the fragment is visible and forced again in onPause, so cookies
        // set during the visit are written out when the user leaves.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Intercepts in-page navigation: certain keywords in the URL trigger app actions instead of a
     * normal load.
     */
    private class myWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The checks go in order and the first match wins, so a URL containing both "reload"
            // and "doRegister" only reloads. The three branches that return false still let the
            // WebView load the URL itself.
            if (url.contains("reload")) {
                reloadPage();
                return false;
            } else if (url.contains("doRegister")) {
                // The go_to query value may be null; thisDoRegister then leaves the go_to
                // parameter off.
                UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
                String goTo = sanitizer.getValue("go_to");
                thisDoRegister(goTo);
                return false;
            }  else if (url.contains("account_registered")) {
                gs.addLicense("account_registered");
                return false;
            } else if (url.contains("activate_device")) {
                // For activate_device the udid query value is decrypted and split on "###"; the
                // device counts as activated only if the first part contains this app's
                // identifier.
                UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
                String enc = sanitizer.getValue("udid");
                String thisIdentifier = gs.getAppIdentifier();
                if (enc != null) {
                    String[] dec = TripleDES.decrypt(enc).split("###");
                    if (dec[0] != null && dec[0].contains(thisIdentifier)) {
                        gs.addLicense("pro");
                        // Activation upgrades the state: pro is added and account_registered
                        // removed, so reloadPage takes the pro branch.
                        gs.removeLicense("account_registered");

                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        // The still-encrypted udid is stored as "uid"; startUpload, startDownload
                        // and reloadPage later decrypt it and use the part after "###" as the
                        // identifier.
                        editor.putString("uid", enc);
                        editor.commit();
                    }

                    // The page is reloaded whether or not the identifier matched, so a failed
                    // activation just shows the current state again.
                    reloadPage();
                } else {
                    reloadPage();
                }
            }
            // Reached for activate_device and for every URL matching no keyword; returning true
            // stops the WebView from loading it.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Passing true clears disk-cached files too, so each later load goes to the network
            // again.
            view.clearCache(true);
        }
    }

    public class JavaScriptInterface {

        private Activity activity;
        private WebView view;

        public JavaScriptInterface(Activity a, WebView v) {
            this.activity = a;
            this.view = v;
        }

        @JavascriptInterface
        public void doRegister(String goTo) {
            thisDoRegister(goTo);
        }

        /**
         * Starts an upload only when the network is available and gs.getReloadStatus() is below 2;
         * otherwise the page's noConnection() function is called.
         */
        @JavascriptInterface
        public void doUpload() {
            new Runnable() {
                @Override
                public void run() {
                        if (gs.isNetworkAvailable(context) && gs.getReloadStatus() < 2) {

                            action = "B";
                            progressBarController progressBar = new progressBarController();

                            // The context stored in onAttach is cast to FragmentActivity to add
                            // the progress fragment into loading_progress_fragment_container.
                            FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();

                            FragmentTransaction ft = fm.beginTransaction();
                            ft.add(R.id.loading_progress_fragment_container, progressBar);
                            ft.commit();

                        } else {
                            // loadUrl with a javascript: URL runs noConnection() in the current
                            // page; the call is posted to the WebView's thread.
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl("javascript:noConnection()");
                                }
                            });
                        }

                }
            }.run();
        }

        /**
         * Same gate and fragment as doUpload, but with action "A".
         */
        @JavascriptInterface
        public void doDownload() {
            new Runnable() {
                @Override
                public void run() {
                    if (gs.isNetworkAvailable(context) && gs.getReloadStatus() < 2) {

                            action = "A";
                            progressBarController progressBar = new progressBarController();

                        FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.add(R.id.loading_progress_fragment_container, progressBar);
                        ft.commit();

                    } else {
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl("javascript:noConnection()");
                            }
                        });
                    }
                }
            }.run();
        }

        /**
         * Opens the personal-data page through loadPage, which fetches on its own thread, so this
         * bridge thread is not blocked on the network.
         */
        @JavascriptInterface
        public void doAccount() {
            new Runnable() {
                @Override
                public void run() {
                    if (gs.isNetworkAvailable(context) && gs.getReloadStatus() < 2) {
                        // The "server" preference overrides the default base URL;
                        // getIdentifierToken(null) supplies the identifier query value.
                        String url = appSettings.getString("server", "https://cloud.app.example") + "?identifier=" + myParent.getIdentifierToken(null);
                        url += "&go_to=do_open_pers_data";
                        Log.d("Bible URL", url);
                        loadPage(url);
                    } else {
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl("javascript:noConnection()");
                            }
                        });
                    }
                }
            }.run();
        }

        /**
         * Unlike the other actions there is no network or reload-status check before the progress
         * fragment is added with action "C".
         */
        @JavascriptInterface
        public void doBuy() {
            new Runnable() {
                @Override
                public void run() {
                    action = "C";
                    progressBarController progressBar = new progressBarController();
                    FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(R.id.loading_progress_fragment_container, progressBar);
                    ft.commit();


                }
            }.run();
        }

        /**
         * Adds the same license as the account_registered URL in the WebView client, for pages
         * that report it by script.
         */
        @JavascriptInterface
        public void accountRegistered() {
                gs.addLicense("account_registered");
        }

        /**
         * Bridge entry for a finished purchase; it delegates to salesDone.
         */
        @JavascriptInterface
        public void sales_done() {
            salesDone();
        }
    }

    /**
     * Grants pro, then reloadPage shows the local active page if a uid is already stored, and
     * otherwise the server registration page.
     */
    public void salesDone() {
        gs.addLicense("pro");
        reloadPage();
    }

    /**
     * Collects every bookmark and register row into one JSON body and posts it. The upload runs
     * only when an encrypted uid and a non-empty lastStatus are both stored; otherwise progress
     * jumps straight to 100.
     */
    public void startUpload() {
        sqlad = new SQLiteAdapter(context);
        // Bookmark rows come sorted by key1 and carry seven fields; register rows below are sorted
        // by sequence and carry only ID, title and sequence, in the same list.
        Cursor cursor = sqlad.getAssetsFromDate(null, "bookmark", null, 0, null, null, "key1", null);

        ArrayList bookmarksArray = new ArrayList();
        Map bookmarksData;

        Log.d("Bible App cloud", "Start");
        if(cursor.moveToFirst()){
            while(cursor.isAfterLast() == false){
                bookmarksData = new HashMap();
                String ID = cursor.getString(cursor.getColumnIndex("ID"));
                bookmarksData.put("ID", ID);
                String title = cursor.getString(cursor.getColumnIndex("title"));
                bookmarksData.put("title", title);
                String wordIndex = cursor.getString(cursor.getColumnIndex("wordIndex"));
                bookmarksData.put("wordIndex", wordIndex);
                String html = cursor.getString(cursor.getColumnIndex("html"));
                // Double quotes in the html are turned into &quot; before JSON encoding.
                bookmarksData.put("html", html.replaceAll("\"","&quot;"));
                String key1 = cursor.getString(cursor.getColumnIndex("key1"));
                bookmarksData.put("key1", key1);
                String lastModified = cursor.getString(cursor.getColumnIndex("lastModified"));
                bookmarksData.put("lastModified", lastModified);
                String createdOn = cursor.getString(cursor.getColumnIndex("createdOn"));
                bookmarksData.put("createdOn", createdOn);
                bookmarksArray.add(bookmarksData);
                cursor.moveToNext();
            }
        }
        cursor.close();
        cursor = sqlad.getAssetsFromDate(null, "register", null, 0, null, null, "sequence", null);
        if(cursor.moveToFirst()){
            while(cursor.isAfterLast() == false){
                bookmarksData = new HashMap();
                String ID = cursor.getString(cursor.getColumnIndex("ID"));
                bookmarksData.put("ID", ID);
                String title = cursor.getString(cursor.getColumnIndex("title"));
                bookmarksData.put("title", title);
                String sequence = cursor.getString(cursor.getColumnIndex("sequence"));
                bookmarksData.put("sequence", sequence);
                bookmarksArray.add(bookmarksData);
                cursor.moveToNext();
            }
        }
        cursor.close();
        Map dataForUplArray = new HashMap();
        String lastStatus = appSettings.getString("lastStatus", null);
        dataForUplArray.put("lastStatus", lastStatus);
        // With no rows, "bookmarks" is sent as an empty string rather than an empty array.
        dataForUplArray.put("bookmarks", (bookmarksArray.size() > 0 ? bookmarksArray : ""));

        // The body is built on the calling thread, before the uid check, so the database is read
        // even when no upload follows.
        final JSONObject jsonObj = new JSONObject(dataForUplArray);
        final String jsonString = jsonObj.toString();

        String enc = appSettings.getString("uid", null);
        String identifier = "";
        String tmpIdentifier = "";
        if (enc != null && enc.length() > 1 && lastStatus != null && lastStatus.length() > 0) {
            String dec = TripleDES.decrypt(enc);
            String[] parts = dec.split("###");
            // A decrypted uid without "###" yields one part and counts as no identifier.
            if (parts.length > 1) {
                identifier = parts[1];
                tmpIdentifier = myParent.getIdentifierToken(identifier);

                final String callingHomeURL = appSettings.getString("server", "https://www.app.example") + "/apps/callinghomeEUE03.php?identifier=" + tmpIdentifier + "&do_upload=1";

                Log.d("Bible App Cloud URL", callingHomeURL);

                // Network I/O runs on this thread because Android refuses it on the main thread.
                threadUpl = new Thread(){
                    public void run() {
                        try {
                            // Waits one second before connecting; the download does the same.
                            sleep(1000);
                            URL url = new URL(callingHomeURL);
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            conn.setDoInput(true);
                            conn.setDoOutput(true);
                            conn.setUseCaches(false);
                            conn.setRequestProperty("Content-Type", "text/html");
                            conn.setRequestProperty("Accept","text/html");
                            conn.connect();

                            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

                            InputStream fin = new ByteArrayInputStream(jsonString.getBytes("UTF-8"));
                            BufferedInputStream bis = new BufferedInputStream(fin);
                            int bytesRead = -1;
                            int percent = 0;
                            int totalRead = 0;
                            // The body is streamed in 256-byte chunks to give the progress steps.
                            // For a 1000-byte body the reads are 256, 256, 256 and 232 bytes,
                            // giving 25, 51, 76 and 100 percent, and at 100 ms per chunk this adds
                            // about 400 ms.
                            byte[] buffer = new byte[256];
                            int len = (jsonString.getBytes("UTF-8")).length;

                            while ((bytesRead = bis.read(buffer)) != -1) {
                                totalRead = totalRead + bytesRead;

                                // get current % in integer form
                                percent = (int) Math.floor((((float)totalRead / len) * 100f));
                                // pass current % to progress bar
                                gs.setProgressBar(percent);

                                dos.write(buffer, 0, bytesRead);
                                // slow down small uploads so the progress stays visible
                                if (len < 2000) {
                                    sleep(100);
                                }
                            }

                            // Progress is set to 100 on success, on a non-200 reply, on any
                            // exception and again after the try, so the bar always ends at 100.
                            dos.flush();
                            gs.setProgressBar(100);
                            dos.close();

                            // read output
                            int serverResponseCode = conn.getResponseCode();
                            if (serverResponseCode == 200) {
                                Log.d("Bible App Cloud ", "Upload ok");
                            } else {
                                Log.d("Bible App Cloud ", "Upload failed");
                                gs.setProgressBar(100);
                            }

                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            gs.setProgressBar(100);
                        }
                        gs.setProgressBar(100);
                        // The thread interrupts itself just before returning; nothing after this
                        // line runs.
                        threadUpl.interrupt();
                    }
                };
                threadUpl.start();

            } else {
                gs.setProgressBar(100);
            }
        } else {
            gs.setProgressBar(100);
        }
    }

    /**
     * Fetches the server copy and makes the local bookmark and register tables match it. Only a
     * uid with "###" is needed, not lastStatus; otherwise progress goes straight to 100.
     */
    public void startDownload() {
        String enc = appSettings.getString("uid", null);
        String identifier = "";
        String tmpIdentifier = "";
        if (enc != null && enc.length() > 1) {
            String dec = TripleDES.decrypt(enc);
            String[] parts = dec.split("###");
            if (parts.length > 1) {
                identifier = parts[1];
                tmpIdentifier = myParent.getIdentifierToken(identifier);

                final String callingHomeURL = appSettings.getString("server", "https://www.app.example") + "/apps/callinghomeEUE03.php?identifier=" + tmpIdentifier + "&do_download=1";

                Log.d("Bible App Cloud URL", callingHomeURL);

                threadDwl = new Thread() {
                    public void run() {

                        try {
                            // The bar is set to 50 before connecting and moves to 70 once the
                            // first response line is read.
                            sleep(1000);
                            gs.setProgressBar(50);

                            URL url = new URL(callingHomeURL);
                            HttpURLConnection conn;
                            conn = (HttpURLConnection) url.openConnection();
                            conn.setDoInput(true);
                            conn.setDoOutput(true);
                            conn.setUseCaches(false);
                            conn.setRequestProperty("Content-Type", "text/html");
                            conn.setRequestProperty("Accept", "text/html");
                            conn.connect();
                            int responseCode = conn.getResponseCode();
                            if (responseCode == 200) {

                                Log.d("Bible App Cloud Len:", "Server returned HTTP " + conn.getResponseCode() + " " + conn.getResponseMessage());
                                Log.d("Bible App Cloud Len:", String.valueOf(conn.getContentLength()));

                                InputStream stream = conn.getInputStream();

                                StringBuffer buffer = new StringBuffer();

                                if (stream != null) {

                                    gs.setProgressBar(50);

                                    BufferedReader reader = new BufferedReader(
                                    new InputStreamReader(stream));

                                    String line = "";
                                    // Lines are joined with "\n" and the whole body must be a
                                    // single JSON object.
                                    while ((line = reader.readLine()) != null) {
                                        gs.setProgressBar(70);
                                        buffer.append(line + "\n");
                                    }
                                    reader.close();
                                }

                                Log.d("Bible App Cloud Buffer", buffer.toString());
                                JSONObject jsonObj = new JSONObject(buffer.toString());
                                // getString throws if "lastStatus" is missing, so the catch is
                                // reached and nothing is stored or changed.
                                String lastStatus = jsonObj.getString("lastStatus");
                                if (lastStatus != null) {
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                                    Log.d("Bible App Cloud lastSta", lastStatus);
                                    editor.putString("lastStatus", lastStatus);
                                    editor.commit();
                                }
                                sqlad = new SQLiteAdapter(context);
                                // Starts with every local asset ID; each ID the server sends is
                                // struck off, and whatever remains is deleted at the end.
                                ArrayList allIDs = sqlad.getAssetIds();

                                JSONArray bookmarks = null;
                                // getJSONArray throws if "bookmarks" is not an array, such as the
                                // empty string an empty upload sends, so no row is inserted or
                                // deleted.
                                bookmarks = jsonObj.getJSONArray("bookmarks");
                                for (int i = 0; i < bookmarks.length(); i++) {
                                    JSONObject bookmark = bookmarks.getJSONObject(i);
                                    // Storing each json item in variable
                                    AssetObject assetObject = new AssetObject();
                                    assetObject.setID(bookmark.getString("ID"));
                                    String type = "";
                                    // There is no type field in the payload; an ID containing
                                    // "fach" is stored as a register entry, any other as a
                                    // bookmark.
                                    if (bookmark.getString("ID").contains("fach")) {
                                        type = "register";
                                    } else {
                                        type = "bookmark";
                                    }
                                    assetObject.setType(type);
                                    // Backslash-escaped double and single quotes in wordIndex,
                                    // html and title are unescaped before storing.
                                    assetObject.setWordIndex(bookmark.getString("wordIndex").replace("\\\"","\"").replace("\\'","'"));
                                    assetObject.setHtml(bookmark.getString("html").replace("\\\"","\"").replace("\\'","'"));
                                    assetObject.setTitle(bookmark.getString("title").replace("\\\"","\"").replace("\\'","'"));
                                    assetObject.setKey1(bookmark.getString("key1"));
                                    assetObject.setLastModified(bookmark.getString("lastModified"));
                                    assetObject.setCreatedOn(bookmark.getString("createdOn"));

                                    sqlad = new SQLiteAdapter(context);
                                    sqlad.insertAsset(assetObject);

                                    // Removing the ID keeps this row out of the delete pass. For
                                    // example, local IDs a, b, c and server IDs a, c leave only b
                                    // to delete.
                                    allIDs.remove(bookmark.getString("ID"));
                                }

                                Iterator<String> iter = allIDs.iterator();

                                while (iter.hasNext()) {
                                    String toBeRemoved = iter.next();
                                    sqlad.deleteAssetForId(toBeRemoved);
                                }


                                gs.setProgressBar(100);
                                // reloadAll is posted to the main looper because it updates the
                                // activity's UI, and this code runs on the download thread.
                                new Handler(context.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        ((EUETabview) getActivity()).reloadAll();
                                    }
                                });
                            } else {
                                Log.d("Bible App Cloud ", "Download failed");
                                gs.setProgressBar(100);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // As in the upload, 100 is set after any outcome, including a parse error.
                        gs.setProgressBar(100);
                        threadDwl.interrupt();

                    }
                };
                threadDwl.start();

            } else {
                gs.setProgressBar(100);
            }
        } else {
            gs.setProgressBar(100);
        }
    }

    /**
     * Chooses what the WebView shows. Without pro it shows the local startCloud.html. With pro and
     * a stored uid it shows startActiveCloud.html. With pro and no uid it shows the server
     * registration page if the network allows, and otherwise runs noConnection().
     */
    private void reloadPage() {
        if (gs.isLicensed("pro")) {
            String enc = appSettings.getString("uid", null);

            String uid = "";
            // With no stored uid, uid stays empty and the code falls through to the registration
            // or offline branches.
            if (enc != null && enc.length() > 1) {
                String dec = TripleDES.decrypt(enc);
                String[] parts = dec.split("###");
                uid = parts[1];
            }
            if (uid.length() > 0) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("file:///android_asset/startActiveCloud.html");
                    }
                });
            } else if (gs.isNetworkAvailable(context) && gs.getReloadStatus() < 2) {
                String url = "";
                // Inside this branch pro is always held, so only account_registered decides.
                // Without it the token is built from "X" and go_to=do_new_account is added; with
                // it the token uses null.
                if (gs.isLicensed("pro") && !gs.isLicensed("account_registered")) {
                    url = appSettings.getString("server", "https://cloud.app.example") + "?identifier=" + myParent.getIdentifierToken("X") + "&do_register=1&go_to=do_new_account";
                    loadPage(url);
                } else {
                    url = appSettings.getString("server", "https://cloud.app.example") + "?identifier=" + myParent.getIdentifierToken(null) + "&do_register=1";
                    loadPage(url);
                }
            } else {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:noConnection()");
                    }
                });
            }
        } else {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("file:///android_asset/startCloud.html");
                }
            });
        }
    }

    /**
     * Loads either the personal-data page or the registration page, after the same network and
     * reload-status gate as the bridge actions.
     */
    private void thisDoRegister(String goTo) {
        if (gs.isNetworkAvailable(context) && gs.getReloadStatus() < 2) {
            String url = "";
            if (doPersonalData) {
                url = appSettings.getString("server", "https://cloud.app.example") + "?identifier=" + myParent.getIdentifierToken(null) + "&go_to=do_open_pers_data";
                loadPage(url);
            } else {
                url = appSettings.getString("server", "https://cloud.app.example") + "?identifier=" + myParent.getIdentifierToken(null) + "&do_register=1";
                // go_to is only appended when the page supplied one, as in the doRegister URL.
                url += (goTo == null ? "" : "&go_to=" + goTo);
                loadPage(url);
            }
            // The flag is cleared after either branch, so a personal-data request applies to one
            // call only.
            doPersonalData = false;
        } else {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:noConnection()");
                }
            });
        }

    }

    /**
     * Fetches a server page natively so its cookies can be exchanged with CookieManager, then
     * hands the HTML to the WebView.
     */
    private void loadPage(final String url) {
        // The page is fetched on a thread of its own, as Android refuses the network on the main thread.
        new Thread() {
            public void run() {
            Log.d("Bible App", url);
            // The loop runs while i <= maxTries, so a page gets up to five attempts, with no pause
            // between them; a success exits at once through break.
            Integer maxTries = 4;
            String source = null;
            for (int i = 0; i <= maxTries; i++) {
                BufferedReader in = null;
                try {
                    URL source_url = new URL(url);
                    HttpURLConnection connection;
                    connection = (HttpURLConnection) source_url.openConnection();
                    // Cookies the WebView already holds for this URL are sent with the request, so
                    // the native fetch keeps the WebView's session.
                    CookieManager cookieManager = CookieManager.getInstance();
                    String cookie = cookieManager.getCookie(connection.getURL().toString());
                    if (cookie != null) {
                        connection.setRequestProperty("Cookie", cookie);
                    }

                    connection.setRequestProperty("Accept-Charset", "utf-8");
                    connection.setRequestMethod("GET");
                    connection.setReadTimeout(30000);
                    connection.connect();
                    // Each Set-Cookie header from the reply is stored back into CookieManager, so
                    // later WebView requests to the server carry the new session.
                    List<String> list = connection.getHeaderFields().get("Set-Cookie");
                    if (list != null) {
                        for (Iterator<String> iterator = list.iterator(); iterator.hasNext();) {
                            String cookieHeader = iterator.next();
                            cookieManager.setCookie(connection.getURL().toString(), cookieHeader);
                        }
                    }
                    int contentLength = connection.getContentLength();
                    in = new BufferedReader(
                            new InputStreamReader(connection.getInputStream(), "UTF-8"));

                    StringBuilder sb = new StringBuilder();
                    String line;
                    int progressFactor = gs.getProgressBar();
                    int charsLoaded = 0;
                    while ((line = in.readLine()) != null) {
                        sb.append(line + "\n");
                        charsLoaded += line.length();
                        if (contentLength > 0) {
                            progressFactor = charsLoaded / contentLength;
                        }
                    }
                    source = sb.toString();
                    // Leaving here still runs finally, which closes the reader and sets progress
                    // to 100.
                    break;

                }
                catch (Exception e) {
                    // Only the last failed attempt sets a result: a fixed German message shown as
                    // the page, with progress reset to 0.
                    if (i == maxTries) {
                        e.printStackTrace();
                        gs.setProgressBar(0);
                        source = "Keine Internetverbindung";
                    }
                }
                finally {
                    // The reader is null when the connection failed before the stream was opened,
                    // so progress is only set to 100 here after a stream was opened.
                    if (in != null) {
                        try {
                            in.close();
                            gs.setProgressBar(100);
                        }
                        catch (final IOException e) {
                            e.printStackTrace();
                            gs.setProgressBar(100);
                        }
                    }
                }
            }
            // Each %%inject%% marker in the page is replaced with link and script tags for the
            // stylesheets and scripts; relative paths resolve against the base URL passed below.
            final String sourceCodeFinal = source.replaceAll("[%%][%%]inject[%%][%%]", "<link href=\"layout.css\" rel=\"stylesheet\" type=\"text/css\"/><link href=\"font-awesome.css\" rel=\"stylesheet\" type=\"text/css\"/><script type=\"text/javascript\" src=\"files/jquery-ui.js\"></script><link href=\"jquery-ui.css\" rel=\"stylesheet\" type=\"text/css\"/><script type=\"text/javascript\" src=\"files/modernizr.custom.js\"></script>");
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Using the server as both base URL and history URL gives the page the
                    // server's origin, so its relative links, cookies and script calls behave as
                    // if the page had been loaded from there.
                    webView.loadDataWithBaseURL(appSettings.getString("server", "https://cloud.app.example"), sourceCodeFinal, "text/html; charset=utf-8", "utf-8", appSettings.getString("server", "https://cloud.app.example"));
                }
            });
            }
        }.start();
    }
}
