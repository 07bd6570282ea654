package uk.ac.obtero.cass.lancsbox.gui.keywords;

import com.esotericsoftware.minlog.Log;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.awt.TextRenderer;
import com.sun.javafx.geom.Vec3f;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.gui.GCPanel;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.ParentActionListener;
import uk.ac.obtero.cass.lancsbox.gui.SplitPanelListener;
import uk.ac.obtero.cass.lancsbox.gui.opengl.Camera;
import uk.ac.obtero.cass.lancsbox.gui.opengl.ColourScale;
import uk.ac.obtero.cass.lancsbox.gui.opengl.List;
import uk.ac.obtero.cass.lancsbox.gui.opengl.Model;
import uk.ac.obtero.cass.lancsbox.gui.opengl.Node;
import uk.ac.obtero.cass.lancsbox.gui.opengl.Scene;
import uk.ac.obtero.cass.lancsbox.gui.opengl.ScreenClick;
import uk.ac.obtero.cass.lancsbox.gui.opengl.ShaderBundle;
import uk.ac.obtero.cass.lancsbox.gui.opengl.ShaderUpdate;
import uk.ac.obtero.cass.lancsbox.gui.opengl.Sphere;
import uk.ac.obtero.cass.lancsbox.gui.opengl.Text3d;
import uk.ac.obtero.cass.lancsbox.gui.opengl.Visitor;
import uk.ac.obtero.cass.lancsbox.gui.popups.CodePopup;
import uk.ac.obtero.cass.lancsbox.gui.popups.SearchWorker;
import uk.ac.obtero.cass.lancsbox.gui.popups.TextPopup;
import uk.ac.obtero.cass.lancsbox.gui.popups.WhelkPopup;
import uk.ac.obtero.cass.lancsbox.gui.table.GCTable;
import uk.ac.obtero.cass.lancsbox.model.BagOfWords;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.Corpus.FL;
import uk.ac.obtero.cass.lancsbox.model.CorpusFile;
import uk.ac.obtero.cass.lancsbox.model.FrequencyList;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;
import uk.ac.obtero.cass.lancsbox.model.Token;
import uk.ac.obtero.cass.lancsbox.model.Token.DM;
import uk.ac.obtero.cass.lancsbox.model.WordList;
import uk.ac.obtero.cass.lancsbox.model.keywords.Keywords;
import uk.ac.obtero.cass.lancsbox.model.ngram.Ngram;
import uk.ac.obtero.cass.lancsbox.model.stats.GroovyComparisonShim;

/**
 * The OpenGL scene for the keywords view. This contains the rendering
 * components for the 3d corpus spheres and keyword lists
 */
public class KeywordsScene extends Scene implements SplitPanelListener, ListSelectionListener {

    /** Threshold above which text will be displayed with a light brush */
    protected static final float LIGHT_DARK_THRESHOLD = 0.18f;

    /** Alpha for when the term lists are *NOT* on screen */
    protected static final float FOCUSSED_ALPHA = 0.99f;

    /** Alpha for when the term lists are on screen */
    protected static final float UNFOCUSSED_ALPHA = 0.25f;

    /** The smallest width reserved for the middle term list */
    protected static final float MIN_LIST_DISTANCE = 10f;

    /** Minimum highlighting ratio (excluding border) */
    protected static final float HIGHLIGHT_MIN_RATIO = 0.8f;

    /** Maximum highlighting ratio (including border) */
    protected static final float HIGHLIGHT_MAX_RATIO = 0.85f;

    /** Identifier for the target scale */
    protected static final String BAR_TARGET = "targetscale";

    /** Identifier for the reference scale */
    protected static final String BAR_REF = "referencescale";

    /** List id for positive keywords */
    protected static final String KEY_POS = "Keywords +";
    /** List id for positive key n-grams */
    protected static final String KEY_GRAM_POS = "Key n-grams +";

    /** List id for negative keywords */
    protected static final String KEY_NEG = "Keywords -";
    /** List id for negative key n-grams */
    protected static final String KEY_GRAM_NEG = "Key n-grams -";

    /** List id for lockwords */
    protected static final String KEY_LOCK = "Lockwords";
    /** List id for lock n-grams */
    protected static final String KEY_GRAM_LOCK = "Lockgrams";

    /** The highlight colour */
    public static final Color HIGHLIGHT_COLOUR = GUISettingsManager.getColor("colours.keywords.highlight",
            Color.BLACK, 0.9f);

    /** The colour of the lists of keywords */
    public static final Color LIST_COLOUR = GUISettingsManager.getColor("colours.keywords.table", HIGHLIGHT_COLOUR,
            0.75f);

    /** The fraction of a sphere's radius by which models are shifted */
    public static final float RADIUS_SHIFT_RATIO = 0.5f;

    /** The view key (Y) */
    protected Integer viewKey = KeyEvent.VK_Y;

    /**
     * Whether or not we are showing both Target and Reference spheres (otherwise
     * just Target)
     */
    protected boolean showBoth = false;

    /**
     * The Target panel. Corresponds to the left UI panel
     */
    protected KeywordsPanel panelA = null;

    /**
     * The Reference panel. Corresponds to the right UI panel
     */
    protected KeywordsPanel panelB = null;

    /** Size of the target corpus */
    protected float corpusSizeA = 0f;

    /** Size of the reference corpus */
    protected float corpusSizeB = 0;

    /** The currently selected sphere (skipping lists) */
    protected FileSphere selected = null;

    /** The currently selected list */
    protected List selectedList = null;

    /**
     * The list of 'positive' keywords (i.e. keywords that are prominent in the
     * Target corpus with respect to the Reference corpus)
     */
    protected List positive = null;

    /**
     * The list of 'negative' keywords (i.e. keywords that are prominent in the
     * Reference corpus with respect to the Target corpus)
     */
    protected List negative = null;

    /** The list of words common to both corpora */
    protected List lock = null;

    /** The resolution of the sphere meshes */
    protected int sphereRes = GUISettingsManager.getInt("renderer.default.sphere_resolution");

    /** The 'standard' colour for corpus target model */
    protected Color aColour = GUISettingsManager.getColor("colours.keywords.target", Color.blue);

    /** The 'standard' colour for corpus reference model */
    protected Color bColour = GUISettingsManager.getColor("colours.keywords.reference", Color.green);

    /** Target maxima shard colour (by default black) */
    protected Color shardColourA = GUISettingsManager.getColor("colours.keywords.target.max", Color.black);

    /** Reference maxima shard colour (by default black) */
    protected Color shardColourB = GUISettingsManager.getColor("colours.keywords.reference.max", Color.black);

    /** Text that looks good on a light background (by default black) */
    protected Color textColourDark = GUISettingsManager.getColor("colours.keywords.corpus_name_dark", Color.BLACK);

    /** Text that looks good on a dark background (by default white) */
    protected Color textColourLight = GUISettingsManager.getColor("colours.keywords.corpus_name_light", Color.WHITE);

    /** The standard colour for corpus text labels */
    protected Color textColour = GUISettingsManager.getColor("colours.keywords.text", Color.WHITE);

    /** The current colour weighting of the target sphere */
    protected float aWeight = -1f;

    /** The current colour weighting of the reference sphere */
    protected float bWeight = -1f;

    /** The scaling factor for 3d text rendering size */
    protected float textSizeScale = GUISettingsManager.getFloat("fonts.keyword.size.scale");

    /** The scaling factor for 2d text rendering size */
    protected float textSizeScale2d = GUISettingsManager.getFloat("fonts.2d.scale");

    /** The configured font size */
    protected int rawFontSize = GUISettingsManager.getInt("fonts.keyword.size");

    /** Text rendering size for 2d rendering in OpenGl */
    protected float textSize2d = rawFontSize * textSizeScale2d;

    /** Text rendering size for 3d rendering in OpenGl */
    protected float textSize = rawFontSize * textSizeScale;

    /** The scaling factor relating Models to the unit scene scale */
    protected float scale = 0.1f;

