/*
 * Pairs a token string with its frequency in package-private fields without accessors.
 */
package uk.ac.obtero.cass.lancsbox.model.database;

public class FrequencyRow {

    String token = null;
    int frequency = -1;

    public FrequencyRow(String t, int f) {

        token = t;
        frequency = f;
    }
}
