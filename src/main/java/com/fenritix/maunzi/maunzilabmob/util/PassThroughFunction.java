package com.fenritix.maunzi.maunzilabmob.util;

import f.a.a0.f_2;
import f.a.k_2;

public final class PassThroughFunction implements f_2 {

  public static final PassThroughFunction INSTANCE = new PassThroughFunction();

  private PassThroughFunction() {
  }

  @Override
  public final Object d(Object o) {
    k_2 source = (k_2) o;
    StreamHelper.prepare(source);
    return source;
  }

}
