/*
 * Runs a file server on the ZenlaRix messaging network. The constructor reads a properties file,
 * fills in defaults and writes the file back; RunServer then connects and, on a non-main server,
 * asks XYRoot for the main server's identifier; after that the inherited callbacks serve requests.
 * The main server is the instance whose m_strMainServerUser is empty, and it alone creates,
 * updates and lists files and broadcasts deletions. Other servers forward listings, serve reads
 * from a local cache that they fill from the main server, and drop cached copies when a delete
 * broadcast arrives. Each request title is resolved under m_dirBase and checked by IsInBaseDir
 * before any file is touched, and handled messages are removed from the inherited queue by index.
 */
package DraneRo;

import ZenlaRix.ZenlaRix;

import BeldeVo.XYAPI;
import BeldeVo.XYConst;
import BeldeVo.XYTextCarrier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/*
 * DraneRo is a server program that manages a shared network drive.
 * All servers in the ZenlaRix network share the same file structure.
 * Every server that contains a valid DraneRo object is considered to be a file server.
 * However, only one server in the network has the responsibility to initiate updates or deletes of files or directories.
 * This main server is denoted with its messenger's user identifier.
 */

class DraneRo_2 extends ZenlaRix
{
	/**
	 * Set to true only as the last step of a constructor run that threw nothing. The constructor
	 * catches its own exceptions, so main checks this flag before calling RunServer.
	 */
	public boolean     m_bInitialized = false;
	
	/**
	 * Root of the shared tree. Every request title is treated as a path relative to it, and the
	 * constructor fails if it does not exist or is not a directory.
	 */
	File	           m_dirBase;
	String 	           m_strUser;					// user id of this server
	String 	           m_strPassword;				// password of this server
	String 	           m_strRemoteServer;			// remote host IP
	/**
	 * Filled from ClientCmd_0 through ClientCmd_{n-1}, where n is ClientCmdCount; the code shown
	 * here only loads and persists them.
	 */
	String[]           m_arrayClientCmd;			// client commands read from the configuration
	/**
	 * Run as one batch by ErrorHandler when the server link closes. An empty array, from an absent
	 * or zero ServerCmdCount, turns that off.
	 */
	String[]           m_arrayServerCmd;			// server commands to be executed on a local server error
	int 	           m_nMaxClientCount;			// max concurrent client connections allowed
	/**
	 * Also decides how credentials are checked: LoginMsgHandler and NewUserHandler ask XYRoot only
	 * when this is above 0, and otherwise only trace the user name.
	 */
	int 	           m_nRemotePort;				// remote port (0 for no remote port)
	int 	           m_nLocalPort; 				// local port for the client
	/**
	 * Empty means this instance is the main server. Any other value makes it a caching server that
	 * looks up the main server's identifier by this user id in RunServer.
	 */
	String 	           m_strMainServerUser;			// user identifier of the main server
	/**
	 * Stays empty until RunServer resolves it from XYRoot's reply. Forwarded directory listings
	 * and file fetches are addressed to it, so it must be resolved before those requests arrive.
	 */
	String 	           m_strMainServerIdentifier;	// identifier of the main server
	/**
	 * Passed to SendSyncTextMsg when a caching server fetches a missing file from the main server;
	 * the constructor defaults it to 120.
	 */
	int				   m_nSyncTimeout;				// synchronous message timeout setting
	
	/********************************************************************
	The following callback routines are implemented by the 
	application program.
	********************************************************************/
	

	public final void BinaryMsgBroadcastHandler(int iMsgID, int iSenderMsgID, byte[] bySender, int iCode)
	{
		// Binary messages are not used by this server, so both binary handlers only take the
		// message off the queue.
		RemoveMsg(GetMsgIndex(iMsgID));
	}
	
	public final void BinaryMsgHandler(int iMsgID, int iSenderMsgID, byte[] bySender, int iCode)
	{
		RemoveMsg(GetMsgIndex(iMsgID));
	}
	
	/**
	 * Deletes everything under dir, depth first. Each subdirectory is emptied by recursion before
	 * its own delete, because File.delete fails on a non-empty directory. dir itself is kept, and
	 * failed deletes are ignored.
	 */
	void ClearDirectory(File dir)
	{
		String[] arFiles = dir.list();
		for (int i = 0; i < arFiles.length; i++)
		{
			File f = new File(dir, arFiles[i]);
			if (f.isDirectory())
				ClearDirectory(f);
			f.delete();
		}
	}
	
	public final void ErrorHandler(int iErrCode, String strMessage)
	{
		// Every error is traced at level 10, the level this class uses for failures; level 20 is
		// used for progress messages.
		XYAPI.WriteTrace(
			10, 
			(new StringBuffer())
				.append("Error = ")
				.append(iErrCode)
				.append(": ")
				.append(strMessage)
				.toString()
		);
		
		// a closed server link runs the configured server commands
		if (
			iErrCode == XYConst.nXYErrorServerClosed &&
			m_arrayServerCmd.length > 0
		)
		{
			// Holds this object's monitor while the commands run, so concurrent error callbacks
			// cannot run the list at the same time.
			synchronized(this)
			{
				XYAPI.RunCommands(m_arrayServerCmd);
			}
		}
	}
	
	/**
	 * Returns true for every message, whatever its id, sender, recipient or code.
	 */
	public final boolean MsgFilter(int iMsgID, byte[] bySender, byte[] byTo, int iCode)
	{
		return true;
	}
	
