/*
 * Plain holder for one message: integer IDs start at -1, byte fields empty, and the received time
 * is the construction time.
 */
package ZenlaRix;

import java.util.Date;

class XYMsg
{
	int m_nMsgID = -1, m_nSenderMsgID = -1, m_nType = -1, m_nAppSpecific = -1;
	byte[] m_strFrom = "".getBytes();
	byte[] m_strTo = "".getBytes();
	byte[] m_strTitle = "".getBytes();
	byte[] m_strText = "".getBytes();
	Date m_dateReceived = new Date();
	XYMsg()
	{
	}
}
