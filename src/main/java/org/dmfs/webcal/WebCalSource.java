/*
 * Downloads an iCalendar feed over HTTP, caches the body in a file tracked by a WebCalResource,
 * and indexes its VEVENT or VTODO components by UID so each can be loaded alone. sync runs
 * scanFeed, which passes the stream from fetch to indexCalendar; that fills the id sets, per-id
 * stamps and objectIndex, whose byte ranges loadCalendar reads back from the cache file, so a scan
 * must come first. fetch serves the cache while it is fresh, otherwise it sends a conditional GET
 * whose body is copied to the cache as it is read. checkModified decides via HEAD whether to
 * reload; getCalendarResource derives name and color.
 */
package org.dmfs.webcal;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;

import dav.ContentType;
import app.dav.DavClient;
import app.stream.filter.FilterException;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.ParseException;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.util.EntityUtils;

import dav.errors.DavException;
import dav.errors.DavFailure;
import dav.errors.DavStatusException;
import dav.errors.ReadOnlyException;
import dav.methods.DavGet;
import dav.methods.DavHead;

import digest.DigestMatcher;

import mail.mime.ComponentFactory;
import mail.mime.HeaderLineReader;
import mail.mime.UnfoldingInputStream;

import match.MatchTarget;
import match.Matcher;

import prefix.PrefixMatcher;

import scan.ScanEngine;
import scan.ScanResult;

import tagrange.TagRange;
import tagrange.simple.SimpleTagRangeDescriptor;
import tagrange.stream.RangeInputStream;

import util.log.Logger;

import lombok.SneakyThrows;

import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.mimedir.icalendar.VCalendar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A {@link DavClient} which provides access to remote iCalendar files. It does not support writing data but it supports a HEAD request if the
 * server supports it. The feed should provide immutable UIDs.
 */
public class WebCalSource extends DavClient
{
	private static final Matcher<?> STATUS_FILTER = new PrefixMatcher("STATUS:");
	/**
	 * Left null if the digest algorithm is unavailable; index keys are later told apart by
	 * comparing matchers by identity, so these static instances must be the ones passed to addKey.
	 */
	private static Matcher<?> DTSTAMP_FILTER;

	static
	{
		try
		{
			DTSTAMP_FILTER = new DigestMatcher(text -> {
				// The predicate accepts empty text and lines starting with the timestamp or
				// sequence property names in all upper or all lower case; a mixed-case prefix such
				// as "Dtstamp" is not accepted.
				if (TextUtils.isEmpty(text))
				{
					return true;
				}
				return text.startsWith("DTSTAMP") || text.startsWith("LAST-MODIFIED") ||
						text.startsWith("CREATED") ||
						text.startsWith("SEQUENCE") ||
						text.startsWith("dtstamp") || text.startsWith("last-modified") ||
						text.startsWith("created") ||
						text.startsWith("sequence");
			});
		}
		catch (NoSuchAlgorithmException e)
		{
			DTSTAMP_FILTER = null;
			e.printStackTrace();
		}
	}
	private static final Matcher<?> UID_FILTER = new PrefixMatcher("UID:");

	/**
	 * Captures the rest of the line, e.g. "X-WR-CALNAME: Team Days" gives "Team Days".
	 */
	private static final Pattern CALNAME_PATTERN = Pattern.compile("X-WR-CALNAME:\\s*([^\n\r]*)", Pattern.CASE_INSENSITIVE);
	/**
	 * Captures the hash and hex digits, e.g. "X-APPLE-CALENDAR-COLOR:#FF8800" gives "#FF8800" for
	 * parseColor.
	 */
	private static final Pattern COLOR_PATTERN = Pattern.compile("X-APPLE-CALENDAR-COLOR:\\s*([#0-9a-fA-F]*)", Pattern.CASE_INSENSITIVE);
	/**
	 * Set by checkModified; getCalendarResource runs checkModified when this is null and reads the
	 * filename from it.
	 */
	private DavHead headResponse;

