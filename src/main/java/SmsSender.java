/*
 * Sends a text message through the Wireless Messaging API and reports whether it was sent; enabled
 * is only read here, through isEnabled.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender {
   public static boolean enabled = false;

   public static boolean isEnabled() {
      return enabled;
   }

   public static boolean sendSms(String dest, String msg) {
      MessageConnection messageConnection = null;
      boolean success = true;

      try {
         messageConnection = (MessageConnection)Connector.open("sms://" + dest);
         TextMessage textMessage = (TextMessage)messageConnection.newMessage("text");
         textMessage.setPayloadText(msg);
         messageConnection.send(textMessage);
      } catch (Exception e) {
         success = false;
      } finally {
         if (messageConnection != null) {
            try {
               messageConnection.close();
            } catch (Exception e) {
            }
         }

      }

      return success;
   }
}
