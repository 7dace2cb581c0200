/*
 * Supplies the lazy values for an EncryptedPayload. A mode other than 0 decodes the owner's salt
 * bytes as an X.509 RSA public key. Mode 0 builds an RSA/ECB/PKCS1Padding cipher initialised with
 * the key read from the owner's publicKey lazy value. Checked exceptions are passed on unchanged
 * through rethrow.
 */
package app.dispatch;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public final class RsaKeySource extends kb.d_2 implements jb.a_2 {

  public final int mode; // 0 = cipher, otherwise public key
  public final EncryptedPayload owner;

  public RsaKeySource(EncryptedPayload owner, int mode) {
    super();
    this.mode = mode;
    this.owner = owner;
  }

  @Override
  public final Object c() {
    try {
      switch (mode) {
        case 0:
          break;
        default:
          byte[] encodedKey = this.owner.salt;
          PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encodedKey));
          return key;
      }
    } catch (Throwable e) {
      throw rethrow(e);
    }

    try {
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      PublicKey key = (PublicKey) this.owner.publicKey.getValue();
      // Mode 1 is Cipher.ENCRYPT_MODE, so the cipher can only encrypt with the public key.
      cipher.init(1, key);
      return cipher;
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  /**
   * The unchecked generic cast lets a checked exception be thrown as is, without wrapping, and the
   * method never returns normally.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
