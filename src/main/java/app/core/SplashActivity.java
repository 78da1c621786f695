/*
 * Launch screen that starts or stops the feed-checking service according to the saved notification
 * setting, then checks for a network. When a connection is found, AsyncLoadXMLFeed parses each URL
 * in RSSFEEDURL with SAX on a background thread, keeps each result in feed[] and merges items into
 * masterfeed. onPostExecute then passes masterfeed to the Main application object and opens
 * ListCollection. At the same time it fetches Firebase Remote Config and copies the
 * view_in_browser flag onto Main. With no connection it shows a dialog that cannot be cancelled
 * and whose only button finishes this activity.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;

import app.parser.RSSFeed;
import app.parser.SAXStandard;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import freefallapps.computer.games.news.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SplashActivity extends Activity {

    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Feeds are read in array order, and that order decides which items get into masterfeed before
     * it reaches its limit.
     */
    private String RSSFEEDURL[] = {"https://www.rockpapershotgun.com/feed/",
                                    "https://www.gamereactor.eu/rss/rss.php?texttype=4",
                                    "https://kotaku.com/rss"};
    /**
     * feed[] is sized from this count, so feed[i] always pairs with RSSFEEDURL[i].
     */
    private int count = RSSFEEDURL.length;
    private String RSSATOM = "SAX";
    private RSSFeed feed[] = new RSSFeed[count];
    /**
     * Items from all feeds are gathered here, up to the cap of 120 applied in doInBackground.
     */
    private RSSFeed masterfeed = new RSSFeed();
    /**
     * Key of the boolean read from Remote Config after the fetch.
     */
    final String VIEW_IN_BROWSER = "view_in_browser";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        final Main main = ((Main) getApplication());
        // The ad-shown flag and view count on Main are reset on every launch through this screen.
        main.setAdShown(false);
        main.setViewCount(0);
        // The theme is set before super.onCreate and setContentView so the splash layout uses the
        // chosen colours.
        this.setTheme(main.getChosenTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        final SharedPreferences settings = this.getSharedPreferences(this.getResources().getString(R.string.app_name), MODE_PRIVATE);
        // Uses the same default "Yes" as the settings screen, so the service runs until the user
        // turns it off.
        String notifyUpdates = settings.getString("notifyUpdates", "Yes");
        if (notifyUpdates.equals("Yes"))
        {
            startService(new Intent(this, CheckFeedUpdates.class));
        }
        else
        {
            stopService(new Intent(this, CheckFeedUpdates.class));
        }
        try
        {
            ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // getNetworkInfo returns null for a network type the device does not have.
            NetworkInfo wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (wifi == null && mobile == null)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Unable to reach server, \nplease check your internet connectivity.").setTitle(R.string.app_name).setCancelable(false).setPositiveButton("Exit", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        SplashActivity.this.finish();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
            else if (wifi != null && wifi.isAvailable() && wifi.getDetailedState() == NetworkInfo.DetailedState.CONNECTED || mobile != null && mobile.isAvailable() && mobile.getDetailedState() == NetworkInfo.DetailedState.CONNECTED)
            {
                // Reached when wifi or mobile is available and CONNECTED. The feed download and
                // the config fetch then run side by side, and moving on to the next screen waits
                // only for the download.
                AsyncLoadXMLFeed thread = new AsyncLoadXMLFeed(this);
                thread.execute();
                mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
                mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
                // 86400 seconds is 24 hours; a cached config younger than that is reused instead
                // of being fetched again.
                long cacheExpiration = 86400;
                mFirebaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // If the fetch fails, getBoolean reads the last activated values or the
                        // defaults from remote_config_defaults.
                        if(task.isSuccessful())
                            mFirebaseRemoteConfig.activateFetched();
                        // This listener is tied to the activity, so it is removed when the
                        // activity stops; if the splash finishes first, the Main flag keeps its
                        // earlier value.
                        if(mFirebaseRemoteConfig.getBoolean(VIEW_IN_BROWSER))
                            ((Main)getApplication()).setViewInBrowser(true);
                        else
                            ((Main)getApplication()).setViewInBrowser(false);
                    }
                });
            }
            else
            {
                // Network types exist but none is connected, so the same exit dialog is shown.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Unable to reach server, \nplease check your internet connectivity.").setTitle(R.string.app_name).setCancelable(false).setPositiveButton("Exit", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        SplashActivity.this.finish();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
        catch (Exception e1)
        {
        }
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the UI thread. Between them,
     * they fill the outer fields feed and masterfeed.
     */
    private class AsyncLoadXMLFeed extends AsyncTask<Void, Void, Void>
    {
        private Context context;
        public AsyncLoadXMLFeed(Context mContext)
        {
            context = mContext;
        }
        @Override
        protected Void doInBackground(Void... params)
        {
            int i;
            // Each URL is handled on its own: an exception for one feed is printed and the loop
            // moves on, so that feed adds nothing to masterfeed.
            for (i = 0; i < count; i++)
            {
                try
                {
                    if (RSSATOM == "SAX")
                    {
                        URL rssUrl = new URL(RSSFEEDURL[i]);
                        SAXParserFactory mySAXParserFactory = SAXParserFactory.newInstance();
                        SAXParser mySAXParser = mySAXParserFactory.newSAXParser();
                        XMLReader myXMLReader = mySAXParser.getXMLReader();
                        try
                        {
                            // Turning off external entities stops the parser from loading outside
                            // content named in the XML. A parser that lacks these features throws
                            // SAXException, which is ignored so parsing can still go ahead.
                            myXMLReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            myXMLReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        }
                        catch (SAXException ignored)
                        {
                            // parser does not support these features
                        }
                        SAXStandard myRSSHandler = new SAXStandard();
                        myXMLReader.setContentHandler(myRSSHandler);
                        // openStream blocks on the network, which is why this runs inside
                        // doInBackground.
                        InputSource myInputSource = new InputSource(rssUrl.openStream());
                        myXMLReader.parse(myInputSource);
                        // If parsing throws before this point, feed[i] stays null.
                        feed[i] = myRSSHandler.getFeed();
                        feed[i].setFeedURL(RSSFEEDURL[i]);
                        //Add up to 51 items of each feed while the master feed holds at most 120
                        int itemcount = feed[i].getItemCount();
                        for (int l = 0; l < itemcount; l++)
                        {
                            int masterfeedcount = masterfeed.getItemCount();
                            // l runs from 0 to 50, so at most 51 items come from each feed, and
                            // adding stops once masterfeed holds 120. For example, with three
                            // feeds of 60 items each, the first adds 51, the second 51 (102 in
                            // total), and the third 18 (reaching 120).
                            if (masterfeedcount < 120 && !(l > 50))
                            {
                                masterfeed.addItem(feed[i].getItem(l));
                            }
                        }
                    }
                }
                catch (MalformedURLException e)
                {
                    e.printStackTrace();
                }
                catch (ParserConfigurationException e)
                {
                    e.printStackTrace();
                }
                catch (SAXException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            int proceed = 1;
            Bundle bundle = new Bundle();
            Main main = (Main) getApplication();
            // The merged feed is stored on Main before ListCollection starts, so it is in place
            // when that screen opens.
            main.setMasterfeed(masterfeed);
            if (proceed == 1)
            {
                Intent intent = new Intent(SplashActivity.this, ListCollection.class);
                // The feed goes through Main rather than through the intent, whose bundle stays
                // empty.
                intent.putExtras(bundle);
                SplashActivity.this.startActivity(intent);
                // Finishing removes the splash from the back stack, so Back from the list does not
                // return here.
                SplashActivity.this.finish();
            }
        }
    }
}
