/*
 * Wraps one HTTP client for WebDAV-style requests against a base URI, adding gzip negotiation,
 * splitting of combined authentication challenges, retries on connection errors, manual redirect
 * following and a read-only guard. Callers configure it (user agent, socket timeout, auth scheme,
 * preemptive auth, writes) and then call execute. execute runs the request through
 * executeWithRetry, handles 401 and redirect codes itself and hands every other response to the
 * method's own handleResponse. All requests share one HttpContext, so authentication state from an
 * earlier request carries over to later ones and is what getAuthSchemeName reports.
 */
package app.dav;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HeaderElement;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.HttpRequestInterceptor;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpResponseInterceptor;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.ProtocolException;
import cz.msebera.android.httpclient.auth.AuthScheme;
import cz.msebera.android.httpclient.auth.AuthSchemeFactory;
import cz.msebera.android.httpclient.auth.AuthSchemeRegistry;
import cz.msebera.android.httpclient.auth.AuthState;
import cz.msebera.android.httpclient.auth.params.AuthParams;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.RedirectHandler;
import cz.msebera.android.httpclient.client.protocol.HttpClientContext;
import cz.msebera.android.httpclient.entity.HttpEntityWrapper;
import cz.msebera.android.httpclient.impl.auth.BasicSchemeFactory;
import cz.msebera.android.httpclient.impl.auth.DigestSchemeFactory;
import cz.msebera.android.httpclient.impl.client.AbstractHttpClient;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.params.HttpProtocolParams;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URI;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import app.auth.ClientCallback;
import dav.errors.DavFailure;
import dav.errors.ReadOnlyException;
import dav.methods.DavMethod;
import encoding.StringUtils;
import util.log.Logger;

public abstract  class DavClient {


    /**
     * Shared by every request, so auth state such as the chosen scheme survives between requests.
     */
    private final HttpContext httpContext = new BasicHttpContext();
    private HttpRequestInterceptor authInterceptor;
    private HttpParams params;
    private boolean preemptiveAuth = false;
    /**
     * Methods for which acceptEncodingInterceptor does not ask for gzip.
     */
    private static final Set<String> methodsWithoutBody =  StringUtils.toSet(new String[] { "OPTIONS", "HEAD", "DELETE", "PUT"});
    protected final DefaultHttpClient httpClient;
    protected String userAgent = null;
    protected URI baseUri;
    /**
     * Starts true; execute refuses methods with a body until allowWrites is called.
     */
    protected boolean readOnly = true;
    /**
     * Locations already followed in the current redirect chain, used to detect loops; cleared
     * together with redirectsLeft after each chain.
     */
    private final Set<String> visitedRedirects= new HashSet<>();
    /**
     * Redirects still allowed in the current chain; starting at 5, five redirects are followed and
     * the sixth fails.
     */
    private int redirectsLeft = 5;
    private long lastRequestTime = 0;
    /**
     * Zero disables throttling; executeWithRetry calls throttle only when this is positive.
     */
    private long minRequestInterval = 0;



    public DavClient(String uri) {


        params = new BasicHttpParams();
        httpClient = new DefaultHttpClient(params);





        // Read timeout of 60 s and connect timeout of 30 s; setSocketTimeout can change the read
        // timeout later.
        HttpConnectionParams.setSoTimeout(params, 60000);
        HttpConnectionParams.setConnectionTimeout(params, 30000);

        AuthParams.setCredentialCharset(params, "UTF-8");
        // The trailing slash makes relative paths resolve beneath the base path: against /dav the
        // path x resolves to /x, against /dav/ it resolves to /dav/x.
        if (!uri.endsWith("/")) {
            uri += "/";
        }
        baseUri = URI.create(uri);



        // redirects are followed manually in execute()
        httpClient.setRedirectHandler(new RedirectHandler() {
            @Override
            public URI getLocationURI(HttpResponse arg0,
                                      HttpContext arg1) throws ProtocolException {
                return null;
            }

            @Override
            public boolean isRedirectRequested(HttpResponse arg0,
                                               HttpContext arg1) {
                // Because no redirect is ever requested, the location returned above is never
                // used.
                return false;
            }

        });

        // Only Basic and Digest are registered, so challenges for other schemes are not answered.
        AuthSchemeRegistry asr = new AuthSchemeRegistry();

        asr.register("Basic", new BasicSchemeFactory());
        asr.register("Digest", new DigestSchemeFactory());



        // Interceptors run in the order added; the preemptive auth interceptor is later inserted
        // ahead of them at index 0.
        httpClient.addRequestInterceptor(acceptEncodingInterceptor);
        httpClient.addResponseInterceptor(gzipResponseInterceptor);
        httpClient.addResponseInterceptor(authHeaderInterceptor);
        httpClient.setAuthSchemes(asr);

    }

