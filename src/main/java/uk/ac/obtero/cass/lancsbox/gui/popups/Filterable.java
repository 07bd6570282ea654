/*
 * Declares the operations for a component that keeps a list of FilterType filters, lets callers
 * add to or clear it, and refreshes its UI.
 */
package uk.ac.obtero.cass.lancsbox.gui.popups;

import java.util.ArrayList;

import uk.ac.obtero.cass.lancsbox.gui.kwic.FilterType;

public interface Filterable {

    public ArrayList<FilterType> getFilters();

    public void addFilterToList(String column, String value, boolean caseSensitive, boolean isRegex, boolean isAND, boolean not);

    public void addFilterToList(FilterType filter);

    public void updateFilterUI();

    public void clearFilters();
}
