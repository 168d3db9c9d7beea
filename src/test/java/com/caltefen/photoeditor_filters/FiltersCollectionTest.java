package com.caltefen.photoeditor_filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.caltefen.photoeditor.ConstPresetFiltersCollection;
import com.caltefen.photoeditor.frames.IGLPicturesFrame;
import com.caltefen.photoeditor.frames.forpreview.PicPreviewFramesCollection;
import com.caltefen.photoeditor.filters.IPicturesFilter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FiltersCollectionTest {

    private final Context m_context = RuntimeEnvironment.getApplication();

    @Test
    public void everyFilterIsFoundByNumAndNameWithItsOwnIdShaderAndButton() {
        FiltersCollection filters = new FiltersCollection(m_context);
        Set<Integer> ids = new HashSet<Integer>();
        assertEquals(23, filters.getToolCount());
        for (int i = 0; i < filters.getToolCount(); i++) {
            IPicturesFilter filter = filters.getFilterByNum(i);
            assertSame(filter, filters.getFilterByName(filter.getFilterName()));
            assertTrue(ids.add(filter.getToolID()));
            assertFalse(((BaseFilter) filter).getFragmentShader().isEmpty());
            assertNotNull(filter.getButtonImage());
        }
    }

    @Test
    public void presetRulesNameExistingFiltersAndPreviewFrames() throws Exception {
        FiltersCollection filters = new FiltersCollection(m_context);
        PicPreviewFramesCollection frames = new PicPreviewFramesCollection(m_context);
        ConstPresetFiltersCollection rules = new ConstPresetFiltersCollection();
        for (int i = 0; i < rules.getFilteringRulessCount(); i++) {
            JSONArray ops = new JSONArray(rules.getFilteringRule(i));
            for (int j = 0; j < ops.length(); j++) {
                JSONObject op = ops.getJSONObject(j);
                if (op.getString("name").equals("frame3")) {
                    // applying a rule removes its last operation as the frame left for adjusting
                    assertEquals(ops.length() - 1, j);
                    IGLPicturesFrame frame = (IGLPicturesFrame) frames.getFrameByID(Integer.parseInt(op.getString("num")));
                    assertNotNull(frame.getBitmap());
                    assertNotNull(frame.getMask());
                } else {
                    assertNotNull(op.getString("name"), filters.getFilterByName(op.getString("name")));
                }
            }
        }
    }
}
