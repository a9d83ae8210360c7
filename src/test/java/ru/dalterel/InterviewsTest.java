/*
 * Tests the Interviews list, its row menu and the interview detail screen. Each test starts from
 * NewsTest.start, and setUp opens the Interviews section with the lvInterviews list and 20 passed
 * as the expected row count. The shared helpers row, text, column, shared and scrollToEnd come
 * from NewsTest. detail finds a listed interview by its guest count and launches its
 * ReadingActivity, so the layout test needs interviews with both two and three guests in the
 * loaded data.
 */
package ru.dalterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalterel.NewsTest.column;
import static ru.dalterel.NewsTest.open;
import static ru.dalterel.NewsTest.row;
import static ru.dalterel.NewsTest.shared;
import static ru.dalterel.NewsTest.text;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.List;

import ru.dalterel.activity.MainActivity;
import ru.dalterel.activity.ReadingActivity;
import ru.dalterel.dao.Interview;
import ru.dalterel.dao.User;
import ru.dalterel.system.GMContentProvider;
import ru.dalterel.view.InterviewItemView;
import ru.dalterel.view.PhotoViewInDetail;

@RunWith(RobolectricTestRunner.class)
public class InterviewsTest {

    private MainActivity mActivity;
    private ListView mList;

    @Before
    public void setUp() {
        mActivity = NewsTest.start();
        // Rows are shown newest first, so row 0 is the newest interview in every test.
        mList = open(mActivity, R.id.slm_interview, R.id.lvInterviews, 20);
    }

    @After
    public void tearDown() {
        // Destroys the activities, including any ReadingActivity that detail launched, and waits
        // for the app's threads to end.
        Device.close();
    }

    private static String day(Interview interview) {
        // Formats the start date as the day number and the full month name in the default locale,
        // lowercased to match the screen's text.
        return new SimpleDateFormat("d MMMM").format(interview.getStartAt()).toLowerCase();
    }

    @Test
    public void theListShowsGuestsNewestFirstLoadsMoreAtTheEndAndOpensTheDetail() {
        assertEquals(20, mList.getCount());
        InterviewItemView newest = row(mList, 0);
        Interview interview = newest.getData();
        // With the stored data, the newest interview has id 25.
        assertEquals(25, interview.getId());
        assertEquals(interview.getAnnounce(), text(newest, R.id.interview_title));
        List<User> guests = interview.getGuests();
        ViewGroup photos = (ViewGroup) newest.findViewById(R.id.foto_layout);
        // Each guest has a photo view showing "first last", the occupation and the day; its
        // favourite mark stays hidden while the interview is not a favourite.
        for (int i = 0; i < guests.size(); i++) {
            View photo = photos.getChildAt(i);
            assertEquals(guests.get(i).getFirstName() + " " + guests.get(i).getLastName(), text(photo, R.id.name));
            assertEquals(guests.get(i).getOccupation(), text(photo, R.id.work));
            assertEquals(day(interview), text(photo, R.id.date));
            assertEquals(View.GONE, photo.findViewById(R.id.favorite).getVisibility());
        }
        // Starting from Long.MAX_VALUE lets the first row pass; each later date must be no newer
        // than the one before, and equal dates are allowed.
        long previous = Long.MAX_VALUE;
        for (int i = 0; i < mList.getCount(); i++) {
            // Builds the Interview from the cursor row that the adapter holds at that position.
            long date = new Interview(mActivity, (Cursor) mList.getItemAtPosition(i)).getStartAt().getTime();
            assertTrue(date <= previous);
            previous = date;
        }
        // Drives the list to its end with 25 as the count passed, then checks that row 0 still
        // opens interview 25.
        NewsTest.scrollToEnd(mList, 25);
        mList.performItemClick(row(mList, 0), 0, 0);
        // The detail intent carries only the interview id.
        assertEquals(25, shadowOf(mActivity).getNextStartedActivity().getIntExtra(ReadingActivity.EXTRA_INTERVIEW_ID, -1));
    }

