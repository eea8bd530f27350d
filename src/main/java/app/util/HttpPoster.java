/*
 * Sends a POST with a string body and returns the whole reply as an OK FetchResponse without an
 * etag. Redirects are not followed, and the reply is read from the input stream, where a status of
 * 400 or more makes HttpURLConnection throw. Every IOException is logged and gives null.
 */
package app.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import app.util.FetchResponse.FetchStatus;

public class HttpPoster
{

    /**
     * Extra request header; entries with a null value are left out.
     */
    public static class PostHeader
    {
        final String name;

        final String value;

        public PostHeader(String name, String value)
        {
            super();
            this.name = name;
            this.value = value;
        }
    }

    public static FetchResponse post(String url, String content, String authorization, PostHeader... headers)
    {
        long makeConnectionStart = System.currentTimeMillis();
        OutputStreamWriter output = null;
        try
        {
            final HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("POST");
            // setDoOutput(true) is required before getOutputStream can be used to write the body.
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(120000);
            long makeConnectionEnd = System.currentTimeMillis();

            urlConnection.setInstanceFollowRedirects(false);

            if (authorization != null)
            {
                urlConnection.addRequestProperty("Authorization", authorization);
            }

            if (headers != null)
            {
                for (PostHeader header : headers)
                {
                    if (header.value != null)
                    {
                        urlConnection.addRequestProperty(header.name, header.value);
                    }
                }
            }


            urlConnection.connect();
            long end = System.currentTimeMillis();

            // The body is written after connect, encoded with the platform default charset; a
            // failure while closing the writer is only printed and does not make the call return
            // null.
            output = new OutputStreamWriter(urlConnection.getOutputStream());
            output.write(content);
            try
            {
                output.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            final StringBuilder sb = new StringBuilder(65536);
            // The reply is read in 0x20000-char blocks until end of stream, decoded with the
            // default charset, and printed to standard output before being returned.
            InputStream is = urlConnection.getInputStream();
            final InputStreamReader reader = new InputStreamReader(is);
            final char[] buf = new char[0x20000];
            int read;
            while (-1 != (read = reader.read(buf)))
            {
                sb.append(buf, 0, read);
            }
            end = System.currentTimeMillis();

            final String result = sb.toString();
            end = System.currentTimeMillis();
            System.out.println(result);
            return new FetchResponse(result, null, FetchStatus.OK);

        }
        catch (IOException e)
        {
            Log.d("HttpsPost", "IO Exception Occurred", e);
            return null;
        }
    }

}
