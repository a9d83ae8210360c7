/*
 * Fetches news from the news endpoint and stores the items and their rubric links through the
 * content provider. A response with "meta" is a page, and one without is a single news item. The
 * method returns the page's "offset" value as a string, or null for a single item. The next-page
 * URL goes to settings whenever the flag is set, and otherwise only while the stored news URL
 * still equals the base URL. The constructors differ only in the URL they build.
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
import ru.dalterel.dao.News;
import ru.dalterel.dao.Rubric;
import ru.dalterel.system.GMApplication;
import ru.dalterel.system.GMContentProvider;

/**
 * Get news list
 */
public class LoadNewsRequest extends BaseNetworkMethod<String> {
	
	/**
	 * Set true by the settings-based constructor, copied from the caller in the isFirst
	 * constructor, and false elsewhere.
	 */
	private boolean mIsSetAdressToSettings = false;
	public LoadNewsRequest(Context context) {
        // Starts from the URL kept in settings, which earlier pages advanced.
        super(context, ((GMApplication)context.getApplicationContext()).getSettings().getNewsUrl(),null);
        mIsSetAdressToSettings = true;
	}
	
	public LoadNewsRequest(Context context, String url) {
		super(context,url);
		mIsSetAdressToSettings = false;
	}

	
    /**
     * Uses "__gt", so only news published strictly after the given date is returned.
     */
    public LoadNewsRequest(Context context,Date date, int countItemPaggination) {
        super(context, 
        		ServerConstants.GET_NEWS_URL
                    + "?published_at__gt=" + BaseTableDao.DATE_FORMAT.format(date)
                    + "&limit=" + countItemPaggination);
        mIsSetAdressToSettings = false;
    }

	public LoadNewsRequest(Context context, boolean isFirst, boolean isSetAdressToSettings) {
        // With isFirst true, the request starts at the base URL; otherwise it resumes from the
        // settings URL.
        super(context,!isFirst ?  ((GMApplication)context.getApplicationContext()).getSettings().getNewsUrl() :
        	ServerConstants.GET_NEWS_URL);
        mIsSetAdressToSettings = isSetAdressToSettings;
	}
	
    protected LoadNewsRequest(Context context,int countItemPaggination, int offset) {
        super(context, ServerConstants.GET_NEWS_URL+"?" +
                String.format(ServerConstants.URL_LIMIT, countItemPaggination, offset));

    }
    
    public LoadNewsRequest(String id, Context context) {
    	super(context, ServerConstants.GET_NEWS_URL + id);
	}
    
    public LoadNewsRequest(Context context, int offset , List<Rubric>rubricsList, Date start) {
    	// buildSpecialUrl is an instance method and cannot run inside the super(...) call, so an
    	// empty URL is passed and mUrl is replaced afterwards.
    	super(context, "");
    	mUrl = buildSpecialUrl(offset, rubricsList,start);
    }
    
    private String buildSpecialUrl(int offset, List<Rubric>rubricsList, Date start){
         StringBuilder sb = new StringBuilder();
    	 sb.append(ServerConstants.GET_NEWS_URL);
    	 sb.append("?");
    	 // The page size is fixed at 20. Offset 40, rubric ids 3 and 7, and a null start give
    	 // ".../api/v1/news/?limit=20&offset=40&rubrics__in=3,7".
    	 sb.append(String.format(ServerConstants.URL_LIMIT, 20, offset));
    	 // A null or empty list adds no rubric filter, and a null start adds no date filter.
    	 if (rubricsList!=null && rubricsList.size()>0){
    		 sb.append("&rubrics__in="+rubricsToString(rubricsList));
    	 }
    	 if (start!=null){
    		 sb.append("&published_at__gt="+BaseTableDao.DATE_FORMAT.format(start));
    	 }
    	 return sb.toString();
    }
    
