/*
 * Shows the RSS feed passed in the fragment's arguments as a list on phones or a grid on tablets,
 * each row with a thumbnail, a title and, on phones, how long ago the item was published. A tap
 * calls increaseViewCount on the Main application object and opens DetailCollection with the
 * tapped position. Depending on Main's ad-shown flag and view count, an interstitial ad may appear
 * first, and then its close handler does the navigation. The adapter reads the fragment's feed
 * field on every call, so replacing feed and calling notifyDataSetChanged, as the background
 * loader does, refreshes the rows. Phones also get a banner ad that is paused, resumed and
 * destroyed with the fragment.
 */
package app.viewpager;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.core.DetailCollection;
import app.core.Main;
import app.image.DrawableBackgroundDownloader;
import app.parser.RSSFeed;
import app.parser.SAXStandard;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import freefallapps.computer.games.news.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ListFragment extends Fragment implements View.OnClickListener {
	/**
	 * Created in onCreateView for whichever of the two layouts is inflated.
	 */
	CustomListAdapter adapter;
	/**
	 * feed is what the adapter shows; feedupdate holds the last background fetch until
	 * onPostExecute swaps it in.
	 */
	RSSFeed feed, feedupdate;
	/**
	 * Only one of lv and gv is assigned, chosen by isTablet; the other stays null.
	 */
	ListView lv;
	GridView gv;
	/**
	 * Assigned only in the phone layout when Play services is available, hence the null checks in
	 * the lifecycle methods.
	 */
	private AdView adView;
	/**
	 * Value appended as the start-index parameter when the loader builds its request URL.
	 */
	int index=1;
	int pos;
	Button previous, next, search;

	/**
	 * Millisecond units for getTimeAgo; DAY_MILLIS is 86,400,000, which still fits in an int.
	 */
	private static final int SECOND_MILLIS = 1000;
	private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
	private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
	private static final int DAY_MILLIS = 24 * HOUR_MILLIS;
	/**
	 * The English locale lets day and month names parse whatever the device language is; only
	 * getView uses this formatter.
	 */
	SimpleDateFormat dateFormat2 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
	
	TextView title;
	/**
	 * Stays null if Play services was unavailable in onCreate, and the click handlers then
	 * navigate without an ad.
	 */
	private InterstitialAd interstitial;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The "feed" argument must be present, so the fragment is meant to be built through
		// newInstance.
		feed = (RSSFeed) getArguments().getSerializable("feed");
		// On failure the library's error dialog is shown with request code 10, and no interstitial
		// is created.
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getActivity());
		if (resultCode == ConnectionResult.SUCCESS) {
			// Google Play services is available
			interstitial = new InterstitialAd(getActivity());
			interstitial.setAdUnitId(getResources().getString(R.string.interunitid));
			// Create ad request.
			AdRequest adRequest = new AdRequest.Builder().build();
			// Begin loading your interstitial.
			interstitial.loadAd(adRequest);
		} else {
			int requestCode = 10;
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode,
					getActivity(), requestCode);
			dialog.show();
		}
	}
	
	/**
	 * Factory method to create a new instance of the fragment carrying the
	 * given feed in its arguments.
	 * 
	 * @param feed
	 *            The feed to store in the arguments.
	 * 
	 * @return A new instance of ListFragment.
	 */
	public static ListFragment newInstance(RSSFeed feed) {
		// Storing the feed in the arguments bundle lets onCreate read it back later.
		ListFragment myFragment = new ListFragment();

		Bundle args = new Bundle();
		args.putSerializable("feed", feed);
		myFragment.setArguments(args);

		return myFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView;
		// Tablets get a grid and a larger row layout; phones get a list plus a banner ad.
		if(isTablet(getActivity()))
		{
			rootView = inflater.inflate(R.layout.feed_list_tablet, container,
					false);
			gv = (GridView) rootView.findViewById(R.id.listView);
		    gv.setVerticalFadingEdgeEnabled(true);
		    adapter = new CustomListAdapter(getActivity());
		    gv.setAdapter(adapter);
		    
		    gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// Copied into a final local so the ad listeners below can still read the
					// position after the click handler has returned.
					final int pos =arg2;
					((Main) getActivity().getApplication()).increaseViewCount();
					// Until Main reports that an ad was shown, a loaded interstitial is shown and
					// navigation waits for onAdClosed; if the ad is not loaded or is null, the
					// detail screen opens at once.
					if(!((Main) getActivity().getApplication()).getAdShown()){
						if (interstitial != null) {
							if (interstitial.isLoaded()) {
								interstitial.show();
								interstitial
										.setAdListener(new AdListener() {

											@Override
											public void onAdClosed() {
												super.onAdClosed();
												Bundle bundle = new Bundle();
												Intent i = new Intent(
														getActivity(),
														DetailCollection.class);
												i.putExtras(bundle);
												i.putExtra(
														"pos",
														pos);
												startActivity(i);
												// In this grid handler, the paths taken before any
												// ad was shown also finish the hosting activity
												// after starting DetailCollection.
												getActivity().finish();
											}

										});
								((Main) getActivity()
										.getApplication()).setAdShown(true);
								// The shown instance is replaced by a new one that starts loading,
								// so a later tap can find a loaded ad; the old instance keeps its
								// close listener.
								int resultCode = GooglePlayServicesUtil
										.isGooglePlayServicesAvailable(getActivity());
								if (resultCode == ConnectionResult.SUCCESS) {
									// Google Play services is available
									interstitial = new InterstitialAd(getActivity());
									interstitial.setAdUnitId(getResources().getString(R.string.interunitid));
									// Create ad request.
									AdRequest adRequest = new AdRequest.Builder().build();
									// Begin loading your interstitial.
									interstitial.loadAd(adRequest);
								} else {
									int requestCode = 10;
									Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode,
											getActivity(), requestCode);
									dialog.show();
								}
							} else {
								Bundle bundle = new Bundle();
								Intent i = new Intent(
										getActivity(),
										DetailCollection.class);
								i.putExtras(bundle);
								i.putExtra(
										"pos",
										pos);
								startActivity(i);
								getActivity().finish();
							}
						} else {
							Bundle bundle = new Bundle();
							Intent i = new Intent(
									getActivity(),
									DetailCollection.class);
							i.putExtras(bundle);
							i.putExtra(
									"pos",
									pos);
							startActivity(i);
							getActivity().finish();
						}

					}else
					{
						// After an ad has been shown, another one is offered only when the view
						// count equals exactly 4; any other count navigates directly. This branch
						// loads no new ad, so it relies on the instance loaded after the first
						// show.
						if(((Main) getActivity()
								.getApplication()).getViewCount()==4)
						{
							if (interstitial != null) {
								if (interstitial.isLoaded()) {
									interstitial.show();
									interstitial
											.setAdListener(new AdListener() {

												@Override
												public void onAdClosed() {
													super.onAdClosed();
													Bundle bundle = new Bundle();
													Intent i = new Intent(
															getActivity(),
															DetailCollection.class);
													i.putExtras(bundle);
													i.putExtra(
															"pos",
															pos);
													startActivity(i);
												}

											});
									((Main) getActivity()
											.getApplication()).setAdShown(true);
	
								} else {
									Bundle bundle = new Bundle();
									Intent i = new Intent(
											getActivity(),
											DetailCollection.class);
									i.putExtras(bundle);
									i.putExtra(
											"pos",
											pos);
									startActivity(i);
								}
							} else {
								Bundle bundle = new Bundle();
								Intent i = new Intent(
										getActivity(),
										DetailCollection.class);
								i.putExtras(bundle);
								i.putExtra(
										"pos",
										pos);
								startActivity(i);
							}
						}else
						{
							Bundle bundle = new Bundle();
							Intent i = new Intent(
									getActivity(),
									DetailCollection.class);
							i.putExtras(bundle);
							i.putExtra(
									"pos",
									pos);
							startActivity(i);
						}
					}
					}
				
			});
		}else
		{
			rootView = inflater.inflate(R.layout.feed_list, container,
					false);
			lv = (ListView) rootView.findViewById(R.id.listView);
		    lv.setVerticalFadingEdgeEnabled(true);
		    adapter = new CustomListAdapter(getActivity());
		    lv.setAdapter(adapter);
		    
		    // Same decision tree as the grid handler, except that the hosting activity is never
		    // finished.
		    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					final int pos =arg2;
					((Main) getActivity().getApplication()).increaseViewCount();
					if(!((Main) getActivity().getApplication()).getAdShown()){
						if (interstitial != null) {
							if (interstitial.isLoaded()) {
								interstitial.show();
								interstitial
										.setAdListener(new AdListener() {

											@Override
											public void onAdClosed() {
												super.onAdClosed();
												Bundle bundle = new Bundle();
												Intent i = new Intent(
														getActivity(),
														DetailCollection.class);
												i.putExtras(bundle);
												i.putExtra(
														"pos",
														pos);
												startActivity(i);
											}

										});
								((Main) getActivity()
										.getApplication()).setAdShown(true);
								int resultCode = GooglePlayServicesUtil
										.isGooglePlayServicesAvailable(getActivity());
								if (resultCode == ConnectionResult.SUCCESS) {
									// Google Play services is available
									interstitial = new InterstitialAd(getActivity());
									interstitial.setAdUnitId(getResources().getString(R.string.interunitid));
									// Create ad request.
									AdRequest adRequest = new AdRequest.Builder().build();
									// Begin loading your interstitial.
									interstitial.loadAd(adRequest);
								} else {
									int requestCode = 10;
									Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode,
											getActivity(), requestCode);
									dialog.show();
								}
							} else {
								Bundle bundle = new Bundle();
								Intent i = new Intent(
										getActivity(),
										DetailCollection.class);
								i.putExtras(bundle);
								i.putExtra(
										"pos",
										pos);
								startActivity(i);
							}
						} else {
							Bundle bundle = new Bundle();
							Intent i = new Intent(
									getActivity(),
									DetailCollection.class);
							i.putExtras(bundle);
							i.putExtra(
									"pos",
									pos);
							startActivity(i);
						}

					}else
					{
						if(((Main) getActivity()
								.getApplication()).getViewCount()==4)
						{
							if (interstitial != null) {
								if (interstitial.isLoaded()) {
									interstitial.show();
									interstitial
											.setAdListener(new AdListener() {

												@Override
												public void onAdClosed() {
													super.onAdClosed();
													Bundle bundle = new Bundle();
													Intent i = new Intent(
															getActivity(),
															DetailCollection.class);
													i.putExtras(bundle);
													i.putExtra(
															"pos",
															pos);
													startActivity(i);
												}

											});
									((Main) getActivity()
											.getApplication()).setAdShown(true);
	
								} else {
									Bundle bundle = new Bundle();
									Intent i = new Intent(
											getActivity(),
											DetailCollection.class);
									i.putExtras(bundle);
									i.putExtra(
											"pos",
											pos);
									startActivity(i);
								}
							} else {
								Bundle bundle = new Bundle();
								Intent i = new Intent(
										getActivity(),
										DetailCollection.class);
								i.putExtras(bundle);
								i.putExtra(
										"pos",
										pos);
								startActivity(i);
							}
						}else
						{
							Bundle bundle = new Bundle();
							Intent i = new Intent(
									getActivity(),
									DetailCollection.class);
							i.putExtras(bundle);
							i.putExtra(
									"pos",
									pos);
							startActivity(i);
						}
					}
					}
				
			});
			// The banner ad exists only in the phone layout.
			int resultCode = GooglePlayServicesUtil
					.isGooglePlayServicesAvailable(getActivity());
			if (resultCode == ConnectionResult.SUCCESS) {
				// Google Play services is available
				adView = (AdView) rootView.findViewById(R.id.adView);
				
				// Create an ad listener to hide the ad area if the ad is not available.
				AdListener adListener = new AdListener() {
					@Override
					public void onAdFailedToLoad(int errorCode) {
						super.onAdFailedToLoad(errorCode);
						// GONE removes the banner from the layout, so a failed ad leaves no empty
						// strip.
						adView.setVisibility(View.GONE);
					}
				};
				adView.setAdListener(adListener);

				// Initiate a generic request to load the banner ad.
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
			} else {
				int requestCode = 10;
				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode,
						getActivity(), requestCode);
				dialog.show();
			}
		}
		
		return rootView;
	}
	
	@Override
	public void onPause() {
	  super.onPause();
	  // adView is null on tablets or when Play services was missing, so both cases skip this.
	  if (adView != null) {
	    adView.pause();
	  }
	}
	
	/** Called when the fragment is resumed */
	@Override
	public void onResume() {
	  super.onResume();
	  if (adView != null) {
	    adView.resume();
	  }
	}

	/** Called when the fragment is destroyed */
	@Override
	public void onDestroy() {
	  super.onDestroy();
	  if (adView != null) {
	    adView.destroy();
	  }
	}
	
	/**
	 * Builds one row per feed item; getItem returns the position itself, and rows read their data
	 * from feed.getItem.
	 */
	class CustomListAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater;
		public DrawableBackgroundDownloader image;

		public CustomListAdapter(FragmentActivity a) {
			layoutInflater = (LayoutInflater) a
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passes a larger pair of thumbnail dimensions to the downloader on tablets than on
			// phones.
			if(isTablet(a))
				image = new DrawableBackgroundDownloader(a,240,180);
				else
					image = new DrawableBackgroundDownloader(a,100,75);
			
		}

		@Override
		public int getCount() {
			// Read from the current feed on each call, so swapping feed and notifying changes the
			// row count.
			return feed.getItemCount();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View listItem, ViewGroup parent) {
			// Recycled rows are reused as they are and only new rows are inflated; the layout
			// chosen must match the ids looked up below.
			if (listItem == null){
				if(isTablet(getActivity()))
				listItem = layoutInflater.inflate(R.layout.list_item_tablet, null);
				else
				
					listItem = layoutInflater.inflate(R.layout.list_item, null);
			
			}

			ImageView iv = (ImageView) listItem
					.findViewById(R.id.thumbnail);
			TextView tvTitle = (TextView) listItem
					.findViewById(R.id.title);
			TextView tvDate = (TextView) listItem
					.findViewById(R.id.date);

			// Passes the item's image value and the row's thumbnail view to the downloader, with
			// null as the third argument.
			image.loadDrawable(
					feed.getItem(position).getImage(),
					iv, null);
			
			// Set title into TextView
			tvTitle.setText(feed.getItem(position).getTitle());
			// The date is filled only in the phone layout. If parsing fails, the stack trace is
			// printed and the date view is cleared.
			if(!isTablet(getActivity())){
				try {
					// An item without a date gives "null", which fails to parse like any other bad date.
					Date pubDate = dateFormat2.parse(String.valueOf(feed.getItem(position).getDate()));
					tvDate.setText(getTimeAgo(pubDate.getTime(), getActivity()));
				} catch (ParseException e) {
					e.printStackTrace();
					tvDate.setText("");
				}
			}
			return listItem;
		}

	}
	
	/**
	 * Fetches a feed page on a worker thread by building a URL from the feed's base URL, parsing
	 * it with the SAXStandard handler and storing the result in feedupdate; onPostExecute then
	 * applies it on the UI thread.
	 */
	private class AsyncLoadXMLFeed extends AsyncTask<Void, Void, Void> {
		private int number;
		public void initialize(int pagenumber){
			number=pagenumber;
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// With index 1 this yields the feed URL plus "&start-index=1"; the "&" assumes the
				// feed URL already carries a query string.
				String tempurl = feed.getFeedURL() + "&start-index="
						+ (index);
				URL rssUrl = new URL(tempurl);
				SAXParserFactory mySAXParserFactory = SAXParserFactory
						.newInstance();
				SAXParser mySAXParser = mySAXParserFactory.newSAXParser();
				XMLReader myXMLReader = mySAXParser.getXMLReader();
				SAXStandard myRSSHandler = new SAXStandard();
				myXMLReader.setContentHandler(myRSSHandler);
				InputSource myInputSource = new InputSource(
						rssUrl.openStream());
				myXMLReader.parse(myInputSource);

				feedupdate = myRSSHandler.getFeed();
				// Copies the base URL onto the new feed so the next fetch starts from the same
				// base.
				feedupdate.setFeedURL(feed.getFeedURL());
			} catch (MalformedURLException e) {
				// Each failure is only printed, and feedupdate keeps its previous value.
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Only a page with items replaces the shown feed; an empty result leaves the current
			// rows in place. The view that exists is then scrolled back to the top.
			if (feedupdate.getItemCount() > 0) {
				feed =feedupdate;
				adapter.notifyDataSetChanged();
				if(isTablet(getActivity()))
				{
				gv.setSelection(0);
				}else
				{
					lv.setSelection(0);
				}
			}
		}
	}
	
	public static boolean isTablet(Context context) {
		// Masks the screen size bits and compares them with SCREENLAYOUT_SIZE_LARGE, so both large
		// and xlarge screens count as tablets.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static String getTimeAgo(long time, Context ctx) {
		// Treat values below this threshold as seconds rather than milliseconds
		if (time < 1000000000000L) {
			time *= 1000;
		}

		long now = System.currentTimeMillis();
		// Times in the future or at or below zero return null, which getView passes straight to
		// setText.
		if (time > now || time <= 0) {
			return null;
		}

		final long diff = now - time;
		// Worked cases: 30 minutes gives "30 minutes ago", 70 minutes gives "an hour ago", 100
		// minutes gives "1 hour ago", 5 hours gives "5 hours ago", 30 hours gives "yesterday" and
		// 72 hours gives "3 days ago".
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
	@Override
	public void onClick(View v) {
	}
}
