/*
 * Shows a single news item or interview in one fragment, chosen by an integer type extra. Two
 * static factories build the intents it expects, and back always replaces it with a new
 * MainActivity.
 */
package ru.dalterel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import ru.dalterel.R;
import ru.dalterel.dao.News;
import ru.dalterel.fragment.InterviewDetailFragment;
import ru.dalterel.fragment.NewsDetailFragment;

public class ReadingActivity extends BaseActivity {

    /**
     * Key for the content type: 0 means interview and 1 news, while a missing key reads as -1 and
     * closes the screen.
     */
    public static final String EXTRA_TYPE = "EXTRA_TYPE";
    public static final int EXTRA_TYPE_INTERVIEW = 0;
    public static final int EXTRA_TYPE_NEWS = 1;

    public static final String EXTRA_INTERVIEW_ID = "EXTRA_INTERVIEW_ID";

    /**
     * The news object is sent as an extra and read back with getSerializableExtra; the favorite
     * flag and the tag are passed on to the detail fragment.
     */
    public static Intent newDetailNews(Context context, News news, boolean isFavor, int tag) {
        Intent readingIntent = new Intent(context, ReadingActivity.class);
        readingIntent.putExtra(ReadingActivity.EXTRA_TYPE, ReadingActivity.EXTRA_TYPE_NEWS);
        readingIntent.putExtra("EXTRA_NEWS", news);
        readingIntent.putExtra("EXTRA_IS_FAVORITE", isFavor);
        readingIntent.putExtra("EXTRA_ID_TAG", tag);
        return readingIntent;
    }

    /**
     * Only the id is sent; -1 is kept as the missing-id value that onCreate rejects.
     */
    public static Intent newDetailInterview(Context context, int id){
        Intent readingIntent = new Intent(context, ReadingActivity.class);
        readingIntent.putExtra(ReadingActivity.EXTRA_TYPE, ReadingActivity.EXTRA_TYPE_INTERVIEW);
        readingIntent.putExtra(ReadingActivity.EXTRA_INTERVIEW_ID, id);
        return readingIntent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reading);
        // Only on first creation, because after recreation the fragment manager brings back the
        // existing fragment.
        if(savedInstanceState == null) {
            int type = getIntent().getIntExtra(EXTRA_TYPE, -1);
            if(type == EXTRA_TYPE_INTERVIEW) {
                int interviewId = getIntent().getIntExtra(EXTRA_INTERVIEW_ID, -1);
                // A missing id shows an error toast and closes the screen without adding a
                // fragment.
                if(interviewId == -1) {
                    Toast.makeText(this, R.string.error_bad_interview, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    startFragment(InterviewDetailFragment.newInstance(interviewId), false, false);
                }
            } else if (type == EXTRA_TYPE_NEWS) {
                News news = (News) getIntent().getSerializableExtra("EXTRA_NEWS");
                boolean isFavorite = getIntent().getBooleanExtra("EXTRA_IS_FAVORITE", false);
                // The tag defaults to 0 when absent, while a null news object is treated as an
                // error.
                int idTag = getIntent().getIntExtra("EXTRA_ID_TAG", 0);
                if(news == null) {
                    Toast.makeText(this, R.string.error_bad_news, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    startFragment(NewsDetailFragment.newInstance(news, idTag, isFavorite), false, false);
                }
            }else {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // A new MainActivity is started each time instead of the normal pop, with a fade
        // transition in place of the default.
        finish();
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(R.anim.v2andlib_fadein, R.anim.v2andlib_fadeout);
    }
}
