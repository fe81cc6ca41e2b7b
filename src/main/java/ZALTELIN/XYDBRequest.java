/*
 * Holds one database request: who sent it, the title and text that carry input and later the
 * reply, an app-specific operation code, and the manager to reply through.
 */
package ZALTELIN;

class XYDBRequest
{
    int    m_nSenderMsgID;
    String m_strFrom;
    String m_strTitle;
    String m_strText;
    int    m_nAppSpecific;
    XYDataManager  m_dataManager;
    short  m_nStatusFlag;   // 0 new, 2 processed

    // Constructor
    XYDBRequest ( int nSenderMsgID, String strFrom, String strTitle,
                  String strText, int nAppSpecific,
                  XYDataManager dataManager )
    {
        m_nSenderMsgID = nSenderMsgID;
        m_strFrom = strFrom;
        m_strTitle = strTitle;
        m_strText = strText;
        m_nAppSpecific = nAppSpecific;
        m_dataManager = dataManager;
        m_nStatusFlag = 0;
    }

} // XYDBRequest
