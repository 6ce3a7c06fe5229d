/*
 * Lists the kinds of drawer entry; each DrawerItem carries one, and DrawerItemView hands it back
 * through getType.
 */
package com.nortanix.nortanix.drawer;

public enum DrawerItemType
{
    CONTACT,
    SETTINGS,
    DASHBOARD,
    SOS,
    LOGIN,
    LICENSES;
}
