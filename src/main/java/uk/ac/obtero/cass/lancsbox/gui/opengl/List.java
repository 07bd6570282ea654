package uk.ac.obtero.cass.lancsbox.gui.opengl;

import com.jogamp.opengl.util.awt.TextRenderer;
import com.sun.javafx.geom.Vec3f;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;

/**
 * A graphical user interface element that will handle multiple Text3d
 * objects. A List is an implementation in OpenGL of a traditional interface List.
 * For most
 * applications this class will not be necessary, as it is targeted at dense
 * applications where a large number of terms (100 or more) must be shown in a
 * linear fashion. Generally this will be a comparison up or down a word
 * frequency list, or alphabetised list.
 */

public class List extends Model implements InputListener{
    /**
     * The rendered width of MAX_WIDTH, scaled by the text size, caps how wide the item column may
     * grow. It is static and read on every setList, so changing it affects only lists set
     * afterwards.
     */
    public static String DEFAULT_MAX_WIDTH = "agAHGxgZHy";
    public static String DEFAULT_AVG_WORD = "agAHGxg";
    public static String MAX_WIDTH = DEFAULT_MAX_WIDTH;
    private static float DEFAULT_ALPHA = 0.66f;
    /**
     * Held per instance and given to the background, header, index background and both buttons of
     * this List.
     */
    private ShaderBundle DEFAULT_SHADER = new ShaderBundle("vPlain", "pPlain");
    /**
     * These colours are read once, when the class loads, so later changes to the settings do not
     * reach these defaults.
     */
    private static Color BACKGROUND_DEFAULT = GUISettingsManager.getColor("colours.highlight", Color.blue);
    private static Color FOREGROUND_DEFAULT = GUISettingsManager.getColor("colours.keywords.text", Color.BLACK, 0.97f);
    private static Color SCROLL = GUISettingsManager.getColor("colours.scroll", Color.BLACK, List.DEFAULT_ALPHA);
    private static Color NO_SCROLL = GUISettingsManager.getColor("colours.no_scroll", Color.LIGHT_GRAY, List.DEFAULT_ALPHA);

    /**
     * Holds one slot per string in stringItems. A null slot means that row's Text3d has not been
     * built yet; show() fills it on first display.
     */
    private ArrayList<Text3d> items = null;
    private ArrayList<String> stringItems = null;
    /**
     * One vector per visible row. setListSize sets the y and z values, and calculateWidthMetrics
     * later overwrites every x.
     */
    private ArrayList<Vec3f> positions = new ArrayList<>();
    private ArrayList<Text3d> indexes = new ArrayList<>();
    private Text3d title = null;
    private Text3d sizeLabel = null;
    private Rectangle back = null;
    private Rectangle header = null;
    private Triangle upButton = null;
    private Triangle downButton = null;

    private Color background = BACKGROUND_DEFAULT;
    private Color foreground = FOREGROUND_DEFAULT;
    private TextRenderer textRenderer = null;
    private float margin = 5.0f;
    private float textSize = 1;
    /**
     * Zero-based index into stringItems of the top visible row. The numbers shown to the user are
     * startAt + 1 onward.
     */
    private int startAt = 0;    // the top Text3d held
    private int rows = 0;
    private float totalWidth = 0.0f;
    private float totalHeight = 0.0f;
    private float headerHeight = 0.0f;
    private float dataHeight = 0.0f;
    private float indexWidth = 0.0f;
    private float listWidth = 0.0f;
    private float scrollWidth = 0.0f;
    private float generalHeight = 0.0f;
    private float widestItem = 0.0f;
    private float widestIndex = 0.0f;

    /**
     * Creates a List of ten rows. You can use setListSize() to
     * configure the List
     *
     * @param textRenderer the reference to the renderer required by Text3d so
     * can write
     */
    public List(TextRenderer textRenderer) {
        this(null, textRenderer);
    }

    /**
     * Creates a List of ten rows. You can use setListSize() to configure the List
     * @param title the title to be displayed above the list
     * @param textRenderer the reference to the renderer required by Text3d so can write
     */
    public List(String title, TextRenderer textRenderer) {
        // Must be assigned first, because setListSize and setTitle measure and build text with
        // this renderer.
        this.textRenderer = textRenderer;
        setListSize(10); // default for list
        setTitle(title);
        // The background starts at zero size, and setList resizes it. The buttons must exist
        // before setList, because calculateWidthMetrics reads upButton.length.
        initBackground(0, 0);
        setAlpha(List.DEFAULT_ALPHA);
    }

