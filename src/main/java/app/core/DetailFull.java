/*
 * Shows a full web page for an article inside the app. The launching intent's extras carry the
 * page address under "url", which loads in a WebView with JavaScript on and single-column layout.
 * A progress bar stays visible until the first page-finished callback hides it. The theme comes
 * from the Application object before the activity is created. The action bar menu opens Settings,
 * opens two external links, or goes back.
 */
package app.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import freefallapps.computer.games.news.R;

public class DetailFull extends AppCompatActivity{
	WebView desc;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Main main = ((Main)getApplication());
		// The theme must be set before super.onCreate and setContentView, or the views won't use
		// it.
		setTheme(main.getChosenTheme());
		super.onCreate(savedInstanceState);
		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setTitle(getResources().getString(R.string.app_name));
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.show();
        setContentView(R.layout.detail_full_content);
        overridePendingTransition(R.anim.slideinfromright,R.anim.slideouttoleft);

        final ScrollView sv=(ScrollView)findViewById(R.id.sv);
        final ProgressBar pb=(ProgressBar)findViewById(R.id.progressBar);
		sv.setVerticalFadingEdgeEnabled(true);
        Bundle bundle = getIntent().getExtras();
        // Precondition: the intent must have extras; getExtras returns null otherwise.
        String url=bundle.getString("url");
        desc=(WebView)findViewById(R.id.desc);
        // Setting a WebViewClient keeps link clicks inside this WebView instead of handing them to
        // a browser.
        desc.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                // Can fire more than once, for example on redirects; hiding an already gone view
                // has no effect.
                pb.setVisibility(View.GONE);
            }
        });
        WebSettings ws=desc.getSettings();
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        ws.setJavaScriptEnabled(true);
        desc.loadUrl(url);
    }
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.action_bar_main, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
	    	case R.id.action_settings:
                Bundle bundle = new Bundle();
                // Tells Settings which screen opened it.
                bundle.putString("source", "detailcollection");
                Intent intentsettings= new Intent(DetailFull.this, Settings.class);
                intentsettings.putExtras(bundle);
                startActivity(intentsettings);
                overridePendingTransition(R.anim.slideinfromright,R.anim.slideouttoleft);
	        return true;
	    	
	    	case R.id.action_otherapps:
                Intent seemore = new Intent(Intent.ACTION_VIEW);
		        seemore.setData(Uri.parse(getResources().getString(R.string.authorurl)));
		        startActivity(seemore);		
	        return true;
	    	
	    	case R.id.action_rate:
	    		Intent rate = new Intent(Intent.ACTION_VIEW);
                    rate.setData(Uri.parse(getResources().getString(R.string.appurl1)));
                    startActivity(rate);
	    	return true;

    // The up arrow enabled in onCreate simply closes this screen.
    case android.R.id.home:
        finish();
        return true;

	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
}
