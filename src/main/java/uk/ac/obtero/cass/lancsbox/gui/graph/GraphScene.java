/*
 * Drives an interactive 3D collocation graph: setCollocations stores the search settings, has
 * GraphModel recompute collocates, lets drawGraph add one Graph per node to the Network, selects
 * the search term as context and backs the camera off to fit. The Network, the SharedCollocates
 * layer and a layout ToggleButton are built in initialise, so most other methods need initialise
 * to have run first. On each move call the layout follows the toggle, and handleInput turns
 * clicks, drags and keys into selection, deletion, KWIC popups and sphere moves. A TablePanel
 * mirrors the selection and supplies the filters that tableDisplayChanged applies to sphere
 * visibility, while GraphShaderUpdate feeds highlight values to the shader.
 */
package uk.ac.obtero.cass.lancsbox.gui.graph;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.util.awt.TextRenderer;
import com.sun.javafx.geom.Vec3f;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.common.ProgressDialog;
import uk.ac.obtero.cass.lancsbox.common.SwingHelper;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.kwic.FilterType;
import uk.ac.obtero.cass.lancsbox.gui.opengl.Arrow;
import uk.ac.obtero.cass.lancsbox.gui.opengl.Camera;
import uk.ac.obtero.cass.lancsbox.gui.opengl.DelayedAction;
import uk.ac.obtero.cass.lancsbox.gui.opengl.Model;
import uk.ac.obtero.cass.lancsbox.gui.opengl.Scene;
import uk.ac.obtero.cass.lancsbox.gui.opengl.ScreenClick;
import uk.ac.obtero.cass.lancsbox.gui.opengl.ShaderUpdate;
import uk.ac.obtero.cass.lancsbox.gui.opengl.Text3d;
import uk.ac.obtero.cass.lancsbox.gui.opengl.ToggleButton;
import uk.ac.obtero.cass.lancsbox.gui.popups.KwicPopup;
import uk.ac.obtero.cass.lancsbox.gui.table.GCTable;
import uk.ac.obtero.cass.lancsbox.model.CollocationSearch;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.Corpus.FL;
import uk.ac.obtero.cass.lancsbox.model.ProgressListener;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;
import uk.ac.obtero.cass.lancsbox.model.StatList;
import uk.ac.obtero.cass.lancsbox.model.Token;
import uk.ac.obtero.cass.lancsbox.model.graph.GraphModel;
import uk.ac.obtero.cass.lancsbox.model.kwic.KWIC;
import uk.ac.obtero.cass.lancsbox.model.stats.GroovyComparisonShim;

/**
 * Implementation of a graph scene.
 */
public class GraphScene extends Scene {

    /*
     * Draw Globals
     */
    // node colour
    public static final Color NODE_COLOUR = GUISettingsManager.getColor("colours.graph.node", Color.BLACK, 0.9f);

    // collocate colour in light colours
    public static final Color COLLOCATE_COLOUR_LIGHT =
        GUISettingsManager.getColor("colours.graph.collocate_light", Color.WHITE, 0.9f);

    // collocate colour in dark colours
    public static final Color COLLOCATE_COLOUR_DARK =
        GUISettingsManager.getColor("colours.graph.collocate_dark", Color.BLACK, 0.9f);

    // edge data
    protected static final Color EDGE_COLOUR =
        GUISettingsManager.getColor("colours.graph.edge", Color.BLACK, 0.98f);

    // text render colour
    protected static final Color TEXT_COLOUR = GUISettingsManager.getColor("colours.graph.text", Color.BLACK, 0.9f);

    /**
     * GraphShaderUpdate sends this colour to the shader's "highlight" uniform.
     */
    public static final Color HIGHLIGHT_COLOUR =
        GUISettingsManager.getColor("colours.graph.highlight", Color.BLACK, 0.9f);

    // highlight margin ratios passed to the shader
    protected static final float HIGHLIGHT_MIN_RATIO = 0.65f;

    /**
     * GraphShaderUpdate sends both ratios to the "marginMinRatio" and "marginMaxRatio" uniforms.
     */
    protected static final float HIGHLIGHT_MAX_RATIO = 0.75f;

    /**
     * Status sink shared with GUIUtils. drawGraph scales it to the total number of collocates and
     * then steps it once per node.
     */
    private static final ProgressListener PROGRESS = GUIUtils.status;

    /*
     * Simple Data
     */
    private Corpus corpus = null;
    /**
     * setCollocations stores term, stat, threshold, left and right through noteSettings, and the
     * getters return them. left and right also set how many L and R columns showKwic filters.
     */
    private SearchTerm term = null;
    private GroovyComparisonShim stat = null;
    private String threshold = null;
    private int left = 0, right = 0;
    private FL displayUnits = FL.TOKEN;
    /**
     * Keyed by node name followed by collocate type, so opening the same pair again focuses the
     * existing dialog instead of making a new one.
     */
    private Map<String, JDialog> popups = null;

