/*
 * Checks that analytics hits recorded through the static Analytics calls are posted as one JSON
 * batch to the local server, and that hits leave the queue only after a successful post. setUp
 * borrows CalendarContentProviderTest.start for the providers, permissions and server, then
 * empties the shared hit queue and enables analytics. tearDown disables analytics and stops the
 * server. Each test records hits and triggers or fills a batch. It then waits for the server's
 * POSTs with awaitPost and reads one field of every hit with values.
 */
package com.teldavo.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teldavo.analytics.model.Hit;

import org.dmfs.android.calendarcontent.provider.CalendarContentProviderTest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;


/**
 * Analytics hits as the app's UI collects them, batched by the catalog provider and posted to the local stand-in endpoint.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest
{
	/**
	 * Started fresh for each test; its list of received POSTs is what every assertion inspects.
	 */
	private LocalServer server;


	@Before
	public void setUp() throws Exception
	{
		// Also registers the catalog provider and routes the analytics host to this server, so
		// batches arrive here.
		server = CalendarContentProviderTest.start();
		// no hits left from an earlier provider
		Analytics.commitHits(Analytics.getHits());
		// Enabled only after the queue is drained, so only hits recorded by the test itself can be
		// sent.
		Analytics.enable();
	}


	@After
	public void tearDown()
	{
		// Disabled before the server stops, so no late batch is posted to a stopped server.
		Analytics.disable();
		server.stop();
	}


	@Test
	public void batchReachesEndpointAndIsCommitted() throws Exception
	{
		// Three hits of different kinds. The batch must keep their order, which the type list at
		// the end of this test checks.
		Analytics.screen("Catalog", "1", null);
		Analytics.event("catalog", "subscribe", "US holidays", "1", "11", null);
		Analytics.purchase("t1", PurchaseState.COMPLETED, 1.99f, "USD", null, "com.teldavo.subscription.google.weather");
		// Sending is asynchronous, so the post is awaited rather than read straight away.
		Analytics.triggerSendBatch();

		LocalServer.Request post = awaitPost(1);
		assertEquals("/collect/", post.path);
		// The header carries the same API token the app's setting holds, wrapped as Token
		// token="...".
		assertEquals("Token token=\"" + CalendarContentProviderTest.apiToken() + "\"", post.headers.get("authorization"));
		JSONObject batch = new JSONObject(post.body);
		JSONObject system = batch.getJSONObject("system");
		assertEquals("com.teldavo.demo", system.getString("appBundleIdentifier"));
		assertEquals("en", system.getString("language"));
		assertEquals("2.6/260", system.getString("appVersion"));
		assertTrue(system.has("screenResolution") && system.has("deviceHardwareModel"));
		assertTrue(batch.getString("uuid").length() > 0);
		assertEquals(Arrays.asList("screen", "event", "purchase"), values(batch, "type"));
		// Index 1 is the event hit. The screen hit at index 0 has no category, and values returns
		// null for a missing key.
		assertEquals("subscribe", values(batch, "name").get(1));
		assertEquals("catalog", values(batch, "category").get(1));

		// the committed hits are not sent again
		Analytics.screen("Calendar", "1", "11");
		Analytics.triggerSendBatch();
		// awaitPost(2) needs exactly two posts, and the second must hold only the new hit.
		assertEquals(Arrays.asList("Calendar"), values(new JSONObject(awaitPost(2).body), "name"));
	}


	@Test
	public void failedPostKeepsHitsForTheNextBatch() throws Exception
	{
		// The server answers the first post with 500, so the batch counts as failed.
		server.setPostStatus(500);
		Analytics.screen("Catalog", "1", null);
		Analytics.triggerSendBatch();
		// Waiting for the failed post before resetting the status makes sure it really met the 500
		// and not the later 200.
		awaitPost(1);

		server.setPostStatus(200);
		Analytics.screen("Calendar", "1", "11");
		Analytics.triggerSendBatch();
		// The failed Catalog hit leads the next batch, ahead of the new one.
		assertEquals(Arrays.asList("Catalog", "Calendar"), values(new JSONObject(awaitPost(2).body), "name"));
	}


	@Test
	public void fullBatchesLeaveTheBatchFree() throws Exception
	{
		// hits 20, 21 and 22 each complete a batch: the first send takes them all, the others find none
		for (int i = 0; i < 22; ++i)
		{
			Analytics.screen("Screen " + i, "1", null);
		}
		// No triggerSendBatch here. Only full batches post, so the test waits a fixed second for
		// them to arrive.
		Thread.sleep(1000);
		int sent = 0;
		for (LocalServer.Request post : server.getPosts())
		{
			sent += new JSONObject(post.body).getJSONArray("hits").length();
		}
		// Adds up the hits over all posts, so it passes however many posts the hits were split
		// into, as long as none is lost or repeated.
		assertEquals(22, sent);
		// Runs on its own thread and is read with a five-second limit, so a getHits call that
		// never returns fails the test with a timeout instead of hanging it.
		FutureTask<List<Hit>> next = new FutureTask<>(() -> {
			List<Hit> hits = Analytics.getHits();
			// getHits is paired with cancelCommit here, as setUp pairs it with commitHits, so this
			// check commits nothing.
			Analytics.cancelCommit();
			return hits;
		});
		new Thread(next).start();
		assertEquals(0, next.get(5, TimeUnit.SECONDS).size());
	}


	@Test
	public void disabledSendsNothing() throws Exception
	{
		Analytics.disable();
		Analytics.screen("Catalog", "1", null);
		// sessionEnd is included so that no way of sending posts anything while analytics is
		// disabled.
		Analytics.sessionEnd();
		Analytics.triggerSendBatch();
		Thread.sleep(500);
		// A fixed half-second wait. There is no post to wait for, so any post that arrived in that
		// time fails the test.
		assertEquals(0, server.getPosts().size());
	}


	/**
	 * Polls up to 100 times at 50 ms, five seconds at most, until count posts have arrived. It
	 * then requires exactly count posts, so an extra post also fails, and returns the newest one
	 * (the count-th, counted from 1).
	 */
	private LocalServer.Request awaitPost(int count) throws InterruptedException
	{
		for (int i = 0; i < 100 && server.getPosts().size() < count; ++i)
		{
			Thread.sleep(50);
		}
		assertEquals(count, server.getPosts().size());
		return server.getPosts().get(count - 1);
	}


	/**
	 * Gives one entry per hit in the batch's hits array, in order. A hit without the key gives
	 * null, so list positions stay aligned with hit positions.
	 */
	private static List<String> values(JSONObject batch, String key) throws Exception
	{
		List<String> result = new ArrayList<>();
		JSONArray hits = batch.getJSONArray("hits");
		for (int i = 0; i < hits.length(); ++i)
		{
			result.add(hits.getJSONObject(i).optString(key, null));
		}
		return result;
	}
}
