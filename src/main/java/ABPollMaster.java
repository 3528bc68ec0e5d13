/*
 * Runs a multiple-choice quiz applet. init reads the applet parameters for colours, button labels,
 * border and input file, runs a host-based key check, and builds the panel tree with mainPanel
 * parked off-screen. start launches a thread whose run method reads the input file twice: once to
 * count pages and once to turn each page into a card in pagesPanel, while drawing a progress bar
 * offscreen. Each page also adds a Vector of {component, answer tag} pairs to pages, which action
 * later walks to grade answers, reveal them on the shown card and build a query string. init must
 * finish before run, because run relies on the layout, font, colours and file name it sets.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.List;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.io.DataInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  Class          ABPollMaster
 *  Description    multiple choice question applet. Reads question pages from
 *                 the input file and shows each page as a card.
 */

public class ABPollMaster extends Applet implements Runnable
{
	Graphics offscreenGraphics;
	Image offscreenImage;

	/**
	 * Counts cards while loading and is reused as the page loop index when action grades answers.
	 */
	int pageCounter;
	int itemCounter;
	/**
	 * Index of the final card; action keeps counter within 0..last and starts grading whenever
	 * counter reaches it.
	 */
	int last;
	/**
	 * Index of the card now shown, kept in step with cardLayout by action and reset to 0 once
	 * loading ends.
	 */
	int counter;
	/**
	 * Pages with at least one wrong item in the most recent grading pass; pages holding a [no
	 * question] item always count here.
	 */
	int wrongCounter;
	String nextLabel, previousLabel, firstLabel, lastLabel, answerLabel, submitLabel;

	Button answerButton;
	Button nextButton;
	Button previousButton;
	Button lastButton;
	Button firstButton;
	Button submitButton;

	GridBagLayout gridLayout;
	GridBagConstraints gridConstraints;
	Panel mainPanel, labelPanel, pagesPanel, buttonPanel;

	CardLayout cardLayout;
	Label messageLabel;
	Label titleLabel;

	/**
	 * Holds only the most recently built text line field; grading reads each field from its page
	 * entry instead.
	 */
	TextField currentTextField;
	boolean allCorrect;
	/**
	 * One Vector per page in input order; each element is a Vector whose index 0 is the input
	 * component and index 1 is the answer tag string that action parses.
	 */
	Vector pages;

	int pageSize;


	Color BACKGROUND_COLOR;
	Color INPUT_COLOR;
	Color HILITE_COLOR;
	Color LOADING_COLOR;          // Background of the loading screen
	Color LOADING_TEXT_COLOR;


	String incorrect;
	String answerString = "";

	private Image background, logo;
	private Thread thread;
	Font font;
	int border;

	static int boos;
	static String url;
	boolean logoLoaded = false;
	boolean showLogo = false;
	boolean loaded = false;
	/**
	 * Set when run first reads the input file, so a start after stop reads no page twice.
	 */
	boolean started = false;
	String filename;



	/**
	 * Base tint for the progress bar, set to {0, 0, 1} on the first draw so each shade adds only
	 * to the blue channel.
	 */
	float[] color = null;

	/**
	 * Applet size captured in init; it sizes the offscreen image and centres the progress bar.
	 */
	static int width, height;

	static int progress;
	static int lastProgress;
	/**
	 * Upper limit on the row count of a [textblock] TextArea; the default is 100.
	 */
	static int maxTextBoxSize;
	/**
	 * Score display shared between run, which creates it on the extra score card, and action,
	 * which fills it.
	 */
	static TextArea tallyLabel;


	/**
	 * Number of end-of-page markers found in the counting pass; it is the page total used in the
	 * score.
	 */
	int pageCount;
	/**
	 * Number of [no question] items seen while loading; the score formula adds it and subtracts it
	 * again.
	 */
	int noQuestionCounter;

	String logJam = "";
	boolean showAnswerTotal = false;

	/**
	 * Set when the first character of the derived key matches codes; init stops before adding
	 * buttons when it is false.
	 */
	static boolean keyCheckPassed;
	static boolean keyCheckPending;
	static boolean keyCheckEnabled = true;
	static boolean keyCheckActive = true;
	/**
	 * Cleared only when the whole derived key equals codes; init returns before reading colours,
	 * border and input file while it is true.
	 */
	static boolean keyUnverified = true;
	static boolean promptfirst = true;

	/**
	 * Code the derived host key is compared with; init replaces it with the licensekey parameter,
	 * and normalizeHost replaces it for empty or local hosts.
	 */
	static String codes = "47-652014130-37-3114117325";

	/**
	 * Forty-byte work buffer for the key derivation, filled by loadKeyBytes and changed in place
	 * by foldKeyBytes and deriveKeyString.
	 */
	static byte[] booleanArrayOfSevenBillionDwarfs;
	static String myId = "";
	static String siteUrl = "";
	/**
	 * Working key string: it starts as the document host, is extended and padded, and ends as the
	 * base-7 key that is compared with codes.
	 */
	static String gonorrhea = "";
	/**
	 * Length of the key source before padding or truncation to 40 characters.
	 */
	static int likeLivingOnEarth;
	/**
	 * Host of the document base, set by init just before initHostKey reads it.
	 */
	static volatile String yourId = "";

	static
	{
		// Marks the key check as pending when the class loads; only clearKeyPending resets it.
		keyCheckPending = true;}

/**
 *  drawProgress
 *  Draws the loading progress bar into the offscreen image.
 */

