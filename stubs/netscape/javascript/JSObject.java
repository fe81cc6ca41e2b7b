package netscape.javascript;

import java.applet.Applet;

//**************************************************************************
// Stand-in for the browser's JSObject (no browser with a Java plug-in runs
// here): the window of a page whose functions print each call, with its
// arguments, on standard output.
//**************************************************************************
public class JSObject
{
	public static JSObject getWindow(Applet applet)
	{
		return new JSObject();
	}

	public Object call(String strFunction, Object[] arrayArgs)
	{
		StringBuffer strb = new StringBuffer(strFunction).append("(");
		for (int i = 0; (arrayArgs != null) && (i < arrayArgs.length); i++)
			strb.append((i > 0) ? ", " : "").append(arrayArgs[i]);
		System.out.println(strb.append(")").toString());
		return null;
	}
}
