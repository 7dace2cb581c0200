/*
 * Holds one name and value string pair, built with Lombok's builder or constructor.
 */
package eu.elnerex.mapi.core.payment;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@AllArgsConstructor
@Builder
@ToString
@Getter
public class FlexoParameter {
  String name;
  String value;
}
