/*
 * Implements one node of a tree-shaped message network. ConnectDirect logs in to a parent,
 * swapping keys and receiving the node's tree ID, and may start a server socket whose
 * ProcessConnectRequest admits clients. ProcessMessage reads and acts on one message from a link.
 * A message addressed to this node's identifier is listed by Deliver and passed to the subclass's
 * handlers on a thread of its own; any other message is forwarded down to the client named by the
 * next tree ID part, or up to the parent. New-user and remove-user messages keep the user lists in
 * step, and m_arrayMsg is both the lock for message state and the monitor that SendSync waits on.
 */
package ZenlaRix;

import BeldeVo.XYAPI;
import BeldeVo.XYConst;
import BeldeVo.XYObjArray;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

//**************************************************************************
// The messenger: one node of the XYSystem network. A node logs in to its
// parent (the root has none) and may serve clients on a local port. Each
// node is known by its identifier, the user name followed by its tree ID.
//**************************************************************************
public abstract class ZenlaRix
{
	String		m_userName = "";
	String		m_password = "";
	String		m_serverAddress = "";
	int			m_serverPort;
	int			m_localPort;
	int			m_maxClientCount;
	String		m_strTreeID = "";
	boolean		m_bSecure;
	int			m_nReconnectDelay;
	boolean		m_bReconnect;
	boolean		m_bConnected;

	boolean		m_bPublishUserList = true;
	/**
	 * This node's own key, sent first on every link; it is sent empty when security mode is off.
	 */
	byte[]		m_byteKey;
	XYCrypt		m_objCrypt = new XYCrypt();
	XYMsgSock	m_sockParent;			// client ID 0
	XYServerSock m_sockServer;
	/**
	 * Every accepted client link by client ID, whether logged in or not.
	 */
	Hashtable<Integer, XYMsgSock> m_tableSock = new Hashtable<Integer, XYMsgSock>();
	/**
	 * A link whose ID is absent has not yet sent its key, and only a key message is read from it.
	 */
	Hashtable<Integer, byte[]> m_tableKey = new Hashtable<Integer, byte[]>();	// the peers' keys
	/**
	 * Only the clients listed here are routed to and reached by SendAll.
	 */
	Hashtable<Integer, String> m_tableUser = new Hashtable<Integer, String>();	// logged in clients
	/**
	 * Doubles as the lock for this list.
	 */
	XYObjArray	m_arrayUser = new XYObjArray();
	/**
	 * Also the lock for m_arrayBusy, m_nLastMsgID, m_nLastSenderMsgID and m_nSyncCall.
	 */
	XYObjArray	m_arrayMsg = new XYObjArray();
	XYObjArray	m_arrayBusy = new XYObjArray();		// IDs of the messages in their handlers
	int			m_nLastClientID;
	int			m_nLastMsgID;
	int			m_nLastSenderMsgID = XYAPI.GetRandomInt(0x40000000);
	/**
	 * Number of threads currently waiting in SendSync.
	 */
	int			m_nSyncCall;

	/********************************************************************
	Callbacks of the application
	********************************************************************/
	public abstract void ErrorHandler(int nCode, String strMsg);

	public abstract void TextMsgHandler(int nMsgID, int nSenderMsgID,
		byte[] byteFrom, byte[] byteTitle, byte[] byteText, int nCode);

	public abstract void TextMsgBroadcastHandler(int nMsgID, int nSenderMsgID,
		byte[] byteFrom, byte[] byteTitle, byte[] byteText, int nCode);

	/**
	 * The default binary handlers just drop the message, so it doesn't stay in the list.
	 */
	public void BinaryMsgHandler(int nMsgID, int nSenderMsgID, byte[] byteFrom, int nCode)
	{
		RemoveMsg(GetMsgIndex(nMsgID));
	}
	public void BinaryMsgBroadcastHandler(int nMsgID, int nSenderMsgID, byte[] byteFrom, int nCode)
	{
		RemoveMsg(GetMsgIndex(nMsgID));
	}
	public void LoginMsgHandler(int nClientID, byte[] byteUser, byte[] bytePassword)
	{
	}
	public void NewUserHandler(int nClientID, byte[] byteUser, byte[] bytePassword)
	{
	}
	/**
	 * Returning false drops the message before it is listed or handled.
	 */
	public boolean MsgFilter(int nMsgID, byte[] byteFrom, byte[] byteTo, int nCode)
	{
		return true;
	}
	/**
	 * Returning false closes the new socket at once.
	 */
	public boolean AcceptClient(String strIPAddress)
	{
		return true;
	}

