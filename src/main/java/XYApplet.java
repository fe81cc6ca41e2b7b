/*
 * Exposes a messaging client to page JavaScript as an applet: init reads applet parameters, hands
 * the page window and handler names to the shared XYMsgrApplet, and connects unless that client
 * already reports a user identifier containing '@'. The public methods turn page strings into the
 * byte arrays the client takes, and they substitute empty bytes for null. Received text messages
 * stay queued in the shared client until RetrieveMsg or ClearAllMsg removes them. RetrieveMsg
 * turns a message into tagged text that ExtractItem can read back. stop detaches the page window
 * and handler names so that later events are not forwarded.
 */
import BeldeVo.XYTextCarrier;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Label;

import netscape.javascript.JSObject;

public class XYApplet extends Applet
{
	// Shared by all applet instances so an existing connection is reused
	static XYMsgrApplet m_zenlarix = new XYMsgrApplet();
	
	Label m_xyLabel = new Label();
	
	public final void BroadcastTextMsg(String title, String text, boolean force, int appSpecificCode)
	{
		m_zenlarix.BroadcastTextMsg((title == null) ? "".getBytes() : title.getBytes(), 
									   (text == null) ? "".getBytes() : text.getBytes(), force, appSpecificCode);
	}

	public final void ClearAllMsg()
	{
		// Walks from the last index down to 0, so if removing an entry shifts the ones after it,
		// no index still to visit is disturbed; an empty queue gives a start of -1 and the loop
		// does not run.
		for (int index = m_zenlarix.GetMsgCount() - 1; index >= 0; index--)
			m_zenlarix.RemoveMsg(index);
	}
	
	public final boolean Connect(String userName, String password, String server, int port, boolean securityMode)
	{
		m_zenlarix.SetSecurityMode(securityMode);
		
		return m_zenlarix.ConnectDirect(userName, password, server, port, 0, 0, 16);
	}
	
	public static final String ExtractItem(String item, String text)
	{
		// Pairs with RetrieveMsg, which quotes title and text: the extracted item's bytes go
		// through UnQuote before becoming a String.
		return new String(XYTextCarrier.UnQuote(XYTextCarrier.ExtractItem(item, text).getBytes()));
	}
	
	public static final int FindItem(String item, String text, int start)
	{
		// Returns -1 for a start outside the text; otherwise the offset of the opening tag is
		// counted from start, not from the beginning of text, e.g. a tag at position 40 searched
		// from 10 gives 30.
		if (start < 0 || start >= text.length()) return -1;
		
		return text.substring(start).indexOf("<" + item + ">");
	}
	
	public final int GetMsgCount()
	{
		return m_zenlarix.GetMsgCount();
	}
	
	public final String GetMsgTextWithSenderMsgID(int senderMsgID)
	{
		// The sender message ID is first mapped to the current queue index, and the message is not
		// removed.
		return new String(m_zenlarix.GetMsgText(m_zenlarix.GetMsgIndexWithSenderMsgID(senderMsgID)));
	}
	
	public final String GetMsgTitleWithSenderMsgID(int senderMsgID)
	{
		return new String(m_zenlarix.GetMsgTitle(m_zenlarix.GetMsgIndexWithSenderMsgID(senderMsgID)));
	}
	
	public String GetUserIdentifier()
	{
		// Index -1 asks the client for its own user identifier rather than a listed user, which
		// init also relies on.
		return m_zenlarix.GetUser(-1);
	}
	
	public final String RetrieveMsg(int index)
	{
        // Sender and app-specific code go in unquoted while title and text are quoted, so only
        // those two need UnQuote when read back through ExtractItem.
        String msg = "<XYMsg>" + 
                     "<XYSender>" + new String(m_zenlarix.GetMsgSender(index)) + "</XYSender>" +
                     "<XYTitle>" + new String(XYTextCarrier.Quote(m_zenlarix.GetMsgTitle(index))) + "</XYTitle>" +
                     "<XYText>" + new String(XYTextCarrier.Quote(m_zenlarix.GetMsgText(index))) + "</XYText>" +
                     "<XYAppSpecific>" + m_zenlarix.GetMsgAppSpecificCode(index) + "</XYAppSpecific>" +
                     "</XYMsg>";
                     
        // Retrieval consumes the message, so its sender ID can no longer be looked up, and the
        // indices of later messages may change.
        m_zenlarix.RemoveMsg(index);
        
        return msg;
	}
	
	public final String RetrieveMsgWithSenderMsgID(int senderMsgID)
	{
		return RetrieveMsg(m_zenlarix.GetMsgIndexWithSenderMsgID(senderMsgID));
	}
	
