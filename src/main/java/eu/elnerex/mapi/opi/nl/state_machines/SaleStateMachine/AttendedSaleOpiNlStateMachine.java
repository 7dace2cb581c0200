/*
 * Attended sale flow: at the delivery-box step it moves straight on to the device request instead
 * of waiting on a delivery callback.
 */
package eu.elnerex.mapi.opi.nl.state_machines.SaleStateMachine;

public class AttendedSaleOpiNlStateMachine extends SaleOpiNlStateMachine {

  @Override
  public void processDeliveryBoxOutput() {
    handleDeviceRequest();
  }

  public static class Builder extends SaleOpiNlStateMachine.Builder {

    @Override
    public AttendedSaleOpiNlStateMachine createConstruction() {
      return new AttendedSaleOpiNlStateMachine();
    }
  }

}
