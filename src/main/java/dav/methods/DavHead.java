/*
 * Handles the reply to a HEAD request. On a 200 or 204 reply it reads the content type, ETag,
 * Content-Disposition filename, Expires and Last-Modified headers into fields, using the first
 * header of each name. The caller first hands the response to handleResponse; after that the
 * getters report the content type, ETag, filename and last-modified time. For a rejected reply, or
 * before any reply, those fields keep their defaults (null or 0). The reply entity is drained in
 * both branches, so no body is kept for reading.
 */
package dav.methods;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HeaderElement;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.impl.cookie.DateParseException;
import cz.msebera.android.httpclient.impl.cookie.DateUtils;

import encoding.StringUtils;
import util.log.Logger;

import java.io.IOException;
import java.net.URI;

public class DavHead extends DavMethod {
    private String contentType;
    private String etag;
    private long expires;
    private String filename;
    private long lastModified;

    public DavHead(URI uri) {
        super(uri);
    }

    /**
     * Handles a server's response to a HEAD request.
     * <p/>
     * A response with status code 200 or 204 has its headers processed, the
     * entity is consumed and this method returns true.
     * Any other response only has its entity consumed and this method
     * returns false.
     *
     * @param response
     * @return true if the response was accepted, false otherwise.
     * @throws cz.msebera.android.httpclient.client.ClientProtocolException
     * @throws java.io.IOException
     */
    @Override
    public boolean handleResponse(HttpResponse response)
            throws ClientProtocolException, IOException {

        // The status is stored before branching, so getStatusCode reports it for rejected replies
        // too.
        statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NO_CONTENT) {
            Header mime = response.getFirstHeader("Content-Type");
            if (mime != null) {
                contentType = mime.getValue();
            }

            Header etagHeader = response.getFirstHeader("Etag");
            // A missing Etag header yields a fixed placeholder text, so the field is never null
            // after an accepted reply.
            etag = (etagHeader != null) ? StringUtils.unquote(etagHeader.getValue()) : "---no etag returned on HEAD---";

            Header contentDisposition = response.getFirstHeader("Content-Disposition");
            if (contentDisposition != null) {
                // If several header elements carry a filename parameter, the last one read wins.
                for (HeaderElement element : contentDisposition.getElements()) {
                    NameValuePair filenameParam = element.getParameterByName("filename");
                    if (filenameParam != null) {
                        filename = filenameParam.getValue();
                    }
                }
            }


            Header expiresHeader = response.getFirstHeader("Expires");
            if (expiresHeader != null) {
                String exp = expiresHeader.getValue();
                try {
                    // The value is milliseconds since the epoch. Unparseable text gives -1, while
                    // an absent header leaves the field untouched (0 on a fresh instance).
                    expires = exp != null ? DateUtils.parseDate(StringUtils.unquote(exp)).getTime() : -1;
                } catch (DateParseException e) {
                    expires = -1;
                }
            }

            Header lastModifiedHeader = response.getFirstHeader("Last-Modified");
            if (lastModifiedHeader != null) {
                String lastModifiedString = lastModifiedHeader.getValue();
                try {
                    // Same rules as Expires: -1 on parse failure, unchanged when the header is
                    // absent.
                    lastModified = lastModifiedString != null ? DateUtils.parseDate(StringUtils.unquote(lastModifiedString)).getTime() : -1;
                } catch (DateParseException e) {
                    lastModified = -1;
                }
            }
            Logger.verbose("org.dmfs.dav.methods.DavHead", "ETag : " + etag);

            // consumeContent drains the body so the connection can be reused; the field still
            // references the drained entity.
            entity = response.getEntity();
            if (entity != null) {
                entity.consumeContent();
            }
            return true;
        }
        entity = response.getEntity();
        if (entity != null) {
            entity.consumeContent();
        }
        return false;
    }

    /**
     * @return false for HEAD requests
     */
    @Override
    public boolean hasBody() {
        return false;
    }

    @Override
    protected HttpEntity createEntity() {
        // Returning null makes DavMethod.getEntity fall back to the stored entity, which is the
        // response entity once a reply has been handled.
        return null;
    }

    public String getContentType() {
        return contentType;
    }

    public String getEtag() {
        return etag;
    }

    public String getFilename() {
        return filename;
    }

    public long getLastModified() {
        return lastModified;
    }

    @Override
    public String getMethod() {
        return "HEAD";
    }

}
