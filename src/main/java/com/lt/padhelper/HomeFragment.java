/*
 * Shows the home screen, with a run/stop button, the version text, two panels where opening one
 * closes the other (news in a WebView and a list of tips), and store and changelog buttons.
 * onCreateView resets the loaded flags, wires the buttons, toggles the news panel and starts a
 * status check that enables the store button on success. The news HTML is fetched lazily with
 * HttpRequestTask the first time a panel toggle calls loadWebview. The run button forwards a
 * "launchService" action to the host's HomeListener. The host can call updateRunButton to switch
 * the label and icon. rootView is set in onCreateView and cleared in onDetach, and both toggles
 * depend on it.
 */
package com.lt.padhelper;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.draw.HttpRequestTask;
import app.draw.PadUtils;
import app.draw.ResponseCallback;

import java.util.ArrayList;

public class HomeFragment extends Fragment {
	
	/**
	 * Initial run state from the arguments, applied to the button by onCreateView.
	 */
	private boolean isRunning;
	private HomeListener listener;
	
	/**
	 * These flags guard one fetch or fill per inflated view. onCreateView resets them because a
	 * new view starts empty.
	 */
	private boolean webviewLoaded;
	private boolean tipsLoaded;
	
	/**
	 * The view the panel toggles work on. It is null before onCreateView and after onDetach.
	 */
	private View rootView;
	
	private TextView launchButton;
	private TextView versionText;
	private Button storeButton;

	private LinearLayout webviewLayout;
	private ScrollView tipsLayout;

	public HomeFragment() {
		// Require empty public constructor
	}

