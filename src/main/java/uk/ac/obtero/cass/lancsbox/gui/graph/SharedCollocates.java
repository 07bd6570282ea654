/*
 * Groups collocates shared by several graph nodes into one cluster. Each shared type gets a single
 * inner sphere, the per-graph collocate spheres are hidden, and dashed arrows run from each owning
 * node sphere to the inner sphere. outerCollocates and sharedLinks hold parallel lists per type,
 * matched by index. Removals and node-to-node links go through validateType, which dissolves a
 * type once fewer than two graphs share it. reposition places the inner spheres in rings and sizes
 * a hidden background sphere around them.
 */
package uk.ac.obtero.cass.lancsbox.gui.graph;

import com.jogamp.opengl.util.awt.TextRenderer;
import com.sun.javafx.geom.Vec3f;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.opengl.Arrow;
import uk.ac.obtero.cass.lancsbox.gui.opengl.RootNode;
import uk.ac.obtero.cass.lancsbox.gui.opengl.Scene;
import uk.ac.obtero.cass.lancsbox.gui.opengl.SceneGraph;
import uk.ac.obtero.cass.lancsbox.gui.opengl.ShaderBundle;
import uk.ac.obtero.cass.lancsbox.gui.opengl.Sphere;
import uk.ac.obtero.cass.lancsbox.model.graph.GraphModel;

public class SharedCollocates extends NodeCluster {
	private static final Color SHARED_COLOUR = GUISettingsManager.getColor("colours.graph.shared",Color.ORANGE);
	private static final Color SHARED_BACKGROUND_COLOUR = GUISettingsManager.getColor("colours.graph.shared_background",Color.GREEN,0.25f);
	
	// selection
	private String selected = null;
	
	// Sphere information
	private HashMap<String,ArrayList<SphereInfo>> outerCollocates = null;
	private HashMap<String,SphereInfo> innerCollocates = null;
	/**
	 * Appended in the same order as outerCollocates, so index i of each list belongs together.
	 */
	private HashMap<String,ArrayList<Arrow>> sharedLinks = null;
	/**
	 * Direct dashed links between two graphs' node spheres, used when one node is a collocate of
	 * the other.
	 */
	private ArrayList<NodeNode> nodeNodeLinks = null;
	
	// sphere
	private Sphere back = null;
	private float backMarginRatio = 1.5f;
	private float orbitMarginRatio = 8.0f;
	private float outerMargin = 25.0f;
	/**
	 * Largest distance returned so far by calculateOrbitPosition; reposition sizes the background
	 * sphere from it.
	 */
	private float maxDist = 0;
	
	public SharedCollocates(float defaultTextSize, TextRenderer writer) {
		super(writer);
		
		this.setTextSize(defaultTextSize);
		
		this.outerCollocates = new HashMap<String,ArrayList<SphereInfo>>();
		this.innerCollocates = new HashMap<String,SphereInfo>();
		this.sharedLinks = new HashMap<String,ArrayList<Arrow>>();
		this.nodeNodeLinks = new ArrayList<NodeNode>();
		
		this.back = new Sphere(200, 50);
		this.back.setShaders(new ShaderBundle("vPlain","pPlain"));
		this.back.setColour(SHARED_BACKGROUND_COLOUR);
		this.back.isVisible(false);
		this.back.isClickable(false);
		super.addChild(this.back);
	}
	
	public ArrayList<SphereInfo> getNodes(String collocate){
		return this.outerCollocates.get(collocate);
	}
	
	@Override public float getBoundingWidth() {
		if(this.isEmpty())
			return 0;
		return super.getBoundingWidth();
	}
	
	public float getRadius() {
		return this.back.getRadius();
	}
	
	public SphereInfo getCollocate(String type) {
		return this.innerCollocates.get(type);
	}
	
	
	public HashMap<String,SphereInfo> getCollocates(){
		return this.innerCollocates;
	}

	
	public HashMap<String,ArrayList<Arrow>> getSharedLinks() {
		return this.sharedLinks;
	}
	
