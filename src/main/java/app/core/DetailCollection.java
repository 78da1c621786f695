/*
 * Shows the master feed held by the application object as swipeable pages, one DetailFragment per
 * item, each given only its index in a "pos" argument. The pager opens at the index the starting
 * intent carries. The theme comes from the application before anything is built. onResume rebuilds
 * the screen once when the application's update flag is set. Up returns to ListCollection, and the
 * other menu items go to ListCollection.handleMenuItem.
 */
package app.core;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import app.parser.RSSFeed;
import app.viewpager.DetailFragment;

import freefallapps.computer.games.news.R;

/**
 * One page per item of the master feed, opened at the "pos" extra; swiping shows the neighbours.
 */
public class DetailCollection extends AppCompatActivity {
	ViewPager pager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Main main = ((Main)getApplication());
		// Set before super.onCreate and setContentView, so the views are inflated with the chosen
		// theme.
		setTheme(main.getChosenTheme());
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.detail_collection);
		final RSSFeed feed = main.getMasterFeed();
		pager = (ViewPager) findViewById(R.id.pager);
		// FragmentStatePagerAdapter drops far pages and rebuilds them from their arguments, so a
		// page carries nothing but its index.
		pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				DetailFragment fragment = new DetailFragment();
				Bundle args = new Bundle();
				args.putInt("pos", position);
				fragment.setArguments(args);
				return fragment;
			}
			@Override
			public int getCount() {
				return feed.getItemCount();
			}
		});
		// A missing extra opens the first page, index 0.
		pager.setCurrentItem(getIntent().getIntExtra("pos", 0));
	}
	@Override
	protected void onResume() {
		super.onResume();
		Main main = ((Main)getApplication());
		if (main.getUpdateDetailCollection()) {
			// The flag is cleared before recreate because the new instance runs onResume too and
			// would otherwise recreate again without end.
			main.setUpdateDetailCollection(false);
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
		if (item.getItemId() == android.R.id.home) {
			// On tablets the list finished when it opened this screen, so it is started again.
			Intent list = new Intent(this, ListCollection.class);
			list.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(list);
			finish();
			return true;
		}
		// The screen name tells Settings where it was opened from. Unhandled items fall back to
		// the default handling.
		return ListCollection.handleMenuItem(this, item, "detailcollection") || super.onOptionsItemSelected(item);
	}
}
