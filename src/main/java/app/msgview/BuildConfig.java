package app.msgview;

/**
 * Kaannosaikaiset arvot.
 */
public final class BuildConfig {
  public static final String VERSION_NAME = "1.1.5";
  public static final int VERSION_CODE = 19;
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.msgview";
  public static final String FLAVOR = "web";

  /** Palvelin, jolta paivitykset haetaan. */
  public static final String UPDATE_ORIGIN = "https://viewer-site.example";

  /** Analytiikan sivustotunnus ja isantanimi. */
  public static final String ANALYTICS_WEBSITE = "YOUR_ANALYTICS_WEBSITE_ID";
  public static final String ANALYTICS_HOSTNAME = "android.viewer-site.example";
}
