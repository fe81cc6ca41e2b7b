/*
 * Each test builds its own tree of XYTestNode instances on loopback ports in this JVM, with a
 * separate block of ports per test (3112x to 3115x) so their listeners do not collide, then polls
 * with WaitFor until the nodes report the expected messages, users or errors. The tests cover
 * scrambling on secured links, reconnecting after a root restarts, routing and refusal of
 * messages, dropped links and refused logins, and the XYCrypt.ConvertData round trip.
 */
package ZenlaRix;

import static ZenlaRix.XYTestNode.Connect;
import static ZenlaRix.XYTestNode.WaitFor;
import static org.junit.jupiter.api.Assertions.*;

import BeldeVo.XYConst;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

class ZenlaRixTest
{
	@Test
	void SecureLinksScrambleTheirDataAndRefuseAnUnsecuredPeer() throws Exception
	{
		Connect("XYRoot", 0, 31120, true);
		ByteArrayOutputStream objWire = new ByteArrayOutputStream();
		// The relay takes only one connection, because accept is called once; the sender's link to
		// the root on 31120 passes through it.
		ServerSocket objRelay = new ServerSocket(31121, 5, InetAddress.getLoopbackAddress());
		new Thread(() ->
		{
			try
			{
				// A null host makes the socket connect to the loopback address, where the root
				// listens.
				Socket sockIn = objRelay.accept(), sockOut = new Socket((String)null, 31120);
				// There is one pump per direction, and both copy into objWire, so it records the
				// traffic both ways, interleaved.
				Pump(sockIn.getInputStream(), sockOut.getOutputStream(), objWire);
				Pump(sockOut.getInputStream(), sockIn.getOutputStream(), objWire);
			}
			catch (Exception e)
			{
			}
		}).start();
		// Only the sender goes through the relay, so the message to the receiver is recorded on
		// the wire on its way up.
		XYTestNode objSender = Connect("sender", 31121, 0, true), objReceiver = Connect("receiver", 31120, 0, true);
		assertTrue(objSender.SendTextMsg(objReceiver.GetUser(-1).getBytes(), "Title".getBytes(),
			"SECRET-TEXT-1".getBytes(), 0));
		assertTrue(WaitFor(() -> objReceiver.GetMsgCount() == 1, 10));
		assertEquals("SECRET-TEXT-1", new String(objReceiver.GetMsgText(0)));
		assertEquals(objSender.GetUser(-1), new String(objReceiver.GetMsgSender(0)));
		// Neither the text nor the sender's name shows up in the recorded bytes, so both the
		// payload and the header of the message were scrambled.
		assertFalse(objWire.toString().contains("SECRET-TEXT-1"));
		assertFalse(objWire.toString().contains("sender"));

		Connect("XYRoot", 0, 31122, false);
		XYTestNode objSecure = Connect("secure", 31122, 0, true);
		// An identifier without '@' means that no place in the tree was assigned, so the secured
		// node was refused by the unsecured root.
		assertFalse(objSecure.GetUser(-1).contains("@"));
		assertTrue(objSecure.HasError(XYConst.nXYErrorSecurity));
	}

	static void Pump(InputStream in, OutputStream out, ByteArrayOutputStream objWire)
	{
		new Thread(() ->
		{
			try
			{
				byte[] byteData = new byte[4096];
				// The loop ends when read returns -1 at the end of the stream, and each chunk is
				// flushed at once so that small messages are not held back.
				for (int n; (n = in.read(byteData)) > 0; out.flush())
				{
					// Both pump threads write into the same objWire, and the lock keeps each chunk
					// whole.
					synchronized (objWire)
					{
						objWire.write(byteData, 0, n);
					}
					out.write(byteData, 0, n);
				}
			}
			catch (Exception e)
			{
			}
		}).start();
	}

	@Test
	void ClientWithReconnectDelayConnectsAgainAfterItsServerRestartsButNotAfterAShutdown() throws Exception
	{
		XYTestNode objRoot = Connect("XYRoot", 0, 31130, false);
		XYTestNode objClient = Connect("client", 31130, 0, false);
		objClient.SetReconnectDelay(1);
		objRoot.Close(XYConst.XYCloseAll);
		assertTrue(WaitFor(() -> objClient.HasError(XYConst.nXYErrorServerClosed), 10));
		XYTestNode objRestarted = Connect("XYRoot", 0, 31130, false);
		// On the restarted root, the client takes the first child place again, "client@1.". The 30
		// seconds leave room for several retries.
		assertTrue(WaitFor(() -> objClient.GetUser(-1).equals("client@1."), 30));
		objRestarted.Shutdown(1);
		// After a shutdown, the identifier falls back to the bare name, and the wait that follows
		// shows that no reconnection is made.
		assertTrue(WaitFor(() -> objClient.GetUser(-1).equals("client"), 10));
		Thread.sleep(3000);
		assertEquals("client", objClient.GetUser(-1));
	}