    /** The largest radius of the spheres we are dealing with */
    protected float biggest = 0f;

    /** Left list position, vector form */
    protected Vec3f leftListPos = ZERO;

    /** Right list position, vector form */
    protected Vec3f rightListPos = ZERO;

    /** Any currently highlighted node (normally a FileSphere or Sphere) */
    protected Highlight highlighted = null;

    /** The shader used for the highlighted model */
    protected ShaderBundle highlightShader = new ShaderBundle("vHighlight", "pHighlight");

    /** The explosion scale passed to the file spheres */
    protected float explodeScale = 4f;

    /** The y offset at which the keyword lists are shown */
    protected float showListsY = -500;

    /**
     * Whether or not we are currently comparing two corpora; if true the spheres
     * intersect
     */
    protected boolean isCompare = false;

    /**
     * Parent component (the component that shares and coordinates between our
     * siblings)
     */
    private ParentActionListener parent = null;

    /** The last keywords displayed, kept for refreshing */
    private Keywords lastKeywords = null;

    /** Default frequency list to use for the corpora on initial load */
    private FL frequencyListDefault = Corpus.FL.TOKEN;

    /** Soft file threshold passed to the file spheres */
    private int softFileThreshold = 50;

    /** Bold 2d text renderer for the corpus names */
    private TextRenderer writer2d = null;
    
    /** Target corpus sphere or null if not yet created */
    protected FileSphere aSphere = null;
    
    /** Reference corpus sphere or null if not yet created */
    protected FileSphere bSphere = null;
    
    /** Target scale or null if not yet created */
    protected ColourScale scaleA = null;
    
    /** Reference scale or null if not yet created */
    protected ColourScale scaleB = null;

    /**
     * Starts true, so move() builds nothing. initCorpora() sets it false, and the next move() runs
     * createModels() once and sets it back to true.
     */
    private boolean modelsUpToDate = true;

    /**
     * Constructs the scene (setting up initial parameters);
     * initCorpora() needs to be called before use
     * 
     * @param panelA
     *            the Corpus Target panel that controls the left-hand sphere
     * @param panelB
     *            the Corpus Reference panel that controls the right-hand sphere
     * @param frequencyList
     *            the default frequency list
     */
    public KeywordsScene(KeywordsPanel panelA, KeywordsPanel panelB, Corpus.FL frequencyList) {
        super();
        
        this.panelA = panelA;
        this.panelB = panelB;
        this.frequencyListDefault = frequencyList;
    }

    /**
     * Sets up the text renderers and scales; called before use
     */
    @Override
    public void initialise() {
        super.initialise();

        // derive plain and bold fonts for the 3d and 2d renderers
        Font current = writer.getFont();
        // textSize is rawFontSize * textSizeScale, e.g. 12 * 1.5 = 18; the bold 2d font uses
        // textSize2d instead.
        Font plain = current.deriveFont(textSize);
        Font bold = current.deriveFont(Font.BOLD, textSize2d);
        writer = new TextRenderer(plain, true, true);
        writerUI = new TextRenderer(ObteroBox.FONT_3D_DEFAULT.deriveFont(textSize));
        writer2d = new TextRenderer(bold, true, true);
        // Light text by default, matching the starting weights of -1, which also select
        // textColourLight.
        writer2d.setColor(this.textColourLight);

        // set up the colour scales
        initScales();

        // register the shader uniform updater
        this.screen.getShaderUpdaters().add(new KeywordsShaderUpdate());
    }

    /**
     * Flags the corpus models to be created on the next move()
     */
    public void initCorpora() {
        
        modelsUpToDate = false;
    }
    
    /**
     * Order matters. initModels() clears the graph and creates the spheres. updateScaleLabels()
     * reads the spheres' units. The setFrequencyList*() calls return early while the root has no
     * children, so they must come last.
     */
    private void createModels() {

        // set up the models of the corpora
        initModels();

        // here we calculate and/or recalculate the scales
        initScales();

        // set up the colour scale labels
        updateScaleLabels();

        // apply the frequency lists of the panels
        this.setFrequencyListTarget(this.panelA.getFrequencyList());
        this.setFrequencyListReference(this.panelB.getFrequencyList());
    }

    public void setParent(ParentActionListener parent) {

        this.parent = parent;
    }

    /**
     * Sets the target corpus / wordlists / n-grams etc.
     * 
     * @param corpus
     */
    public void setCorpusTarget(BagOfWords corpus) {

        if (this.aSphere != null)
            this.aSphere.setCorpus(corpus);
    }

    /**
     * Sets the reference corpus / wordlists / n-grams etc.
     * 
     * @param corpus
     */
    public void setCorpusReference(BagOfWords corpus) {

        if (this.bSphere != null)
            this.bSphere.setCorpus(corpus);
    }

    /**
     * Modifies the left model based on the specified frequency list
     * 
     * @param frequencyList
     *            The counter of choice
     */
    public void setFrequencyListTarget(FL frequencyList) {
        
        // There are no spheres yet, so there is nothing to change until initModels() has run.
        if (this.models.root().getChildren().isEmpty())
            return;
        
        if (this.aSphere != null)
            this.aSphere.changeFrequencyList(frequencyList);

        // reset the scaling and label details
        this.updateScaleLabels();
        this.sceneSizeChanged();
        
        this.aSphere.setColour(this.aColour);
    }

    /**
     * Modifies the right model based on the specified frequency list
     * 
     * @param frequencyList
     *            The counter of choice
     */
    public void setFrequencyListReference(FL frequencyList) {

        if (this.models.root().getChildren().isEmpty())
            return;

        if (this.bSphere != null) {
            this.bSphere.changeFrequencyList(frequencyList);
            this.bSphere.setColour(this.bColour);
        }

        // reset the scaling and label details
        this.updateScaleLabels();
        this.sceneSizeChanged();
    }

    /**
     * Get the frequency list counter currently being used for the Target corpus
     * (e.g. Tokens/Types, Lemmas, Parts-of-speech, etc)
     * 
     * @return Token/Types, Lemmas, Parts-of-speech, etc
     */
    public FL getFrequencyListTarget() {
        
        // TOKEN until a target sphere exists.
        if (this.models.root().getChildren().isEmpty())
            return FL.TOKEN;

        if (this.aSphere != null)
            return this.aSphere.getUnits();
        
        return FL.TOKEN;
    }

    /**
     * Get the frequency list counter currently being used for the Reference corpus
     * (e.g. Tokens/Types, Lemmas, Parts-of-speech, etc)
     * 
     * @return Token/Types, Lemmas, Parts-of-speech, etc
     */
    public FL getFrequencyListReference() {
        
        if (this.models.root().getChildren().isEmpty())
            return FL.TOKEN;
        
        if (this.bSphere != null)
            return this.bSphere.getUnits();
        
        return FL.TOKEN;
    }

    @Override
    public void textZoomIn() {

        super.textZoomIn();

        // force recalculation of the label positions
        this.aSphere.updateExplosionPositions();
    }

    @Override
    public void textZoomOut() {

        super.textZoomOut();

        // force recalculation of the label positions
        this.aSphere.updateExplosionPositions();
    }

    /**
     * Constructs the coloured corpus sphere for either the target (left) or the
     * reference (right) corpus and attaches it to the scene.
     * 
     * @param name
     *            the model name ("a" or "b")
     * @param isLeft
     *            whether or not this is the left (true) or right (false) hand side
     *            sphere
     * @return the sphere
     */
    public FileSphere initCorpusModel(String name, boolean isLeft) {

        Color colour = null;
        BagOfWords corpus = null;
        Color shardCol = null;
        FL units = null;
        
        if (isLeft) {
            
            colour = aColour;
            corpus = panelA.getSelectedBagOfWords();
            shardCol = shardColourA;
            // initModels() and showB() call this while this side's sphere field is still null, so
            // units is FL.TOKEN here.
            units = getFrequencyListTarget();
        } else {
            
            colour = bColour;
            corpus = panelB.getSelectedBagOfWords();
            shardCol = shardColourB;
            units = getFrequencyListReference();
        }
        
        FileSphere sphere = new FileSphere(corpus, units, writer, explodeScale, scale, sphereRes, shardCol, textColour,
                textSizeScale);
        sphere.changeFrequencyList(units);
        sphere.setColour(colour);

        // this is important!
        sphere.isClickable(true);
        
        sphere.setSoftFileThreshold(this.softFileThreshold);
        
        // attach to the root of the scene graph
        models.addModel(models.root(), sphere);
        
        return sphere;
    }