    /*
     * Graph Data
     */
    // Set on the GL thread; drawGraph waits for it on a worker thread.
    private volatile Network network = null;
    /**
     * clear(true) replaces this model. drawGraph reads its collocates map to build the Graph
     * objects.
     */
    private GraphModel model = null;

    /*
     * GUI Data
     */
    private TablePanel table = null;
    /**
     * Stays null until initialise, which is why setUnits and setCollocations check it before use.
     */
    private ToggleButton toggle = null;
    /**
     * The three-state list is used unless units are LEMMA. The four-state list adds "Word Class"
     * at index 3, matching VIEW_WORDCLASS.
     */
    private ArrayList<ToggleButton.State> toggle3State = null;
    private ArrayList<ToggleButton.State> toggle4State = null;
    protected SharedCollocates shared = null;
    /**
     * Follows the toggle's selection, synced in move, and chooses the layout passed to
     * network.setLayout.
     */
    private int viewMode = VIEW_FREE;

    // these ids line up with the toggle button state locations
    public static final int VIEW_FREE = 0;
    /**
     * By position in the toggle lists, VIEW_LR is the "Hybrid" state and VIEW_ALL is the
     * "Positional" state.
     */
    public static final int VIEW_LR = 1;
    public static final int VIEW_ALL = 2;
    public static final int VIEW_WORDCLASS = 3;

    /*
     * Parent connections
     */
    private MouseListener parent = null;

    /*
     * Flags
     */
    private boolean isInitialised = false;

    /**
     * Current label scale. Text zoom and positionCamera change it, and drawGraph passes it to new
     * Graphs so they match the current zoom.
     */
    private float defaultTextSize = GUISettingsManager.getFloat("fonts.graph.size.scale");
    /**
     * Holds the size from before the latest change, so labelZoom can compare label widths before
     * and after.
     */
    private float oldTextSize = defaultTextSize;
    /**
     * Fixed base for positionCamera's scaling. Because each fit multiplies from this value,
     * repeated fits do not compound.
     */
    private final float originalDefaultTextSize = defaultTextSize;

    /**
     * May be null. drawGraph and the models check it or receive it as given.
     */
    private ProgressDialog progressDialog;

    public GraphScene() {
        super();

        // Faster zoom than the base scene gives, so large graphs can be crossed quickly.
        cam.setZoomSpeed(200.0f);

        // setup data
        popups = new HashMap<String, JDialog>();
        // Created here, not in initialise, so settings and the model are usable before the GL side
        // is ready.
        model = new GraphModel();

        // setup view mode toggle
        toggle3State = new ArrayList<ToggleButton.State>();
        toggle3State.add(new ToggleButton.State("Free", GUISettingsManager.getColor("colours.toggle.free", Color.RED)));
        toggle3State.add(new ToggleButton.State("Hybrid",
            GUISettingsManager.getColor("colours.toggle.hybrid", Color.GREEN)));
        toggle3State.add(new ToggleButton.State("Positional",
            GUISettingsManager.getColor("colours.toggle.positional", Color.BLUE)));
        toggle4State = new ArrayList<ToggleButton.State>();
        // Copies the three State entries, so both lists begin with the same states in the same
        // order and indices agree.
        toggle4State.addAll(toggle3State);
        toggle4State.add(new ToggleButton.State("Word Class",
            GUISettingsManager.getColor("colours.toggle.word_class", Color.YELLOW)));
    }

    @Override
    public void initialise() {
        super.initialise();

        // setup writer
        Font current = writer != null ? writer.getFont() : new TextRenderer(ObteroBox.FONT_3D).getFont();
        // Kept as float because Font.deriveFont(float) sets the point size, while deriveFont(int)
        // would set the style instead.
        float fontSize = GUISettingsManager.getInt("fonts.graph.size");
        Font newFont = current.deriveFont(fontSize);
        writer = new TextRenderer(newFont, true, true);

        // setup shared collocates
        shared = new SharedCollocates(defaultTextSize, writer);
        // Must exist before the Network, which takes it in its constructor.
        shared.isClickable(true);

        // setup network
        network = new Network(shared);

        // add shared collocations to graph
        models.addModel(models.root(), shared);

        // setup toggle
        toggle = new ToggleButton(toggle4State, writer, Text3d.SCALE_2D);
        toggle.isSelected(VIEW_FREE);
        // Registered as an input listener so clicks reach it. It stays hidden until
        // setCollocations shows it.
        inputListeners.add(toggle);
        toggle.isVisible(false);
        toggle.isClickable(true);

        // add to overlay layer
        models.addModel(models.overlay(), toggle);

        // set toggle 3state
        toggle.initStates(toggle3State);

        // mark scene as initialised
        isInitialised = true;

        screen.setvDepth(100000);
        // Adds GraphShaderUpdate to the screen's updaters so the highlight uniforms get set.
        screen.getShaderUpdaters().add(new GraphShaderUpdate());
    }