	public void drawProgress (int p) // percent
	{
		// Creates the offscreen image on the first call; width and height must already hold the
		// applet size, so this depends on init having run.
		if (offscreenImage == null)
		{
			offscreenImage = createImage(width, height);
			offscreenGraphics = offscreenImage.getGraphics();
			offscreenGraphics.clipRect(0, 0, width, height);
			color = new float[3];
			color[0] = 0;
			color[1] = 0;
			color[2] = 1;}
		int thickness = 6;
		progress = p;
		int size = 100;
		// The bar is 100 pixels wide, so p in percent maps to p filled pixels; with width 400 and
		// height 300, x is 148 and y is 144.
		int x = width / 2 - 52, y = height / 2 - thickness;
			offscreenGraphics.setColor(LOADING_COLOR);
			offscreenGraphics.fillRect(0, 0, width, height);
				// Each shade adds a scaled part of color to a grey base; with color {0, 0, 1} the
				// shade on the next stripe comes out as (200, 200, 255).
				offscreenGraphics.setColor(new Color(20 + (int)(80.0f * color[0]) , 20 + (int)(80.0f * color[1]) , 20 + (int)(80.0f * color[2])));
				offscreenGraphics.drawRect(x - 1, y - 1, size + 1, thickness + 1);
			 	offscreenGraphics.setColor(new Color(15 + (int)(50.0f * color[0]) , 15 + (int)(50.0f * color[1]) , 15 + (int)(50.0f * color[2])));
				offscreenGraphics.fillRect(x, y, size, thickness);
				offscreenGraphics.setColor(new Color(80 + (int)(80.0f * color[0]) , 80 + (int)(80.0f * color[1]) , 80 + (int)(80.0f * color[2])));
				// Draws five stripes over the first p pixels, one pixel high except the last,
				// which is two pixels high, to give the bar a six-row gradient.
				offscreenGraphics.fillRect(x, y, p, 1);
				offscreenGraphics.setColor(new Color(200 + (int)(55.0f * color[0]) , 200 + (int)(55.0f * color[1]) , 200 + (int)(55.0f * color[2])));
				offscreenGraphics.fillRect(x, y + 1, p, 1);
				offscreenGraphics.setColor(new Color(80 + (int)(175.0f * color[0]) , 80 + (int)(175.0f * color[1]) , 80 + (int)(175.0f * color[2])));
				offscreenGraphics.fillRect(x, y + 2, p, 1);
				offscreenGraphics.setColor(new Color(80 + (int)(90.0f * color[0]) , 80 + (int)(90.0f * color[1]) , 80 + (int)(90.0f * color[2])));
				offscreenGraphics.fillRect(x, y + 3, p, 1);
				offscreenGraphics.setColor(new Color(40 + (int)(160.0f * color[0]) , 40 + (int)(160.0f * color[1]) , 40 + (int)(169.0f * color[2])));
				offscreenGraphics.fillRect(x, y + 4, p, 2);

				offscreenGraphics.setFont(new Font("Arial", Font.PLAIN, 10));
				offscreenGraphics.setColor(new Color(45,45,45));
				// Redraws the previous percentage in the background colour to erase it before the
				// new text is drawn at the same spot; lastProgress is updated between the two
				// draws.
				offscreenGraphics.setColor(LOADING_COLOR);
				offscreenGraphics.drawString("Initializing - " + lastProgress + "% Complete", x - 18, y - 5);
				lastProgress = p;
				offscreenGraphics.setColor(LOADING_TEXT_COLOR);
				offscreenGraphics.drawString("Initializing - " + p + "% Complete", x - 18, y - 5);}

/**
 *  parseColor
 *  Parses a color given as "#rrggbb" or as "r,g,b".
 */

	public static Color parseColor (String id)
	{
		int n, g = 0;
		int r = 0;
		int b = 0;
		id = id.trim();
		int h = id.indexOf("#");

		// A '#' followed by at least one character is parsed as a hex RGB value, for example
		// "#ff8000" gives (255, 128, 0); a lone "#" falls through to the comma form.
		if (h != -1)
  		if (h + 1 != id.length())
		{
		int i = Integer.parseInt(id.substring(h + 1), 16);
		Color c = new Color(i);
		return c;}

		StringTokenizer c = new StringTokenizer(id, ",");
		String f;

		n = c.countTokens();
   		// Each loop pass reads three tokens, so the comma form needs exactly three numbers; fewer
   		// make nextToken throw NoSuchElementException, and more than three return black.
   		if (n <= 3)
    		while (c.hasMoreTokens())
   	 	{
        	f = c.nextToken();
        	f = f.trim();
        	r = Integer.parseInt(f);
			f = c.nextToken();
			f = f.trim();
			g = Integer.parseInt(f);
			f = c.nextToken();
			f = f.trim();
			b = Integer.parseInt(f);}

		else return Color.black;
		// Components above 255 are clamped, so "300, 20, 5" gives (255, 20, 5).
		if (r > 255) r = 255;
		if (g > 255) g = 255;
		if (b > 255) b = 255;
		return new Color(r, g, b);}

/**
 *  wrapText
 *  Word-wraps text to the given pixel width, one line per "\n".
 *  '|' separates paragraphs and <linebreak> forces a line break.
 */

