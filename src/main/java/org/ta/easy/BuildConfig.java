package org.ta.easy;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "taxi.optimalnoe";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "TaxiOptimal";
  public static final int VERSION_CODE = 21150;
  public static final String VERSION_NAME = "2.39";
  public static final String BRAND = "taxi_list_optimal.php";
  public static final String BRAND_DOMAIN = "https://brand-domain.example";
  public static final boolean BRAND_NAME = false;
}
