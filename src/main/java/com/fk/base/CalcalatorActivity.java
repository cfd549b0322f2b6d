/*
 * A valve calculator screen. From inlet and outlet pressure, the medium's specific gravity, a
 * temperature (gas only) and either a flow rate or a Cv value, it computes whichever of Cv or flow
 * rate is missing and shows it in tvResult. onCreate binds the views, fills the unit and medium
 * lists through initData, and wires click handlers that all read and write the shared cur_*
 * fields. Tapping a unit row sets cur_pick_type, loads the matching list into the scroll picker
 * and calls showPop; the done button or a list tap then writes the chosen index back into the
 * field for that type and updates the row's label. The calculate handler converts each input to
 * psia, Rankine-scale degrees and gpm or scfm, validates them in a fixed order, applies the liquid
 * or gas formula, and converts a flow result to the chosen unit.
 */
package com.fk.base;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fk.base.view.PopupWindowFromBottom;
import com.pickerscrollview.bean.Pickers;
import com.pickerscrollview.views.PickerScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * All calculator state lives in plain fields shared by the anonymous handlers and the inner
 * adapter, so any handler's outcome depends on which picker or mode buttons were pressed before
 * it.
 */
public class CalcalatorActivity extends BaseActivity {
    LinearLayout llInletPressure, llOutletPressure, llTemperature, llSystemMedium, llFlowRate, llFlowUnit, llCalcalator;
    TextView tvInletPressure, tvOutletPressure, tvTemperature, tvSystemMedium, tvFlowRate, tvFlowUnit, tvResult;
    EditText etInletPressure, etOutletPressure, etTemperature, etSystemMedium, etFlowRate, etCV;
    RelativeLayout rlTemperature, rlFlowRate, rlCV;
    /**
     * These act as radio-style indicators: round_one marks the selected option of each pair and
     * round_two the other.
     */
    ImageView ivCV, ivFLOW, ivLiquid, ivGas;
    /**
     * Which row opened the picker: 0 inlet pressure, 1 outlet pressure, 2 temperature, 3 system
     * medium, 4 flow rate input unit, 5 flow rate result unit. SelectAdapter and both apply
     * handlers branch on it, so it must be set before showPop.
     */
    int cur_pick_type;
    /**
     * Index into list_pressure. It starts at 0, so a fresh screen treats pressures as psia until
     * another unit is picked.
     */
    int cur_inlet_pressure_unit;
    int cur_outlet_pressure_unit;
    /**
     * Index into list_temperature: 0 Fahrenheit, 1 Centigrade, 2 Kelvin; it starts at Fahrenheit.
     */
    int cur_temperature_unit;
    /**
     * Index into list_medium_liquid or list_medium_gas, whichever cur_medium_type selects. It is
     * reset to 0 whenever the medium type changes.
     */
    int cur_system_medium_unit;
    /**
     * Unit of the typed flow rate, indexing list_flow_rate_liquid (0..4) or list_flow_rate_gas
     * (0..3) depending on the medium type.
     */
    int cur_flow_rate_unit;
    /**
     * Unit for a computed flow rate. It indexes the same lists as cur_flow_rate_unit but is chosen
     * separately.
     */
    int cur_flow_rate_result_unit;
    /**
     * 1 means compute Cv from a flow rate; 2 means compute a flow rate from Cv.
     */
    int cur_calulation_type;
    /**
     * 1 is liquid and 2 is gas; initData starts with gas.
     */
    int cur_medium_type;
    List<String> list_pressure = new ArrayList<>();
    List<String> list_temperature = new ArrayList<>();
    List<String> list_medium_liquid = new ArrayList<>();
    /**
     * Parallel to list_medium_liquid: the entry at the same index is that liquid's specific
     * gravity as text, copied into etSystemMedium when the liquid is chosen.
     */
    List<String> list_medium_liquid_value = new ArrayList<>();
    List<String> list_medium_gas = new ArrayList<>();
    /**
     * Parallel to list_medium_gas in the same way, holding each gas's gravity as text.
     */
    List<String> list_medium_gas_value = new ArrayList<>();
    List<String> list_flow_rate_gas = new ArrayList<>();
    List<String> list_flow_rate_liquid = new ArrayList<>();
    /**
     * The last row chosen in either picker. It persists between pickings, so when the done button
     * gets no parsable selection, the previous row is applied again.
     */
    int cur_pick_selected_row;
    /**
     * The popup holds both a ListView driven by SelectAdapter and a PickerScrollView. Tapping a
     * list row applies it at once, while the done button applies the scroll picker's current
     * selection.
     */
    private ListView picker_listview;
    private LinearLayout picker;
    private Button picker_cancel, picker_done;
    private PickerScrollView pickerscrlllview;

