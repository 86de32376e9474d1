package solvoza.radarapp.weather.network;

import android.content.Context;
import android.util.Log;

import com.a.a.a.l;
import com.a.a.k;
import com.a.a.m;
import com.a.a.p;
import com.a.a.s;
import com.a.a.t;
import com.a.a.u;
import com.utility.DebugLog;

import solvoza.radarapp.weather.BaseApplication;
import solvoza.radarapp.weather.utils.AppUtils;

/**
 * Each sendRequest overload builds its own l with its own listeners, then adds it to the shared
 * queue under TAG.
 */
public class VolleyHelper {

    /**
     * Everything, including Errors, is caught and printed. A failure while building or queueing
     * never reaches the caller, and resultCallback is then never called.
     */
    public void sendRequest(final String url, final String TAG, boolean cancel, final ResultCallback resultCallback) {
        try {
            p.b<String> listener = response -> deliverSuccess(resultCallback, response);

            p.a_2 errorListener = error -> deliverError(resultCallback, error);

            // The override decodes the bytes in response.b as UTF-8. If that throws, it returns
            // null instead of a result.
            l stringRequest = new l(0, url, listener, errorListener) {
                @Override
                protected p<String> a(k response) {
                    try {
                        String utf8String = new String(response.b, "UTF-8");
                        return p.a(utf8String, com.a.a.a.g.a(response));
                    } catch (Exception ignored) {
                    }
                    return null;
                }
            };

            // The first three overloads use the same timeout, 0 and 0f values; the Context
            // overload never sets a policy.
            int timeout = 5000;
            com.a.a.e policy = new com.a.a.e(timeout,
                    0,
                    0f);
            stringRequest.a(policy);
            stringRequest.a(false);

            try {
                // With cancel set, the queue's a(TAG) runs first, so the new request is added
                // under the same TAG only after that call.
                if (cancel) {
                    BaseApplication.getInstance().getRequestQueue().a(TAG);
                }
                BaseApplication.getInstance().addToRequestQueue(stringRequest, TAG);
            } catch (Exception ignored) {
            }
        } catch (Error | Exception e) {
            e.printStackTrace();
        }
    }

    private static void deliverSuccess(final ResultCallback resultCallback, String response) {
        // A null cleaned result is delivered as an empty string, so onResponse never gets null
        // here.
        String result = AppUtils.cleanResponse(response);
        DebugLog.logd("response: " + result);
        if (resultCallback != null) {
            resultCallback.onResponse(true, result == null ? "" : result);
        }
    }

    private static void deliverError(final ResultCallback resultCallback, u error) {
        if (resultCallback != null) {
            // The error object itself is passed on, not its text.
            resultCallback.onResponse(true, error);
        }
    }

    public void sendRequest(String url, final String TAG, boolean cancel, final WeatherListener listener, RequestType requestType) {
        p.b<String> listener0 = response -> {
            deliverStringResponse(listener, requestType, response);
        };

        p.a_2 errorListener = error -> {
            deliverErrorResponse(listener, requestType, error);
        };

        // Same UTF-8 decoding as the first overload.
        l stringRequest = new l(0, url, listener0, errorListener) {
            @Override
            protected p<String> a(k response) {
                try {
                    String utf8String = new String(response.b, "UTF-8");
                    return p.a(utf8String, com.a.a.a.g.a(response));
                } catch (Exception ignored) {
                }
                return null;
            }
        };

        int timeout = 5000;
        com.a.a.e policy = new com.a.a.e(timeout,
                0,
                0f);
        stringRequest.a(policy);
        stringRequest.a(false);

        try {
            if (cancel) {
                BaseApplication.getInstance().getRequestQueue().a(TAG);
            }
            BaseApplication.getInstance().addToRequestQueue(stringRequest, TAG);
        } catch (Exception ignored) {
        }
    }

    private static void deliverStringResponse(WeatherListener listener, RequestType requestType, String response) {
        // Unlike deliverSuccess, a null cleaned result is passed on as null. The third onSuccess
        // argument is always empty here.
        String result = AppUtils.cleanResponse(response);
        DebugLog.logd("response: " + result);
        if (listener != null) {
            listener.onSuccess(requestType, result, "");
        }
    }

