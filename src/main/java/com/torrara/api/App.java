package com.torrara.api;

public class App {

  public static void main(String[] args) {
  }
}