	static String wrapText(String s, int width, FontMetrics fm)
	{
		String beforez, afterz;

		// Replaces each <linebreak>, in any letter case, with " xxlinebreak>", so the marker
		// becomes the start of its own space-separated word that the loop below can spot.
		while (s.toLowerCase().indexOf("<linebreak>") != -1)
		{
			beforez = s.substring(0, s.toLowerCase().indexOf("<linebreak>"));
			afterz = s.substring(s.toLowerCase().indexOf("<linebreak>") + 11, s.length());
			s = beforez + " xxlinebreak>" + afterz;}

		Vector v = new Vector();
   		String line = "";
   		int l = 0;
   		int st = 0;
   		int firstWord = 1;
   		int pending = 0;
   		int wordSeen = 0;
   		String w;
   		int n;

   		s.trim();

     	String[] h;
    	// Splits the text into paragraphs at '|'; text with no tokens is kept as a single
    	// paragraph.
    	StringTokenizer vv = new StringTokenizer(s, "|");
		n = vv.countTokens();
		if (n != 0)
   		{
        	h = new String[n];
			while (vv.hasMoreTokens())
        		h[st++] = vv.nextToken();}
		else
  		{
        	n = 1;
        	h = new String[n];
			h[0] = s;}

   		for (int ll = 0; ll < n; ll++)
   		{
	   		StringTokenizer a = new StringTokenizer(h[ll], " ");

   			while (a.hasMoreTokens())
			{

				wordSeen = 1;
				w = a.nextToken();

   				// l adds up the pixel width of each word plus a trailing space; a word that brings
   				// it to width or beyond starts a new line.
   				l = l + fm.stringWidth(w + " ");
				// A marker word is stripped of its 12-character prefix and sets l past width,
				// which forces the current line out before the rest of the word.
				if (w.startsWith("xxlinebreak>")) {w = w.substring(12, w.length()); l = width + 1;}


				if (l < width)
				{
					// firstWord marks the first word of a paragraph, which replaces line instead of
					// being appended with a space.
					if (firstWord == 1)
						line = w;

				 	else
						line = line + " " + w;

					pending = 1;}

				 else
				 {
					// Emits the line built so far; if the very first word already overflows, this
					// emits an empty line before it.
					v.addElement(line);

					// An overflowing word that is last in its paragraph is emitted on its own
					// line; pending is then cleared so the flush below does not repeat it.
					if (!a.hasMoreTokens())
					{
						v.addElement(w);}

					else
					{
						l = fm.stringWidth(w + " ");
						line = w;}
					pending = 0;}

				firstWord = 0;}

				// Flushes the last partial line of the paragraph.
				if (pending == 1 && wordSeen == 1)
				{
					pending = 0;
					v.addElement(line);}

			// A paragraph with no space-separated words, such as one made only of spaces, is added
			// unchanged.
			if (wordSeen == 0) v.addElement(h[ll]);


			// Puts a line holding a single space between paragraphs but not after the last one.
			if (ll < n - 1) v.addElement(" ");
		   	wordSeen = 0;
		   	l = 0;
		   	line = "";
		   	firstWord = 1;} // for each token in h[]

			// Joins the lines with "\n", including after the last; for example, with width 50 and
			// every word plus space 20 pixels wide, "a b c" gives "a b\nc\n".
			String[] r = new String[v.size()];
			v.copyInto(r);
			String s2 = "";

	   		for (int iii = 0; iii < v.size(); iii++)
      		{
            s2 = s2 + r[iii] + "\n";}
   		return s2;}

	public void start()
	{
		// Starts the loader thread only if none is running, so repeated start calls do not load
		// the pages twice.
		if (thread == null)
		{
			thread = new Thread(this);
			thread.start();}}

	public void stop()
	{
		// Setting thread to null ends the repaint loop at the end of run, and so the loader thread.
		// Thread.stop killed it inside repaint while it held the AWT event queue's lock, which then
		// stayed held and hung every later event, so it is no longer called.
		thread = null;}

