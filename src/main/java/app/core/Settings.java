/*
 * Screen for switching update notifications on or off and choosing a colour theme, with both saved
 * as strings in the app-named SharedPreferences file. onCreate loads the saved values into the
 * checkbox and radio buttons, then adds listeners that write changes back. Red applies at once,
 * while Blue, Green and Black apply only when their "Theme...Unlocked" flag is "Yes". A locked
 * choice offers a rewarded video: loadRewardedVideoAd starts the load, onRewardedVideoAdLoaded
 * shows it, onRewarded unlocks whichever radio button is still checked, and
 * onRewardedVideoAdClosed puts the selection back to the saved theme. The ad object follows this
 * activity's resume, pause and destroy calls.
 */
package app.core;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import app.parser.RSSFeed;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import freefallapps.computer.games.news.R;

/**
 * The activity is its own rewarded video listener, so every ad callback below runs here and reads
 * the radio buttons' current checked state to decide what to do.
 */
public class Settings extends AppCompatActivity implements RewardedVideoAdListener {
    /**
     * Replaced in onCreate by the "feed0" extra, just as pos and source are filled from the "pos"
     * and "source" extras.
     */
    RSSFeed feed = new RSSFeed();
    int pos;
    String source;
    CheckBox chkNotify;
    RadioGroup rgTheme;
    RadioButton rbThemeRed, rbThemeBlue, rbThemeGreen, rbThemeBlack;

    /**
     * One rewarded ad serves all three locked themes; which theme it unlocks is decided only when
     * onRewarded runs.
     */
    private RewardedVideoAd mAd;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView so the inflated views use the chosen theme's
        // styles.
        final Main main = ((Main)getApplication());
        this.setTheme(main.getChosenTheme());
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getSupportActionBar().setTitle(this.getResources().getString(R.string.title_settings));
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().show();
        setContentView(R.layout.settings);

        // The listener is attached before any load, so the loaded, rewarded and closed events all
        // come back to this activity.
        mAd = MobileAds.getRewardedVideoAdInstance(this);
        mAd.setRewardedVideoAdListener(this);

