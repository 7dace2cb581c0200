/*
 * Pairs two RequestKeys, where the second may be null. Equality and hashing use both keys.
 * toString requires a non-null first key and formats local keys through ErrorMessages.
 */
package app.dispatch;

import java.util.Objects;

public final class ResultPair {

  public final RequestKey first;
  public final RequestKey second;

  public ResultPair(RequestKey first, RequestKey second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public final boolean equals(Object obj) {
    return !(obj instanceof ResultPair) ? false : (obj == this ? true : kb.c_2.a(this.first,
        ((ResultPair) obj).first) && kb.c_2.a(this.second, ((ResultPair) obj).second));
  }

  @Override
  public final int hashCode() {
    return Objects.hash(new Object[]{this.first, this.second});
  }

  @Override
  public final String toString() {
    RequestKey first = this.first;
    Object firstText = first;
    // A local first key is shown by its priority, through LOG_FORMATTER. Any other first key is
    // shown as itself.
    if (first.source.isLocal()) {
      firstText = ErrorMessages.LOG_FORMATTER.toSimpleString(Integer.valueOf(first.priority), true);
    }

    Object secondText;
    if (this.second != null && this.second.source.isLocal()) {
      // A local second key is formatted together with the first key's priority, or with null when
      // the first key is not local.
      secondText = ErrorMessages.formatCode(
          first.source.isLocal() ? first.priority : null,
          this.second.priority,
          true
      );
    } else if (this.second != null) {
      // width of the minus sign of a negative number
      int signWidth = 1;
      if (this.second.priority >= 0) {
        signWidth = 0;
      }

      String digits = String.valueOf(this.second.priority);
      secondText = digits;
      // A non-local second priority with at least seven digits after any sign is split after the
      // sign and its first three digits, with "-" passed between the parts. For example, -1234567
      // splits into "-123" and "4567".
      if (digits.length() >= signWidth + 7) {
        int split = signWidth + 3;
        secondText = aavax.xml.stream.a_2.y(
            digits.substring(0, split),
            "-",
            digits.substring(split)
        );
      }
    } else {
      secondText = null;
    }

    // Without a second part, only the first text is returned. Otherwise the two are joined with
    // "/".
    return secondText == null ? String.valueOf(firstText) : firstText + "/" + secondText;
  }
}