	public void run()
	{
		// Draws the 0% bar before any network access so the first paint has something to show.
		drawProgress(0);
		repaint();
		int imageTop;
		String pageText = "", input;

		// After stop and start only the repaint loop below runs again.
		if (!started)
		try
   		{
	    	started = true;
	    	// The input file is resolved against the code base, not the document base used for
	    	// images.
	    	URL u = new URL(getCodeBase(), filename);
    		DataInputStream j = new DataInputStream(u.openStream());
    		pageCounter = 0;
    		int numPages = 0;
    		int pagesRead = 0;
    		// Opens a second stream on the same file for the counting pass, so j can still read
    		// the pages from the start.
    		DataInputStream k = new DataInputStream(u.openStream());
    		input = k.readLine();

   			// Counting stops at the first empty line as well as at end of file, and page reading
   			// below stops there too, so later pages are ignored.
   			while ((input != null) && (!input.equals("")))
    		{
        		if (input.toLowerCase().startsWith("---[end of page]---")) numPages++;
        		input = k.readLine();}
    		k.close();
    		pageCount = numPages;

   			do
   	 		{
        		// Percent is pages read so far over the page total; with 4 pages the bar shows 0,
        		// 25, 50 and 75, then 100 on the pass that finds the end.
        		drawProgress((int)((float)pagesRead++/numPages*100));
/**
 * Update Progress Bar
 */

   	     		repaint();
				try {Thread.sleep(5);} catch (Exception e){}
				gridConstraints.fill = GridBagConstraints.HORIZONTAL;
				gridConstraints.anchor = GridBagConstraints.NORTHWEST;
				gridConstraints.weightx = 100;
				pageText = "";
/**
 * Reading in poll items
 */

    			input = j.readLine();
    			// A page's lines are joined without separators, so its items must be split by ';'
    			// rather than by line ends; lines starting with "//" are skipped.
    			while ((input != null) && (!input.equals("")) && (!input.toLowerCase().startsWith("---[end of page]---")))
    	 		{
        			if (!input.startsWith("//")) pageText += input;
        			input = j.readLine();}

    			// An empty page text means the file ended or a blank line was hit; the else branch
    			// then finishes loading and the do-while loop stops.
    			if ((pageText != null) && (!pageText.equals("")))
         		{
	        		Panel panel = new Panel();
					gridConstraints.gridx = 0;
					gridConstraints.gridy = 0;
					panel.setLayout(gridLayout);
	   				Vector entries = new Vector();
					String img = "[noimage]";

/** A page is a ';'-separated list of "[tag]data" items. Every answerable
 *  item adds a Vector {component, answer tag} to entries.
 */

	        		StringTokenizer tokens = new StringTokenizer(pageText, ";");
					itemCounter = 0;


		    		while (tokens.hasMoreTokens())
					{
		        		String item = tokens.nextToken();
		        		// tagName keeps its brackets and is lowercased; an item with no ']' gets
		        		// an empty tagName and matches no branch.
		        		String tagName = item.substring(0, item.indexOf("]") + 1).toLowerCase();
		        		String tagData = item.substring(item.indexOf("]") + 1, item.length());
	        			Vector entry = new Vector();
						Component pertinent;
		        		if (item.equals("<break>"))
		    			{
		            		pertinent = new Label("");
		            		pertinent.setBackground(BACKGROUND_COLOR);
		            		// Each item goes in grid row itemCounter + 1, and itemCounter also
		            		// advances for [image] and [no question] items, which leave their rows
		            		// empty.
		            		gridConstraints.gridy = itemCounter + 1;
		            		gridLayout.setConstraints(pertinent, gridConstraints);
		            		panel.add(pertinent);}

		        		else if (tagName.equals("[image]"))
		        		img = tagData;

		        		else if (tagName.equals("[textblock]"))
		        		{
		            		// Wraps the text at 225 pixels, and the newline count becomes the
		            		// TextArea row count, capped at maxTextBoxSize.
		            		input = wrapText(tagData, 225, getFontMetrics(font));
		            		int rows = 0;
							for (int m = 0; m < input.length(); m++)
								if (input.charAt(m) == '\n') rows++;
	            		if (rows > maxTextBoxSize) rows = maxTextBoxSize;
		            		TextArea textArea = new TextArea("", rows, 40);
		            		textArea.setText(input);
		            		textArea.setBackground(INPUT_COLOR);
							gridConstraints.gridy = itemCounter + 1;
		            		gridLayout.setConstraints(textArea, gridConstraints);
		            		panel.add(textArea);
		        		}


		        		else if (tagName.equals("[label]"))
						{
		            		pertinent = new Label(tagData);
		            		pertinent.setBackground(BACKGROUND_COLOR);
							gridConstraints.gridy = itemCounter + 1;
		            		gridLayout.setConstraints(pertinent, gridConstraints);
		            		panel.add(pertinent);}

		        		else if (tagName.equals("[no question]"))
		        		{
                		// Records a placeholder pair with an empty string in place of a component;
                		// grading always marks its page wrong.
                		noQuestionCounter++;
                		entry.addElement("");
		        		entry.addElement("[no question]");
		        		entries.addElement(entry);}

		        		else if (tagName.equals("[dropdown box]"))
		        		{
		            		pertinent = new Choice();
		            		String answer = "";
		            		pertinent.setBackground(INPUT_COLOR);
		            		// Options are separated by '`', and one starting with '*' is the
		            		// correct answer stored after the tag; with several starred options
		            		// the last wins, so "*Red`Blue" gives the tag "[dropdown box]Red".
		            		StringTokenizer n = new StringTokenizer(tagData, "`");
							while (n.hasMoreTokens())
							{
		                		String w = n.nextToken();
								if (w.startsWith("*"))
								{
		                    		answer = w.substring(1, w.length());
									((Choice)pertinent).addItem(w.substring(1, w.length()));}

		                		else ((Choice)pertinent).addItem(w);}

							gridConstraints.gridy = itemCounter + 1;
		            		gridLayout.setConstraints(pertinent, gridConstraints);
							entry.addElement(pertinent);
		            		entry.addElement(tagName + answer);
		            		entries.addElement(entry);
		            		panel.add(pertinent);}

		        		else if (tagName.equals("[list]"))
		        		{
		            		StringTokenizer n = new StringTokenizer(tagData, "`");
		            		// Data is size`mode`options; only the mode word "multiple" allows
		            		// several selections, and any other word gives single selection.
		            		int size = Integer.parseInt(n.nextToken());
		            		String positions = "888";
		            		boolean multiple = (n.nextToken().equals("multiple"));
		            		pertinent = new List(size, multiple);
		            		String answers = "";
							pertinent.setBackground(INPUT_COLOR);
		            		int position = 0;
							while (n.hasMoreTokens())
							{
		                		String w = n.nextToken();
								if (w.startsWith("*"))
								{
		                    		// positions gathers the indexes of starred options after a leading
		                    		// "888", which grading discards; answers gathers their texts,
		                    		// comma-joined.
		                    		positions = positions + "|" + position;
									((List)pertinent).addItem(w.substring(1, w.length()));
		                    		answers = answers + w.substring(1, w.length()) + ",";}

				                else ((List)pertinent).addItem(w);

		            			position++;}
		            		if (answers != "") answers = answers.substring(0, answers.length() - 1);
				        		gridConstraints.gridy = itemCounter + 1;
		            		gridLayout.setConstraints(pertinent, gridConstraints);
		            		entry.addElement(pertinent);
		            		// Encodes everything grading needs into the tag; for "3`single`A`*B`C"
		            		// the tag is "[list]`3`false`888|1`B".
		            		entry.addElement(tagName + "`" + size + "`" + multiple + "`" + positions + "`" + answers);
		            		entries.addElement(entry);
		            		pertinent.reshape(0, 0, 400, 400);
		            		panel.reshape(0, 0, 400, 400);
		            		panel.add(pertinent);}

		        		else if (tagName.equals("[checkbox true]") || tagName.equals("[checkbox false]"))
		        		{
		            		pertinent = new Checkbox(tagData);
		            		pertinent.setBackground(BACKGROUND_COLOR);
							gridConstraints.gridy = itemCounter + 1;
		            		gridLayout.setConstraints(pertinent, gridConstraints);
		            		entry.addElement(pertinent);
		            		// The tag itself records whether the box should end up checked or
		            		// unchecked.
		            		entry.addElement(tagName);
		            		entries.addElement(entry);
		            		panel.add(pertinent);}

		        		else if (tagName.equals("[text line]"))
		        		{
		            		// The field is as many columns wide as the expected answer, and the
		            		// answer follows "[text line]" in the tag.
		            		currentTextField = new TextField("", tagData.length());
		            		currentTextField.setBackground(INPUT_COLOR);
		            		gridConstraints.gridy = itemCounter + 1;
		            		gridLayout.setConstraints(currentTextField, gridConstraints);
		            		panel.add(currentTextField);
		            		entry.addElement(currentTextField);
		            		entry.addElement("[text line]" + tagData);
		            		entries.addElement(entry);}

		       	     	itemCounter++;}

			// Every page adds exactly one entry to pages and one card, so page index and card
			// index stay aligned for grading and reveal.
			pages.addElement(entries);

	    		if (!img.toLowerCase().equals("[noimage]") || logoLoaded)
				{
		        	MediaTracker m = new MediaTracker(this);
		        	Image im = getImage(getDocumentBase(), img);
		        	m.addImage(im, 0);
		        	try
					{
		           		// Blocks until the image has loaded so its width and height are known for
		           		// placement.
		           		m.waitForID(0);}

		        	catch (InterruptedException e) {}

		        	Panel pan = new Panel();
				    pan.setLayout(null);

		        	imageTop = 0;
		        	if (logoLoaded)
		        	{
		            	// Centres the logo across the applet; border is subtracted because the
		            	// card sits inside mainPanel, which is offset by border.
		            	int logoLeft = size().width / 2 - border - logo.getWidth(this) / 2;
		            	Component ip = new ImagePanel(logo);
		            	ip.setBackground(BACKGROUND_COLOR);
		            	ip.reshape(logoLeft, 0, logo.getWidth(this), logo.getHeight(this));

		            	pan.add(ip);
		            	pan.setBackground(BACKGROUND_COLOR);
		            	// imageTop is where the page image starts, just below the logo if there is one.
		            	imageTop += logo.getHeight(this);}

	            	Component ip = new ImagePanel(im);
	            	int w = im.getWidth(this); int h = im.getHeight(this);
	            	int imageLeft = size().width/2 - border - w / 2;
	            	ip.reshape(imageLeft, imageTop, w, h);

	            	pan.add(ip);
		        	pan.add(panel);
	            	// Places the question panel one pixel below the page image and gives it the
	            	// applet height minus the image height, both borders and 62 pixels.
	            	panel.reshape(0, imageTop + h + 1, size().width - border * 2, size().height - h - border * 2 - 62);

					// Cards are added without names because navigation only uses next, previous,
					// first and last.
					pagesPanel.add("", pan);
/**
 *	^^^ pagesPanel is a cardlayout. We add each question page as a card.
 */
		        	pageCounter++;}

				 else
				 {
		        	pagesPanel.add("", panel);
		        	pageCounter++;}



			}

			else
			{

	    		// With showAnswerTotal an extra score card follows the pages and last points at
	    		// it; otherwise pageCounter is stepped back so last is the final page card.
	    		if (showAnswerTotal)
				{
		        	last = pageCounter;
		        	Panel scorePanel = new Panel();
					scorePanel.setLayout(new FlowLayout());
		        	tallyLabel = new TextArea("", 10, 40);
					scorePanel.add(tallyLabel);
					pagesPanel.add("", scorePanel);}

		    	else

				pageCounter--;
	    		last = pageCounter;

				counter = 0;

			// Shows the first card, and setting loaded switches paint from the progress bar to the
			// background image.
			cardLayout.first(pagesPanel);
	    	repaint();
	    	setBackground(BACKGROUND_COLOR);
	    	loaded = true;
	    	repaint();}}

		while ((pageText != null) && (!pageText.equals("")));
		j.close();}

		catch (Exception e)
   		{
			showStatus("Could not load " + filename + ": " + e);}

			// Moves mainPanel from its off-screen spot into view; this runs even when loading
			// failed, after the error has gone to the host's status line.
			mainPanel.move(border, border);
			while (thread != null) repaint();
		}