    /**
     * The toggle's states change only when switching into or out of LEMMA. For example, TOKEN to
     * LEMMA gives the four-state list, LEMMA to POS gives the three-state list, and TOKEN to POS
     * leaves the toggle alone.
     */
    public void setUnits(FL units) {
        // special case, only switch between them rather than update if already existing
        if (toggle != null) {
            if (units == FL.LEMMA) {
                toggle.initStates(toggle4State);
            } else if (displayUnits == FL.LEMMA) {
                toggle.initStates(toggle3State);
            }
        }

        // Assigned after the check because the check reads the previous units.
        displayUnits = units;
    }

    public FL getUnits() {
        return displayUnits;
    }

    public int getViewMode() {
        return viewMode;
    }

    public void setMouseListener(MouseListener listener) {
        parent = listener;
    }

    public boolean isInitialised() {
        return isInitialised;
    }

    @Override
    public void reshape(GLAutoDrawable glad, final int x, final int y, final int width, final int height) {
        super.reshape(glad, x, y, width, height);

        // Re-anchored on each reshape so the button stays in the bottom-right corner after a
        // resize.
        if (toggle != null) {
            float buttonWidth = toggle.getBoundingWidth();
            float buttonHeight = toggle.getBoundingHeight();

            // anchor to bottom right
            toggle.moveTo(screen.vWidth() - buttonWidth, screen.vHeight() - buttonHeight, 0.0f);
        }
    }

    @Override
    public void textZoomIn() {
        // The old size is recorded before the change so labelZoom can measure how much LR labels
        // grew.
        oldTextSize = defaultTextSize;
        defaultTextSize += textZoomSpeed;
        super.textZoomIn();
    }

    @Override
    public void textZoomOut() {
        oldTextSize = defaultTextSize;
        defaultTextSize -= textZoomSpeed;

        // Clamped so a large step cannot go negative. For example, 0.1 minus 0.2 gives 0.
        if (defaultTextSize < 0.0f) {
            defaultTextSize = 0.0f;
        }

        super.textZoomOut();
    }

    @Override
    public void labelZoom(Text3d label, float zoomValue, boolean setTo, boolean zoomIn) {
        // standard behaviour
        super.labelZoom(label, zoomValue, setTo, zoomIn);

        // special addition
        // * Check if the text is an LR label
        boolean isLR = label.getId().equals("lr");

        // LR labels are shifted by half their width change to keep them centred. For example, a
        // width going from 40 to 50 gives a diff of -10, so the label moves -5 on x.
        if (isLR) {
            // * Compensate for the change in text width
            float oldTextWidth = Text3d.getTextWidth(label.getText(), oldTextSize, writer);
            float textWidth = Text3d.getTextWidth(label.getText(), defaultTextSize, writer);
            float diff = oldTextWidth - textWidth;
            label.move(diff * 0.5f, 0.0f, 0.0f);
        }
    }

    public void setSelectedItemPanel(TablePanel table) {
        this.table = table;
    }

    /**
     * Keeps the current view mode, because forceToggle is false.
     */
    public void setCollocations(CollocationSearch colSearch, SearchTerm search, StatList collocates, Corpus corpus,
            SearchTerm term, GroovyComparisonShim stat, String threshold, int left, int right) {
        setCollocations(colSearch, search, collocates, corpus, term, stat, threshold, left, right, false);
    }

    public void setCollocations(CollocationSearch colSearch, SearchTerm search, StatList collocates, Corpus corpus,
            SearchTerm term, GroovyComparisonShim stat, String threshold, int left, int right,
            boolean forceToggle) {
        // enable and show toggle
        if (toggle != null) {
            int forcedVal = viewMode;
            if (forceToggle) {
                // When forced, lemma searches open in the Word Class layout and all others in
                // Free.
                forcedVal = colSearch.getUnits().equals(FL.LEMMA) ? VIEW_WORDCLASS : VIEW_FREE;
            }

            toggle.isSelected(forceToggle ? forcedVal : viewMode);
            toggle.isVisible(true);
        }

        // save data
        noteSettings(corpus, term, stat, threshold, left, right);

        // update model
        model.setProgressDialog(progressDialog);
        // Must run before drawGraph, which reads model.getCollocates().
        model.recalculate(colSearch, search.toString(), collocates);

        // draw graph
        drawGraph();

        // add search term to shared collocates
        changeContext(search.toString());

        // Last step, because the fit uses the network width once the new graphs have been laid
        // out.
        positionCamera();
    }

