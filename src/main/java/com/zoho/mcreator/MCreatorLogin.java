/*
 * Runs a sign-in screen in a WebView and hands the resulting auth token to the calling app.
 * onCreate applies intent extras to the host and scope fields, then builds signInUrl from them and
 * loads it. SignInWebViewClient watches for redirects to the creator host and calls onSuccess.
 * onSuccess uses getCookie to pull the token from the cookie jar, store it through the content
 * resolver, and launch the caller's SplashScreen. Without the ISFROMAPP extra, only a static
 * screen is shown. Ten taps on the bottom bar open a dialog that edits the prefix and host fields.
 */
package com.zoho.mcreator;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

public class MCreatorLogin extends ActionBarActivity{
	
     /**
      * The single WebView used for the sign-in page, the api-tokens settings page and network
      * reloads.
      */
     private WebView wvLoginPage;
     /**
      * Set by getCookie from the IAMAUTHTOKEN cookie and never cleared, so a token read on an
      * earlier call stays for later checks in onSuccess.
      */
     private String authtoken;
     /**
      * Starts as "" so the equals and contains checks at the end of getCookie run even when no
      * zidp cookie was seen.
      */
     private String zidp ="";
	 private String userId = "";
	 boolean isFromLogOut = false;
	 String packageName = "";
	 /**
	  * Shown on the api-tokens page when an IAMAGENTTICKET cookie exists; its button starts a
	  * fresh sign-in.
	  */
	 private RelativeLayout maxAuthRelLayout = null;
	 /**
	  * Shown when sign-in fails with EXCEEDED_MAXIMUM_ALLOWED_AUTHTOKENS.
	  */
	 private LinearLayout maxAuthLinLayout = null;
	 private TextView topTextView=null;
	 private int clickCount = 0;
	 private String prefixValue = "https";
	 private String creatorUrl = "creator.zoho.com";
	 private String accountsUrl = "accounts.zoho.com";
	 private String serviceName = "ZohoCreator";
	 private String scope = "creatorapi";
	 private String versionName = "";
	 /**
	  * Evaluated once at construction, so it uses the default hosts and an empty versionName. It
	  * is rebuilt in onCreate for app launches and again when the settings dialog is confirmed.
	  */
	 private String signInUrl = prefixValue+"://"+accountsUrl+"/login?scope="+scope+"&hide_signup=true&hide_remember=true&scopes="+serviceName+"/"+scope+",ZohoContacts/photoapi&appname=ZohoCreator Android/"+versionName+"&serviceurl="+prefixValue+"://"+creatorUrl; 
     
