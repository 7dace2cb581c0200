/*
 * Maps the three output result strings to constants. findByValue compares case-sensitively against
 * each value() and returns empty for null or unknown text; for example, "Failure" gives FAILURE
 * but "FAILURE" gives empty.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import java.util.Optional;

public enum OutResultType
{

   SUCCESS("Success"),
   FAILURE("Failure"),
   DEVICE_UNAVAILABLE("DeviceUnavailable");

   public static Optional<OutResultType> findByValue(String s)
   {
      for (OutResultType ort : OutResultType.values())
         if (ort.value().equals(s))
            return Optional.of(ort);
      return Optional.empty();
   }

   private String value;

   public String value()
   {
      return value;
   }

   private OutResultType(String value)
   {
      this.value = value;
   }

}