    private void noteSettings(Corpus corpus, SearchTerm term, GroovyComparisonShim stat, String threshold, int left,
            int right) {
        this.corpus = corpus;
        model.setCorpus(corpus);
        this.term = term;
        this.stat = stat;
        this.threshold = threshold;
        this.left = left;
        this.right = right;
    }

    /**
     * The camera backs off to fit 1/2.5 of the network width. After two frames, text is scaled by
     * width/200, capped at 2.2. For example, a width of 500 uses 200 for the backoff, and the
     * scale 2.5 is capped to 2.2 times the original size.
     */
    private void positionCamera() {
        // move backwards based on width and aspect ratio
        final float rawGraphWidth = network.getWidth();
        final float graphWidth = rawGraphWidth / 2.5f;
        float backoff = cam.getBackoff(screen.hFov(), graphWidth);
        cam.moveTo(0.0f, 0.0f, backoff);

        // after the move is complete use the new camera fixed projection to reposition text based on current needs
        Runnable action = new Runnable() {
            @Override
            public void run() {
                float scaleFactor = rawGraphWidth / 200.0f;

                if (scaleFactor >= 2.2f) {
                    scaleFactor = 2.2f;
                }

                // zoom on text to match size now backed off
                oldTextSize = defaultTextSize;
                defaultTextSize = originalDefaultTextSize * scaleFactor;
                textZoom(defaultTextSize, true, true);
            }
        };

        // run after a delay of a couple of frames (lets graphics update if new nodes are added)
        frameDelayedAction = new DelayedAction(action, 2);
    }

    /**
     * Also clears the table's models, so setSelectedItemPanel must have been called first.
     */
    public void clear() {
        clear(true);
        table.clearModels();
    }

    /**
     * clear(false) keeps the GraphModel data. models.clear drops every model, so shared and toggle
     * are added back afterwards.
     */
    public void clear(boolean clearModel) {
        if (clearModel) {
            model = new GraphModel();
        }
        network.clear();
        models.clear();
        table.displayNode(null);

        // readd detail layers
        models.addModel(models.root(), shared);

        // hide extras
        toggle.isVisible(false);
        toggle.isSelected(VIEW_FREE);
        models.addModel(models.overlay(), toggle);

        // also rename tab
        GraphPanel tab = (GraphPanel) table.getParent().getParent();
        tab.refreshTabName(null);
    }

    /**
     * Deleting the only remaining node resets everything. Any other node is removed from both
     * model and network. A collocate is removed from its owning node, and then the layout is
     * reapplied.
     */
    public void deleteNode(SphereInfo node) {
        if (node.isNode() && node != null && model.getNodes().size() == 1) {
            clear(true);
        } else {
            if (node.isNode()) {
                String nodeType = node.getType();
                model.deleteNode(nodeType);
                network.deleteNode(nodeType);
                table.displayNode(null);
            } else {
                // A collocate sphere's owning node type comes from its info data, while its own
                // type is the collocate.
                String nodeType = node.getInfo().getData().getType();
                String collType = node.getType();
                model.deleteCollocate(nodeType, collType);
                network.deleteCollocate(nodeType, collType);
                network.setLayout(viewMode);
            }

            // The camera is fitted again because removal changes the network width.
            positionCamera();
        }
    }

    public Corpus getCorpus() {
        return corpus;
    }

    public SharedCollocates getSharedCollocates() {
        return network.getSharedCollocates();
    }

    public Vector<Vector<Object>> getSharedCollocatesTableData() {
        return table.getSharedCollocatesTableData();
    }

    public SearchTerm getSearchTerm() {
        return term;
    }

    public GroovyComparisonShim getStat() {
        return stat;
    }

    public String getThreshold() {
        return threshold;
    }

    public int getLeft() {
        return left;
    }

    public int getRight() {
        return right;
    }

    public boolean isEmpty() {
        return network.isEmpty();
    }

    public ArrayList<JDialog> getPopups() {
        // Returns a new list of the dialogs, which can include ones the user has already closed.
        return new ArrayList<>(popups.values());
    }

    public void setSelectedNode(String node, String collocate, boolean selectInTable) {
        // select correct row for this context/collocation pairing
        if (selectInTable) {
            // Table selection prefers the collocate's row and falls back to the node row when
            // there is no collocate.
            if (collocate != null && !collocate.isEmpty()) {
                table.select(collocate);
            } else {
                table.select(node);
            }
        }

        network.select(node, collocate);
    }

    public void changeContext(final String node) {
        // change of context on the Swing thread
        SwingHelper.maybeInvokeLater(new Runnable() {
            @Override
            public void run() {
                table.displayNode(model.getNode(node));
                setSelectedNode(node, null, false);
            }
        });
    }

