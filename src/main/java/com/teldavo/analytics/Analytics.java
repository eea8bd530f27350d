package com.teldavo.analytics;

import com.teldavo.analytics.model.Batch;
import com.teldavo.analytics.model.Event;
import com.teldavo.analytics.model.Hit;
import com.teldavo.analytics.model.Purchase;
import com.teldavo.analytics.model.Screen;
import com.teldavo.analytics.model.SessionEnd;
import com.teldavo.analytics.model.SessionStart;
import com.teldavo.analytics.model.SystemParams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * The entry point to the library. Use this to submit analytics hits and batch them to be sent.
 */
public class Analytics
{
    /**
     * The interface to listen for batch complete events. Upon this event, listener should request batch
     * from the library.
     */
    public interface AnalyticsListener
    {
        /**
         * This method is called when the library has a batch ready to commit.
         */
        void onBatchComplete();
    }

    /**
     * Fair lock that is held from getHits() until commitHits() or cancelCommit(). A ReentrantLock
     * can only be released by the thread that took it, so the release must happen on that same
     * thread, or it throws IllegalMonitorStateException. Each getHits() call on one thread adds a
     * hold that needs its own release.
     */
    private static final ReentrantLock BATCH_LOCK = new ReentrantLock(true);
    /*
     * Token bucket algorithm params. Size of bucket and the number of millis per replenished token unit.
     */
    private static final int TOKEN_BUCKET_SIZE = 60000;
    /**
     * Each hit costs 1000 units, and one unit comes back every 2 ms. A full bucket (60000) allows
     * a burst of 60 hits. After that, one hit is allowed per 2000 ms.
     */
    private static final int TOKEN_REPLENISH_INTERVAL = 2;
    private static final int BATCH_SIZE = 20;

    /**
     * Hits are appended here, and only removed by commitHits(). The initial capacity is 40.
     */
    private static List<Hit> HITS = Collections.synchronizedList(new ArrayList<Hit>(BATCH_SIZE * 2));
    /**
     * Weakly held, so the listener can be garbage collected. Once it is gone, no batch callbacks
     * are made.
     */
    private static WeakReference<AnalyticsListener> ANALYTICS_LISTENER;

    private static long TOKEN_COUNT = TOKEN_BUCKET_SIZE;
    private static boolean ANALYTICS_ENABLED = false;
    private static boolean ANALYTICS_STARTED = false;
    private static long LAST_HIT_MILLIS = System.currentTimeMillis();
    /**
     * Set when the class loads, so sessionEnd() without an earlier session start measures from
     * class load.
     */
    private static long CURRENT_SESSION_START = System.currentTimeMillis();

    /**
     * To be called upon a successful batch commit. Listener should have sent up the batch at this point
     * and this call removes the hits that were sent from the collected hits and releases the batch lock
     * acquired by {@link Analytics#getHits()}.
     * 
     * @param batch
     */
    public static void commitHits(List<Hit> batch)
    {
        if (batch != null)
        {
            // The batch holds the same Hit instances as HITS, and Hit does not override equals.
            // Removal is therefore by identity, which also keeps hits added while the batch was
            // out.
            HITS.removeAll(batch);

        }
        // Throws IllegalMonitorStateException if this thread did not take the lock through
        // getHits().
        BATCH_LOCK.unlock();
    }

    /**
     * To be called to cancel the commit operation and not clear hits from the list.
     */
    public static void cancelCommit()
    {
        BATCH_LOCK.unlock();
    }

    /**
     * Pause analytics collection.
     */
    public static void disable()
    {
        ANALYTICS_ENABLED = false;
    }

    /**
     * Resume analytics collection.
     */
    public static void enable()
    {
        ANALYTICS_ENABLED = true;
    }

    /**
     * Add an event hit
     * 
     * @param category
     * @param name
     * @param label
     * @param pageId
     * @param itemId
     * @param productIdentifier
     */
    public static void event(String category, String name, String label, String pageId, String itemId,
            String productIdentifier)
    {
        if (isAnalyzing())
        {
            onNewHit(new Event(name, category, label, pageId, itemId, productIdentifier));
        }
    }

    /**
     * Fetch the batch of hits. Listeners should call this method upon the batch complete callback to
     * obtain the set of hits that can be sent as a batch. Calling this method acquires the batch lock and
     * returns a copy of the current hits. The lock must be released by calling
     * {@link Analytics#commitHits(List)} or {@link Analytics#cancelCommit()}.
     * 
     * @return list of hits or an empty list if analytics lib does not have any hits
     */
    public static List<Hit> getHits()
    {
        // A non-positive limit means no limit.
        return getHits(-1);
    }

    /**
     * Fetch the batch of hits. Same as {@link Analytics#getHits()} but only returns the hits list based on
     * the limit in case there are those many hits available.
     * 
     * @param limit
     * @return list of hits or an empty list if analytics lib does not have any hits
     */
    public static List<Hit> getHits(int limit)
    {
        // The lock is deliberately left held on return; the caller owns it until commit or cancel.
        BATCH_LOCK.lock();
        // The copy is taken so the caller can send it while new hits keep arriving. For example, a
        // limit of 5 with 3 stored hits returns all 3.
        return new ArrayList<Hit>(limit <= 0 ? HITS : HITS.subList(0, Math.min(limit, HITS.size())));
    }

