/*
 * Integration tests for the DraneRo file server, its replica mode and DraneRoDaemon, on a test
 * network built with XYTestNode. Network starts once a root, a main server with an empty
 * directory, a replica whose directory holds a stale file, and a client that addresses both
 * servers by the identifiers it looks up. Each test sends requests as titled text messages with
 * app-specific codes and reads the reply pair of status word and text, then checks the directories
 * on disk directly. Content is sent and answered in ReplaceNull form, so zero bytes pass through
 * the message text.
 */
package DraneRo;

import static ZenlaRix.XYTestNode.Connect;
import static ZenlaRix.XYTestNode.Ini;
import static ZenlaRix.XYTestNode.WaitFor;
import static org.junit.jupiter.api.Assertions.*;

import BeldeVo.XYTextCarrier;
import ZenlaRix.XYTestNode;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DraneRoTest
{
	/**
	 * Base directories of the two servers, checked on disk after the requests.
	 */
	static File dirMain, dirReplica;
	static XYTestNode objClient;
	/**
	 * Full user identifiers looked up through the root, used as message targets.
	 */
	static String strMain, strReplica;

	// the main server DraneRo listens on 31301, the replica on 31302, both under XYRoot on 31300
	@BeforeAll
	static void Network() throws Exception
	{
		// The root runs in security mode and is given the names and passwords that the client and
		// the daemon log in with.
		XYTestNode.Root(31300, true, "client", "client", "DraneRoDaemon", "DraneRoDaemon");
		dirMain = Files.createTempDirectory("xytest").toFile();
		dirReplica = Files.createTempDirectory("xytest").toFile();
		// A stale file in the replica's directory; DeleteAll=true must clear it at startup, as the
		// replica test checks.
		new File(dirReplica, "old/stale.txt").getParentFile().mkdirs();
		Files.write(new File(dirReplica, "old/stale.txt").toPath(), "stale".getBytes());
		// main returns once the server has started, so both servers keep running for all the
		// tests.
		DraneRo_2.main(new String[] {Ini("BaseDir=" + dirMain, "RemotePort=31300", "LocalPort=31301")});
		// The replica logs in as Replica and names DraneRo as the main server it works with.
		DraneRo_2.main(new String[] {Ini("BaseDir=" + dirReplica, "RemotePort=31300", "LocalPort=31302",
			"UserID=Replica", "MainServerUserID=DraneRo", "DeleteAll=true")});
		objClient = Connect("client", 31300, 0, true);
		// Replica starts last and cannot run without its main server, so once it is found both
		// identifiers can be read.
		assertTrue(WaitFor(() -> objClient.FindUser("Replica") != null, 10));
		strMain = objClient.FindUser("DraneRo");
		strReplica = objClient.FindUser("Replica");
	}

	static String[] Ask(String strServer, String strTitle, String strText, int nCode)
	{
		// A synchronous request with a wait of 20; the reply comes back as a status word and a
		// text.
		return objClient.Ask(strServer, strTitle, strText, nCode, 20);
	}
	static String Stored(String strData)
	{
		// Turns data into the form the servers take in and answer with, zero bytes replaced.
		return new String(XYTextCarrier.ReplaceNull(strData.getBytes()));
	}
	static String Read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	void MainServerCreatesUpdatesListsReadsAndDeletesFiles() throws Exception
	{
		File file = new File(dirMain, "docs/a.bin");
		// The request with code -2004000004 creates the file, and the file on disk holds the
		// original bytes, with the zero byte and the backslash restored.
		assertArrayEquals(new String[] {"DraneRoOK", ""}, Ask(strMain, "docs/a.bin", Stored("a\0b\\c"), -2004000004));
		assertEquals("a\0b\\c", Read(file));
		// Creating an existing file is refused, and the message names its path.
		assertArrayEquals(new String[] {"DraneRoError", "docs/a.bin already exists."},
			Ask(strMain, "docs/a.bin", Stored("x"), -2004000004));
		// After the update with -2004000005, the client receives a message carrying -2004000006,
		// the code the delete request also uses, titled with the file's path.
		assertArrayEquals(new String[] {"DraneRoOK", ""}, Ask(strMain, "docs/a.bin", Stored("new\0"), -2004000005));
		assertEquals("new\0", Read(file));
		assertTrue(WaitFor(() -> objClient.GetMsgCount() > 0 &&
			objClient.GetMsgAppSpecificCode(0) == -2004000006, 10));
		assertEquals("docs/a.bin", new String(objClient.GetMsgTitle(0)));
		// Removing the message leaves the client's message list clear for the later waits.
		objClient.RemoveMsg(0);

		// Code -2004000001 lists a directory: its files come as File0 and so on, and the empty
		// title lists the base directory with Directory entries.
		assertEquals("<DraneRoData><File0>a.bin</File0></DraneRoData>", Ask(strMain, "docs", "", -2004000001)[1]);
		assertTrue(Ask(strMain, "", "", -2004000001)[1].contains("<Directory0>docs</Directory0>"));
		assertArrayEquals(new String[] {"DraneRoOK", Stored("new\0")}, Ask(strMain, "docs/a.bin", "", -2004000003));
		assertEquals("DraneRoOK", Ask(strMain, "docs/a.bin", "", -2004000002)[0]);
		// The request with -2004000006 removes the file from disk.
		assertArrayEquals(new String[] {"DraneRoOK", ""}, Ask(strMain, "docs/a.bin", "", -2004000006));
		assertFalse(file.exists());

		// This file and the server's directory are both made in the system temp directory, so
		// "../" plus its name, taken from BaseDir, names this file.
		File fileOutside = File.createTempFile("xytest", ".txt");
		String strOutside = "../" + fileOutside.getName();
		// Deleting or creating a path outside BaseDir is refused, and nothing changes on disk.
		assertEquals("DraneRoError", Ask(strMain, strOutside, "", -2004000006)[0]);
		assertTrue(fileOutside.exists());
		assertEquals("DraneRoError", Ask(strMain, strOutside + ".new", Stored("x"), -2004000004)[0]);
		assertFalse(new File(fileOutside.getPath() + ".new").exists());
	}

	@Test
	void MainServerRefusesALoginWithoutPassword()
	{
		XYTestNode objEmpty = new XYTestNode();
		objEmpty.SetSecurityMode(true);
		// Logging in straight at the main server's port with an empty password fails.
		assertFalse(objEmpty.ConnectDirect("client", "", "", 31301, 0, 0, 16));
	}

	@Test
	void ReplicaPassesOnCachesAndDropsCachedCopies() throws Exception
	{
		// DeleteAll=true cleared the stale directory at startup.
		assertFalse(new File(dirReplica, "old").exists());
		// The replica refuses create and update requests itself, and nothing reaches the main
		// server.
		assertEquals("DraneRoError", Ask(strReplica, "r.txt", "x", -2004000004)[0]);
		assertEquals("DraneRoError", Ask(strReplica, "r.txt", "x", -2004000005)[0]);
		assertFalse(new File(dirMain, "r.txt").exists());

		Ask(strMain, "r.txt", "first", -2004000004);
		// A listing sent to the replica is answered with the main server as sender, so the replica
		// passes it on.
		int nID = objClient.SendSyncTextMsg(strReplica.getBytes(), "".getBytes(), "".getBytes(), -2004000001, 20);
		int nIndex = objClient.GetMsgIndexWithSenderMsgID(nID);
		assertEquals(strMain, new String(objClient.GetMsgSender(nIndex)));
		assertTrue(new String(objClient.GetMsgText(nIndex)).contains("<File0>r.txt</File0>"));
		objClient.RemoveMsg(nIndex);

		// The first read through the replica fetches the file and keeps a copy in the replica's
		// own directory.
		assertArrayEquals(new String[] {"DraneRoOK", "first"}, Ask(strReplica, "r.txt", "", -2004000003));
		// Changing the main server's file on disk shows that the replica answers from its copy.
		Files.write(new File(dirMain, "r.txt").toPath(), "changed".getBytes());
		assertEquals("first", Ask(strReplica, "r.txt", "", -2004000003)[1]);
		// An update through the main server makes the replica delete its copy, and the next read
		// then fetches the new content.
		Ask(strMain, "r.txt", "second", -2004000005);
		assertTrue(WaitFor(() -> !new File(dirReplica, "r.txt").exists(), 10));
		assertEquals("second", Ask(strReplica, "r.txt", "", -2004000003)[1]);
	}

	@Test
	void ReplicaWithoutMainServerStops() throws Exception
	{
		// With no user of the main server's ID under the root, main throws instead of starting.
		RuntimeException e = assertThrows(RuntimeException.class, () -> DraneRo_2.main(new String[] {
			Ini("BaseDir=" + dirReplica, "RemotePort=31300", "LocalPort=31303", "UserID=Lost", "MainServerUserID=NoMain")}));
		assertEquals("Main server not found.", e.getMessage());
	}

	@Test
	void DaemonSendsTheInputFilesToTheMainServer() throws Exception
	{
		File dirInput = Files.createTempDirectory("xytest").toFile();
		new File(dirInput, "in").mkdir();
		// The input holds a zero byte, which must arrive unchanged.
		Files.write(new File(dirInput, "in/d.txt").toPath(), "daemon\0data".getBytes());
		// the main server cannot store a file under "in/blocked", which is a file there
		new File(dirMain, "in").mkdir();
		Files.write(new File(dirMain, "in/blocked").toPath(), "".getBytes());
		// The input side has a directory where the main server has a file, so e.txt cannot be
		// stored and must stay in the input.
		new File(dirInput, "in/blocked").mkdir();
		Files.write(new File(dirInput, "in/blocked/e.txt").toPath(), "kept".getBytes());
		// The daemon connects straight to the main server's port 31301 rather than to the root.
		String strIni = Ini("InputDir=" + dirInput, "MainServerUserID=DraneRo", "RemotePort=31301", "Pause=1");
		// main runs on a daemon thread so that the test goes on meanwhile; any exception it throws
		// is ignored.
		Thread thread = new Thread(() ->
		{
			try
			{
				DraneRoDaemon.main(new String[] {strIni});
			}
			catch (Exception e)
			{
			}
		});
		thread.setDaemon(true);
		thread.start();
		// A file is deleted from the input directory once the main server has stored it.
		assertTrue(WaitFor(() -> !new File(dirInput, "in/d.txt").exists(), 20));
		assertEquals("daemon\0data", Read(new File(dirMain, "in/d.txt")));
		// Gives the daemon time to try the blocked file, which must still be there afterwards.
		Thread.sleep(3000);
		assertTrue(new File(dirInput, "in/blocked/e.txt").exists());
	}

	@Test
	void DaemonWithoutMainServerStopsAndLeavesTheNetwork() throws Exception
	{
		String strIni = Ini("InputDir=" + Files.createTempDirectory("xytest"), "UserID=LostDaemon",
			"MainServerUserID=NoMain", "RemotePort=31300");
		// The daemon also stops when its main server cannot be found.
		RuntimeException e = assertThrows(RuntimeException.class, () -> DraneRoDaemon.main(new String[] {strIni}));
		assertEquals("Main server not found.", e.getMessage());
		// After a pause the daemon's user is gone from the root, so the daemon left the network.
		Thread.sleep(2000);
		assertNull(objClient.FindUser("LostDaemon"));
	}
}