    /**
     * Calculates and sets relative sizes and standardising dimensions based on
     * current contents, then redraws spheres to match.
     */
    protected void sceneSizeChanged() {

        double aCorpusSize = this.panelA.getSelectedBagOfWords().getFrequencyList(getFrequencyListTarget()).n();
        
        if (this.aSphere != null) {
            // An empty target corpus would be drawn with radius 0. The method stops here instead,
            // keeping the previous radii, positions and camera.
            if (aCorpusSize == 0) {
                
                Log.error("The " + this.panelA.getCorpus().getName() + " corpus has no tokens.");
                return;
            } else {
                
                // implode the globe (we do this since positions will change later)
                this.aSphere.implode();
            }
        }
        
        double bCorpusSize;
        bCorpusSize = bCorpusSize = this.panelB.getSelectedBagOfWords().getFrequencyList(getFrequencyListReference()).n();
        if (bCorpusSize == 0) {
            
            Log.error("The " + this.panelB.getCorpus().getName() + " corpus has no tokens.");
            return;
        }

        if (this.bSphere != null) {
            
            // implode the globe (we do this since positions will change later)
            this.bSphere.implode();
        }
        
        // the radius is that of a circle whose area is the corpus size
        float aRadius = (float) Math.sqrt(aCorpusSize / Math.PI);
        float bRadius = (float) Math.sqrt(bCorpusSize / Math.PI);

        this.biggest = aRadius > bRadius ? aRadius : bRadius;
        
        // the largest sphere is scaled to this radius
        float maxSize = 50f;
        // Worked example: target n = 1,000,000 and reference n = 250,000 give radii of about 564.2
        // and 282.1. The scale is then 50 / 564.2 ≈ 0.0886, giving sphere radii of 50 and 25. The
        // larger corpus is always drawn at radius 50, and a quarter of the size gives half the
        // radius.
        this.scale = maxSize / this.biggest;

        // the actual radii of each sphere is relative to this size
        if (this.aSphere != null) {
            
            float aSize = aRadius * this.scale;            
            this.aSphere.setRadius(aSize);
            this.aSphere.updateSceneScale(scale);
            
            if (this.biggest < aSize)
                this.biggest = aSize;
        }
        
        if (this.bSphere != null) {
            
            float bSize = bRadius * this.scale;
            this.bSphere.setRadius(bSize);
            this.bSphere.updateSceneScale(scale);

            if (this.biggest < bSize)
                this.biggest = bSize;
        }

        // size is now calculated: reposition (we may have toggled between joint and unified modes)
        updateModelPositions();        
        
        // reset the rotation and move the camera back a little to keep things in sight
        cam.rotateTo(0, 0, 0);
        cam.moveTo(0, 0, screen.vDepth() / 5f);
    }

    /**
     * Forces the models to be repositioned
     */
    public void updateModelPositions() {
        
        float overlap = 0;
        
        if (this.aSphere == null) 
            return;
        
        float aSize = this.aSphere.getRadius();
        
        // in compare mode the models overlap
        if (this.isCompare && this.showBoth) {
            
            // Worked example: with radii 50 and 25, compare mode puts the target centre at -37.5
            // and the reference at 12.5, each shifted inwards by 12.5 (a quarter of the target
            // radius). Side-by-side mode puts them at -75 and 25.
            overlap = aSize * 0.25f;
            this.aSphere.moveTo(-(aSize - overlap), 0, 0);
            
        } else if (this.showBoth == true) {
            
            this.aSphere.moveTo(-(aSize * 1.5f), 0, 0);
        } else {

            // When shown alone, the target sphere is centred on the origin.
            this.aSphere.moveTo(ZERO);
        }
        
        if (this.bSphere != null) {
            
            float bSize = this.bSphere.getRadius();
            // The overlap is taken from the target radius, and it is 0 unless both spheres are
            // shown in compare mode.
            this.bSphere.moveTo(bSize - overlap, 0, 0);
        }
    }

    /**
     * Clears the current model graph and sets up instances for FileSpheres 'a' and
     * 'b' but doesn't fire action events to set the corpora.
     * 
     */
    public void initModels() {

        // clears the models graph
        models.clear();

        // Nulled because getFrequencyList*(), sceneSizeChanged() and the setters all branch on
        // whether each sphere exists.
        this.aSphere = null;
        this.bSphere = null;
        this.selected = null;
        
        // show bars for the corpora
        if (this.scaleA != null)
            models.addModel(models.overlay(), this.scaleA);        

        if (this.scaleB != null)
            models.addModel(models.overlay(), this.scaleB);

        // creates a globe for the left-hand side
        this.aSphere = initCorpusModel("a", true);
        // Sized with the target alone first; showB() resizes again once the reference exists.
        this.sceneSizeChanged();

        // if required, create the second globe
        if (this.showBoth)
            this.showB();

        this.updateScaleLabels();
    }

    private void initScales() {
        
        // The bar is as wide as an "e" at 1.5 times the 3d text scale, so it grows with the
        // keyword font.
        float barScale = this.textSizeScale * 1.5f;
        
        // the scales are created lazily
        if (this.scaleA == null) {
            
            float width = Text3d.getTextWidth("e", barScale, this.writer);
            // 100 is only the initial height; later calls size scaleA to the screen height.
            float height = 100f;
            this.scaleA = new ColourScale(width, height, this.shardColourA, Color.WHITE, this.writer, barScale);
            this.scaleA.suppress2dTextScale(true);
            this.scaleA.setColour(Color.BLACK);
            this.scaleA.use2dScale(true);
            
            models.addModel(models.overlay(), this.scaleA);
            
        } else {
            
            models.addModel(models.overlay(), this.scaleA);
            
            float width = this.scaleA.getWidth();
            float height = this.screen.getScreenHeight();
            
            this.scaleA.setSize(width, height);
        }
        
        if (this.scaleB == null) {
            
            float width = Text3d.getTextWidth("e", barScale, this.writer);
            float height = 100f;
            this.scaleB = new ColourScale(width, height, this.shardColourB, Color.WHITE);
            this.scaleB.suppress2dTextScale(true);
            this.scaleB.setColour(Color.BLACK);
            // Hidden until showB() makes the reference side visible.
            this.scaleB.isVisible(false);
            this.scaleB.use2dScale(true);
            
            models.addModel(models.overlay(), this.scaleB);            
        }
        
        models.addModel(models.overlay(), this.scaleB);
    }

    /**
     * Makes the Reference model visible. Creates it if not already done.
     */
    public void showB() {

        if (this.bSphere == null) {
            
            this.bSphere = initCorpusModel("b", false);
        } else {
            
            this.bSphere.isVisible(true);
        }
        
        // scaleB is non-null here once initialise() has run initScales().
        this.scaleB.isVisible(true);

        // reinitialise the screen and camera dimensions
        int vWidth = this.screen.vWidth();
        int vHeight = this.screen.vHeight();

    	this.reshape(null, 0, 0, vWidth, vHeight);

        // resizes and repositions the objects
        this.sceneSizeChanged();
    }

    /**
     * Hide the Reference model
     */
    public void hideB() {

        // Requires showB() to have created bSphere first.
        this.bSphere.isVisible(false);
        this.sceneSizeChanged();
        
        if (this.scaleB != null)
            this.scaleB.isVisible(false);
    }

