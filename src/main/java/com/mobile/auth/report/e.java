package com.mobile.auth.report;

import android.content.Context;
import android.text.TextUtils;

import com.mobile.auth.gatewayauth.ExceptionProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Keeps one open record per function name in openRecords; a finished record is moved, as its
 * string form, into the finishedRecords queue, which is sent in batches.
 */
public class e {
    private static final String TAG = "e";
    private static Map<String, b> openRecords = new HashMap<>();
    private static List<String> finishedRecords = new ArrayList<>();
    /**
     * Set to 1 while a delayed send of finishedRecords is pending and back to 0 once it runs, so only one
     * timer is waiting at a time.
     */
    private static int sendPending = 0;

    public static synchronized b a(String functionName) {
        try {
            b bVar;
            if (openRecords.containsKey(functionName)) {
                bVar = openRecords.get(functionName);
            } else {
                bVar = null;
            }
            if (bVar == null) {
                bVar = new b(functionName);
                openRecords.put(functionName, bVar);
            }
            return bVar;
        } catch (Throwable th) {
            try {
                th.printStackTrace();
                // This fallback record is not put in openRecords, so a later finish call for the same name
                // will not queue it.
                return new b(functionName);
            } catch (Throwable th2) {
                try {
                    ExceptionProcessor.processException(th2);
                    return null;
                } catch (Throwable th3) {
                    ExceptionProcessor.processException(th3);
                    return null;
                }
            }
        }
    }

    public static void a(Context context) {
        try {
            sendFinished(context);
        } catch (Throwable th) {
            try {
                ExceptionProcessor.processException(th);
            } catch (Throwable th2) {
                ExceptionProcessor.processException(th2);
            }
        }
    }

    public static void a(final Context context, String functionName) {
        try {
            synchronized (e.class) {
                if (openRecords.containsKey(functionName)) {
                    finishedRecords.add(openRecords.get(functionName).toString());
                    openRecords.remove(functionName);
                }
                // Records finished while a send is already pending are only appended and go out
                // with that same batch. A send is scheduled only with a context, which it needs;
                // records finished without one wait for the next batch.
                if (sendPending != 1) {
                    if (!finishedRecords.isEmpty() && context != null) {
                        sendPending = 1;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
            // Send the queued records after a short delay; the timer is cancelled as its one task
            // runs, so its thread ends.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    try {
                        e.a(context);
                    } catch (Throwable th) {
                        try {
                            ExceptionProcessor.processException(th);
                        } catch (Throwable th2) {
                            ExceptionProcessor.processException(th2);
                        }
                    }
                }
            }, 8000);
        } catch (Throwable th) {
            try {
                th.printStackTrace();
            } catch (Throwable th2) {
                try {
                    ExceptionProcessor.processException(th2);
                } catch (Throwable th3) {
                    ExceptionProcessor.processException(th3);
                }
            }
        }
    }

    public static void a(String functionName, String resultJson, String failureInfo) {
        String message = "";
        try {
            // Stays -1 when resultJson is empty, unparseable or has no "result" key, so those
            // cases count as failures.
            int result = -1;
            try {
                if (!TextUtils.isEmpty(resultJson)) {
                    JSONObject object = new JSONObject(resultJson);
                    result = object.getInt("result");
                    message = object.optString("msg");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Failure info is attached only for a non-zero result; for example
            // {"result":0,"msg":"ok"} records 0 and "ok" with no failure info.
            if (result == 0) {
                a(functionName).a(result).f(message);
            } else {
                a(functionName).a(result).f(message).e(failureInfo);
            }
        } catch (Throwable th) {
            try {
                ExceptionProcessor.processException(th);
            } catch (Throwable th2) {
                ExceptionProcessor.processException(th2);
            }
        }
    }

    private static void sendFinished(Context context) {
        if (context == null) {
            return;
        }
        try {
            List<String> allRecords = new ArrayList<>();
            // Copy and clear under the lock, so records added during the send wait for the next
            // batch instead of being sent twice or lost.
            synchronized (e.class) {
                allRecords.addAll(finishedRecords);
                // Resetting the flag here lets the next finished record schedule a new send.
                sendPending = 0;
                finishedRecords.clear();
            }
            if (allRecords.isEmpty()) {
                return;
            }
            d.a(context, allRecords);
        } catch (Throwable th) {
            try {
                th.printStackTrace();
            } catch (Throwable th2) {
                try {
                    ExceptionProcessor.processException(th2);
                } catch (Throwable th3) {
                    ExceptionProcessor.processException(th3);
                }
            }
        }
    }

    public static void b(Context context, String content) {
        try {
            d.a(context, content);
        } catch (Throwable th) {
            try {
                ExceptionProcessor.processException(th);
            } catch (Throwable th2) {
                ExceptionProcessor.processException(th2);
            }
        }
    }
}
