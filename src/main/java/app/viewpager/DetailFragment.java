/*
 * Shows one item of the application's shared feed, chosen by the pos argument: its title, a
 * relative date, its HTML description in a WebView and a thumbnail loaded by
 * DrawableBackgroundDownloader. onCreateView picks a tablet or phone layout, wires both buttons
 * and fills the views, guarding every item access against pos lying past the feed's end. onClick
 * opens the item link in the system browser or in DetailFull, depending on a setting held by Main,
 * or shares it through a chooser. getTimeAgo turns a timestamp into a short phrase such as "5
 * minutes ago".
 */
package app.viewpager;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.core.DetailFull;
import app.core.Main;
import app.image.DrawableBackgroundDownloader;
import app.parser.RSSFeed;

import freefallapps.computer.games.news.R;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DetailFragment extends Fragment implements View.OnClickListener {

	public static final String ARG_OBJECT = "object";
	Button btnView, btnShare;
	
	String strVideoID= null;
	String strLink = null;
	
	String description = null;
	
	WebView desc;
	TextView tvdate;
	TextView title;
	ImageView image;
	
	RSSFeed feed;
	int pos;

	/**
	 * This pattern needs a zone offset at the end; an item date that fails to parse is simply not
	 * shown.
	 */
	SimpleDateFormat dateFormat2 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
	
	/**
	 * Millisecond units for getTimeAgo; DAY_MILLIS is 86,400,000, which still fits in an int.
	 */
	private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;
    
	public DrawableBackgroundDownloader image2;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = null;
		
		// Tablets get detail_tablet and a downloader built with 400 and 300; phones get detail and
		// 200 and 150.
		if(isTablet(getActivity())){
			rootView = inflater.inflate(R.layout.detail_tablet, container, false);
			image2 = new DrawableBackgroundDownloader(getActivity().getApplicationContext(),400,300);
		}else{
			rootView = inflater.inflate(R.layout.detail, container, false);
			image2 = new DrawableBackgroundDownloader(getActivity().getApplicationContext(),200,150);
		}
		
		Bundle args = getArguments();
		
		btnView = (Button) rootView.findViewById(R.id.buttonview);
		btnView.setOnClickListener(this);
		
		btnShare = (Button) rootView.findViewById(R.id.buttonshare);
		btnShare.setOnClickListener(this);

		image = (ImageView) rootView.findViewById(R.id.thumbnail);
		
		tvdate = (TextView) rootView.findViewById(R.id.date);
		
		ScrollView sv = (ScrollView)rootView.findViewById(R.id.sv);
		sv.setVerticalFadingEdgeEnabled(true);
		
		// The feed comes from the Application object, so every page indexes the same shared list
		// by pos.
		Main main = (Main)getActivity().getApplication(); 
		feed = main.getMasterFeed();
		
		// If the key is absent, getInt returns 0 and the first item is shown.
		pos = args.getInt("pos");

		title = (TextView) rootView.findViewById(R.id.title);
		desc = (WebView) rootView.findViewById(R.id.desc);
		
		// Web links inside the description open in an external browser
		desc.setWebViewClient(new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	boolean clickhandled = false;
		        // Returning false for other schemes lets the WebView load them itself.
		        if(url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
		        	view.getContext().startActivity(
 		    			new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		        	clickhandled = true;
		        }
		        return clickhandled;
		    }
		});
		
		WebSettings ws = desc.getSettings();
	    ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
	    ws.setJavaScriptEnabled(false);
		
		// Tablets only get larger text; the relative date is filled in on phones alone.
		if(isTablet(getActivity())){
			title.setTextSize(30);
			ws.setDefaultFontSize(20);
		}else{
			try {
				if(pos < feed.getItemCount()){
					Date data = dateFormat2.parse(String.valueOf(feed.getItem(pos).getDate()));
					// A future date makes getTimeAgo return null, which leaves the date text
					// empty.
					tvdate.setText(getTimeAgo(data.getTime(), getActivity()));
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		if(pos < feed.getItemCount()){
			title.setText(feed.getItem(pos).getTitle());
			// The style rule scales images down to the view width while keeping their aspect
			// ratio.
			desc.loadDataWithBaseURL(null, "<style>img{display: inline;height: auto;max-width: 100%;}</style>" + feed.getItem(pos).getDescription(), "text/html", "UTF-8", null);
			
			image2.loadDrawable(feed.getItem(pos).getImage(), image,null);
		}
		 
		return rootView;

		
	}
	
	@Override
	public void onClick(View v) {
		// The same guard as onCreateView: a page past the feed's end has no link.
		if(pos >= feed.getItemCount()){
			return;
		}
		if(v == btnView){
			
				String url = feed.getItem(pos).getLink().toString();
			

				Main main = (Main)getActivity().getApplication(); 
				
				// With the setting on, the link opens in the browser and the activity finishes;
				// otherwise DetailFull receives it in the "url" extra.
				if(main.getViewInBrowser()){
						startActivity(
								new Intent(Intent.ACTION_VIEW, Uri
								.parse(feed.getItem(pos).getLink())));
						getActivity().finish();
	    			
				}else{
					
					Bundle bundle = new Bundle();

        		    Intent intent = new Intent(getActivity(), DetailFull.class);
        		    intent.putExtras(bundle);
        		    intent.putExtra("url", url);
        		    startActivity(intent);

				}
				
				
			}else if(v == btnShare){
			
			// The shared text is the item link, a blank line, then a line naming the app along
			// with the appurl2 string.
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Check this out!");
			
			    
			// Add data to the intent, the receiving app will decide what to do with it.
			sharingIntent.putExtra(Intent.EXTRA_TEXT, feed.getItem(pos).getLink() + System.getProperty("line.separator") + System.getProperty("line.separator")
					+ "Shared via the " + getResources().getString(R.string.app_name) + " app " + getResources().getString(R.string.appurl2) );
				
			startActivity(Intent.createChooser(sharingIntent, "Share via"));
			
		}
		
	}
	
	/**
	 * Large and extra-large size classes count as tablets, since their masked values are at or
	 * above SCREENLAYOUT_SIZE_LARGE.
	 */
	public static boolean isTablet(Context context) {
	    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	public static String getTimeAgo(long time, Context ctx) {
	    // Values below 10^12 are treated as seconds; e.g. 1,234,567,890 becomes 1,234,567,890,000
	    // ms.
	    if (time < 1000000000000L) {
	        // if timestamp given in seconds, convert to millis
	        time *= 1000;
	    }
	    
	    long now = System.currentTimeMillis();
	    // Future and non-positive times give null instead of a phrase.
	    if (time > now || time <= 0) {
	        return null;
	    }
	    
	    final long diff = now - time;
	    // Worked values: a diff of 45 minutes gives "45 minutes ago", 75 minutes "an hour ago",
	    // 100 minutes "1 hour ago", 30 hours "yesterday", and 73 hours "3 days ago".
	    if (diff < MINUTE_MILLIS) {
	        return "just now";
	    } else if (diff < 2 * MINUTE_MILLIS) {
	        return "a minute ago";
	    } else if (diff < 50 * MINUTE_MILLIS) {
	        return diff / MINUTE_MILLIS + " minutes ago";
	    } else if (diff < 90 * MINUTE_MILLIS) {
	        return "an hour ago";
	    } else if (diff < 2 * HOUR_MILLIS) {
	        return diff / HOUR_MILLIS + " hour ago";
	    } else if (diff < 24 * HOUR_MILLIS) {
	        return diff / HOUR_MILLIS + " hours ago";
	    } else if (diff < 48 * HOUR_MILLIS) {
	        return "yesterday";
	    } else {
	        return diff / DAY_MILLIS + " days ago";
	    }
	}

    /**
     * Downloads one image URL off the main thread and sets the decoded bitmap on the given view; a
     * failed download or decode passes null.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return mIcon11;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }
}
