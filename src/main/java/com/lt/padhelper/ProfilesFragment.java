/*
 * Shows and edits the pad profile choice. Two spinners pick a color and a preset, and a table
 * lists the custom profiles stored in shared preferences, each with edit, delete and select
 * controls. The chosen custom profile is held in selectedCustomProfile as its full stored key,
 * with an empty string meaning none. refreshCustomProfiles rebuilds the table from that field and
 * updateInfoText describes it, and both run again after switch toggles, deletions and resume.
 * Custom profiles are stored as one preferences string per key plus a string set of keys under
 * standardCustomProfiles, and can be exported to or imported from a text file. The confirm button
 * persists the choice and hands the color index, preset index and profile key to the host through
 * ProfilesListener.
 */
package com.lt.padhelper;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.draw.PadUtils;
import app.ui.UriPathResolver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class ProfilesFragment extends Fragment {

    /**
     * Set from the attaching context in onAttach and cleared in onDetach; it receives the final
     * selection from the confirm button.
     */
    private ProfilesListener listener;
    private Spinner colorSpinner;
    private Spinner presetSpinner;
    /**
     * Color and preset indices as passed to newInstance or selectProfile. Spinner positions are
     * these plus one, so index -1 stands for position 0.
     */
    private int colorIndex;
    private int presetIndex;
    private TextView infoText;
    /**
     * Full preference key of the chosen custom profile, including its four-character prefix, or an
     * empty string for none. It is read from customProfileSelected and written back only by
     * saveSelectedCustomProfile or the confirm button.
     */
    private String selectedCustomProfile;
    private Button newProfileButton;
    /**
     * Kept along with container and rootView so selectProfile can tell whether the view has been
     * created before it rebuilds the table.
     */
    private LayoutInflater layoutInflater;
    private ViewGroup container;
    private View rootView;
    private SharedPreferences prefs;
    private TextView noPermissionsText;
    private Button noPermissionsButton;
    private Button saveProfilesButton;
    private Button loadProfilesButton;

    /**
     * Builds a button that removes profileName from the key set and its data from preferences. If
     * the profile was the saved or current choice, that choice is cleared, and then the table is
     * rebuilt. profileName is the full key, so substring(4) drops the prefix for the toast; for
     * example, cps_Night shows as Night.
     */
    private Button createDeleteButton(final String profileName, final SharedPreferences prefs, final View rootView) {
        Button button = new Button(getActivity());
        final String trueProfileName = profileName.substring(4);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                // The set returned by getStringSet must not be modified, so a copy is edited and
                // written back.
                Set<String> profileSet = new HashSet<>(prefs.getStringSet("standardCustomProfiles", new HashSet<String>()));
                profileSet.remove(profileName);
                editor.putStringSet("standardCustomProfiles", profileSet);
                editor.remove(profileName);
                if (prefs.getString("customProfileSelected", "").equals(profileName)) {
                    editor.putString("customProfileSelected", "");
                }
                // Clearing the field before refreshCustomProfiles keeps the rebuilt table and the
                // info text from pointing at the deleted key.
                if (selectedCustomProfile.equals(profileName)) {
                    selectedCustomProfile = "";
                }
                editor.apply();
                Toast.makeText(getActivity(), getString(R.string.profiles_custom_deleted, trueProfileName), Toast.LENGTH_SHORT).show();
                refreshCustomProfiles(prefs, rootView);
                updateInfoText();
            }
        });
        button.setText(R.string.profiles_delete_btn);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        return button;
    }

    /**
     * Switch that marks profileName as the chosen profile. Turning one on sets the field and
     * rebuilds the whole table. Each new switch is checked only when its key equals the field, so
     * any previously checked switch comes back off and at most one stays on. Turning a switch off
     * clears the choice rather than falling back to another profile.
     */
    private Switch createProfileSwitch(final View rootView, final String profileName, boolean isChecked, final SharedPreferences prefs) {
        final Switch switchCheckbox = new Switch(getActivity());
        switchCheckbox.setChecked(isChecked);
        // Our listener to update the "selected profile" variable
        switchCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                selectedCustomProfile = (isChecked ? profileName : "");
                refreshCustomProfiles(prefs, rootView);
                updateInfoText();
            }
        });
        return switchCheckbox;
    }

    /**
     * Button that opens CustomProfiles for an existing profile, passing its full key as the
     * cps_name extra.
     */
    private Button createEditButton(final String profileName, final SharedPreferences prefs) {
        Button button = new Button(getActivity());
        final String trueProfileName = profileName.substring(4);
        final String escapedProfileContent = prefs.getString(profileName, "");
        final ProfilesFragment thisFragment = this;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    // The current choice is persisted first so it survives while the editor
                    // activity runs; onResume rebuilds the table when the user returns.
                    saveSelectedCustomProfile();
                    Intent intent = new Intent(getActivity(), CustomProfiles.class);
                    intent.putExtra("cps_name", profileName);
                    thisFragment.startActivity(intent);
                }
            }
        });
        button.setText(R.string.profiles_edit_btn);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        return button;
    }

    /**
     * Asks for both read and write storage access in a single request, using request code 102.
     */
    private void requestStoragePermission(Activity activity) {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                102);
    }

    /**
     * Both permissions must be granted. If either is missing, updatePermissionViews hides the save
     * and load buttons.
     */
    private boolean hasStoragePermission(Activity activity) {
        int readPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        return readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Wires the new-profile button to open CustomProfiles without a cps_name extra, then rebuilds
     * the table. This runs from onCreateView and again from selectProfile, each time replacing the
     * click listener.
     */
    private void setupNewProfileButton(final LayoutInflater inflater, final ViewGroup container, final View rootView, final SharedPreferences preferences) {
        final ProfilesFragment thisFragment = this;
        newProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    saveSelectedCustomProfile();
                    Intent intent = new Intent(getActivity(), CustomProfiles.class);
                    thisFragment.startActivity(intent);
                }
            }
        });
        refreshCustomProfiles(preferences, rootView);
    }

    /**
     * Stores the color and preset indices as arguments so onCreate can restore them, including
     * after the system recreates the fragment.
     */
    public static ProfilesFragment newInstance(int color, int preset) {
        ProfilesFragment fragment = new ProfilesFragment();
        Bundle args = new Bundle();
        args.putInt("color", color);
        args.putInt("preset", preset);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Writes the chosen key to customProfileSelected only if that key still has non-empty data in
     * preferences; otherwise it stores an empty string, so a deleted or blank profile is not saved
     * as selected. Unlike the confirm button, it leaves the in-memory field unchanged.
     */
    private void saveSelectedCustomProfile() {
        SharedPreferences.Editor editor = prefs.edit();
        if (!selectedCustomProfile.equals("") && !prefs.getString(selectedCustomProfile, "").equals("")) {
            editor.putString("customProfileSelected", selectedCustomProfile);
        } else {
            editor.putString("customProfileSelected", "");
        }
        editor.apply();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast requires the host to implement ProfilesListener, so a host that does not
            // fails at attach time rather than when the confirm button is pressed.
            listener = (ProfilesListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both indices stay at 0, which selects spinner position 1.
        if (getArguments() != null) {
            colorIndex = getArguments().getInt("color");
            presetIndex = getArguments().getInt("preset");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profiles, container, false);
        layoutInflater = inflater;
        this.container = container;
        // The same settings file that updateInfoText and selectProfile open by name.
        prefs = getActivity().getSharedPreferences("padHelperSettings", Context.MODE_PRIVATE);
        colorSpinner = rootView.findViewById(R.id.profileChoice);
        ArrayAdapter<CharSequence> adapter = MultiplierUtil.createColorAdapter(rootView.getContext(), R.layout.my_spinner_style);
        adapter.setDropDownViewResource(R.layout.my_spinner_dropdown_style);
        colorSpinner.setAdapter(adapter);
        presetSpinner = rootView.findViewById(R.id.presetChoice);
        ArrayAdapter<CharSequence> presetAdapter = MultiplierUtil.createPresetAdapter(rootView.getContext(), R.layout.my_spinner_style);
        presetAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown_style);
        presetSpinner.setAdapter(presetAdapter);
        infoText = rootView.findViewById(R.id.profiles_cp_infoText);
        newProfileButton = rootView.findViewById(R.id.scp_newProfile);
        PadUtils.logDebug("Instanciating profiles fragment => color = " + colorIndex);
        // Spinner position is the index plus one. For example, colorIndex 2 selects position 3,
        // and the confirm button subtracts one to get 2 back.
        colorSpinner.setSelection(1 + colorIndex);
        presetSpinner.setSelection(1 + presetIndex);
        // When the preset changes, the color spinner gets a new adapter: the plain color list for
        // position 0 and the preset-specific list otherwise. The color position is read before the
        // swap and set again afterwards so the same position stays chosen.
        presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                int colorPosition = colorSpinner.getSelectedItemPosition();
                ArrayAdapter<CharSequence> newAdapter;
                if (position == 0) {
                    newAdapter = MultiplierUtil.createColorAdapter(rootView.getContext(), R.layout.my_spinner_style);
                } else {
                    newAdapter = MultiplierUtil.createColorAdapterForPreset(rootView.getContext(), R.layout.my_spinner_style, true);
                }
                newAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown_style);
                colorSpinner.setAdapter(newAdapter);
                colorSpinner.setSelection(colorPosition);
                updateInfoText();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // No permissions views
        noPermissionsText = rootView.findViewById(R.id.saveLoadProfiles_no_permissions);
        noPermissionsButton = rootView.findViewById(R.id.saveLoadProfiles_no_permissions_btn);
        noPermissionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestStoragePermission(ProfilesFragment.this.getActivity());
            }
        });
        // Save button
        saveProfilesButton = rootView.findViewById(R.id.saveCustomProfiles);
        saveProfilesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The export is one string: a header, then each key and its data, each followed by
                // ###, then a separator and a footer. With one profile cps_A holding d, the text
                // is p&dhelper:@@@cps_A###d###@@@:replehd&p, which loadProfilesFromString splits
                // back into three sections.
                Set<String> profileNames = prefs.getStringSet("standardCustomProfiles", new HashSet<String>());
                String saveText = "p&dhelper:@@@"; // Header
                if (!profileNames.isEmpty()) {
                    for (String profile : profileNames) {
                        saveText += profile + "###";
                        saveText += prefs.getString(profile, "") + "###";
                    }
                }
                saveText += "@@@"; // Separator
                saveText += ":replehd&p"; // Footer

                String storageState = Environment.getExternalStorageState();
                // Writing needs mounted external storage; in any other state the button only shows
                // a toast.
                if (!storageState.equals(Environment.MEDIA_MOUNTED)) {
                    Toast.makeText(getActivity(), R.string.profiles_custom_save_impossible, Toast.LENGTH_SHORT).show();
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    // Fixed file name in the public Downloads directory. The false flag truncates
                    // any earlier export instead of appending to it.
                    File file = new File(dir, "custom_profiles.pdhlpr");

                    try {
                        FileWriter writer = new FileWriter(file, false);
                        // The inner finally closes the writer even when append or flush throws,
                        // and the outer catch then reports the failure with a toast.
                        try {
                            writer.append(saveText);
                            writer.flush();
                        } finally {
                            writer.close();
                        }
                        Toast.makeText(getActivity(), R.string.profiles_custom_save_success, Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        PadUtils.logException("PF1", "Unable to save file", e);
                        Toast.makeText(getActivity(), R.string.profiles_custom_save_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Load button
        loadProfilesButton = rootView.findViewById(R.id.loadCustomProfiles);
        loadProfilesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String storageState = Environment.getExternalStorageState();
                if (!storageState.equals(Environment.MEDIA_MOUNTED)) {
                    Toast.makeText(getActivity(), R.string.profiles_custom_load_impossible, Toast.LENGTH_SHORT).show();
                } else {
                    // First choose the file
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    try {
                        // Request code 103 is the code that onActivityResult matches to run the
                        // import.
                        getActivity().startActivityForResult(Intent.createChooser(intent, getActivity().getString(R.string.fileDialog_choose_file)), 103);
                    } catch (ActivityNotFoundException exception) {
                        Toast.makeText(getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Order matters here. selectedCustomProfile must be read from preferences before
        // setupNewProfileButton rebuilds the table and updateInfoText reads the field, since both
        // call equals or substring on it.
        updatePermissionViews();
        selectedCustomProfile = prefs.getString("customProfileSelected", "");
        setupNewProfileButton(inflater, container, rootView, prefs);
        updateInfoText();
        // Confirm button: applies the same non-empty-data check as saveSelectedCustomProfile but
        // also clears the field when the check fails. It then sends the color and preset indices,
        // each spinner position minus one, and the profile key to the host. The boolean array
        // passed is empty.
        rootView.findViewById(R.id.saveProfiles).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                if (!selectedCustomProfile.equals("") && !prefs.getString(selectedCustomProfile, "").equals("")) {
                    editor.putString("customProfileSelected", selectedCustomProfile);
                } else {
                    editor.putString("customProfileSelected", "");
                    selectedCustomProfile = "";
                }
                editor.apply();
                int color = colorSpinner.getSelectedItemPosition() - 1;
                int preset = presetSpinner.getSelectedItemPosition() - 1;
                listener.onProfileSelected("profiles", new boolean[] {},
                        new int[] {color, preset},
                        new String[] { selectedCustomProfile });
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh custom profiles
        refreshCustomProfiles(PadUtils.getSettingsPreferences(getActivity()), rootView);
        updateInfoText();
    }

    @Override
    public void onStart() {
        super.onStart();
        PadUtils.logDebug("Profiles fragment onStart" + colorIndex + " " + presetIndex);
        // Select the correct profile
        selectProfile(colorIndex, presetIndex);
    }

    /**
     * Lets callers outside the fragment change the selection. Spinners are set only if they have
     * been created. The table and info text are rebuilt only once the activity and all stored view
     * references exist; before that, only the stored indices change.
     */
    public void selectProfile(int color, int preset) {
        // The indices are stored even when they cannot be applied yet, so later calls to
        // setSelection with colorIndex and presetIndex use the latest choice.
        colorIndex = color;
        presetIndex = preset;
        if (colorSpinner != null) {
            colorSpinner.setSelection(1 + color);
        }
        if (presetSpinner != null) {
            presetSpinner.setSelection(1 + preset);
        }
        if (getActivity() != null && layoutInflater != null && container != null && rootView != null) {
            SharedPreferences preferences = getActivity().getSharedPreferences("padHelperSettings", Context.MODE_PRIVATE);
            // The in-memory choice is replaced by the saved one, which discards any switch toggle
            // that was not confirmed.
            selectedCustomProfile = preferences.getString("customProfileSelected", "");
            setupNewProfileButton(layoutInflater,
                    container,
                    rootView,
                    preferences);
            updateInfoText();
        }
    }

    /**
     * Shows either the save and load buttons or the permission prompt, never both. It reads all
     * four views, so it must run only after onCreateView has assigned them.
     */
    public void updatePermissionViews() {
        if (hasStoragePermission(getActivity())) {
            noPermissionsButton.setVisibility(View.GONE);
            noPermissionsText.setVisibility(View.GONE);
            saveProfilesButton.setVisibility(View.VISIBLE);
            loadProfilesButton.setVisibility(View.VISIBLE);
        } else {
            saveProfilesButton.setVisibility(View.GONE);
            loadProfilesButton.setVisibility(View.GONE);
            noPermissionsButton.setVisibility(View.VISIBLE);
            noPermissionsText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the file picker started by the load button is handled here; other request codes go
        // to the superclass.
        if (requestCode == 103) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    Uri uri = data.getData();
                    // The content URI is turned into a file path so it can be read with
                    // FileReader. A null path is reported as a read error.
                    String destination = UriPathResolver.resolvePath(getActivity(), uri);
                    if (destination != null) {

                        File f = new File(destination);
                        BufferedReader br = new BufferedReader(new FileReader(f));
                        StringBuilder sb = new StringBuilder();
                        String line;

                        try {
                            // readLine strips line breaks, so the lines are joined without them.
                            // The export is written as a single line, so its content comes back
                            // unchanged.
                            while ((line = br.readLine()) != null) {
                                sb.append(line);
                            }
                        } finally {
                            br.close();
                        }

                        String saveFileData = sb.toString();
                        // Returns false on a malformed file, and in that case no preferences are
                        // written.
                        if (loadProfilesFromString(saveFileData)) {
                            // Load successful
                            Toast.makeText(getActivity(), R.string.profiles_custom_load_success, Toast.LENGTH_SHORT).show();
                            // Refresh displays
                            refreshCustomProfiles(PadUtils.getSettingsPreferences(getActivity()), rootView);
                        } else {
                            Toast.makeText(getActivity(), R.string.profiles_custom_load_error_reading, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        PadUtils.logError("PF4", "Empty path");
                        Toast.makeText(getActivity(), R.string.profiles_custom_load_error_reading, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Any exception from resolving, opening, reading or parsing ends in the same
                    // read-error toast.
                    PadUtils.logException("PF2", "Error while trying to read custom profile file", e);
                    Toast.makeText(getActivity(), R.string.profiles_custom_load_error_reading, Toast.LENGTH_SHORT).show();
                }
            } else {
                // Only the log tells a cancelled or failed pick apart from an OK result with no
                // data; the user sees the same message for both.
                PadUtils.logError("PF3", resultCode == Activity.RESULT_OK ? "Data is empty" : "Bad result code : " + resultCode);
                Toast.makeText(getActivity(), R.string.profiles_custom_load_error_reading, Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Validates and imports an export string. It checks the header and footer, splits on @@@ into
     * exactly three sections, and reads the middle section as alternating key and data parts split
     * on ###.
     */
    private boolean loadProfilesFromString(String saveData) {
        // Basic check
        if (!saveData.startsWith("p&dhelper:") || !saveData.endsWith(":replehd&p")) {
            return false;
        }
        String[] sections = saveData.split("@@@");
        PadUtils.logDebug("**** LOADING CUSTOM ****");
        PadUtils.logDebug(sections.length+"");
        for (String section : sections) {
            PadUtils.logDebug(section);
        }
        PadUtils.logDebug("********");
        // Also rejects text where @@@ does not occur exactly twice, since any other count changes
        // the number of sections.
        if (sections.length != 3 || !sections[0].equals("p&dhelper:") || !sections[2].equals(":replehd&p")) {
            return false;
        }
        // Final check OK, import profiles
        SharedPreferences.Editor settingsEditor = PadUtils.getSettingsPreferences(getActivity()).edit();
        String allCustomProfiles = sections[1];
        // String.split drops trailing empty strings, so the final ### leaves no empty part; for
        // example, cps_A###d### gives two parts. An export with no profiles has an empty middle
        // section, which splits into one empty part and is rejected below.
        String[] customProfileParts = allCustomProfiles.split("###");
        // The stored key set is replaced by this set, not merged with it. Keys from before the
        // import keep their data in preferences but are no longer listed.
        Set<String> standardCustomProfiles = new HashSet<>();
        // Must be an even number of at least two parts (name, data pairs)
        if (customProfileParts.length > 1 && customProfileParts.length % 2 == 0) {
            for (int i = 0; i < customProfileParts.length; i+=2) {
                String name = customProfileParts[i];
                String data = customProfileParts[i+1];
                // Pairs whose key lacks the cps_ prefix are skipped without failing the import.
                if (name.startsWith("cps_")) {
                    standardCustomProfiles.add(name);
                    settingsEditor.putString(name, data);
                }
            }
            // Done
            settingsEditor.putStringSet("standardCustomProfiles", standardCustomProfiles);
            settingsEditor.apply();
            return true;
        }

        return false;
    }

    /**
     * Chooses the info line by priority: a custom profile first, then a preset at a position above
     * 0, then the color, then the standard text. Keys with the cps_ and cpa_ prefixes get
     * different texts. Any other prefix clears the saved and in-memory choice without changing the
     * text.
     */
    private void updateInfoText() {
        if (!selectedCustomProfile.equals("")) {
            String profileType = selectedCustomProfile.substring(0, 4);
            if (profileType.equals("cps_")) {
                infoText.setText(getResources().getString(R.string.customProfileInfoTextCustom, selectedCustomProfile.substring(4)));
            } else if (profileType.equals("cpa_")) {
                infoText.setText(getResources().getString(R.string.customProfileInfoTextACustom, selectedCustomProfile.substring(4)));
            } else if (getActivity() != null) {
                // Clear selection
                SharedPreferences settings = getActivity().getSharedPreferences("padHelperSettings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("customProfileSelected", "");
                editor.apply();
                selectedCustomProfile = "";
            }

        } else if (presetSpinner != null && presetSpinner.getSelectedItemPosition() > 0) {
            infoText.setText(getResources().getString(R.string.customProfileInfoTextBasic, getString(R.string.customProfileInfoTextBasic_preset, presetSpinner.getSelectedItem())));
        } else if (colorSpinner != null) {
            infoText.setText(getResources().getString(R.string.customProfileInfoTextBasic, getString(R.string.customProfileInfoTextBasic_color, colorSpinner.getSelectedItem())));
        } else {
            infoText.setText(getResources().getString(R.string.customProfileInfoTextStandard));
        }
    }

    /**
     * Clears the table and rebuilds it from the key set on every call. Each row holds the name
     * without its four-character prefix, then edit, delete and select controls. The section
     * holding the table is hidden when the set is empty.
     */
    private void refreshCustomProfiles(SharedPreferences preferences, View rootView) {
        // Load standard custom profiles
        TableLayout customProfilesStandardTl = rootView.findViewById(R.id.customProfiles_standardProfiles);
        customProfilesStandardTl.removeAllViews();
        String selectedProfile = selectedCustomProfile;
        Set<String> profileNames = preferences.getStringSet("standardCustomProfiles", new HashSet<String>());
        if (!profileNames.isEmpty()) {
            for (final String profileName : profileNames) {
                // Name
                TableRow row = new TableRow(getActivity());
                row.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                TextView nameText = new TextView(getActivity());
                nameText.setPadding(10, 10, 10, 10);
                nameText.setText(profileName.substring(4));
                nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                TableRow.LayoutParams paramsEmptyWeight = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                paramsEmptyWeight.gravity = Gravity.CENTER;
                row.addView(nameText, paramsEmptyWeight);
                // The name column keeps its natural width, while the three controls share the
                // remaining space equally through weight 1. One params object is reused for all
                // three.
                TableRow.LayoutParams paramsWeight1 = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                paramsWeight1.gravity = Gravity.CENTER;
                paramsWeight1.weight = 1;
                // Edit button
                row.addView(createEditButton(profileName, preferences), paramsWeight1);
                // Delete button
                row.addView(createDeleteButton(profileName, preferences, rootView), paramsWeight1);
                // Selected ?
                row.addView(createProfileSwitch(rootView, profileName, selectedProfile.equals(profileName), preferences), paramsWeight1);
                customProfilesStandardTl.addView(row);
            }
            rootView.findViewById(R.id.scp_myCustomProfiles).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.scp_myCustomProfiles).setVisibility(View.GONE);
        }
    }

    /**
     * Implemented by the host activity to receive the confirmed choice. This fragment passes the
     * tag profiles, an empty boolean array, the color and preset indices, and one custom profile
     * key, which may be empty.
     */
    public interface ProfilesListener {
        void onProfileSelected(String fragment, boolean[] spuitStates, int[] colorAndPreset, String[] customProfiles);
    }
}