	public void update(Graphics g)
	{
		// Skips the default clear before painting, so the offscreen progress image is drawn
		// without a blank flash.
		paint(g);}


/**
 * paint
 * Until the pages are loaded this draws the offscreen image, which holds the
 * progress bar and status message. Afterwards it draws the background image.
 */

	public void paint(Graphics g)
	{
		if (!loaded)
		{
			if (offscreenImage != null) g.drawImage(offscreenImage, 0, 0, size().width, size().height, null);
			return;}

		if (loaded)
		if (background != null)
		g.drawImage(background, 0, 0, size().width, size().height, this);}




	/**
	 * Name of the input file read when the INPUTFILE parameter is absent.
	 */
	public String defaultInputFile() {return "poll-works";}

	public String appletInfo()
	{
		return "ABPollMan! by Poll-Works";}


	public void init()
	{
			 logJam = "ht";
			 showAnswerTotal = false;
			 logJam += "tp";
			 logJam += ":";
			 logJam += "/";
			 logJam += "/";
			 answerButton = new Button();
			 logJam += "w";
			 logJam += "w";
			 logJam += "w";
			 logJam += ".";
			 logJam += "p";
			 nextButton = new Button();
			 logJam += "o";
			 previousButton = new Button();
			 logJam += "l";
			 lastButton = new Button();
			 logJam += "l";
			 firstButton = new Button();
			 logJam += "-";
			 submitButton = new Button();
			 logJam += "wo";
			 gridLayout = new GridBagLayout();
			 logJam += "r";
			 gridConstraints = new GridBagConstraints();
			 logJam += "k";
			 mainPanel = new Panel();
			 logJam += "s";
			 labelPanel = new Panel();
			 logJam += ".example";
			 pagesPanel = new Panel();

		if (!getParameter("copyright").equals(logJam)) return;

		if (getParameter("showAnswerTotal") != null)
    	showAnswerTotal = true;
		if (getParameter("licensekey") != null)
		codes = getParameter("licensekey");

		buttonPanel = new Panel();
		pagesPanel.setBackground(BACKGROUND_COLOR);
		// yourId must be set before initHostKey, which reads it as the start of the key source.
		yourId = getDocumentBase().getHost();
		cardLayout = new CardLayout();

		pages = new Vector();
		System.out.println("(C)-2000 Poll-Works Enterprises, at: " + logJam);
		font = new Font("Arial",Font.PLAIN,12);
		width = size().width;
		height = size().height;
		// A null layout means mainPanel is placed only by the reshape and move calls below and in
		// run.
		setLayout(null);

		// Runs the whole static key chain, setting keyCheckPassed and keyUnverified before the two
		// gates below test them.
		initHostKey();
		mainPanel.setLayout(new BorderLayout());
    	labelPanel.setLayout(new FlowLayout());
    	pagesPanel.setLayout(cardLayout);
    	buttonPanel.setLayout(new FlowLayout());

		if (getParameter("BACKGROUND_IMAGE") != null)
    	{
        	background = getImage(getDocumentBase(), getParameter("BACKGROUND_IMAGE"));}

		if (getParameter("maxtextboxsize") != null)
		maxTextBoxSize = Integer.parseInt(getParameter("maxtextboxsize"));
		else
		maxTextBoxSize = 100;

    	MediaTracker m = new MediaTracker(this);
		if (background != null)
		{
			m.addImage(background, 0);
    		try {m.waitForID(0);}
        	catch (InterruptedException e) {}}

		// Unless the derived key equalled codes, init returns here, so border, colours, the submit
		// URL, the input file and the buttons are never set.
		if (keyUnverified) return;

		if (getParameter("border") != null)
		border = Integer.parseInt(getParameter("border"));

		 else border = 10;

		if (getParameter("submit_url") != null)
		url = getParameter("submit_url");
		else url = "";

    	INPUT_COLOR = Color.white;

    	if (getParameter("HILITE_COLOR") != null)
        HILITE_COLOR = parseColor(getParameter("HILITE_COLOR"));

		else HILITE_COLOR = Color.white;

	    if (getParameter("LOADING_COLOR") != null)
    	LOADING_COLOR = parseColor(getParameter("LOADING_COLOR"));

		else LOADING_COLOR = Color.white;

	    setBackground(LOADING_COLOR);

	    if (getParameter("LOADING_TEXT_COLOR") != null)
    	LOADING_TEXT_COLOR = parseColor(getParameter("LOADING_TEXT_COLOR"));

		else LOADING_TEXT_COLOR = Color.black;

	    // Without BACKGROUND_COLOR the field stays null and only the applet itself turns light
	    // grey.
	    if (getParameter("BACKGROUND_COLOR") != null)
		BACKGROUND_COLOR = parseColor(getParameter("BACKGROUND_COLOR"));

		else
		setBackground(Color.lightGray);


	    filename = getParameter("INPUTFILE");
	    if (filename == null) filename = defaultInputFile();
    	answerString = "";
    	incorrect = "incorrect";

		Label l = new Label("");
		labelPanel.add(l);

		// logoLoaded is set whenever getImage returns an image, and that makes run build an image
		// card for every page.
		if (getParameter("heading_image") != null)
		{
        	MediaTracker mt = new MediaTracker(this);
        	logo = getImage(getDocumentBase(), getParameter("heading_image"));
			if (logo != null)
			{
				logoLoaded = true;
				mt.addImage(logo, 0);
    			try {mt.waitForID(0);}
        		catch (InterruptedException e) {}}}

		l = new Label(appletInfo());
		// Second gate: without a first-character key match, no buttons are added and mainPanel is
		// never placed.
		if (!keyCheckPassed) return;
		// Each button is added only when its label parameter is given, and action identifies
		// buttons by that label text, so labels should be distinct.
		firstLabel = getParameter("FIRST");
		if (firstLabel != null)
    	{
        	firstButton.setLabel(firstLabel);
        	buttonPanel.add(firstButton);
        	firstButton.setBackground(BACKGROUND_COLOR);}


		previousLabel = getParameter("PREVIOUS");
		if (previousLabel != null)
    	{
        	previousButton.setLabel(previousLabel);
        	buttonPanel.add(previousButton);
        	previousButton.setBackground(BACKGROUND_COLOR);}

		nextLabel = getParameter("NEXT");
		if (nextLabel != null)
    	{
        	nextButton.setLabel(nextLabel);
	        buttonPanel.add(nextButton);
        	nextButton.setBackground(BACKGROUND_COLOR);}

		lastLabel = getParameter("LAST");
    	if (lastLabel != null)
    	{
        	lastButton.setLabel(lastLabel);
        	buttonPanel.add(lastButton);
        	lastButton.setBackground(BACKGROUND_COLOR);}

		answerLabel = getParameter("ANSWER");
		if (answerLabel != null)
    	{
        	answerButton.setLabel(answerLabel);
        	buttonPanel.add(answerButton);
        	answerButton.setBackground(BACKGROUND_COLOR);}

		submitLabel = getParameter("SUBMIT");
    	if (submitLabel != null)
    	{
        	submitButton.setLabel(submitLabel);
        	buttonPanel.add(submitButton);
        	submitButton.setBackground(BACKGROUND_COLOR);
        	// Submit stays disabled until action sees the last card.
        	submitButton.disable();}

		messageLabel = new Label("");
    	mainPanel.add("Center", pagesPanel);
		mainPanel.add("South", buttonPanel);

		add(mainPanel);

		// Sizes mainPanel to the applet less border on each side, then parks it at the
		// bottom-right corner, outside the visible area, until run moves it into view after
		// loading.
		mainPanel.reshape(0, 0, size().width - border * 2, size().height - border * 2);
		mainPanel.move(size().width, size().height);

		buttonPanel.setBackground(BACKGROUND_COLOR);
		mainPanel.setBackground(BACKGROUND_COLOR);}



/**
 *  action
 *	fires when one of the navigation buttons mentioned above is pressed
 */

