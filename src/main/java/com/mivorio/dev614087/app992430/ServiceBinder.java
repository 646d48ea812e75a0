/*
 * Lets a client in the same process reach the bound service object through the binder, and holds
 * it weakly so the binder does not keep the service alive.
 */
package com.mivorio.dev614087.app992430;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak, so it may be empty once the
 * service is gone.
 */
public class ServiceBinder<T extends Service> extends Binder {
  public final WeakReference<T> serviceRef;

  public ServiceBinder(T service) {
    serviceRef = new WeakReference<>(service);
  }
}
