package com.caltefen.photoeditor;

/**
 * The fixed looks of the preview gallery. Each rule is a JSON array of history operations; a
 * frame operation comes last, because applying a rule leaves its frame shown for adjusting.
 */
public class ConstPresetFiltersCollection implements IPresetFilteringRules {

    private static final String[] RULES = {
        "[{\"name\":\"vintage\"}]",
        "[{\"name\":\"lomo\"},{\"name\":\"frame3\",\"num\":\"16\",\"angle\":\"0\",\"scale\":\"1.0\",\"x\":\"0.5\",\"y\":\"0.5\",\"type\":\"stretch\"}]",
        "[{\"name\":\"grayscale\"},{\"name\":\"frame3\",\"num\":\"9\",\"angle\":\"0\",\"scale\":\"1.0\",\"x\":\"0.5\",\"y\":\"0.5\",\"type\":\"square\"}]",
        "[{\"name\":\"70s\"},{\"name\":\"soft\"}]",
        "[{\"name\":\"arctic\"},{\"name\":\"frame3\",\"num\":\"26\",\"angle\":\"0\",\"scale\":\"1.0\",\"x\":\"0.5\",\"y\":\"0.5\",\"type\":\"stretch\"}]",
        "[{\"name\":\"sepia\"},{\"name\":\"frame3\",\"num\":\"3\",\"angle\":\"0\",\"scale\":\"1.0\",\"x\":\"0.5\",\"y\":\"0.5\",\"type\":\"square\"}]",
    };

    @Override
    public String getFilteringRule(int num) {
        return RULES[num];
    }

    @Override
    public int getFilteringRulessCount() {
        return RULES.length;
    }
}
