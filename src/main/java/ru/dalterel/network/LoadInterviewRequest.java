/*
 * Fetches interviews from the server and stores them through the content provider. A response with
 * a "meta" object is treated as a page of interviews, and any other response as a single
 * interview. For each interview it writes the interview row, one guest-to-interview link row per
 * guest, and a user row for each guest. The constructors only choose the URL and whether the
 * next-page URL is handed back to the caller or saved in settings, which is what the
 * settings-based constructors read from.
 */
package ru.dalterel.network;

import android.content.ContentValues;
import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;

import ru.dalterel.dao.BaseTableDao;
import ru.dalterel.dao.Interview;
import ru.dalterel.dao.User;
import ru.dalterel.system.GMApplication;
import ru.dalterel.system.GMContentProvider;

/**
 * Get interview list
 */
public class LoadInterviewRequest extends BaseNetworkMethod<String> {
	
	/**
	 * When true, the next-page URL is saved to settings and null is returned. Only the two
	 * constructors that may start from the settings URL set it; the limit/offset and id
	 * constructors keep the default false.
	 */
	private boolean mIsSetAdressToSettings = false;

	public LoadInterviewRequest(Context context, boolean isPaggination) {
		// With true, the request starts from the base list URL; with false, it resumes from the
		// page URL that an earlier run stored in settings.
		super(context,(isPaggination ? ServerConstants.GET_INTERVIEWS_URL :
		     ((GMApplication)context.getApplicationContext()).getSettings().getInterviewsUrl()));
		mIsSetAdressToSettings = true;
	}
	
	public LoadInterviewRequest(Context context, String url) {
		super(context,url);
			mIsSetAdressToSettings = false;
	}
	
	public LoadInterviewRequest(Context context) {
        super(context, 
        		((GMApplication)context.getApplicationContext()).getSettings().getInterviewsUrl());
        mIsSetAdressToSettings = true;
	}
	
    protected LoadInterviewRequest(Context context, int limit, int offset) {
        // With URL_LIMIT as "limit=%s&offset=%s", limit 20 and offset 40 give
        // ".../api/v1/interviews/?limit=20&offset=40".
        super(context, ServerConstants.GET_INTERVIEWS_URL + "?" +
                String.format(ServerConstants.URL_LIMIT, limit, offset));
    }
    
    
    public LoadInterviewRequest(Context context, Date date, int countItemPaggination) {
        // Asks for interviews whose episode starts at or after the given date, formatted with the
        // shared DAO date format, with at most countItemPaggination items.
        super(context,
                ServerConstants.GET_INTERVIEWS_URL
                    + "?episode__start_at__gte=" + BaseTableDao.DATE_FORMAT.format(date)
                    + "&limit=" + countItemPaggination);
        mIsSetAdressToSettings = false;
    }

    public LoadInterviewRequest(String id, Context context) {
    	// The id is appended directly after the trailing slash, so "15" gives
    	// ".../api/v1/interviews/15". The response has no "meta" and takes the single-object
    	// branch.
    	super(context, ServerConstants.GET_INTERVIEWS_URL + id);
	}

	@Override
    protected String onParseResult(JsonElement result) {

        JsonObject jmain = result.getAsJsonObject();
        String next = null;
        if (jmain.has("meta")){
        	// The server sends "next" as a path relative to the host, so it is prefixed with
        	// SERVER. On the last page "next" is JSON null and next stays null.
        	if (!jmain.get("meta").getAsJsonObject().get("next").isJsonNull()){
        		next = ServerConstants.SERVER + 
        			jmain.get("meta").getAsJsonObject().get("next").getAsString();
        		// The URL persists so that a later request built from settings resumes at this
        		// page, and the caller receives null instead.
        		if (mIsSetAdressToSettings){
        		  ((GMApplication)mContext.getApplicationContext()).getSettings().setInterviewsUrl(next);
        		  next = null;
        		}
        	} 
        	JsonArray jsarr = jmain.get("objects").getAsJsonArray();
        	ContentValues[] cv =  new ContentValues[jsarr.size()];
        	for (int i= 0; i < jsarr.size(); i++){
        		JsonObject interview = jsarr.get(i).getAsJsonObject();
        		JsonObject jsonepisode = interview.get("episode").getAsJsonObject();
        		// List items are parsed with false, and the lone object in the other branch with
        		// true.
        		cv[i] = Interview.parseFromJson(interview, false);
        		if (jsonepisode.has("guests")){
        			JsonArray guests = jsonepisode.get("guests").getAsJsonArray();
        			if (guests.size() > 0){
        				// Each link row pairs this interview's id with the guest's id, and the
        				// guest object is parsed into a user row as well.
        				int interviewId = interview.get("id").getAsInt();
        				ContentValues[] interviewGuest = new ContentValues[guests.size()]; 
        				ContentValues[] userList = new ContentValues[guests.size()];
        				for (int g = 0; g < guests.size(); g++){
        					ContentValues intcv = new ContentValues();
        					JsonObject guest = guests.get(g).getAsJsonObject();
        					intcv.put("guest_id", guest.get("id").getAsInt());
        					intcv.put("interview_id", interviewId);
        					interviewGuest[g] = intcv;
        					userList[g] = User.parseFromJson(guest);
        				}
        				
        				// Guest links and users are inserted per interview inside the loop. The
        				// interview rows follow in one bulk insert once every item is parsed.
        				mContext.getContentResolver().bulkInsert(GMContentProvider.CONTENT_GUESTINTERVIEW_URI, interviewGuest);
        				mContext.getContentResolver().bulkInsert(GMContentProvider.CONTENT_USERS_URI, userList);
        			}
        		}
        		
        	}
        	mContext.getContentResolver().bulkInsert(GMContentProvider.CONTENT_INTERVIEWS_URI, cv);
        } else {
        	// A response without "meta" must carry "episode" itself; if it is absent, get returns
        	// null and the call throws.
        	JsonObject jsonepisode = jmain.get("episode").getAsJsonObject();
        	ContentValues cv = Interview.parseFromJson(jmain, true);
        	if (jsonepisode.has("guests")){
        			JsonArray guests = jsonepisode.get("guests").getAsJsonArray();
        			if (guests.size() > 0){
        				int interviewId = jmain.get("id").getAsInt();
        				ContentValues[] interviewGuest = new ContentValues[guests.size()]; 
        				ContentValues[] userList = new ContentValues[guests.size()];
        				for (int g = 0; g < guests.size(); g++){
        					ContentValues intcv = new ContentValues();
        					JsonObject guest = guests.get(g).getAsJsonObject();
        					intcv.put("guest_id", guest.get("id").getAsInt());
        					intcv.put("interview_id", interviewId);
        					interviewGuest[g] = intcv;
        					userList[g] = User.parseFromJson(guest);
        				}
        				
        				mContext.getContentResolver().bulkInsert(GMContentProvider.CONTENT_GUESTINTERVIEW_URI, interviewGuest);
        				mContext.getContentResolver().bulkInsert(GMContentProvider.CONTENT_USERS_URI, userList);
        			}
        		}
        	// A single interview is written with insert, not bulkInsert, after its guest rows.
        	mContext.getContentResolver().insert(GMContentProvider.CONTENT_INTERVIEWS_URI, cv);
        }
        // Null when there was no "meta", when this was the last page, or when the URL went to
        // settings.
        return next;
	}

	@Override
	protected TypeMethod getMethod() {
		
		// Query parameters travel in the URL, so a GET needs no form parameters.
		return TypeMethod.GET;
	}

	@Override
	protected List<NameValuePair> getParams() {
		
		return null;
	}


}
