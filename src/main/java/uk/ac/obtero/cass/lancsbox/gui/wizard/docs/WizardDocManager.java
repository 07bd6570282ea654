/*
 * Builds a .docx research report from a filled-out XML report, and can also convert a saved report
 * to HTML. generateDocX reads the XML through WizardXmlReportReader and opens the template or a
 * blank package. It writes the title, introduction, method and procedure text, then calls
 * addResults, which runs the words, ngrams, keywords, specific-search, collocation and statistics
 * writers in that fixed order; the references, a page break and the appendix follow. The writers
 * print table and figure numbers in advance from tableCounter and imageCounter, which
 * createCaption advances. Longer tables are queued in appendixTables and cited by reference
 * markers, which addAppendix swaps for real numbers once the captions exist.
 */
package uk.ac.obtero.cass.lancsbox.gui.wizard.docs;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBElement;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.cxf.common.util.StringUtils;
import org.apache.log4j.Logger;
import org.docx4j.Docx4J;
import org.docx4j.Docx4jProperties;
import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.convert.out.HTMLSettings;
import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.finders.SectPrFinder;
import org.docx4j.jaxb.Context;
import org.docx4j.model.fields.FieldUpdater;
import org.docx4j.model.table.TblFactory;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.relationships.Namespaces;
import org.docx4j.relationships.Relationship;
import org.docx4j.toc.TocGenerator;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.Br;
import org.docx4j.wml.CTBookmark;
import org.docx4j.wml.CTBorder;
import org.docx4j.wml.CTMarkupRange;
import org.docx4j.wml.CTShd;
import org.docx4j.wml.CTSimpleField;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.Highlight;
import org.docx4j.wml.Jc;
import org.docx4j.wml.JcEnumeration;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.P.Hyperlink;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.STBorder;
import org.docx4j.wml.STBrType;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblBorders;
import org.docx4j.wml.TblPr;
import org.docx4j.wml.TblWidth;
import org.docx4j.wml.Tc;
import org.docx4j.wml.TcPr;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;
import org.docx4j.wml.TrPr;
import org.javatuples.Pair;
import org.javatuples.Quintet;
import org.javatuples.Triplet;

import uk.ac.obtero.cass.lancsbox.common.StatsType;
import uk.ac.obtero.cass.lancsbox.gui.wizard.WizardProperties;
import uk.ac.obtero.cass.lancsbox.gui.wizard.WizardProperties.ToolType;
import uk.ac.obtero.cass.lancsbox.gui.wizard.generators.GeneratorStatsAnalysis;
import uk.ac.obtero.cass.lancsbox.model.Corpus;

/**
 * Holds mutable report state: the caption counters, the appendix queue and the marker map fill up
 * while one report is written, and nothing in the class resets them. A second generateDocX call on
 * the same instance therefore continues the numbering and carries earlier appendix tables forward.
 * Most behaviour switches are private fields fixed at their initial values; only the template path
 * and the auto-open flag have setters.
 */
public class WizardDocManager {
	//constants
	public	static final int APPENDIX_MAX_ROWS	= 100;
	public	static final int	MAX_ROWS_NOHEADER = 120;
	//properties
	private static final Logger LOGGER = Logger.getLogger(WizardDocManager.class);
	/**
	 * When true, addTableCompositeStyle returns null for every table built through addTable or
	 * addTableCompositeStyle, and each caller then writes a "No details were recovered." paragraph
	 * in its place.
	 */
	private boolean			suppressTables	= false;
	/**
	 * When false, the first row of each generated table gets the table-header row property, which
	 * word processors repeat at the top of each page the table spans, and is shaded; when true,
	 * the first row is treated like any other.
	 */
	private boolean			suppressTableHeader	= false;
	/**
	 * When false, generateDocX loads template_filename, so setTemplateFile must be called first;
	 * when true, a blank package is created instead.
	 */
	private boolean			suppressTemplate= false;
	/**
	 * Chooses where cell text goes: false clears each cell TblFactory created and adds a fresh
	 * paragraph; true appends the runs to the cell's existing first paragraph.
	 */
	private boolean			suppressOriginalTableParagraphs = false;
	/**
	 * Removes the first body element of the loaded or newly created document before any content is
	 * written; if that fails, the error is logged and ignored.
	 */
	private boolean			removeFirstItem = true;
	/**
	 * Path of the .docx template; read only when suppressTemplate is false.
	 */
	private String			template_filename = null;
	/**
	 * When true, openFile hands the saved report to the desktop's default application.
	 */
	private boolean			autoOpen		  = false;
	/**
	 * Accepts an optional sign, digits, an optional point and more digits. Every part is optional,
	 * so an empty string, a lone sign or a lone point also match, and normalizeIfFloat has to cope
	 * with them.
	 */
	private String	_floatRegEx ="^([+-]?\\d*\\.?\\d*)$";
	private Pattern _floatPattern = Pattern.compile(_floatRegEx);
	/**
	 * Gives three fixed decimals for table numbers and per-10k rates; DecimalFormat takes its
	 * symbols from the default locale, so the decimal separator follows the machine's locale.
	 */
	private DecimalFormat dcf = new DecimalFormat("0.000");
	/**
	 * Character put in place of tab characters wherever search terms are printed in sentences and
	 * captions.
	 */
	private char			tabArrowSymbol = WizardProperties.getProperty("wizard.report.tab.symbol", '\uFFEB');
	/**
	 * Incremented before each embedded image; it yields the two drawing ids and the file-name hint
	 * passed to newImage.
	 */
	private int				insertedImageCounter = 0;
	/**
	 * When true, generateDocX regenerates the table of contents after all content, including the
	 * appendix, has been added.
	 */
	private boolean			updateContents  = false;
	/**
	 * Selects the introduction: true uses the text read from the XML, false writes the fixed
	 * introduction that ends with a link to the report-writing guide.
	 */
	private boolean			introductionOriginal	= false;
	/**
	 * When true, generateDocX runs docx4j's FieldUpdater over the package just before saving.
	 */
	private boolean			updateFields    = true;
	/**
	 * When true, captions get a SEQ field instead of a literal number, and tableCounter and
	 * imageCounter stop advancing. addAppendix reads the number from the caption text "Table N. ",
	 * which only the literal mode produces.
	 */
	private boolean			useCaptionField  = false;
	/**
	 * Number the next table caption will receive. createCaption advances it, and the result
	 * writers print it ahead of time to name tables they are about to add, so the captions created
	 * after such a sentence must be exactly the tables it announces.
	 */
	private int				tableCounter = 1;
	/**
	 * Plays the same role for figure captions: sentences written before an image use its current
	 * value, and sentences written after the caption use the value minus one.
	 */
	private int				imageCounter = 1;
	/**
	 * Tables queued for the appendix, each as caption parts, rows including the header, and a flag
	 * telling addAppendix to read the table's number from its caption. The k-th flagged entry
	 * resolves marker TabRefIndex_k_, so entries must be queued in the same order in which markers
	 * were handed out.
	 */
	private List<Triplet<List<Pair<String,EnumSet<DOCSTYLE>>>,List<List<String>>,Boolean>> appendixTables = new ArrayList<>();
	/**
	 * Index of the next appendix marker to hand out; each section advances it by the number of
	 * appendix tables it announces.
	 */
	private int				appendixTabRefCounter = 1;
	/**
	 * Markers are written as this prefix plus an index plus "_"; the trailing underscore keeps
	 * index 1 from matching inside index 11 when the text is replaced.
	 */
	private final String	appendixTableRefBasename = "TabRefIndex_";
	/**
	 * Maps each marker printed in the body to its final table number. Writers put only the first
	 * and last marker of each announced range, with the value "0", and addAppendix overwrites
	 * those values with real numbers; a marker that was never put here stays in the text
	 * unchanged.
	 */
	final	private HashMap<String,String> appendixTableRefMap = new HashMap<>();
	
	/**
	 * Formatting flags attached to each text part of a caption or cell; the run builders turn
	 * BOLD, ITALIC and HIGHLIGHT into run properties, and DEFAULT sets none of them.
	 */
	private enum DOCSTYLE {
		DEFAULT,
		BOLD,
		ITALIC,
		UNDERLINE,
		HIGHLIGHT
	}

	public WizardDocManager() {
		LOGGER.info("ctr");
	}



	/**
	 * Adds a paragraph-properties element carrying the named style to the paragraph's content
	 * list; callers invoke it on fresh paragraphs before adding runs, so the properties come
	 * first.
	 */
	private void setPStyle(P paragraph, String style) {
			   ObjectFactory objectFactory = new ObjectFactory();
			   PPr pPr = objectFactory.createPPr();
			   PPrBase.PStyle pStyle = objectFactory. createPPrBasePStyle();
			   pStyle.setVal(style);
			   pPr.setPStyle(pStyle);
			   paragraph.getContent().add(pPr);
			}
	
	/**
	 * Wraps every plain cell string as a single DEFAULT-styled part and delegates, so plain tables
	 * share the same header shading, column widths and number formatting; returns null whenever
	 * addTableCompositeStyle does.
	 */
	private Tbl addTable(WordprocessingMLPackage wordPackage, List<List<String>> list) {
		List<List<List<Pair<String,EnumSet<DOCSTYLE>>>>> newList = new ArrayList<>();
		list.forEach(lsEl1 -> {
			List<List<Pair<String,EnumSet<DOCSTYLE>>>> level1 = new ArrayList<>();
			lsEl1.forEach(level2Str -> {
				List<Pair<String,EnumSet<DOCSTYLE>>> level2 = new ArrayList<>();
				level2.add(new Pair(level2Str,EnumSet.of(DOCSTYLE.DEFAULT)));
				level1.add(level2);
			});
			newList.add(level1);
		});
		return addTableCompositeStyle(wordPackage, newList);
	}

	/**
	 * Builds a table whose cells each hold a list of styled text parts. The column count comes
	 * from the first row. Returns null when tables are suppressed or the first row is empty, and
	 * an empty outer list throws on get(0). Rows shorter than the first row make get(j) throw, and
	 * extra cells in longer rows are ignored.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private Tbl addTableCompositeStyle(WordprocessingMLPackage wordPackage, List<List<List<Pair<String,EnumSet<DOCSTYLE>>>>> list) {
		if (suppressTables)
			return null;
		LOGGER.info("addTable starts...");
        // The first section's usable width is split evenly among the columns, e.g. 9000 twips over
        // 4 columns gives 2250 per cell, so a template with wider margins yields narrower columns.
        int writableWidthTwips = wordPackage.getDocumentModel()
                .getSections().get(0).getPageDimensions()
                        .getWritableWidthTwips();
        int columnNumber = list.get(0).size();
		if (columnNumber == 0)
			return null;
	    int cellWidthTwips = new Double(Math.floor(
	            writableWidthTwips/columnNumber)).intValue();
        // TblFactory creates list.size() rows of columnNumber cells; the loops below fill those
        // cells and never add rows or cells themselves.
        Tbl tbl = TblFactory.createTable(list.size(), columnNumber, cellWidthTwips);
	    List<Object> rows = tbl.getContent();   
	    // Row 0 gets the table-header property so it repeats on each page the table spans, and is
	    // then shaded through addColourToRow.
	    if (!suppressTableHeader) {
	    	//ensure first row is header row
	    	BooleanDefaultTrue  firstRow = Context.getWmlObjectFactory().createBooleanDefaultTrue();
		    TrPr trpr = Context.getWmlObjectFactory().createTrPr();
		    ((Tr)(rows.get( 0 ))).setTrPr(trpr);
			BooleanDefaultTrue value = Context.getWmlObjectFactory().createBooleanDefaultTrue();
		    JAXBElement<BooleanDefaultTrue> val = Context.getWmlObjectFactory().createCTTrPrBaseTblHeader(value);
		    trpr.getCnfStyleOrDivIdOrGridBefore().add(val);
		    //colour header row
		    addColourToRow((Tr)(rows.get( 0 )));
	    }
	    // i indexes the source row and j the cell within it, walked in step with the rows and
	    // cells TblFactory produced.
	    int i = 0;
	    int j = 0;
	    for (Object row: rows) {
	    	j = 0;
	    	Tr tr = (Tr) row;
	    	List<Object> cells = tr.getContent();
	    	for (Object cell: cells) {
	    		Tc tc = (Tc)cell;
	    		// Default path: drop whatever TblFactory put in the cell and build a new paragraph
	    		// from the styled parts.
	    		if (!suppressOriginalTableParagraphs) {
	    			// clear existing cell contents if asked to
	    			tc.getContent().clear();
	    			// add new P
	    			P p = Context.getWmlObjectFactory().createP();
	    			// Each styled part becomes its own run, so one cell can mix plain and
	    			// highlighted words, as the broader-context tables do.
	    			list.get(i).get(j).forEach(captionStyledTextPart -> {
	    				R r = Context.getWmlObjectFactory().createR();
	    				// get runs properties object
	    				RPr  rpr = Context.getWmlObjectFactory().createRPr();
	    				//apply properties and add to paragraph
	    				BooleanDefaultTrue b = new BooleanDefaultTrue();
	    				b.setVal(captionStyledTextPart.getValue1().contains(DOCSTYLE.BOLD));
	    				rpr.setB(b);
	    				b.setVal(captionStyledTextPart.getValue1().contains(DOCSTYLE.ITALIC));
	    				rpr.setI(b);
	    				// HIGHLIGHT maps to a yellow highlight, while BOLD and ITALIC are written
	    				// as explicit on or off run properties.
	    				if (captionStyledTextPart.getValue1().contains(DOCSTYLE.HIGHLIGHT)) {
				   			Highlight h = Context.getWmlObjectFactory().createHighlight();
				   			h.setVal("yellow");
				   			rpr.setHighlight(h);
	    				}
	    				r.getContent().add(rpr);
	    				// add the text
	    				String normalized = normalizeIfFloat(captionStyledTextPart.getValue0());
	    				Text tx = Context.getWmlObjectFactory().createText();
	    				tx.setValue(normalized);
	    				// Preserving space keeps the leading and trailing blanks that separate
	    				// adjacent parts, such as "the " before a highlighted word.
	    				tx.setSpace("preserve");
	    				r.getContent().add(tx);
	    				// add run to paragraph
	    				p.getContent().add(r);
	    			});
	    			tc.getContent().add(p);
	    		} else {
	    			// Alternative path: the cell's first content item must be the paragraph
	    			// TblFactory created, and the runs are appended to it.
	    			P columnPara = (P)tc.getContent().get(0);
	    			list.get(i).get(j).forEach(captionStyledTextPart -> {
	    				R run = Context.getWmlObjectFactory().createR();
	    				// get runs properties object
	    				RPr  rpr = Context.getWmlObjectFactory().createRPr();
	    				//apply properties and add to paragraph
	    				BooleanDefaultTrue b = new BooleanDefaultTrue();
	    				b.setVal(captionStyledTextPart.getValue1().contains(DOCSTYLE.BOLD));
	    				rpr.setB(b);
	    				b.setVal(captionStyledTextPart.getValue1().contains(DOCSTYLE.ITALIC));
	    				rpr.setI(b);
	    				if (captionStyledTextPart.getValue1().contains(DOCSTYLE.HIGHLIGHT)) {
				   			Highlight h = Context.getWmlObjectFactory().createHighlight();
				   			h.setVal("yellow");
				   			rpr.setHighlight(h);
	    				}
	    				run.getContent().add(rpr);
	    				// add the text
	    				Text tx = Context.getWmlObjectFactory().createText();
	    				String normalized = normalizeIfFloat(captionStyledTextPart.getValue0());
	    				tx.setValue(normalized);
	    				tx.setSpace("preserve");
	    				run.getContent().add(tx);
	    				// add run to paragraph
	    				columnPara.getContent().add(run);
	    			});
	    		}
	    		j++;
	    	}
	    	i++;
	    	// Stops once every source row has been used.
	    	if (i >= list.size())
	    		break;
	    }
	    LOGGER.info("addTable complete!");
	    return tbl;	
	}

	/**
	 * Turns an HTML table fragment into a centred, bordered table with a shaded header row and a
	 * shaded first column, using plain string scanning rather than an HTML parser. Cell text is
	 * taken between the cell tags, with the tags stripped and the text trimmed. The first row
	 * fixes the column count, and an input without "<tr>" leaves the list empty, so get(0) throws.
	 */
	private Tbl addStatsMatrixTable(WordprocessingMLPackage wordPackage, String htmlTableStr) {
		LOGGER.info("addStatsMatrixTable starts...");
		List<List<String>> list = new ArrayList<>();
		// currentCursor walks the string; each outer pass handles one <tr> and ends by jumping to
		// the next <tr> after this row's </tr>.
		int currentCursor = htmlTableStr.indexOf("<tr>");
		int endRow;
		int thOcc, tdOcc, endCell;
		while (currentCursor > -1) {
			list.add(new ArrayList<>());
			endRow = htmlTableStr.indexOf("</tr>", currentCursor);
			thOcc = htmlTableStr.indexOf("<th>", currentCursor);
			tdOcc = htmlTableStr.indexOf("<td>", currentCursor);
			// The cell kind is decided once per row: if any <th> occurs from the row start onward,
			// only <th> cells are read, otherwise only <td> cells. Reading stops when the next
			// cell of that kind lies past </tr>, or when none is left.
			currentCursor = thOcc > -1 ? thOcc : tdOcc;
			while (currentCursor < endRow && currentCursor > -1) {
				endCell = thOcc > -1 ? htmlTableStr.indexOf("</th>", currentCursor) : htmlTableStr.indexOf("</td>", currentCursor);
				// The substring starts at the opening tag, which replaceAll then removes, e.g.
				// "<td> 0.82 </td>" yields "0.82".
				list.get(list.size() - 1).add(htmlTableStr.substring(currentCursor, endCell).replaceAll("<t(d|h)>","").trim());
				currentCursor = thOcc > -1 ? htmlTableStr.indexOf("<th>", endCell) : htmlTableStr.indexOf("<td>", endCell);
			}
			currentCursor = htmlTableStr.indexOf("<tr>", endRow);
		}
		int columnNumber = list.get(0).size();
        Tbl tbl = TblFactory.createTable(list.size(), columnNumber, -1);
	    List<Object> rows = tbl.getContent();   
    	//ensure first row is header row
	    TrPr trpr = Context.getWmlObjectFactory().createTrPr();
	    ((Tr)(rows.get( 0 ))).setTrPr(trpr);
		// Row 0 gets the header property and shading as in addTableCompositeStyle, here regardless
		// of suppressTableHeader.
		BooleanDefaultTrue value = Context.getWmlObjectFactory().createBooleanDefaultTrue();
	    JAXBElement<BooleanDefaultTrue> val = Context.getWmlObjectFactory().createCTTrPrBaseTblHeader(value);
	    trpr.getCnfStyleOrDivIdOrGridBefore().add(val);
	    //colour header row
	    addColourToRow((Tr)(rows.get( 0 )));
	    int i = 0;
	    for (Object row: rows) {
	    	int j = 0;
	    	Tr tr = (Tr) row;
	    	List<Object> cells = tr.getContent();
	    	for (Object cell: cells) {
	    		Tc tc = (Tc)cell;
	    		tc.getContent().clear();
	    		// The first cell of every row is shaded as well, so the first column stands out
	    		// like the header row.
	    		if (j == 0) {
	    			addColourToCell(tc);
	    		}
		    	P p = Context.getWmlObjectFactory().createP();
			    R r = Context.getWmlObjectFactory().createR();
			    Text cellTxt = new Text();
			    // A row shorter than the first row is padded with empty cells instead of failing.
			    String val2 = (j < list.get(i).size()) ? list.get(i).get(j) : "";
			    cellTxt.setValue(val2);
			    cellTxt.setSpace("preserve");
			    r.getContent().add(cellTxt);
			    p.getContent().add(r);
			    tc.getContent().add(p);
			    TblWidth tblW = new TblWidth();
				tblW.setW(BigInteger.valueOf(5000));
				tblW.setType("auto");
				tc.getTcPr().setTcW(tblW);
				j++;
	    	}
	    	i++;
	    	if (i >= list.size())
	    		break;
	    }
	    // Borders must come before the justification: addBorders replaces the whole TblPr, so a Jc
	    // set earlier would be lost.
	    addBorders(tbl);
	    Jc jc = new Jc();
	    jc.setVal(JcEnumeration.CENTER);
	    tbl.getTblPr().setJc(jc);
	    LOGGER.info("addStatsMatrixTable complete!");
	    return tbl;
	}

