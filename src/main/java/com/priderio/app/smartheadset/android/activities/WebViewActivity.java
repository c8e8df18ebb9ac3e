/*
 * Shows the page given by the "web_url" extra in a WebView, with the "web_title" extra as its
 * header. A progress bar follows loading, and links open inside the same view. The back button and
 * back key step through the page history before closing the screen. A load error, or no network
 * when the screen opens, hides the page and shows a retry layout whose button reloads it once.
 */
package com.priderio.app.smartheadset.android.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.priderio.app.smartheadset.android.view.StrokeTextView;
import com.umeng.analytics.MobclickAgent;

public class WebViewActivity extends PwmBaseActivity {
	private WebView webView;
	private String homeUrl;
	private String pageTitle;
	private StrokeTextView titleView;
	private View backButton;
	private ProgressBar progressBar;
	private View retryLayout;
    private View retryButton;
    
    /**
     * Swaps the WebView for the retry layout. The retry listener reverses the swap, reloads, and
     * then removes itself, so each error display allows a single reload.
     */
    private void showErrorState() {
        retryButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(webView != null) {
                    if(webView.getVisibility() != View.VISIBLE) {
                        webView.setVisibility(View.VISIBLE);
                    }
                }
                
                if(retryLayout != null) {
                    if(retryLayout.getVisibility() != View.INVISIBLE) {
                        retryLayout.setVisibility(View.INVISIBLE);
                    }
                }
                
                webView.reload();
                // Removed so repeated taps do not queue extra reloads; showErrorState sets it
                // again on the next error.
                retryButton.setOnClickListener(null);
            }
        });
        
        if(webView != null) {
            if(webView.getVisibility() != View.INVISIBLE) {
                webView.setVisibility(View.INVISIBLE);
            }
        }
        
        if(retryLayout != null) {
            if(retryLayout.getVisibility() != View.VISIBLE) {
                retryLayout.setVisibility(View.VISIBLE);
            }
        }
    }

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view_layout);
		retryButton = (View)findViewById(R.id.retry_btn);
        retryLayout = findViewById(R.id.retry);
        backButton = (View)findViewById(R.id.back_btn);
        webView = (WebView)findViewById(R.id.web_view);
        titleView = (StrokeTextView)findViewById(R.id.title_tx);
        progressBar = (ProgressBar)findViewById(R.id.progress);
        webView.getSettings().setJavaScriptEnabled(true);
        
        // set up back button click listener
        backButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(webView.canGoBack())
                    webView.goBack();
                else
                    finish();
            }
        });

		// Errors switch to the retry screen; clearView blanks the failed page so it does not show
		// again when retry makes the view visible.
		webView.setWebViewClient(new WebViewClient() {
		    @Override
		    public void onReceivedError(WebView view, int errorCode,
		            String description, String failingUrl) {
		        view.stopLoading();
		        view.clearView();
		        showErrorState();
		    }

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url != null) {
				    DebugLog.debug("xjp", "loadUrl = " + url);
					view.loadUrl(url);
				}

				// Navigating to the home URL clears the WebView history, following the same rule
				// onCreate applies on first load.
				if (homeUrl != null && url != null && url.equals(homeUrl)) {
					webView.clearHistory();
				}

				// Returning true after loadUrl keeps every navigation inside this WebView,
				// including a null URL, which is simply not loaded.
				return true;
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (progressBar != null) {
					// The bar is shown with the current value while loading and hidden once
					// progress reaches 100.
					if (newProgress == 100) {
						if (progressBar.getVisibility() != View.GONE)
							progressBar.setVisibility(View.GONE);
					} else {
						if (progressBar.getVisibility() != View.VISIBLE)
							progressBar.setVisibility(View.VISIBLE);

						progressBar.setProgress(newProgress);
					}
				}
				super.onProgressChanged(view, newProgress);
			}
		});
		
		homeUrl = getIntent().getStringExtra("web_url");
		pageTitle = getIntent().getStringExtra("web_title");
		DebugLog.debug("ender", "home_url = " + homeUrl);
		if (pageTitle != null) {
			titleView.setText(pageTitle);
		}
		if (homeUrl != null) {
			webView.clearHistory();
			DebugLog.debug("ender", "loadUrl = " + homeUrl);
			webView.loadUrl(homeUrl);
		}
		
		// Without a network the page load is still started, but the retry layout is shown at once.
		if(!AppUtils.isNetworkConnected(this)) {
		    showErrorState();
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed;

		// The hardware back key steps back through page history first; only with no history does
		// it fall through to the default close behavior.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}

		return consumed;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls see the new extras. Each extra is applied only
		// when present, and unlike onCreate the history is not cleared here.
		setIntent(intent);
		homeUrl = intent.getStringExtra("web_url");
		if (homeUrl != null) {
			webView.loadUrl(homeUrl);
		}
		pageTitle = intent.getStringExtra("web_title");
		if (pageTitle != null) {
			titleView.setText(pageTitle);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().getName());
	}
}