	/**
	 * The "isRunning" key must match the one read back in onCreate.
	 */
	public static HomeFragment newInstance(boolean isRunning) {
		HomeFragment fragment = new HomeFragment();
		Bundle args = new Bundle();
		args.putBoolean("isRunning", isRunning);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Fetches the news page once per created view. onCreateView clears webviewLoaded, so a new view fetches
	 * again.
	 */
	private void loadWebview(View v)
	{
		if (!webviewLoaded)
		{
			final String tag = getClass().getName();
			final WebView webview = v.findViewById(R.id.home_webview);
			WebSettings webSettings = webview.getSettings();
			// JavaScript stays off while zoom controls are on, so the fetched news renders as
			// static, zoomable HTML.
			webSettings.setJavaScriptEnabled(false);
			webSettings.setBuiltInZoomControls(true);
			webSettings.setSupportZoom(true);
			webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			final ProgressBar progressBar = v.findViewById(R.id.home_webview_progressbar);
			final TextView loadingText = v.findViewById(R.id.home_webview_textview);
			loadingText.setText(R.string.loading_webview);
			
			webview.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					PadUtils.logDebug(tag, "Finished loading URL: " + url);
					progressBar.setVisibility(View.GONE);
					loadingText.setVisibility(View.GONE);
					webview.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
					PadUtils.logInfo("HF2", "", error);
					
					progressBar.setVisibility(View.GONE);
				}
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
				    PadUtils.logDebug(tag, "Processing webview url click...");
				    view.loadUrl(url);
				    return false;
				}
			});
			
			ArrayList<Pair<String, String>> formData = new ArrayList<Pair<String, String>>();
			HttpRequestTask httpTask = new HttpRequestTask(formData, new ResponseCallback() {
				@Override
				public void onResult(Pair<Integer, String> responseResult) {
					// A null result shows error code -1. A code above 250 shows that code. For
					// example, 404 shows "404", while 200 or 250 loads the body into the WebView.
					if (responseResult != null)
					{
						if (responseResult.first > 250)
						{
							progressBar.setVisibility(View.GONE);
							loadingText.setText(getString(R.string.error_code, responseResult.first));
						}
						else
						{
							// The body is loaded as UTF-8 HTML with an empty base URL, so the page
							// is not tied to any origin.
							webview.loadDataWithBaseURL("", responseResult.second, "text/html", "UTF-8", "");
						}
					}
					else
					{
						progressBar.setVisibility(View.GONE);
						loadingText.setText(getString(R.string.error_code, -1));
					}
				}
			});
			// The page name is "news" with a suffix chosen by PadUtils.appendI18nSuffix for the
			// context, followed by ".html".
			String webURL = "https://raw.githubusercontent.com/example-owner/example-app/master/web/news/" 
					+ PadUtils.appendI18nSuffix("news", v.getContext()) + ".html";
			httpTask.execute(new String[] { webURL, "GET" });
			
			// Set once the request is queued, not when it succeeds, so a failed fetch is not
			// retried until a new view is created.
			webviewLoaded = true;
		}
	}
	
	/**
	 * Fills the tips view once per inflated view. Each of the four tips is a line made of tab,
	 * bullet (U+2022), tab and text, with a blank line between tips.
	 */
	public void loadTips(View v) {
		if (!tipsLoaded)
		{
			TextView tipsTextView = v.findViewById(R.id.home_tips_content);
			tipsTextView.setText("\n" +
					"\t" + "\u2022" + "\t" + getResources().getString(R.string.tips_1) + "\n\n" +
					"\t" + "\u2022" + "\t" + getResources().getString(R.string.tips_2) + "\n\n" +
					"\t" + "\u2022" + "\t" + getResources().getString(R.string.tips_3) + "\n\n" +
					"\t" + "\u2022" + "\t" + getResources().getString(R.string.tips_4) + "\n");
			
			tipsLoaded = true;
		}
	}
	
	/**
	 * Does nothing before launchButton is set in onCreateView or while isAdded() is false.
	 */
	public void updateRunButton(boolean isRunning)
	{
		// Safe to call from the host at any time. Calls before onCreateView, or while the fragment
		// is not added, are ignored.
		if (launchButton != null && this.isAdded())
		{
			if (isRunning)
			{
				launchButton.setText(getResources().getString(R.string.main_button_stop));
				launchButton.setCompoundDrawablesWithIntrinsicBounds( null, ContextCompat.getDrawable(getActivity(), android.R.drawable.ic_menu_close_clear_cancel), null, null);
			}
			else
			{
				launchButton.setText(getResources().getString(R.string.main_button_run));
				launchButton.setCompoundDrawablesWithIntrinsicBounds( null, ContextCompat.getDrawable(getActivity(), android.R.drawable.ic_media_play), null, null);
			}
		}
	}
	
	/**
	 * Opening one panel always closes the other and greys its tab. The open tab is coloured
	 * holo_blue_bright. Works on rootView, so it needs onCreateView to have stored it.
	 */
	public void toggleWebview(View v) {
		if (this.isAdded())
		{
			// Loading before the visibility check means the first open also starts the fetch. The
			// v parameter is ignored, and rootView is used instead.
			loadWebview(rootView);
			
			if (webviewLayout.getVisibility() == View.VISIBLE)
			{
				webviewLayout.setVisibility(View.GONE);
				rootView.findViewById(R.id.home_webview_bottomLine).setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.darker_gray));
				((TextView)rootView.findViewById(R.id.home_webview_txt)).setTextColor(ContextCompat.getColor(getActivity(), android.R.color.darker_gray));
			}
			else
			{
				// Any state other than GONE counts as open here, so the tips panel is closed and
				// greyed before news is shown.
				if (tipsLayout.getVisibility() != View.GONE)
				{
					tipsLayout.setVisibility(View.GONE);
					rootView.findViewById(R.id.home_tips_bottomLine).setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.darker_gray));
					((TextView)rootView.findViewById(R.id.home_tips_txt)).setTextColor(ContextCompat.getColor(getActivity(), android.R.color.darker_gray));
				}
				
				webviewLayout.setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.home_webview_bottomLine).setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.holo_blue_bright));
				((TextView)rootView.findViewById(R.id.home_webview_txt)).setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_blue_bright));
			}
		}
	}
	
	/**
	 * Mirrors toggleWebview with the panel roles swapped, filling the tips lazily on first use.
	 */
	public void toggleTips(View v) {
		if (this.isAdded())
		{
			loadTips(rootView);
			
			if (tipsLayout.getVisibility() == View.VISIBLE)
			{
				tipsLayout.setVisibility(View.GONE);
				rootView.findViewById(R.id.home_tips_bottomLine).setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.darker_gray));
				((TextView)rootView.findViewById(R.id.home_tips_txt)).setTextColor(ContextCompat.getColor(getActivity(), android.R.color.darker_gray));
			}
			else
			{
				if (webviewLayout.getVisibility() != View.GONE)
				{
					webviewLayout.setVisibility(View.GONE);
					rootView.findViewById(R.id.home_webview_bottomLine).setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.darker_gray));
					((TextView)rootView.findViewById(R.id.home_webview_txt)).setTextColor(ContextCompat.getColor(getActivity(), android.R.color.darker_gray));
				}
				
				tipsLayout.setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.home_tips_bottomLine).setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.holo_blue_bright));
				((TextView)rootView.findViewById(R.id.home_tips_txt)).setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_blue_bright));
			}
		}
	}
	
	@Override public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// A host that does not implement HomeListener fails here with a ClassCastException
			// naming the host.
			listener = (HomeListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// Without arguments isRunning keeps its default of false, so the button shows "run".
			isRunning = getArguments().getBoolean("isRunning");
		}
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		webviewLoaded = false;
		tipsLoaded = false;
		final View root = inflater.inflate(R.layout.fragment_home, container, false);
		
		launchButton = root.findViewById(R.id.launchService);
		versionText = root.findViewById(R.id.home_version);
		// The version shown comes from a fixed literal in this code, not from the package info.
		versionText.setText(getString(R.string.home_version_name, "1.28.0"));
		webviewLayout = root.findViewById(R.id.home_webview_main_layout);
		tipsLayout = root.findViewById(R.id.home_tips_main_layout);
		
		// Must follow the launchButton lookup above, since updateRunButton does nothing while the
		// button is null.
		updateRunButton(isRunning);
		launchButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (listener != null)
				{
					// Only the action name is meaningful. Flags and values are null, and the host
					// decides whether this means start or stop.
					listener.onAction("home", null, null, new String[]{"launchService"});
				}
			}
		});
		
		// Has to be assigned before toggleWebview runs at the end of this method, since the toggle
		// reads rootView rather than its argument.
		rootView = root;
		root.findViewById(R.id.home_webview_btn).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				toggleWebview(v);
			}
		});
		root.findViewById(R.id.home_tips_btn).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				toggleTips(v);
			}
		});
		
		storeButton = root.findViewById(R.id.home_store_btn);
		// The store stays disabled until the status check below answers 200 with "OK".
		storeButton.setEnabled(false);
		storeButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Intent intent = StoreActivity.createIntent(getActivity());
				// REORDER_TO_FRONT brings an existing StoreActivity forward instead of stacking a
				// second one.
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	            startActivity(intent);
			}
		});
		root.findViewById(R.id.home_changelog_btn).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				startActivity(ChangelogActivity.createIntent(HomeFragment.this.getActivity()));
			}
		});
		
		// Whether this opens or closes the news panel depends on its visibility as inflated. The
		// news fetch starts either way.
		toggleWebview(root);
		
		// Check store status and display error if needed
		ArrayList<Pair<String, String>> formData = new ArrayList<Pair<String, String>>();
		HttpRequestTask httpTask = new HttpRequestTask(formData, new ResponseCallback() {
			@Override
			public void onResult(Pair<Integer, String> responseResult) {
				TextView remoteErrorText = root.findViewById(R.id.home_remote_status);
				
				// The same rule as the help screen: only status 200 with a body of exactly "OK"
				// counts as up.
				if (responseResult.first.equals(200) && responseResult.second.equals("OK"))
				{
					storeButton.setEnabled(true);
					remoteErrorText.setVisibility(View.GONE);
				}
				else
				{
					remoteErrorText.setVisibility(View.VISIBLE);
					// Logs the failing code and body while the error text stays visible.
					PadUtils.logInfo("HF3", "Remote status error (code: " + String.valueOf(responseResult.first) + "): " + responseResult.second);
				}
			}
		});
		// The thread pool keeps this check from waiting behind the news fetch, which runs on the
		// serial executor.
		httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
			new String[] {"https://status.example/chk", "GET", String.valueOf(5000) });
		
		return root;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
		// Clearing rootView drops the old view tree. The toggles check isAdded first, so they
		// never reach the null.
		rootView = null;
	}

	public interface HomeListener {
		/**
		 * The three arrays are parallel inputs for the host. This screen only ever fills
		 * actionNames.
		 */
		public void onAction(String type, boolean[] actionFlags, int[] actionValues, String[] actionNames);
	}
}
