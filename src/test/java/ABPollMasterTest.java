/*
 * Tests of ABPollMaster, each hosted by AppletFrame on src/test/resources/quiz.html. Tests
 * begin behind the licence gates: Licensed answers the copyright parameter with the applet's own
 * logJam, and the key flags are set here and put back afterwards.
 */
import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.List;
import java.awt.TextArea;
import java.awt.TextField;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Vector;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Test;

public class ABPollMasterTest
{
	/**
	 * A path relative to the working directory; AppletFrame makes it absolute, so the page's own
	 * folder becomes the code base and the document base is the page itself.
	 */
	static final String PAGE = "src/test/resources/quiz.html";

	/**
	 * getParameter intercepts only these exact-case names and passes every other name to the
	 * applet's stub, where AppletFrame matches names without regard to case. showStatus keeps the
	 * last status here, so tests can read it and it is not printed.
	 */
	static class Licensed extends ABPollMaster
	{
		String submitUrl, inputFile, status;
		public String getParameter(String name)
		{
			if (name.equals("copyright")) return logJam;
			if (name.equals("submit_url")) return submitUrl;
			// With inputFile left null, the page's own INPUTFILE parameter is used.
			if (name.equals("INPUTFILE") && inputFile != null) return inputFile;
			return super.getParameter(name);}
		public void showStatus(String s)
		{
			status = s;}}

	AppletFrame frame;

	@After
	public void close()
	{
		// Posting WINDOW_DESTROY runs AppletFrame.handleEvent, which stops and destroys the applet
		// and disposes the window.
		if (frame != null) frame.postEvent(new Event(frame, Event.WINDOW_DESTROY, null));
		// The key flags are static and outlive a test, so each test must see these defaults;
		// licenceGatesStopInit relies on them for its ungated cases.
		ABPollMaster.keyUnverified = true;
		ABPollMaster.keyCheckPassed = false;}

	/** Hosts the applet on PAGE behind the licence gates. */
	void host(ABPollMaster applet) throws Exception
	{
		// These must be set before the frame is built, because the AppletFrame constructor already
		// calls init and start.
		ABPollMaster.keyUnverified = false;
		ABPollMaster.keyCheckPassed = true;
		frame = new AppletFrame(applet, PAGE);}

	ABPollMaster load(ABPollMaster applet) throws Exception
	{
		host(applet);
		// Polls every 50 ms for up to 200 tries, about 10 s, and stops early once loaded is set
		// and the main panel sits at x == border. Only loaded is asserted afterwards.
		for (int i = 0; i < 200 && !(applet.loaded && applet.mainPanel.location().x == applet.border); i++)
			Thread.sleep(50);
		assertTrue("quiz loaded", applet.loaded);
		return applet;}

	static void press(Button b)
	{
		// The label is passed as the event argument, and the event goes through postEvent, so the
		// applet's handlers receive it as if the button had been clicked.
		b.postEvent(new Event(b, Event.ACTION_EVENT, b.getLabel()));}

	/** Input component of item i on page p. */
	static Component item(ABPollMaster a, int p, int i)
	{
		// pages holds one Vector per page and each page holds one Vector per item; element 0 of an
		// item is its input component.
		return (Component)((Vector)((Vector)a.pages.elementAt(p)).elementAt(i)).elementAt(0);}

	static int shownCard(ABPollMaster a)
	{
		// Returns the index of the first visible card, or -1 when no card is visible.
		for (int i = 0; i < a.pagesPanel.countComponents(); i++)
			if (a.pagesPanel.getComponent(i).isVisible()) return i;
		return -1;}

	@Test
	public void licenceGatesStopInit() throws Exception
	{
		// Built with the default flags from close and not through host, so init stops before it
		// makes buttons or reads a file.
		ABPollMaster plain = new ABPollMaster();
		frame = new AppletFrame(plain, PAGE);
		assertNull(plain.buttonPanel);
		assertNull(plain.filename);
		assertEquals(0, plain.pagesPanel.countComponents());
		// Resets the flags and tears down the first frame before the second case.
		close();

		// The right copyright but a host whose key is not licensekey.
		ABPollMaster foreign = new Licensed()
		{
			public URL getDocumentBase()
			{
				try {return new URL("http://quiz.example/quiz.html");}
				catch (Exception e) {return null;}}};
		frame = new AppletFrame(foreign, PAGE);
		assertNull(foreign.filename);
		assertNull(foreign.HILITE_COLOR);
		assertEquals(0, foreign.buttonPanel.countComponents());
		// Allows time for any loader work; the pages panel must still be empty afterwards.
		Thread.sleep(300);
		assertEquals(0, foreign.pagesPanel.countComponents());}

