/*
 * Sends HTTP GET requests through the application's shared Volley queue and turns each reply into
 * a callback. Every overload builds a StringRequest that decodes the body as UTF-8 and skips the
 * cache, optionally cancels earlier requests under the same tag, then queues the new request. The
 * overloads differ in the callback: ResultCallback gets a success flag with a String or an error
 * object, while WeatherListener gets the request type and either the cleaned body or a numeric
 * error code. The first three overloads use a five-second timeout with no retries, and the last
 * keeps Volley's default policy and reports empty bodies as failures.
 */
package solvoza.radarapp.weather.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.utility.DebugLog;

import solvoza.radarapp.weather.BaseApplication;
import solvoza.radarapp.weather.utils.AppUtils;

/**
 * Each sendRequest overload builds its own StringRequest with its own listeners, then adds it to the shared
 * queue under TAG.
 */
public class VolleyHelper {

    /**
     * ResultCallback overload. Success passes the cleaned body, and failure passes the VolleyError
     * itself as the second argument. The outer catch also covers Errors thrown while the request
     * is built.
     */
    public void sendRequest(final String url, final String TAG, boolean cancel, final ResultCallback resultCallback) {
        try {
            Response.Listener<String> listener = response -> deliverSuccess(resultCallback, response);

            Response.ErrorListener errorListener = error -> deliverError(resultCallback, error);

            // The override decodes the bytes in response.data as UTF-8. If that throws, it returns
            // null instead of a result.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url, listener, errorListener) {
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    try {
                        String utf8String = new String(response.data, "UTF-8");
                        return Response.success(utf8String, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
                    } catch (Exception ignored) {
                    }
                    return null;
                }
            };

            // 5000 ms per attempt, 0 retries and a backoff multiplier of 0, so a request fails
            // after a single timeout.
            int timeout = 5000;
            com.android.volley.DefaultRetryPolicy policy = new com.android.volley.DefaultRetryPolicy(timeout,
                    0,
                    0f);
            stringRequest.setRetryPolicy(policy);
            // With caching off, every call goes to the network.
            stringRequest.setShouldCache(false);

            try {
                // With cancel set, the queue's cancelAll(TAG) runs first, so the new request is added
                // under the same TAG only after that call.
                if (cancel) {
                    BaseApplication.getInstance().getRequestQueue().cancelAll(TAG);
                }
                // A failure while reaching the queue is swallowed; the request is then never
                // queued and the callback never fires.
                BaseApplication.getInstance().addToRequestQueue(stringRequest, TAG);
            } catch (Exception ignored) {
            }
        } catch (Error | Exception e) {
            e.printStackTrace();
        }
    }

    private static void deliverSuccess(final ResultCallback resultCallback, String response) {
        // The output of cleanResponse is logged and passed on, and a null result is replaced by an
        // empty string, so the callback always gets a String on success.
        String result = AppUtils.cleanResponse(response);
        DebugLog.logd("response: " + result);
        if (resultCallback != null) {
            resultCallback.onResponse(true, result == null ? "" : result);
        }
    }

    private static void deliverError(final ResultCallback resultCallback, VolleyError error) {
        if (resultCallback != null) {
            resultCallback.onResponse(false, error);
        }
    }

    /**
     * WeatherListener overload. Success passes requestType, the cleaned body and an empty string
     * as the third argument, and failures go through deliverErrorResponse.
     */
    public void sendRequest(String url, final String TAG, boolean cancel, final WeatherListener listener, RequestType requestType) {
        Response.Listener<String> responseListener = response -> {
            deliverStringResponse(listener, requestType, response);
        };

        Response.ErrorListener errorListener = error -> {
            deliverErrorResponse(listener, requestType, error);
        };

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, responseListener, errorListener) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String utf8String = new String(response.data, "UTF-8");
                    return Response.success(utf8String, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception ignored) {
                }
                return null;
            }
        };

        int timeout = 5000;
        com.android.volley.DefaultRetryPolicy policy = new com.android.volley.DefaultRetryPolicy(timeout,
                0,
                0f);
        stringRequest.setRetryPolicy(policy);
        stringRequest.setShouldCache(false);

        try {
            if (cancel) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(TAG);
            }
            BaseApplication.getInstance().addToRequestQueue(stringRequest, TAG);
        } catch (Exception ignored) {
        }
    }

    private static void deliverStringResponse(WeatherListener listener, RequestType requestType, String response) {
        // Unlike deliverSuccess, a null from cleanResponse is passed on unchanged.
        String result = AppUtils.cleanResponse(response);
        DebugLog.logd("response: " + result);
        if (listener != null) {
            listener.onSuccess(requestType, result, "");
        }
    }

    /**
     * The test order matters: Volley's NoConnectionError extends NetworkError, so it is checked
     * first to get 201 rather than 102. The message is always "Network Error" and only the code
     * differs; an error matching none of the six types produces no listener call.
     */
    private static void deliverErrorResponse(WeatherListener listener, RequestType requestType, VolleyError error) {
        Log.e("VolleyError", error.toString());
        if (listener != null) {
            // Map the error type to a result code
            if (error instanceof TimeoutError) {
                listener.onError(requestType, 408, "Network Error");
            } else if (error instanceof com.android.volley.NoConnectionError) {
                listener.onError(requestType, 201, "Network Error");
            } else if (error instanceof com.android.volley.AuthFailureError) {
                listener.onError(requestType, 401, "Network Error");
            } else if (error instanceof ServerError) {
                listener.onError(requestType, 100, "Network Error");
            } else if (error instanceof com.android.volley.NetworkError) {
                listener.onError(requestType, 102, "Network Error");
            } else if (error instanceof ParseError) {
                listener.onError(requestType, 103, "Network Error");
            }
        }
    }

    /**
     * Same as the previous overload, except that dataRequest is handed back as the third onSuccess
     * argument.
     */
    public void sendRequest(String url, final String TAG, boolean cancel, final WeatherListener listener, final RequestType requestType, String dataRequest) {
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            public void handleResponse(String response) {
                DebugLog.logd("response: " + AppUtils.cleanResponse(response));
                if (listener != null) {
                    listener.onSuccess(requestType, AppUtils.cleanResponse(response), dataRequest);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", error.toString());
                if (listener != null) {
                    // Map the error type to a result code
                    if (error instanceof TimeoutError) {
                        listener.onError(requestType, 408, "Network Error");
                    } else if (error instanceof com.android.volley.NoConnectionError) {
                        listener.onError(requestType, 201, "Network Error");
                    } else if (error instanceof com.android.volley.AuthFailureError) {
                        listener.onError(requestType, 401, "Network Error");
                    } else if (error instanceof ServerError) {
                        listener.onError(requestType, 100, "Network Error");
                    } else if (error instanceof com.android.volley.NetworkError) {
                        listener.onError(requestType, 102, "Network Error");
                    } else if (error instanceof ParseError) {
                        listener.onError(requestType, 103, "Network Error");
                    }
                }
            }
        };

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, responseListener, errorListener) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String utf8String = new String(response.data, "UTF-8");
                    return Response.success(utf8String, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception ignored) {
                }
                return null;
            }
        };

        int timeout = 5000;
        com.android.volley.DefaultRetryPolicy policy = new com.android.volley.DefaultRetryPolicy(timeout,
                0,
                0f);
        stringRequest.setRetryPolicy(policy);
        stringRequest.setShouldCache(false);

        try {
            if (cancel) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(TAG);
            }
            BaseApplication.getInstance().addToRequestQueue(stringRequest, TAG);
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike the other overloads, this one passes the raw UTF-8 body on without calling
     * cleanResponse. A null or empty body becomes a false result with "Server error", and a Volley
     * error becomes a false result carrying the error's string form.
     */
    public void sendRequest(Context context, String url, final String TAG, boolean cancel, final ResultCallback callback) {
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            public void handleResponse(String response) {
                if (response == null || response.isEmpty()) {
                    if (callback != null) {
                        callback.onResponse(false, "Server error");
                    }
                } else {
                    if (callback != null) {
                        callback.onResponse(true, response);
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onResponse(false, String.valueOf(error));
                }
            }
        };

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, responseListener, errorListener) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String utf8String = new String(response.data, "UTF-8");
                    return Response.success(utf8String, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception ignored) {
                }
                return null;
            }
        };

        // This overload applies no policy; only setShouldCache(false) is set.
        stringRequest.setShouldCache(false);

        try {
            if (cancel) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(TAG);
            }
            BaseApplication.getInstance().addToRequestQueue(stringRequest, TAG);
        } catch (Exception ignored) {
        }
    }
}
