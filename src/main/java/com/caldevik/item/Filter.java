/*
 * An immutable holder for one filter name, such as a mood or a language.
 */
package com.caldevik.item;

public class Filter {

    private final String filterName;

    public Filter(String filterName) {
        this.filterName = filterName;
    }

    public String getFilterName() {
        return filterName;
    }
}