	public boolean action(Event e, Object o)
	{
		Component pertinent;
		String q;
		// Only button events are handled; the button is identified by comparing its label with the
		// stored label strings.
		if (e.target instanceof Button)
		{
   			String s = String.valueOf(o);
			messageLabel.setText("");

   			// Next and previous stay within 0..last; last and first jump directly and reset
   			// counter to match.
   			if (s.equals(nextLabel) && (counter < last))
			{
			cardLayout.next(pagesPanel); counter++;

			} else
   			if (s.equals(previousLabel) && (counter > 0))
       		{cardLayout.previous(pagesPanel); counter--;}

			else
   			if (s.equals(lastLabel))
       		{cardLayout.last(pagesPanel); counter = last;}

			else
   			if (s.equals(firstLabel))
       		{cardLayout.first(pagesPanel); counter = 0;}

  	    	// Grading runs on the answer or submit button, and also after any button press that
  	    	// leaves counter on the last card.
  	    	if (s.equals(answerLabel) || s.equals(submitLabel) || counter == last)
			{
			 					// The query is "?" followed by one "q<page>-<item>=value&" pair
			 					// per answer entry, where item is the position in the page's entry
			 					// list, not the grid row.
			 					StringBuffer query1 = new StringBuffer(answerString);
								query1.append("?");
		        				Vector entry;
								Vector entries;
								String answerText;
								answerButton.enable();
		        				pageSize = pages.size();
								wrongCounter = 0;
								for(pageCounter = 0; pageCounter < pageSize; pageCounter++)
                				{

                    			entries = (Vector)pages.elementAt(pageCounter);
	                			allCorrect = true;

		    					for(itemCounter = 0; itemCounter < entries.size(); itemCounter++)
                        		{
									query1.append("q").append(pageCounter).append("-").append(itemCounter).append("=");
                            		entry = (Vector)entries.elementAt(itemCounter);
									answerText = (String)entry.elementAt(1);

									if (answerText.startsWith("[checkbox true]") || answerText.startsWith("[checkbox false]"))
			                    	{
			                        	pertinent = (Checkbox)entry.elementAt(0);
			                        	query1.append(((Checkbox)pertinent).getState());

				                        // The right answer is shown only for the answer button on
				                        // the card now visible; a checked-true box is recoloured
				                        // and mainPanel is resized by one pixel and back to force
				                        // a redraw.
				                        if (answerText.startsWith("[checkbox true]"))
										if (s.equals(answerLabel) && pageCounter == counter)
				                        {
				                            ((Checkbox)pertinent).setForeground(HILITE_COLOR);
				                            mainPanel.reshape(border, border, size().width - border * 2 - 1, size().height - border * 2 - 1);
		    		                    	mainPanel.reshape(border, border, size().width - border * 2, size().height - border * 2);
			                            	repaint();}

			                        // A box is wrong when its state differs from what its tag
			                        // requires.
			                        if ((answerText.startsWith("[checkbox true]") && (!((Checkbox)pertinent).getState())) || (answerText.startsWith("[checkbox false]") && ((Checkbox)pertinent).getState()))
				                            allCorrect = false;}

				                        else if (answerText.startsWith("[text line]"))
			                    		{
			                        		pertinent = (TextField)entry.elementAt(0);
			                        		q = ((TextField)pertinent).getText();
											query1.append(URLEncoder.encode(q));

											// Revealing writes the expected text into the field,
											// so the comparison just below then counts that item
											// as right.
											if (s.equals(answerLabel) && pageCounter == counter)
                            					((TextField)pertinent).setText(answerText.substring(answerText.indexOf("]") + 1,answerText.length()));
                        					if (!(answerText.substring(answerText.indexOf("]") + 1, answerText.length())).equals(((TextField)pertinent).getText()))
                            					allCorrect = false;}

				                        else if (answerText.startsWith("[dropdown box]"))
		                    			{
				                            pertinent = (Choice)entry.elementAt(0);
				                            q = ((Choice)pertinent).getSelectedItem();
				                            query1.append(URLEncoder.encode(((Choice)pertinent).getSelectedItem()));

				                            if (s.equals(answerLabel) && pageCounter == counter)
				                                ((Choice)pertinent).select(answerText.substring(answerText.indexOf("]") + 1, answerText.length()));

				                            if (!(answerText.substring(answerText.indexOf("]") + 1, answerText.length())).equals(((Choice)pertinent).getSelectedItem()))
				                                allCorrect = false;}

		                            	else if (answerText.startsWith("[no question]"))
                                    		allCorrect = false;

                            			else if (answerText.startsWith("[list]"))
                            			{
			                                // Reads back the list tag written during loading: tag,
			                                // size, mode, starred positions, then the comma-joined
			                                // correct texts.
			                                StringTokenizer listItemTokens = new StringTokenizer(answerText, "`");
                                			listItemTokens.nextToken();
                                			listItemTokens.nextToken();
                                			listItemTokens.nextToken();
                                			pertinent = (List)entry.elementAt(0);

                                			String positions = listItemTokens.nextToken();
                                			StringTokenizer positionTokens = new StringTokenizer(positions, "|");
                                			String answers = listItemTokens.nextToken();
                                			// Consumes the leading "888", so positionTokens then yields
                                			// only the correct positions.
                                			positionTokens.nextToken();

                                			if (s.equals(answerLabel) && pageCounter == counter)
                                			{
                    		           			// Reveal clears every selection and then selects
                    		           			// only the correct positions.
                    		           			for (int zx = 0; zx < ((List)pertinent).countItems(); zx++)
				                                    ((List)pertinent).deselect(zx);
                    		            		while (positionTokens.hasMoreTokens())
	    			                            	((List)pertinent).select(Integer.parseInt(positionTokens.nextToken()));}

	    			        		        String selected = "";
		    			        		        // Joins the selected texts with commas in list
		    			        		        // order; the loop ends on a null entry or when the
		    			        		        // index runs past the array and the exception is
		    			        		        // caught.
		    			        		        String items[] = ((List)pertinent).getSelectedItems();
	    				                        int v = 0;
		    			                        try
			                    				{
									                while (items[v] != null)
									                {
                    		                			selected += items[v++] + ",";}}
									                catch (Exception excep2) {}

				                            		if (selected != "")
			    	                                	selected = selected.substring(0, selected.length() - 1);

		                		                    // Selection must match the correct texts exactly and
		                		                    // in the same order; choosing B and C from A, B, C
		                		                    // gives "B,C".
		                		                    if (!selected.equals(answers))
                    				         	    allCorrect = false;

				                            		query1.append(URLEncoder.encode(selected));}

										query1.append("&");
	                    			}

				                // A page counts as wrong if any one of its items is wrong.
				                if (!allCorrect) wrongCounter++;}

				// Score is (pageCount - noQuestionCounter) - (wrongCounter - noQuestionCounter),
				// which equals pageCount - wrongCounter; with 5 pages, 1 no-question page and 2
				// wrong pages the score is 3.
				query1.append("correct=").append((pageCount - noQuestionCounter) - (wrongCounter - noQuestionCounter));
				if (s.equals(submitLabel))
	    		{
					try
	                {
	                	if (!url.toLowerCase().startsWith("http://"))
	                		url = "http://" + url;
	                	System.out.println("submitURL: " + url + query1.toString());
						getAppletContext().showDocument(new URL(url + query1.toString()));}

	                	catch (MalformedURLException e4) {}}

		    	if (showAnswerTotal)
				tallyLabel.setText("You successfully answered " + ((pageCount - noQuestionCounter) - (wrongCounter - noQuestionCounter)) + " out of " + (pageCount - noQuestionCounter) + " correctly!");
				// Reaching the last card enables submit for the following presses.
				if (counter == last) submitButton.enable();
				return true;}}
	// Every event is reported as handled, so nothing passes to the default handler.
	return true;}


/**
 * initHostKey
 * Derives a key from the document host and checks it against the license code.
 */


