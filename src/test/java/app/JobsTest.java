/*
 * Runs each user-facing job end to end under Robolectric. AppHost starts the splash on local feed
 * files, catches the activity it launches and builds that activity from the intent, so the app's
 * classes hand data to each other through real intents. The helpers pick out the list rows, tap a
 * row to reach DetailCollection, find the page now in view and open Settings through the menu.
 * Tests share the application object and its preferences, which Robolectric resets before each
 * test, so each test sets up the state it checks.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import app.core.CheckFeedUpdates;
import app.core.DetailCollection;
import app.core.DetailFull;
import app.core.ListCollection;
import app.core.Main;
import app.core.Settings;
import app.core.SplashActivity;
import app.parser.RSSFeed;
import app.parser.RSSItem;

import freefallapps.computer.games.news.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** One test for each job of the app, run as the app joins its classes. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * These are the default feed files, or the files named by the feeds property. Several tests
     * assert their exact items, so a different set makes those tests fail.
     */
    final String[] feeds = AppHost.feeds();

    static Main main() {
        return (Main) AppHost.app();
    }

    static SharedPreferences prefs() {
        // This is the preferences file that the app's settings are expected to use. Tests write it
        // to set state and read it to check it.
        return AppHost.app().getSharedPreferences("Game News", Context.MODE_PRIVATE);
    }

    static ListView rows(ListCollection list) {
        return (ListView) list.findViewById(R.id.listView);
    }

    /** Taps row pos of the list and opens the detail screen from the intent that the list sent. */
    static ActivityController<DetailCollection> openDetail(ListCollection list, int pos) throws InterruptedException {
        ListView rows = rows(list);
        // Position and id are both pos. getChildAt only reaches rows that are laid out, so pos
        // must be on screen.
        rows.performItemClick(rows.getChildAt(pos), pos, pos);
        // The list only sends an intent, and nothing opens DetailCollection until this helper
        // builds it, so the "pos" extra is checked on the way.
        Intent intent = AppHost.nextActivity();
        assertEquals(pos, intent.getIntExtra("pos", -1));
        ActivityController<DetailCollection> detail = Robolectric.buildActivity(DetailCollection.class, intent).setup();
        // Gives the page's image download time to post its result to the main looper.
        AppHost.settle();
        return detail;
    }

    static View page(DetailCollection detail) {
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // ViewPager keeps its neighbour pages as children too. The visible page is the child
            // whose left edge matches the current scroll offset.
            if (page.getLeft() - pager.getScrollX() == 0) {
                return page;
            }
        }
        throw new AssertionError("no page in view");
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static Settings openSettings(android.app.Activity from) throws InterruptedException {
        shadowOf(from).clickMenuItem(R.id.action_settings);
        // Settings is built from the intent the menu sent, so it receives the source extra.
        return Robolectric.buildActivity(Settings.class, AppHost.nextActivity()).setup().get();
    }

    @Test
    public void loadTheNews() throws Exception {
        // Nonzero values are set first, so the asserts show that the splash resets both.
        main().setViewCount(3);
        main().setAdShown(true);
        AppHost.splash(feeds);
        assertEquals(0, main().getViewCount());
        assertFalse(main().getAdShown());
        assertEquals(ListCollection.class.getName(), AppHost.nextActivity().getComponent().getClassName());
        RSSFeed master = main().getMasterFeed();
        // Four items come from the three default files. Item 3 comes from an Atom entry, so both
        // formats are checked to fill the same fields.
        assertEquals(4, master.getItemCount());
        RSSItem rss = master.getItem(0);
        assertEquals("Space trading sim leaves early access", rss.getTitle());
        assertEquals("https://news.invalid/one/space-trading-sim/", rss.getLink());
        assertEquals("<p>The long beta is over.</p>", rss.getDescription());
        // The date is compared as the feed's raw text, unparsed.
        assertEquals("Tue, 15 Dec 2026 18:00:00 +0000", rss.getDate());
        assertEquals("file:stubs/feeds/blue.png", rss.getImage());
        assertEquals("Racing sequel shows its first track", master.getItem(2).getTitle());
        RSSItem atom = master.getItem(3);
        assertEquals("Handheld console gets a price cut", atom.getTitle());
        assertEquals("https://news.invalid/three/price-cut", atom.getLink());
        assertEquals("Cheaper from Friday in every region.", atom.getDescription());
        assertEquals("2026-12-11T08:15:00.000+0000", atom.getDate());
        assertEquals("file:stubs/feeds/blue.png", atom.getImage());
    }

    @Test
    public void noConnectionOffersExit() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network info for either type, the splash is expected to treat the device as
        // offline and offer to exit instead of loading.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        SplashActivity splash = AppHost.splash(feeds).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unable to reach server, \nplease check your internet connectivity.", shadowOf(dialog).getMessage().toString());
        // The positive button is expected to finish the splash.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertTrue(splash.isFinishing());
    }

    /**
     * The German locale qualifier shows that the time-ago label stays the same whatever the device
     * language is.
     */
    @Test
    @Config(qualifiers = "de")
    public void browseTheList() throws Exception {
        // Each item is three days and a minute old, so the label falls inside "3 days ago" and not
        // on an edge.
        String feed = Feeds.rss("a", 2, TimeUnit.DAYS.toMillis(3) + 60000);
        ListView rows = rows(AppHost.launch(new String[] {feed, feed, feed}).get());
        // Three copies of one two-item file give six rows, so repeated items are not dropped in
        // the merge.
        assertEquals(6, rows.getAdapter().getCount());
        View row = rows.getChildAt(1);
        assertEquals("a 1", text(row, R.id.title));
        assertEquals("3 days ago", text(row, R.id.date));
        BitmapDrawable thumbnail = (BitmapDrawable) ((ImageView) row.findViewById(R.id.thumbnail)).getDrawable();
        // Phone rows get the downloader's scaled size of 100 by 75 pixels.
        assertEquals(100, thumbnail.getBitmap().getWidth());
        assertEquals(75, thumbnail.getBitmap().getHeight());
    }

    @Test
    public void readAnArticleAndSwipe() throws Exception {
        DetailCollection detail = openDetail(AppHost.launch(feeds).get(), 1).get();
        View page = page(detail);
        assertEquals("Puzzle platformer gets a free level pack", text(page, R.id.title));
        // Only the suffix is checked because the day count of the default files grows as time
        // passes.
        assertTrue(text(page, R.id.date).endsWith("days ago"));
        assertNotNull(((ImageView) page.findViewById(R.id.thumbnail)).getDrawable());
        ((ViewPager) detail.findViewById(R.id.pager)).setCurrentItem(2, false);
        // Jumping to page 2 without a smooth scroll, then settling, lets the pager lay it out as
        // the visible page.
        AppHost.settle();
        assertEquals("Racing sequel shows its first track", text(page(detail), R.id.title));
        // Up is expected to start ListCollection and finish this screen.
        shadowOf(detail).clickMenuItem(android.R.id.home);
        assertEquals(ListCollection.class.getName(), AppHost.nextActivity().getComponent().getClassName());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void openTheLinkInTheAppsOwnScreen() throws Exception {
        DetailCollection detail = openDetail(AppHost.launch(feeds).get(), 0).get();
        // Set after launch, because the launch sets this flag to true, as
        // remoteConfigSetsViewInBrowser shows.
        main().setViewInBrowser(false);
        page(detail).findViewById(R.id.buttonview).performClick();
        Intent intent = AppHost.nextActivity();
        assertEquals("https://news.invalid/one/space-trading-sim/", intent.getStringExtra("url"));
        DetailFull full = Robolectric.buildActivity(DetailFull.class, intent).setup().get();
        ProgressBar spinner = (ProgressBar) full.findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        android.webkit.WebView page = (android.webkit.WebView) full.findViewById(R.id.desc);
        assertEquals("https://news.invalid/one/space-trading-sim/", shadowOf(page).getLastLoadedUrl());
        // The shadow WebView never finishes a load itself, so onPageFinished is called by hand to
        // see the spinner hide.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertEquals(View.GONE, spinner.getVisibility());
        shadowOf(full).clickMenuItem(android.R.id.home);
        assertTrue(full.isFinishing());
    }

    @Test
    public void shareTheArticle() throws Exception {
        DetailCollection detail = openDetail(AppHost.launch(feeds).get(), 2).get();
        page(detail).findViewById(R.id.buttonshare).performClick();
        Intent chooser = AppHost.nextActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text is joined with the platform line separator, so the expected string uses
        // it too.
        String nl = System.getProperty("line.separator");
        assertEquals("https://news.invalid/two/racing-sequel" + nl + nl + "Shared via the Game News app "
                + AppHost.app().getString(R.string.appurl2), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theMenu() throws Exception {
        ListCollection list = AppHost.launch(feeds).get();
        Settings settings = openSettings(list);
        assertEquals("Settings", settings.getSupportActionBar().getTitle());
        shadowOf(list).clickMenuItem(R.id.action_otherapps);
        // Other apps and Rate each send a view intent whose data is a URL from the string
        // resources.
        assertEquals(AppHost.app().getString(R.string.authorurl), AppHost.nextActivity().getDataString());
        shadowOf(list).clickMenuItem(R.id.action_rate);
        assertEquals(AppHost.app().getString(R.string.appurl1), AppHost.nextActivity().getDataString());
    }

    @Test
    public void notificationsOffAndOn() throws Exception {
        Settings settings = openSettings(AppHost.launch(feeds).get());
        // The launch starts CheckFeedUpdates, and running it from that exact intent schedules the
        // next alarm.
        Intent service = shadowOf(AppHost.app()).getNextStartedService();
        AppHost.checkUpdates(service, feeds);
        NotificationManager notifications = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A posted notification lets the test see that switching notifications off also clears it.
        notifications.notify(1, new Notification());
        AlarmManager alarms = (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        CheckBox notify = (CheckBox) settings.findViewById(R.id.chkNotify);
        assertTrue(notify.isChecked());
        notify.performClick();
        assertEquals("No", prefs().getString("notifyUpdates", null));
        assertEquals("Notifications disabled!", ShadowToast.getTextOfLatestToast());
        // Switching off is expected to cancel the pending alarm and remove every posted
        // notification.
        assertEquals(null, shadowOf(alarms).getNextScheduledAlarm());
        assertEquals(0, shadowOf(notifications).size());
        AppHost.splash(feeds);
        // With notifications off, a new splash is expected to stop the service.
        assertEquals(service.getComponent(), shadowOf(AppHost.app()).getNextStoppedService().getComponent());
        // Switching back on is expected to start the service again.
        notify.performClick();
        assertEquals("Yes", prefs().getString("notifyUpdates", null));
        assertEquals("Notifications enabled!", ShadowToast.getTextOfLatestToast());
        assertEquals(service.getComponent(), shadowOf(AppHost.app()).getNextStartedService().getComponent());
    }

    @Test
    public void aChosenThemeShowsOnEveryScreen() throws Exception {
        // Stored before launch, so the first screens already use the green theme.
        prefs().edit().putString("theme", "Green").commit();
        ActivityController<ListCollection> list = AppHost.launch(feeds);
        assertEquals(R.style.ThemeGreen, list.get().getThemeResId());
        ActivityController<DetailCollection> detail = openDetail(list.get(), 0);
        assertEquals(R.style.ThemeGreen, detail.get().getThemeResId());
        Settings settings = openSettings(detail.get());
        ((RadioButton) settings.findViewById(R.id.rbThemeRed)).performClick();
        assertEquals("Red", prefs().getString("theme", null));
        // Pausing and resuming lets each screen see its update flag, which the theme change set,
        // and recreate in Red. Both flags must be cleared afterwards.
        detail.pause().resume();
        list.pause().resume();
        AppHost.settle();
        assertEquals(R.style.ThemeRed, detail.get().getThemeResId());
        assertEquals(R.style.ThemeRed, list.get().getThemeResId());
        assertFalse(main().getUpdateListCollection());
        assertFalse(main().getUpdateDetailCollection());
    }

    @Test
    public void backgroundCheckNotifiesOfANewerPost() throws Exception {
        // A check time from long ago makes the one-hour-old item count as newer.
        RulesTest.storeLastChecked("2000-01-01 00:00:00");
        String feed = Feeds.rss("new", 1, TimeUnit.HOURS.toMillis(1));
        long start = System.currentTimeMillis();
        // All three addresses point to the same file.
        AppHost.checkUpdates(new Intent(AppHost.app(), CheckFeedUpdates.class), new String[] {feed, feed, feed});
        NotificationManager notifications = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("new 0", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification is expected to open the splash.
        assertEquals(SplashActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        // The stored check time moves up to at least the start of this run. The strings compare in
        // time order because the format runs from year to second.
        assertTrue(RulesTest.lastChecked().compareTo(RulesTest.CHECKED.format(new java.util.Date(start))) >= 0);
        AlarmManager alarms = (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
        long due = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime - start;
        // The next check is expected three minutes on, between 179 and 182 seconds after the
        // start.
        assertTrue(due >= 179000 && due <= 182000);
    }

    @Test
    public void remoteConfigSetsViewInBrowser() throws Exception {
        main().setViewInBrowser(false);
        AppHost.launch(feeds);
        // Launch is expected to turn the flag back on, whatever the test stored before.
        assertTrue(main().getViewInBrowser());
    }

    @Test
    public void analyticsTrackerIsSetUpAtStart() {
        // The static analytics fields must be set by the time the application object exists.
        assertNotNull(Main.tracker);
        assertNotNull(Main.analytics);
    }
}
