package com.zalroren.finance;

public final class R {

  private R() {}

  public static final class color {
    private color() {}

    public static int due=2131034201;
    public static int due_wash=2131034202;
    public static int gold=2131034207;
    public static int gold_light=2131034208;
    public static int gold_wash=2131034209;
    public static int ink=2131034212;
    public static int ink_soft=2131034213;
    public static int late=2131034214;
    public static int late_wash=2131034215;
    public static int line=2131034216;
    public static int locked=2131034217;
    public static int locked_wash=2131034218;
    public static int muted=2131034873;
    public static int nav_item=2131034874;
    public static int ok=2131034877;
    public static int ok_wash=2131034878;
    public static int on_ink_muted=2131034879;
    public static int paper=2131034880;
    public static int setup=2131034895;
    public static int setup_wash=2131034896;
    public static int surface=2131034897;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_add=2131165318;
    public static int ic_back=2131165320;
    public static int ic_bell=2131165321;
    public static int ic_book=2131165322;
    public static int ic_call=2131165323;
    public static int ic_check=2131165330;
    public static int ic_chevron=2131165331;
    public static int ic_delete=2131165334;
    public static int ic_download=2131165335;
    public static int ic_help=2131165336;
    public static int ic_home=2131165337;
    public static int ic_key=2131165338;
    public static int ic_list=2131165340;
    public static int ic_location=2131165341;
    public static int ic_lock=2131165342;
    public static int ic_lock_open=2131165343;
    public static int ic_logout=2131165344;
    public static int ic_message=2131165348;
    public static int ic_more=2131165349;
    public static int ic_people=2131165354;
    public static int ic_person=2131165355;
    public static int ic_phone=2131165356;
    public static int ic_play=2131165357;
    public static int ic_qr=2131165358;
    public static int ic_refresh=2131165359;
    public static int ic_rupee=2131165360;
    public static int ic_search=2131165361;
    public static int ic_store=2131165363;
    public static int ic_whatsapp=2131165364;
    public static int jmf_logo=2131165366;
    public static int jmf_logo_round=2131165367;
  }

  public static final class font {
    private font() {}

    public static int bricolage=2131230720;
    public static int bricolage_bold=2131230721;
    public static int bricolage_extrabold=2131230722;
    public static int bricolage_medium=2131230723;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=2131623936;
    public static int ic_launcher_foreground=2131623937;
    public static int ic_launcher_round=2131623938;
  }

  public static final class string {
    private string() {}

    public static int app_name=2131755036;
  }

  public static final class style {
    private style() {}

    public static int Dialog_Finance=2131820834;
    public static int NavIndicator=2131820855;
    public static int Theme_Finance=2131821097;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths=2131951616;
  }
}
