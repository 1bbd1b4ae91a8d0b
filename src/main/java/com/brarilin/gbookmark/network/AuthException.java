/*
 * IOException subtype that RemoteConnection throws for missing or rejected logins.
 */
package com.brarilin.gbookmark.network;

import java.io.IOException;

public class AuthException extends IOException {
  public AuthException(String message) {
    super(message);
  }
}
