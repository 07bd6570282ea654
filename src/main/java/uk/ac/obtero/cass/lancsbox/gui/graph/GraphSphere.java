/*
 * Makes every word sphere of the graph start with the plain vertex and fragment shaders and accept
 * clicks.
 */
package uk.ac.obtero.cass.lancsbox.gui.graph;

import uk.ac.obtero.cass.lancsbox.gui.opengl.ShaderBundle;
import uk.ac.obtero.cass.lancsbox.gui.opengl.Sphere;

/**
 * A sphere standing for a node or collocate word in the graph. It is drawn with the plain shader
 * (highlighting swaps it, see SphereInfo) and can be clicked.
 */
public class GraphSphere extends Sphere {

	public GraphSphere(double radius, int smoothness) {
		super(radius, smoothness);
		setShaders(new ShaderBundle("vPlain", "pPlain"));
		isClickable(true);
	}
}