    @Override
    public void move() {
        
        // Runs createModels() at most once per initCorpora() call, because the flag is reset
        // straight after.
        if(!this.modelsUpToDate){
            
            this.createModels();
            this.modelsUpToDate = true;
        }
        
        // render the names of the corpora globes
        this.renderCorpusName("a");
        // The "b" call returns early unless both sides are shown.
        this.renderCorpusName("b");

        // we can't do much until the scale has been created
        if (this.scaleA == null) 
            return;
        
        float vWidth = this.screen.vWidth();
        float vHeight = this.screen.vHeight();

        // in a dual view the A-scale is placed left of the B-scale,
        // otherwise it sits at the right edge of the screen
        if (this.showBoth) {

            if (this.scaleB == null) 
                return;
            
            // Worked example: with both bars 10 wide, scaleB's centre is at vWidth - 5 and
            // scaleA's at vWidth - 15, so the bars sit edge to edge against the right of the
            // screen.
            float inset = this.scaleA.getWidth() + (this.scaleB.getWidth() * 0.5f);
            this.scaleA.moveTo(vWidth - inset, vHeight * 0.5f, 1);
            this.scaleB.moveTo(vWidth - (this.scaleB.getWidth() * 0.5f), vHeight / 2f, 1);
            
        } else {
            
            // The centre is half a width in from the edge, so the bar's right side touches the
            // screen edge.
            this.scaleA.moveTo(vWidth - (this.scaleA.getWidth() * 0.5f), vHeight / 2f, 1);
        }
    }

    /**
     * Draws the name of the corpus in 2d over the centre of its sphere
     * 
     * @param name a for the left corpus; by implication b for the right corpus
     */
    protected void renderCorpusName(String name) {

        // nothing to draw until the renderer and the target sphere exist
        if (this.writer2d == null || this.aSphere == null)
            return;

        String corpusName = "";
        float weight = 0f;
        Model corpusModel = null;

        // work out which corpus we are dealing with
        if (name.equals("a")) {

            corpusName = this.panelA.getSelectedBagOfWords().getName();
            weight = this.aWeight;
            corpusModel = this.aSphere;
            
        } else {

            corpusName = this.panelB.getSelectedBagOfWords().getName();
            weight = this.bWeight;
            corpusModel = this.bSphere;

            // don't show the B corpus name if it isn't displayed
            if (!this.showBoth)
                return;
        }

        // pick a text colour that contrasts with the sphere's current weight
        if (weight < 0f) {

            // The weight stays -1 until valueChanged() colours the sphere by a type, so an
            // uncoloured sphere gets the light text.
            this.writer2d.setColor(this.textColourLight);

        } else if (weight > LIGHT_DARK_THRESHOLD) {

            this.writer2d.setColor(this.textColourLight);

        } else {

            // Only weights from 0 up to LIGHT_DARK_THRESHOLD (0.18) use the dark text.
            this.writer2d.setColor(this.textColourDark);
        }

        // Any exception here only skips drawing this name; nothing is rethrown.
        try {

            // put the name of the corpus in the middle of each globe
            Vec3f screenCenter = corpusModel.getScreenCenter();
            // Worked example: a name 80 wide and 20 high is drawn at centre x - 40, y + 5. It is
            // centred across and offset by a quarter of its height.
            float offsetX = (float) this.writer2d.getBounds(corpusName).getWidth() / 2f;
            float offsetY = (float) this.writer2d.getBounds(corpusName).getHeight() / 4f;

            overlayText(this.writer2d, corpusName, screenCenter.x - offsetX, screenCenter.y + offsetY);

        } catch (Exception e) {
        }     
    }

    @Override
    public void handleInput() {

        super.handleInput();

        // directly access the key set
        HashSet<Integer> keys = this.input.keys;

        boolean ctrl = keys.contains(InputEvent.CTRL_MASK);
        boolean cKey = keys.contains(KeyEvent.VK_C);

        // the dedicated copy key or Ctrl+C
        boolean copy = keys.contains(KeyEvent.VK_COPY) || (cKey && ctrl);

        // Ctrl+X explodes the left hand sphere
        boolean explodeLeft = ctrl && keys.contains(KeyEvent.VK_X);
        // Ctrl+Y explodes the right hand sphere
        boolean explodeRight = ctrl && keys.contains(KeyEvent.VK_Y);

        // tab tabs between spheres
        boolean selectNext = keys.contains(KeyEvent.VK_TAB);

        boolean rightClick = ctrl && keys.contains(KeyEvent.VK_R);

        boolean space = keys.contains(KeyEvent.VK_SPACE);

        // Only one key action runs per call, in this order: copy, space, Ctrl+X, Ctrl+Y, Ctrl+R,
        // Tab. Holding Ctrl+X and Ctrl+Y together explodes only the left sphere.
        if (copy) {

            // if a list is selected copy all of its items to the clipboard as plain text
            if (this.selectedList != null) {

                String endl = ObteroBox.NEWLINE;

                // Clipboard text is the list title, a blank line, then one item per line, each
                // ending in ObteroBox.NEWLINE.
                String table = this.selectedList.getTitle().getText() + endl + endl;
                // one entry per line
                for (String each : this.selectedList.getStrings()) {
                    table += each + endl;
                }

                StringSelection out = new StringSelection(table);
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                clipboard.setContents(out, out);
            }

        } else if (space) {

            // jumps the two models apart, or brings them together
            if (this.showBoth) {

                // swap it
                this.isCompare = !this.isCompare;
                Vec3f left = null;
                Vec3f right = null;

                // Worked example: radii 50 and 25 give centres at -25 and 12.5 when merged, and at
                // -57.5 and 28.75 when split.
                if (this.isCompare) {

                    left = new Vec3f(-(this.aSphere.getRadius() * RADIUS_SHIFT_RATIO), 0, 0);
                    right = new Vec3f(this.bSphere.getRadius() * RADIUS_SHIFT_RATIO, 0, 0);
                } else {

                    left = new Vec3f(-(this.aSphere.getRadius() * 1.15f), 0, 0);
                    right = new Vec3f(this.bSphere.getRadius() * 1.15f, 0, 0);
                }

                this.aSphere.moveTo(left);
                this.bSphere.moveTo(right);

                // notify the parent of the merge or split
                this.mergeOrSplit();
            }

        } else if (explodeLeft) {

            // reverses explosion status
            if (this.aSphere.isExploded()) {

                this.aSphere.implode();
            } else {

                this.aSphere.explode();
            }

        } else if (explodeRight) {

            if (this.showBoth) {

                // reverses the explosion if exploded otherwise explodes
                if (this.bSphere.isExploded()) {

                    this.bSphere.implode();
                } else {

                    this.bSphere.explode();
                }
            }

        } else if (rightClick) {

            // Ctrl+R opens the popup for the highlighted sphere
            if (this.highlighted != null) {

                Sphere s = (Sphere) this.highlighted.getSphere();

                if (s != null) {

                    this.processRightClick(s);
                }
            }

        } else if (selectNext) {

            this.highlightNext();
        }

        ScreenClick click = this.input.click;

        if (click == null)
            return;

        // the first clicked model of each kind
        List clickedList = null;
        FileSphere clickedSphere = null;
        Sphere clickedSubSphere = null;

        Model next;

        // find the first list, file sphere and sphere among the clicked models
        for (int i = 0; i < click.getSelectedCount(); i++) {

            next = (Model) click.getSelected().get(i);

            if (next instanceof List && clickedList == null)
                clickedList = (List) next;

            if (next instanceof FileSphere && clickedSphere == null)
                clickedSphere = (FileSphere) next;

            if (next instanceof Sphere && clickedSubSphere == null)
                clickedSubSphere = (Sphere) next;
        }

        // we go back to the ground state
        if (clickedSphere == null)
            this.selected = null;

        // highlight the clicked sphere (or clear the highlight)
        this.doHighlight(clickedSubSphere);

        if (click.getSelectedCount() > 0) {

            // a left click on a file sphere selects it for dragging
            if (clickedSphere != null && click.isLeftClick()) {

                this.selected = clickedSphere;
            }

            // A click that is not held is a press and release: it drives explode toggles, popups
            // and list selection. A held click drags the selected sphere.
            if (!click.isHeld()) {

                Model target = (Model) click.getSelected().get(0);

                // Double clicks only act when the first hit, get(0), is a FileSphere, which then
                // toggles between exploded and imploded.
                if (click.getClickCount() > 1 && click.getSelectedCount() > 0 && target instanceof FileSphere) {

                    FileSphere fs = (FileSphere) target;

                    // if not exploded it explodes, if exploded it implodes
                    if (!fs.isExploded()) {

                        this.explode(target);
                    } else {

                        fs.implode();
                    }

                } else if (click.getSelectedCount() > 0) {

                    // handle right clicking on lists to display possible collocates
                    if (clickedList != null && click.isRightClick()) {

                        this.showCollocates(clickedList);
                    }

                    // only deal with a proper corpus
                    boolean corpusLoaded = this.panelA != null && this.panelA.getModel() != null && this.panelA.getModel().getRowCount() > 0;

                    if (corpusLoaded) {

                        if (clickedSubSphere != null && GUIUtils.isRightClick(click.getEvent())) {

                            this.processRightClick(clickedSubSphere);
                        }
                    }
                }

                // The parent is told the merge/split state after every such click, whether or not
                // the state changed.
                if (this.parent != null) {

                    this.mergeOrSplit();
                }

            } else if (this.selected != null) {

                Model target = this.selected;

                // Held clicks with no real movement (length up to 0.0001) neither move the sphere
                // nor change the mode.
                if (click.getDirection().length() > 0.0001f) {

                    this.moveModelToScreenPoint(target, click.getScreenPosition());

                    // colliding spheres switch into compare mode, separated ones leave it
                    if (this.showBoth && this.aSphere.isCollision(this.bSphere)) {

                        if (!this.isCompare)
                            this.isCompare = true;
                    } else if (this.isCompare) {

                        this.isCompare = false;
                    }
                }

            }

        } else {

            this.selected = null;
        }

        // single clicks over lists select them
        if (click.getClickCount() == 1 && !click.isHeld()) {

            // On a single click, the clicked list (or null) becomes the selection. Clicking off
            // every list un-highlights the previous one and selects nothing.
            List lastList = this.selectedList;
            this.selectedList = clickedList;

            if (lastList != null && this.selectedList == null) {

                lastList.unHighlight();
            }

            if (lastList != this.selectedList) {

                if (lastList != null) {

                    lastList.unHighlight();
                }

                if (this.selectedList != null) {

                    this.selectedList.highlight();
                }
            }

            if (this.selectedList != null) {

                // select-list is sent on every single click on a list, even when it was already
                // selected.
                this.parent.childAction(new ActionEvent(this, 2, "select-list"), this.selectedList);
            }
        }
    }