	public final void LoginMsgHandler(
		int iClientID, 
		byte[] bySender, 
		byte[] byPasswd
	)
	{
		// Does nothing when security mode is off. In security mode, an empty password is rejected
		// at once. With a remote port, XYRoot must answer XYROOT_OK or the client is closed;
		// without one, the login is only traced.
		String strResponse;
		
		if (GetSecurityMode())
		{
			// This check comes before the remote-port test, so an empty password is refused even
			// when there is no XYRoot to ask.
			if ((new String(byPasswd)).equals(""))
			{
				Close(iClientID);
				return;
			}
					
			if (m_nRemotePort > 0)
			{
				// The user and password are each passed through XYTextCarrier.Quote before being
				// placed between the XYUser and XYPassword tags of the connect message.
				String strMsg = 
					(new StringBuffer())
						.append("<XYConnect><XYUser>")
						.append(new String(XYTextCarrier.Quote(bySender)))
						.append("</XYUser><XYPassword>")
						.append(new String(XYTextCarrier.Quote(byPasswd)))
						.append("</XYPassword></XYConnect>")
						.toString();
	
				int iMsgID = -1;
	
				// let XYRoot verify the user's credentials
				iMsgID = 
					SendSyncTextMsg(
						"XYRoot@".getBytes(), 
						strMsg.getBytes(), 
						"".getBytes(), 
						-2000000005, 
						32
					);
	
				// A negative id means the synchronous send failed. Otherwise the answer is looked
				// up by its sender message id and removed once its title has been read, so it does
				// not stay in the queue.
				if (iMsgID >= 0)
				{
					int iIndex;
	
					iIndex = GetMsgIndexWithSenderMsgID(iMsgID);
	
					if (iIndex >= 0)
					{
						strResponse = new String(GetMsgTitle(iIndex));
	
						RemoveMsg(iIndex);
	
						// Only the exact title XYROOT_OK accepts the client. Any other title, a
						// missing answer or a failed send all reach the Close call below.
						if (strResponse.equals("XYROOT_OK"))
							return;
					}
				}
	
				Close(iClientID);
			}
			else
				XYAPI.WriteTrace(
					20,
					(new StringBuffer())
						.append("User login: ")
						.append(new String(bySender))
						.toString()
				);
		}
	}
	
	public final void NewUserHandler(
		int iClientID, 
		byte[] bySender, 
		byte[] byPasswd
	)
	{
		// Same XYRoot check as LoginMsgHandler, with two differences: there is no empty-password
		// test, and a rejected client is passed to Shutdown rather than Close.
		String strResponse;
		
		if (GetSecurityMode())
		{
			if (m_nRemotePort > 0)
			{
				String strMsg = 
					(new StringBuffer())
						.append("<XYConnect><XYUser>")
						.append(new String(XYTextCarrier.Quote(bySender)))
						.append("</XYUser><XYPassword>")
						.append(new String(XYTextCarrier.Quote(byPasswd)))
						.append("</XYPassword></XYConnect>")
						.toString();

				int iMsgID = -1;

				// let XYRoot verify the user's credentials
				iMsgID = 
					SendSyncTextMsg(
						"XYRoot@".getBytes(), 
						strMsg.getBytes(), 
						"".getBytes(), 
						-2000000005, 
						32
					);

				if (iMsgID >= 0)
				{
					int iIndex;

					iIndex = GetMsgIndexWithSenderMsgID(iMsgID);

					if (iIndex >= 0)
					{
						strResponse = new String(GetMsgTitle(iIndex));

						RemoveMsg(iIndex);

						if (strResponse.equals("XYROOT_OK"))
							return;
					}
				}

				Shutdown(iClientID);
			}
			else
				XYAPI.WriteTrace(
					20,
					(new StringBuffer())
						.append("New user: ")
						.append(new String(bySender))
						.toString()
				);
		}
	}
	
	public final void TextMsgBroadcastHandler(
		int iMsgID, 
		int iSenderMsgID, 
		byte[] bySender, 
		byte[] byTitle,
		byte[] byMsg,
		int iCode
	)
	{
		String		strTitle;
		File		f;

		// Only the delete-file code has an effect. Any other broadcast code is ignored, but the
		// message is still removed at the end.
		switch(iCode)
		{
			case  -2004000006:	// delete file
				// Only caching servers act on this broadcast. The main server sends the broadcast
				// after changing its own copy, so here it simply drops the stale cached copy, and
				// the next read fetches the file again from the main server.
				if (!m_strMainServerUser.equals(""))
				{
					strTitle = new String(byTitle);
					f = new File(m_dirBase, strTitle);
					// The title comes from another server, so it is checked against the base
					// directory. For example, a title of "../x" deletes nothing here.
					if (f.exists() && IsInBaseDir(f))
					{
						if (!f.delete())
						{
							XYAPI.WriteTrace(
								10,
								(new StringBuffer())
									.append("Failed to delete existing file: ")
									.append(strTitle)
									.toString()
							);
						}
					}
				}
				break;
			default:
				break;
		}

		RemoveMsg(GetMsgIndex(iMsgID));
	}

