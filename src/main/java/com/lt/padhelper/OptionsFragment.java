/*
 * Shows an options screen for a solver: the settings arrive as fragment arguments, fill the seek
 * bars and check boxes, and go back to the host activity as two arrays through OptionsListener
 * when the save button is pressed. Many seek bars store an offset value, such as progress plus 4
 * for path length or plus 5 for the timer, and the same offsets are applied when the fields are
 * loaded and when they are saved. Three test buttons set up a PadSolver from the current controls
 * and run it in an AsyncTask. The two remote modes are limited to five calls an hour, tracked in
 * SharedPreferences. The solver reports progress, results and messages back through a main-looper
 * Handler that updates the progress bar and the result text.
 */
package com.lt.padhelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.billing.OwnedSubscriptions;
import app.draw.PadUtils;

import java.util.Set;
import java.util.TreeSet;

/**
 * Activities that contain this fragment must implement OptionsListener
 * Use the {@link OptionsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class OptionsFragment extends Fragment {
    /**
     * Host activity, cast in onAttach and cleared in onDetach; the save button assumes it is still
     * set while the view exists.
     */
    private OptionsListener listener;
    /**
     * Guards the test buttons so only one test runs at a time. Message 101 and a rate-limit
     * refusal set it back to false, and both of those can run off the main thread.
     */
    private boolean testRunning = false;
    private SeekBar pathLengthSeek, pathNumberScalingSeek, timerSeek, maxCombosSeek, drawingSizeSeek,
        pathDrawingDurationSeek;
    private CheckBox eightDirCheck, enableTimerCheck, multiThreadingCheck,
        showFirstSolutionCheck, useScreenshotCheck, minimizedOnStartCheck, transparentOnStartCheck,
        sendLogCheck, deleteScreenshotCheck, sendOrbsCheck, remoteCheck, lowAlphaCheck;
    private TextView pathLengthText, pathNumberScalingText, testTextView, remoteWarningText, maxCombosText, pathDrawingDurationText;
    private ProgressBar testProgressBar;
    private CheckBox pathColorGBCheck, pathColorRGBCheck, redirectToManualCheck;
    /**
     * Last known option values. They are read from the arguments in onCreate and copied into the
     * controls in onCreateView; applyOptions and setRemoteChecked update some of them afterwards.
     */
    private int pathLength, maxCombos, pathNumberScaling, useScreenshot, timerDuration, pathColor, drawingSize, pathDrawingDuration;
    private boolean eightDir, multiThreading, showFirstSolution, enableTimer,
        minimizedOnStart, transparentOnStart, sendLogsAuthorized, deleteScreenshot,
        sendOrbsAuthorized, enableRemote, lowAlpha, redirectToManual;
    /**
     * Created in onCreate only when arguments exist. It is passed to the solver and also used
     * directly by the test task, which may call dispatchMessage from a background thread.
     */
    private Handler uiHandler;
    private PadSolver solver;

    public OptionsFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the label for the max-combos seek bar, whose range is 0 to 10. Both ends mean no
     * limit, so 0 and 10 show the no-limit text, while 3 shows "3" inside the optionMaxCombos
     * format.
     */
    private String formatMaxCombos(int maxComb) {
        String maxCombosString = "" + maxComb;

        if (maxComb <= 0 || maxComb >= 10) {
            maxCombosString = getResources().getString(R.string.optionMaxCombosNoLimit);
        }

        return getResources().getString(R.string.optionMaxCombos, maxCombosString);
    }

    /**
     * @return A new instance of fragment OptionsFragment.
     */
    public static OptionsFragment newInstance(int pathLength, boolean eightDir, boolean multiThreading,
                                              int pathNumberScaling, int useScreenshot, boolean showFirstSolution,
                                              boolean enableTimer, int timerDuration, int maxCombos,
                                              boolean minimizedOnStart, boolean transparentOnStart, int pathColor,
                                              boolean sendLogsAuthorized, boolean deleteScreenshot, int drawingSize,
                                              boolean enableRemote, boolean sendOrbsAuthorized, boolean lowAlpha,
                                              boolean redirectToManual,
                                              int pathDrawingDuration) {
        // Every key written here must match the key read in onCreate, or the option falls back to
        // the Bundle default of 0 or false.
        OptionsFragment fragment = new OptionsFragment();
        Bundle args = new Bundle();
        args.putInt("pathLength", pathLength);
        args.putBoolean("eightDir", eightDir);
        args.putBoolean("multiThreading", multiThreading);
        args.putInt("pathNumberScaling", pathNumberScaling);
        args.putInt("useScreenshot", useScreenshot);
        args.putBoolean("showFirstSolution", showFirstSolution);
        args.putBoolean("enableTimer", enableTimer);
        args.putInt("timerDuration", timerDuration);
        args.putInt("maxCombos", maxCombos);
        args.putBoolean("minimizedOnStart", minimizedOnStart);
        args.putBoolean("transparentOnStart", transparentOnStart);
        args.putInt("pathColor", pathColor);
        args.putBoolean("sendLogsAuthorized", sendLogsAuthorized);
        args.putBoolean("deleteScreenshot", deleteScreenshot);
        args.putInt("drawingSize", drawingSize);
        args.putBoolean("enableRemote", enableRemote);
        args.putBoolean("sendOrbsAuthorized", sendOrbsAuthorized);
        args.putBoolean("lowAlpha", lowAlpha);
        args.putBoolean("redirectToManual", redirectToManual);
        args.putInt("pathDrawingDuration", pathDrawingDuration);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs when the page becomes visible. It refreshes the remote check box from enableRemote and
     * re-reads the owned subscription, so the box is shown only while a subscription gives a
     * positive maximum.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // Is null until onCreateView has run, which can happen when the visibility hint
            // arrives first.
            if (remoteCheck != null) {
                remoteCheck.setChecked(enableRemote);
                int maxPns = OwnedSubscriptions.getBestOwnedSubMaxPns();
                if (maxPns > 0) {
                    remoteCheck.setVisibility(View.VISIBLE);
                    if (remoteWarningText != null) {
                        // Same warning color as onCreateView applies when a subscription is found.
                        remoteWarningText.setTextColor(-6694160);
                        remoteWarningText.setText(getResources().getString(R.string.remoteWarningOK, maxPns));
                    }
                } else {
                    remoteCheck.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Pushes the stored values back into the controls on every start, so the view matches any
     * value applyOptions received while the view did not exist.
     */
    @Override
    public void onStart() {
        super.onStart();

        PadUtils.logDebug("Options fragment onStart" + pathLength + ", " + eightDir + ", " + maxCombos + ", " + pathNumberScaling + ", " + pathDrawingDuration);
        applyOptions(pathLength, eightDir, maxCombos, pathNumberScaling, pathDrawingDuration);
    }

    @Override
    public void onAttach(Context context) {
        // A host that does not implement OptionsListener fails right away here with a
        // ClassCastException, not later at save time.
        super.onAttach(context);
        try {
            listener = (OptionsListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, uiHandler and solver stay null. The test buttons check solver, but
        // onDestroyView uses uiHandler, so the fragment is expected to be built through
        // newInstance.
        if (getArguments() != null) {
            pathLength = getArguments().getInt("pathLength");
            eightDir = getArguments().getBoolean("eightDir");
            multiThreading = getArguments().getBoolean("multiThreading");
            pathNumberScaling = getArguments().getInt("pathNumberScaling");
            useScreenshot = getArguments().getInt("useScreenshot");
            showFirstSolution = getArguments().getBoolean("showFirstSolution");
            enableTimer = getArguments().getBoolean("enableTimer");
            timerDuration = getArguments().getInt("timerDuration");
            maxCombos = getArguments().getInt("maxCombos");
            minimizedOnStart = getArguments().getBoolean("minimizedOnStart");
            transparentOnStart = getArguments().getBoolean("transparentOnStart");
            pathColor = getArguments().getInt("pathColor");
            sendLogsAuthorized = getArguments().getBoolean("sendLogsAuthorized");
            deleteScreenshot = getArguments().getBoolean("deleteScreenshot");
            drawingSize = getArguments().getInt("drawingSize");
            enableRemote = getArguments().getBoolean("enableRemote");
            sendOrbsAuthorized = getArguments().getBoolean("sendOrbsAuthorized");
            lowAlpha = getArguments().getBoolean("lowAlpha");
            redirectToManual = getArguments().getBoolean("redirectToManual");
            pathDrawingDuration = getArguments().getInt("pathDrawingDuration");

            // handleMessage runs on whatever thread calls dispatchMessage, which can be the
            // AsyncTask thread. That is why each case moves its UI work to the main thread with a
            // post or runOnUiThread instead of touching views directly.
            uiHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // What 0 carries a message text in obj and shows it as a short toast.
                        case 0:
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                                }
                            });
                            break;
                        // What 100 reports progress, with arg1 as the current step counted from 1
                        // and arg2 as the total. For example, arg1 3 and arg2 5 give round(100 * 2
                        // / 5) = 40 percent.
                        case 100:
                            if (testProgressBar != null) {
                                testProgressBar.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        testProgressBar.setProgress(Math.round((100f * (msg.arg1 - 1)) / msg.arg2));
                                    }
                                });
                            }
                            break;
                        // What 101 marks the end of a test: the bar is filled and the test lock is
                        // released. arg1 is divided by 1000 and kept to two decimals, so 12345
                        // becomes round(1234.5) / 100 = 12.35. If the text view or activity is
                        // gone, nothing runs here and testRunning stays true.
                        case 101:
                            if (testTextView != null && getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        testProgressBar.setProgress(100);
                                        testTextView.setText(getResources().
                                            getString(R.string.optionsSolutionsFoundIn,
                                                (Math.round(msg.arg1 / 10.) / 100.) + ""));
                                        testRunning = false;
                                    }
                                });
                            }
                            break;
                        default:
                            break;
                    }
                }
            };

            // The solver gets the same handler, so its progress and result messages go through the
            // cases above.
            solver = new PadSolver(uiHandler);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View myView = inflater.inflate(R.layout.fragment_options, container, false);

        //Setting up the choices
        minimizedOnStartCheck = myView.findViewById(R.id.minimizedOnStart);
        // Each control is looked up once and kept in a field so that applyOptions,
        // setUserVisibleHint and the button listeners can reach it later.
        transparentOnStartCheck = myView.findViewById(R.id.transparentOnStart);
        lowAlphaCheck = myView.findViewById(R.id.lowAlphaOnStart);

        pathLengthText = myView.findViewById(R.id.pathLengthText);
        pathLengthSeek = myView.findViewById(R.id.pathLength);
        // Progress 0 to 51 maps to a path length of 4 to 55. Saving adds the same 4 back.
        pathLengthSeek.setMax(51);
        pathLengthSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // isAdded is checked because getResources needs the fragment to be attached, and a
                // listener can fire while it is detaching.
                if (pathLengthText != null && isAdded()) {
                    pathLengthText.setText(getResources().getString(R.string.optionPathLength, 4 + progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        pathDrawingDurationText = myView.findViewById(R.id.pathDrawingDurationText);
        pathDrawingDurationSeek = myView.findViewById(R.id.pathDrawingDuration);
        // Progress 0 to 56 is shown as (4 + progress) / 2.0, which gives 2.0 to 30.0; progress 6
        // shows 5.0. Only the raw progress is saved, so the label formula is applied wherever the
        // value is displayed.
        pathDrawingDurationSeek.setMax(56);
        pathDrawingDurationSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (pathDrawingDurationText != null && isAdded()) {
                    pathDrawingDurationText.setText(getResources().getString(R.string.optionPathDrawingDuration, (4 + progress) / 2.0));
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        pathColorGBCheck = myView.findViewById(R.id.optionsPathColorGB);
        pathColorRGBCheck = myView.findViewById(R.id.optionsPathColorRGB);
        // The two path-color boxes exclude each other: checking one clears the other. Unchecking
        // one does not check the other, so both can be off, and that saves as path color 0, just
        // like GB.
        pathColorGBCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && pathColorRGBCheck.isChecked()) {
                    pathColorRGBCheck.setChecked(false);
                }
            }
        });
        pathColorRGBCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && pathColorGBCheck.isChecked()) {
                    pathColorGBCheck.setChecked(false);
                }
            }
        });

        drawingSizeSeek = myView.findViewById(R.id.drawingSize);
        // Drawing size is saved as the raw progress from 0 to 5, with no offset.
        drawingSizeSeek.setMax(5);

        maxCombosText = myView.findViewById(R.id.maxCombosText);
        maxCombosSeek = myView.findViewById(R.id.maxCombos);
        // A range of 0 to 10 lets both ends show as no limit in formatMaxCombos. The raw progress
        // is saved.
        maxCombosSeek.setMax(10);
        maxCombosSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int combos, boolean fromUser) {
                if (maxCombosText != null && isAdded()) {
                    maxCombosText.setText(formatMaxCombos(combos));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        eightDirCheck = myView.findViewById(R.id.eightDir);

        enableTimerCheck = myView.findViewById(R.id.optionsEnableTimer);
        timerSeek = myView.findViewById(R.id.optionsTimer);
        // Tinting the timer bar green or gray is done only from Lollipop on. On older systems the
        // bar keeps its default look whether the timer is on or not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            enableTimerCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        timerSeek.getProgressDrawable().setColorFilter(ContextCompat.getColor(getContext(), android.R.color.holo_green_light), PorterDuff.Mode.SRC_IN);
                        timerSeek.getThumb().setColorFilter(ContextCompat.getColor(getContext(), android.R.color.holo_green_light), PorterDuff.Mode.SRC_IN);
                    } else {
                        timerSeek.getProgressDrawable().setColorFilter(ContextCompat.getColor(getContext(), android.R.color.darker_gray), PorterDuff.Mode.SRC_IN);
                        timerSeek.getThumb().setColorFilter(ContextCompat.getColor(getContext(), android.R.color.darker_gray), PorterDuff.Mode.SRC_IN);
                    }
                }
            });
        }
        timerSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The timer label is looked up on each change rather than kept in a field. The
                // progress is shown plus 5, so progress 0 means a 5 second timer.
                TextView optionsTimerText = myView.findViewById(R.id.optionsTimerText);
                if (optionsTimerText != null && isAdded()) {
                    optionsTimerText.setText(getResources().getString(R.string.optionTimerSeekBar, progress + 5));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        multiThreadingCheck = myView.findViewById(R.id.multiThreading);
        // Below Lollipop the multithreading option and its header and subtext are hidden. The
        // check box still holds the argument value, and that value is still saved.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            multiThreadingCheck.setVisibility(View.GONE);
            myView.findViewById(R.id.options_multiThread_header).setVisibility(View.GONE);
            myView.findViewById(R.id.options_multiThread_subText).setVisibility(View.GONE);
        }

        pathNumberScalingText = myView.findViewById(R.id.pathNumberScalingText);
        pathNumberScalingSeek = myView.findViewById(R.id.pathNumberScaling);
        // Progress 0 to 7 is shown as 2 to the power of (4 + progress), which gives 16 up to 2048;
        // progress 5 shows 512. The raw progress is what gets saved and passed to setDepth.
        pathNumberScalingSeek.setMax(7);
        pathNumberScalingSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int pathNumberScaling, boolean fromUser) {
                if (pathNumberScalingText != null && isAdded()) {
                    pathNumberScalingText.setText(getResources().getString(R.string.optionPathNumberScaling,
                        (int) Math.pow(2, 4 + pathNumberScaling)));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        testProgressBar = myView.findViewById(R.id.optionTestProgressBar);
        testTextView = myView.findViewById(R.id.optionTestTextView);

        showFirstSolutionCheck = myView.findViewById(R.id.optionShowFirstSolution);

        useScreenshotCheck = myView.findViewById(R.id.optionUseScreenshot);

        sendLogCheck = myView.findViewById(R.id.optionAuthorizeSendLog);
        deleteScreenshotCheck = myView.findViewById(R.id.optionDeleteScreenshot);

        remoteCheck = myView.findViewById(R.id.enableRemote);
        remoteWarningText = myView.findViewById(R.id.options_enableRemote_warning);

        sendOrbsCheck = myView.findViewById(R.id.optionAuthorizeSendOrbs);

        redirectToManualCheck = myView.findViewById(R.id.optionRedirectToManual);

        //Set the controls to the values passed as arguments to this fragment
        minimizedOnStartCheck.setChecked(minimizedOnStart);
        transparentOnStartCheck.setChecked(transparentOnStart);

        lowAlphaCheck.setChecked(lowAlpha);

        // The label is set directly as well. setProgress does not call onProgressChanged when the
        // progress already has that value, so the label would otherwise keep its layout text.
        pathLengthSeek.setProgress(pathLength - 4);
        pathLengthText.setText(getResources().getString(R.string.optionPathLength, pathLength));

        // Stored as the raw progress, unlike path length, which is stored with its +4 offset.
        pathDrawingDurationSeek.setProgress(pathDrawingDuration);
        pathDrawingDurationText.setText(getResources().getString(R.string.optionPathDrawingDuration, (4 + pathDrawingDuration) / 2.0));

        // Any positive pathColor selects RGB, and 0 or a negative value selects GB. Saving writes
        // back only 1 or 0.
        if (pathColor > 0) {
            pathColorRGBCheck.setChecked(true);
            pathColorGBCheck.setChecked(false);
        } else {
            pathColorGBCheck.setChecked(true);
            pathColorRGBCheck.setChecked(false);
        }

        drawingSizeSeek.setProgress(drawingSize);

        eightDirCheck.setChecked(eightDir);

        maxCombosSeek.setProgress(maxCombos);
        maxCombosText.setText(formatMaxCombos(maxCombos));

        enableTimerCheck.setChecked(enableTimer);
        // Only the gray tint is needed here. The green tint comes from the check listener, which
        // runs when setChecked(true) changes the box from its layout state.
        if (!enableTimer && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            timerSeek.getProgressDrawable().setColorFilter(ContextCompat.getColor(getContext(), android.R.color.darker_gray), PorterDuff.Mode.SRC_IN);
            timerSeek.getThumb().setColorFilter(ContextCompat.getColor(getContext(), android.R.color.darker_gray), PorterDuff.Mode.SRC_IN);
        }
        // The field holds seconds with the +5 offset included, so a timerDuration of 5 sets
        // progress 0.
        timerSeek.setProgress(timerDuration - 5);
        TextView optionsTimerText = myView.findViewById(R.id.optionsTimerText);
        optionsTimerText.setText(getResources().getString(R.string.optionTimerSeekBar, timerDuration));

        multiThreadingCheck.setChecked(multiThreading);

        pathNumberScalingSeek.setProgress(pathNumberScaling);
        pathNumberScalingText.setText(getResources().getString(R.string.optionPathNumberScaling,
            (int) Math.pow(2, 4 + pathNumberScaling)));

        // useScreenshot has three states. 0 and 1 are the box unchecked or checked. Any value
        // above 1 hides the option and its layout, and save then reports 2.
        if (useScreenshot > 1) {
            useScreenshotCheck.setVisibility(View.GONE);
            myView.findViewById(R.id.optionUseScreenshotLayout).setVisibility(View.GONE);
            myView.findViewById(R.id.optionUseScreenshotSubText).setVisibility(View.GONE);
        } else {
            useScreenshotCheck.setChecked(useScreenshot == 1);
        }

        showFirstSolutionCheck.setChecked(showFirstSolution);

        sendLogCheck.setChecked(sendLogsAuthorized);
        deleteScreenshotCheck.setChecked(deleteScreenshot);

        // Same subscription check as in setUserVisibleHint. With no subscription giving a positive
        // maximum, the remote box is hidden, but its checked state is still saved.
        remoteCheck.setChecked(enableRemote);
        int maxPns = OwnedSubscriptions.getBestOwnedSubMaxPns();
        if (maxPns > 0) {
            remoteCheck.setVisibility(View.VISIBLE);
            remoteWarningText.setTextColor(-6694160);
            remoteWarningText.setText(getResources().getString(R.string.remoteWarningOK, maxPns));
        } else {
            remoteCheck.setVisibility(View.GONE);
        }
        sendOrbsCheck.setChecked(sendOrbsAuthorized);

        redirectToManualCheck.setChecked(redirectToManual);

        //Setting the callback for the "save" button
        myView.findViewById(R.id.saveOptions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int useScreenshot;
                // Visibility of the screenshot box stands for the hidden state, so a hidden box
                // keeps 2 instead of reporting its own checked state.
                if (useScreenshotCheck.getVisibility() == View.VISIBLE) {
                    useScreenshot = useScreenshotCheck.isChecked() ? 1 : 0;
                } else
                    useScreenshot = 2;
                // The array order must match the index list in OptionsListener. Offsets are added
                // back here, with path length as progress + 4 and timer as progress + 5, while the
                // other seek values are sent as raw progress.
                listener.onOptionsSaved("options",
                    new boolean[]{
                        eightDirCheck.isChecked(),
                        multiThreadingCheck.isChecked(),
                        showFirstSolutionCheck.isChecked(),
                        enableTimerCheck.isChecked(),
                        minimizedOnStartCheck.isChecked(),
                        transparentOnStartCheck.isChecked(),
                        sendLogCheck.isChecked(),
                        deleteScreenshotCheck.isChecked(),
                        remoteCheck.isChecked(),
                        sendOrbsCheck.isChecked(),
                        lowAlphaCheck.isChecked(),
                        redirectToManualCheck.isChecked()
                    },
                    new int[]{pathLengthSeek.getProgress() + 4, pathNumberScalingSeek.getProgress(),
                        useScreenshot, timerSeek.getProgress() + 5, maxCombosSeek.getProgress(),
                        pathColorRGBCheck.isChecked() ? 1 : 0, drawingSizeSeek.getProgress(),
                        pathDrawingDurationSeek.getProgress()},
                    null);

                // Keeps enableRemote in step with the saved box, so the next visibility refresh
                // does not bring back the old value.
                setRemoteChecked(remoteCheck.isChecked());
            }
        });

        //Setting the callback for the "quick test" button
        myView.findViewById(R.id.optionTestButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before any solver call, so a second tap while a test runs does
                // nothing.
                if (!testRunning) {
                    testRunning = true;

                    testProgressBar.setProgress(0);

                    if (solver != null) {
                        // The solver takes its settings from the current controls, not from the
                        // saved fields, so unsaved edits are tested too.
                        solver.setLength(4 + pathLengthSeek.getProgress());
                        solver.setWideSearch(eightDirCheck.isChecked());
                        solver.setParallel(multiThreadingCheck.isChecked());
                        solver.setDepth(pathNumberScalingSeek.getProgress());

                        // With no parameter, the task takes its last branch, solveRandomReport,
                        // which is not rate limited.
                        new RemoteTestTask().execute();
                    }
                }
            }
        });

        //Setting the callback for the "Remote test" button
        myView.findViewById(R.id.optionRemoteTestButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!testRunning) {
                    testRunning = true;

                    testProgressBar.setProgress(0);

                    if (solver != null) {
                        solver.setLength(4 + pathLengthSeek.getProgress());
                        solver.setWideSearch(eightDirCheck.isChecked());
                        solver.setParallel(multiThreadingCheck.isChecked());
                        // Remote depth is capped at 5, which the scaling label shows as 2^(4+5) =
                        // 512. That is why 512 is passed to the warning text. Calling
                        // dispatchMessage here runs case 0 right away on the main thread.
                        if (pathNumberScalingSeek.getProgress() > 5) {
                            solver.setDepth(5);
                            uiHandler.dispatchMessage(
                                uiHandler.obtainMessage(0,
                                    getString(R.string.remote_solver_maximum_warning, 512)));
                        } else {
                            solver.setDepth(pathNumberScalingSeek.getProgress());
                        }

                        // Parameter 1 chooses the "local" report in doInBackground, behind the
                        // hourly limit.
                        new RemoteTestTask().execute(1);
                    }
                }
            }
        });

        //Setting the long click callback for the "Remote test" button
        myView.findViewById(R.id.optionRemoteTestButton).setOnLongClickListener(new View.OnLongClickListener() {
            // The long press repeats the remote setup but passes 2, which chooses the "lambda"
            // report under the same limit.
            @Override
            public boolean onLongClick(View v) {
                if (!testRunning) {
                    testRunning = true;

                    testProgressBar.setProgress(0);

                    if (solver != null) {
                        solver.setLength(4 + pathLengthSeek.getProgress());
                        solver.setWideSearch(eightDirCheck.isChecked());
                        solver.setParallel(multiThreadingCheck.isChecked());
                        if (pathNumberScalingSeek.getProgress() > 5) {
                            solver.setDepth(5);
                            uiHandler.dispatchMessage(
                                uiHandler.obtainMessage(0,
                                    getString(R.string.remote_solver_maximum_warning, 512)));
                        } else {
                            solver.setDepth(pathNumberScalingSeek.getProgress());
                        }

                        new RemoteTestTask().execute(2);
                    }
                }
                // Returning true consumes the long press, so the normal click listener does not
                // also start a test.
                return true;
            }
        });

        return myView;
    }

    /**
     * Changes both the field and the box, but only while the view exists and the fragment is
     * attached. Otherwise enableRemote is left unchanged.
     */
    public void setRemoteChecked(boolean checked) {
        if (remoteCheck != null && isAdded()) {
            enableRemote = checked;
            remoteCheck.setChecked(checked);
        }
    }

    /**
     * Each field is updated only when its control exists. Before onCreateView, the call changes
     * nothing except the log line, and onStart later pushes the fields that were last stored.
     * pathLength uses the same +4 offset as onCreateView, so a length of 4 sets progress 0.
     */
    public void applyOptions(int pathLength, boolean eightDir, int maxCombos, int pathNumberScaling, int pathDrawing) {
        PadUtils.logDebug("SetOptions(" + pathLength + ", " + eightDir + ", " + maxCombos + ", " + pathNumberScaling + ")");
        if (pathLengthText != null && isAdded()) {
            pathLengthText.setText(getResources().getString(R.string.optionPathLength, pathLength));
        }
        if (pathLengthSeek != null) {
            pathLengthSeek.setProgress(pathLength - 4);
            this.pathLength = pathLength;
        }

        if (eightDirCheck != null) {
            eightDirCheck.setChecked(eightDir);
            this.eightDir = eightDir;
        }

        // The label is set directly because setProgress does not fire the listener when the value
        // is unchanged.
        if (maxCombosText != null && isAdded()) {
            maxCombosText.setText(formatMaxCombos(maxCombos));
        }
        if (maxCombosSeek != null) {
            maxCombosSeek.setProgress(maxCombos);
            this.maxCombos = maxCombos;
        }

        if (pathNumberScalingSeek != null) {
            pathNumberScalingSeek.setProgress(pathNumberScaling);
            this.pathNumberScaling = pathNumberScaling;
        }
        if (pathNumberScalingText != null && isAdded()) {
            pathNumberScalingText.setText(getResources().getString(R.string.optionPathNumberScaling,
                (int) Math.pow(2, 4 + pathNumberScaling)));
        }

        // The label formula is the one used in onCreateView: pathDrawing 6 shows 5.0.
        if (pathDrawingDurationText != null && isAdded()) {
            pathDrawingDurationText.setText(getResources().getString(R.string.optionPathDrawingDuration, (4 + pathDrawing) / 2.0));
        }
        if (pathDrawingDurationSeek != null) {
            pathDrawingDurationSeek.setProgress(pathDrawing);
            this.pathDrawingDuration = pathDrawing;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        uiHandler.removeCallbacksAndMessages(100);
        uiHandler.removeCallbacksAndMessages(101);
        // A null token removes every pending callback and message on uiHandler, so queued work
        // does not run against views that are being destroyed.
        uiHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Test buttons check for null before using the solver, and the test task reads this field
        // only once.
        solver = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OptionsListener {
        /**
         * @param tag         The tag used to identify this action
         * @param booleans    The set of boolean options [0] eightDir [1] multiThreading [2] showFirstSolution
         *                    [3] enableTimer [4] minimizedOnStart [5] transparentOnStart [6] sendLogs [7] deleteScreenshot
         *                    [8] enableRemote [9] sendOrbs [10] Low Alpha [11] Redirect to manual
         * @param ints        The set of int options [0] pathLength [1] pathNumberScaling [2] useScreenshot
         *                    [3] timerDuration [4] maxCombos, 5: pathColor, 6: drawingSize, 7: path drawing duration
         * @param unusedParam The set of String options (may be null)
         */
        void onOptionsSaved(String tag, boolean[] booleans, int[] ints, String[] unusedParam);
    }

    /**
     * Runs one solver test off the main thread. The Integer parameter chooses the mode: 1 and 2
     * are the rate-limited remote reports, and no parameter runs solveRandomReport.
     */
    private class RemoteTestTask extends AsyncTask<Integer, Void, Void> {

        /**
         * Both fields stay null when the fragment has no activity at construction time.
         * checkRateLimit then returns false before it touches recentTests.
         */
        private SharedPreferences prefs;
        private Set<String> recentTests;

        public RemoteTestTask() {
            if (getActivity() != null) {
                prefs = getActivity().getSharedPreferences(
                    "padHelperSettings", Context.MODE_PRIVATE);
                // The stored set holds start times as decimal strings of System.currentTimeMillis.
                recentTests = prefs.getStringSet("remoteTests", new TreeSet<String>());
            }
        }

        /**
         * Counts the stored start times within the last hour and allows the call only when that
         * count is below 5. On success it saves the new start time along with the old entries,
         * trimmed to five. For example, four starts within the hour give count 4, so the call is
         * allowed, while five give count 5, so it is refused and nothing is written.
         */
        private boolean checkRateLimit() {
            if (prefs == null) {
                return false;
            } else {
                // A new set is built and saved instead of editing the set that getStringSet
                // returned.
                TreeSet<String> tree = new TreeSet<>();
                long current = System.currentTimeMillis();
                int count = 0;
                tree.add(current + "");
                for (String recent : recentTests) {
                    try {
                        long testTime = Long.parseLong(recent);
                        if (testTime > current - 3600 * 1000)
                            count++;
                        // Old entries are kept even when they are more than an hour old. Only the
                        // trim below removes them.
                        tree.add(recent);
                    } catch (NumberFormatException nfe) {
                        PadUtils.logWarning("OF1", "", nfe);
                        // An entry that cannot be read is replaced by the current time and counted
                        // as recent, so bad data can only tighten the limit.
                        tree.add(current + "");
                        count++;
                    }
                }

                if (count < 5) {
                    //Keep the 5 most recent only
                    while (tree.size() > 5) {
                        // pollFirst removes the smallest string. For timestamps with the same
                        // number of digits, string order matches time order, so the oldest ones go
                        // first.
                        tree.pollFirst();
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putStringSet("remoteTests", tree);
                    editor.apply();
                    return true;
                } else {
                    return false;
                }
            }
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // Read once, so the fragment's destruction cannot null it between the check and the calls.
            PadSolver solver = OptionsFragment.this.solver;
            if (solver != null) {
                // Mode 1 and mode 2 share the same limit and the same stored set of start times.
                if (params.length > 0 && params[0] == 1) {
                    if (checkRateLimit()) {
                        solver.solveAndReport("local");
                    } else {
                        // On refusal, the toast goes through case 0, which posts to the main
                        // thread, and the lock is released here because no message 101 will
                        // follow.
                        uiHandler.dispatchMessage(uiHandler.obtainMessage(0, "No more than 5 test remote calls per hour..."));
                        testRunning = false;
                    }
                } else if (params.length > 0 && params[0] == 2) {
                    if (checkRateLimit())
                        solver.solveAndReport("lambda");
                    else {
                        uiHandler.dispatchMessage(uiHandler.obtainMessage(0, "No more than 5 test remote calls per hour..."));
                        testRunning = false;
                    }
                } else
                    solver.solveRandomReport();
            }
            return null;
        }
    }
}