    /**
     * Opens a popup for a right-clicked sphere. A labelled sphere in an exploded cluster gets its
     * file's text; an unlabelled one gets corpus info. Word lists, and labelled spheres in
     * unexploded clusters, get nothing.
     */
    private void processRightClick(Sphere clickedSubSphere) {

        // The clicked sphere's parent must be a FileSphere, or this cast throws.
        FileSphere fileSphere = (FileSphere) clickedSubSphere.getParent();
        Text3d label = fileSphere.getLabel(clickedSubSphere);
        BagOfWords corpusOrWordlist = fileSphere.getCorpus();
        Corpus corpus;

        // nothing to show for word lists
        if (corpusOrWordlist == null || corpusOrWordlist instanceof WordList)
            return;

        // n-grams are backed by a corpus
        if (corpusOrWordlist instanceof Ngram) {

            // N-grams carry the corpus they were counted from, which holds the files.
            corpus = ((Ngram) corpusOrWordlist).getCorpus();
        } else {

            corpus = (Corpus) corpusOrWordlist;
        }

        if (fileSphere.isExploded() && label != null) {

            String filename = label.getId();
            CorpusFile potentialFile = corpus.findFile(filename);

            if (potentialFile != null) {

                // opens the text view dialogue on the click point
                FileSphere theSphere = (FileSphere) clickedSubSphere.getParent();
                SearchTerm search = constructSearchTerm(theSphere);
                // Any sphere other than aSphere is treated as the reference side.
                KeywordsPanel currentPanel = theSphere == aSphere ? this.panelA : this.panelB;

                // map the panel's frequency list to the display mode
                DM dm = Token.DM.TOKEN;
                // Frequency lists other than TOKEN, LEMMA and POS keep the TOKEN display mode.
                switch (currentPanel.getFrequencyList()) {
                    case TOKEN:
                        dm = Token.DM.TOKEN;
                        break;
                    case LEMMA:
                        dm = Token.DM.LEMMA;
                        break;
                    case POS:
                        dm = Token.DM.POS;
                        break;
                }

                final TextPopup textpopup = new TextPopup(corpus, potentialFile, dm);
                GUIUtils.showCustomPopup(filename, textpopup, GUIUtils.getMouseLocation());

                // search once the popup has finished loading
                SwingWorker searchThread = new SwingWorker() {
                    // Waits on the worker thread, checking every 50 ms, so the popup can load. The
                    // search is issued from that thread once isLoading() turns false.
                    @Override
                    protected Object doInBackground() throws Exception {
                        while (textpopup.isLoading()){
                            Thread.sleep(50);
                        }
                        textpopup.search(search, null);
                        return null;
                    }
                };
                searchThread.execute();
            }
        }

        // not on a file label, so open the corpus info dialogue
        if (label == null) {

            final WhelkPopup whelkpopup = new WhelkPopup(corpus);
            GUIUtils.showCustomPopup(corpus.getName(), whelkpopup, null);
        }
    }

    /**
     * Tab cycles the highlight through visible Spheres and FileSpheres in the order of
     * models.getClickable(). It starts after the current one and wraps to the first match when
     * none follows.
     */
    private void highlightNext() {

        boolean found = false;

        if (this.highlighted != null) {

            ArrayList<Model> clickables = this.models.getClickable();
            int currentIndex = this.highlighted.getClickedIndex();
            Model current = clickables.get(currentIndex);

            if (currentIndex + 1 < clickables.size()) {

                for (int i = currentIndex + 1; i < clickables.size(); i++) {

                    Model each = clickables.get(i);

                    if ((each instanceof Sphere || each instanceof FileSphere) && each.isVisible()) {

                        this.doHighlight(each);

                        found = true;
                        break;
                    }
                }
            }
        }

        // When nothing is highlighted, or nothing visible follows the current one, this wraps to
        // the first match. With no visible match, the current highlight is kept.
        if (this.highlighted == null || !found) {

            for (Model each : this.models.getClickable()) {

                if ((each instanceof Sphere || each instanceof FileSphere) && each.isVisible()) {

                    this.doHighlight(each);
                    break;
                }
            }
        }
    }

    /**
     * Generates a regular expression from either the left or right corpus based on
     * the Sphere type passed in
     * 
     * @param sphere the sphere (files) to construct a term from
     * @return the built expression as a search term
     */
    protected SearchTerm constructSearchTerm(FileSphere sphere) {

        // Null gives an empty search term rather than null.
        if (sphere == null) {

            return new SearchTerm("");
        }

        KeywordsPanel currentPanel = null;

        if (sphere == this.aSphere) {

            currentPanel = this.panelA;
        } else {

            currentPanel = this.panelB;
        }

        // strip punctuation from the selected type
        String split = currentPanel.getCorpus().getWordSplitChars();
        String punc = currentPanel.getCorpus().getPunctuationChars();
        String clean = GUIUtils.removePunctuation(currentPanel.getSelectedType(), split, punc);

        // Worked example: "new york" becomes "/\Qnew york\E/i", so regex characters in the type
        // are matched literally.
        String type = "/" + Pattern.quote(clean) + "/i";

        FL fl = currentPanel.getFrequencyList();
        SearchTerm term = null;

        switch (fl) {

            case TOKEN:
                term = new SearchTerm(type);
                break;

            case LEMMA:

                // Each space-separated entry must be lemma_POS. An entry with no "_" has no
                // parts[1] and throws.
                String[] lemmaTokens = clean.split(" ");

                String lemmaString = "";
                boolean firstDoneLemma = false;

                for (String lemma : lemmaTokens) {

                    // lemma_POS tokens
                    String[] parts = lemma.split("_");

                    // insert spacing if this is not the first element
                    if (firstDoneLemma) {

                        lemmaString += " ";
                    } else {

                        firstDoneLemma = true;
                    }

                    // The tag goes through getRawPOS() before joining, so the term uses the
                    // corpus's raw tag.
                    lemmaString += parts[0] + "_" + currentPanel.getCorpus().getRawPOS(parts[1]);
                }

                term = new SearchTerm("/" + lemmaString + "/i");
                break;

            case POS:
                String[] posTokens = clean.split(" ");

                String posTerm = "";
                boolean firstDone = false;

                for (String each : posTokens) {

                    // insert spacing if this is not the first element
                    if (firstDone) {

                        posTerm += " ";
                    } else {

                        firstDone = true;
                    }

                    // any word with the given tag
                    posTerm += ".*_" + Pattern.quote(each);
                }

                // Worked example: "NN VB" gives "/.*_\QNN\E .*_\QVB\E/i".
                term = new SearchTerm("/" + posTerm + "/i");
                break;
        }

        return term;
    }

