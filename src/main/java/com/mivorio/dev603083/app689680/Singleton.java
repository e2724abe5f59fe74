package com.mivorio.dev603083.app689680;

public final class Singleton
{
  private Singleton() {}
  
  // Lazily created holder for the single instance.
  static final class SingletonHolder
  {
    public static final Singleton instance = new Singleton();
  }
}
