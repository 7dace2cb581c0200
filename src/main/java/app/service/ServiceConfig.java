/*
 * Holds the application, logger and service settings built from a ResolverConfig. The process name
 * is either given or cut from the logger's tag. The bind timeout is fixed at 15000 and stored
 * under two fields. The BoundedCache is created with 10 and the supplied ComponentFinder. Through
 * HasApplication it hands out its logger and application, and toString delegates to
 * AbstractConverter with no extra arguments.
 */
package app.service;

import android.app.Application;

import app.data.HasApplication;
import app.resolver.ComponentFinder;
import app.resolver.ResolverConfig;
import app.tls.AbstractConverter;
import cache.BoundedCache;
import logger.Logger2;
import text.TextUtils2;

public final class ServiceConfig implements HasApplication {



   public final Application application;

   public final Logger2 logger;

   public final String processName;

   public final long timeoutMillis;

   /** The bind timeout under the name the bind watchdog's message reads it by. */
   public final long version;

   public final BoundedCache queue;


   public ServiceConfig(ResolverConfig params, String processName, ComponentFinder componentFinder) {
      super();
      this.application = params.application;
      this.logger = params.logger;
      String resolvedName;
      // With no name given, the name is the text after the last delimiter found at or before
      // TextUtils2.lastIndex of the tag. For example, tag "net.Sync" with delimiter "." yields
      // "Sync" when that search reaches the dot; if no delimiter is found, the whole tag is kept.
      if (processName == null) {
         String value = this.logger.getTag();
         String delimiter = this.logger.getSettings().config.getDelimiter();
         int idx = TextUtils2.lastIndex(value);
         idx = value.lastIndexOf(delimiter, idx);
         if (idx != -1) {
            value = value.substring(idx + delimiter.length(), value.length());
         }
         resolvedName = value;
      } else {
         resolvedName = processName;
      }

      this.processName = resolvedName;
      // 15000 milliseconds, that is 15 seconds.
      this.timeoutMillis = 15000L;
      this.version = this.timeoutMillis;
      BoundedCache cache = new BoundedCache(10, componentFinder);
      this.queue = cache;
   }

   @Override
   public final Logger2 getLogger() {
      return this.logger;
   }

   @Override
   public final Application getApplication() {
      return this.application;
   }

   @Override
   public final String toString() {
      return AbstractConverter.describeWithArgs(this, new Object[0], false);
   }
}
