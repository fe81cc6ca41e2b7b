/*
 * Runs XYTester and XYStressTester as separate programs through XYTestNode.Start, each writing its
 * output to a file that the tests poll with WaitOutput. Network starts a root and two testers
 * under it, the first also serving a port where a third tester logs in; the tests then look for
 * the messages and broadcasts they print. The stress test builds its own tree of two servers in
 * this process.
 */
import static ZenlaRix.XYTestNode.Read;
import static ZenlaRix.XYTestNode.Root;
import static ZenlaRix.XYTestNode.Start;
import static ZenlaRix.XYTestNode.WaitOutput;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class XYTesterTest
{
	static File fileFirst, fileSecond, fileServed;

	// tester@1. listens on 31102 and serves tester@1.1.; tester@2. is its sibling under XYRoot
	@BeforeAll
	static void Network() throws Exception
	{
		Root(31100, true);
		fileFirst = Start("XYTester", "", "31100", "31102", "true");
		// Waiting for the first tester to connect makes it tester@1., so the second becomes
		// tester@2.
		assertTrue(WaitOutput(fileFirst, "Connected", 20));
		fileSecond = Start("XYTester", "", "31100", "0", "true");
		assertTrue(WaitOutput(fileSecond, "Connected", 20));
		fileServed = Start("XYTester", "", "31102", "0", "true");
	}

	@Test
	void TestersUnderOneServerExchangeMessagesAndBroadcasts()
	{
		// Each tester greets the other by identifier on the line after the sender line; Read
		// supplies the output as the failure message.
		assertTrue(WaitOutput(fileFirst, "Message from tester@2.\nHello, tester@1.", 20), Read(fileFirst));
		assertTrue(WaitOutput(fileFirst, "Broadcast from tester@2.", 20));
		assertTrue(WaitOutput(fileSecond, "Message from tester@1.\nHello, tester@2.", 20));
		assertTrue(WaitOutput(fileSecond, "Broadcast from tester@1.", 20));
	}

	@Test
	void TesterWithLocalPortServesAnotherTester()
	{
		assertTrue(WaitOutput(fileFirst, "User login: tester", 20));
		assertTrue(WaitOutput(fileFirst, "Message from tester@1.1.", 20));
		assertTrue(WaitOutput(fileServed, "Message from tester@1.\n", 20));
		// A broadcast from tester@2. reaches the tester served by tester@1.
		assertTrue(WaitOutput(fileServed, "Broadcast from tester@2.", 20), Read(fileServed));
	}

	@Test
	void StressTestersUnderTwoServersGetRepliesAndBroadcasts() throws Exception
	{
		Root(31110, true);
		for (int i = 1; i <= 2; i++)
		{
			// Two servers log in at the root on 31110, serving ports 31111 and 31112.
			XYStressTester objServer = new XYStressTester();
			objServer.SetSecurityMode(true);
			assertTrue(objServer.ConnectDirect("server" + i, "", "", 31110, 31110 + i, 10, 32));
		}
		File fileOne = Start("XYStressTester", "stress1", "stress1", "", "31111");
		File fileTwo = Start("XYStressTester", "stress2", "stress2", "", "31112");
		// Each stress tester answers the other's messages across the two servers, and broadcasts
		// reach it as well.
		assertTrue(WaitOutput(fileOne, "Text message from stress2@2.1., 1, Reply, This is a reply", 30), Read(fileOne));
		assertTrue(WaitOutput(fileOne, "Binary message from stress2@2.1., 1, This is a reply", 30));
		assertTrue(WaitOutput(fileOne, "Broadcast text message from stress2@2.1., 0, Test broadcast text message", 30));
		assertTrue(WaitOutput(fileOne, "Broadcast binary message from stress2@2.1., 0, Test broadcast binary message", 30));
		assertTrue(WaitOutput(fileTwo, "Text message from stress1@1.1., 1, Reply, This is a reply", 30));

		// With one argument fewer the stress tester reports invalid arguments.
		File fileWrong = Start("XYStressTester", "stress1", "stress1", "");
		assertTrue(WaitOutput(fileWrong, "Invalid arguments", 20), Read(fileWrong));
	}
}
