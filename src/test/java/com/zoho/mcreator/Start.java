package com.zoho.mcreator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/* The start, no test: `mvn -q test -Dtest=Start` starts the screen under Robolectric as the launcher does or, given
 * a client app's extras as -D properties (-DISFROMAPP=true -DCREATORURL=...), as that app does, and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (Boolean.getBoolean("ISFROMAPP"))
			intent.putExtra("ISFROMAPP", true);
		for (String extra : new String[] {"CREATORURL", "ACCOUNTSURL", "SERVICENAME", "SCOPE", "VERSION_NAME", "PACKAGENAME"})
			if (System.getProperty(extra) != null)
				intent.putExtra(extra, System.getProperty(extra));
		MCreatorLogin screen = Robolectric.buildActivity(MCreatorLogin.class, intent).setup().get();
		print(screen.getWindow().getDecorView());
		String url = shadowOf((WebView) screen.findViewById(R.id.login_view)).getLastLoadedUrl();
		if (url != null)
			System.out.println("Web view loads: " + url);
	}

	private static void print(View view) {
		if (view instanceof TextView && view.isShown())
			System.out.println(((TextView) view).getText());
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			print(((ViewGroup) view).getChildAt(i));
	}
}
