package ZenlaRix;

import BeldeVo.XYObjArray;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

// A messenger node for the tests: it keeps every message listed and records its errors.
// Its static helpers start the programs, in this JVM or in another, and wait for what they do.
public class XYTestNode extends ZenlaRix
{
	public XYObjArray m_arrayError = new XYObjArray();

	public void ErrorHandler(int nCode, String strMsg)
	{
		m_arrayError.Add(nCode + ": " + strMsg);
	}
	public void TextMsgHandler(int nMsgID, int nSenderMsgID, byte[] byteFrom, byte[] byteTitle,
		byte[] byteText, int nCode)
	{
	}
	public void TextMsgBroadcastHandler(int nMsgID, int nSenderMsgID, byte[] byteFrom,
		byte[] byteTitle, byte[] byteText, int nCode)
	{
	}
	public void BinaryMsgHandler(int nMsgID, int nSenderMsgID, byte[] byteFrom, int nCode)
	{
	}
	public void BinaryMsgBroadcastHandler(int nMsgID, int nSenderMsgID, byte[] byteFrom, int nCode)
	{
	}

	// a node of this machine: nServerPort 0 makes it a root
	public static XYTestNode Connect(String strUser, int nServerPort, int nLocalPort, boolean bSecure)
	{
		XYTestNode objNode = new XYTestNode();
		objNode.SetSecurityMode(bSecure);
		objNode.ConnectDirect(strUser, strUser, "", nServerPort, nLocalPort, 100, 16);
		return objNode;
	}
	public boolean HasError(int nCode)
	{
		for (int i = 0; i < m_arrayError.GetSize(); i++)
			if (((String)m_arrayError.GetAt(i)).startsWith(nCode + ":"))
				return true;
		return false;
	}
	// the title and text of the reply, or null
	public String[] Ask(String strTo, String strTitle, String strText, int nCode, int nTimeout)
	{
		int nIndex = GetMsgIndexWithSenderMsgID(SendSyncTextMsg(strTo.getBytes(), strTitle.getBytes(),
			strText.getBytes(), nCode, nTimeout));
		if (nIndex < 0)
			return null;
		String[] arrayReply = {new String(GetMsgTitle(nIndex)), new String(GetMsgText(nIndex))};
		RemoveMsg(nIndex);
		return arrayReply;
	}
	// the first listed user whose identifier starts with the name and '@'
	public String FindUser(String strName)
	{
		for (int i = 0; i < GetUserCount(); i++)
			if (GetUser(i).startsWith(strName + "@"))
				return GetUser(i);
		return null;
	}

	public static boolean WaitFor(BooleanSupplier objCondition, int nSeconds)
	{
		long lEnd = System.currentTimeMillis() + nSeconds * 1000L;
		while (!objCondition.getAsBoolean())
		{
			if (System.currentTimeMillis() > lEnd)
				return false;
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
			}
		}
		return true;
	}
	public static String Ini(String... arrayLine) throws Exception
	{
		File file = File.createTempFile("xytest", ".ini");
		Files.write(file.toPath(), ("TraceFilePrefix=" + file.getPath() + "\n" + String.join("\n", arrayLine)).getBytes());
		return file.getPath();
	}
	// runs the main of a program in this JVM
	public static void Main(String strClass, String... arrayArg) throws Exception
	{
		Class.forName(strClass).getMethod("main", String[].class).invoke(null, (Object)arrayArg);
	}
	// the XYRoot stand-in on nPort, with the users and passwords given in pairs
	public static void Root(int nPort, boolean bSecure, String... arrayUser) throws Exception
	{
		StringBuffer strb = new StringBuffer("LocalPort=" + nPort + "\nSecurityMode=" + bSecure +
			"\nUserCount=" + arrayUser.length / 2);
		for (int i = 0; i < arrayUser.length; i += 2)
			strb.append("\nUser_" + i / 2 + "=" + arrayUser[i] + "\nPassword_" + i / 2 + "=" + arrayUser[i + 1]);
		Main("XYRoot", Ini(strb.toString()));
	}
	// runs a program in another JVM; its output goes to the returned file
	public static File Start(String... arrayArg) throws Exception
	{
		File file = File.createTempFile("xytest", ".out");
		String[] arrayCmd = new String[arrayArg.length + 5];
		arrayCmd[0] = System.getProperty("java.home") + "/bin/java";
		arrayCmd[1] = "--limit-modules";
		arrayCmd[2] = "java.se";
		arrayCmd[3] = "-cp";
		arrayCmd[4] = System.getProperty("java.class.path");
		System.arraycopy(arrayArg, 0, arrayCmd, 5, arrayArg.length);
		Process process = new ProcessBuilder(arrayCmd).redirectErrorStream(true).redirectOutput(file).start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroy()));
		return file;
	}
	public static boolean WaitOutput(File file, String strText, int nSeconds)
	{
		return WaitFor(() -> Read(file).contains(strText), nSeconds);
	}
	public static String Read(File file)
	{
		try
		{
			return new String(Files.readAllBytes(file.toPath()));
		}
		catch (Exception e)
		{
			return "";
		}
	}
}
