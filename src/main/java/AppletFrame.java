/*
 * Stands in for the browser's applet plug-in, which no served package provides on JDK 17. It reads
 * an applet page's <applet> width and height and its <param name=... value=...> pairs (names match
 * without regard to case), is the applet's AppletStub and AppletContext, sizes the applet, shows it
 * in a Frame and calls init then start, and stop then destroy when the window closes. showDocument
 * requests the URL with a GET and prints the reply's status line; showStatus prints the status.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletFrame extends Frame implements AppletStub, AppletContext
{
	Applet applet;
	URL documentBase, codeBase;
	/**
	 * The page's parameters, keyed by their names in lower case.
	 */
	Hashtable parameters = new Hashtable();
	boolean active;

	/**
	 * Opens the applet page named by the first argument and hosts a new ABPollMaster on it.
	 */
	public static void main(String[] args) throws IOException
	{
		new AppletFrame(new ABPollMaster(), args[0]);}

	public AppletFrame(Applet applet, String page) throws IOException
	{
		super(page);
		this.applet = applet;
		File file = new File(page).getAbsoluteFile();
		documentBase = file.toURI().toURL();
		codeBase = file.getParentFile().toURI().toURL();
		String html = new String(Files.readAllBytes(file.toPath()), "UTF-8");

		Matcher tag = Pattern.compile("<applet\\b[^>]*>", Pattern.CASE_INSENSITIVE).matcher(html);
		tag.find();
		int width = Integer.parseInt(attribute(tag.group(), "width"));
		int height = Integer.parseInt(attribute(tag.group(), "height"));
		tag = Pattern.compile("<param\\b[^>]*>", Pattern.CASE_INSENSITIVE).matcher(html);
		while (tag.find())
			parameters.put(attribute(tag.group(), "name").toLowerCase(), attribute(tag.group(), "value"));

		applet.setStub(this);
		// The applet is sized and given its peer before init, as a browser does, since init reads
		// its size and the loader draws into an image that only a shown component can create.
		setLayout(null);
		addNotify();
		Insets insets = insets();
		resize(width + insets.left + insets.right, height + insets.top + insets.bottom);
		add(applet);
		applet.reshape(insets.left, insets.top, width, height);
		show();
		applet.init();
		applet.validate();
		active = true;
		applet.start();}

	/**
	 * Value of the named attribute in a tag, quoted or not, or null when the tag has none.
	 */
	static String attribute(String tag, String name)
	{
		Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]*))", Pattern.CASE_INSENSITIVE).matcher(tag);
		if (!m.find()) return null;
		for (int g = 2; g <= 4; g++)
			if (m.group(g) != null) return m.group(g);
		return null;}

	public boolean handleEvent(Event e)
	{
		if (e.id == Event.WINDOW_DESTROY)
		{
			active = false;
			applet.stop();
			applet.destroy();
			dispose();
			return true;}
		return super.handleEvent(e);}

	public boolean isActive()
	{
		return active;}

	public URL getDocumentBase()
	{
		return documentBase;}

	public URL getCodeBase()
	{
		return codeBase;}

	public String getParameter(String name)
	{
		return (String)parameters.get(name.toLowerCase());}

	public AppletContext getAppletContext()
	{
		return this;}

	public void appletResize(int width, int height)
	{
		applet.resize(width, height);}

	public AudioClip getAudioClip(URL url)
	{
		return null;}

	public Image getImage(URL url)
	{
		return Toolkit.getDefaultToolkit().getImage(url);}

	public Applet getApplet(String name)
	{
		return null;}

	public Enumeration getApplets()
	{
		Vector v = new Vector();
		v.addElement(applet);
		return v.elements();}

	/**
	 * Does what the browser would: requests the URL with a GET, and prints the reply's status line.
	 */
	public void showDocument(URL url)
	{
		try
		{
			System.out.println(url.openConnection().getHeaderField(0));}
		catch (IOException e)
		{
			System.out.println(e);}}

	public void showDocument(URL url, String target)
	{
		showDocument(url);}

	public void showStatus(String status)
	{
		System.out.println(status);}

	public void setStream(String key, InputStream stream)
	{}

	public InputStream getStream(String key)
	{
		return null;}

	public Iterator getStreamKeys()
	{
		return null;}
}
