/*
 * Describes an input exchange: InDeviceTarget and InResult attributes, an optional Command
 * element, and optional string, number and boolean values. Callers assemble it through
 * InputBuilder, which passes its six collected fields by position to the private constructor. The
 * private no-argument constructor is left for XML reading to instantiate reflectively.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;

public class Input
{

   public static class InputBuilder
   {

      /**
       * Fields that were never set stay null. Because every mapping is optional, null fields are
       * left out of the written XML instead of causing a failure.
       */
      public Input build()
      {
         return new Input(inDeviceTarget,
                          command,
                          inResult,
                          inString,
                          inNumber,
                          inBoolean);
      }

      public InputBuilder command(Command command)
      {
         this.command = command;
         return this;
      }

      public InputBuilder inBoolean(Boolean inBoolean)
      {
         this.inBoolean = inBoolean;
         return this;
      }

      public InputBuilder inDeviceTarget(String inDeviceTarget)
      {
         this.inDeviceTarget = inDeviceTarget;
         return this;
      }

      public InputBuilder inNumber(Integer inNumber)
      {
         this.inNumber = inNumber;
         return this;
      }

      public InputBuilder inResult(String inResult)
      {
         this.inResult = inResult;
         return this;
      }

      public InputBuilder inString(String inString)
      {
         this.inString = inString;
         return this;
      }

      @Override
      public String toString()
      {
         return "Input.InputBuilder(inDeviceTarget=" + this.inDeviceTarget + ", command=" + this.command + ", inResult=" + this.inResult + ", inString=" + this.inString + ", inNumber=" + this.inNumber + ", inBoolean=" + this.inBoolean + ")";
      }

      private String inDeviceTarget;
      private Command command;
      private String inResult;
      private String inString;
      private Integer inNumber;
      private Boolean inBoolean;
   }

   @Attribute(name = "InDeviceTarget", required = false)
   private String inDeviceTarget;

   @Element(name = "Command", required = false)
   private Command command;

   @Attribute(name = "InResult", required = false)
   private String inResult;

   @Element(name = "InString", required = false)
   @Path("InputValue")
   private String inString;

   @Element(name = "InNumber", required = false)
   @Path("InputValue")
   private Integer inNumber;

   @Element(name = "InBoolean", required = false)
   @Path("InputValue")
   private Boolean inBoolean;

   public Command command()
   {
      return command;
   }

   public String inDeviceTarget()
   {
      return inDeviceTarget;
   }

   /**
    * Create a builder
    *
    * @return An InputBuilder to construct an object of this type
    */
   public static InputBuilder builder()
   {
      return new InputBuilder();
   }

   @SuppressWarnings("unused")
   private Input()
   {
   }

   /**
    * The parameter order must match InputBuilder.build(). inResult and inString are adjacent
    * String parameters, so swapping them would still compile but would silently exchange their
    * values.
    */
   private Input(String inDeviceTarget,
                 Command command,
                 String inResult,
                 String inString,
                 Integer inNumber,
                 Boolean inBoolean)
   {
      this.inDeviceTarget = inDeviceTarget;
      this.command = command;
      this.inResult = inResult;
      this.inString = inString;
      this.inNumber = inNumber;
      this.inBoolean = inBoolean;
   }

}
