package de.prilario.die_bibel_eue;

import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Gibt Daten-URL, GlobalClass und ProgressBar mit und verbucht eine weitere Anfrage auf
 * tries, wenn diese < 5 ist
 *
 *
 */

public class XMLFeedRequest{

	int tries = 0;

	protected String doHttpUrlConnectionAction(String desiredUrl, GlobalClass gc, ProgressBar pb) throws Exception
	{
		BufferedReader in = null; // read from the connection
		try
		{
			URL urlObj = new URL(desiredUrl); // build a URL

			HttpURLConnection urlConnection = (HttpURLConnection)urlObj.openConnection();

			urlConnection.setRequestMethod("GET"); // could be POST, GET etc (also need to do urlConnection.setDoOutput(true) for POST)

			urlConnection.setReadTimeout(30000); // 30 seconds read timeout

			urlConnection.connect(); // connect

			in = new BufferedReader(
					new InputStreamReader(urlConnection.getInputStream())); // get its output

			StringBuilder sb = new StringBuilder();
			String line = null;

			if( pb != null ) {
				pb.setProgress(30);
			}
			while ((line = in.readLine()) != null) // read output
			{
				sb.append(line+"\n"); // append it to a StringBuilder
			}

			return sb.toString(); // return our data

		}
		catch (Exception e)
		{
			while( this.tries <= 4 ){
				this.tries++;
				if( pb != null ) {
					pb.setProgress(5);
				}
				return doHttpUrlConnectionAction(desiredUrl, gc, pb);
			}
			if( gc != null ){
				gc.setProgressBar(0);
			}
			e.printStackTrace();
			throw e;

		}
		finally // clean up
		{
			if(in != null)
			{
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
						if( gc != null ){
							gc.setProgressBar(0);
						}
					}
			}
		}
	}



}
