package expo.modules.videoencoder;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int sugtrip_watermark = 2131165790;
  }
}
