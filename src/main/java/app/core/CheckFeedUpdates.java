/*
 * Checks the news feeds in the background and posts a notification when one of them has a post
 * newer than the stored last-check time. Each start reads that time from a one-row SQLite table,
 * or seeds the table with the current time on first run. When Wi-Fi or mobile data is connected,
 * it chains background tasks over the feed list: each task parses feed j, and onPostExecute either
 * notifies or moves on to the next feed. Every start then schedules its own restart 180 seconds
 * later and stops itself. The fields j, lastpostdate, lastposttitle, dtlastchecked and myDatabase
 * are shared between the UI thread and the task threads.
 */
package app.core;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import app.parser.SAXStandard;

import freefallapps.computer.games.news.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class CheckFeedUpdates extends Service{
	/**
	 * Feeds are read in array order, and j indexes this array.
	 */
	private String RSSFEEDURL[]={"https://www.rockpapershotgun.com/feed/","https://www.gamereactor.eu/rss/rss.php?texttype=4","https://kotaku.com/rss"};
	/**
	 * Upper bound for j when onPostExecute starts the read of the next feed.
	 */
	int count=RSSFEEDURL.length;
    private String RSSATOM="SAX";
	String strlastchecked="";
    /**
     * Row id of the stored last-check time, used to build the where clause in postNotification.
     */
    long lastcheckedid=0;
    int currenttime=0;
    /**
     * Index into RSSFEEDURL of the feed being read; each background task reads index j, and
     * onPostExecute starts a new task for the next feed.
     */
    int j=0;
    /**
     * Last check time, compared in onPostExecute against the newest post date of each feed.
     */
    Date dtlastchecked;
    /**
     * Written on the task thread by getLastPostDateSAX, and read on the UI thread in onPostExecute
     * and postNotification.
     */
    Date lastpostdate;
    String lastposttitle;
    /**
     * Format for the lastchecked column; both writes and the read use it, so stored text parses
     * back in the device's default locale and time zone.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat dateFormat2=new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss");

    SQLiteDatabase myDatabase;
    private static final String DATABASE_NAME = "myDatabase2.db";
    private static final String DATABASE_TABLE ="mainTable";
    /**
     * Holds a single last-check row; this class only ever inserts _id 1.
     */
    private static final String DATABASE_CREATE ="create table if not exists mainTable ( _id integer primary key,lastchecked text not null);" ;
    Cursor allRows;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	myDatabase=openOrCreateDatabase(DATABASE_NAME, MODE_PRIVATE, null);
        myDatabase.execSQL(DATABASE_CREATE);
        allRows=myDatabase.query(DATABASE_TABLE,null, null, null, null, null, null);
        // Only the first row is read; with all columns selected in table order, column 0 is _id
        // and column 1 is lastchecked.
        if(allRows.moveToFirst()) {
            lastcheckedid=allRows.getInt(0);
            strlastchecked=allRows.getString(1);
            try {
				dtlastchecked=dateFormat.parse(strlastchecked);
			} catch (ParseException e) {e.printStackTrace();}
        }
        else {
            // First run: seeding with now means only posts published after the first run can
            // trigger a notification.
            Date date = new Date();
            dtlastchecked=Calendar.getInstance().getTime();
        	ContentValues initialValues = new ContentValues();
    		initialValues.put("lastchecked",dateFormat.format(date));
            initialValues.put("_id", 1);
    	    // Because _id is an INTEGER PRIMARY KEY, insert returns that rowid (1 here), or -1 on
    	    // failure.
    	    lastcheckedid=myDatabase.insert("mainTable", null, initialValues);
        }
        try{
        	ConnectivityManager conMgr = (ConnectivityManager)  getSystemService(Context.CONNECTIVITY_SERVICE); 
        	NetworkInfo wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        	NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        	if (wifi!=null || mobile!=null){
			// Either network suffices, but it must be both available and fully connected.
			if ((wifi!=null && wifi.isAvailable() && wifi.getDetailedState()==DetailedState.CONNECTED) || (mobile!=null && mobile.isAvailable() && mobile.getDetailedState()==DetailedState.CONNECTED)){	
        		// Starts the chain at the current j, which begins at 0.
        		new AsyncLoadXMLFeed2().execute();
            }}
         }
         catch(Exception e){
        }  
        AlarmManager alarm=(AlarmManager)getSystemService(ALARM_SERVICE);
        Intent RestartIntent=new Intent(this,CheckFeedUpdates.class);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so a single
        // restart alarm stays pending.
        PendingIntent pending=PendingIntent.getService(this, 0, RestartIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar cal=Calendar.getInstance();
        cal.add(Calendar.SECOND, 180);
        // A one-shot RTC_WAKEUP alarm that can wake the device; each start sets the next one,
        // forming a repeating loop.
        alarm.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),pending);
        // Called right after the task is queued; START_NOT_STICKY keeps the system from recreating
        // the service, and the alarm restarts it instead.
        stopSelf();
        return Service.START_NOT_STICKY;
    }
    @Override
    public void onDestroy() {
	super.onDestroy();
	}
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
	/**
	 * One instance per feed; each instance's onPostExecute may start the next one.
	 */
	private class AsyncLoadXMLFeed2 extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {		
			// Runs off the UI thread, since it opens a network stream.
			getLastPostDateSAX();
			return null;
		}
		@Override
		protected void onPostExecute(Void result){
		super.onPostExecute(result);
        try{
		// Strictly newer only; a post stamped exactly at the last check time does not notify, nor
		// does a feed that gave no date.
		if (lastpostdate!=null && dtlastchecked.before(lastpostdate)){
			postNotification();}
		else{
            // try the next feed, off the UI thread, until one has a post newer than the last check
            j++;
            // With three URLs, count is 3: j goes 0 to 1 to 2, and after j becomes 3 no further
            // task starts.
            if (j<count){
            new AsyncLoadXMLFeed2().execute();}
        }}
        catch(Exception e) {}

		}
	}	
	/**
	 * Reads feed j. A feed that can't be fetched or parsed leaves lastpostdate and lastposttitle unchanged,
	 * so they stay null when the first feed fails.
	 */
	public Void getLastPostDateSAX(){
        // If the URL is malformed, url stays null; openStream below then throws inside the try, so
        // the shared fields keep their values.
        URL url =null;
		try {
			url = new URL(RSSFEEDURL[j]);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
			// create our custom SAXHandlerInstance
			SAXStandard myRSSHandler=new SAXStandard();
			try {
				SAXParserFactory mySAXParserFactory = SAXParserFactory.newInstance();
				SAXParser mySAXParser = mySAXParserFactory.newSAXParser();
				XMLReader myXMLReader = mySAXParser.getXMLReader();

                    myRSSHandler.setOnce(1);
				
            		//set the contenthandler of the parser
            		myXMLReader.setContentHandler(myRSSHandler);
            			// create our input source to parse, based on the RSS-InputStream from
            		// the url. we use java.net.URL to create the InputStream
            		InputSource myInputSource = new InputSource(url.openStream());
            			//now parse the url specified....
            		myXMLReader.parse(myInputSource);
            		// Date of the newest post as computed by the handler; the title is taken from
            		// item 0 of the parsed feed.
            		lastpostdate=myRSSHandler.getLastPostDate();
                    lastposttitle=myRSSHandler.getFeed().getItem(0).getTitle();

				} catch (Exception e) {e.printStackTrace();}
        return null;
	}
	/**
	 * Records now as the last check before notifying, so the next run only reacts to posts newer
	 * than this moment.
	 */
	public void postNotification(){
        Date date = new Date();
        ContentValues updatedValues=new ContentValues();
        updatedValues.put("lastchecked", dateFormat.format(date));
        // With the seeded row this becomes "_id=1".
        String where="_id="+lastcheckedid;
        myDatabase.update(DATABASE_TABLE, updatedValues, where, null);
        Bitmap largeicon=BitmapFactory.decodeResource(getResources(), R.drawable.logo);
        // Scales to 96×96 pixels without filtering.
        largeicon=Bitmap.createScaledBitmap(largeicon,  96, 96, false);

        NotificationManager notifManager= (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26, notifications need a channel; channel "1" is created only when
        // getNotificationChannel returns null, with minimal importance and no sound or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_MIN;
            //check if the notification channel already exists
            NotificationChannel mChannel = notifManager.getNotificationChannel("1");
            if (mChannel == null) {
                mChannel = new NotificationChannel("1", "ffa", importance);
                mChannel.setDescription("ffa");
                mChannel.enableVibration(false);
                mChannel.setSound(null, null);
                notifManager.createNotificationChannel(mChannel);
            }
            // The ongoing flag keeps the user from swiping the notification away; tapping it opens
            // SplashActivity.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this,"1")
                    .setSmallIcon(android.R.color.transparent)
                    .setLargeIcon(largeicon)
                    .setOngoing(true)
                    .setContentTitle("New content available.")
                    .setContentText(lastposttitle);
            Intent resultIntent = new Intent(this, SplashActivity.class);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 1 makes a later notification replace an earlier one instead of
            // stacking.
            mNotificationManager.notify(1, mBuilder.build());
        }
        else{
        NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.logo)
            .setLargeIcon(largeicon)
            .setOngoing(true)
            .setPriority(Notification.PRIORITY_MIN)
            .setContentTitle("New content available.")
            .setContentText(lastposttitle);
        Intent resultIntent = new Intent(this, SplashActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(1, mBuilder.build());

    }
    // The cursor and database are closed only at the end of the notification path.
    allRows.close();
    myDatabase.close();
	}

	}
