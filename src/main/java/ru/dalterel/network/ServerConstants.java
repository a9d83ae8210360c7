/*
 * Holds the server address, the endpoint URLs built from it, and the format templates for query
 * strings that requests append after "?".
 */
package ru.dalterel.network;

/**
 * List of server urls
 */
public class ServerConstants {
    /**
     * Every endpoint starts with this host, and the relative "next" paths in paged responses are
     * prefixed with it.
     */
    public static final String SERVER = "http://radio-station.example";
    public static final String GET_BROADCASTS_URL = SERVER+"/api/v1/broadcast_episodes/";
    /**
     * This URL and the hosts URL already contain a query string.
     */
    public static final String GET_BROADCASTS_TYPES = SERVER+"/api/v1/broadcasts/?format=json";
    public static final String GET_HOSTS_URL = SERVER+"/api/v1/hosts/?limit=100";
    public static final String GET_RUBRICS_URL = SERVER+"/api/v1/rubrics/";
    public static final String GET_CURRENT_BROADCASTS_URL = SERVER+"/api/v1/current_broadcasts/";
    public static final String GET_TODAY_BROADCASTS_URL = SERVER+"/api/v1/today_broadcasts/";
    public static final String GET_USERS_URL = SERVER+"/api/v1/users/";
    public static final String GET_NEWS_URL = SERVER+"/api/v1/news/";
    public static final String GET_INTERVIEWS_URL = SERVER+"/api/v1/interviews/";
    public static final String GET_MESSAGES_URL = SERVER+"/api/v1/messages/";
    public static final String POST_MESSAGE_URL = SERVER+"/api/v1/messages/";
    /**
     * These templates are filled with String.format. URL_LIMIT with 20 and 0 gives
     * "limit=20&offset=0".
     */
    public static final String URL_START_END_AT = "start_at__gte=%s&start_at__lte=%s";
    public static final String URL_BROADCAST_ID = "broadcast=%s";
    public static final String URL_LIMIT = "limit=%s&offset=%s";
    /**
     * Register requests POST to these two device URLs, and unregister requests append the id and a
     * trailing slash for a DELETE.
     */
    public static final String URL_GCM_NEWS = SERVER + "/api/v1/devices/gcm/news/";
    public static final String URL_GCM_INTERVIEWS = SERVER + "/api/v1/devices/gcm/interviews/";

}
