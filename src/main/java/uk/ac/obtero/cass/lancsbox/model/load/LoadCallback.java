/*
 * Declares the single callback, loadComplete, which is called once loading has finished.
 */
package uk.ac.obtero.cass.lancsbox.model.load;

/*
 * Callback for when loading has finished.
 */
public interface LoadCallback {

    public abstract void loadComplete();
}
