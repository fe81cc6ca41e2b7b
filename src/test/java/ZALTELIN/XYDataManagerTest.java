/*
 * Tests XYDataManager, which runs the SQL in message titles against an in-memory H2 database and
 * answers with XY_DBOK or XY_DBFAIL. Gateway starts it under a root without security, connects two
 * clients and creates the ITEM table that all tests share. The message text names a transaction,
 * and the codes used here run queries and updates and open, commit and roll back transactions.
 */
package ZALTELIN;

import static ZenlaRix.XYTestNode.Connect;
import static ZenlaRix.XYTestNode.WaitFor;
import static org.junit.jupiter.api.Assertions.*;

import ZenlaRix.XYTestNode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class XYDataManagerTest
{
	static XYTestNode objClient, objOther;
	static String strGateway;

	@BeforeAll
	static void Gateway() throws Exception
	{
		XYTestNode.Root(31400, false);
		// DB_CLOSE_DELAY=-1 keeps the in-memory database while no connection is open, so the test
		// can open its own.
		XYTestNode.Main("ZALTELIN.XYDataManager", XYTestNode.Ini("RemotePort=31400", "SecurityMode=false",
			"Driver=org.h2.Driver", "DataSource=jdbc:h2:mem:xytest;DB_CLOSE_DELAY=-1", "WorkerCount=2"));
		objClient = Connect("client", 31400, 0, false);
		objOther = Connect("other", 31400, 0, false);
		assertTrue(WaitFor(() -> objClient.FindUser("ZALTELIN") != null, 10));
		strGateway = objClient.FindUser("ZALTELIN");
		// The table is made once; each test uses its own IDs, so their rows do not collide.
		Ask(objClient, "CREATE TABLE ITEM(ID INT PRIMARY KEY, NAME VARCHAR(20))", "", -2003000002);
	}

	static String[] Ask(XYTestNode objNode, String strTitle, String strText, int nCode)
	{
		return objNode.Ask(strGateway, strTitle, strText, nCode, 20);
	}
	static String Query(XYTestNode objNode, String strText)
	{
		// Rows come in ID order; the text names the transaction, empty for none.
		return Ask(objNode, "SELECT ID, NAME FROM ITEM ORDER BY ID", strText, -2003000001)[1];
	}

	@Test
	void QueryAnswersTheRowsOrTheDriversError()
	{
		// Values are escaped in the result, the "<" written with a backslash, inside tags named by
		// the column label.
		assertArrayEquals(new String[] {"XY_DBOK", "<XYDBResult><XYRow><X>a\\<b</X></XYRow></XYDBResult>"},
			Ask(objClient, "SELECT 'a<b' AS X", "", -2003000001));
		assertArrayEquals(new String[] {"XY_DBOK", "<XYDBResult></XYDBResult>"},
			Ask(objClient, "SELECT ID FROM ITEM WHERE ID < 0", "", -2003000001));
		// A driver error comes back as XY_DBFAIL with the driver's message, which names the table.
		String[] arrayReply = Ask(objClient, "SELECT * FROM NO_SUCH_TABLE", "", -2003000001);
		assertEquals("XY_DBFAIL", arrayReply[0]);
		assertTrue(arrayReply[1].contains("NO_SUCH_TABLE"));
	}

	@Test
	void UpdateChangesTheDatabase() throws Exception
	{
		assertArrayEquals(new String[] {"XY_DBOK", ""},
			Ask(objClient, "INSERT INTO ITEM VALUES(100, 'updated')", "", -2003000002));
		// A direct JDBC connection to the same named database shows that the update was committed.
		try (java.sql.Connection conn = java.sql.DriverManager.getConnection("jdbc:h2:mem:xytest", "sa", ""))
		{
			java.sql.ResultSet rs = conn.createStatement().executeQuery("SELECT NAME FROM ITEM WHERE ID = 100");
			assertTrue(rs.next());
			assertEquals("updated", rs.getString(1));
		}
	}

	@Test
	void TransactionsCommitRollBackAndTimeOut()
	{
		// Title 30 opens T1, and a row inserted under T1 is seen through T1 but not by the other
		// client until the commit.
		assertEquals("XY_DBOK", Ask(objClient, "30", "T1", -2003000003)[0]);
		assertEquals("XY_DBOK", Ask(objClient, "INSERT INTO ITEM VALUES(1, 'one')", "T1", -2003000002)[0]);
		assertTrue(Query(objClient, "T1").contains("one"));
		assertFalse(Query(objOther, "").contains("one"));
		assertEquals("XY_DBOK", Ask(objClient, "", "T1", -2003000004)[0]);
		assertTrue(Query(objOther, "").contains("one"));

		assertEquals("XY_DBOK", Ask(objClient, "30", "T2", -2003000003)[0]);
		Ask(objClient, "INSERT INTO ITEM VALUES(2, 'two')", "T2", -2003000002);
		assertEquals("XY_DBOK", Ask(objClient, "", "T2", -2003000005)[0]);
		assertFalse(Query(objOther, "").contains("two"));

		// Commit and rollback without a named transaction fail with these messages.
		assertArrayEquals(new String[] {"XY_DBFAIL", "No transaction to commit"}, Ask(objOther, "", "", -2003000004));
		assertArrayEquals(new String[] {"XY_DBFAIL", "No transaction to rollback"}, Ask(objOther, "", "", -2003000005));

		// T3 is opened with 1; once its ID leaves m_arrayTransID, the commit fails and the row is
		// gone.
		assertEquals("XY_DBOK", Ask(objClient, "1", "T3", -2003000003)[0]);
		Ask(objClient, "INSERT INTO ITEM VALUES(3, 'three')", "T3", -2003000002);
		assertTrue(WaitFor(() -> XYDataManager.m_arrayTransID.Find("T3") < 0, 10));
		assertArrayEquals(new String[] {"XY_DBFAIL", "No transaction to commit"}, Ask(objClient, "", "T3", -2003000004));
		assertFalse(Query(objOther, "").contains("three"));
	}

	@Test
	void OtherCodesFail()
	{
		// Code 0 is not among the handled codes.
		assertArrayEquals(new String[] {"XY_DBFAIL", "Invalid app specific code"}, Ask(objClient, "SELECT 1", "", 0));
	}
}