    PopupWindowFromBottom menuWindow;
    SelectAdapter selectAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calcalator);
        // This must run before any handler or the adapter reads the lists or the default
        // calculation and medium types.
        initData();
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        llCalcalator = findViewById(R.id.llCalcalator);
        llInletPressure = findViewById(R.id.llInletPressure);
        llOutletPressure = findViewById(R.id.llOutletPressure);
        llTemperature = findViewById(R.id.llTemperature);
        llSystemMedium = findViewById(R.id.llSystemMedium);
        llFlowRate = findViewById(R.id.llFlowRate);
        llFlowUnit = findViewById(R.id.llFlowUnit);
        tvOutletPressure = findViewById(R.id.tvOutletPressure);
        tvInletPressure = findViewById(R.id.tvInletPressure);
        tvTemperature = findViewById(R.id.tvTemperature);
        tvSystemMedium = findViewById(R.id.tvSystemMedium);
        tvFlowRate = findViewById(R.id.tvFlowRate);
        tvFlowUnit = findViewById(R.id.tvFlowUnit);
        etInletPressure = findViewById(R.id.etInletPressure);
        etOutletPressure = findViewById(R.id.etOutletPressure);
        etTemperature = findViewById(R.id.etTemperature);
        etSystemMedium = findViewById(R.id.etSystemMedium);
        etFlowRate = findViewById(R.id.etFlowRate);
        etCV = findViewById(R.id.etCV);
        tvResult = findViewById(R.id.tvResult);
        rlTemperature = findViewById(R.id.rlTemperature);
        rlFlowRate = findViewById(R.id.rlFlowRate);
        rlCV = findViewById(R.id.rlCV);
        ivCV = findViewById(R.id.ivCV);
        ivFLOW = findViewById(R.id.ivFLOW);
        ivLiquid = findViewById(R.id.ivLiquid);
        ivGas = findViewById(R.id.ivGas);
        // The picker layout is inflated without a parent because it becomes the popup's content
        // rather than part of the activity layout.
        picker = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.picker_content, null);
        picker_cancel = picker.findViewById(R.id.picker_cancel);
        picker_done = picker.findViewById(R.id.picker_done);
        picker_listview = picker.findViewById(R.id.picker_listview);
        menuWindow = new PopupWindowFromBottom(this, picker);
        // Hides the llBg overlay that showPop made visible. It runs on every dismissal, including
        // cancel, done and a list tap.
        menuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                findViewById(R.id.llBg).setVisibility(View.GONE);

            }
        });
        // A single adapter instance is reused for every picker type; showPop sets it again so it
        // re-reads the current type.
        selectAdapter = new SelectAdapter(this);
        picker_listview.setAdapter(selectAdapter);
        pickerscrlllview = picker.findViewById(R.id.pickerscrlllview);

        // Cv mode shows the flow rate input and hides the Cv input, since Cv is the result here.
        findViewById(R.id.llCV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cur_calulation_type = 1;
                ivCV.setImageResource(R.mipmap.round_one);
                ivFLOW.setImageResource(R.mipmap.round_two);
                rlFlowRate.setVisibility(View.VISIBLE);
                rlCV.setVisibility(View.GONE);

            }
        });
        // Flow mode is the reverse: Cv is typed in and the flow rate becomes the result.
        findViewById(R.id.llFlow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cur_calulation_type = 2;
                ivCV.setImageResource(R.mipmap.round_two);
                ivFLOW.setImageResource(R.mipmap.round_one);
                rlFlowRate.setVisibility(View.GONE);
                rlCV.setVisibility(View.VISIBLE);

            }
        });
        // Switching to liquid hides the temperature row, because the liquid formulas never use it.
        // It also resets the medium and both flow units to index 0 with matching labels, since the
        // old indices referred to the gas lists. The gravity text equals list_medium_liquid_value
        // at index 0, so the field matches the shown medium.
        findViewById(R.id.llLiquid).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cur_medium_type = 1;
                ivLiquid.setImageResource(R.mipmap.round_one);
                ivGas.setImageResource(R.mipmap.round_two);
                rlTemperature.setVisibility(View.GONE);
                etSystemMedium.setText("0.792");
                cur_system_medium_unit = 0;
                tvSystemMedium.setText("Acetone");
                cur_flow_rate_unit = 0;
                tvFlowRate.setText("gpm");
                cur_flow_rate_result_unit = 0;
                tvFlowUnit.setText("gpm");
            }
        });
        // Switching to gas shows the temperature row and resets to the first gas and scfm. The gas
        // flow list has only four units, so keeping a liquid index of 4 would fall outside it; the
        // reset prevents that.
        findViewById(R.id.llGas).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cur_medium_type = 2;
                ivLiquid.setImageResource(R.mipmap.round_two);
                ivGas.setImageResource(R.mipmap.round_one);
                rlTemperature.setVisibility(View.VISIBLE);
                etSystemMedium.setText("0.907");
                cur_system_medium_unit = 0;
                tvSystemMedium.setText("Acethlene");
                cur_flow_rate_unit = 0;
                tvFlowRate.setText("scfm");
                cur_flow_rate_result_unit = 0;
                tvFlowUnit.setText("scfm");
            }
        });

        // Each unit row builds Pickers whose id is its row index as text. The done handler parses
        // that id back into cur_pick_selected_row, and the stored unit index is preselected.
        llInletPressure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cur_pick_type = 0;
                List<Pickers> list_nameL = new ArrayList<>();
                for (int i = 0; i < list_pressure.size(); i++) {
                    list_nameL.add(new Pickers(list_pressure.get(i), "" + i));
                }
                pickerscrlllview.setData(list_nameL);
                pickerscrlllview.setSelected(cur_inlet_pressure_unit);
                showPop();
            }
        });
        llOutletPressure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cur_pick_type = 1;
                List<Pickers> list_nameL = new ArrayList<>();
                for (int i = 0; i < list_pressure.size(); i++) {
                    list_nameL.add(new Pickers(list_pressure.get(i), "" + i));
                }
                pickerscrlllview.setData(list_nameL);
                pickerscrlllview.setSelected(cur_outlet_pressure_unit);
                showPop();
            }
        });
        llTemperature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cur_pick_type = 2;
                List<Pickers> list_nameL = new ArrayList<>();
                for (int i = 0; i < list_temperature.size(); i++) {
                    list_nameL.add(new Pickers(list_temperature.get(i), "" + i));
                }
                pickerscrlllview.setData(list_nameL);
                pickerscrlllview.setSelected(cur_temperature_unit);
                showPop();
            }
        });
        // The list is chosen by cur_medium_type. For any other value, the scroll picker keeps the
        // data it had before.
        llSystemMedium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cur_pick_type = 3;
                if (cur_medium_type == 1) {
                    List<Pickers> list_nameL = new ArrayList<>();
                    for (int i = 0; i < list_medium_liquid.size(); i++) {
                        list_nameL.add(new Pickers(list_medium_liquid.get(i), "" + i));
                    }
                    pickerscrlllview.setData(list_nameL);
                    pickerscrlllview.setSelected(cur_system_medium_unit);
                } else if (cur_medium_type == 2) {
                    List<Pickers> list_nameL = new ArrayList<>();
                    for (int i = 0; i < list_medium_gas.size(); i++) {
                        list_nameL.add(new Pickers(list_medium_gas.get(i), "" + i));
                    }
                    pickerscrlllview.setData(list_nameL);
                    pickerscrlllview.setSelected(cur_system_medium_unit);
                }
                showPop();
            }
        });
        // The flow rate input unit and the result unit below use the same per-medium lists but are
        // stored in separate indices.
        llFlowRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cur_pick_type = 4;
                if (cur_medium_type == 1) {
                    List<Pickers> list_nameL = new ArrayList<>();
                    for (int i = 0; i < list_flow_rate_liquid.size(); i++) {
                        list_nameL.add(new Pickers(list_flow_rate_liquid.get(i), "" + i));
                    }
                    pickerscrlllview.setData(list_nameL);
                    pickerscrlllview.setSelected(cur_flow_rate_unit);
                } else if (cur_medium_type == 2) {
                    List<Pickers> list_nameL = new ArrayList<>();
                    for (int i = 0; i < list_flow_rate_gas.size(); i++) {
                        list_nameL.add(new Pickers(list_flow_rate_gas.get(i), "" + i));
                    }
                    pickerscrlllview.setData(list_nameL);
                    pickerscrlllview.setSelected(cur_flow_rate_unit);
                }
                showPop();
            }
        });
        // Only the stored index differs from the flow rate row: cur_flow_rate_result_unit is
        // preselected and later updated.
        llFlowUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cur_pick_type = 5;
                if (cur_medium_type == 1) {
                    List<Pickers> list_nameL = new ArrayList<>();
                    for (int i = 0; i < list_flow_rate_liquid.size(); i++) {
                        list_nameL.add(new Pickers(list_flow_rate_liquid.get(i), "" + i));
                    }
                    pickerscrlllview.setData(list_nameL);
                    pickerscrlllview.setSelected(cur_flow_rate_result_unit);
                } else if (cur_medium_type == 2) {
                    List<Pickers> list_nameL = new ArrayList<>();
                    for (int i = 0; i < list_flow_rate_gas.size(); i++) {
                        list_nameL.add(new Pickers(list_flow_rate_gas.get(i), "" + i));
                    }
                    pickerscrlllview.setData(list_nameL);
                    pickerscrlllview.setSelected(cur_flow_rate_result_unit);
                }
                showPop();
            }
        });
        // Cancel only dismisses the popup; no unit or label changes.
        picker_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuWindow.dismiss();
            }
        });
        picker_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getSelectedPickers may return null. In that case, or if the id does not parse as
                // an integer, cur_pick_selected_row keeps its last value.
                Pickers pickers = pickerscrlllview.getSelectedPickers();
                if (pickers != null) {
                    System.out.println("pickers!=null " + pickers.getShowId());
                    try {
                        cur_pick_selected_row = Integer.parseInt(pickers.getShowId());
                    } catch (Exception e) {
                    }
                }
                // Each branch range-checks the row against the list for the current type before
                // storing it, so an out-of-range row is ignored rather than causing an index
                // error. For example, row 4 is rejected for a gas flow unit, whose list has
                // indices 0..3.
                if (cur_pick_type == 0) {
                    if ((cur_pick_selected_row >= 0) && (cur_pick_selected_row < list_pressure.size())) {
                        cur_inlet_pressure_unit = cur_pick_selected_row;
                        String value = list_pressure.get(cur_pick_selected_row);
                        if (value != null) tvInletPressure.setText(value);
                    }
                } else if (cur_pick_type == 1) {
                    if ((cur_pick_selected_row >= 0) && (cur_pick_selected_row < list_pressure.size())) {
                        cur_outlet_pressure_unit = cur_pick_selected_row;
                        String value = list_pressure.get(cur_pick_selected_row);
                        if (value != null) tvOutletPressure.setText(value);
                    }
                } else if (cur_pick_type == 2) {
                    if ((cur_pick_selected_row >= 0) && (cur_pick_selected_row < list_temperature.size())) {
                        cur_temperature_unit = cur_pick_selected_row;
                        String value = list_temperature.get(cur_pick_selected_row);
                        if (value != null) tvTemperature.setText(value);
                    }
                } else if (cur_pick_type == 3) {
                    // A medium choice updates both the label and the gravity field. The value list
                    // is read at the same row, which relies on the name and value lists having
                    // equal length.
                    if (cur_medium_type == 1) {
                        if ((cur_pick_selected_row >= 0) && (cur_pick_selected_row < list_medium_liquid.size())) {
                            cur_system_medium_unit = cur_pick_selected_row;
                            String value = list_medium_liquid.get(cur_pick_selected_row);
                            if (value != null) tvSystemMedium.setText(value);
                            value = list_medium_liquid_value.get(cur_pick_selected_row);
                            if (value != null) etSystemMedium.setText(value);
                        }
                    } else if (cur_medium_type == 2) {
                        if ((cur_pick_selected_row >= 0) && (cur_pick_selected_row < list_medium_gas.size())) {
                            cur_system_medium_unit = cur_pick_selected_row;
                            String value = list_medium_gas.get(cur_pick_selected_row);
                            if (value != null) tvSystemMedium.setText(value);
                            value = list_medium_gas_value.get(cur_pick_selected_row);
                            if (value != null) etSystemMedium.setText(value);
                        }
                    }
                } else if (cur_pick_type == 4) {
                    if (cur_medium_type == 1) {
                        if ((cur_pick_selected_row >= 0) && (cur_pick_selected_row < list_flow_rate_liquid.size())) {
                            cur_flow_rate_unit = cur_pick_selected_row;
                            String value = list_flow_rate_liquid.get(cur_pick_selected_row);
                            if (value != null) tvFlowRate.setText(value);
                        }
                    } else if (cur_medium_type == 2) {
                        if ((cur_pick_selected_row >= 0) && (cur_pick_selected_row < list_flow_rate_gas.size())) {
                            cur_flow_rate_unit = cur_pick_selected_row;
                            String value = list_flow_rate_gas.get(cur_pick_selected_row);
                            if (value != null) tvFlowRate.setText(value);
                        }
                    }
                } else if (cur_pick_type == 5) {
                    if (cur_medium_type == 1) {
                        if ((cur_pick_selected_row >= 0) && (cur_pick_selected_row < list_flow_rate_liquid.size())) {
                            cur_flow_rate_result_unit = cur_pick_selected_row;
                            String value = list_flow_rate_liquid.get(cur_pick_selected_row);
                            if (value != null) tvFlowUnit.setText(value);
                        }
                    } else if (cur_medium_type == 2) {
                        if ((cur_pick_selected_row >= 0) && (cur_pick_selected_row < list_flow_rate_gas.size())) {
                            cur_flow_rate_result_unit = cur_pick_selected_row;
                            String value = list_flow_rate_gas.get(cur_pick_selected_row);
                            if (value != null) tvFlowUnit.setText(value);
                        }
                    }
                }
                // Dismissing also triggers the dismiss listener, which hides the overlay.
                menuWindow.dismiss();
            }
        });

        // Runs the whole calculation on every press: parse, normalise units, validate, compute,
        // then show either the result or the first error.
        findViewById(R.id.rlCalcalator).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each input is parsed on its own. An empty or non-numeric field leaves its value
                // at 0, which the validation below treats as missing. Temperature is the
                // exception: it is checked by whether its text is empty.
                float inlet_pressure = 0;
                try {
                    inlet_pressure = Float.parseFloat(etInletPressure.getText().toString());
                } catch (Exception e) {
                }
                float outlet_pressure = 0;
                try {
                    outlet_pressure = Float.parseFloat(etOutletPressure.getText().toString());
                } catch (Exception e) {
                }
                float temperature = 0;
                try {
                    temperature = Float.parseFloat(etTemperature.getText().toString());
                } catch (Exception e) {
                }
                float system_medium = 0;
                try {
                    system_medium = Float.parseFloat(etSystemMedium.getText().toString());
                } catch (Exception e) {
                }
                float flow_rate = 0;
                try {
                    flow_rate = Float.parseFloat(etFlowRate.getText().toString());
                } catch (Exception e) {
                }
                float cv = 0;
                try {
                    cv = Float.parseFloat(etCV.getText().toString());
                } catch (Exception e) {
                }
                //面压输入单位psia   0=psia 1=kpa 2=bar 3=mpa 4=psig
                if (cur_inlet_pressure_unit == 1) {
                    // kPa to psi: 200 kpa becomes 200 × 0.145038 ≈ 29.0 psia. Bar and MPa use
                    // 14.5038 and 145.038 psi per unit.
                    inlet_pressure *= 0.145038;
                } else if (cur_inlet_pressure_unit == 2) {
                    inlet_pressure *= 14.5038;
                } else if (cur_inlet_pressure_unit == 3) {
                    inlet_pressure *= 145.038;
                } else if (cur_inlet_pressure_unit == 4 && etInletPressure.getText().length() > 0) {
                    // Gauge to absolute by adding one standard atmosphere in psi. An empty psig
                    // field is not shifted, so it stays 0 and the check below reports it missing.
                    inlet_pressure += 14.696;
                }
                // Outlet pressure goes through the same conversions, so both values are absolute
                // psi before they are compared. For example, 10 psig becomes 24.696 psia.
                if (cur_outlet_pressure_unit == 1) {
                    outlet_pressure *= 0.145038;
                } else if (cur_outlet_pressure_unit == 2) {
                    outlet_pressure *= 14.5038;
                } else if (cur_outlet_pressure_unit == 3) {
                    outlet_pressure *= 145.038;
                } else if (cur_outlet_pressure_unit == 4 && etOutletPressure.getText().length() > 0) {
                    outlet_pressure += 14.696;
                }
                //温度输入单位°Fahreheit
                if (cur_temperature_unit == 0) {
                    // Converts to the absolute, Rankine-scale degrees the gas formulas use: 60 °F
                    // becomes 520.
                    temperature = temperature + 460;
                } else if (cur_temperature_unit == 1) {
                    // Centigrade: 20 °C becomes 20 × 1.8 + 492 = 528.
                    temperature = (float) (temperature * 1.8 + 492);
                } else if (cur_temperature_unit == 2) {
                    // Kelvin goes through Centigrade first: 300 K becomes (300 − 273.15) × 1.8 +
                    // 492 ≈ 540.3. An empty field still parses to 0 and gets shifted, which is why
                    // the gas check later tests the text and not this number.
                    temperature = (float) ((temperature - 273.15) * 1.8 + 492);
                }
                if (cur_medium_type == 1) {
                    //液体媒介
                    if (cur_flow_rate_unit == 1) {
                        // Liquid flow is normalised to gpm by dividing by the chosen unit's amount
                        // per gpm: 600 l/h / 227.124 ≈ 2.64 gpm. Index 0 (gpm) is left unchanged.
                        flow_rate /= 227.124;
                    } else if (cur_flow_rate_unit == 2) {
                        flow_rate /= 3.7854;
                    } else if (cur_flow_rate_unit == 3) {
                        flow_rate /= 0.06309;
                    } else if (cur_flow_rate_unit == 4) {
                        flow_rate /= 0.227124;
                    }
                } else if (cur_medium_type == 2) {
                    //气体媒介
                    if (cur_flow_rate_unit == 1) {
                        // Gas flow is normalised to scfm the same way: 283.17 stdl/min / 28.31688
                        // ≈ 10 scfm.
                        flow_rate = (float) (flow_rate / 28.31688199);
                    } else if (cur_flow_rate_unit == 2) {
                        flow_rate = (float) (flow_rate / 1.69900919);
                    } else if (cur_flow_rate_unit == 3) {
                        flow_rate = (float) (flow_rate / 0.0283168199);
                    }
                }
                // Checks run in a fixed order and only the first failure is reported: inlet
                // present, outlet present, inlet above outlet, gravity present, temperature typed
                // for gas, then flow rate or Cv present for the current mode. An empty string
                // means every check passed.
                String error_msg = "";
                if (inlet_pressure > 0) {
                    if (outlet_pressure > 0) {
                        if (inlet_pressure > outlet_pressure) {
                            if (system_medium > 0) {
                                // Temperature is required only for gas. The negated comparisons
                                // below also reject a NaN parsed from the text "NaN".
                                if ((cur_medium_type == 2) && (etTemperature.getText().toString().length() == 0)) {
                                    error_msg = "the temperature is not exist";
                                } else {
                                    if (cur_calulation_type == 1) {
                                        if (!(flow_rate > 0)) {
                                            error_msg = "the flow rate is not exist";
                                        }
                                    } else if (cur_calulation_type == 2) {
                                        if (!(cv > 0)) {
                                            error_msg = "the CV is not exist";
                                        }
                                    }
                                }
                            } else {
                                error_msg = "the system medium is not exist";
                            }
                        } else {
                            error_msg = "the inlet pressure is error";
                        }
                    } else {
                        error_msg = "the outlet pressure is not exist";
                    }
                } else {
                    error_msg = "the inlet pressure is not exist";
                }
                if ((error_msg.length() == 0)) {
                    System.out.println("cur_calulation_type:" + cur_calulation_type + " cur_medium_type:" + cur_medium_type);
                    if (cur_calulation_type == 1) {
                        if (cur_medium_type == 1) {
                            // Liquid Cv = Q / sqrt(ΔP / SG). For example, 10 gpm with 100 and 64
                            // psia and water (1) gives 10 / sqrt(36) ≈ 1.667.
                            double CV = flow_rate / Math.sqrt((inlet_pressure - outlet_pressure) / system_medium);
                            System.out.println("cur_calulation_type==1 cur_medium_type==1");
                            tvResult.setText("CV value " + Common.decimalwithFormat(3, (float) CV));
                        } else if (cur_medium_type == 2) {
                            double CV = 0;
                            // Gas uses two regimes. When the outlet is at least half the inlet
                            // pressure, the subcritical formula with its expansion term applies.
                            // Otherwise the critical-flow form applies, which ignores the outlet
                            // pressure.
                            if (outlet_pressure >= inlet_pressure / 2) {
                                float tmp_diff = inlet_pressure - outlet_pressure;
                                // Example: 100 scfm, 100 and 80 psia, air (1), 520 degrees. The
                                // diff is 20, the expansion factor is 1 − 40/300 ≈ 0.8667 and
                                // sqrt(20/52000) ≈ 0.01961. The divisor is ≈ 100 × 22.67 × 0.8667
                                // × 0.01961 ≈ 38.53, so Cv ≈ 2.60.
                                CV = flow_rate / (inlet_pressure * 22.67 * (1 - 2 * tmp_diff / (3 * inlet_pressure)) * Math.sqrt(tmp_diff / (inlet_pressure * system_medium * temperature)));
                                System.out.println("cur_calulation_type==1 if(f_outlet_pressure>=f_inlet_pressure/2){");
                            } else {
                                System.out.println("cur_calulation_type==1 if(f_outlet_pressure>=f_inlet_pressure/2){   else");
                                // The same gas at 100 and 40 psia is critical: the divisor is 100
                                // × 10.67757 × sqrt(1/520) ≈ 46.82, so 100 scfm gives Cv ≈ 2.14.
                                CV = flow_rate / (inlet_pressure * 10.67757 * Math.sqrt(1.0f / (system_medium * temperature)));
                            }
                            tvResult.setText("CV value " + Common.decimalwithFormat(3, (float) CV));
                        }
                    } else if (cur_calulation_type == 2) {
                        if (cv > 0) {
                            if (outlet_pressure > inlet_pressure) {
                                error_msg = "Inlet pressure is error";
                            } else {
                                //Flow
                                float value = 0;
                                // Flow is the inverse of the Cv formulas: the same terms multiply
                                // Cv instead of dividing the flow. With Cv 1.667 and the liquid
                                // example's pressures, 1.667 × sqrt(36) ≈ 10 gpm.
                                if (cur_medium_type == 1) {
                                    System.out.println("cur_calulation_type==2 cur_medium_type==1");
                                    value = (float) (cv * Math.sqrt((inlet_pressure - outlet_pressure) / system_medium));
                                } else if (cur_medium_type == 2) {
                                    if (outlet_pressure >= inlet_pressure / 2) {
                                        float tmp_diff = inlet_pressure - outlet_pressure;
                                        System.out.println("cur_calulation_type==2 if(f_outlet_pressure>=f_inlet_pressure/2){");
                                        value = (float) (cv * 22.67 * inlet_pressure * (1 - 2 * tmp_diff / (3 * inlet_pressure)) * Math.sqrt(tmp_diff / (inlet_pressure * system_medium * temperature)));
                                    } else {
                                        System.out.println("cur_calulation_type==2 if(f_outlet_pressure>=f_inlet_pressure/2){   else");
                                        value = (float) (cv * 10.67757 * inlet_pressure * Math.sqrt(1.0f / (system_medium * temperature)));
                                    }
                                }
                                //Flow rate result unit  // 0=gpm，1=l/h ，2=l/min ，3=l/s ，4=m3/h
                                if (cur_medium_type == 1) {
                                    // The result is in gpm or scfm here. It is converted by
                                    // multiplying with the same factors that divided the inputs,
                                    // so 10 gpm shown in l/min is 37.854.
                                    if (cur_flow_rate_result_unit == 1) {
                                        value = (float) (value * 227.124);
                                    } else if (cur_flow_rate_result_unit == 2) {
                                        value = (float) (value * 3.7854);
                                    } else if (cur_flow_rate_result_unit == 3) {
                                        value = (float) (value * 0.06309);
                                    } else if (cur_flow_rate_result_unit == 4) {
                                        value = (float) (value * 0.227124);
                                    }
                                } else if (cur_medium_type == 2) {
                                    // Gas results convert from scfm: 10 scfm shown as stdm3/h is
                                    // 10 × 1.69900919 ≈ 16.99. Index 0 stays scfm.
                                    if (cur_flow_rate_result_unit == 1) {
                                        value = (float) (value * 28.31688199);
                                    } else if (cur_flow_rate_result_unit == 2) {
                                        value = (float) (value * 1.69900919);
                                    } else if (cur_flow_rate_result_unit == 3) {
                                        value = (float) (value * 0.0283168199);
                                    }
                                }
                                tvResult.setText("Flow rate value " + Common.decimalwithFormat(3, value));
                            }
                        } else {
                            error_msg = "the cv value does not exist";
                        }
                    }
                }
                // An error message overwrites any result text set above, and the keyboard is
                // closed in either case.
                if (error_msg != null && error_msg.length() > 0) {
                    tvResult.setText(error_msg);
                }
                closeKeyboard();
            }
        });
        // A list tap applies the tapped position at once, with the same range-checked updates as
        // the done button. The popup is dismissed first; the updates do not depend on that.
        picker_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                cur_pick_selected_row = position;
                menuWindow.dismiss();
                if (cur_pick_type == 0) {
                    if ((cur_pick_selected_row >= 0) && (cur_pick_selected_row < list_pressure.size())) {
                        cur_inlet_pressure_unit = cur_pick_selected_row;
                        String value = list_pressure.get(cur_pick_selected_row);
                        if (value != null) tvInletPressure.setText(value);
                    }
                } else if (cur_pick_type == 1) {
                    if ((cur_pick_selected_row >= 0) && (cur_pick_selected_row < list_pressure.size())) {
                        cur_outlet_pressure_unit = cur_pick_selected_row;
                        String value = list_pressure.get(cur_pick_selected_row);
                        if (value != null) tvOutletPressure.setText(value);
                    }
                } else if (cur_pick_type == 2) {
                    if ((cur_pick_selected_row >= 0) && (cur_pick_selected_row < list_temperature.size())) {
                        cur_temperature_unit = cur_pick_selected_row;
                        String value = list_temperature.get(cur_pick_selected_row);
                        if (value != null) tvTemperature.setText(value);
                    }
                } else if (cur_pick_type == 3) {
                    if (cur_medium_type == 1) {
                        if ((cur_pick_selected_row >= 0) && (cur_pick_selected_row < list_medium_liquid.size())) {
                            cur_system_medium_unit = cur_pick_selected_row;
                            String value = list_medium_liquid.get(cur_pick_selected_row);
                            if (value != null) tvSystemMedium.setText(value);
                            value = list_medium_liquid_value.get(cur_pick_selected_row);
                            if (value != null) etSystemMedium.setText(value);
                        }
                    } else if (cur_medium_type == 2) {
                        if ((cur_pick_selected_row >= 0) && (cur_pick_selected_row < list_medium_gas.size())) {
                            cur_system_medium_unit = cur_pick_selected_row;
                            String value = list_medium_gas.get(cur_pick_selected_row);
                            if (value != null) tvSystemMedium.setText(value);
                            value = list_medium_gas_value.get(cur_pick_selected_row);
                            if (value != null) etSystemMedium.setText(value);
                        }
                    }
                } else if (cur_pick_type == 4) {
                    if (cur_medium_type == 1) {
                        if ((cur_pick_selected_row >= 0) && (cur_pick_selected_row < list_flow_rate_liquid.size())) {
                            cur_flow_rate_unit = cur_pick_selected_row;
                            String value = list_flow_rate_liquid.get(cur_pick_selected_row);
                            if (value != null) tvFlowRate.setText(value);
                        }
                    } else if (cur_medium_type == 2) {
                        if ((cur_pick_selected_row >= 0) && (cur_pick_selected_row < list_flow_rate_gas.size())) {
                            cur_flow_rate_unit = cur_pick_selected_row;
                            String value = list_flow_rate_gas.get(cur_pick_selected_row);
                            if (value != null) tvFlowRate.setText(value);
                        }
                    }
                } else if (cur_pick_type == 5) {
                    if (cur_medium_type == 1) {
                        if ((cur_pick_selected_row >= 0) && (cur_pick_selected_row < list_flow_rate_liquid.size())) {
                            cur_flow_rate_result_unit = cur_pick_selected_row;
                            String value = list_flow_rate_liquid.get(cur_pick_selected_row);
                            if (value != null) tvFlowUnit.setText(value);
                        }
                    } else if (cur_medium_type == 2) {
                        if ((cur_pick_selected_row >= 0) && (cur_pick_selected_row < list_flow_rate_gas.size())) {
                            cur_flow_rate_result_unit = cur_pick_selected_row;
                            String value = list_flow_rate_gas.get(cur_pick_selected_row);
                            if (value != null) tvFlowUnit.setText(value);
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows the dimming overlay and opens the popup at the bottom centre of llCalcalator. Setting
     * the adapter again makes the list rebuild from getCount and getView, which read
     * cur_pick_type, so callers set that field first.
     */
    private void showPop() {
        findViewById(R.id.llBg).setVisibility(View.VISIBLE);
        picker_listview.setAdapter(selectAdapter);
        menuWindow.showAtLocation((View) findViewById(R.id.llCalcalator), Gravity.BOTTOM
                | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Sets the default mode (Cv from flow, gas medium) and fills every picker list. Order matters:
     * list positions are the unit indices the calculator branches on, and each medium name is
     * added next to its gravity so the parallel lists stay aligned.
     */
    private void initData() {
        cur_calulation_type = 1;
        cur_medium_type = 2;
        list_pressure.add("psia");
        list_pressure.add("kpa");
        list_pressure.add("bar");
        list_pressure.add("mpa");
        list_pressure.add("psig");
        list_temperature.add("°Fahreheit");
        list_temperature.add("°Centigrade");
        list_temperature.add("°Kelvin");
        list_medium_liquid.add("Acetone");
        list_medium_liquid_value.add("0.792");
        list_medium_liquid.add("Alcohol, Ethly");
        list_medium_liquid_value.add("0.798");
        list_medium_liquid.add("Alcohol, Methyl");
        list_medium_liquid_value.add("0.796");
        list_medium_liquid.add("Benzene");
        list_medium_liquid_value.add("0.902");

        list_medium_liquid.add("Gasoline");
        list_medium_liquid_value.add("0.69");
        list_medium_liquid.add("Kerosene");
        list_medium_liquid_value.add("0.815");
        list_medium_liquid.add("Sea Water");
        list_medium_liquid_value.add("1.025");
        list_medium_liquid.add("Water");
        list_medium_liquid_value.add("1");

        list_medium_gas.add("Acethlene");
        list_medium_gas_value.add("0.907");
        list_medium_gas.add("Air");
        list_medium_gas_value.add("1");
        list_medium_gas.add("Ammonia");
        list_medium_gas_value.add("0.587");
        list_medium_gas.add("Argon");
        list_medium_gas_value.add("1.38");
        list_medium_gas.add("Butane");
        list_medium_gas_value.add("2.07");
        list_medium_gas.add("Carbon Dioxide");
        list_medium_gas_value.add("1.529");
        list_medium_gas.add("Helium");
        list_medium_gas_value.add("0.137");
        list_medium_gas.add("Hydrogen");
        list_medium_gas_value.add("0.07");
        list_medium_gas.add("Methane");
        list_medium_gas_value.add("0.554");
        list_medium_gas.add("Nitrogen");
        list_medium_gas_value.add("0.967");
        list_medium_gas.add("Oxygen");
        list_medium_gas_value.add("1.105");
        list_medium_gas.add("Hydrogen,Chloride");
        list_medium_gas_value.add("1.268");
        list_medium_gas.add("Silicohydride");
        list_medium_gas_value.add("1.195");
        list_medium_gas.add("Arsenide,Hydrogen");
        list_medium_gas_value.add("2.695");

        list_flow_rate_liquid.add("gpm");
        list_flow_rate_liquid.add("l/h");
        list_flow_rate_liquid.add("l/min");
        list_flow_rate_liquid.add("l/s");
        list_flow_rate_liquid.add("m3/h");

        list_flow_rate_gas.add("scfm");
        list_flow_rate_gas.add("stdl/min");
        list_flow_rate_gas.add("stdm3/h");
        list_flow_rate_gas.add("stdm3/m");
    }

    /**
     * Hides the soft keyboard through the decor view's window token. getSystemService may return
     * null, hence the check.
     */
    private void closeKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null)
            inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * The adapter's size and rows follow whichever list cur_pick_type and cur_medium_type select.
     * It holds no data of its own, so it shows stale rows until it is set again after those fields
     * change.
     */
    public class SelectAdapter extends BaseAdapter {
        Context context;
        private LayoutInflater listContainer;

        public SelectAdapter(Context context) {
            this.context = context;
            listContainer = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Types 0 and 1, and any other type, fall through to the pressure list. A type of 3 to
            // 5 with a medium type other than 1 or 2 also ends there.
            if (cur_pick_type == 2) {
                return list_temperature.size();
            } else if (cur_pick_type == 3) {
                if (cur_medium_type == 1) {
                    return list_medium_liquid.size();
                } else if (cur_medium_type == 2) {
                    return list_medium_gas.size();
                }
            } else if (cur_pick_type == 4) {
                if (cur_medium_type == 1) {
                    return list_flow_rate_liquid.size();
                } else if (cur_medium_type == 2) {
                    return list_flow_rate_gas.size();
                }
            } else if (cur_pick_type == 5) {
                if (cur_medium_type == 1) {
                    return list_flow_rate_liquid.size();
                } else if (cur_medium_type == 2) {
                    return list_flow_rate_gas.size();
                }
            }
            return list_pressure.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows carry no item object or id; the click handler works from the position alone.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when one is passed in, and the holder stored as its tag
            // avoids repeating findViewById.
            viewHolder holder;
            if (convertView == null) {
                holder = new viewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_picker_listview, null);
                holder.textView = convertView.findViewById(R.id.tvTitle);
                convertView.setTag(holder);
            } else {
                holder = (viewHolder) convertView.getTag();
            }
            // Row text comes from the same list that getCount chose, so a position stays in range
            // as long as both read the same field values.
            String typeName = null;
            if (cur_pick_type == 2) {
                typeName = list_temperature.get(position);
            } else if (cur_pick_type == 3) {
                if (cur_medium_type == 1) {
                    typeName = list_medium_liquid.get(position);
                } else if (cur_medium_type == 2) {
                    typeName = list_medium_gas.get(position);
                }
            } else if (cur_pick_type == 4) {
                if (cur_medium_type == 1) {
                    typeName = list_flow_rate_liquid.get(position);
                } else if (cur_medium_type == 2) {
                    typeName = list_flow_rate_gas.get(position);
                }
            } else if (cur_pick_type == 5) {
                if (cur_medium_type == 1) {
                    typeName = list_flow_rate_liquid.get(position);
                } else if (cur_medium_type == 2) {
                    typeName = list_flow_rate_gas.get(position);
                }
            } else {
                typeName = list_pressure.get(position);
            }
            if (typeName == null) typeName = "";
            holder.textView.setText(typeName);
            // The text colour is set on every bind, so a recycled row never keeps a different
            // colour.
            holder.textView.setTextColor(context.getResources().getColor(R.color.black));
            return convertView;
        }
    }

    /**
     * Holds the title view of one picker row so recycled rows can be rebound without a lookup.
     */
    private class viewHolder {
        private TextView textView;
    }
}
