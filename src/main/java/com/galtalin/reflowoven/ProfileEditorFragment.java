/*
 * Edits one reflow profile held as a byte row obtained from MainActivity. Bytes 1 to 4 hold the
 * pre-heat, soak, reflow and cool-down temperatures, each stored as temperature minus START_TEMP.
 * Bytes 5 to 8 hold the four stage times, byte 9 holds the marker, and the bytes from index 10
 * onward hold the profile name. onStart fetches the row and fills the name field; onResume pushes
 * the row back to the activity and binds each NumberPicker to its byte. Every picker change writes
 * its byte and resends the whole row through sendIt, and temperature pickers that would break the
 * stage order are clamped to a neighbouring stage's value.
 */
package com.galtalin.reflowoven;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

public class ProfileEditorFragment extends Fragment {

    /**
     * Stored temperature bytes are offsets from this value and are read unsigned. A picker value
     * of 200 is stored as 151, which is -105 as a signed byte, and (151 & 0xff) + 49 gives 200
     * back, so the stored temperatures can cover 49 to 304.
     */
    private final int START_TEMP = 49;          // Add this to temperature settings

    private View view;

    private NumberPicker preHeat, preHeatTime, soak, soakTime, reflow, reflowTime, coolDown, coolDownTime, marker;

    /**
     * Holds the profile row shared with MainActivity. onStart replaces it with the activity's row,
     * which may be null; in that case onResume leaves the pickers unset.
     */
    private byte[] rowByte = new byte[20];

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_profile_editor, container, false);

        preHeat         = view.findViewById(R.id.pre_heat);
        preHeatTime     = view.findViewById(R.id.pre_heat_time);
        soak            = view.findViewById(R.id.soak);
        soakTime        = view.findViewById(R.id.soak_time);
        reflow          = view.findViewById(R.id.reflow);
        reflowTime      = view.findViewById(R.id.reflow_time);
        coolDown        = view.findViewById(R.id.cool_down);
        coolDownTime    = view.findViewById(R.id.cool_down_time);
        marker          = view.findViewById(R.id.marker);

        return view;
    }

    /**
     * Shows the saved profile name and handles edits of the name
     */
    @Override
    public void onStart() {
        super.onStart();
        rowByte = ((MainActivity)getActivity()).getProfileRowData();        // Sent from MainActivity, display saved profile when editor shows

        // Only the bytes from index 10 onward form the name, and each byte becomes one char. A
        // 20-byte row therefore gives a 10-character string, with any zero bytes kept as chars.
        StringBuilder editorString = new StringBuilder();

        if(rowByte != null)
            for (int i = 10; i < rowByte.length; i++)
                editorString.append((char)rowByte[i]);

        EditText editText = view.findViewById(R.id.profile_edit_text);
        editText.setText(editorString);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Other editor actions are not handled here.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Each char is cast to a byte, which keeps only its low 8 bits, so the array
                    // sent to the activity has one byte per character typed.
                    byte[] setName = new byte[v.getText().length()];

                    for(int i = 0; i < v.getText().length(); i++)
                        setName[i] = (byte)v.getText().charAt(i);

                    ((MainActivity)getActivity()).setName(setName);

                  // Hide keyboard
                    v.clearFocus();
                    hideKeyboard(getActivity(), v);

                    // Returning true consumes the Done action, so the default Done handling does
                    // not also run.
                    handled = true;
                }

                return handled;
            }
        });

    }

    /**
     * Hides the onscreen keyboard
     */
    private void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of the edited view, and flag 0 hides the keyboard however it was
        // shown.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Updates the profile with the values received from the parent
     */
    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity)getActivity()).updateProfile(rowByte);

        if(rowByte != null) {


            preHeat.setMaxValue(200);
            preHeat.setMinValue(50);
            // The range is set before the value so the value stays within 50 to 200. Wrapping is
            // turned off so the wheel cannot jump from the maximum to the minimum.
            preHeat.setValue((rowByte[1] & 0xff) + START_TEMP);
            preHeat.setWrapSelectorWheel(false);

            // Listeners are reattached on each resume, and each one replaces the previous
            // listener.
            preHeat.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // Pre-heat must stay strictly below soak. Example: a soak byte of 101 means
                    // 150; choosing 150 or more copies byte 101 into pre-heat and shows 150 again,
                    // while 149 is stored as 100.
                    if (newVal < (rowByte[2] & 0xff) + START_TEMP) {
                        rowByte[1] = (byte) (newVal - START_TEMP);                          // Save new value if less than the soak temp
                        sendIt();
                    } else {
                        rowByte[1] = rowByte[2];                                            // If it's not less, set to soak temp
                        preHeat.setValue((rowByte[1] & 0xff) + START_TEMP);                 // Display the soak temp in pre heat picker
                        sendIt();
                    }
                }
            });


            soak.setMaxValue(250);
            soak.setMinValue(50);
            soak.setValue((rowByte[2] & 0xff) + START_TEMP);
            soak.setWrapSelectorWheel(false);

            soak.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // Soak is accepted between pre-heat and reflow inclusive. Above reflow it
                    // takes the reflow byte, and below pre-heat it takes the pre-heat byte.
                    if(newVal <= (rowByte[3] & 0xff) + START_TEMP && newVal >= (rowByte[1] & 0xff) + START_TEMP) {
                        rowByte[2] = (byte)(newVal - START_TEMP);
                        sendIt();
                    } else if(newVal > (rowByte[3] & 0xff) + START_TEMP){
                        rowByte[2] = rowByte[3];
                        soak.setValue((rowByte[2] & 0xff) + START_TEMP);
                        sendIt();
                    } else if(newVal < (rowByte[1] & 0xff) + START_TEMP) {
                        rowByte[2] = rowByte[1];
                        soak.setValue((rowByte[2] & 0xff) + START_TEMP);
                        sendIt();
                    }
                }
            });


            reflow.setMaxValue(260);
            reflow.setMinValue(50);
            reflow.setValue((rowByte[3] & 0xff) + START_TEMP);
            reflow.setWrapSelectorWheel(false);

            reflow.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // Reflow is accepted only at or above both soak and cool-down. Below soak it
                    // copies soak; otherwise it copies cool-down. Example: with soak at 150 and
                    // cool-down at 180, choosing 160 becomes 180.
                    if(newVal >= (rowByte[2] & 0xff) + START_TEMP && newVal <= reflow.getMaxValue() && newVal >= (rowByte[4] & 0xff) + START_TEMP) {
                        rowByte[3] = (byte)(newVal - START_TEMP);
                        sendIt();
                    } else if(newVal < (rowByte[2] & 0xff) + START_TEMP){
                        rowByte[3] = rowByte[2];
                        reflow.setValue((rowByte[3] & 0xff) + START_TEMP);
                        sendIt();
                    } else if(newVal < (rowByte[4] & 0xff) + START_TEMP) {
                        rowByte[3] = rowByte[4];
                        reflow.setValue((rowByte[3] & 0xff) + START_TEMP);
                        sendIt();
                    }
                }
            });

            coolDown.setMaxValue(250);
            coolDown.setMinValue(49);
            coolDown.setValue((rowByte[4] & 0xff) + START_TEMP);
            coolDown.setWrapSelectorWheel(false);

            coolDown.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // Cool-down stays below reflow. A value at or above reflow is replaced with
                    // the reflow value.
                    if(newVal < (rowByte[3] & 0xff) + START_TEMP) {
                        rowByte[4] = (byte)(newVal - START_TEMP);
                        sendIt();
                    } else if(newVal >= (rowByte[3] & 0xff) + START_TEMP){
                        rowByte[4] = rowByte[3];
                        coolDown.setValue((rowByte[4] & 0xff) + START_TEMP);
                        sendIt();
                    }
                }
            });


            preHeatTime.setMaxValue(250);
            preHeatTime.setMinValue(10);
            // Times are stored as raw values rather than offsets, and are read unsigned so that
            // values up to 250 survive the byte cast.
            preHeatTime.setValue(rowByte[5] & 0xff);
            preHeatTime.setWrapSelectorWheel(false);

            preHeatTime.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // The byte cast keeps the low 8 bits, and the picker's maximum of 250 still
                    // fits when read back unsigned.
                    rowByte[5] = (byte)newVal;
                    sendIt();
                }
            });


            soakTime.setMaxValue(250);
            soakTime.setMinValue(10);
            soakTime.setValue(rowByte[6] & 0xff);
            soakTime.setWrapSelectorWheel(false);

            soakTime.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    rowByte[6] = (byte)newVal;
                    sendIt();
                }
            });


            reflowTime.setMaxValue(250);
            reflowTime.setMinValue(10);
            reflowTime.setValue(rowByte[7] & 0xff);
            reflowTime.setWrapSelectorWheel(false);

            reflowTime.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    rowByte[7] = (byte)newVal;
                    sendIt();
                }
            });


            coolDownTime.setMaxValue(250);
            coolDownTime.setMinValue(10);
            coolDownTime.setValue(rowByte[8] & 0xff);
            coolDownTime.setWrapSelectorWheel(false);

            coolDownTime.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    rowByte[8] = (byte)newVal;
                    sendIt();
                }
            });


            marker.setMaxValue(250);
            marker.setMinValue(49);
            // The marker is stored raw like the times, without the START_TEMP offset.
            marker.setValue(rowByte[9] & 0xff);
            marker.setWrapSelectorWheel(false);

            marker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    rowByte[9] = (byte)newVal;
                    sendIt();
                }
            });
        }
    }

    /**
     * For sending the new value back to the parent
     */
    private void sendIt() {
        ((MainActivity)getActivity()).updateProfile(rowByte);
    }
}
