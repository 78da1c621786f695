/*
 * Pins the rules the jobs rest on: how much the merge takes from each feed, skipping feeds that
 * fail, theme matching and fallback, time-ago labels at their edges, ad-paid theme unlocks, the
 * last-check table of the background check, and the tablet grid. Helpers merge feeds through the
 * splash, read and seed the table that CheckFeedUpdates keeps, and click theme buttons to catch
 * the dialog they raise. Most feeds are built by each test through Feeds, so the counts and ages
 * it asserts come from the test itself.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.core.CheckFeedUpdates;
import app.core.DetailCollection;
import app.core.ListCollection;
import app.core.Settings;
import app.parser.RSSFeed;
import app.viewpager.DetailFragment;
import app.viewpager.ListFragment;

import freefallapps.computer.games.news.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The rules and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    static final long HOUR = TimeUnit.HOURS.toMillis(1);
    /**
     * The stored check time uses this format. Because it runs from year to second, its strings
     * sort in time order.
     */
    static final SimpleDateFormat CHECKED = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    static RSSFeed merged(String... feeds) throws Exception {
        AppHost.splash(feeds);
        // The splash does the merge, and waiting for the activity it opens makes sure the master
        // feed is filled.
        AppHost.nextActivity();
        return JobsTest.main().getMasterFeed();
    }

    @Test
    public void mergeTakes51OfEachFeedWhileTheMasterHoldsAtMost120() throws Exception {
        RSSFeed master = merged(Feeds.rss("a", 60, HOUR), Feeds.rss("b", 60, HOUR), Feeds.rss("c", 60, HOUR));
        // With sixty items per feed, a gives 51 (indices 0 to 50) and b gives 51 (51 to 101). c is
        // cut to 18 (102 to 119), so the master stops at 120.
        assertEquals(120, master.getItemCount());
        assertEquals("a 50", master.getItem(50).getTitle());
        assertEquals("b 0", master.getItem(51).getTitle());
        assertEquals("c 0", master.getItem(102).getTitle());
        assertEquals("c 17", master.getItem(119).getTitle());
    }

    @Test
    public void aFailingFeedIsSkipped() throws Exception {
        String missing = new File("no-such-feed.xml").toURI().toString();
        // A missing file and a truncated document give no items, so only c's two remain, and they
        // come first.
        RSSFeed master = merged(missing, Feeds.file("<rss><channel><item><title>x"), Feeds.rss("c", 2, HOUR));
        assertEquals(2, master.getItemCount());
        assertEquals("c 0", master.getItem(0).getTitle());
    }

    @Test
    public void chosenThemeIgnoresCaseAndFallsBackToBlack() {
        // With no theme stored, Red is the default.
        assertEquals(R.style.ThemeRed, JobsTest.main().getChosenTheme());
        String[] stored = {"RED", "blue", "Green", "black", "Purple"};
        // Case is ignored, and an unknown name such as Purple falls back to Black.
        int[] themes = {R.style.ThemeRed, R.style.ThemeBlue, R.style.ThemeGreen, R.style.ThemeBlack, R.style.ThemeBlack};
        for (int i = 0; i < stored.length; i++) {
            JobsTest.prefs().edit().putString("theme", stored[i]).commit();
            assertEquals(stored[i], themes[i], JobsTest.main().getChosenTheme());
        }
    }

    @Test
    public void timeAgoLabelsAtTheirEdges() {
        // 59 seconds reads "just now" and 61 seconds "a minute ago". 49:59 still counts minutes,
        // while 50 minutes already reads "an hour ago" and 90 minutes "1 hour ago". 24 hours less
        // a minute reads "23 hours ago", and exactly 24 hours reads "yesterday".
        long[] ago = {59000, 61000, 49 * 60000 + 59000, 50 * 60000, 90 * 60000, 2 * HOUR, 24 * HOUR - 60000, 24 * HOUR, 48 * HOUR};
        String[] labels = {"just now", "a minute ago", "49 minutes ago", "an hour ago", "1 hour ago", "2 hours ago",
                "23 hours ago", "yesterday", "2 days ago"};
        for (int i = 0; i < ago.length; i++) {
            // The list and the detail pages are held to the same labels.
            assertEquals(labels[i], ListFragment.getTimeAgo(System.currentTimeMillis() - ago[i], null));
            assertEquals(labels[i], DetailFragment.getTimeAgo(System.currentTimeMillis() - ago[i], null));
        }
        // A value in seconds is also expected to work: 150 seconds ago reads "2 minutes ago".
        assertEquals("2 minutes ago", ListFragment.getTimeAgo(System.currentTimeMillis() / 1000 - 150, null));
        // A time in the future gives no label.
        assertNull(ListFragment.getTimeAgo(System.currentTimeMillis() + HOUR, null));
        assertNull(DetailFragment.getTimeAgo(System.currentTimeMillis() + HOUR, null));
    }

    static AlertDialog pick(Settings settings, int button) {
        ((RadioButton) settings.findViewById(button)).performClick();
        // This may return a dialog from an earlier click if this click raised none, so callers
        // reset first when they test for no dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void lockedThemesAskAndUnlockOnlyWhenTheAdPays() throws Exception {
        Intent intent = new Intent(AppHost.app(), Settings.class).putExtra("source", "listcollection");
        ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class, intent).setup();
        // Blue is locked, so picking it asks before switching.
        AlertDialog ask = pick(settings.get(), R.id.rbThemeBlue);
        assertEquals("Do you want to unlock the Blue theme by watching a short ad?", shadowOf(ask).getMessage().toString());
        // Declining keeps Red checked and stored.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle();
        assertTrue(((RadioButton) settings.get().findViewById(R.id.rbThemeRed)).isChecked());
        assertEquals("Red", JobsTest.prefs().getString("theme", null));
        // Accepting only shows the ad. The theme and the unlock flag stay as they were until the
        // reward arrives.
        pick(settings.get(), R.id.rbThemeBlack).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals("Red", JobsTest.prefs().getString("theme", null));
        assertFalse(JobsTest.prefs().contains("ThemeBlackUnlocked"));
        // onRewarded is called directly, as a finished ad would, and it is expected to store Black
        // and mark it unlocked.
        settings.get().onRewarded(null);
        assertEquals("Black", JobsTest.prefs().getString("theme", null));
        assertEquals("Yes", JobsTest.prefs().getString("ThemeBlackUnlocked", null));
        assertEquals("Theme unlocked!", ShadowToast.getTextOfLatestToast());
        AppHost.settle();
        pick(settings.get(), R.id.rbThemeRed);
        // The reset clears older dialogs, so a null from pick means that picking the unlocked
        // Black asked nothing.
        ShadowAlertDialog.reset();
        assertNull(pick(settings.get(), R.id.rbThemeBlack));
        assertEquals("Black", JobsTest.prefs().getString("theme", null));
    }

    static int notifications() {
        return shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    static String lastChecked() {
        // CheckFeedUpdates is expected to keep its single row in this database and table.
        SQLiteDatabase db = AppHost.app().openOrCreateDatabase("myDatabase2.db", 0, null);
        Cursor row = db.rawQuery("select lastchecked from mainTable", null);
        // Null when the table holds no row.
        String checked = row.moveToFirst() ? row.getString(0) : null;
        row.close();
        db.close();
        return checked;
    }

    /** The check time as an earlier run of CheckFeedUpdates left it in its table. */
    static void storeLastChecked(String checked) {
        SQLiteDatabase db = AppHost.app().openOrCreateDatabase("myDatabase2.db", 0, null);
        // This is the table shape CheckFeedUpdates reads. It is created only if absent, and row id
        // 1 holds the time.
        db.execSQL("create table if not exists mainTable ( _id integer primary key,lastchecked text not null);");
        db.execSQL("insert into mainTable (_id, lastchecked) values (?, ?)", new Object[] {1, checked});
        db.close();
    }

    @Test
    public void firstCheckStoresNowAndPostsNothing() throws Exception {
        // With no stored check time, the first run records the current time and posts nothing,
        // even for an item an hour old.
        String old = Feeds.rss("old", 1, HOUR);
        String now = CHECKED.format(new Date());
        AppHost.checkUpdates(new Intent(AppHost.app(), CheckFeedUpdates.class), new String[] {old, old, old});
        assertEquals(0, notifications());
        assertTrue(lastChecked().compareTo(now) >= 0);
        AlarmManager alarms = (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
        // The next alarm targets the service itself, so the check keeps repeating.
        assertEquals(CheckFeedUpdates.class.getName(),
                shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theFirstFeedWithANewerPostIsTheOneNotified() throws Exception {
        AtomicInteger reads = new AtomicInteger();
        // Counts each AsyncTask run, to show that all three feeds are read even though the first
        // one fails.
        ShadowPausedAsyncTask.overrideExecutor(read -> {
            reads.incrementAndGet();
            read.run();
        });
        storeLastChecked(CHECKED.format(new Date(System.currentTimeMillis() - 24 * HOUR)));
        String missing = new File("no-such-feed.xml").toURI().toString();
        // The last check was a day ago. a is two days old and not newer, while b is an hour old
        // and newer, so only b is notified.
        String[] feeds = {missing, Feeds.rss("a", 1, 48 * HOUR), Feeds.rss("b", 1, HOUR)};
        AppHost.checkUpdates(new Intent(AppHost.app(), CheckFeedUpdates.class), feeds);
        NotificationManager manager = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(3, reads.get());
        assertEquals(1, notifications());
        assertEquals("b 0", shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence("android.text").toString());
        manager.cancelAll();
        // The second run over the same feeds finds the check time already past b, so nothing is
        // posted.
        AppHost.checkUpdates(new Intent(AppHost.app(), CheckFeedUpdates.class), feeds);
        assertEquals(0, notifications());
    }

    @Test
    public void viewOpensTheLinkInTheBrowserWhenTheFlagIsOn() throws Exception {
        // Launch leaves the browser flag on, so View sends a view intent for the link.
        DetailCollection detail = JobsTest.openDetail(AppHost.launch(AppHost.feeds()).get(), 3).get();
        JobsTest.page(detail).findViewById(R.id.buttonview).performClick();
        Intent browser = AppHost.nextActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://news.invalid/three/price-cut", browser.getDataString());
        // Opening the link in the browser also finishes the detail screen.
        assertTrue(detail.isFinishing());
    }

    @Test
    public void theListShowsTheFeedItIsGiven() throws Exception {
        ListCollection list = AppHost.launch(AppHost.feeds()).get();
        RSSFeed given = JobsTest.main().getMasterFeed();
        String other = Feeds.rss("x", 2, HOUR);
        // A second merge swaps in a master feed of six items. The list built from the earlier feed
        // object must still show its four.
        merged(other, other, other);
        list.getSupportFragmentManager().beginTransaction().replace(R.id.container, ListFragment.newInstance(given)).commitNow();
        assertEquals(4, JobsTest.rows(list).getAdapter().getCount());
    }

    @Test
    public void anItemWithoutADateShowsNoDate() throws Exception {
        // An item with no date shows an empty date on both the list row and the detail page.
        String undated = Feeds.file("<rss><channel><item><title>u</title><link>https://news.invalid/u</link></item></channel></rss>");
        ListCollection list = AppHost.launch(new String[] {undated, undated, undated}).get();
        assertEquals("", JobsTest.text(JobsTest.rows(list).getChildAt(0), R.id.date));
        assertEquals("", JobsTest.text(JobsTest.page(JobsTest.openDetail(list, 0).get()), R.id.date));
    }

    @Test
    public void buttonsOfAPagePastTheFeedsEndDoNothing() throws Exception {
        DetailCollection detail = JobsTest.openDetail(AppHost.launch(AppHost.feeds()).get(), 0).get();
        // Position 4 is one past the last of the four items.
        DetailFragment page = new DetailFragment();
        Bundle args = new Bundle();
        args.putInt("pos", 4);
        page.setArguments(args);
        detail.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        page.getView().findViewById(R.id.buttonview).performClick();
        page.getView().findViewById(R.id.buttonshare).performClick();
        // Neither button starts an activity or finishes the screen.
        assertNull(AppHost.nextActivity());
        assertFalse(detail.isFinishing());
    }

    /**
     * The large portrait qualifier with a width of 600dp selects the tablet grid layout.
     */
    @Test
    @Config(qualifiers = "w600dp-h960dp-large-port")
    public void tabletsShowAGridWithLargerThumbnailsTitlesAndNoDate() throws Exception {
        ListCollection list = AppHost.launch(AppHost.feeds()).get();
        GridView grid = (GridView) list.findViewById(R.id.listView);
        View row = grid.getChildAt(0);
        assertEquals("", ((TextView) row.findViewById(R.id.date)).getText().toString());
        ImageView thumbnail = (ImageView) row.findViewById(R.id.thumbnail);
        // Tablet thumbnails scale to 240 pixels wide, and the view keeps a 4:3 shape.
        assertEquals(240, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
        assertEquals(thumbnail.getWidth() * 3 / 4, thumbnail.getHeight());
        TextView title = (TextView) row.findViewById(R.id.title);
        assertTrue(title.getWidth() > 0);
        // Fewer lines than characters shows that the title wraps within a real width.
        assertTrue(title.getLineCount() < title.getText().length());
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        assertEquals(2, AppHost.nextActivity().getIntExtra("pos", -1));
        // Tapping a tile sends pos 2 and finishes the list, which is why Up in DetailCollection
        // starts the list again.
        assertTrue(list.isFinishing());
    }
}
