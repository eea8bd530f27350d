package dav.methods;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.impl.cookie.DateParseException;
import cz.msebera.android.httpclient.impl.cookie.DateUtils;

import encoding.StringUtils;
import util.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public class DavGet extends DavMethod {
    private String contentType;
    private String etag;
    private long expires;

    public DavGet(URI uri) {
        super(uri);
    }

    public void setIfNoneMatch(String etag) {
        // Quotes are stripped with StringUtils.unquote and one pair is added back, so a tag passed
        // with or without quotes is sent quoted once.
        setHeader("If-None-Match", "\"" + StringUtils.unquote(etag) + "\"");
    }

    /**
     * Handles a server's response to a GET request.
     * <p/>
     * A response with status code 200 (or 207 from a secureserver.net host)
     * has its headers processed and its entity stored; this method then
     * returns true. Any other response only has its entity stored and this
     * method returns false.
     *
     * @param response
     * @return true if the response was accepted, false otherwise.
     * @throws cz.msebera.android.httpclient.client.ClientProtocolException
     * @throws java.io.IOException
     */
    @Override
    public boolean handleResponse(HttpResponse response)
            throws ClientProtocolException, IOException {
        // set status code
        statusCode = response.getStatusLine().getStatusCode();
        Logger.verbose("org.dmfs.dav.methods.DavGet", "Code : " + statusCode);

        // Status 207 is accepted only for the host suffix named here; for any other host a 207
        // goes to the reject path.
        if (statusCode == HttpStatus.SC_OK
                || (statusCode == HttpStatus.SC_MULTI_STATUS && getURI().getHost().endsWith("secureserver.net"))) {
            Header mime = response.getFirstHeader("Content-Type");
            if (mime != null) {
                contentType = mime.getValue();
            }

            Header etagHeader = response.getFirstHeader("Etag");
            // The placeholder keeps getEtag non-null once a response has been accepted.
            etag = (etagHeader != null) ? StringUtils.unquote(etagHeader.getValue()) : "---no etag returned on GET---";
            Logger.verbose("org.dmfs.dav.methods.DavGet", "ETag : " + etag);

            Header expiresHeader = response.getFirstHeader("Expires");
            // expires stays 0 when there is no Expires header and becomes -1 when the header
            // cannot be parsed.
            if (expiresHeader != null) {
                String exp = expiresHeader.getValue();
                try {
                    expires = exp != null ? DateUtils.parseDate(StringUtils.unquote(exp)).getTime() : -1;
                } catch (DateParseException e) {
                    expires = -1;
                }
            }

            // This replaces the headers of this request object with the response headers.
            setHeaders(response.getAllHeaders());
            entity = response.getEntity();
            return true;

        }
        // A rejected response's entity is kept unconsumed, so the caller can still read the error
        // body.
        entity = response.getEntity();
        return false;
    }

    @Override
    public boolean hasBody() {
        return false;
    }

    @Override
    protected HttpEntity createEntity() {
        return null;
    }

    public String getEtag() {
        return etag;
    }

    public long getExpires() {
        return expires;
    }

    @Override
    public String getMethod() {
        return "GET";
    }

    /**
     * Call this only after handleResponse stored a response that has an entity; otherwise entity
     * is null.
     */
    public InputStream getContent() throws IllegalStateException, IOException {
        return entity.getContent();
    }
}
