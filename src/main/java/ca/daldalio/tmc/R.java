package ca.daldalio.tmc;

public final class R {
  private R() {}

  public static final class drawable {
    public static int tmc_launcher_foreground = 0x7f070080;
    private drawable() {}
  }

  public static final class id {
    public static int tmc_environment_button = 0x7f0800ae;
    private id() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    private mipmap() {}
  }
}
