/*
 * Shows bundled asset pages or a resource URL in a WebView, with a toolbar refresh item and an ad
 * area. onCreate configures the view and chooses what to load. PageWebViewClient routes each
 * clicked link and flips the loading flag that onCreateOptionsMenu and showRefreshProgress read to
 * put a spinner on the refresh item. PageChromeClient answers geolocation prompts, parking the
 * callback and origin in geoCallback and geoOrigin until onRequestPermissionsResult replies.
 * onResume and onPause forward to the WebView's own methods by reflection and start or stop cookie
 * syncing.
 */
package com.mivorio.dev640835.app634405;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html59070 extends MivorioActivity {

	/**
	 * A single checker shared by every instance of this activity, used only by isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	
	WebView webView;

	MenuItem refreshItem;
	

	/**
	 * -1 means not yet chosen; onCreate fills it from ThemeUtils only while it still holds -1.
	 */
	int themeId = -1;
	
	private int savedIndex = -1;
	
	@Override
	protected String getActivityTypeForAnalytics() { return "HTML Archive"; }

	/**
	 * When true, shouldOverrideUrlLoading sends non-asset links to the browser; with its initial
	 * false, links stay in this WebView.
	 */
	private boolean externalLinks = false;
	
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
	 * built mid-load still shows the progress view.
	 */
	private boolean loading = false;

	/**
	 * Gates both the WebView setting in onCreate and the answer to geolocation prompts; with its
	 * initial false every prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	
	private boolean zoomEnabled = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (themeId == -1)
			themeId = ThemeUtils.getThemeId(this);				

		setToolbarTitle(R.string.Html59070_activity_title);
				
		// Must run before the CookieSyncManager.getInstance() calls in onPageFinished, onResume
		// and onPause.
		CookieSyncManager.createInstance(Html59070.this);
				
		webView = (WebView)findViewById(R.id.webView1);
		
		webView.setWebChromeClient(new PageChromeClient());
		
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		
		if (Build.VERSION.SDK_INT > 7)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom stays available while the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
				
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
						
		// Downloads go to any app that can view the URL with its MIME type; if none exists,
		// LinkHelper opens the URL in a browser instead.
		webView.setDownloadListener(new DownloadListener() {            
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                	LinkHelper.openInBrowser(webView.getContext(), url);
                }                                
            }
        });
		
        String fileName = "";
        
		Intent intent = getIntent();
		if (intent != null)
			fileName = intent.getStringExtra("com.mivorio.dev640835.app634405.NAVIGATION_PAGE");
				
		if ((fileName != null) && !fileName.equals(""))
		{
			String url = "file:///android_asset/Html59070" + fileName;
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null)
		{
			webView.restoreState(savedInstanceState);
		}
		else
			webView.loadUrl(getString(R.string.Html59070_webview_content));
		
		AdHelper.loadAd(Html59070.this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.Position.CONTENT);		
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");				
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	
	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		
		// Kept so the page callbacks can swap its action view; it stays null until the menu
		// exists, hence the null checks there and in showRefreshProgress.
		refreshItem = menu.findItem(R.id.refresh);
		
		if (loading)
			showRefreshProgress();
					
		return super.onCreateOptionsMenu(menu);						
	}
	
	/**
	 * Replaces the refresh icon with an indeterminate progress layout; onPageFinished clears the
	 * action view to restore it.
	 */
	protected final void showRefreshProgress()
	{
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
	}
	
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item)
	{		
		boolean handled = false;
		
		switch (item.getItemId())
		{
			case R.id.refresh:
				if (webView != null)
					webView.reload();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		
		return handled;
	}
		
	private final class PageWebViewClient extends WebViewClient
	{
		String lastUrl = "";

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			if ((url != null) && !url.equals(""))
			{
				Uri uri = Uri.parse(url);
				String scheme = null;
				if (uri != null)
					scheme = uri.getScheme();	
				
				// LinkHelper gets the first chance; the link is consumed only if it both claims
				// and handles the URL.
				if (LinkHelper.canHandleUrl(url) && LinkHelper.handleUrl(Html59070.this, url))
					return true;
				
				if (scheme != null)
				{
					// If the dialer cannot start, a toast is shown and true is still returned, so
					// the WebView never tries to load the tel URL.
					if (scheme.equals("tel"))
					{
						try {
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						}
						catch (Exception e)
						{
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							return true;
						}					
					}
					
					// For mailto, geo and market, and vnd.youtube below, a missing app falls back
					// to loading the URL in this WebView.
					if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market"))
					{
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						}
						catch (Exception e)
						{
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					}
					
					if (scheme.equals("vnd.youtube"))
					{
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						}
						catch (Exception e)
						{
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					}
				}
			}
			
			// Returning true after view.loadUrl means this client has started the load itself, so
			// the WebView does not also load the request.
			boolean process;
			if (externalLinks)
			{
				// Every path in this branch returns true; any exception while deciding falls back
				// to loading in the WebView.
				try {
					// Non-asset links are opened outside the app
					if (!URLUtil.isAssetUrl(url))
					{
						try {
							LinkHelper.openInBrowser(view.getContext(), url);
							lastUrl = url;
							process = true;								
						}
						catch (ActivityNotFoundException e)
						{
							view.loadUrl(url);
							lastUrl = url;
							process = true;
						}
					}
					else {
						view.loadUrl(url);
						lastUrl = url;
						process = true;							
					}
				}
				catch (Exception e) {
					view.loadUrl(url);
					lastUrl = url;
					process = true;
				}
			}
			else if (!url.equals("file:///android_asset/webkit/"))
			{
				// A blank page reloads the last loaded URL instead
				if (!url.equals("about:blank"))
				{
					view.loadUrl(url);
					lastUrl = url;
				}
				else
					view.loadUrl(lastUrl);
				process = true;
			}
			else 
				process = false;
			return process;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			
			// Clearing the flag and the action view brings back the plain refresh icon; the sync
			// writes cookies gathered during the load to storage.
			loading = false;			
			if (Html59070.this.refreshItem != null)
				MenuItemCompat.setActionView(Html59070.this.refreshItem, (View) null);
			
			CookieSyncManager.getInstance().sync();			
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			
			loading = true;
			showRefreshProgress();
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
	}
	
	private final class PageChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url,
				String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			
			// Grants twice the estimated size, so a database estimated at 5 MB gets a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(
				final String origin,
				final GeolocationPermissions.Callback callback) {
			
			// Geolocation off denies; a permission already held allows; otherwise the runtime
			// permission is requested. The final false in each invoke means the answer is not
			// retained.
			if (Html59070.this.geolocationEnabled)
			{
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html59070.this,
						Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				{
					// Kept until the permission request result arrives
					geoCallback = callback;
					geoOrigin = origin;
					
					boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(Html59070.this, 
							Manifest.permission.ACCESS_FINE_LOCATION);
					
					// When a rationale is due, a dialog comes first: OK requests the permission,
					// while Cancel or backing out denies through the stored callback.
					if (showRationale)
					{
						String message = getString(R.string.location_permission_request);						
						
						DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {

								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									Html59070.this.geoCallback.invoke(geoOrigin, false, false);
									break;
								case DialogInterface.BUTTON_POSITIVE:							
									// Request code 1 is the case onRequestPermissionsResult
									// handles.
									ActivityCompat.requestPermissions(Html59070.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
									break;
								}
							}
						};
						
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							
						    @Override
						    public void onCancel(DialogInterface dialog) {
						    	Html59070.this.geoCallback.invoke(geoOrigin, false, false);
						    }
						};						
						
						new android.support.v7.app.AlertDialog.Builder(Html59070.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, dialogListener)
							.setNegativeButton(android.R.string.cancel, dialogListener)
							.setOnCancelListener(cancelListener)
							.create()
							.show();				
					}
					else
						ActivityCompat.requestPermissions(Html59070.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);					
				}
				else
					callback.invoke(origin, true, false);
			}
			else
				callback.invoke(origin, false, false);
		}		
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}	
	
	/**
	 * Pending geolocation prompt, set when a runtime permission request starts and cleared once it
	 * is answered.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
		
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		switch (requestCode)
		{
		case 1:			
			// Code 1 only answers a pending prompt; with none pending, control falls through to
			// default and the superclass handles it.
			if ((geoCallback != null) && (geoOrigin != null))
			{
				// An empty result array, as from an interrupted request, counts as a denial.
				boolean allow = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;  
				geoCallback.invoke(geoOrigin, allow, false);
				geoCallback = null;
				geoOrigin = null;
				break;
			}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}		
		
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    
    	boolean handled = false;
    	
    	// Back first walks the WebView's history; only when it has none does the default handling
    	// run.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
    	{
    		webView.goBack();
    		handled = true;
    	}
    	else
    		handled = super.onKeyDown(keyCode, event);
    	
        return handled;
    }	
		
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stored in the bundle onCreate restores from, but onCreate uses it only when no page
		// extra is present.
		webView.saveState(outState); 
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Forwards the lifecycle to the WebView and resumes cookie syncing; onPause does the
		// reverse.
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	protected void onDestroy() {		
		super.onDestroy();
	}
	
	// Invokes a no-argument WebView method by name, ignoring any failure
	private void callWebViewMethod(String name)
	{
		if (webView != null)
		{
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}
}
