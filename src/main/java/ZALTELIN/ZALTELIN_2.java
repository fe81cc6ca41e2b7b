/*
 * Wraps a single JDBC connection. The constructor loads the driver class, Connect opens the
 * connection, and Query, Update and the transaction methods then run on it. After construction no
 * method throws: each failure returns false or "" and stores the exception message for
 * GetLastError, which keeps it until the next failure.
 */
package ZALTELIN;

import BeldeVo.XYTextCarrier;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

// The SQL object of a worker: one connection through the JDBC driver that the settings name
class ZALTELIN_2
{
    Connection m_conn;
    String     m_strLastError = "";

    // Constructor: loads the driver class
    ZALTELIN_2 ( String strDriver ) throws Exception
    {
        // Throws if the named class cannot be loaded, so no object is made.
        Class.forName(strDriver);
    }

    boolean Connect ( String strDataSource, String strLogin, String strPassword )
    {
        try
        {
            // A second Connect closes the old connection first, so the object never holds two.
            if (m_conn != null)
                m_conn.close();
            m_conn = DriverManager.getConnection(strDataSource, strLogin, strPassword);
            return true;
        }
        catch (Exception ex)
        {
            m_strLastError = ex.getMessage();
            return false;
        }
    }

    // The rows as text: <XYDBResult><XYRow><Column>value</Column>...</XYRow>...</XYDBResult>; "" on failure
    String Query ( String strSQL )
    {
        // try-with-resources closes the result set and the statement on every path. Without a
        // successful Connect, m_conn is null and the call ends in the catch.
        try (Statement stmt = m_conn.createStatement(); ResultSet rs = stmt.executeQuery(strSQL))
        {
            ResultSetMetaData meta = rs.getMetaData();
            XYTextCarrier result = new XYTextCarrier("XYDBResult", "");
            while (rs.next())
            {
                XYTextCarrier row = new XYTextCarrier("XYRow", "");
                for (int i = 1; i <= meta.getColumnCount(); i++)
                    row.Add(meta.getColumnLabel(i), (rs.getString(i) == null) ? "" : rs.getString(i));
                result.Add(row);
            }
            return result.ToText();
        }
        catch (Exception ex)
        {
            m_strLastError = ex.getMessage();
            return "";
        }
    }

    boolean Update ( String strSQL )
    {
        try (Statement stmt = m_conn.createStatement())
        {
            // The affected row count is ignored, so an UPDATE that matches no rows still returns
            // true.
            stmt.executeUpdate(strSQL);
            return true;
        }
        catch (Exception ex)
        {
            m_strLastError = ex.getMessage();
            return false;
        }
    }

    boolean BeginTrans ()
    {
        return Trans(0);
    }

    boolean CommitTrans ()
    {
        return Trans(1);
    }

    boolean RollbackTrans ()
    {
        return Trans(2);
    }

    // nAction: 0 begins a transaction, 1 commits it, 2 rolls it back
    boolean Trans ( int nAction )
    {
        try
        {
            // Commit or rollback runs before auto-commit is switched back on. Action 0 only
            // switches auto-commit off, so later statements stay uncommitted until action 1 or 2.
            if (nAction == 1)
                m_conn.commit();
            else if (nAction == 2)
                m_conn.rollback();
            m_conn.setAutoCommit(nAction != 0);
            return true;
        }
        catch (Exception ex)
        {
            m_strLastError = ex.getMessage();
            return false;
        }
    }

    String GetLastError ()
    {
        return m_strLastError;
    }

} // ZALTELIN_2