        // The launching intent must carry extras; if getExtras() returned null, this line would
        // throw.
        feed = (RSSFeed)this.getIntent().getExtras().get("feed0");
        source = this.getIntent().getExtras().getString("source");
        pos = this.getIntent().getExtras().getInt("pos");
        overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);

        chkNotify = (CheckBox) findViewById(R.id.chkNotify);
        rgTheme = (RadioGroup) findViewById(R.id.rgTheme);
        rbThemeRed = (RadioButton) findViewById(R.id.rbThemeRed);
        rbThemeBlue = (RadioButton) findViewById(R.id.rbThemeBlue);
        rbThemeGreen = (RadioButton) findViewById(R.id.rbThemeGreen);
        rbThemeBlack = (RadioButton) findViewById(R.id.rbThemeBlack);
        //Show the saved preference data
        final SharedPreferences settings = this.getSharedPreferences(this.getResources().getString(R.string.app_name), MODE_PRIVATE);
        // A missing key reads as "Yes", so notifications start enabled; any stored value other
        // than exactly "Yes" leaves the box unchecked.
        String notifyUpdates = settings.getString("notifyUpdates", "Yes");

        if (notifyUpdates.equals("Yes"))
        {
            chkNotify.setChecked(true);
        }
        else
        {
            chkNotify.setChecked(false);
        }

        // The comparison ignores case, and any value that is not recognised falls through to Red.
        // For example, a stored "green" checks Green, and "Purple" checks Red.
        String strTheme = settings.getString("theme", "Red");
        if(strTheme.equalsIgnoreCase("Black"))
            rbThemeBlack.setChecked(true);
        else if(strTheme.equalsIgnoreCase("Blue"))
            rbThemeBlue.setChecked(true);
        else if(strTheme.equalsIgnoreCase("Green"))
            rbThemeGreen.setChecked(true);
        else
            rbThemeRed.setChecked(true);

        // A click listener reacts only to user taps, so the setChecked calls above do not write
        // the preference back.
        chkNotify.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                //is chkNotify enabled?
                if(((CheckBox)v).isChecked())
                {
                    final SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // commit() writes synchronously, so "Yes" is stored before the service is
                    // started on the next line.
                    editor.putString("notifyUpdates", "Yes");
                    editor.commit();
                    startService(new Intent(getApplicationContext(), CheckFeedUpdates.class));
                    Toast.makeText(getApplicationContext(), "Notifications enabled!", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    final SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // "No" is written first so the choice persists even though the alarm and
                    // notification cleanup follows.
                    editor.putString("notifyUpdates", "No");
                    editor.commit();
                    Toast.makeText(getApplicationContext(), "Notifications disabled!", Toast.LENGTH_SHORT).show();
                    AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
                    Intent i = new Intent(getApplicationContext(), CheckFeedUpdates.class);
                    // alarm.cancel removes any alarm whose PendingIntent matches this one, meaning
                    // the same service intent and request code 0. FLAG_CANCEL_CURRENT also cancels
                    // an existing matching PendingIntent before a new one is created.
                    PendingIntent pending = PendingIntent.getService(getApplicationContext(), 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
                    alarm.cancel(pending);

                    NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // cancelAll clears every notification this app has posted, not only the feed
                    // ones.
                    nMgr.cancelAll();
                }
            }
        });

        // This runs on every change of the checked button, including the programmatic setChecked
        // calls in the "No" handlers and in onRewardedVideoAdClosed. Restoring a saved, unlocked
        // theme therefore goes through a matching branch again and recreates the activity. The
        // setChecked calls in onCreate happen before this listener is attached, so they do not
        // trigger it.
        rgTheme.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The editor is committed only in the Red and unlocked branches; a locked choice
                // leaves the preferences unchanged.
                final SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // The branch is chosen from isChecked() on each button rather than from checkedId.
                if(rbThemeRed.isChecked()) {
                    editor.putString("theme", "Red");
                    // recreate() destroys and rebuilds this activity, so onCreate runs again and
                    // calls setTheme before inflating the layout.
                    getApplication().setTheme(R.style.ThemeRed);
                    editor.commit();
                    recreate();
                    Main main = (Main) getApplication();
                    // Both update flags are raised on the shared Main object so the other screens
                    // that read them see that the theme changed.
                    main.setUpdateDetailCollection(true);
                    main.setUpdateListCollection(true);
                }
                else if(rbThemeBlue.isChecked()) {
                    // The unlock flag is the string "Yes"; a missing key reads as "No", which
                    // means locked.
                    String blueUnlock = settings.getString("ThemeBlueUnlocked", "No");
                    if(blueUnlock.equals("Yes")) {
                        editor.putString("theme", "Blue");
                        getApplication().setTheme(R.style.ThemeBlue);
                        editor.commit();
                        recreate();
                        Main main = (Main) getApplication();
                        main.setUpdateDetailCollection(true);
                        main.setUpdateListCollection(true);
                    }
                    else {
                        // setup the alert builder
                        AlertDialog.Builder alert = new AlertDialog.Builder(Settings.this);
                        alert.setTitle("Unlock");
                        alert.setMessage("Do you want to unlock the Blue theme by watching a short ad?");
                        // add a button
                        // Accept Button Listener
                        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // loadAd is asynchronous; the ad is shown later from
                                // onRewardedVideoAdLoaded. Blue stays checked in the meantime so
                                // that onRewarded knows which theme to unlock.
                                loadRewardedVideoAd();
                                dialog.dismiss();
                            }
                        });
                        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Declining re-checks the button for the saved theme, which
                                // re-enters the change listener. For example, with a saved "Red",
                                // Red becomes checked and the Red branch commits and recreates.
                                String strTheme = settings.getString("theme", "Red");
                                if(strTheme.equalsIgnoreCase("Black"))
                                    rbThemeBlack.setChecked(true);
                                else if(strTheme.equalsIgnoreCase("Blue"))
                                    rbThemeBlue.setChecked(true);
                                else if(strTheme.equalsIgnoreCase("Green"))
                                    rbThemeGreen.setChecked(true);
                                else
                                    rbThemeRed.setChecked(true);
                                dialog.dismiss();
                            }
                        });
                        alert.show();
                    }
                }
                else if(rbThemeGreen.isChecked()) {
                    // Same flow as Blue, keyed on "ThemeGreenUnlocked".
                    String greenUnlock = settings.getString("ThemeGreenUnlocked", "No");
                    if(greenUnlock.equals("Yes")) {
                        editor.putString("theme", "Green");
                        getApplication().setTheme(R.style.ThemeGreen);
                        editor.commit();
                        recreate();
                        Main main = (Main) getApplication();
                        main.setUpdateDetailCollection(true);
                        main.setUpdateListCollection(true);
                    }
                    else {
                        // setup the alert builder
                        AlertDialog.Builder alert = new AlertDialog.Builder(Settings.this);
                        alert.setTitle("Unlock");
                        alert.setMessage("Do you want to unlock the Green theme by watching a short ad?");
                        // add a button
                        // Accept Button Listener
                        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Green stays checked while the ad loads, so onRewarded unlocks
                                // Green.
                                loadRewardedVideoAd();
                                dialog.dismiss();
                            }
                        });
                        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Puts the selection back to the saved theme, as the Blue "No"
                                // handler does.
                                String strTheme = settings.getString("theme", "Red");
                                if(strTheme.equalsIgnoreCase("Black"))
                                    rbThemeBlack.setChecked(true);
                                else if(strTheme.equalsIgnoreCase("Blue"))
                                    rbThemeBlue.setChecked(true);
                                else if(strTheme.equalsIgnoreCase("Green"))
                                    rbThemeGreen.setChecked(true);
                                else
                                    rbThemeRed.setChecked(true);
                                dialog.dismiss();
                            }
                        });
                        alert.show();
                    }

                }
                else if(rbThemeBlack.isChecked()) {
                    // Same flow as Blue, keyed on "ThemeBlackUnlocked".
                    String blackUnlock = settings.getString("ThemeBlackUnlocked", "No");
                    if(blackUnlock.equals("Yes")) {
                        editor.putString("theme", "Black");
                        getApplication().setTheme(R.style.ThemeBlack);
                        editor.commit();
                        recreate();
                        Main main = (Main) getApplication();
                        main.setUpdateDetailCollection(true);
                        main.setUpdateListCollection(true);
                    }
                    else {
                        // setup the alert builder
                        AlertDialog.Builder alert = new AlertDialog.Builder(Settings.this);
                        alert.setTitle("Unlock");
                        alert.setMessage("Do you want to unlock the Black theme by watching a short ad?");
                        // add a button
                        // Accept Button Listener
                        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Black stays checked while the ad loads, so onRewarded unlocks
                                // Black.
                                loadRewardedVideoAd();
                                dialog.dismiss();
                            }
                        });
                        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Puts the selection back to the saved theme, as the Blue "No"
                                // handler does.
                                String strTheme = settings.getString("theme", "Red");
                                if(strTheme.equalsIgnoreCase("Black"))
                                    rbThemeBlack.setChecked(true);
                                else if(strTheme.equalsIgnoreCase("Blue"))
                                    rbThemeBlue.setChecked(true);
                                else if(strTheme.equalsIgnoreCase("Green"))
                                    rbThemeGreen.setChecked(true);
                                else
                                    rbThemeRed.setChecked(true);
                                dialog.dismiss();
                            }
                        });
                        alert.show();
                    }
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // android.R.id.home is the Up arrow enabled in onCreate; pressing it finishes this screen
        // and returns to whatever launched it.
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default: return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Takes the ad unit ID from a string resource. The method returns nothing: success arrives
     * later through onRewardedVideoAdLoaded and failure through onRewardedVideoAdFailedToLoad.
     */
    private void loadRewardedVideoAd() {
        mAd.loadAd(getString(R.string.rewardedunitid),
                new AdRequest.Builder().build());
    }


    @Override
    public void onRewardedVideoAdLoaded() {
        // Shows the ad only if the load actually completed; otherwise it reports the failure with
        // a toast.
        if(mAd.isLoaded()) {
            mAd.show();
        }
        else
            Toast.makeText(this, "Ad failed to load", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    /**
     * Runs when the ad is dismissed, whether or not a reward was earned. If onRewarded has already
     * committed the new theme, the saved value equals the unlocked choice. Otherwise the selection
     * falls back to the previous theme.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        //Restore the selection of the saved theme
        final SharedPreferences settings = this.getSharedPreferences(this.getResources().getString(R.string.app_name), MODE_PRIVATE);
        String strTheme = settings.getString("theme", "Red");
        if(strTheme.equalsIgnoreCase("Black"))
            rbThemeBlack.setChecked(true);
        else if(strTheme.equalsIgnoreCase("Blue"))
            rbThemeBlue.setChecked(true);
        else if(strTheme.equalsIgnoreCase("Green"))
            rbThemeGreen.setChecked(true);
        else
            rbThemeRed.setChecked(true);
    }

    @Override
    public void onRewarded(RewardItem reward) {
        final SharedPreferences settings = this.getSharedPreferences(this.getResources().getString(R.string.app_name), MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if(rbThemeBlue.isChecked()) {
            // The unlock flag and the new theme go into the same commit, so both are stored
            // together before recreate().
            editor.putString("ThemeBlueUnlocked", "Yes");
            editor.putString("theme", "Blue");
            getApplication().setTheme(R.style.ThemeBlue);
            editor.commit();
            recreate();
            Main main = (Main) getApplication();
            main.setUpdateDetailCollection(true);
            main.setUpdateListCollection(true);
        }
        else if(rbThemeGreen.isChecked()) {
            editor.putString("ThemeGreenUnlocked", "Yes");
            editor.putString("theme", "Green");
            getApplication().setTheme(R.style.ThemeGreen);
            editor.commit();
            recreate();
            Main main = (Main) getApplication();
            main.setUpdateDetailCollection(true);
            main.setUpdateListCollection(true);
        }
        else if(rbThemeBlack.isChecked()) {
            editor.putString("ThemeBlackUnlocked", "Yes");
            editor.putString("theme", "Black");
            getApplication().setTheme(R.style.ThemeBlack);
            editor.commit();
            recreate();
            Main main = (Main) getApplication();
            main.setUpdateDetailCollection(true);
            main.setUpdateListCollection(true);
        }
        // The toast is shown after the branches no matter which one matched.
        Toast.makeText(this, "Theme unlocked!", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    @Override
    public void onResume() {
        // The ad is paused and resumed together with the activity, and destroyed with it so its
        // resources are released.
        mAd.resume();
        super.onResume();
    }

    @Override
    public void onPause() {
        mAd.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mAd.destroy();
        super.onDestroy();
    }
}
