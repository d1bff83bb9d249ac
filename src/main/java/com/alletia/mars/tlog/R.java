package com.alletia.mars.tlog;

public final class R {
  private R() {}
}
