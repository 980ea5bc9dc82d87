/*
 * Launch activity that prepares the database, keeps an install identifier, and runs one-time
 * upgrade steps keyed on the "Update" preference. A background thread then either opens EUETabview
 * directly or contacts the server. The server reply is parsed into command objects and handled in
 * one pass: account status, calendar data, licences, bible updates, and a final command. The final
 * command "ok" moves straight on; any other command shows a message dialog once per message
 * number, and "kill" ends the process. A touch skips ahead to the tab activity while
 * gs.getProgressBar() returns 0.
 */
package de.prilario.die_bibel_eue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EUESplashScreen extends Activity implements View.OnTouchListener{
	
	SQLiteAdapter sqlad;
	ProgressBar progressBar;	
	GlobalClass gs;
	SharedPreferences appSettings;
	List<CallingHomeParserObject> listOfActions = null;
	CallingHomeParser getActions;
	Context c = this;
	Handler progressBarHandler =new Handler(Looper.getMainLooper());
	Handler toastHandler =new Handler(Looper.getMainLooper());
	int diff;
	boolean isInitialRun;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.euesplash_screen);
		progressBar = findViewById(R.id.progressbar);
		findViewById(android.R.id.content).setOnTouchListener(this);
		if (Build.VERSION.SDK_INT > 9) {
		      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		      StrictMode.setThreadPolicy(policy);
		}
		try {
			@SuppressWarnings("unused")
			DataBaseHelper myDbHelper = new DataBaseHelper(c);
			sqlad = new SQLiteAdapter(c);
			sqlad.createDBIndex();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String appIdentifier = "";
		try {
			SharedPreferences.Editor editor = prefs.edit();
			appIdentifier = prefs.getString("appIdentifier", "");
			if (appIdentifier == ""){
				// On the first run the stored identifier is "EUE" plus ANDROID_ID. Update is set
				// to 6 at once, so none of the upgrade steps run on later starts.
				appIdentifier = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID); 
				isInitialRun = true;
				editor.putString("appIdentifier",  "EUE" + appIdentifier);
				editor.putInt("Update", 6);
				editor.commit();
			} else {
				// Each step runs for every stored version below its threshold. Update is saved as
				// 6 only when dbUpdateVersion5 returns true. For example, with Update at 1 the app
				// sets calendarExpires and runs the version 3, 4 and 5 steps; if the version 5
				// step returns false, Update stays 1 and every step runs again on the next start.
				int updateVersion = prefs.getInt("Update", 0);
				if (updateVersion < 2){
					editor.putString("calendarExpires",  "2017-04-21");
					editor.commit();
				}
				if (updateVersion < 3){
					sqlad = new SQLiteAdapter(c);
					sqlad.dbUpdateVersion3();
				}
				if (updateVersion < 4){
					sqlad = new SQLiteAdapter(c);
					sqlad.dbUpdateVersion4();
				}
				if (updateVersion < 6){
					sqlad = new SQLiteAdapter(c);
					if (sqlad.dbUpdateVersion5()){
						editor.putInt("Update", 6);
						editor.commit();
					}
				}
			}
		}
		catch (Exception e) {}
	}
	
	@Override
	public void onStart(){
		super.onStart();
		gs = ((GlobalClass)getApplication());
		gs.initializeGlobalClass();

		// Works on a background thread because doCallingHome parses a remote feed. When the device
		// is offline, or the reload status is 2 or more, the server call is skipped.
		Runnable task= new Runnable() {
		    @Override
		    public void run() {
		    	if (!gs.isNetworkAvailable(c) || gs.getReloadStatus() >= 2){
		    		loadFirstPage(gs.getReloadStatus());
		    	} else {
		    		doCallingHome();
		    	}
		    }
		};
		Thread t = new Thread(task);
	    t.start();
	}

	@Override
	protected void onDestroy() {
	  super.onDestroy();
	  if (sqlad != null){
	    sqlad.close();
	  }
	}
	
	/**
	 * Resets the reload status to 0, so the next pass through onStart contacts the server again
	 * when a network is available.
	 */
	public void loadFirstPage(int reloadStatus){
		gs.setReloadStatus(0);
		Intent intent = new Intent(this, EUETabview.class);
		startActivityForResult(intent,0);
		setResult(RESULT_OK, intent);
		this.finish();
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		GlobalClass gs = ((GlobalClass)getApplication());
		// Returning false lets the touch event carry on to other handlers.
		if (gs.getProgressBar() == 0){
			loadFirstPage(gs.getReloadStatus());
		}
		return false;
	
	}
	public void doCallingHome(){  
		GlobalClass gs = ((GlobalClass)getApplication());
		
    	 try{
	    	 // The visibility change is posted to the main thread because this method runs on the
	    	 // background thread.
	    	 progressBarHandler.post(new Runnable() {
	    		    public void run() {
	    		    	progressBar.setVisibility(View.VISIBLE);
	    		    }
	    		});
	         progressBar.setProgress(5);
    	} catch (Exception e){}
    	String identifier = "";
    	try {

            appSettings = PreferenceManager.getDefaultSharedPreferences(this);
            String uid = appSettings.getString("uid", null);
            String additionalInformation = "";
            // A stored uid is decrypted and split on "###", and its second part is sent along. An
            // empty uid skips this step.
            if (uid != null && uid.length() > 1) {
                uid = TripleDES.decrypt(uid);
                String uidSplit[] = uid.split("###");
                additionalInformation = uidSplit[1];
            }
	    	// The fields are joined with "~~~~" in a fixed order: app identifier, device
	    	// information, OS release, package name, version name, extra information, and the
	    	// literal "dummy". The result is passed through TripleDES.encrypt.
	    	identifier =  gs.getAppIdentifier() + "~~~~" + gs.getDeviceInformation() + "~~~~" + android.os.Build.VERSION.RELEASE + "~~~~" + getApplicationContext().getPackageName()  + "~~~~" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "~~~~" + additionalInformation + "~~~~dummy";
	    	identifier = TripleDES.encrypt(identifier);
		} catch (Exception e1) {}
		// The server base address comes from the "server" preference. The calendarExpires value
		// saved on an earlier run is sent back.
		String callingHomeUrl = appSettings.getString("server", "https://bible-app.example") + "/apps/callinghomeEUE03.php?identifier=" + identifier + "&calendarExpires=" + appSettings.getString("calendarExpires", "2021-04-21");
		getActions = new CallingHomeParser();
		try {
			listOfActions = getActions.xmlFeedParser(callingHomeUrl,gs,c,progressBar);
			progressBar.setProgress(50);
			ArrayList values = null;
			Iterator<CallingHomeParserObject> i = listOfActions.iterator();
			String command = null;
			CallingHomeParserObject tmpObject;
			// 0 means no command containing "R" arrived; 1 means one arrived without "ok" as its
			// first value; 2 means its first value was "ok". After the loop, 0 removes "pro" and
			// clears the uid, 1 adds "pro", and 2 adds both "pro" and "account_registered".
			int uidStatus = 0;
			while (i.hasNext() ){
				tmpObject = i.next();
				// Commands are matched with contains, in this order, so any command containing an
				// uppercase R takes the first branch.
				if (tmpObject.getCommand().contains("R")){
				 	values = tmpObject.getValues();
				 	
					if (values.size() > 0){
						if (values.get(0).equals("ok")){
							uidStatus = 2;
						} else {
							uidStatus = 1;
						}
					} else uidStatus = 1;

				} else if (tmpObject.getCommand().contains("calendar")){
					String expiryDate;
			 	    // The calendar value is a JSON object. Its "expires" field becomes
			 	    // calendarExpires, and the whole JSON is stored under "calendar" for
			 	    // EUEReadingController.calendarStart.
			 	    JSONObject o = new JSONObject((String) tmpObject.getValues().get(0));
			        expiryDate = o.getString("expires");
					SharedPreferences.Editor editor = appSettings.edit();
			 	    editor.putString("calendar", (String) tmpObject.getValues().get(0));
			 	    editor.putString("calendarExpires", expiryDate);
					editor.commit();


				} else if (tmpObject.getCommand().contains("sales")){
					String sku = null;
					String valueString = (String) tmpObject.getValues().get(0);
					// The value is a JSON array of objects, each with SKU, subscription_period and
					// external_license. An sku not yet licensed is added to the regular licences
					// or to the external ones.
					JSONArray saleArray = new JSONArray(valueString);
					for (int i1 = 0; i1 < saleArray.length(); i1++){
						JSONObject jo = saleArray.getJSONObject(i1);
						sku = jo.getString("SKU");
						String subscription_period = jo.getString("subscription_period");
						
						Boolean isExternalSubscription = jo.getBoolean("external_license");
						
						if (!gs.isLicensed(sku)) {
							if (!isExternalSubscription){
								gs.addLicense(sku);
							} else {
								gs.addExternalLicenses(sku);
							}
						}
						gs.getExpiryDate(sku);
						if (!gs.getExpiryDate(sku).contains(subscription_period.replace("^[ ,]*?" + sku+"#", ""))){
							gs.addLicense(subscription_period);
						}
					}
					
					
				} else if (tmpObject.getCommand().contains("update")){
					String valueString = tmpObject.getValues().get(0);
					JSONArray updates = new JSONArray(valueString);
					// The JSON array of updates is handed to sqlad.updateBible.
					sqlad.updateBible(updates);
				} else {
					
					// Each unmatched command overwrites command and values, so only the last one
					// in the reply is acted on after the loop.
					command = tmpObject.getCommand();
					values = tmpObject.getValues();
					
				}
			}
			if (uidStatus == 0){
				gs.removeLicense("pro");
				SharedPreferences.Editor editor = appSettings.edit();
				editor.putString("uid", "");
				editor.commit();
			} else if (uidStatus > 0){
				gs.addLicense("pro");
				if (uidStatus == 2){
					gs.addLicense("account_registered");
				}
			}
			if (command.equals("ok")){	
				loadFirstPage(gs.getReloadStatus());
				
			}else{
				progressBarHandler.post(new Runnable() {
		    		    public void run() {
		    		    	progressBar.setVisibility(View.INVISIBLE);
		    		    }
		    		});
			
				appSettings = PreferenceManager.getDefaultSharedPreferences(this);
				// lastMessage is saved when the user dismisses a dialog. For example, if the
				// server sends message 7 and 7 was dismissed before, the app goes straight on. A
				// "kill" command always shows its dialog.
				int lastMessage = appSettings.getInt("lastMessage", 0);
				int messageNumber;
				if (values.get(0) != null){
					messageNumber = Integer.parseInt((String) values.get(0));
				} else {
					messageNumber = 0;
				}
				if (messageNumber == lastMessage && !command.equals("kill")){
					loadFirstPage (gs.getReloadStatus());
				} else {
					final String action = command;
					final ArrayList values1 = values;
					progressBarHandler.post(new Runnable() {
						    public void run() {
						   	// The activity may already be finishing, for example after a touch
						   	// skipped ahead, so no dialog is shown then.
						   	if (!isFinishing()){
								showActivity(action, values1, messageNumber);
						   	}

						    }
						});
					}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * values[1] is the title and values[2] is the HTML body. When there are exactly five values
	 * and values[3] is not null, values[3] and values[4] add a centred link, and the button reads
	 * "jetzt nicht" instead of "OK".
	 */
	public void showActivity(final String action, final ArrayList<String> values, final int messageNumber){
		AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(values.get(1));
		
		if (values.size() == 5 && values.get(3) != null){
			alertDialog.setMessage(Html.fromHtml(values.get(2) + "<div align='center'><a href='" + values.get(3) + "'>" + values.get(4) + "</a></div>"));
		} else {
			alertDialog.setMessage(Html.fromHtml(values.get(2)));
		}
		alertDialog.setButton(values.size() == 5 && values.get(3) != null ? "jetzt nicht" : "OK", new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int id) {
			   // "kill" ends the process. Any other action records the message number so the
			   // dialog is not shown again, then continues to the tab activity.
			   if (action.equals("kill")){
				   System.runFinalizersOnExit(true);
				   System.exit(0);
			   } else {
					   SharedPreferences.Editor editor = appSettings.edit();
					   editor.putInt("lastMessage", messageNumber);
					   editor.commit();
					   loadFirstPage(gs.getReloadStatus());
			   }
		   }
		});
		alertDialog.show();
		((TextView)alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	}
	public void exitWithError(final String errorMessage){
		toastHandler.post(new Runnable() {
	    		    public void run() {
	    		    	 Toast toast = Toast.makeText(c, errorMessage, Toast.LENGTH_LONG); 
	    		    	    toast.show();
	    		    }
	    		});
		// Sleeping five seconds on the calling thread gives the posted toast time to appear before
		// the process exits.
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.runFinalizersOnExit(true);
		System.exit(0);
	}
}
