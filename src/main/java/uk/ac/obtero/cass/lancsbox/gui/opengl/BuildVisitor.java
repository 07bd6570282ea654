package uk.ac.obtero.cass.lancsbox.gui.opengl;

import java.util.ArrayList;

/**
 * Sorts visited models into opaque, alpha and overlay lists; assemble() then turns them into a
 * single draw queue.
 */
public class BuildVisitor extends Visitor {

	protected ArrayList<Model> opaque = new ArrayList<Model>();
	protected ArrayList<Model> alpha = new ArrayList<Model>();
	protected ArrayList<Model> overlay = new ArrayList<Model>();
	
	
	protected ArrayList<Model> structural2d = new ArrayList<Model>();
	protected ArrayList<Model> structural3d = new ArrayList<Model>();
	
	/**
	 * While this is true, every visited model goes to the overlay list whatever its alpha.
	 */
	protected boolean isOverlay = false;
	
	
	public void isOverlay(boolean isOverlay) {
		this.isOverlay = isOverlay;
	}
	
	
	@Override
	public void visit(Node each) {
		if (each instanceof Model) {
			Model model = (Model) each;
			
			if (isOverlay) {
				overlay.add(model);
			}
			else {
				// Alpha above 0.98 counts as opaque.
				if (model.getAlpha() > 0.98) {
					opaque.add(model);
				}
				else {
					alpha.add(model);
				}
			}
		}
	}
	
	
	/**
	 * Put collected models in order and ensure there are appropriate
	 * shader markers in place to prevent unnecessary shader changes.
	 * 
	 * Models without shaders are not queued; they are put in the
	 * structural lists for the parent model to deal with.
	 */
	public ArrayList<Object> assemble() {
		// This will hold the draw order
		ArrayList<Object> queue = new ArrayList<Object>();
		
		structural2d.clear();
		structural3d.clear();
		
		// First sort each of the three independent rankings
		RenderSorter sorter = new RenderSorter();
		
		// Opaque models are sorted before keepTextOnTop is enabled, so text gets no special
		// ordering among them.
		opaque.sort(sorter);
		
		// Keep text on top for the alpha and overlay sets so that it is
		// not obscured by other objects.
		sorter.keepTextOnTop(true);
		
		alpha.sort(sorter);
		overlay.sort(sorter);
		
		// Collect each set of nodes together with shader changes
		queue.add(RenderQueue.OPAQUE);
		addShadersAndModels(queue, opaque, structural3d);
		
		queue.add(RenderQueue.ALPHA);
		addShadersAndModels(queue, alpha, structural3d);
		
		queue.add(RenderQueue.OVERLAY_START);
		addShadersAndModels(queue, overlay, structural2d);
		
		queue.add(RenderQueue.OVERLAY_END);
		
		return queue;
	}
	
	
	public ArrayList<Model> getStructural2d() {
		return structural2d;
	}
	
	
	public ArrayList<Model> getStructural3d() {
		return structural3d;
	}
	
	
	/**
	 * Try to consistently add in shader change markers and model nodes
	 * to the queue list.
	 * 
	 * @param queue
	 * @param models
	 * @return Number of models added
	 */
	private int addShadersAndModels(ArrayList<Object> queue, ArrayList<Model> models, ArrayList<Model> structural) {
		ShaderBundle shader = null;
		boolean isFirst = true;
		int modelsAdded = 0;
		
		for (Model each : models) {
			ShaderBundle thisShader = each.getShaders();
			
			// Leading models with no shader emit no marker. After that, shaders are compared by
			// toString(), so equal names share one marker, and a switch to a null shader queues a
			// null marker.
			if (isFirst) {
				shader = thisShader;
				// If first shader is null then just add nodes until we get one
				if (shader != null) {
					isFirst = false;
					queue.add(shader);
				}
			}
			else {
				String current = (shader == null ? "" : shader.toString());
				String next = (thisShader == null ? "" : thisShader.toString());
				
				if (!current.equals(next)) {
					shader = thisShader;
					queue.add(shader);
				}
			}

			// Models without shaders are not queued and are not counted in the return value.
			if (thisShader != null) {
				queue.add(each);
				modelsAdded++;
			}
			else {
				structural.add(each);
			}
		}
		
		return modelsAdded;
	}

}
