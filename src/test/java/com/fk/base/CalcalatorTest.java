/*
 * Drives CalcalatorActivity through its own views and checks the Cv and flow-rate results and the
 * validation messages against hand-worked values. A fresh activity is built before each test, so
 * unit and medium choices never carry from one test to the next. Values are typed in with enter(),
 * which writes id/text pairs into the EditTexts. Units and media are chosen with pick(), which
 * opens the field's popup picker and chooses a row either by tapping the list or by dragging the
 * scroll wheel and pressing Done. calculate() taps the calculate row and returns tvResult exactly
 * as the screen formats it, with three decimals.
 */
package com.fk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The CV calculator. Hand-worked values (psia, °R = °F + 460, gpm / scfm): liquid Cv = Q / √(dP/G); gas with
 * P2 ≥ P1/2: Cv = Q / (22.67·P1·(1 − 2dP/3P1)·√(dP/(P1·G·T))), else Cv = Q / (10.67757·P1·√(1/(G·T))).
 */
@RunWith(RobolectricTestRunner.class)
public class CalcalatorTest extends AppTestSupport {
    private CalcalatorActivity calc;

    @Before
    public void openCalculator() {
        // setup() takes the activity through create, start and resume, so its views exist and
        // respond to performClick.
        calc = Robolectric.buildActivity(CalcalatorActivity.class).setup().get();
    }

    @Test
    public void gasCvFromFlowWithTheMediumChosenOnTheScrollPicker() {
        pick(R.id.llSystemMedium, 1, false); // Acethlene -> Air
        assertEquals("Air", text(R.id.tvSystemMedium));
        assertEquals("1", text(R.id.etSystemMedium));
        // pick() requires llBg to be visible while the popup is open; after Done it must be gone
        // again.
        assertEquals(View.GONE, calc.findViewById(R.id.llBg).getVisibility());
        // 100 → 80 psia, 50 °F = 510 °R, G 1, 100 scfm: 22.67·100·(1 − 40/300) = 1964.73,
        // √(20 / 51000) = 0.019803, Cv = 100 / 38.908 = 2.570
        enter(R.id.etInletPressure, "100", R.id.etOutletPressure, "80", R.id.etTemperature, "50", R.id.etFlowRate, "100");
        assertEquals("CV value 2.570", calculate());
    }

    @Test
    public void validationMessagesComeOneAtATimeInOrder() {
        // The medium field starts filled with a gravity. Clearing it shows that the medium check
        // only fires after every pressure check has passed.
        enter(R.id.etSystemMedium, "");
        assertEquals("the inlet pressure is not exist", calculate());
        enter(R.id.etInletPressure, "100");
        assertEquals("the outlet pressure is not exist", calculate());
        enter(R.id.etOutletPressure, "100");
        // Equal inlet and outlet pressures are rejected before the medium is looked at.
        assertEquals("the inlet pressure is error", calculate());
        enter(R.id.etOutletPressure, "80");
        assertEquals("the system medium is not exist", calculate());
        enter(R.id.etSystemMedium, "1");
        assertEquals("the temperature is not exist", calculate());
        enter(R.id.etTemperature, "50");
        assertEquals("the flow rate is not exist", calculate());
        // llFlow switches the unknown from Cv to flow rate, so the empty flow field is no longer
        // required but the CV field is.
        calc.findViewById(R.id.llFlow).performClick();
        assertEquals("the CV is not exist", calculate());
        calc.findViewById(R.id.llLiquid).performClick(); // a liquid needs no temperature
        enter(R.id.etTemperature, "", R.id.etOutletPressure, "84", R.id.etSystemMedium, "1", R.id.etCV, "2.5");
        assertEquals("Flow rate value 10.000", calculate()); // 2.5·√(16 / 1)
    }

