/*
 * Pairs a display label with an int value and an optional index. The index stays -1 when the
 * two-argument constructor is used, so -1 means no index was given.
 */
package com.belrafen.notemanager.model;

public class LabeledValue {
    private String label;
    private int index = -1;
    private int value = -1;

    public LabeledValue(String label, int value) {
        this.label = label;
        this.value = value;
    }

    public LabeledValue(String label, int value, int i) {
        this.label = label;
        this.value = value;
        this.index = i;
    }

    public int getIndex() {
        return this.index;
    }

    public int getValue() {
        return this.value;
    }

    public String getLabel() {
        return this.label;
    }
}
