package com.java.ctrlspecbuilder.odt.document.fragment;

/**
 * Content that fragments can be added to, at its end.
 */
public interface FragmentContainer {
    public void addFragment(Fragment fragment);
}
