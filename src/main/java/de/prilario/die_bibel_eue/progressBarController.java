/*
 * Shows a progress overlay while a cloud download, a cloud upload or a purchase runs. onStart
 * reads the tab host's current tag and that tab fragment's action string, then calls
 * startDownload, startUpload or startBuy. Each of these sets the label, resets the shared progress
 * value in gs to 0, starts a ProgressViewObserver, and then hands the work to the cloud fragment
 * or the activity. The observer polls gs from a background thread until the value reaches 100,
 * mirrors it onto the bar, and then resets it and hides the overlay.
 */
package de.prilario.die_bibel_eue;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

public class progressBarController extends Fragment {
    ProgressBar rotationprogress;
    GlobalClass gs;
    View v;
    /**
     * Created in the instance initializer, so it is bound to the main looper before any lifecycle
     * callback runs; onProgressUpdate posts bar changes through it.
     */
    Handler rotationHandler;
    {
        rotationHandler = new Handler(Looper.getMainLooper());
    }
    /**
     * Set only when the attached context is an Activity; ProgressViewObserver casts it back to an
     * Activity to change visibility on the UI thread.
     */
    Context c;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof Activity){
            c=activity;
        }
        // Requires getActivity() to be non-null at attach time; gs holds the progress value that
        // the background work writes and the observer reads.
        gs = (GlobalClass) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.progresslayout,container,false);
        rotationprogress = v.findViewById(R.id.progressbar);
        // Raises the overlay above its siblings in the container so it covers the tab content.
        v.bringToFront();
        return v;
    }

    @Override
    public void onStart(){
        super.onStart();
        EUECloudController cloud;
        EUEReadingController reading;
        EUETabview tabview = (EUETabview) getActivity();
        final FragmentTabHost host = tabview.findViewById(android.R.id.tabhost);
        // Only the "cloud" and "reading" tags start work. For example, on the cloud tab with
        // action "B", startUpload runs; an unmatched action leaves the overlay idle with no
        // observer running.
        if (host.getCurrentTabTag().contentEquals("cloud")) {
            cloud = (EUECloudController) tabview.getSupportFragmentManager().findFragmentByTag(host.getCurrentTabTag());
            if (cloud!=null && cloud.action!=null) {
                switch (cloud.action) {
                    case "A":
                        startDownload();
                        break;
                    case "B":
                        startUpload();
                        break;
                    case "C":
                        startBuy("pro");
                        break;
                    default:
                        break;
                }
            }
        }
        if (host.getCurrentTabTag().contentEquals("reading")) {
            reading = (EUEReadingController) tabview.getSupportFragmentManager().findFragmentByTag(host.getCurrentTabTag());
            if (reading != null) {
                if (reading.action!=null) {
                    switch (reading.action) {
                        case "D":
                            startBuy("abobtft");
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public void startDownload(){
        // anzeige
        ((TextView) v.findViewById(R.id.loadingText)).setText("Daten beziehen");
        Log.d("Bible App Cloud", "start Download");
        // Must precede execute(): if a leftover value of 100 remained, the polling loop would end
        // at once and hide the overlay immediately.
        gs.setProgressBar(0);
        // The observer is started before the cloud fragment's work, so it polls from the first
        // progress update.
        new ProgressViewObserver().execute();
        EUETabview tabview = (EUETabview) getActivity();
        final FragmentTabHost host = tabview.findViewById(android.R.id.tabhost);
        EUECloudController cloud = (EUECloudController) tabview.getSupportFragmentManager().findFragmentByTag(host.getCurrentTabTag());
        if (cloud!=null)
            cloud.startDownload();
    }

    public void startUpload(){
        Log.d("Bible App Cloud", "start Upload");
        ((TextView) v.findViewById(R.id.loadingText)).setText("Daten hochladen");
        gs.setProgressBar(0);
        new ProgressViewObserver().execute();
        EUETabview tabview = (EUETabview) getActivity();
        final FragmentTabHost host = tabview.findViewById(android.R.id.tabhost);
        EUECloudController cloud = (EUECloudController) tabview.getSupportFragmentManager().findFragmentByTag(host.getCurrentTabTag());
        if (cloud!=null)
            cloud.startUpload();

    }
    public void startBuy(String SKU){
        Log.d("Bible App Cloud", "startBuy ");
        ((TextView) v.findViewById(R.id.loadingText)).setText("Mit Google Play verbinden");
        gs.setProgressBar(0);
        new ProgressViewObserver().execute();
        EUETabview tabview = (EUETabview) getActivity();
        // Guards against the fragment being detached, in which case the purchase is skipped but
        // the observer still runs.
        if (tabview!=null) {
            tabview.doBuy(SKU);
        }
    }

    public class ProgressViewObserver extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {

            ((Activity) c).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    v.setVisibility(View.VISIBLE);
                }
            });
            // Polls every 5 ms and ends only once the value reaches 100 or more; if the work never
            // gets there, the task keeps running.
            while (gs.getProgressBar() < 100) {
                // publishProgress hands the value to onProgressUpdate on the UI thread.
                publishProgress(gs.getProgressBar());
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }

        protected void onProgressUpdate(Integer... progress) {
            try {
                rotationHandler.post(new Runnable() {
                    public void run() {
                        // progress[0] is the single value passed in by publishProgress from the
                        // loop above.
                        rotationprogress.setProgress(progress[0]);
                    }
                });
            } catch (Exception ex) {}
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Resets the value so the next start also begins below 100.
            gs.setProgressBar(0);

            ((Activity) c).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // INVISIBLE hides the overlay but keeps its layout space, so the view can be
                    // shown again without a relayout.
                    v.setVisibility(View.INVISIBLE);
                }
            });

        }
    }

}