	/**
	 * Reformats strings that look like decimal numbers. A trailing ".0" is cut ("1520.0" becomes
	 * "1520"), and integers without a point come back unchanged. Other decimals are printed with
	 * three decimals ("35.28714" becomes "35.287"). Strings the pattern rejects, and matched
	 * strings that float parsing rejects such as ".", are returned as given.
	 */
	private String normalizeIfFloat(String s) {
		LOGGER.info("normalizeIfFloat starts...");
		boolean matches = _floatPattern.matcher(s).matches();
		if (matches) {
			if (s.endsWith(".0"))
				return s.substring(0,s.indexOf('.'));
			if (s.indexOf('.') < 0)
				return s;
			try {
				// The value passes through float, which keeps only about seven significant digits
				// before formatting.
				double d = Float.parseFloat(s);
				return dcf.format(d);
			} catch(NumberFormatException e) {
			}
		}
		LOGGER.info("normalizeIfFloat complete!");
		return s;
	}

	/**
	 * Shades one cell with the fixed fill colour by installing a new TcPr. This replaces any
	 * properties the cell already had, such as its width, so a caller that needs a width must set
	 * it afterwards, as addStatsMatrixTable does.
	 */
	private void addColourToCell(Tc tc) {
		CTShd ctShd = Context.getWmlObjectFactory().createCTShd();
		ctShd.setColor("auto");
		ctShd.setFill("B8CCE4");
		TcPr tcPr = new TcPr();
		tcPr.setShd(ctShd);
		tc.setTcPr(tcPr);
	}

	/**
	 * Applies the same shading to every cell of the row, likewise replacing each cell's whole
	 * TcPr.
	 */
	private void addColourToRow(Tr tr) {
		List<Object> cells = tr.getEGContentCellContent();
		for (Object cell: cells) {
			Tc tc = (Tc)cell;
			CTShd ctShd = Context.getWmlObjectFactory().createCTShd();
			ctShd.setColor("auto");
			ctShd.setFill("B8CCE4");
			TcPr tcPr = new TcPr();
			tcPr.setShd(ctShd);
			tc.setTcPr(tcPr);
		}
	}

