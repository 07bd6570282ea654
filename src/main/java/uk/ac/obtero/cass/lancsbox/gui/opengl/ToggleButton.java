package uk.ac.obtero.cass.lancsbox.gui.opengl;

import com.jogamp.opengl.util.awt.TextRenderer;
import com.sun.javafx.geom.Vec3f;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;

/**
 * <p>Button model that can toggle between a number of states,
 * by default selected and deselected.</p>
 * 
 */
public class ToggleButton extends Model implements InputListener {

  /**
   * <p>Button states</p>
   */
  protected ArrayList<State> states = null;

  /**
   * <p>Colour of the background</p>
   */
  protected Color backgroundColour = GUISettingsManager.getColor("colours.bar", Color.BLACK);

  /**
   * <p>Selection index</p>
   */
  protected int stateSelected = 0;

  /**
   * <p>Colour of the label on the background</p>
   */
  private Color textColor = new Color(1.0f, 1.0f, 1.0f, 0.9f);

  /**
   * <p>Text scale for the label, set when this class is constructed.</p>
   */
  private float textScale = 0.1f;

  /**
   * <p>Margin around the background</p>
   */
  private float margin = 2.0f;

  /**
   * <p>Text label</p>
   */
  private Text3d label = null;

  /**
   * <p>Button</p>
   */
  private Rectangle button = null;

  /**
   * <p>Button background</p>
   */
  private Rectangle background = null;

  /**
   * <p>Writer for the text callouts</p>
   */
  private final TextRenderer writer;

  /**
   * <p>Default constructor for initialising the toggle button, which
   * will have a binary state by default</p>
   */
  public ToggleButton(ArrayList<State> states, TextRenderer writer, float textScale) {
    // initiate states first
    if(states == null) {
      // With no states given, two are created, both labelled "Select", so only the colour shows
      // the change.
      initStates();
    } else {
      initStates(states);
    }

    // record text scale
    this.textScale = textScale;

    // set writer
    this.writer = writer;

    // now make the models
    makeModels();

    // set the sizes
    setBoundingHeight(background.getHeight() / 2.0f);
    // The bounding sizes are half-extents of the background.
    setBoundingWidth(background.getWidth() / 2.0f);

  }

  /**
   * <p>Initiation method to create the binary state</p>
   */
  protected void initStates() {
    states = new ArrayList<State>();
    // generate the two states, select and deselect
    State off = new State("Select", Color.WHITE);
    states.add(off);
    State on = new State("Select", GUISettingsManager.getColor("colours.highlight", Color.BLUE));
    states.add(on);
    // ensure that we always start on the off state first
    stateSelected = 0;	    
  }

  /**
   * <p>Custom state assignment from the supplied {@link ArrayList} of states.</p>
   * 
   * @param states
   */
  public void initStates(ArrayList<State> states) {
    this.states = states;
    // ensure that we always start on the off state first
    stateSelected = 0;
  }

  /**
   * <p>Assign a colour to the button's text</p>
   * 
   * @param textColor
   */
  public void setTextColor(Color textColor) {
    this.textColor = textColor;
  }

  /**
   * <p>Convenience method for returning a boolean value </p>
   * 
   * @return
   */
  public boolean isSelected() {
    // Any index of 1 or above counts as selected, not just 1.
    return (stateSelected >= 1) ? true : false;
  }

  /**
   * <p>Set selection by changing whether the toggle button is true or false</p>
   * 
   * @param selection
   */
  public void isSelected(boolean selection) {
    if(!selection) {
      // Maps false to index 0 and true to index 1, so at least two states are needed.
      isSelected(0);
    } else {
      if(selection) {
        isSelected(1);
      }
    }
  }

  /**
   * <p>Determine what state should be selected</p>
   * 
   * @param selection
   */
  public void isSelected(int selection) {
    // set selection
    stateSelected = selection;
    // set colour and label
    button.setColour(states.get(stateSelected).getColour());
    // The index must lie in 0..states.size()-1. ArrayList.get throws otherwise, and stateSelected
    // has already been assigned by then.
    label.setText(states.get(stateSelected).getLabel());
  }

  /**
   * <p>Returns the selection index</p>
   * 
   * @return
   */
  public int getSelection (){
    return stateSelected;
  }