    @Test
    public void liquidCvAndFlowInEveryLiquidUnit() {
        calc.findViewById(R.id.llLiquid).performClick();
        // Switching to liquid replaces the gas gravity with 0.792 before any liquid is picked.
        assertEquals("0.792", text(R.id.etSystemMedium));
        // Row 7 may lie below the visible rows, which exercises the setSelection branch of pick().
        pick(R.id.llSystemMedium, 7, true); // Water, G 1
        assertEquals("1", text(R.id.etSystemMedium));
        // 100 → 84 psia, 10 gpm: Cv = 10 / √16 = 2.500, whatever units say the same
        String[][] pressures = {{"100", "84"}, {"689.476", "579.16"}, {"6.89476", "5.7916"}, {"0.689476", "0.57916"}, {"85.304", "69.304"}};
        for (int unit = 0; unit < 5; unit++) { // psia, kpa, bar, mpa, psig (1 psi = 6.89476 kPa)
            // Inlet is chosen by wheel and outlet by list, so both picker paths are run for every
            // unit. For psig, 85.304 + 14.696 = 100 psia.
            pick(R.id.llInletPressure, unit, false);
            pick(R.id.llOutletPressure, unit, true);
            enter(R.id.etInletPressure, pressures[unit][0], R.id.etOutletPressure, pressures[unit][1], R.id.etFlowRate, "10");
            // The failure message is the outlet unit label, so a broken conversion names its unit.
            assertEquals(text(R.id.tvOutletPressure), "CV value 2.500", calculate());
        }
        String[] flows = {"10", "2271.24", "37.854", "0.6309", "2.27124"}; // 10 gpm in gpm, l/h, l/min, l/s, m3/h
        for (int unit = 0; unit < 5; unit++) {
            // 10 gpm × 227.124 = 2271.24 l/h, and the other rows scale the same way.
            pick(R.id.llFlowRate, unit, true);
            enter(R.id.etFlowRate, flows[unit]);
            assertEquals(text(R.id.tvFlowRate), "CV value 2.500", calculate());
        }
        calc.findViewById(R.id.llFlow).performClick();
        enter(R.id.etCV, "2.5"); // Q = 2.5·√16 = 10 gpm
        // Results are rounded to three decimals, so 0.6309 l/s shows as 0.631 and 2.27124 m3/h as
        // 2.271.
        String[] results = {"10.000", "2271.240", "37.854", "0.631", "2.271"};
        for (int unit = 0; unit < 5; unit++) {
            pick(R.id.llFlowUnit, unit, false);
            assertEquals(text(R.id.tvFlowUnit), "Flow rate value " + results[unit], calculate());
        }
    }

    @Test
    public void gasBranchesInEveryTemperatureAndGasFlowUnit() {
        pick(R.id.llSystemMedium, 1, true); // Air, G 1
        pick(R.id.llInletPressure, 4, true); // psig: 85.304 and 65.304 psig are 100 and 80 psia
        pick(R.id.llOutletPressure, 4, false);
        // Switching the pressure units leaves both fields empty.
        assertEquals("the inlet pressure is not exist", calculate()); // an empty psig field is missing
        enter(R.id.etInletPressure, "85.304");
        assertEquals("the outlet pressure is not exist", calculate());
        enter(R.id.etInletPressure, "85.304", R.id.etOutletPressure, "65.304", R.id.etFlowRate, "100");
        String[] temperatures = {"50", "10", "283.15"}; // 510 °R as °F, °C (·1.8 + 492), K
        for (int unit = 0; unit < 3; unit++) {
            pick(R.id.llTemperature, unit, true);
            enter(R.id.etTemperature, temperatures[unit]);
            assertEquals(text(R.id.tvTemperature), "CV value 2.570", calculate());
        }
        String[] flows = {"100", "2831.688", "169.9009", "2.831688"}; // 100 scfm as stdl/min, stdm3/h, stdm3/m
        for (int unit = 0; unit < 4; unit++) {
            // This loop picks by wheel, while the temperature loop above picks by list.
            pick(R.id.llFlowRate, unit, false);
            enter(R.id.etFlowRate, flows[unit]);
            assertEquals(text(R.id.tvFlowRate), "CV value 2.570", calculate());
        }
        // P2 40 psia (25.304 psig) < P1/2: 10.67757·100·√(1/510) = 47.281, Cv = 100 / 47.281 = 2.115
        enter(R.id.etOutletPressure, "25.304", R.id.etFlowRate, "100");
        // The flow loop left the input unit on its last row, so scfm is restored before entering
        // 100.
        pick(R.id.llFlowRate, 0, true);
        assertEquals("CV value 2.115", calculate());

        calc.findViewById(R.id.llFlow).performClick();
        enter(R.id.etCV, "2"); // critical: Q = 2·47.281 = 94.562 scfm
        assertEquals("Flow rate value 94.562", calculate());
        enter(R.id.etOutletPressure, "65.304"); // subcritical: Q = 2·38.908 = 77.815 scfm
        String[] results = {"77.815", "2203.479", "132.208", "2.203"}; // ·28.3168 l, ·1.69901 m3/h, ·0.0283168 m3/min
        for (int unit = 0; unit < 4; unit++) {
            // The result unit is set on llFlowUnit, which is separate from the input flow unit
            // llFlowRate.
            pick(R.id.llFlowUnit, unit, true);
            assertEquals(text(R.id.tvFlowUnit), "Flow rate value " + results[unit], calculate());
        }
    }