	@Test
	public void loadsEachPageAsACard() throws Exception
	{
		ABPollMaster a = load(new Licensed());
		// Four pages and the score card; the comment and the page after the blank line are left out.
		assertEquals(4, a.pages.size());
		assertEquals(5, a.pagesPanel.countComponents());
		assertEquals(1, ((Vector)a.pages.elementAt(0)).size());
		assertEquals(new Color(0xe8f0ff), a.BACKGROUND_COLOR);
		assertEquals(new Color(200, 0, 0), a.HILITE_COLOR);

		assertTrue(((Container)a.pagesPanel.getComponent(0)).getComponent(0) instanceof ImagePanel);
		Choice choice = (Choice)item(a, 0, 0);
		assertEquals(3, choice.countItems());
		assertEquals("Blue", choice.getItem(1));
		List list = (List)item(a, 1, 0);
		assertEquals(3, list.countItems());
		assertTrue(list.allowsMultipleSelections());
		assertEquals("Whale", ((Checkbox)item(a, 1, 1)).getLabel());
		assertEquals(5, ((TextField)item(a, 2, 0)).getColumns());

		TextArea block = null;
		Container card = (Container)a.pagesPanel.getComponent(2);
		for (int i = 0; i < card.countComponents(); i++)
			if (card.getComponent(i) instanceof TextArea) block = (TextArea)card.getComponent(i);
		// '|' parts paragraphs with a blank line, <linebreak> breaks one; rows are capped at 3.
		assertEquals("One two\n \nthree\nfour\n", block.getText());
		assertEquals(3, block.getRows());

		// Leaving the page and coming back reads no page twice.
		a.stop();
		a.start();
		Thread.sleep(500);
		assertEquals(4, a.pages.size());
		assertEquals(5, a.pagesPanel.countComponents());
		close();

		// A missing input file is reported, not passed over.
		Licensed missing = new Licensed();
		missing.inputFile = "missing.txt";
		host(missing);
		// Waits up to 100 × 50 ms, about 5 s, for a status, and uses that status as the assertion
		// message.
		for (int i = 0; i < 100 && missing.status == null; i++)
			Thread.sleep(50);
		assertTrue(missing.status, missing.status.indexOf("missing.txt") != -1);
		assertFalse(missing.loaded);}

	@Test
	public void navigatesWithinTheCards() throws Exception
	{
		ABPollMaster a = load(new Licensed());
		// Pressing previous on card 0 stays on 0. Last then next stays on card 4, the score card,
		// so next does not go past the end.
		press(a.previousButton);
		assertEquals(0, shownCard(a));
		press(a.nextButton);
		assertEquals(1, a.counter);
		assertEquals(1, shownCard(a));
		press(a.lastButton);
		press(a.nextButton);
		assertEquals(4, a.counter);
		assertEquals(4, shownCard(a));
		press(a.previousButton);
		assertEquals(3, shownCard(a));
		press(a.firstButton);
		assertEquals(0, a.counter);
		assertEquals(0, shownCard(a));}

	@Test
	public void revealsTheShownCardOnly() throws Exception
	{
		ABPollMaster a = load(new Licensed());
		press(a.nextButton);
		press(a.answerButton);
		// Only page 1 is revealed: its list gets indexes 0 and 2, and only checkbox 1 is
		// highlighted. Page 0 keeps Green and page 2 stays empty.
		int[] selected = ((List)item(a, 1, 0)).getSelectedIndexes();
		assertEquals(2, selected.length);
		assertEquals(0, selected[0]);
		assertEquals(2, selected[1]);
		assertEquals(new Color(200, 0, 0), item(a, 1, 1).getForeground());
		assertFalse(new Color(200, 0, 0).equals(item(a, 1, 2).getForeground()));
		assertEquals("Green", ((Choice)item(a, 0, 0)).getSelectedItem());
		assertEquals("", ((TextField)item(a, 2, 0)).getText());

		press(a.previousButton);
		press(a.answerButton);
		assertEquals("Blue", ((Choice)item(a, 0, 0)).getSelectedItem());
		press(a.nextButton);
		press(a.nextButton);
		press(a.answerButton);
		assertEquals("Paris", ((TextField)item(a, 2, 0)).getText());}

	@Test
	public void gradesOnTheLastCard() throws Exception
	{
		ABPollMaster a = load(new Licensed());
		assertFalse(a.submitButton.isEnabled());
		((Choice)item(a, 0, 0)).select("Blue");
		// Page 1 has its list right and its checkboxes wrong, so it does not count.
		((List)item(a, 1, 0)).select(0);
		((List)item(a, 1, 0)).select(2);
		((Checkbox)item(a, 1, 2)).setState(true);
		((TextField)item(a, 2, 0)).setText("Paris");
		press(a.lastButton);
		// Pages 0 and 2 are right and page 1 is wrong, which gives 2.
		assertEquals("You successfully answered 2 out of 3 correctly!", ABPollMaster.tallyLabel.getText());
		assertTrue(a.submitButton.isEnabled());}

	@Test
	public void submitsTheAnswersAndScore() throws Exception
	{
		final String[] query = new String[1];
		// Port 0 makes the system pick a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/poll", new HttpHandler()
		{
			public void handle(HttpExchange x) throws java.io.IOException
			{
				// The raw query keeps the percent escapes, so the comma in the list's value is
				// checked as %2C.
				query[0] = x.getRequestURI().getRawQuery();
				// Status 204 with length -1 sends no body.
				x.sendResponseHeaders(204, -1);
				x.close();}});
		server.start();
		try
		{
			Licensed l = new Licensed();
			// Without a scheme, http:// is put in front.
			l.submitUrl = "localhost:" + server.getAddress().getPort() + "/poll";
			ABPollMaster a = load(l);
			((Choice)item(a, 0, 0)).select("Blue");
			((List)item(a, 1, 0)).select(0);
			((List)item(a, 1, 0)).select(2);
			((TextField)item(a, 2, 0)).setText("Paris");
			press(a.lastButton);
			press(a.submitButton);
			// Each field is named q<page>-<item>. Unset checkboxes send false, the untouched last
			// page sends an empty value, and the score is added as correct.
			assertEquals("q0-0=Blue&q1-0=2%2C7&q1-1=false&q1-2=false&q2-0=Paris&q3-0=&correct=2", query[0]);}
		finally
		{
			// Stopping in finally releases the port even when an assertion fails.
			server.stop(0);}}

	@Test
	public void parsesColours()
	{
		assertEquals(new Color(255, 128, 0), ABPollMaster.parseColor("#ff8000"));
		// Components above 255 are clamped, so 300 becomes 255.
		assertEquals(new Color(255, 20, 5), ABPollMaster.parseColor("300, 20, 5"));
		// Four components are not accepted and give black.
		assertEquals(Color.black, ABPollMaster.parseColor("1,2,3,4"));}
}