     @Override
	protected void onCreate(Bundle savedInstanceState) {
    	 
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide(); 
		setContentView(R.layout.activity_main);
		TextView prTextView = (TextView)findViewById(R.id.mcreatortextview);
		
		LinearLayout linLayout = (LinearLayout)findViewById(R.id.bottom_layout_to_tap);
		
		// Ten taps on the bottom layout open the portal settings dialog
		linLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clickCount++;
				// Only the exact tenth tap opens the dialog. The count is reset at once, so
				// another ten taps open it again.
				if(clickCount == 10){
					
					final Dialog dialog = new Dialog(MCreatorLogin.this);
					dialog.setContentView(R.layout.dialog_view);
					final EditText prefixEditText = (EditText)dialog.findViewById(R.id.prefixedittext);
					final EditText creatorUrlEditText = (EditText)dialog.findViewById(R.id.creatorurledittext);
					final EditText accountsUrlEditText = (EditText)dialog.findViewById(R.id.accountsurledittext);
					Button okbutton = (Button)dialog.findViewById(R.id.okbutton);
					Button cancelbutton = (Button)dialog.findViewById(R.id.cancelbutton);
					// The fields are pre-filled with the current values, so the user can press OK
					// unchanged and reload the same page.
					prefixEditText.setText(prefixValue);
					creatorUrlEditText.setText(creatorUrl);
					accountsUrlEditText.setText(accountsUrl);
					
					dialog.show();
					okbutton.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Only the prefix and the two hosts are editable here. scope,
							// serviceName and versionName keep their values when the URL is
							// rebuilt below.
							prefixValue = prefixEditText.getText().toString();
							creatorUrl = creatorUrlEditText.getText().toString();
							accountsUrl = accountsUrlEditText.getText().toString();
							signInUrl = prefixValue+"://"+accountsUrl+"/login?scope="+scope+"&hide_signup=true&hide_remember=true&scopes="+serviceName+"/"+scope+",ZohoContacts/photoapi&appname=ZohoCreator Android/"+versionName+"&serviceurl="+prefixValue+"://"+creatorUrl;
							wvLoginPage.loadUrl(signInUrl);
							wvLoginPage.setVisibility(View.VISIBLE);
							dialog.dismiss();
						}
					});
					cancelbutton.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					
					// The count is reset as soon as the dialog is shown, whether the user later
					// presses OK or Cancel.
					clickCount = 0;
				}
			}
		});
		
		prTextView.setText(getString(R.string.this_app_required_for_sso)  +" Sample Vendor "+ getString(R.string.apps));
		
		Button mcreatorButton = (Button) findViewById(R.id.mcreatorbutton);
		wvLoginPage = (WebView) findViewById(R.id.login_view);
		maxAuthLinLayout = (LinearLayout) findViewById(R.id.maxauthexceedcenterlayout);
		Button centerButton = (Button)findViewById(R.id.centerbutton);
		
		maxAuthRelLayout = (RelativeLayout) findViewById(R.id.maxauthexceedtoplayout);
		topTextView = (TextView) findViewById(R.id.topmessagetextview);
		Button topLoginButton = (Button) findViewById(R.id.topbutton);
		
		centerButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Session and expired cookies are cleared before the api-tokens page loads.
				CookieManager cookieManager = CookieManager.getInstance();
	            CookieSyncManager.createInstance(MCreatorLogin.this);
	            cookieManager.removeSessionCookie();
	            cookieManager.removeExpiredCookie();
	            
			    maxAuthLinLayout.setVisibility(View.GONE);
		    	wvLoginPage.setVisibility(View.VISIBLE);
		    	wvLoginPage.getSettings().setUseWideViewPort(true);
		    	// The wide viewport is switched on before loading the accounts host's api-tokens
		    	// settings page.
		    	wvLoginPage.loadUrl(prefixValue+"://"+accountsUrl+"/iam/ui/settings/api-tokens.jsp?&hide_signup=true&service=true");
			}
		});
		
		topLoginButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The page is hidden and stopped before cookies are cleared, so the old page does
				// not keep loading while the session is removed.
				wvLoginPage.setVisibility(View.GONE);
				wvLoginPage.stopLoading();
				CookieManager cookieManager = CookieManager.getInstance();
		        CookieSyncManager.createInstance(MCreatorLogin.this);
		        cookieManager.removeSessionCookie();
		        cookieManager.removeExpiredCookie();
				
				maxAuthRelLayout.setVisibility(View.GONE);
				// The same URL shape as signInUrl, built inline from the current field values.
				wvLoginPage.loadUrl(prefixValue+"://"+accountsUrl+"/login?scope="+scope+"&hide_signup=true&hide_remember=true&scopes="+serviceName+"/"+scope+",ZohoContacts/photoapi&appname=ZohoCreator Android/"+versionName+"&serviceurl="+prefixValue+"://"+creatorUrl);
				wvLoginPage.setVisibility(View.VISIBLE);

			}
		});
		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));
		boolean isFromApp = getIntent().getBooleanExtra("ISFROMAPP", false);
		// getBooleanExtra returned true, so the extras bundle exists and the getExtras calls below
		// cannot return null. The defaults match the field initialisers. prefixValue is not
		// overridden here.
		if (isFromApp)
		{
			creatorUrl = getIntent().getExtras().getString("CREATORURL","creator.zoho.com");
			accountsUrl = getIntent().getExtras().getString("ACCOUNTSURL","accounts.zoho.com");
			serviceName = getIntent().getExtras().getString("SERVICENAME","ZohoCreator");
			scope = getIntent().getExtras().getString("SCOPE","creatorapi");
			versionName = getIntent().getExtras().getString("VERSION_NAME","");
			System.out.println("isFrom app..."+creatorUrl+accountsUrl+prefixValue);
		}
		
		// Reads entry.txt line by line, adding a newline after each line. If the file is missing
		// or unreadable, contents stays empty.
		final StringBuilder contents = new StringBuilder();
		File file = new File(getFilesDir() + "/" + "entry.txt");
		
		BufferedReader input = null;
		try {
			input = new BufferedReader(new FileReader(file));
			
			String line = null; // not declared within while loop
			
			
			/*
			* readLine is a bit quirky :
			* it returns the content of a line MINUS the newline.
			* it returns null only for the END of the stream.
			* it returns an empty String if two newlines appear in a row.
			*/
			
			while (( line = input.readLine()) != null)
			{
				contents.append(line);
				contents.append('\n');
			}
		}
		catch (FileNotFoundException ex) {
			ex.printStackTrace();
		}
		catch (IOException ex){
			ex.printStackTrace();
		}
		finally {
			if (input != null)
			{
				try {
					input.close();
				}
				catch (IOException ex){
					ex.printStackTrace();
				}
			}
		}
		
		// Empty contents means a first run. The file is written with "firstlogin", so later
		// launches read non-empty contents and skip this branch.
		if(contents.toString().equals(""))
		{ 
			mcreatorButton.setText("Click here to login");
			try {
				if(!file.exists())
				file.createNewFile();
				PrintWriter printWriter = new PrintWriter(file,"UTF-8");
				printWriter.println("firstlogin");
				printWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

			if(!isFromApp)
			{
				// Without ISFROMAPP, the WebView stays hidden and the button only closes the
				// activity.
				findViewById(R.id.layoutForWebViewLogin).setVisibility(View.VISIBLE);
				findViewById(R.id.pb1).setVisibility(View.GONE);
				findViewById(R.id.mcreatorlinlayout).setVisibility(View.VISIBLE);
				wvLoginPage.setVisibility(View.GONE);
				mcreatorButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						finish();
					}
				});
			}
			else
			{
				isFromLogOut =  getIntent().getBooleanExtra("FROMLOGOUT", false);
				Bundle extras = getIntent().getExtras();
				if(extras != null)
					packageName = extras.getString("PACKAGENAME", "");
				WebSettings webSettings = wvLoginPage.getSettings();
					webSettings.setJavaScriptEnabled(true);
					wvLoginPage.setWebChromeClient(new SignInWebChromeClient());
					// Rebuilt here so the extras read above take effect. The field initialiser ran
					// before they were applied.
					signInUrl = prefixValue+"://"+accountsUrl+"/login?scope="+scope+"&hide_signup=true&hide_remember=true&scopes="+serviceName+"/"+scope+",ZohoContacts/photoapi&appname=ZohoCreator Android/"+versionName+"&serviceurl="+prefixValue+"://"+creatorUrl;
					wvLoginPage.loadUrl(signInUrl);
					wvLoginPage.setWebViewClient(new SignInWebViewClient());
			}

	}

	/**
	 * Leaves JavaScript alerts to the default WebChromeClient handling.
	 */
	final class SignInWebChromeClient extends WebChromeClient {

		@Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }
    }

    private class SignInWebViewClient extends WebViewClient {
        
    	@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean redirect = false;
        	// A URL on the creator host without "error" counts as a finished sign-in. Returning
        	// true stops the WebView from loading that URL itself.
        	if (url.contains(creatorUrl+"/") && !url.contains("error"))
            {
                onSuccess(url);
                redirect = true;
            }

        return redirect;
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Runs for every page start, including the redirect back to the creator host.
            if(url.contains(creatorUrl+"/"))
            {
            	if(url.contains("error") )
    			{
    				// Splitting on "=" puts the text between the first and second "=" in s[1]. For
    				// example, a URL ending "?error=USER_NOT_CONFIRMED" gives s[1] =
    				// "USER_NOT_CONFIRMED". Any other error code changes nothing on screen.
    				String[] s = url.split("=");
    				String disptxt = getString(R.string.error_authenticating);
    				if(s.length > 1 && s[1].equals("EXCEEDED_MAXIMUM_ALLOWED_AUTHTOKENS"))
    				{
    					wvLoginPage.stopLoading();
    					view.setVisibility(View.GONE);
    					maxAuthLinLayout.setVisibility(View.VISIBLE);
    				}
    				else if(s.length > 1 && s[1].equals("USER_NOT_CONFIRMED"))
    				{
    					disptxt = getString(R.string.user_not_confirmed);
    					Toast toast = Toast.makeText(MCreatorLogin.this, "", Toast.LENGTH_LONG);
    					toast.setText(disptxt);
    					toast.show();
    				}
    			}
    			else {
					// A creator-host URL without "error" is stopped and treated as success.
					wvLoginPage.stopLoading();
					onSuccess(url);
				}
            }
            if(url.contains(accountsUrl+"/iam/ui/settings/api-tokens.jsp"))
            {
            	CookieManager cookieManager = CookieManager.getInstance();
        		String IAMTicketStr = cookieManager.getCookie(url);
        		// A ticket cookie on the api-tokens page means the user is still signed in there,
        		// so the top layout is shown to offer a fresh sign-in.
        		if(IAMTicketStr != null && IAMTicketStr.contains("IAMAGENTTICKET"))
        			maxAuthRelLayout.setVisibility(View.VISIBLE);
            }
        }   

		@Override
		public void onPageFinished(WebView view , String url){
			
			CookieManager cookieManager = CookieManager.getInstance();
			String IAMTicketStr = cookieManager.getCookie(url);
		
			findViewById(R.id.progressBarForWebViewLoad).setVisibility(View.GONE);
			// After each page finishes, the progress bar is hidden. Connectivity decides whether
			// the login layout or the network-error layout is visible.
			if(isNetworkAvailable()){
				findViewById(R.id.layoutForWebViewLogin).setVisibility(View.VISIBLE);
				findViewById(R.id.networkerrorlayoutlogin).setVisibility(View.GONE);
			}
			else {
				findViewById(R.id.layoutForWebViewLogin).setVisibility(View.GONE);
				findViewById(R.id.networkerrorlayoutlogin).setVisibility(View.VISIBLE);
			}
			// The reload listener is set again on every finished page. It shows the progress bar
			// and reloads signInUrl.
			findViewById(R.id.imageViewReloadForNetworklogin).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					findViewById(R.id.progressBarForWebViewLoad).setVisibility(View.VISIBLE);
					findViewById(R.id.networkerrorlayoutlogin).setVisibility(View.GONE);
					wvLoginPage.loadUrl(signInUrl);
				}
			});
		}
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    // Returns true without inflating anything, so the menu stays empty.
	    return true;
	}
    	
    private void onSuccess(String url) {
        
    	// getCookie must run first, because it fills authtoken.
    	getCookie(url);
    	// With no token, the sign-in page is loaded again.
    	if(TextUtils.isEmpty(authtoken))
	    {
    		wvLoginPage.loadUrl(signInUrl);
    	}
	    else {
        	// An explicit intent starts packageName's SplashScreen with ISFROMMCREATOR set. finish
        	// then removes this screen from the back stack.
        	Intent intent = new Intent ();
    		intent.putExtra("ISFROMMCREATOR", true);
    		intent.setComponent(new ComponentName(packageName,packageName+".SplashScreen"));
    	    startActivity(intent);
    		finish();
		}
    }
    
    private void getCookie(String url){
    	
    	CookieManager cookieManager = CookieManager.getInstance();
    	String IAMTicketStr = cookieManager.getCookie(url);
    	if(!TextUtils.isEmpty(IAMTicketStr))
    	{
    		// Cookies arrive as "name=value" pairs separated by ";". Each value is taken as index
    		// 1 of a split on "=". For example, "IAMAUTHTOKEN=abc; zidp=G" sets authtoken to "abc"
    		// and zidp to "G". The leading space does not matter because contains is used.
    		String IAMTicketArray[] = IAMTicketStr.split(";");
    		for(String IAMTicket : IAMTicketArray)
    		{
    			if(IAMTicket.contains("IAMAUTHTOKEN"))
    			{
	    			String IAMTicketArray1[] = IAMTicket.split("=");
	    			authtoken = IAMTicketArray1[1];
	    			
		        	ContentValues values = new ContentValues();
	    			// Each token found is inserted through the content resolver into the auth
	    			// path, under the "authtoken" column.
	    			Uri CONTENT_URI = Uri.parse("content://com.zoho.mcreator/auth");
	    			values.put("authtoken", authtoken);	
	    			getContentResolver().insert(CONTENT_URI, values);
    			}
    			else if (IAMTicket.contains("zidp"))
	    		{
    				String IAMTicketArray1[] = IAMTicket.split("=");
	    			zidp = IAMTicketArray1[1];
	    		}
    			else if (IAMTicket.contains("IAMAGENTTICKET_un"))
	    		{
    				String IAMTicketArray1[] = IAMTicket.split("=");
	    			userId = IAMTicketArray1[1];
	    		}
    			else if(IAMTicket.contains("IAMAGENTTICKET"))
    			{
    				String IAMTicketArray1[] = IAMTicket.split("=");
	    			String IAMAUTHTICKET = IAMTicketArray1[1];
    			}

    		}
    	}
    	
		// Session and expired cookies are removed only after the loop, because the loop reads them
		// first.
		CookieSyncManager.createInstance(this);
        cookieManager.removeSessionCookie();
        cookieManager.removeExpiredCookie();
    	
	    /* For these zidp values all cookies are cleared. */
        
        if(zidp.equals("F") || zidp.equals("Y") || zidp.equals("G") || zidp.contains("P"))
			cookieManager.removeAllCookie();
    }
	
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // True only when an active network exists and reports itself as connected.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
}
