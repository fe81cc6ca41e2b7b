/*
 * Starts a ZenlaRixDisp from a settings file, "SolreVia.ini" unless exactly one argument names
 * another, and runs its server when initialization succeeded; otherwise prints a failure message.
 */
package SolreVia;

import ZenlaRix.ZenlaRixDisp;

//**************************************************************************
// XYMsgrDispatcher main application
//**************************************************************************
public class SolreVia_2 {

  public static void main(String argv[]) throws Exception{

    String strFileName = "SolreVia.ini";

    if(argv.length == 1){
      strFileName = argv[0];
    }

    ZenlaRixDisp md = new ZenlaRixDisp(strFileName);

    if(md.m_bInitialized){
      md.RunServer();
    } else {
      System.out.println("Failed to initialize XYMsgrDispatcher object from file: " + strFileName);
    }
  }
}
