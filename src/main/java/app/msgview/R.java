package app.msgview;

/**
 * Resurssitunnisteet.
 */
public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int app_name = 0x7F090001;
    public static int file_too_big = 0x7F090009;
    public static int file_unreadable = 0x7F09000A;
    public static int no_viewer = 0x7F09000B;
    public static int not_saved = 0x7F09000C;
    public static int open_failed = 0x7F09000D;
    public static int print_busy = 0x7F09000E;
    public static int save_failed = 0x7F09000F;
    public static int saved = 0x7F090010;
    public static int too_big_for_phone = 0x7F090012;
    public static int too_many_files = 0x7F090013;
    public static int update_allow = 0x7F090014;
    public static int update_body = 0x7F090015;
    public static int update_downloading = 0x7F090016;
    public static int update_failed_damaged = 0x7F090017;
    public static int update_failed_install = 0x7F090018;
    public static int update_failed_network = 0x7F090019;
    public static int update_failed_no_hash = 0x7F09001A;
    public static int update_failed_phone = 0x7F09001B;
    public static int update_failed_space = 0x7F09001C;
    public static int update_get = 0x7F09001D;
    public static int update_later = 0x7F09001E;
    public static int update_not_allowed = 0x7F09001F;
    public static int update_refused = 0x7F090020;
    public static int update_site = 0x7F090021;
    public static int update_title = 0x7F090022;
    public static int webview_too_old = 0x7F090023;
  }

  public static final class color {
    private color() {}

    public static int brand = 0x7F020002;

    public static int page = 0x7F020007;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7F040006;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7F080000;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7F0C0000;
    public static int file_paths = 0x7F0C0001;
    public static int network_security_config = 0x7F0C0002;
  }

  /** Sovelluksen teemat. */
  public static final class style {
    private style() {}

    public static int Theme_MsgView = 0x7F0A0005;
  }
}