    /**
     * This hit and the system params are converted to a batch object
     * 
     * @param hits
     * @param params
     * @param appUid
     * @return a batch object representing the json form of the parameters passed in.
     */
    public static JSONObject getJsonBatch(List<Hit> hits, SystemParams params, String appUid)
    {
        return Batch.toJson(params, hits, System.currentTimeMillis() / 1000, appUid);
    }

    /**
     * Here we use a token bucket algorithm
     * 
     * @return false if you have no tokens
     */
    private static boolean getToken()
    {
        long currentTimeMillis = System.currentTimeMillis();
        long millisSinceLastHit = currentTimeMillis - LAST_HIT_MILLIS;
        // Unused time is turned into units, capped at the bucket size. For example, with 0 units
        // left and 1500 ms elapsed, this gives 750, which is below 1000, so the hit is refused.
        long availableTokens = Math.min(TOKEN_COUNT + millisSinceLastHit / TOKEN_REPLENISH_INTERVAL, TOKEN_BUCKET_SIZE);
        /*
         * using the tokens we have allocated so far
         */
        LAST_HIT_MILLIS = currentTimeMillis;

        // One hit costs 1000 units.
        if (availableTokens >= 1000)
        {
            // Remove a token
            availableTokens -= 1000;
            TOKEN_COUNT = availableTokens;
            return true;
        }
        else
        {
            TOKEN_COUNT = availableTokens;
            return false;
        }
    }
    
    /**
     * Add a hit to the collecting hits batch. This API is thread safe. A session start hit also resets the
     * session start time.
     * 
     * @param hit
     */
    public static void hit(Hit hit)
    {
        if (isAnalyzing())
        {
            // A SessionStart passed here resets the session clock just as sessionStart() does.
            if (hit instanceof SessionStart)
            {
                onSessionStart();
            }
            onNewHit(hit);
        }

    }
    
    /**
     * Whether analytics collection is enabled.
     * 
     * @return true only if enabled.
     */
    private static boolean isAnalyzing()
    {
        // Collection depends only on enable()/disable(), not on start().
        return ANALYTICS_ENABLED;
    }

    /**
     * This method is called when a new hit is added to the collection. When the batch is completed, indicate
     * to the listener
     * 
     * @param hit
     */
    private static synchronized void onNewHit(Hit hit)
    {
        // A hit refused by the token bucket is dropped.
        if (getToken())
        {
            HITS.add(hit);
        }
        if (ANALYTICS_LISTENER != null)
        {
            AnalyticsListener listener = ANALYTICS_LISTENER.get();
            // This fires even if the hit was dropped. It fires on every hit while 20 or more are
            // pending, until they are committed.
            if (listener != null && (HITS.size() >= BATCH_SIZE || hit instanceof SessionEnd))
            {
                listener.onBatchComplete();
            }
        }
    }

    /**
     * Set timestamp.
     */
    private static void onSessionStart()
    {
        CURRENT_SESSION_START = System.currentTimeMillis();

    }
    
    /**
     * Add a purchase hit.
     * @param transactionId
     * @param state
     * @param price
     * @param currency
     * @param errorDescription
     * @param productIdentifier
     */
    public static void purchase(String transactionId, PurchaseState state, float price, String currency,
            String errorDescription, String productIdentifier)
    {
        
        if (isAnalyzing())
        {
            onNewHit(new Purchase(transactionId, state, price, currency, errorDescription, productIdentifier));
        }
    }

    /**
     * Add a screen hit.
     * 
     * @param title
     * @param pageId
     * @param itemId
     */
    public static void screen(String title, String pageId, String itemId)
    {
        if (isAnalyzing())
        {
            onNewHit(new Screen(title, pageId, itemId));
        }
    }

    /**
     * Add a session end event if appropriate.
     */
    public static void sessionEnd()
    {
        if (isAnalyzing())
        {
            // The duration is in whole seconds, truncated; for example, 2999 ms gives 2.
            int duration = (int) ((System.currentTimeMillis() - CURRENT_SESSION_START) / 1000);
            onNewHit(new SessionEnd(duration));
        }
    }

    /**
     * Add a session start event
     * 
     * @param url
     */
    public static void sessionStart(String url)
    {
        if (isAnalyzing())
        {
            onSessionStart();
            onNewHit(new SessionStart(url));
        }
    }
    
    /**
     * Initialize analytics with the listener to notify about completed batches and reset the token bucket.
     * 
     * @param listener
     */
    public static void start(AnalyticsListener listener)
    {
        // This does not enable collection; enable() is still needed. It refills the token bucket
        // completely.
        ANALYTICS_STARTED = true;
        ANALYTICS_LISTENER = new WeakReference<AnalyticsListener>(listener);
        TOKEN_COUNT = TOKEN_BUCKET_SIZE;
        LAST_HIT_MILLIS = System.currentTimeMillis();
    }

    /**
     * Send a event that triggers a batch send.
     */
    public static void triggerSendBatch()
    {
        // This fires when any hit is pending, without waiting for a full batch of 20.
        if (isAnalyzing() && ANALYTICS_LISTENER != null && HITS.size() > 0)
        {
            AnalyticsListener listener = ANALYTICS_LISTENER.get();
            if (listener != null)
            {
                listener.onBatchComplete();
            }
        }
    }
    
}
