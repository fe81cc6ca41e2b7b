/*
 * Runs one worker thread that owns a single ZALTELIN_2 connection and serves requests taken from
 * XYDataManager in a polling loop. Each XYDBRequest is dispatched on m_nAppSpecific to a query, an
 * update, or a transaction begin, commit or rollback. The outcome is written back into the same
 * request as a title of XY_DBOK or XY_DBFAIL plus result or error text, then the status flag is
 * set and DoReply is called. While a transaction is open, its ID is kept in a local variable and
 * in the shared m_arrayTransID list, and the loop rolls it back once its timeout has passed. A
 * failed database call is followed by a reconnect attempt.
 */
package ZALTELIN;

import BeldeVo.XYAPI;

class XYDBWorker implements Runnable
{
    /**
     * Created at the start of run and used only inside run, so each worker holds its own
     * connection object for all its requests.
     */
    ZALTELIN_2 m_sql;

    public void run()
    {
        // Create the SQL Object
        try
        {
            // The driver name is read from a static field of XYDataManager once, at thread start;
            // later changes to it do not affect this worker.
            m_sql = new ZALTELIN_2 (XYDataManager.m_strDriver);
        }
        catch (Exception ex)
        {
            String strErr = ex.getMessage();
            XYAPI.WriteTrace(10,strErr); // Error
            // A construction failure ends the thread: the message is traced at level 10 and
            // rethrown unchecked, since run cannot declare checked exceptions.
            throw new RuntimeException(strErr);
        }

        // Per-thread transaction state: an empty ID means no transaction is open, and the start
        // time and timeout (in seconds) are only read while an ID is set.
        String strTransID;
        long   lTransStartTime;
        int    nDefaultTimeout;

        // Do database connection
        strTransID = "";
        // The timeout starts at the configured default and is put back to it whenever a
        // transaction ends.
        nDefaultTimeout = XYDataManager.m_nDefaultTransTime;
        lTransStartTime = 0;
        // If this first connect fails, the loop is never entered and run falls through to the
        // fatal error at the end.
        if (m_sql.Connect(XYDataManager.m_strDataSource, XYDataManager.m_strDBLogin,
        				  XYDataManager.m_strDBPassword))
        {
            XYAPI.WriteTrace(20, "Connected to database " + XYDataManager.m_strDataSource);

            // The loop has no exit; the break statements inside it leave only the switch, so the
            // thread serves requests until an exception escapes.
            while (true)
            {
                // Get db request if available
                XYDBRequest dbRequest = XYDataManager.GetNewRequest(strTransID);
                // The current transaction ID is passed to GetNewRequest on every poll; a null
                // result means there is nothing to do and leads to the one-second idle sleep
                // below.
                if (dbRequest != null)
                {
                    String strLogMsg = "Process request from " + dbRequest.m_strFrom;
                    XYAPI.WriteTrace(20, strLogMsg); // Message

                    // The code selects the operation; on input the title carries the statement
                    // text or a timeout, and on return it carries XY_DBOK or XY_DBFAIL.
                    switch (dbRequest.m_nAppSpecific)
                    {
                        case -2003000001:
                            // Regular Query
                            strLogMsg = "Query data: " + dbRequest.m_strTitle;
                            XYAPI.WriteTrace(20, strLogMsg); // Message

                            String strResult = m_sql.Query(dbRequest.m_strTitle);
                            // An empty result string is treated as failure, so the reply text is
                            // taken from GetLastError instead.
                            if (!strResult.equals(""))
                            {
                                // Title and text are overwritten in place, so the original
                                // statement is no longer in the request once it is replied to.
                                dbRequest.m_strTitle = "XY_DBOK";
                                dbRequest.m_strText = strResult;
                            }
                            else
                            {
                                dbRequest.m_strTitle = "XY_DBFAIL";
                                dbRequest.m_strText = m_sql.GetLastError();
                                strLogMsg = "Failed to query: " + dbRequest.m_strText;
                                XYAPI.WriteTrace(10, strLogMsg); // Error

                                // Connect database again no matter what error occurs
                                if (m_sql.Connect(XYDataManager.m_strDataSource, XYDataManager.m_strDBLogin,
                                				  XYDataManager.m_strDBPassword) == false)
                                {
                                    // A failed reconnect is only traced; the loop carries on, and
                                    // the next request runs against whatever state m_sql is left
                                    // in.
                                    strLogMsg = "Failed to reconnect database: " + m_sql.GetLastError();
                                    XYAPI.WriteTrace(10, strLogMsg); // Error
                                }

                            }
                            break;

                        case -2003000002:
                            // Update request
                            strLogMsg = "Update data: " + dbRequest.m_strTitle;
                            XYAPI.WriteTrace(20, strLogMsg); // Message

                            // Update returns only a boolean, so a successful update replies with
                            // empty text.
                            if (m_sql.Update(dbRequest.m_strTitle))
                            {
                                dbRequest.m_strTitle = "XY_DBOK";
                                dbRequest.m_strText = "";
                            }
                            else
                            {
                                dbRequest.m_strTitle = "XY_DBFAIL";
                                dbRequest.m_strText = m_sql.GetLastError();
                                strLogMsg = "Failed to update: " + dbRequest.m_strText;
                                XYAPI.WriteTrace(10, strLogMsg); // Error

                                // Connect database again no matter what error occurs
                                if (m_sql.Connect(XYDataManager.m_strDataSource, XYDataManager.m_strDBLogin,
                                				  XYDataManager.m_strDBPassword) == false)
                                {
                                    strLogMsg = "Failed to reconnect database: " + m_sql.GetLastError();
                                    XYAPI.WriteTrace(10, strLogMsg); // Error
                                }
                            }
                            break;

                        case -2003000003:
                            // Begin transaction
                            // Transaction timeout is passed in through the title field
                            strLogMsg = "Begin transaction, timeout value = " + dbRequest.m_strTitle;
                            XYAPI.WriteTrace(20, strLogMsg); // Message

                            try
                            {
                                // Example: a title of "30" gives 30 seconds, so the timeout check
                                // rolls the transaction back once 30000 ms have passed since
                                // BeginTrans succeeded.
                                nDefaultTimeout = Integer.parseInt(dbRequest.m_strTitle);
                            }
                            catch (Exception ex)
                            {
                                // An unparsable title such as "abc" falls back to the configured
                                // default rather than failing the request.
                                nDefaultTimeout = XYDataManager.m_nDefaultTransTime;
                            }

                            if (m_sql.BeginTrans())
                            {
                                dbRequest.m_strTitle = "XY_DBOK";
                                // The transaction ID comes from the request's text field, which is
                                // left unchanged in the reply; it is the marker that the commit,
                                // rollback and timeout paths check.
                                strTransID = dbRequest.m_strText;
                                strLogMsg = "Transaction ID: " + dbRequest.m_strText;
                                XYAPI.WriteTrace(20, strLogMsg); // Message
                                // The timeout clock starts only after BeginTrans succeeds, not
                                // when the request arrived.
                                lTransStartTime = System.currentTimeMillis();
                                // The ID is also published in the shared m_arrayTransID list,
                                // which the commit, rollback and timeout paths search and remove
                                // from while synchronized on the list.
                                XYDataManager.m_arrayTransID.Add(strTransID);
                            }
                            else
                            {
                                dbRequest.m_strTitle = "XY_DBFAIL";
                                dbRequest.m_strText = m_sql.GetLastError();
                                strLogMsg = "Failed to begin transaction: " + dbRequest.m_strText;
                                XYAPI.WriteTrace(10, strLogMsg); // Error

                                // Connect database again no matter what error occurs
                                if (m_sql.Connect(XYDataManager.m_strDataSource, XYDataManager.m_strDBLogin,
                                				  XYDataManager.m_strDBPassword) == false)
                                {
                                    strLogMsg = "Failed to reconnect database: " + m_sql.GetLastError();
                                    XYAPI.WriteTrace(10, strLogMsg); // Error
                                }
                            }
                            break;

                        case -2003000004:
                            // Commit transaction
                            if (strTransID.equals(""))
                            {
                                // With no open transaction, the commit is refused without touching
                                // the database and without a reconnect.
                                dbRequest.m_strTitle = "XY_DBFAIL";
                                dbRequest.m_strText = "No transaction to commit";
                                XYAPI.WriteTrace(10, dbRequest.m_strText); // Error
                                break;
                            }

                            // The ID is dropped from the shared list before CommitTrans runs, so
                            // it is gone even when the commit fails; only a non-negative index
                            // from Find is removed.
                            synchronized (XYDataManager.m_arrayTransID)
                            {
                                int nIndex = XYDataManager.m_arrayTransID.Find(strTransID);
                                if (nIndex >= 0)
                                    XYDataManager.m_arrayTransID.Remove(nIndex);
                            }

                            if (m_sql.CommitTrans())
                            {
                                dbRequest.m_strTitle = "XY_DBOK";
                                dbRequest.m_strText = "";
                                strLogMsg = "Committed transaction: " + strTransID;
                                XYAPI.WriteTrace(20, strLogMsg); // Message
                            }
                            else
                            {
                                dbRequest.m_strTitle = "XY_DBFAIL";
                                dbRequest.m_strText = m_sql.GetLastError();
                                strLogMsg = "Failed to commit transaction: " + dbRequest.m_strText;
                                XYAPI.WriteTrace(10, strLogMsg); // Error

                                // Connect database again no matter what error occurs
                                if (m_sql.Connect(XYDataManager.m_strDataSource, XYDataManager.m_strDBLogin,
                                				  XYDataManager.m_strDBPassword) == false)
                                {
                                    strLogMsg = "Failed to reconnect database: " + m_sql.GetLastError();
                                    XYAPI.WriteTrace(10, strLogMsg); // Error
                                }
                            }

                            // Reset transaction properties
                            strTransID = "";
                            // Both outcomes end the transaction locally, so a failed commit also
                            // clears the ID and restores the default timeout.
                            nDefaultTimeout = XYDataManager.m_nDefaultTransTime;
                            break;

                        case -2003000005:
                            // Rollback transaction
                            if (strTransID.equals(""))
                            {
                                // This is the same guard as for commit: a rollback with no open ID
                                // fails at once.
                                dbRequest.m_strTitle = "XY_DBFAIL";
                                dbRequest.m_strText = "No transaction to rollback";
                                XYAPI.WriteTrace(10, dbRequest.m_strText); // Error
                                break;
                            }

                            synchronized (XYDataManager.m_arrayTransID)
                            {
                                int nIndex = XYDataManager.m_arrayTransID.Find(strTransID);
                                if (nIndex >= 0)
                                    XYDataManager.m_arrayTransID.Remove(nIndex);
                            }

                            if (m_sql.RollbackTrans())
                            {
                                strLogMsg = "Rolled back transaction " + strTransID;
                                XYAPI.WriteTrace(20, strLogMsg); // Message
                                dbRequest.m_strTitle = "XY_DBOK";
                                dbRequest.m_strText = "";
                            }
                            else
                            {
                                dbRequest.m_strTitle = "XY_DBFAIL";
                                dbRequest.m_strText = m_sql.GetLastError();
                                strLogMsg = "Failed to rollback transaction: " + dbRequest.m_strText;
                                XYAPI.WriteTrace(10, strLogMsg); // Error

                                // Connect database again no matter what error occurs
                                if (m_sql.Connect(XYDataManager.m_strDataSource, XYDataManager.m_strDBLogin,
                                				  XYDataManager.m_strDBPassword) == false)
                                {
                                    strLogMsg = "Failed to reconnect database: " + m_sql.GetLastError();
                                    XYAPI.WriteTrace(10, strLogMsg); // Error
                                }
                            }

                            // Reset transaction properties
                            strTransID = "";
                            // The ID is cleared whether or not RollbackTrans succeeded.
                            nDefaultTimeout = XYDataManager.m_nDefaultTransTime;
                            break;

                        default:
                            // Unknown codes still get a reply, and the transaction state is left
                            // untouched.
                            dbRequest.m_strTitle = "XY_DBFAIL";
                            dbRequest.m_strText = "Invalid app specific code";
                            XYAPI.WriteTrace(10, dbRequest.m_strText); // Error
                            break;
                    }
                    // The status flag and reply fields are all set before DoReply, which is called
                    // on the manager carried by this request.
                    dbRequest.m_nStatusFlag = 2;
                    strLogMsg = "Processed request from " + dbRequest.m_strFrom;
                    XYAPI.WriteTrace(20, strLogMsg); // Message
                    dbRequest.m_dataManager.DoReply();


                    // Sleep briefly so that other requests and connections get a chance to be processed
                    try
                    {
                        // The short pause after a served request spaces out polls; an interrupt is
                        // swallowed and the loop continues.
                        Thread.sleep(50);  // 0.05 second
                    }
                    catch (Exception ex)
                    {
                    }
                }
                else
                {
                    // Sleep a second
                    try
                    {
                        // With no request waiting, the thread idles for a second, which also
                        // bounds how late an idle worker notices a transaction timeout.
                        Thread.sleep(1000); // 1 second
                    }
                    catch (Exception ex)
                    {
                    }
                }

                // Check for transaction timeout
                if (!strTransID.equals(""))
                {
                    // The timeout check runs after every poll, served or idle, and only while a
                    // transaction ID is set.
                    long lTC = System.currentTimeMillis();
                    // The timeout is in seconds and the elapsed time in milliseconds, hence the
                    // factor of 1000; for example, a 30-second timeout fires on the first pass at
                    // or beyond 30000 ms.
                    if ((lTC - lTransStartTime) >= (nDefaultTimeout * 1000))
                    {
                        // Timeout transaction
                        if (m_sql.RollbackTrans())
                        {
                            // The shared list entry is removed only on this success path; when the
                            // rollback fails, a reconnect is tried instead.
                            synchronized (XYDataManager.m_arrayTransID)
                            {
                                int nIndex = XYDataManager.m_arrayTransID.Find(strTransID);
                                if (nIndex >= 0)
                                    XYDataManager.m_arrayTransID.Remove(nIndex);
                            }
                            String strLogMsg = "Transaction timeout: " + strTransID;
                            XYAPI.WriteTrace(10, strLogMsg); // Error
                        }
                        else
                        {
                            String strLogMsg = "Failed to rollback timeout transaction: " + m_sql.GetLastError();
                            XYAPI.WriteTrace(10, strLogMsg); // Error

                            // Connect database again no matter what error occurs
                            if (m_sql.Connect(XYDataManager.m_strDataSource, XYDataManager.m_strDBLogin,
                            				  XYDataManager.m_strDBPassword) == false)
                            {
                                strLogMsg = "Failed to reconnect database: " + m_sql.GetLastError();
                                XYAPI.WriteTrace(10, strLogMsg); // Error
                            }
                        }

                        // Reset transaction
                        strTransID = "";
                        // Whether or not the rollback worked, the local transaction is forgotten,
                        // so the check does not fire again on the next pass.
                        nDefaultTimeout = XYDataManager.m_nDefaultTransTime;
                    }
                }
            }
        }

        // Major error, connecting database
        final String strErr = "Failed to connect to database " +
                              XYDataManager.m_strDataSource + " as " +
                              XYDataManager.m_strDBLogin + ": " +
                              m_sql.GetLastError();
        // Reached only when the first Connect fails; the message names the data source, the login
        // and the last error, and the thread ends with an unchecked exception.
        XYAPI.WriteTrace(10,strErr); // Error
        throw new RuntimeException(strErr);

    } // run
} // XYDBWorker