    public void toggleButton() {
        toggle.toggle();
    }

    public void setSelectedNode(String node) {
        setSelectedNode(node, null, true);
    }

    @Override
    public void handleInput() {
        // layouts in which spheres can be dragged
        boolean isFree = viewMode == VIEW_FREE || viewMode == VIEW_LR || viewMode == VIEW_WORDCLASS;

        // dragging only applies to an already selected sphere
        ScreenClick click = input.click;
        @SuppressWarnings("unchecked")
        HashSet<Integer> keys = (HashSet<Integer>)input.keys;
        // Worked out before super.handleInput, so the base camera handling is skipped while a
        // selected sphere is being dragged.
        boolean isDragging = click != null && click.isHeld() && isFree && network.getSelected() != null;

        if (!isDragging) {
            super.handleInput();
        }

        // tab
        if (keys.contains(KeyEvent.VK_TAB)) {
            // Tab cycles the layout toggle. move then applies the new layout.
            toggle.toggle();
        }

        // see if a node or collocate is selected clicked or selected
        boolean isMiddleMouse = click != null && SwingUtilities.isMiddleMouseButton(click.getEvent()) && !click.isHeld();
        boolean isDeleteKey = keys.contains(KeyEvent.VK_DELETE) || keys.contains(KeyEvent.VK_BACK_SPACE);

        // delete or backspace
        if (isDeleteKey || isMiddleMouse) {
            // Delete, Backspace or a middle click removes the current selection through
            // deleteNode.
            SphereInfo selected = getSelectedNode();
            if (selected != null) {
                deleteNode(selected);
            }
        }

        // early return if no click
        if (click == null) {
            return;
        }

        // check for deselect
        if (click.getSelectedCount() == 0) {
            // A click on empty space clears the selection in both the table and the network.
            setSelectedNode(null);
            return;
        }

        // store information
        ArrayList<Model> clicked = click.getSelected();
        boolean firstIsButton = clicked.get(0) instanceof ToggleButton;

        // stop button clicks here
        if (clicked.size() == 1 && firstIsButton) {
            // A click on the toggle alone ends here, so it is not forwarded to the parent listener
            // or used as a selection.
            return;
        }

        // store info
        String nodeName = null;
        String collName = null;
        NodeCluster clickedGraph = null;

        // look for the clicked node and collocate
        boolean stop = false;
        // Each clicked sphere's parent decides the names. A Graph parent gives the node name. A
        // SharedCollocates parent takes the table's current node as a fallback collocate, which
        // the sphere's own name then replaces. The loop ends once both names are known.
        for (int i = 0; i < clicked.size() && !stop; i++) {
            // get next clicked item
            Model each = clicked.get(i);

            // ignore any without a parent (e.g. axes)
            Object p = each.getParent();
            if (p != null && p instanceof Model) {
                Model graph = (Model)each.getParent();

                // setup data before search
                if (graph instanceof Graph) {
                    clickedGraph = (NodeCluster)graph;
                    nodeName = ((Graph)clickedGraph).getNodeName();
                } else if (graph instanceof SharedCollocates) {
                    clickedGraph = (NodeCluster)graph;
                    collName = table.getNode();
                }

                // search inside graph
                if (each instanceof GraphSphere && clickedGraph != null) {
                    collName = clickedGraph.getName((GraphSphere)each);
                }

                if (nodeName != null && collName != null) {
                    stop = true;
                }
            }
        }

        // set info
        if (collName != null) {
            // Selection happens only when a collocate name was found. Otherwise everything is
            // deselected.
            setSelectedNode(nodeName, collName, true);
        } else {
            setSelectedNode(null);
        }

        // open kwic
        if (click.isRightClick() && collName != null) {
            // A right click on a collocate opens KWIC popups for every node that has it.
            showKwic(collName);
        }

        // forward new click event
        parent.mouseClicked(click.getEvent());

        // drag against node plane
        SphereInfo dragged = network.getSelected();

        // Dragging a node moves its whole Graph on the XY plane at the sphere's z. Dragging a
        // collocate keeps its distance from the graph centre and only changes its direction. For
        // example, with distance 10 and a mouse direction of (3,4), it moves to (6,8).
        if (isDragging && dragged != null) {
            // if node
            if (dragged.isNode()) {
                // reposition along XY plane
                Model m = dragged.getSphere();
                Vec3f screenPoint = click.getScreenPosition();
                float modelZ = m.getScreenCenter().z;
                Vec3f mouse = screen.getWorldPosXY(new Vec3f(screenPoint.x, screenPoint.y, modelZ));
                mouse.z = m.getPosition().z;
                network.getSelected().getSphere().getParent().moveTo(mouse);
            } else {
                // compute a projection from graph center to mouse on XY plane
                Vec3f center = dragged.getSphere().getParent().getWorld();
                // The centre is flattened to z 0 so the direction is measured in the XY plane
                // only.
                center.z = 0.0f;

                // length to maintain is current position length
                float distance = dragged.getSphere().getPosition().length();

                // project mouse offset
                Model m = dragged.getSphere();
                Vec3f screenPoint = click.getScreenPosition();
                float modelZ = m.getScreenCenter().z;
                Vec3f mouse = screen.getWorldPosXY(new Vec3f(screenPoint.x, screenPoint.y, modelZ));
                mouse.z = m.getPosition().z;

                Vec3f dir = new Vec3f(mouse);
                dir.sub(center);
                dir.z = 0.0f;
                dir.normalize();
                dir.mul(distance);

                // The length comes from the sphere's own position, so its radius from the centre
                // stays the same.
                dragged.moveTo(dir);
            }
        }

        // drag shared collocates
        if (dragged != null && !dragged.isNode() && dragged.getSphere().getParent() instanceof SharedCollocates) {
            // reposition along XY plane
            Model m = dragged.getSphere();
            Vec3f screenPoint = click.getScreenPosition();
            float modelZ = m.getScreenCenter().z;
            Vec3f mouse = screen.getWorldPosXY(new Vec3f(screenPoint.x, screenPoint.y, modelZ));
            mouse.z = m.getPosition().z;

            // collision test
            SharedCollocates sharedColls = (SharedCollocates)m.getParent();
            if (sharedColls.isCollision(mouse.x, mouse.y, mouse.z, 0.1f)) {
                m.moveTo(mouse);
            }
        }

        // otherwise handle camera things like move
        if (collName == null && click.isHeld()) {
            cameraDrag(click);
        }
    }

