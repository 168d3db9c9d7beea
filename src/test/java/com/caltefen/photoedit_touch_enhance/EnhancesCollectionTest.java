/*
 * Gets enhances by name from EnhancesCollection and round-trips their options through
 * getFilterOptions and setFilterOptions, as the edit history does. Options are given both as typed
 * values and as strings, the form in which the history keeps them. Each collection is handed a
 * callback that counts repaints in m_repaints, so a test can check that a toolbar control changed
 * an option and asked for one repaint.
 */
package com.caltefen.photoedit_touch_enhance;

import static org.junit.Assert.assertEquals;

import android.util.Pair;
import android.view.View;
import android.widget.EditText;

import com.caltefen.photoeditor.filters.customizable.IPictureEnhance;
import com.caltefen.photoeditor_filters.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EnhancesCollectionTest {

    /**
     * Incremented by the callback given to each collection built here, and read after a toolbar
     * click.
     */
    private int m_repaints;

    private EnhancesCollection collection() {
        return new EnhancesCollection(RuntimeEnvironment.getApplication(), () -> m_repaints++);
    }

    /**
     * Flattens options to name and string so that values of different types compare equal, for
     * example the Integer 70 and the string "70"; a repeated name keeps its last value.
     */
    private static Map<String, String> asMap(Pair<String, Object>[] options) {
        Map<String, String> map = new HashMap<String, String>();
        for (Pair<String, Object> option : options)
            map.put(option.first, option.second.toString());
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Pair<String, Object>[] options(Object... keysAndValues) {
        Pair<String, Object>[] res = new Pair[keysAndValues.length / 2];
        for (int i = 0; i < res.length; i++)
            res[i] = new Pair<String, Object>((String) keysAndValues[2 * i], keysAndValues[2 * i + 1]);
        return res;
    }

    @Test
    public void brightnessContrastAndSharpTakeTheHistoryIntegers() {
        EnhancesCollection c = collection();
        IPictureEnhance bc = c.getFilterByName("brightness_contrast");
        bc.setFilterOptions(options("value_brightness", 70, "value_contrast", 30));
        Pair<String, Object>[] saved = bc.getFilterOptions();
        // Null options reset the enhance, after which contrast reads back as "50"; setting the
        // saved array again then restores 70 and 30.
        bc.setFilterOptions(null);
        assertEquals("50", asMap(bc.getFilterOptions()).get("value_contrast"));
        bc.setFilterOptions(saved);
        // The first option is brightness, and it must come back as the Integer 70, not as a
        // string.
        assertEquals(70, bc.getFilterOptions()[0].second);
        assertEquals("30", asMap(bc.getFilterOptions()).get("value_contrast"));

        IPictureEnhance sharp = c.getFilterByName("sharp");
        sharp.setFilterOptions(options("value", 40));
        saved = sharp.getFilterOptions();
        sharp.setFilterOptions(null);
        sharp.setFilterOptions(saved);
        assertEquals(40, sharp.getFilterOptions()[0].second);

        // the toolbar's buttons step the bar, and the bar sets the option
        View toolbar = bc.getToolbar();
        // One click on the more-brightness button takes brightness from 70 to 75, and the counter
        // must then read 1, so the earlier setFilterOptions calls are expected not to repaint.
        toolbar.findViewById(R.id.phedt_morebrightness_btn).performClick();
        assertEquals(75, bc.getFilterOptions()[0].second);
        assertEquals(1, m_repaints);
    }

    @Test
    public void tiltShiftTakesOptionsBeforeItsFirstDraw() {
        LineTiltShift tilt = (LineTiltShift) collection().getFilterByName("tiltline");
        // The enhance is initialized but never drawn, and the x option must still come back
        // exactly as given.
        tilt.initialize();
        tilt.setFilterOptions(options("x", 0.25f, "y", 0.75f, "angle", 30f, "h", 0.1f));
        assertEquals(0.25f, tilt.getFilterOptions()[0].second);
    }

    @Test
    public void labelOptionsRoundTrip() {
        IPictureEnhance label = collection().getFilterByName("label");
        Pair<String, Object>[] given = options("text", "Hello", "color", 0xFFFF0000, "font", 5,
                "x", 0.25f, "y", -0.5f, "angle", 30f, "scale", 1.5f);
        label.setFilterOptions(given);
        Pair<String, Object>[] saved = label.getFilterOptions();
        assertEquals(asMap(given), asMap(saved));

        // After reInitialize the text reads back empty, and setting the saved options again
        // restores every value.
        label.reInitialize();
        assertEquals("", asMap(label.getFilterOptions()).get("text"));
        label.setFilterOptions(saved);
        assertEquals(asMap(given), asMap(label.getFilterOptions()));

        // the history keeps values as strings
        Map<String, String> asStrings = asMap(given);
        // The same options given as strings, as read back from a JSON history; color is taken from
        // asMap, so its string matches the one asMap makes from the int.
        Pair<String, Object>[] fromJson = options("text", "Hello", "color", asStrings.get("color"), "font", "5",
                "x", "0.25", "y", "-0.5", "angle", "30.0", "scale", "1.5");
        label.setFilterOptions(fromJson);
        assertEquals(asStrings, asMap(label.getFilterOptions()));

        // typing in the toolbar changes the text
        EditText text = (EditText) label.getToolbar().findViewById(R.id.phedt_note_text);
        assertEquals("Hello", text.getText().toString());
        // Setting the EditText's text must update the label's text option at once, with no apply
        // step.
        text.setText("Hi");
        assertEquals("Hi", asMap(label.getFilterOptions()).get("text"));
    }
}
