/*
 * Provides WeeklySummaryLoader instances. The factory itself is one shared static instance, but
 * get and createLoader build a new loader with no callback on every call.
 */
package com.nortanix.nortanix.fragments.graphs;

import dagger.internal.Factory;

public final class WeeklySummaryLoaderFactory implements Factory<WeeklySummaryLoader> {
  private static final WeeklySummaryLoaderFactory INSTANCE = new WeeklySummaryLoaderFactory();

    @Override public WeeklySummaryLoader get(){return        
  
  createLoader();
  }
  
  public WeeklySummaryLoader createLoader() {
    return new WeeklySummaryLoader();
  }

  public static Factory<WeeklySummaryLoader> create() {    
    return INSTANCE;
  }
}
