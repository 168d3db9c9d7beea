package com.caltefen.photoeditor;

/**
 * Preset rules for the preview gallery; each rule is a JSON array of operations.
 */
public interface IPresetFilteringRules {
    String getFilteringRule(int num);
    int getFilteringRulessCount();
}