	// The main program code that takes different actions according to iCode
	public final void TextMsgHandler(
		int iMsgID, 
		int iSenderMsgID, 
		byte[] bySender, 
		byte[] byTitle,
		byte[] byMsg,
		int iCode
	)
	{
		String		strError;
		String		strTitle;
		String 		strResponse;
		String	 	strSender;
		File		f;
		File		f2;
		
		// check if this is a special data message for the message routine
		if (iCode == -2000000010 ||
			iCode == -2000000005
		)
			return;

		// The two codes returned on above are the ones this class uses for its synchronous sends
		// to XYRoot. Those messages, and the titles checked next, return before the final
		// RemoveMsg and are not removed here.
		strTitle = new String(byTitle);
		
		// XYFileOK and DraneRoError titles are returned on without removal, unlike every other
		// request, which is removed at the end of this method.
		if (strTitle.equals("XYFileOK") ||
			strTitle.equals("DraneRoError"))
			return;

		// a title must name a path inside the base directory
		if (!IsInBaseDir(new File(m_dirBase, strTitle)))
		{
			// Example: with base "share" and title "../etc/x", the normalized path falls outside
			// share. The request is answered with an error, removed from the queue and not handled
			// further.
			strError = strTitle + " is outside the base directory.";

			if (!ReplySyncTextMsg(
				iSenderMsgID,
				bySender,
				"DraneRoError".getBytes(),
				strError.getBytes(),
				iCode)
			)
				XYAPI.WriteTrace(
					10,
					(new StringBuffer())
						.append("Failed to send reply message to ")
						.append(new String(bySender))
						.toString()
				);

			RemoveMsg(GetMsgIndex(iMsgID));
			return;
		}

		switch(iCode)
		{
		// Any server deletes its own copy here. Only the main server then broadcasts the deletion
		// so the others drop theirs.
		case  -2004000006:	// delete file
				strSender = new String(bySender);
				f = new File(m_dirBase, strTitle);
				if (f.exists())
				{
					if (!f.delete())
					{
						strError = (new StringBuffer())
						   .append("Failed to delete existing file: ")
						   .append(strTitle)
						   .toString();

						if (!ReplySyncTextMsg(
							iSenderMsgID,
							bySender,
							"DraneRoError".getBytes(),
			   	   	        strError.getBytes(),
			   	   			iCode)
				   		)
						XYAPI.WriteTrace(
							10,
							(new StringBuffer())
							   .append("Failed to send reply message to ")
							   .append(strSender)
							   .toString()
						);
							
						// Breaking here skips the broadcast below but still reaches the RemoveMsg
						// at the end of the method.
						break;
					}
					else
					{
						XYAPI.WriteTrace(
							20,
							(new StringBuffer())
								.append(strSender)
								.append(" deleted file: ")
								.append(strTitle)
								.toString()
						);
						
						if (!ReplySyncTextMsg(
							iSenderMsgID,
							bySender,
							"DraneRoOK".getBytes(),
							"".getBytes(),
							iCode)
						)
							XYAPI.WriteTrace(
								10,
								(new StringBuffer())
									.append("Failed to send reply message to ")
									.append(strSender)
									.toString()
							);
					}
				}
				else if (!ReplySyncTextMsg(
					iSenderMsgID,
					bySender,
					"DraneRoError".getBytes(),
					(strTitle + " is not a valid file").getBytes(),
					iCode)
				)
					XYAPI.WriteTrace(
						10,
						(new StringBuffer())
							.append("Failed to send reply message to ")
							.append(strSender)
							.toString()
					);
				
				// The main server broadcasts even when the file did not exist locally and an error
				// was sent back, so every caching server still drops any copy it holds under that
				// title.
				if (m_strMainServerUser.equals(""))
				{
					if (!BroadcastTextMsg(
						byTitle, 
						"".getBytes(), 
						true,
						-2004000006)
					)
					{
						XYAPI.WriteTrace(
							10,
							(new StringBuffer())
								.append("Failed to notify the deletion of file: ")
								.append(strTitle)
								.toString()
						);
					}
				}
				break;
			case -2004000004:	// create file
				strSender = new String(bySender);
				f = new File(m_dirBase, strTitle);
				
				// Only the main server creates files. A caching server replies with an error and
				// leaves its tree unchanged.
				if (m_strMainServerUser.equals(""))
				{
					// Create refuses to overwrite; replacing an existing file goes through the
					// update code instead.
					if (f.exists())
					{
						strError = strTitle + " already exists.";
						
						if (!ReplySyncTextMsg(
							iSenderMsgID,
							bySender,
							"DraneRoError".getBytes(),
			   	   			strError.getBytes(),
			   	   			iCode)
				   		)
						
							XYAPI.WriteTrace(
								10,
								(new StringBuffer())
									.append("Failed to send reply message to ")
									.append(strSender)
									.toString()
							);
							
						break;
					}
					
					// write the file, creating its parent directories if needed
					f2 = new File(f.getParent());
					
					
					// The || chain short-circuits: mkdirs runs only when the parent directory is
					// missing, and WriteFile runs only once the parent exists. The body is stored
					// after XYTextCarrier.RestoreNull, while outgoing file data goes through
					// ReplaceNull.
					if ((!f2.exists() && !f2.mkdirs()) ||
						!WriteFile(
							f.getAbsolutePath(),
							XYTextCarrier.RestoreNull(byMsg)
						)
					)
					{
						strError = (new StringBuffer())
						   .append("Failed to create file: ")
						   .append(strTitle)
						   .toString();

						if (!ReplySyncTextMsg(
							iSenderMsgID,
							bySender,
							"DraneRoError".getBytes(),
			   	   	        strError.getBytes(),
			   	   			iCode)
				   		)
						XYAPI.WriteTrace(
							10,
							(new StringBuffer())
							   .append("Failed to send reply message to ")
							   .append(strSender)
							   .toString()
						);
							
						// A failed directory creation or write ends the case after the error
						// reply, so no DraneRoOK reply is sent.
						break;
					}
					
					if (!ReplySyncTextMsg(
						iSenderMsgID,
						bySender,
						"DraneRoOK".getBytes(),
						"".getBytes(),
						iCode)
					)
						XYAPI.WriteTrace(
							10,
							(new StringBuffer())
								.append("Failed to send reply message to ")
								.append(strSender)
								.toString()
						);
				}
				else
				{
					strError = "This server cannot create new file.";
						
					// This reply is addressed with strSender's bytes, which hold the same text as
					// bySender.
					if (!ReplySyncTextMsg(
						iSenderMsgID,
						strSender.getBytes(),
						"DraneRoError".getBytes(),
		   	   			strError.getBytes(),
		   	   			iCode)
			   		)
					
						XYAPI.WriteTrace(
							10,
							(new StringBuffer())
								.append("Failed to send reply message to ")
								.append(strSender)
								.toString()
						);
				}
				break;

			case -2004000005:	// update file
				strSender = new String(bySender);
				f = new File(m_dirBase, strTitle);
				
				// Update is also limited to the main server. It deletes the existing copy, tells
				// the caching servers, and then writes the new content.
				if (m_strMainServerUser.equals(""))
				{
					// The old file is deleted first. If that fails, the client gets an error and
					// the new content is never written.
					if (f.exists())
					{
						// delete existing copy of file
						if (!f.delete())
						{
							strError = (new StringBuffer())
							   .append("Failed to delete existing file: ")
							   .append(strTitle)
							   .toString();

							if (!ReplySyncTextMsg(
								iSenderMsgID,
								bySender,
								"DraneRoError".getBytes(),
				   	   	        strError.getBytes(),
				   	   			iCode)
					   		)
							XYAPI.WriteTrace(
								10,
								(new StringBuffer())
								   .append("Failed to send reply message to ")
								   .append(strSender)
								   .toString()
							);
								
							break;
						}
						else
						{
							XYAPI.WriteTrace(
								20,
								(new StringBuffer())
									.append(strSender)
									.append(" updated file: ")
									.append(strTitle)
									.toString()
							);
							
							// Because update broadcasts the delete-file code, caching servers
							// discard their old copy and fetch the new content on the next read.
							if (!BroadcastTextMsg(
									byTitle, 
									"".getBytes(), 
									true,
									-2004000006)
							)
							{
								XYAPI.WriteTrace(
									10,
									(new StringBuffer())
										.append("Failed to notify the deletion of file: ")
										.append(strTitle)
										.toString()
								);
							}
						}
					}
					
					// write the file, creating its parent directories if needed
					f2 = new File(f.getParent());
					
					
					// If the file did not exist before, this is the first step of the update,
					// which then behaves like a create.
					if ((!f2.exists() && !f2.mkdirs()) ||
						!WriteFile(
							f.getAbsolutePath(),
							XYTextCarrier.RestoreNull(byMsg)
						)
					)
					{
						strError = (new StringBuffer())
						   .append("Failed to update file: ")
						   .append(strTitle)
						   .toString();

						if (!ReplySyncTextMsg(
							iSenderMsgID,
							bySender,
							"DraneRoError".getBytes(),
			   	   	        strError.getBytes(),
			   	   			iCode)
				   		)
						XYAPI.WriteTrace(
							10,
							(new StringBuffer())
							   .append("Failed to send reply message to ")
							   .append(strSender)
							   .toString()
						);
							
						break;
					}
					
					if (!ReplySyncTextMsg(
						iSenderMsgID,
						bySender,
						"DraneRoOK".getBytes(),
						"".getBytes(),
						iCode)
					)
						XYAPI.WriteTrace(
							10,
							(new StringBuffer())
								.append("Failed to send reply message to ")
								.append(strSender)
								.toString()
						);
				}
				else
				{
					strError = "This server cannot update existing file.";
						
					if (!ReplySyncTextMsg(
						iSenderMsgID,
						strSender.getBytes(),
						"DraneRoError".getBytes(),
		   	   			strError.getBytes(),
		   	   			iCode)
			   		)
					
						XYAPI.WriteTrace(
							10,
							(new StringBuffer())
								.append("Failed to send reply message to ")
								.append(strSender)
								.toString()
						);
				}
				break;

			case -2004000001:	// read directory
				strSender = new String(bySender);
				// The message body can name the user who should get the listing. Example: a body
				// "bob@node" sends the reply to that user, while an empty body, or any body
				// without '@', sends it to the sender.
				strResponse = new String(byMsg);
				
				// reply to the user named in the message, or else to the sender
				if (strResponse.indexOf("@") < 0)
					strResponse = strSender;
				
				if (m_strMainServerUser.equals(""))
				{
					// An empty title lists the base directory itself rather than a child named "".
					f = strTitle.equals("") ? m_dirBase : new File(m_dirBase, strTitle);
					
					if (f.exists() && f.isDirectory())
					{
						// Directories and files are numbered separately. Example: a subdirectory
						// "a" and files "x" and "y" produce Directory0 for a, File0 for x and
						// File1 for y.
						String 			arDirList[] = f.list();
						StringBuffer 	strDirData = new StringBuffer(1024);
						StringBuffer 	strFileData = new StringBuffer(1024);
						int	 			nDirCount = 0;
						int	 			nFileCount = 0;
						String			strData;
						
						for (int i = 0; i < arDirList.length; i++)
						{
							f2 = new File(f, arDirList[i]);
							
							// Entries that are neither a directory nor a regular file are left out
							// of the listing.
							if (f2.isDirectory())
							{
								strDirData.append(
									(new StringBuffer())
										.append("<Directory")
										.append(nDirCount)
										.append(">")
										.append(arDirList[i])
										.append("</Directory")
										.append(nDirCount)
										.append(">")
										.toString()
								);
								
								nDirCount++;
							}
							else if (f2.isFile())
							{
								strFileData.append(
									(new StringBuffer())
										.append("<File")
										.append(nFileCount)
										.append(">")
										.append(arDirList[i])
										.append("</File")
										.append(nFileCount)
										.append(">")
										.toString()
								);
								
								nFileCount++;
							}
						}
						
						// All directory tags come before all file tags, whatever order f.list
						// returned.
						strData = (new StringBuffer())
							.append("<DraneRoData>")
							.append(strDirData.toString())
							.append(strFileData.toString())
							.append("</DraneRoData>")
							.toString();
						
						if (!ReplySyncTextMsg(
							iSenderMsgID,
							strResponse.getBytes(),
							"DraneRoOK".getBytes(),
			   	   	        strData.getBytes(),
			   	   			iCode)
				   		)
						XYAPI.WriteTrace(
							10,
							(new StringBuffer())
							   .append("Failed to send reply message to ")
							   .append(strResponse)
							   .toString()
						);
							
						break;
					}
					else
					{
						strError = strTitle + " is not a valid directory";
						
						if (!ReplySyncTextMsg(
							iSenderMsgID,
							strResponse.getBytes(),
							"DraneRoError".getBytes(),
			   	   	        strError.getBytes(),
			   	   			iCode)
				   		)
						XYAPI.WriteTrace(
							10,
							(new StringBuffer())
							   .append("Failed to send reply message to ")
							   .append(strResponse)
							   .toString()
						);
					}
				}
				else
				{
					// A caching server forwards the request to the main server with the same title
					// and code. The body names the resolved reply target, so the main server's
					// listing reply can go straight to that user.
					if (!ReplySyncTextMsg(
						iSenderMsgID,
						m_strMainServerIdentifier.getBytes(),
						byTitle,
						strResponse.getBytes(),
			   	   	    iCode)
				   	)
					XYAPI.WriteTrace(
						10,
						(new StringBuffer())
						   .append("Failed to forward message to ")
						   .append(m_strMainServerIdentifier)
						   .toString()
					);
				}
				break;

			// the main server returns the file directly.
			// other servers return their cached copy if they have one;
			// otherwise they ask the main server for it and save a cached copy.
			case -2004000003:	// read file
			case -2004000002:	// verify file (no content in the reply)
				// A read sends the file content back, and a verify sends back an empty body. A
				// caching server answers from its cached copy when it has one; otherwise it
				// fetches the file from the main server, stores it, and then answers.
				strSender = new String(bySender);
				f = new File(m_dirBase, strTitle);
				
				// The main server sends the content for both the read and the verify code.
				if (m_strMainServerUser.equals(""))
				{
					if (f.exists() && f.isFile())
					{
						byte[] arData;
						
						arData = ReadFile(f.getAbsolutePath());
						
						// ReplaceNull runs before the null check, so a failed read passes null to
						// it.
						arData = XYTextCarrier.ReplaceNull(arData);
						
						if (arData != null)
						{
							if (!ReplySyncTextMsg(
								iSenderMsgID,
								bySender,
								"DraneRoOK".getBytes(),
				   	   	        arData,
				   	   			iCode)
					   		)
							XYAPI.WriteTrace(
								10,
								(new StringBuffer())
								   .append("Failed to send reply message to ")
								   .append(strSender)
								   .toString()
							);
								
							break;
						}
						else
						{
							strError = (new StringBuffer())
							   .append("Failed to read file ")
							   .append(strTitle)
							   .toString();

							if (!ReplySyncTextMsg(
								iSenderMsgID,
								bySender,
								"DraneRoError".getBytes(),
				   	   	        strError.getBytes(),
				   	   			iCode)
					   		)
							XYAPI.WriteTrace(
								10,
								(new StringBuffer())
								   .append("Failed to send reply message to ")
								   .append(strSender)
								   .toString()
							);
								
							break;
						}
					}
					else
					{
						strError = strTitle + " is not a valid file";

						if (!ReplySyncTextMsg(
							iSenderMsgID,
							bySender,
							"DraneRoError".getBytes(),
			   	   	        strError.getBytes(),
			   	   			iCode)
				   		)
						XYAPI.WriteTrace(
							10,
							(new StringBuffer())
							   .append("Failed to send reply message to ")
							   .append(strSender)
							   .toString()
						);
					}
				}
				else
				{
					// A request from the main server itself is dropped, so a caching server never
					// forwards a file request back to the main server. This return also skips the
					// final RemoveMsg.
					if (strSender.equals(m_strMainServerIdentifier))
						return;
					
					// Cache hit: the reply is built from the local copy, and no message goes to
					// the main server.
					if (f.exists() && f.isFile())
					{
						byte[] arData;
						
						arData = ReadFile(f.getAbsolutePath());
						
						if (arData != null)
						{
							// A verify request gets an empty body. A read gets the cached bytes
							// after ReplaceNull.
							if (!ReplySyncTextMsg(
								iSenderMsgID,
								bySender,
								"DraneRoOK".getBytes(),
				   	   	        (iCode == -2004000002 ? "".getBytes() : XYTextCarrier.ReplaceNull(arData)),
				   	   			iCode)
					   		)
							XYAPI.WriteTrace(
								10,
								(new StringBuffer())
								   .append("Failed to send reply message to ")
								   .append(strSender)
								   .toString()
							);
								
							break;
						}
						else
						{
							strError = (new StringBuffer())
							   .append("Failed to read file ")
							   .append(strTitle)
							   .toString();

							if (!ReplySyncTextMsg(
								iSenderMsgID,
								bySender,
								"DraneRoError".getBytes(),
				   	   	        strError.getBytes(),
				   	   			iCode)
					   		)
							XYAPI.WriteTrace(
								10,
								(new StringBuffer())
								   .append("Failed to send reply message to ")
								   .append(strSender)
								   .toString()
							);
								
							break;
						}
					}
					
					// we don't have a cached copy, we ask the main server
					int iSentMsgID = SendSyncTextMsg(
						m_strMainServerIdentifier.getBytes(), 
						byTitle, 
						"".getBytes(), 
						iCode, 
						m_nSyncTimeout
					);
					// Cache miss: the same code and title are sent to the main server, and the
					// call waits up to m_nSyncTimeout. The answer is found by the sender id of
					// that send.
					if (iSentMsgID >= 0)
					{
						int iIndex = GetMsgIndexWithSenderMsgID(iSentMsgID);
						strResponse = new String(GetMsgTitle(iIndex));
						
						// Any title other than DraneRoOK counts as failure, including the
						// DraneRoError replies the main server sends.
						if (strResponse.equals("DraneRoOK"))
						{
							byte[] arData;
							
							arData = GetMsgText(iIndex);
							
							if (arData != null)
							{
								f2 = new File(f.getParent());
								
								// The cached copy is written after RestoreNull, but the client
								// receives arData unchanged, in the form the main server sent it.
								// If the cache write fails, the client gets an error instead of
								// the data.
								if ((!f2.exists() && !f2.mkdirs()) ||
									!WriteFile(
										f.getAbsolutePath(),
										XYTextCarrier.RestoreNull(arData)
									)
								)
								{
									strError = "Failed to cache file locally.";

									if (!ReplySyncTextMsg(
										iSenderMsgID,
										bySender,
										"DraneRoError".getBytes(),
						   	   	        strError.getBytes(),
						   	   			iCode)
							   		)
									XYAPI.WriteTrace(
										10,
										(new StringBuffer())
										   .append("Failed to send reply message to ")
										   .append(strSender)
										   .toString()
									);
								}
								else
								{
									if (!ReplySyncTextMsg(
										iSenderMsgID,
										bySender,
										"DraneRoOK".getBytes(),
						   	   	        (iCode == -2004000002 ? "".getBytes() : arData),
						   	   			iCode)
							   		)
									XYAPI.WriteTrace(
										10,
										(new StringBuffer())
										   .append("Failed to send reply message to ")
										   .append(strSender)
										   .toString()
									);
								}
							}
							else
							{
								strError = "Failed to get message data from main server.";

								if (!ReplySyncTextMsg(
									iSenderMsgID,
									bySender,
									"DraneRoError".getBytes(),
					   	   	        strError.getBytes(),
					   	   			iCode)
						   		)
								XYAPI.WriteTrace(
									10,
									(new StringBuffer())
									   .append("Failed to send reply message to ")
									   .append(strSender)
									   .toString()
								);
							}
						}
						else
						{
							strError = "Failed to get file from main server.";

							if (!ReplySyncTextMsg(
								iSenderMsgID,
								bySender,
								"DraneRoError".getBytes(),
				   	   	        strError.getBytes(),
				   	   			iCode)
					   		)
							XYAPI.WriteTrace(
								10,
								(new StringBuffer())
								   .append("Failed to send reply message to ")
								   .append(strSender)
								   .toString()
							);
						}
						
						// The main server's answer is removed on every path inside this block,
						// whether the file was cached or not.
						RemoveMsg(iIndex);
					}
					else
						XYAPI.WriteTrace(
							10,
							(new StringBuffer())
								.append("Failed to forward message to ")
								.append(m_strMainServerIdentifier)
								.toString()
						);
				}
				break;
			default:
				// An unknown code is only traced; no reply goes back to the sender.
				strSender = new String(bySender);
				
				XYAPI.WriteTrace(
					10, 
					(new StringBuffer())
						.append("Invalid message from: ")
						.append(strSender)
						.toString()
					);
				break;
		}

		// Every path that breaks out of the switch reaches this line, so each handled request is
		// removed exactly once here.
		RemoveMsg(GetMsgIndex(iMsgID));
	}
	
