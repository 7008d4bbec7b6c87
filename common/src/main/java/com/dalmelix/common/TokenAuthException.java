/*
 * An `IOException` subtype that lets callers tell authentication failures apart.
 */
package com.dalmelix.common;

import java.io.IOException;

public final class TokenAuthException extends IOException {
  public TokenAuthException(String message) {
    super(message);
  }
}