	/*
	 * we keep sets of ids for the different states.
	 */
	private Set<String> pendingIds = new HashSet<String>();
	/**
	 * indexCalendar puts each indexed id either here or in ids, never both.
	 */
	private Set<String> deletedIds = new HashSet<String>();
	private Set<String> ids = new HashSet<String>();
	/**
	 * Maps an id to its digest string, which loadCalendar sets as the object's etag; entries are
	 * replaced when the same id is indexed again.
	 */
	private Map<String, String> stampsById = new HashMap<String, String>();

	/**
	 * Created on the first loadCalendar call and reused afterwards by swapping its stream.
	 */
	private HeaderLineReader calendarReader = null;

	/**
	 * Tells indexCalendar whether the indexed body is a minimal response; it comes from the stored
	 * diff flag or the Preference-Applied header.
	 */
	private boolean returnMinimal = false;
	private boolean incremental = true;

	private boolean flagged = false;
	/**
	 * Null until indexCalendar runs; loadCalendar reads its ranges as offsets into the cache file.
	 */
	private ScanResult objectIndex = null;
	private Time lastModifiedTime, lastCheckTime;
	/**
	 * Per-URI persisted state: cache file, etag, download, HEAD and expiry times, and diff flag.
	 */
	private WebCalResource webCalResource;

	private final Context context;

	public WebCalSource(Context pContext, String pUrl)
	{
		this(pContext, pUrl, false);
	}

	public WebCalSource(Context pContext, String pUrl, boolean reload)
	{
		super(pUrl);
		// webcal:// is fetched over http://
		baseUri = URI.create(pUrl.replaceFirst("^webcal", "http"));

		this.setUserAgent(pContext, "CalDAV-Sync (Android) (like iOS/5.0.1 (9A405) dataaccessd/1.0) gzip");

		this.lastModifiedTime = null;
		this.lastCheckTime = null;
		context = pContext;
		webCalResource = WebCalResource.fromUri(pContext, Uri.parse(pUrl));
		if (reload)
		{
			// force download of file, also while a stored Expires lies ahead
			webCalResource.setLastDownload(-1);
			// A last download of -1 also lets checkModified fall back to a GET when HEAD gives no
			// calendar.
			webCalResource.setExpiryTime(-1);
		}
	}

	/**
	 * Registers two descriptors, one for LF and one for CRLF line endings, so components are found
	 * in either format, then turns every range that has a UID key into an id built as baseUri, "#"
	 * and the key's text.
	 */
	private void indexCalendar(InputStream feedContent, String pComponentName) throws FilterException, IOException
	{
		long startTime = System.currentTimeMillis();

		ScanEngine scanEngine = new ScanEngine(feedContent);

		final int tagChars = 10;

		SimpleTagRangeDescriptor objectInfo = new SimpleTagRangeDescriptor("BEGIN:" + pComponentName + "\n", "END:" + pComponentName + "\n", scanEngine, tagChars);
		// 1) build digest of all DTSTAMPs. this is the etag of the object
		// 2) get STATUS of the object (could be DELETED)
		// 3) get UID
		objectInfo.addKey(DTSTAMP_FILTER);
		objectInfo.addKey(STATUS_FILTER);
		objectInfo.addKey(UID_FILTER);

		scanEngine.addMatcher(objectInfo);

		// Without this CRLF variant, a feed using CRLF line endings would yield no ranges.
		objectInfo = new SimpleTagRangeDescriptor("BEGIN:" + pComponentName + "\r\n", "END:" + pComponentName + "\r\n", scanEngine, tagChars);
		// 1) build digest of all DTSTAMPs. this is the etag of the object
		// 2) get STATUS of the object (could be DELETED)
		// 3) get UID
		objectInfo.addKey(DTSTAMP_FILTER);
		objectInfo.addKey(STATUS_FILTER);
		objectInfo.addKey(UID_FILTER);

		scanEngine.addMatcher(objectInfo);

		objectIndex = scanEngine.build();

		int count = 0;
		for (TagRange range : objectIndex.tagRanges)
		{
			MatchTarget uidMatch = null;
			MatchTarget statusMatch = null;
			MatchTarget digest = null;
			for (MatchTarget key : range.getKeys())
			{
				if (key.getMatcher() == UID_FILTER)
				{
					uidMatch = key;
				}
				else if (key.getMatcher() == DTSTAMP_FILTER)
				{
					digest = key;
				}
				else if (key.getMatcher() == STATUS_FILTER)
				{
					statusMatch = key;
				}
			}

			if (uidMatch != null)
			{
				String id = baseUri.toString() + "#" + uidMatch.toString();
				// Because returnMinimal must be true, this reduces to: minimal response and STATUS
				// DELETED. In a full feed a STATUS:DELETED object still goes into ids.
				if (statusMatch != null && returnMinimal && (!returnMinimal || "DELETED".equals(statusMatch.getValue().toString().trim())))
				{
					deletedIds.add(id);
				}
				else
				{
					ids.add(id);
					stampsById.put(id, digest.toString());
				}
				// The count includes objects recorded as deleted.
				count++;

			}
			else
			{
				// Objects without a UID get no id, so loadCalendar cannot return them.
				Logger.info("WebCal", "no UID found in " + pComponentName + " Object from " + range.getStartOffset() + " to " + range.getEndOffset() + " - ignoring");
			}
		}
		final long tdiff = System.currentTimeMillis() - startTime;
		Logger.info("WebCal", "indexed " + count + " " + pComponentName + " objects in " + tdiff + " ms");
	}

