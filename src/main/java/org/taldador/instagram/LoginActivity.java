package org.taldador.instagram;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * Shows Instagram's sign-in page (extra "INST_API_URL") and, once the page sends the browser to
 * the callback address (extra "CUSTOM_URL"), returns the code it carries as "UserCode", or the
 * reason of a refusal as "Error".
 */
public class LoginActivity extends Activity {
	private String mCallbackUrl;
	private TextView mTitle;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auth_web);

		mCallbackUrl = getIntent().getStringExtra("CUSTOM_URL");
		mTitle = (TextView) findViewById(R.id.title);

		WebView webView = (WebView) findViewById(R.id.login);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return onCallback(url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mTitle.setText(view.getTitle());
			}
		});
		webView.loadUrl(getIntent().getStringExtra("INST_API_URL"));
	}

	/**
	 * True when the url is the callback: the result is set and the screen closes. Any other url
	 * goes on loading in the page.
	 */
	private boolean onCallback(String url) {
		if (mCallbackUrl == null || url == null || !url.startsWith(mCallbackUrl))
			return false;

		Uri uri = Uri.parse(url);
		String code = uri.getQueryParameter("code");
		if (code != null) {
			setResult(RESULT_OK, new Intent().putExtra("UserCode", code));
		} else {
			String error = uri.getQueryParameter("error_description");
			if (error == null)
				error = uri.getQueryParameter("error");
			setResult(RESULT_CANCELED, new Intent().putExtra("Error", error != null ? error : url));
		}
		finish();
		return true;
	}
}
