package app.menu;

/**
 * One row of a settings menu. icon and iconRes are the same drawable (0 marks a separator). subtitle
 * is the second line in MenuAdapter, MenuAdapter2 and SettingsAdapter, where MenuAdapter3 shows
 * value; detail is the source row's extra text in MenuAdapter, MenuAdapter2 and MenuAdapter3, where
 * SettingsAdapter shows value.
 */
public class MenuItem2 {

    public final int icon;
    public final int iconRes;
    public String title;
    public String subtitle = "";
    public String detail = "";
    public String value = "";

    public MenuItem2(int icon, String title, String subtitle) {
        this.icon = icon;
        this.iconRes = icon;
        this.title = title;
        this.subtitle = subtitle;
    }
}
