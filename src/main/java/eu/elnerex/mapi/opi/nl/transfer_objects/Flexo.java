/*
 * Maps a Flexo command as ScriptName and ServiceName attributes plus Param elements placed
 * directly under it. It has no constructor or setters, so its fields are filled by XML reading and
 * each stays null when its attribute or elements are missing.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

import java.util.List;

/**
 * A wrapper for a Flexo-system command.
 */
public class Flexo
{
   public List<Param> param()
   {
      return param;
   }

   @ElementList(entry = "Param", inline = true, required = false)
   private List<Param> param;

   @Attribute(name = "ScriptName", required = false)
   private String scriptName;

   public String scriptName()
   {
      return scriptName;
   }

   @Attribute(name = "ServiceName", required = false)
   private String serviceName;

   public String serviceName()
   {
      return serviceName;
   }

}
