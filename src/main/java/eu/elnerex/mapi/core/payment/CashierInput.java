/*
 * Holds cashier output as a string, a list of text lines and a command request, set once through
 * the all-args constructor in that order.
 */
package eu.elnerex.mapi.core.payment;

import java.util.List;

import lombok.AllArgsConstructor;

/**
 * Class containing the information of Cashier input
 */
@AllArgsConstructor
public class CashierInput {
  private String output;
  private List<TextLine> outputLines;
  private CommandRequest commandRequest;

  public CommandRequest commandRequest() {
    return commandRequest;
  }

  public String output() {
    return output;
  }

  public List<TextLine> outputLines() {
    return outputLines;
  }
}
