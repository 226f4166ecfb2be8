/*
 * Shows the privacy policy page in a WebView and keeps a loading dialog up until the first page
 * finishes. The show_option extra on the host activity's intent chooses between two modes. With it
 * set, accept and decline buttons appear and the screen slides out downward. Without it, only the
 * back arrow is shown and the screen slides out to the right. Accept finishes the host with
 * RESULT_OK and decline with RESULT_CANCELED. The back arrow and the back key only finish the
 * activity and set no result.
 */
package com.taltafen.mini.main.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taltafen.mini.R;
import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.main.ui.widget.LoadingDialog;

public class PrivacyPolicyFragment extends BaseFragment implements
		OnClickListener {
	@SuppressWarnings("unused")
	private static final String TAG = PrivacyPolicyFragment.class
			.getSimpleName();

	private Context context;
	private Activity activity;

	private WebView webView;
	private LoadingDialog loadingDialog;

	/**
	 * This flag is read once in onAttach. It controls the button container's visibility and every
	 * exit animation.
	 */
	private boolean showOption = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.activity = activity;
		this.context = activity.getApplicationContext();
		// getActivity is already non-null after super.onAttach. The flag defaults to false when
		// the extra is missing.
		showOption = getActivity().getIntent().getBooleanExtra("show_option",
				false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_privacy_policy,
				container, false);

		initViews(rootView);

		viewCreated = true;

		if (visible) {
			onShow();
		}

		return rootView;
	}

	@Override
	public void onDestroyView() {
		viewCreated = false;
		super.onDestroyView();
	}

	@Override
	public void onShow() {
		super.onShow();

		if (viewCreated) {

		}
	}

	@Override
	public void onHide() {
		super.onHide();
	}

	private void initViews(View root) {
		ActionBar actBar = (ActionBar) root.findViewById(R.id.action_bar);

		actBar.leftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Activity activity = getActivity();

				if (activity != null) {
					activity.finish();
					if (showOption) {
						activity.overridePendingTransition(R.anim.stay_here,
								R.anim.out_to_bottom);
					} else {
						activity.overridePendingTransition(R.anim.in_from_left,
								R.anim.out_to_right);
					}
				}
			}
		});

		// GONE removes the button container from the layout entirely when the screen opens without
		// options.
		root.findViewById(R.id.btn_container).setVisibility(
				(showOption ? View.VISIBLE : View.GONE));
		root.findViewById(R.id.btn_left).setOnClickListener(this);
		root.findViewById(R.id.btn_right).setOnClickListener(this);

		loadingDialog = new LoadingDialog(getActivity());

		// When the host is already finishing, no dialog is shown and the WebView is never
		// configured or loaded.
		Activity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			loadingDialog.show();

			webView = (WebView) root.findViewById(R.id.web_view);
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);

					Activity activity = getActivity();

					// The dialog is dismissed only while the host is still alive. A page that
					// finishes after the host closes leaves it alone.
					if (activity != null && !activity.isFinishing()) {
						loadingDialog.dismiss();
					}
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Tapping a link, whether a text anchor or an image anchor, opens the URL in
					// an external ACTION_VIEW handler. Loads with any other hit type, or with no
					// hit result, stay inside the WebView.
					WebView.HitTestResult result = view.getHitTestResult();
					if (result != null) {
						int type = result.getType();

						if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE
								|| type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url));
							startActivity(intent);
						} else {
							view.loadUrl(url);
						}
					} else {
						view.loadUrl(url);
					}
					// Returning true tells the WebView the URL has been handled here, so it does
					// not load the URL again on its own.
					return true;
				}
			});

			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setDefaultTextEncodingName("utf-8");
			// The page address is StorageConfig.baseUrl followed by /privacy-policy/.
			webView.loadUrl(String.format("%s/privacy-policy/",
					StorageConfig.baseUrl));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_right:
			// The accept button reports RESULT_OK. The decline button below reports
			// RESULT_CANCELED. Both close with the downward animation.
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
			activity.overridePendingTransition(R.anim.stay_here,
					R.anim.out_to_bottom);
			break;
		case R.id.btn_left:
			activity.setResult(Activity.RESULT_CANCELED);
			activity.finish();
			activity.overridePendingTransition(R.anim.stay_here,
					R.anim.out_to_bottom);
			break;
		}
	}

	@Override
	public boolean consumeBackPress() {
		activity.finish();
		if (showOption) {
			activity.overridePendingTransition(R.anim.stay_here,
					R.anim.out_to_bottom);
		} else {
			activity.overridePendingTransition(R.anim.in_from_left,
					R.anim.out_to_right);
		}
		return true;
	}
}
