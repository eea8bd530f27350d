package com.teldavo.demo;

import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.app.Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;


/**
 * The start: does the host's part (Android's, here Robolectric's) for the app and no more. It creates each provider, service and
 * receiver that the manifest declares, binds the services and prints what the app's providers then hold.
 * <p>
 * Run it with {@code mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	private final List<ContentProvider> providers = new ArrayList<>();
	private final List<IBinder> binders = new ArrayList<>();


	@Test
	public void start() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
			PackageManager.GET_PROVIDERS | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS);
		System.out.println("started " + context.getPackageName());
		if (info.providers != null)
		{
			for (ProviderInfo provider : info.providers)
			{
				providers.add(Robolectric.buildContentProvider(load(provider)).create(provider).get());
				System.out.println("provider " + provider.authority + ": " + provider.name);
			}
		}
		if (info.services != null)
		{
			for (ServiceInfo service : info.services)
			{
				Service instance = Robolectric.buildService(load(service)).create().get();
				binders.add(instance.onBind(new Intent().setClassName(context, service.name)));
				System.out.println("service " + service.name + " bound: " + binders.get(binders.size() - 1));
			}
		}
		if (info.receivers != null)
		{
			for (ComponentInfo receiver : info.receivers)
			{
				System.out.println("receiver " + receiver.name);
			}
		}
	}


	@SuppressWarnings("unchecked")
	private static <T> Class<T> load(ComponentInfo component) throws ClassNotFoundException
	{
		return (Class<T>) Class.forName(component.name);
	}
}
