/*
 * Command-line test client. main reads the server, the port, an optional local port and an
 * optional security flag, then connects under a fixed login. Every three seconds it sends a text
 * message to each other listed user, plus one broadcast. Incoming text messages and broadcasts are
 * printed and removed from the queue at once, and logins and errors are printed.
 */
import ZenlaRix.ZenlaRix;

public class XYTester extends ZenlaRix
{
	public void ErrorHandler(int code, String message)
	{
		System.out.println("Error " + code + ", " + message);
	}
	
	public void LoginMsgHandler(int clientID, byte userName[], byte password[])
	{
		System.out.println("User login: " + new String(userName));
	}
	
	public void TextMsgBroadcastHandler(int msgID, int senderMsgID, byte[] sender, byte[] title, byte[] text, int appSpecificCode)
	{
		System.out.println("Broadcast from " + new String(sender));
		System.out.println(new String(title));
		System.out.println(new String(text));
		
		RemoveMsg(GetMsgIndex(msgID));
	}

	public void TextMsgHandler(int msgID, int senderMsgID, byte[] sender, byte[] title, byte[] text, int appSpecificCode)
	{
		System.out.println("Message from " + new String(sender));
		System.out.println(new String(title));
		System.out.println(new String(text));
		
		RemoveMsg(GetMsgIndex(msgID));
	}
	
	public static void main(String args[])
	{
		if (args.length >= 2)
		{
			ZenlaRix zenlarix = new XYTester();
		
			// Boolean.parseBoolean yields true only for "true" in any letter case, so any other
			// fourth argument leaves security mode off.
			boolean securityMode = (args.length >= 4) ? Boolean.parseBoolean(args[3]) : false;
			
			zenlarix.SetSecurityMode(securityMode);
			
			System.out.println("Security mode: " + securityMode);
		
			String server = args[0];
			
			System.out.println("Server address: " + server);
		
			int port = Integer.parseInt(args[1]);
			
			System.out.println("Server port: " + port);
		
			int clientPort = (args.length >= 3) ? Integer.parseInt(args[2]) : 0;
			
			System.out.println("Local port: " + clientPort);
		
			// The sixth argument is nonzero only when a local port above 0 is given.
			if (!zenlarix.ConnectDirect("tester", "tester", server, port, clientPort, (clientPort > 0) ? 1000 : 0, 16))
			{
				System.out.println("Failed to connect");
				
				return;
			}
			
			System.out.println("Connected");
			
			int messageIndex = 0;
		
			while (true)
			{
				try
				{
					Thread.sleep(3000);
				}
				catch (Exception e)
				{
				}
			
				int userCount = zenlarix.GetUserCount();
				String currentUser = zenlarix.GetUser(-1);
				
				for (int userIndex = 0; userIndex < userCount; userIndex++)
				{
					String user = zenlarix.GetUser(userIndex);
				
					// The own identifier is compared whole, so only that exact entry is skipped.
					if (!user.equals(currentUser))
					{
						zenlarix.SendTextMsg(user.getBytes(), ("Hello, " + user).getBytes(), ("This is a message " + messageIndex).getBytes(), 0);
					
						// The counter grows once per direct message and once per broadcast, e.g.
						// with two other users the first round sends messages 0 and 1 and then
						// broadcast 2.
						messageIndex++;
					}
				}
				
				zenlarix.BroadcastTextMsg(("Broadcast " + messageIndex).getBytes(), ("This is broadcast " + messageIndex).getBytes(), true, 0);
				
				messageIndex++;
			}
		}
		else
			System.out.println("Invalid arguments");
	}	
}