	public static void initHostKey()
    {

        // Starts the key source from the document host; the chain that follows must run in this
        // order because each step rewrites gonorrhea.
        gonorrhea = yourId;
        normalizeHost();
        buildHostKey();}


/**
 * normalizeHost
 * Strips the protocol and "www." from the host; local hosts get fixed codes.
 */


    public static void normalizeHost()
    {
        gonorrhea = gonorrhea.toLowerCase().trim();
        if (gonorrhea.startsWith("http://"))
            gonorrhea = gonorrhea.substring(7, gonorrhea.length());
        if (gonorrhea.startsWith("https://"))
        	gonorrhea = gonorrhea.substring(8, gonorrhea.length());
        if (gonorrhea.startsWith("www."))
            gonorrhea = gonorrhea.substring(4, gonorrhea.length());
        // Empty, localhost and loopback hosts replace codes with fixed values, but the derivation
        // still goes on with the host as it stands.
        if (gonorrhea.equals(""))
        {
        	codes = "213155162-132-235204-206-150-131-130";
          return;}

        if (gonorrhea.equals("localhost"))
        {
        	codes = "16523-211-101-51-116202-6046-61";
          return;}

        if (gonorrhea.equals("127.0.0.1"))
          codes = "-206-166134-212-166-133-165-221230-61";}


/**
 * buildHostKey
 * Appends myId to the host key source.
 */

