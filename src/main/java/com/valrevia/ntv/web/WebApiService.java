/*
 * Builds URLs by appending fixed paths and query strings to EndPointUrl, wraps each in a Volley
 * JSON request and adds it to the single queue held by WebRequestManager. Nothing is returned;
 * results reach the caller's listener and failures the error listener. The first three methods
 * expect a JSON array, the rest a JSON object. The Context only serves to fetch that queue.
 */
package com.valrevia.ntv.web;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebApiService {

    /**
     * Paths are appended directly, so this must keep its trailing slash. The system property
     * ntv.api.url points it at another server.
     */
    static final String EndPointUrl = System.getProperty("ntv.api.url", "https://mobileservice.radio-api.example/radio/");

    /**
     * The query is fixed, so every call asks for the same full list; a body that does not parse as
     * a JSON array reaches errorListener as a parse error.
     */
    public static void requestPrograms(Context context, Response.Listener<JSONArray> responseListener, Response.ErrorListener errorListener){

        String url = EndPointUrl + "programs?mode=all";
        JsonArrayRequest requestJsonArray = new JsonArrayRequest(url, responseListener, errorListener);
        // The first getInstance call in the process creates the queue; later calls reuse it
        // whatever context they pass.
        WebRequestManager.getInstance(context).addToRequestQueue(requestJsonArray);
    }

    public static void requestTopPodcasts(Context context, Response.Listener<JSONArray> responseListener, Response.ErrorListener errorListener){

        String url = EndPointUrl + "top-podcasts";
        JsonArrayRequest requestJsonArray = new JsonArrayRequest(url, responseListener, errorListener);
        WebRequestManager.getInstance(context).addToRequestQueue(requestJsonArray);
    }

    public static void requestBroadcasts(Context context, Response.Listener<JSONArray> responseListener, Response.ErrorListener errorListener){

        String url = EndPointUrl + "broadcast";
        JsonArrayRequest requestJsonArray = new JsonArrayRequest(url, responseListener, errorListener);
        WebRequestManager.getInstance(context).addToRequestQueue(requestJsonArray);
    }

    public static void search(String term, Context context, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {

        // Percent-encode the term before building the URL
        try {
            // A space becomes '+', and '%', '&', '#' and the like their escapes, so the term
            // reaches the server as one parameter, as typed.
            term = URLEncoder.encode(term, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        // For example, "rock & roll" encodes to "rock+%26+roll", giving EndPointUrl +
        // "search?term=rock+%26+roll".
        String url = EndPointUrl + "search?term=" + term;
        // The null argument is the request body, so nothing is sent besides the URL.
        JsonObjectRequest requestJsonObject = new JsonObjectRequest(Request.Method.GET, url, null, responseListener, errorListener);
        WebRequestManager.getInstance(context).addToRequestQueue(requestJsonObject);
    }

    public static void requestProgramDetail(String id, Context context, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {

        String url = EndPointUrl + "program-detail?id=" + id;
        // With no method given and a null body, Volley's constructor issues a GET, matching the
        // explicit GET used by search.
        JsonObjectRequest requestJsonObject = new JsonObjectRequest(url, null, responseListener, errorListener);
        WebRequestManager.getInstance(context).addToRequestQueue(requestJsonObject);
    }

    public static void requestRadioConfiguration(Context context, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {

        JsonObjectRequest requestJsonObject = new JsonObjectRequest(Request.Method.GET, EndPointUrl + "info", null, responseListener, errorListener);
        WebRequestManager.getInstance(context).addToRequestQueue(requestJsonObject);
    }

}