	/**
	 * The sets are cleared before fetching so they describe only this scan; closing the stream in
	 * finally lets a caching stream delete a partly read cache file.
	 */
	private void scanFeed(String pComponentName) throws ClientProtocolException, IOException, DavFailure, ReadOnlyException, DavException, NoSuchAlgorithmException,
			FilterException
	{
		Logger.info("WebCal", "scanning ics feed!");

		pendingIds.clear();
		deletedIds.clear();
		ids.clear();

		InputStream feedContent = fetch();

		try
		{
			indexCalendar(feedContent, pComponentName);
		}
		finally
		{
			feedContent.close();
		}

	}

	/**
	 * For "#FF8800" the result is 0xFFFF8800. For 8 digits such as "FF880080" the shift drops the
	 * last byte, giving 0xFF8800 before alpha. An empty or non-hex value throws
	 * NumberFormatException and yields null.
	 */
	private Integer parseColor(String rawValue)
	{
		if (rawValue == null)
		{
			return null;
		}
		if (rawValue.startsWith("#"))
		{
			// strip hash
			rawValue = rawValue.substring(1);
		}
		try
		{
			long color = Long.parseLong(rawValue, 16);
			if (rawValue.length() > 6)
			{
				// drop the trailing alpha byte
				color >>= 8;
				color = color & 0x00ffffffL;
			}
			// force alpha to 0xff
			color = color | (0xffL << 24);
			// The cast keeps the low 32 bits, so the forced alpha byte becomes the sign bit.
			return (int) color;
		}
		catch (NumberFormatException e)
		{
			Logger.debug("WebCal", "error in color " + rawValue);
			return null;
		}
	}

	/**
	 * This can be used to fetch a stream for the complete feed
	 * 
	 * @throws IllegalStateException
	 * @throws ParseException
	 * @throws IOException
	 * @throws DavFailure
	 * @throws ReadOnlyException
	 * @throws DavException
	 */
	public InputStream fetch(Header... pHeaders) throws IllegalStateException, ParseException, IOException, DavFailure, ReadOnlyException, DavException
	{
		return fetch(false, pHeaders);
	}

