/*
 * Integer constants for message types, result codes, size limits and close modes, held as public
 * static finals with no behavior of their own.
 */
package BeldeVo;

public class XYConst
{
	/**
	 * Message type codes start at -33792000 and each is 1000 below the one before, ending at
	 * -33806000; being negative, none of them equals a result code, which run from 0 to 18.
	 */
	public static final int XYMsgLogin             	= -33792000;
	public static final int XYMsgNewUser           	= -33793000;
	public static final int XYMsgUserList          	= -33794000;
	public static final int XYMsgRemoveUser        	= -33795000;
	public static final int XYMsgText              	= -33796000;
	public static final int XYMsgTextBroadcast     	= -33797000;
	public static final int XYMsgBinary            	= -33798000;
	public static final int XYMsgBinaryBroadcast   	= -33799000;
	public static final int XYMsgKey               	= -33800000;
	public static final int XYMsgPulse             	= -33801000;
	public static final int XYMsgShutdown          	= -33802000;
	public static final int XYMsgPing         		= -33803000;
	public static final int XYMsgPingResp         	= -33804000;
	public static final int XYMsgQuery         		= -33805000;
	public static final int XYMsgParent        		= -33806000;

	// error and warning code

	public static final int nXYSuccess                  =          0;
	/**
	 * The codes after nXYSuccess rise in steps of one up to 18, so each one is distinct.
	 */
	public static final int nXYErrorConnectFailed       =          1;
	public static final int nXYErrorAcceptFailed        =          2;
	public static final int nXYErrorListenFailed        =          3;
	public static final int nXYErrorMaxClient           =          4;
	public static final int nXYErrorUnknownMsg          =          5;
	public static final int nXYErrorServerClosed        =          6;
	public static final int nXYErrorConnectionClosed    =          7;
	public static final int nXYErrorSecurity            =          8;
	public static final int nXYErrorBinaryMsg           =          9;
	public static final int nXYErrorTextMsg             =         10;
	public static final int nXYErrorException           =         11;
	public static final int nXYErrorCreateSock          =         12;
	public static final int nXYInvalidMsgSource         =         13;
	public static final int nXYInvalidMsgDestination    =         14;
	public static final int nXYInvalidAddress           =         15;
	public static final int nXYSyncTextMsgTimeout       =         16;
	public static final int nXYSyncBinaryMsgTimeout     =         17;
	public static final int nXYNoPulse                  =         18;

	/**
	 * This equals Integer.MAX_VALUE, 2^31-1, the largest value an int holds.
	 */
	public static final int nXYMaxSocketID              = 2147483647;
	
	public static final int nXYMaxSyncCall              =         20; // defines max sync txt call
	public static final int nXYMinKeySize               =         10; // min key size
	public static final int nXYMaxKeySize               =         40; // max key size
	public static final int nXYCharSize                 =          8; // character size, 1 byte
	/**
	 * 256 is 2 to the power nXYCharSize, the number of values an 8-bit character can take.
	 */
	public static final int nXYMaxChar                  =        256; // max character

	/**
	 * -32768 is the lowest short value; the other close modes count down from it by one, to
	 * -32769, -32770 and -32771.
	 */
	public static final int XYCloseAll                  = -32768;
	public static final int XYCloseClient               = XYCloseAll - 1;
	public static final int XYCloseServer               = XYCloseAll - 2;
	public static final int XYCloseSelf                 = XYCloseAll - 3;
}