    public SphereInfo getSelectedNode() {
        return network.getSelectedNode();
    }

    public SphereInfo getSelectedSphere() {
        return network.getSelected();
    }

    public boolean isNode(String node) {
        // True only for names that have a Graph in the network, not for collocates.
        return network.getGraphs().containsKey(node);
    }

    public GraphModel getGraphModel() {
        return model;
    }

    public ArrayList<String> getOpenNodes() {
        // Returns a copy of the model's node names, so callers can change the list freely.
        return new ArrayList<String>(model.getCollocates().keySet());
    }

    protected void drawGraph() {
        // start progress
        PROGRESS.setProgress("Adding nodes", 0);
        Map<String, ArrayList<GraphModel.Collocate>> collocates = model.getCollocates();

        // compute total size
        int total = 0;
        // The total is the sum of collocate list sizes across all nodes. For example, nodes with 3
        // and 5 collocates give 8.
        for (final String key : collocates.keySet()) {
            total += collocates.get(key).size();
        }

        // set progress scale
        PROGRESS.setProgressScale(total);

        // setup and start progress
        if (progressDialog != null) {
            progressDialog.setCurrentSize(total);
            progressDialog.setProgressValue(0.0, "Adding nodes...");
        }

        // wait for network to be setup
        int i = 0;
        while (network == null && i < 150) {
        }

        // graphs already in the network
        Set<String> extant = network.getGraphs().keySet();

        // loop through nodes
        int counter = 0;

        for (final String node : collocates.keySet()) {
            counter++;
            // increment progress
            PROGRESS.incrementProgress();

            if (progressDialog != null) {
                progressDialog.increment();
            }

            // skip existing nodes
            if (!extant.contains(node)) {
                // Each Graph gets the current text size and shared writer so new labels match
                // existing ones.
                Graph graph = new Graph(node, collocates.get(node), defaultTextSize, writer, progressDialog);
                graph.isClickable(true);
                models.addModel(models.root(), graph);
                network.addGraph(graph);
            }
        }

        System.out.println("### counter: " + counter);

        // set progress dialog
        network.setProgressDialog(progressDialog);

        // apply network layout
        network.setLayout(viewMode);
    }

    @Override
    public void move() {
        super.move();

        // update view mode
        if (toggle != null && viewMode != toggle.getSelection()) {
            viewMode = toggle.getSelection();
            network.setLayout(viewMode);
        }
    }

