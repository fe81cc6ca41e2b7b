import BeldeVo.XYAPI;
import BeldeVo.XYTextCarrier;
import ZenlaRix.ZenlaRix;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

//**************************************************************************
// Stand-in for the XYRoot root server, which is not part of this code: a
// messenger node named XYRoot with no parent, listening on its port, that
// answers user queries (-2000000010) from its user list and credential
// checks (-2000000005) from the users and passwords of its settings.
//**************************************************************************
public class XYRoot extends ZenlaRix
{
	Properties	m_propUsers = new Properties();		// user name -> password

	public final void ErrorHandler(int nCode, String strErr)
	{
		XYAPI.WriteTrace(10, "Error = " + nCode + ": " + strErr);
	}
	public final void TextMsgBroadcastHandler(int nID, int nSenderMsgID,
			byte[] byteFrom, byte[] byteTitle, byte[] byteText, int nCode)
	{
		RemoveMsg(GetMsgIndex(nID));
	}
	public final void TextMsgHandler(int nID, int nSenderMsgID,
			byte[] byteFrom, byte[] byteTitle, byte[] byteText, int nCode)
	{
		String strTitle = new String(byteTitle);
		if (nCode == -2000000010)
		{
			// every identifier of the user name in the title: "id;id;"
			StringBuffer strb = new StringBuffer();
			for (int i = 0; i < GetUserCount(); i++)
			{
				String strUser = GetUser(i);
				if (strUser.substring(0, strUser.indexOf('@')).equals(strTitle))
					strb.append(strUser).append(";");
			}
			ReplySyncTextMsg(nSenderMsgID, byteFrom, strb.toString().getBytes(), "".getBytes(), nCode);
		}
		else if (nCode == -2000000005)
		{
			String strUser = new String(XYTextCarrier.UnQuote(XYTextCarrier.ExtractItem("XYUser", strTitle)
				.getBytes()));
			if (strUser.indexOf('@') >= 0)
				strUser = strUser.substring(0, strUser.indexOf('@'));
			boolean bOK = new String(XYTextCarrier.UnQuote(XYTextCarrier.ExtractItem("XYPassword", strTitle)
				.getBytes())).equals(m_propUsers.getProperty(strUser));
			XYAPI.WriteTrace(20, "Credentials of " + strUser + (bOK ? " accepted" : " refused"));
			ReplySyncTextMsg(nSenderMsgID, byteFrom, (bOK ? "XYROOT_OK" : "XYROOT_REFUSED").getBytes(),
				"".getBytes(), nCode);
		}
		RemoveMsg(GetMsgIndex(nID));
	}

	static String ReadSetting(Properties sysProps, String strName, String strDefault)
	{
		String strValue = sysProps.getProperty(strName, strDefault);
		sysProps.setProperty(strName, strValue);
		return strValue;
	}

	public static void main(String argv[]) throws Exception
	{
		String strFileName = (argv.length == 1) ? argv[0] : "XYRoot.ini";
		Properties sysProps = new Properties();
		FileInputStream inStream = new FileInputStream(strFileName);
		sysProps.load(inStream);
		inStream.close();
		XYAPI.SetTraceFilePrefix(ReadSetting(sysProps, "TraceFilePrefix", "XYRootLog"));
		XYAPI.SetTraceLevel(Integer.parseInt(ReadSetting(sysProps, "TraceLevel", "10")));
		XYRoot objRoot = new XYRoot();
		String strPassword = ReadSetting(sysProps, "Password", "XYRoot");
		int nLocalPort = Integer.parseInt(ReadSetting(sysProps, "LocalPort", "51200"));
		int nMaxClientCount = Integer.parseInt(ReadSetting(sysProps, "MaxClientCount", "1000"));
		objRoot.SetSecurityMode(Boolean.parseBoolean(ReadSetting(sysProps, "SecurityMode", "true")));
		int nUserCount = Integer.parseInt(ReadSetting(sysProps, "UserCount", "0"));
		for (int i = 0; i < nUserCount; i++)
			objRoot.m_propUsers.setProperty(ReadSetting(sysProps, "User_" + i, ""),
				ReadSetting(sysProps, "Password_" + i, ""));
		FileOutputStream outStream = new FileOutputStream(strFileName);
		sysProps.store(outStream, null);
		outStream.close();

		if (objRoot.ConnectDirect("XYRoot", strPassword, "", 0, nLocalPort, nMaxClientCount, 16))
			XYAPI.WriteTrace(20, "XYRoot listening on port " + nLocalPort);
		else
			System.out.println("Failed to listen on port " + nLocalPort);
	}
}
