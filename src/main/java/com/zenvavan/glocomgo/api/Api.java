package com.zenvavan.glocomgo.api;

public class Api {

  /**
   * Reference to updater api, initialized in getInstance()
   */
  private static UpdateApi instance;

  protected Api() {
  }

  /**
   * Lazily built on first call; every later call returns the same instance.
   */
  public static UpdateApi getInstance() {
    if (instance == null) {
      instance = Injector.provideUpdateApiService("https://updates.example/");
    }
    return instance;
  }
}
