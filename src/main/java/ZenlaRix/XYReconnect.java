/*
 * Retries ConnectDirect with the messenger's saved settings up to 30 times, sleeping a random
 * delay scaled by m_nReconnectDelay before each try, and stops once connected, disabled or
 * successful.
 */
package ZenlaRix;

import BeldeVo.XYAPI;

class XYReconnect implements Runnable
{
	ZenlaRix m_objMessenger;
	int m_nReconnectCount;

	XYReconnect(ZenlaRix objMessenger)
	{
		m_objMessenger = objMessenger;
		m_nReconnectCount = (m_objMessenger == null)?0:30;
	}
	public void run()
	{
		while (m_nReconnectCount > 0)
		{
			--m_nReconnectCount;
			try
			{
				if ((m_objMessenger.m_nReconnectDelay <= 0) ||
					(m_objMessenger.m_bReconnect == false) ||
					(m_objMessenger.m_bConnected == true))
					break;
				// A delay setting of 5 passes 10000 as the random bound; the +1 keeps each wait at
				// least one millisecond.
				Thread.sleep(
					XYAPI.GetRandomInt(m_objMessenger.m_nReconnectDelay*2000) + 1);
				if (m_objMessenger.ConnectDirect(m_objMessenger.m_userName, m_objMessenger.m_password,
					m_objMessenger.m_serverAddress, m_objMessenger.m_serverPort,
					m_objMessenger.m_localPort, m_objMessenger.m_maxClientCount, 16) == true)
					break;
			}
			catch (Exception e)
			{
			}
		}
	}
}
