/*
 * Holds process-wide state that activities share through getApplication(): the current master
 * feed, ad and view-count counters, list and detail update flags, and the view-in-browser choice.
 * The analytics tracker is set up once in onCreate. Except for the theme, which is read from
 * shared preferences, these values live only in memory and return to their defaults when the
 * process restarts.
 */
package app.core;

import android.app.Application;

import app.parser.RSSFeed;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import freefallapps.computer.games.news.R;

public class Main extends Application {

    /**
     * Starts as a new RSSFeed instance, so getMasterFeed returns a non-null object before any
     * setMasterfeed call.
     */
    private RSSFeed masterfeed=new RSSFeed();
    /**
     * Static so code can reach it without an Application reference; assigned in onCreate.
     */
    public static GoogleAnalytics analytics;
    public static Tracker tracker;
    private boolean boolAdShown = false;
    private int intViewCount = 0;
    private boolean boolUpdateListCollection = false;
    private boolean boolUpdateDetailCollection = false;
    private boolean boolViewInBrowser=true;



    @Override
    public void onCreate() {
        super.onCreate();
        analytics = GoogleAnalytics.getInstance(this);
        // Hits are batched and sent every 1800 seconds, that is every 30 minutes.
        analytics.setLocalDispatchPeriod(1800);
        tracker = analytics.newTracker("UA-XXXXXXXX-X");
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        // Reports each activity as a screen view without per-activity code.
        tracker.enableAutoActivityTracking(true);
    }
    public RSSFeed getMasterFeed(){
        return masterfeed;
    }
    public void setMasterfeed(RSSFeed feed){
          masterfeed=feed;
    }
    public boolean getAdShown(){
        return boolAdShown;
    }
    public void setAdShown(boolean adShown){
        boolAdShown=adShown;
    }
    public boolean getViewInBrowser(){
        return boolViewInBrowser;
    }
    public void setViewInBrowser(boolean viewInBrowser){
        boolViewInBrowser=viewInBrowser;
    }

    public int getViewCount(){
        return intViewCount;
    }
    public void setViewCount(int count){
        intViewCount=count;
    }
    public void increaseViewCount(){
        // A plain increment with no cap.
        ++intViewCount;
    }
    public boolean getUpdateListCollection(){
        return boolUpdateListCollection;
    }
    public void setUpdateListCollection(boolean UpdateListCollection){
        boolUpdateListCollection=UpdateListCollection;
    }
    public boolean getUpdateDetailCollection(){
        return boolUpdateDetailCollection;
    }
    public void setUpdateDetailCollection(boolean UpdateDetailCollection){
        boolUpdateDetailCollection=UpdateDetailCollection;
    }

    public int getChosenTheme(){
        // Reads key "theme" from the preferences file named by app_name, defaulting to "Red".
        String strTheme=this.getSharedPreferences(getResources().getString(R.string.app_name),MODE_PRIVATE).getString("theme","Red");
        int theme;
        // Matching ignores case, so "blue" gives ThemeBlue, while any unknown value such as
        // "Purple" falls through to ThemeBlack.
        if (strTheme.equalsIgnoreCase("Red")){
            theme=R.style.ThemeRed;}
        else if (strTheme.equalsIgnoreCase("Blue")){
            theme=R.style.ThemeBlue;}
        else if (strTheme.equalsIgnoreCase("Green")){
            theme=R.style.ThemeGreen;}
        else{
            theme=R.style.ThemeBlack;}
        return theme;
    }


}
