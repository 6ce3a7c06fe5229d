/*
 * Holds the data for one drawer row: a title, an icon resource, an item type, the side the icon
 * sits on and optional comment text.
 */
package com.nortanix.nortanix.drawer;

public class DrawerItem
{
    private String title;
    protected int iconRes;
    private Side side;
    private DrawerItemType type;
    private String comment;

    public enum Side
    {
        LEFT,
        RIGHT
    }

    /**
     * The only constructor puts the icon on the left and sets an empty comment. DrawerItemView
     * treats an empty comment as none and hides it.
     */
    public DrawerItem(String title, int iconRes, DrawerItemType type)
    {
        setValues(title, iconRes, type, Side.LEFT, "");
    }

    /**
     * The single place where fields are assigned, so side and comment can only be set through
     * here.
     */
    private void setValues(String title, int iconRes, DrawerItemType type, Side side, String comment)
    {
        this.title = title;
        this.iconRes = iconRes;
        this.type = type;
        this.side = side;
        this.comment = comment;
    }

    public String getTitle()
    {
        return title;
    }

    public int getIconRes()
    {
        return iconRes;
    }

    public Side getSide()
    {
        return side;
    }

    public DrawerItemType getType()
    {
        return type;
    }

    public String getComment()
    {
        return comment;
    }
}
