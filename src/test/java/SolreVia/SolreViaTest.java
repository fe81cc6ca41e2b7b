/*
 * Integration tests for the SolreVia dispatcher: providers register a service number with it, and
 * the messages that clients send it carrying that number as code reach that provider. Network
 * starts one dispatcher in security mode under a root and records its user identifier; some tests
 * start more dispatchers on other ports with their own settings. Provider logs a node in directly
 * at the dispatcher's port and registers it. Client and server commands are touch commands, so the
 * files they create show that they ran.
 */
package SolreVia;

import static ZenlaRix.XYTestNode.Connect;
import static ZenlaRix.XYTestNode.Ini;
import static ZenlaRix.XYTestNode.WaitFor;
import static org.junit.jupiter.api.Assertions.*;

import BeldeVo.XYConst;
import ZenlaRix.XYTestNode;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SolreViaTest
{
	/**
	 * The settings file, which the dispatcher rewrites with its defaults, and the dispatcher's
	 * user identifier.
	 */
	static String strIni, strDispatcher;
	static File fileClientCmd;

	// SolreVia on 31201 under the XYRoot stand-in on 31200, in security mode
	@BeforeAll
	static void Network() throws Exception
	{
		XYTestNode.Root(31200, true, "client", "client", "provider", "provider");
		// A name that does not exist yet; the file appears only when the client command runs.
		fileClientCmd = new File(File.createTempFile("xytest", ".cmd").getPath() + ".ran");
		strIni = Ini("RemotePort=31200", "LocalPort=31201", "ClientCmdCount=1",
			"ClientCmd_0=touch " + fileClientCmd.getPath());
		SolreVia_2.main(new String[] {strIni});
		XYTestNode objClient = Connect("client", 31201, 0, true);
		assertTrue(WaitFor(() -> objClient.FindUser("SolreVia") != null, 10));
		strDispatcher = objClient.FindUser("SolreVia");
	}

	/**
	 * Logs the node in at the dispatcher as "provider" and registers service nService, sent as
	 * text in the title.
	 */
	static XYTestNode Provider(XYTestNode objProvider, int nService)
	{
		objProvider.SetSecurityMode(true);
		objProvider.ConnectDirect("provider", "provider", "", 31201, 0, 0, 16);
		assertEquals("SolreViaOK", objProvider.Ask(strDispatcher, "" + nService, "", -2006000001, 10)[0]);
		return objProvider;
	}

	@Test
	void StartWritesTheDefaultsBackAndServesUnderXYRoot() throws Exception
	{
		String strSettings = new String(Files.readAllBytes(new File(strIni).toPath()));
		assertTrue(strSettings.contains("ServerCmdCount=0") && strSettings.contains("MaxClientCount=1000"));
		// The identifier is SolreVia@ followed by digits and a dot, the form a user under the root
		// gets.
		assertTrue(strDispatcher.matches("SolreVia@\\d+\\."));
	}

	@Test
	void ProvidersRegisterOnceWithANumber()
	{
		XYTestNode objProvider = Provider(new XYTestNode(), 5);
		// A second registration of 5 and a title that is not a number are both refused.
		assertEquals("SolreViaError", objProvider.Ask(strDispatcher, "5", "", -2006000001, 10)[0]);
		assertEquals("SolreViaError", objProvider.Ask(strDispatcher, "five", "", -2006000001, 10)[0]);
	}

	@Test
	void ProviderAnswersTheClientsTextAndBinaryMessagesDirectly()
	{
		// the provider answers with the sender it sees
		Provider(new XYTestNode()
		{
			public void TextMsgHandler(int nMsgID, int nSenderMsgID, byte[] byteFrom, byte[] byteTitle,
				byte[] byteText, int nCode)
			{
				// Replies only to code 7, with the sender it sees as the text, so the client
				// learns whom the provider saw.
				if (nCode == 7)
					ReplySyncTextMsg(nSenderMsgID, byteFrom, "answer".getBytes(), byteFrom, nCode);
			}
			public void BinaryMsgHandler(int nMsgID, int nSenderMsgID, byte[] byteFrom, int nCode)
			{
				ReplySyncBinaryMsg(nSenderMsgID, byteFrom, byteFrom, nCode);
			}
		}, 7);
		XYTestNode objClient = Connect("client", 31201, 0, true);
		// The provider sees the client's own identifier, not the dispatcher's, and the reply
		// reaches the client.
		assertArrayEquals(new String[] {"answer", objClient.GetUser(-1)}, objClient.Ask(strDispatcher, "", "question", 7, 10));
		int nID = objClient.SendSyncBinaryMsg(strDispatcher.getBytes(), "data".getBytes(), 7, 10);
		assertEquals(objClient.GetUser(-1), new String(objClient.GetMsgData(objClient.GetMsgIndexWithSenderMsgID(nID))));
	}

	@Test
	void UnreachableProviderIsDroppedAndClientCommandsRun()
	{
		// The provider registers 9 and then closes, so code 9 has no reachable provider; the send
		// still succeeds and the dispatcher runs ClientCmd_0.
		Provider(new XYTestNode(), 9).Close(XYConst.XYCloseAll);
		XYTestNode objClient = Connect("client", 31201, 0, true);
		assertTrue(objClient.SendTextMsg(strDispatcher.getBytes(), "".getBytes(), "".getBytes(), 9));
		assertTrue(WaitFor(() -> fileClientCmd.exists(), 10));
	}

	@Test
	void ClientsAreRefusedOrAdmittedByTheirAddress() throws Exception
	{
		SolreVia_2.main(new String[] {Ini("RemotePort=31200", "LocalPort=31202", "ExcludingClients=127.0.0.1")});
		SolreVia_2.main(new String[] {Ini("RemotePort=31200", "LocalPort=31203", "IncludingClients=127.0.0.2;127.0.0.1")});
		SolreVia_2.main(new String[] {Ini("RemotePort=31200", "LocalPort=31204", "IncludingClients=127.0.0.11")});
		// A refused login leaves the node's user identifier without an "@".
		assertFalse(Connect("client", 31202, 0, true).GetUser(-1).contains("@"));
		assertTrue(Connect("client", 31203, 0, true).GetUser(-1).contains("@"));
		assertFalse(Connect("client", 31204, 0, true).GetUser(-1).contains("@"));
	}

	@Test
	void XYRootChecksTheClientsCredentials()
	{
		assertTrue(Connect("client", 31201, 0, true).GetUser(-1).contains("@"));
		// An unknown user name and an empty password are both refused.
		assertFalse(Connect("stranger", 31201, 0, true).GetUser(-1).contains("@"));
		XYTestNode objEmpty = new XYTestNode();
		objEmpty.SetSecurityMode(true);
		assertFalse(objEmpty.ConnectDirect("client", "", "", 31201, 0, 0, 16));
	}

	@Test
	void LosingXYRootRunsTheServerCommands() throws Exception
	{
		// A node serving as root on 31205, without security, so the new dispatcher can lose it
		// when it closes.
		XYTestNode objRoot = Connect("XYRoot", 0, 31205, false);
		File fileServerCmd = new File(fileClientCmd.getPath() + ".server");
		SolreVia_2.main(new String[] {Ini("RemotePort=31205", "LocalPort=31206", "SecurityMode=false",
			"ServerCmdCount=1", "ServerCmd_0=touch " + fileServerCmd.getPath())});
		// Closing the root makes the dispatcher run ServerCmd_0.
		objRoot.Close(XYConst.XYCloseAll);
		assertTrue(WaitFor(() -> fileServerCmd.exists(), 10));
	}
}