	/********************************************************************
	Settings
	********************************************************************/
	public final void SetSecurityMode(boolean bSecure)
	{
		m_bSecure = bSecure;
	}
	public final boolean GetSecurityMode()
	{
		return m_bSecure;
	}
	public final void PublishUserListToChild(boolean bPublish)
	{
		m_bPublishUserList = bPublish;
	}
	public final void SetReconnectDelay(int nSeconds)
	{
		m_nReconnectDelay = nSeconds;
	}

	/********************************************************************
	Connection: nServerPort > 0 logs in to the server as its child, else
	this node is the root; nLocalPort > 0 serves clients on that port.
	********************************************************************/
	public final boolean ConnectDirect(String strUser, String strPassword, String strServer,
		int nServerPort, int nLocalPort, int nMaxClientCount, int nKeySize)
	{
		m_userName = strUser;
		m_password = strPassword;
		m_serverAddress = strServer;
		m_serverPort = nServerPort;
		m_localPort = nLocalPort;
		m_maxClientCount = nMaxClientCount;
		// The key size is clamped into nXYMinKeySize..nXYMaxKeySize. Setting m_bReconnect here
		// re-arms reconnection after a shutdown message cleared it.
		m_byteKey = XYAPI.GetRandomBytes(Math.min(Math.max(nKeySize, XYConst.nXYMinKeySize),
			XYConst.nXYMaxKeySize));
		m_bReconnect = true;
		// Without a server port the node is the root. Otherwise Login fills in the tree ID, and a
		// failure there returns before anything listens.
		if (nServerPort <= 0)
			m_strTreeID = "@";
		else if (Login() == false)
			return false;
		if (nLocalPort > 0)
		{
			try
			{
				XYServerSock objServer = new XYServerSock();
				objServer.m_sock = new ServerSocket(nLocalPort);
				objServer.m_objMessenger = this;
				m_sockServer = objServer;
				new Thread(objServer).start();
			}
			catch (Exception e)
			{
				// A listen failure also closes the parent link just made, so nothing stays half
				// open.
				ErrorHandler(XYConst.nXYErrorListenFailed, "Failed to listen on port " +
					nLocalPort + ": " + e.getMessage());
				Close(XYConst.XYCloseAll);
				return false;
			}
		}
		// The own identifier is added only now that the tree ID is known, e.g. user "db" as client
		// 3 of the root becomes "db@3.".
		AddUser(GetUser(-1));
		m_bConnected = true;
		return true;
	}
	final boolean Login()
	{
		XYMsgSock objSock = null;
		try
		{
			// Client ID 0 marks the parent link. An empty address passes null to Socket, which
			// connects to the loopback address.
			objSock = CreateSock(new Socket(m_serverAddress.equals("") ? null : m_serverAddress,
				m_serverPort), 0);
			// The 120 s read timeout bounds the handshake; it is lifted to 0, meaning no timeout,
			// once the login succeeds.
			objSock.m_sock.setSoTimeout(120000);
			// The handshake runs in this order: this node's key, then user and password, then the
			// server's key. The && chain stops at the first failed step. The key is sent even with
			// security off, empty, so that both ends can compare modes.
			if (Send(objSock, XYConst.XYMsgKey, new Object[] {m_bSecure ? m_byteKey : null}) &&
				Send(objSock, XYConst.XYMsgLogin, new Object[] {m_userName.getBytes(),
					m_password.getBytes()}) && ReadKey(objSock, objSock.ReadInt()))
			{
				// Any message type other than a parent message here means the login was refused.
				if (objSock.ReadInt() == XYConst.XYMsgParent)
				{
					// ReadBlock unscrambles the tree ID with the server key that ReadKey has just
					// stored.
					m_strTreeID = new String(ReadBlock(objSock));
					objSock.m_sock.setSoTimeout(0);
					objSock.m_objMessenger = this;
					m_sockParent = objSock;
					new Thread(objSock).start();
					return true;
				}
				ErrorHandler(XYConst.nXYErrorConnectFailed, "Login refused by the server");
			}
		}
		catch (Exception e)
		{
			ErrorHandler(XYConst.nXYErrorConnectFailed, "Failed to connect to " + m_serverAddress +
				":" + m_serverPort + ": " + e.getMessage());
		}
		try
		{
			// Reached on every failure path. The close has its own try because objSock is still
			// null when the socket could not be made.
			objSock.m_sock.close();
		}
		catch (Exception e)
		{
		}
		return false;
	}
	final XYMsgSock CreateSock(Socket sock, int nClientID) throws IOException
	{
		XYMsgSock objSock = new XYMsgSock();
		objSock.m_sock = sock;
		objSock.m_nClientID = nClientID;
		sock.setTcpNoDelay(true);
		objSock.m_objInStream = new BufferedInputStream(sock.getInputStream());
		objSock.m_objOutStream = new BufferedOutputStream(sock.getOutputStream());
		return objSock;
	}
	final void ProcessConnectRequest() throws Exception
	{
		XYServerSock objServer = m_sockServer;
		if (objServer == null)
			return;		// the server socket is being reset
		Socket sock;
		try
		{
			sock = objServer.m_sock.accept();
		}
		catch (Exception e)
		{
			// An accept that fails after Close has cleared or replaced m_sockServer is not
			// reported.
			if (m_sockServer == objServer)
				ErrorHandler(XYConst.nXYErrorAcceptFailed, "Failed to accept: " + e.getMessage());
			return;
		}
		if (AcceptClient(sock.getInetAddress().getHostAddress()) == false)
		{
			sock.close();
			return;
		}
		// The limit counts accepted links, logged in or not; with 100 allowed, the 101st
		// connection is refused.
		if (m_tableSock.size() >= m_maxClientCount)
		{
			ErrorHandler(XYConst.nXYErrorMaxClient, "Refused a client: " + m_maxClientCount +
				" clients connected");
			sock.close();
			return;
		}
		XYMsgSock objSock = CreateSock(sock, NewClientID());
		objSock.m_objMessenger = this;
		// The link is registered before the key is sent, so NewClientID cannot hand out its ID
		// again. If the send fails, Send resets the link and no thread starts.
		m_tableSock.put(objSock.m_nClientID, objSock);
		if (Send(objSock, XYConst.XYMsgKey, new Object[] {m_bSecure ? m_byteKey : null}))
			new Thread(objSock).start();
	}
	final int NewClientID()
	{
		synchronized (m_tableSock)
		{
			do
			{
				// Cycles through 1..nXYMaxSocketID and skips IDs in use. After the maximum it
				// wraps to 1, since (max % max) + 1 = 1. ID 0 is never issued, as it names the
				// parent link.
				m_nLastClientID = (m_nLastClientID % XYConst.nXYMaxSocketID) + 1;
			}
			while (m_tableSock.containsKey(m_nLastClientID));
			return m_nLastClientID;
		}
	}

