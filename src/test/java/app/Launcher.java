package app;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import app.core.ListCollection;

import freefallapps.computer.games.news.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: what Android does when the user taps the app's icon. Run with
 * mvn -q test -Dtest=Launcher [-Dfeeds=a.xml,b.xml,c.xml]; prints a line per row of the list.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        String[] feeds = AppHost.feeds();
        ListCollection list = AppHost.launch(feeds).get();
        AppHost.checkUpdates(shadowOf(AppHost.app()).getNextStartedService(), feeds);
        AdapterView<?> rows = (AdapterView<?>) list.findViewById(R.id.listView);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            TextView date = (TextView) row.findViewById(R.id.date);
            System.out.println(((TextView) row.findViewById(R.id.title)).getText() + " | " + date.getText());
        }
    }
}