    public static void buildHostKey()
    {

    	logPlaceholder();
        // myId is empty unless set elsewhere, so by default this adds nothing.
        if (myId != null)
			gonorrhea = gonorrhea + myId.toLowerCase();


		buildSiteKey();}


/**
 * logPlaceholder
 * Prints empty substrings only.
 */

    public static void logPlaceholder()
    {
		String s = " That means. you should NOT be viewing this, or 'decompiling' it you moron. How about getting a life? Or write your own program.";
		System.out.print(" Hey Idiot. This is COPYRIGHT. Yeah. CAN YOU SPELL THAT? *c*o*p*y*r*i*g*h*t*".substring(0, 0));

		System.out.print(s.substring(0, 0));}



/**
 * buildSiteKey
 * Appends the site address to the host key source.
 */


    public static void buildSiteKey()
    {
		siteUrl = "http://www.poll-works.example";
		siteUrl = siteUrl.toLowerCase().trim();
		gonorrhea = gonorrhea.toLowerCase().trim();
		// Appends a fixed site string to the host and records the total length, which decides
		// whether the next steps pad or truncate.
		gonorrhea = gonorrhea + siteUrl;
		likeLivingOnEarth = gonorrhea.length();
		padKeySource();
		loadKeyBytes();}

/**
 * padKeySource
 * Pads the key source with digits up to 40 characters.
 */

    public static void padKeySource()
    {
		// Pads with the digits (counter + 1) % 9, which run 1 to 8, then 0, and repeat; a
		// 35-character source gets "12345".
		if (likeLivingOnEarth < 40)
				for (int counter = 0; counter < 40 - likeLivingOnEarth; counter++)
					gonorrhea = gonorrhea + ((counter + 1) % 9);
 		else return;}


/**
 * loadKeyBytes
 * Copies the first 40 characters of the key source into the byte array.
 */

    public static void loadKeyBytes()
    {
    	// Keeps only the first 40 characters; this getBytes form copies the low 8 bits of each
    	// char into the buffer.
    	if (likeLivingOnEarth > 40) gonorrhea = gonorrhea.substring(0, 40);
        booleanArrayOfSevenBillionDwarfs = new byte[40];
        gonorrhea.getBytes(0, 40, booleanArrayOfSevenBillionDwarfs, 0);
        foldKeyBytes();}


/**
 * foldKeyBytes
 * Adds the second half of the bytes onto the first half.
 */
    public static void foldKeyBytes()
    {
    	// Adds byte 39 - i onto byte i for the first 20 bytes; the sums wrap within the byte
    	// range.
    	for (int counter = 0; counter < 20; counter++)
			booleanArrayOfSevenBillionDwarfs[counter] += booleanArrayOfSevenBillionDwarfs[39 - counter];

		gonorrhea = "";
        deriveKeyString();}



/**
 * deriveKeyString
 * Mixes the first ten bytes and writes them in base 7 as the host key.
 */

	public static void deriveKeyString()
    {
    	for (int counter = 0; counter < 10; counter++)
    	{
			// Each of the first ten bytes is XORed with a mix of bytes 10 + i and 19 - i, shifted
			// right by 0, 2, 4 or 6 bits according to bits 1 and 2 of the byte itself.
			booleanArrayOfSevenBillionDwarfs[counter] ^= (byte)((booleanArrayOfSevenBillionDwarfs[10 + counter] << 5) + booleanArrayOfSevenBillionDwarfs[19 - counter]) >> (booleanArrayOfSevenBillionDwarfs[counter] & 6);
			// Writes each byte in base 7, with a minus sign for negative values, and joins the
			// results into the key that is compared with codes.
			gonorrhea += Integer.toString(booleanArrayOfSevenBillionDwarfs[counter], 7);}

		// Runs before keyCheckPassed is set below, so keyCheckPending is cleared only if an
		// earlier run of the chain had already passed.
		clearKeyPending();

		// Only the first character is compared here; the full comparison happens in iLOVEcoding.
		if (gonorrhea.charAt(0) == codes.charAt(0))
		keyCheckPassed = true;

		iLOVEcoding();}


/**
 * clearKeyPending
 */


	public static void clearKeyPending()
    {
		if (keyCheckPassed)
    	keyCheckPending = false;}


/**
 * iLOVEcoding
 * Marks the key as verified when it equals the license code.
 */

	public static void iLOVEcoding()
    {
	if (gonorrhea.equals(codes))
    	keyUnverified = false;}

}