	/********************************************************************
	Closing: a client ID, 0 for the parent link, or XYCloseAll
	********************************************************************/
	public final void Close(int nClientID)
	{
		if (nClientID != XYConst.XYCloseAll)
		{
			XYMsgSock objSock = (nClientID == 0) ? m_sockParent : m_tableSock.get(nClientID);
			if (objSock != null)
				objSock.Reset();
			return;
		}
		XYMsgSock objParent = m_sockParent;
		if (objParent != null)
		{
			objParent.Reset();		// OnCloseSock(0) closes the rest
			return;
		}
		// Full teardown runs only when there is no parent. m_sockServer is nulled first, so
		// ProcessConnectRequest stops reporting accept errors. Clients are reset from a snapshot
		// of the table, and then the tree ID and the user list are emptied.
		m_bConnected = false;
		XYServerSock objServer = m_sockServer;
		m_sockServer = null;
		if (objServer != null)
			objServer.Reset();
		Object[] arraySock = m_tableSock.values().toArray();
		for (int i = 0; i < arraySock.length; i++)
			((XYMsgSock)arraySock[i]).Reset();
		m_strTreeID = "";
		m_arrayUser.SetSize(0, 64);
	}
	public final void Shutdown(int nClientID)
	{
		XYMsgSock objSock = (nClientID == 0) ? m_sockParent : m_tableSock.get(nClientID);
		// The receiving node turns off reconnecting and closes all its links.
		if (objSock != null)
			Send(objSock, XYConst.XYMsgShutdown, new Object[0]);
		Close(nClientID);
	}
	final void OnCloseSock(int nClientID)
	{
		// The key is dropped first, so a reused client ID must swap keys again.
		m_tableKey.remove(nClientID);
		if (nClientID == 0)
		{
			if (m_sockParent == null)
				return;
			// Clearing m_sockParent first makes Close(XYCloseAll) do the full teardown instead of
			// resetting the parent again; a second call returns at the null check.
			m_sockParent = null;
			// m_bConnected is read before Close clears it. So only a link lost while connected is
			// reported, and it may start XYReconnect only with a reconnect delay set and no
			// shutdown received.
			boolean bConnected = m_bConnected;
			Close(XYConst.XYCloseAll);
			if (bConnected)
			{
				ErrorHandler(XYConst.nXYErrorServerClosed, "Connection to the server closed");
				if ((m_nReconnectDelay > 0) && m_bReconnect)
					new Thread(new XYReconnect(this)).start();
			}
			return;
		}
		m_tableUser.remove(nClientID);
		// A null here means this link was already handled, so its users are not removed and
		// announced twice.
		if (m_tableSock.remove(nClientID) == null)
			return;
		// the users behind this link are gone
		String strTreeID = m_strTreeID + nClientID + ".";
		XYObjArray arrayGone = new XYObjArray();
		synchronized (m_arrayUser)
		{
			for (int i = m_arrayUser.GetSize() - 1; i >= 0; i--)
			{
				String strUser = (String)m_arrayUser.GetAt(i);
				if (strUser.substring(strUser.indexOf('@')).startsWith(strTreeID))
				{
					m_arrayUser.Remove(i);
					arrayGone.Add(strUser);
				}
			}
		}
		for (int i = 0; i < arrayGone.GetSize(); i++)
			SendAll(nClientID, XYConst.XYMsgRemoveUser,
				new Object[] {((String)arrayGone.GetAt(i)).getBytes()});
	}

