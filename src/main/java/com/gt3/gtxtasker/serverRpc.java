/*
 * Sends HTTP requests through one shared asynchronous client. GET goes to a single base URL. POST
 * picks a random server from a list, removes it, and on failure calls itself with the shrunken
 * list until a send succeeds or no servers remain. The caller's handler receives the first success
 * or only the last failure.
 */
package com.gt3.gtxtasker;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.apache.http.Header;

public class serverRpc {
    /**
     * This is read once when the class loads, and nothing here reassigns it, so get keeps using
     * that URL.
     */
    private static String BASE_URL = OPTIONS.SERVERURL;
    private static int attempt = 0;
    private static Boolean isRunning = false;
    
    public static final int CONNECTION_TIMEOUT = 5000;

    private static AsyncHttpClient client = new AsyncHttpClient();
    
    public static void get(String url, RequestParams params, JsonHttpResponseHandler responseHandler) {
    	
    	RequestParams par;
    	if(params == null) par = new RequestParams();
    	else par = params;
    	
        client.get(getAbsoluteUrl(url), par, responseHandler);


    }

    /**
     * The array is copied into a new ArrayList because the retry path removes entries, which a
     * fixed-size Arrays.asList view would reject.
     */
    public static void post(String url, RequestParams params, final JsonHttpResponseHandler responseHandler) {
    	ArrayList<String> servers = new ArrayList<String>(Arrays.asList(OPTIONS.syncServers));
    	
    	post(url, params, responseHandler, servers);
    }
    
    private static String staticRelativeUrl;

    // Sends to a random server from the list; on failure retries with the remaining servers.
    public static void post(final String url, RequestParams params, final JsonHttpResponseHandler responseHandler, final ArrayList<String> servers) {
    	// The list must be non-empty here. For example, with three servers and a random value of
    	// 0.7, floor(2.1) picks index 2.
    	int pos = (int)Math.floor((Math.random() * servers.size()));
    	
    	final String currentServer = servers.get(pos); 
    	OPTIONS.SERVERURL = currentServer;
        
    	// After this removal, the list shared by every attempt holds only untried entries, so each
    	// entry is tried at most once.
    	servers.remove(pos);
    	
    	RequestParams par;
    	if(params == null) par = new RequestParams();
    	else par = params;
        
        // Retries reuse the same params object, so this overwrites the timestamp with the time of
        // the new attempt.
        par.put("timestamp", Long.toString(new Date().getTime()));
    	
    	// Client-level retries are disabled because failover across servers takes their place.
    	client.setMaxRetriesAndTimeout(0, CONNECTION_TIMEOUT);
    	
    	staticRelativeUrl = url;
  	
        final RequestParams finalParams = par;
        final String finalUrl = getAbsoluteUrl(url , currentServer);
		isRunning = true;
        client.post(finalUrl, par, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				isRunning = false;
				responseHandler.onSuccess(statusCode, headers, responseBody);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				isRunning = false;
			   if(servers.size() > 0){
				   
				   // This request's own endpoint: the shared field may hold a later request's.
				   post(url, finalParams, responseHandler, servers);
			   } else {
				 
				   responseHandler.onFailure(statusCode, headers, responseBody, error);
			   }
	        	
			}
        	
        });
    }

    public static String getAbsoluteUrl(String relativeUrl) {
		String slash = "";
    	if(! BASE_URL.endsWith("/")) slash = "/";
        return BASE_URL + slash + relativeUrl;
    }
    
    public static String getAbsoluteUrl(String relativeUrl, String baseUrl) {
		String slash = "";
    	if(! baseUrl.endsWith("/")) slash = "/";
        return baseUrl + slash + relativeUrl;
    }
}