    /**
     * Runs the request up to three times, retrying on I/O errors and throttling first when an
     * interval is set; the error on the third attempt is rethrown. An SSL error caused by a
     * certificate problem is rethrown at once, since another try would meet the same certificate.
     */
    private HttpResponse executeWithRetry(DavMethod method)
            throws ClientProtocolException, IOException {
        // Attempts left: at 3 and 2 an error leads to a retry, at 1 it is rethrown.
        int tries = 3;
        while (true) {
            if (minRequestInterval > 0) {
                throttle();
            }

            try {
                return httpClient.execute(
                        method, httpContext);
            } catch (SocketException se) {
                if (tries > 1) {
                    // retry
                } else {
                    Logger
                            .error("org.dmfs.dav.Dav",
                                    "SSL Errro 3", se);
                    throw se;
                }
            }
            catch(javax.net.ssl.SSLProtocolException se)

            {
                // Protocol-level SSL errors are retried like other I/O errors; this catch must
                // stay ahead of the SSLException and IOException ones, as Java rejects a catch
                // placed after one for its supertype.
                if(tries > 1)
                {
                    //  retry
                }

                else
                {

                    Logger
                            .error("org.dmfs.dav.Dav",
                                    "SSL Errro2 ",se);
                    throw se;
                }

            }

            catch (javax.net.ssl.SSLException ssl) {

                // A CertificateException cause means the server certificate was rejected, which a
                // retry cannot change, so it is thrown even with tries left.
                if(tries > 1 && !(ssl.getCause() instanceof java.security.cert.CertificateException))
                {
                    // retry
                }

                else
                {
                    Logger
                            .error("org.dmfs.dav.Dav",
                                    "SSL Errro " , ssl);
                    throw ssl;
                }


            }
            catch (IOException e) {
                if (tries > 1) {
                    // retry
                } else {
                    throw e;
                }
            }

            // Reached only after a caught error with tries left; the loop then starts the next
            // attempt.
            Logger.error("org.dmfs.dav.Dav",
                    "connection error - trying again");
            tries--;
        }
    }


    /**
     * Asks for gzip on requests that have no Accept-Encoding yet and whose method is outside
     * methodsWithoutBody: PROPFIND gets the header, PUT and HEAD do not.
     */
    HttpRequestInterceptor acceptEncodingInterceptor=new HttpRequestInterceptor(){
        @Override
        public void process(HttpRequest request, HttpContext context)
                throws cz.msebera.android.httpclient.HttpException,
                IOException {

            // Signal support for Accept-Encoding transfer encodings.
            if (!request.containsHeader("Accept-Encoding")
                    && !methodsWithoutBody.contains(request.getRequestLine()
                    .getMethod())) {

                request.addHeader("Accept-Encoding", "gzip");
            }
        }
    };


    /**
     * Wrap the response entity for transparent gzip decompression.
     */


    private static class GzipResponseEntity extends HttpEntityWrapper {
        public GzipResponseEntity(HttpEntity ent) {
            super(ent);
        }

        @Override
        public InputStream getContent() throws IOException {
            // Decompression happens as the caller reads the returned stream.
            return new GZIPInputStream(wrappedEntity.getContent());
        }

        @Override
        public long getContentLength() {
            // -1 marks the length as unknown, because the wrapped length counts compressed bytes,
            // not what getContent yields.
            return -1;
        }
    }