	/********************************************************************
	Link traffic: a message type, then its fields, each data block
	scrambled with the sender's key in security mode
	********************************************************************/
	final boolean Send(XYMsgSock objSock, int nType, Object[] arrayField)
	{
		try
		{
			// Locking the link keeps messages sent by different threads from interleaving their
			// fields. Integer fields go out as ints, and any other field as a data block, with
			// null sent as an empty block.
			synchronized (objSock)
			{
				objSock.WriteInt(nType);
				for (int i = 0; i < arrayField.length; i++)
				{
					if (arrayField[i] instanceof Integer)
					{
						objSock.WriteInt(((Integer)arrayField[i]).intValue());
						continue;
					}
					// The copy is what gets scrambled, so the caller's array, which SendAll hands
					// to several links, stays as given. Key messages are never scrambled, since
					// the peer needs the key to read the rest.
					byte[] byteData = (arrayField[i] == null) ? new byte[0] :
						((byte[])arrayField[i]).clone();
					if (m_bSecure && (nType != XYConst.XYMsgKey))
						ReplaceIndex(byteData);
					objSock.WriteData(byteData);
				}
				objSock.m_objOutStream.flush();
			}
			return true;
		}
		catch (Exception e)
		{
			// Any write error resets the link and returns false; nothing is retried.
			objSock.Reset();
			return false;
		}
	}
	// to every link but the one with nExceptID
	final void SendAll(int nExceptID, int nType, Object[] arrayField)
	{
		// The parent is skipped when nExceptID is 0. Clients come from m_tableUser, so links not
		// yet logged in get nothing. An nExceptID of -1 sends to every link.
		XYMsgSock objParent = m_sockParent;
		if ((objParent != null) && (nExceptID != 0))
			Send(objParent, nType, arrayField);
		Object[] arrayID = m_tableUser.keySet().toArray();
		for (int i = 0; i < arrayID.length; i++)
		{
			XYMsgSock objSock = m_tableSock.get(arrayID[i]);
			if ((objSock != null) && (objSock.m_nClientID != nExceptID))
				Send(objSock, nType, arrayField);
		}
	}
	final void ReplaceIndex(byte[] byteData)
	{
		m_objCrypt.ConvertData(byteData, m_byteKey, true);
	}
	final byte[] ReadBlock(XYMsgSock objSock) throws IOException
	{
		// Each end scrambles with its own key, so blocks are unscrambled with the key the peer
		// sent. objSock.m_bSecure is set only by ReadKey.
		byte[] byteData = objSock.ReadData();
		if (objSock.m_bSecure)
			m_objCrypt.ConvertData(byteData, m_tableKey.get(objSock.m_nClientID), false);
		return byteData;
	}
	// the peer's key comes first; both ends must be in the same security mode
	final boolean ReadKey(XYMsgSock objSock, int nType) throws IOException
	{
		// The first message on a link must be a key; any other type reads nothing and fails. An
		// empty key means the peer runs without security, so a secure node refuses such a link.
		byte[] byteKey = (nType == XYConst.XYMsgKey) ? objSock.ReadData() : null;
		if ((byteKey == null) || ((byteKey.length > 0) != m_bSecure))
		{
			ErrorHandler(XYConst.nXYErrorSecurity, "The security mode of the peer differs");
			return false;
		}
		m_tableKey.put(objSock.m_nClientID, byteKey);
		objSock.m_bSecure = m_bSecure;
		return true;
	}
	final void ProcessMessage(XYMsgSock objSock)
	{
		int nClientID = objSock.m_nClientID;
		try
		{
			// Until the link has a stored key, only a key is accepted, and a bad key resets the
			// link.
			int nType = objSock.ReadInt();
			if (m_tableKey.containsKey(nClientID) == false)
			{
				if (ReadKey(objSock, nType) == false)
					objSock.Reset();
				return;
			}
			switch (nType)
			{
				case XYConst.XYMsgLogin:
				{
					// Fields are read in the order Send wrote them, the user block before the
					// password block.
					byte[] byteUser = ReadBlock(objSock);
					OnLogin(objSock, byteUser, ReadBlock(objSock));
					break;
				}
				case XYConst.XYMsgUserList:
					// A user list is a count followed by that many names.
					for (int i = objSock.ReadInt(); i > 0; i--)
						AddUser(new String(ReadBlock(objSock)));
					break;
				case XYConst.XYMsgNewUser:
				{
					byte[] byteUser = ReadBlock(objSock), bytePassword = ReadBlock(objSock);
					// Only a new user reported by a client goes to NewUserHandler; one reported by
					// the parent (ID 0) does not.
					if (nClientID > 0)
					{
						NewUserHandler(nClientID, byteUser, bytePassword);
						if (objSock.m_objMessenger == null)
							break;		// the handler has closed the link
					}
					// Forwarding only the names that AddUser reports as new stops an announcement
					// from circling back.
					if (AddUser(new String(byteUser)))
						SendAll(nClientID, nType, new Object[] {byteUser, bytePassword});
					break;
				}
				case XYConst.XYMsgRemoveUser:
				{
					byte[] byteUser = ReadBlock(objSock);
					if (RemoveUser(new String(byteUser)))
						SendAll(nClientID, nType, new Object[] {byteUser});
					break;
				}
				case XYConst.XYMsgText:
				case XYConst.XYMsgBinary:
				{
					// Text messages carry a title between the code and the text, and binary ones
					// don't, matching the field order Route sends.
					byte[] byteFrom = ReadBlock(objSock), byteTo = ReadBlock(objSock);
					int nSenderMsgID = objSock.ReadInt(), nCode = objSock.ReadInt();
					byte[] byteTitle = (nType == XYConst.XYMsgText) ? ReadBlock(objSock) : null;
					Route(nType, nSenderMsgID, byteFrom, byteTo, byteTitle, ReadBlock(objSock), nCode);
					break;
				}
				case XYConst.XYMsgTextBroadcast:
				case XYConst.XYMsgBinaryBroadcast:
				{
					byte[] byteFrom = ReadBlock(objSock);
					int nSenderMsgID = objSock.ReadInt(), nCode = objSock.ReadInt();
					byte[] byteTitle = (nType == XYConst.XYMsgTextBroadcast) ? ReadBlock(objSock) : null;
					// Passing the source link's ID delivers the broadcast here and forwards it to
					// every other link, but not back to its source.
					Broadcast(nClientID, nType, nSenderMsgID, byteFrom, byteTitle, ReadBlock(objSock),
						nCode);
					break;
				}
				case XYConst.XYMsgShutdown:
					// Reconnecting is switched off before the close, so losing the parent does not
					// start XYReconnect.
					m_bReconnect = false;
					Close(XYConst.XYCloseAll);
					break;
				default:
					ErrorHandler(XYConst.nXYErrorUnknownMsg, "Unknown message type: " + nType);
					objSock.Reset();
					break;
			}
		}
		catch (Exception e)
		{
			// A read error or a malformed message resets the link.
			objSock.Reset();
		}
	}
	final void OnLogin(XYMsgSock objSock, byte[] byteUser, byte[] bytePassword)
	{
		LoginMsgHandler(objSock.m_nClientID, byteUser, bytePassword);
		// A null m_objMessenger means the handler closed the link, which is how it refuses a
		// login.
		if (objSock.m_objMessenger == null)
			return;		// the handler has refused the login
		// The client's tree ID sits one level below this node: client 4 of the root "@" gets
		// "@4.", and user "bob" becomes "bob@4.".
		String strTreeID = m_strTreeID + objSock.m_nClientID + ".";
		byte[] byteUserID = (new String(byteUser) + strTreeID).getBytes();
		if (Send(objSock, XYConst.XYMsgParent, new Object[] {strTreeID.getBytes()}) == false)
			return;
		// The list is snapshotted as a count plus each name and does not yet hold the new user.
		if (m_bPublishUserList)
		{
			Object[] arrayField;
			synchronized (m_arrayUser)
			{
				arrayField = new Object[m_arrayUser.GetSize() + 1];
				arrayField[0] = Integer.valueOf(arrayField.length - 1);
				for (int i = 1; i < arrayField.length; i++)
					arrayField[i] = ((String)m_arrayUser.GetAt(i - 1)).getBytes();
			}
			Send(objSock, XYConst.XYMsgUserList, arrayField);
		}
		// The client joins m_tableUser only after the parent message and the list are sent, and
		// that makes it routable. The new-user announcement skips the client itself.
		m_tableUser.put(objSock.m_nClientID, new String(byteUserID));
		AddUser(new String(byteUserID));
		SendAll(objSock.m_nClientID, XYConst.XYMsgNewUser, new Object[] {byteUserID, bytePassword});
	}

