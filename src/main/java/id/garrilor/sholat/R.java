package id.garrilor.sholat;

/** Application resource identifiers. */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int seusai_icon_background = 0x7f020006;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_sholat = 0x7f040006;
    public static int seusai_avatar = 0x7f040014;
    public static int seusai_icon_foreground = 0x7f040015;
    public static int seusai_logo = 0x7f040016;
  }

  public static final class font {
    private font() {}

    public static int amiri_regular = 0x7f050000;
    public static int material_symbols_outlined = 0x7f050001;
    public static int plus_jakarta_sans = 0x7f050002;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_seusai = 0x7f090000;
  }

  public static final class raw {
    private raw() {}

    public static int adzan_builtin = 0x7f0a0000;
    public static int fallback_alarm = 0x7f0a0001;
    public static int imsak_tarhim = 0x7f0a0002;
    public static int sahur_bedug = 0x7f0a0003;
  }

  public static final class style {
    private style() {}

    public static int Theme_Sholat = 0x7f0c000a;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f0e0000;
  }
}