    /**
     * Opens one popup per node containing the collocate. An open popup for that pair is focused
     * and moved instead, and popups cascade 30 pixels apart from the mouse position.
     */
    @SuppressWarnings("unchecked")
    public void showKwic(String id) {
        // collocate type to show
        String type = id;

        // get the nodes to show this collocate for
        ArrayList<String> contexts = model.getNodesWithCopy(type);

        // get position to display popups
        Point mouse = GUIUtils.getMouseLocation();
        int offset = 30;

        // show a popup for each
        for (String context : contexts) {
            String key = context + type;

            if (popups.containsKey(key) && popups.get(key).isDisplayable()) {
                JDialog popup = popups.get(key);
                popup.requestFocus();
                popup.setLocation(mouse);
            } else {
                // setup windows
                int MINIMUM_CONTEXT = 7;
                // The KWIC window is at least 7 on each side. For example, left 3 becomes 7 and
                // left 10 stays 10.
                int winLeft = left <= MINIMUM_CONTEXT ? MINIMUM_CONTEXT : left;
                int winRight = right <= MINIMUM_CONTEXT ? MINIMUM_CONTEXT : right;

                // filter
                String filter = type;

                // if this is lemma and the type contains a word class then it is filtered as
                // i.e. word_pos must be /word_pos/
                // if this is POS then it needs /.*?_word/
                // otherwise just use the type as it is
                if (displayUnits == FL.LEMMA) {
                    // Only the first two underscore parts are kept. For example, "walk_v" becomes
                    // "/walk_v/" and "a_b_c" becomes "/a_b/". For POS, "nn" becomes "/.*?_nn/".
                    if (filter.contains("_")) {
                        String[] parts = filter.split("_");
                        String headword = parts[0];
                        String pos = parts[1];
                        filter = "/" + headword + "_" + pos + "/";
                    }
                } else if (displayUnits == FL.POS) {
                    filter = "/.*?_" + filter + "/";
                }

                // Create and load KWIC panel with centered search context
                SearchTerm contextSearchTerm = model.getNode(context).getSearchTerm();
                KWIC search = new KWIC(contextSearchTerm, corpus, winLeft, winRight);
                search.computeKWIC(GUIUtils.status, Token.DM.getFromFrequencyList(displayUnits));

                // Inverse filter: negated collocate filter for each span column
                ArrayList<FilterType> inverseFilter = new ArrayList<>();
                // Adds one negated filter per span column. For example, left 2 and right 1 give
                // L1, L2 and R1.
                for (int leftSpan = 1; leftSpan <= left; leftSpan++) {
                    String column = "L" + leftSpan;
                    FilterType lf = new FilterType(column, type, false, true);
                    lf.isAndOr(false);
                    lf.isNegation(true);
                    inverseFilter.add(lf);
                }

                for (int rightSpan = 1; rightSpan <= right; rightSpan++) {
                    String column = "R" + rightSpan;
                    FilterType rf = new FilterType(column, type, false, true);
                    rf.isAndOr(false);
                    rf.isNegation(true);
                    inverseFilter.add(rf);
                }

                // make main panel
                KwicPopup panel = new KwicPopup(search, inverseFilter);
                String name = "KWIC: " + context;
                panel.setName(name);

                // add filters each in turn
                for (int left = 1; left <= this.left; left++) {
                    String column = "L" + left;
                    panel.getKwicPanel().addFilterToList(column, filter, false, true, false, false);
                }

                for (int right = 1; right <= this.right; right++) {
                    String column = "R" + right;
                    panel.getKwicPanel().addFilterToList(column, filter, false, true, false, false);
                }

                // Refreshes the UI once, after all positive filters are added.
                panel.getKwicPanel().updateFilterUI();

                // show popup near the mouse
                JDialog popup = GUIUtils.showCustomPopup(name + " > " + type, panel, mouse);
                popups.put(key, popup);
            }

            // cascade future popups
            mouse.translate(offset, offset);
        }
    }

