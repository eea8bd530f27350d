/*
 * Base for DAV request types built on HttpClient's HttpRequestBase. Subclasses name the method,
 * may build a request body in createEntity, and parse replies in handleResponse, which sets
 * statusCode and the shared entity field. That one field holds the outgoing body and, after
 * handling, the reply's entity.
 */
package dav.methods;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpEntityEnclosingRequest;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.client.utils.CloneUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;

public abstract class DavMethod extends HttpRequestBase implements HttpEntityEnclosingRequest {
    protected HttpEntity entity;
    protected int statusCode;

    public DavMethod(URI uri) {
        setURI(uri);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public abstract boolean handleResponse(HttpResponse res) throws ClientProtocolException, IOException;

    public abstract boolean hasBody();

    protected abstract HttpEntity createEntity() throws UnsupportedEncodingException, IOException;

    @Override
    public Object clone() throws CloneNotSupportedException {
        DavMethod cloned = (DavMethod) super.clone();
        // The entity is copied by CloneUtils.clone so the clone does not share it with the
        // original.
        if (entity != null) {
            cloned.entity = (HttpEntity) CloneUtils.clone(entity);
        }
        return cloned;
    }

    @Override
    public boolean expectContinue() {
        // Returning false means no Expect: 100-continue handshake is requested before the body is
        // sent.
        return false;
    }

    /**
     * Returns a newly created entity if there is one, otherwise the stored entity.
     */
    @Override
    public HttpEntity getEntity() {
        HttpEntity httpEntity = null;

        try {
            // createEntity runs on every call, so a body-building subclass rebuilds its body each
            // time. Its exceptions are swallowed, and a null result leaves the stored entity as it
            // was.
            httpEntity = createEntity();
        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (httpEntity != null) {
            entity = httpEntity;
        }

        return entity;
    }

    @Override
    public void setEntity(HttpEntity entity) {
        this.entity = entity;
    }
}