    @Test
    public void theRowMenuTogglesTheFavouriteAndShares() {
        InterviewItemView newest = row(mList, 0);
        newest.getAnchor().performClick();
        PopupWindow popup = shadowOf(mActivity.getApplication()).getLatestPopupWindow();
        // While the interview is not a favourite, the menu offers "to favourites".
        assertEquals(mActivity.getString(R.string.di_infavorites), text(popup.getContentView(), R.id.inFavorites));
        popup.getContentView().findViewById(R.id.inFavorites).performClick();
        assertEquals(mActivity.getString(R.string.add_favorite), ShadowToast.getTextOfLatestToast());
        // The click stores is_favorite = 1 for interview 25.
        assertEquals(1, column(GMContentProvider.CONTENT_INTERVIEWS_URI, 25, "is_favorite"));
        Device.pump(500);
        // The row is looked up again after the pump because the list may have rebuilt its rows
        // from the updated data.
        newest = row(mList, 0);
        assertEquals(View.VISIBLE, ((ViewGroup) newest.findViewById(R.id.foto_layout)).getChildAt(0)
                .findViewById(R.id.favorite).getVisibility());
        newest.getAnchor().performClick();
        popup = shadowOf(mActivity.getApplication()).getLatestPopupWindow();
        assertEquals(mActivity.getString(R.string.di_outfavorites), text(popup.getContentView(), R.id.inFavorites));
        popup.getContentView().findViewById(R.id.shared).performClick();
        Interview interview = newest.getData();
        // The list's share text is the server's address plus the resource URI, then " \n " and the
        // announce.
        assertEquals("http://radio.example" + interview.getResourceUri() + " \n " + interview.getAnnounce(), shared(mActivity));
    }

    /** The detail of the first listed interview with that many guests. */
    private ReadingActivity detail(int guests) {
        for (int i = 0; i < mList.getCount(); i++) {
            Interview interview = new Interview(mActivity, (Cursor) mList.getItemAtPosition(i));
            if (interview.getGuests().size() == guests) {
                // Launched through Device so that tearDown closes it too; the 500 ms pump lets it
                // load before its text is read.
                ReadingActivity reading = Device.launch(ReadingActivity.class,
                        ReadingActivity.newDetailInterview(mActivity, interview.getId())).get();
                Device.pump(500);
                View view = reading.getWindow().getDecorView();
                assertEquals(interview.getEpisodeName(), text(view, R.id.id_title));
                assertEquals(interview.getAnnounce(), text(view, R.id.id_anounce));
                // The detail text starts with a dash and a space.
                assertTrue(text(view, R.id.fd_text_content).startsWith("— "));
                assertEquals(day(interview), text(view, R.id.date));
                return reading;
            }
        }
        // Reached only when no listed interview has that many guests.
        throw new AssertionError("no interview with " + guests + " guests");
    }

    @Test
    public void theDetailLaysGuestsOutInPairsWhenEvenOnePerRowWhenOddAndTogglesTheFavourite() {
        // Two guests, an even count, go into one row that holds both photo views.
        ViewGroup photos = (ViewGroup) detail(2).findViewById(R.id.foto_layout);
        assertEquals(1, photos.getChildCount());
        assertEquals(2, ((ViewGroup) photos.getChildAt(0)).getChildCount());
        assertTrue(((ViewGroup) photos.getChildAt(0)).getChildAt(1) instanceof PhotoViewInDetail);

        // Three guests, an odd count, take one row each, so the layout has three children.
        ReadingActivity reading = detail(3);
        photos = (ViewGroup) reading.findViewById(R.id.foto_layout);
        assertEquals(3, photos.getChildCount());
        assertTrue(photos.getChildAt(2) instanceof PhotoViewInDetail);
        // The first tap adds the favourite and stores is_favorite = 1; the second removes it
        // again, as the toasts show.
        reading.findViewById(R.id.btn_favorite).performClick();
        assertEquals(mActivity.getString(R.string.add_favorite), ShadowToast.getTextOfLatestToast());
        int id = reading.getIntent().getIntExtra(ReadingActivity.EXTRA_INTERVIEW_ID, -1);
        assertEquals(1, column(GMContentProvider.CONTENT_INTERVIEWS_URI, id, "is_favorite"));
        reading.findViewById(R.id.btn_favorite).performClick();
        assertEquals(mActivity.getString(R.string.remove_favorite), ShadowToast.getTextOfLatestToast());
        reading.findViewById(R.id.shared).performClick();
        // The detail shares the broadcast episode's address, not the interview's own URI as the
        // list does.
        assertTrue(shared(reading).startsWith("http://radio.example/api/v1/broadcast_episodes/"));
    }
}