    /**
     * Configures the list to be displayed appropriately. This essentially uses the text size to determine
     * where each of the comprising lines of Text should be placed.
     * @param size how big the list is in terms of number of rows
     */
    public void setListSize(int size) {
        this.rows = size;
        // Row height comes from measuring a fixed sample string, scaled by the text size in force
        // at this call. A later setTextSize does not recompute it.
        Rectangle2D generalTextSize = textRenderer.getBounds("ROygjTflLXWw");
        this.generalHeight = (float) (generalTextSize.getHeight() * textSize);
        // For example, 10 rows with a generalHeight of 20 give dataHeight 200 and totalHeight 220.
        this.dataHeight = (size * generalHeight);
        this.headerHeight = generalHeight;
        this.totalHeight = dataHeight + headerHeight;

        float top = dataHeight / 2;
        float xText = 0;
        float yText = top + (generalHeight * 0.45f);	//0.45 aligns it on the first line instead of middle
        float zText = local.z + margin;
        positions = new ArrayList<>();
        indexes = new ArrayList<>();

        for (int count = 0; count < size; count++) {
            // y is lowered before the first row is placed, so row 0 sits at top - 0.55 *
            // generalHeight. With dataHeight 200 and a height of 20, the rows run from y 89 down
            // to y -91.
            yText -= generalHeight;
            Vec3f pos = new Vec3f(xText, yText, zText);
            positions.add(pos);

            // Labels start with zero-based text. setList and refreshIndexes rewrite them to
            // one-based numbers before they become visible.
            Text3d index = new Text3d(count + "", textRenderer);
            index.isResizable(false);
            index.setSize(textSize);
            index.setColour(foreground);
            index.moveTo(pos);
            index.isVisible(false);
            indexes.add(index);
        }
        sizeLabel = new Text3d("0", textRenderer);
        sizeLabel.isResizable(false);
        sizeLabel.setSize(textSize * 0.66f);
        sizeLabel.setColour(foreground);
        sizeLabel.isVisible(false);
        sizeLabel.move(0.0f, 0.0f, zText);
    }

    /**
     * Creates the background rectangle and the scroll buttons of the list.
     * @param width the width of the background rectangle
     * @param height the height of the background rectangle
     */
    protected void initBackground(int width, int height) {
        back = new Rectangle(width, height);
        back.moveTo(local);
        back.setColour(background);
        back.setShaders(DEFAULT_SHADER);
        // Must follow setColour, because Model.setColour resets alpha from the colour's own alpha
        // channel.
        back.setAlpha(List.DEFAULT_ALPHA);
        float triangleSize = 7.0f;
        upButton = new Triangle(triangleSize, true);
        upButton.setShaders(DEFAULT_SHADER);
        // The up button starts in the no-scroll colour because every list opens at row 0.
        upButton.setColour(NO_SCROLL);
        downButton = new Triangle(triangleSize, false);
        downButton.setShaders(DEFAULT_SHADER);
        downButton.setColour(SCROLL);
    }

    /**
     * Should the List have a title to label its purpose, this method can be
     * used
     * to set the the label used by the interface.
     *
     * @param header the label used above the list. A common implementation is
     * to use the total number of terms used, such as "12232 terms shown below"
     */
    protected void setTitle(String header) {
        // A null header only drops the title. Any header rectangle built earlier stays in the
        // field.
        if (header == null) {
            title = null;
            return;
        }
        title = new Text3d(header, textRenderer);
        title.isResizable(false);
        title.setSize(textSize);
        title.setColour(foreground);
        // This position is provisional. setList moves the title above row 0 once the widths are
        // known.
        title.moveTo(0, 0, local.z + margin);

        // Zero-sized until setList computes the header width. setBackground keeps its darker shade
        // in step.
        this.header = new Rectangle(0, 0);
        this.header.setColour(background.darker());
        this.header.setAlpha(DEFAULT_ALPHA);
        this.header.setShaders(DEFAULT_SHADER);
    }

    /**
     * Returns the title currently set onto the List.
     *
     * @return the reference to the Text3d that has the label
     */
    public Text3d getTitle() {
        return title;
    }
    