	/**
	 * Non-200 outcomes map to exceptions that carry the status code, which sync inspects to decide
	 * on retries; a 404 throws a DavException without a code.
	 */
	public InputStream fetch(boolean cacheOnly, Header... pHeaders) throws IllegalStateException, ParseException, IOException, DavFailure, ReadOnlyException,
			DavException
	{
		// use the cached file unless it needs a refresh
		boolean useCache = !webCalResource.needsRefresh();

		if (useCache)
		{
			try
			{
				// Restores the flag stored with the file, so indexCalendar reads cached content
				// the same way as when it was downloaded.
				returnMinimal = webCalResource.getDiff();
				return new FileInputStream(webCalResource.getFile());
			}
			catch (Exception e)
			{
			}
		}

		// Reached when the cache is stale or could not be opened.
		if (cacheOnly)
		{
			throw new IOException("no cached file available");
		}

		DavGet get = new DavGet(baseUri);
		if (pHeaders != null)
		{
			get.setHeaders(pHeaders);
		}
		// The conditional headers are sent only when the cache was stale, not when a fresh cache
		// failed to open.
		if (webCalResource.getEtag() != null && !useCache && webCalResource.getFile().exists())
		{

			Logger.info("WebCal", "using if-none-match: " + webCalResource.getEtag());
			get.setIfNoneMatch(webCalResource.getEtag());

			// Whether the server honoured this is read from Preference-Applied below.
			get.addHeader("Prefer", "return=minimal");
		}

		if (execute(get))
		{
			UnfoldingInputStream inputStream = new UnfoldingInputStream(get.getContent());

			webCalResource.setLastDownload(System.currentTimeMillis());

			long expiryTime = get.getExpires();
			// Only a present, future Expires is stored; a past one leaves the previous expiry in
			// place.
			if (expiryTime != -1 && expiryTime > System.currentTimeMillis())
			{
				Logger.info("WebCal", "local copy will expire on : " + expiryTime);
				webCalResource.setExpiryTime(expiryTime);
			}

			// The stored etag is kept when getEtag returns this marker string.
			if (!"---no etag returned on GET---".equals(get.getEtag()))
			{
				webCalResource.setEtag(get.getEtag());
			}

			File cachedFile = webCalResource.getFile();
			// This truncates the cache file. It is refilled only as the caller reads the returned
			// stream, so the caller must read to the end and close it; a file left incomplete is
			// deleted, so it is downloaded again.
			FileOutputStream out = new FileOutputStream(cachedFile);

			Header[] preferenceApplied = get.getHeaders("Preference-Applied");
			if (preferenceApplied != null && preferenceApplied.length > 0)
			{
				// Without the header, returnMinimal keeps the value it had before the call, e.g.
				// false after sync.
				this.returnMinimal = preferenceApplied[0].getValue().contains("return=minimal");
			}
			webCalResource.setDiff(returnMinimal);

			// Saved before the body is read, so the new etag and download time persist even if the
			// caller stops early; the incomplete file is then deleted on close.
			webCalResource.save(this.context);

			return new CachingInputStream(inputStream, out, cachedFile);
		}
		else
		{
			if (get.getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED)
			{
				// Refreshing the download time restarts the cache's freshness window.
				webCalResource.setLastDownload(System.currentTimeMillis());
				webCalResource.save(context);

				Logger.info("WebCal", "Server returned \"not modified\" - using local copy");

				this.returnMinimal = webCalResource.getDiff();
				return new FileInputStream(webCalResource.getFile());
			}
			else if (get.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND)
			{
				throw new DavException("get on '" + this.baseUri + "' failed with 404 Not Found " + EntityUtils.toString(get.getEntity()));
			}
			else
			{
				throw new DavStatusException(get.getStatusCode(), "get", EntityUtils.toString(get.getEntity()));
			}
		}
	}

	/**
	 * Null for an id that no scan has indexed.
	 */
	public String getStamp(String pId)
	{
		return stampsById.get(pId);
	}

