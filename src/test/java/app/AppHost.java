package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.core.CheckFeedUpdates;
import app.core.ListCollection;
import app.core.SplashActivity;

import java.io.File;
import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Does what Android does around the app's own classes: starts the activity or service an intent
 * names, and runs the main looper; the feed addresses point at the given files, never at the sites.
 */
public class AppHost {
    /** The three stand-in feeds, or the comma-separated paths or URLs of the "feeds" setting. */
    public static String[] feeds() {
        String[] feeds = System.getProperty("feeds", "stubs/feeds/site1.xml,stubs/feeds/site2.xml,stubs/feeds/site3.xml").split(",");
        for (int i = 0; i < feeds.length; i++) {
            feeds[i] = feeds[i].contains(":") ? feeds[i].trim() : new File(feeds[i].trim()).toURI().toString();
        }
        return feeds;
    }

    public static void pointAt(Object component, String[] feeds) {
        try {
            Field field = component.getClass().getDeclaredField("RSSFEEDURL");
            field.setAccessible(true);
            field.set(component, feeds);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the app starts an activity, and returns its intent. */
    public static Intent nextActivity() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** Runs the main looper for a while, so that background work can post its results. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Launches the splash on the given feeds and returns the screen it opens. */
    public static ActivityController<SplashActivity> splash(String[] feeds) {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class);
        pointAt(splash.get(), feeds);
        return splash.create();
    }

    public static ActivityController<ListCollection> launch(String[] feeds) throws InterruptedException {
        splash(feeds);
        ActivityController<ListCollection> list = Robolectric.buildActivity(ListCollection.class, nextActivity()).setup();
        settle();
        return list;
    }

    /** Starts CheckFeedUpdates as Android would from the intent it was sent. */
    public static CheckFeedUpdates checkUpdates(Intent intent, String[] feeds) throws InterruptedException {
        ServiceController<CheckFeedUpdates> service = Robolectric.buildService(CheckFeedUpdates.class, intent).create();
        pointAt(service.get(), feeds);
        service.startCommand(0, 1);
        settle();
        return service.get();
    }
}
