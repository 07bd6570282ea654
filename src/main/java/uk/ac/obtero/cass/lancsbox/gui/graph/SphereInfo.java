/*
 * Bundles one sphere in the graph with its label, optional lr text, the arrow to its node and its
 * collocate data, and keeps their look in step. isShown hides the parts by making their colours
 * transparent, while isVisible switches scene visibility. highlight lifts the sphere along z;
 * unhighlight restores shaders and colours through isShown and drops the sphere back only when it
 * was lifted.
 */
package uk.ac.obtero.cass.lancsbox.gui.graph;

import com.sun.javafx.geom.Vec3f;

import java.awt.Color;

import uk.ac.obtero.cass.lancsbox.gui.opengl.Arrow;
import uk.ac.obtero.cass.lancsbox.gui.opengl.ShaderBundle;
import uk.ac.obtero.cass.lancsbox.gui.opengl.Text3d;
import uk.ac.obtero.cass.lancsbox.model.graph.GraphModel;

public class SphereInfo {
	public static final String LR_ID = "lr";
	
	public final ShaderBundle HIGHLIGHT = new ShaderBundle("vHighlight","pHighlight");
	public final ShaderBundle PLAIN = new ShaderBundle("vPlain","pPlain");
	
	//===================
	// class
	//===================
	
	protected static final Color INVISIBLE = new Color(1.0f,1.0f,1.0f,0.0f);
	
	/**
	 * These are defaults only; the constructor replaces both with values scaled to the sphere
	 * radius.
	 */
	protected Vec3f zStagger = new Vec3f(0,0,4);
	protected Vec3f labelStagger = new Vec3f(0,0,4);
	
	//=========
	// object
	//=========
	private GraphSphere sphere = null;
	private Text3d label = null;
	private Text3d lr = null;
	private Arrow nodeLink = null;
	private GraphModel.Collocate info = null;
	
	//============
	// node
	//============ 
	private boolean isNode = false;
	private String type = null;
	
	//=========
	// style
	//=========
	private Color original = null;
	private Color originalLabel = null;
	private String originalText = null;
	private Color wordclassColour = null;
	private boolean isVisible = true;
	private boolean isShown = true;
	private boolean isUsingWordclassColour = false;
	private boolean isLifted = false;
	
	
	public SphereInfo(String type, GraphSphere sphere, Text3d label, Text3d lr, GraphModel.Collocate info) {
		this.type = type;
		
		this.sphere = sphere;
		this.original = sphere.getColour();
		
		this.label = label;
		this.originalLabel = label.getColour();
		this.originalText = label.getText();
		
		this.lr = lr;
		if(this.lr != null)
		this.lr.setId(LR_ID);
		
		this.info = info;
		
		// Node spheres are the ones built without lr text; removeLr later does not change this
		// flag.
		this.isNode = lr == null;
		
		// Staggers scale with the sphere: radius 10 gives a label offset of 5.1 and a highlight
		// lift of 12.5 along z.
		this.labelStagger = new Vec3f(0,0,sphere.getRadius()*0.51f);
		this.zStagger = new Vec3f(0,0,sphere.getRadius()*1.25f);
		this.wordclassColour = info != null ? info.getPosColour() : null;
	}
	
	public String getType() {return this.type;}
	
	public void setNodeLink(Arrow nodeLink) {
		this.nodeLink = nodeLink;
	}
	
	public boolean isNode() {return this.isNode;}
	
	public GraphSphere getSphere() {
		return this.sphere;
	}
	
	public Text3d getLabel() {
		return this.label;
	}
	
	public Text3d getLr() {
		return this.lr;
	}
	public void removeLr() {
		this.lr = null;
	}
	
	public Arrow getNodeLink() {
		return this.nodeLink;
	}
	
	public GraphModel.Collocate getInfo() {
		return this.info;
	}
	
	public Color getOriginal() {
		return this.original;
	}
	
	public void setOriginal(Color original) {
		this.original = original;
	}
	