    /**
     * Requires parent to be set. Sends merge in compare mode and split otherwise, both with id 0.
     */
    protected void mergeOrSplit() {

        if (this.isCompare) {

            this.parent.childAction(new ActionEvent(this, 0, "merge"), this);
        } else {

            this.parent.childAction(new ActionEvent(this, 0, "split"), this);
        }
    }

    protected void showCollocates(List nodeList) {

        String id = nodeList.getId();

        // determine which corpus the list belongs to
        boolean useA = id.equals(KEY_POS) || id.equals(KEY_GRAM_POS) || id.equals(KEY_LOCK) || id.equals(KEY_GRAM_LOCK);
        boolean useB = id.equals(KEY_NEG) || id.equals(KEY_GRAM_NEG) || id.equals(KEY_LOCK) || id.equals(KEY_GRAM_LOCK);

        // Lock lists need both corpora to be present.
        if (useA && this.panelA.getCorpus() == null)
            return;

        if (useB && this.panelB.getCorpus() == null)
            return;

        String threshold = null;

        // default to the first collocation statistic, but prefer LogDice with fixed thresholds
        Set<GroovyComparisonShim> statistics = GUISettingsManager.model.getStats(GUISettingsManager.getString("stats.dir.collocate"));
        // The statistics set must not be empty, or next() throws NoSuchElementException.
        GroovyComparisonShim statistic = statistics.iterator().next();

        threshold = GUISettingsManager.getThresholdCode(statistic);

        for (GroovyComparisonShim s : statistics) {

            // Matched by this exact name; when present, its threshold replaces the default.
            if (s.getName().equals("09 - LogDice")) {

                statistic = s;
                String thresh = GUISettingsManager.getThresholdCode(s);

                // The pattern captures a variable (s, o11 or c1), an operator and a number. These
                // calls put 8.0 for s and 10.0 for o11 into the threshold code.
                thresh = CodePopup.injectValuesIntoThreshold(CodePopup.CODE_REGEX, thresh, "s", 8.0);
                thresh = CodePopup.injectValuesIntoThreshold(CodePopup.CODE_REGEX, thresh, "o11", 10.0);

                threshold = thresh;
            }
        }

        FL frequencyList = null;
        if (useA) {

            // Lock lists read the target's frequency list.
            frequencyList = this.getFrequencyListTarget();
        } else {

            frequencyList = this.getFrequencyListReference();
        }

        ArrayList<SearchTerm> terms = new ArrayList();
        Set<String> done = new HashSet();

        // build a search term for each distinct item in the list
        for (String node : nodeList.getStrings()) {

            // Each distinct item gets one term, and repeats are skipped.
            if (done.contains(node))
                continue;

            if (frequencyList == FL.LEMMA) {

                // lemma_POS
                String[] parts = node.split("_");
                // Items are lemma_POS; one without "_" throws on parts[1].
                String pos = useA ? this.panelA.getCorpus().getRawPOS(parts[1]) : this.panelB.getCorpus().getRawPOS(parts[1]);

                SearchTerm term = new SearchTerm("", parts[0], pos, "");
                terms.add(term);

            } else if (frequencyList == FL.POS) {

                // the item is a POS tag
                String pos = useA ? this.panelA.getCorpus().getRawPOS(node) : this.panelB.getCorpus().getRawPOS(node);
                terms.add(new SearchTerm("", "", pos, ""));

            } else {

                terms.add(new SearchTerm(node));
            }

            done.add(node);
        }

        SearchWorker aThread;

        if (useA) {

            // The target search uses the default popup placement, while the reference search is
            // given the mouse location.
            aThread = new SearchWorker(this.panelA.getCorpus(), statistic, threshold, terms, frequencyList, DM.getFromFrequencyList(frequencyList));
            aThread.execute();
        }

        if (useB) {

            Point location = GUIUtils.getMouseLocation();

            // stagger the results if both could be opened
            if (useA)
                location.translate(25, 25);

            SearchWorker bThread;
            bThread = new SearchWorker(this.panelB.getCorpus(), statistic, threshold, terms, location, frequencyList, DM.getFromFrequencyList(frequencyList));
            bThread.execute();
        }
    }

    protected void explode(Model target) {

        FileSphere fs = (FileSphere) target;
        fs.explode();
    }

    protected void implode(Model target) {

        FileSphere fs = (FileSphere) target;
        fs.implode();
    }

    protected void implodeAll() {

        // implode any exploded globes
        if (this.aSphere != null && this.aSphere.isExploded())
            this.aSphere.implode();

        if (this.bSphere != null && this.bSphere.isExploded())
            this.bSphere.implode();
    }

    protected void undoHighlight() {

        if (this.highlighted != null) {

            FileSphere cluster;
            Model sphere = this.highlighted.getSphere();
            cluster = (FileSphere) sphere.getParent();

            Text3d label = this.highlighted.getLabel();
            ShaderBundle oldShaders = this.highlighted.getPreviousShaders();

            // the shift that moves the highlighted model back into position
            Vec3f backShift = null;
            if (cluster != null) {
                // This mirrors doHighlight(): the same radius * RADIUS_SHIFT_RATIO, but backwards
                // along z (radius 50 gives 25). If the cluster's radius has changed since, the
                // sphere will not land where it started.
                backShift = new Vec3f(0, 0, -(cluster.getRadius() * RADIUS_SHIFT_RATIO));
            }

            // remove the highlight shader
            sphere.setShaders(oldShaders);

            if (backShift != null) {
                sphere.move(backShift);
            }

            // label restore, with optional label jump back
            if (label != null) {

                label.setColour(this.textColour);

                if (backShift != null) {
                    label.move(backShift);
                }

                // Restores the label's visibility from before the highlight, since doHighlight()
                // may have shown it.
                label.isVisible(this.highlighted.wasLabelVisible());
            }

            this.highlighted = null;
        }
    }

    /**
     * Removes any prior highlight, then highlights the given model and reveals
     * its label if its cluster is exploded
     * 
     * @param clickedSphere
     *            the 3d object to highlight (e.g. a Sphere or FileSphere)
     */
    protected void doHighlight(Model clickedSphere) {

        // Undo first, so two forward shifts never stack on one sphere.
        undoHighlight();

        // nothing to highlight
        if (clickedSphere == null || !clickedSphere.isVisible())
            return;

        Model sphere = clickedSphere;
        // The index is of the clicked model itself, taken before a FileSphere is swapped for its
        // centre, so Tab continues from the FileSphere.
        int clickedIndex = models.getClickable().indexOf(sphere);

        if (sphere instanceof FileSphere) {

            // For a FileSphere, the centre sphere is what gets the shader and the shift.
            sphere = ((FileSphere) sphere).getCenter();
        }

        FileSphere cluster = (FileSphere) sphere.getParent();
        Text3d label = cluster == null ? null : cluster.getLabel((Sphere) sphere);

        // the shift that moves the highlighted model towards the camera
        Vec3f frontShift = null;

        if (cluster != null) {
            frontShift = new Vec3f(0, 0, cluster.getRadius() * RADIUS_SHIFT_RATIO);
        }

        // Built before the shader swap, because Highlight records the current shaders so they can
        // be restored.
        this.highlighted = new Highlight(sphere, label, clickedIndex);

        sphere.setShaders(this.highlightShader);

        if (frontShift != null) {
            sphere.move(frontShift);
        }

        // label highlight with optional label jump out
        if (label != null && cluster.isExploded()) {

            label.setColour(HIGHLIGHT_COLOUR);
            label.isVisible(true);

            // move out towards the camera
            if (frontShift != null) {
                label.move(frontShift);
            }
        }
    }