	/********************************************************************
	Routing: to this node, down to the client numbered by the next part
	of the tree ID, or up to the parent
	********************************************************************/
	final XYMsgSock GetRoute(String strTo)
	{
		int nIndex = strTo.indexOf('@');
		if (nIndex < 0)
			return null;
		String strTreeID = strTo.substring(nIndex);
		if (strTreeID.startsWith(m_strTreeID) == false)
			return m_sockParent;
		try
		{
			int nStart = m_strTreeID.length();
			// A missing dot or a non-number throws and gives null, as does a client that has not
			// logged in.
			Integer nClientID = Integer.valueOf(strTreeID.substring(nStart, strTreeID.indexOf('.', nStart)));
			return m_tableUser.containsKey(nClientID) ? m_tableSock.get(nClientID) : null;
		}
		catch (Exception e)
		{
			return null;		// no such client
		}
	}
	final boolean Route(int nType, int nSenderMsgID, byte[] byteFrom, byte[] byteTo,
		byte[] byteTitle, byte[] byteText, int nCode)
	{
		String strTo = new String(byteTo);
		// Only an exact match with this node's identifier is delivered here. Anything else is
		// forwarded with the same fields and sender ID.
		if (strTo.equals(GetUser(-1)))
		{
			Deliver(nType, nSenderMsgID, byteFrom, byteTo, byteTitle, byteText, nCode);
			return true;
		}
		XYMsgSock objSock = GetRoute(strTo);
		if (objSock == null)
		{
			ErrorHandler(XYConst.nXYInvalidMsgDestination, "No route to " + strTo);
			return false;
		}
		return Send(objSock, nType, (byteTitle == null) ?
			new Object[] {byteFrom, byteTo, nSenderMsgID, nCode, byteText} :
			new Object[] {byteFrom, byteTo, nSenderMsgID, nCode, byteTitle, byteText});
	}
	final boolean Broadcast(int nExceptID, int nType, int nSenderMsgID, byte[] byteFrom,
		byte[] byteTitle, byte[] byteText, int nCode)
	{
		// nExceptID -1 marks a broadcast made here: it is not delivered locally, and it goes to
		// every link. The result only tells whether the node is connected.
		if (nExceptID >= 0)
			Deliver(nType, nSenderMsgID, byteFrom, null, byteTitle, byteText, nCode);
		SendAll(nExceptID, nType, (byteTitle == null) ?
			new Object[] {byteFrom, nSenderMsgID, nCode, byteText} :
			new Object[] {byteFrom, nSenderMsgID, nCode, byteTitle, byteText});
		return m_bConnected;
	}
	// lists the message and calls its handler on a thread of its own
	final void Deliver(int nType, int nSenderMsgID, byte[] byteFrom, byte[] byteTo,
		byte[] byteTitle, byte[] byteText, int nCode)
	{
		XYMsg objMsg = new XYMsg();
		synchronized (m_arrayMsg)
		{
			// IDs are counted under the lock, so concurrent deliveries never share one.
			objMsg.m_nMsgID = ++m_nLastMsgID;
		}
		objMsg.m_nSenderMsgID = nSenderMsgID;
		objMsg.m_nType = nType;
		objMsg.m_nAppSpecific = nCode;
		objMsg.m_strFrom = byteFrom;
		if (byteTo != null)
			objMsg.m_strTo = byteTo;
		if (byteTitle != null)
			objMsg.m_strTitle = byteTitle;
		objMsg.m_strText = byteText;
		// The filter sees the new ID, and a message it refuses is never listed.
		if (MsgFilter(objMsg.m_nMsgID, byteFrom, objMsg.m_strTo, nCode) == false)
			return;
		synchronized (m_arrayMsg)
		{
			// Busy is set in the same lock as the listing, so IsReplied cannot see the message as
			// replied before its handler returns.
			m_arrayBusy.Add(objMsg.m_nMsgID);
			m_arrayMsg.Add(objMsg);
		}
		new Thread(() -> CallHandler(objMsg)).start();
	}
	final void CallHandler(XYMsg objMsg)
	{
		try
		{
			if (objMsg.m_nType == XYConst.XYMsgText)
				TextMsgHandler(objMsg.m_nMsgID, objMsg.m_nSenderMsgID, objMsg.m_strFrom,
					objMsg.m_strTitle, objMsg.m_strText, objMsg.m_nAppSpecific);
			else if (objMsg.m_nType == XYConst.XYMsgTextBroadcast)
				TextMsgBroadcastHandler(objMsg.m_nMsgID, objMsg.m_nSenderMsgID, objMsg.m_strFrom,
					objMsg.m_strTitle, objMsg.m_strText, objMsg.m_nAppSpecific);
			else if (objMsg.m_nType == XYConst.XYMsgBinary)
				BinaryMsgHandler(objMsg.m_nMsgID, objMsg.m_nSenderMsgID, objMsg.m_strFrom,
					objMsg.m_nAppSpecific);
			else
				BinaryMsgBroadcastHandler(objMsg.m_nMsgID, objMsg.m_nSenderMsgID, objMsg.m_strFrom,
					objMsg.m_nAppSpecific);
		}
		catch (Exception e)
		{
			ErrorHandler(XYConst.nXYErrorException, "Exception in a message handler: " + e);
		}
		// Runs even after a handler throws, so the message always leaves the busy list. notifyAll
		// then wakes the SendSync waiters to check again.
		synchronized (m_arrayMsg)
		{
			m_arrayBusy.Remove(m_arrayBusy.Find(objMsg.m_nMsgID));
			m_arrayMsg.notifyAll();
		}
	}