	public final int SendSyncTextMsg(String to, String title, String text, int appSpecificCode, int timeoutSeconds)
	{
		// The current time masked to 31 bits gives a non-negative ID that cannot be mistaken for
		// the -1 failure value; two calls within the same millisecond get the same ID.
		int senderMsgID = (int)(System.currentTimeMillis() & 0x7FFFFFFF);
		
		// A false return from the client ends the call at once with -1, without waiting.
		if (!m_zenlarix.ReplySyncTextMsg(senderMsgID, 
											(to == null) ? "".getBytes() : to.getBytes(), 
								  			(title == null) ? "".getBytes() : title.getBytes(), 
								  			(text == null) ? "".getBytes() : text.getBytes(),
								  			appSpecificCode))
			return -1;

		long startTime = System.currentTimeMillis();

		// The body runs at least once, so a timeout of 0 still sleeps 25 ms and checks once; a
		// 2-second timeout polls roughly 80 times.
		do
		{
			try
			{
				Thread.sleep(25);
			}
			catch (Exception e)
			{
			}
			
			// Success means a queued message carrying this sender ID has arrived; it stays queued
			// for RetrieveMsgWithSenderMsgID or the GetMsg...WithSenderMsgID methods.
			if (m_zenlarix.GetMsgIndexWithSenderMsgID(senderMsgID) >= 0)
				return senderMsgID;
		} while (System.currentTimeMillis() - startTime < 1000 * timeoutSeconds);
			
		return -1;
	}
	
	public final boolean SendTextMsg(String to, String title, String text, int appSpecificCode)
	{	
		return m_zenlarix.SendTextMsg((to == null) ? "".getBytes() : to.getBytes(),
			  							 (title == null) ? "".getBytes() : title.getBytes(),
			  							 (text == null) ? "".getBytes() : text.getBytes(),
			  							 appSpecificCode);
	}
	
	public final void SetText(String text)
	{
		// Null clears the label instead of being passed to setText.
		m_xyLabel.setText((text == null) ? "" : text);
	}
	
	public String[][] getParameterInfo()
	{
		String[][] pinfo = {
			{ "UserName", "String",  "User Name" },
			{ "Password", "String",  "Password" },
			{ "Server",   "String",  "Server" },
			{ "ServerPort", "String", "Server Port" },
			{ "SecurityMode", "String", "Security Mode" },
			{ "ErrorHandler", "String", "Error Handler" },
			{ "TextMsgHandler", "String", "Text Message Handler" },
			{ "TextMsgBroadcastHandler", "String", "Text Message Broadcast Handler" },
		};
		
		return pinfo;
	}
	
	public void init()
	{
		setBackground(Color.blue);
		setForeground(Color.yellow);
		
		setLayout(new BorderLayout());
		add("North", m_xyLabel);
		
		m_xyLabel.setBackground(Color.blue);
		m_xyLabel.setForeground(Color.yellow);
		
		// Missing string parameters become empty strings and missing numeric ones become 0 before
		// being passed on.
		String userName = getParameter("UserName");
		if (userName == null) userName = "";
		
		String password = getParameter("Password");
		if (password == null) password = "";
		
		String server = getParameter("Server");
		if (server == null) server = "";
		
		String serverPort = getParameter("ServerPort");
		int port = (serverPort == null) ? 0 : Integer.parseInt(serverPort);

		String secMode = getParameter("SecurityMode");
		// Any nonzero value turns security mode on, since Connect receives securityMode != 0.
		int securityMode = (secMode == null) ? 0 : Integer.parseInt(secMode);
		
		String errorHandler = getParameter("ErrorHandler");
		if (errorHandler == null) errorHandler = "";
		
		String textMsgHandler = getParameter("TextMsgHandler");
		if (textMsgHandler == null) textMsgHandler = "";
		
		String textMsgBroadcastHandler = getParameter("TextMsgBroadcastHandler");
		if (textMsgBroadcastHandler == null) textMsgBroadcastHandler = "";
		
		// The window and handler names are set before any connect attempt, so the shared client
		// has them from its first event on.
		try
		{
			// Set reconnect delay
			m_zenlarix.SetReconnectDelay(10);
			
			// Set JavaScript object for event handling
			m_zenlarix.SetJSObject(JSObject.getWindow(this));
		
			// Set error handler for event
			m_zenlarix.SetErrorHandler(errorHandler);
			
			// Set text message handler for event
			m_zenlarix.SetTextMsgHandler(textMsgHandler);
			
			// Set text message broadcast handler for event
			m_zenlarix.SetTextMsgBroadcastHandler(textMsgBroadcastHandler);
			
			// A user identifier containing '@' means the application is already connected to XYSystem
			if (m_zenlarix.GetUser(-1).indexOf("@") < 0)
			{
				// Connect to XYSystem
				if (Connect(userName, password, server, port, securityMode != 0))
					m_xyLabel.setText("Connected to XYSystem as " + m_zenlarix.GetUser(-1));
				else
					m_xyLabel.setText("Failed to connect to XYSystem as " + userName);
			}
			else
				m_xyLabel.setText("Already connected to XYSystem");
		}
		catch (Exception e)
		{ 
			// Any exception from wiring or connecting, including a page window that cannot be
			// obtained, is shown in the label rather than thrown from init.
			m_xyLabel.setText("Failed to initialize: " + e.getMessage()); 
		}
	}
	
	public void stop()
	{
		// Only the page links are cleared; the shared client keeps its connection and queue, which
		// a later init detects through the '@' in the user identifier.
		try
		{
			// Clear all properties
			
			m_zenlarix.SetJSObject(null);
			m_zenlarix.SetErrorHandler(null);
			m_zenlarix.SetTextMsgHandler(null);
			m_zenlarix.SetTextMsgBroadcastHandler(null);
		}
		catch (Exception e)
		{ 
		}
	}
}