	/**
	 * The first call for a type creates a shared-coloured inner sphere with no lr text, and later
	 * calls reuse it. Each call hides the graph's own sphere and appends a dashed arrow from its
	 * node sphere, taken from the start of its node link, at the index matching outerCollocates.
	 */
	public void addSharedCollocate(String type, SphereInfo shared) {
		SphereInfo inner = null;
		GraphSphere node = (GraphSphere)shared.getNodeLink().getStart();
		
		if(outerCollocates.containsKey(type)){
			outerCollocates.get(type).add(shared);
			inner = innerCollocates.get(type);
		}else{
			ArrayList<SphereInfo> list = new ArrayList<SphereInfo>();
			list.add(shared);
			outerCollocates.put(type, list);
			
			inner = this.newSphere(type, shared.getInfo());
			inner.removeLr();
			RootNode top = SceneGraph.getRootNode(this);
			if(top != null) top.isChildChanged(true);
			inner.setOriginal(SHARED_COLOUR);
			inner.getSphere().setColour(SHARED_COLOUR);
			innerCollocates.put(type, inner);
		}
		
		shared.isShown(false);
		Arrow sharedLink = this.linkToNode(node, inner.getSphere());
		sharedLink.isDashed(true);
		
		if(this.sharedLinks.containsKey(type)){
			this.sharedLinks.get(type).add(sharedLink);
		}else{
			ArrayList<Arrow> links = new ArrayList<Arrow>();
			links.add(sharedLink);
			this.sharedLinks.put(type, links);
		}
	}
	
	/**
	 * Draws a thicker dashed arrow between the two node spheres and hides each graph's collocate
	 * naming the other node. It then drops those collocates from the cluster with showInGraph
	 * false, so they stay hidden.
	 */
	public void addNodeNodeLink(Graph to, Graph from) {
		String toName = to.getNodeName();
		String fromName = from.getNodeName();
		
		Sphere toSphere = to.getNode().getSphere();
		Sphere fromSphere = from.getNode().getSphere();
		
		Arrow nodeNode = this.linkToNode(toSphere, fromSphere);
		nodeNode.setThickness(2);
		
		this.nodeNodeLinks.add(new NodeNode(from, to, nodeNode));
		nodeNode.isDashed(true);
		
		SphereInfo fromColl = from.getCollocates().get(toName);
		if(fromColl != null)
			fromColl.isShown(false);
		
		SphereInfo toColl = to.getCollocates().get(fromName);
		if(toColl != null)
			toColl.isShown(false);
		
		this.deleteCollocate(toSphere, fromName, false);
		this.deleteCollocate(fromSphere, toName, false);
	}
	
	/**
	 * Reverses addNodeNodeLink for every link touching this graph's node. getNodeNode returns a
	 * fresh list, so removing from nodeNodeLinks inside the loop does not disturb the iteration.
	 */
	public void deleteNodeNodeLink(Graph graph) {
		for(NodeNode linkTo : this.getNodeNode(graph.getNodeName())) {
			SphereInfo fromColl = linkTo.fromGraph.getCollocates().get(linkTo.to);
			if(fromColl != null)
				fromColl.isShown(true);
			SphereInfo toColl = linkTo.toGraph.getCollocates().get(linkTo.from);
			if(toColl != null)
				toColl.isShown(true);
			this.children.remove(linkTo.link);
			this.nodeNodeLinks.remove(linkTo);
		}
	}

	public void clear() {
		super.clearModels();
		this.innerCollocates.clear();
		this.outerCollocates.clear();
		this.nodeNodeLinks.clear();
		this.sharedLinks.clear();
		this.selected = null;
		this.back.isVisible(false);
		super.addChild(back);
	}
	
	public void deleteCollocate(Sphere nodeSphere, String collocate) {
		deleteCollocate(nodeSphere,collocate,true);
	}
	