	/*******************************************************************************
	Tells whether a file lies inside the base directory.
	Argument:
	f					The file
	Returns true if the path of the file, with its ".." segments resolved, is in the base directory
	*******************************************************************************/
	final boolean IsInBaseDir(File f)
	{
		// Both paths are made absolute and normalized before Path.startsWith compares them name by
		// name. Example: base "share" accepts "share/a/../b" but rejects "share/../x", and it also
		// rejects "shareX/y", because "shareX" is a different name from "share".
		return f.toPath().toAbsolutePath().normalize().startsWith(
			m_dirBase.toPath().toAbsolutePath().normalize());
	}
	
	/*******************************************************************************
	Reads the contents of a file.
	Argument:
	strFile				Path of the file
	Returns the file data, or null if the file could not be read
	*******************************************************************************/
	final byte[] ReadFile(String strFile)
	{
		byte[] arData = null;
		
		try
		{
			// Any exception from XYAPI.ReadFile is traced and turned into a null return, which
			// callers treat as a failed read.
			arData = XYAPI.ReadFile(strFile);
		}
		catch(Exception e)
		{
			XYAPI.WriteTrace(
				10,
				(new StringBuffer())
				   .append("Error: ")
				   .append(e.getMessage())
				   .toString()
			);
		}
		
		return arData;
	}
	
