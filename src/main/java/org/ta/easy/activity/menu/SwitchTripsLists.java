package org.ta.easy.activity.menu;

/**
 * The trips screen the drawer opens: the two-tab history of TripsListActivity2 (orders and
 * drivers) under its own class name.
 */
public class SwitchTripsLists extends TripsListActivity2 {
}