    /**
     * Intercept gzip encoded responses. If the response is gzip encoded wrap {@link HttpResponse#getEntity()} with a {@link GzipResponseEntity}.
     */
    HttpResponseInterceptor gzipResponseInterceptor = new HttpResponseInterceptor() {
        @Override
        public void process(HttpResponse response, HttpContext context)
                throws cz.msebera.android.httpclient.HttpException,
                IOException {
            HttpEntity entity = response.getEntity();
            // Responses without an entity, such as to HEAD, or without Content-Encoding pass
            // through unchanged.
            if (entity == null) {
                return;
            }
            Header contentEncoding = entity.getContentEncoding();
            if (contentEncoding == null) {
                return;
            }
            // Content-Encoding may list several codings; the entity is wrapped once, at the first
            // gzip element, compared case-insensitively.
            HeaderElement[] elements = contentEncoding.getElements();
            for (HeaderElement element : elements) {
                if (element.getName().equalsIgnoreCase("gzip")) {
                    response.setEntity(new GzipResponseEntity(
                            response.getEntity()));
                    return;
                }
            }
        }
    };


    /**
     * Split combined WWW-Authenticate challenges into separate headers.
     */
    HttpResponseInterceptor authHeaderInterceptor = new HttpResponseInterceptor() {
        /**
         * Start after "," and require a scheme, i.e. a token.
         */
        final java.util.regex.Pattern authSchemePattern =
                java.util.regex.Pattern.compile("\\s*basic\\s|\\s*digest\\s",
                        java.util.regex.Pattern.CASE_INSENSITIVE);

        /**
         * Look for "," between challenges.
         *
         * @param response
         *            The response to modify.
         * @param h
         *            The header to split.
         * @return null, or the second part introduced to the response.
         */
        public Header splitChallenge(HttpResponse response, Header h) {
            String hVal = h.getValue();
            int p = 0;
            boolean inQuotes = false;
            // Each pass jumps to the next comma, quote or backslash at or after p; a negative
            // result ends the scan with no split.
            while ((p = StringUtils.indexOfAny(hVal, p, ",\"\\")) >= 0) {
                char c = hVal.charAt(p);
                switch (c) {
                    case ',':
                        // Avoid commas in quotes.
                        if (!inQuotes) {
                            // Splits only at a comma whose remainder starts with optional
                            // whitespace, then basic or digest, then whitespace: realm="a", Digest
                            // realm="b" becomes realm="a" and the remainder, which keeps its
                            // leading space.
                            if (authSchemePattern.matcher(
                                    hVal.substring(p + 1)).lookingAt()) {
                                // Replace current entry with 2 new ones.
                                response.removeHeader(h);
                                response.addHeader(new BasicHeader(
                                        h.getName(), hVal.substring(0, p)));
                                Header h2 = new BasicHeader(
                                        h.getName(), hVal.substring(p + 1));
                                response.addHeader(h2);
                                // The header passed in has been removed from the response; the
                                // caller continues with this returned header.
                                return h2;
                            }
                        }
                        break;
                    case '"':
                        inQuotes = !inQuotes;
                        break;
                    // A backslash skips the escaped character, together with the increment below,
                    // so an escaped quote does not toggle inQuotes.
                    case '\\':
                        // Ignore char after backslash.
                        p++;
                }
                p++;
            }
            // null means no split point remained, which ends the caller's loop.
            return null;
        }

        /**
         * Look for certain headers and handle them.
         */
        @Override
        public void process(HttpResponse response, HttpContext context)
        {
            if (response.containsHeader("WWW-Authenticate")) {
                // Iterates over the headers as they were before splitting; headers added by
                // splitChallenge are reached through its return value instead.
                for (Header h : response.getHeaders("WWW-Authenticate")) {
                    // Only values starting with this prefix are split; other challenges are left
                    // to the client's own parsing.
                    if (h.getValue().startsWith("X-MobileMe")) {
                        // Handling of comma in X-MobileMe:-headers -
                        // Make two challenges out of one header.
                        do {
                            h = splitChallenge(response, h);
                            // The new challenge may have more sub-challenges,
                            // so repeat as necessary.
                        } while (h != null);
                    }
                }
            }
        }
    };