	@SneakyThrows
	public void sync(String pStamp, boolean pTasks) throws IOException, DavFailure, ReadOnlyException, DavException
	{

		// Budget of attempts: with repeated 5xx errors each failure decrements it, and the failure
		// that brings it to 0 is rethrown, giving 8 attempts in total.
		int loops = 8;

		while (true)
		{
			try
			{
				// force full scan
				returnMinimal = false;
				incremental = false;

				scanFeed(pTasks ? "VTODO" : "VEVENT");
				break;
			}
			catch (DavStatusException e)
			{
				// Since && binds tighter than ||, the google host check applies to 400 only; 403
				// and 412 qualify on any host. Clearing pStamp makes this branch reachable once
				// per call.
				if (!TextUtils.isEmpty(pStamp)
						&& (e.code == HttpURLConnection.HTTP_FORBIDDEN || e.code == HttpURLConnection.HTTP_PRECON_FAILED || e.code == HttpURLConnection.HTTP_BAD_REQUEST
								&& baseUri.getHost().contains("google")))
				{
					// force a full sync
					Logger.verbose("WebCal", "sync-collection error, retrying with full sync");
					loops--;
					pStamp = "";
				}
				else
				{
					if (--loops > 0 && e.code >= HttpURLConnection.HTTP_INTERNAL_ERROR)
					{
						Logger.warn("WebCal", "Server error - retrying up to " + loops + " times");
					}
					else
					{
						throw e;
					}
				}
			}
			catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
				// Ends the loop without an error.
				break;
			}
		}
	}

	/**
	 * Needs objectIndex from a previous scan and a cache file whose byte offsets still match it;
	 * any exception is logged and yields null.
	 */
	public VCalendar loadCalendar(String pId) throws IOException
	{
		File cachedFile = this.webCalResource.getFile();
		RandomAccessFile in = new RandomAccessFile(cachedFile, "r");

		try
		{
			// A linked set keeps the index order and drops a range reached through more than one
			// matching key.
			Set<TagRange> relevantChunks = new LinkedHashSet<TagRange>();

			for (TagRange range : objectIndex.tagRanges)
			{
				for (MatchTarget key : range.getKeys())
				{
					if (key.getMatcher() == UID_FILTER && pId.equals(baseUri.toString() + "#" + key.toString()))
					{
						// Collects every range the index lists under this UID key, so components
						// sharing a UID end up together in one VCALENDAR.
						relevantChunks.addAll(objectIndex.matchIndex.get(key));
						break;
					}
				}
			}

			// With no matching UID the stream holds only the intro and outro.
			RangeInputStream objectStream = new RangeInputStream(new ArrayList<TagRange>(relevantChunks), in);
			try
			{
				// wrap in VCALENDAR ... /VCALENDAR
				objectStream.setIntro("BEGIN:VCALENDAR\r\nVERSION:2.0\r\n".getBytes());

				objectStream.setOutro("END:VCALENDAR\r\n".getBytes());
				if (calendarReader == null)
				{
					calendarReader = new HeaderLineReader(objectStream, "UTF-8", 29);
				}
				else
				{
					calendarReader.setStream(objectStream);
				}
				VCalendar result = (VCalendar) ComponentFactory.createComponent(calendarReader, 93);
				if (result == null)
				{
					return null;
				}

				// set etag
				result.setEtag(getStamp(pId));
				return result;
			}
			finally
			{
				objectStream.close();
			}
		}
		catch (Exception e)
		{
			Logger.verbose("WebCal", " " + e.getMessage());
			e.printStackTrace();
		}
		finally
		{
			in.close();
		}
		return null;
	}

	/**
	 * try to determine if we need to reload the feed. This executes a HEAD request. If the HEAD request is not supported we just load the feed as GET request.
	 * 
	 * @throws IOException
	 * @throws ReadOnlyException
	 * @throws DavFailure
	 * 
	 * @return true if we should (re)load the feed, false otherwise
	 */
	public boolean checkModified() throws IOException, DavFailure, ReadOnlyException
	{
		long currentTime = System.currentTimeMillis();
		// Each shortcut call stamps lastHead with the current time, so calls less than 59 seconds
		// apart keep skipping the network and returning true.
		if (webCalResource.getLastDownload() > 0 && webCalResource.getLastHead() > (currentTime - 59000))
		{
			webCalResource.setCustomEtag(webCalResource.getEtag());
			// One millisecond before the download time marks the cached copy as not older than the
			// last modification.
			webCalResource.setLastModified(webCalResource.getLastDownload() - 1);

			// we checked within the last 59 seconds
			webCalResource.setLastHead(currentTime);
			webCalResource.save(context);
			return true;
		}
		Logger.verbose("WebCal", "running Head request");
		headResponse = new DavHead(baseUri);
		boolean rc = execute(headResponse);
		// The GET fallback runs only for a source never downloaded; a source downloaded before
		// goes to the else branch even when HEAD failed.
		if ((!rc || !"text/calendar".equalsIgnoreCase(new ContentType(headResponse.getContentType()).mimeType)) && webCalResource.getLastDownload() < 0)
		{
			// no usable HEAD response - just load the feed and check if we have a calendar here
			Logger.info("WebCal", "HEAD request failed, retrying GET request");
			InputStreamReader inputStream = null;
			try
			{
				inputStream = new InputStreamReader(fetch());

				char[] buf = new char[1024];
				char[] tmp = new char[32768];
				// A single read may return fewer than 1024 chars; only those are checked for the
				// header.
				int len = inputStream.read(buf);
				// Draining to the end lets the caching stream keep the file instead of deleting
				// it.
				while (inputStream.read(tmp) > 0)
				{
				}
				if (len > 0)
				{
					// Case-insensitive check, e.g. "begin:vcalendar" also counts as a calendar.
					rc = new String(buf, 0, len).toUpperCase(Locale.ENGLISH).startsWith("BEGIN:VCALENDAR");
				}
				else
				{
					rc = false;
				}
				return rc;
			}
			catch (Exception e)
			{
				Logger.error("WebCal", "could not fetch data", e);
				return false;
			}
			finally
			{
				if (inputStream != null)
				{
					inputStream.close();
				}
			}
		}
		else
		{
			Logger.info("WebCal", "content-type " + headResponse.getContentType());
			Logger.info("WebCal", "etag " + headResponse.getEtag());
			String etag = headResponse.getEtag();
			if (!"---no etag returned on HEAD---".equals(etag))
			{
				webCalResource.setCustomEtag(etag);
			}
			long lastModifiedHeader = headResponse.getLastModified();
			// 86400 * 100000 ms is 100 days, so a Last-Modified older than 100 days, or a missing
			// one, is not stored.
			if (lastModifiedHeader > currentTime - 86400 * 100000L)
			{
				Logger.verbose("WebCal", "last modification: " + lastModifiedHeader);
				webCalResource.setLastModified(lastModifiedHeader);
			}
			if (etag == null || "---no etag returned on HEAD---".equals(etag))
			{
				if (lastModifiedHeader > currentTime - DateUtils.MINUTE_IN_MILLIS)
				{
					// last-modified just changed, check again in a second to see if the
					// server always returns the current time
					Logger.info("WebCal", "last-modified just changed, checking again");
					try
					{
						Thread.sleep(1100L);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}

					// Re-executes the same DavHead object, so headResponse then holds the second
					// response.
					if (execute(headResponse))
					{
						if (lastModifiedHeader != headResponse.getLastModified())
						{
							Logger.verbose("WebCal", "ignoring last-modified, look like it's always the current time");
							webCalResource.setLastModified(-1);
						}
					}
				}
			}

			// lastHead is recorded only after a download, matching the shortcut at the top, which
			// also requires one.
			if (webCalResource.getLastDownload() > 0)
			{
				webCalResource.setLastHead(currentTime);
				webCalResource.save(context);
			}

			// Parsed as (rc && text/calendar) || downloaded, e.g. a failed HEAD still returns true
			// for a source downloaded before.
			return rc && "text/calendar".equalsIgnoreCase(new ContentType(headResponse.getContentType()).mimeType) || webCalResource.getLastDownload() > 0;
		}
	}

	/**
	 * Unlike sync, this sets returnMinimal to true.
	 */
	public void reset()
	{
		pendingIds.clear();
		deletedIds.clear();
		ids.clear();
		returnMinimal = true;
		incremental = false;
	}

	/**
	 * Name and color are searched only in the first chunk read (up to 1024 chars), so properties
	 * placed later in the feed are missed; the fetch may be served from the cache.
	 */
	public AbstractCalendarResource getCalendarResource()
	{
		if (headResponse == null)
		{
			try
			{
				checkModified();
			}
			catch (IOException | DavFailure | ReadOnlyException e)
			{
				e.printStackTrace();
			}
		}
		InputStreamReader inputStream = null;
		String calName = null;
		// try to parse the X-WR-CALNAME part of the calendar
		try
		{
			inputStream = new InputStreamReader(fetch());

			char[] buf = new char[1024];
			char[] tmp = new char[32768];
			int len = inputStream.read(buf);
			// drain input
			while (inputStream.read(tmp) > 0)
			{

			}
			if (len > 0)
			{
				String contents = new String(buf, 0, len);
				java.util.regex.Matcher m = CALNAME_PATTERN.matcher(contents);
				if (m.find())
				{
					calName = m.group(1);
					webCalResource.setDisplayName(calName);
				}
				m = COLOR_PATTERN.matcher(contents);
				if (m.find())
				{
					Integer color = parseColor(m.group(1));
					if (color != null)
					{
						webCalResource.setColor(color);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		// Fallback name: the HEAD filename or the last path segment without ".ics", underscores
		// turned to spaces, e.g. "/cal/my_days.ics" gives "my days"; an empty segment, as for a
		// path ending in "/", uses the whole path.
		if (calName == null)
		{
			if (headResponse != null)
			{
				String filename = headResponse.getFilename();
				if (filename == null)
				{
					String path = baseUri.getPath();
					filename = path.substring(path.lastIndexOf('/') + 1);
				}

				if (filename.endsWith(".ics"))
				{
					filename = filename.substring(0, filename.length() - 4);
				}
				webCalResource.setDisplayName(filename.length() > 0 ? filename.replace("_", " ") : baseUri.getPath());
			}
		}
		return webCalResource;
	}

	/**
	 * These iterate the live HashSets in no fixed order, reflecting the most recent scanFeed or
	 * reset.
	 */
	public Iterator<String> getIds()
	{
		return this.ids.iterator();
	}

	public Iterator<String> getPendingIds()
	{
		return this.pendingIds.iterator();
	}

	public Iterator<String> getDeletedIds()
	{
		return this.deletedIds.iterator();
	}

	public boolean isFlagged()
	{
		return this.flagged;
	}

	public boolean isReturnMinimal()
	{
		return returnMinimal;
	}

	public boolean isIncremental()
	{
		return this.incremental;
	}

	/**
	 * An {@link InputStream} that copies everything read from the source to an {@link OutputStream}.
	 */
	private static class CachingInputStream extends InputStream
	{
		private final InputStream source;
		private final OutputStream sink;
		private final File sinkFile;
		/**
		 * Set once the source reports end of stream; close uses it to decide whether the copy is
		 * whole.
		 */
		private boolean complete = false;

		/**
		 * The sink receives only bytes that were actually read, so a stream closed before its end
		 * leaves a truncated copy, and close deletes the sink's file then.
		 */
		public CachingInputStream(InputStream in, OutputStream out, File outFile)
		{
			source = in;
			sink = out;
			sinkFile = outFile;
		}

		@Override
		public void close() throws IOException
		{
			source.close();
			// The sink is closed before the delete so the file is no longer held open.
			sink.close();
			if (!complete)
			{
				sinkFile.delete();
			}
		}

		@Override
		public int read() throws IOException
		{
			int b = source.read();
			if (b >= 0)
			{
				sink.write(b);
			}
			complete |= b < 0;
			return b;
		}

		@Override
		public int read(byte[] pBuffer) throws IOException
		{
			// Routing through the three-argument read keeps the copying in one place;
			// InputStream's default skip also reads through it, so skipped bytes are copied too.
			return read(pBuffer, 0, pBuffer.length);
		}

		@Override
		public int read(byte[] pBuffer, int pOffset, int pLength) throws IOException
		{
			int rc = source.read(pBuffer, pOffset, pLength);
			// A read of 0 bytes writes nothing; -1 marks completion below.
			if (rc > 0)
			{
				sink.write(pBuffer, pOffset, rc);
			}
			complete |= rc < 0;
			return rc;

		}
	}

}