    protected void backoffCamera() {

        float aWidth = this.aSphere.getRadius();
        float bWidth = this.bSphere == null ? 0 : this.bSphere.getRadius();
        float left = -aWidth;
        float right = bWidth;

        // in compare mode, also account for the lists
        if (this.isCompare) {

            // Compare mode needs the positive and negative lists, so displayKeywords() must have
            // run.
            float listleft = this.leftListPos.x - (this.positive.getWidth() * 0.5f);
            float listright = this.rightListPos.x + (this.negative.getWidth() * 0.5f);

            if (listleft < left) {
                left = listleft;
            }

            if (listright > right) {
                right = listright;
            }

            // and add a small amount of padding
            left *= 1.2f;
            right *= 1.2f;
        }

        // Worked example: radii 50 and 25 give a width of 75. In compare mode the list edges can
        // widen this, and both ends are then scaled by 1.2 about the origin, so -50..25 becomes
        // -60..30.
        float sceneWidth = Math.abs(right - left);

        float backoff = this.cam.getBackoff(this.screen.hFov(), sceneWidth);

        // bound against a maximum camera backoff amount
        float max = this.screen.getMaxCameraBackoff();

        if (backoff > max)
            backoff = max;

        this.cam.moveTo(0, 0, backoff);
    }

    /**
     * Display the keywords on the screen in lists placed to the left, middle and
     * right of the sphere
     * 
     * @param keywords
     *            the keyword aggregate
     */
    public void displayKeywords(Keywords keywords) {

        // A null aggregate changes nothing, and lastKeywords keeps the previous value.
        if (keywords != null) {

            // display everything
            this.displayKeywords(keywords.getPositive(), keywords.getNegative(), keywords.getLockwords());
            this.lastKeywords = keywords;

            // move the camera so the lists are in view
            this.backoffCamera();
            // Shifts the camera by showListsY (-500), the same y offset given to the lists.
            this.cam.move(0, showListsY, 0);
        }
    }

    /**
     * Sets the word lists for the appropriate parts of this scene
     * 
     * @param positiveTypes
     * @param negativeTypes
     * @param lockTypes
     */
    public void displayKeywords(ArrayList<String> positiveTypes, ArrayList<String> negativeTypes, ArrayList<String> lockTypes) {

        // clears all of the lists from the Model graph
        this.removeKeywords();

        // the lists are placed below the target sphere, in front of it
        Vec3f middle = this.aSphere.getPosition();
        // Adding |z| + 1 puts the lists at z = 1 when the sphere is at or behind z = 0, and at 2z
        // + 1 when it is in front.
        middle.add(new Vec3f(0, showListsY, Math.abs(middle.z) + 1));

        float separation = 1.5f;

        float radius = this.aSphere.getRadius();
        float offset = radius * separation;

        // Worked example: a radius of 50 places the side lists' start points 75 either side of the
        // middle.
        this.leftListPos = new Vec3f(middle.x - offset, middle.y, middle.z);
        this.rightListPos = new Vec3f(middle.x + offset, middle.y, middle.z);

        // widen the lists for n-grams
        String maxWidth = List.DEFAULT_MAX_WIDTH;

        // at most 3 words of width
        int grams = Math.min(this.panelA.getGrams(), 3);

        // base is single word lists
        for (int i = 1; i < grams; i++) {

            maxWidth += List.DEFAULT_AVG_WORD;
        }

        // This is a static field, so the width stays set for every List after this call.
        List.MAX_WIDTH = maxWidth;

        // showCollocates() decides between target and reference from these ids, so the two must
        // stay in step.
        this.positive = this.displayKeywords(positiveTypes, grams == 1 ? KEY_POS : KEY_GRAM_POS, this.leftListPos);
        this.negative = this.displayKeywords(negativeTypes, grams == 1 ? KEY_NEG : KEY_GRAM_NEG, this.rightListPos);
        this.lock = this.displayKeywords(lockTypes, grams == 1 ? KEY_LOCK : KEY_GRAM_LOCK, middle);

        // determine the space needed for the middle list
        float lockWidth = this.lock.getWidth();

        // in case the middle list is empty or narrow
        if (lockWidth < MIN_LIST_DISTANCE)
            lockWidth = MIN_LIST_DISTANCE;

        // move the side lists clear of the middle list
        float shiftLeft = this.positive.getWidth() + lockWidth;
        float shiftRight = lockWidth + this.negative.getWidth();

        // Worked example: with the positive list 30 wide and the lock list 20 wide, the positive
        // list moves 50 left of its start. The negative list moves right by the lock width plus
        // its own width.
        this.positive.move(-shiftLeft, 0, 0);
        this.negative.move(shiftRight, 0, 0);

        // fade the spheres behind the lists
        this.aSphere.setAlpha(UNFOCUSSED_ALPHA);

        if (this.bSphere != null)
            this.bSphere.setAlpha(UNFOCUSSED_ALPHA);
    }

    protected List displayKeywords(ArrayList<String> keywords, String listId, Vec3f point) {

        List wordList = new List(listId, this.writer);

        wordList.setBackground(LIST_COLOUR);
        wordList.setShaders(new ShaderBundle("vPlain", "pPlain"));
        wordList.setAlpha(0);

        // attach listener first, then it receives the setList() notify
        inputListeners.add(wordList);

        wordList.setList(keywords);
        wordList.isClickable(true);

        models.addModel(models.root(), wordList);

        wordList.setId(listId);

        // move the word list into position in space
        Vec3f pos = new Vec3f(point);

        wordList.moveTo(pos);

        // have the word list face the camera
        Vec3f euler = this.cam.getEulerDeg();
        wordList.rotateTo(euler.x, euler.y, euler.z);

        // if this is an empty list just hide it
        if (keywords.isEmpty())
            wordList.isVisible(false);

        return wordList;
    }

    /**
     * Remove all of the auto-generated keyword lists from the scene. 
     */
    public void removeKeywords() {

        // removes any lists that already exist
        this.models.visit(this.models.root(), new Visitor() {
            public void visit(Node each) {

                if (each instanceof List) {

                    each.getParent().getChildren().remove(each);
                    // Also dropped from the clickable set, so clicks and Tab no longer find the
                    // old lists.
                    KeywordsScene.this.models.removeClickable((Model) each);
                }
            }
        });

        this.models.root().invalidate();

        // restore the sphere opacity
        this.aSphere.setAlpha(FOCUSSED_ALPHA);

        if (this.bSphere != null)
            this.bSphere.setAlpha(FOCUSSED_ALPHA);
    }

    @Override
    public void splitToggled(boolean isShown) {

        // cancel any existing transforms
        this.implodeAll();
        this.undoHighlight();

        // and do a show of the correct type
        if (isShown) {

            // showBoth is set before showB()/hideB() because both call sceneSizeChanged(), and its
            // updateModelPositions() reads showBoth to place the spheres.
            this.showBoth = true;
            this.showB();
        } else {

            this.showBoth = false;
            this.hideB();
        }

        // The reference maximum only joins the label when both sides are shown.
        this.updateScaleLabels();
    }