    /**
     * Limit the maximum time the client will idle between operations.
     *
     * @param seconds
     *            the socket timeout in seconds
     */
    public void setSocketTimeout(int seconds) {
        // Accepts 1 to 9999 seconds; 120 becomes a 120000 ms read timeout, while 0 or 10000 is
        // logged and ignored.
        if (seconds <= 0 || seconds >= 10000) {
            Logger.info(
                    "org.dmfs.dav.Dav",
                    "ignoring new socket timeout value: "
                            + seconds);
            return;
        }
        HttpConnectionParams.setSoTimeout(params, seconds * 1000);
    }


    /**
     * Fills placeholders in the template with app, device and locale values and sets the result as
     * the client's User-Agent, e.g. {AppName}/{AppVersion} Android {AndroidSDKLevel}. The
     * parameter shadows the userAgent field, which this method does not assign.
     */
    public void setUserAgent(Context context, String userAgent)
    {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(
                    context.getPackageName(), 0);
            // The braces are escaped because replaceAll treats its first argument as a regular
            // expression.
            userAgent = userAgent.replaceAll(
                    "\\{AppVersion\\}", pi.versionName);
            userAgent = userAgent.replaceAll(
                    "\\{AppVersionCode\\}",
                    Integer.toString(pi.versionCode));
            userAgent = userAgent.replaceAll(
                    "\\{AppPackage\\}", pi.packageName);
            CharSequence appLabel = pm
                    .getApplicationLabel(context
                            .getApplicationInfo());
            // Falls back to the package name when the app has no label.
            userAgent = userAgent.replaceAll("\\{AppName\\}",
                    appLabel != null ? appLabel.toString()
                            : pi.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            // continue with the placeholders replaced so far
        }
        // Device and locale placeholders are replaced even when the package lookup failed.
        userAgent = userAgent.replaceAll(
                "\\{AndroidSDKLevel\\}",
                Integer.toString(Build.VERSION.SDK_INT));
        userAgent = userAgent.replaceAll("\\{DeviceModel\\}",
                Build.MODEL);
        userAgent = userAgent.replaceAll(
                "\\{DeviceManufacturer\\}", Build.MANUFACTURER);
        Locale locale = Locale.getDefault();
        userAgent = userAgent.replaceAll("\\{Language\\}",
                locale.getLanguage());
        userAgent = userAgent.replaceAll(
                "\\{Country\\}",
                locale.getCountry());
        HttpProtocolParams.setUserAgent(httpClient.getParams(), userAgent);

    }

    /**
     * Hands the underlying client to the callback for configuration this class does not cover
     * itself.
     */
    public void applyTo(ClientCallback<AbstractHttpClient> callback) {
        callback.configure(httpClient);
    }

    public void setAuthScheme(AuthSchemeFactory schemeFactory, boolean preemptive) {
        // Removing the old interceptor and clearing preemptiveAuth first keeps
        // setPreemptiveAuthentication from returning early on an unchanged flag, so the new
        // interceptor replaces the old one.
        httpClient.removeRequestInterceptorByClass(PreemptiveAuthInterceptor.class);
        preemptiveAuth = false;
        authInterceptor = (schemeFactory != null)? new PreemptiveAuthInterceptor(schemeFactory):null;
        // A null factory leaves no interceptor and turns preemptive auth off.
        setPreemptiveAuthentication(preemptive && schemeFactory != null);
    }

    public void setPreemptiveAuthentication(boolean preemptive) {
        if (preemptive == preemptiveAuth)
            return;
        // If preemptive auth is requested but no scheme is set, nothing changes and the flag stays
        // false; otherwise the interceptor goes in at index 0 so it runs before the client's other
        // request interceptors.
        if (preemptive && authInterceptor != null) {
            // insert as the first request interceptor
            httpClient.addRequestInterceptor(authInterceptor, 0);
            preemptiveAuth = true;
            Logger
                    .info("org.dmfs.dav.Dav",
                            "enabling preemptive Authentication");
        } else if (!preemptive) {
            // Removal is by class, so any PreemptiveAuthInterceptor on this client is removed, not
            // only authInterceptor.
            httpClient.removeRequestInterceptorByClass(PreemptiveAuthInterceptor.class);
            preemptiveAuth = false;
        }
    }

    public void shutdown() {
        httpClient.getConnectionManager().shutdown();
    }

