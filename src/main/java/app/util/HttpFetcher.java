/*
 * Performs a conditional HTTP GET and wraps the outcome in a FetchResponse. The caller's etag is
 * sent quoted in if-none-match, so a 304 reply gives an UNCHANGED response with no content or
 * etag. Otherwise the body is read fully into a string, gunzipped when the server reports gzip,
 * and returned as OK with the server's Etag header. Any IOException, a timeout included, is logged
 * and turned into null, so callers must check for null.
 */
package app.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import app.util.FetchResponse.FetchStatus;

public class HttpFetcher
{
    /**
     * Extra request header; one whose value is null is skipped when the request is built.
     */
    public static class HttpHeader
    {
        final String name;

        final String value;

        public HttpHeader(String name, String value)
        {
            super();
            this.name = name;
            this.value = value;
        }
    }

    public static FetchResponse fetch(String feedUrl, String etag, String authorization, HttpHeader... headers)
    {
        long fetchStart = System.currentTimeMillis();
        try
        {
            long start = System.currentTimeMillis();
            final HttpURLConnection urlConnection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Connecting may take at most 5 seconds, and each read may block up to 120 seconds
            // before a timeout IOException.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(120000);
            long end = System.currentTimeMillis();
            Log.d(LogTags.TAG, "Time to open connection to " + feedUrl + ": " + (end - start) / 1000d);

            if (authorization != null)
            {
                urlConnection.addRequestProperty("Authorization", authorization);
            }

            if (etag != null)
            {
                // FetchResponse stores etags unquoted, so the quotes are added back here; for
                // example, etag abc is sent wrapped in double quotes.
                urlConnection.addRequestProperty("if-none-match", "\"" + etag + "\"");
            }

            if (headers != null)
            {
                for (HttpHeader header : headers)
                {
                    if (header.value != null)
                    {
                        urlConnection.addRequestProperty(header.name, header.value);
                    }
                }
            }

            // gzip is requested explicitly, so the body is unpacked by hand below whenever
            // content-encoding contains gzip.
            urlConnection.addRequestProperty("accept-encoding", "gzip");

            urlConnection.connect();
            end = System.currentTimeMillis();

            /*
             * if the feed has been unchanged, return an UNCHANGED response without content
             */
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED)
            {
                urlConnection.getInputStream().close();
                return new FetchResponse(null, null, FetchStatus.UNCHANGED);
            }

            final String newEtag = urlConnection.getHeaderField("Etag");

            final StringBuilder sb = new StringBuilder(65536);
            try (InputStream is = urlConnection.getInputStream())
            {
                InputStream contentStream;
                String contentEncoding = urlConnection.getHeaderField("content-encoding");
                if (contentEncoding != null && contentEncoding.contains("gzip"))
                {
                    contentStream = new GZIPInputStream(is);
                }
                else
                {
                    contentStream = is;
                }
                try (InputStreamReader reader = new InputStreamReader(contentStream))
                {
                    // Reads 0x20000 (131072) chars at a time into a builder presized to 65536
                    // chars; InputStreamReader decodes with the platform default charset.
                    final char[] buf = new char[0x20000];
                    int read;
                    while (-1 != (read = reader.read(buf)))
                    {
                        sb.append(buf, 0, read);
                    }
                }
                end = System.currentTimeMillis();
            }
            final String content = sb.toString();
            long fetchEnd = System.currentTimeMillis();
            Log.d(LogTags.TAG, "Total Time to Fetch and Create Response: " + ((fetchEnd - fetchStart) / 1000d));

            return new FetchResponse(content, newEtag, FetchStatus.OK);
        }
        catch (IOException e)
        {
            Log.d("HttpsFetch", "IO Exception Occurred", e);
            return null;
        }
    }
}
