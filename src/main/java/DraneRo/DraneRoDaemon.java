/*
 * Loads daemon settings from a properties file, fills in defaults, checks that the input directory
 * exists and writes the effective values back to the file. RunDaemon then connects and asks
 * "XYRoot@" for the identifier of the configured main server user. After that it loops forever: it
 * sleeps, walks the input tree and sends each file as a synchronous text message addressed to that
 * identifier, deleting the file once the reply title is "DraneRoOK". m_strMainServerIdentifier
 * stays empty until RunDaemon sets it, so ProcessDirectory is only called after that lookup. The
 * handlers drop most incoming messages but leave replies to the query and to file messages for the
 * code that waits on them.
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

//**************************************************************************
//
// DraneRoDaemon
//
//**************************************************************************
class DraneRoDaemon extends ZenlaRix {

  //**************************************************************************
  // Properties
  //**************************************************************************
  public boolean m_bInitialized = false;

  /**
   * Root of the scanned tree, "DraneRoDaemonDir" by default; the constructor throws unless it
   * exists and is a directory.
   */
  String m_strInputDir;

  /**
   * Credentials and target passed to ConnectDirect in RunDaemon; the remote server defaults to
   * empty and the port to 0.
   */
  String m_strUser;
  String m_strPassword;
  String m_strRemoteServer;
  int    m_nRemotePort;

  /**
   * Sent as the title of the lookup query to "XYRoot@"; a missing or empty value makes the
   * constructor throw.
   */
  String m_strMainServerUser;
  /**
   * Recipient of every file message; empty until RunDaemon resolves it from the query reply.
   */
  String m_strMainServerIdentifier;

  /**
   * Timeout passed to each file's SendSyncTextMsg call; default 120.
   */
  int m_nSyncTimeout;

  /**
   * Pause between scans in seconds, since RunDaemon multiplies it by 1000 for Thread.sleep;
   * default 60.
   */
  int m_nPause;

  //**************************************************************************
  // Construction
  //**************************************************************************
  DraneRoDaemon(String strFileName) throws Exception{

    // Each setting is read, defaulted when absent and written back into propFile, so the file
    // stored at the end lists every key with its effective value.
    try{
      Properties propFile = new Properties();
      FileInputStream inStream = new FileInputStream(strFileName);
      propFile.load(inStream);
      inStream.close();

      String strTraceFilePrefix = propFile.getProperty("TraceFilePrefix");
      if(strTraceFilePrefix == null){
        strTraceFilePrefix = "DraneRoDaemonLog";
      }

      propFile.setProperty("TraceFilePrefix",strTraceFilePrefix);
      XYAPI.SetTraceFilePrefix(strTraceFilePrefix);

      String strTraceLevel = propFile.getProperty("TraceLevel");
      if(strTraceLevel == null){
        strTraceLevel = "10";
      }

      propFile.setProperty("TraceLevel",strTraceLevel);
      // A non-numeric level makes Integer.parseInt throw, which the catch traces and rethrows, so
      // no object is built.
      XYAPI.SetTraceLevel(Integer.parseInt(strTraceLevel));

      m_strInputDir = propFile.getProperty("InputDir");
      if(m_strInputDir == null){
        m_strInputDir = "DraneRoDaemonDir";
      }
      propFile.setProperty("InputDir",m_strInputDir);

      // Checked here so a bad directory stops startup instead of failing on the first scan.
      File file = new File(m_strInputDir);

      if(!file.exists()){
        String strError = "Input directory does not exist: " + m_strInputDir;
        throw new RuntimeException(strError);
      }

      if(!file.isDirectory()){
        String strError = m_strInputDir + " is not a directory.";
        throw new RuntimeException(strError);
      }

      m_strMainServerUser = propFile.getProperty("MainServerUserID");
      if(m_strMainServerUser == null){
        m_strMainServerUser = "";
      }
      propFile.setProperty("MainServerUserID",m_strMainServerUser);

      if(m_strMainServerUser.equals("")){
        String strError = "MainServerUserID is not specified.";
        throw new RuntimeException(strError);
      }

      m_strMainServerIdentifier = "";

      m_strUser = propFile.getProperty("UserID");
      if(m_strUser == null){
        m_strUser = "DraneRoDaemon";
      }
      propFile.setProperty("UserID",m_strUser);

      m_strPassword = propFile.getProperty("Password");
      if(m_strPassword == null){
        m_strPassword = "DraneRoDaemon";
      }
      propFile.setProperty("Password",m_strPassword);

      m_strRemoteServer = propFile.getProperty("RemoteServer");
      if(m_strRemoteServer == null){
        m_strRemoteServer = "";
      }
      propFile.setProperty("RemoteServer",m_strRemoteServer);

      String strRemotePort = propFile.getProperty("RemotePort");
      if(strRemotePort == null){
        strRemotePort = "0";
      }
      // A non-numeric port throws here, as do SyncTimeout and Pause below.
      m_nRemotePort = Integer.parseInt(strRemotePort);
      propFile.setProperty("RemotePort",strRemotePort);

      String strSecurityMode = propFile.getProperty("SecurityMode");
      if(strSecurityMode == null){
        strSecurityMode = "true";
      }
      propFile.setProperty("SecurityMode",strSecurityMode);
      // Boolean.parseBoolean yields true only for "true" in any letter case; any other text turns
      // security mode off.
      SetSecurityMode(Boolean.parseBoolean(strSecurityMode));

      String strSyncTimeout = propFile.getProperty("SyncTimeout");
      if(strSyncTimeout == null){
        strSyncTimeout = "120";
      }
      propFile.setProperty("SyncTimeout",strSyncTimeout);
      m_nSyncTimeout = Integer.parseInt(strSyncTimeout);

      String strPause = propFile.getProperty("Pause");
      if(strPause == null){
        strPause = "60";
      }
      propFile.setProperty("Pause",strPause);
      m_nPause = Integer.parseInt(strPause);

      // Reached only when every check passed, so a rejected file is never rewritten;
      // Properties.store does not keep the file's original comments.
      FileOutputStream outStream = new FileOutputStream(strFileName);
      propFile.store(outStream,null);
      outStream.close();

      // Set last, so it is true only when every step above succeeded.
      m_bInitialized = true;
      XYAPI.WriteTrace(20,"DraneRoDaemon initialized successfully.");
    } catch (Exception e){
      // The exception is traced and rethrown unchanged, so main sees the original failure.
      XYAPI.WriteTrace(10,e.getMessage());
      throw e;
    }
  }

  //**************************************************************************
  // Handlers
  //**************************************************************************

  //**************************************************************************
  // InfoMsg
  //**************************************************************************
  public final void BinaryMsgBroadcastHandler(int nMsgID,int nSenderMsgID,byte [] pSender,int nCode){
    // Broadcast binary messages are discarded unread.
    RemoveMsg(GetMsgIndex(nMsgID));
  }

  //**************************************************************************
  // InfoMsg
  //**************************************************************************
  public final void BinaryMsgHandler(int nMsgID,int nSenderMsgID,byte [] pSender,int nCode){
    // Direct binary messages are discarded unread as well.
    RemoveMsg(GetMsgIndex(nMsgID));
  }

  //**************************************************************************
  // Error
  //**************************************************************************
  public final void ErrorHandler(int nErrorCode,String strErrorText){
    XYAPI.WriteTrace(10,"Error = " + nErrorCode + ": " + strErrorText);
  }

  //**************************************************************************
  // Data Processing
  //**************************************************************************
  void ProcessDirectory(String strSubPath){

    File dir;
    // An empty sub path means the root; recursive calls pass paths relative to m_strInputDir.
    if(strSubPath.equals("")){
      dir = new File(m_strInputDir);
    } else {
      dir = new File(m_strInputDir,strSubPath);
    }

    String [] pstrFiles = dir.list();

    for(int i = 0;i < pstrFiles.length;i++){

      File file = new File(dir,pstrFiles[i]);

      String strFileName;

      if(strSubPath.equals("")){
        strFileName = pstrFiles[i];
      } else {
        // With sub path "in" and entry "x.txt" this yields "in/x.txt" on a '/' platform; it
        // becomes the message title, so the receiver sees the path relative to the input root.
        strFileName = strSubPath + File.separator + pstrFiles[i];
      }

      if(file.isDirectory()){
        XYAPI.WriteTrace(20,"Processing subdirectory " + pstrFiles[i]);
        // Depth first: a subdirectory is fully processed before the next entry of this one.
        ProcessDirectory(strFileName);

      } else if(file.isFile()){
        XYAPI.WriteTrace(20,"Processing file " + pstrFiles[i]);

        byte [] pFileData;

        pFileData = XYTextCarrier.ReplaceNull(ReadFile(file.getAbsolutePath()));

        // Wait for the response; the file is deleted once the main server has stored it
        int nMsgID = SendSyncTextMsg(
                       m_strMainServerIdentifier.getBytes(),
                       strFileName.getBytes(),
                       pFileData,
                       -2004000005,
                       m_nSyncTimeout);

        // A negative ID is treated as a failed send; the file stays in place and is sent again on
        // the next scan.
        if(nMsgID >= 0){
          int nIndex = GetMsgIndexWithSenderMsgID(nMsgID);
          // Only the exact reply title "DraneRoOK" counts as stored; any other title keeps the
          // file for a retry.
          boolean bStored = new String(GetMsgTitle(nIndex)).equals("DraneRoOK");
          // The reply is removed whether or not the file is deleted, so replies do not pile up.
          RemoveMsg(nIndex);
          if(bStored && !file.delete()){
            XYAPI.WriteTrace(10,"Failed to delete file " + pstrFiles[i]);
          }
        } else {
          XYAPI.WriteTrace(10,"Failed to process file " + pstrFiles[i]);
        }
      }

      try{
        // Short pause after every entry, directories included.
        Thread.sleep(25);
      } catch (Exception e) {
        XYAPI.WriteTrace(10,e.getMessage());
      }
    }
  }

  /**
   * Returns null after tracing the error when the read fails.
   */
  final byte[] ReadFile(String strFileName){
    byte [] pFileData = null;

    try{
      pFileData = XYAPI.ReadFile(strFileName);
    } catch (Exception e){
      XYAPI.WriteTrace(10,"Error: " + e.getMessage());
    }

    return pFileData;
  }

  void RunDaemon(){

    // A failed connection throws, which main catches to close before rethrowing.
    if (ConnectDirect(m_strUser,m_strPassword,m_strRemoteServer,m_nRemotePort,0,0,16)) {
      XYAPI.WriteTrace(20,"Connected successfully.");
    } else {
      String strError = "Failed to connect.";
      XYAPI.WriteTrace(10,strError);
      throw new RuntimeException(strError);
    }

    // Query the main server identifier
    XYAPI.WriteTrace(20,"Query main server");

    // The main server user name goes as the title with empty text, and 32 is passed as the
    // timeout.
    int nMsgID = SendSyncTextMsg(
                      "XYRoot@".getBytes(),
                      m_strMainServerUser.getBytes(),
                      "".getBytes(),
                      -2000000010,
                      32);

    if(nMsgID >= 0){
      int nIndex = GetMsgIndexWithSenderMsgID(nMsgID);

      if(nIndex >= 0){

        String strResponse = new String(GetMsgTitle(nIndex));
        RemoveMsg(nIndex);

        // The reply title holds identifiers each ending in ';': "id1;" gives index 3 and
        // identifier "id1"; "a;b;" leaves "a;b", whose inner ';' is reported as non-unique; "" or
        // ";" gives an index of at most 0 and counts as not found.
        int i = strResponse.lastIndexOf(";");

        if(i > 0){
          m_strMainServerIdentifier = strResponse.substring(0,i);
          i = m_strMainServerIdentifier.indexOf(";");

          if(i > 0){
            String strError = "Non-unique main server found: " + m_strMainServerIdentifier;
            XYAPI.WriteTrace(10,strError);
            m_strMainServerIdentifier = "";
            throw new RuntimeException(strError);
          }

          XYAPI.WriteTrace(20,"Main Server User Identifier: " + m_strMainServerIdentifier);
        } else {
          String strError = "Main server not found.";

          XYAPI.WriteTrace(10,strError);
          throw new RuntimeException(strError);
        }
      } else {
        String strError = "Cannot find message with sender id = " + nMsgID;
        XYAPI.WriteTrace(10,strError);
        throw new RuntimeException(strError);
      }
    } else {
      String strError = "XYRoot@ did not respond to the user query.";
      XYAPI.WriteTrace(10,strError);
      throw new RuntimeException(strError);
    }

    // Runs forever; any exception from a sleep or a scan is traced and the loop goes on, and the
    // first scan happens only after one full pause.
    for(;;){
      try{
        Thread.sleep(m_nPause * 1000);

        ProcessDirectory("");

      } catch (Exception e){
        XYAPI.WriteTrace(10,e.getMessage());
      }
    }
  }

  //**************************************************************************
  // Instant message
  //**************************************************************************
  public final void TextMsgBroadcastHandler(int nMsgID,int nSenderMsgID,byte [] pSender,byte [] pTitle,byte [] pText,int nCode){
    RemoveMsg(GetMsgIndex(nMsgID));
  }

  //**************************************************************************
  // Instant message
  //**************************************************************************
  public final void TextMsgHandler(int nMsgID,int nSenderMsgID,byte [] pSender,byte [] pTitle,byte [] pText,int nCode){

    // Replies with the query code are left in place so RunDaemon can still find them by sender
    // message ID.
    if(nCode == -2000000010){
      return;
    }

    String strTitle = new String(pTitle);

    // Error replies are traced with their text at level 10.
    if(strTitle.equals("DraneRoError")){
      XYAPI.WriteTrace(10,strTitle + ": " + new String(pText));
    }

    // If it is a text file the message is not removed
    if(nCode != -2004000005){
      RemoveMsg(GetMsgIndex(nMsgID));
    }
  }

  //**************************************************************************
  // DraneRoDaemon main application
  //**************************************************************************
  public static void main(String argv[]) throws Exception{

    // Default settings file; exactly one argument overrides it, and any other argument count is
    // ignored.
    String strFileName = "DraneRoDaemon.ini";

    if(argv.length == 1){
      strFileName = argv[0];
    }

    // An invalid settings file makes the constructor throw, and that exception leaves main.
    DraneRoDaemon fd = new DraneRoDaemon(strFileName);

    if(fd.m_bInitialized){
      try{
        fd.RunDaemon();
      } catch (RuntimeException e){
        fd.Close(XYConst.XYCloseAll);   // a daemon that failed to start leaves the network
        throw e;
      }
    } else {
      System.out.println("Failed to initialize DraneRoDaemon object from file: " + strFileName);
    }
  }
}