    // ---- helpers

    /** Opens the field's bottom picker, chooses row {@code index} by list tap or by scroll + Done. */
    private void pick(int field, int index, boolean byList) {
        // The click opens the picker; idling the main looper lets the posted show run before the
        // popup is read.
        calc.findViewById(field).performClick();
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals(View.VISIBLE, calc.findViewById(R.id.llBg).getVisibility());
        if (byList) {
            ListView list = popup.getContentView().findViewById(R.id.picker_listview);
            // A ListView has children only for rows that are laid out. setSelection scrolls the
            // list so row index gets a child.
            if (index >= list.getChildCount()) {
                list.setSelection(index);
                idle();
            }
            // Children are indexed from the first visible position, not from the adapter start.
            View row = list.getChildAt(index - list.getFirstVisiblePosition());
            assertNotNull("row " + index + " is on screen", row);
            String shown = ((TextView) row.findViewById(R.id.tvTitle)).getText().toString();
            list.performItemClick(row, index, list.getItemIdAtPosition(index));
            // The field's first child is its label, which must now carry the tapped row's title.
            assertEquals("the field shows the tapped row", shown, ((TextView) ((ViewGroup) calc.findViewById(field)).getChildAt(0)).getText().toString());
        } else {
            View wheel = popup.getContentView().findViewById(R.id.pickerscrlllview);
            // One wheel row is 36dp, converted to pixels with the screen density.
            float row = 36 * wheel.getResources().getDisplayMetrics().density;
            // A 10000-pixel downward drag overshoots past the first row, so every choice starts
            // from row 0.
            drag(wheel, 10000); // to the top row
            drag(wheel, -row * index); // then one row per 36dp upwards
            // A wheel choice takes effect only on Done. Closing the popup alone does not commit
            // it.
            popup.getContentView().findViewById(R.id.picker_done).performClick();
        }
        idle();
        assertFalse(popup.isShowing());
    }

    /**
     * Arguments alternate Integer id and String text. An odd count ends in
     * ArrayIndexOutOfBoundsException, and any other types fail their casts.
     */
    private void enter(Object... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) calc.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    private String calculate() {
        // rlCalcalator is the calculate button. Its result is written synchronously, so no idling
        // is needed before reading it.
        calc.findViewById(R.id.rlCalcalator).performClick();
        return text(R.id.tvResult);
    }

    private String text(int id) {
        return ((TextView) calc.findViewById(id)).getText().toString();
    }

    /**
     * Runs every task queued on the paused main looper, such as showing or dismissing the popup.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