    private String rubricsToString(List<Rubric>rubricList){
     	StringBuilder sb = new StringBuilder();
     	// Commas go only between ids, so [3, 7] gives "3,7" and a single rubric gives just its id.
     	for (int i=0; i<rubricList.size(); i++){
     		sb.append(rubricList.get(i).getId());
     		if (i<rubricList.size()-1){
     			sb.append(",");
     		}
     	}
     	return sb.toString();
     }
	
	
    @Override
    public void onRequestSuccess(String offset) {
		super.onRequestSuccess(offset);
    }
	@Override
    protected String onParseResult(JsonElement result) {

        JsonObject jmain = result.getAsJsonObject();
        String offset = null;
        if (jmain.has("meta")){
        	JsonElement metaObject = jmain.get("meta");
        	// The offset is read only for a page, so the single-item branch returns null.
        	JsonElement offsetObj = metaObject.getAsJsonObject().get("offset");
        	offset = offsetObj.getAsString();
        	// A JSON null "next" marks the last page and leaves settings unchanged. Otherwise the
        	// relative path is made absolute with SERVER.
        	if (!metaObject.getAsJsonObject().get("next").isJsonNull()){
        		String next = ServerConstants.SERVER + metaObject.getAsJsonObject().get("next").getAsString();
        		if (mIsSetAdressToSettings){
        			((GMApplication)mContext.getApplicationContext()).getSettings().setNewsUrl(next);
        		} else {
        			// A request that does not own the setting seeds it only while it still points
        			// at the first page, so it never moves back a position already advanced.
        			if (((GMApplication)mContext.getApplicationContext()).
        					getSettings().getNewsUrl().equals(ServerConstants.GET_NEWS_URL)){
        				((GMApplication)mContext.getApplicationContext()).getSettings().setNewsUrl(next);
        			}
        		}
        	}
        	JsonArray jsarr = jmain.get("objects").getAsJsonArray();
        	ContentValues[] cv =  new ContentValues[jsarr.size()];
        	for (int i= 0; i < jsarr.size(); i++){
        		JsonObject news = jsarr.get(i).getAsJsonObject();
        		cv[i] = News.parseFromJson(news, false);
        		// Each item must carry a "rubrics" array. One link row per rubric pairs the news
        		// id with the rubric id and is inserted before the news rows at the end.
        		JsonArray rubrics = news.get("rubrics").getAsJsonArray();
        		if (rubrics.size()>0){
        			int newsId = news.get("id").getAsInt();
        			ContentValues[] rubricsNews = new ContentValues[rubrics.size()]; 
        				for (int g = 0; g < rubrics.size(); g++){
        					ContentValues intcv = new ContentValues();
        					JsonObject rubric = rubrics.get(g).getAsJsonObject();
        					int rubricid = rubric.get("id").getAsInt();
        					intcv.put("news_id", newsId);
        					intcv.put("rubrics_id", rubricid);
    						rubricsNews[g] = intcv;
    					}
        			mContext.getContentResolver().bulkInsert(GMContentProvider.CONTENT_RUBRIC_NEWS_URI, rubricsNews);
        		}

        	}
        	mContext.getContentResolver().bulkInsert(GMContentProvider.CONTENT_NEWS_URI, cv);
        } else {
        	 // A single item is parsed with true, while list items above are parsed with false.
        	 ContentValues  cv = News.parseFromJson(jmain, true);
             JsonArray rubrics = jmain.get("rubrics").getAsJsonArray();
           		if (rubrics.size()>0){
           			int newsId = jmain.get("id").getAsInt();
                    ContentValues[] rubricsNews = new ContentValues[rubrics.size()]; 
        				for (int g = 0; g < rubrics.size(); g++){
        					ContentValues intcv = new ContentValues();
        					JsonObject rubric = rubrics.get(g).getAsJsonObject();
        					int rubricid = rubric.get("id").getAsInt();
        					intcv.put("news_id", newsId);
        					intcv.put("rubrics_id", rubricid);
    						rubricsNews[g] = intcv;
    					}
        				 	mContext.getContentResolver().bulkInsert(GMContentProvider.CONTENT_RUBRIC_NEWS_URI, rubricsNews);
           		}            
            // The single item is written with insert after its rubric links.
            mContext.getContentResolver().insert(GMContentProvider.CONTENT_NEWS_URI, cv);
        }
        return offset;
	}

	@Override
	protected TypeMethod getMethod() {
		
		return TypeMethod.GET;
	}

	@Override
	protected List<NameValuePair> getParams() {
		
		return null;
	}


}
