/*
 * Loops on its own thread calling the messenger's ProcessConnectRequest, reporting exceptions
 * through ErrorHandler, until Reset closes the listening socket and clears m_objMessenger.
 */
package ZenlaRix;

import BeldeVo.XYConst;

import java.net.ServerSocket;

class XYServerSock implements Runnable
{
	ServerSocket		m_sock;
	volatile ZenlaRix	m_objMessenger;

	final void Reset()
	{
		if (m_sock != null)
		{
			try
			{
				m_sock.close();
			}
			catch (Exception e)
			{
			}
			m_sock = null;
		}
		m_objMessenger = null;
	}
	public final void run()
	{
		while (true)
		{
			if (m_objMessenger != null)
			{
				try
				{
					// Re-checked because Reset on another thread may clear the volatile field
					// after the outer test.
					if (m_objMessenger != null)
						m_objMessenger.ProcessConnectRequest();
				}
				catch (Exception e)
				{
					if (m_objMessenger != null)
					{
						m_objMessenger.ErrorHandler(XYConst.nXYErrorException,
							"Exception in XYServerSock.run: " + e.getMessage());
					}
				}
			}
			else
			{	// the server socket has been reset
				break;
			}
		}
	}
}
