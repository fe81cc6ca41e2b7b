/*
 * Static helpers for time-seeded random numbers, whole-file reads and writes, launching external
 * commands and a leveled trace log. The trace state (file prefix, level threshold, open stream and
 * the time the current file was opened) sits in static fields that the setters and WriteTrace
 * change under the class lock. SetTraceFilePrefix closes the open stream so that the next
 * WriteTrace opens a file under the new prefix, and RunCommand reports each launch or failure
 * through WriteTrace.
 */
package BeldeVo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Random;

public class XYAPI
{
	static String			m_strTraceFilePrefix	= "Trace";
	/**
	 * Entries are written only when their level is at or below this value; at the default 10,
	 * RunCommand's level-20 success lines are dropped and its level-10 errors are kept.
	 */
	static int				m_nTraceLevel			= 10;
	static BufferedOutputStream m_traceStream		= null;
	/**
	 * WriteTrace compares the day of this time with today's to start a new file each day.
	 */
	static Date				m_dateTraceStart		= new Date();
	static Random			randomGen				= new Random(new Date().getTime());

	public static final byte[] GetRandomBytes(int nBytes)
	{
		// A zero or negative count gives null, not an empty array.
		if (nBytes <= 0)
			return null;
		synchronized (randomGen)
		{
			byte[] bytes = new byte[nBytes];
			randomGen.nextBytes(bytes);
			return bytes; 
		}
	}

	public static final int GetRandomInt(int nMaxInt)
	{
		synchronized (randomGen)
		{
			// The result lies in 0 to nMaxInt-1; Random.nextInt throws IllegalArgumentException
			// when nMaxInt is not positive.
			return randomGen.nextInt(nMaxInt);
		}
	}

	public static final byte[] ReadFile(String strFile) throws IOException
	{
		// The buffer starts at 1048576 bytes and doubles only while a read fills it completely, so
		// a 1048576-byte file leads to one doubling to 2097152 and a further read that hits end of
		// stream.
		int nBufSize = 0x100000;
		BufferedInputStream instream = new BufferedInputStream(new FileInputStream(strFile),
				nBufSize);
		byte[] retbuf = new byte[nBufSize];
		int nTotalRead = 0;
		int nBytesRead = nTotalRead;
		int nBytesToRead = nBufSize - nTotalRead;
		try
		{
			nBytesRead = instream.read(retbuf, nBytesRead, nBytesToRead);
			// end of stream adds nothing to the total
			if (nBytesRead < 0)
				nBytesRead = 0;
			nTotalRead = nBytesRead;
			while (nTotalRead == nBufSize)
			{
				byte[] tmp = retbuf;
				nBufSize = (nBufSize << 1);
				retbuf = new byte[nBufSize];
				System.arraycopy(tmp, 0, retbuf, 0, nTotalRead);
				nBytesRead = nTotalRead;
				nBytesToRead = nBufSize - nTotalRead;
				nBytesRead = instream.read(retbuf, nBytesRead, nBytesToRead);
				if (nBytesRead < 0)
					nBytesRead = 0;
				nTotalRead += nBytesRead;
			}
		}
		finally
		{
			instream.close();
		}
		if (nTotalRead == 0)
			return "".getBytes();
		byte[] ret = new byte[nTotalRead];
		System.arraycopy(retbuf, 0, ret, 0, nTotalRead);
		return ret;
	}

	public static final void RunCommand(String strCmd)
	{
		try
		{
			// This starts the process and returns without waiting for it; the returned Process is
			// discarded.
			Runtime.getRuntime().exec(strCmd);
			WriteTrace(20, new StringBuffer("Executed program: ").append(strCmd).toString());
		}
		catch(Exception ex)
		{
			WriteTrace(10, new StringBuffer("Error while executing program '")
			.append(strCmd).append("': ").append(ex.getMessage()).toString());
		}
	}

	public static final void RunCommands(String[] strCmds)
	{
		int nCommands = strCmds.length;
		int nCommand = 0;
		while (nCommand < nCommands)
		{
			RunCommand(strCmds[nCommand]);
			nCommand++;
		}
	}


	public static final void SetTraceFilePrefix(String strNewPrefix)
	{
		if (strNewPrefix != null)
		{
			synchronized (XYAPI.class)
			{
				m_strTraceFilePrefix = strNewPrefix;
				try
				{
					if ( m_traceStream != null )
					{
						m_traceStream.close();
					}
				}
				catch( Exception ex ){ }
				m_traceStream = null;
			}
		}
	}

	public static final void SetTraceLevel(int nNewTraceLevel)
	{
		synchronized (XYAPI.class)
		{
			// Negative levels become 0, after which only entries of level 0 or below are written.
			m_nTraceLevel = (nNewTraceLevel > 0) ? nNewTraceLevel : 0;
		}
	}

	public static final void WriteFile(String strFileName, byte[] bytes) throws IOException
	{
		BufferedOutputStream oStream = new BufferedOutputStream( new FileOutputStream(strFileName), 0x100000 );
		try
		{
			// An empty array still leaves the file created and truncated to zero length.
			if( bytes.length > 0 )
			{
				oStream.write(bytes, 0, bytes.length);
			}
		}
		finally
		{
			oStream.close();
		}
	}

	public static final void WriteTrace(int nLevel, String strNewEntry)
	{
		if (nLevel > m_nTraceLevel)
			return;
		synchronized (XYAPI.class)
		{
			try
			{
				Date now = new Date();
				// Dividing by 86400000 ms gives whole days since the epoch, so the new file starts
				// at UTC midnight, while the file name below uses the default time zone.
				if (now.getTime() / (1000L * 60L * 60L * 24L) != m_dateTraceStart.getTime()
						/ (1000L * 60L * 60L * 24L))
				{
					if (m_traceStream != null)
					{
						m_traceStream.close();
					}
					m_traceStream = null;
					
				}
				if (m_traceStream == null)
				{
					java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat(
							"_yyyyMMdd_HHmmssSSS");
					String strDateTime = formatter.format(now);
					String strFileName = new StringBuffer(m_strTraceFilePrefix).append(strDateTime)
							.append(".txt").toString();
					m_traceStream = new BufferedOutputStream(new FileOutputStream(strFileName));
					m_dateTraceStart = now;
				}
				if (m_traceStream != null)
				{
					java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat(
							"HH:mm:ss_SSS");
					String strDateTime = formatter.format(now);
					String str = new StringBuffer(strDateTime)
							.append("(")
							.append(Thread.currentThread().getName())
							.append("): ")
							.append(strNewEntry)
							.append("\r\n")
							.toString();
					// Each line is the time, the thread name in parentheses and the text, ending
					// in CR LF, and it is flushed before the call returns.
					m_traceStream.write(str.getBytes());
					m_traceStream.flush();
				}
			}
			catch (Exception ex)
			{
				// The failed stream is closed and dropped, so the next entry opens a new file.
				try
				{
					m_traceStream.close();
				}
				catch (Exception ex2)
				{
				}
				m_traceStream = null;
			}
		}
	}
	
}