	/*******************************************************************************
	The main server routine
	Argument:
	None
	*******************************************************************************/
	void RunServer()
	{
		int 	iMsgID;
		int 	iIndex;
		int		iPosIndex;
		String 	strMsg;

		// A failed connection throws, and main then closes all links and rethrows. The argument 16
		// is passed through unchanged.
		if (!ConnectDirect(
			m_strUser,
			m_strPassword,
			m_strRemoteServer,
			m_nRemotePort,
			m_nLocalPort,
			m_nMaxClientCount,
			16))
		{
			strMsg = "Failed to connect.";
			XYAPI.WriteTrace(10,strMsg);
			throw new RuntimeException(strMsg);
		}

		XYAPI.WriteTrace(20, "Connected successfully.");

		// The main server needs nothing more. A caching server must learn the main server's
		// identifier here, because forwarded requests are addressed to it.
		if (!m_strMainServerUser.equals(""))
		{
			XYAPI.WriteTrace(20, "Query main server");
			
			// The main server's user id is sent as the message title to XYRoot, and the call waits
			// for XYRoot's answer.
			iMsgID = 
				SendSyncTextMsg(
					"XYRoot@".getBytes(), 
					m_strMainServerUser.getBytes(), 
					"".getBytes(), 
					-2000000010, 
					32
				);
		
			if (iMsgID < 0)
			{
				strMsg = "XYRoot did not respond to the user query.";
				XYAPI.WriteTrace(10, strMsg);
				throw new RuntimeException(strMsg);
			}
			
			iIndex = GetMsgIndexWithSenderMsgID(iMsgID);
			
			if (iIndex < 0)
			{
				strMsg = "Cannot find message with sender id = " + iMsgID;
				XYAPI.WriteTrace(10, strMsg);
				throw new RuntimeException(strMsg);
			}
			
			strMsg = new String(GetMsgTitle(iIndex));
			
			RemoveMsg(iIndex);
			
			// The answer's title is expected to end with ';'. Example: "srv1;" gives "srv1". An
			// empty title or ";" alone gives a position of -1 or 0, which is treated as not found.
			iPosIndex = strMsg.lastIndexOf(";");
			
			if (iPosIndex <= 0)
			{
				strMsg = "Main server not found.";
				XYAPI.WriteTrace(10, strMsg);
				throw new RuntimeException(strMsg);
			}
			
			m_strMainServerIdentifier = strMsg.substring(0, iPosIndex);
			
			// A ';' left after removing the final one means several identifiers were returned.
			// Example: "a;b;" leaves "a;b", so startup fails and the identifier is reset to empty.
			if (m_strMainServerIdentifier.indexOf(";") > 0)
			{
				strMsg = "Non-unique main server found: " + m_strMainServerIdentifier;
				XYAPI.WriteTrace(10, strMsg);
				m_strMainServerIdentifier = "";
				throw new RuntimeException(strMsg);
			}
			
			XYAPI.WriteTrace(
					20, 
					(new StringBuffer())
						.append("Main Server User Identifier: ")
						.append(m_strMainServerIdentifier)
						.toString()
			);
		}
	}

