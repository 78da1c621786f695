/*
 * Hosts the main list as a ListFragment built from the application's master feed, under the theme
 * read from the application. onResume rebuilds the screen when the application's list flag is set.
 * The static handleMenuItem serves the shared action bar menu here and in DetailCollection: it
 * starts Settings with the caller's source name, or sends a view intent for a URL from the string
 * resources.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import app.viewpager.ListFragment;

import freefallapps.computer.games.news.R;

/**
 * The app's main screen: the merged feed as a list (a grid on tablets).
 */
public class ListCollection extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Main main = ((Main)getApplication());
		setTheme(main.getChosenTheme());
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
		setContentView(R.layout.list_collection);
		// On a restore the fragment manager brings back the earlier fragment, so adding another
		// would stack a second list in the container.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, ListFragment.newInstance(main.getMasterFeed())).commit();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Settings sets the flag after a theme change; the screen is rebuilt to show it.
		Main main = ((Main)getApplication());
		if (main.getUpdateListCollection()) {
			// Cleared before recreate, else the new instance's onResume would see the flag and
			// recreate again.
			main.setUpdateListCollection(false);
			recreate();
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.action_bar_main, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return handleMenuItem(this, item, "listcollection") || super.onOptionsItemSelected(item);
	}

	/**
	 * The action_bar_main items, as DetailFull handles them; source tells Settings which screen
	 * opened it.
	 */
	static boolean handleMenuItem(Activity activity, MenuItem item, String source) {
		// Returns true only for the three items it handles, so each caller passes others, such as
		// Up, to its superclass.
		switch (item.getItemId()) {
			case R.id.action_settings:
				Intent intentsettings = new Intent(activity, Settings.class);
				intentsettings.putExtra("source", source);
				activity.startActivity(intentsettings);
				// overridePendingTransition has to follow startActivity to apply to that
				// transition.
				activity.overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
				return true;
			case R.id.action_otherapps:
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getResources().getString(R.string.authorurl))));
				return true;
			case R.id.action_rate:
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getResources().getString(R.string.appurl1))));
				return true;
			default:
				return false;
		}
	}
}
