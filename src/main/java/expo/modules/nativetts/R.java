package expo.modules.nativetts;

public final class R {
  private R() {}
}
