package com.albedor.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.albedor.sdk.i.IHttpListener;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Map;

/**
 * The SDK's one Volley request queue. Replies are delivered on the main thread.
 */
public class VolleyUtil {
    private static final int TIMEOUT_MS = 15000;

    private static VolleyUtil m_instance = null;

    private RequestQueue m_queue = null;

    public static synchronized VolleyUtil getInstance() {
        if (m_instance == null) {
            synchronized (VolleyUtil.class) {
                if (m_instance == null) {
                    m_instance = new VolleyUtil();
                }
            }
        }
        return m_instance;
    }

    private VolleyUtil() {
    }

    public void init(Context context) {
        if (m_queue == null) {
            m_queue = Volley.newRequestQueue(context.getApplicationContext());
        }
    }

    public RequestQueue defaultQueue() {
        return m_queue;
    }

    /**
     * Form POST of params to url. Any Volley error (network, timeout, HTTP status) reaches
     * onError. A POST is sent once: it is neither retried nor cached, as the backend acts on it.
     */
    public StringRequest commonPostReq(String url, final IHttpListener<String> listener, final Map<String, String> params) {
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                listener.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onError();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setShouldCache(false);
        m_queue.add(request);
        return request;
    }

    /**
     * In-memory image cache for Volley's ImageLoader, sized (in KiB) to an eighth of the heap.
     */
    public class BitmapCache implements ImageLoader.ImageCache {
        private final LruCache<String, Bitmap> m_cache;

        public BitmapCache() {
            int maxSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
            m_cache = new LruCache<String, Bitmap>(maxSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };
        }

        @Override
        public Bitmap getBitmap(String url) {
            return m_cache.get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            m_cache.put(url, bitmap);
        }
    }
}
