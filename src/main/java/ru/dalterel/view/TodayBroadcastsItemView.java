/*
 * List row for one broadcast in today's schedule. setData stores the broadcast and fills every
 * field from it: the time range, the hosts, the programme name, the guests with a count-aware
 * heading, and the theme. The guest and theme sections are hidden when empty and shown again
 * otherwise, so a reused row never keeps an old row's sections. getData returns the broadcast from
 * the last setData call.
 */
package ru.dalterel.view;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import ru.dalterel.R;
import ru.dalterel.dao.Broadcast;
import ru.dalterel.dao.User;

public class TodayBroadcastsItemView extends LinearLayout
{
    
    /**
     * Shared 24-hour pattern for the start and end times, which are epoch milliseconds wrapped in
     * Date objects.
     */
    private final static SimpleDateFormat format = new SimpleDateFormat("HH:mm");
    
    private final TextView mTvOnAir;
    private final TextView mTvNarrator;
    private final TextView mTvProgramName;
    private final TextView mTvProgramGuests;
    private final TextView mTvProgramGuestsTitle;
    private final TextView mTvProgramThemeTitle;
    private final TextView mTvProgramTheme;
    
    private Broadcast mTodayBroadcast;
    
    public TodayBroadcastsItemView(Context context)
    {
        super(context);
        inflate(context, R.layout.list_item_today_broadcasts, this);
        
        mTvOnAir = (TextView)findViewById(R.id.tvOnAir);
        mTvNarrator = (TextView)findViewById(R.id.tvNarrator);
        mTvProgramName = (TextView)findViewById(R.id.tvProgramName);
        
        mTvProgramGuestsTitle = (TextView)findViewById(R.id.tvProgramGuestsTitle);
        mTvProgramGuests = (TextView)findViewById(R.id.tvProgramGuests);
        
        mTvProgramThemeTitle = (TextView)findViewById(R.id.tvProgramThemeTitle);
        mTvProgramTheme = (TextView)findViewById(R.id.tvProgramTheme);
    }
    
    public void setData(Broadcast broadcast)
    {
        this.mTodayBroadcast = broadcast;
        
        String startAt = format.format(new Date(mTodayBroadcast.getStartAt()));
        String endAt = format.format(new Date(mTodayBroadcast.getEndAt()));
        // A show from 9:00 to 10:30 appears as "09:00 -" above "10:30".
        mTvOnAir.setText(startAt + " -\n" + endAt);
        
        List<User> hosts = mTodayBroadcast.getHosts();
        // The host and guest lists must not be null, because their sizes are read directly.
        if (hosts.size() > 0)
        {
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < hosts.size(); i++)
            {
                User current = hosts.get(i);
                result.append(current.getFirstName()).append(" ").append(current.getLastName());
                if (i != hosts.size() - 1)
                {
                    // Hosts are joined with two HTML line breaks and rendered through
                    // Html.fromHtml, which leaves a blank line between names; an empty host list
                    // clears the text.
                    result.append("<br/><br/>");
                }
            }
            mTvNarrator.setText(Html.fromHtml(result.toString()));
        }
        else
        {
            mTvNarrator.setText("");
        }
        
        mTvProgramName.setText(mTodayBroadcast.getName());
        
        List<User> guests = mTodayBroadcast.getGuests();
        if (guests.size() > 0)
        {
            mTvProgramGuestsTitle.setVisibility(View.VISIBLE);
            // The heading comes from the guests plural resource, chosen by the guest count, so one
            // guest and several guests can use different wording.
            mTvProgramGuestsTitle.setText(getResources().getQuantityString(R.plurals.guests, guests.size()));
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < guests.size(); i++)
            {
                User current = guests.get(i);
                result.append(current.getFirstName()).append(" ").append(current.getLastName());
                if (i != guests.size() - 1)
                {
                    // Guests are plain text, one name per line, with no separator after the last
                    // name.
                    result.append("\n");
                }
            }
            mTvProgramGuests.setVisibility(View.VISIBLE);
            mTvProgramGuests.setText(result.toString());
        }
        else
        {
            mTvProgramGuestsTitle.setVisibility(View.GONE);
            mTvProgramGuests.setVisibility(View.GONE);
        }
        
        // Only an exactly empty theme hides the theme section; the "".equals form avoids calling
        // equals on the theme itself.
        if (!"".equals(mTodayBroadcast.getTheme()))
        {
            mTvProgramThemeTitle.setVisibility(View.VISIBLE);
            mTvProgramThemeTitle.setText(R.string.theme);
            mTvProgramTheme.setVisibility(View.VISIBLE);
            mTvProgramTheme.setText(mTodayBroadcast.getTheme());
        }
        else
        {
            mTvProgramThemeTitle.setVisibility(View.GONE);
            mTvProgramTheme.setVisibility(View.GONE);
        }
    }
    
    public Broadcast getData()
    {
        return mTodayBroadcast;
    }
    
}
