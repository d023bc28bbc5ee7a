package com.galdeno.softphone;

/** Application-specific resource identifiers for the softphone. */
public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static int btnConnect = 2131230822;
    public static int btnDisconnect = 2131230823;
    public static int btnCall = 2131230820;
    public static int btnHangup = 2131230824;
    public static int btnMute = 2131230827;
    public static int btnHold = 2131230825;
    public static int btnSpeaker = 2131230829;
    public static int btnAcceptCall = 2131230818;
    public static int btnRejectCall = 2131230828;
    public static int btnCheckUpdate = 2131230821;
    public static int btnInstallOta = 2131230826;
    public static int btnBatteryExempt = 2131230819;
    public static int etDomain = 2131230914;
    public static int etExtension = 2131230915;
    public static int etPassword = 2131230916;
    public static int etDialTarget = 2131230913;
    public static int tvStatus = 2131231221;
    public static int tvCallStatus = 2131231216;
    public static int tvIncomingCaller = 2131231217;
    public static int tvIncomingNumber = 2131231218;
    /** The login group. */
    public static int loginCard = 2131230978;
    /** The dialer group. */
    public static int dialerCard = 2131230881;
    /** OTA update banner. */
    public static int otaBanner = 2131231074;
    public static int tvOtaTitle = 2131231220;
    public static int tvOtaNotes = 2131231219;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427357;
    public static int activity_incoming_call = 2131427356;
  }

  public static final class color {
    private color() {}

    public static int nestor_bg_dark = 2131034861;
    public static int nestor_surface_dark = 2131034868;
    public static int nestor_card = 2131034862;
    public static int nestor_purple_deep = 2131034865;
    public static int nestor_violet = 2131034871;
    public static int nestor_magenta = 2131034864;
    public static int nestor_text_light = 2131034870;
    public static int nestor_text_dark = 2131034869;
    public static int nestor_slate = 2131034867;
    public static int nestor_green = 2131034863;
    public static int nestor_red = 2131034866;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_nestor_emblem = 2131165335;

    public static int nestor_logo = 2131165397;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;
    public static int ic_launcher_round = 2131558401;
  }

  public static final class style {
    private style() {}

    public static int Theme_NestorSoftphone = 2131755636;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131886080;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689500;
  }
}