	/*******************************************************************************
	Writes data to a file.
	Argument:
	strFile				Path of the file
	data				Data to write
	Returns true if the file was written successfully
	*******************************************************************************/
	final boolean WriteFile(String strFile, byte[] data)
	{
		try
		{
			// Any exception from XYAPI.WriteFile is traced and returned as false, so callers can
			// reply with an error rather than abort.
			XYAPI.WriteFile(strFile, data);
		}
		catch(Exception e)
		{
			XYAPI.WriteTrace(
				10,
				(new StringBuffer())
				   .append("Error: ")
				   .append(e.getMessage())
				   .toString()
			);
			
			return false;
		}
		
		return true;
	}

	public static void main(String[] args) throws Exception
	{
		DraneRo_2 t;
		// Exactly one argument names the configuration file. With any other argument count,
		// DraneRo.ini in the working directory is used.
		String strFile = args.length == 1 ? args[0] : "DraneRo.ini";
		
		t = new DraneRo_2(strFile);
		
		if (t.m_bInitialized)
		{
			try
			{
				// RunServer throws RuntimeException for every startup failure it detects.
				t.RunServer();
			}
			catch (RuntimeException e)
			{
				t.Close(XYConst.XYCloseAll);		// a server that failed to start leaves the network
				throw e;
			}
		}
		else
			System.out.println(
				(new StringBuffer())
					.append("Failed to initialize DraneRo object from file: ")
					.append(strFile)
					.toString()
			);
	}
	