    /**
     * Sets the size of the text to be rendered
     * @param textSize the text size
     */
    public void setTextSize(float textSize) {
        // Only the title is resized here. Row height and the existing row labels keep the size
        // from the last setListSize, while rows built later by show() use the new size.
        this.textSize = textSize;
        // Requires a title to be set, or this throws NullPointerException.
        title.setSize(textSize);

    }

    /**
     * Set the list value to the List.
     *
     * @param items a set of items to be used to render on the list.
     */
    public void setList(ArrayList<String> items) {
        // Every child is dropped and the whole list is rebuilt. An empty list leaves no children
        // at all, so nothing is drawn, and the previous items are kept. A null list throws.
        children.clear();
        if (items.isEmpty()) {
            return;
        }
        addChild(back);

        //work out how big the list is
        calculateWidthMetrics(items);

        //prepare to add the lines of text
        this.items = new ArrayList<>();
        // Null placeholders keep items the same length as stringItems, so show() can build each
        // Text3d lazily.
        for (int i = 0; i < items.size(); i++) {
            this.items.add(null);
        }
        // Kept by reference, not copied, so later edits to the caller's list change what
        // getStrings returns and what is built.
        this.stringItems = items;

        show(0);

        float doubleMargin = 2 * margin;
        //calculate the background and handle for the list
        back.setSize(2 * listWidth, 2 * dataHeight);
        // A positive bounding height switches this Model to rectangle collision.
        setBoundingHeight(totalHeight);
        setBoundingWidth(totalWidth);

        //calculate the background and title for the list if declared
        if (title != null) {

            // The header sits one header height above row 0. For example, row 0 at y 89 with a
            // header height of 20 puts it at y 109.
            float top = positions.get(0).y + (headerHeight);
            addChild(header);
            float headerWidth = totalWidth;
            float headerX = -(indexWidth * 0.5f);
            float headerY = top;
            header.moveTo(headerX, headerY, local.z);
            header.setSize(2 * headerWidth, 2 * headerHeight);

            float titleX = headerX - (headerWidth * 0.5f) + indexWidth + doubleMargin;
            float titleY = headerY - (generalHeight * 0.25f);
            title.moveTo(titleX, titleY, local.z + margin);
            addChild(title);

            //place the "X/Y" label beside the title
            sizeLabel.setText(startAt + 1 + "/" + items.size());
            Vec3f sizePos = title.getPosition();
            sizePos.x -= indexWidth;
            sizePos.z += margin;
            sizeLabel.isVisible(true);
            sizeLabel.moveTo(sizePos);

            addChild(sizeLabel);
        }

        //add the click buttons
        float x = back.getPosition().x + (back.getWidth() * 0.25f) - (scrollWidth * 0.5f) - upButton.getLength();
        // Needs at least one row, or get(0) throws.
        float yTop = positions.get(0).y;
        float yBottom = positions.get(positions.size() - 1).y;
        upButton.moveTo(x, yTop, local.z + margin);
        addChild(upButton);
        downButton.moveTo(x, yBottom, local.z + margin);
        addChild(downButton);

        //add the background for the indexes
        Rectangle indexBack = new Rectangle(indexWidth * 2, dataHeight * 2);
        // Reuses the header's shade when a header exists, so the index column and header match.
        indexBack.setColour(header != null ? header.getColour() : background.darker());
        indexBack.setAlpha(DEFAULT_ALPHA);
        indexBack.setShaders(DEFAULT_SHADER);
        float indexLeft = positions.get(0).x - indexWidth;
        indexBack.moveTo(indexLeft, 0, 0);
        addChild(indexBack);

        //add the indexes
        for (int i = 0; i < indexes.size(); i++) {
            Text3d index = indexes.get(i);
            index.setText((startAt + i + 1) + "");
            Vec3f pos = new Vec3f(positions.get(i));
            pos.x = indexLeft - (widestIndex * 0.25f);
            pos.z = local.z + margin;
            index.moveTo(pos);
            index.isVisible(true);
            addChild(index);
        }

    }

    /**
     * Updates the row numbers and the "X/Y" label to match the current top row.
     */
    private void refreshIndexes() {

        for (int i = 0; i < indexes.size(); i++) {
            Text3d index = indexes.get(i);
            index.setText((startAt + i + 1) + "");
        }
        // Assumes setList has run, because items is still null before that.
        sizeLabel.setText((startAt + 1) + "/" + items.size());

    }