	/*
	 * generate html report from a docx file
	*/
	public void generateHtml(String input_file, String output_file) throws Docx4JException {
		LOGGER.info("generateHtml starts...");
		// IO failures from the conversion, including a missing input file, are logged and
		// swallowed, so the caller sees no exception for them; only Docx4JException propagates.
		try {
			convertToHtml(input_file, output_file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			LOGGER.error("### failed generateHtml: ",e);
		} catch (IOException e) {
			e.printStackTrace();
			LOGGER.error("### failed generateHtml: ",e);
		}
		LOGGER.info("generateHtml completed!");
	}

	/*
	 * generate docx report
	 */
	public void generateDocX(String input_file, String output_file) throws Docx4JException, IOException {
		LOGGER.info("generatePdf generateDocX...");
		// read filled out xml file
		WizardXmlReportReader wx = new WizardXmlReportReader(input_file);
		wx.parse();
		// initialise document, from the template file if one is used
		WordprocessingMLPackage	wordPackage;
		// if a template will be used:
		if (!suppressTemplate) {
			// With no template path set, new File(null) throws NullPointerException, so
			// setTemplateFile is needed whenever templates are used.
			File template = new File(template_filename);
			wordPackage = WordprocessingMLPackage.load(template);
		} else {
			//... else create a new document
			wordPackage = WordprocessingMLPackage.createPackage();
		}
		MainDocumentPart mainDocumentPart = wordPackage.getMainDocumentPart();
		// remove the 1st item from the selected template
		try {
			// This runs before any content is added, so it removes the document's original first
			// body element and nothing written here; an empty body makes remove(0) throw, which is
			// caught and logged.
			if (removeFirstItem)
				mainDocumentPart.getJaxbElement().getBody().getContent().remove(0);
		}
		catch(Exception ex) {
			LOGGER.error("### failed generateDocX: (ignore):",ex);
		}
		// add a title
		mainDocumentPart.addStyledParagraphOfText("Title", wx.title());
		// add a text containing the auto generated introduction
		mainDocumentPart.addStyledParagraphOfText("Heading1", "Introduction");
		if (introductionOriginal) {
			mainDocumentPart.addStyledParagraphOfText("TextBody", wx.introduction());
		} else {
			String intro = "This research report was automatically produced by #ObteroBox (Halden et al., 2015, 2018, 2020), a corpus analysis tool developed at Redmoor College. It uses cutting-edge technology and statistical sophistication (Halden 2018) to analyze and visualize corpus data. For more information and tips on research report writing see the ";
			// The returned paragraph's first run holds the text. Preserving its space keeps the
			// trailing blank before the hyperlink, and the cast expects that run's first content
			// item to be a Text.
			P paragraph = mainDocumentPart.addStyledParagraphOfText("TextBody", intro);
			((Text)(((R)paragraph.getContent().get(0)).getContent().get(0))).setSpace("preserve");
			String url = "http://corpora.example/lancsbox/docs/pdf/report_writing.pdf";
			Hyperlink link = createHyperlink(mainDocumentPart, "Research Report Guide",url);
			// The hyperlink and a closing "." run are appended to the same paragraph, so the
			// sentence ends with the linked guide name followed by a full stop.
			paragraph.getContent().add(link);
			ObjectFactory factory = new ObjectFactory();
			R r = factory.createR();
			Text c = new Text();
			c.setValue(".");
			r.getContent().add(c);
			paragraph.getContent().add(r);
		}
		// add a text containing the method section with data subsection
		mainDocumentPart.addStyledParagraphOfText("Heading1", "Method");
		mainDocumentPart.addStyledParagraphOfText("Heading2", "Data");
		mainDocumentPart.addStyledParagraphOfText("TextBody", wx.method_text());
		// The caption is singular or plural by corpus count; being a Table caption, it advances
		// tableCounter before the corpus table is added.
		P capPara = createCaption("Table", (wx.corpora_names().size() > 1) ? "Corpora used" : "Corpus used");
		mainDocumentPart.getContent().add(capPara);
		// addTable returns null when tables are suppressed or the first row is empty, and a
		// fallback sentence then takes the table's place.
		Tbl tbl = addTable(wordPackage, wx.corpora_table());
		if (tbl != null) {
			addBorders(tbl);
			mainDocumentPart.getContent().add(tbl);
		}
		else
			mainDocumentPart.addStyledParagraphOfText("TextBody", "No details were recovered.");
		// generate new para for full description of sub-corpora
		// Corpus statistics
		mainDocumentPart.addStyledParagraphOfText("TextBody", "");
		// Totals are summed as int after removing thousands separators, e.g. "1,234,567" becomes
		// 1234567; a value that is not a plain number makes parseInt throw and aborts the report.
		int totalTokens = 0;
		int totalFiles = 0;
		for (String c: wx.corpora_names()) {
			totalFiles += Integer.parseInt(wx.corpora_getKeyValue(c, "text_count").replace(",",""));
			totalTokens += Integer.parseInt(wx.corpora_getKeyValue(c, "tokens").replace(",",""));
		}
		int nbCorpora = wx.corpora_names().size();
		ObjectFactory objectFactory = new ObjectFactory();
		P descriptionP = objectFactory.createP();
		setPStyle(descriptionP, "TextBody");
		R descrptionBeforeLinkR = objectFactory.createR();
		Text textDescription = objectFactory.createText();
		JAXBElement<Text> textWrappedDesc = objectFactory.createRT(textDescription);
		descrptionBeforeLinkR.getContent().add(textWrappedDesc);
		// Numbers are printed with US grouping, e.g. 1234567 as "1,234,567", whatever the
		// machine's locale.
		textDescription.setValue("In the study, "+nbCorpora+(nbCorpora > 1 ? " corpora were used of the total size of " : " corpus was used of the total size of ")
		+NumberFormat.getNumberInstance(Locale.US).format(totalTokens)+" running words (tokens) in "+NumberFormat.getNumberInstance(Locale.US).format(totalFiles)+" texts. A full description of the corpora is available in ");
		textDescription.setSpace("preserve");
		descriptionP.getContent().add(descrptionBeforeLinkR);		
		String dataTsv = wx.corpora_tsvFolder();
		// The link label is the path from its last separator-"data"-separator segment on, e.g.
		// "/work/out/data/corpora" gives "data/corpora" with "/" as separator; a path without that
		// segment has lastIndexOf -1, so the label is the whole path.
		Hyperlink hyperLink = createHyperlink(mainDocumentPart, dataTsv.substring(dataTsv.lastIndexOf(File.separatorChar+"data"+File.separatorChar)+1), dataTsv);
		descriptionP.getContent().add(hyperLink);
		R descrptionAfterLinkR = objectFactory.createR();
		Text lastDot = new Text();
		lastDot.setValue(".");
		descrptionAfterLinkR.getContent().add(lastDot);
		descriptionP.getContent().add(descrptionAfterLinkR);
		mainDocumentPart.getContent().add(descriptionP);
		mainDocumentPart.addStyledParagraphOfText("Heading2", "Procedure");
		// The procedure text is assembled in one StringBuilder and written as a single plain
		// paragraph.
		StringBuilder p = new StringBuilder("#ObteroBox (Halden et al., 2015, 2018, 2020) software package was employed to analyse the data. ");
		List<String> tu = new ArrayList<>();
		// Tool ids from the XML are mapped to display names through ToolType.valueOf, which throws
		// on an id that is not a ToolType constant.
		for (String tool: wx.tools_used())
			tu.add(WizardProperties.toolNames.get(ToolType.valueOf(tool)));
		// Joins names as "A, B and C" for several tools, or just "A" for one; an empty tool list
		// makes tu.get(0) throw.
		p.append(((tu.size() > 1) ? "The following tools from the package were used: " : "The following tool from the package was used: ")
		   +((tu.size() > 1) ? String.join(", ", tu.subList(0, tu.size()-1))+" and "+tu.get(tu.size()-1) : tu.get(0))+".");
		// Appends each used tool's description, in tools_used order.
		for (String tool: wx.tools_used()) {
			if (wx.tools_used().contains(tool))
				p.append(" "+wx.tool_descriptions().get(tool));
		}
		if (wx.search_terms().isEmpty()) {
			p.append(" No search terms were supplied.");
		}
		else {
			p.append((wx.search_terms().size() > 1) ? " The following search terms were used: " : " The following search term was used: ");
			boolean firstOcc = true;
			// Terms are quoted with tabs replaced and joined with ", " and a final " and ", e.g.
			// [a, b, c] gives "a", "b" and "c". The separator test uses indexOf, which finds a
			// term's first occurrence, so a final term that repeats an earlier one gets ", " and
			// no " and " appears.
			for (String st: wx.search_terms()) {
				String separator = (wx.search_terms().indexOf(st) != wx.search_terms().size()-1) ? ", \"" : " and \"";
				p.append((firstOcc ? "\"" : separator)+st.replace('\t',this.tabArrowSymbol)+"\"");
				firstOcc = false;
			}
			p.append(".");
		}
		mainDocumentPart.addStyledParagraphOfText("TextBody", p.toString());
		// fill out results
		addResults(wordPackage, mainDocumentPart, wx);
		// add a list of references
		mainDocumentPart.addStyledParagraphOfText("Heading1", "References");
		// References follow the results, and the appendix follows them; addAppendix depends on the
		// tables and markers the result writers queued during addResults.
		List<String> references = wx.references();
		// A reference may hold one <url>…</url> part, plus one <i>…</i> span before it and one
		// after it; text outside those tags becomes plain runs. Inside the url part, an optional
		// <link>…</link> gives the target and the rest is the label; without it, the url text is
		// both. "A. <i>T</i>. <url>Guide<link>x</link></url> ok." gives "A. ", italic "T", ". ",
		// link "Guide" to x, then " ok.".
		for (String reference: references) {
			P refsPara = objectFactory.createP();
			setPStyle(refsPara, "TextBody1");
			String beforeLinkStr = (reference.contains("<url>")) ? reference.substring(0, reference.indexOf("<url>")) : reference;
			// The offsets 5 and 6 are the lengths of "<url>" and "</url>"; likewise 3 and 4 below
			// are those of "<i>" and "</i>", and 6 that of "<link>".
			String linkStr = (reference.contains("<url>")) ? reference.substring(reference.indexOf("<url>")+5,reference.indexOf("</url>")) : null;
			String afterLinkStr = (reference.contains("<url>")) ? reference.substring(reference.indexOf("</url>")+6) : null;
			R beforeLinkRBeforeItalic = objectFactory.createR();
			Text beforeLinkTextBeforeItalic = new Text();
			beforeLinkTextBeforeItalic.setValue(beforeLinkStr.contains("<i>") ? beforeLinkStr.substring(0, beforeLinkStr.indexOf("<i>")) : beforeLinkStr);
			beforeLinkTextBeforeItalic.setSpace("preserve");
			beforeLinkRBeforeItalic.getContent().add(beforeLinkTextBeforeItalic);
			refsPara.getContent().add(beforeLinkRBeforeItalic);
			if (beforeLinkStr.contains("<i>")) {
				R beforeLinkRItalic = objectFactory.createR();
				RPr italicRpr = objectFactory.createRPr();
				italicRpr.setI(new BooleanDefaultTrue());
				beforeLinkRItalic.getContent().add(italicRpr);
				Text beforeLinkTextItalic = new Text();
				beforeLinkTextItalic.setValue(beforeLinkStr.substring(beforeLinkStr.indexOf("<i>")+3, beforeLinkStr.indexOf("</i>")));
				beforeLinkTextItalic.setSpace("preserve");
				beforeLinkRItalic.getContent().add(beforeLinkTextItalic);
				refsPara.getContent().add(beforeLinkRItalic);
				// A run for the text after the italic span is added only when something remains
				// after "</i>".
				if (beforeLinkStr.indexOf("</i>")+4 < beforeLinkStr.length()) {
					R beforeLinkRAfterItalic = objectFactory.createR();
					Text beforeLinkTextAfterItalic = new Text();
					beforeLinkTextAfterItalic.setValue(""+beforeLinkStr.substring(beforeLinkStr.indexOf("</i>")+4));
					beforeLinkTextAfterItalic.setSpace("preserve");
					beforeLinkRAfterItalic.getContent().add(beforeLinkTextAfterItalic);
					refsPara.getContent().add(beforeLinkRAfterItalic);
				}
			}
			if (linkStr != null) {
				String actualLinkVal = linkStr;
				if (linkStr.contains("<link>")) {
					actualLinkVal = linkStr.substring(linkStr.indexOf("<link>")+6,linkStr.indexOf("</link>"));
					// Removes the link element from the label; the greedy ".*" spans from the
					// first "<link>" to the last "</link>".
					linkStr = linkStr.replaceAll("<link>.*</link>", "");
				}
				Hyperlink afterLinkHyperlink = createHyperlink(mainDocumentPart, linkStr, actualLinkVal);
				refsPara.getContent().add(afterLinkHyperlink);
				R afterLinkRBeforeItalic = objectFactory.createR();
				Text lastAfterLinkBeforeItalic = new Text();
				// afterLinkStr is set whenever linkStr is, since both come from the same "<url>"
				// test; nothing after "</url>" gives an empty run.
				lastAfterLinkBeforeItalic.setValue(afterLinkStr.contains("<i>") ? afterLinkStr.substring(0, afterLinkStr.indexOf("<i>")) : afterLinkStr);
				lastAfterLinkBeforeItalic.setSpace("preserve");
				afterLinkRBeforeItalic.getContent().add(lastAfterLinkBeforeItalic);
				refsPara.getContent().add(afterLinkRBeforeItalic);
				if (afterLinkStr.contains("<i>")) {
					R afterLinkRItalic = objectFactory.createR();
					RPr italicRpr = objectFactory.createRPr();
					BooleanDefaultTrue b = new BooleanDefaultTrue();
					b.setVal(true);
					italicRpr.setI(new BooleanDefaultTrue());
					afterLinkRItalic.getContent().add(italicRpr);
					Text afterLinkTextItalic = new Text();
					afterLinkTextItalic.setValue(afterLinkStr.substring(afterLinkStr.indexOf("<i>")+3, afterLinkStr.indexOf("</i>")));
					afterLinkTextItalic.setSpace("preserve");
					afterLinkRItalic.getContent().add(afterLinkTextItalic);
					refsPara.getContent().add(afterLinkRItalic);
					if (afterLinkStr.indexOf("</i>")+4 < afterLinkStr.length()) {
						R afterLinkRAfterItalic = objectFactory.createR();
						Text afterLinkTextAfterItalic = new Text();
						afterLinkTextAfterItalic.setValue(""+afterLinkStr.substring(afterLinkStr.indexOf("</i>")+4));
						afterLinkTextAfterItalic.setSpace("preserve");
						afterLinkRAfterItalic.getContent().add(afterLinkTextAfterItalic);
						refsPara.getContent().add(afterLinkRAfterItalic);
					}
				}
			}
			mainDocumentPart.getContent().add(refsPara);
		}
		// The page break puts the appendix on its own page; addAppendix then appends after it and
		// rewrites markers throughout the body.
		pageBreak(mainDocumentPart);
		addAppendix(wordPackage,mainDocumentPart);
		// Update table of contents
		if (updateContents) {
			TocGenerator tocGenerator = new TocGenerator(wordPackage);
			tocGenerator.updateToc(false);
		}
		if (updateFields) {
			FieldUpdater updater = new FieldUpdater(wordPackage);
			updater.update(true);
		}	
		// The package is saved first and only then opened, so openFile sees the finished file.
		File exportFile = new File(output_file);
		wordPackage.save(exportFile);
		openFile(output_file);
		LOGGER.info("generatePdf completed!");
	}

	/**
	 * Writes the queued tables under an "Appendix" heading and resolves body markers to real
	 * numbers. Each flagged entry's caption reads "Table N. …"; N is parsed from it and stored for
	 * marker TabRefIndex_k_, where k counts flagged entries from 1. With tableCounter at 12, the
	 * first two entries become Tables 12 and 13, so "Tables TabRefIndex_1_ - TabRefIndex_2_"
	 * becomes "Tables 12 - 13". Nothing is written when the queue is empty.
	 */
	private void addAppendix(WordprocessingMLPackage wordPackage, MainDocumentPart mainDocumentPart) {
		LOGGER.info("addAppendix starts...");
		if (appendixTables.size()>0) {
			int appendixTabRefActualTableCounter = 1;
			mainDocumentPart.addStyledParagraphOfText("Heading1", "Appendix");
			for (Triplet<List<Pair<String,EnumSet<DOCSTYLE>>>,List<List<String>>,Boolean> appendixTableInfoTriplet: appendixTables) {
				P captionPara = createCaptionCompositeStyle("Table", appendixTableInfoTriplet.getValue0());
				mainDocumentPart.getContent().add(captionPara);
				if (appendixTableInfoTriplet.getValue2()) {
					// The first run of a caption built in literal mode holds "Table N. " as a
					// wrapped Text; the substring from 6 ("table ".length()) up to the first "."
					// yields N.
					String tableTitle = ((Text)((JAXBElement)((R)captionPara.getContent().get(0)).getContent().get(0)).getValue()).getValue();
					int  tableId = Integer.parseInt(tableTitle.substring("table ".length(), tableTitle.indexOf('.')));
					// replace only updates keys already present, so indices inside a range, which
					// were never put and never printed, are skipped.
					appendixTableRefMap.replace(appendixTableRefBasename+appendixTabRefActualTableCounter+"_", ""+tableId);
					appendixTabRefActualTableCounter++;
				}
				// Appendix rows go through addTable like body tables, with the same header shading
				// and number formatting.
				Tbl tbl = addTable(wordPackage, appendixTableInfoTriplet.getValue1());
				if (tbl != null) {
					addBorders(tbl);
					mainDocumentPart.getContent().add(tbl);
				}
				else
					mainDocumentPart.addStyledParagraphOfText("TextBody", "No details were recovered.");
			}
			// Replacement runs once, after all appendix captions exist, because only then are the
			// final numbers known.
			replaceAppendixTabsRef(mainDocumentPart);
		}
		LOGGER.info("addAppendix completed!");
	}

	/**
	 * Applies every marker and number pair to the whole main document tree, including the appendix
	 * just written.
	 */
	private void replaceAppendixTabsRef(MainDocumentPart mainDocumentPart) {
		LOGGER.info("change document references placeholder starts...");
		appendixTableRefMap.forEach((k ,v) -> replaceAppendixTabsRefInstance(k, v, mainDocumentPart));
		LOGGER.info("change document references placeholder completed!");
	}

	/**
	 * Walks the content tree recursively: nodes that expose getContent() are descended, and plain
	 * Text nodes or Text wrapped in a JAXBElement have the marker replaced; other nodes are left
	 * alone. replaceAll reads the marker as a regex, which matches it literally since it holds
	 * only letters, digits and underscores.
	 */
	private void replaceAppendixTabsRefInstance(String placeholder, String value, Object element) {
		if (element instanceof ContentAccessor) {
			((ContentAccessor)element).getContent().forEach(obj -> {
				if (obj instanceof Text) {
					if (((Text)obj).getValue().contains(placeholder))
						((Text)obj).setValue(((Text)obj).getValue().replaceAll(placeholder, value));
				} else {
					replaceAppendixTabsRefInstance(placeholder, value, obj);
				}
			});
		} else if (element instanceof JAXBElement) {
			if (((JAXBElement)element).getValue() instanceof Text) {
				Text text = (Text)((JAXBElement)element).getValue();
				if (text.getValue().contains(placeholder))
					text.setValue(text.getValue().replaceAll(placeholder, value));
			}
		}
	}

	/**
	 * Writes the Results section by calling the section writers in a fixed order: words, ngrams,
	 * keywords, specific searches, collocations, statistics. That order fixes the order in which
	 * table numbers and appendix markers are handed out, and it is the order the statistics text
	 * assumes when it cites sections 3.1 onward.
	 */
	private void addResults(WordprocessingMLPackage wordPackage, MainDocumentPart mainDocumentPart, WizardXmlReportReader wx) {
		LOGGER.info("addResults starts...");
		mainDocumentPart.addStyledParagraphOfText("Heading1", "Results");
		if (wx.tools_used().contains(ToolType.ngrams.name()) || wx.tools_used().contains(ToolType.words.name())) {
			mainDocumentPart.addStyledParagraphOfText("Heading2", "General overview: Frequency lists");
		}
		addResultsWords(wordPackage, mainDocumentPart, wx);
		addResultsNgrams(wordPackage, mainDocumentPart, wx);
		addResultsKeywords(wordPackage, mainDocumentPart, wx);
		addResultsSpecificSearches(wordPackage, mainDocumentPart, wx);
		addResultsWordAssociationsCollocations(wordPackage, mainDocumentPart, wx);
		addResultsStats(wordPackage, mainDocumentPart, wx);
		LOGGER.info("addResults completed!");
	}

	/**
	 * Writes the statistical-analysis subsection whatever tools were used. It starts with a
	 * sentence pointing back to earlier sections. Then it writes either the reason no analysis
	 * ran, taken from the conditionstopper setting, or, for each analysed row, a summary, optional
	 * correlation tables, a data link and a figure.
	 */
	private void addResultsStats(WordprocessingMLPackage wordPackage, MainDocumentPart mainDocumentPart, WizardXmlReportReader wx) {
		LOGGER.info("addResultsStats starts...");
		mainDocumentPart.addStyledParagraphOfText("Heading2", "Statistical analysis");
		boolean hasFreqSection = wx.tools_used().contains(ToolType.ngrams.name()) || wx.tools_used().contains(ToolType.words.name());
		boolean hasDispSection = wx.tools_used().contains(ToolType.whelk.name()) || wx.tools_used().contains(ToolType.kwic.name()) || wx.tools_used().contains(ToolType.text.name());
		boolean hasFreqAndDispSection = hasFreqSection & hasDispSection;
		boolean hasKeywordSection = wx.tools_used().contains(ToolType.words.name()) && wx.corpora_names().size()>1;
		boolean hasCollocation = wx.tools_used().contains(ToolType.graphColl.name());
		ObjectFactory objectFactory = new ObjectFactory();
		List<String> descPartsList = new ArrayList<>();
		// The section numbers assume the order used in addResults. With frequency, dispersion,
		// keyword and collocation parts all present, the text cites "sections 3.1 and 3.3",
		// "section 3.2" and "section 3.4"; without keywords, dispersion is cited as 3.2.
		String freqDispPart = hasFreqAndDispSection ? "frequency and dispersion (sections 3.1 and 3."+(hasKeywordSection ? "3" : "2")+")" : ((!hasFreqSection && !hasDispSection) ? "" : "frequency and dispersion (section 3.1)"); 
		if (freqDispPart.length()>0)
			descPartsList.add(freqDispPart);
		String keywordPart = hasKeywordSection ? "keywords (section 3.2)" : "";
		if (keywordPart.length()>0)
			descPartsList.add(keywordPart);
		String collocationPart = hasCollocation ? "collocations (section 3."+((hasFreqSection ? 1 : 0)+(hasKeywordSection ? 1 : 0)+(hasDispSection ? 1 : 0)+1)+")" : "";
		if (collocationPart.length()>0)
			descPartsList.add(collocationPart);
		String descToolParts;
		// Parts are joined as "a, b and c. ", "a and b. " or "a. "; when no part applies the list
		// is empty and get(0) throws.
		if (descPartsList.size() > 2) {
			descToolParts = String.join(", ",descPartsList.subList(0, descPartsList.size()-1)) +" and "+descPartsList.get(descPartsList.size()-1)+". ";
		}
		else if (descPartsList.size() == 2) {
			descToolParts = descPartsList.get(0) +" and "+descPartsList.get(1)+". ";			
		}
		else {
			descToolParts = descPartsList.get(0) + ". ";			
		}
		String description = "So far, descriptive statistical analysis was reported in the sections above. This includes the analysis of "+descToolParts+"More details about these procedures can be found in Halden (2018).";
		P descriptionPara = objectFactory.createP();
		setPStyle(descriptionPara, "TextBody");
		R descriptionR = objectFactory.createR();

		Text textDescription = objectFactory.createText();
		JAXBElement<Text> textWrappedDesc = objectFactory.createRT(textDescription);
		descriptionR.getContent().add(textWrappedDesc);
		textDescription.setValue(description);
		textDescription.setSpace("preserve");
		descriptionPara.getContent().add(descriptionR);
		mainDocumentPart.getContent().add(descriptionPara);
		String incompleteConditionStr = "";
		String url = "";
		String link = "";
		// valueOf throws if the setting names no ConditionsStopper constant; constants not handled
		// below leave the message empty and lead to the results branch.
		GeneratorStatsAnalysis.ConditionsStopper cs = GeneratorStatsAnalysis.ConditionsStopper.valueOf(wx.getToolSetting(ToolType.statsAnalysis.name(),"conditionstopper"));
		switch (cs) {
		case NoSearchTerm:
			incompleteConditionStr = "No further statistical analysis was carried out because no search terms were chosen.";
			break;
		case NotEnoughTextCorpora:
			incompleteConditionStr = "No further statistical analysis was carried out because no suitable corpus with enough sampling points (texts) was selected.";
			break;
		case NotEnoughSearchTermsOrCorpora:
			incompleteConditionStr = "No further statistical analysis was carried out because not enough search terms and/or corpora were selected.";
			break;
		case WhelkToolError:
			incompleteConditionStr = "No further statistical analysis was carried out because a Wizard internal error happened when preparing the data (Whelk).";
			break;
		// These two cases also set a link label and target, which are appended after the message
		// with a closing full stop.
		case UnreachableInternetResource:
			incompleteConditionStr = "No further statistical analysis was carried out because #ObteroBox could not connect to ";
			url = "http://corpora.example/stats";
			link = "Lancaster Stats Tools online";
			break;
		case ParamsError:
			incompleteConditionStr = "Wrong paramaters have been sent to ";
			url = "http://corpora.example/stats";
			link = "Lancaster Stats Tools online";
			break;
		default:
			break;
		}		
		// An empty message means the analysis ran and results are expected.
		if (incompleteConditionStr.length() > 0) {
			mainDocumentPart.getContent().add(objectFactory.createP());
			P incompleteCdtPara = objectFactory.createP();
			setPStyle(incompleteCdtPara, "TextBody");
			R incompleteCdtR = objectFactory.createR();
			Text textIncompleteCondition = objectFactory.createText();
			JAXBElement<Text> textWrappedIncompleteCdt = objectFactory.createRT(textIncompleteCondition);
			incompleteCdtR.getContent().add(textWrappedIncompleteCdt);
			textIncompleteCondition.setValue(incompleteConditionStr);
			textIncompleteCondition.setSpace("preserve");
			incompleteCdtPara.getContent().add(incompleteCdtR);
			if (url.length() > 0) {
				Hyperlink hyperLink = createHyperlink(mainDocumentPart, link, url);
				incompleteCdtPara.getContent().add(hyperLink);
				R finalDotR = objectFactory.createR();
				Text lastDot = new Text();
				lastDot.setValue(".");
				finalDotR.getContent().add(lastDot);
				incompleteCdtPara.getContent().add(finalDotR);
			}
			mainDocumentPart.getContent().add(incompleteCdtPara);			
		} else {
			// Takes the first results entry whose key starts with "statsAnalysis - Corpus: ";
			// get(0) throws if there is none. Row 0 is a header, and each later row holds the
			// search term, the XML-escaped summary, the image file and the data file, in that
			// column order.
			List<List<String>> results = wx.results().entrySet().stream().filter(kv -> kv.getKey().startsWith(ToolType.statsAnalysis.name()+" - Corpus: ")).map(kv -> kv.getValue()).collect(Collectors.toList()).get(0);
			for (int statAnalysisIndex = 1; statAnalysisIndex < results.size(); statAnalysisIndex++) {
				String st = results.get(statAnalysisIndex).get(0);
				String summary = StringEscapeUtils.unescapeXml(results.get(statAnalysisIndex).get(1));
				String imageFn = results.get(statAnalysisIndex).get(2);
				String dataCsvFn = results.get(statAnalysisIndex).get(3);
				mainDocumentPart.getContent().add(objectFactory.createP());
				// A summary containing HTML tables is split up: each table becomes a document
				// table, and the prose found between tables becomes one paragraph placed after the
				// first table.
				if (summary.contains("<table>")) {
					List<Tbl> tables = new ArrayList<>();
					List<List<Pair<String,EnumSet<DOCSTYLE>>>> captions = new ArrayList<>();
					// Captions are fixed and positional: the first table is captioned as the
					// correlations and the second as the p-values, so a third table would make
					// captions.get throw.
					captions.add(Arrays.asList(new Pair[]{new Pair<>("Pearson's correlations (",EnumSet.of(DOCSTYLE.DEFAULT)),new Pair<>("r",EnumSet.of(DOCSTYLE.ITALIC)),new Pair<>(") between the search terms",EnumSet.of(DOCSTYLE.DEFAULT))}));
					captions.add(Arrays.asList(new Pair[]{new Pair<>("P-values associated with Pearson's correlations (",EnumSet.of(DOCSTYLE.DEFAULT)),new Pair<>("r",EnumSet.of(DOCSTYLE.ITALIC)),new Pair<>(")",EnumSet.of(DOCSTYLE.DEFAULT))}));
					int currentSummaryCursor = 0, endOfTable, indexOfTable;
					String inbetweenText = "";
					// Each pass keeps the text before the next table, if non-empty, with <p>, </p>
					// and <br> tags turned into spaces, then converts the table. Only the last
					// non-empty stretch survives. "<table>A</table><p>Note</p><table>B</table>"
					// gives tables A and B and the text "Note", output as caption 1, A, blank,
					// "Note", caption 2, B, blank.
					while (summary.indexOf("<table>", currentSummaryCursor)>-1) {
						indexOfTable = summary.indexOf("<table>", currentSummaryCursor);
						if (indexOfTable >= currentSummaryCursor && summary.substring(currentSummaryCursor, indexOfTable).length() > 0)
							inbetweenText = summary.substring(currentSummaryCursor, indexOfTable).replaceAll("(</?p>)|(<br/?>)"," ").trim();
						endOfTable = summary.indexOf("</table>", currentSummaryCursor);
						Tbl statsTable = addStatsMatrixTable(wordPackage, summary.substring(indexOfTable, endOfTable+8));
						tables.add(statsTable);
						// 8 is the length of "</table>", so the next search starts just after this
						// table.
						currentSummaryCursor = endOfTable+8;
					}
					for (int tbIndex = 0; tbIndex < tables.size(); tbIndex++) {
						mainDocumentPart.getContent().add(createCaptionCompositeStyle("Table", captions.get(tbIndex)));
						mainDocumentPart.getContent().add(tables.get(tbIndex));
						mainDocumentPart.getContent().add(objectFactory.createP());
						// Only the first table is followed by the prose paragraph.
						if (tbIndex == 0) {
							inbetweenText = inbetweenText.replaceAll("<em>", "<i>").replaceAll("</em>", "</i>");
							// Splits the text at <i>…</i> spans, after turning <em> into <i>; the
							// inner pattern cannot cross a "</i>", so each span becomes one italic
							// run and the text between spans becomes non-italic runs. E.g. "r =
							// <i>0.8</i> here" gives "r = ", italic "0.8", then " here".
							Matcher emMatcher = Pattern.compile("(?s)(<i>(?:(?!</i>).)*</i>)").matcher(inbetweenText);
							int currentInbCursor = 0;
							P inBetweenPara = objectFactory.createP();
							setPStyle(inBetweenPara, "TextBody");
							while (emMatcher.find()) {
								// find resumes at the previous match's end, so this test holds for
								// every match and a run for the preceding text is added even when
								// that text is empty.
								if (emMatcher.start(1) >= currentInbCursor) {
									R normalR = objectFactory.createR();
									RPr normalRpr = objectFactory.createRPr();
									BooleanDefaultTrue b = new BooleanDefaultTrue();
									b.setVal(false);
									normalRpr.setI(b);
									normalR.getContent().add(normalRpr);
									Text normalText = objectFactory.createText();
									normalText.setValue(inbetweenText.substring(currentInbCursor, emMatcher.start(1)));
									normalText.setSpace("preserve");
									normalR.getContent().add(normalText);
									inBetweenPara.getContent().add(normalR);
								}
								R italicR = objectFactory.createR();
								RPr italicRpr = objectFactory.createRPr();
								BooleanDefaultTrue b = new BooleanDefaultTrue();
								b.setVal(true);
								italicRpr.setI(b);
								italicR.getContent().add(italicRpr);
								Text italicText = objectFactory.createText();
								italicText.setValue(emMatcher.group(1).replaceAll("</?i>", ""));
								italicText.setSpace("preserve");
								italicR.getContent().add(italicText);
								inBetweenPara.getContent().add(italicR);
								currentInbCursor = emMatcher.end(1);
							}
							// The text after the last span goes into a final non-italic run.
							if (currentInbCursor < summary.length()) {
								R normalR = objectFactory.createR();
								RPr normalRpr = objectFactory.createRPr();
								BooleanDefaultTrue b = new BooleanDefaultTrue();
								b.setVal(false);
								normalRpr.setI(b);
								normalR.getContent().add(normalRpr);
								Text normalText = objectFactory.createText();
								normalText.setValue(inbetweenText.substring(currentInbCursor));
								normalText.setSpace("preserve");
								normalR.getContent().add(normalText);
								inBetweenPara.getContent().add(normalR);
							}
							mainDocumentPart.getContent().add(inBetweenPara);
						}
					}
					
				} else {
					// Without tables the whole summary becomes one paragraph, italicised the same
					// way.
					P summaryP = objectFactory.createP();
					setPStyle(summaryP, "TextBody");
					summary = summary.replaceAll("<em>", "<i>").replaceAll("</em>", "</i>");
					Matcher emMatcher = Pattern.compile("(?s)(<i>(?:(?!</i>).)*</i>)").matcher(summary);
					int currentSummaryCursor = 0;
					while (emMatcher.find()) {
						if (emMatcher.start(1) >= currentSummaryCursor) {
							R normalR = objectFactory.createR();
							RPr normalRpr = objectFactory.createRPr();
							BooleanDefaultTrue b = new BooleanDefaultTrue();
							b.setVal(false);
							normalRpr.setI(b);
							normalR.getContent().add(normalRpr);
							Text normalText = objectFactory.createText();
							normalText.setValue(summary.substring(currentSummaryCursor, emMatcher.start(1)));
					    	normalText.setSpace("preserve");
							normalR.getContent().add(normalText);
							summaryP.getContent().add(normalR);
						}
						R italicR = objectFactory.createR();
						RPr italicRpr = objectFactory.createRPr();
						BooleanDefaultTrue b = new BooleanDefaultTrue();
						b.setVal(true);
						italicRpr.setI(b);
						italicR.getContent().add(italicRpr);
						Text italicText = objectFactory.createText();
						italicText.setValue(emMatcher.group(1).replaceAll("</?i>", ""));
				    	italicText.setSpace("preserve");
						italicR.getContent().add(italicText);
						summaryP.getContent().add(italicR);
						currentSummaryCursor = emMatcher.end(1);
					}
					if (currentSummaryCursor < summary.length()) {
						R normalR = objectFactory.createR();
						RPr normalRpr = objectFactory.createRPr();
						BooleanDefaultTrue b = new BooleanDefaultTrue();
						b.setVal(false);
						normalRpr.setI(b);
						normalR.getContent().add(normalRpr);
						Text normalText = objectFactory.createText();
						normalText.setValue(summary.substring(currentSummaryCursor));
				    	normalText.setSpace("preserve");
						normalR.getContent().add(normalText);
						summaryP.getContent().add(normalR);
					}
					mainDocumentPart.getContent().add(summaryP);
				}
				// The figure sentence is used only with one analysed row and exactly two search
				// terms. It cites imageCounter before this figure's caption advances it, so the
				// number matches the caption added below.
				String analysisDesc = (results.size() == 2 && wx.search_terms().size() == 2) ? "Figure "+imageCounter+" displays the relationship between the two search terms. The circles in the figure represent individual texts in the corpus. The data for the analysis as well as text numbers are available in " : "The data for the analysis is available in ";
				mainDocumentPart.getContent().add(objectFactory.createP());
				P dataResIntroPara = objectFactory.createP();
				setPStyle(dataResIntroPara, "TextBody");
				R dataResIntroR = objectFactory.createR();
				Text textDataResIntro = objectFactory.createText();
				JAXBElement<Text> textWrappedIncompleteCdt = objectFactory.createRT(textDataResIntro);
				dataResIntroR.getContent().add(textWrappedIncompleteCdt);
				textDataResIntro.setValue(analysisDesc);
				textDataResIntro.setSpace("preserve");
				dataResIntroPara.getContent().add(dataResIntroR);
				// The label is the path from its last separator-"data"-separator segment on, as
				// for the corpus data link.
				Hyperlink hyperLink = createHyperlink(mainDocumentPart, dataCsvFn.substring(dataCsvFn.lastIndexOf(File.separatorChar+"data"+File.separatorChar)+1), dataCsvFn);
				dataResIntroPara.getContent().add(hyperLink);
				R finalDotR = objectFactory.createR();
				Text lastDot = new Text();
				lastDot.setValue(".");
				finalDotR.getContent().add(lastDot);
				dataResIntroPara.getContent().add(finalDotR);
				mainDocumentPart.getContent().add(dataResIntroPara);
				// corporaNber chooses the caption. More than one corpus gives an error-bars plot
				// naming the italic term and the corpora as "A, B and C."; otherwise more than two
				// search terms give a correlation plot, and two or fewer a scatter plot.
				int nbStatsCorpus = Integer.parseInt(wx.getToolSetting(ToolType.statsAnalysis.name(), "corporaNber"));
				String figCaption = (nbStatsCorpus > 1) ? "Error bars plot for " : ((wx.search_terms().size() > 2) ? "Correlation plot" : "Scatter plot with a regression line");
				List<Pair<String,EnumSet<DOCSTYLE>>> titleList = new ArrayList<>();
				titleList.add(new Pair(figCaption,EnumSet.of(DOCSTYLE.DEFAULT)));
				if (nbStatsCorpus > 1) {
					titleList.add(new Pair(st.replace('\t', this.tabArrowSymbol),EnumSet.of(DOCSTYLE.ITALIC)));
					StringBuilder corporaSb = new StringBuilder(" in ");
					for (int i = 0; i < nbStatsCorpus; i++) {
						String sep = (i > 0) ? ((i < nbStatsCorpus - 1) ? ", " : " and ") : "";
						corporaSb.append(sep+wx.getToolSetting(ToolType.statsAnalysis.name(), "corpusName_"+i));
					}
					titleList.add(new Pair(corporaSb.append(".").toString(),EnumSet.of(DOCSTYLE.DEFAULT)));
				}
				// addNewImage appends the image before the caption, so the caption sits below the
				// figure; any exception, such as an unreadable image file, is logged and a
				// fallback sentence is written.
				try {
					mainDocumentPart.getContent().add(objectFactory.createP());
					addNewImage(wordPackage, imageFn);
					// Figure captions pass their own bookmark name, style, field value and id, and
					// the type "Figure" advances imageCounter.
					P captionPara = createCaption("Figure", "_GoBack2", "Caption2", "22", BigInteger.valueOf(10), " SEQ Image \\* ARABIC ", titleList);
					mainDocumentPart.getContent().add(captionPara);
				}
				catch(Exception ex) {
					LOGGER.error("addResultsStats exception:",ex);
					mainDocumentPart.addStyledParagraphOfText("TextBody", "No details were recovered.");
				}
			}
		}
		LOGGER.info("addResultsStats completed!");
	}

	/**
	 * Writes the collocation subsection per corpus: which terms have collocates, a top-ten table
	 * per such term, a network figure, a sentence of collocate counts and, with several terms, a
	 * paragraph on shared collocates. Full tables, cut to 100 data rows, are queued for the
	 * appendix in the same order as their markers. Returns early, skipping later corpora, when a
	 * corpus with collocates has no network image.
	 */
	private void addResultsWordAssociationsCollocations(WordprocessingMLPackage wordPackage, MainDocumentPart mainDocumentPart, WizardXmlReportReader wx) {
		LOGGER.info("addResultsWordAssociationsCollocations starts...");
		if (!wx.tools_used().contains(ToolType.graphColl.name()))
			return;
		mainDocumentPart.addStyledParagraphOfText("Heading2", "Word associations: Collocations");
		Map<String,List<List<String>>> results = wx.results();
		StatsType statsType = StatsType.getStatTypeFromKeyTool(wx.getToolSetting(ToolType.graphColl.name(), "stat"),StatsType.Tool.GraphColl);
		String statFriendlyName = statsType.getFriendlyName();
		String statShortName = statsType.getShortName();
		boolean passedFirstCorpus = false;
		for (String c: wx.corpora_names()) {
			// Collocate counts indexed by each term's position in search_terms, filled as tables
			// are built; terms without a table keep 0.
			int[] collocateSearchTermNber = new int[wx.search_terms().size()];
			// Keys "graphColl - Corpus: <c> - Term: <term>" are split by row count: a single row
			// (header only) means no collocates, and more rows mean collocates were found. The
			// term is whatever follows "Term: ".
			List<String> corpusNOCollSearchTerms =
					 wx.results().entrySet().stream()
				     .filter(kv -> kv.getKey().startsWith(ToolType.graphColl.name()+" - Corpus: "+c+" - Term:") && kv.getValue().size() == 1)
				     .map(kv -> kv.getKey().substring(kv.getKey().indexOf("Term: ")+6))
				     .collect(Collectors.<String>toList());
			List<String> corpusWithCollSearchTerms =
					wx.results().entrySet().stream()
				     .filter(kv -> kv.getKey().startsWith(ToolType.graphColl.name()+" - Corpus: "+c+" - Term:") && kv.getValue().size() > 1)
				     .map(kv -> kv.getKey().substring(kv.getKey().indexOf("Term: ")+6))
				     .collect(Collectors.<String>toList());
			ObjectFactory objectFactory = new ObjectFactory();
			// A blank paragraph separates each corpus after the first.
			if (passedFirstCorpus)
				mainDocumentPart.getContent().add(objectFactory.createP());
			passedFirstCorpus = true;
			P descriptionPara = objectFactory.createP();
			setPStyle(descriptionPara, "TextBody");
			R descriptionR = objectFactory.createR();
			// If no term has collocates, the sentence starts "There are no collocates of";
			// otherwise it announces the tables about to be built, e.g. tableCounter 5 and three
			// terms with collocates give "Tables 5 - 7 show the top 10 collocates of ".
			String descriptionBeforeTerms = (corpusNOCollSearchTerms.size() == wx.search_terms().size()) ? "There are no collocates of " : "Table"+(corpusWithCollSearchTerms.size() > 1 ? "s " : " ")+tableCounter+(corpusWithCollSearchTerms.size() > 1 ? " - "+(tableCounter+corpusWithCollSearchTerms.size()-1) : "")+" show"+(corpusWithCollSearchTerms.size() > 1 ? " " : "s ")+"the top 10 collocates of ";
			Text textDescriptionBeforeTerms = objectFactory.createText();
			JAXBElement<Text> textWrappedBeforeTerms = objectFactory.createRT(textDescriptionBeforeTerms);
			descriptionR.getContent().add(textWrappedBeforeTerms);
			textDescriptionBeforeTerms.setValue(descriptionBeforeTerms);
			textDescriptionBeforeTerms.setSpace("preserve");
			descriptionPara.getContent().add(descriptionR);
			// The terms listed are the ones without collocates when none has any, otherwise those
			// with collocates; each is an italic run followed by a non-italic separator run of ",
			// ", " and " or nothing.
			List<String> firstListofSearchTerms = (corpusNOCollSearchTerms.size() == wx.search_terms().size()) ? corpusNOCollSearchTerms : corpusWithCollSearchTerms;
			for (int termsIndex = 0; termsIndex < firstListofSearchTerms.size(); termsIndex++) {
				R r = objectFactory.createR();
				RPr  rpr = objectFactory.createRPr();
				BooleanDefaultTrue b = new BooleanDefaultTrue();
				rpr.setI(b);
				r.getContent().add(rpr);
				Text textDescriptionOneTerm = objectFactory.createText();
				JAXBElement<Text> textWrappedOneTerm = objectFactory.createRT(textDescriptionOneTerm);
				r.getContent().add(textWrappedOneTerm);
				textDescriptionOneTerm.setValue(firstListofSearchTerms.get(termsIndex).replace('\t', this.tabArrowSymbol));
				descriptionPara.getContent().add(r);

				R r2 = objectFactory.createR();
				RPr rpr2 = objectFactory.createRPr();
				r2.getContent().add(rpr2);
				BooleanDefaultTrue b2 = new BooleanDefaultTrue();
				b2.setVal(false);
				rpr2.setI(b2);
				r2.getContent().add(rpr2);
				descriptionPara.getContent().add(r2);
				if (termsIndex != firstListofSearchTerms.size()-1) {
					Text textDescriptionTermSeparator = objectFactory.createText();
					JAXBElement<Text> textWrappedTermSeparator = objectFactory.createRT(textDescriptionTermSeparator);
					r2.getContent().add(textWrappedTermSeparator);
					textDescriptionTermSeparator.setValue(termsIndex == firstListofSearchTerms.size()-2 ? " and " : ", ");
					textDescriptionTermSeparator.setSpace("preserve");					
				}
			}
			R r = objectFactory.createR();
			// Closes the sentence with the corpus, the statistic's friendly name and the CPN
			// setting, with each "/" turned into ",".
			String descriptionAfterTerms = " in "+c+" identified using the "+statFriendlyName+" ("+wx.getToolSetting(ToolType.graphColl.name(),"CPN").replace('/',',')+"). ";
			Text textDescriptionAfterTerms = objectFactory.createText();
			JAXBElement<Text> textWrappedAfterTerms = objectFactory.createRT(textDescriptionAfterTerms);
			r.getContent().add(textWrappedAfterTerms);
			textDescriptionAfterTerms.setValue(descriptionAfterTerms);
			textDescriptionAfterTerms.setSpace("preserve");
			descriptionPara.getContent().add(r);
			// When some terms have collocates and others do not, a second sentence lists those
			// without, ending with ". ".
			if (corpusNOCollSearchTerms.size() > 0 && corpusWithCollSearchTerms.size() > 0) {
				String beforeterms = "There are no collocates of ";
				Text textBeforeTerms = objectFactory.createText();
				JAXBElement<Text> wrappedBeforeTerms = objectFactory.createRT(textBeforeTerms);
				R r2 = objectFactory.createR();
				r2.getContent().add(wrappedBeforeTerms);
				textBeforeTerms.setValue(beforeterms);
				textBeforeTerms.setSpace("preserve");
				descriptionPara.getContent().add(r2);
				for (int termsIndex = 0; termsIndex < corpusNOCollSearchTerms.size(); termsIndex++) {
					R r3 = objectFactory.createR();
					RPr  rpr = objectFactory.createRPr();
					BooleanDefaultTrue b = new BooleanDefaultTrue();
					rpr.setI(b);
					r3.getContent().add(rpr);
					Text textDescriptionOneTerm = objectFactory.createText();
					JAXBElement<Text> textWrappedOneTerm = objectFactory.createRT(textDescriptionOneTerm);
					r3.getContent().add(textWrappedOneTerm);
					textDescriptionOneTerm.setValue(corpusNOCollSearchTerms.get(termsIndex));
					descriptionPara.getContent().add(r3);
	
					R r4 = objectFactory.createR();
					RPr rpr2 = objectFactory.createRPr();
					r4.getContent().add(rpr2);
					BooleanDefaultTrue b2 = new BooleanDefaultTrue();
					b2.setVal(false);
					rpr2.setI(b2);
					r4.getContent().add(rpr2);
					descriptionPara.getContent().add(r4);

					Text textDescriptionTermSeparator = objectFactory.createText();
					JAXBElement<Text> textWrappedTermSeparator = objectFactory.createRT(textDescriptionTermSeparator);
					r4.getContent().add(textWrappedTermSeparator);
					textDescriptionTermSeparator.setValue((termsIndex == corpusNOCollSearchTerms.size()-1) ? ". " : ((termsIndex == corpusNOCollSearchTerms.size()-2) ? " and " : ", "));
					textDescriptionTermSeparator.setSpace("preserve");					
				}
			}
			// Cites the figure by the current imageCounter, since the network caption is added
			// later in this pass, and the appendix by markers, e.g. counter 4 and two terms give
			// "Tables TabRefIndex_4_ - TabRefIndex_5_".
			String lastDescPart = ((corpusWithCollSearchTerms.size() > 0) ? ("Figure "+imageCounter+" displays a collocation "+(corpusWithCollSearchTerms.size() > 1 ? "network for all search terms in the same graph." : "graph for the search term.")+" More extensive lists of collocates are available in the Appendix (Table"+((corpusWithCollSearchTerms.size() > 1) ? "s "+appendixTableRefBasename+appendixTabRefCounter+"_"+" - "+appendixTableRefBasename+(appendixTabRefCounter+corpusWithCollSearchTerms.size()-1)+"_)." : " "+appendixTableRefBasename+appendixTabRefCounter+"_)."))+" The full data is available in " : "");
			Text textLastDesc = objectFactory.createText();
			JAXBElement<Text> textWrappedLastDesc = objectFactory.createRT(textLastDesc);
			R r5 = objectFactory.createR();
			r5.getContent().add(textWrappedLastDesc);
			textLastDesc.setValue(lastDescPart);
			textLastDesc.setSpace("preserve");
			descriptionPara.getContent().add(r5);
			// Reserves one marker per table about to be queued: the first and last indices are
			// recorded and the counter moves past the range; putIfAbsent avoids re-adding the key
			// when the range holds a single table.
			if (corpusWithCollSearchTerms.size() > 0) {
				appendixTableRefMap.put(appendixTableRefBasename+appendixTabRefCounter+"_", "0");
				appendixTabRefCounter+=corpusWithCollSearchTerms.size();
				appendixTableRefMap.putIfAbsent(appendixTableRefBasename+(appendixTabRefCounter-1)+"_", "0");
				// The data link uses the graphColl tsv folder and the same "data" label rule.
				String dataTsv = wx.tool_tsvFolders().get(ToolType.graphColl);
				Hyperlink hyperLink = createHyperlink(mainDocumentPart, dataTsv.substring(dataTsv.lastIndexOf(File.separatorChar+"data"+File.separatorChar)+1), dataTsv);
				descriptionPara.getContent().add(hyperLink);
				R descrptionAfterLinkR = objectFactory.createR();
				Text lastDot = new Text();
				lastDot.setValue(".");
				descrptionAfterLinkR.getContent().add(lastDot);
				descriptionPara.getContent().add(descrptionAfterLinkR);
			}
			// A differing unit and fallbackunit for this corpus means the required annotation was
			// missing, and the sentence says types were used.
			if (!wx.getToolSetting(ToolType.graphColl.name(), c, "unit").equals(wx.getToolSetting(ToolType.graphColl.name(), c, "fallbackunit"))) {
				R r6 = objectFactory.createR();
				Text textDescFallBackUnit = objectFactory.createText();
				JAXBElement<Text> textWrappedFallbackUnit = objectFactory.createRT(textDescFallBackUnit);
				r6.getContent().add(textWrappedFallbackUnit);
				textDescFallBackUnit.setValue(" Required annotation was not available for "+c+"; types were used instead.");
				textDescFallBackUnit.setSpace("preserve");
				descriptionPara.getContent().add(r6);
			}
			mainDocumentPart.getContent().add(descriptionPara);
			if (corpusWithCollSearchTerms.size() > 0) {
				for (String st: corpusWithCollSearchTerms) {
					String resultTitle = ToolType.graphColl.name()+" - Corpus: "+c+" - Term: "+st;
					if (results.containsKey(resultTitle) && corpusWithCollSearchTerms.contains(st)) {
						boolean ok = true;
						List<List<String>> data = null;
						// Caption parts are a plain prefix, the italic term with tabs replaced,
						// and a plain corpus suffix.
						List<Pair<String,EnumSet<DOCSTYLE>>> titleList = new ArrayList<>();
						titleList.add(new Pair("Collocates of the search term ",EnumSet.of(DOCSTYLE.DEFAULT)));
						titleList.add(new Pair(st.replace('\t', this.tabArrowSymbol),EnumSet.of(DOCSTYLE.ITALIC)));
						titleList.add(new Pair(" in "+c,EnumSet.of(DOCSTYLE.DEFAULT)));
						P captionPara = createCaptionCompositeStyle("Table", titleList);
						mainDocumentPart.getContent().add(captionPara);
						try {
							// Copies each row and drops its second column, leaving the source
							// lists unchanged. The data-row count, size minus the header, becomes
							// the term's collocate count. Any exception here, including a term
							// missing from search_terms (index -1), is logged and a fallback
							// sentence is written.
							data = results.get(resultTitle).stream()
								    .map(x -> {
								    	List<String> row = new ArrayList<>(x); 
								    	row.remove(1);
								    	return row;})
								    .collect(Collectors.<List<String>>toList());
							collocateSearchTermNber[wx.search_terms().indexOf(st)] = data.size()-1;
						}
						catch(Exception ex) {
							LOGGER.error("addResultsWordAssociationsCollocations exception:",ex);
							mainDocumentPart.addStyledParagraphOfText("TextBody", "No details were recovered.");
							ok = false;
						}
						if (ok) {
							List<String> headers = data.get(0);
							// The fourth header cell gets the statistic's short name appended; the
							// header is removed and re-inserted at index 0, so the row order stays
							// the same.
							headers.set(3, headers.get(3)+" ("+statShortName+")");
							data.remove(0);
							data.add(0, headers);
							// The body shows the header plus ten rows, while the appendix entry
							// keeps up to 101 rows, the header plus APPENDIX_MAX_ROWS.
							Tbl tbl = addTable(wordPackage, (data.size() > 11) ? data.subList(0, 11) : data);
							if (tbl != null) {
								addBorders(tbl);
								mainDocumentPart.getContent().add(tbl);
								// The truncation note is added to titleList after the body caption
								// was built from it, so only the appendix caption shows it.
								if (data.size() > 101)
									titleList.add(new Pair(" - (Truncated ["+APPENDIX_MAX_ROWS+"])",EnumSet.of(DOCSTYLE.DEFAULT)));
								appendixTables.add(new Triplet<>(titleList,data.size() > 101 ? data.subList(0, 101) : data, Boolean.valueOf(true)));
							}
							else
								mainDocumentPart.addStyledParagraphOfText("TextBody", "No details were recovered.");
						}
					}	
				}
			}
			if (corpusWithCollSearchTerms.size() > 0) {
				// The network image is found by the corpus name in its second value and the marker
				// "multiple" in its fifth; its file name is the fourth value.
				List<Quintet> images = wx.images();
				// The caption lists all search terms in italics joined with ", " and " and ",
				// followed by the corpus and the CPN setting.
				List<Pair<String,EnumSet<DOCSTYLE>>> titleList = new ArrayList<>(Collections.singletonList(new Pair<>("Collocation network: ",EnumSet.of(DOCSTYLE.DEFAULT))));
				List<String> searchTerms = wx.search_terms();
				for (int termsIndex = 0; termsIndex < searchTerms.size(); termsIndex++) {
					titleList.add(new Pair(searchTerms.get(termsIndex).replace('\t', this.tabArrowSymbol),EnumSet.of(DOCSTYLE.ITALIC)));
					if (termsIndex != searchTerms.size()-1)
						titleList.add(new Pair((termsIndex == searchTerms.size()-2 ? " and " : ", "),EnumSet.of(DOCSTYLE.DEFAULT)));
				}
				titleList.add(new Pair(" in "+c + " (" +wx.getToolSetting(ToolType.graphColl.name(),"CPN").replace('/',',')+")" ,EnumSet.of(DOCSTYLE.DEFAULT)));
				Optional<Quintet> q = images.stream().filter(x -> x.getValue1().equals(c) && x.getValue4().equals("multiple")).findFirst();
				String filename = q.isPresent()?(String)q.get().getValue3():null;
				// Without an image, the method writes the fallback sentence and returns, so this
				// corpus gets no count sentence and later corpora are not processed.
				if (filename == null) {
					mainDocumentPart.addStyledParagraphOfText("TextBody", "No details were recovered.");
					return;
				}
				// As for the statistics figure, the image precedes its caption, and failures fall
				// back to a sentence.
				try {
					mainDocumentPart.getContent().add(objectFactory.createP());
					addNewImage(wordPackage, filename);
					P captionPara = createCaption("Figure", "_GoBack2", "Caption2", "22", BigInteger.valueOf(10), " SEQ Image \\* ARABIC ", titleList);
					mainDocumentPart.getContent().add(captionPara);
				}
				catch (Exception ex) {
					LOGGER.error("addResultsWordAssociationsCollocations exception:",ex);
					mainDocumentPart.addStyledParagraphOfText("TextBody", "No details were recovered.");
				}
				// Counts per term are written as one sentence, e.g. counts 12 and 1 for terms a
				// and b give "In Figure 3, 12 collocates of a and 1 collocate of b have been
				// displayed."; the figure number is imageCounter minus one because the caption
				// above has just advanced it.
				P figureSummaryP = objectFactory.createP();
				setPStyle(figureSummaryP, "TextBody");
				for (int termsIndex = 0; termsIndex < searchTerms.size(); termsIndex++) {
					R figureSummaryR = objectFactory.createR();
					RPr  rpr0 = objectFactory.createRPr();
					figureSummaryR.getContent().add(rpr0);
					Text textSummaryBeforeTerm = objectFactory.createText();
					JAXBElement<Text> textWrappedSummaryBeforeTerm = objectFactory.createRT(textSummaryBeforeTerm);
					figureSummaryR.getContent().add(textWrappedSummaryBeforeTerm);
					textSummaryBeforeTerm.setValue(((termsIndex == 0) ? ("In Figure "+(imageCounter-1)+", ") : "")+collocateSearchTermNber[termsIndex]+" collocate"+(collocateSearchTermNber[termsIndex] != 1 ? "s " : " ")+"of ");
					textSummaryBeforeTerm.setSpace("preserve");
					figureSummaryP.getContent().add(figureSummaryR);
					R figureSummaryR2 = objectFactory.createR();
					RPr  rpr = objectFactory.createRPr();
					BooleanDefaultTrue b = new BooleanDefaultTrue();
					rpr.setI(b);
					figureSummaryR2.getContent().add(rpr);
					Text textOneTerm = objectFactory.createText();
					JAXBElement<Text> textWrappedOneTerm = objectFactory.createRT(textOneTerm);
					figureSummaryR2.getContent().add(textWrappedOneTerm);
					textOneTerm.setValue(searchTerms.get(termsIndex).replace('\t', this.tabArrowSymbol));
					figureSummaryP.getContent().add(figureSummaryR2);
					R figureSummaryR3 = objectFactory.createR();
					RPr  rpr2 = objectFactory.createRPr();
					figureSummaryR3.getContent().add(rpr2);
					BooleanDefaultTrue b2 = new BooleanDefaultTrue();
					b2.setVal(false);
					rpr2.setI(b2);
					Text textTermSeparator = objectFactory.createText();
					JAXBElement<Text> textWrappedTermSeparator = objectFactory.createRT(textTermSeparator);
					figureSummaryR3.getContent().add(textWrappedTermSeparator);					
					textTermSeparator.setValue((termsIndex == searchTerms.size()-1) ? ((searchTerms.size() == 1 && collocateSearchTermNber[0] == 0) ? "has been displayed." : " have been displayed.") : ((termsIndex == searchTerms.size()-2 ? " and " : ", ")));
					textTermSeparator.setSpace("preserve");					
					figureSummaryP.getContent().add(figureSummaryR3);
				}
				// With several search terms, shared collocates come from the "sharedGraphColl -
				// Corpus: <c>" result, where a single header row means none are shared.
				if (searchTerms.size() > 1) {
					List<List<String>> sharedCollData = wx.results().get(ToolType.sharedGraphColl.name()+" - Corpus: "+c);
					List<String> narrowSharedColls = new ArrayList<>();
					List<String> broadSharedColls = new ArrayList<>();
					if (sharedCollData.size() == 1) {
						Text noSharedColls = objectFactory.createText();
						JAXBElement<Text> textWrappedNoSharedColls = objectFactory.createRT(noSharedColls);
						R figureSummaryR = objectFactory.createR();
						figureSummaryR.getContent().add(textWrappedNoSharedColls);
						noSharedColls.setValue(" There are no shared collocates.");
						noSharedColls.setSpace("preserve");
						figureSummaryP.getContent().add(figureSummaryR);
					}
					else {
						// Rows are split by their fourth column, the number of nodes sharing the
						// collocate. A value equal to the number of search terms puts the
						// collocate from the second column into narrowSharedColls, and any other
						// value into broadSharedColls; with three terms, a collocate shared by 3
						// nodes is narrow and one shared by 2 is broad.
						sharedCollData.subList(1, sharedCollData.size()).stream().forEach(ls -> {
							if (Integer.parseInt(ls.get(3)) == searchTerms.size())
								narrowSharedColls.add(ls.get(1));
							else
								broadSharedColls.add(ls.get(1));
						});
						Text textBeforeColl = objectFactory.createText();
						JAXBElement<Text> textWrappedBeforeColl = objectFactory.createRT(textBeforeColl);
						R figureSummaryR = objectFactory.createR();
						figureSummaryR.getContent().add(textWrappedBeforeColl);
						// Wording depends on the term count: with more than two terms it counts
						// collocates shared by all nodes (none, one or several); with two terms it
						// says "1 shared collocate" when exactly one data row exists, and
						// otherwise gives the narrow count. The opening parenthesis is closed
						// below only if narrow items were listed.
						textBeforeColl.setValue((searchTerms.size()>2) ? ((narrowSharedColls.size()>1) ? " There are "+narrowSharedColls.size()+" collocates shared among all nodes (" : ((narrowSharedColls.size()==1) ? " There is 1 collocate shared among all nodes (" : " There are no collocates shared among all nodes")) : (sharedCollData.size() == 2) ? " There is 1 shared collocate (" : " There are "+narrowSharedColls.size()+" shared collocates (");
						textBeforeColl.setSpace("preserve");
						figureSummaryP.getContent().add(figureSummaryR);
						for (int termsIndex = 0; termsIndex < narrowSharedColls.size(); termsIndex++) {
							R figureSummaryR2 = objectFactory.createR();
							RPr  rpr = objectFactory.createRPr();
							BooleanDefaultTrue b = new BooleanDefaultTrue();
							rpr.setI(b);
							figureSummaryR2.getContent().add(rpr);
							Text textOneTerm = objectFactory.createText();
							JAXBElement<Text> textWrappedOneTerm = objectFactory.createRT(textOneTerm);
							figureSummaryR2.getContent().add(textWrappedOneTerm);
							textOneTerm.setValue(narrowSharedColls.get(termsIndex));
							figureSummaryP.getContent().add(figureSummaryR2);
							R figureSummaryR3 = objectFactory.createR();
							RPr  rpr2 = objectFactory.createRPr();
							figureSummaryR3.getContent().add(rpr2);
							BooleanDefaultTrue b2 = new BooleanDefaultTrue();
							b2.setVal(false);
							rpr2.setI(b2);
							Text textTermSeparator = objectFactory.createText();
							JAXBElement<Text> textWrappedTermSeparator = objectFactory.createRT(textTermSeparator);
							figureSummaryR3.getContent().add(textWrappedTermSeparator);					
							textTermSeparator.setValue((termsIndex == narrowSharedColls.size()-1) ? "" : ((termsIndex == narrowSharedColls.size()-2) ? " and " : ", "));
							textTermSeparator.setSpace("preserve");					
							figureSummaryP.getContent().add(figureSummaryR3);
						}
						Text textBeforeBroadColl = objectFactory.createText();
						JAXBElement<Text> textWrappedBeforeBroadColl = objectFactory.createRT(textBeforeBroadColl);
						R figureSummaryR2 = objectFactory.createR();
						figureSummaryR2.getContent().add(textWrappedBeforeBroadColl);
						// Closes the narrow list and, when broad items exist, opens a second list:
						// "two nodes have in common" for up to three terms and "at least two
						// nodes" for more.
						textBeforeBroadColl.setValue(((narrowSharedColls.size()>0) ? ")" : "") + ((broadSharedColls.size() == 0) ? "" : ((broadSharedColls.size() == 1) ? " and additional 1 collocate that " : " and additional "+broadSharedColls.size()+" collocates that ")+((searchTerms.size()>3) ? "at least two nodes have in common (" : "two nodes have in common (")));
						textBeforeBroadColl.setSpace("preserve");
						figureSummaryP.getContent().add(figureSummaryR2);
						for (int termsIndex = 0; termsIndex < broadSharedColls.size(); termsIndex++) {
							R figureSummaryR3 = objectFactory.createR();
							RPr  rpr = objectFactory.createRPr();
							BooleanDefaultTrue b = new BooleanDefaultTrue();
							rpr.setI(b);
							figureSummaryR3.getContent().add(rpr);
							Text textOneTerm = objectFactory.createText();
							JAXBElement<Text> textWrappedOneTerm = objectFactory.createRT(textOneTerm);
							figureSummaryR3.getContent().add(textWrappedOneTerm);
							textOneTerm.setValue(broadSharedColls.get(termsIndex));
							figureSummaryP.getContent().add(figureSummaryR3);
							R figureSummaryR4 = objectFactory.createR();
							RPr  rpr2 = objectFactory.createRPr();
							figureSummaryR4.getContent().add(rpr2);
							BooleanDefaultTrue b2 = new BooleanDefaultTrue();
							b2.setVal(false);
							rpr2.setI(b2);
							figureSummaryR4.getContent().add(rpr2);
							Text textTermSeparator = objectFactory.createText();
							JAXBElement<Text> textWrappedTermSeparator = objectFactory.createRT(textTermSeparator);
							figureSummaryR4.getContent().add(textWrappedTermSeparator);					
							textTermSeparator.setValue((termsIndex == broadSharedColls.size()-1) ? "" : ((termsIndex == broadSharedColls.size()-2) ? " and " : ", "));
							textTermSeparator.setSpace("preserve");					
							figureSummaryP.getContent().add(figureSummaryR4);
						}
						// Ends the broad list with "). " or the sentence with ". ", then cites the
						// shared-collocate appendix table by one new marker.
						String endOfPrevPart = (broadSharedColls.size()>0) ? "). " : ". ";
						Text textAppendixSharedColl = objectFactory.createText();
						JAXBElement<Text> textWrappedSharedColl = objectFactory.createRT(textAppendixSharedColl);
						R figureSummaryR3 = objectFactory.createR();
						figureSummaryR3.getContent().add(textWrappedSharedColl);
						textAppendixSharedColl.setValue(endOfPrevPart+"A full table with shared collocates' details is available in the Appendix (Table "+appendixTableRefBasename+appendixTabRefCounter+"_"+"). The full data is available in ");
						textAppendixSharedColl.setSpace("preserve");
						figureSummaryP.getContent().add(figureSummaryR3);
						// One marker for the single shared table queued below.
						appendixTableRefMap.put(appendixTableRefBasename+appendixTabRefCounter+"_", "0");
						appendixTabRefCounter++;

						String dataTsv = wx.getToolSetting(ToolType.sharedGraphColl.name(), c, "tsvFn");
						Hyperlink hyperLink = createHyperlink(mainDocumentPart, dataTsv.substring(dataTsv.lastIndexOf(File.separatorChar+"data"+File.separatorChar)+1), dataTsv);
						figureSummaryP.getContent().add(hyperLink);
						R descrptionAfterLinkR = objectFactory.createR();
						Text lastDot = new Text();
						lastDot.setValue(".");
						descrptionAfterLinkR.getContent().add(lastDot);
						figureSummaryP.getContent().add(descrptionAfterLinkR);
		
						// titleList is reused for the appendix caption; clearing it is safe
						// because the figure caption built from it already exists.
						titleList.clear();
						titleList.add(new Pair("Shared collocates for ",EnumSet.of(DOCSTYLE.DEFAULT)));
						for (int termsIndex = 0; termsIndex < searchTerms.size(); termsIndex++) {
							titleList.add(new Pair(searchTerms.get(termsIndex).replace('\t', this.tabArrowSymbol),EnumSet.of(DOCSTYLE.ITALIC)));
							if (termsIndex != searchTerms.size()-1)
								titleList.add(new Pair((termsIndex == searchTerms.size()-2 ? " and " : ", "),EnumSet.of(DOCSTYLE.DEFAULT)));
						}
						titleList.add(new Pair(" in "+c,EnumSet.of(DOCSTYLE.DEFAULT)));
						// Renames the header cells at indices 2, 3 and 4 directly in the header
						// row of the results entry.
						sharedCollData.get(0).set(2,"FREQ (CORPUS)");
						sharedCollData.get(0).set(3,"NO OF NODES");
						sharedCollData.get(0).set(4,"NODES");
						if (sharedCollData.size() > 101)
							titleList.add(new Pair(" - (Truncated ["+APPENDIX_MAX_ROWS+"])",EnumSet.of(DOCSTYLE.DEFAULT)));
						appendixTables.add(new Triplet<>(titleList,sharedCollData.size() > 101 ? sharedCollData.subList(0, 101) : sharedCollData,Boolean.valueOf(true)));
					}
				}
				mainDocumentPart.getContent().add(figureSummaryP);
			}
		}
		LOGGER.info("addResultsWordAssociationsCollocations completed!");
	}

	/**
	 * Reads the whole image file into memory, embeds it as an image part and appends a paragraph
	 * holding it as an inline drawing at the end of the main document. The drawing ids are the
	 * incremented counter and the counter plus one, and the file-name hint is "LBImage" plus the
	 * counter. A missing or unreadable file throws to the caller, which writes a fallback
	 * sentence.
	 */
	private void addNewImage(WordprocessingMLPackage wordPackage, String filename) throws Exception {
		LOGGER.info("addNewImage starts...");
		File file = new File(filename);
		InputStream is = new FileInputStream(file);
		long length = file.length();
		// Create byte array of the correct size
	    byte[] bytes = new byte[(int)length];
	    int offset = 0;
	    int numRead = 0;
	    // read may return fewer bytes than asked, so the loop continues until the buffer is full
	    // or the stream ends (-1).
	    while (offset < bytes.length
	       && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
	        offset += numRead;
	    }
		this.insertedImageCounter++;
	    is.close();
	    String altText = "File: " + filename;
	    int id1 = insertedImageCounter;
	    int id2 = insertedImageCounter + 1;
	    String filenameHint = "LBImage"+insertedImageCounter;
	    P p = newImage( wordPackage, bytes, 
	            filenameHint, altText,
	            id1, id2 );		
		wordPackage.getMainDocumentPart().addObject(p);
		LOGGER.info("addNewImage completed!");
	}

	/**
	 * For each corpus and search term, writes a heading and a sentence giving the term's count,
	 * rate per 10k and text coverage. Up to three tables follow: the term's distribution across
	 * texts, a sample of concordance lines and a broader context with the term highlighted. The
	 * sentence names these tables by numbers predicted from tableCounter. Nothing is written when
	 * none of the kwic, whelk or text tools ran or there are no search terms.
	 */
	private void addResultsSpecificSearches(WordprocessingMLPackage wordPackage, MainDocumentPart mainDocumentPart, WizardXmlReportReader wx) {
		LOGGER.info("addResultsSpecificSearches starts...");
		if (!(wx.tools_used().contains(ToolType.kwic.name()) || wx.tools_used().contains(ToolType.whelk.name()) || wx.tools_used().contains(ToolType.text.name())))
			return;
		if (wx.search_terms().isEmpty())
			return;
		List<List<String>> wresults;
		// Distribution tables with more than twice this many rows are cut to the first and last 25
		// data rows.
		int max_size_half = 25;
		Map<String,List<List<String>>> results = wx.results();
		Map<String,Map<String,Map<String,String>>> corporaSearchTermsInfos = wx.corpora_searchtermsinfo();
		String title = wx.tools_used().contains(ToolType.kwic.name()) ? "Specific searches: Concordances and contexts" : "Specific searches: Contexts";
		mainDocumentPart.addStyledParagraphOfText("Heading2", title);
		boolean passedFirstEntry = false;
		for (String c: wx.corpora_names()) {
			for (String st: wx.search_terms()) {
				String subTitle = "Search term \""+st.replace('\t',this.tabArrowSymbol)+"\" in "+c;
				mainDocumentPart.addStyledParagraphOfText("Heading3", subTitle);
				// Keys are matched by containing the corpus name anywhere and, below, by ending
				// with the search term.
				List<String> items = results.keySet().stream().filter(x -> x.contains(c)).collect(Collectors.<String>toList());
				List<String> whelks = items.stream().filter(x -> x.startsWith(ToolType.whelk.name()) && x.endsWith(st)).collect(Collectors.<String>toList());
				List<String> kwics = items.stream().filter(x -> x.startsWith(ToolType.kwic.name()) && !x.startsWith("KWICX") && x.endsWith(st)).collect(Collectors.<String>toList());
				List<String> kwicsx2 = items.stream().filter(x -> x.startsWith(ToolType.text.name()) && x.endsWith(st)).collect(Collectors.<String>toList());
				Map<String,String> searchTermInfos = corporaSearchTermsInfos.get(c).get(st);
				int countSearchTerm = Integer.parseInt(searchTermInfos.get("count"));
				// A table kind is announced only when exactly one matching result exists and the
				// term occurs at least once in the corpus.
				boolean hasWhelk = whelks.size()==1 && countSearchTerm>0;
				boolean hasKwik = kwics.size()==1 && countSearchTerm>0;
				boolean hasText = kwicsx2.size()==1 && countSearchTerm>0;
				ObjectFactory objectFactory = new ObjectFactory();
				if (passedFirstEntry)
					mainDocumentPart.getContent().add(objectFactory.createP());
				P descriptionPara = objectFactory.createP();
				setPStyle(descriptionPara, "TextBody");
				R descriptionR = objectFactory.createR();
				Text textDescriptionBeforeTerm = objectFactory.createText();
				JAXBElement<Text> textWrappedBeforeTerm = objectFactory.createRT(textDescriptionBeforeTerm);
				descriptionR.getContent().add(textWrappedBeforeTerm);
				textDescriptionBeforeTerm.setValue("The search term ");
				textDescriptionBeforeTerm.setSpace("preserve");
				passedFirstEntry=true;
				RPr  rpr = objectFactory.createRPr();
				BooleanDefaultTrue b = new BooleanDefaultTrue();
				rpr.setI(b);
				descriptionR.getContent().add(rpr);
				Text textDescriptionOneTerm = objectFactory.createText();
				JAXBElement<Text> textWrappedOneTerm = objectFactory.createRT(textDescriptionOneTerm);
				descriptionR.getContent().add(textWrappedOneTerm);
				textDescriptionOneTerm.setValue(st.replace('\t', this.tabArrowSymbol));
				RPr rpr2 = objectFactory.createRPr();
				descriptionR.getContent().add(rpr2);
				BooleanDefaultTrue b2 = new BooleanDefaultTrue();
				b2.setVal(false);
				rpr2.setI(b2);
				descriptionR.getContent().add(rpr2);
				int whelkCount  = hasWhelk ? Integer.parseInt(wx.getToolSetting(ToolType.whelk.name(), c, st, "count")): 0;
				String whelkCsvFileName  = hasWhelk ? wx.getToolSetting(ToolType.whelk.name(), c, st, "csvFn") : "";
				// Tables are numbered in the order they are added: the distribution table at
				// tableCounter, the concordance table next if present, the broader context after
				// that, e.g. all three with tableCounter 8 give Tables 8, 9 and 10. Above 50
				// texts, the sentence mentions the top and bottom 25 and links the full csv file.
				String whelkPart  = hasWhelk ? "The distribution of this search term in the individual texts can be seen in Table "+(tableCounter)+(whelkCount <= 2*max_size_half ? ". " : "; top 25 and bottom 25 texts according to the relative frequencies of the search term are shown. The full data set is available in ") : "";
				String whelkPartLink = whelkCount > 2*max_size_half ? whelkCsvFileName.substring(whelkCsvFileName.lastIndexOf(File.separatorChar+"data"+File.separatorChar)+1) : "";
				int tableCounterKwick = hasWhelk ? tableCounter+1 : tableCounter;
				String kwikPart  = hasKwik ? "Table "+(tableCounterKwick)+" displays a random sample of 10 concordance lines, showing the most immediate contexts in which the search term is used. " : "";
				int tableCountText = hasKwik ? tableCounterKwick+1 : tableCounterKwick;
				String textPart  = hasText ? "Table "+tableCountText+" shows the use of the search term in a broader context." : "";			
				// The rate is parsed as float and printed with three decimals; the text count is
				// printed as stored in the XML.
				String descriptionAfterTerms = " occurs "+countSearchTerm+" times ("+dcf.format(Float.parseFloat(searchTermInfos.get("countPer10k")))+" per 10k) in "+c+" in "+searchTermInfos.get("files_count")+" out of "+wx.corpora_getKeyValue(c, "text_count")+" texts. "+whelkPart;
				Text textDescriptionAfterTerms = objectFactory.createText();
				JAXBElement<Text> textWrappedAfterTerms = objectFactory.createRT(textDescriptionAfterTerms);
				descriptionR.getContent().add(textWrappedAfterTerms);
				textDescriptionAfterTerms.setValue(descriptionAfterTerms);
				textDescriptionAfterTerms.setSpace("preserve");
				descriptionPara.getContent().add(descriptionR);
				if (whelkPartLink.length() > 0) {
					Hyperlink hyperLink = createHyperlink(mainDocumentPart, whelkPartLink, whelkCsvFileName);
					descriptionPara.getContent().add(hyperLink);
					R finalDotR = objectFactory.createR();
					Text lastDot = new Text();
					lastDot.setValue(". ");
					lastDot.setSpace("preserve");
					finalDotR.getContent().add(lastDot);
					descriptionPara.getContent().add(finalDotR);
				}
				String descriptionAfterWhelk = kwikPart + textPart;
				R descriptionRAfterWhelk = objectFactory.createR();
				Text textDescriptionAfterWhelk = objectFactory.createText();
				JAXBElement<Text> textWrappedAfterWhelk = objectFactory.createRT(textDescriptionAfterWhelk);
				descriptionRAfterWhelk.getContent().add(textWrappedAfterWhelk);
				textDescriptionAfterWhelk.setValue(descriptionAfterWhelk);
				textDescriptionAfterWhelk.setSpace("preserve");
				// If either tool reports a unit that differs from its fallback, a note says plain
				// text replaced the missing annotation.
				if ((hasKwik && !wx.getToolSetting(ToolType.kwic.name(), c, st, "unit").equals(wx.getToolSetting(ToolType.kwic.name(), c, st, "fallbackunit"))) || (hasText && !wx.getToolSetting(ToolType.text.name(), c, st, "unit").equals(wx.getToolSetting(ToolType.text.name(), c, st, "fallbackunit")))) {
					Text textDescFallBackUnit = objectFactory.createText();
					JAXBElement<Text> textWrappedFallbackUnit = objectFactory.createRT(textDescFallBackUnit);
					descriptionRAfterWhelk.getContent().add(textWrappedFallbackUnit);
					textDescFallBackUnit.setValue(" Required annotation was not available for "+c+"; plain text was used instead.");
					textDescFallBackUnit.setSpace("preserve");
				}
				descriptionPara.getContent().add(descriptionRAfterWhelk);
				mainDocumentPart.getContent().add(descriptionPara);
				if (hasWhelk) {
					String resultTitle = whelks.get(0);
					String corpusName = extractCorpusFromTitle(resultTitle);
					String titleBeforeWord = "Distribution of the search term ";
					String titleAfterWord = " in "+corpusName;
					List<Pair<String,EnumSet<DOCSTYLE>>> titleList = new ArrayList<>();
					titleList.add(new Pair(titleBeforeWord,EnumSet.of(DOCSTYLE.DEFAULT)));
					titleList.add(new Pair(st.replace('\t', this.tabArrowSymbol),EnumSet.of(DOCSTYLE.ITALIC)));
					titleList.add(new Pair(titleAfterWord,EnumSet.of(DOCSTYLE.DEFAULT)));
					P captionPara = createCaptionCompositeStyle("Table", titleList);
					mainDocumentPart.getContent().add(captionPara);
					wresults = results.get(resultTitle);
					// E.g. 120 rows, a header plus 119, keep rows 0-25 and 95-119, 51 rows in all;
					// the header stays first because it is in the start slice.
					if (wresults.size() > 2*max_size_half) {
						List<List<String>> wresults_start = wresults.subList(0, max_size_half+1);
						List<List<String>> wresults_end = wresults.subList(wresults.size()-max_size_half, wresults.size());
				        List<List<String>> wresults_union = ListUtils.union(wresults_start, wresults_end);
				        wresults = wresults_union;
					}
					Tbl tbl = addTable(wordPackage, wresults);
					if (tbl != null) {
						addBorders(tbl);
						mainDocumentPart.getContent().add(tbl);
					}
					else
						mainDocumentPart.addStyledParagraphOfText("TextBody", "No details were recovered.");
				}
				if (hasKwik) {
					String resultTitle = kwics.get(0);
					String corpusName = extractCorpusFromTitle(resultTitle);
					List<Pair<String,EnumSet<DOCSTYLE>>> titleList = new ArrayList<>();
					titleList.add(new Pair("A random set of concordance lines for ",EnumSet.of(DOCSTYLE.DEFAULT)));
					titleList.add(new Pair(st.replace('\t', this.tabArrowSymbol),EnumSet.of(DOCSTYLE.ITALIC)));
					titleList.add(new Pair(" in "+corpusName,EnumSet.of(DOCSTYLE.DEFAULT)));
					P captionPara = createCaptionCompositeStyle("Table", titleList);
					mainDocumentPart.getContent().add(captionPara);
					List<List<String>> rs = results.get(resultTitle);
					boolean ok = true;
					try {
						// Drops the first column by removing it from the row lists held in the
						// results map, not from copies; a failure is logged and a fallback
						// sentence is written.
						rs = rs.stream()
					    .map(x -> {x.remove(0);return x;})
					    .collect(Collectors.<List<String>>toList());
					}
					catch(Exception ex) {
						LOGGER.error("addResultsSpecificSearches exception:",ex);
						mainDocumentPart.addStyledParagraphOfText("TextBody", "No details were recovered.");
						ok = false;
					}
					if (ok) {
						Tbl tbl = addTable(wordPackage, rs);
						if (tbl != null) {
							addBorders(tbl);
							mainDocumentPart.getContent().add(tbl);
						}
						else
							mainDocumentPart.addStyledParagraphOfText("TextBody", "No details were recovered.");
					}
				}
				// The broader-context table is built whenever exactly one text result exists,
				// without the occurrence test used for the announcing sentence.
				if (kwicsx2.size()==1) {
					String resultTitle = kwicsx2.get(0);
					String corpusName = extractCorpusFromTitle(resultTitle);
					String titleBeforeWord = " Random example of the use of ";
					String titleAfterWord = " in a broader context in "+corpusName;
					List<Pair<String,EnumSet<DOCSTYLE>>> titleList = new ArrayList<>();
					titleList.add(new Pair(titleBeforeWord,EnumSet.of(DOCSTYLE.DEFAULT)));
					titleList.add(new Pair(st.replace('\t', this.tabArrowSymbol),EnumSet.of(DOCSTYLE.ITALIC)));
					titleList.add(new Pair(titleAfterWord,EnumSet.of(DOCSTYLE.DEFAULT)));
					P captionPara = createCaptionCompositeStyle("Table", titleList);
					mainDocumentPart.getContent().add(captionPara);
					List<List<String>> rs = results.get(resultTitle);
					if (rs != null && !rs.isEmpty()) {
						// termPositions lists, comma separated, the word positions of the term
						// within the term line; termLineIndex is shifted by one because row 0 of
						// the table is the header.
						String[] termMatchWordPos = wx.getToolSetting(ToolType.text.name(), c, st, "termPositions").split(",");
						int termLineIndex = Integer.parseInt(wx.getToolSetting(ToolType.text.name(), c, st, "termLineIndex"))+1;
						final int[] currentLineIndex = {0};
						List<List<List<Pair<String,EnumSet<DOCSTYLE>>>>> rsStyled = new ArrayList<>();
						rs.forEach(lsEl1 -> {
							List<List<Pair<String,EnumSet<DOCSTYLE>>>> level1 = new ArrayList<>();
							lsEl1.forEach(level2Str -> {
								List<Pair<String,EnumSet<DOCSTYLE>>> level2 = new ArrayList<>();
								// Only cells in the term row are split into words; all other cells
								// keep their text with runs of whitespace collapsed to single
								// spaces.
								if (currentLineIndex[0] != termLineIndex)
									level2.add(new Pair(level2Str.replaceAll("\\s+", " "), EnumSet.of(DOCSTYLE.DEFAULT)));
								else {
									int nextSearchTermPos = 0;
									int currPos = 0;
									String[] strParts = level2Str.replaceAll("\\s+", " ").split(" ");
									boolean addSpaceAfterTerm = false;
									StringBuilder sb = new StringBuilder();
									for(String strWordPart:strParts) {
										// Words at the listed positions become highlighted parts,
										// and the words in between are gathered into plain parts
										// with the separating spaces attached. "the cat sat on the
										// mat" with positions "1,4" gives "the ", [cat], " sat on
										// ", [the], " mat". Positions are taken in order, and the
										// index stops at the last one.
										if (currPos == Integer.valueOf(termMatchWordPos[nextSearchTermPos])) {
											if (sb.length()>0) {
												sb.append(" ");
												level2.add(new Pair(sb.toString(),EnumSet.of(DOCSTYLE.DEFAULT)));
											}
											level2.add(new Pair(strWordPart,EnumSet.of(DOCSTYLE.HIGHLIGHT)));
											sb = new StringBuilder();
											if (currPos < strParts.length-1)
												addSpaceAfterTerm = true;
											if (nextSearchTermPos < termMatchWordPos.length-1)
												nextSearchTermPos++;
										} else {
											if (sb.length()>0 || addSpaceAfterTerm) {
												sb.append(" ");
												addSpaceAfterTerm = false;
											}
											sb.append(strWordPart);
										}
										currPos++;
									}
									if(sb.length()>0)
										level2.add(new Pair(sb.toString(),EnumSet.of(DOCSTYLE.DEFAULT)));
								}
								level1.add(level2);
							});
							rsStyled.add(level1);
							currentLineIndex[0]++;
						});
						// The first header cell is relabelled "Context", replacing its first
						// styled part.
						rsStyled.get(0).get(0).set(0, new Pair<>("Context",EnumSet.of(DOCSTYLE.DEFAULT)));
						Tbl tbl = addTableCompositeStyle(wordPackage, rsStyled);
						if (tbl != null) {
							// true leaves out the inner horizontal borders, so the rows are not
							// separated by lines.
							addBorders(tbl, true);
							mainDocumentPart.getContent().add(tbl);
						}
						else
							mainDocumentPart.addStyledParagraphOfText("TextBody", "No details were recovered.");
					}
					else
						mainDocumentPart.addStyledParagraphOfText("TextBody", "No details were recovered.");
				}
			}
		}
		LOGGER.info("addResultsSpecificSearches completed!");
	}

	/**
	 * Writes pairwise keyword comparisons when the words tool ran with two or more corpora: one
	 * table per unordered pair, looked up under "A - B". n corpora give n(n-1)/2 tables, e.g. 3
	 * corpora give 3 tables and 3 appendix markers.
	 */
	private void addResultsKeywords(WordprocessingMLPackage wordPackage, MainDocumentPart mainDocumentPart, WizardXmlReportReader wx) {
		LOGGER.info("addResultsKeywords starts...");
		if (!wx.tools_used().contains(ToolType.words.name()) || wx.corpora_names().size()<2)
			return;
		mainDocumentPart.addStyledParagraphOfText("Heading2", "Corpus comparison: Keywords");
		List<String> corporaWithoutRequiredAnnotation = new ArrayList<>();
		String corporaWithoutRequiredAnnotationListStr = null;
		String unit = wx.getToolSetting(ToolType.words.name(), "frequencyList");
		// For units other than TOKEN, corpora whose frequencyList differs from fallbackFreqList
		// lacked the annotation; they are listed as "A, B and C" in the sentence.
		if (!unit.equals(Corpus.FL.TOKEN.toString())) {
			wx.corpora_names()
			    .stream()
			    .filter(c -> !wx.getToolSetting(ToolType.words.name(), c, "frequencyList").equals(wx.getToolSetting(ToolType.words.name(), c, "fallbackFreqList")))
			    .forEach(s -> corporaWithoutRequiredAnnotation.add(s));
			StringBuilder sb = new StringBuilder();
			for (int itemIndex = 0; itemIndex < corporaWithoutRequiredAnnotation.size(); itemIndex++) {
				sb.append(corporaWithoutRequiredAnnotation.get(itemIndex));
				if (itemIndex != corporaWithoutRequiredAnnotation.size() - 1) {
					sb.append((itemIndex == corporaWithoutRequiredAnnotation.size() - 2 ? " and " : ", "));
				}
			}
			corporaWithoutRequiredAnnotationListStr = sb.toString();
		}
		int nbCorpusPairs = wx.corpora_names().size()*(wx.corpora_names().size()-1)/2;
		ObjectFactory objectFactory = new ObjectFactory();
		P descriptionPara = objectFactory.createP();
		setPStyle(descriptionPara, "TextBody");
		R descriptionR = objectFactory.createR();
		// Prints the unit as "POS" or as a lower-case plural and reserves markers for the pairs,
		// e.g. counter 3 and 3 pairs give "Tables TabRefIndex_3_ - TabRefIndex_5_".
		String description = "Table"+(nbCorpusPairs > 1 ? "s " : " ")+tableCounter+(nbCorpusPairs > 1 ? " - "+(tableCounter+nbCorpusPairs-1) : "")+" show"+(nbCorpusPairs > 1 ? " " : "s ")+"the top ten positive and negative keywords as well as the lockwords for pairwise comparison of the selected corpora"+(corporaWithoutRequiredAnnotation.size()>0 ? ". Required annotation was not available for "+corporaWithoutRequiredAnnotationListStr+"; types were used instead of "+(unit.equals("POS")? unit : unit.toLowerCase()+"s")+" when a comparison involved "+(corporaWithoutRequiredAnnotation.size()>1 ? "one of these corpora" : "this corpus") : "")+". More extensive keyword lists are available in the Appendix (Table"+((nbCorpusPairs > 1) ? "s "+appendixTableRefBasename+appendixTabRefCounter+"_"+" - "+appendixTableRefBasename+(appendixTabRefCounter+nbCorpusPairs-1)+"_)." : " "+appendixTableRefBasename+appendixTabRefCounter+"_).")+" The full data is available in ";
		appendixTableRefMap.put(appendixTableRefBasename+appendixTabRefCounter+"_", "0");
		appendixTabRefCounter+=nbCorpusPairs;
		appendixTableRefMap.putIfAbsent(appendixTableRefBasename+(appendixTabRefCounter-1)+"_", "0");
		Text textDescription = objectFactory.createText();
		JAXBElement<Text> textWrappedDesc = objectFactory.createRT(textDescription);
		descriptionR.getContent().add(textWrappedDesc);
		textDescription.setValue(description);
		textDescription.setSpace("preserve");
		descriptionPara.getContent().add(descriptionR);
		String dataTsv = wx.tool_tsvFolders().get(ToolType.keywords);
		Hyperlink hyperLink = createHyperlink(mainDocumentPart, dataTsv.substring(dataTsv.lastIndexOf(File.separatorChar+"data"+File.separatorChar)+1), dataTsv);
		descriptionPara.getContent().add(hyperLink);
		R descrptionAfterLinkR = objectFactory.createR();
		Text lastDot = new Text();
		lastDot.setValue(".");
		descrptionAfterLinkR.getContent().add(lastDot);
		descriptionPara.getContent().add(descrptionAfterLinkR);
		mainDocumentPart.getContent().add(descriptionPara);
		// Pairs are visited as (0,1), (0,2), (1,2) and so on, which is also the order of the body
		// tables and the appendix entries.
		for (int c1Index = 0; c1Index < wx.corpora_names().size()-1; c1Index++) {
			for (int c2Index = c1Index+1; c2Index < wx.corpora_names().size(); c2Index++) {
				String title = wx.corpora_names().get(c1Index)+" - "+ wx.corpora_names().get(c2Index);
				List<List<String>> results = wx.results().get(title);
				title += " keyword comparison";
				P captionPara = createCaption("Table", title);
				mainDocumentPart.getContent().add(captionPara);
				// The body shows the header plus ten rows; the appendix keeps up to 101 rows, and
				// its title gains the truncation note when the result is longer.
				Tbl tbl = addTable(wordPackage, (results.size() > 11) ? results.subList(0, 11) : results);
				if (tbl != null) {
					addBorders(tbl);
					mainDocumentPart.getContent().add(tbl);
					if (results.size() > 101)
						title += " - (Truncated ["+APPENDIX_MAX_ROWS+"])";
					appendixTables.add(new Triplet<>(Collections.singletonList(new Pair<>(title,EnumSet.of(DOCSTYLE.DEFAULT))),results.size() > 101 ? results.subList(0, 101) : results, Boolean.valueOf(true)));
				}
				else
					mainDocumentPart.addStyledParagraphOfText("TextBody", "No details were recovered.");
			}
		}
		LOGGER.info("addResultsKeywords completed!");
	}

	/**
	 * Writes top-ten ngram tables per corpus, queues the longer lists for the appendix and, with
	 * several corpora, lists the items found in every corpus's top ten. The row reshaping and
	 * sentences match addResultsWords, with "ngram" in the wording.
	 */
	private void addResultsNgrams(WordprocessingMLPackage wordPackage, MainDocumentPart mainDocumentPart, WizardXmlReportReader wx) {
		LOGGER.info("addResultsNgrams starts...");
		if (!wx.tools_used().contains(ToolType.ngrams.name()))
			return;
		Map<String,List<List<String>>> results = wx.results();
		List<String> corporaNames = wx.corpora_names();
		String freqMain  = StatsType.getStatTypeFromKeyTool(wx.getToolSetting(ToolType.ngrams.name(), "freqMain"), StatsType.Tool.NGrams).getFriendlyName();
		String freqSecond  = StatsType.getStatTypeFromKeyTool(wx.getToolSetting(ToolType.ngrams.name(), "freqSecond"), StatsType.Tool.NGrams).getFriendlyName();
		String disp  = StatsType.getStatTypeFromKeyTool(wx.getToolSetting(ToolType.ngrams.name(), "disp"), StatsType.Tool.NGrams).getFriendlyName();
		String unit = wx.getToolSetting(ToolType.ngrams.name(), "frequencyList");
		List<String> corporaWithoutRequiredAnnotation = new ArrayList<>();
		String corporaWithoutRequiredAnnotationListStr = null;
		if (!unit.equals(Corpus.FL.TOKEN.toString())) {
			corporaNames
			    .stream()
			    .filter(c -> !wx.getToolSetting(ToolType.ngrams.name(), c, "frequencyList").equals(wx.getToolSetting(ToolType.ngrams.name(), c, "fallbackFreqList")))
			    .forEach(s -> corporaWithoutRequiredAnnotation.add(s));
			StringBuilder sb = new StringBuilder();
			for (int itemIndex = 0; itemIndex < corporaWithoutRequiredAnnotation.size(); itemIndex++) {
				sb.append(corporaWithoutRequiredAnnotation.get(itemIndex));
				if (itemIndex != corporaWithoutRequiredAnnotation.size() - 1) {
					sb.append((itemIndex == corporaWithoutRequiredAnnotation.size() - 2 ? " and " : ", "));
				}
			}
			corporaWithoutRequiredAnnotationListStr = sb.toString();
		}
		ObjectFactory objectFactory = new ObjectFactory();
		// A blank paragraph separates this part from the word tables when both tools ran.
		if (wx.tools_used().contains(ToolType.words.name()))
			mainDocumentPart.getContent().add(objectFactory.createP());
		boolean hasSeveralCorpus = corporaNames.size()>1;
		P descriptionPara = objectFactory.createP();
		setPStyle(descriptionPara, "TextBody");
		R descriptionR = objectFactory.createR();
		// Announces the tables tableCounter to tableCounter plus corpora minus one and reserves
		// one appendix marker per corpus.
		String description = "Table"+(hasSeveralCorpus ? "s " : " ")+tableCounter+(hasSeveralCorpus ? " - "+(tableCounter+corporaNames.size()-1) : "")+" show"+(hasSeveralCorpus ? " " : "s ")+"the frequencies (both absolute and relative) and dispersions ("+disp+") of the top ten ngram "+ ((unit.equals("POS") ? unit : unit.toLowerCase()+"s"))+ ((corporaWithoutRequiredAnnotation.size()>0) ? " or types" : "")+ " in the selected corpora" +((corporaWithoutRequiredAnnotation.size()>0) ? ". Required annotation was not available for "+corporaWithoutRequiredAnnotationListStr+"; types were used instead of "+(unit.equals("POS") ? unit : unit.toLowerCase()+"s") : "")+". Longer frequency lists are available in the Appendix (Table"+(hasSeveralCorpus ? "s "+appendixTableRefBasename+appendixTabRefCounter+"_"+" - "+appendixTableRefBasename+(appendixTabRefCounter+corporaNames.size()-1)+"_)." : " "+appendixTableRefBasename+appendixTabRefCounter+"_).")+" The full data is available in ";
		appendixTableRefMap.put(appendixTableRefBasename+appendixTabRefCounter+"_", "0");
		appendixTabRefCounter+=corporaNames.size();
		appendixTableRefMap.putIfAbsent(appendixTableRefBasename+(appendixTabRefCounter-1)+"_", "0");
		Text textDescription = objectFactory.createText();
		JAXBElement<Text> textWrappedDesc = objectFactory.createRT(textDescription);
		descriptionR.getContent().add(textWrappedDesc);
		textDescription.setValue(description);
		textDescription.setSpace("preserve");
		descriptionPara.getContent().add(descriptionR);
		String dataTsv = wx.tool_tsvFolders().get(ToolType.ngrams);
		Hyperlink hyperLink = createHyperlink(mainDocumentPart, dataTsv.substring(dataTsv.lastIndexOf(File.separatorChar+"data"+File.separatorChar)+1), dataTsv);
		descriptionPara.getContent().add(hyperLink);
		R descrptionAfterLinkR = objectFactory.createR();
		Text lastDot = new Text();
		lastDot.setValue(".");
		descrptionAfterLinkR.getContent().add(lastDot);
		descriptionPara.getContent().add(descrptionAfterLinkR);
		mainDocumentPart.getContent().add(descriptionPara);
		Map<String,Integer> countItemsOverlap = new HashMap<>();
		// Only keys starting with "ngrams" are used; tables appear in map iteration order, which
		// is also the order of their appendix entries.
		for (String resultTitle: results.keySet()) {
			if (!resultTitle.startsWith(ToolType.ngrams.name()))
				continue;
			String corpusName = extractCorpusFromTitle(resultTitle);
			// A corpus without the annotation is labelled "Type"; otherwise the unit is "POS" or
			// capitalised, and the caption uses "POS" or a lower-case plural.
			String unitToShow =  corporaWithoutRequiredAnnotation.contains(corpusName) ? "Type" : (unit.equals("POS") ? unit : StringUtils.capitalize(unit));
			String unitToShowTitle = !unitToShow.equals("POS") ? unitToShow.toLowerCase()+"s" : unitToShow;
			String title = "Top ten ngram "+unitToShowTitle + " in " + corpusName;
			P captionPara = createCaption("Table", title);
			mainDocumentPart.getContent().add(captionPara);
			final int[] i = {0};
			// Reshapes up to 101 rows. In the header, column 1 becomes the unit and column 4 gets
			// the dispersion name. In data rows, columns 2-4 lose a trailing ".0" or get three
			// decimals, then column 3 is folded into column 2 as "main (second)" and removed, so
			// ["1","of the","152.0","35.2871","0.9"] becomes ["1","of the","152
			// (35.287)","0.900"]. The counter lives in an array so the lambda can update it.
			List<List<String>> top100 = 
				results.get(resultTitle).stream()
					.limit(101)
				    .map(x -> {
				    	List<String> nl = new ArrayList<>(x); 
				    	if (i[0] == 0) {
					    	nl.set(1, unitToShow);
					    	nl.set(4,nl.get(4)+" ("+disp+")");
				    	}
				    	else {
				    		if (!nl.get(2).endsWith(".0"))
				    			nl.set(2,dcf.format(Float.parseFloat(nl.get(2))));
				    		else
				    			nl.set(2,nl.get(2).substring(0, nl.get(2).indexOf('.')));
				    		if (!nl.get(3).endsWith(".0"))
				    			nl.set(3,dcf.format(Float.parseFloat(nl.get(3))));
				    		else
				    			nl.set(3,nl.get(3).substring(0, nl.get(3).indexOf('.')));				    			
				    		if (!nl.get(4).endsWith(".0"))
				    			nl.set(4,dcf.format(Float.parseFloat(nl.get(4))));
				    		else
				    			nl.set(4,nl.get(4).substring(0, nl.get(4).indexOf('.')));				    			
				    		// Rows 1-10, the top ten, each add one to their item's overlap count.
				    		if (i[0] <= 10) {
								int countItems = countItemsOverlap.getOrDefault(nl.get(1), 0);
								countItemsOverlap.put(nl.get(1), countItems+1);
				    		}
				    	}
				    	String freqSecondVal = (i[0] == 0) ? freqSecond : nl.get(3);
				    	nl.remove(3);
				    	nl.set(2,(i[0] == 0 ? freqMain : nl.get(2))+" ("+freqSecondVal+")");
				    	i[0]++;
				    	return nl;})
				    .collect(Collectors.<List<String>>toList());
			Tbl tbl = addTable(wordPackage, (top100.size() > 11) ? top100.subList(0, 11) : top100);
			if (tbl != null) {
				addBorders(tbl);
				mainDocumentPart.getContent().add(tbl);
				// The appendix title drops "Top ten " and capitalises the next letter, e.g. "Top
				// ten ngram types in X" becomes "Ngram types in X".
				title = title.substring("Top ten ".length(), "Top ten ".length()+1).toUpperCase()+title.substring("Top ten ".length()+1);
				if (results.get(resultTitle).stream().count() > 101) {
					title += " - (Truncated ["+APPENDIX_MAX_ROWS+"])";
				}
				appendixTables.add(new Triplet<> (Collections.singletonList(new Pair<> (title,EnumSet.of(DOCSTYLE.DEFAULT))),top100,Boolean.valueOf(true)));
			}
			else
				mainDocumentPart.addStyledParagraphOfText("TextBody", "No details were recovered.");
		}
		String overlapStr;
		// Items whose count equals the number of corpora are in every top-ten list, given that an
		// item appears once per list. They are listed in HashMap iteration order, not by rank, and
		// tableCounter-n to tableCounter-1 cites the n tables just captioned.
		if (corporaNames.size()>1) {
			overlapStr = "The top ten frequency lists have no items in common.";
			if (countItemsOverlap.values().stream().filter(i -> i == corporaNames.size()).findFirst().isPresent()) {
				List<String> overLapItemsSequenceList = new ArrayList<>();
				countItemsOverlap.forEach((item,count) -> {
					if ((int)count == corporaNames.size())
						overLapItemsSequenceList.add(item);
				});
				overlapStr = 
						"As can be seen from Tables "+(tableCounter-corporaNames.size())+" \u2013 "+(tableCounter-1)+", the most frequent items in the ngram list overlap. "
						+(corporaNames.size()>2 ? "All" : "Both")+" top ten frequency lists have the following "+(overLapItemsSequenceList.size() > 1 ? overLapItemsSequenceList.size()+" " : "")+ "item"+(overLapItemsSequenceList.size()>1 ? "s" : "")+" in common: ";
				mainDocumentPart.getContent().add(objectFactory.createP());
				P overlapInfo = objectFactory.createP();
				setPStyle(overlapInfo, "TextBody");
				R overlapR = objectFactory.createR();
				Text textOverlap = objectFactory.createText();
				JAXBElement<Text> textWrappedOverlap = objectFactory.createRT(textOverlap);
				overlapR.getContent().add(0,textWrappedOverlap);
				textOverlap.setValue(overlapStr);
				textOverlap.setSpace("preserve");
				overlapInfo.getContent().add(overlapR);
				mainDocumentPart.getContent().add(overlapInfo);
				for (int itemIndex = 0; itemIndex < overLapItemsSequenceList.size(); itemIndex++) {
					R overlapR2 = objectFactory.createR();
					RPr  rpr = objectFactory.createRPr();
					BooleanDefaultTrue b = new BooleanDefaultTrue();
					rpr.setI(b);
					overlapR2.getContent().add(rpr);
					Text textOneItem = objectFactory.createText();
					JAXBElement<Text> textWrappedOneItem = objectFactory.createRT(textOneItem);
					overlapR2.getContent().add(textWrappedOneItem);
					textOneItem.setValue(overLapItemsSequenceList.get(itemIndex));
					overlapInfo.getContent().add(overlapR2);
					R overlapR3 = objectFactory.createR();
					RPr rpr2 = objectFactory.createRPr();
					overlapR3.getContent().add(rpr2);
					BooleanDefaultTrue b2 = new BooleanDefaultTrue();
					b2.setVal(false);
					rpr2.setI(b2);
					Text textItemSeparator = objectFactory.createText();
					JAXBElement<Text> textWrappedItemSeparator = objectFactory.createRT(textItemSeparator);
					overlapR3.getContent().add(textWrappedItemSeparator);
					textItemSeparator.setValue((itemIndex == overLapItemsSequenceList.size()-1) ? "." : ((itemIndex == overLapItemsSequenceList.size()-2) ? " and " : ", "));
					textItemSeparator.setSpace("preserve");					
					overlapInfo.getContent().add(overlapR3);
				}
			}	
		}
		LOGGER.info("addResultsNgrams completed!");
	}

	/**
	 * Writes the frequency-list tables for the words tool, one per corpus, with the same
	 * reshaping, appendix queueing and top-ten overlap sentence as the ngram writer. It runs first
	 * among the result writers, so its markers start at the lowest index.
	 */
	private void addResultsWords(WordprocessingMLPackage wordPackage, MainDocumentPart mainDocumentPart, WizardXmlReportReader wx) {
		LOGGER.info("addResultsWords starts...");
		if (!wx.tools_used().contains(ToolType.words.name()))
			return;
		Map<String,List<List<String>>> results = wx.results();
		List<String> corporaNames = wx.corpora_names();
		// Friendly names of the main frequency, second frequency and dispersion statistics, used
		// in the table headers and the description.
		String freqMain  = StatsType.getStatTypeFromKeyTool(wx.getToolSetting(ToolType.words.name(), "freqMain"), StatsType.Tool.NGrams).getFriendlyName();
		String freqSecond  = StatsType.getStatTypeFromKeyTool(wx.getToolSetting(ToolType.words.name(), "freqSecond"), StatsType.Tool.NGrams).getFriendlyName();
		String disp  = StatsType.getStatTypeFromKeyTool(wx.getToolSetting(ToolType.words.name(), "disp"), StatsType.Tool.NGrams).getFriendlyName();
		String unit = wx.getToolSetting(ToolType.words.name(), "frequencyList");
		List<String> corporaWithoutRequiredAnnotation = new ArrayList<>();
		String corporaWithoutRequiredAnnotationListStr = null;
		// Corpora lacking the annotation are found and listed in the same way as for keywords and
		// ngrams.
		if (!unit.equals(Corpus.FL.TOKEN.toString())) {
			corporaNames
			    .stream()
			    .filter(c -> !wx.getToolSetting(ToolType.words.name(), c, "frequencyList").equals(wx.getToolSetting(ToolType.words.name(), c, "fallbackFreqList")))
			    .forEach(s -> corporaWithoutRequiredAnnotation.add(s));
			StringBuilder sb = new StringBuilder();
			for (int itemIndex = 0; itemIndex < corporaWithoutRequiredAnnotation.size(); itemIndex++) {
				sb.append(corporaWithoutRequiredAnnotation.get(itemIndex));
				if (itemIndex != corporaWithoutRequiredAnnotation.size() - 1) {
					sb.append((itemIndex == corporaWithoutRequiredAnnotation.size() - 2 ? " and " : ", "));
				}
			}
			corporaWithoutRequiredAnnotationListStr = sb.toString();
		}
		boolean hasSeveralCorpus = corporaNames.size()>1;
		ObjectFactory objectFactory = new ObjectFactory();
		P descriptionPara = objectFactory.createP();
		setPStyle(descriptionPara, "TextBody");
		R descriptionR = objectFactory.createR();
		// Announces one table per corpus starting at tableCounter, e.g. tableCounter 2 and three
		// corpora give "Tables 2 - 4 show", and cites the same number of appendix markers.
		String description = "Table"+(hasSeveralCorpus ? "s " : " ")+tableCounter+(hasSeveralCorpus ? " - "+(tableCounter+corporaNames.size()-1) : "")+" show"+(hasSeveralCorpus ? " " : "s ")+"the frequencies (both absolute and relative) and dispersions ("+disp+") of the top ten "+ ((unit.equals("POS") ? unit : unit.toLowerCase()+"s"))+ ((corporaWithoutRequiredAnnotation.size()>0) ? " or types" : "")+ " in the selected corpora" +((corporaWithoutRequiredAnnotation.size()>0) ? ". Required annotation was not available for "+corporaWithoutRequiredAnnotationListStr+"; types were used instead of "+(unit.equals("POS") ? unit : unit.toLowerCase()+"s") : "")+". Longer frequency lists are available in the Appendix (Table"+(hasSeveralCorpus ? "s "+appendixTableRefBasename+appendixTabRefCounter+"_"+" - "+appendixTableRefBasename+(appendixTabRefCounter+corporaNames.size()-1)+"_)." : " "+appendixTableRefBasename+appendixTabRefCounter+"_).")+" The full data is available in ";
		appendixTableRefMap.put(appendixTableRefBasename+appendixTabRefCounter+"_", "0");
		appendixTabRefCounter+=corporaNames.size();
		appendixTableRefMap.putIfAbsent(appendixTableRefBasename+(appendixTabRefCounter-1)+"_", "0");
		Text textDescription = objectFactory.createText();
		JAXBElement<Text> textWrappedDesc = objectFactory.createRT(textDescription);
		descriptionR.getContent().add(textWrappedDesc);
		textDescription.setValue(description);
		textDescription.setSpace("preserve");
		descriptionPara.getContent().add(descriptionR);
		String dataTsv = wx.tool_tsvFolders().get(ToolType.words);
		Hyperlink hyperLink = createHyperlink(mainDocumentPart, dataTsv.substring(dataTsv.lastIndexOf(File.separatorChar+"data"+File.separatorChar)+1), dataTsv);
		descriptionPara.getContent().add(hyperLink);
		R descrptionAfterLinkR = objectFactory.createR();
		Text lastDot = new Text();
		lastDot.setValue(".");
		descrptionAfterLinkR.getContent().add(lastDot);
		descriptionPara.getContent().add(descrptionAfterLinkR);
		mainDocumentPart.getContent().add(descriptionPara);
		Map<String,Integer> countItemsOverlap = new HashMap<>();
		// Only keys starting with "words" are used, in map iteration order.
		for (String resultTitle: results.keySet()) {
			if (!resultTitle.startsWith(ToolType.words.name()))
				continue;
			String corpusName = extractCorpusFromTitle(resultTitle);
			String unitToShow =  corporaWithoutRequiredAnnotation.contains(corpusName) ? "Type" : (unit.equals("POS") ? unit : StringUtils.capitalize(unit));
			String unitToShowTitle = !unitToShow.equals("POS") ? unitToShow.toLowerCase()+"s" : unitToShow;
			String title = "Top ten "+unitToShowTitle + " in " + corpusName;
			P captionPara = createCaption("Table", title);
			mainDocumentPart.getContent().add(captionPara);
			final int[] i = {0};
			// Rows are reshaped exactly as for ngrams: numbers are formatted, the second frequency
			// is folded into column 2 in parentheses, and column 3 is removed.
			List<List<String>> top100 = 
					results.get(resultTitle).stream()
						.limit(101)
					    .map(x -> {
					    	List<String> nl = new ArrayList<>(x); 
					    	if (i[0] == 0) {
						    	nl.set(1, unitToShow);
						    	nl.set(4,nl.get(4)+" ("+disp+")");
					    	}
					    	else {
					    		if (!nl.get(2).endsWith(".0"))
					    			nl.set(2,dcf.format(Float.parseFloat(nl.get(2))));
					    		else
					    			nl.set(2,nl.get(2).substring(0, nl.get(2).indexOf('.')));
					    		if (!nl.get(3).endsWith(".0"))
					    			nl.set(3,dcf.format(Float.parseFloat(nl.get(3))));
					    		else
					    			nl.set(3,nl.get(3).substring(0, nl.get(3).indexOf('.')));				    			
					    		if (!nl.get(4).endsWith(".0"))
					    			nl.set(4,dcf.format(Float.parseFloat(nl.get(4))));
					    		else
					    			nl.set(4,nl.get(4).substring(0, nl.get(4).indexOf('.')));				    			
					    		// Only the top ten data rows feed the overlap count.
					    		if (i[0] <= 10) {
									int countItems = countItemsOverlap.getOrDefault(nl.get(1), 0);
									countItemsOverlap.put(nl.get(1), countItems+1);
					    		}
					    	}
					    	String freqSecondVal = (i[0] == 0) ? freqSecond : nl.get(3);
					    	nl.remove(3);
					    	nl.set(2,(i[0] == 0 ? freqMain : nl.get(2))+" ("+freqSecondVal+")");
					    	i[0]++;
					    	return nl;})
					    .collect(Collectors.<List<String>>toList());
			Tbl tbl = addTable(wordPackage, (top100.size() > 11) ? top100.subList(0, 11) : top100);
			if (tbl != null) {
				addBorders(tbl);
				mainDocumentPart.getContent().add(tbl);
				// "Top ten types in X" becomes "Types in X" for the appendix caption.
				title = title.substring("Top ten ".length(), "Top ten ".length()+1).toUpperCase()+title.substring("Top ten ".length()+1);
				if (results.get(resultTitle).stream().count() > 101) {
					title += " - (Truncated ["+APPENDIX_MAX_ROWS+"])";
				}
				appendixTables.add(new Triplet<> (Collections.singletonList(new Pair<> (title,EnumSet.of(DOCSTYLE.DEFAULT))),top100,Boolean.valueOf(true)));
			}
			else
				mainDocumentPart.addStyledParagraphOfText("TextBody", "No details were recovered.");
		}
		String overlapStr;
		if (corporaNames.size()>1) {
			overlapStr = "The top ten frequency lists have no items in common.";
			// An item counted once per corpus is in every top-ten list; the sentence cites the
			// tables just added, e.g. tableCounter 4 after two corpora gives "Tables 2 – 3".
			if (countItemsOverlap.values().stream().filter(i -> i == corporaNames.size()).findFirst().isPresent()) {
				List<String> overLapItemsSequenceList = new ArrayList<>();
				countItemsOverlap.forEach((item,count) -> {
					if ((int)count == corporaNames.size())
						overLapItemsSequenceList.add(item);
				});
				overlapStr = 
						"As can be seen from Tables "+(tableCounter-corporaNames.size())+" \u2013 "+(tableCounter-1)+", the most frequent items in the frequency list overlap. "
						+(corporaNames.size()>2 ? "All" : "Both")+" top ten frequency lists have the following "+(overLapItemsSequenceList.size() > 1 ? overLapItemsSequenceList.size()+" " : "")+ "item"+(overLapItemsSequenceList.size()>1 ? "s" : "")+" in common: ";
				mainDocumentPart.getContent().add(objectFactory.createP());
				P overlapInfo = objectFactory.createP();
				setPStyle(overlapInfo, "TextBody");
				R overlapR = objectFactory.createR();
				Text textOverlap = objectFactory.createText();
				JAXBElement<Text> textWrappedOverlap = objectFactory.createRT(textOverlap);
				overlapR.getContent().add(0,textWrappedOverlap);
				textOverlap.setValue(overlapStr);
				textOverlap.setSpace("preserve");
				overlapInfo.getContent().add(overlapR);
				mainDocumentPart.getContent().add(overlapInfo);
				for (int itemIndex = 0; itemIndex < overLapItemsSequenceList.size(); itemIndex++) {
					R overlapR2 = objectFactory.createR();
					RPr  rpr = objectFactory.createRPr();
					BooleanDefaultTrue b = new BooleanDefaultTrue();
					rpr.setI(b);
					overlapR2.getContent().add(rpr);
					Text textOneItem = objectFactory.createText();
					JAXBElement<Text> textWrappedOneItem = objectFactory.createRT(textOneItem);
					overlapR2.getContent().add(textWrappedOneItem);
					textOneItem.setValue(overLapItemsSequenceList.get(itemIndex));
					overlapInfo.getContent().add(overlapR2);
					R overlapR3 = objectFactory.createR();
					RPr rpr2 = objectFactory.createRPr();
					overlapR3.getContent().add(rpr2);
					BooleanDefaultTrue b2 = new BooleanDefaultTrue();
					b2.setVal(false);
					rpr2.setI(b2);
					overlapR3.getContent().add(rpr2);
					Text textItemSeparator = objectFactory.createText();
					JAXBElement<Text> textWrappedItemSeparator = objectFactory.createRT(textItemSeparator);
					overlapR3.getContent().add(textWrappedItemSeparator);					
					textItemSeparator.setValue((itemIndex == overLapItemsSequenceList.size()-1) ? "." : ((itemIndex == overLapItemsSequenceList.size()-2) ? " and " : ", "));
					textItemSeparator.setSpace("preserve");					
					overlapInfo.getContent().add(overlapR3);
				}
			}	
		}
		LOGGER.info("addResultsWords completed!");
	}

	/**
	 * Pulls the corpus name from a result key. Normally it takes the text after "Corpus:" up to a
	 * "(" or the end; for keys containing "term:" in any case, it stops at the first whitespace
	 * followed by "-". "kwic - Corpus: Fiction A - Term: love" gives "Fiction A". With no match,
	 * result stays null and trim throws NullPointerException.
	 */
	private String extractCorpusFromTitle(String resultTitle) {
		String result = null;
		try {
			Pattern 	regex = Pattern.compile("Corpus\\:([^\\(]+)", Pattern.DOTALL);
			if (resultTitle.toLowerCase().contains("term:"))
				regex = Pattern.compile("Corpus\\:(.+?)\\s+\\-", Pattern.DOTALL);
			Matcher 	regexMatcher = regex.matcher(resultTitle);
			if (regexMatcher.find())
				result = regexMatcher.group(1);
		} catch (PatternSyntaxException ex) {
		    return null;
		}
		return result.trim();
	}

	/**
	 * Appends a paragraph whose only run holds a page-type break.
	 */
	private static void pageBreak( MainDocumentPart documentPart ) {
		LOGGER.info("pageBreak starts..."); 
		Context.getWmlObjectFactory().createP();
		Context.getWmlObjectFactory().createR();
		P p = Context.getWmlObjectFactory().createP();
		R r = Context.getWmlObjectFactory().createR();
		p.getContent().add(r);
		Br br = Context.getWmlObjectFactory().createBr();
		r.getContent().add(br);
		br.setType(STBrType.PAGE);
		documentPart.addObject(p);
		LOGGER.info("pageBreak completed!");
	}

	private void addBorders(Tbl table) {
		addBorders(table, false);
	}

	/**
	 * Replaces the table's whole TblPr with one holding only borders, so anything set there before
	 * is dropped, and justification must be set afterwards. Every side uses one single-line border
	 * of size 4, in eighths of a point; inner horizontal lines are left out when
	 * noContentRowBorders is true, while inner vertical lines are always kept.
	 */
	private void addBorders(Tbl table, boolean noContentRowBorders) {
		LOGGER.info("addBorders starts...");
	    table.setTblPr(new TblPr());
	    CTBorder border = new CTBorder();
	    border.setColor("auto");
	    border.setSz(new BigInteger("4"));
	    border.setSpace(new BigInteger("0"));
	    border.setVal(STBorder.SINGLE);
	    TblBorders borders = new TblBorders();
	    borders.setBottom(border);
	    borders.setLeft(border);
	    borders.setRight(border);
	    borders.setTop(border);
	    if (!noContentRowBorders)
	    	borders.setInsideH(border);
	    borders.setInsideV(border);
	    table.getTblPr().setTblBorders(borders);
		LOGGER.info("addBorders completed!");
	}
	
	private void convertToPdf(String docx_filename, String pdf_filename) throws IOException, Docx4JException {
		LOGGER.info("convertToPdf starts...");
		File doc = new File(docx_filename); 
		WordprocessingMLPackage wordMLPackage = WordprocessingMLPackage.load(doc);
		try (FileOutputStream fs = new FileOutputStream(pdf_filename)) {
			Docx4J.toPDF(wordMLPackage, fs);
		} 
		LOGGER.info("convertToPdf completed!");
	}

	/**
	 * Loads a saved .docx, removes header and footer references from every section and the header
	 * and footer relationships from the main part, then writes HTML with its images placed in the
	 * output file's directory.
	 */
	private void convertToHtml(String docx_filename, String html_filename) throws IOException, Docx4JException {
		LOGGER.info("convertToHtml starts...");
		// This sets a docx4j-wide property, so it stays set for later conversions in the same
		// process.
		Docx4jProperties.setProperty("docx4j.Convert.Out.HTML.OutputMethodXML", true);
		File file = new File(html_filename);
		String dir = file.getParent();
		WordprocessingMLPackage wordMLPackage = WordprocessingMLPackage.load(new File(docx_filename));
		MainDocumentPart mdp = wordMLPackage.getMainDocumentPart();
		// strip out header and footer references from all sections
		SectPrFinder finder = new SectPrFinder(mdp);
		new TraversalUtil(mdp.getContent(), finder);
		for(SectPr sectPr: finder.getSectPrList()) {
			sectPr.getEGHdrFtrReferences().clear();
		}
		// Then, remove header*.xml, footer*.xml, and their corresponding rels
		java.util.List<Relationship> hfRels = new java.util.ArrayList<Relationship>();
		for(Relationship rel : mdp.getRelationshipsPart().getRelationships().getRelationship() ) {
			if (rel.getType().equals(Namespaces.HEADER) ||
				rel.getType().equals(Namespaces.FOOTER) ) {
				hfRels.add(rel);
			}
		}
		for(Relationship rel : hfRels) { 
			mdp.getRelationshipsPart().removeRelationship(rel);
		}
		HTMLSettings htmlSettings = Docx4J.createHTMLSettings();
		htmlSettings.setWmlPackage(wordMLPackage);
		// Image files are written next to the HTML file and referenced from that directory;
		// getParent returns null for a bare file name.
		htmlSettings.setImageDirPath(dir);
		htmlSettings.setImageTargetUri(dir);
		String htmlFilePath = html_filename;
		OutputStream os = new FileOutputStream(htmlFilePath);
		Docx4J.toHTML(htmlSettings, os, 2);
		LOGGER.info("convertToHtml completed!");
	}

	/**
	 * Opens the file with the system's default handler only when autoOpen is set, desktop
	 * integration is supported and the file exists; otherwise it returns quietly, printing a
	 * notice when the desktop is unsupported.
	 */
	private void openFile(String filename) throws IOException {
		LOGGER.info("openFile starts...");
		if (!autoOpen)
			return;
		if (!Desktop.isDesktopSupported()){
			System.out.println("Desktop is not supported");
			return;
		}
		File file = new File(filename);
		Desktop desktop = Desktop.getDesktop();
		if(file.exists()) desktop.open(file);
		LOGGER.info("openFile completed!");
	}

	public void setTemplateFile(String template_filename) {
		this.template_filename = template_filename;
	}

	public void setAutoOpen(boolean b) {
		this.autoOpen=b;
	}
	
    /**
     * Creates an image part from the bytes and returns a new paragraph whose single run holds an
     * inline drawing of it; the paragraph is not added to the document here. id1 and id2 are
     * passed to createImageInline as its drawing ids.
     */
    private static P newImage( WordprocessingMLPackage wordMLPackage,
            byte[] bytes, 
            String filenameHint, String altText, 
            int id1, int id2) throws Exception {
		LOGGER.info("newImage starts...");
        BinaryPartAbstractImage imagePart = BinaryPartAbstractImage.createImagePart(wordMLPackage, bytes);
        Inline inline = imagePart.createImageInline( filenameHint, altText, id1, id2);
        ObjectFactory factory = new ObjectFactory();
        P p = factory.createP();
        R run = factory.createR();
        p.getParagraphContent().add(run);
        Drawing drawing = factory.createDrawing();
        run.getRunContent().add(drawing);
        drawing.getAnchorOrInline().add(inline);
		LOGGER.info("newImage completed!");
        return p;
    }
    
	/**
	 * Registers an external hyperlink relationship to url on the main part, then builds a
	 * w:hyperlink element from XML text that refers to it by relationship id and shows name in the
	 * InternetLink character style. name is XML-escaped, so "&" or "<" in a label do not break
	 * parsing. Any failure is logged and null is returned.
	 */
	public static Hyperlink createHyperlink(MainDocumentPart mdp, String name, String url) {
		LOGGER.info("createHyperlink starts...");
		Hyperlink hyperlink = null;
		try {
			org.docx4j.relationships.ObjectFactory factory = new org.docx4j.relationships.ObjectFactory();
			Relationship rel = factory.createRelationship();
			rel.setType( Namespaces.HYPERLINK );
		    rel.setTarget( url );
		    rel.setTargetMode( "External" );
		    mdp.getRelationshipsPart().addRelationship( rel );
		    String hpl =
		    		"<w:hyperlink r:id=\"" + rel.getId() + 
		    		"\" xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" >" + 
		    		"<w:r><w:rPr><w:rStyle w:val=\"InternetLink\" /></w:rPr><w:t>"+StringEscapeUtils.escapeXml(name)+"</w:t></w:r>" + 
		    		"</w:hyperlink>";
		    LOGGER.info("createHyperlink completed!");
		    hyperlink = (Hyperlink) XmlUtils.unmarshalString(hpl);
		}
		catch (Exception ex) {
			LOGGER.error("createHyperlink exception:",ex);
		}
		return hyperlink;
	}
	
	/**
	 * Caption with a single plain text part, using the default caption style, bookmark and field
	 * settings.
	 */
	private P createCaption(String type, String captionText) {
		return createCaption(type, "_GoBack", "Caption", "1", BigInteger.valueOf(0)," SEQ Figure \\* ARABIC ",Collections.singletonList(new Pair<>(captionText,EnumSet.of(DOCSTYLE.DEFAULT))));
	}

	/**
	 * Caption built from styled parts, such as a plain prefix, an italic search term and a plain
	 * suffix.
	 */
	private P createCaptionCompositeStyle(String type, List<Pair<String,EnumSet<DOCSTYLE>>> captionStyledTextParts) {
		return createCaption(type, "_GoBack", "Caption", "1", BigInteger.valueOf(0)," SEQ Figure \\* ARABIC ",captionStyledTextParts);
	}

	/**
	 * Builds a caption paragraph: a run with the type word, then either a SEQ field or the literal
	 * number followed by ". ", one run per styled part, a bookmark pair, and the paragraph style
	 * with left alignment. In literal mode the matching counter advances by one, so each caption
	 * consumes a number; a type other than Table or Figure keeps just "type " and advances
	 * nothing.
	 */
	private P createCaption(String type, String bm, String styleName, String value, BigInteger id, String simpleFieldInstr, List<Pair<String,EnumSet<DOCSTYLE>>> captionStyledTextParts) {
		ObjectFactory wmlObjectFactory = new org.docx4j.wml.ObjectFactory();
		P p = wmlObjectFactory.createP();
		R r = wmlObjectFactory.createR();
		p.getContent().add(r);
		Text text = wmlObjectFactory.createText();
		JAXBElement<Text> textWrapped = wmlObjectFactory.createRT(text);
		r.getContent().add(textWrapped);
		text.setValue(type+" ");
		text.setSpace("preserve");
		// In field mode the field shows the given value until fields are updated, and proofing is
		// switched off on that run.
		if (this.useCaptionField) {
			CTSimpleField simpleField = wmlObjectFactory.createCTSimpleField();
			JAXBElement<CTSimpleField> simpleFieldWrapped = wmlObjectFactory.createPFldSimple(simpleField);
			p.getContent().add(simpleFieldWrapped);
			R r2 = wmlObjectFactory.createR();
			simpleField.getContent().add(r2);
			Text text2 = wmlObjectFactory.createText();
			JAXBElement<Text> textWrapped2 = wmlObjectFactory.createRT(text2);
			r2.getContent().add(textWrapped2);
			text2.setValue(value);
			RPr rpr = wmlObjectFactory.createRPr();
			r2.setRPr(rpr);
			BooleanDefaultTrue  defaultTrue = wmlObjectFactory.createBooleanDefaultTrue();
			rpr.setNoProof( defaultTrue ) ;
			simpleField.setInstr(simpleFieldInstr);
		} else {
			if (type.equalsIgnoreCase("Table"))
				text.setValue(type +" "+tableCounter+". ");
			if (type.equalsIgnoreCase("Figure"))
				text.setValue(type +" "+imageCounter+". ");
			tableCounter = type.equalsIgnoreCase("Table") ? tableCounter+1 : tableCounter;
			imageCounter = type.equalsIgnoreCase("Figure") ? imageCounter+1 : imageCounter;
		}
		R r4 =  wmlObjectFactory.createR();
		p.getContent().add(r4);
		// In field mode an en dash separates the number from the caption text.
		if (this.useCaptionField) {
			Text text4 = wmlObjectFactory.createText();
			JAXBElement<Text> textWrapped4 = wmlObjectFactory.createRT(text4);
			r4.getContent().add(textWrapped4);
			text4.setValue("\u2013");
		}
		for (Pair<String,EnumSet<DOCSTYLE>> captionStyledTextPart: captionStyledTextParts) {
			R r5 =  wmlObjectFactory.createR();
			p.getContent().add(r5);
			RPr  rpr = wmlObjectFactory.createRPr();
			// Bold and italic are written explicitly on or off from the part's flags, and
			// HIGHLIGHT adds a yellow highlight.
			BooleanDefaultTrue b = new BooleanDefaultTrue();
			b.setVal(captionStyledTextPart.getValue1().contains(DOCSTYLE.BOLD));
			rpr.setB(b);
			BooleanDefaultTrue b2 = new BooleanDefaultTrue();
			b2.setVal(captionStyledTextPart.getValue1().contains(DOCSTYLE.ITALIC));
			rpr.setI(b2);
			if (captionStyledTextPart.getValue1().contains(DOCSTYLE.HIGHLIGHT)) {
	   			Highlight h = Context.getWmlObjectFactory().createHighlight();
	   			h.setVal("yellow");
	   			rpr.setHighlight(h);
			}
			r5.getContent().add(rpr);
			Text text5 = wmlObjectFactory.createText();
			JAXBElement<Text> textWrapped5 = wmlObjectFactory.createRT(text5);
			r5.getContent().add(textWrapped5);
			text5.setValue(captionStyledTextPart.getValue0());
			text5.setSpace("preserve");
		}
		CTBookmark bookmark = wmlObjectFactory.createCTBookmark();
		JAXBElement<CTBookmark> bookmarkWrapped = wmlObjectFactory.createPBookmarkStart(bookmark);
		p.getContent().add(bookmarkWrapped);
		bookmark.setName(bm);
		bookmark.setId(id);
		CTMarkupRange bookmarkEnd = wmlObjectFactory.createCTMarkupRange();
		JAXBElement<CTMarkupRange> bookmarkEndWrapped = wmlObjectFactory.createPBookmarkEnd(bookmarkEnd);
		p.getContent().add(bookmarkEndWrapped);
		bookmarkEnd.setId(id);
		// Paragraph properties are set through setPPr here, whereas setPStyle adds its PPr into
		// the content list.
		PPr pPr = wmlObjectFactory.createPPr();
		p.setPPr(pPr);
		PPrBase.PStyle pStyle =  wmlObjectFactory.createPPrBasePStyle();
		pPr.setPStyle(pStyle);
		pStyle.setVal(styleName);
		Jc jc = wmlObjectFactory.createJc();
		pPr.setJc(jc);
		jc.setVal(JcEnumeration.LEFT);
		return p;
	}
}
