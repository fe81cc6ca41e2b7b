import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//**************************************************************************
// Stand-in for the browser that hosts XYApplet in a page: gives the applet
// its <param> values (name=value arguments), shows it in a window, calls
// init() and start(), lets each typed line call a public method of the
// applet as page script does (the method name, then its arguments; quote
// an argument with spaces), and calls stop() at the end of the input.
//**************************************************************************
public class XYAppletHost implements AppletStub
{
	Properties	m_propParam = new Properties();
	XYApplet	m_applet = new XYApplet();
	Frame		m_frame = new Frame("XYApplet");

	XYAppletHost(String[] arrayParam)
	{
		for (int i = 0; i < arrayParam.length; i++)
		{
			int nIndex = arrayParam[i].indexOf('=');
			m_propParam.setProperty(arrayParam[i].substring(0, nIndex), arrayParam[i].substring(nIndex + 1));
		}
		m_applet.setStub(this);
		m_frame.add(m_applet);
		m_frame.setSize(480, 80);
		m_frame.setVisible(true);
		m_applet.init();
		m_applet.start();
	}

	// calls the applet's public method named first in the line with the arguments that follow
	Object Call(String strLine) throws Exception
	{
		Matcher matcher = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(strLine);
		java.util.ArrayList<String> arrayWord = new java.util.ArrayList<String>();
		while (matcher.find())
			arrayWord.add((matcher.group(1) != null) ? matcher.group(1) : matcher.group(2));
		Method[] arrayMethod = XYApplet.class.getMethods();
		for (int i = 0; i < arrayMethod.length; i++)
		{
			Class<?>[] arrayType = arrayMethod[i].getParameterTypes();
			if (!arrayMethod[i].getName().equals(arrayWord.get(0)) || (arrayType.length != arrayWord.size() - 1))
				continue;
			Object[] arrayArg = new Object[arrayType.length];
			for (int j = 0; j < arrayType.length; j++)
			{
				String strWord = arrayWord.get(j + 1);
				arrayArg[j] = (arrayType[j] == int.class) ? (Object)Integer.valueOf(strWord) :
					(arrayType[j] == boolean.class) ? (Object)Boolean.valueOf(strWord) : strWord;
			}
			return arrayMethod[i].invoke(m_applet, arrayArg);
		}
		throw new NoSuchMethodException(strLine);
	}

	public boolean isActive()
	{
		return true;
	}
	public URL getDocumentBase()
	{
		return null;
	}
	public URL getCodeBase()
	{
		return null;
	}
	public String getParameter(String strName)
	{
		return m_propParam.getProperty(strName);
	}
	public AppletContext getAppletContext()
	{
		return null;
	}
	public void appletResize(int nWidth, int nHeight)
	{
	}

	public static void main(String[] args) throws Exception
	{
		XYAppletHost host = new XYAppletHost(args);
		System.out.println(host.m_applet.m_xyLabel.getText());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String strLine;
		while (((strLine = in.readLine()) != null) && !strLine.equals("quit"))
		{
			try
			{
				System.out.println("= " + host.Call(strLine));
			}
			catch (Exception e)
			{
				System.out.println("Error: " + ((e.getCause() != null) ? e.getCause() : e));
			}
		}
		host.m_applet.stop();
		System.exit(0);
	}
}
