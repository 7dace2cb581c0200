package app.dispatch2;

/**
 * Rückgabecodes fuer verschiedene Zahlvorgänge
 */
  public enum PaymentResultCode
  {
    /**
     * No explicit codes are attached here, so reordering these constants changes only their
     * ordinal values.
     */
    SUCCESS, // Zahlvorgang war erfolgreich
    FAILURE, // Zahlverfahren lehnt ab
    INVALID_INPUT, // Übergabeparameter ungültig oder unvollständig
    NOT_READY,  // Zahlterminal ist nicht bereit
    NO_CONNECTION, // keine Netzwerkverbindung
    MAIL_NOT_SENT, // Versenden einer eMail war nicht möglich
    SIGNATURE_TIME_OUT,  // Zeitüberschreitung bei der Signatur
    APP_VERSION_TOO_LOW,  // App-Version zu niedrig
    LIB_VERSION_TOO_LOW,  // Lib-Version zu niedrig
    PROCESS_RUNNING,  // Vorgang ist noch nicht abgeschlossen
    ABORTED, // Zahlvorgang abgebrochen
    COMMUNICATION_FAILURE, // Kommunikation mit der Zahl-App fehlgeschlagen
    NO_PAYMENT_APP_CONFIGURED, // keine Zahl-App eingerichtet
    UNSUPPORTED_PAYMENT_APP_VERSION, // Version der Zahl-App wird nicht unterstützt
    UNKNOWN // unbekannter Rückgabecode
  }