    protected FrequencyList getAppropriateFrequencyList(KeywordsPanel kp, FL flUnits) {

        FrequencyList<String> aStats;
        BagOfWords words = kp.getSelectedBagOfWords();

        // for n-grams, use the underlying corpus
        if (words instanceof Ngram) {

            words = kp.getCorpus();
        }

        aStats = words.getFrequencyList(flUnits);

        return aStats;
    }

    protected void updateScaleLabels() {

        FL tUnits = getFrequencyListTarget();

        FrequencyList<String> aStats = getAppropriateFrequencyList(this.panelA, tUnits);
        float max = GCTable.normalize(aStats.getMax(), aStats.n());

        String labelMax = GCPanel.REAL_FORMAT_SHORT.format(max) + "";

        if (this.showBoth) {

            FL rUnits = getFrequencyListReference();
            FrequencyList<String> bStats = getAppropriateFrequencyList(this.panelB, rUnits);

            float bMax = GCTable.normalize(bStats.getMax(), bStats.n());

            // Equal maxima are shown once, giving "X per 10k" rather than "X/X per 10k".
            if (bMax != max) {

                labelMax += "/" + GCPanel.REAL_FORMAT_SHORT.format(bMax);
            }
        }

        labelMax += " per 10k";

        this.scaleA.setLabels("0", labelMax);
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {

        // only the final state is interesting
        if (!e.getValueIsAdjusting()) {

            // work out which panel the selection belongs to
            KeywordsPanel pan = this.panelA;

            // Any selection model not owned by panelA is taken as panelB's.
            if (!this.panelA.isOwnerOf((ListSelectionModel) e.getSource())) {

                pan = this.panelB;
            }

            DefaultListSelectionModel select = (DefaultListSelectionModel) e.getSource();

            // use the first index if it is selected, otherwise the last
            int index = e.getLastIndex();

            if (select.isSelectedIndex(e.getFirstIndex())) {

                index = e.getFirstIndex();
            }

            String type = pan.getType(index);

            if (type == null)
                return;

            FL frequencyList = null;
            boolean isA = pan == this.panelA;

            FileSphere target = null;

            if (isA) {

                frequencyList = this.getFrequencyListTarget();
                target = this.aSphere;

            } else {

                frequencyList = this.getFrequencyListReference();
                target = this.bSphere;
            }

            this.updateScaleLabels();

            // colour the sphere by the selected type
            int value = 0;

            value = pan.getSelectedBagOfWords().getFrequencyList(frequencyList).get(type);

            // Types with a zero count leave the sphere colour and stored weight unchanged.
            if (value != 0) {

                if (target != null) {

                    // Stored so renderCorpusName() can pick text that contrasts with the new
                    // colour.
                    float weight = target.setColour(type);

                    // save the weights for colouring the name text later
                    if (isA) {

                        this.aWeight = weight;
                    } else {

                        this.bWeight = weight;
                    }
                }
            }
        }
    }

    public void refreshKeywords(GCTable current) {

        // There is nothing to refresh before the first displayKeywords(Keywords), or while the
        // table is not displayable.
        if (this.lastKeywords == null || !current.isDisplayable())
            return;

        // the types currently in the table
        Set<String> extant = new HashSet();

        current.getModel();
        for (int row = 0; row < current.getRowCount(); row++) {

            String type = current.getValueAt(row, current.getTypeColumnIndex()).toString();
            extant.add(type);
        }

        // Keeps only keywords still present in the table's type column.
        ArrayList<String> positive = this.lastKeywords.getPositive(extant);
        ArrayList<String> negative = this.lastKeywords.getNegative(extant);
        ArrayList<String> lock = this.lastKeywords.getLockwords(extant);

        // redisplay the keywords restricted to the table's types
        this.displayKeywords(positive, negative, lock);
    }

    @Override
    public void addedPanel(JPanel panel) {
        
    }

    /**
     * Maintains OpenGL uniform values for interested shaders
     */
    public class KeywordsShaderUpdate extends ShaderUpdate {

        @Override
        public void updateShaderBindings(GL2 gl, int shaderProgramId, Model model, Camera cam) {
            
            // set the border colour
            Color border = KeywordsScene.this.textColourDark;
            // A location of -1 (uniform absent) is ignored by glUniform*, so programs without
            // these uniforms are unaffected.
            int id = gl.glGetUniformLocation(shaderProgramId, "border");
            // The border uses the dark text colour with the model's own alpha.
            gl.glUniform4f(id, border.getRed() / 255f, border.getGreen() / 255f, border.getBlue() / 255f, model.getAlpha());

            // if the model's parent is a colour scale,
            // we ask it for the min and max colour and set that as uniform values
            if (model.getParent() instanceof ColourScale) {

                ColourScale yScale = (ColourScale) model.getParent();

                // set the minimum colour
                Color min = yScale.getMinColour();
                id = gl.glGetUniformLocation(shaderProgramId, "minColour");

                gl.glUniform4f(id, min.getRed() / 255f, min.getGreen() / 255f, min.getBlue() / 255f, model.getAlpha());

                // set the maximum colour
                Color max = yScale.getMaxColour();
                id = gl.glGetUniformLocation(shaderProgramId, "maxColour");

                gl.glUniform4f(id, max.getRed() / 255f, max.getGreen() / 255f, max.getBlue() / 255f, model.getAlpha());
            }

            // highlight uniforms are only set while something is highlighted
            if (KeywordsScene.this.highlighted != null) {

                id = gl.glGetUniformLocation(shaderProgramId, "highlight");

                float red = HIGHLIGHT_COLOUR.getRed() / 255f;
                float green = HIGHLIGHT_COLOUR.getGreen() / 255f;
                float blue = HIGHLIGHT_COLOUR.getBlue() / 255f;
                float alpha = HIGHLIGHT_COLOUR.getAlpha() / 255f;

                gl.glUniform4f(id, red, green, blue, alpha);

                id = gl.glGetUniformLocation(shaderProgramId, "marginMinRatio");
                gl.glUniform1f(id, HIGHLIGHT_MIN_RATIO);

                id = gl.glGetUniformLocation(shaderProgramId, "marginMaxRatio");
                gl.glUniform1f(id, HIGHLIGHT_MAX_RATIO);

                // Read from the highlighted model on every call, so the edge follows the sphere
                // across the screen.
                Vec3f edge = KeywordsScene.this.highlighted.getSphere().getScreenBoundingEdge();

                id = gl.glGetUniformLocation(shaderProgramId, "edge");
                gl.glUniform3f(id, edge.x, edge.y, edge.z);
            }
        }
    }

    /**
     * Represents a target for highlighting, remembering what to restore.
     */
    private class Highlight {

        /** What the user clicked on / is hovering over */
        Model sphere = null;

        /** The label of the above, if applicable */
        Text3d label = null;

        /** The shaders to revert to when the selection is over */
        ShaderBundle previousShaders = null;

        /** Whether or not label was visible when highlighting started */
        boolean labelWasVisible = true;

        /** The index of the object in the model graph's clickable list */
        int clickedIndex = 0;

        /**
         * Constructs the highlight, accepting any label
         * 
         * @param sphere
         *            the Sphere portion of the Model, e.g. a sub-sphere or
         *            augmented sphere
         * @param label
         *            the associated text label, if applicable (null if not)
         * @param clickedIndex
         *            the index in the clickable list
         */
        public Highlight(Model sphere, Text3d label, int clickedIndex) {

            this.sphere = sphere;
            this.label = label;
            this.clickedIndex = clickedIndex;
            // Captured at construction, so the Highlight must be built before highlightShader is
            // applied.
            this.previousShaders = sphere.getShaders();

            if (label != null)
                labelWasVisible = label.isVisible();
        }

        public Model getSphere() {
            return this.sphere;
        }

        public Text3d getLabel() {
            return this.label;
        }

        public ShaderBundle getPreviousShaders() {

            return this.previousShaders;
        }

        public boolean wasLabelVisible() {

            return this.labelWasVisible;
        }

        public int getClickedIndex() {

            return this.clickedIndex;
        }
    }
}