	/********************************************************************
	Sending
	********************************************************************/
	public final boolean SendTextMsg(byte[] byteTo, byte[] byteTitle, byte[] byteText, int nCode)
	{
		return ReplySyncTextMsg(NewSenderMsgID(), byteTo, byteTitle, byteText, nCode);
	}
	public final boolean SendTextMsgImpl(int nSenderMsgID, byte[] byteFrom, byte[] byteTo,
		byte[] byteTitle, byte[] byteText, int nCode)
	{
		// A null title is sent as an empty one, because text messages always carry a title field.
		return Route(XYConst.XYMsgText, nSenderMsgID, byteFrom, byteTo,
			(byteTitle == null) ? new byte[0] : byteTitle, byteText, nCode);
	}
	public final boolean SendBinaryMsgImpl(int nSenderMsgID, byte[] byteFrom, byte[] byteTo,
		byte[] byteData, int nCode)
	{
		return Route(XYConst.XYMsgBinary, nSenderMsgID, byteFrom, byteTo, null, byteData, nCode);
	}
	public final boolean ReplySyncTextMsg(int nSenderMsgID, byte[] byteTo, byte[] byteTitle,
		byte[] byteText, int nCode)
	{
		return SendTextMsgImpl(nSenderMsgID, GetUser(-1).getBytes(), byteTo, byteTitle, byteText,
			nCode);
	}
	public final boolean ReplySyncBinaryMsg(int nSenderMsgID, byte[] byteTo, byte[] byteData,
		int nCode)
	{
		return SendBinaryMsgImpl(nSenderMsgID, GetUser(-1).getBytes(), byteTo, byteData, nCode);
	}
	public final int SendSyncTextMsg(byte[] byteTo, byte[] byteTitle, byte[] byteText, int nCode,
		int nTimeout)
	{
		return SendSync(XYConst.nXYSyncTextMsgTimeout, byteTo,
			(byteTitle == null) ? new byte[0] : byteTitle, byteText, nCode, nTimeout);
	}
	public final int SendSyncBinaryMsg(byte[] byteTo, byte[] byteData, int nCode, int nTimeout)
	{
		return SendSync(XYConst.nXYSyncBinaryMsgTimeout, byteTo, null, byteData, nCode, nTimeout);
	}
	// sends with a new sender ID and waits until a message with that ID is listed
	final int SendSync(int nError, byte[] byteTo, byte[] byteTitle, byte[] byteText, int nCode,
		int nTimeout)
	{
		synchronized (m_arrayMsg)
		{
			// Waiters are capped at nXYMaxSyncCall, and past that the call returns -1 at once.
			if (m_nSyncCall >= XYConst.nXYMaxSyncCall)
			{
				ErrorHandler(nError, "Too many sync calls waiting");
				return -1;
			}
			m_nSyncCall++;
		}
		int nSenderMsgID = NewSenderMsgID();
		// A null title means a binary message. The reply is matched by sender ID, so the peer must
		// answer with this ID, which ReplySyncTextMsg allows.
		boolean bSent = Route((byteTitle == null) ? XYConst.XYMsgBinary : XYConst.XYMsgText,
			nSenderMsgID, GetUser(-1).getBytes(), byteTo, byteTitle, byteText, nCode);
		// nTimeout is in seconds, so 5 sets the deadline 5000 ms ahead.
		long lEnd = System.currentTimeMillis() + nTimeout * 1000L;
		synchronized (m_arrayMsg)
		{
			try
			{
				// Each wait lasts at least 1 ms, because wait(0) would have no timeout. Every
				// wakeup checks for a finished reply again, and an interrupt ends the wait early.
				while (bSent && !IsReplied(nSenderMsgID) && (System.currentTimeMillis() < lEnd))
					m_arrayMsg.wait(Math.max(1, lEnd - System.currentTimeMillis()));
			}
			catch (InterruptedException e)
			{
			}
			m_nSyncCall--;
			// The sender ID is returned so the caller can find the reply with
			// GetMsgIndexWithSenderMsgID. A message that was never sent returns -1 without a "no
			// reply" report.
			if (bSent && IsReplied(nSenderMsgID))
				return nSenderMsgID;
		}
		if (bSent)
			ErrorHandler(nError, "No reply from " + new String(byteTo));
		return -1;
	}
	// a message with that sender ID is listed and its handler has returned
	final boolean IsReplied(int nSenderMsgID)
	{
		// FindMsg searches newest first, so the latest message with that sender ID is the one
		// checked.
		int nIndex = FindMsg(true, nSenderMsgID);
		return (nIndex >= 0) && (m_arrayBusy.Find(GetMsg(nIndex).m_nMsgID) < 0);
	}
	final int NewSenderMsgID()
	{
		synchronized (m_arrayMsg)
		{
			return ++m_nLastSenderMsgID;
		}
	}
	public final boolean BroadcastTextMsg(byte[] byteTitle, byte[] byteText, boolean bForce,
		int nCode)
	{
		return Broadcast(-1, XYConst.XYMsgTextBroadcast, NewSenderMsgID(), GetUser(-1).getBytes(),
			(byteTitle == null) ? new byte[0] : byteTitle, byteText, nCode);
	}
	public final boolean BroadcastBinaryMsg(byte[] byteData, boolean bForce, int nCode)
	{
		return Broadcast(-1, XYConst.XYMsgBinaryBroadcast, NewSenderMsgID(),
			GetUser(-1).getBytes(), null, byteData, nCode);
	}

