package app.dispatch2;

public enum EntityType
{
  /**
   * launch() rejects APP_SCHEME, so only COMPONENT ever builds and starts an intent.
   */
  APP_SCHEME,
  COMPONENT;   // Komponente über einen ComponentName ansprechen
}
