/*
 * Stand-in for the servers the app talks to (calendar feeds, icons, the content API and the analytics endpoint): a small HTTP
 * server (the JDK's com.sun.net.httpserver) on 127.0.0.1 that serves the files of a data folder with ETag, If-None-Match -> 304,
 * HEAD, Last-Modified and, when set, Expires; a folder holding a ".credentials" file (one line "user:password") asks for Basic
 * auth. POSTs are recorded so that a run can read what arrived. Started by the start and the tests, not by the app.
 * It also stands in for the content API: the pages are the JSON files of the data folder's "pages" folder, "/pages?top=N&location=X"
 * answers the N most popular of them (by their "popularity", those of location X or of none) as one page, and, once an API token
 * is set, the pages and the POSTs need the header Authorization: Token token="<token>".
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.util.concurrent.ConcurrentHashMap;


public final class LocalServer
{
	/**
	 * A request that the server received with a body.
	 */
	public static final class Request
	{
		public final String method;
		public final String path;
		public final Map<String, String> headers;
		public final String body;


		Request(String method, String path, Map<String, String> headers, String body)
		{
			this.method = method;
			this.path = path;
			this.headers = headers;
			this.body = body;
		}
	}

	private static final Map<String, Integer> ROUTES = new ConcurrentHashMap<>();

	private final HttpServer server;
	private final File root;
	private final List<Request> posts = Collections.synchronizedList(new ArrayList<Request>());
	private volatile long expiresMillis = 0;
	private volatile int postStatus = HttpURLConnection.HTTP_OK;
	private volatile String apiToken;


	private LocalServer(File root, int port) throws IOException
	{
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}


	/**
	 * Starts a server for the files below {@code root} on the given port of 127.0.0.1 (0 takes a free one).
	 */
	public static LocalServer start(File root, int port) throws IOException
	{
		return new LocalServer(root, port);
	}


	public int getPort()
	{
		return server.getAddress().getPort();
	}


	public String url(String path)
	{
		return "http://127.0.0.1:" + getPort() + (path.startsWith("/") ? path : "/" + path);
	}


	public File getRoot()
	{
		return root;
	}


	/**
	 * Sends an Expires header that lies {@code millis} ahead with every file (0: none).
	 */
	public void setExpires(long millis)
	{
		expiresMillis = millis;
	}


	/**
	 * The status that POSTs are answered with (they are recorded either way).
	 */
	public void setPostStatus(int status)
	{
		postStatus = status;
	}


	/**
	 * The API token that the pages and the POSTs must carry (null: none needed).
	 */
	public void setApiToken(String token)
	{
		apiToken = token;
	}


	public List<Request> getPosts()
	{
		synchronized (posts)
		{
			return new ArrayList<>(posts);
		}
	}


	/**
	 * The run's setting that sends https requests for the given host to this server (plain http on 127.0.0.1).
	 */
	public void route(String host)
	{
		synchronized (ROUTES)
		{
			// After this, every https URL in the JVM goes through ROUTES, and a host never routed
			// gives an IOException instead of a real connection. The JDK lets the factory be set
			// only once per JVM and throws an Error on a second call, hence the installed flag.
			if (ROUTES.isEmpty() && !installed)
			{
				URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler()
				{
					@Override
					protected URLConnection openConnection(URL url) throws IOException
					{
						Integer port = ROUTES.get(url.getHost());
						if (port == null)
						{
							throw new IOException("no route to " + url.getHost() + " in this run");
						}
						// The connection is plain http, so no TLS handshake or certificate check
						// takes place, and a caller that casts it to HttpsURLConnection gets a
						// ClassCastException.
						return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
					}
				} : null);
				installed = true;
			}
			ROUTES.put(host, getPort());
		}
	}

	private static boolean installed;


	public void stop()
	{
		server.stop(0);
	}


	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			byte[] body = exchange.getRequestBody().readAllBytes();
			boolean tokenOk = apiToken == null || ("Token token=\"" + apiToken + "\"").equals(exchange.getRequestHeaders().getFirst("Authorization"));
			if ("POST".equals(method) || "PUT".equals(method))
			{
				Map<String, String> headers = new HashMap<>();
				exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(Locale.ROOT), String.join(",", v)));
				int status = tokenOk ? postStatus : HttpURLConnection.HTTP_UNAUTHORIZED;
				posts.add(new Request(method, path, headers, new String(body, StandardCharsets.UTF_8)));
				send(exchange, status, new byte[0], true);
				return;
			}
			if (path.startsWith("/pages") && !tokenOk)
			{
				// This 401 carries no WWW-Authenticate header, which HTTP expects on a 401; only
				// the Basic-auth 401 below sets one.
				send(exchange, HttpURLConnection.HTTP_UNAUTHORIZED, "unauthorized".getBytes(StandardCharsets.UTF_8), !"HEAD".equals(method));
				return;
			}
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			if ("/pages".equals(path) && query.containsKey("top"))
			{
				exchange.getResponseHeaders().set("Content-Type", contentType(".json"));
				send(exchange, HttpURLConnection.HTTP_OK, mostPopular(Integer.parseInt(query.get("top")), query.getOrDefault("location", "")), !"HEAD".equals(method));
				return;
			}
			// Every method other than POST, PUT and HEAD, DELETE and OPTIONS included, gets the
			// GET answer here.
			File file = new File(root, path).getCanonicalFile();
			if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile() || file.getName().startsWith("."))
			{
				send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "not found".getBytes(StandardCharsets.UTF_8), !"HEAD".equals(method));
				return;
			}
			String credentials = credentials(file.getParentFile());
			if (credentials != null && !("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))).equals(
				exchange.getRequestHeaders().getFirst("Authorization")))
			{
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + file.getParentFile().getName() + "\"");
				send(exchange, HttpURLConnection.HTTP_UNAUTHORIZED, "unauthorized".getBytes(StandardCharsets.UTF_8), !"HEAD".equals(method));
				return;
			}
			byte[] content = Files.readAllBytes(file.toPath());
			String etag = "\"" + md5(content) + "\"";
			exchange.getResponseHeaders().set("ETag", etag);
			exchange.getResponseHeaders().set("Last-Modified", httpDate(file.lastModified()));
			if (expiresMillis > 0)
			{
				exchange.getResponseHeaders().set("Expires", httpDate(System.currentTimeMillis() + expiresMillis));
			}
			exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
			// If-None-Match must equal the one ETag exactly: a list of tags, a weak W/ tag or *
			// gets the full 200 here, where HTTP gives 304. If-Modified-Since is never checked, so
			// only the ETag can give a 304.
			if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match")))
			{
				exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_MODIFIED, -1);
				return;
			}
			send(exchange, HttpURLConnection.HTTP_OK, content, !"HEAD".equals(method));
		}
		finally
		{
			exchange.close();
		}
	}


	private byte[] mostPopular(int top, String location) throws IOException
	{
		try
		{
			List<JSONObject> pages = new ArrayList<>();
			File[] files = new File(root, "pages").listFiles((dir, name) -> name.endsWith(".json") && !"start.json".equals(name));
			for (File file : files == null ? new File[0] : files)
			{
				JSONObject page = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
				if (page.optString("location", location).equalsIgnoreCase(location))
				{
					page.remove("page_sections");
					pages.add(page);
				}
			}
			pages.sort((a, b) -> b.optInt("popularity") - a.optInt("popularity"));
			JSONArray items = new JSONArray();
			for (JSONObject page : pages.subList(0, Math.min(top, pages.size())))
			{
				items.put(new JSONObject().put("item_class", "page").put("item", page));
			}
			JSONObject section = new JSONObject().put("name", "Most popular").put("items", items);
			return new JSONObject().put("item_id", 0).put("name", "Most popular").put("page_sections", new JSONArray().put(section)).toString()
				.getBytes(StandardCharsets.UTF_8);
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
	}


	private static Map<String, String> query(String query)
	{
		Map<String, String> result = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&"))
		{
			int eq = pair.indexOf('=');
			result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
				eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return result;
	}


	private String credentials(File folder) throws IOException
	{
		for (File dir = folder; dir != null && dir.getCanonicalPath().startsWith(root.getCanonicalPath()); dir = dir.getParentFile())
		{
			File file = new File(dir, ".credentials");
			if (file.isFile())
			{
				return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
			}
		}
		return null;
	}


	private static void send(HttpExchange exchange, int status, byte[] content, boolean withBody) throws IOException
	{
		if (!withBody)
		{
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(content.length));
		}
		exchange.sendResponseHeaders(status, withBody && content.length > 0 ? content.length : -1);
		if (withBody && content.length > 0)
		{
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(content);
			}
		}
	}


	private static String contentType(String name)
	{
		if (name.endsWith(".ics"))
		{
			return "text/calendar; charset=utf-8";
		}
		if (name.endsWith(".json"))
		{
			return "application/json; charset=utf-8";
		}
		return name.endsWith(".png") ? "image/png" : "application/octet-stream";
	}


	private static String httpDate(long millis)
	{
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(millis));
	}


	private static String md5(byte[] content)
	{
		try
		{
			StringBuilder result = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(content))
			{
				result.append(String.format("%02x", b));
			}
			return result.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
