/*
 * Runs a messenger node that answers SQL requests. The constructor loads settings from a
 * properties file, and main then calls RunServer only if that succeeded; RunServer joins the
 * network and starts the worker threads. Each incoming text message is queued as an XYDBRequest in
 * the static request list. Workers claim requests through GetNewRequest, and DoReply sends each
 * finished request back to its sender and drops it. GetNewRequest reads the transaction list while
 * holding the request list's lock.
 */
package ZALTELIN;

import BeldeVo.XYAPI;
import BeldeVo.XYObjArray;
import ZenlaRix.ZenlaRix;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

// The database gateway: each text message sent to it becomes a request for the XYDBWorker threads
public class XYDataManager extends ZenlaRix
{
    /**
     * The database settings are static, so every worker shares them; the constructor sets them
     * once.
     */
    static String     m_strDriver;
    static String     m_strDataSource;
    static String     m_strDBLogin;
    static String     m_strDBPassword;
    static int        m_nDefaultTransTime;
    static XYObjArray m_arrayTransID = new XYObjArray();   // IDs of the open transactions
    static XYObjArray m_arrayRequest = new XYObjArray();   // XYDBRequest, oldest first

    /**
     * Stays false if any step of the constructor throws, and main then does not start the server.
     */
    public boolean m_bInitialized = false;
    String m_strUser;
    String m_strPassword;
    String m_strRemoteServer;
    int    m_nRemotePort;
    int    m_nLocalPort;
    int    m_nMaxClientCount;
    int    m_nWorkerCount;

    // Constructor: reads the settings and writes the defaults back
    public XYDataManager ( String strFileName ) throws Exception
    {
        // Any failure, such as a missing file or a non-numeric value, is only traced, and the
        // object is still built with m_bInitialized false.
        try
        {
            Properties sysProps = new Properties();
            FileInputStream inStream = new FileInputStream(strFileName);
            sysProps.load(inStream);
            inStream.close();

            // Trace settings are applied first, so that later failures are traced with them.
            XYAPI.SetTraceFilePrefix(ReadSetting(sysProps, "TraceFilePrefix", "XYDataManagerLog"));
            XYAPI.SetTraceLevel(Integer.parseInt(ReadSetting(sysProps, "TraceLevel", "10")));
            m_strUser = ReadSetting(sysProps, "UserID", "ZALTELIN");
            m_strPassword = ReadSetting(sysProps, "Password", "ZALTELIN");
            m_nMaxClientCount = Integer.parseInt(ReadSetting(sysProps, "MaxClientCount", "100"));
            m_strRemoteServer = ReadSetting(sysProps, "RemoteServer", "");
            m_nRemotePort = Integer.parseInt(ReadSetting(sysProps, "RemotePort", "51200"));
            m_nLocalPort = Integer.parseInt(ReadSetting(sysProps, "LocalPort", "0"));
            SetSecurityMode(Boolean.parseBoolean(ReadSetting(sysProps, "SecurityMode", "true")));

            m_strDriver = ReadSetting(sysProps, "Driver", "org.h2.Driver");
            m_strDataSource = ReadSetting(sysProps, "DataSource", "jdbc:h2:./ZALTELIN");
            m_strDBLogin = ReadSetting(sysProps, "DBLogin", "sa");
            m_strDBPassword = ReadSetting(sysProps, "DBPassword", "");
            m_nDefaultTransTime = Integer.parseInt(ReadSetting(sysProps, "DefaultTransTime", "60"));
            m_nWorkerCount = Integer.parseInt(ReadSetting(sysProps, "WorkerCount", "4"));

            // ReadSetting has put every key it read into sysProps, so the rewritten file holds
            // each setting. Keys that were never read are kept, but the comments of the original
            // file are lost.
            FileOutputStream outStream = new FileOutputStream(strFileName);
            sysProps.store(outStream, null);
            outStream.close();

            m_bInitialized = true;
            XYAPI.WriteTrace(20, "XYDataManager initialized successfully.");
        }
        catch (Exception ex)
        {
            XYAPI.WriteTrace(10, ex.getMessage());
        }
    }

    /**
     * Returns the named setting or the default, and puts the result back into sysProps so that the
     * later store writes it. For example, with no TraceLevel key it returns "10" and sysProps then
     * holds TraceLevel=10.
     */
    static String ReadSetting ( Properties sysProps, String strName, String strDefault )
    {
        String strValue = sysProps.getProperty(strName, strDefault);
        sysProps.setProperty(strName, strValue);
        return strValue;
    }

