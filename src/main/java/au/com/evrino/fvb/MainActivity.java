/*
 * Computes one distance value from the wheel diameter, jig distance, angle and thickness typed
 * into four fields, plus the choices in two radio groups and a switch, and shows it with two
 * decimals. Text watchers parse each field into a double field and store the raw text in
 * SharedPreferences. The radio and switch listeners store their state and rerun calculate once
 * validateTF accepts all four fields. onCreate attaches the listeners before readPreferences
 * restores stored values, so restoring also refreshes the double fields. Nothing is computed until
 * the PIN dialog reports success through onOk; after that the unlocked flag is stored and read
 * again on later starts.
 */
package au.com.evrino.fvb;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class MainActivity extends AppCompatActivity implements PinListener{
    private EditText diameterET, distanceET, angleET, thicknessET, adhocET;
    private TextView resultTV;
    /**
     * These hold numeric copies of the text fields. The watchers in setTextListeners keep them
     * current and set one to 0 when its text does not parse. calculate recomputes both constants
     * through updateSettings before each use.
     */
    private double diameter=0, distance=0, angle=0, constantVertical=0, constantHorizontal=0, adhoc=0, thickness=0;
    private RadioGroup fvbRadioGroup, radioGroup;
    private Switch switcher;
    /**
     * This is the unlocked flag, and calculate does nothing while it is false. readPreferences
     * sets it from the stored preference, and onOk sets it to true.
     */
    Boolean isPin=false;
    /**
     * The dialog is created on the first locked call to calculateOnClick and reused after that.
     */
    DialogPin dialogPin;
    SharedPreferences mSettings;
    /**
     * This names the private preferences file. The keys below hold field text as strings, radio
     * button ids as ints, the switch as "on" or "off" and the unlock flag as a boolean.
     */
    public static final String APP_PREFERENCES = "mysettings";
    public static final String APP_PREFERENCES_PIN = "APP_PREFERENCES_PIN";
    public static final String APP_PREFERENCES_SWITCHER = "Switcher";
    public static final String APP_PREFERENCES_DIAMETER = "Diameter";
    public static final String APP_PREFERENCES_DISTANCE = "Distance";
    public static final String APP_PREFERENCES_ANGLE = "Angle";
    public static final String APP_PREFERENCES_TYPE = "Type";
    public static final String APP_PREFERENCES_ADHOC_TYPE = "AdhocType";
    public static final String APP_PREFERENCES_ADHOC = "Adhoc";
    public static final String APP_PREFERENCES_Blade = "Blade";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The preferences are opened before any listener is attached, because every listener
        // writes to them.
        mSettings = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
        diameterET = findViewById(R.id.diameter);
        distanceET = findViewById(R.id.distance);
        angleET = findViewById(R.id.angle);
        adhocET = findViewById(R.id.adhoc);
        thicknessET = findViewById(R.id.blade);
        switcher = findViewById(R.id.switch1);
        // Toggling stores the new state, clears the old result and recalculates only when all four
        // fields parse to non-zero numbers.
        switcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    Log.d("You are :", "Checked");
                    writePreference("on", APP_PREFERENCES_SWITCHER);
                } else {
                    Log.d("You are :", " Not Checked");
                    writePreference("off", APP_PREFERENCES_SWITCHER);
                }
                resultTV.setText("");
                if (validateTF())
                    calculate();
            }
        });
        // This runs before setTextListeners, so its setText calls reach no watcher. A watcher
        // would dereference resultTV, which is only assigned below. For the same reason the
        // numeric fields are set directly here.
        initStartPoint();
        setTextListeners();
        resultTV = findViewById(R.id.result);
        radioGroup = findViewById(R.id.radioGroup);
        // The listener sets the constants for the chosen button, but calculate replaces them
        // through updateSettings. The checked id is stored so that readPreferences can restore the
        // selection.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is the RadioButton selected
                if (checkedId == R.id.tormek8) {
                    constantVertical = 28.8;
                    constantHorizontal = 49.8;
                } else if (checkedId == R.id.tormek7) {
                    constantVertical = 29.5;
                    constantHorizontal = 50.8;
                } else if (checkedId == R.id.tormek4) {
                    constantVertical = 19.75;
                    constantHorizontal = 49.0;
                } else {
                    constantVertical = 29.4;
                    constantHorizontal = 47.8;
                }
                writeIntPreference(checkedId, APP_PREFERENCES_TYPE);
                resultTV.setText("");
                if (validateTF())
                    calculate();
            }
        });
        fvbRadioGroup = findViewById(R.id.radioGroup2);
        // The adhoc field can be edited only while the ad_hoc button is checked. Its value is
        // added into constantHorizontal in updateSettings.
        fvbRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is the RadioButton selected
                if(checkedId==R.id.ad_hoc)
                    adhocET.setEnabled(true);
                else
                    adhocET.setEnabled(false);
                writeIntPreference(checkedId, APP_PREFERENCES_ADHOC_TYPE);
                resultTV.setText("");
                if (validateTF())
                    calculate();
            }
        });
        // Restoring fires the watchers and listeners above, so the numeric fields match the
        // restored text. Their calculate calls return early, because isPin is loaded only at the
        // end of readPreferences.
        readPreferences();
        setupUI(findViewById(R.id.parent));
        resultTV.setText("");
        // This is the first calculation that can show a result, since isPin is now loaded. It
        // still runs only if all four fields hold non-zero numbers.
        if (validateTF())
            calculate();
    }
    /**
     * Any exception is swallowed, for example when no view has focus and getCurrentFocus returns
     * null.
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }
    }
    /**
     * Walks the view tree depth first from the given root. Each view that is not an EditText hides
     * the keyboard on touch and returns false, so the touch still reaches its normal handling.
     */
    public void setupUI(View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(MainActivity.this);
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }
    private void initStartPoint() {
        diameter = 215;
        distance = 140;
        angle = 12.;
        constantVertical = 28.8;
        constantHorizontal = 49.8;
        diameterET.setText(String.format(Locale.US, "%.1f", diameter));
        distanceET.setText(String.format(Locale.US, "%.1f", distance));
        angleET.setText(String.format(Locale.US, "%.1f", angle));
    }
    /**
     * The selected button of radioGroup fixes constantVertical. The selected button of
     * fvbRadioGroup picks one of two fixed constantHorizontal values, or, for any other button,
     * the adhoc value plus an offset that depends on the first group. Example: the first-tested id
     * of radioGroup with ad_hoc checked and adhoc 10 gives 10 + 118.7 = 128.7.
     */
    private void updateSettings() {
        RadioButton rtop = findViewById(radioGroup.getCheckedRadioButtonId());
        RadioButton rbop = findViewById(fvbRadioGroup.getCheckedRadioButtonId());
        if (rtop.getId() == R.id.tormek8) {
            constantVertical = 48.7;
            if (rbop.getId() == R.id.fvb_knives) {
                constantHorizontal = 144.9;
            } else if (rbop.getId() == R.id.fvb_cleavers) {
                constantHorizontal = 201.4;
            } else {
                constantHorizontal = adhoc + 118.7;
            }
        } else if (rtop.getId() == R.id.tormek7) {
            constantVertical = 51.0;
            if (rbop.getId() == R.id.fvb_knives) {
                constantHorizontal = 140.0;
            } else if (rbop.getId() == R.id.fvb_cleavers) {
                constantHorizontal = 199.0;
            } else {
                constantHorizontal = adhoc + 117.1;
            }
        } else if (rtop.getId() == R.id.tormek4) {
            constantVertical = 39.5;
            if (rbop.getId() == R.id.fvb_knives) {
                constantHorizontal = 120.3;
            } else if (rbop.getId() == R.id.fvb_cleavers) {
                constantHorizontal = 188.0;
            } else {
                constantHorizontal = adhoc + 105.3;
            }
        } else {
            constantVertical = 52.0;
            if (rbop.getId() == R.id.fvb_knives) {
                constantHorizontal = 163.0;
            } else if (rbop.getId() == R.id.fvb_cleavers) {
                constantHorizontal = 214.5;
            } else {
                constantHorizontal = adhoc + 129.0;
            }
        }
    }
    /**
     * The geometry is two triangles: the law of cosines gives the side opposite gamma from A and
     * B, and Pythagoras removes constantHorizontal from it before constantVertical is subtracted.
     * Example with diameter 215, distance 140, angle 12, thickness 2, switch off and the
     * first-tested id in each group: A 107.5, B 134, D -1 so alpha 11, E 1, C about 5.14, B about
     * 128.86, F about 12450, result about 111.58 - 48.7 = 62.88.
     */
    private void calculate() {
        if(isPin==false) return;
        // Both constants are recomputed here from the current selections, replacing whatever the
        // listeners or initStartPoint set.
        updateSettings();
        resultTV.setText("");
        if (!validateInputParameters())
            return;
        double A = diameter / 2;
        double B = distance - 6;
        double alpha = angle;
        double W = thickness;
        double D = 0;
        // With the switch off, the angle is reduced by a step that depends on the thickness and on
        // the radioGroup choice. Blades under 1.4 get the largest step, 1.4 to 2.5 a middle one
        // and above 2.5 the smallest. With the switch on, D stays 0.
        if (!switcher.isChecked()) {
            RadioButton rtop = findViewById(radioGroup.getCheckedRadioButtonId());
            if (rtop.getId() == R.id.tormek8) {
                if (W < 1.4)
                    D = -1.75;
                else if (W >= 1.4 && W <= 2.5)
                    D = -1.0;
                else if (W > 2.5)
                    D = -0.5;
            } else if (rtop.getId() == R.id.tormek4) {
                // For this id only blades under 1.4 ground at 18 or less are adjusted; every other
                // case keeps D at 0.
                if (W < 1.4 && alpha <= 18)
                    D = -0.5;
            } else {
                if (W < 1.4)
                    D = -2;
                else if (W >= 1.4 && W <= 2.5)
                    D = -1;
                else if (W > 2.5)
                    D = -0.5;
            }
        }
        alpha += D;
        // 3.1415 is used as pi, so these radians differ slightly from Math.toRadians.
        double toRadians = alpha * 3.1415 / 180;
        double gamma = (alpha + 90) * 3.1415 / 180;
        // With the switch on the thickness is used as entered, otherwise half of it
        double E = thickness;
        if (!switcher.isChecked())
            E = thickness / 2;
        // C is the horizontal offset of thickness E at the adjusted angle, taken as a positive
        // amount that shortens B. For example, E 1 at 11 degrees gives about 5.14.
        double C = E / Math.tan(toRadians);
        if (C < 0)
            C = -C;
        B = B - C;
        // A negative F means constantHorizontal is longer than the side from the law of cosines,
        // so no real square root exists. The user is warned instead of shown a result.
        double F = B * B + A * A - 2 * B * A * Math.cos(gamma) - constantHorizontal * constantHorizontal;
        if (F < 0) {
            Toast toast = Toast.makeText(getApplicationContext(), "Knife Jig Distance or Wheel Diameter is invalid", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        try {
            double ret = (Math.sqrt(F) - constantVertical);
            // The %.2f format uses the default locale, unlike the Locale.US formatting used in
            // initStartPoint.
            resultTV.setText(String.format("%.2f", ret));
        } catch (Exception e) {
            resultTV.setText("");
        }
    }
    /**
     * The method takes a View, which is the signature of a click handler. While locked, it shows
     * the PIN dialog and creates it only once. Once unlocked, it calculates and dismisses any
     * dialog it still holds.
     */
    public void calculateOnClick(View v){
        if(!isPin){
            if (dialogPin == null){
                dialogPin = new DialogPin(this, this);
                }
            if (!dialogPin.isShowing()) {
                //отображаем его
                dialogPin.show();
            }
        }else {
            calculate();
            // закрываем диалог
            if (dialogPin != null) {
                dialogPin.dismiss();
            }
        }
    }

    /**
     * Each numeric watcher clears the shown result on every keystroke and, after the change,
     * parses the text into its field. Text that does not parse, such as an empty field, sets the
     * field to 0 and leaves the stored preference at its last parsable value. The watchers never
     * recalculate themselves; that is done by the thickness Done action, the radio groups, the
     * switch and calculateOnClick.
     */
    private void setTextListeners() {
        adhocET.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                resultTV.setText("");
            }
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    adhoc = Double.parseDouble(s.toString());
                    // The raw text is stored rather than the parsed number, so readPreferences
                    // restores exactly what was typed.
                    writePreference(s.toString(), APP_PREFERENCES_ADHOC);
                } catch (Exception e) {
                    adhoc = 0;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });

        diameterET.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                resultTV.setText("");
            }
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    diameter = Double.parseDouble(s.toString());
                    writePreference(s.toString(), APP_PREFERENCES_DIAMETER);
                } catch (Exception e) {
                    diameter = 0;
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });
        distanceET.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                resultTV.setText("");
            }
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    distance = Double.parseDouble(s.toString());
                    writePreference(s.toString(), APP_PREFERENCES_DISTANCE);
                } catch (Exception e) {
                    distance = 0;
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });
        angleET.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                resultTV.setText("");
            }
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    angle = Double.parseDouble(s.toString());
                    writePreference(s.toString(), APP_PREFERENCES_ANGLE);
                } catch (Exception e) {
                    angle = 0;
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });
        // The Done action hides the keyboard and recalculates, and returning true consumes it.
        // Other actions fall through to default handling.
        thicknessET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // "Done" action from the soft keyboard
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                    calculate();
                    return true;
                }
                return false;
            }
        });
        thicknessET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The Done action is set on the keyboard each time the text is about to change.
                thicknessET.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                resultTV.setText("");
            }
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    thickness = Double.parseDouble(s.toString());
                    writePreference(s.toString(), APP_PREFERENCES_Blade);
                } catch (Exception e) {
                    thickness = 0;
                }
            }
        });
    }
    /**
     * This silent check runs before automatic recalculation. It returns true only when all four
     * text fields parse and none is zero; the adhoc field is not checked. Unlike
     * validateInputParameters, it reads the text instead of the numeric fields and shows no
     * message.
     */
    private Boolean validateTF() {
        try {
            Double d1 = Double.parseDouble(diameterET.getText().toString());
            Double d2 = Double.parseDouble(distanceET.getText().toString());
            Double d3 = Double.parseDouble(angleET.getText().toString());
            Double t1 = Double.parseDouble(thicknessET.getText().toString());
            if (d1 == 0 || d2 == 0 || d3 == 0 || t1 == 0)
                return false;
        } catch (Exception exc) {
            return false;
        }
        return true;
    }
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
    /**
     * Checks the numeric fields in order and stops at the first failure, showing a centered toast
     * and moving focus to that field. The accepted ranges are diameter and distance 100 to 300,
     * angle 5 to 80 and thickness 0.2 to 10. Zero or negative values get the missing-value message
     * instead of the range message.
     */
    private Boolean validateInputParameters() {
        if (diameter == 0 || diameter < 0) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    "Missing value for Wheel Diameter", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            diameterET.requestFocus();
            return false;
        }
        if (diameter < 100 || diameter > 300) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    "Wheel Diameter outside of valid limits", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            diameterET.requestFocus();
            return false;
        }
        if (distance == 0 || distance < 0) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    "Missing value for the Jig Distance", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            distanceET.requestFocus();
            return false;
        }
        if (distance < 100 || distance > 300) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    "Jig Projection outside of valid limits", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            distanceET.requestFocus();
            return false;
        }
        if (angle == 0 || angle < 0) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    "Missing value for Grinding Angle", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            angleET.requestFocus();
            return false;
        }
        if (angle < 5 || angle > 80) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    "Angle outside of valid limits", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            angleET.requestFocus();
            return false;
        }
        if (thickness == 0 || thickness < 0) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    "Missing value for Thickness", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            thicknessET.requestFocus();
            return false;
        }
        if (thickness < 0.2) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    "Thickness outside of valid limits", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            thicknessET.requestFocus();
            return false;
        }
        if (thickness > 10) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    "Thickness outside of valid limits", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            thicknessET.requestFocus();
            return false;
        }
        return true;
    }
    /**
     * apply writes in the background. The three writers differ only in value type, so each key
     * must be read with the matching getter.
     */
    private void writePreference(String value, String APP_PREFERENCE){
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(APP_PREFERENCE, value);
        editor.apply();
    }
    private void writeIntPreference(int value, String APP_PREFERENCE){
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(APP_PREFERENCE, value);
        editor.apply();
    }
    private void writeBoolPreference(boolean value, String APP_PREFERENCE){
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean(APP_PREFERENCE, value);
        editor.apply();
    }
    /**
     * Each stored value is restored only when its key exists. On a first start the values from
     * initStartPoint remain, and thickness stays empty.
     */
    private void readPreferences(){
        if(mSettings.contains(APP_PREFERENCES_DIAMETER))
            diameterET.setText(mSettings.getString(APP_PREFERENCES_DIAMETER, "250"));
        if(mSettings.contains(APP_PREFERENCES_DISTANCE))
            distanceET.setText(mSettings.getString(APP_PREFERENCES_DISTANCE, "140"));
        if(mSettings.contains(APP_PREFERENCES_ANGLE))
            angleET.setText(mSettings.getString(APP_PREFERENCES_ANGLE, "15"));
        // View ids change between builds, so a stored id that no button of its group has is skipped.
        if(mSettings.contains(APP_PREFERENCES_TYPE)
                && radioGroup.findViewById(mSettings.getInt(APP_PREFERENCES_TYPE, 0)) instanceof RadioButton)
            radioGroup.check(mSettings.getInt(APP_PREFERENCES_TYPE, 0));
        if(mSettings.contains(APP_PREFERENCES_ADHOC_TYPE)
                && fvbRadioGroup.findViewById(mSettings.getInt(APP_PREFERENCES_ADHOC_TYPE, 0)) instanceof RadioButton) {
            fvbRadioGroup.check(mSettings.getInt(APP_PREFERENCES_ADHOC_TYPE, 0));
            // The stored id matches a button in the group, which the checked button lookup needs.
            RadioButton rbop = findViewById(fvbRadioGroup.getCheckedRadioButtonId());
            if (rbop.getId() != R.id.ad_hoc)
                adhocET.setEnabled(false);
            else
                adhocET.setEnabled(true);
        }
        if(mSettings.contains(APP_PREFERENCES_ADHOC))
            adhocET.setText(mSettings.getString(APP_PREFERENCES_ADHOC, "12"));
        if(mSettings.contains(APP_PREFERENCES_Blade))
            thicknessET.setText(mSettings.getString(APP_PREFERENCES_Blade, ""));
        // Only "on" changes the switch, because it starts unchecked. Checking it fires its
        // listener, which stores "on" again.
        if(mSettings.contains(APP_PREFERENCES_SWITCHER)){
            if (mSettings.getString(APP_PREFERENCES_SWITCHER, "off").equals("on") )
                switcher.setChecked(true);
        }
        // This is read last, so the calculate calls triggered by the restores above still see the
        // locked state.
        isPin = mSettings.getBoolean(APP_PREFERENCES_PIN, false);
    }
    /**
     * This callback is passed to DialogPin in calculateOnClick. A null or false argument leaves
     * the activity locked. On success the flag is stored, so later starts unlock through
     * readPreferences, and then the result is computed.
     */
    @Override
    public void onOk(Boolean isPinCorrect) {
        if (!Boolean.TRUE.equals(isPinCorrect))
            return;
        isPin = true;
        writeBoolPreference(true, APP_PREFERENCES_PIN);
        calculate();
    }

}