	DraneRo_2(String strFile) throws Exception
	{
		// Loads the properties file, applies a default for every missing key and stores the
		// completed set back to the same file, so after the first run the file lists every setting
		// it used. Any exception is caught below, leaving m_bInitialized false.
		Properties	prop = null;
		String		strTraceFile;
		String		strEntry;
		String		strLogLevel;
		String		strBaseDir;
		String		strMsg;
		String		strDeleteAll;
		String		strSecurityMode;
		String		strPublishUserList;
		int			iCount;
		
		try
		{
			prop = new Properties();
			FileInputStream inStream = new FileInputStream(strFile);
			prop.load(inStream);
			inStream.close();

			/********************************************************************************************
			Before any error messages can be written to log file, TraceFilePrefix and TraceLevel 
			must be set up with XYAPI.SetTraceFilePrefix and XYAPI.SetTraceLevel
			********************************************************************************************/
			strTraceFile = prop.getProperty("TraceFilePrefix");
			// Each default is also written back into prop, so the store at the end records it in
			// the file.
			if (strTraceFile == null) strTraceFile = "DraneRoLog";
			prop.setProperty("TraceFilePrefix", strTraceFile);
			XYAPI.SetTraceFilePrefix(strTraceFile);
			
			strLogLevel = prop.getProperty("TraceLevel");
			if (strLogLevel == null) strLogLevel = "10";
			prop.setProperty("TraceLevel", strLogLevel);
			XYAPI.SetTraceLevel(Integer.parseInt(strLogLevel));
			
			// base directory of the shared files
			strBaseDir = prop.getProperty("BaseDir");
			if (strBaseDir == null) strBaseDir = "DraneRoBaseDir";
			prop.setProperty("BaseDir", strBaseDir);
			m_dirBase = new File(strBaseDir);
			
			if (!m_dirBase.exists())
			{
				strMsg = "Base directory does not exist.";
				XYAPI.WriteTrace(10,strMsg);
				throw new RuntimeException(strMsg);
			}
			if (!m_dirBase.isDirectory())
			{
				strMsg = strBaseDir + " is not a directory.";
				XYAPI.WriteTrace(10,strMsg);
				throw new RuntimeException(strMsg);
			}
			
			// retrieve main server information
			m_strMainServerUser = prop.getProperty("MainServerUserID");
			if (m_strMainServerUser == null) m_strMainServerUser = "";
			prop.setProperty("MainServerUserID", m_strMainServerUser);
			
			m_strMainServerIdentifier = "";
			
			// DeleteAll is read only on caching servers. On the main server, which holds the
			// authoritative copy, the key is not read and the tree is never cleared.
			if (!m_strMainServerUser.equals(""))
			{
				strDeleteAll = prop.getProperty("DeleteAll");
				if (strDeleteAll == null) strDeleteAll = "false";
				prop.setProperty("DeleteAll", strDeleteAll);
				
				if (Boolean.parseBoolean(strDeleteAll))
				{
					// The tree is cleared before the trace line is written, and it happens during
					// construction, before any connection is made.
					ClearDirectory(m_dirBase);
					XYAPI.WriteTrace(
						20,
						(new StringBuffer())
							.append("Deleting all files and directories from ")
							.append(strBaseDir)
							.toString()
					);
				}
			}
			
			// retrieve user name and password information
			m_strUser = prop.getProperty("UserID");
			if (m_strUser == null) m_strUser = "DraneRo";
			prop.setProperty("UserID", m_strUser);
			m_strPassword = prop.getProperty("Password");
			if (m_strPassword == null) m_strPassword = "DraneRo";
			prop.setProperty("Password", m_strPassword);
			
			// retrieve remote server information
			strEntry = prop.getProperty("MaxClientCount");
			if (strEntry == null) strEntry = "100";
			m_nMaxClientCount = Integer.parseInt(strEntry);
			prop.setProperty("MaxClientCount", strEntry);
			m_strRemoteServer = prop.getProperty("RemoteServer");
			if (m_strRemoteServer == null) m_strRemoteServer = "";
			prop.setProperty("RemoteServer", m_strRemoteServer);
			strEntry = prop.getProperty("RemotePort");
			if (strEntry == null) strEntry = "51200";
			m_nRemotePort = Integer.parseInt(strEntry);
			prop.setProperty("RemotePort", strEntry);
			
			// retrieve local server information
			strEntry = prop.getProperty("LocalPort");
			if (strEntry == null) strEntry = "51202";
			m_nLocalPort = Integer.parseInt(strEntry);
			prop.setProperty("LocalPort", strEntry);
			
			// get security mode
			strSecurityMode = prop.getProperty("SecurityMode");
			if (strSecurityMode == null) strSecurityMode = "true";
			prop.setProperty("SecurityMode", strSecurityMode);
			SetSecurityMode(Boolean.parseBoolean(strSecurityMode));
			
			strEntry = prop.getProperty("SyncTimeout");
			if (strEntry == null) strEntry = "120";
			prop.setProperty("SyncTimeout", strEntry);
			m_nSyncTimeout = Integer.parseInt(strEntry);
			
			// we publish the client list by default
			strPublishUserList = prop.getProperty("PublishUserList");
			if (strPublishUserList == null) strPublishUserList = "true";
			prop.setProperty("PublishUserList", strPublishUserList);
			PublishUserListToChild(Boolean.parseBoolean(strPublishUserList));
			
			// retrieve local server commands that ErrorHandler runs on a local server error
			strEntry = prop.getProperty("ServerCmdCount");
			
	 		// A count of 0 or an absent key gives an empty array. A count above the number of
	 		// ServerCmd_i entries fills the missing ones with "" and persists them.
	 		iCount = (strEntry == null) ? 0 : Integer.parseInt(strEntry);
			
	 		prop.setProperty("ServerCmdCount", strEntry == null ? "0" : strEntry);
	 		
	 		m_arrayServerCmd = new String[iCount];
	 		
	 		for (int i = 0; i < iCount; i++)
			{
				m_arrayServerCmd[i] = prop.getProperty("ServerCmd_" + i);
				if (m_arrayServerCmd[i] == null) m_arrayServerCmd[i] = "";
				prop.setProperty("ServerCmd_" + i, m_arrayServerCmd[i]);
			}	
	 		
	 		// retrieve local client commands
	 		strEntry = prop.getProperty("ClientCmdCount");
			
	 		iCount = (strEntry == null) ? 0 : Integer.parseInt(strEntry);
			
	 		prop.setProperty("ClientCmdCount", strEntry == null ? "0" : strEntry);
	 		
	 		m_arrayClientCmd = new String[iCount];
	 		
	 		for (int i = 0; i < iCount; i++)
			{
				m_arrayClientCmd[i] = prop.getProperty("ClientCmd_" + i);
				if (m_arrayClientCmd[i] == null) m_arrayClientCmd[i] = "";
				prop.setProperty("ClientCmd_" + i, m_arrayClientCmd[i]);
			}
			
			// Writing back to the configuration file is part of a successful start: if the write
			// fails, the exception is caught and m_bInitialized stays false.
			FileOutputStream outStream = new FileOutputStream(strFile);
			prop.store(outStream, null);
			outStream.close();
			
			// we have initialized this object successfully
			m_bInitialized = true;
			
			XYAPI.WriteTrace(
				20, 
				"DraneRo initialized successfully."
			);
		}
		catch(Exception e)
		{
			// Any failure above, including a missing file, an unparsable number or a bad base
			// directory, is only traced, and the object is left uninitialized.
			XYAPI.WriteTrace(
				10, 
				e.getMessage()
			);
		}
	}
}