    /**
     * Changes the visibility of the collocates based on the new table
     * settings.
     */
    @SuppressWarnings("unchecked")
    public void tableDisplayChanged(String node, GCTable current, int typeColumnNumber) {
        // Filters combine in order. The first filter and any filter with isAndOr true are ANDed,
        // the rest are ORed, and negation flips the running result. For example, A then negated B,
        // both ANDed, gives !(A && B).
        ArrayList<FilterType> tableFilters = current.getFilters();

        // loop through each graph
        for (Graph nodeGraph : network.getGraphs().values()) {
            // loop through each collocate
            for (String type : nodeGraph.getCollocates().keySet()) {
                SphereInfo coll = (SphereInfo) nodeGraph.getCollocates().get(type);
                boolean shouldBeVisible = true;
                int filterChainCount = 0;

                for (FilterType filter : tableFilters) {
                    if (!filter.isAndOr() && filterChainCount != 0) {
                        shouldBeVisible = shouldBeVisible || shouldBeVisible(nodeGraph.getNodeName(), coll,
                            filter.getColumn(), filter.getTerm());

                        if (filter.isNegation) {
                            shouldBeVisible = !shouldBeVisible;
                        }
                    } else {
                        shouldBeVisible = shouldBeVisible && shouldBeVisible(nodeGraph.getNodeName(), coll,
                            filter.getColumn(), filter.getTerm());

                        if (filter.isNegation) {
                            shouldBeVisible = !shouldBeVisible;
                        }
                    }

                    filterChainCount++;
                }

                applyFilter(coll, shouldBeVisible, false);
            }
        }

        // re-organise the network layout
        network.setLayout(viewMode);

        // loop through shared collocates
        for (SphereInfo coll : network.getSharedCollocates().getCollocates().values()) {
            boolean shouldBeVisible = true;
            int filterChainCount = 0;

            for (FilterType filter : tableFilters) {
                if (!filter.isAndOr() && filterChainCount != 0) {
                    shouldBeVisible = shouldBeVisible || shouldBeVisible(null, coll, filter.getColumn(),
                        filter.getTerm());

                    if (filter.isNegation) {
                        shouldBeVisible = !shouldBeVisible;
                    }
                } else {
                    shouldBeVisible = shouldBeVisible && shouldBeVisible(null, coll, filter.getColumn(),
                        filter.getTerm());

                    if (filter.isNegation) {
                        shouldBeVisible = !shouldBeVisible;
                    }
                }

                filterChainCount++;
            }

            applyFilter(coll, shouldBeVisible, true);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void applyFilter(SphereInfo coll, boolean shouldBeVisible, boolean isSharedColl) {
        coll.isVisible(shouldBeVisible);

        boolean isFree = (viewMode == VIEW_LR || viewMode == VIEW_WORDCLASS);
        Text3d lr = coll.getLr();
        if (lr != null) {
            lr.isVisible(isFree && shouldBeVisible);
        }

        if (isSharedColl) {
            for (Arrow link : shared.getSharedLinks().get(coll.getType())) {
                link.isVisible(shouldBeVisible);
            }
        }
    }

    /**
     * A null column, COLUMNS[1] or an unlisted column leaves the candidate as the collocate type.
     * The listed columns replace it with the looked-up value, the position, a stat, a comparison
     * stat or the token frequency before matching.
     */
    private boolean shouldBeVisible(String node, SphereInfo coll, String column, SearchTerm filter) {
        String candidate = coll.getType();
        boolean shouldBeVisible = true;

        if (column != null && !column.equals(TablePanel.COLUMNS[1])) {
            if (column.equals(TablePanel.COLUMNS[0])) {
                if (node == null) {
                    return false;
                }

                candidate = table.lookupIndex(node, candidate);
            } else if (column.equals(TablePanel.COLUMNS[2])) {
                // LR position (L1, R2 etc)
                candidate = coll.getInfo().getPosition();

                // an empty position is matched as M
                if (candidate.isEmpty()) {
                    // An empty position string is matched as "M".
                    candidate = "M";
                }
            } else if (column.equals(TablePanel.COLUMNS[4])) {
                // statistic
                candidate = "" + coll.getInfo().getData().getStats().get(candidate);
            } else if (column.equals(TablePanel.COLUMNS[6])) {
                // comparison
                candidate = "" + coll.getInfo().getData().getComparisonStats().get(candidate);
            } else if (column.equals(TablePanel.COLUMNS[7])) {
                // frequency
                candidate = "" + model.getCorpus().getFrequencyList(FL.TOKEN).get(candidate);
            }

            shouldBeVisible = filter.matches(candidate);
        }

        return shouldBeVisible;
    }

    public void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    /**
     * Colour channels are divided by 255 for the shader. For example, 204 becomes 0.8. The "edge"
     * uniform is set only while a model is selected.
     */
    public class GraphShaderUpdate extends ShaderUpdate {
        @Override
        public void updateShaderBindings(GL2 gl, int shaderProgramId, Model model, Camera cam) {
            // update selection color
            int id = gl.glGetUniformLocation(shaderProgramId, "highlight");
            float red = HIGHLIGHT_COLOUR.getRed() / 255.0f;
            float green = HIGHLIGHT_COLOUR.getGreen() / 255.0f;
            float blue = HIGHLIGHT_COLOUR.getBlue() / 255.0f;
            float alpha = HIGHLIGHT_COLOUR.getAlpha();
            gl.glUniform4f(id, red, green, blue, alpha);

            // update margins
            id = gl.glGetUniformLocation(shaderProgramId, "marginMinRatio");
            gl.glUniform1f(id, HIGHLIGHT_MIN_RATIO);
            id = gl.glGetUniformLocation(shaderProgramId, "marginMaxRatio");
            gl.glUniform1f(id, HIGHLIGHT_MAX_RATIO);

            Model selected = network.getSelectedModel();

            if (selected != null) {
                // update screen edge size
                Vec3f edge = selected.getScreenBoundingEdge();
                id = gl.glGetUniformLocation(shaderProgramId, "edge");
                gl.glUniform3f(id, edge.x, edge.y, edge.z);
            }
        }
    }
}