	/**
	 * Deletes each entry whose node link starts at nodeSphere, removing its arrow from the scene
	 * and setting its graph sphere by showInGraph. It then lets validateType check whether the
	 * type is still shared.
	 */
	public void deleteCollocate(Sphere nodeSphere, String collocate, boolean showInGraph) {
		if(!this.outerCollocates.containsKey(collocate))
			return;
		
		
		// The copies keep fixed indexes while entries leave the live lists; this relies on
		// sharedLinks matching outerCollocates in length and order.
		ArrayList<SphereInfo> outer = new ArrayList<SphereInfo>(this.outerCollocates.get(collocate));
		ArrayList<Arrow> outerLinks = new ArrayList<Arrow>(this.sharedLinks.get(collocate));
		
		for(int index = 0; index < outer.size(); index++) {
			SphereInfo o = outer.get(index);
			Arrow oLink = outerLinks.get(index);
			Sphere node = (Sphere)o.getNodeLink().getStart();
			
			if(node == nodeSphere) {
				o.isShown(showInGraph);
				
				this.children.remove(oLink);
				this.outerCollocates.get(collocate).remove(o);
				this.sharedLinks.get(collocate).remove(oLink);
			}
		}
		
		validateType(collocate,showInGraph);
	}
	
	public void validate() {
		// iterate over a copy, validateType may remove entries
		for(String type : new ArrayList<String>(this.outerCollocates.keySet()))
			validateType(type, true);
	}
	
	/**
	 * Expects collocate to be in outerCollocates. With one owner left, its graph sphere is set by
	 * showInGraph and its arrow removed. With one or zero, the type and its inner sphere go. With
	 * two or more, nothing changes.
	 */
	protected void validateType(String collocate, boolean showInGraph) {
		int count = this.outerCollocates.get(collocate).size(); 
		
		// only 1 collocate left, so show it again and remove its link
		if(count == 1) {
			this.outerCollocates.get(collocate).get(0).isShown(showInGraph);
			this.children.remove(this.sharedLinks.get(collocate).get(0));
		}
		
		// no longer shared
		if(count <= 1) {
			this.outerCollocates.remove(collocate);
			this.sharedLinks.remove(collocate);
			
			SphereInfo inner = this.innerCollocates.get(collocate);
			this.innerCollocates.remove(collocate);
			removeSphere(inner);
		}
	}
	
	protected void removeSphere(SphereInfo sphere) {
		this.children.remove(sphere.getLabel());
		this.children.remove(sphere.getNodeLink());
		this.children.remove(sphere.getSphere());
	}
	
	/**
	 * Passing null just clears the old highlight. On the first call selected is null, which
	 * matches no map key or node name, so nothing is unhighlighted.
	 */
	public void select(String type) {
		this.setHighlight(this.selected, false);
		this.selected = type;
		if(type == null)
			return;
		this.setHighlight(selected, true);
	}
	
	/**
	 * Recolours the inner sphere, its dashed links and any node-to-node link with an end named
	 * type.
	 */
	private void setHighlight(String type, boolean isHighlight) {
		// which colour to change the links to
		Color lineColour = isHighlight ? GraphScene.HIGHLIGHT_COLOUR : GraphScene.EDGE_COLOUR;
		
		// change inner collocate sphere itself
		SphereInfo innerCollocate = this.innerCollocates.get(type);
		if(innerCollocate != null) {
			if(isHighlight)
				innerCollocate.highlight();
			else
				innerCollocate.unhighlight();
			
			// change the colour of links to nodes
			for(Arrow link:this.sharedLinks.get(type))
				link.setColour(lineColour);
		}

		// change nodeNode links from node links
		for(NodeNode nodeNode : this.nodeNodeLinks) {
			if(nodeNode.contains(type))
				nodeNode.getLink().setColour(lineColour);
		}
	}
	
	private void unhighlight(SphereInfo selected2) {
	}

	public boolean isEmpty() {
		return this.innerCollocates == null || this.innerCollocates.isEmpty();
	}
	
	/**
	 * Gives a random point in the XY plane up to 200 units from the centre; sin gives x and cos
	 * gives y, so angle 0 points along +y.
	 */
	@Override
	protected Vec3f getCollocatePosition(GraphModel.Collocate info, boolean isFree) {
		// get random angle and distance
		float rndAngle = (float) (new Random()).nextFloat() * 360;
		float rndLen = new Random().nextFloat() * 200;
		
		// create new position from angle and distance
		float angle = (float) (rndAngle * (Math.PI / 180));
		float x = (float)Math.sin(angle);
		float y = (float)Math.cos(angle);
		Vec3f dir = new Vec3f(x,y,0);
		dir.mul(rndLen);
		
		return dir;
	}
	
