/*
 * Echoes the header of an earlier message: workstation ID, request ID, request type and overall
 * result, all kept as raw attribute strings. OriginalHeaderBuilder gathers them as strings and
 * passes them by position to the private constructor. The getters for request type and overall
 * result convert the stored text into RequestType and OverallResultType on each call.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.core.RequestType;

import org.simpleframework.xml.Attribute;

public class OriginalHeader
{

   public static class OriginalHeaderBuilder
   {

      public OriginalHeader build()
      {
         return new OriginalHeader(workstationId,
                                   requestId,
                                   requestType,
                                   overallResult);
      }

      public OriginalHeaderBuilder overallResult(String overallResult)
      {
         this.overallResult = overallResult;
         return this;
      }

      public OriginalHeaderBuilder requestId(String requestId)
      {
         this.requestId = requestId;
         return this;
      }

      public OriginalHeaderBuilder requestType(String requestType)
      {
         this.requestType = requestType;
         return this;
      }

      @Override
      public String toString()
      {
         return "OriginalHeader.OriginalHeaderBuilder(workstationId=" + this.workstationId + ", requestId=" + this.requestId + ", requestType=" + this.requestType + ", overallResult=" + this.overallResult + ")";
      }

      public OriginalHeaderBuilder workstationId(String workstationId)
      {
         this.workstationId = workstationId;
         return this;
      }

      private String workstationId;
      private String requestId;
      private String requestType;
      private String overallResult;
   }

   @Attribute(name = "WorkstationID", required = false)
   private String workstationId;

   public OverallResultType overallResult()
   {
      // No default is applied: the lookup result is unwrapped with get(). If findByValue returns
      // an empty Optional for a missing or unrecognised OverallResult, get() throws
      // NoSuchElementException. This differs from Output.ticketType(), which falls back with
      // orElse.
      return OverallResultType.findByValue(overallResult).get();
   }

   @Attribute(name = "RequestID", required = false)
   private String requestId;

   public String requestId()
   {
      return requestId;
   }

   @Attribute(name = "RequestType", required = false)
   private String requestType;

   public RequestType requestType()
   {
      // The RequestType is resolved from the stored string on every call, with no fallback.
      // Reading the XML accepts any text, so an unmatched value shows up only when this getter is
      // called.
      return RequestType.findByValue(requestType).get();
   }

   public String workstationId()
   {
      return workstationId;
   }

   @Attribute(name = "OverallResult", required = false)
   private String overallResult;

   /**
    * Create a builder
    *
    * @return An OriginalHeaderBuilder to construct an object of this type
    */
   public static OriginalHeaderBuilder builder()
   {
      return new OriginalHeaderBuilder();
   }

   @SuppressWarnings("unused")
   private OriginalHeader()
   {
   }

   private OriginalHeader(String workstationId,
                          String requestId,
                          String requestType,
                          String overallResult)
   {
      this.workstationId = workstationId;
      this.requestId = requestId;
      this.requestType = requestType;
      this.overallResult = overallResult;
   }

}
