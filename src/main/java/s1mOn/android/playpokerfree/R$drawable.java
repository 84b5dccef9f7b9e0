package s1mOn.android.playpokerfree;

/**
 * Drawable resource IDs, consecutive in name order. The values must match the compiled resources,
 * so editing them by hand breaks lookups. pface numbers skip values, and name order puts pface10
 * before pface2.
 */
public final class R$drawable {
    public static final int cardpack = 2130837504;
    public static final int cardpackbig = 2130837505;
    public static final int cardpacklg = 2130837506;
    public static final int cardpacksmall = 2130837507;
    public static final int cardpad1 = 2130837508;
    public static final int carpet = 2130837509;
    public static final int chipbutton1 = 2130837510;
    public static final int chipbutton2 = 2130837511;
    public static final int chipbutton3 = 2130837512;
    public static final int chips1 = 2130837513;
    public static final int chips2 = 2130837514;
    public static final int chips3 = 2130837515;
    public static final int crowd = 2130837516;
    public static final int dealbutton = 2130837517;
    public static final int faceplate = 2130837518;
    public static final int gamesplash = 2130837519;
    public static final int gameuibutton = 2130837520;
    public static final int icon = 2130837521;
    public static final int infobox1 = 2130837522;
    public static final int infobox2 = 2130837523;
    public static final int ingamepad = 2130837524;
    public static final int menubackground = 2130837525;
    public static final int menubutton = 2130837526;
    public static final int menuwidget = 2130837527;
    public static final int pface0 = 2130837528;
    public static final int pface10 = 2130837529;
    public static final int pface11 = 2130837530;
    public static final int pface13 = 2130837531;
    public static final int pface15 = 2130837532;
    public static final int pface19 = 2130837533;
    public static final int pface2 = 2130837534;
    public static final int pface21 = 2130837535;
    public static final int pface25 = 2130837536;
    public static final int pface28 = 2130837537;
    public static final int pface3 = 2130837538;
    public static final int pface30 = 2130837539;
    public static final int pface4 = 2130837540;
    public static final int pface5 = 2130837541;
    public static final int pface7 = 2130837542;
    public static final int raisemarker = 2130837543;
    public static final int s1monlogo = 2130837544;
    public static final int scrollmarker = 2130837545;
    public static final int so_closebutton = 2130837546;
    public static final int stalk = 2130837547;
    public static final int tablecorn = 2130837548;
    public static final int tablest = 2130837549;
}
