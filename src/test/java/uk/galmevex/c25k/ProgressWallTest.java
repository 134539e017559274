/*
 * Checks the progress wall once two week-1 days are stored as done. The wall has 27 rows; done
 * rows show their date and rating icon, and other rows show no date, no icon and no share button.
 * Sharing a done row adds a message naming that day to the Facebook request feed.
 */
package uk.galmevex.c25k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.facebook.Request;

import org.junit.Test;

import uk.galmevex.c25k.utils.SettingsUtils;

public class ProgressWallTest extends AppTest {

    /**
     * Writes the three settings keys that mark a day done, using zero-based numbers. For example
     * done(0, 1, 4, date) sets week0day1rating to 4, which appears on the row titled week1 day2.
     */
    private static void done(int week, int day, int rating, String date) {
        SettingsUtils.getInstance().putValue("week" + week + "day" + day + "completed", true);
        SettingsUtils.getInstance().putValue("week" + week + "day" + day + "rating", rating);
        SettingsUtils.getInstance().putValue("week" + week + "day" + day + "date", date);
    }

    /**
     * Gives the resource id the row's rating drawable was created from; a row with no drawable
     * would fail here.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.rating)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsTheDaysDoneWithTheirDatesAndRatingsAndSharesOne() throws Exception {
        HomeActivity home = home();
        // The days are stored after Home is built but before the wall opens, so only the wall has
        // to pick them up.
        done(0, 0, 1, "12/01/26");
        done(0, 1, 4, "12/03/26");
        home.findViewById(R.id.progress_wall).performClick();
        ProgressWallActivity wall = next(home, ProgressWallActivity.class);
        ListAdapter rows = wall.getListView().getAdapter();
        assertEquals(27, rows.getCount());

        View first = rows.getView(0, null, wall.getListView());
        assertEquals("week1 day1", text(first, R.id.title));
        assertEquals("12/01/26", text(first, R.id.date));
        assertEquals(R.drawable.ic_rate_1, icon(first));
        View second = rows.getView(1, null, wall.getListView());
        assertEquals("12/03/26", text(second, R.id.date));
        assertEquals(R.drawable.ic_rate_4, icon(second));
        View third = rows.getView(2, null, wall.getListView());
        assertEquals("", text(third, R.id.date));
        assertNull(((ImageView) third.findViewById(R.id.rating)).getDrawable());
        assertEquals(View.GONE, third.findViewById(R.id.share).getVisibility());

        // The count taken before the click makes the wait pass only on a new feed entry, not on
        // one left from an earlier post. The list is read under its own lock.
        int before = Request.FEED.size();
        second.findViewById(R.id.share).performClick();
        waitFor(() -> {
            synchronized (Request.FEED) {
                return Request.FEED.size() > before
                        && Request.FEED.get(Request.FEED.size() - 1).getString("message").startsWith("week1 day2 done!");
            }
        });
    }
}