  /**
   * <p>Generate the button, label and text box.</p>
   */
  protected void makeModels() {
    // make default shader
    ShaderBundle defaultShaders = new ShaderBundle("vPlain", "pPlain");

    // make a label
    String text = states.get(stateSelected).getLabel();

    // get longest string to resize button background
    float longest = 0.0f;
    // The state list must not be empty, since get(stateSelected) above would already throw. The
    // widest label sets both the width and the height used for the background.
    String longestString = "";
    // iterate through
    for(State each : states) {
      // get that label
      String eachText = each.getLabel();
      float textWidth = Text3d.getTextWidth(eachText, textScale, writer);
      // test
      if(textWidth > longest) {
        longest = textWidth;
        longestString = eachText;
      }
    }

    // get margin to use
    float scaleMargin = margin;

    // generate text, using the label of the selected state
    label = new Text3d(text, writer);
    // The size is set before setText below, so the label is measured at textScale.
    label.setSize(textScale);
    label.setColour(textColor);

    // get string size in pixels and convert to points
    Rectangle2D bounds = writer.getBounds(longestString);

    // set width of text
    float tWidth = longest;

    // get scaled text height
    float tHeight = (float)bounds.getHeight() * textScale;

    // square the button
    float buttonSize = tHeight;

    // find the label width and height in comparison to the button
    float backWidth = (scaleMargin * 7.0f) + tWidth + buttonSize;
    // Example: margin 2, text width 10 and height 4 give a button of 4, a width of 14+10+4=28 and
    // a height of 4+10=14.
    float backHeight = tHeight + (scaleMargin * 5.0f);

    // make some position
    Vec3f labelPos = new Vec3f(-(backWidth * 0.25f) + (scaleMargin), (backHeight * 0.25f) - (tHeight * 0.5f) - scaleMargin, 0.1f);
    // With the example numbers the label sits at x=-5, y=-0.5 and the button at x=7-1-2=4. The z
    // values 0.1 and -0.1 keep the label in front of and the background behind the button.
    Vec3f buttonPos = new Vec3f((backWidth * 0.25f) - (0.25f * buttonSize) - scaleMargin, 0.0f, 0.0f);
    Vec3f backPos = new Vec3f(0.0f, 0.0f, -0.1f);

    // generate background
    background = new Rectangle(backWidth, backHeight);
    background.moveTo(backPos);
    background.setShaders(defaultShaders);
    background.setColour(backgroundColour);

    // generate button
    button = new Rectangle(buttonSize, buttonSize);
    button.moveTo(buttonPos);
    button.setShaders(defaultShaders);
    button.setColour(states.get(stateSelected).getColour());

    // generate label
    label.setText(states.get(stateSelected).getLabel());
    label.moveTo(labelPos);

    // add all objects
    addChild(background);
    addChild(button);
    addChild(label);
  }

  /**
   * <p>Toggle to the next state define within the toggle button. I.e., if the toggle button
   * has 3 unique states, this method will change it from 1 to 2</p>
   * 
   */
  public void toggle() {
    // bump index
    stateSelected++;

    // reset if needs be
    if(stateSelected >= states.size()) {
      // Wraps to the first state. With 3 states, index 2 goes to 0.
      stateSelected = 0;
    }

    // tidy up
    button.setColour(states.get(stateSelected).getColour());
    label.setText(states.get(stateSelected).getLabel());   
  }

  /* (non-Javadoc)
   * @see uk.ac.obtero.cass.lancsbox.gui.opengl.InputListener#handleInput(uk.ac.obtero.cass.lancsbox.gui.opengl.Input)
   */
  @Override
  public void handleInput(Input input) {
    // get click data
    ScreenClick mouse = input.click;
    if(mouse != null) {
      // toggle when a click is detected
      if(!mouse.isHeld()) {
        // Only a single left click that is not being held toggles the button. A click count of 2
        // or more is ignored.
        if (mouse.isLeftClick() && mouse.getClickCount() == 1) {
          toggle();
        }
      }	    
    }
  }

  /**
   * <p>Class object for the state of the button</p>
   *
   */
  public static class State{

    /**
     * The fields are package-visible with no setters, and nothing checks them for null.
     */
    String label = null;
    Color colour = null;

    public State(String label, Color colour){
      this.label = label;
      this.colour = colour;
    }

    /**
     * @return the label
     */
    public String getLabel() {
      return label;
    }

    /**
     * @return the color
     */
    public Color getColour() {
      return colour;
    }
  }
}
