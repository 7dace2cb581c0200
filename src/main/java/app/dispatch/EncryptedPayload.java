/*
 * Holds an X.509-encoded RSA public key for an endpoint, together with a tag and a remote
 * identity. The constructor copies the given key bytes into salt, then fills the caller's array
 * with secure random bytes. The publicKey lazy value decodes that copy through RsaKeySource mode
 * 1, the first time it is read. Equality compares tag, endpoint and config.
 */
package app.dispatch;

import java.util.Arrays;
import java.util.Objects;

import app.data.SecureRandoms;
import app.payment.Endpoint;

public final class EncryptedPayload {

  public final byte[] salt;
  public final base.SynchronizedLazy publicKey;
  public final Endpoint endpoint;
  public final RemoteIdentity config;
  public final String tag;

  public EncryptedPayload(Endpoint endpoint, String tag, RemoteIdentity config, byte[] encodedKey) {
    this.endpoint = endpoint;
    this.tag = tag;
    this.config = config;
    // The copy must be taken before the caller's array is overwritten on the next line, or the
    // stored key would be random bytes.
    byte[] keyCopy = Arrays.copyOf(encodedKey, encodedKey.length);
    // overwrite the caller's buffer once it has been copied
    SecureRandoms.SECURE_RANDOM.nextBytes(encodedKey);
    this.salt = keyCopy;
    RsaKeySource keySource = new RsaKeySource(this, 1);
    this.publicKey = new base.SynchronizedLazy(keySource, null);
    RsaKeySource cipherSource = new RsaKeySource(this, 0);
    new base.SynchronizedLazy(cipherSource, null);
  }

  @Override
  public final boolean equals(Object other) {
    if (!(other instanceof EncryptedPayload)) {
      return false;
    }
    if (this == other) {
      return true;
    }
    EncryptedPayload payload = (EncryptedPayload) other;
    return kb.c_2.a(this.tag, payload.tag)
        && kb.c_2.a(this.endpoint, payload.endpoint)
        && kb.c_2.a(this.config, payload.config);
  }

  @Override
  public final int hashCode() {
    // config is left out of the hash. This stays consistent with equals, because equal payloads
    // always share tag and endpoint.
    return Objects.hash(new Object[]{this.tag, this.endpoint});
  }

  @Override
  public final String toString() {
    return this.tag + ":" + this.endpoint;
  }
}
