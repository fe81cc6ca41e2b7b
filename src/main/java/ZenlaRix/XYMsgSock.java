/*
 * Runs one client connection on its own thread, polling the messenger's ProcessMessage with this
 * socket every 25 ms. ReadInt/ReadData and WriteInt/WriteData carry length-prefixed frames: a
 * 4-byte little-endian int, then that many bytes. Reset sends a remove-user frame, closes the
 * socket, reports it through OnCloseSock and nulls m_objMessenger, which is what ends run.
 */
package ZenlaRix;

import BeldeVo.XYConst;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;

class XYMsgSock implements Runnable
{
	Socket				m_sock;
	volatile ZenlaRix	m_objMessenger;
	int					m_nClientID;
	boolean				m_bSecure;
	Date				m_timePulse;
	BufferedInputStream m_objInStream;
	BufferedOutputStream m_objOutStream;

	byte[] ReadData() throws IOException
	{
		// A negative length falls through to the final throw; zero returns an empty array without
		// reading any payload.
		int nLength = ReadInt(), nLength2 = 0;
		if (nLength > 0)
		{
			// the buffer grows with the data actually received, not with the announced length
			int nChunk = Math.min(nLength, 8192);
			ByteArrayOutputStream objData = new ByteArrayOutputStream(nChunk);
			byte[] byteTmp = new byte[nChunk];
			while (nLength2 < nLength)
			{
				int nTmp = m_objInStream.read(byteTmp, 0,
					Math.min(byteTmp.length, nLength-nLength2));
				// End of stream before the announced length leaves nLength2 short, so the check
				// below throws instead of returning a partial frame.
				if (nTmp < 0)
					break;
				objData.write(byteTmp, 0, nTmp);
				nLength2 += nTmp;
			}
			if (nLength2 != nLength)
				throw new IOException("XYMsgSock.ReadData: Invalid input received");
			return objData.toByteArray();
		}
		if (nLength == 0)
			return "".getBytes();
		throw new IOException("XYMsgSock.ReadData: Invalid input data length");
	}
	int ReadInt() throws IOException
	{
		byte[] byteTmp = new byte[4];
		int nLength = 4, nLength2 = 0;
		// i += nTmp-1 plus the loop's i++ keeps i equal to the bytes read so far, so each read
		// asks only for the 4-i still missing.
		for (int i = 0; i < nLength; i++)
		{
			int nTmp = m_objInStream.read(byteTmp, i, 4-i);
			if (nTmp < 0)
				break;
			i += nTmp-1;
			nLength2 += nTmp;
		}
		if (nLength2 != nLength)
			throw new IOException("XYMsgSock.ReadData: Invalid input received");
		// Little-endian: bytes 10 00 00 00 give 16, and 2C 01 00 00 give 300.
		return (byteTmp[0]&0xFF) | ((byteTmp[1]&0xFF)<<8) |
			((byteTmp[2]&0xFF)<<16) | ((byteTmp[3]&0xFF)<<24);
	}
	final void Reset()
	{
		ZenlaRix objMessenger = m_objMessenger;	// another thread may reset it too
		if (objMessenger != null)
		{
			try
			{
				// Shutdown this socket connection
				byte[] byteData = (m_objMessenger.m_userName +
					m_objMessenger.m_strTreeID).getBytes();
				if (m_objMessenger.m_bSecure == true)
					m_objMessenger.ReplaceIndex(byteData);
				// The frame is the remove-user type followed by the name bytes; any failure here
				// is swallowed so the socket is still closed below.
				WriteInt(XYConst.XYMsgRemoveUser);
				WriteData(byteData);
				m_objOutStream.flush();
			}
			catch (Exception e)
			{
			}
			try
			{
				m_sock.close();
			}
			catch (Exception e)
			{
			}
			objMessenger.OnCloseSock(m_nClientID);
			m_sock = null;
			m_objInStream = null;
			m_objOutStream = null;
			m_bSecure = false;
			// Cleared last so that run's loop sees null and ends the thread.
			m_objMessenger = null;
		}
	}
	void WriteData(byte[] byteData) throws IOException
	{
		// Null and empty arrays both go out as a bare zero length, which ReadData reads back as an
		// empty array.
		if ((byteData != null) && (byteData.length != 0))
		{
			WriteInt(byteData.length);
			m_objOutStream.write(byteData, 0, byteData.length);
		}
		else
		{
			WriteInt(0);
		}
	}
	void WriteInt(final int nInt) throws IOException
	{
		// Low byte first, the inverse of ReadInt: 300 is written as 2C 01 00 00.
		byte[] byteTmp = {(byte)(0xFF&nInt), (byte)(0xFF&(nInt>>8)),
			(byte)(0xFF&(nInt>>16)), (byte)(0xFF&(nInt>>24))};
		m_objOutStream.write(byteTmp, 0, 4);
	}
	public void run()
	{
		while (true)
		{
			if (m_objMessenger != null)
			{
				try
				{
					if (m_objMessenger != null)
						m_objMessenger.ProcessMessage(this);
					Thread.sleep(25);
				}
				catch (Exception e)
				{
					if (m_objMessenger != null)
					{
						m_objMessenger.ErrorHandler(XYConst.nXYErrorException,
							"Exception in XYMsgSock.run: " + e.getMessage());
					}
				}
			}
			else
			{	// the socket has been reset
				break;
			}
		}
	}
}
