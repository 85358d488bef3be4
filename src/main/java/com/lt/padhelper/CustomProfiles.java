/*
 * Lets the user create, edit or rename a custom profile, stored in the app's private
 * SharedPreferences, that holds per-element multiplier settings and a set of chosen leaders.
 * onCreate builds the tint tables, finds and binds each element group's checkbox and seekbars, and
 * labels the leader toggles through MultiplierUtil. It then loads the profile named by the
 * "cps_name" extra, if there is one, and installs the save handler. Saving turns slider positions
 * back into numbers, writes the profile under "cps_" plus the typed name, keeps the
 * "standardCustomProfiles" set in step with the stored keys, and closes the screen.
 */
package com.lt.padhelper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import java.util.HashSet;
import java.util.Set;

public class CustomProfiles extends Activity {

    /**
     * Each element group has a checkbox that zeroes the element, a percentage bar, a TPA bar, a
     * row bar and an L bar, each bar with its label. The groups map to data keys 0 to 4 in the
     * order fire, water, wood, light, dark.
     */
    private CheckBox fireCheckBox;
    private SeekBar fireSeekBar;
    private TextView fireText;
    private SeekBar fireTpaSeekBar;
    private TextView fireTpaText;
    private SeekBar fireRowSeekBar;
    private TextView fireRowText;
    private SeekBar fireLSeekBar;
    private TextView fireLText;

    private CheckBox waterCheckBox;
    private SeekBar waterSeekBar;
    private TextView waterText;
    private SeekBar waterTpaSeekBar;
    private TextView waterTpaText;
    private SeekBar waterRowSeekBar;
    private TextView waterRowText;
    private SeekBar waterLSeekBar;
    private TextView waterLText;

    private CheckBox woodCheckBox;
    private SeekBar woodSeekBar;
    private TextView woodText;
    private SeekBar woodTpaSeekBar;
    private TextView woodTpaText;
    private SeekBar woodRowSeekBar;
    private TextView woodRowText;
    private SeekBar woodLSeekBar;
    private TextView woodLText;

    private CheckBox lightCheckBox;
    private SeekBar lightSeekBar;
    private TextView lightText;
    private SeekBar lightTpaSeekBar;
    private TextView lightTpaText;
    private SeekBar lightRowSeekBar;
    private TextView lightRowText;
    private SeekBar lightLSeekBar;
    private TextView lightLText;

    private CheckBox darkCheckBox;
    private SeekBar darkSeekBar;
    private TextView darkText;
    private SeekBar darkTpaSeekBar;
    private TextView darkTpaText;
    private SeekBar darkRowSeekBar;
    private TextView darkRowText;
    private SeekBar darkLSeekBar;
    private TextView darkLText;

    /**
     * The heal group, data key 5, has only the percentage and row bars, so only indices 0 and 2 of
     * its array are read or written.
     */
    private CheckBox healCheckBox;
    private SeekBar healSeekBar;
    private TextView healText;
    private SeekBar healRowSeekBar;
    private TextView healRowText;

    /**
     * Button tint per element key, filled by initColorTints: key -1 is the gray used for disabled
     * or neutral state, and keys 0 to 5 follow the element groups.
     */
    private final SparseArray<ColorStateList> colorStates = new SparseArray<>();
    /**
     * The same colours as colorStates as plain ints, for the seekbar colour filters; get returns a
     * boxed Integer that is unboxed at each use.
     */
    private final SparseArray<Integer> colorValues = new SparseArray<>();

    /**
     * Holds the visible profile name without the "cps_" prefix.
     */
    private EditText nameEdit;

    /**
     * Shows a short hint; the clicked view is ignored, as in the other two hint methods.
     */
    public void showLInfo(View view) {
        Toast.makeText(this, getString(R.string.l_info), Toast.LENGTH_SHORT).show();
    }

    public void showRowInfo(View view) {
        Toast.makeText(this, getString(R.string.row_info), Toast.LENGTH_SHORT).show();
    }

    public void showTPAInfo(View view) {
        Toast.makeText(this, getString(R.string.tpa_info), Toast.LENGTH_SHORT).show();
    }

    /**
     * Closes the screen without touching preferences, so any unsaved edits are lost.
     */
    public void cancel(View view) {
        finish();
    }

