/*
 * A single shared RxJava Function that casts its input to an Observable, passes it to
 * StreamHelper.prepare and returns that same Observable.
 */
package com.fenritix.maunzi.maunzilabmob.util;

import io.reactivex.functions.Function;
import io.reactivex.Observable;

public final class PassThroughFunction implements Function {

  public static final PassThroughFunction INSTANCE = new PassThroughFunction();

  private PassThroughFunction() {
  }

  @Override
  public final Object apply(Object o) {
    Observable source = (Observable) o;
    StreamHelper.prepare(source);
    return source;
  }

}
