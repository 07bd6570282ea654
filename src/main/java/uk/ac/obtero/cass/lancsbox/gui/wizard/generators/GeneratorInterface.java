/*
 * Contract for result generators: fill head and body elements, write the XML file, and convert it
 * with an XSL file.
 */
package uk.ac.obtero.cass.lancsbox.gui.wizard.generators;

import org.w3c.dom.Element;

public interface GeneratorInterface {
    public void populateHead(Element header);
    public void populateBody(Element body);
    /**
     * Default does nothing, so generators must override it to write any file.
     */
    public default void generateXML(String filename) {

    }
    public String transform(String xml, String xsl);
}