    /**
     * The first step in task to construct the whole List. This uses a set of
     * strings, such that the entire List can be figured out so cna be aligned
     * according to average sized of the text in the list. This has a limit
     * based on the MAX_WIDTH string parameter in case the list contains a
     * single
     * word that is particularly long
     *
     * @param items the set of text that will appear in the list
     */
    private void calculateWidthMetrics(ArrayList<String> items) {
        widestIndex = 0;
        widestItem = 0;

        //find the longest string
        for (String item : items) {
            // Every string is measured on each setList, so the cost grows with the whole list, not
            // just the visible rows.
            Rectangle2D textBounds = textRenderer.getBounds(item);
            float width = (float) (textBounds.getWidth() * textSize);
            if (width > widestItem) {
                widestItem = width;
            }
        }

        //check if it's shorter than clamp size
        Rectangle2D textBounds = textRenderer.getBounds(MAX_WIDTH);
        float maxWidth = (float) (textBounds.getWidth() * textSize);
        if (widestItem > maxWidth) {
            widestItem = maxWidth;
        }

        // The shrink applies after clamping. A widest item of 200 becomes a 150 column, and longer
        // rows may overrun it. A wider title is taken after this step and is not shrunk.
        float shrinkText = 0.75f;

        widestItem *= shrinkText;

        //do the same for indexes
        String maxIndex = items.size() + "";
        Rectangle2D indexBounds = textRenderer.getBounds(maxIndex);
        widestIndex = (float) (indexBounds.getWidth() * textSize);

        //now model the title's width into consideration
        if (title != null) {
            Rectangle2D titleBounds = textRenderer.getBounds(title.toString());
            float titleWidth = (float) (titleBounds.getWidth() * textSize);
            if (titleWidth > widestItem) {
                widestItem = titleWidth;
            }
        }

        //allow space for the scroll bar in the data width
        indexWidth = widestIndex;
        scrollWidth = upButton.length;
        // For example, widestItem 150, scrollWidth 10 and indexWidth 30 give listWidth 160 and
        // totalWidth 190.
        listWidth = widestItem + scrollWidth;

        totalWidth = indexWidth + listWidth;

        // The layout is centred on x = 0, and the rows start just right of the index column. With
        // a totalWidth of 190 and a widestIndex of 30, leftmost is -65.
        float leftmost = -(totalWidth / 2.0f);
        leftmost += widestIndex;

        for (Vec3f pos : this.positions) {
            pos.x = leftmost;
        }

    }

    /**
     * To get around the problem of a list containing possibly many Strings, and
     * for each String potentially a large number of GL geometries to be
     * rendered, the
     * list is rendered on demand using this method. Essentially the logic
     * reduces memory
     * consumption by generating only the GL required for the lines to be
     * shown.
     *
     * @param startAt the index within the entire list of terms that the logic
     * should show as the top. I.e a value of 100 and a list of height 12, will
     * mean the terms 100-111 are shown.
     */
    public void show(int startAt) {
        // Set at the first index outside the list. A negative startAt therefore shows nothing.
        boolean stop = false;

        //hide any already visible
        int size = items.size();

        // Hides the rows of the old window using the old this.startAt, which must not be
        // overwritten before this loop.
        for (int i = 0; i < rows; i++) {
            int index = i + this.startAt;
            if (index < size && items.get(index) != null) {
                Text3d item = items.get(index);
                item.isVisible(false);
            }
        }

        //and prep to show a different "rows" worth of data
        this.startAt = startAt;

        //calculate the size of a Text3d to show
        refreshIndexes();
        float avgLetterWidth = textRenderer.getCharWidth('a') * textSize;
        float avgLetterCount = widestItem / avgLetterWidth;
        // This is twice the number of 'a' widths that fit in the item column. For example, 150 /
        // 10 = 15 gives 30, which is passed to each new Text3d.
        int maxLength = ((int) avgLetterCount) * 2;

        //show the the "rows" of text shown on the screen
        for (int i = 0; i < rows && !stop; i++) {
            int index = i + startAt;
            if (index < size && index >= 0) {
                Text3d item = items.get(index);
                // A Text3d is built and added as a child only on first display. After that it
                // stays built until the next setList clears the children, so memory grows with the
                // rows visited.
                if (item == null) {
                    //we have a string that needs to be constructed
                    String t = stringItems.get(index);
                    item = new Text3d(t, textRenderer, maxLength);
                    item.isResizable(false);
                    item.setSize(textSize);
                    item.isVisible(false);
                    item.setColour(foreground);
                    items.set(index, item);
                    addChild(item);
                }
                Vec3f centerPos = positions.get(i);
                // Moved every time, because a built row can appear at a different screen row when
                // the window does not start on a page boundary.
                item.moveTo(centerPos.x, centerPos.y, centerPos.z);
                item.isVisible(true);
            } else {
                stop = true;
            }
        }

    }