	public ArrayList<NodeNode> getNodeNode(String type){
		ArrayList<NodeNode> links = new ArrayList<SharedCollocates.NodeNode>();
		
		for(int n = 0; n < this.nodeNodeLinks.size(); n++) {
			NodeNode each = this.nodeNodeLinks.get(n);
			boolean found = each.to.equals(type) || each.from.equals(type);
			if(found)
				links.add(each);
		}
		
		return links;
	}
	
	/**
	 * Each type counts once if any of its non-node collocates has a data type equal to node.
	 */
	public int countSharedCollocatesFrom(String node) {
		int count = 0;
		for(String collType : this.outerCollocates.keySet()) {
			boolean found = false;
			for(SphereInfo coll : this.outerCollocates.get(collType)) {
				if(!coll.isNode() && coll.getInfo().getData().getType().equals(node))
					found = true;
			}
			
			if(found)
				count++;
		}
		return count;
	}
	
	/**
	 * The radius uses maxDist as left by calculateOrbitPosition calls made before this one: with
	 * SPHERE_SIZE 10 and maxDist 80 it is 80 + 15 + 25 = 120.
	 */
	public void reposition() {
		//=====================================================
		// Move the outline sphere so it just fits its children
		
		// calculate node radius plus a margin
		float sphereWithMargin = SPHERE_SIZE * this.backMarginRatio;
		// set the radius of the sphere to the furthest from center
		this.back.setRadius(this.maxDist + sphereWithMargin + this.outerMargin);
		
		//================================
		// Position each inner collocate
		
		int size = this.innerCollocates.size();
		if(size == 1) {
			// a single inner sphere sits at the centre
			SphereInfo only = this.innerCollocates.values().iterator().next();
			only.moveTo(Scene.ZERO);
		}else {
			// space them out equally-ish
			int n = 0;
			// Slots follow HashMap iteration order, not insertion order; index 0 takes the centre.
			for(SphereInfo each : this.innerCollocates.values()) {
				each.moveTo(this.calculateOrbitPosition(n));
				n++;
			}
		}
	}
	
	/**
	 * 
	 * @param index	index of the shared collocate in this.innerCollocates
	 * @return particular position in a cluster for this collocate
	 */
	public Vec3f calculateOrbitPosition(int index) {
		if(index <= 0)
			return Scene.ZERO;
		
		// Ring o = floor(log2(index+3)) - 1, so indexes 1-4 give ring 1 with 4 slots and 5-12 give
		// ring 2 with 8. The angle is the global index times 360/n, so index 1 sits at 90°, index
		// 4 at 360° and index 5 at 225°.
		int o = (int)(Math.floor(Math.log(index+3)/Math.log(2))-1);
		int n = o*4;
		float angleShare = 360.0f/n;
		float angle = index * angleShare;
		
		float sep = SPHERE_SIZE * this.orbitMarginRatio;
		// Ring o sits o separations of 8 sphere sizes out.
		float len = o*sep;
		
		float angleRad = (float)(angle * (Math.PI / 180));
		float x = (float)(len * Math.sin(angleRad));
		float y = (float)(len * Math.cos(angleRad));
		Vec3f newPos = new Vec3f(x,y,0);
		
		// Records the farthest distance for reposition's background radius.
		float length = newPos.length();
		if(length > this.maxDist)
			this.maxDist = length;
			
		return newPos;
	}
	
	//======================================================
	
	public class NodeNode{
		/**
		 * The stored names are what contains and getNodeNode match against.
		 */
		String from;
		Graph fromGraph;
		String to;
		Graph toGraph;
		
		Arrow link;
		
		public NodeNode(Graph from, Graph to, Arrow link) {
			this.from = from.getNodeName();
			this.fromGraph = from;
			this.to = to.getNodeName();
			this.toGraph = to;
			
			this.link = link;
		}
		
		public boolean contains(String node) {
			return this.from.equals(node) || this.to.equals(node);
		}
		
		public Arrow getLink() {
			return this.link;
		}
	}
}