	/**
	 * Turning wordclass colour on also trims the label at its last underscore, so "run_VERB" shows
	 * as "run". When the mode is off or there is no wordclass colour, the full text and original
	 * colour come back. A hidden sphere stays transparent either way.
	 */
	public void isUseWordclassColour(boolean useColour) {
		this.isUsingWordclassColour = useColour;
		if(useColour && this.wordclassColour != null) {
			this.sphere.setColour(this.isShown ? wordclassColour : INVISIBLE);
			if(this.originalText.contains("_"))
				this.label.setText(originalText.substring(0, originalText.lastIndexOf("_")));
		}else {	
			this.label.setText(originalText);
			this.sphere.setColour(this.isShown ? this.original : INVISIBLE);
		}

	}
	
	public void isVisible(boolean isVisible) {
		if(this.sphere != null)
			this.sphere.isVisible(isVisible);
		if(this.label != null)
			this.label.isVisible(isVisible);
		if(this.lr != null)
			this.lr.isVisible(isVisible);
		if(this.nodeLink != null)
			this.nodeLink.isVisible(isVisible);
		this.isVisible = isVisible;
	}
	public boolean isVisible() {
		return this.isVisible;
	}
	
	public void isShown(boolean isShown) {
		// The sphere keeps the wordclass colour when that mode is on and its original colour
		// otherwise. Hiding makes every part fully transparent while leaving it in the scene.
		Color colour = isShown ? ((isUsingWordclassColour && this.wordclassColour != null) ? this.wordclassColour : this.original) : INVISIBLE;
		Color edgeColour = isShown ? GraphScene.EDGE_COLOUR : INVISIBLE;
		Color textColour = isShown ? originalLabel : INVISIBLE;
		
		if(this.sphere != null)
			this.sphere.setColour(colour);
		
		if(this.label != null)
			this.label.setColour(textColour);
		if(this.lr != null)
			this.lr.setColour(textColour);
		
		if(this.nodeLink != null)
			this.nodeLink.setColour(edgeColour); 
		
		this.isShown = isShown;
	}
	
	public boolean isShown() {
		return this.isShown;
	}
	
	public void moveTo(Vec3f position) {
		this.sphere.moveTo(position);
	
		if(this.label != null){
			Vec3f labelPos = Text3d.getLabelPosition(this.sphere);
			labelPos.add(labelStagger);
			this.label.moveTo(labelPos);
		}
		if(this.lr != null) {
			// The lr text sits at the inverted label position, moved left by half its rendered
			// width so it is centred there.
			Vec3f lrPos = Text3d.getLabelPositionInverted(this.sphere);
			float shift = uk.ac.obtero.cass.lancsbox.gui.opengl.Text3d.getTextWidth(this.lr.getText(),this.lr.getSize(),this.lr.getRenderer()) * 0.5f;
			lrPos.add(new Vec3f(-shift,0,0));
			lrPos.add(labelStagger);
			this.lr.moveTo(lrPos);
		}
	}
	
	/**
	 * Hidden collocates are never highlighted. The sphere is moved by zStagger along z, and
	 * isLifted records this so unhighlight can undo it.
	 */
	public void highlight() {
		if(!this.isShown)
			return;
		
		this.sphere.setShaders(HIGHLIGHT);
		this.label.setColour(GraphScene.HIGHLIGHT_COLOUR);
		if(this.lr != null)
			this.lr.setColour(GraphScene.HIGHLIGHT_COLOUR);
		if(this.nodeLink != null)
			this.nodeLink.setColour(GraphScene.HIGHLIGHT_COLOUR);
		
		Vec3f pos = this.sphere.getPosition();
		pos.add(this.zStagger);
		this.moveTo(pos);
		this.isLifted = true;
	}
	
	public void unhighlight() {unhighlight (true);}
	public void unhighlight(boolean includeStagger) {
		this.sphere.setShaders(PLAIN);
		// Reapplying the current shown state overwrites the highlight colours with normal or
		// transparent ones.
		this.isShown(this.isShown);
		
		// Subtracts zStagger only when highlight lifted the sphere, so the position comes back
		// to its start.
		if(includeStagger && this.isLifted) {
			Vec3f pos = this.sphere.getPosition();
			pos.sub(this.zStagger);
			this.moveTo(pos);
		}
		this.isLifted = false;
	}
}
