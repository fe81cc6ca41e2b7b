/*
 * Subclasses the messaging client so that its event callbacks reach page JavaScript. The applet
 * stores the page window and three function names, and each text or error event calls the named
 * function with the event's fields, with byte arrays turned into strings. Binary messages are
 * removed from the queue as they arrive, while text messages stay queued for the applet to
 * retrieve. A callback does nothing when no window or function name has been set, as is the case
 * after the applet's stop.
 */
import ZenlaRix.ZenlaRix;

import netscape.javascript.JSObject;

public class XYMsgrApplet extends ZenlaRix
{
	// JavaScript object
	JSObject m_jsObject;
	
	// Error handler
	String m_strErrorHandler;
		
	// Text message handler
	String m_strTextMsgHandler;
	
	// Text message broadcast handler
	String m_strTextMsgBroadcastHandler;
		
	public final void BinaryMsgBroadcastHandler(int msgID, int senderMsgID, byte[] sender, int appSpecificCode)
	{
		// Binary messages are not passed on and are discarded
		RemoveMsg(GetMsgIndex(msgID));
	}
	
	public final void BinaryMsgHandler(int msgID, int senderMsgID, byte[] sender, int appSpecificCode)
	{
		// Binary messages are not passed on and are discarded
		RemoveMsg(GetMsgIndex(msgID));
	}
	
	public final void ErrorHandler(int code, String message)
	{
		// Send event to JavaScript
		
		if (m_jsObject != null && m_strErrorHandler != null && m_strErrorHandler != "")
		{
			// The code is boxed because the JavaScript call takes an Object array.
			Object[] arguments = {new Integer(code), message};
		
			try
			{
				// Exceptions thrown by the page function are swallowed, so they do not propagate
				// back into the client's event dispatch.
				m_jsObject.call(m_strErrorHandler, arguments);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	public final void SetErrorHandler(String handler)
	{
		m_strErrorHandler = handler;
	}
	
	public final void SetJSObject(JSObject obj)
	{
		m_jsObject = obj;
	}
	
	public final void SetTextMsgBroadcastHandler(String handler)
	{
		m_strTextMsgBroadcastHandler = handler;
	}
	
	public final void SetTextMsgHandler(String handler)
	{
		m_strTextMsgHandler = handler;
	}
	
	public final void TextMsgBroadcastHandler(int msgID, int senderMsgID, byte[] sender, byte[] title, byte[] text, int appSpecificCode)
	{
		// Send event to JavaScript
		
		if (m_jsObject != null && m_strTextMsgBroadcastHandler != null && m_strTextMsgBroadcastHandler != "")
		{
			Object[] arguments = {new Integer(msgID), 
								  new Integer(senderMsgID),
								  new String(sender), 
								  new String(title),  
								  new String(text),
								  new Integer(appSpecificCode)};
		
			try
			{
				m_jsObject.call(m_strTextMsgBroadcastHandler, arguments);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	public final void TextMsgHandler(int msgID, int senderMsgID, byte[] sender, byte[] title, byte[] text, int appSpecificCode)
	{
		// Send event to JavaScript
		
		if (m_jsObject != null && m_strTextMsgHandler != null && m_strTextMsgHandler != "")
		{
			Object[] arguments = {new Integer(msgID), 
								  new Integer(senderMsgID),
								  new String(sender), 
								  new String(title),  
								  new String(text),
								  new Integer(appSpecificCode)};
		
			try
			{
				// The message is not removed here, so the page can fetch it afterwards through the
				// applet by index or sender ID.
				m_jsObject.call(m_strTextMsgHandler, arguments);
			}
			catch (Exception e)
			{
			}
		}
	}
}
