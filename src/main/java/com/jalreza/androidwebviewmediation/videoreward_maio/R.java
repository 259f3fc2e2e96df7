package com.jalreza.androidwebviewmediation.videoreward_maio;

public final class R {
    public static final class attr {
        public static final int adSize = 0x7f01003b;
        public static final int adSizes = 0x7f01003c;
        public static final int adUnitId = 0x7f01003d;
    }

    public static final class string {
        public static final int app_name = 0x7f080068;
        public static final int common_google_play_services_unknown_issue = 0x7f080040;
    }

    public static final class integer {
        public static final int google_play_services_version = 0x7f0d000b;
    }

    public static final class style {
        public static final int Theme_IAPTheme = 0x7f0a0123;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = {
            0x7f01003b,     0x7f01003c,     0x7f01003d
        };
        /** <p>This symbol is the offset where the {@link com.jalreza.androidwebviewmediation.videoreward_maio.R.attr#adSize}
  attribute's value can be found in the {@link #AdsAttrs} array.
  

  */
        public static final int AdsAttrs_adSize = 0;
        /** <p>This symbol is the offset where the {@link com.jalreza.androidwebviewmediation.videoreward_maio.R.attr#adSizes}
  attribute's value can be found in the {@link #AdsAttrs} array.
  

  */
        public static final int AdsAttrs_adSizes = 1;
        /** <p>This symbol is the offset where the {@link com.jalreza.androidwebviewmediation.videoreward_maio.R.attr#adUnitId}
  attribute's value can be found in the {@link #AdsAttrs} array.
  

  */
        public static final int AdsAttrs_adUnitId = 2;
    }

}
