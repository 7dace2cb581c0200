/*
 * Builds one of three objects for the owner's client, chosen by kind. Kind 0 wraps a new
 * AppContextProvider in a resolver, kind 1 returns ByteList.wrap of the client, and any other kind
 * returns an AppSwitchInfo made from the client config.
 */
package app.dispatch;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import app.connection.ClientConnector;
import app.payment.ClientOptions;
import app.resolver.ActivityResolver;
import app.resolver.BroadcastResolver;
import app.resolver.ServiceResolver;
import app.receipt.layout.RouteSpec;

public final class ProviderFactory extends kb.d_2 implements jb.a_2 {
   /**
    * 0 and 1 choose those cases in c; every other value builds the AppSwitchInfo.
    */
   public final int kind;
   public final ClientManager owner;

   public ProviderFactory(ClientManager owner, int kind) {
      this.kind = kind;
      this.owner = owner;
   }

   public final Object c() {
      int kind = this.kind;
      ClientManager owner = this.owner;
      if (kind != 0) {
         if (kind != 1) {
            ClientOptions config = owner.client.config;
            RouteSpec appConfig;
            // config.config must be non-null; its appLabel and its identifier's name fill the
            // info, along with the config's application.
            return new AppSwitchInfo(config.application, (appConfig = config.config).appLabel, appConfig.identifier.name);
         } else {
            Object lock = ClientConnector.lock;
            return ByteList.wrap(owner.client, null);
         }
      } else {
         PaymentClient client = owner.client;
         AppContextProvider target = new AppContextProvider(client, null);

         androidx.fragment.app.m_2 resolver;
         // The resolver class depends on which Android component type Activity.class is assignable
         // to; Activity takes the ActivityResolver branch, and a type matching none of the three
         // throws with the class name.
         if (Service.class.isAssignableFrom(Activity.class)) {
            resolver = new ServiceResolver(3, target);
         } else if (Activity.class.isAssignableFrom(Activity.class)) {
            resolver = new ActivityResolver(3, target);
         } else {
            if (!BroadcastReceiver.class.isAssignableFrom(Activity.class)) {
               throw new IllegalArgumentException(Activity.class.getName());
            }

            resolver = new BroadcastResolver(3, target);
         }

         return (ActivityResolver)resolver;
      }
   }
}