    public boolean execute(DavMethod method) throws IOException,
            DavFailure, ReadOnlyException {
        // Rejects any method with a body while readOnly is set, before a request is sent.
        if (readOnly && method.hasBody()) {
            throw new ReadOnlyException(
                    "dav client is set to read only");
        }
        HttpResponse hr = executeWithRetry(method);
        int code = hr.getStatusLine().getStatusCode();
        // A 401 whose reason phrase lacks Not Found throws DavFailure, while a 401 whose reason
        // contains it returns false. In both cases the entity is consumed first so the connection
        // is released for reuse.
        if (code == HttpStatus.SC_UNAUTHORIZED
                && !hr.getStatusLine().getReasonPhrase()
                .contains("Not Found")) {
            HttpEntity he = hr.getEntity();
            if (he != null) {
                he.consumeContent();
            }
            throw new DavFailure();
        } else if (code == HttpStatus.SC_UNAUTHORIZED) {
            HttpEntity he = hr.getEntity();
            if (he != null) {
                he.consumeContent();
            }
            return false;
        }

        // Only 301, 302 and 307 are followed here; other codes, 303 included, go to
        // handleResponse.
        if (code == HttpStatus.SC_MOVED_PERMANENTLY
                || code == HttpStatus.SC_MOVED_TEMPORARILY
                || code == HttpStatus.SC_TEMPORARY_REDIRECT) {
            try {
                // The check reads the value before decrementing: 5, 4, 3, 2 and 1 pass, and the
                // sixth redirect sees 0 and fails.
                if (redirectsLeft-- <= 0) {
                    throw new ClientProtocolException(
                            "too many redirects");
                }
                String newLocation = hr.getFirstHeader("Location")
                        .getValue();
                // A loop is an exact string match on the Location value, so two spellings of one
                // URL count as different.
                if (visitedRedirects.contains(newLocation)) {
                    // endless redirect
                    throw new ClientProtocolException(
                            "redirect loop detected");
                }
                visitedRedirects.add(newLocation);
                // The old entity is consumed, then the method's URI is replaced by the Location
                // resolved against it, so a relative location works.
                HttpEntity he = hr.getEntity();
                if (he != null) {
                    he.consumeContent();
                }
                // Follow the redirect:
                method.setURI(method.getURI().resolve(newLocation));
                Logger.verbose(
                        "org.dmfs.dav.Dav",
                        "following redirect to "
                                + method.getURI());
                // Recursion runs the redirected request through the same status checks, so each
                // level of a redirect chain decrements the shared budget.
                return execute(method);
            } finally {
                // However the redirected request ends, the next request starts with a new budget.
                redirectsLeft = 5;
                visitedRedirects.clear();
            }
        }

        // Any other status, error codes included, is left for the method to interpret.
        return method.handleResponse(hr);
    }

    /**
     * Waits until at least minRequestInterval milliseconds have passed since the previous request.
     */
    private void throttle() {
        // Sleeps only for the remainder: with a 1000 ms interval and 300 ms since the last request
        // it sleeps 700 ms. The first request, with lastRequestTime 0, never waits.
        if (minRequestInterval > 0 && lastRequestTime != 0) {
            long waitTime = SystemClock.elapsedRealtime()
                    - lastRequestTime;
            if (waitTime < minRequestInterval) {
                Logger.info("org.dmfs.dav.Dav",
                        "limiting connection rate!");
                SystemClock.sleep(minRequestInterval - waitTime);
            }
        }
        // Stamped after any sleep, so the next interval counts from when this request was allowed
        // to start.
        lastRequestTime = SystemClock.elapsedRealtime();
    }

    public void allowWrites() {
        readOnly = false;
    }

    /**
     * Get the name of the authentication scheme used to authenticate the last
     * request.
     *
     */
    public String getAuthSchemeName() {
        // Reflects whichever request last updated the shared context; null before any
        // authentication or when no scheme was chosen.
        AuthState authState = (AuthState) httpContext
                .getAttribute(HttpClientContext.TARGET_AUTH_STATE);
        if (authState != null) {
            AuthScheme scheme = authState.getAuthScheme();
            if (scheme != null) {
                return scheme.getSchemeName();
            }
        }
        return null;

    }



}