	/********************************************************************
	The message list
	********************************************************************/
	final int FindMsg(boolean bSenderMsgID, int nID)
	{
		synchronized (m_arrayMsg)
		{
			// Searched newest first; -1 when nothing matches.
			for (int i = m_arrayMsg.GetSize() - 1; i >= 0; i--)
			{
				XYMsg objMsg = (XYMsg)m_arrayMsg.GetAt(i);
				if ((bSenderMsgID ? objMsg.m_nSenderMsgID : objMsg.m_nMsgID) == nID)
					return i;
			}
		}
		return -1;
	}
	final XYMsg GetMsg(int nIndex)
	{
		Object objMsg = m_arrayMsg.GetAt(nIndex);
		// When GetAt gives null, an empty XYMsg is returned, so the getters below return its field
		// defaults.
		return (objMsg == null) ? new XYMsg() : (XYMsg)objMsg;
	}
	public final int GetMsgIndex(int nMsgID)
	{
		return FindMsg(false, nMsgID);
	}
	public final int GetMsgIndexWithSenderMsgID(int nSenderMsgID)
	{
		return FindMsg(true, nSenderMsgID);
	}
	public final int GetMsgCount()
	{
		return m_arrayMsg.GetSize();
	}
	public final byte[] GetMsgSender(int nIndex)
	{
		return GetMsg(nIndex).m_strFrom;
	}
	public final byte[] GetMsgTitle(int nIndex)
	{
		return GetMsg(nIndex).m_strTitle;
	}
	public final byte[] GetMsgText(int nIndex)
	{
		return GetMsg(nIndex).m_strText;
	}
	public final byte[] GetMsgData(int nIndex)
	{
		// Binary data is held in the same field as text.
		return GetMsg(nIndex).m_strText;
	}
	public final int GetMsgAppSpecificCode(int nIndex)
	{
		return GetMsg(nIndex).m_nAppSpecific;
	}
	public final void RemoveMsg(int nIndex)
	{
		m_arrayMsg.Remove(nIndex);
	}

	/********************************************************************
	The user list: every identifier this node knows, its own included
	********************************************************************/
	public final int GetUserCount()
	{
		return m_arrayUser.GetSize();
	}
	public final String GetUser(int nIndex)
	{
		// -1 gives this node's identifier, its name plus tree ID (e.g. "db@3."), which is just the
		// name while unconnected.
		if (nIndex == -1)
			return m_userName + m_strTreeID;
		Object objUser = m_arrayUser.GetAt(nIndex);
		return (objUser == null) ? "" : (String)objUser;
	}
	final boolean AddUser(String strUser)
	{
		synchronized (m_arrayUser)
		{
			// A duplicate is not added and returns false, which callers use to stop forwarding.
			if (m_arrayUser.Find(strUser) >= 0)
				return false;
			m_arrayUser.Add(strUser);
			return true;
		}
	}
	final boolean RemoveUser(String strUser)
	{
		synchronized (m_arrayUser)
		{
			return (m_arrayUser.Remove(m_arrayUser.Find(strUser)) >= 0);
		}
	}
}
