package com.fendaza.app;

public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static int webview = 2131034187;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131165184;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131230720;
  }

  public static final class style {
    private style() {}

    public static int Theme_FendaZa = 2131296261;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131427328;
  }
}
