package com.callazo.green.common.salamander;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A set of equipment classifications (category reference names) that limits what an equipment
 * menu shows.
 */
public class ClassificationSet {
    private final List<String> classifications = new ArrayList<String>();

    public ClassificationSet() {
    }

    public ClassificationSet(Collection<String> classifications) {
        this.classifications.addAll(classifications);
    }

    public void addClassification(String classification) {
        classifications.add(classification);
    }

    public List<String> getClassifications() {
        return classifications;
    }
}
