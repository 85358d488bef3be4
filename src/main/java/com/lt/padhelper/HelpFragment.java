/*
 * Builds the help screen, whose buttons open an email chooser, the log activity, a device details
 * dialog, a connectivity status dialog, a debug mode dialog and a license dialog. The connectivity
 * dialog starts two background jobs that fill in icons as results arrive: a StatusIconLoader for
 * four icons and the progress bar, and an HttpRequestTask for the ping icon. Debug mode sets
 * PadUtils.debugEnabled and schedules stopDebugMode on a Timer after ten minutes. The confirm
 * handler and stopDebugMode share the debugTimer field. onAttach requires the host activity to
 * implement HelpListener.
 */
package com.lt.padhelper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.draw.HttpRequestTask;
import app.draw.PadUtils;
import app.draw.ResponseCallback;
import app.status.StatusIconLoader;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class HelpFragment extends Fragment {

	/**
	 * Filled from the arguments in onCreate. They stay null when the fragment was built without
	 * arguments.
	 */
	private String param1;
	private String param2;
	/**
	 * Set in onAttach and cleared in onDetach, so it is only non-null while the fragment is
	 * attached.
	 */
	private HelpListener listener;
	
	private TextView mailToText;
	private ImageButton mailToButton;
	
	/**
	 * Non-null only while a debug session's shutdown task is pending. stopDebugMode clears it, and
	 * the confirm handler replaces it.
	 */
	private Timer debugTimer;

	public HelpFragment() {
		// Require empty public constructor
	}
	
	/**
	 * The message is rendered from an HTML string resource, so markup in the text shows as
	 * formatting. The neutral button only dismisses the dialog.
	 */
	private void showEula() {
		final AlertDialog eulaDialog = new AlertDialog.Builder(getContext(), R.style.MyAlertDialogStyle).create();
		
		eulaDialog.setTitle(getResources().getString(R.string.eula_title2));
		eulaDialog.setMessage(Html.fromHtml(getResources().getString(R.string.eula)));
		eulaDialog.setButton(DialogInterface.BUTTON_NEUTRAL, this.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
		});
		
		eulaDialog.show();
	}

	/**
	 * The "param1" and "param2" keys must match the ones read back in onCreate. Either value may be
	 * null.
	 */
	public static HelpFragment newInstance(String param1, String param2) {
		HelpFragment fragment = new HelpFragment();
		Bundle args = new Bundle();
		args.putString("param1", param1);
		args.putString("param2", param2);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Runs on the Timer's own background thread when the ten minutes pass, or on the UI thread
	 * from the dialog's negative button. With no session running it only logs and clears the flag.
	 */
	private void stopDebugMode() {
    	PadUtils.logDebug("Stopping debug mode...");
    	PadUtils.debugEnabled = false;
    	
    	if (debugTimer != null) {
    		// The timer is cancelled and then nulled, so a later session starts from a clean state
    		// and no stale task can fire.
    		debugTimer.cancel();
    		debugTimer = null;
    	}
    }

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// A host that does not implement HelpListener fails here. The ClassCastException is
			// rethrown with the host's toString in the message.
			listener = (HelpListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are null when the public constructor is used directly, and then both params
		// stay null.
		if (getArguments() != null) {
			param1 = getArguments().getString("param1");
			param2 = getArguments().getString("param2");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_help, container, false);
		mailToText = v.findViewById(R.id.help_mailTo);
		mailToText.setText(Html.fromHtml(getResources().getString(R.string.help_mailToText)));
		mailToButton = v.findViewById(R.id.help_mailToBtn);
		mailToButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// ACTION_SENDTO with a mailto URI limits the chooser to mail apps. When none is
				// installed, the ActivityNotFoundException becomes a short toast instead of a
				// crash.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
				emailIntent.setType("message/rfc822");
				emailIntent.setData(Uri.parse("mailto:contact@mail.example"));
				emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				try
				{
					startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				}
				catch (android.content.ActivityNotFoundException ex)
				{
					Toast.makeText(getContext(), R.string.error_no_email_clients, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// Kept so the inner listener can call startActivity on this fragment.
		final HelpFragment helpFragment = this;
		v.findViewById(R.id.help_logActivity).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Intent intent = new Intent(getContext(), LogActivity.class);
            	helpFragment.startActivity(intent);
			}
		});
		
		v.findViewById(R.id.help_deviceDetails).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				final AlertDialog deviceDetailsDialog = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle).create();
	    		
	    		deviceDetailsDialog.setTitle(getString(R.string.help_device_information_title));
	    		// The format arguments are the device name from the static ScreenCapture field and
	    		// the stored long "lastRunVersionCode", which is 0 if it was never saved.
	    		String deviceName = ScreenCapture.deviceName;
	    		SharedPreferences prefs = getContext().getSharedPreferences("padHelperSettings", Context.MODE_PRIVATE);
				prefs.getLong("lastRunVersionCode", 0);
				
				deviceDetailsDialog.setMessage(Html.fromHtml(getString(R.string.help_device_information_content, deviceName,
						prefs.getLong("lastRunVersionCode", 0))));
	    		
	    		deviceDetailsDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
				});
	    		
	    		deviceDetailsDialog.show();
			}
		});
		
		v.findViewById(R.id.help_connectivity).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				final AlertDialog serverStatusDialog = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle).create();
				
				LinearLayout serverStatusLayout = new LinearLayout(getActivity());
				serverStatusLayout.setOrientation(LinearLayout.VERTICAL);
				
				// Every status icon starts as presence_invisible, meaning no result yet, until its
				// background job replaces it.
				final ImageView googleStatusIcon = new ImageView(getActivity());
				googleStatusIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), android.R.drawable.presence_invisible));
				final ImageView facebookStatusIcon = new ImageView(getActivity());
				facebookStatusIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), android.R.drawable.presence_invisible));
				final ImageView unityStatusIcon = new ImageView(getActivity());
				unityStatusIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), android.R.drawable.presence_invisible));
				final ImageView alureaStatusIcon = new ImageView(getActivity());
				alureaStatusIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), android.R.drawable.presence_invisible));
				
				final ImageView pingIcon = new ImageView(getActivity());
				pingIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), android.R.drawable.presence_invisible));
				
				// The bar is handed to StatusIconLoader below, which receives it along with the
				// icons.
				ProgressBar progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
				progressBar.setIndeterminate(false);
				progressBar.setMax(8);
				progressBar.setProgress(0);
				
				// The add order sets the vertical order: the ping icon first, then the bar, then
				// the four status icons.
				serverStatusLayout.addView(pingIcon);
				serverStatusLayout.addView(progressBar);
				serverStatusLayout.addView(googleStatusIcon);
				serverStatusLayout.addView(facebookStatusIcon);
				serverStatusLayout.addView(unityStatusIcon);
				serverStatusLayout.addView(alureaStatusIcon);
				
				serverStatusDialog.setTitle(getString(R.string.help_connectivity_status_title));
				serverStatusDialog.setView(serverStatusLayout);
				serverStatusDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
				});
				serverStatusDialog.show();
	    		
				// Runs on AsyncTask's default serial executor with a single empty-string argument.
				new StatusIconLoader(getContext(), progressBar, googleStatusIcon, facebookStatusIcon, unityStatusIcon, alureaStatusIcon).execute("");
				
				// The list is left empty, so the GET request carries no form fields.
				ArrayList<Pair<String, String>> formData = new ArrayList<Pair<String, String>>();
				HttpRequestTask httpTask = new HttpRequestTask(formData, new ResponseCallback() {
					@Override
					public void onResult(Pair<Integer, String> responseResult) {
						// Only status 200 with a body of exactly "OK" counts as online. Any other
						// code or body shows the busy icon. The icon's own context stays valid
						// when the answer comes after the screen has closed.
						if (responseResult.first.equals(200) && responseResult.second.equals("OK"))
						{
							pingIcon.setImageDrawable(ContextCompat.getDrawable(pingIcon.getContext(), android.R.drawable.presence_online));
						}
						else
						{
							pingIcon.setImageDrawable(ContextCompat.getDrawable(pingIcon.getContext(), android.R.drawable.presence_busy));
						}
					}
				});
				// The thread pool lets this request run alongside StatusIconLoader instead of
				// queueing behind it on the serial executor. The three strings are passed as URL,
				// method and a numeric value.
				httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new String[] {"http://status.example/chk", "GET", String.valueOf(5000) });
			}
		});
		
		v.findViewById(R.id.help_debug).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				final AlertDialog debugDialog = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle).create();
				
				debugDialog.setTitle(getString(R.string.help_debug_mode_title));
				debugDialog.setMessage(Html.fromHtml(getString(R.string.help_debug_mode_content)));
	    		
	    		// Confirming turns debugging on at once and arms a single ten-minute shutdown.
	    		debugDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.help_debug_mode_yes), new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						PadUtils.debugEnabled = true;
						// A session already running gives way, so its timer cannot end this one early.
						if (debugTimer != null) {
							debugTimer.cancel();
						}
						// A new Timer is needed each time, because a Java Timer cannot schedule
						// again once cancel has been called on it.
						debugTimer = new Timer();
						TimerTask debugTimerTask = new TimerTask() {
							@Override
							public void run() {
								// This runs on the timer thread, not the UI thread.
								stopDebugMode();
							}
						};
						
						// 10 min
						debugTimer.schedule(debugTimerTask, 600000);
					}
				});
	    		debugDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.help_debug_mode_no), new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						// Declining ends any running session right away rather than waiting for
						// the timer.
						stopDebugMode();
						dialog.dismiss();
					}
				});
	    		
	    		debugDialog.show();
			}
		});
		
		v.findViewById(R.id.help_eula).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { showEula(); }
		});
		
		return v;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the host reference so the detached fragment does not keep the activity alive.
		listener = null;
	}

	/**
	 * Has no methods, so a host only needs to declare it to pass the cast in onAttach.
	 */
	public interface HelpListener {
	}
}