    /**
     * Branches are tested in order and the first matching type wins. An error of none of these
     * types is only logged, and the listener gets no call.
     */
    private static void deliverErrorResponse(WeatherListener listener, RequestType requestType, u error) {
        Log.e("VolleyError", error.toString());
        if (listener != null) {
            // Map the error type to a result code
            if (error instanceof t) {
                listener.onError(requestType, 408, "Network Error");
            } else if (error instanceof com.a.a.l) {
                listener.onError(requestType, 201, "Network Error");
            } else if (error instanceof com.a.a.a_2) {
                listener.onError(requestType, 401, "Network Error");
            } else if (error instanceof s) {
                listener.onError(requestType, 100, "Network Error");
            } else if (error instanceof com.a.a.j) {
                listener.onError(requestType, 102, "Network Error");
            } else if (error instanceof m) {
                listener.onError(requestType, 103, "Network Error");
            }
        }
    }

    /**
     * Same as the WeatherListener overload, but dataRequest is echoed back as the third onSuccess
     * argument.
     */
    public void sendRequest(String url, final String TAG, boolean cancel, final WeatherListener listener, final RequestType requestType, String dataRequest) {
        p.b<String> listener0 = new p.b<String>() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            public void handleResponse(String response) {
                // cleanResponse runs twice: once for the log and once for the listener.
                DebugLog.logd("response: " + AppUtils.cleanResponse(response));
                if (listener != null) {
                    listener.onSuccess(requestType, AppUtils.cleanResponse(response), dataRequest);
                }
            }
        };

        p.a_2 errorListener = new p.a_2() {
            @Override
            public void onErrorResponse(u error) {
                Log.e("VolleyError", error.toString());
                if (listener != null) {
                    // Map the error type to a result code
                    if (error instanceof t) {
                        listener.onError(requestType, 408, "Network Error");
                    } else if (error instanceof com.a.a.l) {
                        listener.onError(requestType, 201, "Network Error");
                    } else if (error instanceof com.a.a.a_2) {
                        listener.onError(requestType, 401, "Network Error");
                    } else if (error instanceof s) {
                        listener.onError(requestType, 100, "Network Error");
                    } else if (error instanceof com.a.a.j) {
                        listener.onError(requestType, 102, "Network Error");
                    } else if (error instanceof m) {
                        listener.onError(requestType, 103, "Network Error");
                    }
                }
            }
        };

        // Same UTF-8 decoding as the first overload.
        l stringRequest = new l(0, url, listener0, errorListener) {
            @Override
            protected p<String> a(k response) {
                try {
                    String utf8String = new String(response.b, "UTF-8");
                    return p.a(utf8String, com.a.a.a.g.a(response));
                } catch (Exception ignored) {
                }
                return null;
            }
        };

        int timeout = 5000;
        com.a.a.e policy = new com.a.a.e(timeout,
                0,
                0f);
        stringRequest.a(policy);
        stringRequest.a(false);

        try {
            if (cancel) {
                BaseApplication.getInstance().getRequestQueue().a(TAG);
            }
            BaseApplication.getInstance().addToRequestQueue(stringRequest, TAG);
        } catch (Exception ignored) {
        }
    }

    public void sendRequest(Context context, String url, final String TAG, boolean cancel, final ResultCallback callback) {
        p.b<String> listener0 = new p.b<String>() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            public void handleResponse(String response) {
                // A null or empty body is reported as a failure with the fixed text "Server
                // error".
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

        p.a_2 errorListener = new p.a_2() {
            @Override
            public void onErrorResponse(u error) {
                if (callback != null) {
                    // String.valueOf yields "null" for a null error instead of throwing.
                    callback.onResponse(false, String.valueOf(error));
                }
            }
        };

        // Same UTF-8 decoding as the first overload.
        l stringRequest = new l(0, url, listener0, errorListener) {
            @Override
            protected p<String> a(k response) {
                try {
                    String utf8String = new String(response.b, "UTF-8");
                    return p.a(utf8String, com.a.a.a.g.a(response));
                } catch (Exception ignored) {
                }
                return null;
            }
        };

        // This overload applies no policy; only a(false) is set.
        stringRequest.a(false);

        try {
            if (cancel) {
                BaseApplication.getInstance().getRequestQueue().a(TAG);
            }
            BaseApplication.getInstance().addToRequestQueue(stringRequest, TAG);
        } catch (Exception ignored) {
        }
    }
}
