/*
 * Checks the account authenticator and related pieces through the interfaces Android itself uses.
 * The service is bound as an IAccountAuthenticator, and every answer arrives through the response
 * stub into the shared result field. Other tests check that an activity is enabled while an
 * account of the app's type exists, that a secret unlocks only with its own token, and how
 * DavClient handles a redirect that ends at a 401. The last test runs a sync that fetches a
 * password-protected feed from the local server with the configurator SyncAdapterBase chooses for
 * the account.
 */
package org.dmfs.android.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

import app.auth.AuthConfigurator;
import app.dav.DavClient;
import app.util.ObfuscatorInitializer;
import com.sun.net.httpserver.HttpServer;
import dav.errors.DavFailure;
import dav.methods.DavGet;
import localserver.LocalServer;
import sync.SyncAdapterBase;

import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;
import org.dmfs.android.calendarcontent.secrets.ISecretProvider;
import org.dmfs.android.calendarcontent.secrets.RandomSecurityToken;
import org.dmfs.android.calendarcontent.secrets.Secret;
import org.dmfs.android.calendarcontent.secrets.SecretProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.teldavo.demo.R;


@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application context = RuntimeEnvironment.getApplication();
	private final String type = context.getString(R.string.org_dmfs_android_calendarcontent_account_type);
	/**
	 * Overwritten by every authenticator call, so each test must read it right after the call it
	 * belongs to.
	 */
	private Bundle result;

	/**
	 * The account manager's side of a call: what the authenticator answers.
	 */
	private final IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub()
	{
		@Override
		public void onResult(Bundle bundle)
		{
			// Calls are read straight after they return, so this relies on the authenticator
			// answering before the call returns.
			result = bundle;
		}


		@Override
		public void onRequestContinued()
		{
		}


		@Override
		public void onError(int code, String message)
		{
			// A fresh Bundle holding only the error code, so tests can read errors the same way as
			// results.
			result = new Bundle();
			result.putInt(AccountManager.KEY_ERROR_CODE, code);
		}
	};


	/**
	 * Binds the authenticator as the account manager does (it holds ACCOUNT_MANAGER).
	 */
	private IAccountAuthenticator bind()
	{
		// The permission must be granted before onBind; the binding is for callers that hold it.
		shadowOf(context).grantPermissions("android.permission.ACCOUNT_MANAGER");
		return IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(AuthenticationService.class).create().get()
			.onBind(new Intent("android.accounts.AccountAuthenticator")));
	}


	/**
	 * Adds an account under the "teldavo" domain and builds the Account from the name and type the
	 * authenticator returns, not from the arguments passed in.
	 */
	private Account addAccount(IAccountAuthenticator authenticator, String name, String password) throws Exception
	{
		Bundle options = new Bundle();
		options.putString(AccountManager.KEY_ACCOUNT_NAME, name);
		options.putString(AccountManager.KEY_PASSWORD, password);
		options.putString("domain", "teldavo");
		authenticator.addAccount(response, type, null, null, options);
		return new Account(result.getString(AccountManager.KEY_ACCOUNT_NAME), result.getString(AccountManager.KEY_ACCOUNT_TYPE));
	}


	@Test
	public void addAccountGetTokenAndLabel() throws Exception
	{
		IAccountAuthenticator authenticator = bind();
		Account account = addAccount(authenticator, "user", "secret");
		assertEquals(type, account.type);

		// The "password:" token type gives a token that UserCredentialsAuthToken reads back into
		// the user name and password given when the account was added.
		authenticator.getAuthToken(response, account, "password:", null);
		UserCredentialsAuthToken token = new UserCredentialsAuthToken(result.getString(AccountManager.KEY_AUTHTOKEN));
		assertEquals("user", token.getUserName());
		assertEquals("secret", token.getPassword());

		authenticator.getAuthTokenLabel(response, "password:");
		assertEquals("Password", result.getString(AccountManager.KEY_AUTH_TOKEN_LABEL));

		// An unknown token type arrives through onError as ERROR_CODE_BAD_AUTHENTICATION.
		authenticator.getAuthToken(response, account, "kerberos:", null);
		assertEquals(AccountManager.ERROR_CODE_BAD_AUTHENTICATION, result.getInt(AccountManager.KEY_ERROR_CODE));
	}


	@Test
	public void activityFollowsAccount()
	{
		ActivityInfo activity = new ActivityInfo();
		activity.packageName = context.getPackageName();
		activity.name = "com.teldavo.demo.AccountActivity";
		activity.metaData = new Bundle();
		// The metadata links the activity to the account type and marks it as needing an account.
		// This is what the broadcast handling reacts to.
		activity.metaData.putString("org.dmfs.android.authenticator.ACCOUNT_TYPE", type);
		activity.metaData.putBoolean("org.dmfs.android.authenticator.REQUIRES_ACCOUNT", true);
		PackageManager pm = context.getPackageManager();
		shadowOf(pm).addOrUpdateActivity(activity);
		ComponentName component = new ComponentName(activity.packageName, activity.name);

		Account account = new Account("user", type);
		AccountManager.get(context).addAccountExplicitly(account, null, null);
		context.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
		// The broadcast is delivered only when the main looper runs, so the state is checked after
		// idling it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(component));

		AccountManager.get(context).removeAccountExplicitly(account);
		context.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// Removing the last account of the type disables the activity again.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(component));
	}


	@Test
	public void secretUnlocksWithItsToken()
	{
		ObfuscatorInitializer.initialize();
		RandomSecurityToken token = new RandomSecurityToken();
		Secret secret = SecretProvider.INSTANCE.getTokenSecret(context, ISecretProvider.KEY_API_TOKEN, token);
		// Before unlock the secret holds no value.
		assertNull(secret.getValue());
		String value = context.getString(R.string.org_dmfs_android_calendarcontent_api_token);
		secret.unlock(context, new RandomSecurityToken());
		// Unlocking with a token other than the one the secret was created with gives a value that
		// differs from the resource's string.
		assertNotEquals(value, secret.getValue());
		secret.unlock(context, token);
		assertEquals(value, secret.getValue());
	}


	/**
	 * A sync that fetches one feed with the configurator SyncAdapterBase picks for the account.
	 */
	private static class FeedSync extends SyncAdapterBase
	{
		private final String url;
		/**
		 * Stays null unless the GET succeeded, which is what the failing cases check.
		 */
		private String feed;


		FeedSync(String url)
		{
			super(RuntimeEnvironment.getApplication(), false);
			this.url = url;
		}


		@Override
		protected boolean performSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult,
			AuthConfigurator authConfigurator) throws Exception
		{
			DavClient client = new DavClient(url)
			{
			};
			// The sync base passes in the authentication setup it picked for the account. Applying
			// it to the client decides whether the request carries credentials.
			client.applyTo(authConfigurator);
			DavGet get = new DavGet(URI.create(url));
			client.execute(get);
			feed = new String(get.getContent().readAllBytes());
			return true;
		}
	}


	@Test
	public void feedMovedBehindLoginIsRefusedForTheLoginEachTime() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Location", "/login/feed.ics");
			// Only /feed.ics gets a 302 to /login/feed.ics, and every other path gets a 401. So
			// following the redirect always ends at a 401, while the Location header on the 401 is
			// ignored.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/feed.ics") ? 302 : 401, -1);
			exchange.close();
		});
		server.start();
		try
		{
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.ics";
			DavClient client = new DavClient(url)
			{
			};
			// the second request follows the same redirect as the first, which is no redirect loop
			for (int request = 0; request < 2; request++)
			{
				// fail() throws AssertionError, which the DavFailure catch does not catch, so a
				// successful fetch fails the test.
				try
				{
					client.execute(new DavGet(URI.create(url)));
					fail();
				}
				catch (DavFailure e)
				{
					// the login's 401
				}
			}
		}
		finally
		{
			server.stop(0);
		}
	}


	@Test
	public void passwordAccountFetchesProtectedFeedAnonymousIsRefused() throws Exception
	{
		File dir = folder.newFolder("private");
		// The server reads this file as the login for the "private" folder, so the feed inside it
		// needs user "secret".
		Files.writeString(new File(dir, ".credentials").toPath(), "user:secret");
		Files.writeString(new File(dir, "feed.ics").toPath(), "BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n");
		LocalServer server = LocalServer.start(folder.getRoot(), 0);
		try
		{
			IAccountAuthenticator authenticator = bind();
			// without credentials: the app's anonymous account
			authenticator.addAccount(response, type, null, null, new Bundle());
			Account anonymous = new Account(result.getString(AccountManager.KEY_ACCOUNT_NAME), type);
			assertEquals(context.getString(R.string.org_dmfs_android_calendarcontent_account_name), anonymous.name);
			FeedSync sync = new FeedSync(server.url("private/feed.ics"));
			sync.onPerformSync(anonymous, new Bundle(), "com.android.calendar", null, new SyncResult());
			assertNull(sync.feed);

			// the account's domain ("teldavo") names another realm than the server's ("private")
			Account user = addAccount(authenticator, "user", "secret");
			// Each step uses a new FeedSync, so feed starts at null and shows only this sync's
			// result.
			sync = new FeedSync(server.url("private/feed.ics"));
			sync.onPerformSync(user, new Bundle(), "com.android.calendar", null, new SyncResult());
			assertNull(sync.feed);

			// without a domain the credentials answer any realm
			Bundle options = new Bundle();
			options.putString(AccountManager.KEY_PASSWORD, "secret");
			// Only the password is passed here. The check after it expects the stored domain to be
			// dropped, so the credentials answer the server's realm.
			authenticator.updateCredentials(response, user, "password:", options);
			sync = new FeedSync(server.url("private/feed.ics"));
			sync.onPerformSync(user, new Bundle(), "com.android.calendar", null, new SyncResult());
			assertEquals("BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n", sync.feed);
		}
		finally
		{
			server.stop();
		}
	}
}