    // Connects to XYSystem and starts the workers
    public void RunServer ()
    {
        // The last argument is the key size, which ConnectDirect clamps to its own limits. A
        // RemotePort of 0 or less makes this node the root, and a LocalPort above 0 makes it
        // listen for clients.
        if (!ConnectDirect(m_strUser, m_strPassword, m_strRemoteServer, m_nRemotePort,
                           m_nLocalPort, m_nMaxClientCount, 16))
        {
            String strMsg = "Failed to connect to " + m_strRemoteServer + ":" + m_nRemotePort + ".";
            XYAPI.WriteTrace(10, strMsg); // Error
            // Throwing here makes main end with an exception, so no workers run.
            throw new RuntimeException(strMsg);
        }
        XYAPI.WriteTrace(20, "Connected successfully as " + GetUser(-1));
        // Workers start only once the connection is up, each on a thread of its own.
        for (int i = 0; i < m_nWorkerCount; i++)
            new Thread(new XYDBWorker()).start();
    }

    // The oldest new request that a worker may take: one in a transaction takes only the requests
    // of its transaction, the others leave those of open transactions
    static XYDBRequest GetNewRequest ( String strTransID )
    {
        // The lock makes the check and the claim one step: setting the flag to 1 before leaving
        // keeps two workers from taking the same request. The request's text is compared with
        // transaction IDs. For example, with strTransID "" a request whose text is listed in
        // m_arrayTransID is skipped, while a worker holding that ID takes it. null means nothing
        // fits.
        synchronized (m_arrayRequest)
        {
            for (int i = 0; i < m_arrayRequest.GetSize(); i++)
            {
                XYDBRequest dbRequest = (XYDBRequest)m_arrayRequest.GetAt(i);
                if ((dbRequest.m_nStatusFlag == 0) && (strTransID.equals("") ?
                    (m_arrayTransID.Find(dbRequest.m_strText) < 0) : strTransID.equals(dbRequest.m_strText)))
                {
                    dbRequest.m_nStatusFlag = 1;   // taken
                    return dbRequest;
                }
            }
        }
        return null;
    }

    // Replies to the processed requests and drops them
    void DoReply ()
    {
        synchronized (m_arrayRequest)
        {
            // Walks from the end, so Remove(i) only shifts entries already visited. Only requests
            // with status 2 are answered. A failed reply is traced and the request is dropped
            // anyway, so it is never retried.
            for (int i = m_arrayRequest.GetSize() - 1; i >= 0; i--)
            {
                XYDBRequest dbRequest = (XYDBRequest)m_arrayRequest.GetAt(i);
                if (dbRequest.m_nStatusFlag != 2)
                    continue;
                // The reply reuses the request's sender message ID, which lets a SendSync caller
                // on the other side match it.
                if (!ReplySyncTextMsg(dbRequest.m_nSenderMsgID, dbRequest.m_strFrom.getBytes(),
                                      dbRequest.m_strTitle.getBytes(), dbRequest.m_strText.getBytes(),
                                      dbRequest.m_nAppSpecific))
                    XYAPI.WriteTrace(10, "Failed to send reply message to " + dbRequest.m_strFrom); // Error
                m_arrayRequest.Remove(i);
            }
        }
    }

    public final void TextMsgHandler ( int nMsgID, int nSenderMsgID, byte[] byteFrom,
                                       byte[] byteTitle, byte[] byteText, int nAppSpecific )
    {
        // The bytes become Strings in the platform charset. Once the request is queued, the
        // message is removed from the node's list, since the request now holds every field the
        // reply needs.
        m_arrayRequest.Add(new XYDBRequest(nSenderMsgID, new String(byteFrom), new String(byteTitle),
                                           new String(byteText), nAppSpecific, this));
        RemoveMsg(GetMsgIndex(nMsgID));
    }

    public final void TextMsgBroadcastHandler ( int nMsgID, int nSenderMsgID, byte[] byteFrom,
                                                byte[] byteTitle, byte[] byteText, int nAppSpecific )
    {
        // Broadcasts are not requests: they are removed from the message list unanswered.
        RemoveMsg(GetMsgIndex(nMsgID));
    }

    public final void ErrorHandler ( int nCode, String strErr )
    {
        XYAPI.WriteTrace(10, "Error = " + nCode + ": " + strErr); // Error
    }

    // XYDataManager main application
    public static void main ( String argv[] ) throws Exception
    {
        String strFileName = "XYDataManager.ini";
        // Exactly one argument names the settings file; any other count keeps the default name.
        if (argv.length == 1)
            strFileName = argv[0];

        XYDataManager dm = new XYDataManager(strFileName);
        if (dm.m_bInitialized)
            dm.RunServer();
        else
            System.out.println("Failed to initialize XYDataManager object from file: " + strFileName);
    }

} // XYDataManager
