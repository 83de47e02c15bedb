/*
 * Tests the login screen under Robolectric by starting it the way the launcher does or the way a
 * client app does with its extras, then driving its WebViewClient callbacks, cookies, taps and
 * network state by hand. Each test checks what the screen shows, the last URL its web view loaded,
 * the token that the auth provider returns, the activity it starts next and the toasts or dialogs
 * it raises. The cookie manager is a single shared instance, so cookies set before a page callback
 * are what the screen reads when that callback runs.
 */
package com.zoho.mcreator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MCreatorLoginTest {

	private static final String CREATOR = "creator.example.org";
	private static final String ACCOUNTS = "accounts.example.org";
	private static final String HOME = "https://" + CREATOR + "/home";
	/**
	 * The expected first page for clientStart: its query repeats the service, scope, version and
	 * host extras that clientStart passes, so changing any extra means changing this string.
	 */
	private static final String SIGN_IN = "https://" + ACCOUNTS + "/login?scope=booksapi&hide_signup=true&hide_remember=true"
			+ "&scopes=Books/booksapi,ZohoContacts/photoapi&appname=ZohoCreator Android/2.1&serviceurl=https://" + CREATOR;
	/**
	 * The Expires attribute makes this a persistent cookie rather than a session cookie, which is
	 * how the tests tell cookies that are kept from cookies that are cleared.
	 */
	private static final String KEEP = "keep=1; Expires=Fri, 31 Dec 2100 23:59:59 GMT";

	private final Context app = RuntimeEnvironment.getApplication();
	private final CookieManager cookies = CookieManager.getInstance();

	/**
	 * setup() takes the activity through create, start and resume, so the web view has already
	 * loaded its first page when this returns.
	 */
	private static MCreatorLogin start(Intent intent) {
		return Robolectric.buildActivity(MCreatorLogin.class, intent).setup().get();
	}

	private MCreatorLogin launcherStart() {
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/**
	 * With ISFROMAPP set, the screen uses these hosts and names instead of the info panel that the
	 * launcher start shows.
	 */
	private MCreatorLogin clientStart() {
		return start(new Intent().setClassName(app, MCreatorLogin.class.getName()).putExtra("ISFROMAPP", true)
				.putExtra("CREATORURL", CREATOR).putExtra("ACCOUNTSURL", ACCOUNTS).putExtra("SERVICENAME", "Books")
				.putExtra("SCOPE", "booksapi").putExtra("VERSION_NAME", "2.1").putExtra("PACKAGENAME", "com.example.client"));
	}

	private static WebView web(MCreatorLogin login) {
		return (WebView) login.findViewById(R.id.login_view);
	}

	private static WebViewClient client(MCreatorLogin login) {
		return shadowOf(web(login)).getWebViewClient();
	}

	private static String loaded(MCreatorLogin login) {
		return shadowOf(web(login)).getLastLoadedUrl();
	}

	private static int shown(MCreatorLogin login, int id) {
		return login.findViewById(id).getVisibility();
	}

	/**
	 * Cookies are set on HOME before onPageStarted fires, because the screen reads them at page
	 * start; each argument is one name=value cookie.
	 */
	private MCreatorLogin signIn(String... cookieValues) {
		MCreatorLogin login = clientStart();
		for (String value : cookieValues)
			cookies.setCookie(HOME, value);
		client(login).onPageStarted(web(login), HOME, null);
		return login;
	}

	/**
	 * Reads the provider through its content URI and returns null when the table has no row; the
	 * try-with-resources closes the cursor even when the column lookup throws.
	 */
	private String storedToken() {
		try (Cursor cursor = app.getContentResolver().query(Uri.parse("content://com.zoho.mcreator/auth"), null, null, null, null)) {
			return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow("authtoken")) : null;
		}
	}

	@Test
	public void launcherStartShowsInfoPanelAndItsButtonCloses() throws Exception {
		MCreatorLogin first = launcherStart();
		assertEquals(app.getString(R.string.this_app_required_for_sso) + " Sample Vendor " + app.getString(R.string.apps),
				((TextView) first.findViewById(R.id.mcreatortextview)).getText().toString());
		assertEquals(View.VISIBLE, shown(first, R.id.mcreatorlinlayout));
		assertEquals(View.GONE, shown(first, R.id.login_view));
		assertEquals(View.GONE, shown(first, R.id.pb1));
		assertEquals("Click here to login", ((TextView) first.findViewById(R.id.mcreatorbutton)).getText().toString());
		// The first launcher start leaves a marker file, and the second start below sees it and
		// shows the Close button instead.
		assertEquals("firstlogin\n", new String(Files.readAllBytes(new File(app.getFilesDir(), "entry.txt").toPath())));

		MCreatorLogin later = launcherStart();
		assertEquals(app.getString(R.string.close), ((TextView) later.findViewById(R.id.mcreatorbutton)).getText().toString());
		later.findViewById(R.id.mcreatorbutton).performClick();
		assertTrue(later.isFinishing());
	}

	@Test
	public void clientStartLoadsSignInPageOfItsHosts() {
		MCreatorLogin login = clientStart();
		assertEquals(SIGN_IN, loaded(login));
		assertTrue(web(login).getSettings().getJavaScriptEnabled());
	}

	@Test
	public void signInStoresTokenClearsSessionCookiesAndOpensClientSplash() {
		// The sign-in and agent-ticket cookies are session cookies, so after sign-in only the
		// persistent KEEP cookie should be left.
		MCreatorLogin login = signIn("IAMAUTHTOKEN=first", "IAMAGENTTICKET_un=42", KEEP);
		assertEquals("first", storedToken());
		assertEquals("keep=1", cookies.getCookie(HOME));
		Intent splash = shadowOf(login).getNextStartedActivity();
		assertEquals(new ComponentName("com.example.client", "com.example.client.SplashScreen"), splash.getComponent());
		assertTrue(splash.getBooleanExtra("ISFROMMCREATOR", false));
		assertTrue(login.isFinishing());
	}

	@Test
	public void zidpHoldingPClearsAllCookies() {
		// Unlike the test above, a zidp value containing P should clear every cookie, the
		// persistent one included.
		signIn("IAMAUTHTOKEN=first", "zidp=xPx", KEEP);
		assertNull(cookies.getCookie(HOME));
	}

	@Test
	public void noAuthTokenLoadsSignInPageAgain() {
		MCreatorLogin login = clientStart();
		cookies.setCookie(HOME, "other=1");
		// Loading a blank page first proves that SIGN_IN is loaded again by the override, not left
		// over from the start.
		web(login).loadUrl("about:blank");
		assertTrue(client(login).shouldOverrideUrlLoading(web(login), HOME));
		assertEquals(SIGN_IN, loaded(login));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void providerGuardedByAuthPermissionGivesTheLatestToken() {
		signIn("IAMAUTHTOKEN=first");
		// AuthProvider.insert deletes the old rows before inserting, so the second sign-in
		// replaces the first token instead of adding a second row.
		signIn("IAMAUTHTOKEN=second");
		assertEquals("second", storedToken());
		assertEquals(Manifest.permission.auth, app.getPackageManager().resolveContentProvider("com.zoho.mcreator", 0).readPermission);
	}

	@Test
	public void tooManyTokensLeadsToTokenPageThenSignInAgain() {
		MCreatorLogin login = clientStart();
		// The error code comes as a query parameter on the creator host; the screen hides the web
		// view and shows the centre layout.
		client(login).onPageStarted(web(login), "https://" + CREATOR + "/?error=EXCEEDED_MAXIMUM_ALLOWED_AUTHTOKENS", null);
		assertEquals(View.GONE, shown(login, R.id.login_view));
		assertEquals(View.VISIBLE, shown(login, R.id.maxauthexceedcenterlayout));

		login.findViewById(R.id.centerbutton).performClick();
		String tokens = "https://" + ACCOUNTS + "/iam/ui/settings/api-tokens.jsp?&hide_signup=true&service=true";
		assertEquals(tokens, loaded(login));
		assertEquals(View.GONE, shown(login, R.id.maxauthexceedcenterlayout));
		assertEquals(View.VISIBLE, shown(login, R.id.login_view));

		// An agent-ticket cookie on the tokens page tells the screen that the user has reached it
		// signed in, so it shows the top layout whose button returns to sign-in.
		cookies.setCookie(tokens, "IAMAGENTTICKET=abc");
		client(login).onPageStarted(web(login), tokens, null);
		assertEquals(View.VISIBLE, shown(login, R.id.maxauthexceedtoplayout));
		login.findViewById(R.id.topbutton).performClick();
		assertEquals(View.GONE, shown(login, R.id.maxauthexceedtoplayout));
		assertEquals(SIGN_IN, loaded(login));
	}

	@Test
	public void unconfirmedUserGetsToastAndErrorPageWithoutCodeIsLeft() {
		MCreatorLogin login = clientStart();
		// A page on the error path with no error code raises no toast.
		client(login).onPageStarted(web(login), "https://" + CREATOR + "/error", null);
		assertNull(ShadowToast.getTextOfLatestToast());
		client(login).onPageStarted(web(login), "https://" + CREATOR + "/?error=USER_NOT_CONFIRMED", null);
		assertEquals(app.getString(R.string.user_not_confirmed), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
	}

	/**
	 * Returns null when no dialog has been shown, which is how the nine-tap test checks that
	 * nothing opened.
	 */
	private static Dialog tapBar(MCreatorLogin login, int taps) {
		for (int i = 0; i < taps; i++)
			login.findViewById(R.id.bottom_layout_to_tap).performClick();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void tenTapsOpenPortalSettingsAndOkLoadsTheirSignInPage() {
		MCreatorLogin login = clientStart();
		// Hidden first so the check below proves that OK makes the web view visible again.
		web(login).setVisibility(View.GONE);
		Dialog dialog = tapBar(login, 10);
		EditText prefix = dialog.findViewById(R.id.prefixedittext);
		EditText creator = dialog.findViewById(R.id.creatorurledittext);
		EditText accounts = dialog.findViewById(R.id.accountsurledittext);
		assertEquals("https", prefix.getText().toString());
		assertEquals(CREATOR, creator.getText().toString());
		assertEquals(ACCOUNTS, accounts.getText().toString());

		prefix.setText("http");
		creator.setText("creator.local");
		accounts.setText("accounts.local");
		dialog.findViewById(R.id.okbutton).performClick();
		assertEquals(SIGN_IN.replace("https://" + ACCOUNTS, "http://accounts.local").replace("https://" + CREATOR, "http://creator.local"),
				loaded(login));
		assertEquals(View.VISIBLE, shown(login, R.id.login_view));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void nineTapsOpenNothingAndCancelChangesNothing() {
		MCreatorLogin login = clientStart();
		// Taps add up across calls: nine open nothing, and the single tap on the next line is the
		// tenth and opens the dialog.
		assertNull(tapBar(login, 9));
		Dialog dialog = tapBar(login, 1);
		dialog.findViewById(R.id.cancelbutton).performClick();
		assertFalse(dialog.isShowing());
		// Cancel leaves the last loaded URL at the first sign-in page.
		assertEquals(SIGN_IN, loaded(login));
	}

	@Test
	public void loadedPageHidesProgressAndShowsLogin() {
		MCreatorLogin login = clientStart();
		client(login).onPageFinished(web(login), SIGN_IN);
		assertEquals(View.GONE, shown(login, R.id.progressBarForWebViewLoad));
		assertEquals(View.VISIBLE, shown(login, R.id.layoutForWebViewLogin));
		assertEquals(View.GONE, shown(login, R.id.networkerrorlayoutlogin));
	}

	@Test
	public void noNetworkShowsErrorLayoutAndReloadLoadsSignInAgain() {
		MCreatorLogin login = clientStart();
		// A null active network makes the screen's connectivity check fail at page finish.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		client(login).onPageFinished(web(login), SIGN_IN);
		assertEquals(View.GONE, shown(login, R.id.layoutForWebViewLogin));
		assertEquals(View.VISIBLE, shown(login, R.id.networkerrorlayoutlogin));

		// Blank page loaded first so the reload tap must load SIGN_IN again for the last check to
		// pass.
		web(login).loadUrl("about:blank");
		login.findViewById(R.id.imageViewReloadForNetworklogin).performClick();
		assertEquals(View.VISIBLE, shown(login, R.id.progressBarForWebViewLoad));
		assertEquals(View.GONE, shown(login, R.id.networkerrorlayoutlogin));
		assertEquals(SIGN_IN, loaded(login));
	}
}