    /**
     * Gets the total width of the list, including the index column.
     *
     * @return the total width of the list
     */
    public float getWidth() {
        return totalWidth;
    }

    /**
     * Gets the total height of the list, including the header.
     *
     * @return the total height of the list
     */
    public float getHeight() {
        return totalHeight;
    }

    /**
     * Will set the background colour of the list. The header uses a darker
     * shade of the same colour.
     *
     * @param background the JAVA Color to be used for the list background
     */
    public void setBackground(Color background) {
        this.background = background;
        back.setColour(this.background);
        if (header != null) {
            header.setColour(this.background.darker());
        }
    }

    /**
     * Will set the colour of the text to be rendered
     *
     * @param foreground the text colour to be used
     */
    public void setForeground(Color foreground) {
        this.foreground = foreground;
    }

    /**
     * Gets the strings of the rows currently shown.
     *
     * @return the shown rows as JAVA Strings. This is useful for selection
     */
    public ArrayList<String> getStrings() {
        ArrayList<String> text = new ArrayList<>();
        for (int i = 0; i < rows; i++) {
            int index = i + startAt;
            // Rows past the end are skipped, so the result can be shorter than rows. Assumes
            // setList has run.
            if (index < stringItems.size()) {
                text.add(stringItems.get(index));
            }
        }
        return text;
    }

    /**
     * For handling the click events on the list. This auto-scrolls up or down
     * depending on the position of the click
     *
     * @param input the input from the running graphics thread
     */
    @Override
    public void handleInput(Input input) {

        ScreenClick mouse = input.click;

        if (mouse != null) {

            // Held presses are ignored. Only released clicks scroll.
            if (!mouse.isHeld()) {

                if (mouse.isLeftClick()) {
                    float mouseY = mouse.getScreenPosition().y;
                    float listY = getScreenCenter().y;

                    // Clicks with a screen y below the list centre scroll up, and all others
                    // scroll down.
                    if (mouseY < listY) {
                        scrollUp(mouse.getClickCount());
                    } else {
                        scrollDown(mouse.getClickCount());
                    }

                }
            }

        }
    }

    /**
     * Uses the position of the click on the list, determined in the
     * handleInput()
     * method. Will force a new render cycle with an updated data view.
     */
    private void scrollUp(int clickCount) {
        //work out new start position
        int newIndex = -1;
        // A single click pages by rows. Any other click count jumps to the top.
        if (clickCount == 1) {
            // For example, startAt 25 with 10 rows gives 15, so paging up need not land on a
            // multiple of rows.
            newIndex = startAt - rows;
        } else {
            newIndex = 0;
        }

        if (newIndex <= 0) {
            newIndex = 0;
            upButton.setColour(NO_SCROLL);
        } else if (downButton.getColour() == NO_SCROLL) {
            downButton.setColour(SCROLL);
        }

        //now show from new index
        show(newIndex);
    }

    /**
     * Uses the position of the click on the list, determined in the
     * handleInput()
     * method. Will force a new render cycle with an updated data view.
     */
    private void scrollDown(int clickCount) {
        //work out new index
        int newIndex = -1;
        // A single click pages by rows. Any other click count jumps to the last page.
        if (clickCount == 1) {
            newIndex = startAt + rows;
        } else {
            newIndex = stringItems.size();
        }
        if (newIndex >= stringItems.size()) {
            // start of the last page that still holds items
            newIndex = ((stringItems.size() - 1) / rows) * rows;
            downButton.setColour(NO_SCROLL);
        } else if (upButton.getColour() == NO_SCROLL) {
            upButton.setColour(SCROLL);
        }
        //now show from new index
        show(newIndex);
    }

    public void highlight() {
        // Raises only the background alpha. unHighlight restores the default.
        back.setAlpha(0.97f);
    }

    public void unHighlight() {
        back.setAlpha(List.DEFAULT_ALPHA);
    }
}
