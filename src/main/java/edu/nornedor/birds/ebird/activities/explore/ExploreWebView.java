/*
 * Shows one checklist's web page in a WebView. The URL is the base site URL plus "/checklist/"
 * plus the submission id, read from the "browser_details" bundle extra under "checklist_subId".
 * The nested client keeps tapped links inside the same WebView. The close button and the back key
 * both finish the activity. The browser button passes the same URL to an external opener, but only
 * when an id was supplied.
 */
package edu.nornedor.birds.ebird.activities.explore;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.BaseActivity;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil;

public class ExploreWebView extends BaseActivity {

	private Activity activity;
	private ImageView close, browser;
	/**
	 * Starts empty and is replaced by the extra, which also defaults to "", so a missing id leaves
	 * it empty.
	 */
	private String subId = "";
    /**
     * Built once in onCreate and reused unchanged by the browser button, so both views show the
     * same address.
     */
    private StringBuilder urlBuilder = new StringBuilder();
	
	private WebView myWebView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		setContentView(R.layout.explore_web_view);

		LinearLayout rootLayout = findViewById(R.id.rootLayout);
		EdgeToEdgeUtil.insetEdges(rootLayout, true, true);
		
		close = findViewById(R.id.close_button);
		browser = findViewById(R.id.open_browser_button);
		
		myWebView = findViewById(R.id.explore_webview);
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
	    myWebView.setWebViewClient(new MyWebViewClient());
	    
	    subId = getIntent().getBundleExtra("browser_details").getString("checklist_subId", "");
	    
	    // For example, an id of "S1" gives the base URL followed by "/checklist/S1".
	    urlBuilder.append(EBirdCoreConstants.getBaseEBirdUrl() + "/checklist/");
        urlBuilder.append(subId);

        myWebView.loadUrl(urlBuilder.toString());
		
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				activity.finish();
				
			}
		});
		
		browser.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty id would point only at the bare checklist path, so the button does
				// nothing in that case.
				if (subId.length() > 0){
					Utilities.openURL(urlBuilder.toString(), activity);
				}
				
			}
		});
		
	}
	
	@Override
	public void onBackPressed() {
		// Back closes the screen directly; it does not step back through pages visited in the
		// WebView.
		activity.finish();
	}
	
	private class MyWebViewClient extends WebViewClient {

	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    	
	        super.onPageStarted(view, url, favicon);
	        
	    }

	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {

	        // Every link is loaded in this view and the method returns true, so the system does
	        // not hand the link to another app.
	        Uri.parse(url);

	        // Loads all navigation in this WebView on the legacy callback
	        view.loadUrl(url);
	        return true;
	    }

	    @Override
	    public boolean shouldOverrideUrlLoading(WebView wv, WebResourceRequest request) {
	        wv.loadUrl(request.getUrl().toString());
	        return true;
	    }

		
	}

}