	@Test
	void MessagesAreRoutedDownUpOrRefused()
	{
		XYTestNode objRoot = Connect("XYRoot", 0, 31140, false);
		XYTestNode objServer = Connect("server", 31140, 31141, false);
		XYTestNode objChild = Connect("child", 31141, 0, false);
		XYTestNode objOther = Connect("other", 31140, 0, false);
		// Places follow the order of connection: server is 1 under the root, other is 2, and child
		// is 1 under server.
		assertEquals("child@1.1.", objChild.GetUser(-1));
		// The four users are the root, server, child and other.
		assertTrue(WaitFor(() -> objOther.GetUserCount() == 4, 10));

		assertTrue(objServer.SendTextMsg("child@1.1.".getBytes(), "down".getBytes(), "".getBytes(), 0));
		// The message travels up from child through server to the root, then down to other.
		assertTrue(objChild.SendTextMsg("other@2.".getBytes(), "up".getBytes(), "".getBytes(), 0));
		assertTrue(WaitFor(() -> objChild.GetMsgCount() == 1 && objOther.GetMsgCount() == 1, 10));
		assertEquals("child@1.1.", new String(objOther.GetMsgSender(0)));

		// A destination under the sender's own branch that has no user is refused at once, and so
		// is an unknown top-level place at the root.
		assertFalse(objServer.SendTextMsg("nobody@1.9.".getBytes(), "".getBytes(), "".getBytes(), 0));
		assertFalse(objRoot.SendTextMsg("nobody@9.".getBytes(), "".getBytes(), "".getBytes(), 0));
		assertTrue(objRoot.HasError(XYConst.nXYInvalidMsgDestination));

		// other's TextMsgHandler never replies, so the synchronous send gives -1 after its timeout
		// of 1 and records the timeout error.
		assertEquals(-1, objServer.SendSyncTextMsg("other@2.".getBytes(), "".getBytes(), "".getBytes(), 0, 1));
		assertTrue(objServer.HasError(XYConst.nXYSyncTextMsgTimeout));
	}

	@Test
	void DroppedLinksTakeTheirUsersAlongAndRefusedLoginsFail() throws Exception
	{
		// Connect uses the user name as the password, so this handler closes the link of the user
		// named intruder.
		XYTestNode objRoot = new XYTestNode()
		{
			public void LoginMsgHandler(int nClientID, byte[] byteUser, byte[] bytePassword)
			{
				if (new String(bytePassword).equals("intruder"))
					Close(nClientID);
			}
		};
		// The root is built by hand so that the overridden handler is in place before it listens.
		objRoot.ConnectDirect("XYRoot", "", "", 0, 31150, 100, 16);
		XYTestNode objServer = Connect("server", 31150, 31151, false);
		Connect("child", 31151, 0, false);
		XYTestNode objOther = Connect("other", 31150, 0, false);
		assertTrue(WaitFor(() -> objOther.FindUser("child") != null, 10));
		objServer.Close(XYConst.XYCloseAll);
		// Closing server drops both server and child from other's list, which leaves the root and
		// other.
		assertTrue(WaitFor(() -> objOther.GetUserCount() == 2, 10));
		assertNull(objOther.FindUser("server"));

		assertFalse(Connect("intruder", 31150, 0, false).GetUser(-1).contains("@"));

		Socket sock = objRoot.m_tableSock.get(2).m_sock;
		// Close is checked on a link that can no longer be written to; the assertion needs the
		// socket to be closed anyway.
		sock.shutdownOutput();		// the link can no longer be written to
		objRoot.Close(2);
		assertTrue(sock.isClosed());
	}

	@Test
	void ConvertDataGivesTheDataBack()
	{
		// The fixed seed makes every run use the same lengths 0 to 299 and keys of 10 to 40 bytes.
		Random random = new Random(7);
		for (int nLength = 0; nLength < 300; nLength++)
		{
			byte[] byteData = new byte[nLength], byteKey = new byte[10 + random.nextInt(31)];
			random.nextBytes(byteData);
			random.nextBytes(byteKey);
			byte[] byteCopy = byteData.clone();
			new XYCrypt().ConvertData(byteCopy, byteKey, true);
			if (nLength > 8)
				assertFalse(Arrays.equals(byteData, byteCopy));
			new XYCrypt().ConvertData(byteCopy, byteKey, false);
			assertArrayEquals(byteData, byteCopy, "length " + nLength);
		}
	}
}
