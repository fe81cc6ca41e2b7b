/*
 * Tests XYApplet through XYAppletHost, which hands it page parameters and writes each page
 * function call to standard output. Standard output goes to a buffer for the whole class, and
 * Printed waits until a call's text appears in it. The tests run in the stated order and share one
 * applet and one peer node: the first test connects the applet, the later ones exchange messages
 * with the peer, and the last stops the applet.
 */
import static ZenlaRix.XYTestNode.Connect;
import static ZenlaRix.XYTestNode.WaitFor;
import static org.junit.jupiter.api.Assertions.*;

import ZenlaRix.XYTestNode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// The applet on its stand-in page host; the page functions print their calls
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class XYAppletTest
{
	/**
	 * Kept so that Restore can put standard output back after all tests.
	 */
	static PrintStream outSaved = System.out;
	/**
	 * Collects everything printed, so the checks search the whole history, not only new output.
	 */
	static ByteArrayOutputStream outPage = new ByteArrayOutputStream();
	static XYApplet applet;
	static XYTestNode objPeer;
	static String strApplet;

	@BeforeAll
	static void Network() throws Exception
	{
		// Autoflush, so each printed call reaches the buffer at once.
		System.setOut(new PrintStream(outPage, true));
		XYTestNode.Root(31500, true, "applet", "applet");
		// the peer answers code 5 with "Re: " and the title
		objPeer = new XYTestNode()
		{
			public void TextMsgHandler(int nMsgID, int nSenderMsgID, byte[] byteFrom, byte[] byteTitle,
				byte[] byteText, int nCode)
			{
				if (nCode == 5)
					ReplySyncTextMsg(nSenderMsgID, byteFrom, ("Re: " + new String(byteTitle)).getBytes(), byteText, 5);
			}
		};
		objPeer.SetSecurityMode(true);
		objPeer.ConnectDirect("peer", "peer", "", 31500, 0, 0, 16);
	}

	@AfterAll
	static void Restore()
	{
		System.setOut(outSaved);
	}

	static XYAppletHost Host(int nPort)
	{
		// The user name and password match those given to the root; the handler parameters name
		// the page functions for errors, text messages and broadcasts.
		return new XYAppletHost(new String[] {"UserName=applet", "Password=applet", "Server=",
			"ServerPort=" + nPort, "SecurityMode=1", "ErrorHandler=onError", "TextMsgHandler=onText",
			"TextMsgBroadcastHandler=onBroadcast"});
	}
	static boolean Printed(String strText)
	{
		// Waits up to 10 for the text to appear anywhere in the printed output.
		return WaitFor(() -> outPage.toString().contains(strText), 10);
	}

	@Test
	@Order(1)
	void InitConnectsOnceForAllApplets()
	{
		// No root listens on 31509, so the connection fails, the label says so and onError is
		// called with code 1.
		assertEquals("Failed to connect to XYSystem as applet", Host(31509).m_applet.m_xyLabel.getText());
		assertTrue(Printed("onError(1, "));
		applet = Host(31500).m_applet;
		strApplet = applet.GetUserIdentifier();
		assertEquals("Connected to XYSystem as " + strApplet, applet.m_xyLabel.getText());
		assertTrue(strApplet.startsWith("applet@"));
		// A second host finds the connection already made, so all applets share one connection.
		assertEquals("Already connected to XYSystem", Host(31500).m_applet.m_xyLabel.getText());
	}

	@Test
	@Order(2)
	void MessagesBroadcastsAndErrorsCallThePageFunctions()
	{
		objPeer.SendTextMsg(strApplet.getBytes(), "Title".getBytes(), "Text".getBytes(), 3);
		// The call is matched from the sender on, since its first argument is not known here.
		assertTrue(Printed(", " + objPeer.GetUser(-1) + ", Title, Text, 3)"));
		assertTrue(outPage.toString().contains("onText("));
		objPeer.BroadcastTextMsg("News".getBytes(), "All".getBytes(), true, 4);
		assertTrue(Printed(", " + objPeer.GetUser(-1) + ", News, All, 4)"));
		assertTrue(outPage.toString().contains("onBroadcast("));
		// Sending to an unknown user fails and calls onError with code 14.
		assertFalse(applet.SendTextMsg("nobody", "", "", 0));
		assertTrue(Printed("onError(14, "));
	}

	@Test
	@Order(3)
	void SendsReachAnotherUserAndSyncRepliesAreRead()
	{
		int nCount = objPeer.GetMsgCount();
		// A null text is accepted for both the message and the broadcast, and the peer receives
		// both.
		assertTrue(applet.SendTextMsg(objPeer.GetUser(-1), "Hi", null, 0));
		applet.BroadcastTextMsg("Hello all", null, true, 0);
		assertTrue(WaitFor(() -> objPeer.GetMsgCount() == nCount + 2, 10));
		int nID = applet.SendSyncTextMsg(objPeer.GetUser(-1), "Question", "Q<1>", 5, 10);
		assertTrue(nID >= 0);
		// The sync send waits up to 10 and returns the ID under which the reply's title and text
		// are read.
		assertEquals("Re: Question", applet.GetMsgTitleWithSenderMsgID(nID));
		assertEquals("Q<1>", applet.GetMsgTextWithSenderMsgID(nID));
		// Retrieving gives the reply as XYMsg text and removes it, so the title read afterwards is
		// empty.
		String strMsg = applet.RetrieveMsgWithSenderMsgID(nID);
		assertEquals("Q<1>", XYApplet.ExtractItem("XYText", strMsg));
		assertEquals(objPeer.GetUser(-1), XYApplet.ExtractItem("XYSender", strMsg));
		assertEquals("", applet.GetMsgTitleWithSenderMsgID(nID));
	}

	@Test
	@Order(4)
	void MessageListIsReadCountedAndCleared()
	{
		applet.ClearAllMsg();
		objPeer.SendTextMsg(strApplet.getBytes(), "one/1".getBytes(), "".getBytes(), 0);
		objPeer.SendTextMsg(strApplet.getBytes(), "two".getBytes(), "".getBytes(), 0);
		assertTrue(WaitFor(() -> applet.GetMsgCount() == 2, 10));
		String strMsg = applet.RetrieveMsg(0);
		// Retrieving removes the message; in the XYMsg text the slash in the title is written with
		// a backslash, and ExtractItem turns it back.
		assertTrue(strMsg.startsWith("<XYMsg><XYSender>" + objPeer.GetUser(-1) + "</XYSender><XYTitle>one\\/1</XYTitle>"));
		assertEquals("one/1", XYApplet.ExtractItem("XYTitle", strMsg));
		assertEquals(1, applet.GetMsgCount());
		applet.ClearAllMsg();
		assertEquals(0, applet.GetMsgCount());
		// From position 2 FindItem answers 0, and from 5, the end of the text, -1.
		assertEquals(0, XYApplet.FindItem("x", "ab<x>", 2));
		assertEquals(-1, XYApplet.FindItem("x", "ab<x>", 5));
		applet.SetText("Page text");
		assertEquals("Page text", applet.m_xyLabel.getText());
	}

	@Test
	@Order(5)
	void StopDetachesThePage()
	{
		// After stop the applet still receives messages, but the page functions are no longer
		// called.
		applet.stop();
		int nLength = outPage.toString().length();
		objPeer.SendTextMsg(strApplet.getBytes(), "Late".getBytes(), "".getBytes(), 0);
		assertTrue(WaitFor(() -> applet.GetMsgCount() == 1, 10));
		// Only output printed after stop is searched, with a wait of 3.
		assertFalse(WaitFor(() -> outPage.toString().substring(nLength).contains(", Late, "), 3));
	}
}
