/*
 * Routes messages to registered service providers. The constructor loads settings from a
 * properties file, fills in defaults and writes the completed file back. RunServer then connects
 * and creates two parallel tables: m_arrayType holds service numbers, and m_arrayList holds, at
 * the same index, a list of provider names. A text message with service -2006000001 registers its
 * sender under the number in its title; other text and binary messages go to a randomly chosen
 * provider of their service, and a provider whose send fails is dropped from every service.
 * Incoming connections are filtered by semicolon-separated include and exclude address lists.
 */
package ZenlaRix;

import BeldeVo.XYAPI;
import BeldeVo.XYConst;
import BeldeVo.XYObjArray;
import BeldeVo.XYTextCarrier;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class ZenlaRixDisp extends ZenlaRix
{
	/**
	 * Stays false if anything in the constructor throws, since the constructor catches the
	 * exception and only traces it.
	 */
	public boolean m_bInitialized = false;
	int		m_nMaxClientCount;
	int		m_nRemotePort;
	int		m_nLocalPort;
	String	m_strUser;
	String	m_strPassword;
	String	m_strRemoteServer;
	/**
	 * Command lines for XYAPI.RunCommands: the client ones run after a send to a provider fails,
	 * the server ones when ErrorHandler gets nXYErrorServerClosed.
	 */
	String[] m_arrayClientCmd;
	String[] m_arrayServerCmd;
	/**
	 * Entry i is an XYObjArray of provider names for the service number at index i of m_arrayType.
	 * Both tables stay null until RunServer connects.
	 */
	XYObjArray	m_arrayList;
	XYObjArray	m_arrayType;
	/**
	 * Semicolon-separated address lists checked by AcceptClient; an empty string means the list is
	 * not applied.
	 */
	String	m_strClientIPAddressInclusion;
	String	m_strClientIPAddressExclusion;

	BufferedOutputStream m_outLog;

	public ZenlaRixDisp(String strFileName) throws Exception
	{
	   try
	   {
			Properties sysProps = new Properties();
			// A missing or unreadable file throws here, which ends setup with m_bInitialized still
			// false.
			FileInputStream inStream = new FileInputStream(strFileName);
			sysProps.load(inStream);
			inStream.close();
			String strTmp;

			strTmp = sysProps.getProperty("TraceFilePrefix");
			if (strTmp == null)
				strTmp = "SolreViaLog";
			// Each setting read is written back with its value or its default, so the file stored
			// at the end lists every setting.
			sysProps.setProperty("TraceFilePrefix", strTmp);
			XYAPI.SetTraceFilePrefix(strTmp);
			strTmp = sysProps.getProperty("TraceLevel");
			if (strTmp == null)
				strTmp = "10";
			sysProps.setProperty("TraceLevel", strTmp);
			// A non-numeric value makes parseInt throw, which also ends setup; fields set after
			// this point stay unset.
			XYAPI.SetTraceLevel(Integer.parseInt(strTmp));

			m_strUser = sysProps.getProperty("UserID");
			if (m_strUser == null)
				m_strUser = "SolreVia";
			sysProps.setProperty("UserID", m_strUser);
			m_strPassword = sysProps.getProperty("Password");
			if (m_strPassword == null)
				m_strPassword = "SolreVia";
			sysProps.setProperty("Password", m_strPassword);
			strTmp = sysProps.getProperty("MaxClientCount");
			if (strTmp == null)
				strTmp = "1000";
			m_nMaxClientCount = Integer.parseInt(strTmp);
			sysProps.setProperty("MaxClientCount", strTmp);
			m_strRemoteServer = sysProps.getProperty("RemoteServer");
			if (m_strRemoteServer == null)
				m_strRemoteServer = "";
			sysProps.setProperty("RemoteServer", m_strRemoteServer);
			strTmp = sysProps.getProperty("RemotePort");
			if (strTmp == null)
				strTmp = "51200";
			m_nRemotePort = Integer.parseInt(strTmp);
			sysProps.setProperty("RemotePort", strTmp);
			strTmp = sysProps.getProperty("LocalPort");
			if (strTmp == null)
				strTmp = "51204";
			m_nLocalPort = Integer.parseInt(strTmp);
			sysProps.setProperty("LocalPort", strTmp);

			strTmp = sysProps.getProperty("SecurityMode");
			if (strTmp == null)
				strTmp = "true";
			sysProps.setProperty("SecurityMode", strTmp);
			SetSecurityMode(Boolean.parseBoolean(strTmp));
			strTmp = sysProps.getProperty("PublishUserList");
			if (strTmp == null)
				strTmp = "true";
			sysProps.setProperty("PublishUserList", strTmp);
			PublishUserListToChild(Boolean.parseBoolean(strTmp));

			strTmp = sysProps.getProperty("ServerCmdCount");
			int nServerCmdCount = 0;
			if (strTmp != null)
				nServerCmdCount = Integer.parseInt(strTmp);
			// Commands are numbered from 0: a count of 2 reads ServerCmd_0 and ServerCmd_1, and a
			// missing entry becomes an empty string.
			sysProps.setProperty("ServerCmdCount", (strTmp == null)?"0":strTmp);
			m_arrayServerCmd = new String[nServerCmdCount];
			for (int i = 0; i < nServerCmdCount; i++)
			{
				m_arrayServerCmd[i] = sysProps.getProperty("ServerCmd_" + i);
				if (m_arrayServerCmd[i] == null)
					m_arrayServerCmd[i] = "";
				sysProps.setProperty("ServerCmd_" + i, m_arrayServerCmd[i]);
			}
			strTmp = sysProps.getProperty("ClientCmdCount");
			int nClientCmdCount = 0;
			if (strTmp != null)
				nClientCmdCount = Integer.parseInt(strTmp);
			sysProps.setProperty("ClientCmdCount", (strTmp == null)?"0":strTmp);
			m_arrayClientCmd = new String[nClientCmdCount];
			for (int i = 0; i < nClientCmdCount; i++)
			{
				m_arrayClientCmd[i] = sysProps.getProperty("ClientCmd_" + i);
				if (m_arrayClientCmd[i] == null)
					m_arrayClientCmd[i] = "";
				sysProps.setProperty("ClientCmd_" + i, m_arrayClientCmd[i]);
			}

			m_strClientIPAddressInclusion = sysProps.getProperty("IncludingClients");
			if (m_strClientIPAddressInclusion == null)
				m_strClientIPAddressInclusion = "";
			sysProps.setProperty("IncludingClients", m_strClientIPAddressInclusion);
			m_strClientIPAddressExclusion = sysProps.getProperty("ExcludingClients");
			if (m_strClientIPAddressExclusion == null)
				m_strClientIPAddressExclusion = "";
			sysProps.setProperty("ExcludingClients", m_strClientIPAddressExclusion);

			// The file is rewritten only after every setting has parsed, so a failed parse leaves
			// it as it was.
			FileOutputStream outStream = new FileOutputStream(strFileName);
			sysProps.store(outStream, null);
			outStream.close();

			m_bInitialized = true;
			XYAPI.WriteTrace(20, "ZenlaRixDisp initialized successfully.");
		}
		catch (Exception e)
		{
			XYAPI.WriteTrace(10, e.getMessage());
		}
	}

	/**
	 * Connects with the loaded settings and creates the service tables only on success; a failure
	 * is traced and thrown as a RuntimeException.
	 */
	public void RunServer()
	{
		if (ConnectDirect(m_strUser, m_strPassword, m_strRemoteServer,
			m_nRemotePort, m_nLocalPort, m_nMaxClientCount, 16) == true)
		{
			XYAPI.WriteTrace(20, "Connected successfully.");
			m_arrayType = new XYObjArray();
			m_arrayList = new XYObjArray();
			return;
		}
		String strMsg = "Failed to connect to " + m_strRemoteServer +
			":" + m_nRemotePort + ".";
		XYAPI.WriteTrace(10, strMsg);
		throw new RuntimeException(strMsg);
	}
	/**
	 * In security mode with a remote port set, verifies the new user by a synchronous XYConnect
	 * request to "XYRoot@" and shuts the client down unless the reply title is XYROOT_OK; with no
	 * remote port the user is only traced.
	 */
	public final void NewUserHandler(int nClientID, byte[] byteUser, byte[] bytePassword)
	{
		if (GetSecurityMode() == false)
			return;		// unsecured mode has no security verification
		if (m_nRemotePort > 0)		// there is a remote XYRoot
		{
			String strMsg = "<XYConnect><XYUser>" + new String(XYTextCarrier.Quote(byteUser)) +
				"</XYUser><XYPassword>" + new String(XYTextCarrier.Quote(bytePassword)) +
				"</XYPassword></XYConnect>";
			int nID = SendSyncTextMsg("XYRoot@".getBytes(), strMsg.getBytes(),
				"".getBytes(), -2000000005,	32);
			if (nID >= 0)
			{
				// The reply is found by the ID the send returned and is removed from the message
				// list whatever its title.
				int nIndex = GetMsgIndexWithSenderMsgID(nID);
				if (nIndex >= 0)
				{
					String strTitle = new String(GetMsgTitle(nIndex));
					RemoveMsg(nIndex);
					if (strTitle.equals("XYROOT_OK") == true)
						return;		// good connection
				}
			}
			// Reached on a negative ID, a missing reply or any other title.
			Shutdown(nClientID);
			return;
		}
		XYAPI.WriteTrace(20, "New user: " + new String(byteUser));
	}
	/**
	 * Same check as NewUserHandler, but an empty password is refused before any request, and
	 * failures call Close instead of Shutdown.
	 */
	public final void LoginMsgHandler(int nClientID, byte[] byteUser, byte[] bytePassword)
	{
		if (GetSecurityMode() == false)
			return;		// unsecured mode has no security verification
		if (new String(bytePassword).equals("") == true)
		{
			Close(nClientID);
			return;
		}
		if (m_nRemotePort > 0)		// there is a remote XYRoot
		{
			String strMsg = "<XYConnect><XYUser>" + new String(XYTextCarrier.Quote(byteUser)) +
				"</XYUser><XYPassword>" + new String(XYTextCarrier.Quote(bytePassword)) +
				"</XYPassword></XYConnect>";
			int nID = SendSyncTextMsg("XYRoot@".getBytes(), strMsg.getBytes(),
				"".getBytes(), -2000000005,	32);
			if (nID >= 0)
			{
				int nIndex = GetMsgIndexWithSenderMsgID(nID);
				if (nIndex >= 0)
				{
					String strTitle = new String(GetMsgTitle(nIndex));
					RemoveMsg(nIndex);
					if (strTitle.equals("XYROOT_OK") == true)
						return;		// good connection
				}
			}
			Close(nClientID);
			return;
		}
		XYAPI.WriteTrace(20, "User login: " + new String(byteUser));
	}
	public final void TextMsgHandler(int nID, int nSenderMsgID,
			byte[] byteFrom, byte[] byteTitle, byte[] byteText, int nService)
	{
		// Same service value the XYConnect requests use; returning here skips the RemoveMsg at the
		// end.
		if (nService == -2000000005)
			return;
		if (nService == -2006000001)
		{
			// register the sender as a provider of the service given in the title
			synchronized (this)
			{
				String strName = new String(byteFrom);
				int nType;
				try
				{
					// The title must hold the service number as decimal text, such as "42";
					// anything else gets a SolreViaError reply.
					nType = Integer.parseInt(new String(byteTitle));
					XYAPI.WriteTrace(20, "Register service " + nType + " for " + strName);
				}
				catch (Exception e)
				{
					String strMsg = "Invalid type: " + new String(byteTitle);
					XYAPI.WriteTrace(10, strMsg);
					if (ReplySyncTextMsg(nSenderMsgID, byteFrom,
						"SolreViaError".getBytes(), strMsg.getBytes(), nService) == false)
						XYAPI.WriteTrace(10, "Failed to send reply message to: " + strName);
					RemoveMsg(GetMsgIndex(nID));
					return;
				}
				// Three outcomes: an unknown number adds a new service with this sender as its
				// only provider, a known number gains the sender if absent, and a sender already
				// listed gets an error reply.
				int nIndex = GetListIndex(nType);
				if (nIndex < 0)
				{
					// Added to both tables together so index i stays paired across them.
					m_arrayType.Add(new Integer(nType));
					XYObjArray arrayName = new XYObjArray();
					arrayName.Add(strName);
					m_arrayList.Add(arrayName);
					if (ReplySyncTextMsg(nSenderMsgID, byteFrom,
						"SolreViaOK".getBytes(),
						("Service registered: " + nType).getBytes(), nService) == false)
						XYAPI.WriteTrace(10, "Failed to send reply message to: " + strName);
					RemoveMsg(GetMsgIndex(nID));
					return;
				}
				XYObjArray arrayName = (XYObjArray)m_arrayList.GetAt(nIndex);
				int nSize = arrayName.GetSize();
				int i;
				for (i = 0; i < nSize; i++)
				{
					if (arrayName.GetAt(i).equals(strName) == true)
						break;	// this service provider is already registered
				}
				if (i == nSize)		// the provider is not registered
				{
					arrayName.Add(strName);
					if (ReplySyncTextMsg(nSenderMsgID, byteFrom,
						"SolreViaOK".getBytes(),
						("Service registered: " + nType).getBytes(), nService) == false)
						XYAPI.WriteTrace(10, "Failed to send reply message to: " + strName);
					RemoveMsg(GetMsgIndex(nID));
					return;
				} // otherwise provider is already registered for this service
				// This duplicate path has no return and reaches the RemoveMsg at the end.
				if (ReplySyncTextMsg(nSenderMsgID, byteFrom,
					"SolreViaError".getBytes(),
					("Failed to register service: " + nType).getBytes(), nService) == false)
					XYAPI.WriteTrace(10, "Failed to send reply message to: " + strName);
			}
		}
		else // forward the message to a provider of the service
  		{
			String strName;
			synchronized (this)
			{
				// GetListIndex gives -1 for an unknown service, which GetListItem turns into null.
				strName = GetListItem(GetListIndex(nService));
			}
			if (strName != null)
			{
				if (SendTextMsgImpl(nSenderMsgID, byteFrom, strName.getBytes(), byteTitle,
					byteText, nService) == false)
				{
					// A failed send drops this provider from every service, so later messages pick
					// another one.
					RemoveListItem(strName);
					if (m_arrayClientCmd.length > 0)
					{
						synchronized (this)
						{
							// Running under the lock serializes these commands with the table
							// changes and with ErrorHandler's server commands.
							XYAPI.RunCommands(m_arrayClientCmd);
						}
					}
				}
			}
			else if (nService != 0)
			{
				// Service 0 with no provider is dropped without a trace.
				XYAPI.WriteTrace(10, "Failed to find provider of service: " + nService);
				XYAPI.WriteTrace(20, GetServiceList());
			}
		}
		RemoveMsg(GetMsgIndex(nID));
	}
	public final void TextMsgBroadcastHandler(int nID, int nSenderMsgID,
			byte[] byteFrom, byte[] byteTitle, byte[] byteText, int nService)
	{
		// Remove from the message list
		RemoveMsg(GetMsgIndex(nID));
	}
	/**
	 * Forwards the stored data of message nID to one provider of its service, dropping that
	 * provider on a failed send just as TextMsgHandler does.
	 */
	public final void BinaryMsgHandler(int nID, int nSenderMsgID,
		byte[] byteFrom, int nService)
	{
		String strName;
		synchronized (this)
		{
			strName = GetListItem(GetListIndex(nService));
		}
		if (strName != null)
		{
			// The payload is read from the message list before the message is removed below.
			byte[] byteData = GetMsgData(GetMsgIndex(nID));
			if (SendBinaryMsgImpl(nSenderMsgID, byteFrom, strName.getBytes(),
					byteData, nService) == false)
			{
				RemoveListItem(strName);
				if (m_arrayClientCmd.length > 0)
				{
					synchronized (this)
					{
						XYAPI.RunCommands(m_arrayClientCmd);
					}
				}
			}
		}
		else if (nService != 0)
		{
			XYAPI.WriteTrace(10, "Failed to find provider of service: " + nService);
			XYAPI.WriteTrace(20, GetServiceList());
		}
		RemoveMsg(GetMsgIndex(nID));
	}
	public final void BinaryMsgBroadcastHandler(int nID, int nSenderMsgID,
			byte[] byteFrom, int nService)
	{
		// Remove from the message list
		RemoveMsg(GetMsgIndex(nID));
	}
	public final void ErrorHandler(int nCode, String strErr)
	{
		XYAPI.WriteTrace(10, "Error = " + nCode + ": " + strErr);
		// Every error is traced, but only a closed server triggers the server commands.
		if (nCode == XYConst.nXYErrorServerClosed)
		{
			if (m_arrayServerCmd.length > 0)
			{
				synchronized (this)
				{
					XYAPI.RunCommands(m_arrayServerCmd);
				}
			}
		}
	}
	public final boolean MsgFilter(int nID, byte[] byteFrom, byte[] byteTo, int nService)
	{
		return true;		// dispatcher needs to handle all messages
	}

	/**
	 * Exclusion is checked first, so an address in both lists is refused; with an empty inclusion
	 * list any address not excluded is accepted.
	 */
	public final boolean AcceptClient(String strIPAddress)
	{
		int nIndex = -1;
		XYAPI.WriteTrace(20, "Connection request from ip address: " + strIPAddress);
		if (m_strClientIPAddressExclusion.equals("") == false)
		{
			int nLength  = m_strClientIPAddressExclusion.length();
			// an address may also occur as part of another entry, so check every occurrence
			for (nIndex = m_strClientIPAddressExclusion.indexOf(strIPAddress);
				(nIndex >= 0) && (nIndex < nLength);
				nIndex = m_strClientIPAddressExclusion.indexOf(strIPAddress, nIndex+1))
			{
				int nLength2 = strIPAddress.length();
				byte[] arrayByte = m_strClientIPAddressExclusion.getBytes();
				if (((nIndex+nLength2 == nLength) || (arrayByte[nIndex+nLength2] == ';')) &&
					((nIndex == 0) || (arrayByte[nIndex-1] == ';')))
				{
					XYAPI.WriteTrace(20, "Refused connection (in exclusion list)");
					return false;		// this one is in the exclusion list
				}
			}
		}
		if (m_strClientIPAddressInclusion.equals("") == false)
		{
			int nLength  = m_strClientIPAddressInclusion.length();
			// an address may also occur as part of another entry, so check every occurrence
			for (nIndex = m_strClientIPAddressInclusion.indexOf(strIPAddress);
				(nIndex >= 0) && (nIndex < nLength);
				nIndex = m_strClientIPAddressInclusion.indexOf(strIPAddress, nIndex+1))
			{
				int nLength2 = strIPAddress.length();
				byte[] arrayByte = m_strClientIPAddressInclusion.getBytes();
				if (((nIndex+nLength2 == nLength) || (arrayByte[nIndex+nLength2] == ';')) &&
					((nIndex == 0) || (arrayByte[nIndex-1] == ';')))
					return true;	// this one is in the inclusion list
			}
			XYAPI.WriteTrace(20, "Refused connection (not in inclusion list)");
			return false;
		}
		return true;
	}
	/**
	 * Walks both levels from the end so removals don't shift entries not yet visited; if the name
	 * was a service's only provider, the service is removed from both tables at the same index.
	 */
	final synchronized void RemoveListItem(String strName)
	{
		XYAPI.WriteTrace(20, "Removing item: " + strName);
		int i, nSize = m_arrayList.GetSize();
		for (i = (nSize-1); i >= 0; i--)
		{
			XYObjArray arrayName = (XYObjArray)m_arrayList.GetAt(i);
			int nSize2 = arrayName.GetSize();
			int j;
			for (j = (nSize2-1); j >= 0; j--)
			{
				if (arrayName.GetAt(j).equals(strName) == true)
				{
					arrayName.Remove(j);
					XYAPI.WriteTrace(20, "Subitem removed");
					if (nSize2 == 1)
					{
						m_arrayList.Remove(i);
						m_arrayType.Remove(i);
						XYAPI.WriteTrace(20, "Item removed");
					}
					// Registration lists a name at most once per service, so the search stops at
					// the first hit in each list.
					break;
				}
			}
		}
	}
	/**
	 * Linear search for the table index of a service number; it is not synchronized itself, and
	 * every caller shown holds the lock.
	 */
	final int GetListIndex(int nService)
	{
		int nIndex = -1;
		int i;
		int nSize = m_arrayType.GetSize();
		for (i = 0; i < nSize; i++)
		{
			if (((Integer)m_arrayType.GetAt(i)).intValue() == nService)
			{
				nIndex = i;
				break;		// found the type index
			}
		}
		return nIndex;		// if the type is not found, nIndex = -1;
	}
	final String GetListItem(int nIndex)
	{
		String strName = null;
		if ((nIndex >= 0) && (nIndex < m_arrayList.GetSize()))
		{
			XYObjArray arrayName = (XYObjArray)m_arrayList.GetAt(nIndex);
			int nSize2 = arrayName.GetSize();
			if (nSize2 > 0)
			{
				// Picks a provider at random: a random value of 103 gives 103/4 = 25 and 25 % 3 =
				// 1, the second of three names.
				nIndex = (XYAPI.GetRandomInt(32768)/4) % nSize2;
				strName = (String)arrayName.GetAt(nIndex);
			}
		}
		return strName;		// NULL if the name does not exist
	}
	/**
	 * Text dump with one line per service, such as "42: a, b, " ending in \r\n, traced when no
	 * provider is found.
	 */
	final synchronized String GetServiceList()
	{
		StringBuffer strb = new StringBuffer(1024);
		int i, nSize = m_arrayList.GetSize();
		for (i = 0; i < nSize; i++)
		{
			strb.append(m_arrayType.GetAt(i).toString() + ": ");
			XYObjArray arrayName = (XYObjArray)m_arrayList.GetAt(i);
			int j, nSize2 = arrayName.GetSize();
			for (j = 0; j < nSize2; j++)
			{
				strb.append(arrayName.GetAt(j).toString() + ", ");
			}
			strb.append("\r\n");
		}
		return strb.toString();
	}
}
