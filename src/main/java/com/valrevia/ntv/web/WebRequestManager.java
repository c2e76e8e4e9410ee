package com.valrevia.ntv.web;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One queue for the process. Every request gets the same tag, so cancelling affects all of them.
 */
public class WebRequestManager {

    private static final String TAG = "WebRequest";
    private static WebRequestManager mInstance;
    private static Context mCtx;
    private RequestQueue mRequestQueue;

    private WebRequestManager(Context context) {
        // Only the application context is kept, so no Activity is held for the process lifetime.
        mCtx = context.getApplicationContext();
        mRequestQueue = getRequestQueue();

    }

    /**
     * Only the first caller's application context is kept; later contexts are ignored.
     */
    public static synchronized WebRequestManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new WebRequestManager(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // The application context keeps the queue from holding an Activity.
            mRequestQueue = Volley.newRequestQueue(mCtx.getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests() {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(TAG);
        }
    }
}
