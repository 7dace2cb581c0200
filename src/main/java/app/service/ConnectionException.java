/*
 * An IllegalStateException that carries the component and ConnectionEvent of one service failure.
 * toString shows only the message, while formatMessage(true) appends the event in parentheses.
 */
package app.service;

import android.content.ComponentName;

public final class ConnectionException extends IllegalStateException {
   public final ComponentName component;

   public final ConnectionEvent event;


   public ConnectionException(String msg, ComponentName component, ConnectionEvent event, Throwable cause) {
      super(msg, cause);
      this.component = component;
      this.event = event;
   }

   /**
    * With verbose set, the result looks like "msg (DIED)"; without it, a null message becomes the
    * text "null" through String.valueOf.
    */
   public final String formatMessage(boolean verbose) {
      return verbose ? this.getMessage() + " (" + this.event + ")" : String.valueOf(this.getMessage());
   }

   @Override
   public final String toString() {
      return this.formatMessage(false);
   }
}
