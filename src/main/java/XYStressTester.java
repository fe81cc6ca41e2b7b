/*
 * Command-line load test for the messaging client. main connects in security mode using four
 * arguments: user, password, server and port. Every five seconds it then sends a synchronous text
 * message and a synchronous binary message to each listed user in another domain, and broadcasts
 * one message of each kind. The overridden handlers print incoming traffic and answer each direct
 * message that has app code 0 with a reply that has code 1. Replies are never answered again, so
 * two testers do not answer each other endlessly, and the code-1 replies stay queued until main
 * removes them by sender ID.
 */
import ZenlaRix.ZenlaRix;

class XYStressTester extends ZenlaRix
{
	public final void BinaryMsgBroadcastHandler(int msgID, int senderMsgID, byte[] sender, int appSpecificCode)
	{
		System.out.println("Broadcast binary message from " + new String(sender) + ", " + appSpecificCode + ", " + new String(GetMsgData(GetMsgIndex(msgID))));
		
		// Remove message
		RemoveMsg(GetMsgIndex(msgID));
	}
	
	public final void BinaryMsgHandler(int msgID, int senderMsgID, byte[] sender, int appSpecificCode)
	{
		System.out.println("Binary message from " + new String(sender) + ", " + appSpecificCode + ", " + new String(GetMsgData(GetMsgIndex(msgID))));
		
		// Only code 0 is answered; any other message is left queued so that main can remove it
		// through the sender ID that SendSyncBinaryMsg returned.
		if (appSpecificCode == 0)
		{
			// Send reply
			ReplySyncBinaryMsg(senderMsgID, sender, "This is a reply".getBytes(), 1);
		
			// Remove message
			RemoveMsg(GetMsgIndex(msgID));
		}
	}
	
	public final void ErrorHandler(int code, String message)
	{
		System.out.println("Error: " + message);
	}
	
	public final void TextMsgBroadcastHandler(int msgID, int senderMsgID, byte[] sender, byte[] title, byte[] text, int appSpecificCode)
	{
		System.out.println("Broadcast text message from " + new String(sender) + ", " + appSpecificCode + ", " + new String(title) + ", " + new String(text));
		
		// Remove message
		RemoveMsg(GetMsgIndex(msgID));
	}
	
	public final void TextMsgHandler(int msgID, int senderMsgID, byte[] sender, byte[] title, byte[] text, int appSpecificCode)
	{
		System.out.println("Text message from " + new String(sender) + ", " + appSpecificCode + ", " + new String(title) + ", " + new String(text));
		
		if (appSpecificCode == 0)
		{
			// Send reply
			ReplySyncTextMsg(senderMsgID, sender, "Reply".getBytes(), "This is a reply".getBytes(), 1);
		
			// Remove message
			RemoveMsg(GetMsgIndex(msgID));
		}
	}
	
	public static void main(String[] args)
	{
		try
		{
			boolean connected = false;
			
			ZenlaRix zenlaRix = new XYStressTester();
		
			zenlaRix.SetSecurityMode(true);
	
			if (args.length == 4)
				connected = zenlaRix.ConnectDirect(args[0], args[1], args[2], Integer.parseInt(args[3]), 0, 0, 32);
			else
				System.out.println("Invalid arguments");
		
			if (connected)
			{
				while (true)
				{
					Thread.sleep(5000);
				
					for (int userIndex = 0, userCount = zenlaRix.GetUserCount(); userIndex < userCount; userIndex++)
					{
						String user = zenlaRix.GetUser(userIndex);
				
						// The domain is the part from '@' on, e.g. "a@b" gives "@b", which is then
						// searched for in the tester's own identifier.
						String userDomain = user.substring(user.indexOf('@'));
				
						// Only message users outside the own domain
						if (zenlaRix.GetUser(-1).indexOf(userDomain) < 0)
						{
							System.out.println("Send text message to " + user);
				
							// The returned sender ID is mapped to the queued reply and removed, so
							// replies do not build up over the rounds.
							zenlaRix.RemoveMsg(zenlaRix.GetMsgIndexWithSenderMsgID(zenlaRix.SendSyncTextMsg(user.getBytes(), "Test text message".getBytes(), "This is a test".getBytes(), 0, 64)));
							
							System.out.println("Send binary message to " + user);
				
							zenlaRix.RemoveMsg(zenlaRix.GetMsgIndexWithSenderMsgID(zenlaRix.SendSyncBinaryMsg(user.getBytes(), "Test binary message".getBytes(), 0, 64)));
						}
					}
			
					System.out.println("Broadcast text message");
			
					zenlaRix.BroadcastTextMsg("Test broadcast text message".getBytes(), "This is a test".getBytes(), true, 0);
					
					System.out.println("Broadcast binary message");
			
					zenlaRix.BroadcastBinaryMsg("Test broadcast binary message".getBytes(), true, 0);
				}
			}
		}
		catch (Exception e)
		{
			System.out.println("Exception: " + e.getMessage());
		}
		
		// Reached only after bad arguments, a failed connect or an exception, because the send
		// loop never ends on its own.
		System.exit(0);
	}
}