    /**
     * Wires a group's checkbox so that ticking it greys out and disables the given bars, and
     * unticking restores the element colour and enables them. The listener runs only when the
     * checked state actually changes, so a box loaded as unchecked leaves the bars in their layout
     * state.
     */
    private void bindCheckBox(final CheckBox checkBox, final SeekBar[] bars, final int element) {
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // setButtonTintList needs API 21, and the enable and disable calls sit inside
                    // the same check, so on older devices ticking the box changes neither colour
                    // nor whether the bars respond.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The checked box takes the element colour while its bars turn gray, which
                        // marks the element as switched off.
                        checkBox.setButtonTintList(colorStates.get(element));
                        for (SeekBar bar : bars) {
                            // The gray comes from key -1; the progress and thumb drawables are
                            // filtered separately because the bar uses both.
                            bar.getProgressDrawable().setColorFilter(colorValues.get(-1), PorterDuff.Mode.SRC_IN);
                            bar.getThumb().setColorFilter(colorValues.get(-1), PorterDuff.Mode.SRC_IN);
                            bar.setEnabled(false);
                        }
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Unticked, the box turns gray and the bars take the element colour from
                        // the key passed in, for example 0 for fire.
                        checkBox.setButtonTintList(colorStates.get(-1));
                        for (SeekBar bar : bars) {
                            bar.getProgressDrawable().setColorFilter(colorValues.get(element), PorterDuff.Mode.SRC_IN);
                            bar.getThumb().setColorFilter(colorValues.get(element), PorterDuff.Mode.SRC_IN);
                            bar.setEnabled(true);
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows progress plus one as a percentage, so the bar's zero position reads "1%" and no
     * position stands for 0 %. Progress 49 shows "50%", which the save handler stores as 0.50.
     */
    private void bindPercentSeekBar(final SeekBar bar, final TextView text) {
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // progress + 1 is added to an int before the "%" string, so 49 becomes "50%" and
                // not "491%".
                text.setText(getResources().getString(R.string.custom_layout_seekbarBinding, progress + 1 + "%"));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Shows half the progress, giving steps of 0.5; used for the L bars. Progress 3 shows "1.5".
     */
    private void bindHalfSeekBar(final SeekBar bar, final TextView text) {
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Concatenating the double with "" uses Double.toString, so even positions show a
                // trailing ".0", for example 4 shows "2.0".
                text.setText(getResources().getString(R.string.custom_layout_seekbarBinding, (double) progress / 2d + ""));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Shows the raw progress as an integer; used for the row bars, whose value is saved without
     * scaling.
     */
    private void bindIntSeekBar(final SeekBar bar, final TextView text) {
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                text.setText(getResources().getString(R.string.custom_layout_seekbarBinding, progress + ""));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Same half-step mapping as bindHalfSeekBar, used for the TPA bars; progress 3 shows "1.5",
     * matching the value the save handler stores.
     */
    private void bindHalfProgressSeekBar(final SeekBar bar, final TextView text) {
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                text.setText(getResources().getString(R.string.custom_layout_seekbarBinding, (double) progress / 2d + ""));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Fills colorStates and colorValues with matching entries for keys -1 to 5. It has to run
     * before any checkbox changes state, because the checkbox listener reads these tables.
     */
    private void initColorTints(Context context) {
        ColorStateList buttonTintList;
        // A list with only the enabled state, so the tint applies whenever the button is enabled.
        buttonTintList = new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}}, new int[]{ContextCompat.getColor(context, android.R.color.darker_gray)});
        // Keys are appended in rising order, -1 and then 0 to 5, which is the case
        // SparseArray.append handles without a search-and-insert.
        colorStates.append(-1, buttonTintList);
        colorValues.append(-1, ContextCompat.getColor(context, android.R.color.darker_gray));
        buttonTintList = new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}}, new int[]{ContextCompat.getColor(context, android.R.color.holo_red_light)});
        colorStates.append(0, buttonTintList);
        colorValues.append(0, ContextCompat.getColor(context, android.R.color.holo_red_light));
        buttonTintList = new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}}, new int[]{ContextCompat.getColor(context, android.R.color.holo_blue_dark)});
        colorStates.append(1, buttonTintList);
        colorValues.append(1, ContextCompat.getColor(context, android.R.color.holo_blue_dark));
        buttonTintList = new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}}, new int[]{ContextCompat.getColor(context, android.R.color.holo_green_light)});
        colorStates.append(2, buttonTintList);
        colorValues.append(2, ContextCompat.getColor(context, android.R.color.holo_green_light));
        buttonTintList = new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}}, new int[]{ContextCompat.getColor(context, R.color.LightColor)});
        colorStates.append(3, buttonTintList);
        colorValues.append(3, ContextCompat.getColor(context, R.color.LightColor));
        buttonTintList = new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}}, new int[]{ContextCompat.getColor(context, android.R.color.holo_purple)});
        colorStates.append(4, buttonTintList);
        colorValues.append(4, ContextCompat.getColor(context, android.R.color.holo_purple));
        buttonTintList = new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}}, new int[]{ContextCompat.getColor(context, R.color.RcvColor)});
        colorStates.append(5, buttonTintList);
        colorValues.append(5, ContextCompat.getColor(context, R.color.RcvColor));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the views exist and before any profile is loaded, since loading ticks
        // checkboxes and that triggers lookups in the colour tables.
        initColorTints(this);
        // The layout must be set before any findViewById call below, or those calls return null.
        setContentView(R.layout.activity_custom_profiles);

        nameEdit = findViewById(R.id.cps_name);


        fireCheckBox = findViewById(R.id.customProfiles_checkboxFire);
        fireSeekBar = findViewById(R.id.customProfiles_seekbarFire);
        fireText = findViewById(R.id.customProfiles_seekbarTextFire);
        fireTpaSeekBar = findViewById(R.id.customProfiles_seekbarTPAFire);
        fireTpaText = findViewById(R.id.customProfiles_seekbarTPATextFire);
        fireRowSeekBar = findViewById(R.id.customProfiles_seekbarRowFire);
        fireRowText = findViewById(R.id.customProfiles_seekbarRowTextFire);
        fireLSeekBar = findViewById(R.id.customProfiles_seekbarLFire);
        fireLText = findViewById(R.id.customProfiles_seekbarLTextFire);

        // The L bar is not in this array, so ticking the checkbox greys and disables the main, TPA
        // and row bars but leaves the L bar active.
        bindCheckBox(fireCheckBox, new SeekBar[]{fireSeekBar, fireTpaSeekBar, fireRowSeekBar}, 0);
        // Listeners are bound before the profile is loaded, so the setProgress calls made while
        // loading update the labels through them.
        bindPercentSeekBar(fireSeekBar, fireText);
        bindHalfProgressSeekBar(fireTpaSeekBar, fireTpaText);
        bindIntSeekBar(fireRowSeekBar, fireRowText);
        bindHalfSeekBar(fireLSeekBar, fireLText);

        waterCheckBox = findViewById(R.id.customProfiles_checkboxWater);
        waterSeekBar = findViewById(R.id.customProfiles_seekbarWater);
        waterText = findViewById(R.id.customProfiles_seekbarTextWater);
        waterTpaSeekBar = findViewById(R.id.customProfiles_seekbarTPAWater);
        waterTpaText = findViewById(R.id.customProfiles_seekbarTPATextWater);
        waterRowSeekBar = findViewById(R.id.customProfiles_seekbarRowWater);
        waterRowText = findViewById(R.id.customProfiles_seekbarRowTextWater);
        waterLSeekBar = findViewById(R.id.customProfiles_seekbarLWater);
        waterLText = findViewById(R.id.customProfiles_seekbarLTextWater);

        bindCheckBox(waterCheckBox, new SeekBar[]{waterSeekBar, waterTpaSeekBar, waterRowSeekBar}, 1);
        bindPercentSeekBar(waterSeekBar, waterText);
        bindHalfProgressSeekBar(waterTpaSeekBar, waterTpaText);
        bindIntSeekBar(waterRowSeekBar, waterRowText);
        bindHalfSeekBar(waterLSeekBar, waterLText);

        woodCheckBox = findViewById(R.id.customProfiles_checkboxWood);
        woodSeekBar = findViewById(R.id.customProfiles_seekbarWood);
        woodText = findViewById(R.id.customProfiles_seekbarTextWood);
        woodTpaSeekBar = findViewById(R.id.customProfiles_seekbarTPAWood);
        woodTpaText = findViewById(R.id.customProfiles_seekbarTPATextWood);
        woodRowSeekBar = findViewById(R.id.customProfiles_seekbarRowWood);
        woodRowText = findViewById(R.id.customProfiles_seekbarRowTextWood);
        woodLSeekBar = findViewById(R.id.customProfiles_seekbarLWood);
        woodLText = findViewById(R.id.customProfiles_seekbarLTextWood);

        bindCheckBox(woodCheckBox, new SeekBar[]{woodSeekBar, woodTpaSeekBar, woodRowSeekBar}, 2);
        bindPercentSeekBar(woodSeekBar, woodText);
        bindHalfProgressSeekBar(woodTpaSeekBar, woodTpaText);
        bindIntSeekBar(woodRowSeekBar, woodRowText);
        bindHalfSeekBar(woodLSeekBar, woodLText);


        lightCheckBox = findViewById(R.id.customProfiles_checkboxLight);
        lightSeekBar = findViewById(R.id.customProfiles_seekbarLight);
        lightText = findViewById(R.id.customProfiles_seekbarTextLight);
        lightTpaSeekBar = findViewById(R.id.customProfiles_seekbarTPALight);
        lightTpaText = findViewById(R.id.customProfiles_seekbarTPATextLight);
        lightRowSeekBar = findViewById(R.id.customProfiles_seekbarRowLight);
        lightRowText = findViewById(R.id.customProfiles_seekbarRowTextLight);
        lightLSeekBar = findViewById(R.id.customProfiles_seekbarLLight);
        lightLText = findViewById(R.id.customProfiles_seekbarLTextLight);

        bindCheckBox(lightCheckBox, new SeekBar[]{lightSeekBar, lightTpaSeekBar, lightRowSeekBar}, 3);
        bindPercentSeekBar(lightSeekBar, lightText);
        bindHalfProgressSeekBar(lightTpaSeekBar, lightTpaText);
        bindIntSeekBar(lightRowSeekBar, lightRowText);
        bindHalfSeekBar(lightLSeekBar, lightLText);


        darkCheckBox = findViewById(R.id.customProfiles_checkboxDark);
        darkSeekBar = findViewById(R.id.customProfiles_seekbarDark);
        darkText = findViewById(R.id.customProfiles_seekbarTextDark);
        darkTpaSeekBar = findViewById(R.id.customProfiles_seekbarTPADark);
        darkTpaText = findViewById(R.id.customProfiles_seekbarTPATextDark);
        darkRowSeekBar = findViewById(R.id.customProfiles_seekbarRowDark);
        darkRowText = findViewById(R.id.customProfiles_seekbarRowTextDark);
        darkLSeekBar = findViewById(R.id.customProfiles_seekbarLDark);
        darkLText = findViewById(R.id.customProfiles_seekbarLTextDark);

        bindCheckBox(darkCheckBox, new SeekBar[]{darkSeekBar, darkTpaSeekBar, darkRowSeekBar}, 4);
        bindPercentSeekBar(darkSeekBar, darkText);
        bindHalfProgressSeekBar(darkTpaSeekBar, darkTpaText);
        bindIntSeekBar(darkRowSeekBar, darkRowText);
        bindHalfSeekBar(darkLSeekBar, darkLText);

        healCheckBox = findViewById(R.id.customProfiles_checkboxHeal);
        healSeekBar = findViewById(R.id.customProfiles_seekbarHeal);
        healText = findViewById(R.id.customProfiles_seekbarTextHeal);
        healRowSeekBar = findViewById(R.id.customProfiles_seekbarRowHeal);
        healRowText = findViewById(R.id.customProfiles_seekbarRowTextHeal);

        // Heal passes only two bars and key 5, which must match its entry in the colour tables.
        bindCheckBox(healCheckBox, new SeekBar[]{healSeekBar, healRowSeekBar}, 5);
        bindPercentSeekBar(healSeekBar, healText);
        bindIntSeekBar(healRowSeekBar, healRowText);

        // Array position is the leader index: it is passed to getLeaderLabel, matched against
        // parseLeaderIndices and handed whole to serializeProfile, so reordering entries changes
        // which leader a stored index refers to.
        ToggleButton[] toggleButtons = new ToggleButton[]{
                findViewById(R.id.cps_uy), findViewById(R.id.cps_kirin), findViewById(R.id.cps_durga),
                findViewById(R.id.cps_lkali), findViewById(R.id.cps_dkali), findViewById(R.id.cps_leilan),
                findViewById(R.id.cps_karin), findViewById(R.id.cps_meimei), findViewById(R.id.cps_haku), findViewById(R.id.cps_dqxq),
                findViewById(R.id.cps_isis), findViewById(R.id.cps_horus), findViewById(R.id.cps_hathor),
                findViewById(R.id.cps_bastet), findViewById(R.id.cps_aRa), findViewById(R.id.cps_nut),
                findViewById(R.id.cps_osiris), findViewById(R.id.cps_yamatoTakeru), findViewById(R.id.cps_andromeda),
                findViewById(R.id.cps_perseus), findViewById(R.id.cps_sunWukong), findViewById(R.id.cps_pandora),
                findViewById(R.id.cps_aYomi), findViewById(R.id.cps_aLakshmi), findViewById(R.id.cps_aParvati),
                findViewById(R.id.cps_typhon), findViewById(R.id.cps_gadius), findViewById(R.id.cps_tsubaki),
                findViewById(R.id.cps_cecil), findViewById(R.id.cps_amberjack), findViewById(R.id.cps_sumire), findViewById(R.id.cps_kaede),
                findViewById(R.id.cps_aDqxq), findViewById(R.id.cps_myr), findViewById(R.id.cps_gremory),
                findViewById(R.id.cps_ronove), findViewById(R.id.cps_youYu), findViewById(R.id.cps_kinnikuman),
                findViewById(R.id.cps_yomiDragon), findViewById(R.id.cps_fenrir), findViewById(R.id.cps_rurouni),
                findViewById(R.id.cps_sarasvati), findViewById(R.id.cps_paimon), findViewById(R.id.cps_acala),
                findViewById(R.id.cps_dantalion), findViewById(R.id.cps_sitri), findViewById(R.id.cps_aceBastet),
                findViewById(R.id.cps_xiuMin), findViewById(R.id.cps_trailokya), findViewById(R.id.cps_tamazoXAOdin), findViewById(R.id.cps_sheriasRoots),
                findViewById(R.id.cps_awokenHermes), findViewById(R.id.cps_krishna), findViewById(R.id.cps_aUy),
                findViewById(R.id.cps_aKushi), findViewById(R.id.cps_ilm), findViewById(R.id.cps_hel),
                findViewById(R.id.cps_tifa), findViewById(R.id.cps_lightning), findViewById(R.id.cps_noctis),
                findViewById(R.id.cps_yuna), findViewById(R.id.cps_aizen), findViewById(R.id.cps_zuoh),
                findViewById(R.id.cps_darkAthena), findViewById(R.id.cps_lightMetatron), findViewById(R.id.cps_xiangMei),
                findViewById(R.id.cps_voltron), findViewById(R.id.cps_yog), findViewById(R.id.cps_kamimusubi),
                findViewById(R.id.cps_odindra), findViewById(R.id.cps_nees), findViewById(R.id.cps_awokenRaphael),
                findViewById(R.id.cps_amen), findViewById(R.id.cps_rIndra), findViewById(R.id.cps_statisPlanar),
                findViewById(R.id.cps_yusuke), findViewById(R.id.cps_kaedeSplit), findViewById(R.id.cps_reeche),
                findViewById(R.id.cps_awokenSpica), findViewById(R.id.cps_zela), findViewById(R.id.cps_mowa),
                findViewById(R.id.cps_madoo_uevo), findViewById(R.id.cps_ameno_bx), findViewById(R.id.cps_madoo_base),
                findViewById(R.id.cps_raijin_lx), findViewById(R.id.cps_rin_tohsaka), findViewById(R.id.cps_elena_brilliante),
                findViewById(R.id.cps_mega_paimon), findViewById(R.id.cps_fatalis), findViewById(R.id.cps_karinKanzuki),
                findViewById(R.id.cps_allatu), findViewById(R.id.cps_yoh), findViewById(R.id.cps_mega_skuld),
                findViewById(R.id.cps_beach_veroah), findViewById(R.id.cps_tifa_uevo), findViewById(R.id.cps_minaka_uevo),
                findViewById(R.id.cps_yugi), findViewById(R.id.cps_nelle), findViewById(R.id.cps_alice_sao),
                findViewById(R.id.cps_ultra_new_toragon), findViewById(R.id.cps_raven_hao), findViewById(R.id.cps_ferule),
                findViewById(R.id.cps_remu), findViewById(R.id.cps_norza)
        };

        // The loop bound assumes the array holds at least 104 toggles; each index asks
        // MultiplierUtil for the label of that leader.
        for (int a = 0; a < 104; a++) {
            Spanned label = MultiplierUtil.getLeaderLabel(this, a);
            // The same label is set for the on, off and current text, so toggling changes only the
            // checked state and not the caption.
            toggleButtons[a].setTextOn(label);
            toggleButtons[a].setTextOff(label);
            toggleButtons[a].setText(label);
        }

        // Profiles and the profile set share this private preferences file; the save handler
        // captures this reference.
        final SharedPreferences prefs = getSharedPreferences("padHelperSettings", Context.MODE_PRIVATE);

        String profileKey;
        // With no extras, or no "cps_name" entry, the key is empty and the screen opens as a blank
        // new profile.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            profileKey = extras.getString("cps_name", "");
        } else profileKey = "";

        // Final copy for the save handler: empty means create, and anything else is the stored key
        // being edited, compared against the new key to choose between update and rename.
        final String originalName = profileKey;

        // stored profile keys carry a four-character "cps_" prefix before the visible name
        if (!profileKey.equals("") && profileKey.length() > 4) {
            // A key with no stored data leaves the form at its layout defaults, yet originalName
            // stays set, so saving still follows the update or rename path.
            String data = prefs.getString(profileKey, "");
            if (!data.equals("")) {
                // Shows the name without the prefix; the save handler adds "cps_" back.
                nameEdit.setText(profileKey.substring(4));
                // Each element key 0 to 5 maps to an array in which index 0 is the fraction, 1 is
                // TPA, 2 is row and 6 is L, the same layout the save handler fills.
                SparseArray<double[]> customData = MultiplierUtil.parseMultipliers(profileKey, data);
                // A stored fraction of zero or less means the element was switched off, so the
                // checkbox is ticked and its listener disables the bars; the slider then keeps its
                // layout position.
                if (customData.get(0)[0] > 0d) {
                    fireCheckBox.setChecked(false);
                    // The inverse of the save formula: 0.5 becomes 50 - 1 = progress 49. Rounding
                    // first keeps 0.29 at 29 %, which a plain cast would read as 28.
                    fireSeekBar.setProgress((int) Math.round((customData.get(0)[0]) * 100d) - 1);
                } else
                    fireCheckBox.setChecked(true);
                // Reverses the half step: 1.5 times 2 gives progress 3. The cast truncates, which
                // is exact for values saved in steps of 0.5.
                fireTpaSeekBar.setProgress((int) ((customData.get(0)[1]) * 2));
                // Row is stored unscaled, so the cast gives the progress directly, for example 2.0
                // becomes 2.
                fireRowSeekBar.setProgress((int) (customData.get(0)[2]));
                // The L value sits at index 6, after indices that this screen neither reads nor
                // writes.
                fireLSeekBar.setProgress((int) ((customData.get(0)[6]) * 2));


                // Water, wood, light and dark repeat the fire steps with keys 1 to 4.
                if (customData.get(1)[0] > 0d) {
                    waterCheckBox.setChecked(false);
                    waterSeekBar.setProgress((int) Math.round((customData.get(1)[0]) * 100d) - 1);
                } else
                    waterCheckBox.setChecked(true);
                waterTpaSeekBar.setProgress((int) ((customData.get(1)[1]) * 2));
                waterRowSeekBar.setProgress((int) (customData.get(1)[2]));
                waterLSeekBar.setProgress((int) ((customData.get(1)[6]) * 2));


                if (customData.get(2)[0] > 0d) {
                    woodCheckBox.setChecked(false);
                    woodSeekBar.setProgress((int) Math.round((customData.get(2)[0]) * 100d) - 1);
                } else
                    woodCheckBox.setChecked(true);
                woodTpaSeekBar.setProgress((int) ((customData.get(2)[1]) * 2));
                woodRowSeekBar.setProgress((int) (customData.get(2)[2]));
                woodLSeekBar.setProgress((int) ((customData.get(2)[6]) * 2));


                if (customData.get(3)[0] > 0d) {
                    lightCheckBox.setChecked(false);
                    lightSeekBar.setProgress((int) Math.round((customData.get(3)[0]) * 100d) - 1);
                } else
                    lightCheckBox.setChecked(true);
                lightTpaSeekBar.setProgress((int) ((customData.get(3)[1]) * 2));
                lightRowSeekBar.setProgress((int) (customData.get(3)[2]));
                lightLSeekBar.setProgress((int) ((customData.get(3)[6]) * 2));


                if (customData.get(4)[0] > 0d) {
                    darkCheckBox.setChecked(false);
                    darkSeekBar.setProgress((int) Math.round((customData.get(4)[0]) * 100d) - 1);
                } else
                    darkCheckBox.setChecked(true);
                darkTpaSeekBar.setProgress((int) ((customData.get(4)[1]) * 2));
                darkRowSeekBar.setProgress((int) (customData.get(4)[2]));
                darkLSeekBar.setProgress((int) ((customData.get(4)[6]) * 2));

                // Heal uses key 5 and, like the other groups, turns a positive fraction back into
                // slider progress.
                if (customData.get(5)[0] > 0d) {
                    healCheckBox.setChecked(false);
                    healSeekBar.setProgress((int) Math.round((customData.get(5)[0]) * 100d) - 1);
                } else
                    healCheckBox.setChecked(true);
                // Heal has no TPA or L bar, so only index 2 is restored besides the fraction.
                healRowSeekBar.setProgress((int) ((customData.get(5)[2])));

                // Returns the positions of the leaders stored in the profile; each must be a valid
                // index into toggleButtons or the lookup below throws.
                int[] leaderIndices = MultiplierUtil.parseLeaderIndices(profileKey, data);
                // Every toggle is cleared first, so only the stored leaders end up checked
                // whatever the layout default is.
                for (int a = 0; a < 104; a++)
                    toggleButtons[a].setChecked(false);
                for (int value : leaderIndices) {
                    toggleButtons[value].setChecked(true);
                }
            }
        }

        // Validates the name, turns the form back into multiplier arrays and writes the profile,
        // then closes the screen only on success.
        findViewById(R.id.custom_profiles_layout_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The typed name is used as is, without trimming, so a name of spaces counts as
                // non-empty.
                String name = nameEdit.getText().toString();

                // An empty name shows a message and keeps the screen open with its edits.
                if (name.equals("")) {
                    Toast.makeText(getApplicationContext(), R.string.profiles_custom_name_missing, Toast.LENGTH_SHORT).show();
                } else {
                    String fullName = "cps_" + name;
                    // Empty when no profile is stored under the new key, which is the condition
                    // that allows the name.
                    String fullNameData = prefs.getString(fullName, "");
                    // Rejected when creating a profile, or renaming one, under a key that already
                    // holds data. Saving under an unchanged name is allowed.
                    if (!fullName.equals(originalName) && !fullNameData.equals(""))
                        Toast.makeText(getApplicationContext(), R.string.profiles_custom_name_already_used, Toast.LENGTH_SHORT).show();
                    else {
                        // Starts from MultiplierUtil's default arrays; indices this screen does
                        // not set keep whatever createMultipliers put there.
                        SparseArray<double[]> customData = MultiplierUtil.createMultipliers();
                        // A ticked box stores 0, the value the loader reads as switched off.
                        // Otherwise progress 49 gives (49 + 1) / 100 = 0.50.
                        customData.get(0)[0] = fireCheckBox.isChecked() ? 0 : ((double) fireSeekBar.getProgress() + 1d) / 100d;
                        // Progress 3 is stored as 1.5, the value the TPA label showed.
                        customData.get(0)[1] = (double) fireTpaSeekBar.getProgress() / 2d;
                        // Row is stored as the raw progress, for example 2 becomes 2.0.
                        customData.get(0)[2] = fireRowSeekBar.getProgress();
                        // L uses the same half step as TPA and goes to index 6.
                        customData.get(0)[6] = (double) fireLSeekBar.getProgress() / 2d;

                        customData.get(1)[0] = waterCheckBox.isChecked() ? 0 : ((double) waterSeekBar.getProgress() + 1d) / 100d;
                        customData.get(1)[1] = (double) waterTpaSeekBar.getProgress() / 2d;
                        customData.get(1)[2] = waterRowSeekBar.getProgress();
                        customData.get(1)[6] = (double) waterLSeekBar.getProgress() / 2d;

                        customData.get(2)[0] = woodCheckBox.isChecked() ? 0 : ((double) woodSeekBar.getProgress() + 1d) / 100d;
                        customData.get(2)[1] = (double) woodTpaSeekBar.getProgress() / 2d;
                        customData.get(2)[2] = woodRowSeekBar.getProgress();
                        customData.get(2)[6] = (double) woodLSeekBar.getProgress() / 2d;

                        customData.get(3)[0] = lightCheckBox.isChecked() ? 0 : ((double) lightSeekBar.getProgress() + 1d) / 100d;
                        customData.get(3)[1] = (double) lightTpaSeekBar.getProgress() / 2d;
                        customData.get(3)[2] = lightRowSeekBar.getProgress();
                        customData.get(3)[6] = (double) lightLSeekBar.getProgress() / 2d;

                        customData.get(4)[0] = darkCheckBox.isChecked() ? 0 : ((double) darkSeekBar.getProgress() + 1d) / 100d;
                        customData.get(4)[1] = (double) darkTpaSeekBar.getProgress() / 2d;
                        customData.get(4)[2] = darkRowSeekBar.getProgress();
                        customData.get(4)[6] = (double) darkLSeekBar.getProgress() / 2d;

                        // Heal writes only the fraction and the row count, matching the indices
                        // the loader reads for key 5.
                        customData.get(5)[0] = healCheckBox.isChecked() ? 0 : ((double) healSeekBar.getProgress() + 1d) / 100d;
                        customData.get(5)[2] = healRowSeekBar.getProgress();

                        // No original key means a new profile: its key is added to the set and its
                        // data written.
                        if (originalName.equals("")) {
                            SharedPreferences.Editor editor = prefs.edit();
                            // Copied into a new HashSet because the set returned by getStringSet
                            // must not be changed in place.
                            Set<String> customProfiles = new HashSet<>(prefs.getStringSet("standardCustomProfiles", new HashSet<String>()));
                            customProfiles.add(fullName);
                            // serializeProfile receives the toggles themselves, so their array
                            // order decides which leader indices are stored.
                            editor.putString(fullName, MultiplierUtil.serializeProfile(customData, toggleButtons));
                            editor.putStringSet("standardCustomProfiles", customProfiles);
                            // apply updates the in-memory preferences at once and writes to disk
                            // in the background, so finishing right after does not lose the
                            // change.
                            editor.apply();

                            // The message uses the name without prefix.
                            Toast.makeText(getApplicationContext(), getString(R.string.profiles_custom_created, name), Toast.LENGTH_SHORT).show();
                        } else {
                            // The name is unchanged (a rename onto another existing key was
                            // rejected above), so the profile is overwritten in place, even when
                            // its key held no data yet.
                            if (fullName.equals(originalName)) {
                                // Adding the key again keeps the set complete even when the edited
                                // profile was missing from it; adding a present key leaves the set
                                // unchanged.
                                SharedPreferences.Editor editor = prefs.edit();
                                Set<String> customProfiles = new HashSet<>(prefs.getStringSet("standardCustomProfiles", new HashSet<String>()));
                                customProfiles.add(fullName);
                                editor.putString(fullName, MultiplierUtil.serializeProfile(customData, toggleButtons));
                                editor.putStringSet("standardCustomProfiles", customProfiles);
                                editor.apply();

                                Toast.makeText(getApplicationContext(), getString(R.string.profiles_custom_updated_1, name), Toast.LENGTH_SHORT).show();
                            } else {
                                // Rename: the new key was found free above, so the data moves to
                                // it and the old key leaves both the stored data and the profile
                                // set in one edit.
                                SharedPreferences.Editor editor = prefs.edit();
                                Set<String> customProfiles = new HashSet<>(prefs.getStringSet("standardCustomProfiles", new HashSet<String>()));
                                customProfiles.add(fullName);
                                customProfiles.remove(originalName);
                                editor.putString(fullName, MultiplierUtil.serializeProfile(customData, toggleButtons));
                                // Without this, the old profile's data would stay stored under its
                                // key after it has left the set.
                                editor.remove(originalName);
                                editor.putStringSet("standardCustomProfiles", customProfiles);
                                editor.apply();

                                // Strips the prefix from the old key to name both profiles;
                                // originalName is at least four characters here because it is
                                // non-empty and was built with the prefix.
                                Toast.makeText(getApplicationContext(), getString(R.string.profiles_custom_updated_2, name, originalName.substring(4)), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Reached only after one of the three writes; both rejection paths keep
                        // the screen open.
                        finish();
                    }

                }

            }
        });


    }
}
